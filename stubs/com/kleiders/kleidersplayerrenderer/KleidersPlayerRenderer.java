// Stand-in for Kleiders' player renderer mod's KleidersPlayerRenderer (part of the stand-in host, see README): a
// player renderer whose render method draws the player as PlayerRenderer does.
package com.kleiders.kleidersplayerrenderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class KleidersPlayerRenderer extends KleidersRendererBase {
    public KleidersPlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) { super(ctx, slim); }

    @Override
    public void render(AbstractClientPlayer player, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        drawPlayer(player, yaw, partialTick, poseStack, buffers, light);
    }
}
