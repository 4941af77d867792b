// Stand-in for Minecraft's EntityRenderDispatcher (part of the stand-in host, see README): the
// renderer of each entity type, and the two player renderers ("default" and "slim").
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    /** Host side: the renderers built from the registered providers. */
    public Map<EntityType<?>, EntityRenderer<?>> renderers() { return renderers; }

    public Map<String, EntityRenderer<? extends AbstractClientPlayer>> playerRenderers() { return playerRenderers; }

    /** getRenderer. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer p) {
            EntityRenderer<? extends AbstractClientPlayer> r = playerRenderers.get(p.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** getItemInHandRenderer. */
    public ItemInHandRenderer m_234586_() { return itemInHandRenderer; }

    /** render: draws an entity at a position relative to the camera. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int light) {
        // Only the translation and the renderer's own render run here; Minecraft also draws
        // shadow, fire and hitbox around it.
        EntityRenderer<E> r = (EntityRenderer<E>) m_114382_(entity);
        if (r == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        r.m_7392_(entity, yaw, partialTick, poseStack, buffers, light);
        poseStack.m_85849_();
    }
}
