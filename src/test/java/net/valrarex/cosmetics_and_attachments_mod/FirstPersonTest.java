/*
 * Checks what a first-person frame draws of the dev player under each first-person attachment
 * config, and how hidden-arm bits change it. The helper registers a vanilla attachment profile
 * that mounts part "bar" on the right arm, sets its first-person config, adds the attachment on
 * the server side, runs one tick, then passes FIRST_PERSON and records one frame. The tests read
 * that frame through Frames, by texture text and by part name. Every test shares TestHost's single
 * host, so the after-each hook passes THIRD_PERSON_BACK again and the next test does not begin in
 * first person.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentConfig;
import net.valrarex.cosmetics_and_attachments_mod.client.render.FirstPersonAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.MountRule;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.VanillaAttachmentProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.VanillaAttachmentRegistry;

class FirstPersonTest {
    @AfterEach
    void thirdPersonAgain() {
        TestHost.host().client.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    /**
     * Returns the recorded vertices of one first-person frame with the given attachment worn, and
     * with hiddenBits turned on when they are nonzero.
     */
    private static List<BufferBuilder.Vertex> firstPersonFrameWearing(String id, FirstPersonAttachmentConfig cfg, int hiddenBits) {
        ServerPlayer dev = TestHost.dev();
        VanillaAttachmentRegistry.register(new VanillaAttachmentProfile(id, ThirdPersonRenderTest.Bar::new,
                List.of(new MountRule("bar", PlayerBone.RIGHT_ARM, 0, 8, 0, 0, 0, 0, 1))));
        FirstPersonAttachmentRegistry.set(id, cfg);
        CAAMApi.addAttachmentServer(dev, id, "test:textures/bar.png");
        // A zero mask skips the call, so no hidden bit is touched.
        if (hiddenBits != 0) CAAMApi.setHiddenMaskBitsServer(dev, hiddenBits, true);
        // One tick runs between the server-side calls and the frame, giving them a tick to take
        // effect before anything is drawn.
        TestHost.host().runTicks(1);
        TestHost.host().client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        return TestHost.host().renderFrame(0).vertices();
    }

    @Test
    void eachFirstPersonModeDrawsItsWay() {
        List<BufferBuilder.Vertex> armOnly = firstPersonFrameWearing("test:fp_arm", FirstPersonAttachmentConfig.armOnly("", "bar"), 0);
        assertEquals(Set.of("right_arm", "right_sleeve"), Frames.parts(armOnly, "steve.png"), "the arm");
        // 24 vertices means the part was drawn a single time; a second pass over the same part
        // would give 48.
        assertEquals(24, Frames.part(armOnly, "bar").size(), "and the overlay on it");
        float[] arm = Frames.bounds(Frames.part(armOnly, "right_arm"));
        float[] bar = Frames.bounds(Frames.part(armOnly, "bar"));
        // bounds gives {minX, minY, minZ, maxX, maxY, maxZ}, so index i pairs with i + 3 on the
        // same axis. For example, a bar spanning x 1 to 3 has centre 2, which must lie strictly
        // between the arm's minX and maxX.
        for (int i = 0; i < 3; i++) {
            float centre = (bar[i] + bar[i + 3]) / 2;
            assertTrue(centre > arm[i] && centre < arm[i + 3], "the overlay sits within the arm");
        }

        List<BufferBuilder.Vertex> fullBody = firstPersonFrameWearing("test:fp_body", FirstPersonAttachmentConfig.fullBody(), 0);
        assertEquals(24, Frames.part(fullBody, "bar").size(), "drawn once, in the world");
        // Vertices are relative to the camera, which is at the eyes in first person. So y < 0
        // means below the eyes, and |x|, |z| < 1 keeps the part within a block of the player.
        assertTrue(Frames.part(fullBody, "bar").stream().allMatch(v -> v.y() < 0 && Math.abs(v.x()) < 1 && Math.abs(v.z()) < 1),
                "on the player's body, below the eyes");

        // The none config still leaves the vanilla arm and sleeve, but it draws no overlay at all.
        List<BufferBuilder.Vertex> none = firstPersonFrameWearing("test:fp_none", FirstPersonAttachmentConfig.none(), 0);
        assertEquals(Set.of("right_arm", "right_sleeve"), Frames.parts(none, "steve.png"));
        assertEquals(0, Frames.part(none, "bar").size());
    }

    @Test
    void boneMountedArmOnlyAttachmentIsDrawnAtTheHandWithOrWithoutTheVanillaArm() {
        ServerPlayer dev = TestHost.dev();
        // A GeckoLib dummy type drawing the "shell" model stands in for the bone-mounted
        // attachment, mounted on the right arm.
        BoneMountedRegistry.register(new BoneMountedProfile("caamtest:bracer", GeoDummies.type("shell"), PlayerBone.RIGHT_ARM));
        FirstPersonAttachmentRegistry.set("caamtest:bracer", FirstPersonAttachmentConfig.armOnly("", "shell"));
        CAAMApi.addAttachmentServer(dev, "caamtest:bracer", null);
        TestHost.host().runTicks(1);
        TestHost.host().client.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        List<BufferBuilder.Vertex> f = TestHost.host().renderFrame(0).vertices();
        assertEquals(Set.of("right_arm", "right_sleeve"), Frames.parts(f, "steve.png"));
        assertEquals(24, Frames.part(f, "shell").size(), "drawn after the vanilla hand");
        float[] vanillaArm = Frames.bounds(Frames.part(f, "right_arm"));

        // A base skin makes the mod's hook draw the arm itself, with that texture instead of
        // steve.png.
        CAAMApi.setBaseSkinServer(dev, "skins:textures/hero.png");
        TestHost.host().runTicks(1);
        // A pose left on the shared model by another draw.
        ((PlayerRenderer) TestHost.host().client.m_91290_().m_114382_(TestHost.host().client.f_91074_)).m_7200_().f_102811_.f_104203_ = 1.0F;
        // This frame is drawn after a rotation was left on a part of the shared player model.
        f = TestHost.host().renderFrame(0).vertices();
        assertEquals(Set.of("right_arm", "right_sleeve"), Frames.parts(f, "skins:textures/hero.png"), "the hook redraws the arm with the skin");
        // The redrawn arm must match the first frame's bounds within 1e-5, so the leftover
        // rotation must not reach it.
        assertArrayEquals(vanillaArm, Frames.bounds(Frames.part(f, "right_arm")), 1e-5F, "at rest, where vanilla draws it");
        assertEquals(24, Frames.part(f, "shell").size(), "and draws the overlay itself");
    }

    @Test
    void aHiddenArmBitHidesTheVanillaArm() {
        // With HIDE_RIGHT_ARM set, no steve.png part is drawn at all.
        List<BufferBuilder.Vertex> f = firstPersonFrameWearing("test:fp_none", FirstPersonAttachmentConfig.none(), CAAMApi.HIDE_RIGHT_ARM);
        assertEquals(Set.of(), Frames.parts(f, "steve.png"));
        f = firstPersonFrameWearing("test:fp_arm", FirstPersonAttachmentConfig.armOnly("", "bar"), CAAMApi.HIDE_LEFT_ARM);
        assertEquals(Set.of("right_arm", "right_sleeve"), Frames.parts(f, "steve.png"), "the other arm's bit leaves this one");
        assertEquals(24, Frames.part(f, "bar").size());
    }
}
