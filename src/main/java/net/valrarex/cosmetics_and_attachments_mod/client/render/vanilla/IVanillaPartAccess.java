/*
 * Lets a model hand over its named parts directly, used in place of reflective scanning.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public interface IVanillaPartAccess {

    Map<String, ModelPart> caam_parts();
}
