// Stand-in for Minecraft's Item (part of the stand-in host, see README).
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
