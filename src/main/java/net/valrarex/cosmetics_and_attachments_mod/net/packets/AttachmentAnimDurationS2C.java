/*
 * Carries, from server to client, how many ticks one loop of a named animation on an attachment
 * lasts. The server builds it with the public constructor. encode writes the attachment id, the
 * animation name and the tick count, and the buffer constructor reads them back in that order.
 * handle then passes the decoded message to ClientDispatch.animDuration on the main thread.
 */
package net.valrarex.cosmetics_and_attachments_mod.net.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.net.ClientDispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttachmentAnimDurationS2C {
    private static final Logger LOGGER = LogManager.getLogger("cosmetics_and_attachments_mod");

    public final String attachmentId;
    public final String anim;
    public final int ticksPerLoop;

    public AttachmentAnimDurationS2C(String attachmentId, String anim, int ticksPerLoop) {
        this.attachmentId = attachmentId == null ? "" : attachmentId;
        this.anim = anim == null ? "" : anim;
        // Negative tick counts become 0 here and again on decode, so the field never goes below 0;
        // for example, -5 becomes 0.
        this.ticksPerLoop = Math.max(0, ticksPerLoop);
    }

    public AttachmentAnimDurationS2C(FriendlyByteBuf buf) {
        this.attachmentId = buf.m_130136_(32767);
        this.anim = buf.m_130136_(32767);
        this.ticksPerLoop = Math.max(0, buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(attachmentId);
        buf.m_130070_(anim);
        buf.m_130130_(ticksPerLoop);
    }

    public static void handle(AttachmentAnimDurationS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            try {
                ClientDispatch.animDuration(msg, AttachmentAnimDurationS2C.class);
            } catch (Throwable t) {
                LOGGER.error("AttachmentAnimDurationS2C failed", t);
            }
        });
        c.setPacketHandled(true);
    }
}
