/*
 * Decides which render passes an attachment gets and which vanilla render type each pass uses.
 * basePass and glowPass say whether the base layer and the glow layer are drawn, and base and glow
 * map a texture to the render type for that layer.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public enum AttachmentRenderMode {
    // Cutout base only
    REGULAR,
    // Translucent base only
    TRANSPARENT,

    // Only glow (no base pass)

    GLOWING,

    // Explicit combos (base + glow)

    REGULAR_GLOWING,

    TRANSPARENT_GLOWING
    ;

    public boolean basePass() {
        return this == REGULAR || this == TRANSPARENT || this == REGULAR_GLOWING || this == TRANSPARENT_GLOWING;
    }


    public boolean glowPass() {
        return this == GLOWING || this == REGULAR_GLOWING || this == TRANSPARENT_GLOWING;
    }


    public RenderType base(ResourceLocation tex) {
        return switch (this) {
            // Both transparent modes share the translucent type. Every other mode falls to the
            // default cutout type; GLOWING also lands here but never asks for a base pass.
            case TRANSPARENT, TRANSPARENT_GLOWING -> RenderType.m_110473_(tex);
            default -> RenderType.m_110458_(tex);
        };
    }


    public RenderType glow(ResourceLocation tex) {
        // Emissive glow layer.

        return RenderType.m_110488_(tex);
    }
}
