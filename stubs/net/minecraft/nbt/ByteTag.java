// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (part of the stand-in host, see README).
// The mod reaches it only through CompoundTag.putBoolean / getBoolean.
package net.minecraft.nbt;

public final class ByteTag implements Tag {
    final byte data;

    ByteTag(byte data) {
        this.data = data;
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
