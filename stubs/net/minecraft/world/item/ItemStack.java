// Stand-in for Minecraft's ItemStack (part of the stand-in host, see README).
package net.minecraft.world.item;

public final class ItemStack {
    /** EMPTY. */
    public static final ItemStack f_41583_ = new ItemStack(null);

    /**
     * EMPTY holds a null item here, not air as in Minecraft.
     */
    private final Item item;
    private boolean foil;

    public ItemStack(Item item) { this.item = item; }

    /** isEmpty. */
    public boolean m_41619_() { return item == null; }

    /** getItem. */
    public Item m_41720_() { return item; }

    /** hasFoil: enchanted-looking. */
    public boolean m_41790_() { return foil; }

    /** Host side: gives the stack the enchantment glint. */
    public ItemStack setFoil(boolean foil) {
        this.foil = foil;
        return this;
    }
}
