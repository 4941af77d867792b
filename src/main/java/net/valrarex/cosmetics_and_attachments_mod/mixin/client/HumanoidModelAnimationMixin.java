/*
 * Hooks both ends of HumanoidModel.setupAnim so that ClientPlayerAnimationManager wraps the
 * vanilla posing. At the head, the model pivots are reset before the vanilla code poses the parts.
 * At the tail, player animations are applied after vanilla posing has finished. Both hooks act
 * only when the entity is an AbstractClientPlayer and the instance is a PlayerModel, so every
 * other humanoid model passes through untouched.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.ClientPlayerAnimationManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Resets player model pivots before setupAnim and applies player animations after it,
 * for client players rendered through a {@link PlayerModel}.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelAnimationMixin<T extends LivingEntity> {

    @Inject(method = "setupAnim", at = @At(value = "HEAD"))
    private void herocore$resetPlayerPartPivotsBeforeSetupAnim(T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callbackInfo) {
        // The mixin targets every HumanoidModel, so this instance may belong to a non-player
        // model; casting through Object is how the mixed-in instance's real type is tested.
        if (!(entity instanceof AbstractClientPlayer) || !((Object) this instanceof PlayerModel<?>)) {
            return;
        }
        // The unchecked cast is bounded by the PlayerModel check above.
        @SuppressWarnings("unchecked")
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) (Object) this;
        ClientPlayerAnimationManager.resetModelPivotsBeforeSetupAnim(model);
    }

    @Inject(method = "setupAnim", at = @At(value = "TAIL"))
    private void herocore$applyPlayerAnimations(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo callbackInfo) {
        if (!(entity instanceof AbstractClientPlayer player)) {
            return;
        }

        if (!((Object) this instanceof PlayerModel<?>)) {
            return;
        }
        @SuppressWarnings("unchecked")
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) (Object) this;
        // The setupAnim arguments such as ageInTicks are not forwarded; the manager gets only the
        // player, the model and the m_91296_ value read from the Minecraft instance at call time.
        ClientPlayerAnimationManager.applyToModel(player, model, Minecraft.m_91087_().m_91296_());
    }
}
