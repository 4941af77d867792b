// Stand-in for Minecraft's OverlayTexture (part of the stand-in host, see README).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    /** NO_OVERLAY. */
    public static final int f_118083_ = 655360;
}
