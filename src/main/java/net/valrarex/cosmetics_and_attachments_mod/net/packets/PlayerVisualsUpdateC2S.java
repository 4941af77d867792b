/*
 * Sends a partial change to a player's visuals from client to server, where mask says which
 * sections apply. Every field is carried whatever the mask says. encode writes base skin and
 * hidden parts, then three counted lists, and the buffer constructor reads them back in that
 * order. handle passes the decoded message whole to CAAMApi.applyUpdateServer on the main thread.
 */
package net.valrarex.cosmetics_and_attachments_mod.net.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;

/** Compact, incremental update from client -> server. */
public class PlayerVisualsUpdateC2S {

    // Flags selecting which sections of the update apply
    public static final int UP_BASE_SKIN = 1;
    /**
     * Each flag is a distinct bit, so flags can be combined; for example, UP_BASE_SKIN |
     * UP_HIDDEN_BONES is 1 + 4 = 5.
     */
    public static final int UP_HIDDEN_PARTS = 1 << 1;
    public static final int UP_HIDDEN_BONES = 1 << 2;

    /**
     * This class never tests any flag bit itself; the mask is only carried across the wire.
     */
    public static final int UP_SET_ATTACHMENTS = 1 << 3;     // replace attachments set
    public static final int UP_ADD_ATTACHMENTS = 1 << 4;     // add on top
    public static final int UP_REM_ATTACHMENTS = 1 << 5;     // remove list

    public static final int UP_CLEAR_ALL = 1 << 6;           // reset all visuals

    /**
     * A bit set built from the UP_ constants; for example, UP_ADD_ATTACHMENTS alone is 16.
     */
    public final int mask;
    public final String baseSkin;
    public final int hiddenParts;
    public final List<String> hiddenBones;
    public final List<PlayerVisualsSyncS2C.Entry> attachments;
    public final List<String> removeAttachmentIds;

    public PlayerVisualsUpdateC2S(int mask, String baseSkin, int hiddenParts, List<String> hiddenBones,
                                  List<PlayerVisualsSyncS2C.Entry> attachments, List<String> removeAttachmentIds) {
        this.mask = mask;
        this.baseSkin = baseSkin == null ? "" : baseSkin;
        // hiddenParts is kept as given, including negative values, unlike the sync packet's
        // constructor, which floors it at 0.
        this.hiddenParts = hiddenParts;
        this.hiddenBones = hiddenBones == null ? List.of() : hiddenBones;
        this.attachments = attachments == null ? List.of() : attachments;
        this.removeAttachmentIds = removeAttachmentIds == null ? List.of() : removeAttachmentIds;
    }

    public PlayerVisualsUpdateC2S(FriendlyByteBuf buf) {
        this.mask = buf.m_130242_();
        this.baseSkin = buf.m_130277_();
        this.hiddenParts = buf.m_130242_();

        int bcount = buf.m_130242_();
        // Capacities are capped by the bytes left to read. A negative count yields an empty list
        // because the loop body never runs.
        List<String> bones = new ArrayList<>(Math.max(0, Math.min(bcount, buf.readableBytes())));
        for (int i = 0; i < bcount; i++) bones.add(buf.m_130277_());
        this.hiddenBones = bones;

        int acount = buf.m_130242_();
        List<PlayerVisualsSyncS2C.Entry> attachmentList = new ArrayList<>(Math.max(0, Math.min(acount, buf.readableBytes())));
        for (int i = 0; i < acount; i++) {
            String id = buf.m_130277_();
            String tex = buf.m_130277_();
            attachmentList.add(new PlayerVisualsSyncS2C.Entry(id, tex));
        }
        this.attachments = attachmentList;

        int rcount = buf.m_130242_();
        List<String> removeList = new ArrayList<>(Math.max(0, Math.min(rcount, buf.readableBytes())));
        for (int i = 0; i < rcount; i++) removeList.add(buf.m_130277_());
        this.removeAttachmentIds = removeList;
    }

    public static void encode(PlayerVisualsUpdateC2S msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mask);
        buf.m_130070_(msg.baseSkin);
        buf.m_130130_(msg.hiddenParts);

        buf.m_130130_(msg.hiddenBones.size());
        for (String s : msg.hiddenBones) buf.m_130070_(s == null ? "" : s);

        buf.m_130130_(msg.attachments.size());
        for (PlayerVisualsSyncS2C.Entry e : msg.attachments) {
            // Entry's constructor already replaced a null id or texture with "", so these writes
            // always receive strings.
            buf.m_130070_(e.id);
            buf.m_130070_(e.tex);
        }

        buf.m_130130_(msg.removeAttachmentIds.size());
        for (String s : msg.removeAttachmentIds) buf.m_130070_(s == null ? "" : s);
    }

    public static PlayerVisualsUpdateC2S decode(FriendlyByteBuf buf) {
        return new PlayerVisualsUpdateC2S(buf);
    }

    public static void handle(PlayerVisualsUpdateC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            // The sender is looked up inside the queued task, and updates with no player are
            // dropped.
            ServerPlayer sp = c.getSender();
            if (sp == null) return;
            CAAMApi.applyUpdateServer(sp, msg);
        });
        c.setPacketHandled(true);
    }
}
