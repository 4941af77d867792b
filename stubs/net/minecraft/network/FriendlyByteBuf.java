// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (part of the stand-in host, see README).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Packet buffer: wraps a netty ByteBuf and adds VarInts, length-prefixed UTF-8 strings, UUIDs and
 * enums. Offers only the members the mod calls, plus {@link #unwrap()} for the host.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** The wrapped netty buffer (for the host, to move the bytes). */
    public ByteBuf unwrap() {
        return source;
    }

    // ---- VarInt ----

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more bytes follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    // ---- strings ----

    /** writeUtf with the default limit of 32767 chars */
    public FriendlyByteBuf m_130070_(String s) {
        return m_130072_(s, DEFAULT_MAX_STRING);
    }

    /** writeUtf(s, maxLength): VarInt byte length, then the UTF-8 bytes */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // This throws IllegalArgumentException, while Minecraft throws netty's EncoderException.
        if (s.length() > maxLength) {
            throw new IllegalArgumentException(
                    "String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException(
                    "String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf with the default limit of 32767 chars */
    public String m_130277_() {
        return m_130136_(DEFAULT_MAX_STRING);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int len = m_130242_();
        // These checks throw IllegalStateException, while Minecraft throws netty's
        // DecoderException.
        if (len < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero");
        }
        if (len > maxLength * 3) {
            throw new IllegalStateException(
                    "The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        }
        if (len > source.readableBytes()) {
            throw new IndexOutOfBoundsException(
                    "String length " + len + " exceeds readable bytes " + source.readableBytes());
        }
        byte[] bytes = new byte[len];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalStateException(
                    "The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    // ---- UUID ----

    /** writeUUID: most then least significant bits */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        long most = source.readLong();
        long least = source.readLong();
        return new UUID(most, least);
    }

    // ---- enums ----

    /** writeEnum: the ordinal as a VarInt */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int ordinal = m_130242_();
        T[] values = type.getEnumConstants();
        // A bad ordinal throws IllegalStateException here, while Minecraft indexes the array
        // directly and throws ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalStateException("Bad ordinal " + ordinal + " for " + type.getName());
        }
        return values[ordinal];
    }

    // ---- plain netty members the mod calls ----

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public int readableBytes() {
        return source.readableBytes();
    }
}
