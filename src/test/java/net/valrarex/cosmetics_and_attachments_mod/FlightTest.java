/*
 * Checks that a flight started on the server turns the drawn local player by the synced pose, and
 * that the player is drawn exactly as before once flight ends. This is tested with the vanilla
 * renderer and with Kleiders' renderer, under a Pehkui scale of 2. devFrame keeps only vertices
 * textured with the wide default skin. devFrameKleiders puts Kleiders' renderer in the "default"
 * slot for one frame. assertTurned rebuilds the expected rotation about a pivot and compares every
 * vertex with it. The finally block ends flight, resets the scale and samples poses, so later
 * tests start with no pose left over.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.kleiders.kleidersplayerrenderer.KleidersPlayerRenderer;
import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMCoreAPI;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightVisuals;
import net.valrarex.cosmetics_and_attachments_mod.core.flight.HeroFlightSystem;
import standin.host.StandInHost;
import virtuoel.pehkui.util.ScaleUtils;

class FlightTest {
    /** What a frame drew of the local player (the wide default skin). */
    static List<BufferBuilder.Vertex> devFrame(float partialTick) {
        // Matching on "wide/steve.png" leaves out every other player and every attachment texture.
        return TestHost.host().renderFrame(partialTick).vertices().stream().filter(v -> v.renderType().contains("wide/steve.png")).toList();
    }

    /** The same, with Kleiders' renderer drawing the default-skinned players. */
    static List<BufferBuilder.Vertex> devFrameKleiders(float partialTick) {
        Minecraft mc = TestHost.host().client;
        EntityRenderDispatcher d = mc.m_91290_();
        // The vanilla renderer is kept so the finally block can put it back even if drawing
        // throws; otherwise later frames would stay on Kleiders' renderer.
        EntityRenderer<? extends AbstractClientPlayer> vanilla = d.playerRenderers().get("default");
        // The context is built from the client's own components, so Kleiders' renderer draws with
        // the same resources as vanilla.
        d.playerRenderers().put("default", new KleidersPlayerRenderer(new EntityRendererProvider.Context(d, mc.m_91291_(),
                mc.m_91289_(), d.m_234586_(), mc.m_91098_(), mc.m_167973_(), mc.f_91062_), false));
        try {
            return devFrame(partialTick);
        } finally {
            d.playerRenderers().put("default", vanilla);
        }
    }

    /** Each flown vertex is the plain one turned by the pose about the point pivotY above the player's feet. */
    static void assertTurned(List<BufferBuilder.Vertex> plain, List<BufferBuilder.Vertex> flown, AbstractClientPlayer p,
                             ClientFlightVisuals.FlightPose pose, double pivotY) {
        // Recorded vertices are relative to the camera, so the pivot is also taken relative to it.
        // It is the player's position raised by pivotY.
        Vec3 cam = TestHost.host().client.f_91063_.m_109153_().m_90583_();
        Vector3f pivot = new Vector3f((float) (p.m_20185_() - cam.f_82479_), (float) (p.m_20186_() + pivotY - cam.f_82480_),
                (float) (p.m_20189_() - cam.f_82481_));
        // The yaw is turned in, then pitch and roll are applied, then the yaw is turned back out,
        // so pitch and roll act in the body's own frame. JOML applies the rightmost step first:
        // translate to the origin, then -yaw, -pitch about X, roll about Z, yaw, and translate
        // back. A pose yaw of 180 gives yaw 0, leaving only roll and pitch.
        float yaw = (float) Math.toRadians(180.0F - pose.getYaw());
        Matrix4f turn = new Matrix4f().translate(pivot).rotateY(yaw).rotateZ((float) Math.toRadians(pose.getRoll()))
                .rotateX((float) Math.toRadians(-pose.getPitch())).rotateY(-yaw).translate(pivot.negate(new Vector3f()));
        // Vertices are compared index by index, so both frames must draw in the same order.
        assertEquals(plain.size(), flown.size());
        for (int i = 0; i < plain.size(); i++) {
            Vector3f expected = turn.transformPosition(new Vector3f(plain.get(i).x(), plain.get(i).y(), plain.get(i).z()));
            assertEquals(expected.x, flown.get(i).x(), 1e-4);
            assertEquals(expected.y, flown.get(i).y(), 1e-4);
            assertEquals(expected.z, flown.get(i).z(), 1e-4);
        }
    }

    @Test
    void serverFlightTurnsTheDrawnPlayerUntilItEndsAndClientRequestsReachTheServer() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        LocalPlayer lp = host.client.f_91074_;
        // Pehkui scale 2 on the client player. The vanilla pivot ignores this scale, while
        // Kleiders' pivot is divided by it.
        ScaleUtils.setScale(lp, 2.0F);
        try {
            // Frames drawn before any flight; these are the unturned reference.
            List<BufferBuilder.Vertex> plain = devFrame(0.5F);
            List<BufferBuilder.Vertex> plainKleiders = devFrameKleiders(0.5F);

            sp.m_20334_(-0.3, 0.0, 0.6);
            CAAMCoreAPI.startFlight(sp, true);
            host.runTicks(1);
            List<BufferBuilder.Vertex> flown = devFrame(0.5F);
            ClientFlightVisuals.FlightPose pose = ClientFlightVisuals.getCurrentPose(lp);
            assertTrue(pose.getPitch() > 1.0F && pose.getRoll() < -0.1F, "pitch " + pose.getPitch() + " roll " + pose.getRoll());
            // Vanilla pivot: 0.55 × 1.8 = 0.99 above the feet, whatever the scale.
            assertTurned(plain, flown, lp, pose, 0.55 * 1.8);
            // Kleiders' renderer pivots at 55% of the height Pehkui's hitbox scale undoes.
            assertTurned(plainKleiders, devFrameKleiders(0.5F), lp, pose, 0.55 * 1.8 / 2.0);

            // The server tick keeps sending the pose, so it goes on past the client's 12-tick timeout.
            host.runTicks(20);
            // After 21 ticks the pose has eased well past its first tick, to a pitch above 60.
            flown = devFrame(0.5F);
            pose = ClientFlightVisuals.getCurrentPose(lp);
            assertTrue(pose.getPitch() > 60.0F, "pitch " + pose.getPitch());
            assertTurned(plain, flown, lp, pose, 0.55 * 1.8);

            CAAMCoreAPI.endFlight(sp);
            host.runTicks(1);
            // Drawing 100 frames at partial ticks 0 to 0.99 lets the client ease the pose to zero
            // and drop it. The last frame must then equal the plain frame exactly.
            for (int i = 0; i < 100; i++) flown = devFrame(i / 100.0F);
            assertNull(ClientFlightVisuals.getCurrentPose(lp));
            assertEquals(plain, flown);

            // The same calls on the client player send its view and motion to the server.
            sp.m_20334_(0.0, 0.0, 0.0);
            // Requests made from the client player carry its view and motion to the server. Here
            // they are a view of 90, a forward vector and boost.
            lp.m_146922_(90.0F);
            CAAMCoreAPI.updateFlightVisualMotion(lp, new Vec3(0.0, 0.0, 1.0), true);
            host.runTicks(10);
            for (int i = 0; i < 20; i++) devFrame(i / 20.0F);
            assertTrue(CAAMCoreAPI.isFlightOn(sp) && sp.getPersistentData().m_128471_(HeroFlightSystem.TAG_VISUAL_BOOSTING));
            assertTrue(ClientFlightVisuals.getCurrentPose(lp).getYaw() > 60.0F, "the body turns to the client's view");
            // Ending flight through the client player turns flight off on the server after one
            // tick.
            CAAMCoreAPI.endFlight(lp);
            host.runTicks(1);
            assertFalse(CAAMCoreAPI.isFlightOn(sp));
        } finally {
            sp.m_20334_(0.0, 0.0, 0.0);
            ScaleUtils.setScale(lp, 1.0F);
            CAAMCoreAPI.endFlight(sp);
            host.runTicks(1);
            // Samples frames until the client drops the eased pose, so no pose is left for other
            // tests.
            for (int i = 0; i < 100; i++) ClientFlightVisuals.getPose(lp, i / 100.0F);
        }
    }
}
