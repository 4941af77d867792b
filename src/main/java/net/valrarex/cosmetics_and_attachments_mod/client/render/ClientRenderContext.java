package net.valrarex.cosmetics_and_attachments_mod.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Builds a real EntityRendererProvider.Context from Minecraft client services.
 *
 * Signature used by this environment:
 * new Context(EntityRenderDispatcher, ItemRenderer, BlockRenderDispatcher, ItemInHandRenderer, ResourceManager, EntityModelSet, Font)
 */
public final class ClientRenderContext {
    private ClientRenderContext() {}

    /**
     * Needs a running client: Minecraft.m_91087_() is dereferenced without a null check. Builds
     * the same context as CAAMOverridePlayerRenderer.makeContext.
     */
    public static EntityRendererProvider.Context make() {
        Minecraft mc = Minecraft.m_91087_();

        EntityRenderDispatcher dis = mc.m_91290_();

        return new EntityRendererProvider.Context(
                dis,
                mc.m_91291_(),
                mc.m_91289_(),
                dis.m_234586_(),
                mc.m_91098_(),
                mc.m_167973_(),
                mc.f_91062_
        );
    }
}
