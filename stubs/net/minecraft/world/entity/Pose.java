// Stand-in for Minecraft's Pose (part of the stand-in host, see README).
package net.minecraft.world.entity;

/**
 * This has fewer values than Minecraft's Pose, which also has DYING.
 */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING }
