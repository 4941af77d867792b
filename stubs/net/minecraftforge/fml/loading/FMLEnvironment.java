// Stand-in for Forge's FMLEnvironment (part of the stand-in host, see README): the host is a client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /**
     * Not final here, so it can be reassigned; Forge's is final and set by the loader.
     */
    public static Dist dist = Dist.CLIENT;
}
