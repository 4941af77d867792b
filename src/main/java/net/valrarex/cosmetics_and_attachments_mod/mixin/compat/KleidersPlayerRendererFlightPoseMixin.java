/*
 * Tilts players drawn by the listed Kleiders renderer classes into their flight pose. At the start
 * of render it asks ClientFlightVisuals for a pose. If there is one, it pushes the pose stack,
 * calls beginRender and rotates the model around a pivot from PehkuiFlightCompat. The RETURN hook
 * pops and ends only what that call began. @Pseudo, remap = false and require = 0 keep absent
 * classes or methods from failing mixin loading.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightVisuals;
import net.valrarex.cosmetics_and_attachments_mod.core.compat.PehkuiFlightCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "com.kleiders.kleidersplayerrenderer.KleidersPlayerRenderer",
        "com.kleiders.kleidersplayerrenderer.KleidersPlayerAnimatedRenderer",
        "com.kleiders.kleidersplayerrenderer.ExternalPlayerRenderer",
        "com.kleiders.kleidersplayerrenderer.InternalPlayerRenderer",
        "com.kleiders.kleidersplayerrenderer.ClassicPlayerRenderer"
}, remap = false)
public abstract class KleidersPlayerRendererFlightPoseMixin {
    // Records per nested render call whether a pose was pushed, so RETURN pops only what HEAD pushed
    @Unique
    private static final ThreadLocal<Deque<Boolean>> caam$flightPoseStack = ThreadLocal.withInitial(ArrayDeque::new);

    @Inject(
            method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            require = 0
    )
    private void caam$beginKleidersFlightPose(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        ClientFlightVisuals.FlightPose pose = ClientFlightVisuals.getPose(player, partialTick);
        // No push happens when ClientFlightVisuals already reports an active render stack for this
        // player, so this hook does not add its own rotation on top.
        boolean shouldPush = pose != null && !ClientFlightVisuals.hasActiveRenderStack(player);
        // A false is recorded too, so every RETURN has a matching entry to pop.
        caam$flightPoseStack.get().addLast(shouldPush);

        if (!shouldPush) {
            return;
        }

        poseStack.m_85836_();
        ClientFlightVisuals.beginRender(player, pose);

        // Rotate around a pivot at the body's middle, applying roll and pitch in the player's facing frame
        double pivotY = PehkuiFlightCompat.getFlightPivotY(player);
        // A yaw of 0 gives 180, and a yaw of 90 gives 90. The second yaw rotation cancels the
        // first, so the net heading is unchanged.
        float renderYaw = 180.0f - pose.getYaw();
        // The model is moved up to the pivot and moved back at the end, so the rotations turn
        // about the body's middle instead of the feet.
        poseStack.m_85837_(0.0D, pivotY, 0.0D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(renderYaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pose.getRoll()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pose.getPitch()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-renderYaw));
        poseStack.m_85837_(0.0D, -pivotY, 0.0D);
    }

    @Inject(
            method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            require = 0
    )
    private void caam$endKleidersFlightPose(AbstractClientPlayer player, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, CallbackInfo ci) {
        Deque<Boolean> stack = caam$flightPoseStack.get();
        // Guards removeLast, which throws on an empty deque.
        if (stack.isEmpty()) {
            return;
        }

        boolean didPush = stack.removeLast();
        if (!didPush) {
            if (stack.isEmpty()) {
                // Once the outermost render has finished, the thread-local is cleared so the next
                // render starts with a fresh deque.
                caam$flightPoseStack.remove();
            }
            return;
        }

        // Matches the m_85836_ call made at HEAD. The pose is popped before endRender is called.
        poseStack.m_85849_();
        ClientFlightVisuals.endRender(player);
        if (stack.isEmpty()) {
            caam$flightPoseStack.remove();
        }
    }
}
