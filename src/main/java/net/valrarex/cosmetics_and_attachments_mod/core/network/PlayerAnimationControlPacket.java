/*
 * Carries a player's request to start or stop a named animation, with fade times and playback
 * speed, to the server. The constructor normalizes the name and clamps the numbers, and decode
 * goes through it, so values from the wire get the same limits. handle reads the sender on the
 * network thread and hands everything to HeroPlayerAnimationSystem.handleClientControl on the main
 * thread.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.animation.HeroPlayerAnimationSystem;

// Client -> server request to start or stop an animation on the sending player.
public class PlayerAnimationControlPacket {
    private final boolean start;
    private final String animationName;
    private final int fadeInTicks;
    private final int fadeOutTicks;
    private final float speed;

    public PlayerAnimationControlPacket(boolean start, String animationName, int fadeInTicks, int fadeOutTicks, float speed) {
        this.start = start;
        this.animationName = clean(animationName);
        // Fades are limited to 0..80 ticks: 120 becomes 80 and -5 becomes 0.
        this.fadeInTicks = Math.max(0, Math.min(80, fadeInTicks));
        this.fadeOutTicks = Math.max(0, Math.min(80, fadeOutTicks));
        // Speed is limited to 0.05..8.0, so a zero or negative speed becomes 0.05; NaN becomes 1.0.
        this.speed = Float.isNaN(speed) ? 1.0F : Math.max(0.05F, Math.min(8.0F, speed));
    }

    public static void encode(PlayerAnimationControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.start);
        // The 160 here must match the 160 passed to m_130136_ in decode. Fade ticks are written
        // with m_130130_ and read back with m_130242_, so these calls must stay paired.
        buffer.m_130072_(packet.animationName, 160);
        buffer.m_130130_(packet.fadeInTicks);
        buffer.m_130130_(packet.fadeOutTicks);
        buffer.writeFloat(packet.speed);
    }

    public static PlayerAnimationControlPacket decode(FriendlyByteBuf buffer) {
        return new PlayerAnimationControlPacket(
                buffer.readBoolean(),
                buffer.m_130136_(160),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readFloat()
        );
    }

    public static void handle(PlayerAnimationControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Read from the context before enqueueing, then captured by the lambda.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> HeroPlayerAnimationSystem.handleClientControl(
                sender,
                packet.start,
                packet.animationName,
                packet.fadeInTicks,
                packet.fadeOutTicks,
                packet.speed
        ));
        context.setPacketHandled(true);
    }

    private static String clean(String animationName) {
        if (animationName == null) return "";
        // Locale.ROOT keeps the lowercase mapping independent of the host locale, so " Wave "
        // becomes "wave" on every machine.
        return animationName.trim().toLowerCase(Locale.ROOT);
    }
}
