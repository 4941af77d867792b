/*
 * Mixin on the armor layer that cancels one armor piece at the start of its draw when the wearer
 * is a player whose hide mask covers that equipment slot; armor of other living entities is always
 * drawn.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMHideMaskUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a player's armor piece when the hide mask hides that armor slot.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerHideMixin {

    /**
     * HEAD with cancellable lets the whole piece be skipped before any vertex is emitted; require
     * = 0 means a missing target does not stop loading, and armor then draws as normal.
     */
    @Inject(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void caam$hideArmorPiece(PoseStack poseStack, MultiBufferSource buffer, LivingEntity entity, EquipmentSlot slot,
                                     int packedLight, HumanoidModel<?> model, CallbackInfo ci) {
        // Called once per piece with that piece's slot, so each slot is hidden or kept on its own.
        if (entity instanceof Player player && CAAMHideMaskUtil.shouldHideArmorSlot(player, slot)) ci.cancel();
    }
}
