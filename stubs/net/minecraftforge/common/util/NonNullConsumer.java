// Stand-in for Forge's NonNullConsumer (part of the stand-in host, see README).
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}
