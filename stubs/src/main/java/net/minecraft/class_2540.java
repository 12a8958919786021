// Stand-in for Minecraft's PacketByteBuf (net.minecraft.network.PacketByteBuf), for the build and the start example: a growable big-endian byte buffer with a read and a write index.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private static final int MAX_STRING = 32767;

    private byte[] bytes;
    private int readerIndex, writerIndex;

    public class_2540() { this(new byte[64], 0); }

    private class_2540(byte[] bytes, int writerIndex) { this.bytes = bytes; this.writerIndex = writerIndex; }

    // ---- the byte buffer ----

    public int readableBytes() { return writerIndex - readerIndex; }
    public boolean isReadable() { return readableBytes() > 0; }
    public int readerIndex() { return readerIndex; }
    public int writerIndex() { return writerIndex; }

    /** A new buffer holding this one's readable bytes; reading either leaves the other as it was. */
    public class_2540 copy() { return new class_2540(Arrays.copyOfRange(bytes, readerIndex, writerIndex), readableBytes()); }

    private void grow(int n) {
        if (writerIndex + n > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + n));
    }

    private int take(int n) {
        if (readableBytes() < n)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + "): " + this);
        int at = readerIndex;
        readerIndex += n;
        return at;
    }

    public class_2540 writeByte(int v) { grow(1); bytes[writerIndex++] = (byte) v; return this; }
    public class_2540 writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public class_2540 writeShort(int v) { return writeByte(v >> 8).writeByte(v); }
    public class_2540 writeInt(int v) { return writeShort(v >> 16).writeShort(v); }
    public class_2540 writeLong(long v) { return writeInt((int) (v >> 32)).writeInt((int) v); }
    public class_2540 writeFloat(float v) { return writeInt(Float.floatToRawIntBits(v)); }
    public class_2540 writeDouble(double v) { return writeLong(Double.doubleToRawLongBits(v)); }
    public class_2540 writeBytes(byte[] src) { grow(src.length); System.arraycopy(src, 0, bytes, writerIndex, src.length); writerIndex += src.length; return this; }

    public byte readByte() { return bytes[take(1)]; }
    public boolean readBoolean() { return readByte() != 0; }
    public short readShort() { int at = take(2); return (short) ((bytes[at] & 0xFF) << 8 | bytes[at + 1] & 0xFF); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF; }
    public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }
    public class_2540 readBytes(byte[] dst) { System.arraycopy(bytes, take(dst.length), dst, 0, dst.length); return this; }

    // ---- Minecraft's encodings ----

    /** 7 bits a byte, low bits first, the high bit set while more follow. */
    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }

    public int method_10816() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public class_2540 method_10791(long v) {
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }

    public long method_10792() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** The string as a VarInt byte length and its UTF-8 bytes. */
    public class_2540 method_10814(String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        // Checks only the UTF-8 byte length against 32767×3; Minecraft first rejects strings over
        // 32767 characters, and throws an EncoderException rather than IllegalArgumentException.
        if (utf8.length > MAX_STRING * 3) throw new IllegalArgumentException("String too big (was " + utf8.length + " bytes encoded, max " + MAX_STRING * 3 + ")");
        return method_10804(utf8.length).writeBytes(utf8);
    }

    public String method_19772() { return method_10800(MAX_STRING); }

    public String method_10800(int maxLength) {
        int n = method_10816();
        // Minecraft throws DecoderException for these limits, not IllegalStateException.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(bytes, take(n), n, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public class_2540 method_10812(class_2960 id) { return method_10814(id.toString()); }
    public class_2960 method_10810() { return new class_2960(method_10800(MAX_STRING)); }

    public class_2540 method_10797(UUID id) { return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()); }
    public UUID method_10790() { return new UUID(readLong(), readLong()); }

    public class_2540 method_10807(class_2338 pos) { return writeLong(pos.method_10063()); }
    public class_2338 method_10811() { return class_2338.method_10092(readLong()); }

    /** The text as JSON. */
    public class_2540 method_10805(class_2561 text) { return method_10814(class_5250.toJson(text).toString()); }
    /**
     * Reads up to 262144 characters as Minecraft does, but method_10805 writes through
     * method_10814, so JSON over 32767×3 bytes fails on writing here, which Minecraft allows.
     */
    public class_2561 method_10808() { return class_5250.fromJson(method_10800(262144)); }

    /** A compound in the binary NBT format, or a single 0 byte for none. */
    public class_2540 method_10794(class_2487 nbt) {
        if (nbt == null) return writeByte(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            class_2507.method_10628(nbt, new DataOutputStream(out));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writeBytes(out.toByteArray());
    }

    /**
     * No limit on the compound's total size: Minecraft's reader stops tags over 2097152 bytes.
     */
    public class_2487 method_10798() {
        if (!isReadable()) throw new IndexOutOfBoundsException("No NBT to read: " + this);
        if (bytes[readerIndex] == 0) { readerIndex++; return null; }
        ByteArrayInputStream in = new ByteArrayInputStream(bytes, readerIndex, readableBytes());
        try {
            class_2487 nbt = class_2507.method_10627(new DataInputStream(in));
            readerIndex = writerIndex - in.available();
            return nbt;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A stack as whether it is there, then its NBT form (item id, count and tag). */
    public class_2540 method_10793(class_1799 stack) {
        // Writes the flag and then the stack's whole NBT form, where Minecraft writes the item's
        // raw registry id as a VarInt, the count as a byte and then the item tag.
        if (stack.method_7960()) return writeBoolean(false);
        writeBoolean(true);
        return method_10794(stack.method_7953(new class_2487()));
    }

    /**
     * Reads the format of method_10793, so it cannot read Minecraft's item encoding.
     */
    public class_1799 method_10819() { return readBoolean() ? class_1799.method_7915(method_10798()) : class_1799.field_8037; }

    @Override public String toString() { return "PacketByteBuf(ridx: " + readerIndex + ", widx: " + writerIndex + ", cap: " + bytes.length + ")"; }
}
