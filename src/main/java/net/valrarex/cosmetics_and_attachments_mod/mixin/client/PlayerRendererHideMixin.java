/*
 * Hides selected player model parts during player rendering, and skips hidden arm or sleeve parts
 * when a first-person hand is drawn, using bit masks from CAAMHideMaskUtil. At the head of render,
 * a body mask and the model are pushed onto CAAMRenderHideContext. Right after setModelProperties,
 * the f_104207_ flags of twelve parts are copied onto a per-thread snapshot stack, and the masked
 * parts are cleared. At return, the snapshot is popped and written back, and then the context is
 * popped. The head push and the return pop must stay paired, and the snapshot stack unwinds
 * last-in-first-out, so nested render calls on one thread each restore their own state.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMHideMaskUtil;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMRenderHideContext;
import net.valrarex.cosmetics_and_attachments_mod.mixin.client.accessor.LivingEntityRendererAccessor;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererHideMixin {

    /**
     * Per-thread last-in-first-out stack of flag snapshots, with one entry for each nested render
     * call that found a model. A nested render pushes above its caller's entry and pops it before
     * the caller returns, so each restore uses its own frame's values.
     */
    @Unique
    private static final ThreadLocal<Deque<CAAMPlayerModelSnapshot>> caam$directSnapshots =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Always pushes exactly one context entry, even a zero mask with a null model when the player
     * or model is missing. The RETURN handler pops unconditionally, so skipping the push would pop
     * an enclosing render's entry.
     */
    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), require = 0)
    private void caam$pushPlayerBodyHideContext(AbstractClientPlayer player, float entityYaw, float partialTicks,
                                                PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        PlayerModel<?> model = caam$getPlayerModel();
        if (player == null || model == null) {
            CAAMRenderHideContext.pushBodyMask(0, null);
            return;
        }

        int mask = CAAMHideMaskUtil.getBodyHideMask(player);
        CAAMRenderHideContext.pushBodyMask(mask, model);
    }

    /**
     * Runs right after setModelProperties, so the flags cleared here are written after that call
     * and are still in effect while the model draws.
     */
    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/player/PlayerRenderer;setModelProperties(Lnet/minecraft/client/player/AbstractClientPlayer;)V",
                    shift = At.Shift.AFTER),
            require = 0)
    private void caam$hidePlayerBodyAfterSetModelProperties(AbstractClientPlayer player, float entityYaw, float partialTicks,
                                                            PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                                            CallbackInfo ci) {
        PlayerModel<?> model = caam$getPlayerModel();
        // Without a player or a model, nothing is pushed onto the snapshot stack.
        if (player == null || model == null) return;

        int mask = CAAMHideMaskUtil.getBodyHideMask(player);
        // The snapshot has to be taken before any part is hidden, or restore would write back the
        // hidden state. It is pushed with a zero mask too, so the pop at RETURN restores this
        // frame's own snapshot and never an enclosing render's.
        caam$directSnapshots.get().addLast(CAAMPlayerModelSnapshot.capture(model));
        if (mask == 0) return;

        // Example: a mask with only HIDE_HEAD and HIDE_HAT set clears f_104207_ on f_102808_ and
        // f_102809_ and leaves the other ten parts as they were.
        caam$applyHiddenPlayerParts(model, mask);
    }

    @Inject(method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), require = 0)
    private void caam$popPlayerBodyHideContext(AbstractClientPlayer player, float entityYaw, float partialTicks,
                                               PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        PlayerModel<?> model = caam$getPlayerModel();
        Deque<CAAMPlayerModelSnapshot> stack = caam$directSnapshots.get();
        // Every frame with a model pushed its own snapshot after setModelProperties.
        if (!stack.isEmpty() && model != null) {
            // Pops the newest snapshot and writes all twelve flags back, so the parts cleared in
            // this frame return to their captured values before the model is used again.
            CAAMPlayerModelSnapshot snapshot = stack.removeLast();
            snapshot.restore(model);
        }
        // Once the outermost render has unwound, the ThreadLocal entry is dropped so no empty
        // deque stays attached to the thread; withInitial creates a fresh one on the next get.
        if (stack.isEmpty()) {
            caam$directSnapshots.remove();
        }

        // Matches the unconditional push at HEAD.
        CAAMRenderHideContext.popBodyMask();
    }

    /**
     * Replaces each ModelPart render call inside renderHand. The trailing parameters are
     * renderHand's own arguments, and they tell which arm and sleeve are being drawn.
     */
    @Redirect(method = "renderHand(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/model/geom/ModelPart;Lnet/minecraft/client/model/geom/ModelPart;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"),
            require = 0)
    private void caam$hideFirstPersonPlayerArmPart(ModelPart part, PoseStack poseStack, VertexConsumer vertexConsumer,
                                                   int packedLight, int packedOverlay, PoseStack originalPoseStack,
                                                   MultiBufferSource originalBuffer, int originalPackedLight,
                                                   AbstractClientPlayer player, ModelPart arm, ModelPart sleeve) {
        if (caam$shouldSkipFirstPersonHandPart(player, part, arm, sleeve)) return;
        // Passes the unchanged arguments on to the part, performing the call this redirect
        // replaced.
        part.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
    }

    /**
     * Uses getHiddenParts rather than the body mask, and any part other than the passed arm or
     * sleeve is drawn. The side is found by comparing the passed parts by identity against the
     * model's fields, checking left first. When neither side matches, an arm is skipped only if
     * both arm bits are set, and a sleeve only if both sleeve bits are set. Example: with only
     * HIDE_LEFT_ARM set, an arm equal to f_102812_ is skipped, while an arm matching no model
     * field is drawn.
     */
    @Unique
    private boolean caam$shouldSkipFirstPersonHandPart(AbstractClientPlayer player, ModelPart part, ModelPart arm, ModelPart sleeve) {
        if (player == null || part == null) return false;

        int mask = CAAMHideMaskUtil.getHiddenParts(player);
        if (mask == 0) return false;

        boolean isArmPart = part == arm;
        boolean isSleevePart = part == sleeve;
        if (!isArmPart && !isSleevePart) return false;

        PlayerModel<?> model = caam$getPlayerModel();
        boolean isLeft = model != null && (arm == model.f_102812_ || sleeve == model.f_103374_);
        boolean isRight = model != null && (arm == model.f_102811_ || sleeve == model.f_103375_);
        if (isLeft) {
            if (isArmPart) return (mask & PlayerVisuals.HIDE_LEFT_ARM) != 0;
            return (mask & PlayerVisuals.HIDE_L_SLEEVE) != 0;
        }
        if (isRight) {
            if (isArmPart) return (mask & PlayerVisuals.HIDE_RIGHT_ARM) != 0;
            return (mask & PlayerVisuals.HIDE_R_SLEEVE) != 0;
        }
        if (isArmPart) {
            return (mask & PlayerVisuals.HIDE_LEFT_ARM) != 0 && (mask & PlayerVisuals.HIDE_RIGHT_ARM) != 0;
        }
        return (mask & PlayerVisuals.HIDE_L_SLEEVE) != 0 && (mask & PlayerVisuals.HIDE_R_SLEEVE) != 0;
    }

    /**
     * Only ever clears flags and never sets them, so parts that were already cleared stay cleared;
     * putting flags back relies on the snapshot taken beforehand.
     */
    @Unique
    private static void caam$applyHiddenPlayerParts(PlayerModel<?> model, int mask) {
        if ((mask & PlayerVisuals.HIDE_HEAD) != 0) model.f_102808_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_HAT) != 0) model.f_102809_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_BODY) != 0) model.f_102810_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_LEFT_ARM) != 0) model.f_102812_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_RIGHT_ARM) != 0) model.f_102811_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_LEFT_LEG) != 0) model.f_102814_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_RIGHT_LEG) != 0) model.f_102813_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_JACKET) != 0) model.f_103378_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_L_SLEEVE) != 0) model.f_103374_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_R_SLEEVE) != 0) model.f_103375_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_L_PANTS) != 0) model.f_103376_.f_104207_ = false;
        if ((mask & PlayerVisuals.HIDE_R_PANTS) != 0) model.f_103377_.f_104207_ = false;
    }

    /**
     * Reads the renderer's model through the accessor. A model that is not a PlayerModel, or any
     * throwable from the cast or the call, gives null, and every caller treats null as nothing to
     * do.
     */
    @SuppressWarnings("unchecked")
    @Unique
    private PlayerModel<AbstractClientPlayer> caam$getPlayerModel() {
        try {
            EntityModel<?> model = ((LivingEntityRendererAccessor) this).caam$getModel();
            if (!(model instanceof PlayerModel<?> playerModel)) {
                return null;
            }
            return (PlayerModel<AbstractClientPlayer>) playerModel;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Immutable copy of f_104207_ on the same twelve parts that caam$applyHiddenPlayerParts can
     * clear. restore writes every field back, including parts the mask left alone, so any change
     * made to those flags during render is undone as well.
     */
    @Unique
    private static final class CAAMPlayerModelSnapshot {
        private final boolean head;
        private final boolean hat;
        private final boolean body;
        private final boolean leftArm;
        private final boolean rightArm;
        private final boolean leftLeg;
        private final boolean rightLeg;
        private final boolean jacket;
        private final boolean leftSleeve;
        private final boolean rightSleeve;
        private final boolean leftPants;
        private final boolean rightPants;

        private CAAMPlayerModelSnapshot(PlayerModel<?> model) {
            this.head = model.f_102808_.f_104207_;
            this.hat = model.f_102809_.f_104207_;
            this.body = model.f_102810_.f_104207_;
            this.leftArm = model.f_102812_.f_104207_;
            this.rightArm = model.f_102811_.f_104207_;
            this.leftLeg = model.f_102814_.f_104207_;
            this.rightLeg = model.f_102813_.f_104207_;
            this.jacket = model.f_103378_.f_104207_;
            this.leftSleeve = model.f_103374_.f_104207_;
            this.rightSleeve = model.f_103375_.f_104207_;
            this.leftPants = model.f_103376_.f_104207_;
            this.rightPants = model.f_103377_.f_104207_;
        }

        private static CAAMPlayerModelSnapshot capture(PlayerModel<?> model) {
            return new CAAMPlayerModelSnapshot(model);
        }

        private void restore(PlayerModel<?> model) {
            model.f_102808_.f_104207_ = this.head;
            model.f_102809_.f_104207_ = this.hat;
            model.f_102810_.f_104207_ = this.body;
            model.f_102812_.f_104207_ = this.leftArm;
            model.f_102811_.f_104207_ = this.rightArm;
            model.f_102814_.f_104207_ = this.leftLeg;
            model.f_102813_.f_104207_ = this.rightLeg;
            model.f_103378_.f_104207_ = this.jacket;
            model.f_103374_.f_104207_ = this.leftSleeve;
            model.f_103375_.f_104207_ = this.rightSleeve;
            model.f_103376_.f_104207_ = this.leftPants;
            model.f_103377_.f_104207_ = this.rightPants;
        }
    }
}
