package net.valrarex.cosmetics_and_attachments_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightVisuals;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the active flight pose (roll + pitch) to the rendered player model.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererFlightPoseMixin {

    // Track whether render() (this method) actually pushed a matrix, so we can safely pop it.
    @Unique
    private static final ThreadLocal<Deque<Boolean>> herocore$flightPosePushStack =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Pushes the pose stack and applies the flight-pose rotations before the player is rendered.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            require = 0
    )
    private void herocore$pushFlightPose(
            AbstractClientPlayer player,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            CallbackInfo callbackInfo
    ) {
        // Pushes one entry per render call, even when no pose is active, so the RETURN hook pops
        // exactly the matching entry during nested renders.
        final ClientFlightVisuals.FlightPose pose = ClientFlightVisuals.getPose(player, partialTick);
        final boolean shouldPush = (pose != null);
        herocore$flightPosePushStack.get().addLast(shouldPush);
        if (!shouldPush) {
            return;
        }

        // The matrix is pushed only when a pose exists; the recorded flag tells the RETURN hook
        // whether to pop it.
        poseStack.m_85836_();
        ClientFlightVisuals.beginRender(player, pose);

        // Rotate around a pivot at 55% of the player's height.
        final double pivotY = player.m_20206_() * 0.55D;

        // Rotate into the pose's yaw frame so roll and pitch apply relative to it.
        final float renderYaw = 180.0F - pose.getYaw();

        // Translate to the pivot, rotate, then translate back, so the body turns about that point
        // and not the feet. Example: height 1.8 gives pivotY 0.99.
        poseStack.m_85837_(0.0D, pivotY, 0.0D);

        // Order matters: yaw into the pose frame, roll about Z, pitch about X, then yaw back, so
        // roll and pitch follow the pose's heading rather than the renderer's.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(renderYaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pose.getRoll()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pose.getPitch()));

        // Undo yaw rotation again
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-renderYaw));

        // Undoes the pivot offset so the renderer's own transforms start from the original origin.
        poseStack.m_85837_(0.0D, -pivotY, 0.0D);
    }

    /**
     * Pops the pose stack pushed for this render call and ends the flight-pose render.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/player/AbstractClientPlayer;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            require = 0
    )
    private void herocore$popFlightPose(
            AbstractClientPlayer player,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            CallbackInfo callbackInfo
    ) {
        // The stack is per thread, so renders running on other threads cannot consume this call's
        // entry.
        final Deque<Boolean> stack = herocore$flightPosePushStack.get();
        if (stack.isEmpty()) {
            // Still end render to prevent leaks
            ClientFlightVisuals.endRender(player);
            return;
        }
        // LIFO matches nested render calls: the innermost HEAD pairs with the innermost RETURN.
        final boolean didPush = stack.removeLast();
        if (didPush) {
            // The pop and the end call run only when HEAD pushed, keeping the pose stack and
            // beginRender/endRender balanced.
            poseStack.m_85849_();
            ClientFlightVisuals.endRender(player);
        }
        // Clean up ThreadLocal if empty
        if (stack.isEmpty()) {
            // Removing the ThreadLocal when empty leaves no per-thread deque behind between
            // frames.
            herocore$flightPosePushStack.remove();
        }
    }
}
