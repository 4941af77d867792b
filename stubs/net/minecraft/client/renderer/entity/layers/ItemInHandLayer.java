// Stand-in for Minecraft's ItemInHandLayer (part of the stand-in host, see README): each hand's
// item is drawn through renderArmWithItem at the end of its arm, the right arm first.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    public ItemInHandLayer(RenderLayerParent<T, M> parent) { super(parent); }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Every non-player counts as right-handed here, while Minecraft asks any living entity for
        // its main arm, so a left-handed mob swaps hands there; baby models are also not shrunk
        // here as they are in Minecraft.
        boolean rightHanded = !(entity instanceof Player p) || p.m_5737_() == HumanoidArm.RIGHT;
        ItemStack main = entity.m_6844_(EquipmentSlot.MAINHAND), off = entity.m_6844_(EquipmentSlot.OFFHAND);
        m_117184_(entity, rightHanded ? main : off, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, buffers, light);
        m_117184_(entity, rightHanded ? off : main, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, buffers, light);
    }

    /** renderArmWithItem: from the arm's pivot, turned to hold the item, 10 px down the arm. */
    protected void m_117184_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, HumanoidArm arm, PoseStack poseStack,
                             MultiBufferSource buffers, int light) {
        if (stack.m_41619_()) return;
        poseStack.m_85836_();
        (arm == HumanoidArm.LEFT ? m_117386_().f_102812_ : m_117386_().f_102811_).m_104299_(poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        poseStack.m_252880_((arm == HumanoidArm.LEFT ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        Minecraft.m_91087_().m_91291_().m_269491_(entity, stack, ctx, arm == HumanoidArm.LEFT, poseStack, buffers, entity.m_9236_(),
                light, OverlayTexture.f_118083_, entity.m_19879_());
        poseStack.m_85849_();
    }
}
