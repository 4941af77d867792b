// Stand-in for Minecraft's net.minecraft.nbt.LongTag (part of the stand-in host, see README).
// The mod reaches it only through CompoundTag.putLong / getLong.
package net.minecraft.nbt;

public final class LongTag implements Tag {
    final long data;

    LongTag(long data) {
        this.data = data;
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongTag t && t.data == data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "L";
    }
}
