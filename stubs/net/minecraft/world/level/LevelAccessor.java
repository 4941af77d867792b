// Stand-in for Minecraft's LevelAccessor (part of the stand-in host, see README).
package net.minecraft.world.level;

public interface LevelAccessor {}
