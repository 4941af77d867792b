// Stand-in for Minecraft's net.minecraft.core.BlockPos (part of the stand-in host, see README).
// The mod only passes it on (Entity.blockPosition() -> LevelRenderer.getLightColor).
package net.minecraft.core;

/** An immutable integer block position. */
public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** getX (for the host) */
    public int m_123341_() {
        return x;
    }

    /** getY (for the host) */
    public int m_123342_() {
        return y;
    }

    /** getZ (for the host) */
    public int m_123343_() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
