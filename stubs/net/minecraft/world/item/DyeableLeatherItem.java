// Stand-in for Minecraft's DyeableLeatherItem (part of the stand-in host, see README).
package net.minecraft.world.item;

/**
 * The stack is ignored here, while Minecraft reads a dyed colour from its tag.
 */
public interface DyeableLeatherItem {
    /** getColor: undyed leather's brown. */
    default int m_41121_(ItemStack stack) { return 0xA06540; }
}
