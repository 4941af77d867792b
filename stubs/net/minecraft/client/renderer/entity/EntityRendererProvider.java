// Stand-in for Minecraft's EntityRendererProvider and its Context (part of the stand-in host, see README).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create. */
    EntityRenderer<T> m_174009_(Context ctx);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final EntityModelSet models;

        /**
         * Only the dispatcher and model set are kept; Minecraft's Context stores every argument
         * and offers a getter for each.
         */
        public Context(EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer, BlockRenderDispatcher blocks,
                       ItemInHandRenderer itemInHand, ResourceManager resourceManager, EntityModelSet models, Font font) {
            this.dispatcher = dispatcher;
            this.models = models;
        }

        /** getEntityRenderDispatcher. */
        public EntityRenderDispatcher m_174022_() { return dispatcher; }

        /** bakeLayer. */
        public ModelPart m_174023_(ModelLayerLocation layer) { return models.m_171103_(layer); }
    }
}
