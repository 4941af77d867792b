/*
 * Shared helpers for effect tests, plus tests that beams, rings and shakes reach the client and
 * draw as they should. Golem is a plain non-player Mob type that tests spawn through the host.
 * drawn keeps vertices with a given mode and colour and moves them from camera space to world
 * space by adding the camera position; ends reads a beam's endpoints from its core's cap
 * triangles. Each test starts effects on the server level, runs ticks, renders at partial tick 0
 * and checks geometry, alpha and camera angles.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Camera;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMCoreAPI;
import standin.host.StandInHost;

class EffectsTest {
    /** A living entity that is not a player. */
    static final class Golem extends Mob {
        Golem(EntityType<? extends Mob> type, Level level) { super(type, level); }
    }

    /**
     * Both effect test classes spawn and despawn this type through the host.
     */
    static final EntityType<Golem> GOLEM = new EntityType<>("caamtest:golem", Golem::new);

    /** What a frame drew through the Tesselator (beams and rings), in world space, with a given colour. */
    static List<Vec3> drawn(List<BufferBuilder.Vertex> frame, String mode, int rgb) {
        // The camera position is read at call time, so call this right after rendering the frame
        // being read.
        Vec3 cam = TestHost.host().client.f_91063_.m_109153_().m_90583_();
        // Masking off the alpha byte lets a colour match at any fade level.
        return frame.stream().filter(v -> v.renderType().equals(mode) && (v.argb() & 0xFFFFFF) == rgb)
                .map(v -> new Vec3(v.x() + cam.f_82479_, v.y() + cam.f_82480_, v.z() + cam.f_82481_)).toList();
    }

    static List<BufferBuilder.Vertex> frame() {
        return TestHost.host().renderFrame(0.0F).vertices();
    }

    /** A beam's two ends, read from its core's end caps (each cap fan starts at its end). */
    static Vec3[] ends(List<BufferBuilder.Vertex> frame, int coreRgb) {
        List<Vec3> caps = drawn(frame, "TRIANGLES", coreRgb);
        // Index 0 and index 3 of the cap triangles are read as the start and end points.
        return new Vec3[] { caps.get(0), caps.get(3) };
    }

    @Test
    void beamsAreDrawnBetweenTheirEndsUntilTheyExpireAndFollowTheEntityParts() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        ServerLevel level = (ServerLevel) sp.m_9236_();
        // A square beam from (0,1,2) to (0,1,6) with core radius 0.1, glow 0.3 and a 4-tick life.
        CAAMCoreAPI.beam(level, 0, 1, 2, 0, 1, 6, 0.1, 0.3, 0xFF112233, 0x80445566, 4, CAAMCoreAPI.SHAPE_SQUARE, true, 0.0);
        host.runTicks(1);
        List<BufferBuilder.Vertex> f = frame();
        // A square glow tube, then the core tube and its two end caps.
        List<Vec3> core = drawn(f, "QUADS", 0x112233);
        List<Vec3> glow = drawn(f, "QUADS", 0x445566);
        // A square tube is 4 sides of 4 vertices.
        assertEquals(16, core.size());
        assertEquals(16, glow.size());
        // The corners lie on the radius around the axis x = 0, y = 1.
        for (Vec3 v : core) assertEquals(0.1, Math.hypot(v.f_82479_, v.f_82480_ - 1), 1e-5);
        for (Vec3 v : glow) assertEquals(0.3, Math.hypot(v.f_82479_, v.f_82480_ - 1), 1e-5);
        // Half the core's vertices sit at each end, z = 2 and z = 6.
        assertEquals(8, core.stream().filter(v -> Math.abs(v.f_82481_ - 2) < 1e-5).count());
        assertEquals(8, core.stream().filter(v -> Math.abs(v.f_82481_ - 6) < 1e-5).count());
        Vec3[] ends = ends(f, 0x112233);
        assertTrue(ends[0].m_82554_(new Vec3(0, 1, 2)) < 1e-5 && ends[1].m_82554_(new Vec3(0, 1, 6)) < 1e-5);
        // One tick into a four-tick life: three quarters of each colour's alpha, the glow at 55% of that.
        assertTrue(f.stream().filter(v -> (v.argb() & 0xFFFFFF) == 0x112233).allMatch(v -> v.argb() >>> 24 == 191));
        assertTrue(f.stream().filter(v -> (v.argb() & 0xFFFFFF) == 0x445566).allMatch(v -> v.argb() >>> 24 == 53));
        // Four more ticks end the 4-tick life.
        host.runTicks(4);
        assertEquals(0, drawn(frame(), "QUADS", 0x112233).size());

        // From a player's right hand to another living entity's right hand, and foot to foot.
        ServerPlayer alex = TestHost.alex();
        Golem golem = host.spawn(GOLEM, -3, 0, 2);
        try {
            // 40-tick beams; the finally block runs 41 ticks so both have expired before the next
            // test.
            CAAMCoreAPI.beamBetweenEntityParts(alex, CAAMCoreAPI.PART_RIGHT_HAND, 0, 0, 0, golem, CAAMCoreAPI.PART_RIGHT_HAND, 0, 0, 0,
                    0.05, 0.1, 0xFF0000AA, 0x400000AA, 40, CAAMCoreAPI.SHAPE_SQUARE, true, 0.0);
            CAAMCoreAPI.beamBetweenEntityParts(alex, CAAMCoreAPI.PART_RIGHT_FOOT, 0, 0, 0, golem, CAAMCoreAPI.PART_RIGHT_FOOT, 0, 0, 0,
                    0.05, 0.1, 0xFF0000BB, 0x400000BB, 40, CAAMCoreAPI.SHAPE_SQUARE, true, 0.0);
            host.runTicks(1);
            f = frame();
            Vec3[] hands = ends(f, 0x0000AA);
            Vec3[] feet = ends(f, 0x0000BB);
            // Both face +Z, so their right side is toward -X.
            for (Vec3[] beam : new Vec3[][] { hands, feet }) {
                assertTrue(beam[0].f_82479_ < alex.m_20185_() - 0.05, "player's right side: " + beam[0]);
                assertTrue(beam[1].f_82479_ < golem.m_20185_() - 0.05, "golem's right side: " + beam[1]);
            }
            // Both entities stand at y = 0, so hands fall between 0.6 and 1.1 and feet below 0.3.
            assertTrue(hands[0].f_82480_ > 0.6 && hands[0].f_82480_ < 1.1 && hands[1].f_82480_ > 0.6 && hands[1].f_82480_ < 1.1);
            assertTrue(feet[0].f_82480_ < 0.3 && feet[1].f_82480_ < 0.3);

            // The ends follow the entities as they move.
            alex.m_6034_(alex.m_20185_(), alex.m_20186_(), alex.m_20189_() + 1);
            golem.m_6034_(golem.m_20185_() + 1, golem.m_20186_(), golem.m_20189_());
            host.runTicks(1);
            Vec3[] moved = ends(frame(), 0x0000AA);
            assertTrue(moved[0].m_82554_(hands[0].m_82520_(0, 0, 1)) < 1e-4, "start follows the player");
            assertTrue(moved[1].m_82554_(hands[1].m_82520_(1, 0, 0)) < 1e-4, "end follows the golem");
            alex.m_6034_(alex.m_20185_(), alex.m_20186_(), alex.m_20189_() - 1);
        } finally {
            host.despawn(golem);
            host.runTicks(41);
        }
    }

    @Test
    void namedEffectsDrawARingAndShakeTheCameraOfPlayersInRange() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        ServerLevel level = (ServerLevel) sp.m_9236_();
        Camera camera = host.client.f_91063_.m_109153_();

        // A ring at strength 1 grows from 0.05 to 2.25 blocks and fades over 7 ticks.
        CAAMCoreAPI.startVFX(level, CAAMCoreAPI.VFX_RING, 2, 0, 3);
        host.runTicks(1);
        // Checked at age 1, then at age 4 after three more ticks. At age 4 the radius is 0.05 +
        // 2.2 * 4/7, about 1.307, within half of the 0.11 width.
        for (int age : new int[] { 1, 4 }) {
            List<BufferBuilder.Vertex> f = frame();
            List<Vec3> ring = drawn(f, "QUADS", 0xFFFFFF);
            assertEquals(48 * 4, ring.size());
            double radius = 0.05 + 2.2 * age / 7.0;
            for (Vec3 v : ring) {
                assertEquals(0.0, v.f_82480_, 1e-5);
                double d = Math.hypot(v.f_82479_ - 2, v.f_82481_ - 3);
                assertTrue(Math.abs(d - radius) < 0.055 + 1e-5, "at " + d + ", ring radius " + radius);
            }
            // At age 1, 255 * 6/7 = 218.6 rounds to 219. Every QUADS vertex must match it, so
            // nothing else drew quads.
            int alpha = Math.round(255 * (1 - age / 7.0F));
            assertTrue(f.stream().filter(v -> v.renderType().equals("QUADS")).allMatch(v -> v.argb() >>> 24 == alpha));
            host.runTicks(3);
        }
        // The ring is now 9 ticks old, past its 7.
        host.runTicks(2);
        assertEquals(0, drawn(frame(), "QUADS", 0xFFFFFF).size());

        // A shake at the player's feet turns the camera away from where the player looks, then stops.
        CAAMCoreAPI.startVFX(level, CAAMCoreAPI.VFX_SHAKE, sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        host.runTicks(1);
        frame();
        // Sums the pitch, yaw and roll offsets, so a move on any one axis counts.
        float off = Math.abs(camera.m_90589_() - sp.m_146909_()) + Math.abs(camera.m_90590_() - sp.m_146908_()) + Math.abs(camera.roll());
        assertTrue(off > 0.01F, "camera moved by " + off);
        // Eight more ticks make the shake 9 ticks old; camera angles must match the player's
        // exactly again.
        host.runTicks(8);
        frame();
        assertEquals(sp.m_146909_(), camera.m_90589_());
        assertEquals(sp.m_146908_(), camera.m_90590_());
        assertEquals(0.0F, camera.roll());

        // Far away, neither reaches this player.
        CAAMCoreAPI.startVFX(level, CAAMCoreAPI.VFX_RING, 300, 0, 300);
        CAAMCoreAPI.startVFX(level, CAAMCoreAPI.VFX_SHAKE, 300, 0, 300);
        host.runTicks(1);
        assertEquals(0, drawn(frame(), "QUADS", 0xFFFFFF).size());
        assertEquals(sp.m_146909_(), camera.m_90589_());
        assertEquals(0.0F, camera.roll());
    }
}
