// Stand-in for Forge's NonNullSupplier (part of the stand-in host, see README).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
