// Stand-in for Minecraft's EntityModel (part of the stand-in host, see README).
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    /** attackTime, riding, young. */
    public float f_102608_;
    public boolean f_102609_;
    public boolean f_102610_;

    /** setupAnim. */
    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);

    /** prepareMobModel. */
    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}
}
