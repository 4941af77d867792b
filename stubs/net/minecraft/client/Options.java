// Stand-in for Minecraft's Options (part of the stand-in host, see README).
package net.minecraft.client;

public class Options {
    private CameraType cameraType = CameraType.THIRD_PERSON_BACK;

    /** getCameraType. */
    public CameraType m_92176_() { return cameraType; }

    /** setCameraType. */
    public void m_92157_(CameraType type) { cameraType = type; }
}
