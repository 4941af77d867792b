/*
 * Creates the mod's Forge SimpleChannel once and registers five packet types, each with a fixed
 * numeric id and direction. register must run before any code uses CHANNEL, which stays null until
 * then, and later calls return at once. Each message is bound to an encoder, a decoder that builds
 * it from the buffer, and a handler.
 */
package net.valrarex.cosmetics_and_attachments_mod.net;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimDurationS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimPlayC2S;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.AttachmentAnimPlayS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsSyncS2C;
import net.valrarex.cosmetics_and_attachments_mod.net.packets.PlayerVisualsUpdateC2S;

public final class CAAMNetwork {
    private CAAMNetwork() {}

    /**
     * Both sides send this value, and both the client and server acceptance checks compare it by
     * exact string equality, so a peer with any other value is refused by the channel.
     */
    public static final String PROTOCOL_VERSION = "7";

    public static SimpleChannel CHANNEL = null;

    private static boolean REGISTERED = false;

    public static void register() {
        if (REGISTERED) return;

        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("cosmetics_and_attachments_mod", "caam"),
                () -> PROTOCOL_VERSION,
                v -> PROTOCOL_VERSION.equals(v),
                v -> PROTOCOL_VERSION.equals(v)
        );

        // Ids follow declaration order: PlayerVisualsSyncS2C gets 0, PlayerVisualsUpdateC2S 1,
        // AttachmentAnimPlayS2C 2, AttachmentAnimPlayC2S 3 and AttachmentAnimDurationS2C 4.
        // Reordering or inserting a message shifts every later id, and both sides must agree on
        // the ids.
        int id = 0;

        CHANNEL.registerMessage(
                id++,
                PlayerVisualsSyncS2C.class,
                PlayerVisualsSyncS2C::encode,
                PlayerVisualsSyncS2C::new,
                PlayerVisualsSyncS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        // Unlike the other messages, this one decodes through a static decode method instead of a
        // buffer constructor.
        CHANNEL.registerMessage(
                id++,
                PlayerVisualsUpdateC2S.class,
                PlayerVisualsUpdateC2S::encode,
                PlayerVisualsUpdateC2S::decode,
                PlayerVisualsUpdateC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                id++,
                AttachmentAnimPlayS2C.class,
                AttachmentAnimPlayS2C::encode,
                AttachmentAnimPlayS2C::new,
                AttachmentAnimPlayS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
        CHANNEL.registerMessage(
                id++,
                AttachmentAnimPlayC2S.class,
                AttachmentAnimPlayC2S::encode,
                AttachmentAnimPlayC2S::new,
                AttachmentAnimPlayC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        CHANNEL.registerMessage(
                id++,
                AttachmentAnimDurationS2C.class,
                AttachmentAnimDurationS2C::encode,
                AttachmentAnimDurationS2C::new,
                AttachmentAnimDurationS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Set only after all five registrations, so the guard at the top skips a repeat call only
        // once the whole channel is built.
        REGISTERED = true;
    }
}
