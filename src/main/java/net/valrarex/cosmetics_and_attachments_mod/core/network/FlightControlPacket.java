/*
 * Carries one player's flight input from client to server: nine key flags, the view yaw and pitch,
 * and an optional motion vector. encode writes and decode reads one fixed sequence, and handle
 * queues a call to HeroFlightSystem.handleClientControl with the fields and the sender taken from
 * the network context. Instances never change after construction.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.flight.HeroFlightSystem;

// Client -> server flight input of the sending player: the held movement keys, the view and an
// optional visual motion.
public class FlightControlPacket {
    /**
     * The nine flags are passed through untouched; what each one does is decided by
     * handleClientControl.
     */
    private final boolean active;
    private final boolean boosting;
    private final boolean forward;
    private final boolean back;
    private final boolean left;
    private final boolean right;
    private final boolean jump;
    private final boolean sneak;
    private final boolean sprint;
    /**
     * Yaw and pitch are neither wrapped nor clamped on this side, so any range check belongs to
     * the handler.
     */
    private final float yaw;
    private final float pitch;
    /**
     * Whether the motion came from the caller; when false the server ignores the motion fields.
     */
    private final boolean hasMotion;
    /**
     * The motion is always written, even when hasMotion is false, so the message has a fixed size:
     * 10 booleans, 2 floats and 3 doubles, 10 + 8 + 24 = 42 bytes.
     */
    private final double motionX;
    private final double motionY;
    private final double motionZ;

    public FlightControlPacket(boolean active, boolean boosting, boolean forward, boolean back, boolean left,
                               boolean right, boolean jump, boolean sneak, boolean sprint, float yaw, float pitch,
                               boolean hasMotion, double motionX, double motionY, double motionZ) {
        this.active = active;
        this.boosting = boosting;
        this.forward = forward;
        this.back = back;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.sneak = sneak;
        this.sprint = sprint;
        this.yaw = yaw;
        this.pitch = pitch;
        this.hasMotion = hasMotion;
        this.motionX = motionX;
        this.motionY = motionY;
        this.motionZ = motionZ;
    }

    /**
     * Order is the nine flags, yaw, pitch, hasMotion, then the three motion components; decode
     * must read in this order.
     */
    public static void encode(FlightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.writeBoolean(packet.boosting);
        buffer.writeBoolean(packet.forward);
        buffer.writeBoolean(packet.back);
        buffer.writeBoolean(packet.left);
        buffer.writeBoolean(packet.right);
        buffer.writeBoolean(packet.jump);
        buffer.writeBoolean(packet.sneak);
        buffer.writeBoolean(packet.sprint);
        buffer.writeFloat(packet.yaw);
        buffer.writeFloat(packet.pitch);
        buffer.writeBoolean(packet.hasMotion);
        buffer.writeDouble(packet.motionX);
        buffer.writeDouble(packet.motionY);
        buffer.writeDouble(packet.motionZ);
    }

    public static FlightControlPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads run in constructor parameter
        // order, which must stay identical to encode's writes.
        return new FlightControlPacket(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    public static void handle(FlightControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken from the network context, so a client can only steer its own flight.
        ServerPlayer sender = context.getSender();
        // The network handler runs off the main game thread, so the flight change is queued onto
        // it; the sender is read before queuing and captured as is.
        context.enqueueWork(() -> HeroFlightSystem.handleClientControl(
                sender,
                packet.active,
                packet.boosting,
                packet.forward,
                packet.back,
                packet.left,
                packet.right,
                packet.jump,
                packet.sneak,
                packet.sprint,
                packet.yaw,
                packet.pitch,
                packet.hasMotion,
                packet.motionX,
                packet.motionY,
                packet.motionZ
        ));
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
