// Stand-in for Minecraft's ItemInHandRenderer (part of the stand-in host, see README): in first
// person Forge's RenderHandEvent comes first for each hand and may cancel it; then the hand's item
// is drawn, or for an empty main hand the player's arm, after Forge's RenderArmEvent, which may
// cancel the vanilla arm.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;

public class ItemInHandRenderer {
    /** renderHandsWithItems. */
    public void m_109314_(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, AbstractClientPlayer player, int light) {
        for (InteractionHand hand : InteractionHand.values()) {
            boolean main = hand == InteractionHand.MAIN_HAND;
            HumanoidArm arm = main == (player.m_5737_() == HumanoidArm.RIGHT) ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            ItemStack stack = player.m_6844_(main ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            if (MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, stack))) continue;
            poseStack.m_85836_();
            // Each arm has one fixed place here; Minecraft also moves it by equip progress and
            // swing.
            poseStack.m_252880_(arm == HumanoidArm.RIGHT ? 0.56F : -0.56F, -0.52F, -0.72F);
            if (!stack.m_41619_()) {
                Minecraft.m_91087_().m_91291_().m_269491_(player, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, arm == HumanoidArm.LEFT, poseStack, buffers, player.m_9236_(),
                        light, OverlayTexture.f_118083_, player.m_19879_());
            } else if (main && !MinecraftForge.EVENT_BUS.post(new RenderArmEvent(poseStack, buffers, light, player, arm))) {
                PlayerRenderer r = (PlayerRenderer) Minecraft.m_91087_().m_91290_().m_114382_(player);
                if (arm == HumanoidArm.RIGHT) r.m_117770_(poseStack, buffers, light, player);
                else r.m_117813_(poseStack, buffers, light, player);
            }
            poseStack.m_85849_();
        }
    }
}
