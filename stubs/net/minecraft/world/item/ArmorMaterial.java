// Stand-in for Minecraft's ArmorMaterial (part of the stand-in host, see README).
package net.minecraft.world.item;

public interface ArmorMaterial {
    /** getName. */
    String m_6082_();
}
