package net.valrarex.cosmetics_and_attachments_mod;

import net.minecraft.server.level.ServerPlayer;
import net.valrarex.cosmetics_and_attachments_mod.api.CAAMApi;
import standin.host.StandInHost;

/** The stand-in host booted once for all tests, with the local player "Dev" and a second player "Alex". */
public final class TestHost {
    private static StandInHost host;
    private static ServerPlayer alex;

    private TestHost() {}

    /**
     * Synchronized so that concurrent callers boot a single host.
     */
    public static synchronized StandInHost host() {
        if (host == null) {
            try {
                host = StandInHost.boot();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            host.joinLocalPlayer("Dev", false);
            alex = host.joinOtherPlayer("Alex", true);
            host.runTicks(2);
        }
        return host;
    }

    /** The local player's server side, with its visuals cleared. */
    public static ServerPlayer dev() {
        // host() runs here before alex is read, so alex is never null below.
        ServerPlayer sp = host().localPlayer();
        // Both players are cleared so that visuals left by an earlier test do not leak into the
        // next.
        CAAMApi.clearAllServer(sp);
        CAAMApi.clearAllServer(alex);
        host.runTicks(2);
        return sp;
    }

    public static ServerPlayer alex() {
        // Called only so that alex is set.
        host();
        return alex;
    }
}
