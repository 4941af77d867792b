/*
 * Plays keyframed AnimationDefinition data onto a model's named ModelPart objects. A caller first
 * snapshots each part's six pose floats with captureBase, then calls apply every frame. apply
 * restores that snapshot, turns the entity's tick counter into clip time in seconds, samples each
 * channel's keyframes at that time and adds the result on top. Bone maps and clip lengths are
 * looked up once per definition and kept in two static concurrent maps, so later frames reuse
 * them.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

public final class VanillaAnimationPlayer {

    private VanillaAnimationPlayer() {}

    /**
     * Entries are never removed, so every definition seen stays cached for the life of the class;
     * if the bone lookup throws, an empty map is cached and that definition never animates.
     */
    private static final Map<AnimationDefinition, Map<String, List<AnimationChannel>>> DEF_CACHE = new ConcurrentHashMap<>();
    private static final Map<AnimationDefinition, Float> LEN_CACHE = new ConcurrentHashMap<>();

    /**
     * Keyed by part identity rather than name, so two names that point at one part share a single
     * entry; the array order (the three f_10420x_ fields starting at 203, then the three starting
     * at 200) must match what resetToCapturedBase reads back.
     */
    public static IdentityHashMap<ModelPart, float[]> captureBase(Map<String, ModelPart> parts) {
        IdentityHashMap<ModelPart, float[]> base = new IdentityHashMap<>();
        if (parts == null || parts.isEmpty()) return base;
        for (ModelPart p : parts.values()) {
            if (p == null) continue;
            base.put(p, new float[]{p.f_104203_, p.f_104204_, p.f_104205_, p.f_104200_, p.f_104201_, p.f_104202_});
        }
        return base;
    }

    /**
     * Parts with no snapshot entry, or an array shorter than six, are left untouched, so a part
     * that was not in the map given to captureBase keeps whatever pose the last frame gave it.
     */
    public static void resetToCapturedBase(Map<String, ModelPart> parts, IdentityHashMap<ModelPart, float[]> base) {
        if (parts == null || parts.isEmpty()) return;
        if (base == null || base.isEmpty()) return;

        for (ModelPart p : parts.values()) {
            if (p == null) continue;
            float[] b = base.get(p);
            if (b == null || b.length < 6) continue;
            p.f_104203_ = b[0];
            p.f_104204_ = b[1];
            p.f_104205_ = b[2];
            p.f_104200_ = b[3];
            p.f_104201_ = b[4];
            p.f_104202_ = b[5];
        }
    }

    /**
     * Offsets are added, never assigned, so correctness depends on the reset at the start; with a
     * null or empty neutralBase the reset does nothing and each frame's offsets pile onto the
     * previous frame's.
     */
    public static <E extends Entity> void apply(
            Map<String, ModelPart> parts,
            IdentityHashMap<ModelPart, float[]> neutralBase,
            EntityModel<E> model,
            E entity,
            AnimationDefinition def,
            int startTick,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            float partialTicks,
            boolean looping) {

        if (parts == null || parts.isEmpty() || entity == null || def == null) return;

        // Reset before applying => parts return to base pose each frame
        resetToCapturedBase(parts, neutralBase);

        // time
        int gameTick = entity.f_19797_;
        // Example: startTick 100, entity tick 130, partialTicks 0.5 gives 30.5 / 20 = 1.525
        // seconds; a startTick in the future gives a negative time, clamped to zero below.
        float time = (gameTick - startTick + partialTicks) / 20.0F;
        if (time < 0.0F) time = 0.0F;

        float len = lengthSeconds(def);
        if (len > 0.0f) {
            // Looping with a 2.0 s clip turns 5.3 s into 1.3 s; a non-looping clip holds at its
            // last moment; a length of zero skips both, and sampleVec3 then returns the last
            // keyframe for any time past the end.
            if (looping) time = time % len;
            else if (time > len) time = len;
        }

        Map<String, List<AnimationChannel>> all = boneAnimations(def);
        if (all == null || all.isEmpty()) return;

        for (Map.Entry<String, List<AnimationChannel>> e : all.entrySet()) {
            String boneName = e.getKey();
            if (boneName == null || boneName.isEmpty()) continue;

            // Bone names must match the keys of parts exactly; bones with no matching part are
            // skipped silently.
            ModelPart part = parts.get(boneName);
            if (part == null) continue;

            List<AnimationChannel> channels = e.getValue();
            if (channels == null || channels.isEmpty()) continue;

            for (AnimationChannel ch : channels) {
                if (ch == null) continue;

                Keyframe[] kfs = ch.f_232212_();
                if (kfs == null || kfs.length == 0) continue;

                Vector3f vec = sampleVec3(kfs, time);
                if (vec == null) continue;

                // OFFSET (add on top of base)
                if (ch.f_232211_() == AnimationChannel.Targets.f_232251_) {
                    // Several channels of the same target on one bone add their values together; a
                    // channel whose target is neither of the two compared here contributes
                    // nothing.
                    part.f_104203_ += vec.x();
                    part.f_104204_ += vec.y();
                    part.f_104205_ += vec.z();
                } else if (ch.f_232211_() == AnimationChannel.Targets.f_232250_) {
                    part.f_104200_ += vec.x();
                    part.f_104201_ += vec.y();
                    part.f_104202_ += vec.z();
                }
            }
        }
    }

    private static Map<String, List<AnimationChannel>> boneAnimations(AnimationDefinition def) {
        // A definition whose accessor throws gets Map.of() cached, so apply returns early for it
        // on every later frame.
        return DEF_CACHE.computeIfAbsent(def, d -> {
            try { return d.f_232257_(); } catch (Throwable ignored) { return Map.of(); }
        });
    }

    private static float lengthSeconds(AnimationDefinition def) {
        return LEN_CACHE.computeIfAbsent(def, d -> {
            // A cached 0 on failure turns off both looping and end clamping in apply.
            try { return d.f_232255_(); } catch (Throwable ignored) { return 0f; }
        });
    }

    /**
     * Keyframes are expected in ascending time order and only their timestamps and values are
     * read; every segment is blended linearly. Before the first key the first value is returned,
     * after the last key the last value. Example: keys at 0 s (0,0,0) and 1 s (2,4,0) sampled at
     * 0.25 s give frac 0.25 and (0.5,1,0). Two keys with the same time give frac 0, so the earlier
     * value wins.
     */
    private static Vector3f sampleVec3(Keyframe[] kfs, float time) {
        if (kfs == null || kfs.length == 0) return null;
        if (kfs.length == 1) return keyValue(kfs[0]);

        for (int i = 0; i < kfs.length - 1; i++) {
            float t0 = keyTime(kfs[i]);
            float t1 = keyTime(kfs[i + 1]);
            if (time <= t0) return keyValue(kfs[i]);
            if (time >= t0 && time <= t1) {
                Vector3f v0 = keyValue(kfs[i]);
                Vector3f v1 = keyValue(kfs[i + 1]);
                if (v0 == null) return v1;
                if (v1 == null) return v0;

                float denom = (t1 - t0);
                float frac = denom <= 0.0f ? 0.0f : (time - t0) / denom;

                return new Vector3f(
                        v0.x() + (v1.x() - v0.x()) * frac,
                        v0.y() + (v1.y() - v0.y()) * frac,
                        v0.z() + (v1.z() - v0.z()) * frac
                );
            }
        }

        return keyValue(kfs[kfs.length - 1]);
    }

    private static float keyTime(Keyframe kf) {
        // A failing read counts as time zero, so that keyframe behaves as if placed at the clip
        // start.
        try { return kf.f_232283_(); } catch (Throwable ignored) { return 0f; }
    }

    private static Vector3f keyValue(Keyframe kf) {
        if (kf == null) return null;
        // A null value makes sampleVec3 fall back to the neighbouring key or, for a lone key,
        // makes apply skip the channel.
        try { return kf.f_232284_(); } catch (Throwable ignored) { return null; }
    }
}
