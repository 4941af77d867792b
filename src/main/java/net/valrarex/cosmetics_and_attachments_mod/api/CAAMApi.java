/*
 * Reads and changes each player's cosmetic visuals (base skin, attachments, a hidden-parts
 * bitmask, hidden bone names and per-bone tints) and starts attachment animations. Server setters
 * build a new PlayerVisuals from the current one, save it in the player's capability store and
 * broadcast a PlayerVisualsSyncS2C to the player and everyone tracking them. Client setters that
 * take a player do nothing unless it is the local player; they send a PlayerVisualsUpdateC2S
 * request instead, which applyUpdateServer turns into the same store-and-broadcast step. Queries
 * first look in the client caches when running on the physical client, then fall back to the
 * capability store or to SERVER_ATTACHMENT_ANIMS. All names pass through norm, normId or normBone
 * first, so blank or literal "null" values are ignored and attachment ids are lowercased.
 */
package net.valrarex.cosmetics_and_attachments_mod.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientAnimQuery;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.net.CAAMNetwork;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimPlayC2S;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimPlayS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsSyncS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsUpdateC2S;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;

public final class CAAMApi {

    private CAAMApi() {}

    /**
     * Server-side animation playback windows, keyed by player UUID and then by normalized
     * attachment id. rememberServerAttachmentAnim adds entries. Entries are removed only lazily,
     * when getServerAttachmentAnim or getAnyServerAttachmentAnim reads one whose end tick has
     * passed. Both levels are ConcurrentHashMaps.
     */
    private static final Map<UUID, Map<String, ServerAttachmentAnimEntry>> SERVER_ATTACHMENT_ANIMS = new ConcurrentHashMap<>();

    /**
     * One remembered playback: the normalized anim name and the last tick at which it still counts
     * as playing. The window is inclusive: an anim started at tick 1000 with a 60-tick estimate
     * gets endTick 1060, is still reported at tick 1060 and is pruned at 1061.
     */
    private static final class ServerAttachmentAnimEntry {
        final String anim;
        final long endTick;

        ServerAttachmentAnimEntry(String anim, long endTick) {
            // A null anim is stored as the empty string, which every getter treats as nothing
            // playing.
            this.anim = anim == null ? "" : anim;
            this.endTick = endTick;
        }
    }

    /**
     * Bits 0 to 11 hide the parts and overlay layers named below; together they make up
     * HIDE_ALL_VANILLA.
     */
    public static final int HIDE_HEAD = 1 << 0;
    public static final int HIDE_HAT = 1 << 1;
    public static final int HIDE_BODY = 1 << 2;
    public static final int HIDE_LEFT_ARM = 1 << 3;
    public static final int HIDE_RIGHT_ARM = 1 << 4;
    public static final int HIDE_LEFT_LEG = 1 << 5;
    public static final int HIDE_RIGHT_LEG = 1 << 6;
    public static final int HIDE_JACKET = 1 << 7;
    public static final int HIDE_L_SLEEVE = 1 << 8;
    public static final int HIDE_R_SLEEVE = 1 << 9;
    public static final int HIDE_L_PANTS = 1 << 10;
    public static final int HIDE_R_PANTS = 1 << 11;

    /**
     * The armor bits 12 to 16 lie above HIDE_ALL_VANILLA, so the hidePlayer flag in the setters
     * leaves them exactly as the caller passed them.
     */
    public static final int HIDE_ARMOR_ALL = 1 << 12;
    public static final int HIDE_ARMOR_HELM = 1 << 13;
    public static final int HIDE_ARMOR_CHEST = 1 << 14;
    public static final int HIDE_ARMOR_LEGS = 1 << 15;
    public static final int HIDE_ARMOR_BOOTS = 1 << 16;

    /**
     * (1 << 12) - 1 is 4095, which sets bits 0 to 11: every flag from HIDE_HEAD to HIDE_R_PANTS,
     * but no armor or held-item flag.
     */
    public static final int HIDE_ALL_VANILLA = (1 << 12) - 1;

    /**
     * The held-item bits are 17 and 18; HIDE_ITEM_BOTH_HANDS is 131072 | 262144 = 393216.
     */
    public static final int HIDE_ITEM_MAINHAND = 1 << 17;
    public static final int HIDE_ITEM_OFFHAND = 1 << 18;
    public static final int HIDE_ITEM_BOTH_HANDS = HIDE_ITEM_MAINHAND | HIDE_ITEM_OFFHAND;

    /**
     * A function from the current visuals to their replacement. mutateServer substitutes
     * PlayerVisuals.empty() for a missing store or a stored null before calling it.
     */
    private interface Mutator {
        PlayerVisuals apply(PlayerVisuals current);
    }

    private static Player localClientPlayer() {
        // The physical-side check keeps the client-only Minecraft class from being touched on a
        // dedicated server. Any failure reading the instance or its f_91074_ field yields null
        // instead of an exception.
        if (!FMLEnvironment.dist.isClient()) return null;
        try {
            Minecraft mc = Minecraft.m_91087_();
            return mc == null ? null : mc.f_91074_;
        } catch (Throwable t) {

            return null;
        }
    }

    private static boolean isLocalClientPlayer(Player p) {
        Player lp = localClientPlayer();
        // Compares the values returned by m_19879_, not object identity, so a different Player
        // instance with the same value still passes. The result is false whenever there is no
        // local player.
        return lp != null && p != null && p.m_19879_() == lp.m_19879_();
    }

    public static boolean hasAttachment(Player player, String attachmentId) {
        if (player == null) return false;
        // Ids go through normId, so "Mod:Hat " and "mod:hat" look up the same key; a blank or
        // "null" id answers false.
        String id = normId(attachmentId);
        if (id.isEmpty()) return false;

        // On the client, a hit in ClientPlayerVisualsCache answers true at once. A miss, or any
        // exception from the cache, falls through to the capability store; off the physical client
        // only the store is read.
        if (FMLEnvironment.dist.isClient()) {
            try {
                ClientPlayerVisualsCache.Visuals cached = ClientPlayerVisualsCache.get(player.m_19879_());
                if (cached != null && cached.attachments != null && cached.attachments.containsKey(id)) return true;
            } catch (Throwable ignored) {

            }
        }

        // A missing store or a stored null both answer false.
        PlayerVisualsCapability.PlayerVisualsStore store = PlayerVisualsCapability.store(player);
        PlayerVisuals visuals = store == null ? null : store.get();
        return visuals != null && visuals.hasAttachment(id);
    }

    public static boolean hasAnyAttachment(Player player) {
        if (player == null) return false;

        // Uses the same two-step lookup as hasAttachment, but only asks whether an attachment map
        // is non-empty.
        if (FMLEnvironment.dist.isClient()) {
            try {
                ClientPlayerVisualsCache.Visuals cached = ClientPlayerVisualsCache.get(player.m_19879_());
                if (cached != null && cached.attachments != null && !cached.attachments.isEmpty()) return true;
            } catch (Throwable ignored) {

            }
        }

        PlayerVisualsCapability.PlayerVisualsStore store = PlayerVisualsCapability.store(player);
        PlayerVisuals visuals = store == null ? null : store.get();
        return visuals != null && visuals.attachments != null && !visuals.attachments.isEmpty();
    }

/**
 * Returns the currently active animation for a specific attachment.
 *
 * Client runtime uses the cache populated by S2C packets via {@link ClientAnimQuery}.
 * Server falls back to server-remembered playback windows.
 */
public static String getActiveAttachmentAnim(Player player, String attachmentId) {
    if (player == null) return "";
    String id = normId(attachmentId);
    if (id.isEmpty()) return "";

    // A null or empty result from ClientAnimQuery, or an exception, does not end the lookup; on
    // the client the server window map is consulted as well.
    if (FMLEnvironment.dist.isClient()) {
        try {
            String active = ClientAnimQuery.getActiveAnim(player, id);
            if (active != null && !active.isEmpty()) {
                return active;
            }
        } catch (Throwable ignored) {
        }
    }

    return getServerAttachmentAnim(player, id);
}

public static String getAnyActiveAttachmentAnim(Player player) {
    // Works like getActiveAttachmentAnim but across all of the player's attachments; the empty
    // string means nothing is playing.
    if (player == null) return "";

    if (FMLEnvironment.dist.isClient()) {
        try {
            String active = ClientAnimQuery.getAnyActiveAnim(player);
            if (active != null && !active.isEmpty()) {
                return active;
            }
        } catch (Throwable ignored) {
        }
    }

    return getAnyServerAttachmentAnim(player);
}

public static boolean isAnyAttachmentAnimPlaying(Player player) {
    // These predicates only test the string getters for emptiness. They therefore share the
    // client-first lookup and the lazy pruning of expired server entries.
    return !getAnyActiveAttachmentAnim(player).isEmpty();
}

public static boolean isAttachmentAnimPlaying(Player player, String attachmentId) {
    return !getActiveAttachmentAnim(player, attachmentId).isEmpty();
}

public static boolean isAttachmentAnimPlaying(Player player, String attachmentId, String anim) {
    // The wanted name is compared with equals after norm, so case matters. A blank or "null"
    // wanted name gives false even when something is playing.
    String wanted = norm(anim);
    if (wanted.isEmpty()) return false;
    return wanted.equals(getActiveAttachmentAnim(player, attachmentId));
}

private static void rememberServerAttachmentAnim(ServerPlayer sp, String attachmentId, String anim, int loops, boolean playToEnd) {
    if (sp == null) return;
    String id = normId(attachmentId);
    String normAnim = norm(anim);
    // Nothing is recorded for a blank id or anim, which matches the early return in
    // playAttachmentAnimServer.
    if (id.isEmpty() || normAnim.isEmpty()) return;

    // The length depends only on loops and playToEnd through estimateAttachmentAnimTicks; the anim
    // name does not affect it.
    int durationTicks = estimateAttachmentAnimTicks(loops, playToEnd);

    // The end tick is the current tick read through m_9236_().m_46467_() plus at least one tick.
    long endTick = sp.m_9236_().m_46467_() + Math.max(1, durationTicks);
    // computeIfAbsent creates the per-player map on first use. A second play for the same
    // attachment replaces its earlier window rather than queuing behind it.
    SERVER_ATTACHMENT_ANIMS
            .computeIfAbsent(sp.m_20148_(), ignored -> new ConcurrentHashMap<>())
            .put(id, new ServerAttachmentAnimEntry(normAnim, endTick));
}

private static String getServerAttachmentAnim(Player player, String attachmentId) {
    if (player == null) return "";
    String id = normId(attachmentId);
    if (id.isEmpty()) return "";

    Map<String, ServerAttachmentAnimEntry> perPlayer = SERVER_ATTACHMENT_ANIMS.get(player.m_20148_());
    if (perPlayer == null) return "";

    ServerAttachmentAnimEntry entry = perPlayer.get(id);
    if (entry == null) return "";

    // The comparison is strictly greater, so the entry is still live on endTick itself. An expired
    // entry is removed on this read, and so is the whole per-player map once it is empty.
    if (player.m_9236_().m_46467_() > entry.endTick) {
        perPlayer.remove(id);
        if (perPlayer.isEmpty()) {
            SERVER_ATTACHMENT_ANIMS.remove(player.m_20148_());
        }
        return "";
    }

    return entry.anim == null ? "" : entry.anim;
}

private static String getAnyServerAttachmentAnim(Player player) {
    if (player == null) return "";

    Map<String, ServerAttachmentAnimEntry> perPlayer = SERVER_ATTACHMENT_ANIMS.get(player.m_20148_());
    if (perPlayer == null || perPlayer.isEmpty()) return "";

    // Walks every entry, pruning null or expired ones through the iterator, and keeps the anim of
    // the first live entry it meets. ConcurrentHashMap iteration does not follow insertion order,
    // so with two live anims either one may be returned.
    String first = "";
    Iterator<Map.Entry<String, ServerAttachmentAnimEntry>> it = perPlayer.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry<String, ServerAttachmentAnimEntry> mapEntry = it.next();
        ServerAttachmentAnimEntry entry = mapEntry.getValue();
        if (entry == null || player.m_9236_().m_46467_() > entry.endTick) {
            it.remove();
            continue;
        }

        if (first.isEmpty() && entry.anim != null) {
            first = entry.anim;
        }
    }

    // An emptied per-player map is dropped, the same as in getServerAttachmentAnim.
    if (perPlayer.isEmpty()) {
        SERVER_ATTACHMENT_ANIMS.remove(player.m_20148_());
    }

    return first == null ? "" : first;
}

private static int estimateAttachmentAnimTicks(int loops, boolean playToEnd) {
    // Each loop counts 80 ticks when playToEnd is set and 20 otherwise, and loop counts below 1
    // count as 1. Only the total without playToEnd is capped at 200. Examples: 3 loops without
    // playToEnd give 60; 15 loops give 300, capped to 200; 3 loops with playToEnd give 240.
    int l = clampLoops(loops);
    int perLoop = playToEnd ? 80 : 20;
    int durationTicks = Math.max(10, perLoop) * l;
    if (!playToEnd) {
        durationTicks = Math.min(durationTicks, 200);
    }
    return Math.max(1, durationTicks);
}


    // ------------------------------------------------------------
    // SERVER (authoritative)
    // ------------------------------------------------------------

    public static void setBaseSkinServer(ServerPlayer sp, String baseSkin) {
        if (sp == null) return;
        // rlOrNull turns a blank or "null" skin string into a null baseSkin. Every other field is
        // carried over from the current visuals.
        mutateServer(sp, v -> new PlayerVisuals(
                rlOrNull(baseSkin),
                v.attachments,
                v.hiddenParts,
                v.hiddenBones,
                v.boneTints
        ));
    }

    public static void setAttachmentsServer(ServerPlayer sp, List<PlayerVisuals.Attachment> attachments) {
        if (sp == null) return;
        // Builds an insertion-ordered map keyed by normalized id. Null entries and blank ids are
        // skipped, and a later entry with the same id replaces the earlier one but keeps its first
        // position.
        Map<String, PlayerVisuals.Attachment> map = new LinkedHashMap<>();
        if (attachments != null) {
            for (PlayerVisuals.Attachment a : attachments) {
                if (a == null) continue;
                String id = normId(a.id);
                if (id.isEmpty()) continue;
                // A new Attachment is made so the stored id is the normalized one; the texture is
                // passed on unchanged.
                map.put(id, new PlayerVisuals.Attachment(id, a.texture));
            }
        }
        // The whole attachment map is replaced, so any attachment missing from the list is
        // removed.
        mutateServer(sp, v -> new PlayerVisuals(v.baseSkin, map, v.hiddenParts, v.hiddenBones, v.boneTints));
    }

    public static void clearAttachmentsServer(ServerPlayer sp) {
        if (sp == null) return;
        // Only the attachments are cleared; the skin, hidden parts, bones and tints remain.
        mutateServer(sp, v -> new PlayerVisuals(v.baseSkin, Map.of(), v.hiddenParts, v.hiddenBones, v.boneTints));
    }

    public static void setHideVanillaServer(ServerPlayer sp, boolean hidePlayer, int hiddenPartsMask) {
        if (sp == null) return;
        // A negative mask becomes 0 before hidePlayer ORs in HIDE_ALL_VANILLA. For example,
        // hidePlayer with HIDE_ARMOR_HELM (8192) stores 8192 | 4095 = 12287. The result replaces
        // the stored mask, so held-item bits not passed in are cleared.
        int mask = Math.max(0, hiddenPartsMask);
        if (hidePlayer) mask |= HIDE_ALL_VANILLA;
        final int finalMask = mask;
        mutateServer(sp, v -> new PlayerVisuals(v.baseSkin, v.attachments, finalMask, v.hiddenBones, v.boneTints));
    }

    public static void setHiddenBonesServer(ServerPlayer sp, List<String> hiddenBones) {
        if (sp == null) return;
        // The list is copied into a new ArrayList, so later edits to the caller's list do not
        // reach the stored visuals. Bone names are stored as given, without norm.
        List<String> bones = hiddenBones == null ? List.of() : new ArrayList<>(hiddenBones);
        mutateServer(sp, v -> new PlayerVisuals(v.baseSkin, v.attachments, v.hiddenParts, bones, v.boneTints));
    }

    public static void clearAllServer(ServerPlayer sp) {
        if (sp == null) return;
        // Resets every field, bone tints included; applyVisualsServer, by contrast, keeps the
        // tints.
        mutateServer(sp, v -> new PlayerVisuals(null, Map.of(), 0, List.of(), Map.of()));
    }

    // ------------------------------------------------------------
    // CLIENT (requests server-authoritative state, then server broadcasts)
    // Update mask bits: 1 base skin, 2 hidden parts, 4 hidden bones,
    // 8 replace attachments, 16 add attachments, 32 remove attachments, 64 clear all
    // ------------------------------------------------------------

    public static void setBaseSkinClient(Player clientPlayer, String baseSkin) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        // Across these calls the constructor slots are: update mask, base skin, hidden parts,
        // hidden bones, attachment entries and ids to remove. applyUpdateServer reads only the
        // slots whose mask bit is set. A blank skin is sent as "", which rlOrNull on the server
        // turns into a null skin.
        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_BASE_SKIN,
                norm(baseSkin),
                0,
                List.of(),
                List.of(),
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    public static void setAttachmentsClient(Player clientPlayer, List<PlayerVisualsSyncS2C.Entry> entries) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        // A null list sends an empty set-attachments request. applyUpdateServer treats that as
        // removing every attachment, the same as clearAttachmentsClient.
        List<PlayerVisualsSyncS2C.Entry> safe = entries == null ? List.of() : entries;

        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_SET_ATTACHMENTS,
                "",
                0,
                List.of(),
                safe,
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    public static void clearAttachmentsClient(Player clientPlayer) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_SET_ATTACHMENTS,
                "",
                0,
                List.of(),
                List.of(),
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    public static void clearAllClient(Player clientPlayer) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        // With the clear-all bit set, applyUpdateServer calls clearAllServer and ignores every
        // other bit and slot.
        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_CLEAR_ALL,
                "",
                0,
                List.of(),
                List.of(),
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    public static void setHideVanillaClient(Player clientPlayer, boolean hidePlayer, int hiddenPartsMask) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        // Uses the same mask rule as setHideVanillaServer. The sent mask replaces the server's
        // whole mask, so held-item bits survive only if the caller includes them.
        int mask = Math.max(0, hiddenPartsMask);
        if (hidePlayer) mask |= HIDE_ALL_VANILLA;

        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_HIDDEN_PARTS,
                "",
                mask,
                List.of(),
                List.of(),
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
        // The mask is written into the local cache after sending, so the granular client setters
        // build on it.
        rememberHiddenPartsClient(mask);
    }

    public static void setHiddenBonesClient(Player clientPlayer, List<String> hiddenBones) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        // The hidden-bones bit replaces the whole list on the server, so an empty list clears it.
        // Unlike hidden parts, bones are not written to the local cache.
        List<String> bones = hiddenBones == null ? List.of() : new ArrayList<>(hiddenBones);
        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_HIDDEN_BONES,
                "",
                0,
                bones,
                List.of(),
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    // ------------------------------------------------------------
    // Lightweight apply helpers
    // Convenience wrapper if you want one call to set “everything but anims”.
    // ------------------------------------------------------------

    public static void applyVisualsServer(ServerPlayer sp,
                                         String baseSkin,
                                         boolean hidePlayer,
                                         int hiddenParts,
                                         List<String> hiddenBones,
                                         List<PlayerVisualsSyncS2C.Entry> entries) {
        if (sp == null) return;

        ResourceLocation bs = rlOrNull(baseSkin);

        // Attachments come from sync entries, with textures parsed by rlOrNull. The same skip and
        // last-wins rules as in setAttachmentsServer apply.
        Map<String, PlayerVisuals.Attachment> map = new LinkedHashMap<>();
        if (entries != null) {
            for (PlayerVisualsSyncS2C.Entry e : entries) {
                if (e == null) continue;
                String id = normId(e.id);
                if (id.isEmpty()) continue;
                map.put(id, new PlayerVisuals.Attachment(id, rlOrNull(e.tex)));
            }
        }

        List<String> bones = hiddenBones == null ? List.of() : new ArrayList<>(hiddenBones);
        int mask = Math.max(0, hiddenParts);
        if (hidePlayer) mask |= HIDE_ALL_VANILLA;

        // The store is written directly here rather than through mutateServer. As there, without a
        // store the visuals are still broadcast but not kept.
        PlayerVisualsCapability.PlayerVisualsStore store = PlayerVisualsCapability.store(sp);
        PlayerVisuals cur = store == null ? PlayerVisuals.empty() : store.get();

        // preserve tints when we overwrite visuals via apply
        Map<String, Map<String, Integer>> keepTints = (cur == null) ? Map.of() : cur.boneTints;

        PlayerVisuals v = new PlayerVisuals(bs, map, mask, bones, keepTints);

        if (store != null) store.set(v);

        // TRACKING_ENTITY_AND_SELF sends the sync both to the player and to every client tracking
        // them.
        CAAMNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                PlayerVisualsSyncS2C.from(sp.m_19879_(), v)
        );
    }

    public static void applyUpdateServer(ServerPlayer sp, PlayerVisualsUpdateC2S msg) {
        if (sp == null || msg == null) return;

        // Clear-all takes precedence over every other bit and returns after clearAllServer, which
        // does its own store and broadcast.
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_CLEAR_ALL) != 0) {
            clearAllServer(sp);
            return;
        }

        PlayerVisualsCapability.PlayerVisualsStore store = PlayerVisualsCapability.store(sp);
        PlayerVisuals cur = store == null ? PlayerVisuals.empty() : store.get();
        // A missing store and a stored null both start from empty visuals.
        if (cur == null) cur = PlayerVisuals.empty();

        // doing manual build so we can update only what mask says
        ResourceLocation base = cur.baseSkin;
        int hiddenParts = cur.hiddenParts;
        List<String> hiddenBones = (cur.hiddenBones == null) ? List.of() : cur.hiddenBones;

        // Attachments are copied into a fresh map, so clearing or editing it never touches
        // cur.attachments.
        Map<String, PlayerVisuals.Attachment> attMap = new LinkedHashMap<>();
        if (cur.attachments != null) attMap.putAll(cur.attachments);

        // clone bone tints so the current visuals' maps are not shared
        Map<String, Map<String, Integer>> boneTints = new LinkedHashMap<>();
        if (cur.boneTints != null && !cur.boneTints.isEmpty()) {
            for (Map.Entry<String, Map<String, Integer>> e : cur.boneTints.entrySet()) {
                boneTints.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
        }

        // Each section runs only when its bit is set; otherwise the current value is carried over
        // unchanged.
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_BASE_SKIN) != 0) {
            base = rlOrNull(msg.baseSkin);
        }
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_HIDDEN_PARTS) != 0) {
            // Negative hidden parts from the message are clamped to 0.
            hiddenParts = Math.max(0, msg.hiddenParts);
        }
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_HIDDEN_BONES) != 0) {
            hiddenBones = msg.hiddenBones == null ? List.of() : new ArrayList<>(msg.hiddenBones);
        }

        // The steps run in a fixed order: replace, then add, then remove. With replace and remove
        // both set, entries [a, b] and remove ids [b] leave only a. With replace and add both set,
        // the same entry list is applied twice, which gives the same map.
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_SET_ATTACHMENTS) != 0) {
            attMap.clear();
            if (msg.attachments != null) {
                for (PlayerVisualsSyncS2C.Entry e : msg.attachments) {
                    if (e == null) continue;
                    String id = normId(e.id);
                    if (id.isEmpty()) continue;
                    attMap.put(id, new PlayerVisuals.Attachment(id, rlOrNull(e.tex)));
                }
            }
        }

        // Adding an id that is already present overwrites its texture but keeps its position in
        // the map.
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_ADD_ATTACHMENTS) != 0 && msg.attachments != null) {
            for (PlayerVisualsSyncS2C.Entry e : msg.attachments) {
                if (e == null) continue;
                String id = normId(e.id);
                if (id.isEmpty()) continue;
                attMap.put(id, new PlayerVisuals.Attachment(id, rlOrNull(e.tex)));
            }
        }

        // Removing an id that is not present does nothing.
        if ((msg.mask & PlayerVisualsUpdateC2S.UP_REM_ATTACHMENTS) != 0 && msg.removeAttachmentIds != null) {
            for (String raw : msg.removeAttachmentIds) {
                String k = normId(raw);
                if (!k.isEmpty()) attMap.remove(k);
            }
        }

        // An update message never changes the tints; they are the copied current tints.
        PlayerVisuals next = new PlayerVisuals(base, attMap, hiddenParts, hiddenBones, boneTints);
        if (store != null) store.set(next);

        CAAMNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                PlayerVisualsSyncS2C.from(sp.m_19879_(), next)
        );
    }

    // ------------------------------------------------------------
    // SERVER attachment mutations
    // ------------------------------------------------------------

    public static void addAttachmentServer(ServerPlayer sp, String attachmentId, String tex) {
        if (sp == null) return;
        String id = normId(attachmentId);
        if (id.isEmpty()) return;
        // The texture is parsed once, outside the mutator; a blank texture gives the attachment a
        // null texture.
        ResourceLocation rl = rlOrNull(tex);
        // The map is copied before the put, so the current visuals stay unchanged; re-adding an id
        // replaces its texture in place.
        mutateServer(sp, v -> {
            Map<String, PlayerVisuals.Attachment> map = new LinkedHashMap<>();
            if (v.attachments != null) map.putAll(v.attachments);
            map.put(id, new PlayerVisuals.Attachment(id, rl));
            return new PlayerVisuals(v.baseSkin, map, v.hiddenParts, v.hiddenBones, v.boneTints);
        });
    }

    public static void removeAttachmentServer(ServerPlayer sp, String attachmentId) {
        if (sp == null) return;
        String id = normId(attachmentId);
        if (id.isEmpty()) return;

        // Removing an absent id still stores and broadcasts an unchanged copy.
        mutateServer(sp, v -> {
            Map<String, PlayerVisuals.Attachment> map = new LinkedHashMap<>();
            if (v.attachments != null) map.putAll(v.attachments);
            map.remove(id);
            return new PlayerVisuals(v.baseSkin, map, v.hiddenParts, v.hiddenBones, v.boneTints);
        });
    }

    public static void addAttachmentsServer(ServerPlayer sp, List<PlayerVisuals.Attachment> attachments) {
        // A null or empty list returns before anything is stored or broadcast.
        if (sp == null || attachments == null || attachments.isEmpty()) return;

        mutateServer(sp, v -> {
            Map<String, PlayerVisuals.Attachment> map = new LinkedHashMap<>();
            if (v.attachments != null) map.putAll(v.attachments);

            for (PlayerVisuals.Attachment a : attachments) {
                if (a == null) continue;
                String id = normId(a.id);
                if (id.isEmpty()) continue;
                map.put(id, new PlayerVisuals.Attachment(id, a.texture));
            }

            return new PlayerVisuals(v.baseSkin, map, v.hiddenParts, v.hiddenBones, v.boneTints);
        });
    }

    public static void removeAttachmentsServer(ServerPlayer sp, List<String> attachmentIds) {
        if (sp == null || attachmentIds == null || attachmentIds.isEmpty()) return;

        mutateServer(sp, v -> {
            Map<String, PlayerVisuals.Attachment> map = new LinkedHashMap<>();
            if (v.attachments != null) map.putAll(v.attachments);

            for (String s : attachmentIds) {
                String id = normId(s);
                if (!id.isEmpty()) map.remove(id);
            }

            return new PlayerVisuals(v.baseSkin, map, v.hiddenParts, v.hiddenBones, v.boneTints);
        });
    }

    public static void addAttachmentClient(Player clientPlayer, String attachmentId, String tex) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        String id = normId(attachmentId);
        if (id.isEmpty()) return;

        // The texture is sent as text after norm; the server parses it with rlOrNull, so a blank
        // texture arrives as null.
        PlayerVisualsSyncS2C.Entry e = new PlayerVisualsSyncS2C.Entry(id, norm(tex));

        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_ADD_ATTACHMENTS,
                "",
                0,
                List.of(),
                List.of(e),
                List.of()
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    public static void removeAttachmentClient(Player clientPlayer, String attachmentId) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        String id = normId(attachmentId);
        if (id.isEmpty()) return;

        // Only the remove bit is sent, so the server's other fields stay as they are.
        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_REM_ATTACHMENTS,
                "",
                0,
                List.of(),
                List.of(),
                List.of(id)
        );
        CAAMNetwork.CHANNEL.sendToServer(msg);
    }

    // ------------------------------------------------------------
    // Animations (client rendering)
    // ------------------------------------------------------------

    /**
     * Registers an animation duration (in ticks) on the client.
     */
    public static void registerAnimDurationClient(String attachmentId, String anim, int ticks) {
        if (!FMLEnvironment.dist.isClient()) return;
        String id = normId(attachmentId);
        String a = norm(anim);
        // Ticks below 1 become 1, so 0 or -5 register as one tick.
        int t = Math.max(1, ticks);
        if (id.isEmpty() || a.isEmpty()) return;

        // Looked up by reflection; any failure is ignored.
        try {
            // The registry is found by class name. register must be a public static (String,
            // String, int) method, because getMethod finds only public methods and it is invoked
            // on null.
            Class<?> c = Class.forName("net.valrarex.cosmetics_and_attachments_mod.client.ClientAnimDurationRegistry");
            Method m = c.getMethod("register", String.class, String.class, int.class);
            m.invoke(null, id, a, t);
        } catch (Throwable ignored) {
            // If the registry isn't present, ignore.
        }
    }

    /**
     * Server -> clients broadcast: play an attachment animation for one player.
     *
     * @param loops number of loops; values below 1 are treated as 1
     */
    public static void playAttachmentAnimServer(ServerPlayer sp, String attachmentId, String anim, int loops, boolean playToEnd, boolean restart) {
        if (sp == null) return;
        String id = normId(attachmentId);
        String normAnim = norm(anim);
        if (id.isEmpty() || normAnim.isEmpty()) return;

        // The server window is recorded before the broadcast, so server-side reads see the anim at
        // once.
        rememberServerAttachmentAnim(sp, id, normAnim, loops, playToEnd);

        // The packet carries both the m_19879_ value and the UUID of the player, the normalized id
        // and anim, and the clamped loop count; for example, loops -2 is sent as 1.
        CAAMNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                new AttachmentAnimPlayS2C(sp.m_19879_(), sp.m_20148_(), id, normAnim, clampLoops(loops), playToEnd, restart)
        );
    }

    /**
     * Client -> server request: play an attachment animation on the local player.
     */
    public static void playAttachmentAnimClient(String attachmentId, String anim, int loops, boolean playToEnd, boolean restart) {
        if (!FMLEnvironment.dist.isClient()) return;
        String id = normId(attachmentId);
        String normAnim = norm(anim);
        if (id.isEmpty() || normAnim.isEmpty()) return;

        // Unlike the visual setters, this takes no player, makes no local-player check and records
        // no server window.
        CAAMNetwork.CHANNEL.sendToServer(
                new AttachmentAnimPlayC2S(id, normAnim, clampLoops(loops), playToEnd, restart)
        );
    }

    // ------------------------------------------------------------
    // Bone tints (server-authoritative, replicated to clients)
    // ------------------------------------------------------------

    public static void setBoneTintServer(ServerPlayer sp, String attachmentId, String boneName, int argb) {
        if (sp == null) return;
        String att = normId(attachmentId);
        // The attachment key is normalized like other ids, but the bone name keeps its case, so
        // "Brim" and "brim" are separate tints.
        String bone = normBone(boneName);
        if (att.isEmpty() || bone.isEmpty()) return;

        // Each inner map is copied, so editing t never alters the maps held by the current
        // visuals.
        mutateServer(sp, cur -> {
            Map<String, Map<String, Integer>> t = new LinkedHashMap<>();
            if (cur.boneTints != null && !cur.boneTints.isEmpty()) {
                for (Map.Entry<String, Map<String, Integer>> e : cur.boneTints.entrySet()) {
                    t.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
                }
            }
            // The inner map for an attachment is created with its first tint; argb is stored as
            // given.
            t.computeIfAbsent(att, k -> new LinkedHashMap<>()).put(bone, argb);
            return new PlayerVisuals(cur.baseSkin, cur.attachments, cur.hiddenParts, cur.hiddenBones, t);
        });
    }

    public static void clearBoneTintServer(ServerPlayer sp, String attachmentId, String boneName) {
        if (sp == null) return;
        String att = normId(attachmentId);
        String bone = normBone(boneName);
        if (att.isEmpty() || bone.isEmpty()) return;

        mutateServer(sp, cur -> {
            Map<String, Map<String, Integer>> t = new LinkedHashMap<>();
            if (cur.boneTints != null && !cur.boneTints.isEmpty()) {
                for (Map.Entry<String, Map<String, Integer>> e : cur.boneTints.entrySet()) {
                    t.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
                }
            }
            // An attachment whose last bone tint is cleared is removed, so no empty inner maps are
            // stored. Clearing a tint that does not exist still broadcasts.
            Map<String, Integer> inner = t.get(att);
            if (inner != null) {
                inner.remove(bone);
                if (inner.isEmpty()) t.remove(att);
            }
            return new PlayerVisuals(cur.baseSkin, cur.attachments, cur.hiddenParts, cur.hiddenBones, t);
        });
    }

    public static void clearAllBoneTintsServer(ServerPlayer sp) {
        if (sp == null) return;
        // Only the tints are reset; attachments and the other fields carry over.
        mutateServer(sp, cur -> new PlayerVisuals(cur.baseSkin, cur.attachments, cur.hiddenParts, cur.hiddenBones, Map.of()));
    }

    // ------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------

    private static void mutateServer(ServerPlayer sp, Mutator fn) {
        // This is the shared read-modify-broadcast step for the server setters. The mutator's
        // result is stored when a store exists, then sent to the player and everyone tracking them
        // either way.
        PlayerVisualsCapability.PlayerVisualsStore store = PlayerVisualsCapability.store(sp);
        PlayerVisuals cur = store == null ? PlayerVisuals.empty() : store.get();
        if (cur == null) cur = PlayerVisuals.empty();

        PlayerVisuals next = fn.apply(cur);
        if (store != null) store.set(next);

        CAAMNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                PlayerVisualsSyncS2C.from(sp.m_19879_(), next)
        );
    }

    private static int clampLoops(int loops) {
        // Zero and negative counts become 1; positive counts pass through unchanged.
        return loops <= 0 ? 1 : loops;
    }

    private static String norm(String s) {
        // Trims, and turns null, blank or any-case "null" into "". So " NULL " gives "", while "
        // Hat " gives "Hat" with its case kept.
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty()) return "";
        if ("null".equalsIgnoreCase(t)) return "";
        return t;
    }

    private static String normBone(String s) {
        // keeps the bone name's casing and only trims whitespace
        return norm(s);
    }

    private static String normId(String s) {
        // normalize to lower-case for defensive matching
        String t = norm(s);
        if (t.isEmpty()) return "";
        // After norm the text is lowercased with Locale.ROOT. When m_135820_ returns a
        // ResourceLocation its string form becomes the key; otherwise the lowercased text itself
        // is used.
        ResourceLocation rl = ResourceLocation.m_135820_(t.toLowerCase(Locale.ROOT));
        if (rl != null) return rl.toString();
        return t.toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------
    // Granular UI-friendly setters
    // ------------------------------------------------------------

    public static void setHiddenMaskBitsServer(ServerPlayer sp, int maskBits, boolean hidden) {
        if (sp == null) return;
        int bits = Math.max(0, maskBits);
        // Zero or negative bits return early, without storing or broadcasting anything.
        if (bits == 0) return;

        mutateServer(sp, v -> {
            // Only the given bits are set or cleared; the rest are kept. For example, with hidden
            // false and HIDE_ITEM_MAINHAND, a mask of 131073 becomes 1.
            int nextMask = v.hiddenParts;
            if (hidden) {
                nextMask |= bits;
            } else {
                nextMask &= ~bits;
            }

            return new PlayerVisuals(v.baseSkin, v.attachments, nextMask, v.hiddenBones, v.boneTints);
        });
    }

    public static void setHideItemInHandsServer(ServerPlayer sp, boolean hideMainhand, boolean hideOffhand) {
        if (sp == null) return;

        // Both item bits are written in one mutation and one broadcast; all other bits keep their
        // values.
        mutateServer(sp, v -> {
            int nextMask = v.hiddenParts;

            if (hideMainhand) {
                nextMask |= HIDE_ITEM_MAINHAND;
            } else {
                nextMask &= ~HIDE_ITEM_MAINHAND;
            }

            if (hideOffhand) {
                nextMask |= HIDE_ITEM_OFFHAND;
            } else {
                nextMask &= ~HIDE_ITEM_OFFHAND;
            }

            return new PlayerVisuals(v.baseSkin, v.attachments, nextMask, v.hiddenBones, v.boneTints);
        });
    }

    public static void setHideMainhandItemServer(ServerPlayer sp, boolean hidden) {
        setHiddenMaskBitsServer(sp, HIDE_ITEM_MAINHAND, hidden);
    }

    public static void setHideOffhandItemServer(ServerPlayer sp, boolean hidden) {
        setHiddenMaskBitsServer(sp, HIDE_ITEM_OFFHAND, hidden);
    }

    public static void showHeldItemsServer(ServerPlayer sp) {
        // These shorthands clear or set both held-item bits at once.
        setHideItemInHandsServer(sp, false, false);
    }

    public static void hideHeldItemsServer(ServerPlayer sp) {
        setHideItemInHandsServer(sp, true, true);
    }

    public static void setHiddenMaskBitsClient(Player clientPlayer, int maskBits, boolean hidden) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        int bits = Math.max(0, maskBits);
        if (bits == 0) return;

        // Starts from the local cache, which may already hold a mask this client sent before the
        // server's sync. For example, a cached 5 with HIDE_HAT (2) and hidden true sends 7.
        int currentMask = getClientHiddenParts(clientPlayer);
        int nextMask    = hidden ? (currentMask | bits) : (currentMask & ~bits);

        // The full mask is sent because the hidden-parts bit replaces the server's whole mask.
        sendHiddenPartsClient(nextMask);
    }

    public static void setHideItemInHandsClient(Player clientPlayer, boolean hideMainhand, boolean hideOffhand) {
        if (!FMLEnvironment.dist.isClient()) return;
        if (!isLocalClientPlayer(clientPlayer)) return;

        // Built on the cached mask like setHiddenMaskBitsClient, so non-item bits are resent
        // unchanged.
        int nextMask = getClientHiddenParts(clientPlayer);

        if (hideMainhand) {
            nextMask |= HIDE_ITEM_MAINHAND;
        } else {
            nextMask &= ~HIDE_ITEM_MAINHAND;
        }

        if (hideOffhand) {
            nextMask |= HIDE_ITEM_OFFHAND;
        } else {
            nextMask &= ~HIDE_ITEM_OFFHAND;
        }

        sendHiddenPartsClient(nextMask);
    }

    public static void setHideMainhandItemClient(Player clientPlayer, boolean hidden) {
        setHiddenMaskBitsClient(clientPlayer, HIDE_ITEM_MAINHAND, hidden);
    }

    public static void setHideOffhandItemClient(Player clientPlayer, boolean hidden) {
        setHiddenMaskBitsClient(clientPlayer, HIDE_ITEM_OFFHAND, hidden);
    }

    private static int getClientHiddenParts(Player clientPlayer) {
        if (!FMLEnvironment.dist.isClient()) return 0;
        // A missing cache entry or any exception gives 0, so a setter then sends a mask holding
        // only its own bits.
        if (clientPlayer == null) return 0;

        try {
            ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(clientPlayer.m_19879_());
            return v == null ? 0 : v.hiddenParts;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static void sendHiddenPartsClient(int hiddenParts) {
        if (!FMLEnvironment.dist.isClient()) return;

        PlayerVisualsUpdateC2S msg = new PlayerVisualsUpdateC2S(
                PlayerVisualsUpdateC2S.UP_HIDDEN_PARTS,
                "",
                Math.max(0, hiddenParts),
                List.of(),
                List.of(),
                List.of()
        );

        CAAMNetwork.CHANNEL.sendToServer(msg);
        // Callers have already checked the local player; this method checks only the side. The
        // clamped value is read back from the message so the cache matches what was sent.
        rememberHiddenPartsClient(msg.hiddenParts);
    }

    /**
     * The local cache holds a requested mask until the server's sync replaces it, so a second
     * setter called before then builds on this request.
     */
    private static void rememberHiddenPartsClient(int hiddenParts) {
        Player lp = localClientPlayer();
        if (lp == null) return;
        // Only the hidden parts change. An existing entry keeps its skin, attachments, bones and
        // tints. A missing entry is created with a null skin, empty attachments and empty bones
        // through the four-argument constructor.
        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(lp.m_19879_());
        ClientPlayerVisualsCache.set(lp.m_19879_(), v == null
                ? new ClientPlayerVisualsCache.Visuals(null, Map.of(), hiddenParts, List.of())
                : new ClientPlayerVisualsCache.Visuals(v.baseSkin, v.attachments, hiddenParts, v.hiddenBones, v.boneTints));
    }

    private static ResourceLocation rlOrNull(String s) {
        String t = norm(s);
        if (t.isEmpty()) return null;
        // Unlike normId, the text is not lowercased. Blank or "null" gives null; otherwise the
        // result of m_135820_ is returned as is.
        return ResourceLocation.m_135820_(t);
    }
}
