/*
 * Holds one immutable keyframe animation for player body parts: a name, a length, a loop type and
 * per-part rotation and position channels. sample clamps the time into the clip and adds each
 * part's interpolated rotation and position to a PoseAccumulator at the given weight. Rotations
 * are converted from degrees to wrapped radians and interpolated the short way round. Positions
 * are interpolated linearly. The easing for each segment comes from the keyframe at its end.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

public final class PlayerAnimationDefinition {
    /**
     * Degrees per radian, 180/π. Its inverse, 0.017453292, is written inline wherever degrees
     * become radians.
     */
    private static final float RAD_TO_DEG = 57.295776F;

    private final String name;
    private final float lengthSeconds;
    private final PlayerAnimationLoopType loopType;
    private final Map<PlayerAnimationPart, BoneAnimation> bones;

    public PlayerAnimationDefinition(
            String name,
            float lengthSeconds,
            PlayerAnimationLoopType loopType,
            Map<PlayerAnimationPart, BoneAnimation> bones
    ) {
        this.name = name == null ? "" : name;
        // Lengths are floored at 0.05 s, one tick. A zero or negative length therefore still
        // yields a usable clip, and getLengthTicks returns at least 1.0.
        this.lengthSeconds = Math.max(0.05F, lengthSeconds);
        this.loopType = loopType == null ? PlayerAnimationLoopType.PLAY_ONCE : loopType;
        // The empty check is needed because EnumMap's Map constructor throws on an empty map that
        // is not itself an EnumMap. Copying into a new EnumMap also fixes the iteration order to
        // the enum order.
        this.bones = bones == null || bones.isEmpty() ? new EnumMap<>(PlayerAnimationPart.class) : new EnumMap<>(bones);
    }

    public String getName() {
        return name;
    }

    public float getLengthSeconds() {
        return lengthSeconds;
    }

    public float getLengthTicks() {
        // Uses 20 ticks per second, so a 1.5 s clip gives 30.0 ticks.
        return lengthSeconds * 20.0F;
    }

    public PlayerAnimationLoopType getLoopType() {
        return loopType;
    }

    public boolean isEmpty() {
        return bones.isEmpty();
    }

    public void sample(float seconds, PoseAccumulator accumulator, float weight) {
        // A weight of zero or less contributes nothing, so the method returns before sampling.
        if (accumulator == null || weight <= 0.0F) {
            return;
        }

        // Times past the end hold the last pose and negative times hold the first. Looping is not
        // applied here, so callers must map the time into the clip themselves.
        float clampedSeconds = Mth.m_14036_(seconds, 0.0F, this.lengthSeconds);
        for (Map.Entry<PlayerAnimationPart, BoneAnimation> entry : bones.entrySet()) {
            BoneAnimation bone = entry.getValue();
            if (bone == null) {
                continue;
            }

            // A bone without a given channel passes null for it instead of a zero vector.
            Vector3f rotation = bone.hasRotation() ? bone.sampleRotation(clampedSeconds) : null;
            Vector3f position = bone.hasPosition() ? bone.samplePosition(clampedSeconds) : null;
            accumulator.add(entry.getKey(), rotation, position, weight);
        }
    }

    /**
     * A value is stored in file units, which are degrees for rotation, and is converted only when
     * sampled. The easing shapes the approach into this frame from the one before it.
     */
    public record Keyframe(float timeSeconds, Vector3f value, String easing) {
    }

    public record BoneAnimation(List<Keyframe> rotationFrames, List<Keyframe> positionFrames) {
        public boolean hasRotation() {
            return rotationFrames != null && !rotationFrames.isEmpty();
        }

        public boolean hasPosition() {
            return positionFrames != null && !positionFrames.isEmpty();
        }

        public Vector3f sampleRotation(float seconds) {
            return sample(rotationFrames, seconds, true);
        }

        public Vector3f samplePosition(float seconds) {
            return sample(positionFrames, seconds, false);
        }

        /**
         * Assumes the frames are sorted by time, which the loader does. Times at or before the
         * first frame return it, times after the last return the last. Any other time interpolates
         * from the frame before into the first frame whose time is not earlier. For example,
         * frames at 0 s (0°) and 1 s (90°) with linear easing give 45°, about 0.785 rad, at 0.5 s.
         */
        private static Vector3f sample(List<Keyframe> keyframes, float seconds, boolean rotation) {
            if (keyframes == null || keyframes.isEmpty()) {
                return new Vector3f();
            }
            if (keyframes.size() == 1 || seconds <= keyframes.get(0).timeSeconds()) {
                return convert(keyframes.get(0).value(), rotation);
            }

            Keyframe previous = keyframes.get(0);
            for (int i = 1; i < keyframes.size(); i++) {
                Keyframe next = keyframes.get(i);
                if (seconds <= next.timeSeconds()) {
                    // The span floor stops a division by zero when two frames share a timestamp.
                    // The clamp keeps rawT within [0, 1].
                    float span = Math.max(0.0001F, next.timeSeconds() - previous.timeSeconds());
                    float rawT = Mth.m_14036_((seconds - previous.timeSeconds()) / span, 0.0F, 1.0F);
                    float easedT = EaseFunctions.apply(next.easing(), rawT);

                    Vector3f a = convert(previous.value(), rotation);
                    Vector3f b = convert(next.value(), rotation);
                    if (rotation) {
                        return new Vector3f(
                                lerpRadians(easedT, a.x(), b.x()),
                                lerpRadians(easedT, a.y(), b.y()),
                                lerpRadians(easedT, a.z(), b.z())
                        );
                    }
                    return new Vector3f(
                            Mth.m_14179_(easedT, a.x(), b.x()),
                            Mth.m_14179_(easedT, a.y(), b.y()),
                            Mth.m_14179_(easedT, a.z(), b.z())
                    );
                }
                previous = next;
            }
            return convert(keyframes.get(keyframes.size() - 1).value(), rotation);
        }

        // Rotations are given in degrees; positions have their Y axis inverted.
        private static Vector3f convert(Vector3f value, boolean rotation) {
            if (value == null) {
                return new Vector3f();
            }
            if (rotation) {
                return new Vector3f(
                        normalizeRadians(value.x() * 0.017453292F),
                        normalizeRadians(value.y() * 0.017453292F),
                        normalizeRadians(value.z() * 0.017453292F)
                );
            }
            return new Vector3f(value.x(), -value.y(), value.z());
        }

        // Interpolates along the shortest angular path.
        private static float lerpRadians(float amount, float from, float to) {
            // The difference is wrapped in degrees so the turn takes the short way. For example,
            // going from 170° to −170° gives −340°, which wraps to 20°, so halfway lands on 180°
            // rather than 0°.
            float deltaDegrees = Mth.m_14177_((to - from) * RAD_TO_DEG);
            return normalizeRadians(from + deltaDegrees * 0.017453292F * amount);
        }

        private static float normalizeRadians(float radians) {
            // Normalizes by converting to degrees, wrapping there, and converting back.
            return Mth.m_14177_(radians * RAD_TO_DEG) * 0.017453292F;
        }
    }
}
