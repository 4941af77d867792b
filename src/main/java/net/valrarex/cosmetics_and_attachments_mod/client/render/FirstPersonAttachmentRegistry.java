/*
 * ConcurrentHashMap from normalized attachment id to FirstPersonAttachmentConfig. Ids are
 * lowercased and passed through ResourceLocation before use as keys. Unknown or blank ids read
 * back as a fresh none() config, never null.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Stores first-person rules per attachment id.
 */
public final class FirstPersonAttachmentRegistry {
    private FirstPersonAttachmentRegistry() {}

    private static final Map<String, FirstPersonAttachmentConfig> CFG = new ConcurrentHashMap<>();

    /**
     * Passing a null config removes the entry, and blank ids are ignored.
     */
    public static void set(String attachmentId, FirstPersonAttachmentConfig cfg) {
        String id = normId(attachmentId);
        if (id.isEmpty()) return;
        if (cfg == null) CFG.remove(id);
        else CFG.put(id, cfg);
    }

    public static FirstPersonAttachmentConfig get(String attachmentId) {
        String id = normId(attachmentId);
        if (id.isEmpty()) return FirstPersonAttachmentConfig.none();
        FirstPersonAttachmentConfig cfg = CFG.get(id);
        return cfg == null ? FirstPersonAttachmentConfig.none() : cfg;
    }

    public static boolean has(String attachmentId) {
        String id = normId(attachmentId);
        return !id.isEmpty() && CFG.containsKey(id);
    }

    /**
     * Lowercases with Locale.ROOT and keys by the ResourceLocation string form, so differently
     * cased spellings share one key. It falls back to the lowercased text when m_135820_ returns
     * null.
     */
    private static String normId(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";
        ResourceLocation rl = ResourceLocation.m_135820_(s.toLowerCase(Locale.ROOT));
        return rl != null ? rl.toString() : s.toLowerCase(Locale.ROOT);
    }
}
