// Stand-in for Minecraft's EntityRenderer (part of the stand-in host, see README).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * The base render here draws nothing; Minecraft's draws the name tag when shown.
 */
public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher. */
    protected final EntityRenderDispatcher f_114476_;

    protected EntityRenderer(EntityRendererProvider.Context ctx) { this.f_114476_ = ctx.m_174022_(); }

    /** render. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {}

    /** getTextureLocation. */
    public abstract ResourceLocation m_5478_(T entity);
}
