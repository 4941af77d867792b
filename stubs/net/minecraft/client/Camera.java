// Stand-in for Minecraft's Camera (part of the stand-in host, see README).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;

    /** Host side: where the camera is and where it looks. */
    public void setup(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** getPosition. */
    public Vec3 m_90583_() { return position; }

    /** getXRot. */
    public float m_90589_() { return xRot; }

    /** getYRot. */
    public float m_90590_() { return yRot; }
}
