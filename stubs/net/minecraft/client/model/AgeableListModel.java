// Stand-in for Minecraft's AgeableListModel (part of the stand-in host, see README): renderToBuffer
// draws the head parts, then the body parts.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<E extends Entity> extends EntityModel<E> {
    /** headParts. */
    protected abstract Iterable<ModelPart> m_5607_();

    /** bodyParts. */
    protected abstract Iterable<ModelPart> m_5608_();

    /** renderToBuffer. */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        // The young flag is ignored; Minecraft scales and offsets young models.
        for (ModelPart p : m_5607_()) p.m_104306_(poseStack, out, light, overlay, r, g, b, a);
        for (ModelPart p : m_5608_()) p.m_104306_(poseStack, out, light, overlay, r, g, b, a);
    }
}
