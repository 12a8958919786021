// Stand-in for Minecraft's NbtOps (net.minecraft.nbt.NbtOps), for the build and the start example: DataFixerUpper's DynamicOps over NBT tags.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    /** The tag that stands for no value (type 0). */
    private static final class_2520 END = new class_2520() {
        @Override public byte method_10711() { return 0; }
        @Override public class_2520 method_10707() { return this; }
        @Override public String toString() { return "END"; }
    };

    private class_2509() { }

    @Override public class_2520 empty() { return END; }
    /**
     * Keeps the number's Java type (an Integer gives an int tag), where Minecraft's NbtOps always
     * makes a double tag here.
     */
    @Override public class_2520 createNumeric(Number value) { return class_2514.of(value); }
    @Override public class_2520 createString(String value) { return class_2519.method_23256(value); }

    /**
     * Always builds a list tag, where Minecraft's NbtOps turns a stream whose first element is a
     * byte, int or long tag into a byte, int or long array tag.
     */
    @Override public class_2520 createList(Stream<class_2520> input) {
        class_2499 list = new class_2499();
        input.forEach(list::add);
        return list;
    }

    @Override public class_2520 createMap(Stream<Pair<class_2520, class_2520>> map) {
        class_2487 out = new class_2487();
        map.forEach(p -> out.method_10566(p.getFirst().method_10714(), p.getSecond()));
        return out;
    }

    @Override public DataResult<Number> getNumberValue(class_2520 input) {
        return input instanceof class_2514 n ? DataResult.success(n.method_10702()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(class_2520 input) {
        return input instanceof class_2519 s ? DataResult.success(s.method_10714()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<class_2520>> getStream(class_2520 input) {
        if (input instanceof class_2499 l) return DataResult.success(l.stream());
        if (input instanceof class_2495 a) return DataResult.success(IntStream.of(a.method_10588()).mapToObj(i -> class_2514.of(i)));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Stream<Pair<class_2520, class_2520>>> getMapValues(class_2520 input) {
        if (!(input instanceof class_2487 c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(c.method_10541().stream().map(k -> Pair.of(createString(k), c.method_10580(k))));
    }

    /** The tag written in another format (convertTo). */
    public static <T> T toOps(DynamicOps<T> ops, class_2520 tag) {
        if (ops == field_11560) {
            @SuppressWarnings("unchecked") T same = (T) tag;
            return same;
        }
        if (tag instanceof class_2514 n) return ops.createNumeric(n.method_10702());
        if (tag instanceof class_2519 s) return ops.createString(s.method_10714());
        if (tag instanceof class_2487 c) {
            return ops.createMap(c.method_10541().stream().map(k -> Pair.of(ops.createString(k), toOps(ops, c.method_10580(k)))));
        }
        if (tag instanceof class_2499 || tag instanceof class_2495)
            return ops.createList(field_11560.getStream(tag).result().orElseThrow().map(e -> toOps(ops, e)));
        return ops.empty();
    }

    /** A value of another format read as a tag: a map, a list, a number or a string; anything else is the empty tag. */
    public static <T> class_2520 fromOps(DynamicOps<T> ops, T input) {
        if (ops == field_11560) return (class_2520) input;
        var map = ops.getMapValues(input).result();
        if (map.isPresent()) {
            class_2487 out = new class_2487();
            map.get().forEach(p -> ops.getStringValue(p.getFirst()).result()
                    .ifPresent(k -> out.method_10566(k, fromOps(ops, p.getSecond()))));
            return out;
        }
        var list = ops.getStream(input).result();
        if (list.isPresent()) return field_11560.createList(list.get().map(e -> fromOps(ops, e)));
        var number = ops.getNumberValue(input).result();
        if (number.isPresent()) return class_2514.of(number.get());
        return ops.getStringValue(input).result().<class_2520>map(class_2519::method_23256).orElse(END);
    }

    @Override public String toString() { return "NBT"; }
}
