/*
 * Keeps a list of active beams on the client and draws each one as translucent prism tubes once
 * per frame, after particles. addBeam stamps each beam with the current f_91073_ game time.
 * onRenderLevelStage then drops expired beams, offsets the pose stack by the negated camera
 * position and sets blend, cull and depth state. It calls renderBeam for each beam, which draws a
 * wide glow layer and a narrower capped core through renderBeamLayer and renderCaps. Every vertex
 * goes through vertex, which scales the colour's own alpha by a per-layer multiplier, and the GL
 * state changed before the loop is restored after it.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.beam;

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
import net.valrarex.cosmetics_and_attachments_mod.core.beam.ClientBeamInstance;
import net.valrarex.cosmetics_and_attachments_mod.core.network.BeamRenderPacket;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(
        modid = "cosmetics_and_attachments_mod",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public final class ClientBeamRenderer {
    /**
     * Shared by addBeam and the render handler. CopyOnWriteArrayList iterates over a snapshot, so
     * a beam added or removed while a frame walks the list does not raise
     * ConcurrentModificationException.
     */
    private static final List<ClientBeamInstance> BEAMS = new CopyOnWriteArrayList<>();

    private ClientBeamRenderer() {
    }

    /**
     * Does nothing while f_91073_ is null. Otherwise the beam's lifetime is counted from the game
     * time read here.
     */
    public static void addBeam(BeamRenderPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        BEAMS.add(new ClientBeamInstance(packet, minecraft.f_91073_.m_46467_()));
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Forge fires this event once per stage. Filtering to a single stage draws each beam once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || BEAMS.isEmpty()) {
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        float partialTick = event.getPartialTick();

        // Expired beams are pruned before any GL state is touched. The second empty check below
        // then skips the state changes entirely when nothing is left.
        BEAMS.removeIf(beam -> beam.isExpired(gameTime));
        if (BEAMS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();

        // Beam positions are in world space, so render relative to the camera
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // Depth writes are off so one translucent layer does not hide beams or layers drawn after
        // it. Depth testing itself is not changed here.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        for (ClientBeamInstance beam : BEAMS) {
            renderBeam(minecraft, poseStack, beam, gameTime, partialTick);
        }

        // Undoes the state set before the loop. defaultBlendFunc is needed because the last
        // additive beam leaves the destination factor at ONE.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        // Pairs with the m_85836_ call above, and the two must stay balanced around the loop.
        poseStack.m_85849_();
    }

    private static void renderBeam(
            Minecraft minecraft,
            PoseStack poseStack,
            ClientBeamInstance beam,
            long gameTime,
            float partialTick
    ) {
        // A beam whose life alpha has reached zero is skipped before any positions are resolved.
        float alpha = beam.getLifeAlpha(gameTime, partialTick);
        if (alpha <= 0.0F) {
            return;
        }

        Vec3 start = beam.resolveStart(minecraft, partialTick);
        Vec3 end = beam.resolveEnd(minecraft, partialTick);

        // Beams with a missing endpoint, or with endpoints closer than the 0.0001 threshold, are
        // skipped. renderBeamLayer repeats a similar check on the axis.
        if (start == null || end == null || start.m_82557_(end) < 0.0001D) {
            return;
        }

        // Additive beams use SRC_ALPHA, ONE, which adds alpha-scaled colour onto the scene so that
        // overlaps brighten. Other beams get ordinary alpha blending.
        if (beam.isAdditive()) {
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE
            );
        } else {
            RenderSystem.defaultBlendFunc();
        }

        // The pulse scales both radii alike. For example, glow 0.3 and core 0.1 with pulse 1.2
        // give 0.36 and 0.12.
        float pulse = beam.getPulse(gameTime, partialTick);

        // The glow is drawn first, at 55% of the life alpha and without caps. The core is drawn
        // over it at full life alpha with caps, and both use the same sides and angleOffset so
        // their edges line up.
        renderBeamLayer(
                poseStack,
                start,
                end,
                beam.getGlowRadius() * pulse,
                beam.getGlowColor(),
                alpha * 0.55F,
                beam.getShape().getSides(),
                beam.getShape().getAngleOffset(),
                false
        );

        renderBeamLayer(
                poseStack,
                start,
                end,
                beam.getCoreRadius() * pulse,
                beam.getCoreColor(),
                alpha,
                beam.getShape().getSides(),
                beam.getShape().getAngleOffset(),
                true
        );
    }

    private static void renderBeamLayer(
            PoseStack poseStack,
            Vec3 start,
            Vec3 end,
            float radius,
            int argb,
            float alphaMultiplier,
            int sides,
            float angleOffset,
            boolean renderCaps
    ) {
        Vec3 axis = end.m_82546_(start);
        // A near-zero axis would make the normalized forward direction meaningless, so the layer
        // is not drawn.
        if (axis.m_82556_() < 0.0001D) {
            return;
        }

        Vec3 forward = axis.m_82541_();
        // Pick a helper axis that is not nearly parallel to the beam
        Vec3 helper = Math.abs(forward.f_82480_) < 0.9D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);

        // right is forward crossed with the helper axis, which makes it perpendicular to the beam.
        // If the cross product collapses, fixed X is used instead.
        Vec3 right = forward.m_82537_(helper);
        if (right.m_82556_() < 0.0001D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.m_82541_();
        }

        // up = right × forward completes a frame around the beam. cos and sin of an angle in the
        // right/up plane then trace a circle of radius 1 around the axis.
        Vec3 up = right.m_82537_(forward).m_82541_();

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // QUADS mode takes four vertices per side of the prism.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Side i spans angleOffset plus i/sides to (i+1)/sides of a full turn. With sides 4 and
        // offset 0, the corners sit at 0, π/2, π and 3π/2, which gives a square tube. If sides is
        // 0 or less, no quads are emitted.
        for (int i = 0; i < sides; i++) {
            double angle1 = angleOffset + (Math.PI * 2.0D * i / sides);
            double angle2 = angleOffset + (Math.PI * 2.0D * (i + 1) / sides);

            Vec3 normal1 = right.m_82490_(Math.cos(angle1)).m_82549_(up.m_82490_(Math.sin(angle1)));
            Vec3 normal2 = right.m_82490_(Math.cos(angle2)).m_82549_(up.m_82490_(Math.sin(angle2)));

            Vec3 start1 = start.m_82549_(normal1.m_82490_(radius));
            Vec3 start2 = start.m_82549_(normal2.m_82490_(radius));
            Vec3 end1 = end.m_82549_(normal1.m_82490_(radius));
            Vec3 end2 = end.m_82549_(normal2.m_82490_(radius));

            // The order start1, start2, end2, end1 walks the quad's perimeter. Culling is
            // disabled, so the winding direction does not matter.
            vertex(buffer, matrix, start1, argb, alphaMultiplier);
            vertex(buffer, matrix, start2, argb, alphaMultiplier);
            vertex(buffer, matrix, end2, argb, alphaMultiplier);
            vertex(buffer, matrix, end1, argb, alphaMultiplier);
        }

        // The batch is submitted here, before renderCaps begins a new buffer on the same
        // Tesselator.
        tesselator.m_85914_();

        if (renderCaps) {
            renderCaps(poseStack, start, end, right, up, radius, argb, alphaMultiplier, sides, angleOffset);
        }
    }

    /**
     * Closes both ends of the tube with triangle fans around the start and end points. It reuses
     * the caller's right/up frame and angle steps, so the cap rims coincide with the tube's edges.
     */
    private static void renderCaps(
            PoseStack poseStack,
            Vec3 start,
            Vec3 end,
            Vec3 right,
            Vec3 up,
            float radius,
            int argb,
            float alphaMultiplier,
            int sides,
            float angleOffset
    ) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // TRIANGLES mode, with two triangles per side: one at the start and one at the end.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        for (int i = 0; i < sides; i++) {
            double angle1 = angleOffset + (Math.PI * 2.0D * i / sides);
            double angle2 = angleOffset + (Math.PI * 2.0D * (i + 1) / sides);

            Vec3 normal1 = right.m_82490_(Math.cos(angle1)).m_82549_(up.m_82490_(Math.sin(angle1)));
            Vec3 normal2 = right.m_82490_(Math.cos(angle2)).m_82549_(up.m_82490_(Math.sin(angle2)));

            Vec3 start1 = start.m_82549_(normal1.m_82490_(radius));
            Vec3 start2 = start.m_82549_(normal2.m_82490_(radius));
            Vec3 end1 = end.m_82549_(normal1.m_82490_(radius));
            Vec3 end2 = end.m_82549_(normal2.m_82490_(radius));

            // The start triangle uses the centre, start2, start1, and the end triangle uses the
            // reverse rotation. This makes the two caps face opposite ways.
            vertex(buffer, matrix, start, argb, alphaMultiplier);
            vertex(buffer, matrix, start2, argb, alphaMultiplier);
            vertex(buffer, matrix, start1, argb, alphaMultiplier);

            vertex(buffer, matrix, end, argb, alphaMultiplier);
            vertex(buffer, matrix, end1, argb, alphaMultiplier);
            vertex(buffer, matrix, end2, argb, alphaMultiplier);
        }

        tesselator.m_85914_();
    }

    /**
     * Unpacks ARGB and scales its alpha. For example, 0x80FF8000 with a multiplier of 0.55 gives
     * alpha 128, red 255, green 128 and blue 0, and the output alpha is round(70.4) = 70. The &
     * 0xFF masks discard the sign extension of >> on negative ints.
     */
    private static void vertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            Vec3 position,
            int argb,
            float alphaMultiplier
    ) {
        int baseAlpha = (argb >> 24) & 0xFF;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;

        int alpha = Math.round(baseAlpha * alphaMultiplier);
        // The clamps keep alpha within 0..255 when the multiplier falls outside 0..1.
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }

        // The position is transformed by the current pose matrix, which includes the camera
        // offset, and narrowed to float.
        buffer.m_252986_(
                        matrix,
                        (float) position.f_82479_,
                        (float) position.f_82480_,
                        (float) position.f_82481_
                )
                .m_6122_(red, green, blue, alpha)
                .m_5752_();
    }
}
