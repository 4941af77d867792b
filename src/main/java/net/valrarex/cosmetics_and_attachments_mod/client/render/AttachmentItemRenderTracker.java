/*
 * Records, per entity id, the world tick until which regular hand-item rendering should be
 * suppressed after an attachment drew the mainhand or offhand item. The mark methods set a
 * deadline HIDE_GRACE_TICKS ahead and then sweep stale entries; the shouldHide methods compare the
 * current tick against that deadline. Ticks come from mc.f_91073_.m_46467_() cast to int.
 * Integer.MIN_VALUE means no tick is available: marks are then ignored and queries return false.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Tracks when an attachment rendered the player's hand item (mainhand/offhand),
 * so the regular hand item render can be hidden for a short grace period.
 *
 * Stale entries are pruned opportunistically.
 */
public final class AttachmentItemRenderTracker {
    private AttachmentItemRenderTracker() {}

    private static final class Entry {
        /**
         * Fields start at MIN_VALUE, so a freshly created entry hides nothing until it is marked.
         */
        int mainhandHideUntilTick = Integer.MIN_VALUE;
        int offhandHideUntilTick = Integer.MIN_VALUE;
        int lastTouchedTick = Integer.MIN_VALUE;
    }

    private static final Map<Integer, Entry> BY_PLAYER_ID = new ConcurrentHashMap<>();
    /**
     * Because queries use >=, a mark at tick 100 hides through tick 102 inclusive.
     */
    private static final int HIDE_GRACE_TICKS = 2;

    private static int currentTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91073_ != null) return (int) mc.f_91073_.m_46467_();
        return Integer.MIN_VALUE;
    }

    /**
     * Walks the whole map on every mark, so its cost grows with the number of tracked ids.
     */
    private static void cleanupIfNeeded(int now) {
        if (now == Integer.MIN_VALUE) return;

        // Remove entries that are clearly stale.
        Iterator<Map.Entry<Integer, Entry>> it = BY_PLAYER_ID.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Entry> e = it.next();
            Entry v = e.getValue();
            if (v == null) {
                it.remove();
                continue;
            }

            int maxHide = Math.max(v.mainhandHideUntilTick, v.offhandHideUntilTick);
            // If hides expired long ago and it hasn't been touched recently, drop it.
            if (maxHide < (now - 20) && v.lastTouchedTick < (now - 20)) {
                it.remove();
            }
        }
    }

    public static void markMainhandShown(int playerId) {
        int now = currentTick();
        if (now == Integer.MIN_VALUE) return;

        Entry v = BY_PLAYER_ID.computeIfAbsent(playerId, k -> new Entry());
        v.mainhandHideUntilTick = now + HIDE_GRACE_TICKS;
        v.lastTouchedTick = now;

        // opportunistic prune of stale entries
        cleanupIfNeeded(now);
    }

    public static void markOffhandShown(int playerId) {
        int now = currentTick();
        if (now == Integer.MIN_VALUE) return;

        Entry v = BY_PLAYER_ID.computeIfAbsent(playerId, k -> new Entry());
        v.offhandHideUntilTick = now + HIDE_GRACE_TICKS;
        v.lastTouchedTick = now;

        cleanupIfNeeded(now);
    }

    public static boolean shouldHideMainhand(int playerId) {
        int now = currentTick();
        if (now == Integer.MIN_VALUE) return false;
        Entry v = BY_PLAYER_ID.get(playerId);
        // An id with no entry is never hidden.
        return v != null && v.mainhandHideUntilTick >= now;
    }

    public static boolean shouldHideOffhand(int playerId) {
        int now = currentTick();
        if (now == Integer.MIN_VALUE) return false;
        Entry v = BY_PLAYER_ID.get(playerId);
        return v != null && v.offhandHideUntilTick >= now;
    }
}
