/*
 * Carries an expanding ring effect from the server to clients: a center, a normal vector, start
 * and end radii, width, color, lifetime and a blend flag. encode and decode write and read the
 * fields in one fixed order. handle passes the decoded packet to
 * ClientPacketHandlers.handleImpactRing on the main thread, only on the client. The constructor
 * stores values as given, with no clamping.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;

public class ImpactRingPacket {
    private final Vec3 center;
    private final Vec3 normal;
    private final float startRadius;
    private final float endRadius;
    private final float width;
    private final int color;
    private final int lifetimeTicks;
    private final boolean additive;

    /**
     * center and normal must be non-null by the time encode runs, since encode reads their
     * components directly.
     */
    public ImpactRingPacket(Vec3 center, Vec3 normal, float startRadius, float endRadius, float width, int color, int lifetimeTicks, boolean additive) {
        this.center = center;
        this.normal = normal;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
        this.width = width;
        this.color = color;
        this.lifetimeTicks = lifetimeTicks;
        this.additive = additive;
    }

    /**
     * Layout is six doubles, three floats, two ints and a boolean: 48 + 12 + 8 + 1 = 69 bytes.
     * decode reads the same sequence.
     */
    public static void encode(ImpactRingPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.center.f_82479_);
        buffer.writeDouble(packet.center.f_82480_);
        buffer.writeDouble(packet.center.f_82481_);
        buffer.writeDouble(packet.normal.f_82479_);
        buffer.writeDouble(packet.normal.f_82480_);
        buffer.writeDouble(packet.normal.f_82481_);
        buffer.writeFloat(packet.startRadius);
        buffer.writeFloat(packet.endRadius);
        buffer.writeFloat(packet.width);
        buffer.writeInt(packet.color);
        buffer.writeInt(packet.lifetimeTicks);
        buffer.writeBoolean(packet.additive);
    }

    public static ImpactRingPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so each group of three reads fills
        // the components in the order encode wrote them.
        Vec3 center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 normal = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        float startRadius = buffer.readFloat();
        float endRadius = buffer.readFloat();
        float width = buffer.readFloat();
        int color = buffer.readInt();
        int lifetimeTicks = buffer.readInt();
        boolean additive = buffer.readBoolean();
        return new ImpactRingPacket(center, normal, startRadius, endRadius, width, color, lifetimeTicks, additive);
    }

    public static void handle(ImpactRingPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs on the main thread, and ClientPacketHandlers is reached only when on Dist.CLIENT,
        // because of the nested supplier.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleImpactRing(packet)));
        context.setPacketHandled(true);
    }

    public Vec3 getCenter() {
        return center;
    }

    public Vec3 getNormal() {
        return normal;
    }

    public float getStartRadius() {
        return startRadius;
    }

    public float getEndRadius() {
        return endRadius;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public int getLifetimeTicks() {
        return lifetimeTicks;
    }

    public boolean isAdditive() {
        return additive;
    }
}
