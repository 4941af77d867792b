// Stand-in for Forge's EventPriority (part of the stand-in host, see README).
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
