package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMCoreAPI;
import net.valrarex.cosmetics_and_attachments_mod.core.animation.HeroPlayerAnimationSystem;
import net.valrarex.cosmetics_and_attachments_mod.core.client.animation.ClientPlayerAnimationManager;
import standin.host.StandInHost;

class PlayerAnimationTest {
    /** A box's long axis as drawn: from its top face to its bottom face (a model cube's 3rd and 4th faces). */
    private static Vector3f axis(List<BufferBuilder.Vertex> frame, String part) {
        // Vertices 8 to 11 are the third face and 12 to 15 the fourth, and vertex i of one face
        // pairs with vertex i of the other. The sum is four times the edge vector, but only its
        // direction is used.
        List<BufferBuilder.Vertex> vs = Frames.part(frame, part);
        Vector3f a = new Vector3f();
        for (int i = 0; i < 4; i++) a.add(vs.get(12 + i).x() - vs.get(8 + i).x(), vs.get(12 + i).y() - vs.get(8 + i).y(), vs.get(12 + i).z() - vs.get(8 + i).z());
        return a;
    }

    /** How far, in degrees, a part is turned from where the plain frame drew it. */
    static float turn(List<BufferBuilder.Vertex> plain, List<BufferBuilder.Vertex> frame, String part) {
        // This is the angle between the two axes, so a part that moved without turning reads 0.
        return (float) Math.toDegrees(axis(plain, part).angle(axis(frame, part)));
    }

    @Test
    void serverAnimationPosesTheDrawnPlayerAndALocalPlayOnceReportsItsEnd() {
        ServerPlayer sp = TestHost.dev();
        StandInHost host = TestHost.host();
        LocalPlayer lp = host.client.f_91074_;
        // The reference frame is drawn before any animation starts, at partial tick 0.5.
        List<BufferBuilder.Vertex> plain = FlightTest.devFrame(0.5F);
        try {
            // wave.json turns the right arm 90 degrees about Z over 0.5 s and the head 20 about X over 1 s.
            CAAMCoreAPI.startPlayerAnimation(sp, "wave");
            host.runTicks(1);
            assertTrue(CAAMCoreAPI.isPlayerAnimationPlaying(lp, "wave"));
            float fadingIn = turn(plain, FlightTest.devFrame(0.5F), "right_arm");
            // At full weight the arm would stand at 90 * 0.075 s / 0.5 s = 13.5 degrees after 1.5
            // ticks. A reading below that shows the fade-in.
            assertTrue(fadingIn > 0.1F && fadingIn < 13.5F, "1.5 ticks in, fading in: " + fadingIn);
            host.runTicks(4);
            List<BufferBuilder.Vertex> frame = FlightTest.devFrame(0.0F);
            // Five ticks is 0.25 s. That is half of the arm's 0.5 s turn, giving 45 degrees, and a
            // quarter of the head's 1 s turn, giving 5 degrees.
            assertEquals(45.0F, turn(plain, frame, "right_arm"), 0.01F);
            // Sleeve and hat must follow their arm and head.
            assertEquals(45.0F, turn(plain, frame, "right_sleeve"), 0.01F);
            assertEquals(5.0F, turn(plain, frame, "head"), 0.01F);
            assertEquals(5.0F, turn(plain, frame, "hat"), 0.01F);
            assertEquals(0.0F, turn(plain, frame, "left_arm"), 0.01F);

            CAAMCoreAPI.endPlayerAnimation(sp);
            host.runTicks(1);
            assertFalse(CAAMCoreAPI.isPlayerAnimationPlaying(lp));
            float fadingOut = turn(plain, FlightTest.devFrame(0.5F), "right_arm");
            // At 6.5 ticks the full pose would be 90 * 0.325 / 0.5 = 58.5 degrees. Anything
            // between 1 and 58.5 degrees means the pose is easing out.
            assertTrue(fadingOut > 1.0F && fadingOut < 58.5F, "fading out: " + fadingOut);
            host.runTicks(6);
            assertTrue(plain.equals(FlightTest.devFrame(0.5F)), "faded out");

            // nod.json plays once for 0.5 s: the local player starts it at once, the server hears of
            // it, and of its end when the client reports it.
            CAAMCoreAPI.startPlayerAnimation(lp, "nod");
            // The local player's client plays the animation before any tick runs.
            assertTrue(ClientPlayerAnimationManager.isPlaying(lp.m_19879_(), "nod"));
            host.runTicks(1);
            assertTrue(CAAMCoreAPI.isPlayerAnimationPlaying(sp, "nod"));
            // Twelve ticks is 0.6 s, which is past the 0.5 s length.
            host.runTicks(11);
            assertFalse(CAAMCoreAPI.isPlayerAnimationPlaying(sp));
            assertFalse(CAAMCoreAPI.isPlayerAnimationPlaying(lp));

            // A name with no file plays nothing.
            CAAMCoreAPI.startPlayerAnimation(sp, "no_such_animation");
            host.runTicks(5);
            assertFalse(CAAMCoreAPI.isPlayerAnimationPlaying(lp));
            assertEquals("", CAAMCoreAPI.getCurrentPlayerAnimation(lp));
            assertTrue(plain.equals(FlightTest.devFrame(0.5F)), "nothing plays");
        } finally {
            // Runs even when an assertion fails. The ten ticks let any fade finish, so later tests
            // on the shared host start from an unposed player.
            HeroPlayerAnimationSystem.endAllAnimations(sp);
            host.runTicks(10);
        }
    }
}
