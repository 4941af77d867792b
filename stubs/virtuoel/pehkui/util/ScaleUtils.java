// Stand-in for Pehkui's ScaleUtils (part of the stand-in host, see README): the scales of an entity,
// 1 unless the host sets one. The host itself does not resize hitboxes or drawing by them.
package virtuoel.pehkui.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

public final class ScaleUtils {
    private static final Map<Entity, Float> BOUNDING_BOX_HEIGHT = new WeakHashMap<>();
    private static final Map<Entity, Float> MODEL_WIDTH = new WeakHashMap<>();
    private static final Map<Entity, Float> MODEL_HEIGHT = new WeakHashMap<>();

    private ScaleUtils() {}

    /**
     * This stub ignores partialTick, whereas Pehkui interpolates the scale by it.
     */
    public static float getBoundingBoxHeightScale(Entity entity, float partialTick) { return BOUNDING_BOX_HEIGHT.getOrDefault(entity, 1.0F); }

    public static float getModelWidthScale(Entity entity, float partialTick) { return MODEL_WIDTH.getOrDefault(entity, 1.0F); }

    public static float getModelHeightScale(Entity entity, float partialTick) { return MODEL_HEIGHT.getOrDefault(entity, 1.0F); }

    /** Host side: scales an entity's hitbox height and model by the same factor (1 undoes it). */
    public static void setScale(Entity entity, float scale) {
        BOUNDING_BOX_HEIGHT.put(entity, scale);
        MODEL_WIDTH.put(entity, scale);
        MODEL_HEIGHT.put(entity, scale);
    }
}
