/*
 * Tells the server which animation the sending player's client reports as finished. The name is
 * trimmed and lowercased on construction, both when built and when decoded. handle forwards it
 * with the sender to HeroPlayerAnimationSystem.handleClientFinished on the main thread.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.animation.HeroPlayerAnimationSystem;

// Client -> server signal that an animation on the sending player has finished.
public class PlayerAnimationFinishedPacket {
    private final String animationName;

    public PlayerAnimationFinishedPacket(String animationName) {
        this.animationName = clean(animationName);
    }

    public static void encode(PlayerAnimationFinishedPacket packet, FriendlyByteBuf buffer) {
        // The length limit of 160 must stay equal to the one in decode.
        buffer.m_130072_(packet.animationName, 160);
    }

    public static PlayerAnimationFinishedPacket decode(FriendlyByteBuf buffer) {
        return new PlayerAnimationFinishedPacket(buffer.m_130136_(160));
    }

    public static void handle(PlayerAnimationFinishedPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> HeroPlayerAnimationSystem.handleClientFinished(sender, packet.animationName));
        context.setPacketHandled(true);
    }

    private static String clean(String animationName) {
        // A null name becomes the empty string, so encode always has a string to write.
        if (animationName == null) return "";
        return animationName.trim().toLowerCase(Locale.ROOT);
    }
}
