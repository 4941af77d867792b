/*
 * Renders frames from the shared host and checks two client render rules against the captured
 * vertices. The first rule is that each single bit of the hidden-parts mask removes exactly one
 * player model part, both with the default skin and with a base skin. The second is that each
 * attachment render mode draws its part through the expected set of render passes. Vertices are
 * grouped by Frames, by part name and texture in the first test and by part and render type in the
 * second.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.AttachmentRenderMode;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.MountRule;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.VanillaAttachmentProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla.VanillaAttachmentRegistry;

class RenderRulesTest {
    /**
     * The index is the mask bit, so mask 1 << i must hide PART_OF_BIT[i]; for example bit 3, mask
     * 8, hides left_arm, and reordering this array breaks the check.
     */
    private static final String[] PART_OF_BIT = { "head", "hat", "body", "left_arm", "right_arm", "left_leg", "right_leg",
            "jacket", "left_sleeve", "right_sleeve", "left_pants", "right_pants" };

    @Test
    void eachMaskBitHidesExactlyItsPartWithOrWithoutABaseSkin() {
        // Clears both players' visuals so that bits or attachments set by earlier tests do not
        // show up in these frames.
        TestHost.dev();
        ServerPlayer alex = TestHost.alex();
        alex.m_6034_(3, 0, 0);
        TestHost.host().runTicks(1);
        // A null skin means no base skin, so Alex's parts are looked up under the default slim
        // texture; otherwise they are looked up under the base skin's own path.
        for (String skin : new String[] { null, "skins:textures/hero.png" }) {
            for (int bit = 0; bit < 12; bit++) {
                // Writes the client cache directly, with no server sync, so the new mask takes
                // effect on the very next rendered frame without running ticks.
                ClientPlayerVisualsCache.set(alex.m_19879_(), new ClientPlayerVisualsCache.Visuals(
                        skin == null ? null : net.minecraft.resources.ResourceLocation.m_135820_(skin), Map.of(), 1 << bit, List.of(), Map.of()));
                List<BufferBuilder.Vertex> f = TestHost.host().renderFrame(0).vertices();
                Set<String> drawn = new TreeSet<>(Frames.parts(f, skin == null ? "slim/alex.png" : skin));
                Set<String> expected = new TreeSet<>(Set.of(PART_OF_BIT));
                expected.remove(PART_OF_BIT[bit]);
                assertEquals(expected, drawn, "bit " + bit + " skin " + skin);
            }
        }
    }

    @Test
    void renderModesPickTheirPasses() {
        ServerPlayer dev = TestHost.dev();
        Map<AttachmentRenderMode, Set<String>> expected = Map.of(
                AttachmentRenderMode.REGULAR, Set.of("entity_cutout_no_cull"),
                AttachmentRenderMode.TRANSPARENT, Set.of("entity_translucent"),
                AttachmentRenderMode.GLOWING, Set.of("eyes"),
                AttachmentRenderMode.REGULAR_GLOWING, Set.of("entity_cutout_no_cull", "eyes"),
                AttachmentRenderMode.TRANSPARENT_GLOWING, Set.of("entity_translucent", "eyes"));
        // Each mode gets its own id, so the profiles never overwrite one another, and
        // setAttachmentsServer gives Dev exactly one attachment, so only the current mode's bar is
        // drawn.
        for (AttachmentRenderMode mode : AttachmentRenderMode.values()) {
            String id = "test:mode_" + mode.name().toLowerCase();
            VanillaAttachmentRegistry.register(new VanillaAttachmentProfile(id, ThirdPersonRenderTest.Bar::new,
                    List.of(new MountRule("bar", PlayerBone.BODY, 0, 0, 0, 0, 0, 0, 1))).mode(mode));
            CAAMApi.setAttachmentsServer(dev, List.of(new net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals.Attachment(id,
                    new net.minecraft.resources.ResourceLocation("test", "textures/m.png"))));
            // One tick carries the new attachment list to the client before the frame is rendered.
            TestHost.host().runTicks(1);
            Set<String> types = new TreeSet<>();
            for (BufferBuilder.Vertex v : Frames.part(TestHost.host().renderFrame(0).vertices(), "bar")) {
                // Render type names carry bracketed parameters, so cutting at '[' leaves just the
                // pass name; a name with no '[' would make substring throw.
                types.add(v.renderType().substring(0, v.renderType().indexOf('[')));
            }
            // Each glowing mode adds the eyes pass to its base pass, so for example
            // TRANSPARENT_GLOWING must draw {entity_translucent, eyes}.
            assertEquals(new TreeSet<>(expected.get(mode)), types, mode.name());
        }
    }
}
