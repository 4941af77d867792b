// Stand-in for Minecraft's EntityModelSet (part of the stand-in host, see README): bakes the
// humanoid layers the game has for players, with Minecraft's pivots and box sizes (pixels).
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the player, slim player and two player armor layers can be baked here, as untextured boxes
 * without ear or cloak parts; Minecraft bakes every registered layer from its loaded definitions,
 * with texture coordinates.
 */
public class EntityModelSet {
    /** bakeLayer. */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.f_171162_)) return player(false);
        if (layer.equals(ModelLayers.f_171166_)) return player(true);
        if (layer.equals(ModelLayers.f_171164_)) return humanoid(0.5F, 0.5F);
        if (layer.equals(ModelLayers.f_171165_)) return humanoid(1.0F, 1.0F);
        throw new IllegalArgumentException("No model for layer " + layer);
    }

    private static ModelPart box(float x, float y, float z, float w, float h, float d, float grow,
                                 float px, float py, float pz) {
        ModelPart p = new ModelPart(List.of(new ModelPart.Cube(x, y, z, x + w, y + h, z + d, grow)), Map.of());
        p.f_104200_ = px;
        p.f_104201_ = py;
        p.f_104202_ = pz;
        p.m_233560_(p.m_233566_());
        return p;
    }

    private static Map<String, ModelPart> humanoidParts(float grow, float hatGrow, float armWidth, float armY) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", box(-4, -8, -4, 8, 8, 8, grow, 0, 0, 0));
        parts.put("hat", box(-4, -8, -4, 8, 8, 8, hatGrow + 0.5F, 0, 0, 0));
        parts.put("body", box(-4, 0, -2, 8, 12, 4, grow, 0, 0, 0));
        parts.put("right_arm", box(armWidth == 3 ? -2 : -3, -2, -2, armWidth, 12, 4, grow, -5, armY, 0));
        parts.put("left_arm", box(-1, -2, -2, armWidth, 12, 4, grow, 5, armY, 0));
        parts.put("right_leg", box(-2, 0, -2, 4, 12, 4, grow, -1.9F, 12, 0));
        parts.put("left_leg", box(-2, 0, -2, 4, 12, 4, grow, 1.9F, 12, 0));
        return parts;
    }

    private static ModelPart humanoid(float grow, float hatGrow) {
        return root(humanoidParts(grow, hatGrow - 0.5F, 4, 2));
    }

    private static ModelPart player(boolean slim) {
        float w = slim ? 3 : 4;
        float armY = slim ? 2.5F : 2;
        Map<String, ModelPart> parts = humanoidParts(0, 0, w, armY);
        parts.put("left_sleeve", box(-1, -2, -2, w, 12, 4, 0.25F, 5, armY, 0));
        parts.put("right_sleeve", box(slim ? -2 : -3, -2, -2, w, 12, 4, 0.25F, -5, armY, 0));
        parts.put("left_pants", box(-2, 0, -2, 4, 12, 4, 0.25F, 1.9F, 12, 0));
        parts.put("right_pants", box(-2, 0, -2, 4, 12, 4, 0.25F, -1.9F, 12, 0));
        parts.put("jacket", box(-4, 0, -2, 8, 12, 4, 0.25F, 0, 0, 0));
        return root(parts);
    }

    private static ModelPart root(Map<String, ModelPart> parts) {
        return new ModelPart(new ArrayList<>(), parts);
    }
}
