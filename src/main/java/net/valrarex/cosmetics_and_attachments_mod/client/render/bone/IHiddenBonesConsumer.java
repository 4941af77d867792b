package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import java.util.List;

/**
 * Optional interface for renderers that need to know which bones should be hidden for the
 * current frame.
 */
public interface IHiddenBonesConsumer {
    /**
     * The list may be the shared empty list, so implementations should not modify it.
     */
    void caam_setHiddenBones(List<String> bones);
}
