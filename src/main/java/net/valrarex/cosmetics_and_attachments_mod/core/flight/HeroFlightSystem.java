/*
 * Computes a smoothed body yaw, pitch and roll for entities in visual flight and broadcasts it to
 * nearby clients. Per-entity state lives in a static map keyed by UUID. The active and boosting
 * flags are stored in the entity's persistent data. Start, update and end calls made on a client
 * level only set those tags and forward to ClientFlightRequests. On the server, activate creates
 * or resets the runtime, then updatePose picks either recent external motion or the entity's own
 * velocity, derives target angles and eases toward them. handleClientControl feeds in client
 * camera angles and motion, and tickPlayerFlightVisuals advances the pose while the active tag is
 * set.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.flight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightRequests;
import net.valrarex.cosmetics_and_attachments_mod.core.network.FlightVisualPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;

/**
 * Visual-only flight controller.
 *
 * It does not alter movement. This class owns the network-visible body yaw, pitch and roll
 * and the smoothing required so the pose does not snap instantly.
 */
public final class HeroFlightSystem {
    /**
     * isFlightOn reads only this key, so it alone decides whether flight counts as on.
     */
    public static final String TAG_VISUAL_ACTIVE = "HeroCoreFlightVisualActive";
    /**
     * Written as active && boosted, so it is false whenever flight is off; updatePose reads it on
     * every call to choose boost or cruise targets.
     */
    public static final String TAG_VISUAL_BOOSTING = "HeroCoreFlightVisualBoosting";
    /**
     * setVisualTags writes false to this key on every call, so this class never leaves it true.
     */
    public static final String TAG_AUTO_END_ON_GROUND = "HeroCoreFlightAutoEndOnGround";

    private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
    /**
     * boostTicks stays in 0..20, and boostTicks / 20 passed through easeInOut is the boost blend.
     */
    private static final int BOOST_BLEND_TICKS = 20;
    /**
     * idleTicks counts up to 30 updates without movement, over which the target pitch is pulled
     * back to 0.
     */
    private static final int IDLE_BLEND_TICKS = 30;
    /**
     * External motion older than 8 game ticks is dropped, and the entity's own velocity is used
     * instead.
     */
    private static final int EXTERNAL_MOTION_MEMORY_TICKS = 8;
    // Boost blends in and out over several ticks instead of flipping instantly.
    private static final int BOOST_GAIN_PER_TICK = 3;
    /**
     * Boost rises by 3 and falls by 4 per update, so from 0 it takes 7 updates to reach 20 and 5
     * to return to 0.
     */
    private static final int BOOST_LOSS_PER_TICK = 4;

    /**
     * Speeds at or below this count as not moving, both overall and horizontally.
     */
    private static final double MOVING_SPEED_EPSILON = 0.025D;
    /**
     * sanitizeMotion rescales longer motion down to this length.
     */
    private static final double MAX_VISUAL_MOTION_LENGTH = 6.0D;
    private static final float CAMERA_TURN_SAMPLE_LIMIT = 30.0F;
    /**
     * Example: a steady turn velocity of 10 at full boost gives a camera bank of -18.5.
     */
    private static final float CAMERA_TURN_BANK_STRENGTH = 1.85F;
    // Camera-turn sway is faded in/out with smoothing.
    private static final float CAMERA_TURN_SMOOTH_IN = 0.42F;
    /**
     * Velocity builds toward the yaw delta at 0.42 while boosting and decays toward 0 at 0.24
     * otherwise.
     */
    private static final float CAMERA_TURN_SMOOTH_OUT = 0.24F;

    /**
     * Entries are created on demand by runtime() and removed only by endFlight on the server.
     */
    private static final Map<UUID, VisualRuntime> RUNTIMES = new HashMap<>();

    private HeroFlightSystem() {
    }

    public static boolean isFlightOn(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(TAG_VISUAL_ACTIVE);
    }

    public static void startFlight(Entity entity) {
        startFlight(entity, false);
    }

    public static void startFlight(Entity entity, boolean boosted) {
        startFlight(entity, boosted, false);
    }

    public static void startFlight(Entity entity, boolean boosted, boolean autoEndOnGround) {
        if (entity == null) {
            return;
        }

        setVisualTags(entity, true, boosted);

        // On a client level only the tags change locally and the request goes to
        // ClientFlightRequests; no runtime is created there.
        if (entity.m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientFlightRequests.requestFlightState(entity, true, boosted));
            return;
        }

        // activate sends an initial packet only when flight was off or the runtime was
        // uninitialized; updatePose then sends the first eased pose.
        VisualRuntime runtime = activate(entity, boosted);
        updatePose(entity, runtime, false);
    }

    public static void updateFlightVisualMotion(Entity entity, Vec3 visualMotion, boolean boosted) {
        if (entity == null) {
            return;
        }

        // Motion is sanitized before the side check, so the client request and the server runtime
        // get the same cleaned vector.
        Vec3 cleanMotion = sanitizeMotion(visualMotion);
        setVisualTags(entity, true, boosted);

        if (entity.m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientFlightRequests.requestFlightState(entity, true, boosted, cleanMotion));
            return;
        }

        VisualRuntime runtime = activate(entity, boosted);
        runtime.externalMotion = cleanMotion;
        runtime.hasExternalMotion = true;
        // The timestamp lets getVisualMotion keep using this vector for up to
        // EXTERNAL_MOTION_MEMORY_TICKS game ticks.
        runtime.lastExternalMotionGameTime = entity.m_9236_().m_46467_();
        updatePose(entity, runtime, true);
    }

    public static void endFlight(Entity entity) {
        if (entity == null) {
            return;
        }

        setVisualTags(entity, false, false);

        if (entity.m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ClientFlightRequests.requestFlightState(entity, false, false));
            return;
        }

        // Dropping the runtime makes the next start re-initialize from the current yaw; the final
        // packet reports flight off with pitch and roll zeroed.
        RUNTIMES.remove(entity.m_20148_());
        sendVisualPacket(entity, false, entity.m_146908_(), 0.0F, 0.0F, false);
    }

    public static void handleClientControl(ServerPlayer player, boolean active, boolean boosted, boolean forward,
                                           boolean back, boolean left, boolean right, boolean jump, boolean sneak,
                                           boolean sprint, float yaw, float pitch,
                                           boolean hasMotion, double motionX, double motionY, double motionZ) {
        if (player == null) {
            return;
        }

        // An inactive report from the client ends flight outright instead of updating the pose.
        if (!active) {
            endFlight(player);
            return;
        }

        setVisualTags(player, true, boosted);
        VisualRuntime runtime = activate(player, boosted);
        // Nothing resets hasClientView while the runtime lives, so later poses use these client
        // angles rather than the entity's own rotation.
        runtime.hasClientView = true;
        runtime.clientYaw = Mth.m_14177_(yaw);
        // Pitch is held to -89..89 here and narrowed again to -80..80 in buildPoseInputFromMotion.
        runtime.clientPitch = Mth.m_14036_(pitch, -89.0F, 89.0F);
        if (hasMotion) {
            runtime.externalMotion = sanitizeMotion(new Vec3(motionX, motionY, motionZ));
            runtime.hasExternalMotion = true;
            runtime.lastExternalMotionGameTime = player.m_9236_().m_46467_();
        }
        updatePose(player, runtime, true);
    }

    public static void tickPlayerFlightVisuals(ServerPlayer player) {
        if (player == null || !isFlightOn(player)) {
            return;
        }

        if (player.m_5833_() || player.m_21224_()) {
            endFlight(player);
            return;
        }

        // runtime() may create a fresh entry here, which updatePose then initializes from the
        // current yaw.
        VisualRuntime runtime = runtime(player);
        updatePose(player, runtime, false);
    }

    private static VisualRuntime activate(Entity entity, boolean boosted) {
        // This must be read before setVisualTags, because that call sets the active tag to true.
        boolean wasActive = isFlightOn(entity);
        setVisualTags(entity, true, boosted);

        VisualRuntime runtime = runtime(entity);
        if (!wasActive || !runtime.initialized) {
            runtime.initialized = true;
            runtime.visualYaw = entity.m_146908_();
            runtime.visualPitch = 0.0F;
            runtime.visualRoll = 0.0F;
            // A boosted start begins at 6 boost ticks, so the boost blend starts partly in rather
            // than at 0.
            runtime.boostTicks = boosted ? 6 : 0;
            runtime.idleTicks = 0;
            runtime.hasYawSample = false;
            runtime.cameraTurnVelocity = 0.0F;
            sendVisualPacket(entity, true, runtime.visualYaw, runtime.visualPitch, runtime.visualRoll, boosted);
        }
        return runtime;
    }

    private static void updatePose(Entity entity, VisualRuntime runtime, boolean fromClientControl) {
        if (entity == null || runtime == null) {
            return;
        }

        // Covers a runtime created through tickPlayerFlightVisuals without passing through
        // activate.
        if (!runtime.initialized) {
            runtime.initialized = true;
            runtime.visualYaw = entity.m_146908_();
            runtime.visualPitch = 0.0F;
            runtime.visualRoll = 0.0F;
            runtime.hasYawSample = false;
            runtime.cameraTurnVelocity = 0.0F;
        }

        long gameTime = entity.m_9236_().m_46467_();
        boolean requestedBoost = entity.getPersistentData().m_128471_(TAG_VISUAL_BOOSTING);
        Vec3 motion = getVisualMotion(entity, runtime, gameTime);
        double speed = motion.m_82553_();

        PoseInput input = buildPoseInputFromMotion(entity, runtime, motion, speed);
        // Runs on every update so the yaw sample stays current while unboosted, which is what lets
        // the turn velocity fade out.
        updateCameraTurnVelocity(runtime, input.yaw, requestedBoost);

        if (requestedBoost) {
            runtime.boostTicks = Math.min(BOOST_BLEND_TICKS, runtime.boostTicks + BOOST_GAIN_PER_TICK);
        } else {
            runtime.boostTicks = Math.max(0, runtime.boostTicks - BOOST_LOSS_PER_TICK);
        }
        if (input.moving) {
            runtime.idleTicks = 0;
        } else {
            runtime.idleTicks = Math.min(IDLE_BLEND_TICKS, runtime.idleTicks + 1);
        }

        // Example: 10 of 20 boost ticks gives a blend of 0.5, while 5 of 20 gives about 0.10.
        float boostBlend = easeInOut(runtime.boostTicks / (float) BOOST_BLEND_TICKS);
        float idleBlend = easeInOut(runtime.idleTicks / (float) IDLE_BLEND_TICKS);

        float targetYaw = input.yaw;
        float cameraPitch = input.pitch;
        float moveStrength = input.moveStrength;

        // Normal flight: a small pitch derived from camera pitch and the horizontal move direction.
        float cruisePitch = 0.0F;
        // Example: flying straight ahead at full strength with camera pitch 20 gives 2 + 18 = 20
        // degrees before the -38..42 clamp.
        if (input.horizontalMoving) {
            cruisePitch += cameraPitch * 0.10F;
            if (input.forward > 0.05D) {
                cruisePitch += (float) (18.0D * input.forward * moveStrength);
            }
            if (input.forward < -0.05D) {
                cruisePitch += (float) (24.0D * input.forward * moveStrength);
            }
            // A nearly pure sideways move still tips the body forward by up to 5 degrees.
            if (Math.abs(input.strafe) > 0.05D && Math.abs(input.forward) < 0.10D) {
                cruisePitch += 5.0F * moveStrength;
            }
        }
        cruisePitch = Mth.m_14036_(cruisePitch, -38.0F, 42.0F);

        // Boosted flight blends toward a strongly tilted body pose steered by camera pitch.
        float boostPitchInfluence = cameraPitch >= 0.0F ? cameraPitch * 1.12F : cameraPitch * 0.82F;
        float boostPitch = Mth.m_14036_(86.0F + boostPitchInfluence, -8.0F, 166.0F);
        // A boost blend of 0 gives the pure cruise pitch, and 1 gives the pure boost pitch.
        float targetPitch = Mth.m_14179_(boostBlend, cruisePitch, boostPitch);

        // While stationary, idleBlend pulls the pitch toward level over up to 30 updates.
        if (!input.moving) {
            targetPitch = Mth.m_14179_(idleBlend, targetPitch, 0.0F);
        }

        // The wrapped difference takes the short way round, so a target of 10 from a visual yaw of
        // 350 is a turn of +20.
        float yawTurn = Mth.m_14177_(targetYaw - runtime.visualYaw);
        float normalStrafeBank = (float) (-input.strafe * 15.0D * moveStrength);
        float boostStrafeBank = (float) (-input.strafe * 24.0D * moveStrength);
        float strafeBank = Mth.m_14179_(boostBlend, normalStrafeBank, boostStrafeBank);

        // Example: a yawTurn of 90 gives a normal bank of -5.4 and a boosted bank of -30.6.
        float normalTurnBank = Mth.m_14036_(-yawTurn * 0.060F, -9.0F, 9.0F);
        // Turning bank: positive yawTurn is a right turn, negative a left turn.
        // The sign is inverted so the model leans into the turn.
        float boostTurnBank = Mth.m_14036_(-yawTurn * 0.34F, -42.0F, 42.0F);
        float turnBank = Mth.m_14179_(boostBlend, normalTurnBank, boostTurnBank);

        float cameraTurnBank = Mth.m_14036_(-runtime.cameraTurnVelocity * CAMERA_TURN_BANK_STRENGTH * boostBlend, -46.0F, 46.0F);
        float targetRoll = strafeBank + turnBank + cameraTurnBank;
        // When there is no horizontal movement and camera bank is tiny, the target roll is forced
        // to 0 so hovering stays level even if turnBank is non-zero.
        if (!input.horizontalMoving && Math.abs(cameraTurnBank) < 0.35F) {
            targetRoll = 0.0F;
        }
        targetRoll = Mth.m_14036_(targetRoll, -72.0F, 72.0F);

        // Boosting eases every angle faster than cruising.
        float yawEase = requestedBoost ? 0.20F : 0.13F;
        float pitchEase = requestedBoost ? 0.34F : 0.19F;
        float rollEase = requestedBoost ? 0.38F : 0.23F;

        // Client-driven updates use at least these ease factors, so the pose follows client input
        // faster than on plain ticks.
        if (fromClientControl) {
            yawEase = Math.max(yawEase, 0.24F);
            pitchEase = Math.max(pitchEase, 0.36F);
            rollEase = Math.max(rollEase, 0.40F);
        }

        runtime.visualYaw = smoothAngle(runtime.visualYaw, targetYaw, yawEase);
        // smoothValue snaps to the target within 0.025, so pitch and roll settle exactly instead
        // of creeping forever.
        runtime.visualPitch = smoothValue(runtime.visualPitch, targetPitch, pitchEase, 0.025F);
        runtime.visualRoll = smoothValue(runtime.visualRoll, targetRoll, rollEase, 0.025F);

        sendVisualPacket(entity, true, runtime.visualYaw, runtime.visualPitch, runtime.visualRoll, requestedBoost);
    }

    private static PoseInput buildPoseInputFromMotion(Entity entity, VisualRuntime runtime, Vec3 motion, double speed) {
        PoseInput input = new PoseInput();
        // Client camera angles, once received, take priority over the entity's own rotation.
        input.yaw = runtime.hasClientView ? runtime.clientYaw : entity.m_146908_();
        input.pitch = runtime.hasClientView ? runtime.clientPitch : entity.m_146909_();
        input.yaw = Mth.m_14177_(input.yaw);
        input.pitch = Mth.m_14036_(input.pitch, -80.0F, 80.0F);

        input.moving = speed > MOVING_SPEED_EPSILON;
        input.vertical = input.moving ? Mth.m_14008_(motion.f_82480_ / Math.max(speed, 0.001D), -1.0D, 1.0D) : 0.0D;

        Vec3 horizontalMotion = new Vec3(motion.f_82479_, 0.0D, motion.f_82481_);
        double horizontalSpeed = horizontalMotion.m_82553_();
        input.horizontalMoving = horizontalSpeed > MOVING_SPEED_EPSILON;
        // moveStrength reaches 1 at a horizontal speed of 1.05; at 0.525 it is 0.5.
        input.moveStrength = input.horizontalMoving ? (float) Mth.m_14008_(horizontalSpeed / 1.05D, 0.0D, 1.0D) : 0.0F;

        // When the entity is not moving horizontally, forward and strafe stay 0 because of this
        // early return.
        if (!input.horizontalMoving) {
            return input;
        }

        Vec3 horizontalNormal = horizontalMotion.m_82541_();
        Vec3 flatForward = Vec3.m_82498_(0.0F, input.yaw);
        // The facing vector is flattened to the horizontal plane and replaced by (0, 0, 1) if it
        // turns out degenerate.
        flatForward = new Vec3(flatForward.f_82479_, 0.0D, flatForward.f_82481_);
        if (flatForward.m_82556_() < 0.0001D) {
            flatForward = new Vec3(0.0D, 0.0D, 1.0D);
        }
        flatForward = flatForward.m_82541_();

        Vec3 right = flatForward.m_82537_(UP);
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }

        // forward and strafe are clamped to -1..1. In updatePose the sign of forward picks the 18
        // or 24 pitch factor, and strafe sets the bank direction.
        input.forward = Mth.m_14008_(horizontalNormal.m_82526_(flatForward), -1.0D, 1.0D);
        input.strafe = Mth.m_14008_(horizontalNormal.m_82526_(right), -1.0D, 1.0D);
        return input;
    }

    private static void updateCameraTurnVelocity(VisualRuntime runtime, float yaw, boolean boosted) {
        // The first sample only records the yaw, so a fresh runtime starts with zero turn
        // velocity.
        if (!runtime.hasYawSample) {
            runtime.hasYawSample = true;
            runtime.lastSampleYaw = yaw;
            runtime.cameraTurnVelocity = 0.0F;
            return;
        }

        // Each update's yaw change is wrapped and capped at ±30, so going from 170 to -170 counts
        // as +20, not -340.
        float rawDelta = Mth.m_14036_(Mth.m_14177_(yaw - runtime.lastSampleYaw), -CAMERA_TURN_SAMPLE_LIMIT, CAMERA_TURN_SAMPLE_LIMIT);
        runtime.lastSampleYaw = yaw;

        // When not boosting, the target is 0 and the slower smooth-out factor decays any leftover
        // velocity.
        float targetTurn = boosted ? rawDelta : 0.0F;
        float smooth = boosted ? CAMERA_TURN_SMOOTH_IN : CAMERA_TURN_SMOOTH_OUT;
        runtime.cameraTurnVelocity = smoothValue(runtime.cameraTurnVelocity, targetTurn, smooth, 0.010F);
    }

    private static Vec3 getVisualMotion(Entity entity, VisualRuntime runtime, long gameTime) {
        if (runtime.hasExternalMotion) {
            long age = gameTime - runtime.lastExternalMotionGameTime;
            // The age check is inclusive, so motion recorded at tick T is still used at tick T +
            // 8.
            if (age <= EXTERNAL_MOTION_MEMORY_TICKS) {
                return runtime.externalMotion;
            }
            runtime.hasExternalMotion = false;
            // Expired motion is cleared so later calls go straight to the entity's velocity.
            runtime.externalMotion = Vec3.f_82478_;
        }

        return sanitizeMotion(entity.m_20184_());
    }

    private static void setVisualTags(Entity entity, boolean active, boolean boosted) {
        entity.getPersistentData().m_128379_(TAG_VISUAL_ACTIVE, active);
        entity.getPersistentData().m_128379_(TAG_VISUAL_BOOSTING, active && boosted);
        // The auto-end-on-ground tag is always cleared.
        entity.getPersistentData().m_128379_(TAG_AUTO_END_ON_GROUND, false);
    }

    private static Vec3 sanitizeMotion(Vec3 motion) {
        if (motion == null) {
            return Vec3.f_82478_;
        }
        if (!isFinite(motion.f_82479_) || !isFinite(motion.f_82480_) || !isFinite(motion.f_82481_)) {
            return Vec3.f_82478_;
        }

        double lengthSqr = motion.m_82556_();
        if (lengthSqr < 1.0E-7D) {
            return Vec3.f_82478_;
        }

        double maxSqr = MAX_VISUAL_MOTION_LENGTH * MAX_VISUAL_MOTION_LENGTH;
        if (lengthSqr > maxSqr) {
            // Any vector whose lengthSqr exceeds 36 is rebuilt at MAX_VISUAL_MOTION_LENGTH.
            return motion.m_82541_().m_82490_(MAX_VISUAL_MOTION_LENGTH);
        }
        return motion;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static VisualRuntime runtime(Entity entity) {
        return RUNTIMES.computeIfAbsent(entity.m_20148_(), uuid -> new VisualRuntime());
    }

    private static void sendVisualPacket(Entity entity, boolean active, float yaw, float pitch, float roll, boolean boosting) {
        if (entity.m_9236_() instanceof ServerLevel level) {
            // The packet is sent from a point raised by half of m_20206_, to clients within 128.
            Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
            ModMessages.sendToNearby(level, center, 128.0D,
                    new FlightVisualPacket(entity.m_19879_(), active, yaw, pitch, roll, boosting));
        }
    }

    private static float smoothAngle(float current, float target, float speed) {
        float delta = Mth.m_14177_(target - current);
        // Differences under 0.025 degrees snap to the target. Otherwise, for example, current 350,
        // target 10 and speed 0.2 step by 4 to 354.
        if (Math.abs(delta) < 0.025F) {
            return target;
        }
        return current + delta * Mth.m_14036_(speed, 0.0F, 1.0F);
    }

    private static float smoothValue(float current, float target, float speed, float snapEpsilon) {
        float clampedSpeed = Mth.m_14036_(speed, 0.0F, 1.0F);
        float next = Mth.m_14179_(clampedSpeed, current, target);
        // Example: current 0, target 1 and speed 0.5 give 0.5; the result snaps to the target only
        // once it is within snapEpsilon.
        if (Math.abs(target - next) <= snapEpsilon) {
            return target;
        }
        return next;
    }

    private static float easeInOut(float value) {
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smootherstep 6x^5 - 15x^4 + 10x^3 maps 0, 0.5 and 1 onto themselves, with zero slope at
        // both ends.
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Mutable per-entity state carried between updates; externalMotion starts as Vec3.f_82478_,
     * the same value sanitizeMotion returns for rejected input.
     */
    private static final class VisualRuntime {
        private boolean initialized;
        private int boostTicks;
        private int idleTicks;
        private float visualYaw;
        private float visualPitch;
        private float visualRoll;
        private boolean hasClientView;
        private float clientYaw;
        private float clientPitch;
        private boolean hasYawSample;
        private float lastSampleYaw;
        private float cameraTurnVelocity;
        private boolean hasExternalMotion;
        private Vec3 externalMotion = Vec3.f_82478_;
        private long lastExternalMotionGameTime = Long.MIN_VALUE;
    }

    /**
     * Inputs are rebuilt fresh on every updatePose call and never stored.
     */
    private static final class PoseInput {
        private float yaw;
        private float pitch;
        private double forward;
        private double strafe;
        private double vertical;
        private boolean moving;
        private boolean horizontalMoving;
        private float moveStrength;
    }
}
