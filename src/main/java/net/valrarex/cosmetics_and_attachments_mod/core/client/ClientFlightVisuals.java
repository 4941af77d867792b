/*
 * Keeps a smoothed flight pose (yaw, pitch, roll, boosting) for each entity id on the client.
 * handlePacket sets targets from server packets. resolvePose eases the current angles toward those
 * targets once per new frame sample, caching the result so repeated calls within one frame do not
 * advance it twice. When flight stops, or no packet arrives for over 12 ticks, the pose eases back
 * to level and its state is dropped. A second map records which players are between beginRender
 * and endRender.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.valrarex.cosmetics_and_attachments_mod.core.network.FlightVisualPacket;

public final class ClientFlightVisuals {
    private ClientFlightVisuals() {
    }

    private static final Map<Integer, VisualState> VISUALS = new HashMap<>();
    private static final Map<Integer, Boolean> ACTIVE_RENDER_STACKS = new HashMap<>();

    public static void handlePacket(FlightVisualPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        long gameTime = minecraft.f_91073_.m_46467_();
        VisualState state = VISUALS.computeIfAbsent(packet.getEntityId(), ignored -> new VisualState());
        // Clearing the cache makes the next sample start from the new targets.
        state.invalidateCachedPose();
        // The first packet snaps the current angles to the targets so the pose does not swing in
        // from zero.
        if (!state.initialized) {
            state.currentYaw = packet.getYaw();
            state.currentPitch = packet.getPitch();
            state.currentRoll = packet.getRoll();
            state.targetYaw = packet.getYaw();
            state.targetPitch = packet.getPitch();
            state.targetRoll = packet.getRoll();
            state.initialized = true;
        }

        // Stopping keeps the yaw target but levels pitch and roll; the state stays so resolvePose
        // can ease it down before removing it.
        if (!packet.isActive()) {
            state.ending = true;
            state.endingTicks = 0;
            state.targetYaw = packet.getYaw();
            state.targetPitch = 0.0F;
            state.targetRoll = 0.0F;
            state.boosting = false;
            state.lastSeenGameTime = gameTime;
            return;
        }

        state.ending = false;
        state.endingTicks = 0;
        state.targetYaw = packet.getYaw();
        state.targetPitch = packet.getPitch();
        state.targetRoll = packet.getRoll();
        state.boosting = packet.isBoosting();
        state.lastSeenGameTime = gameTime;
    }

    public static FlightPose getPose(AbstractClientPlayer player, float partialTick) {
        return resolvePose(player, partialTick, true);
    }

    public static FlightPose getAttachmentPose(Entity entity, float partialTick) {
        return resolvePose(entity, partialTick, true);
    }

    /**
     * Reads the current angles without advancing smoothing or touching the cache.
     */
    public static FlightPose getCurrentPose(Entity entity) {
        return resolvePose(entity, 0.0F, false);
    }

    private static FlightPose resolvePose(Entity entity, float partialTick, boolean advanceSmoothing) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || entity == null) return null;

        VisualState state = VISUALS.get(entity.m_19879_());
        if (state == null || !state.initialized) return null;

        long gameTime = minecraft.f_91073_.m_46467_();
        if (!advanceSmoothing) {
            return new FlightPose(state.currentYaw, state.currentPitch, state.currentRoll, state.boosting);
        }

        // The same game time and a partial tick within 0.0001 count as the same frame.
        if (state.cachedPose != null
                && state.lastPoseSampleGameTime == gameTime
                && Math.abs(state.lastPoseSamplePartialTick - partialTick) <= 0.0001F) {
            return state.cachedPose;
        }

        // More than 12 ticks without a packet starts ending as an inactive packet would, but
        // leaves the yaw target unchanged.
        if (!state.ending && (gameTime - state.lastSeenGameTime) > 12L) {
            state.ending = true;
            state.endingTicks = 0;
            state.targetPitch = 0.0F;
            state.targetRoll = 0.0F;
            state.boosting = false;
        }

        if (state.ending) {
            // Counts new frame samples, not game ticks, since it rises once per uncached call.
            state.endingTicks++;
        }

        float yawSpeed;
        float pitchSpeed;
        float rollSpeed;
        // Each speed is the fraction of the remaining gap covered per sample; boosting reacts
        // faster and ending eases out slowest.
        if (state.ending) {
            yawSpeed = 0.12F;
            pitchSpeed = 0.105F;
            rollSpeed = 0.115F;
        } else {
            yawSpeed = state.boosting ? 0.38F : 0.24F;
            pitchSpeed = state.boosting ? 0.66F : 0.32F;
            rollSpeed = state.boosting ? 0.62F : 0.34F;
        }

        state.currentYaw = smoothAngle(state.currentYaw, state.targetYaw, yawSpeed);
        state.currentPitch = smoothValue(state.currentPitch, state.targetPitch, pitchSpeed, 0.01F);
        state.currentRoll = smoothValue(state.currentRoll, state.targetRoll, rollSpeed, 0.01F);

        // After more than 24 ending samples, with pitch and roll both within 0.25 of zero, the
        // state is removed and null tells callers the entity is no longer flying.
        if (state.ending
                && state.endingTicks > 24
                && Math.abs(state.currentPitch) < 0.25F
                && Math.abs(state.currentRoll) < 0.25F) {
            VISUALS.remove(entity.m_19879_());
            return null;
        }

        FlightPose pose = new FlightPose(state.currentYaw, state.currentPitch, state.currentRoll, state.boosting);
        state.cachedPose = pose;
        state.lastPoseSampleGameTime = gameTime;
        state.lastPoseSamplePartialTick = partialTick;
        return pose;
    }

    public static void beginRender(AbstractClientPlayer player, FlightPose pose) {
        if (player == null || pose == null) return;
        ACTIVE_RENDER_STACKS.put(player.m_19879_(), true);
    }

    public static boolean hasActiveRenderStack(AbstractClientPlayer player) {
        if (player == null) return false;
        return ACTIVE_RENDER_STACKS.getOrDefault(player.m_19879_(), false);
    }

    public static void endRender(AbstractClientPlayer player) {
        if (player == null) return;
        ACTIVE_RENDER_STACKS.remove(player.m_19879_());
    }

    /**
     * Takes the short way round: from 350 toward 10 the wrapped delta is +20, so speed 0.24 gives
     * 354.8. Gaps under 0.01 snap to the target.
     */
    private static float smoothAngle(float current, float target, float speed) {
        float delta = Mth.m_14177_(target - current);
        if (Math.abs(delta) < 0.01F) return target;
        return current + delta * Mth.m_14036_(speed, 0.0F, 1.0F);
    }

    /**
     * Linear step with speed clamped to 0..1: pitch 0 toward 30 at 0.32 gives 9.6. A result within
     * snapEpsilon snaps to the target so easing ends.
     */
    private static float smoothValue(float current, float target, float speed, float snapEpsilon) {
        float next = Mth.m_14179_(Mth.m_14036_(speed, 0.0F, 1.0F), current, target);
        if (Math.abs(target - next) <= snapEpsilon) return target;
        return next;
    }

    public static final class FlightPose {
        private final float yaw;
        private final float pitch;
        private final float roll;
        private final boolean boosting;

        private FlightPose(float yaw, float pitch, float roll, boolean boosting) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            this.boosting = boosting;
        }

        public float getYaw() {
            return yaw;
        }

        public float getPitch() {
            return pitch;
        }

        public float getRoll() {
            return roll;
        }

        public boolean isBoosting() {
            return boosting;
        }
    }

    private static final class VisualState {
        private boolean initialized;
        private boolean ending;
        private int endingTicks;
        private float currentYaw;
        private float currentPitch;
        private float currentRoll;
        private float targetYaw;
        private float targetPitch;
        private float targetRoll;
        private boolean boosting;
        private long lastSeenGameTime;
        private long lastPoseSampleGameTime = Long.MIN_VALUE;
        private float lastPoseSamplePartialTick = Float.NaN;
        private FlightPose cachedPose;

        private void invalidateCachedPose() {
            this.lastPoseSampleGameTime = Long.MIN_VALUE;
            this.lastPoseSamplePartialTick = Float.NaN;
            this.cachedPose = null;
        }
    }
}
