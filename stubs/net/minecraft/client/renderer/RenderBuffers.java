// Stand-in for Minecraft's RenderBuffers (part of the stand-in host, see README): the frame's
// buffer source, which records what the frame draws.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    private MultiBufferSource.BufferSource source = new MultiBufferSource.BufferSource(new BufferBuilder(256));

    /** bufferSource. */
    public MultiBufferSource.BufferSource m_110104_() { return source; }

    /** Host side: a fresh recording for a new frame. */
    public void newFrame() { source = new MultiBufferSource.BufferSource(new BufferBuilder(256)); }
}
