package net.valrarex.cosmetics_and_attachments_mod.client.render;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class VanillaHideUtil {
    private VanillaHideUtil() {}

    public static void apply(PlayerModel<?> model, int mask) {
        // A zero mask returns at once, leaving current visibility alone; with any bit set, every
        // listed part is rewritten, so bits left clear make those parts visible again.
        if (model == null || mask == 0) return;

        set(model.f_102808_, (mask & 0x1) == 0);
        set(model.f_102809_, (mask & 0x2) == 0);
        set(model.f_102810_, (mask & 0x4) == 0);
        set(model.f_102812_, (mask & 0x8) == 0);
        set(model.f_102811_, (mask & 0x10) == 0);
        set(model.f_102814_, (mask & 0x20) == 0);
        set(model.f_102813_, (mask & 0x40) == 0);

        set(model.f_103378_, (mask & 0x80) == 0);
        set(model.f_103374_, (mask & 0x100) == 0);
        set(model.f_103375_, (mask & 0x200) == 0);
        set(model.f_103376_, (mask & 0x400) == 0);
        set(model.f_103377_, (mask & 0x800) == 0);
    }

    private static void set(ModelPart part, boolean visible) {
        // A set bit in the mask makes the part invisible; a clear bit makes it visible.
        if (part != null) part.f_104207_ = visible;
    }
}
