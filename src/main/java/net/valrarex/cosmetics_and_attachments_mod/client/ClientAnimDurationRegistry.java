/*
 * Stores animation lengths in ticks in a concurrent map, keyed by attachment id and animation name
 * joined with "|". Blank ids, blank names and non-positive lengths are never stored, so get
 * returns 0 both for pairs never registered and for blank arguments.
 */
package net.valrarex.cosmetics_and_attachments_mod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientAnimDurationRegistry {
    private ClientAnimDurationRegistry() {}

    private static final Map<String, Integer> DUR = new ConcurrentHashMap<>();

    public static void register(String attachmentId, String anim, int ticks) {
        if (attachmentId == null || attachmentId.isEmpty()) return;
        if (anim == null || anim.isEmpty()) return;
        if (ticks <= 0) return;
        // A later register for the same pair replaces the earlier length.
        DUR.put(key(attachmentId, anim), ticks);
    }

    public static int get(String attachmentId, String anim) {
        if (attachmentId == null || attachmentId.isEmpty()) return 0;
        if (anim == null || anim.isEmpty()) return 0;
        Integer v = DUR.get(key(attachmentId, anim));
        return v == null ? 0 : v;
    }

    private static String key(String attachmentId, String anim) {
        return attachmentId + "|" + anim;
    }
}
