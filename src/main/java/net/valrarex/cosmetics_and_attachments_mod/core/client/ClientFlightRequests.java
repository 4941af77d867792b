/*
 * Sends the local player's flight input to the server while keeping traffic low. Each call samples
 * the movement keys and view angles and compares them with the snapshot from the last send, held
 * in static fields. A FlightControlPacket goes out only when something changed, at least 3 game
 * ticks have passed, or flight is inactive. The snapshot is shared by every call on the client,
 * and calls for any entity other than the local player are ignored.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.core.network.FlightControlPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;

public final class ClientFlightRequests {
    /**
     * Degrees of yaw or pitch change needed before the view alone triggers a send.
     */
    private static final float VIEW_SEND_EPSILON = 0.35F;

    private ClientFlightRequests() {
    }

    private static boolean lastActive;
    private static boolean lastBoosting;
    private static boolean lastForward;
    private static boolean lastBack;
    private static boolean lastLeft;
    private static boolean lastRight;
    private static boolean lastJump;
    private static boolean lastSneak;
    private static boolean lastSprint;
    /**
     * NaN means nothing has been sent yet, which makes the first call count as a view change.
     */
    private static float lastYaw = Float.NaN;
    private static float lastPitch = Float.NaN;
    private static int lastEntityId = Integer.MIN_VALUE;
    private static long lastSendGameTime = Long.MIN_VALUE;

    public static void requestFlightState(Entity entity, boolean active, boolean boosting) {
        requestFlightState(entity, active, boosting, null);
    }

    public static void requestFlightState(Entity entity, boolean active, boolean boosting, Vec3 visualMotion) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        LocalPlayer player = minecraft.f_91074_;
        if (entity == null || entity.m_19879_() != player.m_19879_()) return;

        // With no options object, every key reads as released.
        boolean forward = minecraft.f_91066_ != null && minecraft.f_91066_.f_92085_.m_90857_();
        boolean back = minecraft.f_91066_ != null && minecraft.f_91066_.f_92087_.m_90857_();
        boolean left = minecraft.f_91066_ != null && minecraft.f_91066_.f_92086_.m_90857_();
        boolean right = minecraft.f_91066_ != null && minecraft.f_91066_.f_92088_.m_90857_();
        boolean jump = minecraft.f_91066_ != null && minecraft.f_91066_.f_92089_.m_90857_();
        boolean sneak = minecraft.f_91066_ != null && minecraft.f_91066_.f_92090_.m_90857_();
        boolean sprint = minecraft.f_91066_ != null && minecraft.f_91066_.f_92091_.m_90857_();
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        // The yaw difference is wrapped, so going from 359.9 to 0.1 counts as a 0.2-degree change,
        // not 359.8.
        boolean viewChanged = Float.isNaN(lastYaw) || Float.isNaN(lastPitch)
                || Math.abs(Mth.m_14177_(yaw - lastYaw)) > VIEW_SEND_EPSILON
                || Math.abs(pitch - lastPitch) > VIEW_SEND_EPSILON;
        long gameTime = minecraft.f_91073_.m_46467_();
        boolean changed = active != lastActive
                || boosting != lastBoosting
                || forward != lastForward
                || back != lastBack
                || left != lastLeft
                || right != lastRight
                || jump != lastJump
                || sneak != lastSneak
                || sprint != lastSprint
                || viewChanged
                || entity.m_19879_() != lastEntityId;
        // The keep-alive gate only holds back sends while active; an inactive state is sent on
        // every call.
        boolean keepAliveDue = (gameTime - lastSendGameTime) >= 3L;
        // While flying, only send on input/view changes or as a periodic keep-alive.
        if (!changed && !keepAliveDue && active) return;

        // The snapshot is updated before sending, so the next call compares against exactly what
        // this call sends.
        lastActive = active;
        lastBoosting = boosting;
        lastForward = forward;
        lastBack = back;
        lastLeft = left;
        lastRight = right;
        lastJump = jump;
        lastSneak = sneak;
        lastSprint = sprint;
        lastYaw = yaw;
        lastPitch = pitch;
        lastEntityId = entity.m_19879_();
        lastSendGameTime = gameTime;

        // Without caller-supplied motion, the entity's own velocity is sent, and hasMotion tells
        // the receiver which of the two it got.
        Vec3 motion = visualMotion;
        boolean hasMotion = motion != null;
        if (motion == null) {
            motion = entity.m_20184_();
        }
        ModMessages.sendToServer(new FlightControlPacket(active, boosting, forward, back, left, right, jump, sneak, sprint, yaw, pitch,
                hasMotion, motion.f_82479_, motion.f_82480_, motion.f_82481_));
    }
}
