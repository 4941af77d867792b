// Stand-in for GeckoLib 4's GeckoLib class (part of the stand-in host, see README): the library's
// one-time initialisation, which a mod using it calls on setup.
package software.bernie.geckolib;

public final class GeckoLib {
    private static volatile boolean initialized;

    private GeckoLib() {}

    /**
     * Only sets the flag; GeckoLib also does its setup here.
     */
    public static synchronized void initialize() { initialized = true; }

    /** Host side: whether initialize has run. */
    public static boolean isInitialized() { return initialized; }
}
