package net.valrarex.cosmetics_and_attachments_mod;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.mojang.blaze3d.vertex.BufferBuilder;

/** Reads what a recorded frame drew. */
public final class Frames {
    private Frames() {}

    /** The model parts drawn with a texture whose name contains the given text. */
    public static Set<String> parts(List<BufferBuilder.Vertex> frame, String texture) {
        Set<String> out = new TreeSet<>();
        // Matching is by substring, so "steve.png" matches any path ending in it.
        for (BufferBuilder.Vertex v : frame) if (v.renderType().contains(texture)) out.add(v.part());
        return out;
    }

    /** The vertices a part drew. */
    public static List<BufferBuilder.Vertex> part(List<BufferBuilder.Vertex> frame, String part) {
        return frame.stream().filter(v -> v.part().equals(part)).toList();
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} of some vertices. */
    public static float[] bounds(List<BufferBuilder.Vertex> vs) {
        // Starting at the extremes lets the first vertex set every bound; an empty list gives
        // minimums above maximums.
        float[] b = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (BufferBuilder.Vertex v : vs) {
            b[0] = Math.min(b[0], v.x()); b[1] = Math.min(b[1], v.y()); b[2] = Math.min(b[2], v.z());
            b[3] = Math.max(b[3], v.x()); b[4] = Math.max(b[4], v.y()); b[5] = Math.max(b[5], v.z());
        }
        return b;
    }
}
