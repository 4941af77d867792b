/*
 * Holds one attachment's id, model supplier, mount rules, render mode and named animations, filled
 * in fluently through mode and anim. VanillaAttachmentRegistry captures this instance by reference
 * in its renderer factory rather than copying it, so the renderers it builds all share the same
 * object.
 */
package net.valrarex.cosmetics_and_attachments_mod.client.render.vanilla;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;

public final class VanillaAttachmentProfile {

    public final String attachmentId;
    public final Supplier<? extends EntityModel<AbstractClientPlayer>> modelFactory;
    public final List<MountRule> mounts;

    /**
     * Stays REGULAR until mode is called; mode stores whatever it is given, including null.
     */
    public AttachmentRenderMode renderMode = AttachmentRenderMode.REGULAR;

    /** Animations by name. */
    public final Map<String, AnimationDefinition> anims = new HashMap<>();

    public VanillaAttachmentProfile(
            String attachmentId,
            Supplier<? extends EntityModel<AbstractClientPlayer>> modelFactory,
            List<MountRule> mounts
    ) {
        this.attachmentId = attachmentId;
        this.modelFactory = modelFactory;
        this.mounts = mounts;
    }

    public VanillaAttachmentProfile mode(AttachmentRenderMode m) {
        this.renderMode = m;
        return this;
    }

    /**
     * A null name or definition is ignored without error; reusing a name replaces the earlier
     * definition, and names are stored exactly as given.
     */
    public VanillaAttachmentProfile anim(String logicalName, AnimationDefinition def) {
        if (logicalName != null && def != null) anims.put(logicalName, def);
        return this;
    }
}
