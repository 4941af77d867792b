/*
 * Draws one vanilla-model attachment on a player, either mounted on the player's bones in third
 * person or as a single arm part in first person. Each player gets a RenderState holding its own
 * model instance, the scanned parts, a captured neutral pose and blend history. States are made on
 * demand and pruned once the map holds more than 256. A render call resolves the texture and then
 * gets the state, model and parts. Under a lock on the model it snapshots the part pose, applies
 * the picked animation plus a short cross-fade, draws the base and glow passes, and restores the
 * snapshot. Hidden bones set from outside stop the named parts from being drawn.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientAttachmentAnimCache;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonMode;
import net.valrarex.cosmetics_and_attachments_mod.client.render.IPlayerAttachmentRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.IHiddenBonesConsumer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBoneUtil;

public final class GenericVanillaAttachmentRenderer implements IPlayerAttachmentRenderer, IHiddenBonesConsumer {

    /**
     * Number of player ticks over which a change of animation is cross-faded from the previous
     * pose; applyBlend divides by it, so it must stay above zero.
     */
    private static final int BLEND_TICKS = 3;

    private final VanillaAttachmentProfile profile;
    /**
     * Part names to skip when drawing, compared ignoring case; never null, since it starts empty
     * and the setter turns null into an empty list.
     */
    private List<String> hiddenBones = List.of();
    /**
     * Per-player mutable data shared by model(), parts(), the render methods and applyBlend.
     */
    private static final class RenderState {
        // Model instances are stateful in vanilla; we keep one per (attachment renderer + player)
        // and guard it with synchronization to avoid concurrent access.

        EntityModel<AbstractClientPlayer> model;

        // Captured once for correct first-person attachments and animation reset.
        Map<String, ModelPart> parts = Map.of();
        /**
         * Null until parts() first gets a non-empty part map; renderOne reads pivots from it and
         * the animation player resets parts to it.
         */
        IdentityHashMap<ModelPart, float[]> neutralBase = null; // [rx,ry,rz,tx,ty,tz]
        boolean capturedNeutral = false;


        /**
         * Pose each part held at the end of the previous frame, in the same six-value layout;
         * applyBlend lerps from it and then overwrites it.
         */
        final IdentityHashMap<ModelPart, float[]> lastPose = new IdentityHashMap<>();
        /**
         * blendTicksLeft counts down from BLEND_TICKS, and lastBlendTick keeps several frames
         * within one tick from each decrementing it. lastAnimKey and lastAnimReq name the playing
         * animation, so a new name or request id restarts the fade.
         */
        int blendTicksLeft = 0;
        int lastBlendTick = -1;
        String lastAnimKey = "idle";
        long lastAnimReq = 0L;

        // Last level game time this state was used; states unused for a long time get pruned.
        long lastSeenTick = -1;
    }
    /**
     * Keyed by player UUID; a concurrent map so lookups and pruning from different threads do not
     * break the map.
     */
    private final Map<UUID, RenderState> states = new ConcurrentHashMap<>();


    // Tracks which player owns each model instance so one instance is not shared across players;
    // an entry goes once nothing else holds its model.
    private static final Map<Object, UUID> MODEL_OWNER = Collections.synchronizedMap(new WeakHashMap<>());

    public GenericVanillaAttachmentRenderer(VanillaAttachmentProfile profile) {
        this.profile = profile;
    }

    @Override
    public void caam_setHiddenBones(List<String> hiddenBones) {
        // The given list is stored by reference, not copied.
        this.hiddenBones = hiddenBones == null ? List.of() : hiddenBones;
    }

    /**
     * Returns the player's state, creating it on first use, and stamps it with the level's game
     * time. The just-stamped state can never be pruned here, because its stamp equals the current
     * time.
     */
    private RenderState state(AbstractClientPlayer player) {
        UUID id = player.m_20148_();
        RenderState s = states.computeIfAbsent(id, k -> new RenderState());
        s.lastSeenTick = player.m_9236_().m_46467_();

        if (states.size() > 256) {
            pruneOld(s.lastSeenTick);
        }

        return s;
    }

    private void pruneOld(long nowTick) {

        // 20 ticks times 60 gives 1200 ticks, one minute at the normal tick rate. Example: at game
        // time 5000, every state last seen before 3800 is removed.
        long stale = nowTick - (20 * 60);
        states.entrySet().removeIf(e -> e.getValue() == null || e.getValue().lastSeenTick < stale);
    }

    /**
     * Returns the cached model, or builds one from the profile's factory; a throwing or null
     * factory gives null and callers draw nothing. If the instance is already owned by another
     * player, a fresh one is made reflectively. The state's parts, neutral pose and blend history
     * are then cleared so they are rebuilt from the new instance. If cloning fails, the shared
     * instance is used anyway.
     */
    private EntityModel<AbstractClientPlayer> model(RenderState s, AbstractClientPlayer player) {
        if (s.model != null) return s.model;

        EntityModel<AbstractClientPlayer> m;
        try {
            m = profile.modelFactory.get();
        } catch (Throwable t) {

            return null;
        }
        if (m == null) return null;


        UUID owner = MODEL_OWNER.get(m);
        UUID want = player.m_20148_();
        if (owner == null) {
            MODEL_OWNER.put(m, want);
            s.model = m;
            return s.model;
        }
        if (owner.equals(want)) {
            s.model = m;
            return s.model;
        }


        EntityModel<AbstractClientPlayer> fresh = tryCloneModel(m);
        if (fresh != null) {
            MODEL_OWNER.put(fresh, want);
            s.model = fresh;
            // Force re-scan.
            s.parts = Map.of();
            s.neutralBase = null;
            s.capturedNeutral = false;
            // Reset blend history so old transforms can't leak.
            s.lastPose.clear();
            s.blendTicksLeft = 0;
            s.lastBlendTick = -1;
            s.lastAnimKey = "idle";
            s.lastAnimReq = 0L;
            return s.model;
        }


        s.model = m;
        return s.model;
    }

    @SuppressWarnings("unchecked")
    private static EntityModel<AbstractClientPlayer> tryCloneModel(EntityModel<AbstractClientPlayer> src) {
        if (src == null) return null;
        try {
            Class<? extends EntityModel<AbstractClientPlayer>> c = (Class<? extends EntityModel<AbstractClientPlayer>>) src.getClass();
            Constructor<? extends EntityModel<AbstractClientPlayer>> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the cached part map, or scans the model, preferring the IVanillaPartAccess hook over
     * reflection. An empty scan result fails the cache check, so an empty scan is retried on the
     * next call. The first non-empty scan per model instance also records the neutral base;
     * model() clears the flag when it swaps instances.
     */
    private Map<String, ModelPart> parts(RenderState s, AbstractClientPlayer player) {
        if (s.parts != null && !s.parts.isEmpty()) return s.parts;

        EntityModel<AbstractClientPlayer> m = model(s, player);
        if (m == null) return Map.of();

        Map<String, ModelPart> scanned;
        if (m instanceof IVanillaPartAccess access) {
            scanned = access.caam_parts();
        } else {
            scanned = VanillaPartReflect.scan(m);
        }
        if (scanned == null) scanned = Map.of();

        s.parts = scanned;

        // Capture a canonical neutral base once. This is then reused to reset pose before animation
        // AND to build stable pivot math.
        if (!s.capturedNeutral && s.parts != null && !s.parts.isEmpty()) {
            s.neutralBase = VanillaAnimationPlayer.captureBase(s.parts);
            s.capturedNeutral = true;
        }
        return s.parts;
    }


    /**
     * Copies each part's rotation and pivot into a map keyed by part identity, so two names
     * pointing at one part give a single entry.
     */
    private static IdentityHashMap<ModelPart, float[]> snapshotPose(Map<String, ModelPart> parts) {
        IdentityHashMap<ModelPart, float[]> snap = new IdentityHashMap<>();
        if (parts == null || parts.isEmpty()) return snap;
        for (ModelPart p : parts.values()) {
            if (p == null) continue;
            snap.put(p, new float[]{p.f_104203_, p.f_104204_, p.f_104205_, p.f_104200_, p.f_104201_, p.f_104202_});
        }
        return snap;
    }

    /**
     * Writes back values from snapshotPose; null entries and arrays shorter than six floats are
     * skipped.
     */
    private static void restorePose(IdentityHashMap<ModelPart, float[]> snap) {
        if (snap == null || snap.isEmpty()) return;
        for (Map.Entry<ModelPart, float[]> e : snap.entrySet()) {
            ModelPart p = e.getKey();
            float[] v = e.getValue();
            if (p == null || v == null || v.length < 6) continue;
            p.f_104203_ = v[0];
            p.f_104204_ = v[1];
            p.f_104205_ = v[2];
            p.f_104200_ = v[3];
            p.f_104201_ = v[4];
            p.f_104202_ = v[5];
        }
    }

    @Override
    public void renderThirdPerson(
            AbstractClientPlayer player,
            PlayerModel<AbstractClientPlayer> parentModel,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Draws every mount rule on its parent bone; the method returns with nothing drawn when
        // there is no texture, model or parts.
        ResourceLocation tex = resolveAttachmentTexture(player, profile.attachmentId);
        if (tex == null) return;

        RenderState st = state(player);
        EntityModel<AbstractClientPlayer> m = model(st, player);
        if (m == null) return;


        Map<String, ModelPart> attParts = parts(st, player);
        if (attParts.isEmpty()) return;


        // Tiny swing amounts are zeroed so a player standing almost still gets the exact resting
        // pose.
        if (limbSwingAmount < 0.001f) limbSwingAmount = 0f;

        // Critical thread-safety: never share/mutate the same EntityModel instance concurrently.
        synchronized (m) {

            // The pose is snapshotted before animating and restored in finally, so the model's
            // parts are left as they were even if drawing throws. The animated pose survives
            // separately in lastPose for blending.
            IdentityHashMap<ModelPart, float[]> snap = snapshotPose(attParts);
            try {

                applyAnimationIfPresent(player, st, m, attParts, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, partialTicks);


                // IMPORTANT: we pass the *animated* part so local pose (bobbing/emotes) is preserved.
                // For transparent, we use the translucent vanilla RenderType so vanilla model alpha acts as the texture alpha multiplier.
                if (profile.renderMode.basePass()) {
                    VertexConsumer vc = buffer.m_6299_(profile.renderMode.base(tex));
                    // A null bone and an empty name mean all mount rules are drawn.
                    renderMountedParts(player, st, poseStack, parentModel, attParts, vc, packedLight, null, "");
                }

                if (profile.renderMode.glowPass()) {
                    VertexConsumer vc = buffer.m_6299_(profile.renderMode.glow(tex));
                    // Full bright glow.
                    renderMountedParts(player, st, poseStack, parentModel, attParts, vc, 0xF000F0, null, "");
                }
            } finally {
                restorePose(snap);
            }
        }
    }

    @Override
    public void renderFirstPersonArm(
            AbstractClientPlayer player,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            HumanoidArm arm
    ) {
        // Draws only when the attachment's first-person config is ARM_ONLY, and then only the one
        // part named for the given arm. fp is non-null past that check, because a null config
        // yields NONE.
        FirstPersonAttachmentConfig fp = FirstPersonAttachmentRegistry.get(profile.attachmentId);
        FirstPersonMode mode = fp == null ? FirstPersonMode.NONE : fp.mode;
        if (mode != FirstPersonMode.ARM_ONLY) return;

        ResourceLocation tex = resolveAttachmentTexture(player, profile.attachmentId);
        if (tex == null) return;

        RenderState st = state(player);
        EntityModel<AbstractClientPlayer> m = model(st, player);
        if (m == null) return;

        Map<String, ModelPart> attParts = parts(st, player);
        if (attParts.isEmpty()) return;

        String wantPartName = (arm == HumanoidArm.LEFT) ? fp.geoLeftArmBone : fp.geoRightArmBone;

        PlayerBone wantedBone = (arm == HumanoidArm.LEFT) ? PlayerBone.LEFT_ARM : PlayerBone.RIGHT_ARM;

        synchronized (m) {

            IdentityHashMap<ModelPart, float[]> snap = snapshotPose(attParts);
            try {


                // Swing, yaw, pitch and partial ticks are zero and the tick count stands in as
                // age, so the arm pose depends only on the chosen animation and time.
                applyAnimationIfPresent(player, st, m, attParts, 0f, 0f, player.f_19797_, 0f, 0f, 0f);

                if (profile.renderMode.basePass()) {
                    VertexConsumer vc = buffer.m_6299_(profile.renderMode.base(tex));
                    // With a bone set, renderOne skips the bone transform, so the part is drawn in
                    // whatever space the caller's pose stack is in.
                    renderMountedParts(player, st, poseStack, null, attParts, vc, packedLight, wantedBone, wantPartName);
                }

                if (profile.renderMode.glowPass()) {
                    VertexConsumer vc = buffer.m_6299_(profile.renderMode.glow(tex));
                    renderMountedParts(player, st, poseStack, null, attParts, vc, 0xF000F0, wantedBone, wantPartName);
                }
            } finally {
                restorePose(snap);
            }
        }
    }


    /**
     * Given a part name, draws just that part with its mount rule when one matches ignoring case.
     * Otherwise it uses an identity rule bound to armOnly with scale 1, though the part lookup
     * itself is exact-case. Without a name it walks the mount rules in profile order, keeping only
     * rules on armOnly when one is given.
     */
    private void renderMountedParts(
            AbstractClientPlayer player,
            RenderState st,
            PoseStack poseStack,
            PlayerModel<AbstractClientPlayer> parentModel,
            Map<String, ModelPart> attParts,
            VertexConsumer vc,
            int light,
            PlayerBone armOnly,
            String onlyPartName
    ) {
        boolean restrictToSinglePart = onlyPartName != null && !onlyPartName.isBlank();
        if (restrictToSinglePart) {
            ModelPart att = attParts.get(onlyPartName);
            if (att == null) return;
            if (isHidden(onlyPartName)) return;

            MountRule rule = findRuleForPart(onlyPartName);
            if (rule == null) {

                rule = new MountRule(onlyPartName, armOnly, 0, 0, 0, 0, 0, 0, 1);
            }
            renderOne(player, st, poseStack, parentModel, vc, light, att, rule, armOnly);
            return;
        }

        for (MountRule rule : profile.mounts) {
            if (rule == null) continue;


            if (armOnly != null && rule.mountTo() != armOnly) continue;

            String partName = rule.modelPartName();
            ModelPart att = attParts.get(partName);
            if (att == null) continue;
            if (isHidden(partName)) continue;
            renderOne(player, st, poseStack, parentModel, vc, light, att, rule, armOnly);
        }
    }

    /**
     * Case-insensitive linear search of the hidden names; null entries are ignored.
     */
    private boolean isHidden(String partName) {
        if (partName == null || hiddenBones.isEmpty()) return false;
        for (String hb : hiddenBones) {
            if (hb != null && hb.equalsIgnoreCase(partName)) return true;
        }
        return false;
    }

    /**
     * Draws one part under a pushed pose stack that is popped in finally, so no transform leaks
     * into the next part. The order is bone transform, pivot to origin, rule offset, then rotX,
     * rotY and rotZ in turn, and finally uniform scale.
     */
    private void renderOne(
            AbstractClientPlayer player,
            RenderState st,
            PoseStack poseStack,
            PlayerModel<AbstractClientPlayer> parentModel,
            VertexConsumer vc,
            int light,
            ModelPart att,
            MountRule rule,
            PlayerBone armOnly
    ) {
        poseStack.m_85836_();
        try {
            // Third person: position/rotate into the mounted bone space.
            if (armOnly == null && rule.mountTo() != null && rule.mountTo() != PlayerBone.DETACHED && parentModel != null) {
                PlayerBoneUtil.apply(poseStack, parentModel, rule.mountTo());
            }

            // Pivot: prefer the captured neutral base over the live pivot, which an animation
            // may have moved.
            float pivotX = att.f_104200_;
            float pivotY = att.f_104201_;
            float pivotZ = att.f_104202_;
            if (st != null && st.neutralBase != null) {
                float[] base = st.neutralBase.get(att);
                if (base != null && base.length >= 6) {
                    pivotX = base[3];
                    pivotY = base[4];
                    pivotZ = base[5];
                }
            }

            // Move so that the part pivot is at origin.
            poseStack.m_85837_(-pivotX / 16.0, -pivotY / 16.0, -pivotZ / 16.0);

            // Apply profile offset+rotation+scale (actor-space tuning)
            poseStack.m_85837_(rule.offX() / 16.0, rule.offY() / 16.0, rule.offZ() / 16.0);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(rule.rotX()));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rule.rotY()));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(rule.rotZ()));
            poseStack.m_85841_(rule.scale(), rule.scale(), rule.scale());

            // Apply per-bone color tint if present (ARGB)
            int argb = -1;
            try {
                ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(player.m_19879_());
                if (v != null) {
                    Map<String, Integer> boneTints = v.boneTintsFor(profile.attachmentId);
                    Integer t = boneTints.get(rule.modelPartName());
                    if (t != null) argb = t;
                }
            } catch (Throwable ignored) {}
            // Example: 0x80FF0000 gives a = 128/255 ≈ 0.502, r = 1, g = 0, b = 0.
            float a = ((argb >>> 24) & 255) / 255f;
            float r = ((argb >>> 16) & 255) / 255f;
            float g = ((argb >>> 8) & 255) / 255f;
            float b = (argb & 255) / 255f;

            // Render the *animated* attachment part.
            // Note: part.render draws children too; our mounts list is expected to stay flat.
            att.m_104306_(poseStack, vc, light, OverlayTexture.f_118083_, r, g, b, a);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * First rule whose part name matches ignoring case; null for a null or blank name or no match.
     */
    private MountRule findRuleForPart(String partName) {
        if (partName == null || partName.isBlank()) return null;
        for (MountRule r : profile.mounts) {
            if (r == null) continue;
            if (partName.equalsIgnoreCase(r.modelPartName())) return r;
        }
        return null;
    }

    /**
     * Looks up the requested animation and falls back to idle. If neither exists, the parts are
     * reset to the neutral base. The blend runs in both branches, using key idle and request 0 in
     * the fallback, so losing an animation still cross-fades.
     */
    private void applyAnimationIfPresent(
            AbstractClientPlayer player,
            RenderState st,
            EntityModel<AbstractClientPlayer> model,
            Map<String, ModelPart> parts,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            float partialTicks
    ) {

        AnimPick pick = pickAnim(player);
        AnimationDefinition def = profile.anims.get(pick.anim);
        if (def == null) {

            def = profile.anims.get("idle");
        }

        if (def == null) {
            // No animation available: ensure we at least reset to neutral to avoid stale pose leaks.
            VanillaAnimationPlayer.resetToCapturedBase(parts, st.neutralBase);
            applyBlend(player, st, parts, partialTicks, "idle", 0L);
            return;
        }

        VanillaAnimationPlayer.apply(parts, st.neutralBase, model, player, def, pick.startTick, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch, partialTicks, true);
        applyBlend(player, st, parts, partialTicks, pick.anim, pick.reqId);
    }

    /**
     * Name, start tick and request id of the animation to play, bundled so pickAnim can return all
     * three together.
     */
    private static final class AnimPick {
        final String anim;
        final int startTick;
        final long reqId;

        AnimPick(String anim, int startTick, long reqId) {
            this.anim = anim;
            this.startTick = startTick;
            this.reqId = reqId;
        }
    }

    /**
     * Asks the cache for the request active at the player's current tick count; a missing or empty
     * name gives idle from tick 0 with request 0.
     */
    private AnimPick pickAnim(AbstractClientPlayer player) {

        ClientAttachmentAnimCache.Entry req = ClientAttachmentAnimCache.getActive(player.m_20148_(), profile.attachmentId, player.f_19797_);
        if (req != null && req.anim != null && !req.anim.isEmpty()) {
            return new AnimPick(req.anim, req.startTick, req.reqId);
        }
        return new AnimPick("idle", 0, 0L);
    }

    /**
     * Cross-fades from last frame's pose to the pose the animation just set. The first call only
     * records the pose, and a spent countdown just records the pose unchanged. While counting,
     * each value becomes last + (target - last) * progress. The result is then stored as the new
     * lastPose, so each frame eases from the previous blended frame, not from the pose at the
     * switch.
     */
    private void applyBlend(AbstractClientPlayer player, RenderState st, Map<String, ModelPart> parts, float partialTicks, String animNow, long reqNow) {
        boolean changed = !animNow.equals(st.lastAnimKey) || reqNow != st.lastAnimReq;
        if (changed) {
            st.blendTicksLeft = BLEND_TICKS;
            st.lastBlendTick = player.f_19797_;
            st.lastAnimKey = animNow;
            st.lastAnimReq = reqNow;
        }

        if (st.lastPose.isEmpty()) {
            for (ModelPart p : parts.values()) {
                if (p == null) continue;
                st.lastPose.put(p, new float[]{p.f_104203_, p.f_104204_, p.f_104205_, p.f_104200_, p.f_104201_, p.f_104202_});
            }
            return;
        }


        if (st.blendTicksLeft <= 0) {
            for (ModelPart p : parts.values()) {
                if (p == null) continue;
                float[] lp = st.lastPose.get(p);
                if (lp == null) {
                    st.lastPose.put(p, new float[]{p.f_104203_, p.f_104204_, p.f_104205_, p.f_104200_, p.f_104201_, p.f_104202_});
                    continue;
                }
                lp[0] = p.f_104203_; lp[1] = p.f_104204_; lp[2] = p.f_104205_;
                lp[3] = p.f_104200_; lp[4] = p.f_104201_; lp[5] = p.f_104202_;
            }
            return;
        }

        // Example: 3 ticks left and partialTicks 0.5 give 1 - 2.5/3 ≈ 0.167; 1 left gives ≈ 0.833.
        // The clamp keeps progress within 0..1 for out-of-range inputs.
        float progress = 1f - ((st.blendTicksLeft - partialTicks) / (float) BLEND_TICKS);
        if (progress < 0f) progress = 0f;
        if (progress > 1f) progress = 1f;

        for (ModelPart p : parts.values()) {
            if (p == null) continue;
            float[] lp = st.lastPose.get(p);
            if (lp == null) {
                st.lastPose.put(p, new float[]{p.f_104203_, p.f_104204_, p.f_104205_, p.f_104200_, p.f_104201_, p.f_104202_});
                continue;
            }
            final float txr = p.f_104203_;
            final float tyr = p.f_104204_;
            final float tzr = p.f_104205_;
            final float tx = p.f_104200_;
            final float ty = p.f_104201_;
            final float tz = p.f_104202_;


            p.f_104203_ = lp[0] + (txr - lp[0]) * progress;
            p.f_104204_ = lp[1] + (tyr - lp[1]) * progress;
            p.f_104205_ = lp[2] + (tzr - lp[2]) * progress;
            p.f_104200_ = lp[3] + (tx - lp[3]) * progress;
            p.f_104201_ = lp[4] + (ty - lp[4]) * progress;
            p.f_104202_ = lp[5] + (tz - lp[5]) * progress;
        }


        // Decrements at most once per player tick, however many frames render in it, so the fade
        // ends BLEND_TICKS ticks after a change.
        if (player.f_19797_ != st.lastBlendTick) {
            st.lastBlendTick = player.f_19797_;
            st.blendTicksLeft--;
        }


        // Stores the blended pose so the next frame lerps from it.
        for (ModelPart p : parts.values()) {
            if (p == null) continue;
            float[] lp = st.lastPose.get(p);
            if (lp == null) {
                st.lastPose.put(p, new float[]{p.f_104203_, p.f_104204_, p.f_104205_, p.f_104200_, p.f_104201_, p.f_104202_});
                continue;
            }
            lp[0] = p.f_104203_; lp[1] = p.f_104204_; lp[2] = p.f_104205_;
            lp[3] = p.f_104200_; lp[4] = p.f_104201_; lp[5] = p.f_104202_;
        }
    }

    /**
     * Looks up the player's visuals by entity id and the attachment by its normalized id. A null
     * at any step means no texture, and callers then draw nothing.
     */
    private static ResourceLocation resolveAttachmentTexture(AbstractClientPlayer player, String attachId) {
        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(player.m_19879_());
        if (v == null || v.attachments == null) return null;
        String key = ClientPlayerVisualsCache.normId(attachId);
        ClientPlayerVisualsCache.Attachment a = v.attachments.get(key);
        return a == null ? null : a.texture;
    }
}
