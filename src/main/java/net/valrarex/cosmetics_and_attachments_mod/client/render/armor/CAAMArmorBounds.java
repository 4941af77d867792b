package net.valrarex.cosmetics_and_attachments_mod.client.render.armor;

/**
 * An axis-aligned box in model pixels, or INVALID when it could not be measured.
 */
public record CAAMArmorBounds(boolean isValid, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {

    /**
     * All zeros with isValid false; test isValid rather than sizes, since its sizes read as 0 like
     * a flat box.
     */
    public static final CAAMArmorBounds INVALID = new CAAMArmorBounds(false, 0, 0, 0, 0, 0, 0);

    public static CAAMArmorBounds of(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return new CAAMArmorBounds(true, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Reads {minX, minY, minZ, maxX, maxY, maxZ}; a value that isn't finite, or a min above its
     * max, gives INVALID.
     */
    public static CAAMArmorBounds fromMutable(float[] b) {
        if (b == null || b.length < 6) return INVALID;
        for (int i = 0; i < 6; i++) {
            if (!Float.isFinite(b[i])) return INVALID;
        }
        // A flat box (min equal to max) stays valid; only a min above its max is refused.
        if (b[0] > b[3] || b[1] > b[4] || b[2] > b[5]) return INVALID;
        return of(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    public float sizeX() { return maxX - minX; }

    public float sizeY() { return maxY - minY; }

    public float sizeZ() { return maxZ - minZ; }

    public float centerX() { return (minX + maxX) * 0.5F; }

    public float centerY() { return (minY + maxY) * 0.5F; }

    public float centerZ() { return (minZ + maxZ) * 0.5F; }

    /** GeckoLib bone space to a Minecraft model part's: X and Y are negated, Z is kept. */
    public CAAMArmorBounds flippedGeoToMinecraftPartSpace() {
        if (!isValid) return INVALID;
        // Negating swaps each pair: X from -2 to 5 becomes -5 to 2, so min stays below max.
        return of(-maxX, -maxY, minZ, -minX, -minY, maxZ);
    }
}
