// Stand-in for Minecraft's MultiBufferSource (part of the stand-in host, see README). Its
// BufferSource records what a frame draws: one list of vertices, each with its render type.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /** immediateWithBuffers. */
    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixed, BufferBuilder builder) {
        // The fixed map is ignored here; Minecraft keeps a separate buffer for each of those
        // render types.
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        private final BufferBuilder builder;
        public BufferSource(BufferBuilder builder) { this.builder = builder; }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            builder.setRenderType(type.toString());
            return builder;
        }

        /** endBatch. A buffer source of the mod's own (immediateWithBuffers) draws into the frame being recorded. */
        public void m_109911_() {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            BufferSource frame = mc == null ? null : mc.m_91269_().m_110104_();
            if (frame == null || frame == this) return;
            frame.builder.vertices().addAll(builder.vertices());
            builder.vertices().clear();
        }

        /** Host side: the recording itself, for what is drawn through the Tesselator. */
        public BufferBuilder builder() { return builder; }

        /** Host side: every vertex recorded so far. */
        public List<BufferBuilder.Vertex> vertices() { return builder.vertices(); }
    }
}
