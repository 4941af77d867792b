/*
 * Holds one impact ring taken from an ImpactRingPacket together with its creation game time. It
 * turns elapsed time into a life progress clamped to 0..1, which drives a linear change of radius
 * from start to end and a linear fade of alpha from 1 to 0. ClientImpactRingRenderer creates
 * these, prunes them with isExpired and reads radius, alpha and the fixed fields each frame.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.impact;

import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ImpactRingPacket;

public class ClientImpactRingInstance {
    private final Vec3 center;
    private final Vec3 normal;
    private final float startRadius;
    private final float endRadius;
    private final float width;

    private final int color;

    private final int lifetimeTicks;

    private final boolean additive;

    private final long createdGameTime;

    public ClientImpactRingInstance(ImpactRingPacket packet, long createdGameTime) {
        this.center = packet.getCenter();

        Vec3 packetNormal = packet.getNormal();
        // Fall back to pointing straight up when the normal is missing or degenerate
        if (packetNormal == null || packetNormal.m_82556_() < 0.0001D) {
            packetNormal = new Vec3(0.0D, 1.0D, 0.0D);
        }

        // The stored normal is normalized, because the renderer builds its in-plane axes from it.
        this.normal = packetNormal.m_82541_();
        this.startRadius = packet.getStartRadius();
        this.endRadius = packet.getEndRadius();
        this.width = packet.getWidth();
        this.color = packet.getColor();
        // Lifetime is at least 1 tick, so the division in getLifeProgress never divides by zero. A
        // packet lifetime of 0 or less becomes 1.
        this.lifetimeTicks = Math.max(1, packet.getLifetimeTicks());
        this.additive = packet.isAdditive();
        this.createdGameTime = createdGameTime;
    }

    public boolean isExpired(long gameTime) {
        // Uses a strict greater-than. A ring created at 100 with lifetime 20 is still kept at 120,
        // where its alpha is 0 and the renderer skips it, and it is pruned at 121.
        return gameTime - createdGameTime > lifetimeTicks;
    }

    public float getLifeProgress(long gameTime, float partialTick) {
        // partialTick makes the age fractional. Created at 100, with gameTime 105, partialTick 0.5
        // and lifetime 20, the progress is 5.5 / 20 = 0.275.
        float age = (gameTime + partialTick) - createdGameTime;
        float progress = age / lifetimeTicks;

        if (progress < 0.0F) {
            return 0.0F;
        }

        if (progress > 1.0F) {
            return 1.0F;
        }

        return progress;
    }

    public float getRadius(long gameTime, float partialTick) {
        float progress = getLifeProgress(gameTime, partialTick);
        // Linear interpolation. With start 0.5, end 3 and progress 0.4, the radius is 1.5, and an
        // endRadius below startRadius makes the ring shrink.
        return startRadius + (endRadius - startRadius) * progress;
    }

    public float getAlpha(long gameTime, float partialTick) {
        float progress = getLifeProgress(gameTime, partialTick);
        return 1.0F - progress;
    }

    public Vec3 getCenter() {
        return center;
    }

    public Vec3 getNormal() {
        return normal;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isAdditive() {
        return additive;
    }
}
