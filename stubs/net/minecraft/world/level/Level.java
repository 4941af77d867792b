// Stand-in for Minecraft's Level (part of the stand-in host, see README): the entities in it by id.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public abstract class Level implements LevelAccessor {
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** isClientSide. */
    public boolean m_5776_() { return f_46443_; }

    /** getEntity by network id. */
    public Entity m_6815_(int id) { return entities.get(id); }

    /** dimension. */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** Host side: adds an entity. */
    public void addEntity(Entity e) {
        entities.put(e.m_19879_(), e);
        e.setLevel(this);
    }

    /** Host side: removes an entity. */
    public void removeEntity(Entity e) { entities.remove(e.m_19879_(), e); }

    /** Host side: every entity in the level. */
    public List<Entity> allEntities() { return new ArrayList<>(entities.values()); }
}
