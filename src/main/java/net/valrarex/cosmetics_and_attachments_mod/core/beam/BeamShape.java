/*
 * Cross-section shapes a beam can be drawn with, each giving its number of sides and a starting
 * angle offset: π/4 for the square prism and zero for every cylinder.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.beam;

public enum BeamShape {
    SQUARE_PRISM(4, 0.7853982F),
    CYLINDER_8(8, 0.0F),
    CYLINDER_12(12, 0.0F),
    CYLINDER_16(16, 0.0F);

    private final int sides;
    private final float angleOffset;

    BeamShape(int sides, float angleOffset) {
        this.sides = sides;
        this.angleOffset = angleOffset;
    }

    public int getSides() {
        return sides;
    }

    public float getAngleOffset() {
        return angleOffset;
    }
}
