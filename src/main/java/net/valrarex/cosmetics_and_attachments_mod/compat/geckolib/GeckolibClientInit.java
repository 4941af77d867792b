/*
 * Target of GeckolibCompatBootstrap's reflective init call; invoking init does nothing.
 */
package net.valrarex.cosmetics_and_attachments_mod.compat.geckolib;

public final class GeckolibClientInit {

    private GeckolibClientInit() {}

    public static void init() {
    }
}
