package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;

// Server -> client flight pose of one entity, keyed by entity id.
public class FlightVisualPacket {
    /**
     * Angles are in degrees. The server is the only sender and has already wrapped yaw and clamped
     * pitch and roll, so nothing is clamped here.
     */
    private final int entityId;
    private final boolean active;
    private final float yaw;
    private final float pitch;
    private final float roll;
    private final boolean boosting;

    public FlightVisualPacket(int entityId, boolean active, float yaw, float pitch, float roll, boolean boosting) {
        this.entityId = entityId;
        this.active = active;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.boosting = boosting;
    }

    /**
     * Order is int id, active, yaw, pitch, roll, then boosting, and decode must read in this order.
     */
    public static void encode(FlightVisualPacket packet, FriendlyByteBuf buffer) {
        // The body is always 18 bytes: a 4-byte int, two booleans and three floats.
        buffer.writeInt(packet.entityId);
        buffer.writeBoolean(packet.active);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
        buffer.writeFloat(packet.roll);
        buffer.writeBoolean(packet.boosting);
    }

    public static FlightVisualPacket decode(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so these reads follow encode's order.
        return new FlightVisualPacket(
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    /**
     * This runs on the main thread and only on the client distribution.
     */
    public static void handle(FlightVisualPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The supplier is only called on the client, so a dedicated server never loads
        // ClientPacketHandlers.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleFlightVisual(packet)));
        // Handled at once; the work itself is queued.
        context.setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isActive() {
        return active;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public boolean isBoosting() {
        return boosting;
    }
}
