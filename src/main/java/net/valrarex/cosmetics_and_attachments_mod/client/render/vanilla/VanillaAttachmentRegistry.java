/*
 * Registers a profile with PlayerAttachmentRegistry as a factory that builds a new
 * GenericVanillaAttachmentRenderer around that same profile each time it is called. Null profiles
 * and null or empty ids are dropped without error.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import net.valrarex.cosmetics_and_attachments_mod.client.render.PlayerAttachmentRegistry;

public final class VanillaAttachmentRegistry {

    private VanillaAttachmentRegistry() {}

    public static void register(VanillaAttachmentProfile p) {
        if (p == null) return;
        if (p.attachmentId == null || p.attachmentId.isEmpty()) return;

        PlayerAttachmentRegistry.registerFactory(p.attachmentId, () -> new GenericVanillaAttachmentRenderer(p));
    }
}
