/*
 * Mixin on the held-item layer that cancels drawing one arm's item at the start of the call when
 * the holder is a player and the hide mask hides that arm's third-person item; non-player entities
 * keep their items.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMHideMaskUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the item in a player's hand, in third person, when the hide mask hides that hand's item.
 */
@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerHideMixin {

    /**
     * Cancelling at HEAD skips the item before any transform or vertex is produced; require = 0
     * lets loading go on if the target is not found, and items are then drawn unchanged.
     */
    @Inject(method = "renderArmWithItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void caam$hideHeldItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm,
                                   PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // The check receives the arm, not the stack, so hiding follows the hand whatever item it
        // holds.
        if (entity instanceof Player player && CAAMHideMaskUtil.shouldHideThirdPersonHeldItem(player, arm)) ci.cancel();
    }
}
