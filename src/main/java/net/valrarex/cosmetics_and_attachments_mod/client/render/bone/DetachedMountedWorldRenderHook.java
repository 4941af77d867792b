/*
 * Draws attachments whose profile bone is DETACHED into the world once per frame, at the
 * AFTER_ENTITIES stage of the level render. For each player in the client level, it skips players
 * with no cached attachments or too far from the camera. It then looks up each attachment's
 * profile in BoneMountedRegistry and hands the DETACHED ones to
 * BoneMountedRenderer.renderDetachedWorld, along with a camera-relative position. Every draw goes
 * into the client's shared buffer source, which is flushed once after all players.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonMode;

/**
 * Forge bus hook that renders detached mounted attachments after entities in the world.
 */
@Mod.EventBusSubscriber(modid = "cosmetics_and_attachments_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DetachedMountedWorldRenderHook {
    private DetachedMountedWorldRenderHook() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Render after entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91063_ == null) return;

        float pt = event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();

        Camera cam = mc.f_91063_.m_109153_();
        if (cam == null) return;

        Vec3 camPos = cam.m_90583_();

        // First-person flag + local player id.
        final boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        // -1 stands for "no local player", so with no local player no one is treated as local.
        final int localId = (mc.f_91074_ == null) ? -1 : mc.f_91074_.m_19879_();

        // Minecraft's shared buffer source.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // Culling compares squared distances, which avoids a square root: 96 * 96 = 9216. A player
        // offset by 60 on each axis gives 3600 * 3 = 10800 > 9216 and is skipped.
        double maxRenderDistance = 96.0;
        double maxRenderDistanceSq = maxRenderDistance * maxRenderDistance;

        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (p == null || !p.m_6084_() || p.m_20145_()) continue;
            final boolean isLocalPlayer = (p.m_19879_() == localId);
            // True only for the local player in first person. Other players, and third-person
            // views, render every detached attachment.
            final boolean skipLocalNonFullBody = firstPerson && isLocalPlayer;

            ClientPlayerVisualsCache.Visuals vis = ClientPlayerVisualsCache.get(p.m_19879_());
            // If there are no attachments, skip entirely
            if (vis == null || vis.attachments == null || vis.attachments.isEmpty()) continue;
            // Blends the previous and current coordinates by the partial tick, so the attachment
            // moves smoothly between ticks instead of jumping at tick rate.
            double rx = Mth.m_14139_(pt, p.f_19854_, p.m_20185_());
            double ry = Mth.m_14139_(pt, p.f_19855_, p.m_20186_());
            double rz = Mth.m_14139_(pt, p.f_19856_, p.m_20189_());
            double relX = rx - camPos.f_82479_;
            double relY = ry - camPos.f_82480_;
            double relZ = rz - camPos.f_82481_;
            double distSq = (relX * relX) + (relY * relY) + (relZ * relZ);
            if (distSq > maxRenderDistanceSq) {
                continue;
            }
            // The light value is computed once per player at the player's block position and
            // shared by all of that player's attachments.
            final int light = LevelRenderer.m_109541_(p.m_9236_(), p.m_20183_());

            // Bones the player hides, passed on to the renderer.
            final List<String> hideBones = (vis.hiddenBones == null) ? java.util.Collections.emptyList() : vis.hiddenBones;

            for (ClientPlayerVisualsCache.Attachment att : vis.attachments.values()) {
                if (att == null || att.id == null || att.id.isBlank()) continue;

                BoneMountedProfile prof = BoneMountedRegistry.get(att.id);
                if (prof == null || prof.bone != PlayerBone.DETACHED) continue;

                // In first person, the local player's detached attachments only render in FULL_BODY mode.
                if (skipLocalNonFullBody) {
                    // A missing first-person config counts as not FULL_BODY, so the attachment is
                    // hidden.
                    FirstPersonAttachmentConfig cfg = FirstPersonAttachmentRegistry.get(att.id);
                    if (cfg == null || cfg.mode != FirstPersonMode.FULL_BODY) continue;
                }

                // Positions are passed relative to the camera because the pose stack at this stage
                // is camera-centred. The renderer is expected to translate by relX/relY/relZ
                // itself.
                BoneMountedRenderer.renderDetachedWorld(
                        p,
                        prof,
                        poseStack,
                        buffers,
                        light,
                        pt,
                        hideBones,
                        relX,
                        relY,
                        relZ
                );
            }
        }

        // Flush the buffer source at the end
        buffers.m_109911_();
    }
}
