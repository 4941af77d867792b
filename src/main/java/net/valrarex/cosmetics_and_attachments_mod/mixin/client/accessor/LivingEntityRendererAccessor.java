/*
 * Exposes LivingEntityRenderer's model field as caam$getModel, so mixin code can read it by
 * casting a renderer to this interface.
 */
package net.valrarex.cosmetics_and_attachments_mod.mixin.client.accessor;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {
    @Accessor("model")
    EntityModel<? extends LivingEntity> caam$getModel();
}
