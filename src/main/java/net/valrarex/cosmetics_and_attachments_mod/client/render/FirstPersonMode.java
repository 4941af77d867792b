package net.valrarex.cosmetics_and_attachments_mod.client.render;

/**
 * First-person behavior for a given attachment.
 */
public enum FirstPersonMode {
    /**
     * NONE is the default whenever no config is registered or the mode is null.
     */
    NONE,
    ARM_ONLY,
    FULL_BODY
}
