// Stand-in for Minecraft's ResourceKey (part of the stand-in host, see README).
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) { this.location = location; }

    /** Host side: a key for a name. */
    public static <T> ResourceKey<T> of(ResourceLocation location) { return new ResourceKey<>(location); }

    /**
     * Equality depends on the location alone, while Minecraft's keys also carry their registry.
     */
    @Override
    public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.location.equals(location); }

    @Override
    public int hashCode() { return location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + location + "]"; }
}
