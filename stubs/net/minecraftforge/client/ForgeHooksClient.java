// Stand-in for Forge's ForgeHooksClient (part of the stand-in host, see README): no item changes
// its armour texture, so the default one is kept.
package net.minecraftforge.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class ForgeHooksClient {
    private ForgeHooksClient() {}

    public static String getArmorTexture(Entity entity, ItemStack stack, String defaultTexture, EquipmentSlot slot, String type) {
        // Always the default texture here; Forge asks the item for its own texture first and falls
        // back to this one only on null.
        return defaultTexture;
    }
}
