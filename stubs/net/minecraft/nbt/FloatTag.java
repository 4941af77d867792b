// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (part of the stand-in host, see README).
// The mod reaches it only through CompoundTag.putFloat / getFloat.
package net.minecraft.nbt;

public final class FloatTag implements Tag {
    final float data;

    FloatTag(float data) {
        this.data = data;
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FloatTag t && Float.compare(t.data, data) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
