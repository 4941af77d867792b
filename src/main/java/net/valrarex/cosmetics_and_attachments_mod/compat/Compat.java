/*
 * Reports whether a mod with the id geckolib is present, using Forge's ModList.
 */
package net.valrarex.cosmetics_and_attachments_mod.compat;

import net.minecraftforge.fml.ModList;

public final class Compat {
    private Compat() {}

    public static boolean hasGeckolib() {
        return ModList.get().isLoaded("geckolib");
    }
}
