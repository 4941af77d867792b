// Stand-in for Minecraft's GameRenderer (part of the stand-in host, see README).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR_SHADER = new ShaderInstance("position_color");
    private final Camera camera = new Camera();

    /** getPositionColorShader. */
    public static ShaderInstance m_172811_() { return POSITION_COLOR_SHADER; }

    /** getMainCamera. */
    public Camera m_109153_() { return camera; }
}
