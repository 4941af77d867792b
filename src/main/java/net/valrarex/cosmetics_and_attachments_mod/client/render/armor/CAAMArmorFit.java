/*
 * Holds a fixed set of translation and scale values plus an active flag, and replays them onto a
 * PoseStack through applyTo, while the getters only expose the stored values.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.armor;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Immutable placement adjustment applied to a pose stack. Translations are
 * given in pixel units (16 px = 1 Minecraft block).
 */
public final class CAAMArmorFit {
    /**
     * This fit is inactive, so applyTo returns at once; its zero offsets and unit scales would
     * skip both calls anyway.
     */
    public static final CAAMArmorFit IDENTITY = new CAAMArmorFit(0, 0, 0, 1, 1, 1, false);

    private final float translateX;
    private final float translateY;
    private final float translateZ;
    private final float scaleX;
    private final float scaleY;
    private final float scaleZ;
    /**
     * When false, applyTo changes nothing, whatever the stored values are.
     */
    private final boolean active;

    public CAAMArmorFit(float translateX, float translateY, float translateZ,
                        float scaleX, float scaleY, float scaleZ, boolean active) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.translateZ = translateZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public float translateX() {
        return translateX;
    }

    public float translateY() {
        return translateY;
    }

    public float translateZ() {
        return translateZ;
    }

    public float scaleX() {
        return scaleX;
    }

    public float scaleY() {
        return scaleY;
    }

    public float scaleZ() {
        return scaleZ;
    }

    /**
     * A null stack or an inactive fit leaves the stack untouched; otherwise the translation call
     * comes before the scale call.
     */
    public void applyTo(PoseStack poseStack) {
        if (poseStack == null || !active) {
            return;
        }
        if (translateX != 0.0F || translateY != 0.0F || translateZ != 0.0F) {
            // Pixel offsets are divided by 16 to give block units, so translateY 8 becomes 0.5.
            poseStack.m_252880_(translateX / 16.0F, translateY / 16.0F, translateZ / 16.0F);
        }
        // Skipped when all three scales are exactly 1, so a unit scale adds no call.
        if (scaleX != 1.0F || scaleY != 1.0F || scaleZ != 1.0F) {
            poseStack.m_85841_(scaleX, scaleY, scaleZ);
        }
    }
}
