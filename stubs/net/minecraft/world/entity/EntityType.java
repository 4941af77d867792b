// Stand-in for Minecraft's EntityType (part of the stand-in host, see README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = new EntityType<>("minecraft:player", null);

    private final String id;
    private final EntityFactory<T> factory;

    public EntityType(String id, EntityFactory<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** create: a new entity of this type in the level, or null when the type can't be built. */
    public T m_20615_(Level level) {
        if (factory == null) return null;
        T e = factory.m_20721_(this, level);
        // Forge gathers capabilities in Entity's constructor, not in create.
        if (e != null) e.gatherCapabilities();
        return e;
    }

    @Override
    public String toString() { return id; }
}
