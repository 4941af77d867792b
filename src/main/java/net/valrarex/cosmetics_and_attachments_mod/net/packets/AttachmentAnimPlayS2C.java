/*
 * Tells clients to play an animation on a given player's attachment, naming the player by both an
 * int id and a UUID. encode writes the fields in a fixed order, and the buffer constructor reads
 * them back in the same order. handle forwards the message to ClientDispatch.attachmentAnim on the
 * main thread and logs the player id if that throws.
 */
package net.valrarex.cosmetics_and_attachments_mod.net.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.net.ClientDispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttachmentAnimPlayS2C {
    private static final Logger LOGGER = LogManager.getLogger("cosmetics_and_attachments_mod");

    public final int playerId;
    public final UUID playerUuid;

    public final String attachmentId;
    public final String anim;
    public final int loops;

    public final boolean playToEnd;
    public final boolean restart;

    public AttachmentAnimPlayS2C(int playerId, UUID playerUuid, String attachmentId, String anim, int loops, boolean playToEnd, boolean restart) {
        this.playerId = playerId;
        // The UUID is stored as given, while only the two strings get an empty-string default.
        this.playerUuid = playerUuid;
        this.attachmentId = attachmentId == null ? "" : attachmentId;
        this.anim = anim == null ? "" : anim;
        // Both construction paths keep loops at 1 or more: the constructor maps any value <= 0 to
        // 1, and decode applies Math.max(1, ...), so a sent 0 arrives as 1.
        this.loops = loops <= 0 ? 1 : loops;
        this.playToEnd = playToEnd;
        this.restart = restart;
    }

    public AttachmentAnimPlayS2C(FriendlyByteBuf buf) {
        this.playerId = buf.readInt();
        this.playerUuid = buf.m_130259_();
        this.attachmentId = buf.m_130136_(32767);
        this.anim = buf.m_130136_(32767);
        this.loops = Math.max(1, buf.m_130242_());
        this.playToEnd = buf.readBoolean();
        this.restart = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(playerId);
        buf.m_130077_(playerUuid);
        buf.m_130070_(attachmentId);
        buf.m_130070_(anim);
        buf.m_130130_(loops);
        buf.writeBoolean(playToEnd);
        buf.writeBoolean(restart);
    }

    public static void handle(AttachmentAnimPlayS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();

        c.enqueueWork(() -> {
            try {
                ClientDispatch.attachmentAnim(msg, AttachmentAnimPlayS2C.class);
            } catch (Throwable t) {
                LOGGER.error("AttachmentAnimPlayS2C failed playerId={}", msg.playerId, t);
            }
        });

        c.setPacketHandled(true);
    }
}
