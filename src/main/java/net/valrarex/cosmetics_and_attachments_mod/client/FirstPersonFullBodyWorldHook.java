/*
 * After the world's entity pass, redraws the local player's attachments whose first-person config
 * is FULL_BODY, but only in the view selected by the options check. onRenderLevelStage filters by
 * stage, client state and config mode. It builds a camera-relative transform on the event's pose
 * stack and applies the player's scale, body yaw and the extra rotations from
 * applyPoseRotationsLikeVanilla. It then flips into model space. renderAttachmentsOnly poses a
 * PlayerModel from CAAMClientHooks and hands it to bone-mounted or registered renderers.
 * CAAMClientHooks.IN_MANUAL_RENDER is true only while those renderers run.
 */
package net.valrarex.cosmetics_and_attachments_mod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonMode;
import net.valrarex.cosmetics_and_attachments_mod.client.render.IPlayerAttachmentRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.PlayerAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.IHiddenBonesConsumer;

/**
 * Forge client-only hook:
 * After vanilla renders in-world entities, render FULL_BODY attachments in first-person
 * using an inverted player model at actual player scale, mirroring vanilla's pre-render transforms.
 */
@Mod.EventBusSubscriber(modid = "cosmetics_and_attachments_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FirstPersonFullBodyWorldHook {
    private FirstPersonFullBodyWorldHook() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The handler is called for each stage, so every stage but AFTER_ENTITIES returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91063_ == null || mc.f_91074_ == null) {
            return;
        }

        // Only when in first-person.
        if (mc.f_91066_ == null || !mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        AbstractClientPlayer player = mc.f_91074_;

        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(player.m_19879_());
        // No attachments means nothing to draw, so no transforms are set up.
        if (v == null || v.attachments == null || v.attachments.isEmpty()) {
            return;
        }

        // Only render if at least one attached component is FULL_BODY
        boolean wantsFullBody = false;
        // A pre-scan, so the pose work is skipped when nothing needs it; a missing config counts
        // as NONE. renderAttachmentsOnly repeats the check for each attachment.
        for (ClientPlayerVisualsCache.Attachment att : v.attachments.values()) {
            if (att == null) continue;
            FirstPersonAttachmentConfig cfg = FirstPersonAttachmentRegistry.get(att.id);
            FirstPersonMode mode = cfg == null ? FirstPersonMode.NONE : cfg.mode;
            if (mode == FirstPersonMode.FULL_BODY) {
                wantsFullBody = true;
                break;
            }
        }
        if (!wantsFullBody) return;

        float pt = event.getPartialTick();

        PoseStack poseStack = event.getPoseStack();

        // Camera relative transform (render runs after vanilla entity rendering)
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camPos = cam.m_90583_();

        // Interpolates by partial tick between the stored field and the current coordinate: with
        // 10 and 11 and pt 0.25, px is 10.25. The same pattern is used for y and z.
        double px = player.f_19854_ + (player.m_20185_() - player.f_19854_) * pt;
        double py = player.f_19855_ + (player.m_20186_() - player.f_19855_) * pt;
        double pz = player.f_19856_ + (player.m_20189_() - player.f_19856_) * pt;

        // Subtracting the camera position gives the player's offset in the camera-relative space
        // this stage renders in.
        double relX = px - camPos.f_82479_;
        double relY = py - camPos.f_82480_;
        double relZ = pz - camPos.f_82481_;

        int light = LevelRenderer.m_109541_(player.m_9236_(), player.m_20183_());

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Real player scale (real height/width, etc.)
        float standH = player.m_6972_(Pose.STANDING).f_20378_; // typically 1.8 normally
        // Scale is standing height over 1.8: a height of 0.9 gives 0.5. A value of 0.01 or less
        // falls back to 1.
        float playerScale = standH / 1.8f;
        if (playerScale <= 0.01f) playerScale = 1.0f;

        // Use the player's skin model type (slim or default)
        boolean slim = "slim".equals(player.m_108564_());
        // The slim check chooses which model CAAMClientHooks returns, so arm widths match the
        // player's skin type.
        PlayerModel<AbstractClientPlayer> parentModel = CAAMClientHooks.getModel(slim);

        // Paired with the call in the outer finally, so the pose stack stays balanced even if a
        // renderer throws. The buffer source call there runs on both paths as well.
        poseStack.m_85836_();
        try {
            poseStack.m_85837_(relX, relY, relZ);
            poseStack.m_85841_(playerScale, playerScale, playerScale);

            // Mirror vanilla LivingEntityRenderer#setupRotations
            float bodyYaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
            // Turns by 180 minus the interpolated body yaw about the axis, so the model faces the
            // way the body does.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));
            applyPoseRotationsLikeVanilla(player, poseStack, pt);

            // Flip into vanilla player model space
            poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
            poseStack.m_85837_(0.0, -1.501, 0.0);

            // Flag manual rendering while the attachments are drawn
            CAAMClientHooks.IN_MANUAL_RENDER.set(true);
            try {
                renderAttachmentsOnly(player, v, parentModel, poseStack, buffers, light, pt);
            } finally {
                CAAMClientHooks.IN_MANUAL_RENDER.set(false);
            }
        } finally {
            poseStack.m_85849_();
            buffers.m_109911_();
        }
    }

    private static void applyPoseRotationsLikeVanilla(AbstractClientPlayer player, PoseStack poseStack, float partialTicks) {
        if (player == null || poseStack == null) return;

        // In this branch, pitch is scaled by flyFactor = clamp(t*t/100, 0, 1), where t is the
        // counter plus partial tick: t = 5 gives 0.25, and t of 10 or more gives 1. The swim
        // branch below is then skipped.
        if (player.m_21255_()) {
            float flyTicks = player.m_21256_() + partialTicks;
            float flyFactor = Mth.m_14036_((flyTicks * flyTicks) / 100.0f, 0.0f, 1.0f);
            float pitch = Mth.m_14179_(partialTicks, player.f_19860_, player.m_146909_());

            poseStack.m_252781_(Axis.f_252529_.m_252977_(flyFactor * (-90.0f - pitch)));

            Vec3 view = player.m_20252_(partialTicks);
            Vec3 delta = player.m_20184_();
            double deltaLenSq = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
            double viewLenSq = view.f_82479_ * view.f_82479_ + view.f_82481_ * view.f_82481_;
            // The yaw turn is skipped when horizontal motion or view has near-zero length, which
            // avoids dividing by zero in the normalization.
            if (deltaLenSq > 1.0E-7 && viewLenSq > 1.0E-7) {
                double dot = (delta.f_82479_ * view.f_82479_ + delta.f_82481_ * view.f_82481_)
                        / Math.sqrt(deltaLenSq * viewLenSq);
                // Clamping keeps rounding just past ±1 from turning acos into NaN.
                dot = Mth.m_14008_(dot, -1.0, 1.0);

                double cross = delta.f_82479_ * view.f_82481_ - delta.f_82481_ * view.f_82479_;
                // The sign of the cross product picks the turn direction; a zero cross product
                // gives no turn.
                float sign = (float) Math.signum(cross);
                float yaw = sign * (float) Math.acos(dot);
                poseStack.m_252781_(Axis.f_252436_.m_252961_(yaw));
            }
            return;
        }

        float swimAmount = player.m_20998_(partialTicks);
        if (swimAmount > 0.0f) {
            float pitch = Mth.m_14179_(partialTicks, player.f_19860_, player.m_146909_());
            // The target is -90 minus pitch when the m_20069_ check holds, and a flat -90
            // otherwise. The rotation blends from 0 toward it: swimAmount 0.5 with target -90
            // gives -45.
            float target = player.m_20069_() ? (-90.0f - pitch) : -90.0f;
            float rot = Mth.m_14179_(swimAmount, 0.0f, target);

            poseStack.m_252781_(Axis.f_252529_.m_252977_(rot));
            if (player.m_6067_()) {
                poseStack.m_85837_(0.0, -1.0, 0.3);
            }
        }
    }

    private static void renderAttachmentsOnly(
            AbstractClientPlayer player,
            ClientPlayerVisualsCache.Visuals v,
            PlayerModel<AbstractClientPlayer> parentModel,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            float partialTicks
    ) {
        if (player == null || v == null || v.attachments == null || v.attachments.isEmpty()) return;

        // The same list is handed to mounted and registered renderers.
        List<String> hiddenBones = (v.hiddenBones == null) ? List.of() : v.hiddenBones;

        // Mirror vanilla PlayerRenderer rotation usage
        float bodyYaw = Mth.m_14189_(partialTicks, player.f_20884_, player.f_20883_);
        float headYaw = Mth.m_14189_(partialTicks, player.f_20886_, player.f_20885_);
        // Head yaw relative to the body, as the model's pose call expects.
        float netHeadYaw = headYaw - bodyYaw;
        float headPitch = Mth.m_14179_(partialTicks, player.f_19860_, player.m_146909_());
        float ageInTicks = player.f_19797_ + partialTicks;

        // Prime the parent model (pose/animation driver, not rendered)
        float limbSwing = 0f;
        float limbSwingAmount = 0f;
        // If reading the limb values throws, both stay 0 and the model is still posed.
        try {
            limbSwing = player.f_267362_.m_267590_(partialTicks);
            limbSwingAmount = player.f_267362_.m_267711_(partialTicks);
        } catch (Throwable ignored) {}

        // These fields are set before the pose call so that it sees the current crouch and swim
        // state. The model itself is never drawn here and only drives attachment placement.
        parentModel.f_102608_ = 0.0f;
        parentModel.f_102817_ = player.m_6047_();
        parentModel.f_102818_ = player.m_20998_(partialTicks);
        parentModel.m_6973_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        for (ClientPlayerVisualsCache.Attachment att : v.attachments.values()) {
            if (att == null) continue;

            FirstPersonAttachmentConfig cfg = FirstPersonAttachmentRegistry.get(att.id);
            // Only attachments configured FULL_BODY are drawn; the rest keep their normal
            // first-person handling elsewhere.
            if (cfg == null || cfg.mode != FirstPersonMode.FULL_BODY) continue;

            // A bone-mounted profile takes precedence over a registered renderer
            BoneMountedProfile mount = BoneMountedRegistry.get(att.id);

            // A mounted renderer receives the hidden bones directly, while a registered renderer
            // gets them only through IHiddenBonesConsumer.
            if (mount != null) {
                BoneMountedRenderer.renderMounted(
                        player,
                        mount,
                        parentModel,
                        poseStack,
                        buffer,
                        packedLight,
                        partialTicks,
                        hiddenBones
                );
                continue;
            }

            IPlayerAttachmentRenderer r =
                    PlayerAttachmentRegistry.getForPlayer(player.m_20148_(), att.id);

            if (r == null) continue;

            if (r instanceof IHiddenBonesConsumer hb) {
                // A failure to pass hidden bones is ignored, and the attachment is still rendered.
                try { hb.caam_setHiddenBones(hiddenBones); } catch (Throwable ignored) {}
            }

            // The third-person path is reused with the current pose stack, so it draws in the
            // flipped model space built in onRenderLevelStage.
            r.renderThirdPerson(
                    player,
                    parentModel,
                    poseStack,
                    buffer,
                    packedLight,
                    limbSwing,
                    limbSwingAmount,
                    partialTicks,
                    ageInTicks,
                    netHeadYaw,
                    headPitch
            );
        }
    }
}
