/*
 * Turns a named effect request into a packet sent to clients near a position, and does so only for
 * a server level. playNamed cleans up the name, direction, strength and color, then hands off to
 * playRing or playShake. Those two derive ring size, lifetime and view range, or shake radius,
 * intensity and duration, from the clamped strength, then call the public spawnImpactRing or
 * sendShake senders.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.effect;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ImpactRingPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ScreenShakePacket;

/** Small visual helpers (screen shake and impact ring) that are sent to nearby clients. */
public final class CoreFX {
    private CoreFX() {
    }

    public static void playNamed(LevelAccessor level, String effectName, Vec3 position, Vec3 direction, int color, double strength) {
        // Anything that is not a ServerLevel, null included, sends nothing, so callers may invoke
        // this from either side.
        if (!(level instanceof ServerLevel serverLevel) || position == null) {
            return;
        }

        String key = normalizeName(effectName);
        Vec3 normal = safeNormal(direction);
        // Strength is held to 0.05..8.0; for example 20 becomes 8, which gives a ring end radius
        // of 18.
        double safeStrength = clamp(strength, 0.05D, 8.0D);

        // A color of 0 is treated as "use default" and replaced by 0xFFFFFFFF.
        int safeColor = color == 0 ? 0xFFFFFFFF : color;
        // Blank, null or unknown names normalize to a key that matches no case, so nothing is
        // sent.
        switch (key) {
            case "impact_ring", "ring" -> playRing(serverLevel, position, normal, safeColor, safeStrength);
            case "screen_shake", "shake", "screenshake" -> playShake(serverLevel, position, safeStrength);
            default -> {
            }
        }
    }

    public static void spawnImpactRing(ServerLevel level, Vec3 position, Vec3 direction, float startRadius, float endRadius, float lineWidth, int color, int lifeTicks, boolean additive, double viewRadius) {
        if (level == null || position == null) {
            return;
        }
        // The send range never drops below 16 even if viewRadius is smaller or negative, and
        // lifeTicks below 1 are raised to 1.
        ModMessages.sendToNearby(level, position, Math.max(16.0D, viewRadius), new ImpactRingPacket(position,
                safeNormal(direction), startRadius, endRadius, lineWidth, color, Math.max(1, lifeTicks), additive));
    }

    public static void sendShake(ServerLevel level, Vec3 position, double radius, float intensity, int durationTicks) {
        if (level == null || position == null) {
            return;
        }
        // The range passed to sendToNearby is the shake radius plus an 8-unit margin.
        ModMessages.sendToNearby(level, position, radius + 8.0D, new ScreenShakePacket(position, radius, intensity,
                Math.max(1, durationTicks)));
    }

    private static void playRing(ServerLevel level, Vec3 position, Vec3 direction, int color, double scale) {
        // At scale 1 the ring grows from 0.05 to 2.25, is 0.11 wide, lives max(5, 7) = 7 ticks and
        // is sent within 108; at scale 0.05 the lifetime floors to 5.
        float end = (float) (2.25D * scale);
        float width = (float) (0.11D * scale);
        spawnImpactRing(level, position, direction, 0.05F, end, width, color, Math.max(5, (int) (7 * scale)), true,
                96.0D + scale * 12.0D);

    }

    private static void playShake(ServerLevel level, Vec3 position, double scale) {
        // At scale 2 this gives intensity 2.8, radius 36 and 16 ticks; small scales still last at
        // least 5 ticks.
        float intensity = (float) (1.4D * scale);
        sendShake(level, position, 18.0D * scale, intensity, Math.max(5, (int) (8 * scale)));
    }

    private static Vec3 safeNormal(Vec3 direction) {
        // The negated comparison also catches NaN, so a null, NaN or near-zero direction falls
        // back to straight up.
        if (direction == null || !(direction.m_82556_() > 0.0001D)) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        return direction.m_82541_();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalizeName(String name) {
        // "Impact Ring" and " impact-ring " both become "impact_ring", matching playNamed's
        // switch; Locale.ROOT keeps lowercasing independent of the default locale.
        return name == null || name.isBlank() ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }
}
