// Stand-in for Minecraft's DefaultVertexFormat (part of the stand-in host, see README).
package com.mojang.blaze3d.vertex;

/**
 * f_85815_ is an empty VertexFormat, without the position and colour elements of Minecraft's.
 */
public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /** POSITION_COLOR. */
    public static final VertexFormat f_85815_ = new VertexFormat();
}
