package net.valrarex.cosmetics_and_attachments_mod.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMHideMaskUtil;
import net.valrarex.cosmetics_and_attachments_mod.client.render.CAAMOverridePlayerRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonMode;
import net.valrarex.cosmetics_and_attachments_mod.client.render.IFirstPersonConfigConsumer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.IPlayerAttachmentRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.PlayerAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedDummyManager;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

/**
 * Client-side hooks responsible for:
 * - Overriding player rendering when a base skin or hidden parts are set
 * - Rendering first-person arm attachments
 * - Preventing recursion while we render the player ourselves
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(
        modid = "cosmetics_and_attachments_mod",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class CAAMClientHooks {

    private CAAMClientHooks() {}

    /**
     * ThreadLocal flag used to prevent recursion when we manually render the player.
     * If true, the player render event will NOT be canceled, letting vanilla render normally
     * so WE can safely call PlayerRenderer.render(...) inside the pose-stack.
     */
    public static final ThreadLocal<Boolean> IN_MANUAL_RENDER = ThreadLocal.withInitial(() -> false);

    /**
     * Set by code outside this class; when true, the pre-render hook treats all 12 tracked body
     * parts as hidden, whatever the cached mask says.
     */
    public static final ThreadLocal<Boolean> CAAM_FP_FORCE_HIDE_VANILLA = ThreadLocal.withInitial(() -> false);


    /**
     * Cached fallback player models.
     * We create them once using the layer definitions.
     */
    private static PlayerModel<AbstractClientPlayer> WIDE_MODEL;
    /**
     * Lazily built on first request and reused for the whole session; nothing here rebuilds them
     * if the model layers are reloaded.
     */
    private static PlayerModel<AbstractClientPlayer> SLIM_MODEL;

    /**
     * Creates (and caches) a fallback player model.
     * Uses the ModelLayer for the requested arm type (wide vs slim).
     */
    public static PlayerModel<AbstractClientPlayer> getModel(boolean slim) {
        // Used only to reach the entity model set that bakes the slim or wide player layer.
        Minecraft mc = Minecraft.m_91087_();

        if (slim) {
            if (SLIM_MODEL == null) {
                SLIM_MODEL = new PlayerModel<>(
                        mc.m_167973_().m_171103_(ModelLayers.f_171166_),
                        true
                );
            }
            return SLIM_MODEL;
        } else {
            if (WIDE_MODEL == null) {
                WIDE_MODEL = new PlayerModel<>(
                        mc.m_167973_().m_171103_(ModelLayers.f_171162_),
                        false
                );
            }
            return WIDE_MODEL;
        }
    }

    /**
     * If baseSkin is NOT set and nothing is hidden for a player, we do NOTHING:
     * vanilla player rendering remains.
     *
     * If baseSkin is set or parts are hidden, we cancel normal rendering and render the player
     * ourselves with the override renderer, applying the hidden parts.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre e) {
        // Recursion guard: if we're in our manual render, let vanilla do it.
        if (IN_MANUAL_RENDER.get()) return;

        // Any entity that is not a client player is left to vanilla untouched.
        if (!(e.getEntity() instanceof AbstractClientPlayer player)) return;

        // Are we rendering OURSELF from a first-person perspective?
        Minecraft mc = Minecraft.m_91087_();
        // Local means same entity id as the client's own player; with no client player or no
        // Minecraft instance it is false.
        boolean isLocal = mc != null && mc.f_91074_ != null && mc.f_91074_.m_19879_() == player.m_19879_();
        boolean firstPerson = mc != null && mc.f_91066_ != null && mc.f_91066_.m_92176_().m_90612_();
        // Any open screen counts as in-GUI, so the inventory preview and menus keep drawing the
        // local player.
        boolean inGui = mc != null && mc.f_91080_ != null; // avoid nuking inventory/menus

        var v = ClientPlayerVisualsCache.get(player.m_19879_());
        // Players with no cached visuals, or with empty ones, render fully vanilla.
        if (v == null || v.isEmpty()) return;

            // Effective hiding: if a first-person override requested it, hide the
            // entire vanilla player.
            // Only the low 12 bits are body parts; any higher bits in hiddenParts are ignored by
            // both render hooks.
            int bodyHiddenPartsEff = v.hiddenParts & PlayerVisuals.HIDE_ALL_VANILLA;
            if (CAAM_FP_FORCE_HIDE_VANILLA.get()) {
                bodyHiddenPartsEff |= PlayerVisuals.HIDE_ALL_VANILLA; // mask covers all 12 parts we track
            }

        // First-person local behavior:
        // - If FullBody attachment is present, we must cancel vanilla
        // - Otherwise cancel only as needed (baseskin override / hide parts)
        final boolean hasFullBodyFirstPerson = hasFirstPersonMode(v, FirstPersonMode.FULL_BODY);
        // The local first-person branch always returns, either cancelling vanilla or leaving it
        // alone, so the override renderer below never draws the local player in first person.
        if (isLocal && firstPerson && !inGui) {
                    boolean shouldHideLocalFirstPersonBody =
                            hasFullBodyFirstPerson ||
                            v.baseSkin != null ||
                            (bodyHiddenPartsEff != 0);

                    if (shouldHideLocalFirstPersonBody) {
                        e.setCanceled(true);
                    }
                    return; // local first-person never uses the override renderer; arm pass handles overlays
        }

        // Override only when a base skin or hidden parts are set.
        boolean needsOverrideRenderer =
                (v.baseSkin != null) ||
                (bodyHiddenPartsEff != 0);
        // A FULL_BODY first-person attachment alone does not trigger the override outside local
        // first person.
        if (!needsOverrideRenderer) return;

        // Vanilla is cancelled before drawing, so if the override render throws, this player is
        // missing for the frame rather than drawn twice.
        e.setCanceled(true);

        // Ensure our override renderer path doesn't recursively trigger itself
        try {
            // Set before the override render so any nested RenderPlayerEvent.Pre it fires returns
            // at the top guard instead of recursing.
            IN_MANUAL_RENDER.set(true);

            // The override renderer is picked by the player's own model name, so slim skins keep
            // slim arms.
            boolean slim = "slim".equals(player.m_108564_());
            var renderer = CAAMOverridePlayerRenderer.getOrCreate(slim);

            PartsSnapshot snap = null;
            if (bodyHiddenPartsEff != 0) {
                // The override renderer's model is shared across players, so visibility is saved
                // here and restored in the finally block; skipping the restore would leak one
                // player's hidden parts onto the next.
                snap = PartsSnapshot.capture(renderer.m_7200_());
                applyHiddenParts(renderer.m_7200_(), bodyHiddenPartsEff);
            }

            PoseStack poseStack = e.getPoseStack();
            // Push and pop are paired in try/finally so a failed render cannot leave the pose
            // stack unbalanced.
            poseStack.m_85836_();
            try {
                float pt = e.getPartialTick();
                // Interpolated body yaw, for example pt 0.5 between 10 and 20 gives 15.
                float yaw = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
                // Render full player but the body parts we've hidden via model part visibility:
                renderer.m_7392_(player, yaw, pt, poseStack, e.getMultiBufferSource(), e.getPackedLight());
            } finally {
                poseStack.m_85849_();
                if (snap != null) snap.restore(renderer.m_7200_());
            }
        } finally {
            // Cleared in finally so one failed render cannot leave the guard stuck and disable all
            // overrides on this thread.
            IN_MANUAL_RENDER.set(false);
        }
    }

    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        // Local first-person only (we don't want this affecting other players)
        AbstractClientPlayer player = event.getPlayer();
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        // Arm events for any player other than the client's own are ignored.
        if (player.m_19879_() != mc.f_91074_.m_19879_()) return;

        var v = ClientPlayerVisualsCache.get(player.m_19879_());
        if (v == null || v.isEmpty()) return;

        float pt = mc.m_91296_();

        HumanoidArm arm = event.getArm();

        // ------------------------------------------------------------
        // Decide what we are doing for THIS arm pass
        // ------------------------------------------------------------
        boolean hasFullBody = false;
        boolean hasArmOnly = false;

        // One pass sets both flags; an attachment with no first-person config counts as NONE.
        if (v.attachments != null) {
            for (var att : v.attachments.values()) {
                if (att == null) continue;
                FirstPersonAttachmentConfig cfg = FirstPersonAttachmentRegistry.get(att.id);
                FirstPersonMode m = (cfg == null) ? FirstPersonMode.NONE : cfg.mode;

                if (m == FirstPersonMode.FULL_BODY) hasFullBody = true;
                else if (m == FirstPersonMode.ARM_ONLY) hasArmOnly = true;
            }
        }

        // Visibility edge-cases we still enforce (arms + body baseline)
        int bodyOnlyMask = (v.hiddenParts & PlayerVisuals.HIDE_ALL_VANILLA);

        // If we have no special FP stuff and no vanilla arm overrides, skip.
        if (!hasFullBody && !hasArmOnly && v.baseSkin == null && bodyOnlyMask == 0) return;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        int light = event.getPackedLight();

        int bodyHiddenPartsEff = v.hiddenParts & PlayerVisuals.HIDE_ALL_VANILLA;

        // Bit 3 is the left arm and bit 4 the right arm, matching applyHiddenParts.
        boolean hideThisArm =
                (arm == HumanoidArm.LEFT && (bodyHiddenPartsEff & PlayerVisuals.HIDE_LEFT_ARM) != 0) ||
                (arm == HumanoidArm.RIGHT && (bodyHiddenPartsEff & PlayerVisuals.HIDE_RIGHT_ARM) != 0);

        // Do not throw here if the renderer isn't a PlayerRenderer or model is null.
        // Just fall back to a cached model for the player's model type.
        PlayerRenderer pr = null;
        // Any failure looking up the renderer is swallowed, and the cached fallback model is used
        // instead.
        try {
            var er = mc.m_91290_().m_114382_(player);
            if (er instanceof PlayerRenderer p) pr = p;
        } catch (Throwable ignored) {}

        PlayerModel<AbstractClientPlayer> model =
                (pr == null) ? null : pr.m_7200_();

        if (model == null) {
            // Fallback model by model type
            boolean slim = "slim".equals(player.m_108564_());
            model = getModel(slim);
        }

        // The arm part is chosen up front because the attachment overlays below attach to it even
        // when vanilla draws the arm.
        ModelPart armPart = (arm == HumanoidArm.LEFT) ? model.f_102812_ : model.f_102811_;

        // ------------------------------------------------------------
        // Vanilla arm baseline (cancel ONLY if there is no full-body pass
        // and a baseSkin or hidden-arm override is needed)
        // ------------------------------------------------------------
        boolean needsManualArm = !hasFullBody && (v.baseSkin != null || hideThisArm);
        // With a FULL_BODY attachment vanilla arm rendering is never cancelled here; the body pass
        // is left to handle the view.
        if (needsManualArm) {
            event.setCanceled(true);

            // A hidden arm is cancelled and left undrawn; otherwise it is redrawn using the base
            // skin, or the player's own skin when no base skin is set.
            if (!hideThisArm) {
                ResourceLocation baseSkin = (v.baseSkin != null) ? v.baseSkin : player.m_108560_();
                RenderType rt = RenderType.m_110458_(baseSkin);

                // As vanilla's hand rendering: the shared model is posed at rest first, and the
                // sleeve is drawn over the arm.
                model.f_102608_ = 0.0F;
                model.f_102817_ = false;
                model.f_102818_ = 0.0F;
                model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
                armPart.f_104203_ = 0.0F;
                ModelPart sleeve = (arm == HumanoidArm.LEFT) ? model.f_103374_ : model.f_103375_;
                sleeve.f_104203_ = 0.0F;

                if (arm == HumanoidArm.LEFT) {
                    model.f_102812_.m_104301_(poseStack, buffer.m_6299_(rt), light, OverlayTexture.f_118083_);
                } else {
                    model.f_102811_.m_104301_(poseStack, buffer.m_6299_(rt), light, OverlayTexture.f_118083_);
                }
                sleeve.m_104301_(poseStack, buffer.m_6299_(rt), light, OverlayTexture.f_118083_);
            }
        } else {
            // No manual arm: skip overlays for an arm hidden by player parts.
            if (hideThisArm) {
                // Returning here also skips ARM_ONLY overlays for this arm.
                return;
            }
        }

        // ------------------------------------------------------------
        // Render ARM_ONLY geo overlays for THIS arm
        // ------------------------------------------------------------
        if (!hasArmOnly) return;

        if (v.attachments == null || v.attachments.isEmpty()) return;

        // Preserve hidden bone paths list
        java.util.List<String> hiddenBones = (v.hiddenBones == null) ? java.util.List.of() : v.hiddenBones;

        for (var att : v.attachments.values()) {
            if (att == null) continue;

            FirstPersonAttachmentConfig fp = FirstPersonAttachmentRegistry.get(att.id);
            FirstPersonMode mode = (fp == null) ? FirstPersonMode.NONE : fp.mode;
            if (mode != FirstPersonMode.ARM_ONLY) continue;

            // A) Pure Bone mounted attachments (prefer arm mount, fallback detached by explicit arm geo bone)
            var mount = BoneMountedRegistry.get(att.id);
            if (mount != null) {
                // fp is not null here because mode ARM_ONLY requires a config.
                String geoArmBone = (arm == HumanoidArm.LEFT) ? fp.geoLeftArmBone : fp.geoRightArmBone;
                boolean allow =
                        (mount.bone == PlayerBone.LEFT_ARM && arm == HumanoidArm.LEFT) ||
                                (mount.bone == PlayerBone.RIGHT_ARM && arm == HumanoidArm.RIGHT) ||
                                (mount.bone == PlayerBone.DETACHED && geoArmBone != null && !geoArmBone.isBlank());

                // Mounted overlays render only when this hook took over the arm; otherwise they
                // are skipped but still count as handled.
                if (allow && needsManualArm) {
                    BoneMountedRenderer
                            .renderMountedFirstPersonArmAtVanillaHand(
                                    player, mount, poseStack, buffer, light, pt, hiddenBones, geoArmBone, true
                            );
                }
                // A mounted attachment never falls through to the non-mounted path, even when
                // disallowed.
                continue;
            }

            // B) Non-mounted attachments: render their arm overlay on the vanilla arm part.
            IPlayerAttachmentRenderer r = PlayerAttachmentRegistry.getForPlayer(player.m_20148_(), att.id);
            if (r == null) continue;

            if (r instanceof IFirstPersonConfigConsumer cfg) {
                // The config is pushed into the renderer before each draw, so a renderer shared
                // across attachments sees the current one.
                cfg.caam_setFirstPersonConfig(fp);
            }

            poseStack.m_85836_();
            try {
                // Attach this overlay to the VANILLA arm bone
                armPart.m_104299_(poseStack);
                r.renderFirstPersonArm(player, poseStack, buffer, light, arm);
            } finally {
                poseStack.m_85849_();
            }
        }
    }

    /**
     * Skips a first-person hand whose held item the hide mask hides; an empty main hand still
     * draws the arm.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || event.getItemStack().m_41619_()) return;
        if (CAAMHideMaskUtil.shouldHideFirstPersonHeldItem(mc.f_91074_, event.getHand())) event.setCanceled(true);
    }

    private static boolean hasFirstPersonMode(ClientPlayerVisualsCache.Visuals v,
                                             FirstPersonMode wanted) {
        // Attachments without a first-person config are skipped, so NONE can never match here.
        if (v == null || v.attachments == null || v.attachments.isEmpty()) return false;

        for (var att : v.attachments.values()) {
            if (att == null) continue;
            var cfg = FirstPersonAttachmentRegistry.get(att.id);
            if (cfg == null) continue;
            if (cfg.mode == wanted) return true;
        }
        return false;
    }

    /**
     * Cleanup on disconnect
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        ClientPlayerVisualsCache.clearAll();
        PlayerAttachmentRegistry.clearAll();
        BoneMountedDummyManager.clearAll();
        BoneMountedRegistry.clearAllMounted();
        // The -1 player id is passed as given; what it clears is decided inside
        // BoneMountedRegistry.
        BoneMountedRegistry.clearForPlayer(-1);

        // ClientAttachmentAnimCache is cleared by player UUID
        java.util.UUID u = null;
        // The UUID comes from the event's player first, then the client's player; any exception
        // leaves it null.
        try {
            if (e != null && e.getPlayer() != null) {
                u = e.getPlayer().m_20148_();
            } else {
                var mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91074_ != null) u = mc.f_91074_.m_20148_();
            }
        } catch (Throwable ignored) {}

        if (u != null) {
            ClientAttachmentAnimCache.clearPlayer(u);
        } else {
            // ultra-safe fallback: find by int-id then clear cache for that entity uuid
            try {
                var mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91073_ != null && mc.f_91074_ != null) {
                    var ent = mc.f_91073_.m_6815_(mc.f_91074_.m_19879_());
                    if (ent != null) {
                        ClientAttachmentAnimCache.clearPlayer(ent.m_20148_());
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Apply the visibility mask to the model part visibility flags.
     */
    private static void applyHiddenParts(PlayerModel<AbstractClientPlayer> model, int mask) {
        // Bit i hides part i; a set bit makes the part invisible and a clear bit makes it visible
        // again, so mask 0 shows everything. Example: mask 0x18 hides both arms.
        setVisible(model.f_102808_, (mask & PlayerVisuals.HIDE_HEAD) == 0);
        setVisible(model.f_102809_, (mask & PlayerVisuals.HIDE_HAT) == 0);
        setVisible(model.f_102810_, (mask & PlayerVisuals.HIDE_BODY) == 0);
        setVisible(model.f_102812_, (mask & PlayerVisuals.HIDE_LEFT_ARM) == 0);
        setVisible(model.f_102811_, (mask & PlayerVisuals.HIDE_RIGHT_ARM) == 0);
        setVisible(model.f_102814_, (mask & PlayerVisuals.HIDE_LEFT_LEG) == 0);
        setVisible(model.f_102813_, (mask & PlayerVisuals.HIDE_RIGHT_LEG) == 0);
        setVisible(model.f_103378_, (mask & PlayerVisuals.HIDE_JACKET) == 0);
        setVisible(model.f_103374_, (mask & PlayerVisuals.HIDE_L_SLEEVE) == 0);
        setVisible(model.f_103375_, (mask & PlayerVisuals.HIDE_R_SLEEVE) == 0);
        setVisible(model.f_103376_, (mask & PlayerVisuals.HIDE_L_PANTS) == 0);
        setVisible(model.f_103377_, (mask & PlayerVisuals.HIDE_R_PANTS) == 0);
    }

    private static void setVisible(ModelPart part, boolean visible) {
        if (part != null) part.f_104207_ = visible;
    }

    /** Snapshot of model part visibility so we can restore after manual rendering. */
    private static final class PartsSnapshot {
        final boolean head, hat, body, lArm, rArm, lLeg, rLeg, jacket, lSleeve, rSleeve, lPants, rPants;

        private PartsSnapshot(boolean head, boolean hat, boolean body, boolean lArm, boolean rArm, boolean lLeg, boolean rLeg,
                              boolean jacket, boolean lSleeve, boolean rSleeve, boolean lPants, boolean rPants) {
            this.head=head; this.hat=hat; this.body=body; this.lArm=lArm; this.rArm=rArm; this.lLeg=lLeg; this.rLeg=rLeg;
            this.jacket=jacket; this.lSleeve=lSleeve; this.rSleeve=rSleeve; this.lPants=lPants; this.rPants=rPants;
        }

        /**
         * Parts are read without null checks, unlike setVisible, so every part must be present on
         * the model.
         */
        static PartsSnapshot capture(PlayerModel<AbstractClientPlayer> m) {
            return new PartsSnapshot(
                    m.f_102808_.f_104207_, m.f_102809_.f_104207_, m.f_102810_.f_104207_, m.f_102812_.f_104207_, m.f_102811_.f_104207_, m.f_102814_.f_104207_, m.f_102813_.f_104207_,
                    m.f_103378_.f_104207_, m.f_103374_.f_104207_, m.f_103375_.f_104207_, m.f_103376_.f_104207_, m.f_103377_.f_104207_
            );
        }

        void restore(PlayerModel<AbstractClientPlayer> m) {
            m.f_102808_.f_104207_=head; m.f_102809_.f_104207_=hat; m.f_102810_.f_104207_=body; m.f_102812_.f_104207_=lArm; m.f_102811_.f_104207_=rArm; m.f_102814_.f_104207_=lLeg; m.f_102813_.f_104207_=rLeg;
            m.f_103378_.f_104207_=jacket; m.f_103374_.f_104207_=lSleeve; m.f_103375_.f_104207_=rSleeve; m.f_103376_.f_104207_=lPants; m.f_103377_.f_104207_=rPants;
        }
    }
}
