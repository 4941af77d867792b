// Stand-in for Minecraft's net.minecraft.nbt.StringTag (part of the stand-in host, see README).
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    final String data;

    private StringTag(String data) {
        this.data = Objects.requireNonNull(data, "Null string not allowed");
    }

    /** valueOf */
    public static StringTag m_129297_(String value) {
        return new StringTag(value);
    }

    @Override
    public byte m_7060_() {
        return 8;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag t && t.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        // This always uses double quotes, while Minecraft may quote with single quotes instead.
        return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
