// Stand-in for Minecraft's Player (part of the stand-in host, see README).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The main arm is always RIGHT here, while Minecraft's comes from the player's settings.
 */
public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.f_20532_, level);
        m_20084_(uuid);
        this.name = name;
    }

    /** getEyeHeight: a player's eyes by pose. */
    @Override
    public float m_20192_() {
        return switch (m_20089_()) {
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case SLEEPING -> 0.2F;
            default -> 1.62F;
        };
    }

    /** getMainArm. */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    /** getScoreboardName. */
    public String m_6302_() { return name; }
}
