// Stand-in for Minecraft's Item (part of the stand-in host, see README).
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) { this.id = id; }

    private Object renderProperties;

    /** Forge: an item hands the client its extensions (e.g. its armour model) through this, once. */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}

    /** Forge: the extensions initializeClient gave, or null. */
    public Object getRenderPropertiesInternal() {
        if (renderProperties == null) initializeClient(p -> renderProperties = p);
        return renderProperties;
    }

    @Override
    public String toString() { return id; }
}
