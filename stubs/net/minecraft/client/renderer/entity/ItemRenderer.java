// Stand-in for Minecraft's ItemRenderer (part of the stand-in host, see README): an item is drawn
// as one unit cube centred on the current pose, labelled "item:<id>".
package net.minecraft.client.renderer.entity;

import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final ModelPart ITEM = new ModelPart(List.of(new ModelPart.Cube(-8, -8, -8, 8, 8, 8, 0)), Map.of());

    /** getArmorFoilBuffer: the buffer of the render type (the glint is not drawn here). */
    public static VertexConsumer m_115184_(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) {
        return buffers.m_6299_(type);
    }

    /** renderStatic: an item in an entity's hand. */
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack poseStack,
                          MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (stack.m_41619_()) return;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/atlas/blocks.png")));
        String outer = out instanceof BufferBuilder bb ? bb.part() : "";
        if (out instanceof BufferBuilder bb) bb.setPart("item:" + stack.m_41720_());
        poseStack.m_85836_();
        poseStack.m_85841_(0.25F, 0.25F, 0.25F);
        ITEM.m_104301_(poseStack, out, light, overlay);
        poseStack.m_85849_();
        if (out instanceof BufferBuilder bb) bb.setPart(outer);
    }
}
