/*
 * Lets a client ask the server to play an animation on one of its own attachments. encode writes
 * the id, the name, the loop count and two flags, and the server rebuilds the message from the
 * buffer in that order. On the main thread, handle normalises the attachment id, trims the
 * animation name and checks that the sender's stored visuals hold that attachment. It then clamps
 * the loop count and hands everything to CAAMApi.playAttachmentAnimServer. Any failed check ends
 * the request without a reply.
 */
package net.valrarex.cosmetics_and_attachments_mod.net.packets;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client -> Server request to play a stored attachment animation.
 * Secured-by-default: server will validate sender + attachment membership.
 */
public final class AttachmentAnimPlayC2S {
    private static final Logger LOGGER = LogManager.getLogger("cosmetics_and_attachments_mod");

    public final String attachmentId;
    public final String anim;

    /** Desired loop count: <=0 means 1 loop, >0 means that many loops (capped at 64). */
    public final int loops;

    /** Play-to-end flag passed on to the server API. */
    public final boolean playToEnd;

    /** Restart flag passed on to the server API. */
    public final boolean restart;

    public AttachmentAnimPlayC2S(String attachmentId, String anim, int loops, boolean playToEnd, boolean restart) {
        this.attachmentId = attachmentId == null ? "" : attachmentId;
        this.anim = anim == null ? "" : anim;
        // The loop count is kept raw here and is only clamped in handle, so the wire carries
        // whatever value the client chose.
        this.loops = loops;
        this.playToEnd = playToEnd;
        this.restart = restart;
    }

    public AttachmentAnimPlayC2S(FriendlyByteBuf buf) {
        this.attachmentId = buf.m_130136_(32767);
        this.anim = buf.m_130136_(32767);
        this.loops = buf.m_130242_();
        this.playToEnd = buf.readBoolean();
        this.restart = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(attachmentId);
        buf.m_130070_(anim);
        buf.m_130130_(loops);
        buf.writeBoolean(playToEnd);
        buf.writeBoolean(restart);
    }

    /**
     * Null, blank, or the text "null" in any letter case all yield "". Otherwise the trimmed text
     * is lowercased and passed through ResourceLocation.m_135820_, falling back to the lowercased
     * text when that returns null. For example, " Hat:Top " becomes "hat:top" before parsing.
     */
    private static String normId(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.isEmpty() || ("null".equalsIgnoreCase(t))) return "";
        ResourceLocation rl = ResourceLocation.m_135820_(t.toLowerCase(Locale.ROOT));
        return rl != null ? rl.toString() : t.toLowerCase(Locale.ROOT);
    }

    /**
     * For example, 0 or -3 give 1, 10 stays 10, and 100 gives 64.
     */
    private static int clampLoops(int loops) {
        if (loops <= 0) return 1;
        if (loops > 64) return 64; // hard cap
        return loops;
    }

    public static void handle(AttachmentAnimPlayC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The sender is read before the work is queued, and the queued task drops any request
        // without one.
        ServerPlayer sender = c.getSender();
        c.enqueueWork(() -> {
            try {
                if (sender == null) return;
                if (msg == null) return;

                final String attId = normId(msg.attachmentId);
                if (attId.isEmpty()) return;

                final String anim = msg.anim == null ? "" : msg.anim.trim();
                if (anim.isEmpty()) return;

                PlayerVisualsCapability.PlayerVisualsStore store = PlayerVisualsCapability.store(sender);
                PlayerVisuals v = store == null ? PlayerVisuals.empty() : store.get();
                // No store, no visuals, or empty visuals means the player has nothing to animate,
                // so the request stops here.
                if (v == null || v.isEmpty()) return;

                // Secure: only allow if attachment exists on that player
                if (!v.hasAttachment(attId)) return;

                final int loops = clampLoops(msg.loops);

                // Server plays it via the API
                CAAMApi.playAttachmentAnimServer(sender, attId, anim, loops, msg.playToEnd, msg.restart);

            } catch (Throwable t) {
                LOGGER.error("AttachmentAnimPlayC2S failed", t);
            }
        });
        c.setPacketHandled(true);
    }
}
