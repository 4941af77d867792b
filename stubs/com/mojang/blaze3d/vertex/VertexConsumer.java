// Stand-in for Minecraft's VertexConsumer (part of the stand-in host, see README): nothing is drawn;
// a consumer keeps the vertices it is given.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** Host side: takes one finished vertex, its position already in camera space. */
    void accept(float x, float y, float z, int argb);

    /** vertex with a pose: the position is moved by the matrix. */
    VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z);

    /** color. */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** endVertex. */
    void m_5752_();

    /** Host side: a whole vertex as a model cube emits it (position already posed). */
    default void vertex(Vector4f pos, float r, float g, float b, float a) {
        accept(pos.x(), pos.y(), pos.z(), argb(r, g, b, a));
    }

    static int argb(float r, float g, float b, float a) {
        return (Math.round(a * 255) << 24) | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }
}
