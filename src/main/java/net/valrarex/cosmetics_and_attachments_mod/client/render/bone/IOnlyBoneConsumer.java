package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

/** Optional interface for renderers that can be limited to a single player bone/part. */
public interface IOnlyBoneConsumer {
    /**
     * Passes a single bone or part name to limit rendering to that one piece.
     */
    void caam_setOnlyBone(String boneOrPart);
}
