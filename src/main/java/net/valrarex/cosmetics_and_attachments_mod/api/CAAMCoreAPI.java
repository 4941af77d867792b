/*
 * Static entry point that turns plain numbers, names and entities into calls on the flight,
 * player-animation, beam and named-effect systems. Flight and animation methods hand their
 * arguments straight to HeroFlightSystem and HeroPlayerAnimationSystem. Beam methods do nothing
 * unless the world is a ServerLevel. Otherwise they clamp radii, lifetime and pulse, map the shape
 * id and body-part ids, build a BeamRenderPacket and send it through ModMessages to players inside
 * a view radius that grows with the beam's span. Shorter overloads fill in defaults and delegate
 * to the longest form, so changing a default in one overload does not change the others.
 */
package net.valrarex.cosmetics_and_attachments_mod.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.core.animation.HeroPlayerAnimationSystem;
import net.valrarex.cosmetics_and_attachments_mod.core.beam.BeamAttachmentPoint;
import net.valrarex.cosmetics_and_attachments_mod.core.beam.BeamShape;
import net.valrarex.cosmetics_and_attachments_mod.core.effect.CoreFX;
import net.valrarex.cosmetics_and_attachments_mod.core.flight.HeroFlightSystem;
import net.valrarex.cosmetics_and_attachments_mod.core.network.BeamRenderPacket;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;

/**
 * Public API for the hero-effect layer.
 *
 * Use this class instead of calling internal systems directly.
 */
public final class CAAMCoreAPI {
    /**
     * Shape ids accepted by the beam methods; shapeFromId maps them to BeamShape, and any other
     * int silently becomes a 12-sided cylinder.
     */
    public static final int SHAPE_SQUARE = 0;
    public static final int SHAPE_CYLINDER_8 = 1;
    public static final int SHAPE_CYLINDER_12 = 2;
    public static final int SHAPE_CYLINDER_16 = 3;

    /**
     * Body-part ids; safePart accepts only 0 through PART_LEFT_FOOT, so a new part numbered above
     * 6 would be turned into PART_BODY_CENTER unless safePart's upper bound moves too.
     */
    public static final int PART_BODY_CENTER = 0;
    public static final int PART_HEAD = 1;
    public static final int PART_CHEST = 2;
    public static final int PART_RIGHT_HAND = 3;
    public static final int PART_LEFT_HAND = 4;
    public static final int PART_RIGHT_FOOT = 5;
    public static final int PART_LEFT_FOOT = 6;

    /**
     * Packed ARGB with alpha in the top byte, as argb builds them; for example the glow colors
     * carry alpha 0x99 (153) and 0x88 (136), while the core colors are fully opaque.
     */
    public static final int WHITE_CORE = 0xFFFFFFFF;
    public static final int RED_CORE = 0xFFFFE6C0;
    public static final int RED_GLOW = 0x99FF3300;
    public static final int BLUE_CORE = 0xFFBFEFFF;
    public static final int BLUE_GLOW = 0x8844AAFF;
    /**
     * Names meant for the fxName argument of startVFX and startFX.
     */
    public static final String VFX_RING = "ring";
    public static final String VFX_SHAKE = "shake";

    /**
     * Never instantiated; all members are static.
     */
    private CAAMCoreAPI() {}

    /**
     * Each channel is clamped to 0..255 before shifting, so an out-of-range value cannot spill
     * into a neighbouring byte; argb(300, -5, 128, 0) gives 0xFF008000. With alpha above 127 the
     * result is a negative int, which is the normal Java form of such a color.
     */
    public static int argb(int alpha, int red, int green, int blue) {
        return (clampColor(alpha) << 24) | (clampColor(red) << 16) | (clampColor(green) << 8) | clampColor(blue);
    }

    /**
     * Same as argb with alpha fixed at 255, so the color is fully opaque.
     */
    public static int rgb(int red, int green, int blue) {
        return argb(255, red, green, blue);
    }

    /**
     * Lookup is left to BeamAttachmentPoint.fromName; the beam methods pass the resulting id
     * through safePart, so an id outside 0..6 ends up at the body center.
     */
    public static int part(String bodyPartName) {
        return BeamAttachmentPoint.fromName(bodyPartName);
    }

    // =========================================================
    // Hero flight visual layer
    // =========================================================

    public static void startFlight(Entity entity) {
        // Same as the two-argument form with boosting off.
        HeroFlightSystem.startFlight(entity, false);
    }

    public static void startFlight(Entity entity, boolean boosting) {
        HeroFlightSystem.startFlight(entity, boosting);
    }

    public static void startFlight(Entity entity, boolean boosting, boolean autoEndOnGround) {
        HeroFlightSystem.startFlight(entity, boosting, autoEndOnGround);
    }

    public static void updateFlightVisualMotion(Entity entity, Vec3 visualMotion, boolean boosting) {
        HeroFlightSystem.updateFlightVisualMotion(entity, visualMotion, boosting);
    }

    /**
     * Wraps the three components in a Vec3 for the Vec3 overload's target.
     */
    public static void updateFlightVisualMotion(Entity entity, double motionX, double motionY, double motionZ, boolean boosting) {
        HeroFlightSystem.updateFlightVisualMotion(entity, new Vec3(motionX, motionY, motionZ), boosting);
    }

    public static void endFlight(Entity entity) {
        HeroFlightSystem.endFlight(entity);
    }

    public static boolean isFlightOn(Entity entity) {
        return HeroFlightSystem.isFlightOn(entity);
    }

    // =========================================================
    // Player animation layer
    // =========================================================

    /**
     * Starts a player animation by name.
     */
    public static void startPlayerAnimation(Entity entity, String animationName) {
        // Passes straight to HeroPlayerAnimationSystem; fade and speed handling for the shorter
        // forms is decided there.
        HeroPlayerAnimationSystem.startAnimation(entity, animationName);
    }

    public static void startPlayerAnimation(Entity entity, String animationName, double fadeTicks) {
        HeroPlayerAnimationSystem.startAnimation(entity, animationName, fadeTicks);
    }

    public static void startPlayerAnimation(Entity entity, String animationName, double fadeInTicks, double fadeOutTicks) {
        HeroPlayerAnimationSystem.startAnimation(entity, animationName, fadeInTicks, fadeOutTicks);
    }

    public static void startPlayerAnimation(Entity entity, String animationName, double fadeInTicks, double fadeOutTicks, double speed) {
        HeroPlayerAnimationSystem.startAnimation(entity, animationName, fadeInTicks, fadeOutTicks, speed);
    }

    public static void endPlayerAnimation(Entity entity) {
        HeroPlayerAnimationSystem.endAnimation(entity);
    }

    public static void endPlayerAnimation(Entity entity, String animationName) {
        HeroPlayerAnimationSystem.endAnimation(entity, animationName);
    }

    public static void endPlayerAnimation(Entity entity, String animationName, double fadeOutTicks) {
        HeroPlayerAnimationSystem.endAnimation(entity, animationName, fadeOutTicks);
    }

    public static boolean isPlayerAnimationPlaying(Entity entity) {
        return HeroPlayerAnimationSystem.isAnyAnimationPlaying(entity);
    }

    public static boolean isPlayerAnimationPlaying(Entity entity, String animationName) {
        return HeroPlayerAnimationSystem.isAnimationPlaying(entity, animationName);
    }

    public static String getCurrentPlayerAnimation(Entity entity) {
        return HeroPlayerAnimationSystem.getCurrentAnimation(entity);
    }

    /**
     * Short aliases for convenience.
     */
    public static void startAnimation(Entity entity, String animationName) {
        // The aliases call the startPlayerAnimation/endPlayerAnimation family rather than the
        // animation system, so changes to those methods reach both names. There is no alias for
        // the fadeOutTicks end overload or for getCurrentPlayerAnimation.
        startPlayerAnimation(entity, animationName);
    }

    public static void startAnimation(Entity entity, String animationName, double fadeTicks) {
        startPlayerAnimation(entity, animationName, fadeTicks);
    }

    public static void startAnimation(Entity entity, String animationName, double fadeInTicks, double fadeOutTicks) {
        startPlayerAnimation(entity, animationName, fadeInTicks, fadeOutTicks);
    }

    public static void startAnimation(Entity entity, String animationName, double fadeInTicks, double fadeOutTicks, double speed) {
        startPlayerAnimation(entity, animationName, fadeInTicks, fadeOutTicks, speed);
    }

    public static void endAnimation(Entity entity) {
        endPlayerAnimation(entity);
    }

    public static void endAnimation(Entity entity, String animationName) {
        endPlayerAnimation(entity, animationName);
    }

    public static boolean isAnimationPlaying(Entity entity) {
        return isPlayerAnimationPlaying(entity);
    }

    public static boolean isAnimationPlaying(Entity entity, String animationName) {
        return isPlayerAnimationPlaying(entity, animationName);
    }

    // =========================================================
    // Positioned beam effects
    // =========================================================

    public static void beam(LevelAccessor world, double startX, double startY, double startZ, double endX, double endY, double endZ) {
        // Default look: core radius 0.075, glow 0.30, red core and glow, 5 ticks, 12-sided
        // cylinder, additive, pulse 0.08.
        beam(world, startX, startY, startZ, endX, endY, endZ,
                0.075,
                0.30,
                RED_CORE,
                RED_GLOW,
                5,
                SHAPE_CYLINDER_12,
                true,
                0.08);
    }

    /**
     * Same defaults as the plain overload, with only the two colors supplied by the caller.
     */
    public static void beam(LevelAccessor world, double startX, double startY, double startZ, double endX, double endY, double endZ, int coreColor, int glowColor) {
        beam(world, startX, startY, startZ, endX, endY, endZ,
                0.075,
                0.30,
                coreColor,
                glowColor,
                5,
                SHAPE_CYLINDER_12,
                true,
                0.08);
    }

    public static void beam(LevelAccessor world,
                            double startX, double startY, double startZ,
                            double endX, double endY, double endZ,
                            double coreRadius,
                            double glowRadius,
                            int coreColor,
                            int glowColor,
                            int lifetimeTicks,
                            int shapeId,
                            boolean additive,
                            double pulseAmount) {
        // A client-side or null world fails the pattern test, so the call is a silent no-op.
        if (!(world instanceof ServerLevel level)) return;

        Vec3 start = new Vec3(startX, startY, startZ);
        Vec3 end = new Vec3(endX, endY, endZ);
        // Drops a beam whose endpoints give m_82557_ below 0.0001, treating it as too short to
        // draw.
        if (start.m_82557_(end) < 0.0001) return;

        // Radii are floored at 0.001, lifetime at 1 tick and pulse at 0, then narrowed to float;
        // for example coreRadius 0 becomes 0.001f and lifetimeTicks -3 becomes 1.
        BeamRenderPacket packet = new BeamRenderPacket(
                start,
                end,
                (float) Math.max(0.001, coreRadius),
                (float) Math.max(0.001, glowRadius),
                coreColor,
                glowColor,
                Math.max(1, lifetimeTicks),
                shapeFromId(shapeId),
                additive,
                (float) Math.max(0.0, pulseAmount)
        );

        // The view radius is never below 64 and otherwise is m_82554_ of the endpoints plus a 32
        // margin; a value of 50 gives 82, and a value of 10 gives 64.
        double viewRadius = Math.max(64.0, start.m_82554_(end) + 32.0);
        // Receivers are chosen around the start point, so the margin must cover the far end.
        ModMessages.sendToNearby(level, start, viewRadius, packet);
    }

    // =========================================================
    // Entity body-part beams
    // =========================================================

    public static void beamFromEntityPart(Entity entity, int bodyPartId, double localOffsetX, double localOffsetY, double localOffsetZ, double endX, double endY, double endZ) {
        // Same defaults as the positioned beam.
        beamFromEntityPart(entity, bodyPartId, localOffsetX, localOffsetY, localOffsetZ, endX, endY, endZ,
                0.075,
                0.30,
                RED_CORE,
                RED_GLOW,
                5,
                SHAPE_CYLINDER_12,
                true,
                0.08);
    }

    public static void beamFromEntityPart(Entity entity, String bodyPartName, double localOffsetX, double localOffsetY, double localOffsetZ, double endX, double endY, double endZ) {
        // Resolves the name with part() and then uses the default-style overload.
        beamFromEntityPart(entity, part(bodyPartName), localOffsetX, localOffsetY, localOffsetZ, endX, endY, endZ);
    }

    public static void beamFromEntityPart(Entity entity, int bodyPartId, double localOffsetX, double localOffsetY, double localOffsetZ, double endX, double endY, double endZ, int coreColor, int glowColor) {
        // Same defaults as the plain overload, with only the two colors supplied by the caller.
        beamFromEntityPart(entity, bodyPartId, localOffsetX, localOffsetY, localOffsetZ, endX, endY, endZ,
                0.075,
                0.30,
                coreColor,
                glowColor,
                5,
                SHAPE_CYLINDER_12,
                true,
                0.08);
    }

    public static void beamFromEntityPart(Entity entity,
                                          int bodyPartId,
                                          double localOffsetX,
                                          double localOffsetY,
                                          double localOffsetZ,
                                          double endX,
                                          double endY,
                                          double endZ,
                                          double coreRadius,
                                          double glowRadius,
                                          int coreColor,
                                          int glowColor,
                                          int lifetimeTicks,
                                          int shapeId,
                                          boolean additive,
                                          double pulseAmount) {
        // Needs a non-null entity whose m_9236_ result is a ServerLevel; anything else returns
        // without sending.
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;

        // The offset is sent as is, next to the part id, for the receiver to apply.
        Vec3 localOffset = new Vec3(localOffsetX, localOffsetY, localOffsetZ);
        Vec3 end = new Vec3(endX, endY, endZ);

        // No end entity (-1): the beam ends at the fixed world position
        BeamRenderPacket packet = new BeamRenderPacket(
                entity.m_19879_(),
                safePart(bodyPartId),
                localOffset,
                -1,
                PART_BODY_CENTER,
                end,
                (float) Math.max(0.001, coreRadius),
                (float) Math.max(0.001, glowRadius),
                coreColor,
                glowColor,
                Math.max(1, lifetimeTicks),
                shapeFromId(shapeId),
                additive,
                (float) Math.max(0.0, pulseAmount)
        );

        // The send center is m_20182_ raised by half of m_20206_, so the distance is measured from
        // mid-body rather than from the feet.
        Vec3 center = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
        // A larger floor (96) and margin (48) than the positioned beam; a value of 60 gives 108,
        // and a value of 20 gives 96.
        double viewRadius = Math.max(96.0, center.m_82554_(end) + 48.0);
        // Players are selected around the entity's mid-body point rather than the beam's end.
        ModMessages.sendToNearby(level, center, viewRadius, packet);
    }

    public static void beamBetweenEntityParts(Entity startEntity, int startBodyPartId, double startLocalOffsetX, double startLocalOffsetY, double startLocalOffsetZ,
                                              Entity endEntity, int endBodyPartId, double endLocalOffsetX, double endLocalOffsetY, double endLocalOffsetZ) {
        // Same defaults as the other beam forms.
        beamBetweenEntityParts(startEntity, startBodyPartId, startLocalOffsetX, startLocalOffsetY, startLocalOffsetZ,
                endEntity, endBodyPartId, endLocalOffsetX, endLocalOffsetY, endLocalOffsetZ,
                0.075,
                0.30,
                RED_CORE,
                RED_GLOW,
                5,
                SHAPE_CYLINDER_12,
                true,
                0.08);
    }

    public static void beamBetweenEntityParts(Entity startEntity, int startBodyPartId, double startLocalOffsetX, double startLocalOffsetY, double startLocalOffsetZ,
                                              Entity endEntity, int endBodyPartId, double endLocalOffsetX, double endLocalOffsetY, double endLocalOffsetZ,
                                              double coreRadius,
                                              double glowRadius,
                                              int coreColor,
                                              int glowColor,
                                              int lifetimeTicks,
                                              int shapeId,
                                              boolean additive,
                                              double pulseAmount) {
        // Both entities must be non-null and the start entity must be in a ServerLevel, or nothing
        // is sent.
        if (startEntity == null || endEntity == null || !(startEntity.m_9236_() instanceof ServerLevel level)) return;
        // The two entities must report the identical level object; beams across different levels
        // are dropped.
        if (startEntity.m_9236_() != endEntity.m_9236_()) return;

        // Both centers are used only to size the view radius; the packet itself carries entity
        // ids, safe part ids and local offsets.
        Vec3 center = startEntity.m_20182_().m_82520_(0.0, startEntity.m_20206_() * 0.5, 0.0);
        Vec3 endCenter = endEntity.m_20182_().m_82520_(0.0, endEntity.m_20206_() * 0.5, 0.0);

        BeamRenderPacket packet = new BeamRenderPacket(
                startEntity.m_19879_(),
                safePart(startBodyPartId),
                new Vec3(startLocalOffsetX, startLocalOffsetY, startLocalOffsetZ),
                endEntity.m_19879_(),
                safePart(endBodyPartId),
                new Vec3(endLocalOffsetX, endLocalOffsetY, endLocalOffsetZ),
                (float) Math.max(0.001, coreRadius),
                (float) Math.max(0.001, glowRadius),
                coreColor,
                glowColor,
                Math.max(1, lifetimeTicks),
                shapeFromId(shapeId),
                additive,
                (float) Math.max(0.0, pulseAmount)
        );

        // Same 96 floor and 48 margin as beamFromEntityPart, measured between the two mid-body
        // points.
        double viewRadius = Math.max(96.0, center.m_82554_(endCenter) + 48.0);
        ModMessages.sendToNearby(level, center, viewRadius, packet);
    }

    // =========================================================
    // Named visual effects
    // =========================================================

    public static void startVFX(LevelAccessor world, String fxName, double x, double y, double z) {
        // Defaults: direction (0, 1, 0), white, strength 1.0.
        startVFX(world, fxName, x, y, z, 0.0, 1.0, 0.0, WHITE_CORE, 1.0);
    }

    public static void startVFX(LevelAccessor world, String fxName, double x, double y, double z, double strength) {
        // Same defaults, with the caller's strength.
        startVFX(world, fxName, x, y, z, 0.0, 1.0, 0.0, WHITE_CORE, strength);
    }

    public static void startVFX(LevelAccessor world, String fxName, double x, double y, double z, int color, double strength) {
        // Same default direction, with the caller's color and strength.
        startVFX(world, fxName, x, y, z, 0.0, 1.0, 0.0, color, strength);
    }

    public static void startVFX(LevelAccessor world, String fxName, double x, double y, double z, double dirX, double dirY, double dirZ, int color, double strength) {
        // Unlike the beam methods, there is no ServerLevel check here; the world goes to
        // CoreFX.playNamed as given.
        CoreFX.playNamed(world, fxName, new Vec3(x, y, z), new Vec3(dirX, dirY, dirZ), color, strength);
    }

    // Aliases for startVFX.
    public static void startFX(LevelAccessor world, String fxName, double x, double y, double z) {
        // Each alias forwards to the startVFX overload with the same parameters, so the defaults
        // stay identical.
        startVFX(world, fxName, x, y, z);
    }

    public static void startFX(LevelAccessor world, String fxName, double x, double y, double z, double strength) {
        startVFX(world, fxName, x, y, z, strength);
    }

    /**
     * There is no alias for the color-and-strength overload without a direction.
     */
    public static void startFX(LevelAccessor world, String fxName, double x, double y, double z, double dirX, double dirY, double dirZ, int color, double strength) {
        startVFX(world, fxName, x, y, z, dirX, dirY, dirZ, color, strength);
    }

    private static BeamShape shapeFromId(int shapeId) {
        // The explicit CYLINDER_12 case and the default give the same result, so both
        // SHAPE_CYLINDER_12 and unknown ids land there.
        return switch (shapeId) {
            case SHAPE_SQUARE -> BeamShape.SQUARE_PRISM;
            case SHAPE_CYLINDER_8 -> BeamShape.CYLINDER_8;
            case SHAPE_CYLINDER_16 -> BeamShape.CYLINDER_16;
            case SHAPE_CYLINDER_12 -> BeamShape.CYLINDER_12;
            default -> BeamShape.CYLINDER_12;
        };
    }

    private static int safePart(int bodyPartId) {
        // Negative ids and ids above 6 fall back to PART_BODY_CENTER rather than failing; for
        // example 9 becomes 0.
        if (bodyPartId < 0 || bodyPartId > PART_LEFT_FOOT) return PART_BODY_CENTER;
        return bodyPartId;
    }

    private static int clampColor(int value) {
        // Clamps to one byte's range; -5 becomes 0 and 300 becomes 255.
        return Math.max(0, Math.min(255, value));
    }
}
