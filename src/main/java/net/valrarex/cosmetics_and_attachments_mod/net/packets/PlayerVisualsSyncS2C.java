/*
 * Carries one entity's complete visual state from server to client: base skin, hide flag,
 * hidden-parts mask, hidden bones, attachment entries and per-bone ARGB tints. from builds it out
 * of a PlayerVisuals. buffer or encode write it, and the buffer constructor or decode read it back
 * in the same order. handle passes the result to ClientDispatch.visuals on the main thread. Entry
 * is also used by the two client-to-server visuals packets.
 */
package net.valrarex.cosmetics_and_attachments_mod.net.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.net.ClientDispatch;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

/** Lightweight sync used server -> client. */
public class PlayerVisualsSyncS2C {
    /**
     * One attachment on the wire, holding its id and its texture as text, each defaulting to ""
     * when null.
     */
    public static final class Entry {
        public final String id;
        public final String tex;

        public Entry(String id, String tex) {
            this.id = id == null ? "" : id;
            this.tex = tex == null ? "" : tex;
        }
    }

    /** Tint payload entry: ARGB color for one bone of one attachment. */
    public static final class TintEntry {
        public final String attachmentId;
        public final String boneName;
        public final int argb;

        public TintEntry(String attachmentId, String boneName, int argb) {
            this.attachmentId = attachmentId == null ? "" : attachmentId;
            this.boneName = boneName == null ? "" : boneName;
            this.argb = argb;
        }
    }

    public final int entityId;
    public final String baseSkin;
    public final boolean hidePlayer;
    public final int hiddenParts;
    public final List<String> hiddenBones;
    public final List<Entry> entries;

    /** Dynamic tint list carried over the wire. */
    public final List<TintEntry> tints;

    public PlayerVisualsSyncS2C(int entityId, String baseSkin, boolean hidePlayer, int hiddenParts, List<String> hiddenBones, List<Entry> entries, List<TintEntry> tints) {
        this.entityId = entityId;
        this.baseSkin = baseSkin == null ? "" : baseSkin;
        this.hidePlayer = hidePlayer;
        // This constructor floors hiddenParts at 0, but the buffer constructor takes the decoded
        // value as is.
        this.hiddenParts = Math.max(0, hiddenParts);
        this.hiddenBones = hiddenBones == null ? List.of() : hiddenBones;
        this.entries = entries == null ? List.of() : entries;
        this.tints = tints == null ? List.of() : tints;
    }

    public PlayerVisualsSyncS2C(FriendlyByteBuf buf) {
        this.entityId = buf.readInt();
        this.baseSkin = buf.m_130277_();
        this.hidePlayer = buf.readBoolean();
        this.hiddenParts = buf.m_130242_();

        int boneCount = buf.m_130242_();
        // Each list's capacity is its count capped by the unread bytes and floored at 0. A huge or
        // negative count therefore reserves no more than what remains.
        List<String> bones = new ArrayList<>(Math.max(0, Math.min(boneCount, buf.readableBytes())));
        for (int i = 0; i < boneCount; i++) bones.add(buf.m_130277_());
        this.hiddenBones = bones;

        int count = buf.m_130242_();
        List<Entry> entryList = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            entryList.add(new Entry(buf.m_130277_(), buf.m_130277_()));
        }
        this.entries = entryList;

        // tint list
        int tintCount = buf.m_130242_();
        List<TintEntry> tintList = new ArrayList<>(Math.max(0, Math.min(tintCount, buf.readableBytes())));
        for (int i = 0; i < tintCount; i++) {
            // Java evaluates these arguments left to right, so the reads take the attachment id,
            // then the bone name, then the colour, just as buffer wrote them.
            tintList.add(new TintEntry(
                    buf.m_130277_(),
                    buf.m_130277_(),
                    buf.readInt()
            ));
        }
        this.tints = tintList;
    }

    /** Instance encoder. */
    public void buffer(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
        buf.m_130070_(baseSkin);
        buf.writeBoolean(hidePlayer);
        buf.m_130130_(hiddenParts);

        buf.m_130130_(hiddenBones.size());
        for (String s : hiddenBones) buf.m_130070_(s == null ? "" : s);

        buf.m_130130_(entries.size());
        for (Entry e : entries) {
            buf.m_130070_(e.id == null ? "" : e.id);
            buf.m_130070_(e.tex == null ? "" : e.tex);
        }

        // tints
        buf.m_130130_(tints.size());
        for (TintEntry t : tints) {
            buf.m_130070_(t.attachmentId == null ? "" : t.attachmentId);
            buf.m_130070_(t.boneName == null ? "" : t.boneName);
            buf.writeInt(t.argb);
        }
    }

    /** Static encoder delegating to the instance encoder. */
    public static void encode(PlayerVisualsSyncS2C msg, FriendlyByteBuf buf) {
        msg.buffer(buf);
    }

    public static PlayerVisualsSyncS2C decode(FriendlyByteBuf buf) {
        return new PlayerVisualsSyncS2C(buf);
    }

    public static void handle(PlayerVisualsSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            try {
                ClientDispatch.visuals(msg, PlayerVisualsSyncS2C.class);
            } catch (Throwable t) {
                // Client-side failures are only printed, and the packet is still marked handled
                // below.
                t.printStackTrace();
            }
        });
        c.setPacketHandled(true);
    }

    /** Convenience factory for servers. */
    public static PlayerVisualsSyncS2C from(int entityId, PlayerVisuals v) {
        // A null PlayerVisuals yields an empty state for the entity: no skin, nothing hidden, no
        // entries and no tints.
        if (v == null) return new PlayerVisualsSyncS2C(entityId, "", false, 0, List.of(), List.of(), List.of());

        List<Entry> out = new ArrayList<>();
        if (v.attachments != null) {
            for (PlayerVisuals.Attachment a : v.attachments.values()) {
                // Attachments with a null or empty id are skipped. The texture is sent as its
                // toString, or as "" when absent.
                if (a != null && a.id != null && !a.id.isEmpty()) {
                    out.add(new Entry(a.id, a.texture == null ? "" : a.texture.toString()));
                }
            }
        }

        // shallow copy of dynamic tints into TintEntry list
        List<TintEntry> tintOut = new ArrayList<>();
        if (v.boneTints != null && !v.boneTints.isEmpty()) {
            for (Map.Entry<String, Map<String, Integer>> e : v.boneTints.entrySet()) {
                String attachmentId = e.getKey();
                Map<String, Integer> inner = e.getValue();
                // The nested map is flattened into one TintEntry per attachment and bone. For
                // example, {hat: {brim: 0xFFFF0000, top: 0xFF00FF00}} gives two entries for hat.
                // Blank keys, empty inner maps and null colours are dropped.
                if (attachmentId == null || attachmentId.isEmpty() || inner == null || inner.isEmpty()) continue;

                for (Map.Entry<String, Integer> be : inner.entrySet()) {
                    String bone = be.getKey();
                    Integer argb = be.getValue();
                    if (bone == null || bone.isEmpty() || argb == null) continue;
                    tintOut.add(new TintEntry(attachmentId, bone, argb));
                }
            }
        }

        int mask = Math.max(0, v.hiddenParts);
        // hidePlayer is derived, not stored. It is true only when every bit of HIDE_ALL_VANILLA is
        // set in the mask, so a mask with only some of those bits sends false.
        boolean hide = (mask & PlayerVisuals.HIDE_ALL_VANILLA) == PlayerVisuals.HIDE_ALL_VANILLA;

        return new PlayerVisualsSyncS2C(
                entityId,
                v.baseSkin == null ? "" : v.baseSkin.toString(),
                hide,
                mask,
                (v.hiddenBones == null ? List.of() : v.hiddenBones),
                out,
                tintOut
        );
    }
}
