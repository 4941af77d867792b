/*
 * Mod entry point whose constructor wires everything once at load: it bootstraps the player
 * visuals capability on the mod bus, registers both message channels, then adds two game-bus
 * listeners. One steps flight visuals and then player animations for each server player at the end
 * of its tick; the other passes a logging-out server player to the animation system.
 */
package net.valrarex.cosmetics_and_attachments_mod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.valrarex.cosmetics_and_attachments_mod.core.animation.HeroPlayerAnimationSystem;
import net.valrarex.cosmetics_and_attachments_mod.core.flight.HeroFlightSystem;
import net.valrarex.cosmetics_and_attachments_mod.core.network.ModMessages;
import net.valrarex.cosmetics_and_attachments_mod.net.CAAMNetwork;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;

@Mod("cosmetics_and_attachments_mod")
public final class CosmeticsAndAttachmentsMod {
    public CosmeticsAndAttachmentsMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        PlayerVisualsCapability.bootstrap(modBus);
        CAAMNetwork.register();
        ModMessages.register();
        MinecraftForge.EVENT_BUS.addListener((TickEvent.PlayerTickEvent e) -> {
            // Only the END phase and only ServerPlayer instances pass, so each server-side player
            // is stepped once per tick after its own update and the client copy never is; flight
            // runs before animation.
            if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer sp) {
                HeroFlightSystem.tickPlayerFlightVisuals(sp);
                HeroPlayerAnimationSystem.tickServerPlayerAnimations(sp);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) HeroPlayerAnimationSystem.onPlayerLogout(sp);
        });
    }
}
