// Stand-in for Minecraft's ArmorItem (part of the stand-in host, see README).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final EquipmentSlot slot;

    public ArmorItem(String id, ArmorMaterial material, EquipmentSlot slot) {
        super(id);
        this.material = material;
        this.slot = slot;
    }

    /** getEquipmentSlot. */
    public EquipmentSlot m_40402_() { return slot; }

    /** getMaterial. */
    public ArmorMaterial m_40401_() { return material; }
}
