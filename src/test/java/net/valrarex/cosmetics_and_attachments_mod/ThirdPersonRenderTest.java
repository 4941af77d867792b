/*
 * Renders frames from the shared host and checks what the third-person player renderer draws. The
 * tests cover vanilla parts hidden by mask bits and a base skin that replaces a player's texture.
 * They also cover a code-rendered attachment, made once per wearer and handed its hidden bones,
 * and a vanilla-model attachment that is placed by a mount rule, tinted and animated. Each test
 * changes visuals through server-side API calls, lets runTicks(1) carry them to the client, then
 * reads the vertices from frame() grouped by Frames. Registries and players are shared between
 * tests, so each test starts with TestHost.dev() to clear both players' visuals.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.render.IPlayerAttachmentRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.PlayerAttachmentRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.IHiddenBonesConsumer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.MountRule;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.VanillaAttachmentProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.VanillaAttachmentRegistry;
import standin.host.StandInHost;

class ThirdPersonRenderTest {
    /**
     * The twelve player model parts, base and overlay layers together, that are expected when
     * nothing is hidden.
     */
    private static final Set<String> ALL_PARTS = Set.of("head", "hat", "body", "jacket", "left_arm", "right_arm", "left_sleeve",
            "right_sleeve", "left_leg", "right_leg", "left_pants", "right_pants");

    private static List<BufferBuilder.Vertex> frame() {
        return TestHost.host().renderFrame(0.0F).vertices();
    }

    @Test
    void hiddenPartsAreNotDrawnAndABaseSkinDrawsThroughTheOverrideRenderer() {
        TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        StandInHost host = TestHost.host();
        alex.m_6034_(3, 0, 0);
        // HIDE_ARMOR_ALL is set as well, yet only head and left_sleeve leave the expected set,
        // because armour bits remove no model parts.
        CAAMApi.setHideVanillaServer(alex, false, CAAMApi.HIDE_HEAD | CAAMApi.HIDE_L_SLEEVE | CAAMApi.HIDE_ARMOR_ALL);
        host.runTicks(1);
        Set<String> expected = new TreeSet<>(ALL_PARTS);
        expected.removeAll(Set.of("head", "left_sleeve"));
        assertEquals(expected, Frames.parts(frame(), "slim/alex.png"));
        // Dev is drawn with the wide steve texture and must keep every part, which shows that the
        // mask applies only to the player who set it.
        assertEquals(ALL_PARTS, Frames.parts(frame(), "wide/steve.png"), "the other player is untouched");

        CAAMApi.setBaseSkinServer(alex, "skins:textures/hero.png");
        host.runTicks(1);
        List<BufferBuilder.Vertex> f = frame();
        assertEquals(expected, Frames.parts(f, "skins:textures/hero.png"));
        // Once a base skin is set, none of Alex's vertices still use the default texture.
        assertEquals(Set.of(), Frames.parts(f, "slim/alex.png"));
        assertEquals(ALL_PARTS, Frames.parts(frame(), "wide/steve.png"), "the shared model's parts are shown again afterwards");
    }

    /** A code-rendered attachment: one cube named "halo_code" above the head. */
    static final class CodeHalo implements IPlayerAttachmentRenderer, IHiddenBonesConsumer {
        /**
         * Records each constructed instance; the test clears it before registering the factory, so
         * its size equals the number of instances the renderer asked for.
         */
        static final List<CodeHalo> MADE = new ArrayList<>();
        /**
         * The cube spans 8 by 2 by 8 pixels, and its six faces of four vertices give 24 vertices
         * each time it is drawn.
         */
        final ModelPart root = new ModelPart(List.of(), Map.of("halo_code", new ModelPart(List.of(new ModelPart.Cube(-4, -12, -4, 4, -10, 4, 0)), Map.of())));
        List<String> hiddenBones = List.of();

        CodeHalo() { MADE.add(this); }

        @Override
        public void caam_setHiddenBones(List<String> bones) { hiddenBones = bones; }

        @Override
        public void renderThirdPerson(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, PoseStack poseStack,
                                      MultiBufferSource buffer, int light, float limbSwing, float limbSwingAmount, float partialTicks,
                                      float ageInTicks, float netHeadYaw, float headPitch) {
            // Draws the whole root with overlay 0 into the buffer for the halo.png cutout type,
            // which is why the vertices can be found under part "halo_code".
            root.m_104301_(poseStack, buffer.m_6299_(RenderType.m_110458_(new ResourceLocation("test", "halo.png"))), light, 0);
        }
    }

    @Test
    void codeRenderedAttachmentIsDrawnOncePerWearerWithOneInstanceEach() {
        ServerPlayer dev = TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        StandInHost host = TestHost.host();
        alex.m_6034_(3, 0, 0);
        CodeHalo.MADE.clear();
        // The factory is registered as "Test:Halo" but added as "test:halo", so the lookup must
        // ignore case for the halo to be drawn at all.
        PlayerAttachmentRegistry.registerFactory("Test:Halo", CodeHalo::new);
        CAAMApi.addAttachmentServer(dev, "test:halo", null);
        CAAMApi.setHiddenBonesServer(dev, List.of("ring"));
        host.runTicks(1);

        assertEquals(24, Frames.part(frame(), "halo_code").size());
        // A second frame draws the same 24 vertices while MADE stays at one, showing that the
        // instance is reused across frames rather than rebuilt.
        assertEquals(24, Frames.part(frame(), "halo_code").size());
        assertEquals(1, CodeHalo.MADE.size());
        assertEquals(List.of("ring"), CodeHalo.MADE.get(0).hiddenBones);

        CAAMApi.addAttachmentServer(alex, "test:halo", null);
        host.runTicks(1);
        // 48 is 2 wearers times 24 vertices, and the second instance belongs to Alex.
        assertEquals(48, Frames.part(frame(), "halo_code").size());
        assertEquals(2, CodeHalo.MADE.size());
    }

    /** A vanilla-model attachment: a flat 8x2x2 bar, scanned by its field name. */
    public static final class Bar extends EntityModel<AbstractClientPlayer> {
        /**
         * Mount rules and animations refer to this part as "bar", the name it has under the root.
         */
        final ModelPart bar;

        public Bar() {
            // The cube spans 8 pixels in x and 2 in y and z, so a turn about Y is visible as the
            // long side moving from x to z.
            ModelPart root = new ModelPart(List.of(), Map.of("bar", new ModelPart(List.of(new ModelPart.Cube(-4, -1, -1, 4, 1, 1, 0)), Map.of())));
            bar = root.m_171324_("bar");
        }

        @Override
        public void m_6973_(AbstractClientPlayer e, float a, float b, float c, float d, float f) {}

        @Override
        public void m_7695_(PoseStack p, com.mojang.blaze3d.vertex.VertexConsumer v, int l, int o, float r, float g, float b, float a) {}
    }

    @Test
    void vanillaModelAttachmentIsMountedTintedAndAnimated() {
        ServerPlayer dev = TestHost.dev();
        StandInHost host = TestHost.host();
        // A looping one-second clip with a single keyframe at time 0, holding the vector (0, -8,
        // 0) on part "bar"; the check further down reads it as an 8-pixel lift.
        AnimationDefinition lift = new AnimationDefinition(1.0F, true, Map.of("bar",
                List.of(new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, new Vector3f(0, -8, 0))))));
        // Mounted on the head with zero offset, zero rotation and scale 1, this gives the baseline
        // bounds the moved bar is compared with.
        VanillaAttachmentRegistry.register(new VanillaAttachmentProfile("test:bar_plain", Bar::new,
                List.of(new MountRule("bar", PlayerBone.HEAD, 0, 0, 0, 0, 0, 0, 1))));
        // The offset of -16 in Y, the 90 in the sixth argument and the scale of 2 are checked
        // below as 16 pixels up, a quarter turn about Y and double size.
        VanillaAttachmentRegistry.register(new VanillaAttachmentProfile("test:bar", Bar::new,
                List.of(new MountRule("bar", PlayerBone.HEAD, 0, -16, 0, 0, 90, 0, 2))).anim("lift", lift));
        CAAMApi.addAttachmentServer(dev, "test:bar_plain", "test:textures/plain.png");
        host.runTicks(1);
        // Bounds come back as {minX, minY, minZ, maxX, maxY, maxZ}, so [4] + [1] over 2 is the
        // centre height and [3] - [0] is the width.
        float[] plain = Frames.bounds(Frames.part(frame(), "bar"));

        CAAMApi.clearAttachmentsServer(dev);
        CAAMApi.addAttachmentServer(dev, "test:bar", "test:textures/bar.png");
        CAAMApi.setBoneTintServer(dev, "test:bar", "bar", 0xFF00FF00);
        host.runTicks(1);
        List<BufferBuilder.Vertex> drawn = Frames.part(frame(), "bar");
        float[] moved = Frames.bounds(drawn);
        // The length of one model pixel in frame units: 0.9375 / 16 = 0.05859375, so 16 pixels is
        // 0.9375.
        float s = 0.9375F / 16.0F;
        assertEquals(16 * s, (moved[4] + moved[1]) / 2 - (plain[4] + plain[1]) / 2, 1e-4, "16 pixels up");
        // After the quarter turn the 8-pixel x length lies along z, and scale 2 doubles it, giving
        // a z extent of 16 pixels against the plain 8.
        assertEquals(2 * (plain[3] - plain[0]), moved[5] - moved[2], 1e-4, "turned a quarter about Y, at twice the size");
        // The tint arrives as each vertex's ARGB colour, and the texture appears inside the render
        // type name.
        assertTrue(drawn.stream().allMatch(v -> v.argb() == 0xFF00FF00 && v.renderType().contains("test:textures/bar.png")));

        CAAMApi.playAttachmentAnimServer(dev, "test:bar", "lift", 1, false, false);
        // Ticks and renders five times in turn before measuring, so the animation is advanced and
        // drawn between steps.
        for (int i = 0; i < 5; i++) {
            host.runTicks(1);
            frame();
        }
        float[] lifted = Frames.bounds(Frames.part(frame(), "bar"));
        // 8 pixels times scale 2 times s is 16 * s, which is 0.9375 added to the top of the bar.
        assertEquals(8 * s * 2, lifted[4] - moved[4], 1e-4, "the keyframe lifts the part 8 pixels, scaled twice");
        // The clip is still reported as active after five ticks, since the definition was built
        // with looping set to true.
        assertFalse(CAAMApi.getActiveAttachmentAnim(TestHost.host().client.f_91074_, "test:bar").isEmpty());
    }
}
