/*
 * Offers the same geckolib presence check as Compat, plus two init hooks with empty bodies.
 */
package net.valrarex.cosmetics_and_attachments_mod.compat;

import net.minecraftforge.fml.ModList;

public final class OptionalGeckolib {

    private OptionalGeckolib() {}

    public static boolean isLoaded() {
        return ModList.get().isLoaded("geckolib");
    }

    public static void initCommon() {
    }

    public static void initClient() {
    }
}
