/*
 * Player renderer subclass whose skin lookup returns the synced baseSkin from
 * ClientPlayerVisualsCache when present, otherwise deferring to PlayerRenderer. getOrCreate lazily
 * builds one wide and one slim instance, each from a context assembled in makeContext. Each
 * instance registers a PlayerAttachmentsLayer on itself when constructed. Once created, the static
 * instances are kept and reused.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.valrarex.cosmetics_and_attachments_mod.client.ClientPlayerVisualsCache;

/**
 * Optional player renderer swap for per-player disguise (skin override).
 */
public class CAAMOverridePlayerRenderer extends PlayerRenderer {

    private static CAAMOverridePlayerRenderer WIDE;
    private static CAAMOverridePlayerRenderer SLIM;

    /**
     * The first call for each variant constructs it; later calls return that same instance.
     */
    public static PlayerRenderer getOrCreate(boolean slim) {
        if (slim) {
            if (SLIM == null) SLIM = new CAAMOverridePlayerRenderer(makeContext(), true);
            return SLIM;
        }
        if (WIDE == null) WIDE = new CAAMOverridePlayerRenderer(makeContext(), false);
        return WIDE;
    }

    /**
     * The result of m_91087_ is dereferenced without a check, so this must only run once the
     * client services exist.
     */
    private static EntityRendererProvider.Context makeContext() {
        Minecraft mc = Minecraft.m_91087_();

        // Build a provider context from Minecraft client services.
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

    public CAAMOverridePlayerRenderer(EntityRendererProvider.Context ctx, boolean slim) {
        super(ctx, slim);

        // Keep our attachments layer on this renderer too (compatible across mappings)
        CAAMLayerUtil.addLayerCompat(this, new PlayerAttachmentsLayer(this));
    }

    /**
     * The check runs per entity id on every lookup, so a new or removed disguise takes effect on
     * the next frame with no renderer swap.
     */
    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        // Always prefer disguise skin
        ClientPlayerVisualsCache.Visuals v = ClientPlayerVisualsCache.get(player.m_19879_());
        if (v != null && v.baseSkin != null) return v.baseSkin;
        return super.m_5478_(player);
    }
}
