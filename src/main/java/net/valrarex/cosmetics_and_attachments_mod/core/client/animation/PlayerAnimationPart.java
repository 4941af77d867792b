/*
 * Maps free-form animation bone names onto a fixed set of player body parts, so bones from
 * different rigs can drive the same part.
 */
package net.valrarex.cosmetics_and_attachments_mod.core.client.animation;

import java.util.Locale;

/**
 * Player body parts that animation bones are mapped onto.
 */
public enum PlayerAnimationPart {
    BODY_ROOT,
    TORSO,
    HEAD,
    RIGHT_ARM,
    LEFT_ARM,
    RIGHT_LEG,
    LEFT_LEG;

    /**
     * Matching ignores case and treats spaces, hyphens and dots as underscores, so "Right Arm",
     * "right-arm" and "RIGHT.ARM" all become "right_arm" and give RIGHT_ARM. Null and unrecognised
     * names give null, which callers must handle.
     */
    public static PlayerAnimationPart fromBoneName(String boneName) {
        if (boneName == null) {
            return null;
        }

        // Locale.ROOT keeps lowercasing the same whatever the default locale is.
        String clean = boneName.toLowerCase(Locale.ROOT)
                .replace(" ", "_")
                .replace("-", "_")
                .replace(".", "_");

        return switch (clean) {
            case "body", "root", "body_root", "root_body", "player_root", "biped_root" -> BODY_ROOT;
            case "torso", "chest", "upper_body", "biped_body", "player_body" -> TORSO;
            case "head", "biped_head", "player_head" -> HEAD;
            case "right_arm", "rightarm", "arm_right", "right_hand", "r_arm", "biped_right_arm" -> RIGHT_ARM;
            case "left_arm", "leftarm", "arm_left", "left_hand", "l_arm", "biped_left_arm" -> LEFT_ARM;
            case "right_leg", "rightleg", "leg_right", "right_foot", "r_leg", "biped_right_leg" -> RIGHT_LEG;
            case "left_leg", "leftleg", "leg_left", "left_foot", "l_leg", "biped_left_leg" -> LEFT_LEG;
            default -> null;
        };
    }
}
