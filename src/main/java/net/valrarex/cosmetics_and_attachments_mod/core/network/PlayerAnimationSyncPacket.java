/*
 * Carries a player's animation start or stop, fade times and speed from the server to clients,
 * keyed by an entity id. The constructor cleans the name, clamps fades to 0..80 ticks and clamps
 * speed to 0.05..8.0. decode rebuilds through the constructor, so the client sees the same limits
 * as the sender. handle passes the packet to ClientPacketHandlers.handlePlayerAnimationSync on the
 * main thread, only on the client.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;

// Server -> client sync of a player's animation state, keyed by entity id.
public class PlayerAnimationSyncPacket {
    private final int entityId;
    private final boolean start;
    private final String animationName;
    private final int fadeInTicks;
    private final int fadeOutTicks;
    private final float speed;

    public PlayerAnimationSyncPacket(int entityId, boolean start, String animationName, int fadeInTicks, int fadeOutTicks, float speed) {
        this.entityId = entityId;
        this.start = start;
        this.animationName = clean(animationName);
        this.fadeInTicks = Math.max(0, Math.min(80, fadeInTicks));
        this.fadeOutTicks = Math.max(0, Math.min(80, fadeOutTicks));
        // For finite values, a speed of 0 becomes 0.05 and 12 becomes 8.0.
        this.speed = Math.max(0.05F, Math.min(8.0F, speed));
    }

    public static void encode(PlayerAnimationSyncPacket packet, FriendlyByteBuf buffer) {
        // Same order as decode's arguments: entity id, start flag, name (limit 160), two fades via
        // m_130130_, then speed.
        buffer.writeInt(packet.entityId);
        buffer.writeBoolean(packet.start);
        buffer.m_130072_(packet.animationName, 160);
        buffer.m_130130_(packet.fadeInTicks);
        buffer.m_130130_(packet.fadeOutTicks);
        buffer.writeFloat(packet.speed);
    }

    public static PlayerAnimationSyncPacket decode(FriendlyByteBuf buffer) {
        return new PlayerAnimationSyncPacket(
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.m_130136_(160),
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readFloat()
        );
    }

    public static void handle(PlayerAnimationSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call to the main thread, and the nested supplier means
        // ClientPacketHandlers is only reached on Dist.CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handlePlayerAnimationSync(packet)));
        context.setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isStart() {
        return start;
    }

    public String getAnimationName() {
        return animationName;
    }

    public int getFadeInTicks() {
        return fadeInTicks;
    }

    public int getFadeOutTicks() {
        return fadeOutTicks;
    }

    public float getSpeed() {
        return speed;
    }

    private static String clean(String animationName) {
        if (animationName == null) return "";
        // Lowercased with Locale.ROOT, the same way as in the control and finished packets, so
        // names sent either way match.
        return animationName.trim().toLowerCase(Locale.ROOT);
    }
}
