// Stand-in for Minecraft's HumanoidArm (part of the stand-in host, see README).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
