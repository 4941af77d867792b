package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

/**
 * The player body parts this system knows how to track, plus {@link #DETACHED}, a sentinel
 * meaning "no parent bone" — dummies with this bone are rendered in the world (via
 * {@link DetachedMountedWorldRenderHook}) rather than attached to a specific model part.
 */
public enum PlayerBone {
    /**
     * Must stay handled in every switch over this enum; PlayerBoneUtil maps it to no part.
     */
    DETACHED,
    HEAD,
    BODY,
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG
}
