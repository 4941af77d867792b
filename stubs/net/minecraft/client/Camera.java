// Stand-in for Minecraft's Camera (part of the stand-in host, see README).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot, roll;

    /** Host side: where the camera is and where it looks. */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = 0.0F;
    }

    /** Host side: the angles the frame's ComputeCameraAngles event settled on. */
    public void setAngles(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
    }

    /** Host side: the view's roll in this frame. */
    public float roll() { return roll; }

    /** getPosition. */
    public Vec3 m_90583_() { return position; }

    /** getXRot. */
    public float m_90589_() { return xRot; }

    /** getYRot. */
    public float m_90590_() { return yRot; }
}
