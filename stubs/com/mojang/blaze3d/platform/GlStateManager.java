// Stand-in for Minecraft's GlStateManager (part of the stand-in host, see README): the blend
// factors the mod names.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor { SRC_ALPHA }

    /**
     * Each enum has a single constant, unlike Minecraft's full sets of blend factors.
     */
    public enum DestFactor { ONE }
}
