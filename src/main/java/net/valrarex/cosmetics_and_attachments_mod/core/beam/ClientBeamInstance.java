/*
 * Client-side copy of one beam sent by the server, stamped with the game time it arrived and a
 * random phase seed. Each frame, renderers read a fade alpha and a pulse factor from it, both
 * derived from game time. They also ask for its two endpoints, each either a fixed world position
 * or a point re-resolved on an attached entity so the beam follows that entity.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.beam;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.core.client.beam.ClientBeamAttachmentTransforms;
import net.valrarex.cosmetics_and_attachments_mod.core.network.BeamRenderPacket;

public class ClientBeamInstance {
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
    private final long createdGameTime;
    /**
     * Random phase in [0, 1000) so beams created together do not pulse in step.
     */
    private final float seed;

    public ClientBeamInstance(BeamRenderPacket packet, long createdGameTime) {
        this.startEntityId = packet.getStartEntityId();
        this.startBodyPartId = packet.getStartBodyPartId();
        this.start = packet.getStart();
        this.endEntityId = packet.getEndEntityId();
        this.endBodyPartId = packet.getEndBodyPartId();
        this.end = packet.getEnd();
        this.coreRadius = packet.getCoreRadius();
        this.glowRadius = packet.getGlowRadius();
        this.coreColor = packet.getCoreColor();
        this.glowColor = packet.getGlowColor();
        // Floored at 1 so getLifeAlpha never divides by zero.
        this.lifetimeTicks = Math.max(1, packet.getLifetimeTicks());
        this.shape = packet.getShape();
        this.additive = packet.isAdditive();
        this.pulseAmount = packet.getPulseAmount();
        this.createdGameTime = createdGameTime;
        this.seed = ThreadLocalRandom.current().nextFloat() * 1000.0F;
    }

    /**
     * Strictly greater, so a 10-tick beam created at tick 100 is still live at 110 and expired at
     * 111.
     */
    public boolean isExpired(long gameTime) {
        return (gameTime - createdGameTime) > lifetimeTicks;
    }

    /**
     * Linear fade that uses the partial tick: with creation at 100 and lifetime 10, tick 105 plus
     * partial 0.5 gives age 5.5 and alpha 0.45. The result is clamped to 0..1.
     */
    public float getLifeAlpha(long gameTime, float partialTick) {
        float age = (gameTime + partialTick) - createdGameTime;
        float progress = age / lifetimeTicks;
        float alpha = 1.0F - progress;
        if (alpha < 0.0F) {
            return 0.0F;
        }
        return alpha > 1.0F ? 1.0F : alpha;
    }

    /**
     * Scale factor around 1: with pulseAmount 0.2 it swings between 0.8 and 1.2. A zero or
     * negative amount disables pulsing.
     */
    public float getPulse(long gameTime, float partialTick) {
        if (pulseAmount <= 0.0F) {
            return 1.0F;
        }
        float time = gameTime + partialTick;
        return 1.0F + (float) Math.sin(time * 0.9F + seed) * pulseAmount;
    }

    public Vec3 resolveStart(Minecraft minecraft, float partialTick) {
        return resolveEndpoint(minecraft, startEntityId, startBodyPartId, start, partialTick);
    }

    public Vec3 resolveEnd(Minecraft minecraft, float partialTick) {
        return resolveEndpoint(minecraft, endEntityId, endBodyPartId, end, partialTick);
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

    public BeamShape getShape() {
        return shape;
    }

    public boolean isAdditive() {
        return additive;
    }

    /**
     * An id equal to BeamRenderPacket.WORLD_ENDPOINT means value is already an absolute position.
     * Otherwise value goes on, with the entity and part, to ClientBeamAttachmentTransforms. Null
     * means the point cannot be placed this frame because there is no client level or the id is
     * not found in it.
     */
    private Vec3 resolveEndpoint(Minecraft minecraft, int entityId, int bodyPartId, Vec3 value, float partialTick) {
        if (entityId == BeamRenderPacket.WORLD_ENDPOINT) {
            return value;
        }
        if (minecraft == null || minecraft.f_91073_ == null) {
            return null;
        }
        Entity entity = minecraft.f_91073_.m_6815_(entityId);
        if (entity == null) {
            return null;
        }
        return ClientBeamAttachmentTransforms.resolve(minecraft, entity, bodyPartId, value, partialTick);
    }
}
