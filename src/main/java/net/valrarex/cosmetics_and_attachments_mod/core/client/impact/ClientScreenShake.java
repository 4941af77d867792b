/*
 * Adds camera shake on the client. addShake records each packet as a ShakeInstance with a random
 * phase seed and the creation game time. On every camera-angle event, expired shakes are pruned,
 * and each remaining shake adds sine/cosine offsets to pitch, yaw and roll. Each shake's offsets
 * are scaled by an intensity that falls off linearly with the player's distance from its centre
 * and with elapsed time. Simultaneous shakes sum.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.impact;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ScreenShakePacket;

@Mod.EventBusSubscriber(
        modid = "cosmetics_and_attachments_mod",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public final class ClientScreenShake {
    /**
     * Copy-on-write list, so addShake can add entries while a frame iterates over a snapshot.
     */
    private static final List<ShakeInstance> SHAKES = new CopyOnWriteArrayList<>();

    private ClientScreenShake() {
    }

    public static void addShake(ScreenShakePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        SHAKES.add(new ShakeInstance(
                packet.getCenter(),
                packet.getRadius(),
                packet.getStrength(),
                packet.getDurationTicks(),
                minecraft.f_91073_.m_46467_()
        ));
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // f_91074_ must also be present, because its position drives the distance falloff.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || SHAKES.isEmpty()) {
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        // The value is cast to float to match the float time arithmetic used below.
        float partialTick = (float) event.getPartialTick();

        SHAKES.removeIf(shake -> shake.isExpired(gameTime));
        if (SHAKES.isEmpty()) {
            return;
        }

        float totalPitch = 0.0F;
        float totalYaw = 0.0F;
        float totalRoll = 0.0F;

        // Sampled once per frame and used for every shake's distance check.
        Vec3 playerPos = minecraft.f_91074_.m_20299_(partialTick);

        for (ShakeInstance shake : SHAKES) {
            float intensity = shake.getIntensity(playerPos, gameTime, partialTick);
            if (intensity <= 0.0F) {
                continue;
            }

            // The time is fractional ticks since the shake was created, and it drives the
            // oscillation phases.
            float time = (gameTime + partialTick) - shake.createdGameTime;
            float seed = shake.seed;

            // Different frequencies and seed offsets per axis keep the motion irregular
            totalPitch += Math.sin(time * 2.7F + seed) * intensity;
            // Each axis swings by at most the intensity, and roll by at most 0.55 × intensity.
            totalYaw += Math.cos(time * 3.1F + seed * 0.7F) * intensity;
            totalRoll += Math.sin(time * 2.1F + seed * 1.3F) * intensity * 0.55F;
        }

        // Offsets are added to the incoming angles, so camera changes already applied to them are
        // preserved.
        event.setPitch(event.getPitch() + totalPitch);
        event.setYaw(event.getYaw() + totalYaw);
        event.setRoll(event.getRoll() + totalRoll);
    }

    /**
     * One shake's parameters and timing. Its fields are read directly by the enclosing class.
     */
    private static final class ShakeInstance {
        private final Vec3 center;
        private final double radius;
        private final float strength;
        private final int durationTicks;
        private final long createdGameTime;
        private final float seed;

        private ShakeInstance(
                Vec3 center,
                double radius,
                float strength,
                int durationTicks,
                long createdGameTime
        ) {
            this.center = center;
            // The radius is at least 0.1, so the distance / radius falloff never divides by zero.
            this.radius = Math.max(0.1D, radius);
            this.strength = strength;
            this.durationTicks = Math.max(1, durationTicks);
            this.createdGameTime = createdGameTime;
            // A phase seed in [0, 1000), so shakes created together do not oscillate in lockstep.
            this.seed = ThreadLocalRandom.current().nextFloat() * 1000.0F;
        }

        private boolean isExpired(long gameTime) {
            // Uses a strict greater-than, like the ring instances. At age == duration,
            // getIntensity already returns 0.
            return gameTime - createdGameTime > durationTicks;
        }

        /**
         * Intensity = strength × time fade × distance factor. For strength 2, radius 10, distance
         * 4 and progress 0.25, the result is 2 × 0.75 × 0.6 = 0.9.
         */
        private float getIntensity(Vec3 viewerPos, long gameTime, float partialTick) {
            float age = (gameTime + partialTick) - createdGameTime;
            float lifeProgress = age / durationTicks;

            if (lifeProgress >= 1.0F) {
                return 0.0F;
            }

            double distance = viewerPos.m_82554_(center);
            // Any distance at or beyond the radius gives a factor of 0, and that shake contributes
            // nothing.
            float distanceFactor = 1.0F - (float) Math.min(1.0D, distance / radius);

            if (distanceFactor <= 0.0F) {
                return 0.0F;
            }

            float fade = 1.0F - lifeProgress;
            return strength * fade * distanceFactor;
        }
    }
}
