/*
 * Applies three kinds of server-to-client messages to client-side caches: loop durations go into
 * ClientAnimDurationRegistry, animation play requests go into ClientAttachmentAnimCache, and
 * visuals snapshots replace the per-entity entry in ClientPlayerVisualsCache. Attachment ids pass
 * through ClientPlayerVisualsCache.normId before any lookup, so keys match the ones the visuals
 * cache stores. A play request is accepted only if a visuals sync has already listed that
 * attachment for the player, so the sync has to arrive first. A visuals sync also clears
 * attachment, bone-mount and animation state for the entity before storing the new snapshot.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.net;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientAnimDurationRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientAttachmentAnimCache;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientDisguiseAnimCache;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.PlayerAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimDurationS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimPlayS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsSyncS2C;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

/**
 * Client-side packet handler methods.
 */
public final class CAAMClientPacketHandlers {
    private CAAMClientPacketHandlers() {}

    /**
     * Drops the message when the normalized id or the trimmed animation name is empty, or when the
     * loop length is not positive. For example, ticksPerLoop 0 or -5, or anim "  ", registers
     * nothing, so the registry only receives positive tick counts from here.
     */
    public static void handleAnimDuration(AttachmentAnimDurationS2C msg) {
        if (msg == null) return;

        String attId = ClientPlayerVisualsCache.normId(msg.attachmentId);
        String anim = msg.anim == null ? "" : msg.anim.trim();
        int ticks = msg.ticksPerLoop;
        if (attId.isEmpty() || anim.isEmpty() || ticks <= 0) return;

        ClientAnimDurationRegistry.register(attId, anim, ticks);
    }

    public static void handleAttachmentAnim(AttachmentAnimPlayS2C msg) {
        if (msg == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;

        UUID u = msg.playerUuid;
        if (u == null) return;

        String attId = ClientPlayerVisualsCache.normId(msg.attachmentId);
        if (attId.isEmpty()) return;

        Entity ent = mc.f_91073_.m_6815_(msg.playerId);
        if (!(ent instanceof Player pl)) return;
        // The numeric id and the UUID must point to the same Player. If the id now belongs to a
        // different player, the message is dropped.
        if (!u.equals(pl.m_20148_())) return;

        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(pl.m_19879_());
        if (v == null || v.attachments == null || v.attachments.isEmpty()) return;
        // The attachment must be in the player's current synced visuals; a request for an
        // attachment the client has no entry for is discarded, not queued.
        if (!v.attachments.containsKey(attId)) return;

        // The request is keyed by UUID and stamped with pl.f_19797_ as read when the message
        // arrives.
        int tickNow = pl.f_19797_;
        ClientAttachmentAnimCache.push(
                u,
                tickNow,
                attId, // normalized
                msg.anim,
                msg.loops,
                msg.playToEnd,
                msg.restart
        );
    }

    /**
     * Builds a complete new Visuals from the message and swaps it in; nothing from the previous
     * snapshot is merged.
     */
    public static void handlePlayerVisualsSync(PlayerVisualsSyncS2C msg) {
        if (msg == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        ResourceLocation baseSkin = null;
        if (msg.baseSkin != null && !msg.baseSkin.isEmpty()) {
            baseSkin = ResourceLocation.m_135820_(msg.baseSkin);
        }

        // LinkedHashMap keeps message order. When two entries normalize to the same id, the later
        // texture wins but the first entry's position is kept.
        Map<String, ClientPlayerVisualsCache.Attachment> atts = new LinkedHashMap<>();
        if (msg.entries != null) {
            for (PlayerVisualsSyncS2C.Entry e : msg.entries) {
                if (e == null) continue;

                String id = ClientPlayerVisualsCache.normId(e.id);
                if (id.isEmpty()) continue;

                ResourceLocation tex = null;
                // A null or empty texture string leaves tex null for that attachment.
                if (e.tex != null && !e.tex.isEmpty()) {
                    tex = ResourceLocation.m_135820_(e.tex);
                }
                atts.put(id, new ClientPlayerVisualsCache.Attachment(id, tex));
            }
        }

        // Build tint map: attachmentId -> boneName -> argb
        Map<String, Map<String, Integer>> tints = new LinkedHashMap<>();
        if (msg.tints != null) {
            for (PlayerVisualsSyncS2C.TintEntry t : msg.tints) {
                if (t == null) continue;
                String att = ClientPlayerVisualsCache.normId(t.attachmentId);
                String bone = t.boneName == null ? "" : t.boneName.trim();
                if (att.isEmpty() || bone.isEmpty()) continue;
                // A later entry for the same attachment and bone overwrites the earlier colour.
                // Tints are kept even for attachments missing from atts.
                tints.computeIfAbsent(att, k -> new LinkedHashMap<>()).put(bone, t.argb);
            }
        }

        // A negative mask is clamped to 0 before the hidePlayer bits are ORed in. For example,
        // hiddenParts -1 with hidePlayer true yields exactly HIDE_ALL_VANILLA.
        int mask = Math.max(0, msg.hiddenParts);

        // hidePlayer hides the full body mask
        if (msg.hidePlayer) {
            mask |= PlayerVisuals.HIDE_ALL_VANILLA;
        }

        var v = new ClientPlayerVisualsCache.Visuals(baseSkin, atts, mask, msg.hiddenBones, tints);

        // Renderer-side state for this entity id is cleared before the cache changes, so stale
        // attachment and bone instances are not reused.
        PlayerAttachmentRegistry.clearPlayer(msg.entityId);
        BoneMountedRegistry.clearForPlayer(msg.entityId);

        UUID entityUuid = null;
        // Any Throwable from the lookup is swallowed, so the cache update below still runs.
        try {
            if (mc.f_91073_ != null) {
                Entity ent = mc.f_91073_.m_6815_(msg.entityId);
                if (ent != null) {
                    entityUuid = ent.m_20148_();
                    if (ent instanceof Player pl) {
                        ClientAttachmentAnimCache.clearPlayer(pl.m_20148_());
                    } else {
                        ClientDisguiseAnimCache.clear(entityUuid);
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Runs for players as well as other entities, so disguise animation state is cleared
        // whenever the entity is found.
        if (entityUuid != null) {
            ClientDisguiseAnimCache.clear(entityUuid);
        }

        // An empty snapshot removes the entry instead of storing it.
        if (v.isEmpty()) ClientPlayerVisualsCache.remove(msg.entityId);
        else ClientPlayerVisualsCache.set(msg.entityId, v);
    }
}
