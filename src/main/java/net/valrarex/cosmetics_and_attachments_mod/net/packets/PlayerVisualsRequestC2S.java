/*
 * Sends a client's complete chosen look to the server: base skin, a hide-player flag, a
 * hidden-parts mask, hidden bone names and attachment id/texture pairs. encode writes each list as
 * a count followed by its items. The buffer constructor, reached through decode, reads them back
 * in the same order. handle applies the whole set to the sending player through
 * CAAMApi.applyVisualsServer on the main thread.
 */
package net.valrarex.cosmetics_and_attachments_mod.net.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;

public class PlayerVisualsRequestC2S {
    public final String baseSkin;
    public final boolean hidePlayer;
    public final int hiddenParts;
    public final List<String> hiddenBones;
    public final List<PlayerVisualsSyncS2C.Entry> entries;

    public PlayerVisualsRequestC2S(String baseSkin, boolean hidePlayer, int hiddenParts, List<String> hiddenBones, List<PlayerVisualsSyncS2C.Entry> entries) {
        this.baseSkin = baseSkin == null ? "" : baseSkin;
        this.hidePlayer = hidePlayer;
        this.hiddenParts = hiddenParts;
        this.hiddenBones = hiddenBones == null ? List.of() : hiddenBones;
        this.entries = entries == null ? List.of() : entries;
    }

    public PlayerVisualsRequestC2S(FriendlyByteBuf buf) {
        this.baseSkin = buf.m_130277_();
        this.hidePlayer = buf.readBoolean();
        this.hiddenParts = buf.m_130242_();
        int bcount = buf.m_130242_();
        // Initial capacity is the declared count capped by the bytes still unread. A count of
        // 1000000 with 40 bytes left reserves room for 40. A negative count gives capacity 0, and
        // the loop never runs.
        List<String> bones = new ArrayList<>(Math.max(0, Math.min(bcount, buf.readableBytes())));
        for (int i = 0; i < bcount; i++) bones.add(buf.m_130277_());
        this.hiddenBones = bones;
        int count = buf.m_130242_();
        List<PlayerVisualsSyncS2C.Entry> entryList = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            String id = buf.m_130277_();
            String tex = buf.m_130277_();
            entryList.add(new PlayerVisualsSyncS2C.Entry(id, tex));
        }
        this.entries = entryList;
    }

    public static void encode(PlayerVisualsRequestC2S msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.baseSkin);
        buf.writeBoolean(msg.hidePlayer);
        buf.m_130130_(msg.hiddenParts);
        buf.m_130130_(msg.hiddenBones.size());
        // Null bone names go out as empty strings, so every counted item is still written as a
        // string for the reader.
        for (String s : msg.hiddenBones) buf.m_130070_(s == null ? "" : s);
        buf.m_130130_(msg.entries.size());
        for (PlayerVisualsSyncS2C.Entry e : msg.entries) {
            buf.m_130070_(e.id);
            buf.m_130070_(e.tex);
        }
    }

    public static PlayerVisualsRequestC2S decode(FriendlyByteBuf buf) {
        return new PlayerVisualsRequestC2S(buf);
    }

    public static void handle(PlayerVisualsRequestC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A message with no sending player is ignored, because the apply call needs a
            // ServerPlayer.
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            CAAMApi.applyVisualsServer(sp, msg.baseSkin, msg.hidePlayer, msg.hiddenParts, msg.hiddenBones, msg.entries);
        });
        ctx.get().setPacketHandled(true);
    }
}
