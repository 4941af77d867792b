// Stand-in for Minecraft's Font (part of the stand-in host, see README).
package net.minecraft.client.gui;

public class Font {}
