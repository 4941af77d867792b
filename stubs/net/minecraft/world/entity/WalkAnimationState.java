// Stand-in for Minecraft's WalkAnimationState (part of the stand-in host, see README): the limb
// swing phase and speed, eased each tick toward the entity's movement.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld, speed, position;

    /** update: eases the speed toward the target and advances the phase. */
    public void m_267566_(float targetSpeed, float factor) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed;
    }

    /** speed at a partial tick. */
    public float m_267711_(float partialTick) { return Mth.m_14179_(partialTick, speedOld, speed); }

    /** position at a partial tick. */
    public float m_267590_(float partialTick) { return position - speed * (1.0F - partialTick); }
}
