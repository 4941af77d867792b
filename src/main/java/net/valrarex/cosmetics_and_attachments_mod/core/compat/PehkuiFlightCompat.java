/*
 * Reads Pehkui's per-entity scale factors through reflection, so the mod works whether or not
 * Pehkui is installed. The three Method fields are looked up once when the class loads. Each
 * public scale getter passes one of them to getScale, which returns 1 whenever the method, entity
 * or result is missing or unusable. getRendererLocalHeight divides the entity's height by the
 * hitbox height scale, and getFlightPivotY takes 55% of that local height as the vertical pivot
 * for flight rotation.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.compat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

public final class PehkuiFlightCompat {
    /**
     * Scales at or below this magnitude count as degenerate and are replaced, which keeps later
     * divisions away from near-zero values.
     */
    private static final double MIN_SCALE = 1.0e-6D;
    /**
     * Floor for every returned height, and the value returned for a null entity.
     */
    private static final double MIN_HEIGHT = 0.1D;
    private static final double FLIGHT_PIVOT_RATIO = 0.55D;
    /**
     * Resolved during class initialization; a failed lookup leaves null, which getScale turns into
     * a scale of 1.
     */
    private static final Method GET_BOUNDING_BOX_HEIGHT_SCALE = findScaleMethod("getBoundingBoxHeightScale");
    private static final Method GET_MODEL_WIDTH_SCALE = findScaleMethod("getModelWidthScale");
    private static final Method GET_MODEL_HEIGHT_SCALE = findScaleMethod("getModelHeightScale");

    private PehkuiFlightCompat() {
    }

    public static float getModelWidthScale(Entity entity, float partialTick) {
        return getScale(GET_MODEL_WIDTH_SCALE, entity, partialTick);
    }

    public static float getModelHeightScale(Entity entity, float partialTick) {
        return getScale(GET_MODEL_HEIGHT_SCALE, entity, partialTick);
    }

    public static float getBoundingBoxHeightScale(Entity entity, float partialTick) {
        return getScale(GET_BOUNDING_BOX_HEIGHT_SCALE, entity, partialTick);
    }

    public static double getRendererLocalHeight(Entity entity) {
        // Uses a partial tick of 1.0f.
        return getRendererLocalHeight(entity, 1.0f);
    }

    public static double getRendererLocalHeight(Entity entity, float partialTick) {
        if (entity == null) {
            return MIN_HEIGHT;
        }

        // Undo the hitbox height scale so the height matches the renderer's local space
        double scaledHeight = Math.max(MIN_HEIGHT, entity.m_20206_());
        float hitboxHeightScale = getBoundingBoxHeightScale(entity, partialTick);
        if (!Float.isFinite(hitboxHeightScale) || Math.abs(hitboxHeightScale) <= MIN_SCALE) {
            return scaledHeight;
        }

        // For example, a height of 0.9 with a scale of 0.5 gives 1.8. A negative scale gives a
        // negative result, which is caught below.
        double localHeight = scaledHeight / hitboxHeightScale;
        if (!Double.isFinite(localHeight) || localHeight <= 0.0D) {
            return scaledHeight;
        }

        // Small results are raised to the floor, so 0.05 becomes 0.1.
        return Math.max(MIN_HEIGHT, localHeight);
    }

    public static double getFlightPivotY(Entity entity) {
        // A local height of 1.8 gives a pivot of 1.8 × 0.55 = 0.99.
        return getRendererLocalHeight(entity) * FLIGHT_PIVOT_RATIO;
    }

    public static double getFlightPivotY(Entity entity, float partialTick) {
        return getRendererLocalHeight(entity, partialTick) * FLIGHT_PIVOT_RATIO;
    }

    private static float getScale(Method method, Entity entity, float partialTick) {
        if (entity == null || method == null) {
            return 1.0f;
        }

        try {
            // The receiver is null because the looked-up method is static. partialTick is boxed to
            // a Float for the call.
            Object result = method.invoke(null, entity, partialTick);
            if (!(result instanceof Number number)) {
                return 1.0f;
            }

            float scale = number.floatValue();
            if (!Float.isFinite(scale) || Math.abs(scale) <= MIN_SCALE) {
                return 1.0f;
            }

            return scale;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 1.0f;
        }
    }

    // Looks up the optional Pehkui method reflectively; null when Pehkui is absent
    private static Method findScaleMethod(String methodName) {
        try {
            // With initialize set to false, this only checks that the class exists and does not
            // run its static initializer. LinkageError is caught as well because class loading can
            // throw errors.
            Class<?> scaleUtils = Class.forName("virtuoel.pehkui.util.ScaleUtils", false, PehkuiFlightCompat.class.getClassLoader());
            return scaleUtils.getMethod(methodName, Entity.class, float.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }
}
