/*
 * Keeps a list of active impact rings on the client and draws each as a flat translucent band once
 * per frame, after particles. addRing stamps each ring with the current game time.
 * onRenderLevelStage prunes expired rings, offsets the pose stack by the negated camera position,
 * sets blend, cull and depth state, and calls renderRing for each ring. renderRing builds axes in
 * the plane perpendicular to the ring's normal and emits SEGMENTS quads between an inner and an
 * outer circle. The GL state is restored after the loop.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.impact;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ImpactRingPacket;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(
        modid = "cosmetics_and_attachments_mod",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public final class ClientImpactRingRenderer {
    /**
     * The number of quads around the ring. Each one spans 2π/48, or 7.5 degrees.
     */
    private static final int SEGMENTS = 48;

    /**
     * Shared between addRing and the render handler. Copy-on-write iteration walks a snapshot, so
     * changes made during a frame do not break the loop.
     */
    private static final List<ClientImpactRingInstance> RINGS = new CopyOnWriteArrayList<>();

    private ClientImpactRingRenderer() {
    }

    public static void addRing(ImpactRingPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        RINGS.add(new ClientImpactRingInstance(packet, minecraft.f_91073_.m_46467_()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || RINGS.isEmpty()) {
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        float partialTick = event.getPartialTick();

        // Expired rings are pruned first, and the handler returns before touching GL state if none
        // remain.
        RINGS.removeIf(ring -> ring.isExpired(gameTime));
        if (RINGS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();

        // Ring positions are in world space, so render relative to the camera
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // Depth writes are off so overlapping translucent rings do not hide each other.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        for (ClientImpactRingInstance ring : RINGS) {
            renderRing(poseStack, ring, gameTime, partialTick);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // defaultBlendFunc is needed because an additive ring may have left the destination factor
        // at ONE.
        RenderSystem.defaultBlendFunc();
        poseStack.m_85849_();
    }

    private static void renderRing(
            PoseStack poseStack,
            ClientImpactRingInstance ring,
            long gameTime,
            float partialTick
    ) {
        // At the end of its life the alpha reaches 0, and the ring draws nothing.
        float alpha = ring.getAlpha(gameTime, partialTick);
        if (alpha <= 0.0F) {
            return;
        }

        if (ring.isAdditive()) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE
            );
        } else {
            RenderSystem.defaultBlendFunc();
        }

        Vec3 normal = ring.getNormal();
        // Pick a helper axis that is not nearly parallel to the ring normal
        Vec3 helper = Math.abs(normal.f_82480_) < 0.9D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);

        // right = normal × helper lies in the ring's plane. If the cross product is degenerate, X
        // is used instead.
        Vec3 right = normal.m_82537_(helper);
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }

        // up completes the in-plane frame, so cos/sin combinations of right and up trace a circle
        // of radius 1 around the centre.
        Vec3 up = right.m_82537_(normal).m_82541_();

        // The radius and half-width are each at least 0.01, and the inner radius is floored at 0.
        // Radius 1.5 with width 0.4 gives inner 1.3 and outer 1.7. Radius 0.1 with width 0.4 gives
        // inner 0 and outer 0.3, which is a filled disc.
        float radius = Math.max(0.01F, ring.getRadius(gameTime, partialTick));
        float halfWidth = Math.max(0.01F, ring.getWidth() * 0.5F);
        float innerRadius = Math.max(0.0F, radius - halfWidth);
        float outerRadius = radius + halfWidth;

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // There is no angle offset, so the first segment always starts along right.
        for (int i = 0; i < SEGMENTS; i++) {
            double angle1 = Math.PI * 2.0D * i / SEGMENTS;
            double angle2 = Math.PI * 2.0D * (i + 1) / SEGMENTS;

            Vec3 dir1 = right.m_82490_(Math.cos(angle1)).m_82549_(up.m_82490_(Math.sin(angle1)));
            Vec3 dir2 = right.m_82490_(Math.cos(angle2)).m_82549_(up.m_82490_(Math.sin(angle2)));

            Vec3 outer1 = ring.getCenter().m_82549_(dir1.m_82490_(outerRadius));
            Vec3 outer2 = ring.getCenter().m_82549_(dir2.m_82490_(outerRadius));
            Vec3 inner1 = ring.getCenter().m_82549_(dir1.m_82490_(innerRadius));
            Vec3 inner2 = ring.getCenter().m_82549_(dir2.m_82490_(innerRadius));

            // The order inner1, outer1, outer2, inner2 walks each quad's perimeter. Culling is
            // off, so which face points at the camera does not matter.
            vertex(buffer, matrix, inner1, ring.getColor(), alpha);
            vertex(buffer, matrix, outer1, ring.getColor(), alpha);
            vertex(buffer, matrix, outer2, ring.getColor(), alpha);
            vertex(buffer, matrix, inner2, ring.getColor(), alpha);
        }

        tesselator.m_85914_();
    }

    /**
     * Unpacks ARGB in the same way as the beam renderer. The multiplier is the ring's life alpha,
     * and the result is clamped to 0..255.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 position, int argb, float alphaMultiplier) {
        int baseAlpha = (argb >> 24) & 0xFF;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;

        int alpha = Math.round(baseAlpha * alphaMultiplier);
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }

        buffer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(red, green, blue, alpha)
                .m_5752_();
    }
}
