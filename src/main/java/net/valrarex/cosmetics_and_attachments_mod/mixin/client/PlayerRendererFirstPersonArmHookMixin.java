/*
 * After vanilla draws the right or left first-person hand, renders the player's attachments whose
 * first-person mode is ARM_ONLY at that hand. Both hand hooks call one shared method. It looks up
 * cached visuals by entity id, filters each attachment through FirstPersonAttachmentRegistry and
 * BoneMountedRegistry, and decides whether it belongs to this hand. Survivors go to
 * BoneMountedRenderer. All work for one hand runs between an m_85836_ call and an m_85849_ in
 * finally, so attachment rendering leaves the pose stack as vanilla had it.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonMode;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.mixin.client.accessor.LivingEntityRendererAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders arm-only first-person attachments at the vanilla first-person hand pose
 * after each hand has been drawn.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererFirstPersonArmHookMixin {

    /**
     * Injecting at RETURN means the vanilla right hand has already been drawn when attachments
     * render.
     */
    @Inject(method = "renderRightHand", at = @At("RETURN"))
    private void caam$afterRightHand(PoseStack poseStack, MultiBufferSource buffers, int light,
                                    AbstractClientPlayer player, CallbackInfo ci) {
        caam$renderGeckoArmOnlyAtVanillaHand(poseStack, buffers, light, player, HumanoidArm.RIGHT);
    }

    @Inject(method = "renderLeftHand", at = @At("RETURN"))
    private void caam$afterLeftHand(PoseStack poseStack, MultiBufferSource buffers, int light,
                                   AbstractClientPlayer player, CallbackInfo ci) {
        caam$renderGeckoArmOnlyAtVanillaHand(poseStack, buffers, light, player, HumanoidArm.LEFT);
    }

    private void caam$renderGeckoArmOnlyAtVanillaHand(PoseStack poseStack, MultiBufferSource buffers, int light,
                                                     AbstractClientPlayer player, HumanoidArm arm) {
        // Cached visuals are keyed by the m_19879_ id; a player with no entry or an empty
        // attachment map gets nothing extra drawn.
        if (player == null) return;
        ClientPlayerVisualsCache.Visuals visuals = ClientPlayerVisualsCache.get(player.m_19879_());
        if (visuals == null || visuals.attachments == null || visuals.attachments.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Falls back to 0 when no Minecraft instance is available.
        float pt = mc == null ? 0f : mc.m_91296_();

        // A missing hidden-bone list becomes an empty immutable list, so the renderer is never
        // handed null.
        List<String> hiddenBones = visuals.hiddenBones == null ? List.of() : visuals.hiddenBones;

        poseStack.m_85836_();
        // The finally block keeps m_85849_ balanced with m_85836_ even if a renderer call throws
        // partway through the loop.
        try {
            for (Map.Entry<String, ClientPlayerVisualsCache.Attachment> e : visuals.attachments.entrySet()) {
                String attachId = e.getKey();
                FirstPersonAttachmentConfig fp = FirstPersonAttachmentRegistry.get(attachId);
                // Attachments with no first-person config, or with any mode other than ARM_ONLY,
                // are skipped for hand rendering.
                if (fp == null || fp.mode != FirstPersonMode.ARM_ONLY) continue;

                BoneMountedProfile profile = BoneMountedRegistry.get(attachId);
                if (profile == null) continue;

                String onlyBone = (arm == HumanoidArm.LEFT) ? fp.geoLeftArmBone : fp.geoRightArmBone;
                // An empty string stands for no bone configured for this hand, so the isBlank test
                // below needs no null check.
                if (onlyBone == null) onlyBone = "";

                // Arm-mounted profiles render only for their own hand; DETACHED profiles render
                // when an arm bone is configured for this hand.
                final boolean allow =
                        (profile.bone == PlayerBone.LEFT_ARM && arm == HumanoidArm.LEFT)
                                || (profile.bone == PlayerBone.RIGHT_ARM && arm == HumanoidArm.RIGHT)
                                || (profile.bone == PlayerBone.DETACHED && !onlyBone.isBlank());
                // For example, a LEFT_ARM profile during renderRightHand is skipped. A DETACHED
                // profile whose geoRightArmBone is null (now empty) is skipped too, but with a
                // non-blank right bone it renders for the right hand.
                if (!allow) continue;

                // The renderer is called once per allowed attachment, each time with the same pose
                // stack, light, partial tick and hidden-bone list.
                BoneMountedRenderer.renderMountedFirstPersonArmAtVanillaHand(
                        player, profile, poseStack, buffers, light, pt, hiddenBones, onlyBone, true
                );
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private PlayerModel<AbstractClientPlayer> caam$getPlayerModel() {
        try {
            EntityModel<? extends LivingEntity> raw = ((LivingEntityRendererAccessor) (Object) this).caam$getModel();
            if (!(raw instanceof PlayerModel<?> pm)) return null;
            @SuppressWarnings("unchecked")
            PlayerModel<AbstractClientPlayer> m = (PlayerModel<AbstractClientPlayer>) pm;
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
