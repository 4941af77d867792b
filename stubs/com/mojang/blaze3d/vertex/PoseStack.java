// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack (part of the stand-in host, see README).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of transforms (position matrix + normal matrix), multiplied with JOML. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate(double) */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate(float) */
    public void m_252880_(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    /** scale: the normal matrix takes the inverse scale (normals are renormalised when used). */
    public void m_85841_(float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) p.normal.scale(-1.0F);
        } else if (x != 0.0F && y != 0.0F && z != 0.0F) {
            // Minecraft also multiplies in an inverse cube-root factor here; this stub does not.
            p.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    /** mulPose */
    public void m_252781_(Quaternionf q) {
        Pose p = poses.getLast();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    /** pushPose: a copy of the current pose goes on top */
    public void m_85836_() {
        Pose p = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    /** popPose: throws NoSuchElementException if there is nothing pushed to pop */
    public void m_85849_() {
        // Minecraft's popPose removes even the base pose and fails only on a later call.
        if (poses.size() <= 1) {
            throw new java.util.NoSuchElementException("PoseStack: popPose without pushPose");
        }
        poses.removeLast();
    }

    /** last: the current pose */
    public Pose m_85850_() {
        return poses.getLast();
    }

    /** clear (for the host): true when only the base pose is left, i.e. pushes and pops balance */
    public boolean m_85851_() {
        return poses.size() == 1;
    }

    /** One entry of the stack. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose: the position matrix (live, not a copy) */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** normal: the normal matrix (live, not a copy) */
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
