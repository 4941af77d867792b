// Stand-in for Minecraft's VertexFormat (part of the stand-in host, see README).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /**
     * Only three modes and no vertex elements, unlike Minecraft's VertexFormat.
     */
    public enum Mode { LINES, TRIANGLES, QUADS }
}
