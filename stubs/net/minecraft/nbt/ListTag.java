// Stand-in for Minecraft's net.minecraft.nbt.ListTag (part of the stand-in host, see README).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A list of tags that all have the same type id (0 while empty). */
public final class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType = 0;

    public ListTag() {
    }

    /** Adds a tag; a tag of another type than the elements already held is refused. */
    public boolean add(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        byte id = tag.m_7060_();
        if (list.isEmpty()) {
            elementType = id;
        } else if (id != elementType) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + id + " to list of " + elementType);
        }
        return list.add(tag);
    }

    public int size() {
        return list.size();
    }

    /** getCompound: the compound at i, or a new empty one when i is out of range or not a compound. */
    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) {
            return c;
        }
        return new CompoundTag();
    }

    /** getString: the string at i, or "" when i is out of range or not a string. */
    public String m_128778_(int i) {
        // A non-string element gives "" here, while Minecraft returns that element's text form.
        if (i >= 0 && i < list.size() && list.get(i) instanceof StringTag s) {
            return s.data;
        }
        return "";
    }

    /** The type id of the elements, 0 while empty (used by CompoundTag.getList). */
    byte elementType() {
        return list.isEmpty() ? 0 : elementType;
    }

    @Override
    public byte m_7060_() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag out = new ListTag();
        for (Tag t : list) {
            out.add(t.m_6426_());
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag t && t.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
