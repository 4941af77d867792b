// Stand-in for Minecraft's Options (part of the stand-in host, see README).
package net.minecraft.client;

public class Options {
    /**
     * The default is THIRD_PERSON_BACK here; Minecraft's Options start in FIRST_PERSON.
     */
    private CameraType cameraType = CameraType.THIRD_PERSON_BACK;
    /** keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint. */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward");
    public final KeyMapping f_92086_ = new KeyMapping("key.left");
    public final KeyMapping f_92087_ = new KeyMapping("key.back");
    public final KeyMapping f_92088_ = new KeyMapping("key.right");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint");

    /** getCameraType. */
    public CameraType m_92176_() { return cameraType; }

    /** setCameraType. */
    public void m_92157_(CameraType type) { cameraType = type; }
}
