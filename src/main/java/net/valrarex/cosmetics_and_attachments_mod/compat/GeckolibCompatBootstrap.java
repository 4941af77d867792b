/*
 * On client setup, and only when geckolib is loaded, queues work that calls GeckoLib.initialize
 * and then GeckolibClientInit.init. Both classes are named only as strings and reached by
 * reflection, so nothing here links against them directly. Any failure is printed as a stack trace
 * rather than thrown.
 */
package net.valrarex.cosmetics_and_attachments_mod.compat;

import java.lang.reflect.Method;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GeckolibCompatBootstrap {

    private GeckolibCompatBootstrap() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        if (!ModList.get().isLoaded("geckolib")) return;

        event.enqueueWork(() -> {
            try {
                Class<?> geckoLib = Class.forName("software.bernie.geckolib.GeckoLib");
                Method init = geckoLib.getMethod("initialize");
                init.invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
                // Ends the queued work here so GeckolibClientInit.init never runs when GeckoLib's
                // own initialize failed.
                return;
            }

            try {
                Class<?> clientInit = Class.forName(
                        "net.valrarex.cosmetics_and_attachments_mod.compat.geckolib.GeckolibClientInit"
                );
                Method init = clientInit.getMethod("init");
                init.invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
