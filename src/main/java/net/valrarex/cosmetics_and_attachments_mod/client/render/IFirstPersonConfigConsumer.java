package net.valrarex.cosmetics_and_attachments_mod.client.render;

/**
 * Optional interface you can implement in your player attachment renderer implementations
 * to receive a first-person attachment config.
 *
 * Usage in your renderer class:
 *   public final class MyCapeRenderer implements IPlayerAttachmentRenderer, IFirstPersonConfigConsumer { ... }
 */
public interface IFirstPersonConfigConsumer {
    /**
     * Receives the first-person attachment config for the renderer implementing this interface.
     */
    void caam_setFirstPersonConfig(FirstPersonAttachmentConfig config);
}
