// Stand-in for Minecraft's RenderSystem (part of the stand-in host, see README): GL state calls do
// nothing here.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void depthMask(boolean write) {}

    public static void setShader(Supplier<ShaderInstance> shader) {}

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {}

    public static void defaultBlendFunc() {}
}
