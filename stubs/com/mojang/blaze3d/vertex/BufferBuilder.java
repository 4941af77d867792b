// Stand-in for Minecraft's BufferBuilder (part of the stand-in host, see README): it records the
// vertices it is given, with the render type and the model part being drawn, instead of drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class BufferBuilder implements VertexConsumer {
    /** One recorded vertex: position in camera space, colour, the render type's name, the part that drew it. */
    public record Vertex(float x, float y, float z, int argb, String renderType, String part) {}

    private final List<Vertex> vertices = new ArrayList<>();
    private String renderType = "";
    private String part = "";
    private VertexFormat.Mode mode;
    private float px, py, pz;
    private int color = 0xFFFFFFFF;

    /**
     * The capacity is ignored; Minecraft's BufferBuilder sizes its buffer from it.
     */
    public BufferBuilder(int capacity) {}

    /** Host side: the render type of the following vertices. */
    public void setRenderType(String renderType) { this.renderType = renderType; }

    /** Host side: the model part drawing the following vertices ("" when none). */
    public void setPart(String part) { this.part = part; }

    public String part() { return part; }

    /** begin: a new batch of the given primitive mode. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.renderType = mode.name();
    }

    public VertexFormat.Mode mode() { return mode; }

    @Override
    public void accept(float x, float y, float z, int argb) {
        vertices.add(new Vertex(x, y, z, argb, renderType, part));
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f v = pose.transform(new Vector4f(x, y, z, 1.0F));
        px = v.x();
        py = v.y();
        pz = v.z();
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        color = (a << 24) | (r << 16) | (g << 8) | b;
        return this;
    }

    @Override
    public void m_5752_() {
        accept(px, py, pz, color);
        color = 0xFFFFFFFF;
    }

    public List<Vertex> vertices() { return vertices; }
}
