// Stand-in for Minecraft's EntityDimensions (part of the stand-in host, see README).
package net.minecraft.world.entity;

public class EntityDimensions {
    /** width, height. */
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }
}
