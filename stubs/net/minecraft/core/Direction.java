// Stand-in for Minecraft's net.minecraft.core.Direction (part of the stand-in host, see README).
// The mod uses it only as a parameter type (ICapabilityProvider.getCapability).
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
