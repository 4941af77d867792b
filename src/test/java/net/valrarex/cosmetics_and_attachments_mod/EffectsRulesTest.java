/*
 * Tests the rules behind effect placement and shape. Attachment points are resolved on a golem set
 * to a fixed yaw and pitch. On a client player they are checked against the drawn arm and against
 * a flight pose set by packet, and on the local player in first person. The other two tests start
 * beams, rings and shakes on the server level through CAAMCoreAPI and run ticks. They then render
 * a frame and read the vertices back by colour through EffectsTest.drawn. Each ends by running
 * ticks past its effects' lifetimes.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMCoreAPI;
import net.valrarex.cosmetics_and_attachments_mod.core.beam.BeamAttachmentPoint;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientFlightVisuals;
import net.valrarex.cosmetics_and_attachments_mod.core.client.ClientPacketHandlers;
import net.valrarex.cosmetics_and_attachments_mod.core.client.beam.ClientBeamAttachmentTransforms;
import net.valrarex.cosmetics_and_attachments_mod.core.network.FlightVisualPacket;
import standin.host.StandInHost;

class EffectsRulesTest {
    /**
     * Passes when the two points are less than 1e-4 apart.
     */
    private static void assertNear(Vec3 expected, Vec3 actual) {
        assertTrue(expected.m_82554_(actual) < 1e-4, "expected " + expected + " but was " + actual);
    }

    @Test
    void attachmentPointsSitOnTheEntitysOwnAxes() {
        StandInHost host = TestHost.host();
        Minecraft mc = host.client;
        // Spawned at (0,0,10) and despawned in the finally block even when an assertion fails.
        EffectsTest.Golem golem = host.spawn(EffectsTest.GOLEM, 0, 0, 10);
        try {
            // Facing -X (yaw 90), the golem's right is -Z and its forward -X; parts are fractions of its 0.6 x 1.8 box.
            golem.m_146922_(90.0F);
            golem.f_20885_ = 90.0F;
            // A pitch of 30 is set; the later head check shows only the head uses it.
            golem.m_146926_(30.0F);
            // As fractions of the 0.6 x 1.8 box, the right hand is 0.58 * 0.6 = 0.348 to the right
            // (-Z), 0.52 * 1.8 = 0.936 up and 0.16 * 0.6 = 0.096 forward (-X). The left foot is
            // 0.22 * 0.6 = 0.132 left (+Z) at 0.1 * 1.8 = 0.18. The chest is 0.62 * 1.8 = 1.116 up
            // and 0.08 * 0.6 forward.
            assertNear(new Vec3(-0.096, 0.936, 10 - 0.348), BeamAttachmentPoint.resolve(golem, BeamAttachmentPoint.PART_RIGHT_HAND, null, 1.0F));
            assertNear(new Vec3(0, 0.18, 10.132), BeamAttachmentPoint.resolve(golem, BeamAttachmentPoint.PART_LEFT_FOOT, null, 1.0F));
            assertNear(new Vec3(-0.048, 1.116, 10), BeamAttachmentPoint.resolve(golem, BeamAttachmentPoint.PART_CHEST, null, 1.0F));
            // Offsets go right, up and forward; only the head follows the pitch.
            assertNear(new Vec3(-0.096, 1.936, 10 - 1.348),
                    BeamAttachmentPoint.resolve(golem, BeamAttachmentPoint.PART_RIGHT_HAND, new Vec3(1, 1, 0), 1.0F));
            // The head sits at 0.85 * 1.8 = 1.53 up. A forward offset of 1, pitched down 30
            // degrees, adds cos 30 along -X and drops sin 30 = 0.5.
            assertNear(new Vec3(-Math.cos(Math.toRadians(30)), 1.53 - 0.5, 10),
                    BeamAttachmentPoint.resolve(golem, BeamAttachmentPoint.PART_HEAD, new Vec3(0, 0, 1), 1.0F));
            // Part names are matched regardless of case, with a space or hyphen between the words.
            // An unknown name such as tail gives 0.
            assertEquals(List.of(3, 6, 2, 0), List.of(CAAMCoreAPI.part("Right Hand"), CAAMCoreAPI.part("LEFT-FOOT"),
                    CAAMCoreAPI.part("body"), CAAMCoreAPI.part("tail")));
        } finally {
            host.despawn(golem);
        }

        // A flying player's parts turn with the drawn body: pitched 90 degrees, the head is in front at the pivot's height.
        AbstractClientPlayer alex = (AbstractClientPlayer) mc.f_91073_.m_6815_(TestHost.alex().m_19879_());
        // A player's hand is at the bottom of the arm as drawn, at the player renderer's scale.
        List<BufferBuilder.Vertex> f = host.renderFrame(0.0F).vertices();
        // Frame vertices are relative to the camera, so adding the camera's y to the lowest
        // right_arm vertex drawn with the alex texture gives the arm's bottom in world space.
        double armBottom = mc.f_91063_.m_109153_().m_90583_().f_82480_ + f.stream()
                .filter(v -> v.part().equals("right_arm") && v.renderType().contains("alex")).mapToDouble(v -> v.y()).min().orElseThrow();
        assertEquals(armBottom, ClientBeamAttachmentTransforms.resolve(mc, alex, BeamAttachmentPoint.PART_RIGHT_HAND, null, 0.0F).f_82480_, 1e-4);
        // The head offset from the player's position, taken before flight is set.
        Vec3 head = ClientBeamAttachmentTransforms.resolve(mc, alex, BeamAttachmentPoint.PART_HEAD, null, 0.0F).m_82546_(alex.m_20182_());
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(alex.m_19879_(), true, 0.0F, 90.0F, 0.0F, false));
        Vec3 flown = ClientBeamAttachmentTransforms.resolve(mc, alex, BeamAttachmentPoint.PART_HEAD, null, 0.0F).m_82546_(alex.m_20182_());
        // A 90 degree turn about a pivot at height 0.99 maps (x, y, z) to (x, 0.99 - z, y - 0.99),
        // so a head about 1.5 up ends up about 0.5 in front at pivot height.
        assertNear(new Vec3(head.f_82479_, 0.99 - head.f_82481_, head.f_82480_ - 0.99), flown);
        // Flight is turned off again, and the pose is then sampled at partial ticks 0 to 0.99.
        ClientPacketHandlers.handleFlightVisual(new FlightVisualPacket(alex.m_19879_(), false, 0.0F, 0.0F, 0.0F, false));
        for (int i = 0; i < 100; i++) ClientFlightVisuals.getPose(alex, i / 100.0F);

        // The local player in first person: the camera's right, up and forward.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        // First person is switched back to third person in the finally block, even if the
        // assertion fails.
        try {
            host.renderFrame(0.0F);
            Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
            assertNear(eye.m_82520_(-0.36, -0.24, 0.45),
                    ClientBeamAttachmentTransforms.resolve(mc, mc.f_91074_, BeamAttachmentPoint.PART_RIGHT_HAND, null, 0.0F));
        } finally {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    @Test
    void beamShapesPulseAndTooShortBeams() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        ServerLevel level = (ServerLevel) sp.m_9236_();
        // All beams run from (0,1,2) along +Z with core radius 0.1, glow 0.3 and a 3-tick life.
        // Each has its own low colour byte (0x11, 0x21, 0x31, 0x41) so the frame can be split by
        // beam.
        CAAMCoreAPI.beam(level, 0, 1, 2, 0, 1, 6, 0.1, 0.3, 0xFF000011, 0xFF000012, 3, CAAMCoreAPI.SHAPE_CYLINDER_8, false, 0.0);
        CAAMCoreAPI.beam(level, 0, 1, 2, 0, 1, 6, 0.1, 0.3, 0xFF000021, 0xFF000022, 3, 99, true, 0.0);
        CAAMCoreAPI.beam(level, 0, 1, 2, 0, 1, 6, 0.1, 0.3, 0xFF000031, 0xFF000032, 3, CAAMCoreAPI.SHAPE_CYLINDER_16, true, 0.5);
        CAAMCoreAPI.beam(level, 0, 1, 2, 0, 1, 2.005, 0.1, 0.3, 0xFF000041, 0xFF000042, 3, CAAMCoreAPI.SHAPE_SQUARE, true, 0.0);
        host.runTicks(1);
        List<BufferBuilder.Vertex> f = EffectsTest.frame();
        // An 8-sided core is 8 quads of 4 vertices.
        assertEquals(8 * 4, EffectsTest.drawn(f, "QUADS", 0x11).size());
        assertEquals(12 * 4, EffectsTest.drawn(f, "QUADS", 0x21).size(), "an unknown shape is the 12-sided cylinder");
        // A pulse scales both radii by the same factor, within 1 +- the pulse.
        List<Vec3> core = EffectsTest.drawn(f, "QUADS", 0x31);
        List<Vec3> glow = EffectsTest.drawn(f, "QUADS", 0x32);
        // The first core vertex's distance from the axis x = 0, y = 1. A pulse of 0.5 puts it
        // between 0.1 * 0.5 = 0.05 and 0.1 * 1.5 = 0.15.
        double r = Math.hypot(core.get(0).f_82479_, core.get(0).f_82480_ - 1);
        assertTrue(r >= 0.05 - 1e-6 && r <= 0.15 + 1e-6, "core radius " + r);
        // The glow is 0.3 / 0.1 = 3 times the core, so one shared factor keeps that ratio exact.
        assertEquals(3 * r, Math.hypot(glow.get(0).f_82479_, glow.get(0).f_82480_ - 1), 1e-5);
        // This beam is 2.005 - 2 = 0.005 long.
        assertEquals(0, EffectsTest.drawn(f, "QUADS", 0x41).size(), "a beam shorter than 0.01 is not sent");
        // Four ticks take every beam past its 3-tick life.
        host.runTicks(4);
    }

    @Test
    void ringsScaleWithStrengthAndShakesFadeWithDistanceAndAge() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        ServerLevel level = (ServerLevel) sp.m_9236_();
        Camera camera = host.client.f_91063_.m_109153_();

        // Strength 2, facing +X: a 14-tick ring growing to 4.5 blocks, 0.22 wide, in the plane x = 2.
        CAAMCoreAPI.startVFX(level, "Impact-Ring", 2, 1, 3, 1, 0, 0, 0xFF00FF00, 2.0);
        // The same ring started on the client level; the QUADS count below shows it adds nothing.
        CAAMCoreAPI.startVFX(host.client.f_91073_, "ring", 2, 1, 3);
        host.runTicks(7);
        List<BufferBuilder.Vertex> f = EffectsTest.frame();
        List<Vec3> ring = EffectsTest.drawn(f, "QUADS", 0x00FF00);
        assertEquals(48 * 4, ring.size());
        assertEquals(48 * 4, f.stream().filter(v -> v.renderType().equals("QUADS")).count(), "a client level sends nothing");
        // Half-way through 14 ticks the radius is 0.05 + 4.45 * 0.5 = 2.275, and every vertex must
        // lie within half the 0.22 width of it.
        double radius = 0.05 + 4.45 * 7 / 14.0;
        for (Vec3 v : ring) {
            assertEquals(2.0, v.f_82479_, 1e-5);
            assertTrue(Math.abs(Math.hypot(v.f_82480_ - 1, v.f_82481_ - 3) - radius) < 0.11 + 1e-5);
        }
        // Nine more ticks make the ring 16 ticks old, past its 14.
        host.runTicks(9);

        // Beyond its radius (18 at strength 1) a shake reaches the player but does not move the camera; inside, it moves it
        // less with distance and with age.
        Vec3 eye = sp.m_20182_().m_82520_(0, 1.62, 0);
        // 20 blocks away is outside the 18-block radius, so roll stays 0 and pitch equals the
        // player's.
        CAAMCoreAPI.startVFX(level, "screen shake", eye.f_82479_, eye.f_82480_, eye.f_82481_ + 20);
        host.runTicks(1);
        EffectsTest.frame();
        assertEquals(0.0F, camera.roll());
        assertEquals(sp.m_146909_(), camera.m_90589_());
        host.runTicks(9);
        CAAMCoreAPI.startVFX(level, "shake", eye.f_82479_, eye.f_82480_, eye.f_82481_ + 17);
        host.runTicks(1);
        EffectsTest.frame();
        // These bounds fit 1.4 * (8 - age) / 8 * (18 - distance) / 18. At distance 17 and age 1
        // that is 1.4 * 7/8 * 1/18; at distance 0 and age 6, 1.4 * 2/8.
        assertShakeWithin(camera, sp, 1.4F * (7.0F / 8.0F) / 18.0F);
        host.runTicks(9);
        CAAMCoreAPI.startVFX(level, "shake", eye.f_82479_, eye.f_82480_, eye.f_82481_);
        host.runTicks(6);
        EffectsTest.frame();
        assertShakeWithin(camera, sp, 1.4F * (2.0F / 8.0F));
        host.runTicks(3);
    }

    /**
     * Pitch and yaw may each stray from the player's by the bound, and roll by 0.55 of it.
     */
    private static void assertShakeWithin(Camera camera, ServerPlayer sp, float bound) {
        assertTrue(Math.abs(camera.m_90589_() - sp.m_146909_()) <= bound + 1e-5, "pitch");
        assertTrue(Math.abs(camera.m_90590_() - sp.m_146908_()) <= bound + 1e-5, "yaw");
        assertTrue(Math.abs(camera.roll()) <= bound * 0.55F + 1e-5, "roll");
    }
}
