// Stand-in for Minecraft's ServerLevel (part of the stand-in host, see README).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(ResourceKey<Level> dimension) { super(dimension, false); }

    /** players: the server players in this level. */
    public List<ServerPlayer> m_6907_() {
        // This builds a new list on each call, while Minecraft returns the level's own player
        // list.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer sp) out.add(sp);
        return out;
    }
}
