// Stand-in for Minecraft's BlockAndTintGetter (part of the stand-in host, see README).
package net.minecraft.world.level;

public interface BlockAndTintGetter {}
