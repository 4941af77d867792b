/*
 * Adds a PlayerAttachmentsLayer to the player renderers registered under the "default" and "slim"
 * skin keys when client renderer layers are built on the mod bus. Registration goes through
 * CAAMLayerUtil.addLayerCompat.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds the attachment layer to the default + slim renderers.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(
        modid = "cosmetics_and_attachments_mod",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD
)
public final class CAAMClientLayers {
    private CAAMClientLayers() {}

    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers e) {
        addTo(e.getSkin("default"));
        addTo(e.getSkin("slim"));
    }

    /**
     * Skips any renderer that is not a PlayerRenderer, null included.
     */
    private static void addTo(EntityRenderer<?> r) {
        if (r instanceof PlayerRenderer pr) {
            // use compat layer so API/toolchain differences don't crash client
            CAAMLayerUtil.addLayerCompat(pr, new PlayerAttachmentsLayer(pr));
        }
    }
}
