/*
 * Reads the hiddenParts bitmask from the ClientPlayerVisualsCache entry for a player's entity id
 * and answers per-part hide questions by testing PlayerVisuals flag bits. A null player, a player
 * with no cached visuals or a negative mask counts as hiding nothing.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

/**
 * Render-facing helper for hidden parts.
 */
public final class CAAMHideMaskUtil {
    private CAAMHideMaskUtil() {}

    public static int getHiddenParts(Player player) {
        if (player == null) return 0;
        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(player.m_19879_());
        // Negative masks are clamped to 0, so no flag test can pass for them.
        return v == null ? 0 : Math.max(0, v.hiddenParts);
    }

    public static int getBodyHideMask(Player player) {
        // Keeps only the body bits, discarding armor, item, arm and sleeve flags outside
        // HIDE_ALL_VANILLA.
        return getHiddenParts(player) & PlayerVisuals.HIDE_ALL_VANILLA;
    }

    public static boolean shouldHideArmorSlot(Player player, EquipmentSlot slot) {
        if (player == null || slot == null) return false;
        int mask = getHiddenParts(player);

        // 0x1000 hides all armor
        if ((mask & PlayerVisuals.HIDE_ARMOR_ALL) != 0) return true;

        // The all-armor check runs before this switch, so when that bit is set even MAINHAND or
        // OFFHAND slots report true. Without it, non-armor slots return false.
        return switch (slot) {
            case HEAD -> (mask & PlayerVisuals.HIDE_ARMOR_HELM) != 0;
            case CHEST -> (mask & PlayerVisuals.HIDE_ARMOR_CHEST) != 0;
            case LEGS -> (mask & PlayerVisuals.HIDE_ARMOR_LEGS) != 0;
            case FEET -> (mask & PlayerVisuals.HIDE_ARMOR_BOOTS) != 0;
            default -> false;
        };
    }

    public static boolean shouldHideMainhandItem(Player player) {
        return (getHiddenParts(player) & PlayerVisuals.HIDE_ITEM_MAINHAND) != 0;
    }

    public static boolean shouldHideOffhandItem(Player player) {
        return (getHiddenParts(player) & PlayerVisuals.HIDE_ITEM_OFFHAND) != 0;
    }

    /**
     * Maps the logical hand to its item flag, with no regard to which physical arm holds it.
     */
    public static boolean shouldHideFirstPersonHeldItem(Player player, InteractionHand hand) {
        if (player == null || hand == null) return false;
        return switch (hand) {
            case MAIN_HAND -> shouldHideMainhandItem(player);
            case OFF_HAND -> shouldHideOffhandItem(player);
            default -> false;
        };
    }

    public static boolean shouldHideThirdPersonHeldItem(Player player, HumanoidArm physicalArm) {
        if (player == null || physicalArm == null) return false;
        var mainArm = player.m_5737_();
        // The physical arm is compared with the result of m_5737_. For example, if that result is
        // LEFT, the left arm uses the mainhand flag and any other arm uses the offhand flag.
        if (physicalArm == mainArm) return shouldHideMainhandItem(player);
        return shouldHideOffhandItem(player);
    }

    public static boolean shouldHideLeftArm(Player player) {
        return (getHiddenParts(player) & PlayerVisuals.HIDE_LEFT_ARM) != 0;
    }

    public static boolean shouldHideRightArm(Player player) {
        return (getHiddenParts(player) & PlayerVisuals.HIDE_RIGHT_ARM) != 0;
    }

    public static boolean shouldHideLeftSleeve(Player player) {
        return (getHiddenParts(player) & PlayerVisuals.HIDE_L_SLEEVE) != 0;
    }

    public static boolean shouldHideRightSleeve(Player player) {
        return (getHiddenParts(player) & PlayerVisuals.HIDE_R_SLEEVE) != 0;
    }
}
