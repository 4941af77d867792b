// Stand-in for Minecraft's net.minecraft.nbt.Tag (part of the stand-in host, see README).
package net.minecraft.nbt;

/**
 * An NBT value. Type ids: 1 byte, 3 int, 4 long, 5 float, 8 string, 9 list, 10 compound.
 */
public interface Tag {
    /** getId: the NBT type id of this tag. */
    byte m_7060_();

    /** copy: a deep copy (immutable tags may return themselves). */
    Tag m_6426_();
}
