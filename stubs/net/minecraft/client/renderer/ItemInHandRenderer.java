// Stand-in for Minecraft's ItemInHandRenderer (part of the stand-in host, see README): in first
// person the empty main hand shows the player's arm. Forge's RenderArmEvent comes first and may
// cancel the vanilla arm.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
    /** renderHandsWithItems, for the empty main hand. */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, AbstractClientPlayer player, int light) {
        HumanoidArm arm = player.m_5737_();
        poseStack.m_85836_();
        poseStack.m_252880_(arm == HumanoidArm.RIGHT ? 0.56F : -0.56F, -0.52F, -0.72F);
        if (!MinecraftForge.EVENT_BUS.post(new RenderArmEvent(poseStack, buffers, light, player, arm))) {
            PlayerRenderer r = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(player);
            if (arm == HumanoidArm.RIGHT) r.m_117770_(poseStack, buffers, light, player);
            else r.m_117813_(poseStack, buffers, light, player);
        }
        poseStack.m_85849_();
    }
}
