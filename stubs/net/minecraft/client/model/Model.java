// Stand-in for Minecraft's Model (part of the stand-in host, see README).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class Model {
    /** renderToBuffer. */
    public abstract void m_7695_(PoseStack poseStack, VertexConsumer out, int light, int overlay, float r, float g, float b, float a);
}
