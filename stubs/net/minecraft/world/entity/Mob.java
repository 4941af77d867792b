// Stand-in for Minecraft's Mob (part of the stand-in host, see README).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * setNoAi does nothing here, while Minecraft's stores the flag.
 */
public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** setNoAi. */
    public void m_21557_(boolean noAi) {}
}
