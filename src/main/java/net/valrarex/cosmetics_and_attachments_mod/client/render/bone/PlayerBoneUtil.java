/*
 * Resolves a PlayerBone to the matching part of a PlayerModel and applies that part's transform to
 * a pose stack. DETACHED has no part, so apply leaves the stack unchanged for it.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

/** Resolves a {@code PlayerBone} to its {@code ModelPart} and applies its pose onto a {@code PoseStack}. */
public final class PlayerBoneUtil {
    private PlayerBoneUtil() {}

    public static ModelPart part(PlayerModel<AbstractClientPlayer> model, PlayerBone bone) {
        // The switch covers every enum constant. A null bone throws NullPointerException here,
        // which is why apply checks for null before calling part.
        return switch (bone) {
            case DETACHED -> null;
            case HEAD -> model.f_102808_;
            case BODY -> model.f_102810_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
        };
    }

    public static void apply(PoseStack poseStack, PlayerModel<AbstractClientPlayer> model, PlayerBone bone) {
        if (bone == null) return;
        if (bone == PlayerBone.DETACHED) return;
        ModelPart p = part(model, bone);
        // Only the part's own transform is applied. The caller must have the stack already in the
        // model's space.
        if (p != null) p.m_104299_(poseStack);
    }
}
