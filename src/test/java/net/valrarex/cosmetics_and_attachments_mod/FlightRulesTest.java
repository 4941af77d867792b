package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMCoreAPI;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightVisuals;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;
import net.valrarex.cosmetics_and_attachments_mod.core.compat.PehkuiFlightCompat;
import net.valrarex.cosmetics_and_attachments_mod.core.network.FlightVisualPacket;
import standin.host.StandInHost;
import virtuoel.pehkui.util.ScaleUtils;

/**
 * Flight pose rules: the server's pose from motion, view and boost, the client's easing toward
 * synced poses, and the pivot height under Pehkui scale.
 */
class FlightRulesTest {
    /**
     * Last partial tick handed out by sample, kept across calls and tests.
     */
    private static float frame;

    /** Lets the server smooth for a while, then samples enough frames for the client to catch up. */
    private static ClientFlightVisuals.FlightPose settled(AbstractClientPlayer p) {
        TestHost.host().runTicks(40);
        for (int i = 0; i < 150; i++) ClientFlightVisuals.getPose(p, sample());
        return ClientFlightVisuals.getCurrentPose(p);
    }

    /** A partial tick no earlier sample in this game tick used, so each call is a new frame. */
    private static float sample() {
        // Steps 0.001 per call and wraps below 1.0, as a partial tick must.
        frame = (frame + 0.001F) % 1.0F;
        return frame;
    }

    private static void assertPose(float pitch, float roll, ClientFlightVisuals.FlightPose pose) {
        // Poses are compared to within 0.05 degrees.
        assertEquals(pitch, pose.getPitch(), 0.05F, "pitch");
        assertEquals(roll, pose.getRoll(), 0.05F, "roll");
    }

    @Test
    void serverPoseFollowsMotionViewAndBoostWithinItsClamps() {
        ServerPlayer sp = TestHost.dev();
        LocalPlayer lp = TestHost.host().client.f_91074_;
        try {
            // Boosted forward flight lays the body out at 86 degrees; the view steers it up to 166.
            sp.m_20334_(0.0, 0.0, 1.05);
            CAAMCoreAPI.startFlight(sp, true);
            assertPose(86.0F, 0.0F, settled(lp));
            sp.m_146926_(89.0F);
            assertPose(166.0F, 0.0F, settled(lp));

            // Without boost: a small pitch from the view (clamped to 80 degrees, a tenth of it) and 18 for full forward speed.
            CAAMCoreAPI.startFlight(sp, false);
            TestHost.host().runTicks(1);
            ClientFlightVisuals.FlightPose pose = ClientFlightVisuals.getPose(lp, sample());
            assertFalse(pose.isBoosting());
            assertTrue(pose.getPitch() > 100.0F, "boost blends out over several ticks");
            // The view pitch is still 89, clamped to 80; a tenth of that is 8, plus 18 for full
            // forward speed gives 26.
            assertPose(26.0F, 0.0F, settled(lp));

            // Pure sideways drift: a 5 degree nose-down and a 15 degree bank against the drift.
            sp.m_20334_(-1.05, 0.0, 0.0);
            // 13 is the 8 from the view plus the 5 nose-down; the drift is toward negative x, so
            // the bank is negative.
            assertPose(13.0F, -15.0F, settled(lp));

            // Hovering levels the body out.
            sp.m_20334_(0.0, 0.0, 0.0);
            assertPose(0.0F, 0.0F, settled(lp));
        } finally {
            // Velocity, view, flight and client state are reset, and the frames let the client
            // drop its pose, so nothing leaks into other tests.
            sp.m_20334_(0.0, 0.0, 0.0);
            sp.m_146926_(0.0F);
            CAAMCoreAPI.endFlight(sp);
            TestHost.host().runTicks(1);
            for (int i = 0; i < 100; i++) ClientFlightVisuals.getPose(lp, sample());
        }
    }

    @Test
    void clientPoseEasesOncePerFrameAndWindsDownAfterAnEndOrSilence() {
        StandInHost host = TestHost.host();
        // The client-side copy of the other player, looked up by entity id.
        AbstractClientPlayer alex = (AbstractClientPlayer) host.client.f_91073_.m_6815_(TestHost.alex().m_19879_());
        int id = alex.m_19879_();

        // First sight snaps to the packet; later packets are eased toward, once per frame.
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(id, true, 10.0F, 20.0F, -6.0F, false));
        assertPose(20.0F, -6.0F, ClientFlightVisuals.getPose(alex, 0.1F));
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(id, true, 10.0F, 40.0F, 0.0F, false));
        ClientFlightVisuals.FlightPose pose = ClientFlightVisuals.getPose(alex, 0.2F);
        // One frame moves pitch 6.4 of the 20 toward 40, and roll 2.04 of the 6 toward 0.
        assertPose(26.4F, -3.96F, pose);
        // The same partial tick counts as the same frame: no second easing step, and the same
        // object comes back.
        assertSame(pose, ClientFlightVisuals.getPose(alex, 0.2F));

        // Boosting eases faster.
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(id, true, 10.0F, 40.0F, 0.0F, true));
        pose = ClientFlightVisuals.getPose(alex, 0.3F);
        assertTrue(pose.isBoosting());
        // Boosted, pitch closes 66% of the 13.6 left, to 35.376, and roll keeps only 38% of
        // itself.
        assertPose(26.4F + 0.66F * 13.6F, -3.96F * 0.38F, pose);

        // An end eases pitch and roll to zero, slower, while the yaw follows; the state is then dropped.
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(id, false, 30.0F, 0.0F, 0.0F, false));
        pose = ClientFlightVisuals.getPose(alex, 0.4F);
        assertFalse(pose.isBoosting());
        // The end keeps 89.5% of the 35.376 pitch per frame, while yaw closes 12% of the gap from
        // 10 to 30.
        assertEquals(35.376F * 0.895F, pose.getPitch(), 0.01F);
        assertEquals(10.0F + 20.0F * 0.12F, pose.getYaw(), 0.01F);
        for (int i = 0; i < 60; i++) ClientFlightVisuals.getPose(alex, sample());
        assertNull(ClientFlightVisuals.getPose(alex, sample()));

        // With no packet for more than 12 ticks the flight counts as ended too.
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(id, true, 10.0F, 40.0F, 0.0F, false));
        // A packet after the state was dropped snaps again, so pitch is exactly 40 until the
        // timeout passes.
        host.runTicks(12);
        assertEquals(40.0F, ClientFlightVisuals.getPose(alex, sample()).getPitch());
        host.runTicks(1);
        assertTrue(ClientFlightVisuals.getPose(alex, sample()).getPitch() < 40.0F);
        for (int i = 0; i < 80; i++) ClientFlightVisuals.getPose(alex, sample());
        assertNull(ClientFlightVisuals.getPose(alex, sample()));
    }

    @Test
    void pivotUndoesOnlyAUsableHitboxScale() {
        LocalPlayer lp = TestHost.host().client.f_91074_;
        try {
            ScaleUtils.setScale(lp, 0.5F);
            // 0.99 is 0.55 of 1.8; at scale 0.5 the pivot is 0.99 / 0.5 = 1.98. Zero, NaN and
            // negative scales keep the unscaled 0.99.
            assertEquals(1.98, PehkuiFlightCompat.getFlightPivotY(lp), 1e-6);
            for (float unusable : new float[] { 0.0F, Float.NaN, -2.0F }) {
                ScaleUtils.setScale(lp, unusable);
                assertEquals(0.99, PehkuiFlightCompat.getFlightPivotY(lp), 1e-6, "scale " + unusable);
            }
        } finally {
            ScaleUtils.setScale(lp, 1.0F);
        }
    }
}
