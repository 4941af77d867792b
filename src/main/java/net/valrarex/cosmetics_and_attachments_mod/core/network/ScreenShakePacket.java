/*
 * Carries a screen shake from the server to clients: a center, a radius, a strength and a duration
 * in ticks. encode and decode share one fixed order. handle passes the packet to
 * ClientPacketHandlers.handleScreenShake on the main thread, only on the client. The constructor
 * stores values as given.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;

public class ScreenShakePacket {
    private final Vec3 center;
    private final double radius;
    private final float strength;
    private final int durationTicks;

    /**
     * center must be non-null before encode, which reads its components directly.
     */
    public ScreenShakePacket(Vec3 center, double radius, float strength, int durationTicks) {
        this.center = center;
        this.radius = radius;
        this.strength = strength;
        this.durationTicks = durationTicks;
    }

    /**
     * Layout is four doubles, a float and an int: 32 + 4 + 4 = 40 bytes, read back in the same
     * order by decode.
     */
    public static void encode(ScreenShakePacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.center.f_82479_);
        buffer.writeDouble(packet.center.f_82480_);
        buffer.writeDouble(packet.center.f_82481_);
        buffer.writeDouble(packet.radius);
        buffer.writeFloat(packet.strength);
        buffer.writeInt(packet.durationTicks);
    }

    public static ScreenShakePacket decode(FriendlyByteBuf buffer) {
        Vec3 center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        double radius = buffer.readDouble();
        float strength = buffer.readFloat();
        int durationTicks = buffer.readInt();
        return new ScreenShakePacket(center, radius, strength, durationTicks);
    }

    public static void handle(ScreenShakePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Deferred to the main thread; the nested supplier keeps the client-only handler from
        // running anywhere but Dist.CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleScreenShake(packet)));
        context.setPacketHandled(true);
    }

    public Vec3 getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrength() {
        return strength;
    }

    public int getDurationTicks() {
        return durationTicks;
    }
}
