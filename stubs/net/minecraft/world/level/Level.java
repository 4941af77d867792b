// Stand-in for Minecraft's Level (part of the stand-in host, see README): the entities in it by id.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public abstract class Level implements LevelAccessor, BlockAndTintGetter {
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** isClientSide. */
    public boolean m_5776_() { return f_46443_; }

    private long gameTime;

    /** getGameTime. */
    public long m_46467_() { return gameTime; }

    /** Host side: one tick of game time. */
    public void tickTime() { gameTime++; }

    /** Host side: the game time of a world that has run that long. */
    public void setGameTime(long time) { gameTime = time; }

    /** getPlayerByUUID. */
    public net.minecraft.world.entity.player.Player m_46003_(java.util.UUID id) {
        for (Entity e : entities.values()) {
            if (e instanceof net.minecraft.world.entity.player.Player p && p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    /** getEntity by network id. */
    public Entity m_6815_(int id) { return entities.get(id); }

    /** dimension. */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** Host side: adds an entity. */
    public void addEntity(Entity e) {
        entities.put(e.m_19879_(), e);
        e.setLevel(this);
        e.setRemoved(false);
    }

    /** Host side: removes an entity. */
    public void removeEntity(Entity e) {
        if (e != null && entities.remove(e.m_19879_(), e)) e.setRemoved(true);
    }

    /** Host side: every entity in the level. */
    public List<Entity> allEntities() { return new ArrayList<>(entities.values()); }
}
