// Stand-in for Minecraft's Tesselator (part of the stand-in host, see README): its builder is the
// frame's recording, so what is drawn through it is kept with the rest of the frame.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.Minecraft;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    /** getInstance. */
    public static Tesselator m_85913_() { return INSTANCE; }

    /** getBuilder: the recording of the frame being drawn. */
    public BufferBuilder m_85915_() { return Minecraft.m_91087_().m_91269_().m_110104_().builder(); }

    /** end: draws the batch; its vertices are already recorded. */
    public void m_85914_() {}
}
