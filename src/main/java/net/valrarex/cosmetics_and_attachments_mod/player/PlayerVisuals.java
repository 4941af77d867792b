package net.valrarex.cosmetics_and_attachments_mod.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Persistent player visual state.
 *
 * IDs:
 * - This mod uses string IDs for uniform permissions/content.
 * - Dino attachments: dinosaurs3d registry IDs (modid:name).
 * - Resource skins: this mod's cosmetic IDs (cosmetics_and_attachments_mod:name).
 *
 * Bone tints:
 * - boneTints maps attachmentId -> (boneName -> ARGB int).
 * - ARGB format: 0xAARRGGBB.
 */
@SuppressWarnings("unused")
public final class PlayerVisuals {

    // ----------------------------------------------------------------------------------------
    // Hidden parts bitmask (vanilla player model parts)
    // ----------------------------------------------------------------------------------------

    // Base skin layers
    public static final int HIDE_HEAD = 1;        // 1 << 0
    public static final int HIDE_HAT = 2;         // 1 << 1
    public static final int HIDE_BODY = 4;        // 1 << 2
    public static final int HIDE_LEFT_ARM = 8;    // 1 << 3
    public static final int HIDE_RIGHT_ARM = 16;  // 1 << 4
    public static final int HIDE_LEFT_LEG = 32;   // 1 << 5
    public static final int HIDE_RIGHT_LEG = 64;  // 1 << 6

    // Skin overlays (jacket + sleeves + pants)
    public static final int HIDE_JACKET = 128;    // 1 << 7
    public static final int HIDE_L_SLEEVE = 256;  // 1 << 8
    public static final int HIDE_R_SLEEVE = 512;  // 1 << 9
    public static final int HIDE_L_PANTS = 1024;  // 1 << 10
    public static final int HIDE_R_PANTS = 2048;  // 1 << 11

    // Armor layers (vanilla armor is NOT guaranteed to be part of the player biped).
    public static final int HIDE_ARMOR_ALL = 4096;    // 1 << 12
    public static final int HIDE_ARMOR_HELM = 8192;   // 1 << 13
    public static final int HIDE_ARMOR_CHEST = 16384; // 1 << 14
    public static final int HIDE_ARMOR_LEGS = 32768;  // 1 << 15
    public static final int HIDE_ARMOR_BOOTS = 65536; // 1 << 16

    // Vanilla held items (not part of the biped)
    public static final int HIDE_ITEM_MAINHAND = 131072; // 1 << 17
    public static final int HIDE_ITEM_OFFHAND = 262144;  // 1 << 18

    // Convenience "all vanilla skin layers" (base skin + overlays). Keep in sync with the layer bits above.
    public static final int HIDE_ALL_VANILLA =
            HIDE_HEAD
                    | HIDE_HAT
                    | HIDE_BODY
                    | HIDE_LEFT_ARM
                    | HIDE_RIGHT_ARM
                    | HIDE_LEFT_LEG
                    | HIDE_RIGHT_LEG
                    | HIDE_JACKET
                    | HIDE_L_SLEEVE
                    | HIDE_R_SLEEVE
                    | HIDE_L_PANTS
                    | HIDE_R_PANTS;

    // ----------------------------------------------------------------------------------------

    public static final class Attachment {
        /** Registry/content ID string (dinosaur3d attachment id OR this mod's cosmetic id). */
        public final String id;
        /** Optional texture override (null means "use renderer default"). */
        public final ResourceLocation texture;

        /**
         * The id is canonicalized through normId, so "Foo:Bar " and "foo:bar" end up equal; a null
         * or "null" id becomes "".
         */
        public Attachment(String id, ResourceLocation texture) {
            this.id = normId(id);
            this.texture = texture;
        }
    }

    /** True if an attachment with exactly this (normalized) id is present. */
    public boolean hasAttachment(String id) {
        // Looks up the key as given, without normalizing it, so callers must pass the canonical
        // form (for example "modid:name", not " ModId:Name ").
        if (id == null || id.isEmpty()) return false;
        return attachments != null && attachments.containsKey(id);
    }

    public static final class BoneTint {
        public final String attachmentId;
        public final String boneName;
        public final int argb;

        /**
         * Both names are normalized; argb is kept as is, so 0x80FF0000 is red at about half alpha.
         */
        public BoneTint(String attachmentId, String boneName, int argb) {
            this.attachmentId = normId(attachmentId);
            this.boneName = normBone(boneName);
            this.argb = argb;
        }
    }

    /** Base skin texture override for the *player model* (null means "use real skin"). */
    public final ResourceLocation baseSkin;

    /** Per-attachment overrides keyed by normalized attachment/cosmetic id string. */
    public final Map<String, Attachment> attachments;

    /** Hidden player model layers (bitmask). */
    public final int hiddenParts;

    /**
     * Hidden player bone names (rig parts). This is independent of vanilla "hiddenParts".
     * Names are literal.
     */
    public final List<String> hiddenBones;

    /**
     * Bone tints per attachment/base-model namespace.
     * Outer key: attachmentId (dino attachment id OR resourceskins id).
     * Inner key: bone name (unique within that model).
     * Value: ARGB int (alpha in high byte).
     */
    public final Map<String, Map<String, Integer>> boneTints;

    /**
     * Constructor without bone tints.
     */
    public PlayerVisuals(ResourceLocation baseSkin,
                         Map<String, Attachment> attachments,
                         int hiddenParts,
                         List<String> hiddenBones) {
        // Map.of() gives an empty tint map, so the result has no tints, not a null map.
        this(baseSkin, attachments, hiddenParts, hiddenBones, Map.of());
    }

    public PlayerVisuals(ResourceLocation baseSkin,
                         Map<String, Attachment> attachments,
                         int hiddenParts,
                         List<String> hiddenBones,
                         Map<String, Map<String, Integer>> boneTints) {

        this.baseSkin = baseSkin;

        // LinkedHashMap keeps the input order, so the NBT list that toTag writes follows insertion
        // order.
        Map<String, Attachment> norm = new LinkedHashMap<>();
        if (attachments != null && !attachments.isEmpty()) {
            for (Map.Entry<String, Attachment> e : attachments.entrySet()) {
                // Null entries and null values are skipped instead of throwing, so partial input
                // still builds.
                if (e == null) continue;
                String k = normId(e.getKey());
                Attachment a = e.getValue();
                if (a == null) continue;

                String aid = normId(a.id);
                // A blank or "null" key falls back to the attachment's own id; the entry is
                // dropped only when both are empty.
                if (k.isEmpty()) k = aid;
                if (k.isEmpty()) continue;

                // Canonicalize: key == attachment id
                norm.put(k, new Attachment(k, a.texture));
            }
        }
        this.attachments = Collections.unmodifiableMap(norm);
        this.hiddenParts = hiddenParts;
        // This is a defensive copy, so later changes to the caller's list never reach this object;
        // the names are not normalized.
        this.hiddenBones = (hiddenBones == null) ? List.of() : Collections.unmodifiableList(new ArrayList<>(hiddenBones));

        // Bone tints: outer key = attachmentId, inner key = boneName, value = ARGB
        Map<String, Map<String, Integer>> tintNorm = new LinkedHashMap<>();
        if (boneTints != null && !boneTints.isEmpty()) {
            for (Map.Entry<String, Map<String, Integer>> e : boneTints.entrySet()) {
                if (e == null) continue;

                String att = normId(e.getKey());
                // Attachment keys are normalized with the same rule as the attachments map, so
                // both maps use the same ids.
                if (att.isEmpty()) continue;

                Map<String, Integer> bones = e.getValue();
                if (bones == null || bones.isEmpty()) continue;

                Map<String, Integer> inner = new LinkedHashMap<>();
                for (Map.Entry<String, Integer> be : bones.entrySet()) {
                    if (be == null) continue;
                    String bone = normBone(be.getKey());
                    if (bone.isEmpty()) continue;

                    Integer raw = be.getValue();
                    if (raw == null) continue;

                    // Null tint values are dropped; zero is kept, since ARGB 0 is a fully
                    // transparent black tint.
                    inner.put(bone, raw);
                }

                // Outer entries whose bones were all filtered out are not stored, so boneTints
                // never holds an empty inner map.
                if (!inner.isEmpty()) {
                    tintNorm.put(att, Collections.unmodifiableMap(inner));
                }
            }
        }
        // Both levels are unmodifiable, so the object stays immutable once built.
        this.boneTints = Collections.unmodifiableMap(tintNorm);
    }

    public static PlayerVisuals empty() {
        return new PlayerVisuals(null, Map.of(), 0, List.of(), Map.of());
    }

    /** True if this object holds only default state. */
    public boolean isEmpty() {
        // Returns true exactly for the state that empty() builds.
        return baseSkin == null
                && attachments.isEmpty()
                && hiddenParts == 0
                && hiddenBones.isEmpty()
                && boneTints.isEmpty();
    }

    public CompoundTag toTag() {
        CompoundTag out = new CompoundTag();

        if (baseSkin != null) out.m_128359_("baseSkin", baseSkin.toString());
        // A zero bitmask is omitted; fromTag reads a missing int as 0, so the value survives a
        // round trip.
        if (hiddenParts != 0) out.m_128405_("hiddenParts", hiddenParts);

        // attachments list
        ListTag list = new ListTag();
        for (Attachment a : attachments.values()) {
            if (a == null) continue;
            String id = a.id;
            if (id == null || id.isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", normId(id));
            if (a.texture != null) t.m_128359_("tex", a.texture.toString());
            list.add(t);
        }
        // The attachments list is always written, even when empty, unlike hiddenBones and
        // boneTints, which are only written when non-empty.
        out.m_128365_("attachments", list);

        // hidden bones
        if (!hiddenBones.isEmpty()) {
            ListTag bones = new ListTag();
            for (String s : hiddenBones) {
                if (s == null || s.isEmpty()) continue;
                bones.add(StringTag.m_129297_(s));
            }
            out.m_128365_("hiddenBones", bones);
        }

        // bone tints (attachmentId, boneName, argb)
        if (!boneTints.isEmpty()) {
            // The nested map is flattened into one record per (att, bone) pair; fromTag regroups
            // the records by att.
            ListTag tints = new ListTag();
            for (Map.Entry<String, Map<String, Integer>> e : boneTints.entrySet()) {
                final String att = e.getKey();
                final Map<String, Integer> inner = e.getValue();
                if (att == null || att.isEmpty() || inner == null || inner.isEmpty()) continue;

                for (Map.Entry<String, Integer> be : inner.entrySet()) {
                    final String bone = be.getKey();
                    final Integer argb = be.getValue();
                    if (bone == null || bone.isEmpty() || argb == null) continue;

                    CompoundTag t = new CompoundTag();
                    t.m_128359_("att", att);
                    t.m_128359_("bone", bone);
                    t.m_128405_("argb", argb);
                    tints.add(t);
                }
            }
            out.m_128365_("boneTints", tints);
        }

        return out;
    }

    public static PlayerVisuals fromTag(CompoundTag tag) {
        if (tag == null) return empty();

        ResourceLocation base = null;
        // A missing key reads back as an empty string, so no baseSkin means the real skin is used.
        String bs = tag.m_128461_("baseSkin");
        if (bs != null && !bs.isEmpty()) {
            // m_135820_ is used for parsing and its result may be null, which base then holds.
            base = ResourceLocation.m_135820_(bs);
        }

        int hiddenParts = tag.m_128451_("hiddenParts");

        // Tag type ids: 9 = list, 10 = compound, 8 = string
        Map<String, Attachment> map = new LinkedHashMap<>();
        // The type ids 9, 10 and 8 are the NBT list, compound and string tags; lists of any other
        // element type are treated as empty.
        if (tag.m_128425_("attachments", 9)) {
            ListTag list = tag.m_128437_("attachments", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);

                // "id" may be any string; normId canonicalizes it.
                String idRaw = t.m_128461_("id");
                String id = normId(idRaw);
                if (id.isEmpty()) continue;

                ResourceLocation tex = null;
                String ts = t.m_128461_("tex");
                if (ts != null && !ts.isEmpty()) {
                    tex = ResourceLocation.m_135820_(ts);
                }

                // Ids that normalize to the same value collapse, and the last one wins.
                map.put(id, new Attachment(id, tex));
            }
        }

        // hidden bones
        List<String> bonesOut = new ArrayList<>();
        if (tag.m_128425_("hiddenBones", 9)) {
            ListTag bones = tag.m_128437_("hiddenBones", 8);
            for (int i = 0; i < bones.size(); i++) {
                String s = bones.m_128778_(i);
                if (s != null && !s.isEmpty()) bonesOut.add(s);
            }
        }

        // bone tints
        Map<String, Map<String, Integer>> tints = new LinkedHashMap<>();
        if (tag.m_128425_("boneTints", 9)) {
            ListTag list = tag.m_128437_("boneTints", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                String att = normId(t.m_128461_("att"));
                String bone = normBone(t.m_128461_("bone"));
                // A missing argb reads back as 0.
                int argb = t.m_128451_("argb");
                if (att.isEmpty() || bone.isEmpty()) continue;

                // A repeated (att, bone) pair keeps the last argb value.
                tints.computeIfAbsent(att, k -> new LinkedHashMap<>()).put(bone, argb);
            }
        }

        return new PlayerVisuals(base, map, hiddenParts, bonesOut, tints);
    }

    private static String normBone(String boneName) {
        if (boneName == null) return "";
        String s = boneName.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";
        return s;
    }

    /**
     * The result is either "" or a trimmed id; an id that parses as a ResourceLocation is returned
     * in its toString form, which adds the default namespace when none is given.
     */
    private static String normId(String id) {
        if (id == null) return "";
        String s = id.trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) return "";
        ResourceLocation rl = ResourceLocation.m_135820_(s.toLowerCase(Locale.ROOT));
        if (rl != null) return rl.toString();
        // This is reached only when parsing returns null; lower-casing keeps such ids
        // case-insensitive.
        return s.toLowerCase(Locale.ROOT);
    }
}
