package net.valrarex.cosmetics_and_attachments_mod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.valrarex.cosmetics_and_attachments_mod.net.CAAMNetwork;
import net.valrarex.cosmetics_and_attachments_mod.player.PlayerVisualsCapability;

@Mod("cosmetics_and_attachments_mod")
public final class CosmeticsAndAttachmentsMod {
    public CosmeticsAndAttachmentsMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        PlayerVisualsCapability.bootstrap(modBus);
        CAAMNetwork.register();
    }
}
