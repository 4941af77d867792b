/*
 * Render layer that draws the attachments held in a player's cached visuals. Each attachment id is
 * first looked up as a bone-mounted profile and drawn by BoneMountedRenderer. Only ids without a
 * profile fall back to a code renderer fetched per player from PlayerAttachmentRegistry. The
 * cached hidden-bone list goes to the bone-mounted path and to code renderers that implement
 * IHiddenBonesConsumer.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedProfile;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRegistry;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.BoneMountedRenderer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.IHiddenBonesConsumer;
import net.valrarex.cosmetics_and_attachments_mod.client.render.bone.PlayerBone;

public class PlayerAttachmentsLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerAttachmentsLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Skip the local player while the camera is in first person.
        Minecraft mc = Minecraft.m_91087_();
        // If any of these client fields is null, the first-person check is skipped and rendering
        // continues.
        if (mc != null && mc.f_91074_ != null && mc.f_91066_ != null) {

            boolean isLocal = mc.f_91074_.m_19879_() == player.m_19879_();
            boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();

            if (isLocal && firstPerson) {
                return;
            }
        }

        // Visuals are looked up by the player's m_19879_ value, while the code renderers below are
        // keyed by m_20148_.
        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(player.m_19879_());
        if (v == null || v.attachments == null || v.attachments.isEmpty()) return;

        PlayerModel<AbstractClientPlayer> parentModel = this.m_117386_();

        // A missing list becomes empty, so neither path receives null.
        List<String> hiddenBones = (v.hiddenBones == null) ? List.of() : v.hiddenBones;

        for (ClientPlayerVisualsCache.Attachment att : v.attachments.values()) {
            if (att == null) continue;

            // Template lookup strictly from id
            BoneMountedProfile mount = BoneMountedRegistry.get(att.id);

            // A profile takes precedence: when one exists, a code factory registered under the
            // same id is never consulted.
            if (mount != null) {
                // Detached profiles are not rendered by this layer.
                if (mount.bone == PlayerBone.DETACHED) continue;

                BoneMountedRenderer.renderMounted(
                        player,
                        mount,
                        parentModel,
                        poseStack,
                        buffer,
                        packedLight,
                        partialTicks,
                        hiddenBones
                );
                continue;
            }

            // Code-based renderer
            IPlayerAttachmentRenderer r = PlayerAttachmentRegistry.getForPlayer(player.m_20148_(), att.id);
            if (r == null) continue;

            // The list is pushed before every call because the same renderer instance is reused
            // across frames.
            if (r instanceof IHiddenBonesConsumer hb) {
                hb.caam_setHiddenBones(hiddenBones);
            }

            // This path receives the full set of animation values, unlike the bone-mounted path,
            // which gets only partialTicks.
            r.renderThirdPerson(
                    player,
                    parentModel,
                    poseStack,
                    buffer,
                    packedLight,
                    limbSwing,
                    limbSwingAmount,
                    partialTicks,
                    ageInTicks,
                    netHeadYaw,
                    headPitch
            );
        }
    }
}
