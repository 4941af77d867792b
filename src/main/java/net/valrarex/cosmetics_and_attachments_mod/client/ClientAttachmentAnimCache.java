/*
 * Keeps timed animation entries on the client, one per player and attachment. push normalizes the
 * attachment id and animation name. It turns the loop count and a per-loop duration from
 * ClientAnimDurationRegistry into an end tick and stores the entry under the player UUID.
 * getActive and getAnyActive return entries whose end tick has not passed and delete expired ones
 * as they read. Ticks are supplied by the caller, so push and the lookups must be given the same
 * entity tick clock.
 */
package net.valrarex.cosmetics_and_attachments_mod.client;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ClientAttachmentAnimCache {
    private ClientAttachmentAnimCache() {}

    /**
     * Immutable record of one request; anim is never null, and it stays live from startTick
     * through endTick inclusive.
     */
    public static final class Entry {
        public final String anim;
        public final int startTick;
        public final int endTick;
        public final boolean restart;
        public final long reqId;

        Entry(String anim, int startTick, int endTick, boolean restart, long reqId) {
            this.anim = anim == null ? "" : anim;
            this.startTick = startTick;
            this.endTick = endTick;
            this.restart = restart;
            this.reqId = reqId;
        }
    }

    /**
     * Outer key is the player UUID and inner key the normalized attachment id, so a newer push for
     * the same attachment replaces the older entry. Inner maps are concurrent, which lets
     * getAnyActive remove entries while iterating.
     */
    private static final Map<UUID, Map<String, Entry>> DATA = new ConcurrentHashMap<>();
    /**
     * Shared across all players, so every push gets a distinct, increasing reqId, even for a
     * repeated animation.
     */
    private static final AtomicLong REQ_SEQ = new AtomicLong(1L);

    // Clamps the loop count to 1..64.
    private static int clampLoops(int loops) {
        if (loops <= 0) return 1;
        if (loops > 64) return 64;
        return loops;
    }

    /**
     * Uses ClientPlayerVisualsCache.normId so keys match the ids held in player visuals; blank or
     * "null" ids give "" and every caller then does nothing.
     */
    private static String key(String attachmentId) {
        return ClientPlayerVisualsCache.normId(attachmentId);
    }

    /** Overload taking entityTickNow as the second argument. */
    public static void push(UUID playerUuid, int entityTickNow,
                            String attachmentId,
                            String anim,
                            int loops,
                            boolean playToEnd,
                            boolean restart) {
        push(playerUuid, attachmentId, anim, loops, playToEnd, restart, entityTickNow);
    }

    public static void push(UUID playerUuid,
                            String attachmentId,
                            String anim,
                            int loops,
                            boolean playToEnd,
                            boolean restart,
                            int entityTickNow) {

        if (playerUuid == null) return;

        final String id = key(attachmentId);
        if (id.isEmpty()) return;

        String a = (anim == null) ? "" : anim.trim();
        // A blank animation name is stored as "empty" rather than rejected.
        if (a.isEmpty()) a = "empty";

        final int l = clampLoops(loops);

        // Duration per loop (ticks). If unknown, use defaults.
        int perLoop = ClientAnimDurationRegistry.get(id, a);
        // Fallback when the registry reports no positive duration: 80 ticks per loop with
        // playToEnd, 20 without.
        if (perLoop <= 0) {
            perLoop = playToEnd ? 80 : 20;
        }

        // Each loop lasts at least 10 ticks. Example: perLoop 4 with 3 loops gives 10 * 3 = 30;
        // perLoop 30 with 64 loops and no playToEnd gives 1920, which the cap below cuts to 200.
        int durationTicks = Math.max(10, perLoop) * l;

        // If NOT playToEnd, cap the lifetime.
        if (!playToEnd) {
            durationTicks = Math.min(durationTicks, 200); // 10 seconds cap
        }

        final int start = entityTickNow;
        // max(1, …) keeps end at least one tick after start.
        final int end = start + Math.max(1, durationTicks);

        final long reqId = REQ_SEQ.getAndIncrement();

        final Entry entry = new Entry(a, start, end, restart, reqId);
        // Put inside compute, so a lookup that drops the player's emptied map cannot drop it too.
        DATA.compute(playerUuid, (u, m) -> {
            Map<String, Entry> perPlayer = (m == null) ? new ConcurrentHashMap<>() : m;
            perPlayer.put(id, entry);
            return perPlayer;
        });
    }

    public static Entry getActive(UUID playerUuid, String attachmentId, int entityTickNow) {
        if (playerUuid == null) return null;

        final Map<String, Entry> perPlayer = DATA.get(playerUuid);
        if (perPlayer == null) return null;

        final String id = key(attachmentId);
        if (id.isEmpty()) return null;

        final Entry e = perPlayer.get(id);
        if (e == null) return null;

        // Expiry is strictly after endTick. computeIfPresent rechecks emptiness atomically, so a
        // push that refilled the map in between keeps it.
        if (entityTickNow > e.endTick) {
            // expire
            perPlayer.remove(id);
            if (perPlayer.isEmpty()) DATA.computeIfPresent(playerUuid, (u, m) -> m.isEmpty() ? null : m);
            return null;
        }
        return e;
    }

    /** Returns any currently-active entry for the player, dropping expired ones. */
    public static Entry getAnyActive(UUID playerUuid, int entityTickNow) {
        if (playerUuid == null) return null;

        final Map<String, Entry> perPlayer = DATA.get(playerUuid);
        if (perPlayer == null || perPlayer.isEmpty()) return null;

        // Holds the first live entry the iteration yields; ConcurrentHashMap has no insertion
        // order, so with several live attachments the one returned is not fixed.
        Entry first = null;

        // cleanup as we scan
        final Iterator<Map.Entry<String, Entry>> it = perPlayer.entrySet().iterator();
        // The scan continues after a hit so that every expired entry is dropped, not just the ones
        // before the first live one.
        while (it.hasNext()) {
            final Map.Entry<String, Entry> mapEntry = it.next();
            final Entry e = mapEntry.getValue();
            if (e == null || entityTickNow > e.endTick) {
                it.remove();
                continue;
            }
            if (first == null) first = e;
        }

        if (perPlayer.isEmpty()) DATA.computeIfPresent(playerUuid, (u, m) -> m.isEmpty() ? null : m);
        return first;
    }

    /**
     * Has the same expiry cleanup side effect as getAnyActive.
     */
    public static boolean isAnyActive(UUID playerUuid, int entityTickNow) {
        return getAnyActive(playerUuid, entityTickNow) != null;
    }

    public static void clear(UUID playerUuid, String attachmentId) {
        if (playerUuid == null) return;
        final Map<String, Entry> perPlayer = DATA.get(playerUuid);
        if (perPlayer == null) return;

        String id = key(attachmentId);
        if (id.isEmpty()) return;

        // Only the inner entry goes; the player's map stays in DATA even if it is now empty.
        perPlayer.remove(id);
    }

    /**
     * Same as clearAll: drops every attachment entry for that player.
     */
    public static void clearPlayer(UUID playerUuid) {
        clearAll(playerUuid);
    }

    public static void clearAll(UUID playerUuid) {
        if (playerUuid == null) return;
        DATA.remove(playerUuid);
    }
}
