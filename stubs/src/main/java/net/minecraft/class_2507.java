// Stand-in for Minecraft's NbtIo (net.minecraft.nbt.NbtIo), for the build and the start example: NBT compounds in the binary NBT format, plain or gzipped.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() { }

    /** Writes the compound as a gzipped NBT file. */
    public static void method_30614(class_2487 nbt, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            method_10628(nbt, out);
        }
    }

    /** Writes the compound as a gzipped NBT file, its folder made first, as the server's saves do; a failure stops the save. */
    public static void write(class_2487 nbt, java.nio.file.Path file) {
        try {
            java.nio.file.Files.createDirectories(file.getParent());
            method_30614(nbt, file.toFile());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not save " + file, e);
        }
    }

    /** Reads a gzipped NBT file's compound. */
    public static class_2487 method_30613(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            return method_10627(in);
        }
    }

    /** Writes the compound as a root tag with an empty name. */
    public static void method_10628(class_2487 nbt, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        write(nbt, out);
    }

    public static class_2487 method_10627(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag, was type " + type);
        in.readUTF();
        return (class_2487) read(type, in, 0);
    }

    private static void write(class_2520 tag, DataOutput out) throws IOException {
        switch (tag.method_10711()) {
            case 0 -> { }
            case 1 -> out.writeByte(((class_2514) tag).method_10702().byteValue());
            case 2 -> out.writeShort(((class_2514) tag).method_10702().shortValue());
            case 3 -> out.writeInt(((class_2514) tag).method_10702().intValue());
            case 4 -> out.writeLong(((class_2514) tag).method_10702().longValue());
            case 5 -> out.writeFloat(((class_2514) tag).method_10702().floatValue());
            case 6 -> out.writeDouble(((class_2514) tag).method_10702().doubleValue());
            case 8 -> out.writeUTF(tag.method_10714());
            case 9 -> {
                class_2499 list = (class_2499) tag;
                out.writeByte(list.method_10601());
                out.writeInt(list.size());
                for (class_2520 e : list) write(e, out);
            }
            case 10 -> {
                class_2487 c = (class_2487) tag;
                for (String key : c.method_10541()) {
                    class_2520 e = c.method_10580(key);
                    out.writeByte(e.method_10711());
                    out.writeUTF(key);
                    write(e, out);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] a = ((class_2495) tag).method_10588();
                out.writeInt(a.length);
                for (int i : a) out.writeInt(i);
            }
            // Byte array (type 7) and long array (type 12) tags reach this branch and throw, while
            // Minecraft's NbtIo writes both.
            default -> throw new IOException("Cannot write tag type " + tag.method_10711());
        }
    }

    private static class_2520 read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return class_2514.of(in.readByte());
            case 2: return class_2514.of(in.readShort());
            case 3: return class_2514.of(in.readInt());
            case 4: return class_2514.of(in.readLong());
            case 5: return class_2514.of(in.readFloat());
            case 6: return class_2514.of(in.readDouble());
            case 8: return class_2519.method_23256(in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int n = in.readInt();
                class_2499 list = new class_2499();
                for (int i = 0; i < n; i++) list.add(read(elementType, in, depth + 1));
                return list;
            }
            case 10: {
                class_2487 c = new class_2487();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    c.method_10566(key, read(t, in, depth + 1));
                }
                return c;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new class_2495(a);
            }
            // Types 7 and 12 (byte and long arrays) fail here as unknown, though Minecraft reads
            // them, so data holding such tags cannot be loaded by this stub.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
