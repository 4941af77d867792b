/*
 * Owns the mod's single network channel, registers its eight message types and offers three send
 * helpers. register must run before any message is sent. Each registerMessage call takes the next
 * value of packetId, so the discriminators 0 to 7 follow registration order. The registered flag
 * makes later calls to register do nothing. Both acceptance predicates take only a peer whose
 * version string equals PROTOCOL_VERSION exactly.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModMessages {
    private ModMessages() {}

    /**
     * Compared by exact string equality on both sides, so peers with different message layouts or
     * registration order are only told apart if this value differs.
     */
    private static final String PROTOCOL_VERSION = "7";

    /**
     * Next discriminator; it is advanced only inside register and ends at 8 after one full
     * registration.
     */
    private static int packetId = 0;

    private static boolean registered = false;

    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            id("cosmetics_and_attachments_mod", "caam_core"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private static ResourceLocation id(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static void register() {
        // Repeat calls return here, so packetId is not advanced a second time.
        if (registered) return;

        // Gets id 0. The order of these blocks fixes each message's id; for example
        // FlightControlPacket is fifth and gets 4.
        INSTANCE.registerMessage(packetId++,
                BeamRenderPacket.class,
                BeamRenderPacket::encode,
                BeamRenderPacket::decode,
                BeamRenderPacket::handle);

        INSTANCE.registerMessage(packetId++,
                ScreenShakePacket.class,
                ScreenShakePacket::encode,
                ScreenShakePacket::decode,
                ScreenShakePacket::handle);

        INSTANCE.registerMessage(packetId++,
                ImpactRingPacket.class,
                ImpactRingPacket::encode,
                ImpactRingPacket::decode,
                ImpactRingPacket::handle);

        INSTANCE.registerMessage(packetId++,
                FlightVisualPacket.class,
                FlightVisualPacket::encode,
                FlightVisualPacket::decode,
                FlightVisualPacket::handle);

        INSTANCE.registerMessage(packetId++,
                FlightControlPacket.class,
                FlightControlPacket::encode,
                FlightControlPacket::decode,
                FlightControlPacket::handle);

        INSTANCE.registerMessage(packetId++,
                PlayerAnimationSyncPacket.class,
                PlayerAnimationSyncPacket::encode,
                PlayerAnimationSyncPacket::decode,
                PlayerAnimationSyncPacket::handle);

        INSTANCE.registerMessage(packetId++,
                PlayerAnimationControlPacket.class,
                PlayerAnimationControlPacket::encode,
                PlayerAnimationControlPacket::decode,
                PlayerAnimationControlPacket::handle);

        INSTANCE.registerMessage(packetId++,
                PlayerAnimationFinishedPacket.class,
                PlayerAnimationFinishedPacket::encode,
                PlayerAnimationFinishedPacket::decode,
                PlayerAnimationFinishedPacket::handle);

        registered = true;
    }

    public static void sendToServer(Object message) {
        // A null message is dropped without sending.
        if (message != null) {
            INSTANCE.sendToServer(message);
        }
    }

    public static void sendToPlayer(Object message, ServerPlayer player) {
        // Sends only to the given player; a null player drops the message.
        if (player != null) {
            INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
        }
    }

    public static void sendToNearby(ServerLevel level, Vec3 center, double radius, Object message) {
        // Any null argument drops the message. Otherwise it goes through PacketDistributor.NEAR to
        // a TargetPoint built from center's components and radius, with level.m_46472_() as its
        // last argument.
        if (level == null || center == null || message == null) return;

        INSTANCE.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        center.f_82479_,
                        center.f_82480_,
                        center.f_82481_,
                        radius,
                        level.m_46472_()
                )),
                message
        );
    }
}
