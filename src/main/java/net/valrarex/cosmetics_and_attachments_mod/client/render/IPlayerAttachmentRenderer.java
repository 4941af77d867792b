/*
 * Defines the contract for code-based attachment renderers: PlayerAttachmentsLayer passes
 * renderThirdPerson the parent PlayerModel, pose stack, buffers, light and the frame's animation
 * values.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

public interface IPlayerAttachmentRenderer {
    /**
     * PlayerAttachmentRegistry caches one implementation per player and reuses it across frames,
     * so any state kept in fields belongs to a single player.
     */
    void renderThirdPerson(
            AbstractClientPlayer player,
            PlayerModel<AbstractClientPlayer> model,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    );

    /** Optional first-person arm hook. */
    default void renderFirstPersonArm(
            AbstractClientPlayer player,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            HumanoidArm arm
    ) {
        // Default: no-op.
    }
}
