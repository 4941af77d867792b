/*
 * Holds client-side visuals for each entity id. The Visuals constructor copies the incoming maps
 * and normalizes their keys: normId for attachment ids, normBone for bone names. It drops blank,
 * "null" and null entries and stores the results as unmodifiable collections. set treats null or
 * empty visuals as a removal, so a null from get means the entity has nothing to show. normId also
 * serves as the key function of ClientAttachmentAnimCache, so attachment ids compare equal across
 * both caches.
 */
package net.valrarex.cosmetics_and_attachments_mod.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

/**
 * Entity-id-keyed player visuals cache.
 *
 * Stores base skin, attachments, hidden parts, hidden bones and per-attachment bone tints per entity id.
 */
public final class ClientPlayerVisualsCache {
    private ClientPlayerVisualsCache() {}

    /**
     * The id is normalized on construction; texture is stored as given, null included.
     */
    public static final class Attachment {
        public final String id;
        public final ResourceLocation texture;

        public Attachment(String id, ResourceLocation texture) {
            this.id = normId(id);
            this.texture = texture;
        }
    }

    public static final class Visuals {
        public final ResourceLocation baseSkin;
        public final Map<String, Attachment> attachments;
        public final int hiddenParts;
        public final List<String> hiddenBones;

        // attachmentId -> (bone -> ARGB)
        public final Map<String, Map<String, Integer>> boneTints;

        public Visuals(ResourceLocation baseSkin,
                       Map<String, Attachment> attachments,
                       int hiddenParts,
                       List<String> hiddenBones) {
            this(baseSkin, attachments, hiddenParts, hiddenBones, Map.of());
        }

        public Visuals(ResourceLocation baseSkin,
                       Map<String, Attachment> attachments,
                       int hiddenParts,
                       List<String> hiddenBones,
                       Map<String, Map<String, Integer>> boneTints) {

            this.baseSkin = baseSkin;

            // Copy defensively to avoid mutation surprises
            Map<String, Attachment> norm = new LinkedHashMap<>();
            if (attachments != null && !attachments.isEmpty()) {
                for (var e : attachments.entrySet()) {
                    if (e == null) continue;
                    // The map key is tried first and the attachment's own id second, and an entry
                    // with both blank is dropped. Example: key " " with id "Foo:Bar" stores under
                    // the normalized form of "Foo:Bar". If two keys normalize alike, the later
                    // value wins and the first position is kept.
                    String k = normId(e.getKey());
                    Attachment a = e.getValue();
                    if (a == null) continue;
                    String aid = normId(a.id);
                    if (k.isEmpty()) k = aid;
                    if (k.isEmpty()) continue;
                    // The Attachment is rebuilt with the key as its id, so the key and id always
                    // agree.
                    norm.put(k, new Attachment(k, a.texture));
                }
            }
            this.attachments = Collections.unmodifiableMap(norm);

            this.hiddenParts = hiddenParts;
            // Copies the list so that later changes to the caller's list do not show here; the
            // bone names are not normalized.
            this.hiddenBones = hiddenBones == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(hiddenBones));

            // Normalize per-attachment bone-tint maps
            Map<String, Map<String, Integer>> tNorm = new LinkedHashMap<>();
            if (boneTints != null && !boneTints.isEmpty()) {
                for (var e : boneTints.entrySet()) {
                    if (e == null) continue;
                    String att = normId(e.getKey());
                    if (att.isEmpty()) continue;

                    Map<String, Integer> inner = e.getValue();
                    // An attachment with no usable tints gets no entry at all, so boneTintsFor
                    // returns an empty map for it.
                    if (inner == null || inner.isEmpty()) continue;

                    Map<String, Integer> innerNorm = new LinkedHashMap<>();
                    for (var be : inner.entrySet()) {
                        if (be == null) continue;
                        // Bone names are only trimmed, so their case is kept, unlike attachment
                        // ids.
                        String b = normBone(be.getKey());
                        if (b.isEmpty()) continue;
                        Integer argb = be.getValue();
                        if (argb == null) continue;
                        innerNorm.put(b, argb);
                    }

                    if (!innerNorm.isEmpty()) {
                        tNorm.put(att, Collections.unmodifiableMap(innerNorm));
                    }
                }
            }
            this.boneTints = Collections.unmodifiableMap(tNorm);
        }

        /**
         * True only when all five fields carry nothing; set uses this to decide whether to store
         * or remove.
         */
        public boolean isEmpty() {
            return baseSkin == null
                    && attachments.isEmpty()
                    && hiddenParts == 0
                    && hiddenBones.isEmpty()
                    && boneTints.isEmpty();
        }

        /** Returns normalized bone->ARGB map for a given attachmentId, or empty map. */
        public Map<String, Integer> boneTintsFor(String attachmentId) {
            if (attachmentId == null) return Map.of();
            // The lookup is normalized as well, so differently cased or padded ids find the same
            // tints.
            String key = normId(attachmentId);
            Map<String, Integer> m = boneTints.get(key);
            return m == null ? Map.of() : m;
        }
    }

    private static final Map<Integer, Visuals> BY_ID = new ConcurrentHashMap<>();

    public static void set(int entityId, Visuals visuals) {
        if (visuals == null || visuals.isEmpty()) {
            BY_ID.remove(entityId);
            return;
        }
        BY_ID.put(entityId, visuals);
    }

    public static void remove(int entityId) {
        BY_ID.remove(entityId);
    }

    public static Visuals get(int entityId) {
        return BY_ID.get(entityId);
    }

    public static void clearAll() {
        BY_ID.clear();
    }

    /**
     * True only when every bit of HIDE_ALL_VANILLA is set; hiding just some of the parts returns
     * false.
     */
    public static boolean effectiveHidePlayer(Visuals v) {
        return v != null && ((v.hiddenParts & PlayerVisuals.HIDE_ALL_VANILLA) == PlayerVisuals.HIDE_ALL_VANILLA); // all parts hidden
    }

    public static int effectiveHiddenParts(Visuals v) {
        return v == null ? 0 : v.hiddenParts;
    }

    /**
     * Treats null, blank and the literal "null" alike as "".
     */
    private static String normBone(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) return "";
        return t;
    }

    /**
     * Blank or literal "null" becomes "". Ids that parse once lower-cased come back in
     * resource-location form; otherwise the trimmed text is lower-cased.
     */
    public static String normId(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty() || "null".equalsIgnoreCase(t)) return "";
        // Parses the lower-cased text; a null result falls back to that same lower-cased text, so
        // the output is lower-case either way.
        ResourceLocation rl = ResourceLocation.m_135820_(t.toLowerCase(Locale.ROOT));
        return rl != null ? rl.toString() : t.toLowerCase(Locale.ROOT);
    }
}
