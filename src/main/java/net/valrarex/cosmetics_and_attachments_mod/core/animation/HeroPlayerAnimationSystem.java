/*
 * Tracks which named animation each entity plays and passes starts and stops along. On the branch
 * where m_5776_ is false, state lives in the static ACTIVE map keyed by entity UUID, and each
 * change is sent as a PlayerAnimationSyncPacket to nearby clients and to the player itself. When
 * m_5776_ is true, calls are forwarded to ClientPlayerAnimationRequests and queries read two
 * persistent-data tags instead. Names, fades and speeds are normalised first. Animations end on a
 * timeout or on logout only if the caller drives tickServerPlayerAnimations and onPlayerLogout.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.animation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.ClientPlayerAnimationRequests;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;
import net.valrarex.cosmetics_and_attachments_mod.core.network.PlayerAnimationSyncPacket;

public final class HeroPlayerAnimationSystem {
    /**
     * Written on both branches; on the m_5776_-false branch they mirror ACTIVE, but queries there
     * read ACTIVE only.
     */
    public static final String TAG_ANIMATION_ACTIVE = "HeroCorePlayerAnimationActive";
    public static final String TAG_ANIMATION_NAME = "HeroCorePlayerAnimationName";
    public static final int DEFAULT_FADE_IN_TICKS = 5;
    public static final int DEFAULT_FADE_OUT_TICKS = 6;
    public static final float DEFAULT_SPEED = 1.0F;
    private static final int MAX_NAME_LENGTH = 160;
    private static final int MAX_FADE_TICKS = 80;
    /**
     * 12,000 game ticks, which at 20 ticks per second is ten minutes.
     */
    private static final int SERVER_SAFETY_TIMEOUT_TICKS = 12_000;

    private HeroPlayerAnimationSystem() {
    }

    /**
     * A plain HashMap used without locking, so every call that touches it is expected on one
     * thread.
     */
    private static final Map<UUID, ServerAnimationState> ACTIVE = new HashMap<>();

    public static void startAnimation(final Entity entity, final String animationName) {
        startAnimation(entity, animationName, DEFAULT_FADE_IN_TICKS, DEFAULT_FADE_OUT_TICKS, DEFAULT_SPEED);
    }

    /**
     * One value serves both fades; e.g. 12.6 gives 13 ticks in and out, while NaN falls back to 5
     * for both.
     */
    public static void startAnimation(final Entity entity, final String animationName, final double fadeTicks) {
        final int ticks = sanitizeFadeTicks(fadeTicks, DEFAULT_FADE_IN_TICKS);
        startAnimation(entity, animationName, ticks, ticks, DEFAULT_SPEED);
    }

    public static void startAnimation(final Entity entity, final String animationName,
                                      final double fadeInTicks, final double fadeOutTicks) {
        startAnimation(entity, animationName, fadeInTicks, fadeOutTicks, DEFAULT_SPEED);
    }

    /**
     * An empty or whitespace-only name is ignored. Everything is sanitised before the branch, so
     * both sides see the same clamped values.
     */
    public static void startAnimation(final Entity entity, final String animationName,
                                      final double fadeInTicks, final double fadeOutTicks, final double speed) {
        if (entity == null) {
            return;
        }

        final String cleanName = sanitizeAnimationName(animationName);
        if (cleanName.isEmpty()) {
            return;
        }

        final int cleanFadeIn = sanitizeFadeTicks(fadeInTicks, DEFAULT_FADE_IN_TICKS);
        final int cleanFadeOut = sanitizeFadeTicks(fadeOutTicks, DEFAULT_FADE_OUT_TICKS);
        final float cleanSpeed = sanitizeSpeed(speed);

        // Tags are set before branching, so they are updated on both sides.
        setTags(entity, true, cleanName);

        if (entity.m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPlayerAnimationRequests.requestStart(entity, cleanName, cleanFadeIn, cleanFadeOut, cleanSpeed));
            return;
        }

        final ServerAnimationState current = ACTIVE.get(entity.m_20148_());
        // Restarting the animation that is already active keeps the original startGameTime and
        // sends no packet, so the clip is not restarted and the safety timeout is not reset.
        if (current != null && cleanName.equals(current.animationName)) {
            setTags(entity, true, cleanName);
            return;
        }

        // The m_46467_ value stored here is what tickServerPlayerAnimations measures the safety
        // timeout against.
        final ServerAnimationState state = new ServerAnimationState(cleanName, entity.m_9236_().m_46467_());
        ACTIVE.put(entity.m_20148_(), state);
        sendSync(entity, true, cleanName, cleanFadeIn, cleanFadeOut, cleanSpeed);
    }

    /**
     * Both paths pass on whatever getCurrentAnimation returned; an empty name later tells
     * clearServerState to drop any active state.
     */
    public static void endAnimation(final Entity entity) {
        if (entity == null) {
            return;
        }

        final String currentName = getCurrentAnimation(entity);
        if (currentName.isEmpty()) {
            endAnimation(entity, "");
            return;
        }

        endAnimation(entity, currentName);
    }

    public static void endAnimation(final Entity entity, final String animationName) {
        endAnimation(entity, animationName, DEFAULT_FADE_OUT_TICKS);
    }

    /**
     * An empty name stops whatever is playing. A non-empty name that does not match the active one
     * leaves ACTIVE and the tags as they are, yet a stop packet is still sent. Fade-in is always
     * sent as 0 on a stop.
     */
    public static void endAnimation(final Entity entity, final String animationName, final double fadeOutTicks) {
        if (entity == null) {
            return;
        }

        final String cleanName = sanitizeAnimationName(animationName);
        final int cleanFadeOut = sanitizeFadeTicks(fadeOutTicks, DEFAULT_FADE_OUT_TICKS);

        if (entity.m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPlayerAnimationRequests.requestEnd(entity, cleanName, cleanFadeOut));
            return;
        }

        clearServerState(entity, cleanName);
        sendSync(entity, false, cleanName, 0, cleanFadeOut, DEFAULT_SPEED);
    }

    public static void endAllAnimations(final Entity entity) {
        if (entity == null) {
            return;
        }

        endAnimation(entity, "", DEFAULT_FADE_OUT_TICKS);
    }

    /**
     * Names are compared after sanitising, so "Wave" and "wave " match an active "wave"; an empty
     * name asks whether anything is playing at all.
     */
    public static boolean isAnimationPlaying(final Entity entity, final String animationName) {
        if (entity == null) {
            return false;
        }

        final String cleanName = sanitizeAnimationName(animationName);
        if (cleanName.isEmpty()) {
            return isAnyAnimationPlaying(entity);
        }

        if (entity.m_9236_().m_5776_()) {
            return entity.getPersistentData().m_128471_(TAG_ANIMATION_ACTIVE)
                    && cleanName.equals(entity.getPersistentData().m_128461_(TAG_ANIMATION_NAME));
        }

        final ServerAnimationState state = ACTIVE.get(entity.m_20148_());
        return state != null && cleanName.equals(state.animationName);
    }

    public static boolean isAnyAnimationPlaying(final Entity entity) {
        if (entity == null) {
            return false;
        }

        if (entity.m_9236_().m_5776_()) {
            return entity.getPersistentData().m_128471_(TAG_ANIMATION_ACTIVE);
        }

        return ACTIVE.containsKey(entity.m_20148_());
    }

    public static String getCurrentAnimation(final Entity entity) {
        if (entity == null) {
            return "";
        }

        if (entity.m_9236_().m_5776_()) {
            return entity.getPersistentData().m_128461_(TAG_ANIMATION_NAME);
        }

        final ServerAnimationState state = ACTIVE.get(entity.m_20148_());
        return state == null ? "" : state.animationName;
    }

    /**
     * Values from the client go through the same sanitising as local calls, so out-of-range fades
     * or speeds are clamped, not rejected.
     */
    public static void handleClientControl(final ServerPlayer player, final boolean start,
                                           final String animationName, final int fadeInTicks,
                                           final int fadeOutTicks, final float speed) {
        if (player == null) {
            return;
        }

        if (start) {
            startAnimation(player, animationName, fadeInTicks, fadeOutTicks, speed);
        } else {
            endAnimation(player, animationName, fadeOutTicks);
        }
    }

    /**
     * State is cleared only when the reported name matches the active one, so a late report from
     * an earlier clip cannot stop a newer one; the stop packet uses the default fade-out.
     */
    public static void handleClientFinished(final ServerPlayer player, final String animationName) {
        if (player == null) {
            return;
        }

        final String cleanName = sanitizeAnimationName(animationName);
        if (cleanName.isEmpty()) {
            return;
        }

        final ServerAnimationState state = ACTIVE.get(player.m_20148_());
        if (state == null || !cleanName.equals(state.animationName)) {
            return;
        }

        clearServerState(player, cleanName);
        sendSync(player, false, cleanName, 0, DEFAULT_FADE_OUT_TICKS, DEFAULT_SPEED);
    }

    /**
     * Returns at once for players with no tracked animation. Example: started at game time 1000,
     * the animation ends once age exceeds 12,000, i.e. at game time 13001.
     */
    public static void tickServerPlayerAnimations(final ServerPlayer player) {
        if (player == null) {
            return;
        }

        final ServerAnimationState state = ACTIVE.get(player.m_20148_());
        if (state == null) {
            return;
        }

        if (player.m_5833_() || player.m_21224_()) {
            endAllAnimations(player);
            return;
        }

        final long age = player.m_9236_().m_46467_() - state.startGameTime;
        if (age > SERVER_SAFETY_TIMEOUT_TICKS) {
            endAllAnimations(player);
        }
    }

    /**
     * Removes state and clears tags without sending any stop packet.
     */
    public static void onPlayerLogout(final ServerPlayer player) {
        if (player == null) {
            return;
        }

        ACTIVE.remove(player.m_20148_());
        setTags(player, false, "");
    }

    /**
     * Example: "  Wave_Hello " becomes "wave_hello". Cutting to 160 characters happens before
     * lowercasing, and every later comparison uses equals on this form, so names match regardless
     * of case.
     */
    public static String sanitizeAnimationName(final String animationName) {
        if (animationName == null) {
            return "";
        }

        String clean = animationName.trim();
        if (clean.isEmpty()) {
            return "";
        }

        if (clean.length() > MAX_NAME_LENGTH) {
            clean = clean.substring(0, MAX_NAME_LENGTH);
        }

        return clean.toLowerCase(Locale.ROOT);
    }

    /**
     * Math.round rounds halves up: 2.5 gives 3, -4 gives 0, 200 gives 80; NaN or infinity gives
     * the fallback.
     */
    private static int sanitizeFadeTicks(final double fadeTicks, final int fallback) {
        if (Double.isNaN(fadeTicks) || Double.isInfinite(fadeTicks)) {
            return fallback;
        }

        return Math.max(0, Math.min(MAX_FADE_TICKS, (int) Math.round(fadeTicks)));
    }

    private static float sanitizeSpeed(final double speed) {
        if (Double.isNaN(speed) || Double.isInfinite(speed)) {
            return DEFAULT_SPEED;
        }

        // Clamped to 0.05 through 8.0; e.g. 0 becomes 0.05 and 10 becomes 8.
        return (float) Math.max(0.05D, Math.min(8.0D, speed));
    }

    /**
     * With a name, state is dropped only if that name is active or nothing is tracked; a
     * mismatched name leaves both ACTIVE and the tags untouched.
     */
    private static void clearServerState(final Entity entity, final String animationName) {
        if (entity == null) {
            return;
        }

        if (animationName == null || animationName.isEmpty()) {
            ACTIVE.remove(entity.m_20148_());
            setTags(entity, false, "");
            return;
        }

        final ServerAnimationState state = ACTIVE.get(entity.m_20148_());
        if (state == null || animationName.equals(state.animationName)) {
            ACTIVE.remove(entity.m_20148_());
            setTags(entity, false, "");
        }
    }

    private static void setTags(final Entity entity, final boolean active, final String animationName) {
        if (entity == null) {
            return;
        }

        entity.getPersistentData().m_128379_(TAG_ANIMATION_ACTIVE, active);
        // The name is kept only while active; an inactive write always stores an empty name.
        entity.getPersistentData().m_128359_(TAG_ANIMATION_NAME, active ? animationName : "");
    }

    private static void sendSync(final Entity entity, final boolean start,
                                 final String animationName, final int fadeInTicks,
                                 final int fadeOutTicks, final float speed) {
        // Returns on a level that is not a ServerLevel, so nothing is sent in that case.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The packet goes out within 128 blocks of m_20182_ raised by half of m_20206_, and names
        // the entity by m_19879_; a ServerPlayer also gets it directly.
        final Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
        final PlayerAnimationSyncPacket packet = new PlayerAnimationSyncPacket(
                entity.m_19879_(),
                start,
                animationName == null ? "" : animationName,
                fadeInTicks,
                fadeOutTicks,
                speed
        );

        ModMessages.sendToNearby(level, center, 128.0D, packet);

        if (entity instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(packet, serverPlayer);
        }
    }

    /**
     * Immutable; a start with a different name replaces the whole object instead of changing it.
     */
    private static final class ServerAnimationState {
        private final String animationName;
        private final long startGameTime;

        private ServerAnimationState(final String animationName, final long startGameTime) {
            this.animationName = animationName;
            this.startGameTime = startGameTime;
        }
    }
}
