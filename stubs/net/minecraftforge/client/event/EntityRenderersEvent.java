// Stand-in for Forge's EntityRenderersEvent (part of the stand-in host, see README).
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraftforge.eventbus.api.Event;

public class EntityRenderersEvent extends Event {
    /**
     * AddLayers here gives only player skin renderers; Forge's also gives renderers by entity type
     * and the baked models.
     */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, EntityRenderer<? extends AbstractClientPlayer>> skins;

        public AddLayers(Map<String, EntityRenderer<? extends AbstractClientPlayer>> skins) { this.skins = skins; }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends AbstractClientPlayer>> R getSkin(String name) { return (R) skins.get(name); }
    }
}
