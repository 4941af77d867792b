/*
 * Works out a per-axis scale that fits a vanilla armor box onto the bounding box of a GeckoLib
 * bone subtree, and returns CAAMArmorFit.IDENTITY whenever input is missing, unreadable or out of
 * range. Both public entry points follow the same path: get a source box (read from a ModelPart or
 * taken from a fixed table keyed by anchor name), collect the bone subtree's box, convert block
 * units to pixels where that looks likely, flip it into Minecraft part space, derive clamped
 * scales, then check the result with isSaneFit. Bounds are read by reflection. Each listed member
 * name is tried in turn, first as a no-arg method and then as a field, and any collection found is
 * flattened. Points are gathered into a six-float array holding min x, y, z and then max x, y, z.
 * Nothing is kept between calls.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.armor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Robust, non-throwing geo-armor fit calculator.
 *
 * Coordinate rules:
 * - ModelPart bounds are Minecraft vanilla part bounds in pixel-ish model units.
 * - GeckoLib GeoBone bounds can be in block units and are converted to pixels when that looks likely.
 * - Every generated fit scale/translation is capped; anything out of range falls back to identity.
 */
public final class CAAMArmorFitCalculator {
    /**
     * Sizes below this count as zero in safeScale, and a fit whose every component is within this
     * of identity is treated as identity.
     */
    private static final float EPSILON = 0.0001F;

    /** Lower clamp for a fit scale. */
    private static final float MIN_SCALE = 0.15F;

    /** Upper clamp for a fit scale. */
    private static final float MAX_SCALE = 5.0F;

    /** Largest translation, in model pixels, that a fit may use. */
    private static final float MAX_TRANSLATE_PIXELS = 48.0F;

    /** Scales this close to 1 are snapped to exactly 1. */
    private static final float SNAP_EPSILON = 0.025F;

    private CAAMArmorFitCalculator() {
    }

    /**
     * Source box comes from the part's own cubes, falling back to the fixed table for the anchor
     * name. Any Throwable, including reflection errors, becomes IDENTITY, so callers never see an
     * exception.
     */
    public static CAAMArmorFit createFit(
            ModelPart vanillaArmorPart,
            GeoBone armorAnchorBone,
            String normalizedArmorAnchorName
    ) {
        try {
            return createFitSafe(vanillaArmorPart, armorAnchorBone, normalizedArmorAnchorName);
        } catch (Throwable ignored) {
            return CAAMArmorFit.IDENTITY;
        }
    }

    /**
     * Has no ModelPart, so the source box is always the fixed table entry for the anchor name, and
     * the target box comes from the attachment anchor's subtree. Like createFit, it turns any
     * Throwable into IDENTITY.
     */
    public static CAAMArmorFit createGeoArmorFit(
            GeoBone geoArmorPartBone,
            GeoBone attachmentAnchorBone,
            String normalizedArmorAnchorName
    ) {
        try {
            return createGeoArmorFitSafe(geoArmorPartBone, attachmentAnchorBone, normalizedArmorAnchorName);
        } catch (Throwable ignored) {
            return CAAMArmorFit.IDENTITY;
        }
    }

    private static CAAMArmorFit createGeoArmorFitSafe(
            GeoBone geoArmorPartBone,
            GeoBone attachmentAnchorBone,
            String normalizedArmorAnchorName
    ) {
        if (geoArmorPartBone == null || attachmentAnchorBone == null) {
            return CAAMArmorFit.IDENTITY;
        }

        // An anchor name missing from the table gives INVALID, so unknown anchors always produce
        // IDENTITY.
        CAAMArmorBounds vanillaPartBounds = fallbackVanillaPartBounds(normalizedArmorAnchorName);
        if (!vanillaPartBounds.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        CAAMArmorBounds rawAttachmentBounds = readGeoBoneSubtreeBounds(attachmentAnchorBone);
        if (!rawAttachmentBounds.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        // The vanilla box is the size reference that decides whether the bone data is treated as
        // block units.
        rawAttachmentBounds = normalizeGeoBoundsToModelPixels(rawAttachmentBounds, vanillaPartBounds);

        CAAMArmorBounds targetPartSpace = rawAttachmentBounds.flippedGeoToMinecraftPartSpace();
        if (!targetPartSpace.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        CAAMArmorFit fit = createAnchoredScaleFitFromBounds(vanillaPartBounds, targetPartSpace, normalizedArmorAnchorName);
        // The fit is checked again, so a bad scale coming out of the bounds math still falls back
        // to IDENTITY.
        return isSaneFit(fit) ? fit : CAAMArmorFit.IDENTITY;
    }

    private static CAAMArmorFit createFitSafe(
            ModelPart vanillaArmorPart,
            GeoBone armorAnchorBone,
            String normalizedArmorAnchorName
    ) {
        if (vanillaArmorPart == null || armorAnchorBone == null) {
            return CAAMArmorFit.IDENTITY;
        }

        // If reflection finds no usable cubes on the part, the result is invalid and the fixed
        // table is used instead.
        CAAMArmorBounds vanillaPartBounds = readModelPartBounds(vanillaArmorPart);
        if (!vanillaPartBounds.isValid()) {
            vanillaPartBounds = fallbackVanillaPartBounds(normalizedArmorAnchorName);
        }
        if (!vanillaPartBounds.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        // Start from raw GeoBone subtree bounds, then convert obvious block-unit exports to pixel units once.
        CAAMArmorBounds rawGeoBounds = readGeoBoneSubtreeBounds(armorAnchorBone);
        if (!rawGeoBounds.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        // The vanilla box found above, whether read or from the table, is the size reference for
        // the unit guess.
        rawGeoBounds = normalizeGeoBoundsToModelPixels(rawGeoBounds, vanillaPartBounds);

        // Convert the GeoBone bounds into Minecraft part space before calculating scale.
        CAAMArmorBounds targetPartSpace = rawGeoBounds.flippedGeoToMinecraftPartSpace();
        if (!targetPartSpace.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        CAAMArmorFit fit = createAnchoredScaleFitFromBounds(vanillaPartBounds, targetPartSpace, normalizedArmorAnchorName);
        return isSaneFit(fit) ? fit : CAAMArmorFit.IDENTITY;
    }

    /**
     * Build a fit that scales around the vanilla armor socket anchor, not around center bounds.
     */
    private static CAAMArmorFit createAnchoredScaleFitFromBounds(
            CAAMArmorBounds source,
            CAAMArmorBounds target,
            String normalizedArmorAnchorName
    ) {
        // Either box being null or invalid leaves nothing to scale against.
        if (source == null || target == null || !source.isValid() || !target.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        // Each axis is fitted on its own. Example: source armorbody box is 8×12×4 and target is
        // 9×12×4, giving scales 1.125, 1, 1.
        float scaleX = safeScale(target.sizeX(), source.sizeX());
        float scaleY = safeScale(target.sizeY(), source.sizeY());
        float scaleZ = safeScale(target.sizeZ(), source.sizeZ());

        // Scale-only fit intentionally returns zero translation.
        float translateX = 0.0F;
        float translateY = 0.0F;
        float translateZ = 0.0F;

        // Near-identity scales are snapped so small export differences don't shrink or stretch the
        // armor. Example: 1.02 gives |0.02| < 0.025 and becomes 1, while 1.03 is kept.
        if (Math.abs(scaleX - 1.0F) < SNAP_EPSILON) {
            scaleX = 1.0F;
        }
        if (Math.abs(scaleY - 1.0F) < SNAP_EPSILON) {
            scaleY = 1.0F;
        }
        if (Math.abs(scaleZ - 1.0F) < SNAP_EPSILON) {
            scaleZ = 1.0F;
        }

        // After snapping, this is false only when all three scales are exactly 1 or within EPSILON
        // of it, and that case returns the shared IDENTITY.
        boolean active = Math.abs(scaleX - 1.0F) > EPSILON
                || Math.abs(scaleY - 1.0F) > EPSILON
                || Math.abs(scaleZ - 1.0F) > EPSILON;

        if (!active) {
            return CAAMArmorFit.IDENTITY;
        }

        return new CAAMArmorFit(translateX, translateY, translateZ, scaleX, scaleY, scaleZ, true);
    }

    /**
     * Guesses whether bone bounds are in block units and, if so, multiplies every corner by 16.
     * Bounds that fail the guess are returned unchanged.
     */
    private static CAAMArmorBounds normalizeGeoBoundsToModelPixels(
            CAAMArmorBounds geoBounds,
            CAAMArmorBounds vanillaBounds
    ) {
        if (geoBounds == null || !geoBounds.isValid()) {
            return CAAMArmorBounds.INVALID;
        }
        if (vanillaBounds == null || !vanillaBounds.isValid()) {
            return geoBounds;
        }

        // Only the largest extent on any axis is compared, so one long axis decides the unit
        // guess.
        float geoMaxSize = Math.max(
                Math.max(Math.abs(geoBounds.sizeX()), Math.abs(geoBounds.sizeY())),
                Math.abs(geoBounds.sizeZ())
        );
        float vanillaMaxSize = Math.max(
                Math.max(Math.abs(vanillaBounds.sizeX()), Math.abs(vanillaBounds.sizeY())),
                Math.abs(vanillaBounds.sizeZ())
        );

        // A zero-size box on either side gives no basis for a guess.
        if (geoMaxSize <= 0.0F || vanillaMaxSize <= 0.0F) {
            return geoBounds;
        }

        // If the GeoBone data is in block-ish units, convert to Minecraft-ish model pixels.
        boolean probablyBlockUnits = geoMaxSize <= 4.0F
                && vanillaMaxSize >= 4.0F
                && geoMaxSize * 16.0F >= vanillaMaxSize * 0.2F;

        if (!probablyBlockUnits) {
            return geoBounds;
        }

        return CAAMArmorBounds.of(
                geoBounds.minX() * 16.0F,
                geoBounds.minY() * 16.0F,
                geoBounds.minZ() * 16.0F,
                geoBounds.maxX() * 16.0F,
                geoBounds.maxY() * 16.0F,
                geoBounds.maxZ() * 16.0F
        );
    }

    /**
     * A center-aligned variant. The source is scaled and then shifted so its scaled center lands
     * on the target center. Example: centerY 6 to 7 with scaleY 1 gives translateY 1. Unlike the
     * anchored fit there is no snapping, and any translation above EPSILON alone makes the fit
     * active.
     */
    private static CAAMArmorFit createFitFromBounds(
            CAAMArmorBounds source,
            CAAMArmorBounds target
    ) {
        if (source == null || target == null || !source.isValid() || !target.isValid()) {
            return CAAMArmorFit.IDENTITY;
        }

        float scaleX = safeScale(target.sizeX(), source.sizeX());
        float scaleY = safeScale(target.sizeY(), source.sizeY());
        float scaleZ = safeScale(target.sizeZ(), source.sizeZ());

        float translateX = target.centerX() - source.centerX() * scaleX;
        float translateY = target.centerY() - source.centerY() * scaleY;
        float translateZ = target.centerZ() - source.centerZ() * scaleZ;

        boolean active = Math.abs(translateX) > EPSILON
                || Math.abs(translateY) > EPSILON
                || Math.abs(translateZ) > EPSILON
                || Math.abs(scaleX - 1.0F) > EPSILON
                || Math.abs(scaleY - 1.0F) > EPSILON
                || Math.abs(scaleZ - 1.0F) > EPSILON;

        if (!active) {
            return CAAMArmorFit.IDENTITY;
        }

        return new CAAMArmorFit(translateX, translateY, translateZ, scaleX, scaleY, scaleZ, true);
    }

    /**
     * Null is rejected and an inactive fit is accepted as-is. An active fit must have finite
     * values, every scale within [MIN_SCALE, MAX_SCALE], and every translation magnitude at most
     * MAX_TRANSLATE_PIXELS.
     */
    private static boolean isSaneFit(CAAMArmorFit fit) {
        if (fit == null) {
            return false;
        }
        if (!fit.isActive()) {
            return true;
        }

        float sx = fit.scaleX();
        float sy = fit.scaleY();
        float sz = fit.scaleZ();
        float tx = fit.translateX();
        float ty = fit.translateY();
        float tz = fit.translateZ();

        if (!Float.isFinite(sx) || !Float.isFinite(sy) || !Float.isFinite(sz)) {
            return false;
        }
        if (!Float.isFinite(tx) || !Float.isFinite(ty) || !Float.isFinite(tz)) {
            return false;
        }

        if (sx < MIN_SCALE || sy < MIN_SCALE || sz < MIN_SCALE) {
            return false;
        }
        if (sx > MAX_SCALE || sy > MAX_SCALE || sz > MAX_SCALE) {
            return false;
        }

        if (Math.abs(tx) > MAX_TRANSLATE_PIXELS) {
            return false;
        }
        if (Math.abs(ty) > MAX_TRANSLATE_PIXELS) {
            return false;
        }
        if (Math.abs(tz) > MAX_TRANSLATE_PIXELS) {
            return false;
        }

        return true;
    }

    /**
     * Returns target/source, or 1 when either size is non-finite or near zero. A ratio that
     * overflows to infinity also gives 1. Other ratios are clamped. Example: 0.1/1 becomes 0.15
     * and 12/2 becomes 5. A negative ratio from a negative size clamps to MIN_SCALE.
     */
    private static float safeScale(float targetSize, float sourceSize) {
        if (!Float.isFinite(targetSize) || !Float.isFinite(sourceSize)) {
            return 1.0F;
        }
        if (Math.abs(targetSize) < EPSILON || Math.abs(sourceSize) < EPSILON) {
            return 1.0F;
        }

        float scale = targetSize / sourceSize;
        if (!Float.isFinite(scale)) {
            return 1.0F;
        }
        if (scale < MIN_SCALE) {
            return MIN_SCALE;
        }
        if (scale > MAX_SCALE) {
            return MAX_SCALE;
        }
        return scale;
    }

    /**
     * Fixed boxes given as min x, y, z then max x, y, z in model pixels, matched by exact,
     * case-sensitive name. Null or unknown names give INVALID.
     */
    private static CAAMArmorBounds fallbackVanillaPartBounds(
            String normalizedArmorAnchorName
    ) {
        if (normalizedArmorAnchorName == null) {
            return CAAMArmorBounds.INVALID;
        }

        return switch (normalizedArmorAnchorName) {
            case "armorhead" -> CAAMArmorBounds.of(-4.0F, -8.0F, -4.0F, 4.0F, 0.0F, 4.0F);
            case "armorbody" -> CAAMArmorBounds.of(-4.0F, 0.0F, -2.0F, 4.0F, 12.0F, 2.0F);
            case "armorrightarm" -> CAAMArmorBounds.of(-3.0F, -2.0F, -2.0F, 1.0F, 10.0F, 2.0F);
            case "armorleftarm" -> CAAMArmorBounds.of(-1.0F, -2.0F, -2.0F, 3.0F, 10.0F, 2.0F);
            // Legs and boots share one box.
            case "armorrightleg", "armorleftleg",
                 "armorrightboot", "armorleftboot" -> CAAMArmorBounds.of(-2.0F, 0.0F, -2.0F, 2.0F, 12.0F, 2.0F);
            default -> CAAMArmorBounds.INVALID;
        };
    }

    /**
     * First tries the part's cube list. If no cube yields all six extents, it scans every field of
     * the part and its superclasses and flattens collections and maps, so any object with numeric
     * minX…maxZ members is counted.
     */
    private static CAAMArmorBounds readModelPartBounds(ModelPart part) {
        if (part == null) {
            return CAAMArmorBounds.INVALID;
        }

        float[] bounds = newMutableBounds();
        boolean found = false;

        // The |= means one readable cube is enough for the result to be valid.
        for (Object cube : readMemberObjects(part, "getCubes", "cubes")) {
            found |= addModelCubeBounds(cube, bounds);
        }

        // Fallback: scan every field of the part for cube-like objects.
        if (!found) {
            for (Object candidate : readAllFieldObjects(part)) {
                for (Object child : flattenObject(candidate)) {
                    found |= addModelCubeBounds(child, bounds);
                }
            }
        }

        // With no readable cube, the array still holds its infinite start values, so INVALID is
        // returned rather than building bounds from it.
        return found ? CAAMArmorBounds.fromMutable(bounds) : CAAMArmorBounds.INVALID;
    }

    /**
     * All six extents must be readable numbers; a cube missing any of them adds nothing and
     * reports false.
     */
    private static boolean addModelCubeBounds(Object cube, float[] bounds) {
        if (cube == null || bounds == null) {
            return false;
        }

        Float minX = readNumberMember(cube, "minX");
        Float minY = readNumberMember(cube, "minY");
        Float minZ = readNumberMember(cube, "minZ");
        Float maxX = readNumberMember(cube, "maxX");
        Float maxY = readNumberMember(cube, "maxY");
        Float maxZ = readNumberMember(cube, "maxZ");

        if (minX == null || minY == null || minZ == null || maxX == null || maxY == null || maxZ == null) {
            return false;
        }

        include(bounds, minX, minY, minZ);
        include(bounds, maxX, maxY, maxZ);
        return true;
    }

    /**
     * Collects the bounds of the selected armor bone and its GeckoLib children.
     */
    private static CAAMArmorBounds readGeoBoneSubtreeBounds(GeoBone rootBone) {
        if (rootBone == null) {
            return CAAMArmorBounds.INVALID;
        }

        float[] bounds = newMutableBounds();
        // An identity-based visited set stops endless recursion if a bone shows up twice or
        // children form a cycle. Equal-but-distinct bones are still visited separately.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        collectGeoBoneBounds(rootBone, bounds, visited);

        // Unlike readModelPartBounds there is no found flag. If no cube added a point, the
        // infinite start values go to fromMutable, and callers check isValid on the result.
        return CAAMArmorBounds.fromMutable(bounds);
    }

    /**
     * Depth-first: a bone's own cubes are added before its children are visited, all into the same
     * shared array.
     */
    private static void collectGeoBoneBounds(
            GeoBone bone,
            float[] bounds,
            Set<Object> visited
    ) {
        if (bone == null || bounds == null || visited == null) {
            return;
        }

        // add returns false for a bone already seen, which ends this branch.
        if (!visited.add(bone)) {
            return;
        }

        // A cube whose geometry can't be read is skipped without affecting the rest.
        for (Object cube : readMemberObjects(bone, "getCubes", "cubes")) {
            addGeoCubeBounds(cube, bounds);
        }

        for (GeoBone child : readGeoBoneChildren(bone)) {
            collectGeoBoneBounds(child, bounds, visited);
        }
    }

    private static List<GeoBone> readGeoBoneChildren(GeoBone bone) {
        if (bone == null) {
            return Collections.emptyList();
        }

        List<GeoBone> result = new ArrayList<>();
        // The names are tried in order and the first non-null value wins, even an empty list.
        // Elements that are not GeoBone are dropped.
        for (Object value : readMemberObjects(bone, "getChildBones", "getChildren", "childBones", "children")) {
            if (value instanceof GeoBone child) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * Three strategies are tried in order and the first that adds any point wins: vertices, then
     * origin plus size (or from/to), then min/max members.
     */
    private static boolean addGeoCubeBounds(Object cube, float[] bounds) {
        if (cube == null || bounds == null) {
            return false;
        }

        if (addBoundsFromGeoCubeVertices(cube, bounds)) {
            return true;
        }
        if (addBoundsFromGeoCubeOriginSize(cube, bounds)) {
            return true;
        }
        return addBoundsFromGeoCubeMinMax(cube, bounds);
    }

    /**
     * Both direct vertices and quad vertices are read without stopping early. Shared corners are
     * harmless because include only keeps extremes.
     */
    private static boolean addBoundsFromGeoCubeVertices(Object cube, float[] bounds) {
        boolean found = false;

        for (Object vertex : readMemberObjects(cube, "getVertices", "vertices")) {
            float[] xyz = readVector3(vertex);
            if (xyz != null) {
                include(bounds, xyz[0], xyz[1], xyz[2]);
                found = true;
            }
        }

        for (Object quad : readMemberObjects(cube, "getQuads", "quads")) {
            for (Object vertex : readMemberObjects(quad, "getVertices", "vertices")) {
                float[] xyz = readVector3(vertex);
                if (xyz != null) {
                    include(bounds, xyz[0], xyz[1], xyz[2]);
                    found = true;
                }
            }
        }

        return found;
    }

    private static boolean addBoundsFromGeoCubeOriginSize(Object cube, float[] bounds) {
        // The origin names include from, so a cube with from but no size fails this pairing and
        // falls to the from/to branch.
        float[] origin = readVector3FromMember(cube, "getOrigin", "origin", "getFrom", "from");
        float[] size = readVector3FromMember(cube, "getSize", "size", "getDimensions", "dimensions");
        if (origin == null || size == null) {
            float[] from = readVector3FromMember(cube, "getFrom", "from");
            float[] to = readVector3FromMember(cube, "getTo", "to");
            if (from != null && to != null) {
                include(bounds, from[0], from[1], from[2]);
                include(bounds, to[0], to[1], to[2]);
                return true;
            }
            return false;
        }

        // Inflate grows the box on every side. Example: origin (0,0,0), size (2,4,2), inflate 0.5
        // gives (-0.5,-0.5,-0.5) to (2.5,4.5,2.5). A non-finite inflate is ignored.
        float inflate = 0.0F;
        Float readInflate = readNumberMember(cube, "getInflate", "inflate");
        if (readInflate != null && Float.isFinite(readInflate)) {
            inflate = readInflate;
        }

        include(bounds, origin[0] - inflate, origin[1] - inflate, origin[2] - inflate);
        include(
                bounds,
                origin[0] + size[0] + inflate,
                origin[1] + size[1] + inflate,
                origin[2] + size[2] + inflate
        );
        return true;
    }

    /**
     * Last resort, using the same six-member rule as addModelCubeBounds.
     */
    private static boolean addBoundsFromGeoCubeMinMax(Object cube, float[] bounds) {
        Float minX = readNumberMember(cube, "minX");
        Float minY = readNumberMember(cube, "minY");
        Float minZ = readNumberMember(cube, "minZ");
        Float maxX = readNumberMember(cube, "maxX");
        Float maxY = readNumberMember(cube, "maxY");
        Float maxZ = readNumberMember(cube, "maxZ");

        if (minX == null || minY == null || minZ == null || maxX == null || maxY == null || maxZ == null) {
            return false;
        }

        include(bounds, minX, minY, minZ);
        include(bounds, maxX, maxY, maxZ);
        return true;
    }

    private static float[] readVector3FromMember(Object object, String... names) {
        Object value = readMemberValue(object, names);
        return readVector3(value);
    }

    /**
     * Accepted shapes, checked in order: an Optional is unwrapped; a List or array uses its first
     * three elements, which must be Numbers; an object with x/y/z members; or a nested position or
     * vector member. Extra elements are ignored, and a shape whose elements aren't numbers falls
     * through to the next check.
     */
    private static float[] readVector3(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Optional<?> optional) {
            Object unwrapped = optional.orElse(null);
            return readVector3(unwrapped);
        }

        if (value instanceof List<?> list && list.size() >= 3) {
            Float x = asFloat(list.get(0));
            Float y = asFloat(list.get(1));
            Float z = asFloat(list.get(2));
            if (x != null && y != null && z != null) {
                return new float[]{x, y, z};
            }
        }

        if (value.getClass().isArray() && Array.getLength(value) >= 3) {
            Float x = asFloat(Array.get(value, 0));
            Float y = asFloat(Array.get(value, 1));
            Float z = asFloat(Array.get(value, 2));
            if (x != null && y != null && z != null) {
                return new float[]{x, y, z};
            }
        }

        // readMemberValue strips the trailing "()", so "x()" looks up the same member as "x".
        Float x = readNumberMember(value, "x", "x()", "getX");
        Float y = readNumberMember(value, "y", "y()", "getY");
        Float z = readNumberMember(value, "z", "z()", "getZ");
        if (x != null && y != null && z != null) {
            return new float[]{x, y, z};
        }

        // Common nested wrappers.
        Object nested = readMemberValue(value, "getPosition", "position", "pos", "vector", "getVector");
        // The identity check stops a wrapper that returns itself from recursing forever.
        if (nested != null && nested != value) {
            return readVector3(nested);
        }

        return null;
    }

    /**
     * Layout is [minX, minY, minZ, maxX, maxY, maxZ]. The infinities make the first included point
     * set both min and max.
     */
    private static float[] newMutableBounds() {
        return new float[] {
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY
        };
    }

    /**
     * Points with NaN or infinite coordinates are skipped. Math.min and Math.max would otherwise
     * spread a NaN into the bounds.
     */
    private static void include(float[] bounds, float x, float y, float z) {
        if (bounds == null || bounds.length < 6) {
            return;
        }
        // A single bad coordinate drops the whole point, not just that axis.
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            return;
        }

        bounds[0] = Math.min(bounds[0], x);
        bounds[1] = Math.min(bounds[1], y);
        bounds[2] = Math.min(bounds[2], z);
        bounds[3] = Math.max(bounds[3], x);
        bounds[4] = Math.max(bounds[4], y);
        bounds[5] = Math.max(bounds[5], z);
    }

    private static Float readNumberMember(Object object, String... names) {
        Object value = readMemberValue(object, names);
        return asFloat(value);
    }

    /**
     * Any Number is narrowed to float, so double and long values may lose precision. Everything
     * else, including numeric strings, gives null.
     */
    private static Float asFloat(Object value) {
        if (value instanceof Number number) {
            return number.floatValue();
        }
        return null;
    }

    /**
     * For each name in order, a no-arg method is tried and then a field with that name. The first
     * non-null value is returned. A member that really returns null is treated as missing and the
     * search moves on to the next name.
     */
    private static Object readMemberValue(Object object, String... names) {
        if (object == null || names == null) {
            return null;
        }

        for (String rawName : names) {
            if (rawName == null || rawName.isBlank()) {
                continue;
            }

            String name = rawName.endsWith("()") ? rawName.substring(0, rawName.length() - 2) : rawName;
            Object methodValue = readNoArgMethod(object, name);
            if (methodValue != null) {
                return methodValue;
            }

            Object fieldValue = readField(object, name);
            if (fieldValue != null) {
                return fieldValue;
            }
        }

        return null;
    }

    /**
     * First pass: public methods, including inherited ones, via getMethods. Second pass: declared
     * methods of each class up the superclass chain, which reaches non-public ones. The first
     * zero-parameter method with a matching name is invoked.
     */
    private static Object readNoArgMethod(Object object, String methodName) {
        if (object == null || methodName == null) {
            return null;
        }

        Class<?> cls = object.getClass();

        try {
            for (Method method : cls.getMethods()) {
                if (methodName.equals(method.getName()) && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    return method.invoke(object);
                }
            }
        } catch (Throwable ignored) {
        }

        while (cls != null) {
            try {
                for (Method method : cls.getDeclaredMethods()) {
                    if (methodName.equals(method.getName()) && method.getParameterTypes().length == 0) {
                        method.setAccessible(true);
                        return method.invoke(object);
                    }
                }
            } catch (Throwable ignored) {
            }
            cls = cls.getSuperclass();
        }

        return null;
    }

    /**
     * Walks up the class chain because getDeclaredField only sees fields declared on that exact
     * class. NoSuchFieldException is caught and the search continues in the superclass.
     */
    private static Object readField(Object object, String fieldName) {
        if (object == null || fieldName == null) {
            return null;
        }

        Class<?> cls = object.getClass();
        while (cls != null) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (Throwable ignored) {
            }
            cls = cls.getSuperclass();
        }

        return null;
    }

    private static List<Object> readMemberObjects(Object object, String... names) {
        Object value = readMemberValue(object, names);
        return flattenObject(value);
    }

    /**
     * Null gives an empty list. Optional contents and Map values are flattened recursively, while
     * Iterable and array elements are added one level deep without further flattening. Any other
     * value becomes a single-element list.
     */
    private static List<Object> flattenObject(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }

        List<Object> result = new ArrayList<>();
        if (value instanceof Optional<?> optional) {
            optional.ifPresent(v -> result.addAll(flattenObject(v)));
            return result;
        }

        if (value instanceof Map<?, ?> map) {
            for (Object entryValue : map.values()) {
                result.addAll(flattenObject(entryValue));
            }
            return result;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object object : iterable) {
                result.add(object);
            }
            return result;
        }

        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                result.add(Array.get(value, i));
            }
            return result;
        }

        result.add(value);
        return result;
    }

    /**
     * Gathers every non-null field value of the object and its superclasses, static fields
     * included, for use as a last-resort scan. Fields that can't be made accessible are skipped.
     */
    private static List<Object> readAllFieldObjects(Object object) {
        if (object == null) {
            return Collections.emptyList();
        }

        List<Object> result = new ArrayList<>();
        Class<?> cls = object.getClass();
        while (cls != null) {
            for (Field field : cls.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value != null) {
                        result.add(value);
                    }
                } catch (Throwable ignored) {
                }
            }
            cls = cls.getSuperclass();
        }

        return result;
    }
}
