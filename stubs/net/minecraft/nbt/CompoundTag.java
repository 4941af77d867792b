// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (part of the stand-in host, see README).
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A map from keys to tags. Getters give 0 / "" / false / an empty list for missing or mistyped keys. */
public final class CompoundTag implements Tag {
    /**
     * This keeps insertion order, while Minecraft's uses a plain HashMap, so its key order is
     * unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** put: stores a tag under the key and returns the one it replaced (or null). */
    public Tag m_128365_(String key, Tag value) {
        return tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        m_128365_(key, StringTag.m_129297_(value));
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        m_128365_(key, new IntTag(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        m_128365_(key, new LongTag(value));
    }

    /** putFloat */
    public void m_128350_(String key, float value) {
        m_128365_(key, new FloatTag(value));
    }

    /** putBoolean (stored as a byte, 1 or 0) */
    public void m_128379_(String key, boolean value) {
        m_128365_(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /** getString */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.data : "";
    }

    /** getInt */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        return number(key).longValue();
    }

    /** getFloat */
    public float m_128457_(String key) {
        return number(key).floatValue();
    }

    /** getBoolean: true when the numeric value, taken as a byte, is not 0 */
    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    /** contains(key, type): the key holds a tag of that type id; 99 means any number. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        int id = t.m_7060_();
        return id == type || (type == 99 && id >= 1 && id <= 6);
    }

    /**
     * getList(key, elementType): the list stored under the key (the same instance) when it is
     * empty or its elements have that type id; otherwise a new empty list.
     */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.size() == 0 || l.elementType() == type)) {
            return l;
        }
        return new ListTag();
    }

    /** getCompound (for the host): the compound under the key, or a new empty one */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** contains(key) (for the host): any tag is stored under the key */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** getAllKeys (for the host) */
    public Set<String> m_128431_() {
        // This set is read-only here, while Minecraft returns the map's live key set, through
        // which entries can be removed.
        return Collections.unmodifiableSet(tags.keySet());
    }

    /** get (for the host): the tag under the key, or null */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    @Override
    public byte m_7060_() {
        return 10;
    }

    /** copy (for the host): a deep copy */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return out;
    }

    private Number number(String key) {
        Tag t = tags.get(key);
        if (t instanceof ByteTag b) return b.data;
        if (t instanceof IntTag i) return i.data;
        if (t instanceof LongTag l) return l.data;
        if (t instanceof FloatTag f) return f.data;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && t.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys are written in insertion order and unquoted, while Minecraft's text form sorts them
        // and quotes those that need it.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
