/*
 * Turns a bitmask of PlayerVisuals flags into visibility for twelve PlayerModel parts: a set bit
 * hides its part and a clear bit shows it.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisuals;

public final class VanillaHideUtil {
    private VanillaHideUtil() {}

    public static void apply(PlayerModel<?> model, int mask) {
        // A zero mask returns without touching the model, but any other mask writes all twelve
        // parts, so parts whose bit is clear are made visible again; for example, with only
        // HIDE_HAT set, f_102809_ is hidden and the rest are shown.
        if (model == null || mask == 0) return;

        set(model.f_102808_, (mask & PlayerVisuals.HIDE_HEAD) == 0);
        set(model.f_102809_, (mask & PlayerVisuals.HIDE_HAT) == 0);
        set(model.f_102810_, (mask & PlayerVisuals.HIDE_BODY) == 0);
        set(model.f_102812_, (mask & PlayerVisuals.HIDE_LEFT_ARM) == 0);
        set(model.f_102811_, (mask & PlayerVisuals.HIDE_RIGHT_ARM) == 0);
        set(model.f_102814_, (mask & PlayerVisuals.HIDE_LEFT_LEG) == 0);
        set(model.f_102813_, (mask & PlayerVisuals.HIDE_RIGHT_LEG) == 0);

        set(model.f_103378_, (mask & PlayerVisuals.HIDE_JACKET) == 0);
        set(model.f_103374_, (mask & PlayerVisuals.HIDE_L_SLEEVE) == 0);
        set(model.f_103375_, (mask & PlayerVisuals.HIDE_R_SLEEVE) == 0);
        set(model.f_103376_, (mask & PlayerVisuals.HIDE_L_PANTS) == 0);
        set(model.f_103377_, (mask & PlayerVisuals.HIDE_R_PANTS) == 0);
    }

    private static void set(ModelPart part, boolean visible) {
        if (part != null) part.f_104207_ = visible;
    }
}
