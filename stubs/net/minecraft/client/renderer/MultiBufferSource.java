// Stand-in for Minecraft's MultiBufferSource (part of the stand-in host, see README).
package net.minecraft.client.renderer;

public interface MultiBufferSource {}
