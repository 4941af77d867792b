// Stand-in for Minecraft's AbstractClientPlayer (part of the stand-in host, see README).
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private final boolean slim;

    protected AbstractClientPlayer(ClientLevel level, UUID uuid, String name, boolean slim) {
        super(level, uuid, name);
        this.slim = slim;
    }

    /** getSkinTextureLocation: the default skin of the model type. */
    public ResourceLocation m_108560_() {
        return new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }

    /** getModelName: "slim" or "default". */
    public String m_108564_() { return slim ? "slim" : "default"; }
}
