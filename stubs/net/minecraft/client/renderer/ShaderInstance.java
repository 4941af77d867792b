// Stand-in for Minecraft's ShaderInstance (part of the stand-in host, see README): a shader is a name.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) { this.name = name; }

    /** Host side: the shader's name. */
    public String name() { return name; }
}
