// Stand-in for Minecraft's NbtCompound (net.minecraft.nbt.NbtCompound), for the build and the start example: a tag of named tags.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class class_2487 implements class_2520 {
    /** A compound in any data format, converted through NbtOps. */
    public static final Codec<class_2487> field_25128 = new Codec<>() {
        @Override public <T> DataResult<T> encode(class_2487 input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(class_2509.toOps(ops, input));
        }
        @Override public <T> DataResult<Pair<class_2487, T>> decode(DynamicOps<T> ops, T input) {
            class_2520 tag = class_2509.fromOps(ops, input);
            return tag instanceof class_2487 c ? DataResult.success(Pair.of(c, input)) : DataResult.error(() -> "Not a compound tag: " + tag);
        }
    };

    /**
     * A LinkedHashMap keeps keys in insertion order, so iteration, toString and the binary writer
     * follow the order of puts; Minecraft's NbtCompound uses a HashMap, whose order is not
     * insertion order.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public class_2487() { }

    public Set<String> method_10541() { return entries.keySet(); }
    public boolean method_10545(String key) { return entries.containsKey(key); }
    public class_2520 method_10580(String key) { return entries.get(key); }
    public class_2520 method_10566(String key, class_2520 tag) { return entries.put(key, tag); }
    public void method_10551(String key) { entries.remove(key); }

    public void method_10567(String key, byte v) { entries.put(key, class_2514.of(v)); }
    public void method_10569(String key, int v) { entries.put(key, class_2514.of(v)); }
    public void method_10544(String key, long v) { entries.put(key, class_2514.of(v)); }
    public void method_10548(String key, float v) { entries.put(key, class_2514.of(v)); }
    public void method_10549(String key, double v) { entries.put(key, class_2514.of(v)); }
    public void method_10556(String key, boolean v) { method_10567(key, (byte) (v ? 1 : 0)); }
    public void method_10582(String key, String v) { entries.put(key, class_2519.method_23256(v)); }
    public void method_10539(String key, int[] v) { entries.put(key, new class_2495(v)); }
    public void method_25927(String key, UUID v) { entries.put(key, class_2512.method_25929(v)); }

    /** The number at key, or 0 when there is none. */
    private Number number(String key) { return entries.get(key) instanceof class_2514 n ? n.method_10702() : 0; }
    public byte method_10571(String key) { return number(key).byteValue(); }
    public int method_10550(String key) { return number(key).intValue(); }
    public long method_10537(String key) { return number(key).longValue(); }
    public float method_10583(String key) { return number(key).floatValue(); }
    public double method_10574(String key) { return number(key).doubleValue(); }
    public boolean method_10577(String key) { return method_10571(key) != 0; }
    public String method_10558(String key) { return entries.get(key) instanceof class_2519 s ? s.method_10714() : ""; }
    public int[] method_10561(String key) { return entries.get(key) instanceof class_2495 a ? a.method_10588() : new int[0]; }
    public boolean method_25928(String key) { return entries.get(key) instanceof class_2495 a && a.method_10588().length == 4; }
    public UUID method_25926(String key) { return class_2512.method_25930(entries.get(key)); }
    /** The compound at key, or a new empty one (not stored) when there is none. */
    public class_2487 method_10562(String key) { return entries.get(key) instanceof class_2487 c ? c : new class_2487(); }
    /** The list at key when its elements have the given type id (or it is empty); otherwise a new empty list. */
    public class_2499 method_10554(String key, int type) {
        return entries.get(key) instanceof class_2499 l && (l.isEmpty() || l.method_10601() == type) ? l : new class_2499();
    }

    @Override public byte method_10711() { return 10; }
    @Override public class_2487 method_10707() { return method_10553(); }

    /** A deep copy. */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }
    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    /**
     * Keys are printed bare even when they hold spaces, colons or quotes, where Minecraft's SNBT
     * writer quotes such keys, so this text may not read back as the same compound.
     */
    @Override public String toString() {
        return entries.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
