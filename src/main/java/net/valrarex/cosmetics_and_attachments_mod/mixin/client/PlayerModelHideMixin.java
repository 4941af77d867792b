/*
 * Wraps HumanoidModel.renderToBuffer so that body parts selected by a per-model mask from
 * CAAMRenderHideContext are switched off for one draw only. At HEAD the mask is read; if it is
 * non-zero, the f_104207_ flag of each part is captured into a snapshot stored on this model
 * instance, and then the masked parts are cleared. At RETURN any stored snapshot is written back
 * and dropped. HEAD and RETURN must pair on the same instance, because the snapshot lives in a
 * field between them. Both injections use require = 0, so a missing target does not fail the
 * mixin.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMRenderHideContext;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Temporarily hides {@link HumanoidModel} parts during rendering when the current body hide mask
 * requests it, restoring their previous visibility afterwards without replacing the model instance.
 */
@Mixin(HumanoidModel.class)
public abstract class PlayerModelHideMixin {

    /**
     * This is non-null only between HEAD and RETURN of a render whose mask was non-zero; null
     * means there is nothing to restore.
     */
    @Unique
    private CAAMPlayerSnapshot caam$playerSnapshot;

    @Inject(
            method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
            at = @At("HEAD"),
            require = 0
    )
    private void caam$hidePlayerPartsAtRender(PoseStack poseStack, VertexConsumer vertexConsumer,
                                              int packedLight, int packedOverlay,
                                              float red, float green, float blue, float alpha,
                                              CallbackInfo ci) {
        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // Zero means no hide bits apply to this model for the current render.
        int mask = CAAMRenderHideContext.currentBodyMaskForModel(model);
        if (mask == 0) {
            // Clearing here stops a snapshot left over from an earlier render from being written
            // back at this render's RETURN.
            caam$playerSnapshot = null;
            return;
        }

        // The capture must come before the mask is applied; otherwise the snapshot would record
        // the hidden state and restore that.
        caam$playerSnapshot = CAAMPlayerSnapshot.capture(model);
        caam$applyHiddenParts(model, mask);
    }

    @Inject(
            method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
            at = @At("RETURN"),
            require = 0
    )
    private void caam$restorePlayerPartsAfterRender(PoseStack poseStack, VertexConsumer vertexConsumer,
                                                    int packedLight, int packedOverlay,
                                                    float red, float green, float blue, float alpha,
                                                    CallbackInfo ci) {
        if (caam$playerSnapshot == null) {
            return;
        }

        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        // Every captured flag is written back, including flags the mask did not touch, and then
        // the field is cleared so the next render starts fresh.
        caam$playerSnapshot.restore(model);
        caam$playerSnapshot = null;
    }

    // Mask bits: head, hat, body, left arm, right arm, left leg, right leg,
    // then jacket, left sleeve, right sleeve, left pants, right pants (player models only).
    @Unique
    private static void caam$applyHiddenParts(HumanoidModel<?> model, int mask) {
        // Bits only ever clear a flag, and parts whose bit is zero keep their current value. For
        // example, a mask with just HIDE_HEAD and HIDE_HAT set clears the head and hat flags and
        // leaves the other five base parts alone.
        if ((mask & PlayerVisuals.HIDE_HEAD) != 0) model.f_102808_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_HAT) != 0) model.f_102809_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_BODY) != 0) model.f_102810_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_LEFT_ARM) != 0) model.f_102812_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_RIGHT_ARM) != 0) model.f_102811_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_LEFT_LEG) != 0) model.f_102814_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_RIGHT_LEG) != 0) model.f_102813_.f_104207_ = false;

        // The five layer bits have no effect on models that are not PlayerModel, because those
        // layer parts are fields of PlayerModel.
        if (model instanceof PlayerModel<?> player) {
            if ((mask & PlayerVisuals.HIDE_JACKET) != 0) player.f_103378_.f_104207_ = false;
            if ((mask & PlayerVisuals.HIDE_L_SLEEVE) != 0) player.f_103374_.f_104207_ = false;
            if ((mask & PlayerVisuals.HIDE_R_SLEEVE) != 0) player.f_103375_.f_104207_ = false;
            if ((mask & PlayerVisuals.HIDE_L_PANTS) != 0) player.f_103376_.f_104207_ = false;
            if ((mask & PlayerVisuals.HIDE_R_PANTS) != 0) player.f_103377_.f_104207_ = false;
        }
    }

    /**
     * Holds the twelve part flags as they were at capture time, plus whether the model was a
     * PlayerModel; its fields are final and never change after construction.
     */
    @Unique
    private static final class CAAMPlayerSnapshot {
        private final boolean head;
        private final boolean hat;
        private final boolean body;
        private final boolean leftArm;
        private final boolean rightArm;
        private final boolean leftLeg;
        private final boolean rightLeg;
        /**
         * This guards restore so the five layer fields are written back only when they were
         * actually read from a PlayerModel.
         */
        private final boolean isPlayerModel;
        private final boolean jacket;
        private final boolean leftSleeve;
        private final boolean rightSleeve;
        private final boolean leftPants;
        private final boolean rightPants;

        private CAAMPlayerSnapshot(HumanoidModel<?> model) {
            this.head = model.f_102808_.f_104207_;
            this.hat = model.f_102809_.f_104207_;
            this.body = model.f_102810_.f_104207_;
            this.leftArm = model.f_102812_.f_104207_;
            this.rightArm = model.f_102811_.f_104207_;
            this.leftLeg = model.f_102814_.f_104207_;
            this.rightLeg = model.f_102813_.f_104207_;

            if (model instanceof PlayerModel<?> player) {
                this.isPlayerModel = true;
                this.jacket = player.f_103378_.f_104207_;
                this.leftSleeve = player.f_103374_.f_104207_;
                this.rightSleeve = player.f_103375_.f_104207_;
                this.leftPants = player.f_103376_.f_104207_;
                this.rightPants = player.f_103377_.f_104207_;
            } else {
                this.isPlayerModel = false;
                // Java requires each final field to be assigned on every path; restore never reads
                // these five when isPlayerModel is false.
                this.jacket = true;
                this.leftSleeve = true;
                this.rightSleeve = true;
                this.leftPants = true;
                this.rightPants = true;
            }
        }

        private static CAAMPlayerSnapshot capture(HumanoidModel<?> model) {
            return new CAAMPlayerSnapshot(model);
        }

        private void restore(HumanoidModel<?> model) {
            model.f_102808_.f_104207_ = this.head;
            model.f_102809_.f_104207_ = this.hat;
            model.f_102810_.f_104207_ = this.body;
            model.f_102812_.f_104207_ = this.leftArm;
            model.f_102811_.f_104207_ = this.rightArm;
            model.f_102814_.f_104207_ = this.leftLeg;
            model.f_102813_.f_104207_ = this.rightLeg;

            // Both checks are needed: the flag says the layer values were captured, and the
            // pattern match gives typed access to the layer parts.
            if (this.isPlayerModel && model instanceof PlayerModel<?> player) {
                player.f_103378_.f_104207_ = this.jacket;
                player.f_103374_.f_104207_ = this.leftSleeve;
                player.f_103375_.f_104207_ = this.rightSleeve;
                player.f_103376_.f_104207_ = this.leftPants;
                player.f_103377_.f_104207_ = this.rightPants;
            }
        }
    }
}
