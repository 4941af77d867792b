package net.valrarex.cosmetics_and_attachments_mod.client.render.bone;

import net.minecraft.world.entity.EntityType;

/** "Mount as dummy entity" configuration for a single attachment id. */
public final class BoneMountedProfile {
    /**
     * Stored as given; callers normalize it before using it as a key.
     */
    public final String attachmentId;          // namespace:path
    public final EntityType<?> dummyType;      // entity used only for rendering
    public final PlayerBone bone;

    // Local bone transform (bone space)
    public float offX = 0, offY = 0, offZ = 0;
    /**
     * Applied in bone space after the bone pose, alongside the offset.
     */
    public float rotX = 0, rotY = 0, rotZ = 0; // degrees
    public float scale = 1.0f;                 // uniform

    /**
     * Optional animation name for the dummy entity. Pass "" to disable.
     */
    public String anim = "";

    /**
     * No null checks here; a null bone or type reaches the caches and renderers unchanged.
     */
    public BoneMountedProfile(String attachmentId, EntityType<?> dummyType, PlayerBone bone) {
        this.attachmentId = attachmentId;
        this.dummyType = dummyType;
        this.bone = bone;
    }

    public BoneMountedProfile offset(float x, float y, float z) { this.offX = x; this.offY = y; this.offZ = z; return this; }
    public BoneMountedProfile rotate(float xDeg, float yDeg, float zDeg) { this.rotX = xDeg; this.rotY = yDeg; this.rotZ = zDeg; return this; }
    public BoneMountedProfile scale(float s) { this.scale = s; return this; }

    public BoneMountedProfile anim(String a) {
        // Null is stored as "" so readers can test the animation with isEmpty alone.
        this.anim = (a == null) ? "" : a;
        return this;
    }
}
