// Stand-in for Minecraft's Screen (part of the stand-in host, see README).
package net.minecraft.client.gui.screens;

public class Screen {}
