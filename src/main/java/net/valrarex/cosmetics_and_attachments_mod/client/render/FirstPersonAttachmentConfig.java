/*
 * Immutable first-person settings for one attachment: a mode plus left and right arm bone strings.
 * The constructor maps a null mode to NONE and normalizes both strings, so no field is ever null.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

/**
 * Per-attachment first-person config.
 */
public final class FirstPersonAttachmentConfig {
    public final FirstPersonMode mode;

    public final String geoLeftArmBone;
    public final String geoRightArmBone;

    public FirstPersonAttachmentConfig(FirstPersonMode mode, String geoLeftArmBone, String geoRightArmBone) {
        this.mode = mode == null ? FirstPersonMode.NONE : mode;
        this.geoLeftArmBone = norm(geoLeftArmBone);
        this.geoRightArmBone = norm(geoRightArmBone);
    }

    public static FirstPersonAttachmentConfig fullBody() {
        return new FirstPersonAttachmentConfig(FirstPersonMode.FULL_BODY, "", "");
    }

    public static FirstPersonAttachmentConfig none() {
        return new FirstPersonAttachmentConfig(FirstPersonMode.NONE, "", "");
    }

    /**
     * The CSV strings are stored as one trimmed string each and are not split here.
     */
    public static FirstPersonAttachmentConfig armOnly(String leftBonesCsv, String rightBonesCsv) {
        return new FirstPersonAttachmentConfig(FirstPersonMode.ARM_ONLY, leftBonesCsv, rightBonesCsv);
    }

    /**
     * Null, blank or "null" in any case becomes ""; for example, " Null " becomes "".
     */
    private static String norm(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";
        return s;
    }
}
