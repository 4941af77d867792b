// Stand-in for Minecraft's ModelPart (part of the stand-in host, see README): a pivot with
// rotation, boxes and children. Rendering emits each box's six faces, moved by the pose stack,
// into the vertex consumer, labelled with the part's name.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ModelPart {
    /** A box in the part's pixels, from its min to its max corner (minX ... maxZ), drawn grown by grow on every side. */
    public static final class Cube {
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;
        private final float grow;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float grow) {
            this.f_104335_ = minX;
            this.f_104336_ = minY;
            this.f_104337_ = minZ;
            this.f_104338_ = maxX;
            this.f_104339_ = maxY;
            this.f_104340_ = maxZ;
            this.grow = grow;
        }

        void emit(PoseStack.Pose pose, VertexConsumer out, float r, float g, float b, float a) {
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) {
                corners[i] = new float[] {
                        ((i & 1) == 0 ? f_104335_ - grow : f_104338_ + grow) / 16.0F,
                        ((i & 2) == 0 ? f_104336_ - grow : f_104339_ + grow) / 16.0F,
                        ((i & 4) == 0 ? f_104337_ - grow : f_104340_ + grow) / 16.0F };
            }
            int[][] faces = { {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3} };
            Matrix4f m = pose.m_252922_();
            for (int[] face : faces) {
                for (int i : face) out.vertex(m.transform(new Vector4f(corners[i][0], corners[i][1], corners[i][2], 1.0F)), r, g, b, a);
            }
        }
    }

    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public boolean f_104207_ = true;
    /** cubes. */
    public final List<Cube> f_104212_;
    private final Map<String, ModelPart> children;
    private String name = "";
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = cubes;
        this.children = new LinkedHashMap<>(children);
        children.forEach((n, c) -> c.name = n);
    }

    /** Host side: the name the part has in its parent. */
    public String name() { return name; }

    /** getChild. */
    public ModelPart m_171324_(String childName) {
        ModelPart p = children.get(childName);
        if (p == null) throw new java.util.NoSuchElementException("Can't find part " + childName);
        return p;
    }

    /** storePose. */
    public PartPose m_233566_() { return new PartPose(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_); }

    /** loadPose. */
    public void m_171322_(PartPose p) {
        f_104200_ = p.x(); f_104201_ = p.y(); f_104202_ = p.z();
        f_104203_ = p.xRot(); f_104204_ = p.yRot(); f_104205_ = p.zRot();
    }

    /** setInitialPose. */
    public void m_233560_(PartPose p) { initialPose = p; }

    /** resetPose: back to the initial pose. */
    public void m_233569_() { m_171322_(initialPose); }

    /** copyFrom. */
    public void m_104315_(ModelPart o) {
        f_104203_ = o.f_104203_; f_104204_ = o.f_104204_; f_104205_ = o.f_104205_;
        f_104200_ = o.f_104200_; f_104201_ = o.f_104201_; f_104202_ = o.f_104202_;
    }

    /** translateAndRotate: to the pivot (pixels / 16), then the Z, Y, X rotations. */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
    }

    /** render. */
    public void m_104301_(PoseStack poseStack, VertexConsumer out, int light, int overlay) {
        m_104306_(poseStack, out, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** render with a colour. */
    public void m_104306_(PoseStack poseStack, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || (f_104212_.isEmpty() && children.isEmpty())) return;
        poseStack.m_85836_();
        m_104299_(poseStack);
        String outer = out instanceof BufferBuilder bb ? bb.part() : null;
        if (out instanceof BufferBuilder bb && !name.isEmpty()) bb.setPart(name);
        // Light and overlay never reach the vertices here; Minecraft writes them, with UV and
        // normal, into every vertex.
        for (Cube c : f_104212_) c.emit(poseStack.m_85850_(), out, r, g, b, a);
        for (ModelPart child : children.values()) child.m_104306_(poseStack, out, light, overlay, r, g, b, a);
        if (outer != null) ((BufferBuilder) out).setPart(outer);
        poseStack.m_85849_();
    }
}
