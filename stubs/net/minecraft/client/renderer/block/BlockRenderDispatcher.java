// Stand-in for Minecraft's BlockRenderDispatcher (part of the stand-in host, see README).
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {}
