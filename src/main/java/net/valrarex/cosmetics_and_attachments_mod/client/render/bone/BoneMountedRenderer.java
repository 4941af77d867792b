/*
 * Draws an attachment as an Entity obtained from BoneMountedDummyManager.getOrCreate for a player
 * and profile. It can be mounted on a bone of the player model, isolated on the arm in first
 * person, or detached at a relative world offset. The three render methods share one path: fetch
 * the entity, record the owner and the hidden-bone and only-bone settings in its persistent data,
 * then once per player tick clear its equipment, tick it with motion frozen or copied, advance any
 * pending animation, and apply the animation from ClientAttachmentAnimCache or the profile
 * default. Finally they transform the pose stack and call the entity's renderer. All state kept
 * between frames lives in persistent-data keys, so simulation runs once per tick while drawing
 * runs every frame. Entities detected as GeckoLib play requested animations at once; others switch
 * to "empty" and play the real name one tick later.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientAttachmentAnimCache;

/**
 * Has only static members and a private constructor; every per-entity value is kept in the
 * entity's persistent data rather than in fields here.
 */
public final class BoneMountedRenderer {

    /* =========================
     * DUMMY NBT KEYS
     * ========================= */

    private static final String NBT_LAST_TICK      = "caam_mount_last_tick";
    /**
     * Name last played, compared by applyAnimSmart so that an unchanged name is not replayed every
     * tick; the vanilla restart path sets it to "empty".
     */
    private static final String NBT_CUR_ANIM       = "caam_mount_cur_anim";
    /**
     * Animation name waiting for processPending; it is cleared at the moment it is played.
     */
    private static final String NBT_PEND_ANIM      = "caam_mount_pend_anim";
    /**
     * Ticks left before the pending name plays; applyAnimSmart writes 1, and the vanilla path
     * ignores new calls while it is above 0.
     */
    private static final String NBT_PEND_TICK      = "caam_mount_pend_tick";
    /**
     * Last network request id handled; a nonzero reqId different from this forces a restart even
     * when the animation name is unchanged.
     */
    private static final String NBT_LAST_REQ       = "caam_mount_last_req";

    // Hidden bones CSV stored on the dummy
    private static final String NBT_HIDDEN_BONES   = "caam_hidden_bones_csv";

    // Store "only bone" name on the dummy (used for first-person isolation fallback)
    private static final String NBT_ONLY_BONE      = "caam_only_bone";
    /**
     * Owner string compared by ensureDummyOwner; when it changes, all animation keys are reset.
     */
    private static final String NBT_OWNER_UUID     = "caam_owner_uuid";

    /**
     * Threshold for the local player's m_267711_(partialTick) value in isOwnerWalkingForDummy;
     * since the test is strictly greater, 0.02 or less counts as not walking.
     */
    private static final float WALK_SPEED_EPS = 0.02F;
    /**
     * Squared value, so it equals a horizontal step of 0.01 blocks. Example: dx=0.006 and dz=0.008
     * give exactly 1.0E-4, which is not greater, so the owner counts as still.
     */
    private static final double OWNER_MOVE_EPS_SQ = 1.0E-4D;

    private BoneMountedRenderer() {}

    /**
     * Returns true only when owner.m_20148_() as a string differs from the stored owner string. In
     * that case it stores the new string and clears the animation state, so an entity that passes
     * to another player starts from "empty" instead of continuing the earlier animation. A failed
     * read leaves prev as "", which also counts as a change. Callers ignore the return value.
     */
    private static boolean ensureDummyOwner(Entity dummy, Player owner) {
        if (dummy == null || owner == null) return false;
        String now = owner.m_20148_().toString();
        String prev = "";
        try { prev = dummy.getPersistentData().m_128461_(NBT_OWNER_UUID); } catch (Throwable ignored) {}
        if (!now.equals(prev)) {
            dummy.getPersistentData().m_128359_(NBT_OWNER_UUID, now);
            resetDummyAnimState(dummy);
            return true;
        }
        return false;
    }

    /**
     * Blanks the current and pending names, zeroes the countdown and the last request id, then
     * plays "empty" with restart. Because the current name is then "", the next applyAnimSmart
     * call sees any name as changed and plays it. The key writes and the play are in separate try
     * blocks, so a failed write still lets the play run.
     */
    private static void resetDummyAnimState(Entity dummy) {
        if (dummy == null) return;
        try {
            dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, "");
            dummy.getPersistentData().m_128359_(NBT_PEND_ANIM, "");
            dummy.getPersistentData().m_128405_(NBT_PEND_TICK, 0);
            dummy.getPersistentData().m_128356_(NBT_LAST_REQ, 0L);
        } catch (Throwable ignored) {}
        try {
            if (isGeckoEntity(dummy)) playNowGecko(dummy, "empty", true);
            else playNowVanilla(dummy, "empty", true);
        } catch (Throwable ignored) {}
    }


    /**
     * Zeroes walk state by several routes, each in its own try so one failure does not stop the
     * rest: the m_267566_ call on f_267362_, the two float fields, then reflective lookups of
     * animationSpeed and animationSpeedOld declared directly on LivingEntity. These are written
     * only when they exist and are float; missing fields are skipped silently.
     */
    private static void hardFreezeWalk(LivingEntity le) {
        if (le == null) return;
        try { le.f_267362_.m_267566_(0.0F, 0.0F); } catch (Throwable ignored) {}
        try { le.f_19787_ = 0.0F; } catch (Throwable ignored) {}
        try { le.f_19867_ = 0.0F; } catch (Throwable ignored) {}
        try {
            var f1 = LivingEntity.class.getDeclaredField("animationSpeed");
            f1.setAccessible(true);
            if (f1.getType() == float.class) {
                f1.setFloat(le, 0.0F);
            }
        } catch (Throwable ignored) {}
        try {
            var f2 = LivingEntity.class.getDeclaredField("animationSpeedOld");
            f2.setAccessible(true);
            if (f2.getType() == float.class) {
                f2.setFloat(le, 0.0F);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Compares m_19879_ ids with the client's f_91074_ rather than comparing references; a missing
     * client or any exception gives false.
     */
    private static boolean isLocalClientPlayer(Player p) {
        if (p == null) return false;
        try {
            var mc = Minecraft.m_91087_();
            return mc != null && mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.m_19879_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tests first the change from the previous-tick fields f_19854_/f_19856_ to the current
     * position, which works for any player. Only for the local player does it fall back to the X/Z
     * part of m_20184_, against the same threshold. Vertical movement is ignored in both tests.
     */
    private static boolean hasOwnerHorizontalMotion(Player p) {
        if (p == null) return false;
        double dx = p.m_20185_() - p.f_19854_;
        double dz = p.m_20189_() - p.f_19856_;
        double posSq = dx * dx + dz * dz;
        if (posSq > OWNER_MOVE_EPS_SQ) return true;
        // Other players skip the velocity test, so for them only a change in position counts as
        // movement.
        if (!isLocalClientPlayer(p)) return false;
        try {
            net.minecraft.world.phys.Vec3 v = p.m_20184_();
            double velSq = (v.f_82479_ * v.f_82479_) + (v.f_82481_ * v.f_82481_);
            return velSq > OWNER_MOVE_EPS_SQ;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Decides whether renderMounted and renderDetachedWorld copy the owner's motion or freeze the
     * entity. Remote players are judged only by position change. The local player can also pass on
     * velocity or on a walk value above WALK_SPEED_EPS; an exception in that last read falls
     * through to false.
     */
    private static boolean isOwnerWalkingForDummy(Player p, float partialTick) {
        if (p == null) return false;

        // 1) Movement fallback mais robusto: posição relativa, com fallback por velocidade para player local
        if (hasOwnerHorizontalMotion(p)) return true;

        // 2) Fallback local-only extra: usa walkAnimation (animação de andar real do player local)
        if (isLocalClientPlayer(p)) {
            try {
                return p.f_267362_.m_267711_(partialTick) > WALK_SPEED_EPS;
            } catch (Throwable ignored) {}
        }

        return false;
    }

    /**
     * Copies the owner's m_20184_ vector and three flag values, then sets a LivingEntity's pose to
     * CROUCHING or STANDING from owner.m_6047_(). Each copy has its own try, so one failing setter
     * does not skip the others. Position is set by the callers, not here.
     */
    private static void copyOwnerMotionToDummy(Entity dummy, Player owner) {
        if (dummy == null || owner == null) return;
        try { dummy.m_20256_(owner.m_20184_()); } catch (Throwable ignored) {}
        try { dummy.m_6853_(owner.m_20096_()); } catch (Throwable ignored) {}
        try { dummy.m_6858_(owner.m_20142_()); } catch (Throwable ignored) {}
        try { dummy.m_20282_(owner.m_6069_()); } catch (Throwable ignored) {}
        if (dummy instanceof LivingEntity le) {
            try { le.m_20124_(owner.m_6047_() ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING); } catch (Throwable ignored) {}
        }
    }

    /**
     * Zeroes motion, writes fixed flag values, and makes the previous-position fields equal the
     * current position, so interpolating between them always gives the current position. With a
     * null owner the pose is left as it is, but walk state is still zeroed.
     */
    private static void freezeDummyMotion(Entity dummy, Player owner) {
        if (dummy == null) return;

        try { dummy.m_20334_(0.0D, 0.0D, 0.0D); } catch (Throwable ignored) {}
        try { dummy.m_6853_(true); } catch (Throwable ignored) {}
        try { dummy.m_6858_(false); } catch (Throwable ignored) {}
        try { dummy.m_20282_(false); } catch (Throwable ignored) {}

        // Evita deslocamentos acumulados por interpolação temporal do entity.
        dummy.f_19854_ = dummy.m_20185_();
        dummy.f_19855_ = dummy.m_20186_();
        dummy.f_19856_ = dummy.m_20189_();

        if (dummy instanceof LivingEntity le) {
            if (owner != null) {
                try { le.m_20124_(owner.m_6047_() ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING); } catch (Throwable ignored) {}
            }
            hardFreezeWalk(le);
        }
    }

    /**
     * Renderiza o acessório "grudado" no player quando o corpo está dentro dos olhos (first-person).
     *
     * @param buffers MultiBufferSource atual do EVENT (ok)
     * @param hiddenBones lista de bones do Blockbench que devem sumir (ex.: ["right_arm"])
     * @param onlyBoneName se não for null, mostra apenas este bone do Blockbench (first-person)
     * @param alreadyAtHandSpace true quando o PoseStack já está no espaço da mão/braço.
     *        Nesse caso só um microajuste é aplicado.
     */
    public static void renderMountedFirstPersonArmAtVanillaHand(
            Player player,
            BoneMountedProfile profile,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            float partialTick,
            List<String> hiddenBones,
            String onlyBoneName,
            boolean alreadyAtHandSpace
    ) {
        // Buffers may be null on this path, unlike in renderDetachedWorld, which returns early
        // without them.
        if (player == null || profile == null || poseStack == null) return;

        Minecraft mc = Minecraft.m_91087_();
        Level level = player.m_9236_();
        if (mc == null || level == null || !level.m_5776_()) return;

        // The entity comes from BoneMountedDummyManager for this player and profile, and its
        // persistent data carries everything this class keeps between frames.
        Entity dummy = BoneMountedDummyManager.getOrCreate(player, profile, level);
        if (dummy == null) return;
        ensureDummyOwner(dummy, player);

        // Copies the tick count, then sets both the previous and current position to the player's
        // current position. With equal values, frame interpolation cannot shift the entity between
        // frames.
        dummy.f_19797_ = player.f_19797_;
        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();
        dummy.f_19854_ = px; dummy.f_19855_ = py; dummy.f_19856_ = pz;
        dummy.m_6034_(px, py, pz);
        // Congela o movimento do dummy e copia a pose do owner.
        freezeDummyMotion(dummy, player);

        // Hidden bones (lista vinda do RenderPlayerEvent / itens)
        List<String> hb = (hiddenBones == null) ? java.util.Collections.emptyList() : hiddenBones;
        // The list is saved as CSV on the entity and pushed to the renderer further down; an empty
        // list writes "", which clears any earlier value.
        storeHiddenBonesOnDummy(dummy, hb);

        // Bone isolado a renderizar em 1ª pessoa
        String only = (onlyBoneName == null) ? "" : onlyBoneName.trim();
        // Always written, so an empty value clears an isolation left by an earlier call; the other
        // two render paths write "" every frame.
        dummy.getPersistentData().m_128359_(NBT_ONLY_BONE, only);

        // Tick update (como no renderMounted)
        int lastTick = dummy.getPersistentData().m_128451_(NBT_LAST_TICK);
        // Tick gate: the block runs once per change in the player's tick count. Unlike
        // renderMounted, motion is frozen on both sides of m_8119_() whether or not the owner
        // moves, so the tick can advance animation but cannot move the entity.
        if (lastTick != player.f_19797_) {
            dummy.getPersistentData().m_128405_(NBT_LAST_TICK, player.f_19797_);
            clearDummyEquipment(dummy, player);
            freezeDummyMotion(dummy, player);
            // Exceptions from the entity's own tick are swallowed, so freezing, pending playback
            // and animation selection still run.
            try {
                dummy.m_8119_();
            } catch (Throwable ignored) {}
            freezeDummyMotion(dummy, player);
            // processPending runs before applyAnimSmart, so a name scheduled on the previous tick
            // plays first, and applyAnimSmart then finds it already current.
            processPending(dummy);

            // Prioridade: attachment anim (cache) > default anim do profile (só Vanilla)
            ClientAttachmentAnimCache.Entry entry =
                    ClientAttachmentAnimCache.getActive(player.m_20148_(), profile.attachmentId, player.f_19797_);

            // A cache entry with a nonempty name takes priority. The profile default is used only
            // for entities not detected as GeckoLib, so a Gecko entity without an active entry
            // keeps what it last played.
            if (entry != null && entry.anim != null && !entry.anim.isEmpty()) {
                applyAnimSmart(dummy, entry.anim, entry.restart, entry.reqId);
            } else if (!isGeckoEntity(dummy) && profile.anim != null && !profile.anim.isEmpty()) {
                applyAnimSmart(dummy, profile.anim, false, 0L);
            }
        }

        // The renderer is looked up every frame; if there is none, nothing is drawn, although the
        // tick work above has already run.
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) mc.m_91290_().m_114382_(dummy);
        if (renderer == null) return;

        // Injeta configs "isolar braço" e hidden bones no renderer genérico
        pushHiddenBonesCompat(dummy, renderer, hb);
        // Only this first-person path pushes the only-bone value to the renderer; the other paths
        // write "" into the key but do not push it.
        pushOnlyBoneCompat(dummy, renderer, only);
        // --- FIRST-PERSON GECKO POP FIX (animação) ---
        var entry =
             ClientAttachmentAnimCache.getActive(player.m_20148_(), profile.attachmentId, player.f_19797_);
        // Blank names and "empty" in any letter case count as not playing here, whereas the
        // selection above rejects only empty strings.
        final boolean playingAnim = entry != null
                 && entry.anim != null
                 && !entry.anim.trim().isEmpty()
                 && !"empty".equalsIgnoreCase(entry.anim.trim());

        // Rampa de 1 tick para ligar e desligar.
         final float EASE_IN_TICKS = 1.0f;
         // With both ramps at 1 tick, step is 1/max(1,1)=1, so the stored weight jumps between 0
         // and 1 in a single tick. The smooth change comes only from the partial-tick
         // interpolation below.
         final float EASE_OUT_TICKS = 1.0f;

         // Blend keys: the weight at the previous tick, the weight at the current tick, and the
         // player tick of the last update.
         final String NBT_FP_W_PREV = "caam_fp_w_prev";
         final String NBT_FP_W_CUR  = "caam_fp_w_cur";
         final String NBT_FP_W_TICK = "caam_fp_w_tick";

         // Atualiza peso 1x por tick do player (não por partialTick)
         int nowTick = player.f_19797_;
         int lastBlendTick = 0;
         try { lastBlendTick = dummy.getPersistentData().m_128451_(NBT_FP_W_TICK); } catch (Throwable ignored) {}

         float wPrev = 0.0f;
         float wCur  = 0.0f;
         try { wPrev = dummy.getPersistentData().m_128457_(NBT_FP_W_PREV); } catch (Throwable ignored) {}
         try { wCur  = dummy.getPersistentData().m_128457_(NBT_FP_W_CUR);  } catch (Throwable ignored) {}

         // Runs once per player tick: the old current weight becomes the previous one, and the
         // current weight moves one step toward 1 while playing or toward 0 otherwise. Example: an
         // animation starts at tick 100 with both weights 0, giving wPrev=0 and wCur=1; at tick
         // 101 both are 1.
         if (lastBlendTick != nowTick) {
             dummy.getPersistentData().m_128405_(NBT_FP_W_TICK, nowTick);

             // shift
             wPrev = wCur;

             float target = playingAnim ? 1.0f : 0.0f;
             float step;
             if (playingAnim) step = 1.0f / Math.max(1.0f, EASE_IN_TICKS);
             else step = 1.0f / Math.max(1.0f, EASE_OUT_TICKS);

             if (wCur < target) wCur = Math.min(target, wCur + step);
             else if (wCur > target) wCur = Math.max(target, wCur - step);

             try { dummy.getPersistentData().m_128350_(NBT_FP_W_PREV, wPrev); } catch (Throwable ignored) {}
             try { dummy.getPersistentData().m_128350_(NBT_FP_W_CUR, wCur); } catch (Throwable ignored) {}
         }

         // Interpola entre ticks usando partialTick da câmera
         float alpha = net.minecraft.util.Mth.m_14036_(partialTick, 0.0f, 1.0f);
         // Example at tick 100 with partialTick 0.5: w lies halfway between 0 and 1, so 0.5, and
         // smoothstep gives 0.25*(3-1)=0.5. At partialTick 0.25, w=0.25 and
         // eased=0.0625*2.5=0.15625, so the offset starts slowly.
         float w = net.minecraft.util.Mth.m_14179_(alpha, wPrev, wCur);
         w = net.minecraft.util.Mth.m_14036_(w, 0.0f, 1.0f);
         float eased = w * w * (3.0f - 2.0f * w); // smoothstep

        // This push is matched by the pop in finally, so the caller's pose stack returns to its
        // prior state even if the renderer throws.
        poseStack.m_85836_();
        try {
            // The arm side comes from the only-bone name when it contains "left" or "right", and
            // otherwise from the player. handSign mirrors the X offset, yaw and roll for the left
            // arm.
            boolean rightHand = firstPersonIsRightArm(only, player);
            float handSign = rightHand ? 1.0f : -1.0f;

            // Gecko usa uma âncora de mão/braço de 1ª pessoa muito diferente do layer vanilla.
            // Primeiro alinhamos o model-space do dummy ao espaço do braço vanilla,
            // depois aplicamos o offset/rot/scale do Blockbench em cima disso.
            applyFirstPersonGeckoArmPose(poseStack, handSign, alreadyAtHandSpace, eased);

            // The profile offset, the rotations about X, Y and Z in that order, and then the
            // uniform scale are applied after the arm pose, so they act in the converted model
            // space rather than player space.
            poseStack.m_252880_(profile.offX, profile.offY, profile.offZ);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(profile.rotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(profile.rotY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(profile.rotZ));
            poseStack.m_85841_(profile.scale, profile.scale, profile.scale);
            // Entity rotations are zeroed just before drawing, and the renderer gets yaw 0, so the
            // pose stack alone sets the orientation.
            syncMountedDummyLocalRotations(dummy);

            renderer.m_7392_(dummy, 0.0f, partialTick, poseStack, buffers, light);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Renderiza o acessório anexado a um bone do player */
    public static void renderMounted(
            Player player,
            BoneMountedProfile profile,
            PlayerModel<AbstractClientPlayer> parentModel,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            float partialTick,
            List<String> hiddenBones
    ) {
        // Only player and profile are checked up front; a DETACHED profile returns just below,
        // because renderDetachedWorld draws it.
        if (player == null || profile == null) return;

        if (profile.bone == PlayerBone.DETACHED) {
            // DETACHED é renderizado por renderDetachedWorld.
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Level level = player.m_9236_();
        if (mc == null || level == null || !level.m_5776_()) return;

        Entity dummy = BoneMountedDummyManager.getOrCreate(player, profile, level);
        if (dummy == null) return;
        ensureDummyOwner(dummy, player);
        // Only this path registers the entity in BoneMountedRegistry, keyed by the player's
        // m_19879_() value, its m_20148_() value and the attachment id, and it does so every
        // frame.
        BoneMountedRegistry.setMountedEntity(player.m_19879_(), player.m_20148_(), profile.attachmentId, dummy);

        // Sync básico (transform/pose)
        dummy.f_19797_ = player.f_19797_;
        // Unlike first person, the previous position comes from the player's own previous fields,
        // so the entity's frame interpolation follows the player's.
        dummy.f_19854_ = player.f_19854_; dummy.f_19855_ = player.f_19855_; dummy.f_19856_ = player.f_19856_;
        dummy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());

        // Hidden bones: salva no dummy e também tenta empurrar direto no renderer
        List<String> hb = (hiddenBones == null) ? java.util.Collections.emptyList() : hiddenBones;
        storeHiddenBonesOnDummy(dummy, hb);
        // Clears any only-bone value stored by a first-person frame, so that isolation does not
        // carry over into the bone-mounted view.
        dummy.getPersistentData().m_128359_(NBT_ONLY_BONE, "");

        // Tick update (equip sync + animação)
        int lastTick = dummy.getPersistentData().m_128451_(NBT_LAST_TICK);
        if (lastTick != player.f_19797_) {
            dummy.getPersistentData().m_128405_(NBT_LAST_TICK, player.f_19797_);
            clearDummyEquipment(dummy, player);
            // ownerMoving is measured once before the tick: a moving owner's motion and flags are
            // copied so the entity ticks with them, and a still owner has the entity frozen.
            boolean ownerMoving = isOwnerWalkingForDummy(player, partialTick);
            if (ownerMoving) {
                copyOwnerMotionToDummy(dummy, player);
            } else {
                freezeDummyMotion(dummy, player);
            }
            try {
                dummy.m_8119_();
            } catch (Throwable ignored) {}
            // After the tick, a still owner freezes the entity again to undo anything the tick
            // changed. A moving owner is tested a second time, and if that test fails only the
            // walk values are zeroed.
            if (!ownerMoving) {
                freezeDummyMotion(dummy, player);
            } else if (dummy instanceof LivingEntity lePost && !isOwnerWalkingForDummy(player, partialTick)) {
                hardFreezeWalk(lePost);
            }

            processPending(dummy);

            ClientAttachmentAnimCache.Entry entry =
                    ClientAttachmentAnimCache.getActive(player.m_20148_(), profile.attachmentId, player.f_19797_);

            if (entry != null && entry.anim != null && !entry.anim.isEmpty()) {
                applyAnimSmart(dummy, entry.anim, entry.restart, entry.reqId);
            } else if (!isGeckoEntity(dummy) && profile.anim != null && !profile.anim.isEmpty()) {
                applyAnimSmart(dummy, profile.anim, false, 0L);
            }
        }

        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) mc.m_91290_().m_114382_(dummy);
        if (renderer == null) return;

        pushHiddenBonesCompat(dummy, renderer, hb);

        poseStack.m_85836_();
        try {
            // Parenting real no bone + align STAND
            PlayerBoneUtil.apply(poseStack, parentModel, profile.bone);

            if (isGeckoEntity(dummy)) {
                applyMountedGeckoEntitySpaceFix(poseStack);
            }

            // Ajuste extra
            poseStack.m_252880_(profile.offX, profile.offY, profile.offZ);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(profile.rotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(profile.rotY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(profile.rotZ));
            poseStack.m_85841_(profile.scale, profile.scale, profile.scale);
            syncMountedDummyLocalRotations(dummy);

            renderer.m_7392_(dummy, 0.0f, partialTick, poseStack, buffers, light);
        } finally {
            poseStack.m_85849_();
        }
    }

    /*
     * Converte o espaço de render do player para o espaço de modelo Gecko:
     * espelha X e Y e gira 180° em Y.
     */
    private static void applyMountedGeckoEntitySpaceFix(PoseStack poseStack) {
        if (poseStack == null) return;
        // A scale of (-1,-1,1) followed by a 180° turn on Y, which negates X and Z, gives a net
        // diag(1,-1,-1). That equals a 180° turn about X, so the model reaches the renderer
        // without a handedness flip.
        poseStack.m_85841_(-1.0f, -1.0f, 1.0f);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
    }

    /**
     * Substring test on the lower-cased name, with "left" checked first, so a name containing both
     * words gives false. With no hint it compares the player's m_5737_() with HumanoidArm.RIGHT; a
     * null player or any exception gives true.
     */
    private static boolean firstPersonIsRightArm(String onlyBoneName, Player player) {
        try {
            String low = onlyBoneName == null ? "" : onlyBoneName.toLowerCase(java.util.Locale.ROOT);
            if (low.contains("left")) return false;
            if (low.contains("right")) return true;
            if (player == null) return true;
            return player.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Translates by a base offset plus an animation offset scaled by eased, applies the space
     * conversion, then rotates about X, Y and Z. The translation comes before the conversion, so
     * it acts in the incoming space, and the rotations act in the converted space. Example with
     * eased=1, not at hand space, right arm: translate (0.142, 0.109, -0.24), pitch 21°, yaw -21°,
     * roll 11°. The left arm gets X -0.142, yaw 21° and roll -11°.
     */
    private static void applyFirstPersonGeckoArmPose(PoseStack poseStack, float handSign, boolean alreadyAtHandSpace, float eased) {
        if (poseStack == null) return;
        // A zero sign would wipe out the X offset, yaw and roll, so it is treated as the right
        // side.
        if (handSign == 0f) handSign = 1f;

        double baseX;
        double baseY;
        double baseZ;
        float basePitch;
        float baseYaw;
        float baseRoll;

        if (alreadyAtHandSpace) {
            // Microajuste conservador quando o renderer vanilla já entregou o espaço da mão.
            baseX = 0.115D;
            baseY = 0.118D;
            baseZ = -0.28D;
            basePitch = 4.0F;
            baseYaw = -6.0F;
            baseRoll = 2.0F;
        } else {
            // Fallback aproximado da âncora de 1ª pessoa para animações Gecko de arma/item.
            baseX = 0.13D;
            baseY = 0.115D;
            baseZ = -0.22D;
            basePitch = 12.0F;
            baseYaw = -18.0F;
            baseRoll = 6.0F;
        }

        double animX = 0.012D * eased;
        double animY = -0.006D * eased;
        double animZ = -0.020D * eased;

        poseStack.m_85837_((baseX + animX) * handSign, baseY + animY, baseZ + animZ);
        applyMountedGeckoEntitySpaceFix(poseStack);

        float pitch = basePitch + (9.0F * eased);
        float yaw = (baseYaw - (3.0F * eased)) * handSign;
        float roll = (baseRoll + (5.0F * eased)) * handSign;

        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(roll));
    }

    /**
     * Sets the listed entity fields and the values behind m_146922_ and m_146926_ to 0 before
     * every draw, so the entity's own orientation inputs are neutral and only the pose stack
     * orients it.
     */
    private static void syncMountedDummyLocalRotations(Entity dummy) {
        if (dummy == null) return;

        dummy.f_19859_ = 0.0f;
        dummy.m_146922_(0.0f);
        dummy.f_19860_ = 0.0f;
        dummy.m_146926_(0.0f);

        if (dummy instanceof LivingEntity le) {
            le.f_20886_ = 0.0f;
            le.f_20885_ = 0.0f;
            le.f_20884_ = 0.0f;
            le.f_20883_ = 0.0f;
            le.f_19860_ = 0.0f;
            le.m_146926_(0.0f);
        }
    }

    /** Renderiza acessório DETACHED no mundo (relX/relY/relZ = posição relativa) */
    public static void renderDetachedWorld(
            Player player,
            BoneMountedProfile profile,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            float partialTick,
            List<String> hiddenBones,
            double relX,
            double relY,
            double relZ
    ) {
        // Also requires buffers, and the next check requires a DETACHED bone, so bone-mounted
        // profiles return without drawing.
        if (player == null || profile == null || poseStack == null || buffers == null) return;
        if (profile.bone != PlayerBone.DETACHED) return;

        Minecraft mc = Minecraft.m_91087_();
        // Checks the client's f_91073_ rather than the side of the player's level, unlike the two
        // other render paths.
        if (mc == null || mc.f_91073_ == null) return;

        Entity dummy = BoneMountedDummyManager.getOrCreate(player, profile, player.m_9236_());
        if (dummy == null) return;
        ensureDummyOwner(dummy, player);

        List<String> hb = (hiddenBones == null) ? java.util.Collections.emptyList() : hiddenBones;
        storeHiddenBonesOnDummy(dummy, hb);
        dummy.getPersistentData().m_128359_(NBT_ONLY_BONE, "");

        final int currentTick = player.f_19797_;
        // Computed once, so the gate decision and the tick value written below use the same
        // currentTick.
        final boolean shouldSyncThisTick = dummy.getPersistentData().m_128451_(NBT_LAST_TICK) != currentTick;

        if (shouldSyncThisTick) {
            // DETACHED precisa estar no mesmo world-space do player.
            dummy.getPersistentData().m_128405_(NBT_LAST_TICK, currentTick);
            // prepareDetachedDummy runs first, so the entity is positioned and given the owner's
            // motion before the movement test. A still owner then has that motion frozen on both
            // sides of the tick; a moving owner keeps it, with no walk check after the tick.
            prepareDetachedDummy(dummy, player);
            clearDummyEquipment(dummy, player);
            boolean ownerMoving = isOwnerWalkingForDummy(player, partialTick);
            if (!ownerMoving) {
                freezeDummyMotion(dummy, player);
            }

            try {
                dummy.m_8119_();
            } catch (Throwable ignored) {}

            if (!ownerMoving) {
                freezeDummyMotion(dummy, player);
            }
            processPending(dummy);

            ClientAttachmentAnimCache.Entry entry = ClientAttachmentAnimCache.getActive(
                    player.m_20148_(),
                    profile.attachmentId,
                    currentTick
            );
            if (entry != null && entry.anim != null && !entry.anim.isEmpty()) {
                applyAnimSmart(dummy, entry.anim, entry.restart, entry.reqId);
            } else if (!isGeckoEntity(dummy) && profile.anim != null && !profile.anim.isEmpty()) {
                applyAnimSmart(dummy, profile.anim, false, 0L);
            }
        }

        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>) mc.m_91290_().m_114382_(dummy);
        if (renderer == null) return;

        pushHiddenBonesCompat(dummy, renderer, hb);

        // Scale relative to 1.8, which this code treats as scale 1. Example: a standing height of
        // 0.9 gives 0.5, so profile.scale 2 draws at 1. A result of 0.01 or less falls back to 1.
        float standH = player.m_6972_(net.minecraft.world.entity.Pose.STANDING).f_20378_;
        float playerScale = standH / 1.8f;
        if (playerScale <= 0.01f) playerScale = 1.0f;

        poseStack.m_85836_();
        try {
            // relX, relY and relZ move the stack first, in the caller's space; the profile offset
            // and rotations follow, then the combined scale.
            poseStack.m_85837_(relX, relY, relZ);
            poseStack.m_252880_(profile.offX, profile.offY, profile.offZ);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(profile.rotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(profile.rotY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(profile.rotZ));

            float s = profile.scale * playerScale;
            poseStack.m_85841_(s, s, s);

            // Yaw is set just before drawing, so it uses this frame's partialTick rather than the
            // tick-time values written by prepareDetachedDummy.
            syncDetachedDummyYawForRender(dummy, player, partialTick);
            renderer.m_7392_(dummy, 0.0f, partialTick, poseStack, buffers, light);
        } finally {
            poseStack.m_85849_();
        }
    }

    /*
     * Mantem a simulacao do dummy estavel entre frames, com o mesmo world-space do player.
     */
    public static void prepareDetachedDummy(Entity dummy, Player player) {
        // Copies the tick count, the previous and current position and the motion from the player,
        // zeroes f_19860_ and the m_146926_ value, and copies the player's f_20884_/f_20883_ pair
        // into the entity's matching previous/current fields. A LivingEntity is then set to
        // STANDING, which overrides the crouch pose that copyOwnerMotionToDummy may have just set.
        if (dummy == null || player == null) return;

        dummy.f_19797_ = player.f_19797_;
        dummy.f_19854_ = player.f_19854_;
        dummy.f_19855_ = player.f_19855_;
        dummy.f_19856_ = player.f_19856_;
        dummy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        copyOwnerMotionToDummy(dummy, player);

        dummy.f_19860_ = 0.0f;
        dummy.m_146926_(0.0f);

        float prevYaw = player.f_20884_;
        float curYaw = player.f_20883_;
        dummy.f_19859_ = prevYaw;
        dummy.m_146922_(curYaw);

        if (dummy instanceof LivingEntity le) {
            le.f_20884_ = prevYaw;
            le.f_20883_ = curYaw;
            le.f_20886_ = prevYaw;
            le.f_20885_ = curYaw;
            try { le.m_20124_(net.minecraft.world.entity.Pose.STANDING); } catch (Throwable ignored) {}
        }
    }

    /**
     * Interpolates the owner's f_20884_ toward f_20883_ by partialTick through m_14189_ and writes
     * that single value into each previous and current field. Any interpolation the renderer does
     * then yields the same value, whatever partial tick it uses.
     */
    private static void syncDetachedDummyYawForRender(Entity dummy, Player owner, float partialTick) {
        if (dummy == null || owner == null) return;

        float yaw = net.minecraft.util.Mth.m_14189_(partialTick, owner.f_20884_, owner.f_20883_);
        dummy.f_19859_ = yaw;
        dummy.m_146922_(yaw);
        dummy.f_19860_ = 0.0f;
        dummy.m_146926_(0.0f);

        if (dummy instanceof LivingEntity le) {
            le.f_20884_ = yaw;
            le.f_20883_ = yaw;
            le.f_20886_ = yaw;
            le.f_20885_ = yaw;
            le.f_19860_ = 0.0f;
            le.m_146926_(0.0f);
        }
    }

    /* =========================
     * Hidden bones compatibilidade (não quebra com mods que usam reflection/interface)
     * ========================= */

    /** compat name */
    public static void pushHiddenBonesCompat(Entity dummy, net.minecraft.client.renderer.entity.EntityRenderer<?> renderer, List<String> hiddenBones) {
        // Public entry point that forwards its arguments to pushHiddenBones unchanged.
        pushHiddenBones(dummy, renderer, hiddenBones);
    }

    /* =========================
     * HELPERS
     * ========================= */

    private static void storeHiddenBonesOnDummy(Entity dummy, List<String> hiddenBones) {
        // Skips null and blank entries and trims the rest, keeping duplicates. Example: ["
        // right_arm", null, "", "head "] becomes "right_arm,head".
        if (dummy == null) return;
        if (hiddenBones == null || hiddenBones.isEmpty()) {
            dummy.getPersistentData().m_128359_(NBT_HIDDEN_BONES, "");
            return;
        }
        // CSV simples: "right_arm,head"
        StringBuilder sb = new StringBuilder(hiddenBones.size() * 8);
        for (String s : hiddenBones) {
            if (s == null) continue;
            s = s.trim();
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        dummy.getPersistentData().m_128359_(NBT_HIDDEN_BONES, sb.toString());
    }

    /**
     * Stops at the first route that applies: an interface on the entity, an interface on the
     * renderer, a public caam_setHiddenBones(List) found by reflection on the entity and then the
     * renderer, and finally a List field by name. An interface route returns even if its call
     * throws, so later routes are not tried. When nothing matches, only the CSV on the entity
     * remains.
     */
    private static void pushHiddenBones(Entity dummy, EntityRenderer<?> renderer, List<String> hiddenBones) {
        if (hiddenBones == null) hiddenBones = java.util.Collections.emptyList();

        // 1) Interface direta no dummy (recomendado)
        if (dummy instanceof IHiddenBonesConsumer hbDummy) {
            try { hbDummy.caam_setHiddenBones(hiddenBones); } catch (Throwable ignored) {}
            return;
        }

        // 2) Interface direta no renderer (fallback)
        if (renderer instanceof IHiddenBonesConsumer hbRenderer) {
            try { hbRenderer.caam_setHiddenBones(hiddenBones); } catch (Throwable ignored) {}
            return;
        }

        // 3) Fallback reflection: tentar método caam_setHiddenBones(List)
        if (tryInvokeHiddenBones(dummy, hiddenBones)) return;
        if (tryInvokeHiddenBones(renderer, hiddenBones)) return;

        // 4) Fallback reflection: tentar preencher campo conhecido
        if (trySetHiddenBonesField(dummy, hiddenBones)) return;
        trySetHiddenBonesField(renderer, hiddenBones);
    }

    /**
     * Compat para "only bone" (pra isolar o bone Euclidian no first person).
     * Não quebra mods: se não houver suporte no renderer, apenas ignora.
     */
    private static void pushOnlyBoneCompat(Entity dummy, EntityRenderer<?> renderer, String onlyBone) {
        // Same route order as pushHiddenBones but with a String; null becomes "" and surrounding
        // spaces are trimmed.
        String ob = (onlyBone == null) ? "" : onlyBone.trim();

        // 1) Interface direta no dummy
        if (dummy instanceof IOnlyBoneConsumer obDummy) {
            try { obDummy.caam_setOnlyBone(ob); } catch (Throwable ignored) {}
            return;
        }

        // 2) Interface direta no renderer
        if (renderer instanceof IOnlyBoneConsumer obRenderer) {
            try { obRenderer.caam_setOnlyBone(ob); } catch (Throwable ignored) {}
            return;
        }

        // 3) Reflection: caam_setOnlyBone(String)
        if (tryInvokeOnlyBone(dummy, ob)) return;
        if (tryInvokeOnlyBone(renderer, ob)) return;

        // 4) Reflection: campo String conhecido
        if (trySetOnlyBoneField(dummy, ob)) return;
        trySetOnlyBoneField(renderer, ob);
    }

    /**
     * getMethod finds only public methods, inherited ones included. caam_setOnlyBone is tried
     * before setOnlyBone, and any failure, including an exception thrown inside the method, moves
     * on to the next try.
     */
    private static boolean tryInvokeOnlyBone(Object target, String onlyBone) {
        if (target == null) return false;
        try {
            java.lang.reflect.Method m = target.getClass().getMethod("caam_setOnlyBone", String.class);
            m.invoke(target, onlyBone);
            return true;
        } catch (Throwable ignored) {}

        try {
            java.lang.reflect.Method m = target.getClass().getMethod("setOnlyBone", String.class);
            m.invoke(target, onlyBone);
            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * For each candidate name it tries a public field, inherited ones included, then a field
     * declared on the concrete class with any access, so a field private to a superclass is not
     * found. Only a String field is written, and the first success returns true.
     */
    private static boolean trySetOnlyBoneField(Object target, String onlyBone) {
        if (target == null) return false;

        // Tentativas comuns de nome (não quebra se mudar)
        String[] names = new String[] { "onlyBone", "onlyBoneName", "caamOnlyBone", "caam_onlyBone", "CAAM_ONLY_BONE" };

        for (String name : names) {
            try {
                java.lang.reflect.Field f = null;
                try { f = target.getClass().getField(name); } catch (Throwable ignored) {}
                if (f == null) {
                    try {
                        f = target.getClass().getDeclaredField(name);
                        f.setAccessible(true);
                    } catch (Throwable ignored2) {}
                }
                if (f == null) continue;

                Class<?> t = f.getType();
                if (t == String.class) {
                    f.set(target, onlyBone);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Only a public caam_setHiddenBones(List) is tried. An exception thrown inside the method also
     * returns false, so the field routes run even after a call that has partly run.
     */
    private static boolean tryInvokeHiddenBones(Object target, List<String> hiddenBones) {
        if (target == null) return false;
        try {
            java.lang.reflect.Method m = target.getClass().getMethod("caam_setHiddenBones", List.class);
            m.invoke(target, hiddenBones);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Accepts a field typed as List or any subtype and assigns the given list object itself. If
     * the field's narrower type does not match that object, set throws and the next name is tried.
     */
    private static boolean trySetHiddenBonesField(Object target, List<String> hiddenBones) {
        if (target == null) return false;

        // Tentar encontrar um campo chamado hiddenBones (obf pode variar, mas normalmente mantém se você controla)
        // Se mods não expuserem f, isso simplesmente falha e passa pro próximo.
        String[] names = new String[] { "hiddenBones", "caamHiddenBones", "caam_hiddenBones", "CAAM_HIDDEN_BONES" };
        for (String name : names) {
            try {
                java.lang.reflect.Field f = null;
                try { f = target.getClass().getField(name); } catch (Throwable ignored) {}
                if (f == null) {
                    try {
                        f = target.getClass().getDeclaredField(name);
                        f.setAccessible(true);
                    } catch (Throwable ignored2) {}
                }
                if (f == null) continue;

                Class<?> t = f.getType();
                if (java.util.List.class.isAssignableFrom(t)) {
                    f.set(target, hiddenBones);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Every caller has already checked the entity for null. Each call counts the pending ticks
     * down by one; the call that reaches 0 clears the stored name and plays it without restart
     * through playNow. Example: applyAnimSmart writes 1 at tick N, and the call at tick N+1 brings
     * it to 0 and plays the name. A value of 0 or less does nothing.
     */
    private static void processPending(Entity dummy) {
        int t = dummy.getPersistentData().m_128451_(NBT_PEND_TICK);
        if (t <= 0) return;

        t--;
        dummy.getPersistentData().m_128405_(NBT_PEND_TICK, t);

        if (t == 0) {
            String anim = dummy.getPersistentData().m_128461_(NBT_PEND_ANIM);
            dummy.getPersistentData().m_128359_(NBT_PEND_ANIM, "");
            if (anim != null && !anim.isEmpty()) {
                playNow(dummy, anim, false);
                dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, anim);
            }
        }
    }

    /**
     * Branches on GeckoLib detection. For Gecko entities, a new nonzero reqId plays at once with
     * restart and is recorded; otherwise a changed name plays without restart, and the same name
     * replays only when forceRestart is set. Other entities take restarts through the one-tick
     * delay handled below.
     */
    private static void applyAnimSmart(Entity dummy, String anim, boolean forceRestart, long reqId) {
        if (dummy == null) return;
        if (anim == null || anim.isEmpty()) return;

        // ============================================================
        // GECKOLIB: NÃO USAR PENDING/EMPTY (isso quebra o anim)
        // ============================================================
        if (isGeckoEntity(dummy)) {
            String cur = dummy.getPersistentData().m_128461_(NBT_CUR_ANIM);
            if (cur == null) cur = "";

            long lastReq = dummy.getPersistentData().m_128454_(NBT_LAST_REQ);
            boolean isNetworkRequest = (reqId != 0L);

            // Se veio request allPlayers (reqId único)
            if (isNetworkRequest && reqId != lastReq) {
                dummy.getPersistentData().m_128356_(NBT_LAST_REQ, reqId);

                // Play IMEDIATO (sem pendente tick)
                playNowGecko(dummy, anim, true);

                dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, anim);
                return;
            }

            // Não é request: só aplica se mudou o anim atual
            if (!anim.equals(cur)) {
                playNowGecko(dummy, anim, false);
                dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, anim);
                return;
            }

            // (se mesmo anim e forceRestart=true) re-dispara para garantir que não congelou
            if (forceRestart) {
                playNowGecko(dummy, anim, true);
            }
            return;
        }

        // ============================================================
        // VANILLA/PLAYERANIM STYLE: usa pending + empty
        // ============================================================

        // Se já tem algo pendente, não repete.
        if (dummy.getPersistentData().m_128451_(NBT_PEND_TICK) > 0) return;

        // While a countdown is active, every call returns above, so a request arriving in that
        // window is neither played nor recorded until a later call finds the countdown at 0.
        String cur = dummy.getPersistentData().m_128461_(NBT_CUR_ANIM);
        if (cur == null) cur = "";

        long lastReq = dummy.getPersistentData().m_128454_(NBT_LAST_REQ);
        boolean isNetworkRequest = (reqId != 0L);

        // Se veio request allPlayers (reqId único): força restart mesmo se anim for igual
        if (isNetworkRequest && reqId != lastReq) {
            // Restart path: play "empty" now with restart, mark it as current, and schedule the
            // real name for processPending on the next tick. Example: reqId 7 arrives at tick 50
            // with lastReq 3; tick 50 shows "empty" and tick 51 plays the name.
            dummy.getPersistentData().m_128356_(NBT_LAST_REQ, reqId);

            // Reset: aplica "empty" na hora
            playNowVanilla(dummy, "empty", true);
            dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, "empty");

            // Agenda o play do anim real no próximo tick
            dummy.getPersistentData().m_128359_(NBT_PEND_ANIM, anim);
            dummy.getPersistentData().m_128405_(NBT_PEND_TICK, 1);
            return;
        }

        // Se mudou o anim atual, play imediato
        if (!anim.equals(cur)) {
            playNowVanilla(dummy, anim, false);
            dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, anim);
            return;
        }

        // Mesmo anim, mas forceRestart=true
        if (forceRestart) {
            // A same-name restart without a new request takes the same empty-then-next-tick route,
            // but lastReq is left unchanged.
            playNowVanilla(dummy, "empty", true);
            dummy.getPersistentData().m_128359_(NBT_CUR_ANIM, "empty");

            dummy.getPersistentData().m_128359_(NBT_PEND_ANIM, anim);
            dummy.getPersistentData().m_128405_(NBT_PEND_TICK, 1);
        }
    }

    /**
     * Called only from processPending; it dispatches using the same GeckoLib detection as
     * applyAnimSmart.
     */
    private static void playNow(Entity e, String anim, boolean forceRestart) {
        if (e == null) return;

        if (isGeckoEntity(e)) {
            playNowGecko(e, anim, forceRestart);
        } else {
            playNowVanilla(e, anim, forceRestart);
        }
    }

    /** GECKO: procedure, triggers e setters de animação */
    private static void playNowGecko(Entity e, String anim, boolean forceRestart) {
        // Tries routes in order and stops at the first that goes through: the animationprocedure
        // field, trigger methods, a public setAnimation(String), then setAnim, setCurrentAnimation
        // or playAnim. A null or empty name does nothing, whereas playNowVanilla substitutes
        // "empty". On the setter routes, a restart first invokes the method with "empty".
        if (e == null) return;
        if (anim == null || anim.isEmpty()) return;

        // 1) Preferir o campo animationprocedure
        if (trySetAnimationProcedure(e, anim, forceRestart)) return;

        // 2) Fallback por métodos de trigger
        if (tryTriggerGeckoAnim(e, anim, forceRestart)) return;

        // 3) Compat mínimo
        try {
            java.lang.reflect.Method m = getInstanceMethod(e.getClass(), "setAnimation", String.class);
            if (m != null) {
                if (forceRestart) {
                    try { m.invoke(e, "empty"); } catch (Throwable ignored) {}
                }
                m.invoke(e, anim);
                return;
            }
        } catch (Throwable ignored) {}

        for (String name : new String[]{ "setAnim", "setCurrentAnimation", "playAnim" }) {
            try {
                var m = getInstanceMethod(e.getClass(), name, String.class);
                if (m == null) continue;

                if (forceRestart) {
                    try { m.invoke(e, "empty"); } catch (Throwable ignored2) {}
                }
                m.invoke(e, anim);
                return;
            } catch (Throwable ignored2) {}
        }
    }

    /** Versão Vanilla/PlayerAnim style */
    private static void playNowVanilla(Entity e, String anim, boolean forceRestart) {
        // A null or empty name becomes "empty". Only the animationprocedure field and a public
        // setAnimation(String) are tried; if neither exists the call does nothing.
        if (e == null) return;

        if (anim == null || anim.isEmpty()) anim = "empty";

        // Preferir procedure (se existir)
        if (trySetAnimationProcedure(e, anim, forceRestart)) return;

        // Compat: setAnimation(String)
        try {
            java.lang.reflect.Method m = getInstanceMethod(e.getClass(), "setAnimation", String.class);
            if (m == null) return;

            if (forceRestart) {
                try { m.invoke(e, "empty"); } catch (Throwable ignored) {}
            }
            m.invoke(e, anim);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chama triggers comuns do Gecko (via reflection).
     * Ele tenta triggerAnim, triggerAnimation, playAnimation e setTrigger,
     * primeiro com (controller, name) e depois com (name).
     */
    private static boolean tryTriggerGeckoAnim(Entity dummy, String animName, boolean restart) {
        // The method lookup does not depend on the controller name, so when a two-String method
        // exists the first candidate, "controller", is used, and the next candidate is tried only
        // after invoke throws. One-String methods are tried only when no two-String call
        // succeeded. Returns true on the first invoke that does not throw.
        final Class<?> c = dummy.getClass();

        // controller names mais comuns (se existir em algum método de trigger)
        final String[] controllerCandidates = new String[]{
                "controller",
                "main",
                "default",
                "animation_controller",
                "AnimationController",
                "controller0",
                "base_controller"
        };

        // nomes de métodos comuns
        final String[] triggerMethodNames = new String[]{
                "triggerAnim",
                "triggerAnimation",
                "playAnimation",
                "setTrigger"
        };

        // 1) Tentativas com (controller, animName)
        for (String m : triggerMethodNames) {
            for (String ctrl : controllerCandidates) {
                try {
                    var method = getInstanceMethod(c, m, String.class, String.class);
                    if (method == null) continue;

                    if (restart) {
                        // limpa antes com "empty"
                        try { method.invoke(dummy, ctrl, "empty"); } catch (Throwable ignored) {}
                    }

                    method.invoke(dummy, ctrl, animName);
                    return true;
                } catch (Throwable ignored) {}
            }
        }

        // 2) Tentativas com (animName)
        for (String m : triggerMethodNames) {
            try {
                var method = getInstanceMethod(c, m, String.class);
                if (method == null) continue;

                if (restart) {
                    try { method.invoke(dummy, "empty"); } catch (Throwable ignored) {}
                }

                method.invoke(dummy, animName);
                return true;
            } catch (Throwable ignored) {}
        }

        return false;
    }

    /**
     * Tenta escrever o campo "animationprocedure" no provider.
     * Se falhar, retorna false e o caller usa fallback.
     */
    private static boolean trySetAnimationProcedure(Entity dummy, String animName, boolean restart) {
        // The field is looked up as public first, inherited ones included, then as declared on the
        // concrete class. A non-String or static field returns false so the caller falls back. Any
        // other exception, including a missing field, also returns false.
        try {
            // 1) tenta acessar campo público/privado id esperado
            java.lang.reflect.Field f;
            try {
                f = dummy.getClass().getField("animationprocedure");
            } catch (Throwable t) {
                f = dummy.getClass().getDeclaredField("animationprocedure");
                f.setAccessible(true);
            }

            if (f.getType() != String.class) return false;
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) return false;

            // 2) lê valor atual
            String cur = "";
            try {
                Object o = f.get(dummy);
                if (o != null) cur = String.valueOf(o);
            } catch (Throwable ignored) {}

            // 3) “restart”: se já está no mesmo anim, escreve "empty" antes de reescrever o nome
            if (restart && animName.equals(cur) && !"empty".equals(animName)) {
                // "empty" is written first only when restarting onto the name already stored and
                // that name is not "empty"; a different name is written directly.
                try { f.set(dummy, "empty"); } catch (Throwable ignored) {}
            }

            // 4) escreve o nome no campo
            f.set(dummy, animName);
            return true;

        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Evita setAccessible obrigatório: tenta getMethod direto (melhor compat) */
    private static java.lang.reflect.Method getInstanceMethod(Class<?> cls, String name, Class<?>... params) {
        // getMethod sees only public methods, inherited ones included, so setAccessible is not
        // needed; a static match or a missing method gives null.
        try {
            java.lang.reflect.Method m = cls.getMethod(name, params);
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers())) return null;
            return m;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /* =========================
     * Detecção GeckoLib (nomes variam por versão/port)
     * ========================= */

    private static boolean isGeckoEntity(Entity e) {
        // Walks the superclass chain and compares the interfaces each class declares directly
        // against three GeckoLib interface names, by string, so no GeckoLib class is referenced
        // here. An interface reached only through another interface's extends clause is not
        // examined.
        if (e == null) return false;
        try {
            Class<?> c = e.getClass();

            // percorre hierarquia e interfaces
            while (c != null) {
                for (Class<?> itf : c.getInterfaces()) {
                    String n = itf.getName();

                    if ("software.bernie.geckolib.animatable.GeoEntity".equals(n)) return true;
                    if ("software.bernie.geckolib.core.animatable.GeoAnimatable".equals(n)) return true;

                    // variações
                    if ("software.bernie.geckolib.animatable.GeoAnimatable".equals(n)) return true;
                }
                c = c.getSuperclass();
            }

            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* =========================
     * Equipamento no dummy (LivingEntity)
     * ========================= */

    private static void clearDummyEquipment(Entity dummy, Player owner) {
        // Clears every equipment slot each tick so the dummy never renders held items or armor;
        // the owner's equipment is not copied.
        if (!(dummy instanceof LivingEntity le)) return;

        // Limpa todos os slots de equipamento do dummy; nada do owner é copiado.
        caam$clearSlot(le, EquipmentSlot.HEAD);
        caam$clearSlot(le, EquipmentSlot.CHEST);
        caam$clearSlot(le, EquipmentSlot.LEGS);
        caam$clearSlot(le, EquipmentSlot.FEET);
        caam$clearSlot(le, EquipmentSlot.MAINHAND);
        caam$clearSlot(le, EquipmentSlot.OFFHAND);
    }

    /**
     * Calls m_8061_ with ItemStack.f_41583_ only when current.m_41619_() is false; otherwise the
     * slot is left without a write.
     */
    private static void caam$clearSlot(LivingEntity dummy, EquipmentSlot slot) {
        ItemStack current = dummy.m_6844_(slot);
        if (!current.m_41619_()) {
            dummy.m_8061_(slot, ItemStack.f_41583_);
        }
    }
}
