// Stand-in for Minecraft's RenderType (part of the stand-in host, see README): a name and a texture.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() { return name; }

    public ResourceLocation texture() { return texture; }

    /** entityCutoutNoCull. */
    public static RenderType m_110458_(ResourceLocation tex) { return new RenderType("entity_cutout_no_cull", tex); }

    /** entityTranslucent. */
    public static RenderType m_110473_(ResourceLocation tex) { return new RenderType("entity_translucent", tex); }

    /** eyes. */
    public static RenderType m_110488_(ResourceLocation tex) { return new RenderType("eyes", tex); }

    /** entityCutout. */
    public static RenderType m_110431_(ResourceLocation tex) { return new RenderType("entity_cutout", tex); }

    /** entitySolid. */
    public static RenderType m_110446_(ResourceLocation tex) { return new RenderType("entity_solid", tex); }

    /** armorGlint. */
    public static RenderType m_110481_() { return new RenderType("armor_glint", null); }

    /** armorEntityGlint. */
    public static RenderType m_110484_() { return new RenderType("armor_entity_glint", null); }

    /** glintTranslucent. */
    public static RenderType m_110490_() { return new RenderType("glint_translucent", null); }

    /** glint. */
    public static RenderType m_110493_() { return new RenderType("glint", null); }

    /** glintDirect. */
    public static RenderType m_110496_() { return new RenderType("glint_direct", null); }

    /** entityGlint. */
    public static RenderType m_110499_() { return new RenderType("entity_glint", null); }

    /**
     * Equality compares name and texture, because each factory call here makes a new instance;
     * Minecraft takes its types from per-texture caches or constants and compares them by
     * identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType r && r.name.equals(name) && Objects.equals(r.texture, texture);
    }

    @Override
    public int hashCode() { return Objects.hash(name, texture); }

    @Override
    public String toString() { return texture == null ? name : name + "[" + texture + "]"; }
}
