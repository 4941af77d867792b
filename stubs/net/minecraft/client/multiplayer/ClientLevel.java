// Stand-in for Minecraft's ClientLevel (part of the stand-in host, see README).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    /** players. */
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() {
        // A new list each call; Minecraft returns the level's own list.
        java.util.List<net.minecraft.client.player.AbstractClientPlayer> out = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : allEntities()) {
            if (e instanceof net.minecraft.client.player.AbstractClientPlayer p) out.add(p);
        }
        return out;
    }
}
