/*
 * Carries a beam's description from the server to clients. It holds two endpoints, each an entity
 * id, a body-part id and a position, plus radii, colors, lifetime, shape, blend flag and pulse
 * amount. The constructor normalizes every input, and decode builds the packet through that same
 * constructor, so values read off the wire are clamped the same way as values built locally.
 * encode and decode must keep the same field order. handle hands the packet to
 * ClientPacketHandlers.handleBeamRender on the main thread, and only on the client.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.valrarex.cosmetics_and_attachments_mod.core.beam.BeamShape;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;

public class BeamRenderPacket {
    /**
     * Entity id for an endpoint that is not tied to an entity; the position-only constructor sets
     * both endpoint ids to it.
     */
    public static final int WORLD_ENDPOINT = -1;

    private final int startEntityId;
    private final int startBodyPartId;
    private final Vec3 start;
    private final int endEntityId;
    private final int endBodyPartId;
    private final Vec3 end;
    private final float coreRadius;
    private final float glowRadius;
    private final int coreColor;
    private final int glowColor;
    private final int lifetimeTicks;
    private final BeamShape shape;
    private final boolean additive;
    private final float pulseAmount;

    /**
     * Position-only form: both entity ids become WORLD_ENDPOINT and both body-part ids become 0,
     * then the full constructor applies its clamps.
     */
    public BeamRenderPacket(Vec3 start, Vec3 end, float coreRadius, float glowRadius, int coreColor, int glowColor, int lifetimeTicks, BeamShape shape, boolean additive, float pulseAmount) {
        this(WORLD_ENDPOINT, 0, start, WORLD_ENDPOINT, 0, end, coreRadius, glowRadius, coreColor, glowColor, lifetimeTicks, shape, additive, pulseAmount);
    }

    /**
     * Negative body-part ids become 0, radii below 0.001 become 0.001, a lifetime below 1 becomes
     * 1, and a negative pulse becomes 0; for example lifetimeTicks 0 and coreRadius -2 give 1 and
     * 0.001. Null endpoints become Vec3.f_82478_ and a null shape becomes CYLINDER_12, so encode
     * never meets a null here.
     */
    public BeamRenderPacket(int startEntityId, int startBodyPartId, Vec3 start, int endEntityId, int endBodyPartId, Vec3 end, float coreRadius, float glowRadius, int coreColor, int glowColor, int lifetimeTicks, BeamShape shape, boolean additive, float pulseAmount) {
        this.startEntityId = startEntityId;
        this.startBodyPartId = Math.max(0, startBodyPartId);
        this.start = start == null ? Vec3.f_82478_ : start;
        this.endEntityId = endEntityId;
        this.endBodyPartId = Math.max(0, endBodyPartId);
        this.end = end == null ? Vec3.f_82478_ : end;
        this.coreRadius = Math.max(0.001F, coreRadius);
        this.glowRadius = Math.max(0.001F, glowRadius);
        this.coreColor = coreColor;
        this.glowColor = glowColor;
        this.lifetimeTicks = Math.max(1, lifetimeTicks);
        this.shape = shape == null ? BeamShape.CYLINDER_12 : shape;
        this.additive = additive;
        this.pulseAmount = Math.max(0.0F, pulseAmount);
    }

    /**
     * The fixed part of the layout is seven ints, six doubles, three floats and one boolean: 28 +
     * 48 + 12 + 1 = 89 bytes, plus whatever m_130068_ writes for the shape. Any change here must
     * be mirrored in decode.
     */
    public static void encode(BeamRenderPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.startEntityId);
        buffer.writeInt(packet.startBodyPartId);
        buffer.writeDouble(packet.start.f_82479_);
        buffer.writeDouble(packet.start.f_82480_);
        buffer.writeDouble(packet.start.f_82481_);
        buffer.writeInt(packet.endEntityId);
        buffer.writeInt(packet.endBodyPartId);
        buffer.writeDouble(packet.end.f_82479_);
        buffer.writeDouble(packet.end.f_82480_);
        buffer.writeDouble(packet.end.f_82481_);
        buffer.writeFloat(packet.coreRadius);
        buffer.writeFloat(packet.glowRadius);
        buffer.writeInt(packet.coreColor);
        buffer.writeInt(packet.glowColor);
        buffer.writeInt(packet.lifetimeTicks);
        buffer.m_130068_(packet.shape);
        buffer.writeBoolean(packet.additive);
        buffer.writeFloat(packet.pulseAmount);
    }

    /**
     * Reads in exactly the order encode wrote. Java evaluates arguments left to right, so each
     * Vec3's three doubles fill its components in the order encode wrote them.
     */
    public static BeamRenderPacket decode(FriendlyByteBuf buffer) {
        int startEntityId = buffer.readInt();
        int startBodyPartId = buffer.readInt();
        Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        int endEntityId = buffer.readInt();
        int endBodyPartId = buffer.readInt();
        Vec3 end = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        float coreRadius = buffer.readFloat();
        float glowRadius = buffer.readFloat();
        int coreColor = buffer.readInt();
        int glowColor = buffer.readInt();
        int lifetimeTicks = buffer.readInt();
        BeamShape shape = buffer.m_130066_(BeamShape.class);
        boolean additive = buffer.readBoolean();
        float pulseAmount = buffer.readFloat();
        return new BeamRenderPacket(startEntityId, startBodyPartId, start, endEntityId, endBodyPartId, end, coreRadius, glowRadius, coreColor, glowColor, lifetimeTicks, shape, additive, pulseAmount);
    }

    public static void handle(BeamRenderPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call off the network thread onto the main thread. The nested
        // supplier passed to unsafeRunWhenOn keeps ClientPacketHandlers from being reached unless
        // running on Dist.CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleBeamRender(packet)));
        context.setPacketHandled(true);
    }

    public int getStartEntityId() {
        return startEntityId;
    }

    public int getStartBodyPartId() {
        return startBodyPartId;
    }

    public Vec3 getStart() {
        return start;
    }

    public int getEndEntityId() {
        return endEntityId;
    }

    public int getEndBodyPartId() {
        return endBodyPartId;
    }

    public Vec3 getEnd() {
        return end;
    }

    public float getCoreRadius() {
        return coreRadius;
    }

    public float getGlowRadius() {
        return glowRadius;
    }

    public int getCoreColor() {
        return coreColor;
    }

    public int getGlowColor() {
        return glowColor;
    }

    public int getLifetimeTicks() {
        return lifetimeTicks;
    }

    /**
     * Never null, since the constructor substitutes CYLINDER_12.
     */
    public BeamShape getShape() {
        return shape;
    }

    public boolean isAdditive() {
        return additive;
    }

    public float getPulseAmount() {
        return pulseAmount;
    }
}
