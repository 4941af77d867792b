// Stand-in for Minecraft's net.minecraft.nbt.IntTag (part of the stand-in host, see README).
// The mod reaches it only through CompoundTag.putInt / getInt.
package net.minecraft.nbt;

public final class IntTag implements Tag {
    final int data;

    IntTag(int data) {
        this.data = data;
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }

    @Override
    public String toString() {
        return Integer.toString(data);
    }
}
