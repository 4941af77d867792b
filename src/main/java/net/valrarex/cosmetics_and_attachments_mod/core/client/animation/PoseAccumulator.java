/*
 * Blends weighted rotation and position samples per body part into weighted averages. add sums
 * each value times its weight along with the weight itself, and get divides by the total once, in
 * place. Rotation and position keep separate totals, so a sample carrying only one of them does
 * not dilute the other. All add calls for a part must come before its first get, because get
 * normalises only once and later adds would mix averaged values with raw sums.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Accumulates weighted animation pose samples per body part.
 */
public final class PoseAccumulator {
    private final Map<PlayerAnimationPart, PartPose> poses =
            new EnumMap<>(PlayerAnimationPart.class);

    public void add(
            PlayerAnimationPart part,
            Vector3f rotation,
            Vector3f position,
            float weight
    ) {
        // Null parts and zero or negative weights are dropped before any entry is created, so a
        // part that only received such samples still gets null from get.
        if (part == null || weight <= 0.0F) {
            return;
        }

        PartPose pose = poses.computeIfAbsent(part, ignored -> new PartPose());

        if (rotation != null) {
            // Example: rotation (10,0,0) at weight 1 and (20,0,0) at weight 3 sum to (70,0,0) with
            // weight 4, which get turns into (17.5,0,0).
            pose.rotationWeight += weight;
            pose.rotation.add(
                    rotation.x() * weight,
                    rotation.y() * weight,
                    rotation.z() * weight
            );
        }

        if (position != null) {
            pose.positionWeight += weight;
            pose.position.add(
                    position.x() * weight,
                    position.y() * weight,
                    position.z() * weight
            );
        }
    }

    /**
     * Returns the stored PartPose itself, so its vectors hold averages from the first call on and
     * changes made by the caller affect later reads.
     */
    public PartPose get(PlayerAnimationPart part) {
        PartPose pose = poses.get(part);
        if (pose == null) {
            return null;
        }

        pose.normalizeIfNeeded();
        return pose;
    }

    /**
     * Holds running weighted sums until normalised and averages afterwards; the two weight totals
     * stay unnormalised.
     */
    public static final class PartPose {
        public final Vector3f rotation = new Vector3f();
        public final Vector3f position = new Vector3f();

        private float rotationWeight;
        private float positionWeight;
        private boolean normalized;

        public boolean hasRotation() {
            return rotationWeight > 0.0F;
        }

        public boolean hasPosition() {
            return positionWeight > 0.0F;
        }

        public float rotationWeight() {
            return Mth.m_14036_(rotationWeight, 0.0F, 1.0F);
        }

        public float positionWeight() {
            return Mth.m_14036_(positionWeight, 0.0F, 1.0F);
        }

        /**
         * A part counts as strongly as the stronger of its two channels.
         */
        public float weight() {
            return Math.max(rotationWeight(), positionWeight());
        }

        private void normalizeIfNeeded() {
            if (normalized) {
                return;
            }

            // Set before dividing so that repeated get calls never divide twice.
            normalized = true;

            // A zero total means no samples of that kind, so the vector stays at zero and no
            // division by zero happens.
            if (rotationWeight > 0.0F) {
                rotation.mul(1.0F / rotationWeight);
            }

            if (positionWeight > 0.0F) {
                position.mul(1.0F / positionWeight);
            }
        }
    }
}
