// Stand-in for Minecraft's Identifier (net.minecraft.util.Identifier), for the build and the start example: a namespaced id such as "minecraft:stone".
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class class_2960 implements Comparable<class_2960> {
    /** An identifier as its "namespace:path" string. */
    public static final Codec<class_2960> field_25139 = new Codec<>() {
        @Override public <T> DataResult<T> encode(class_2960 input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.toString()));
        }
        @Override public <T> DataResult<Pair<class_2960, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                class_2960 id = method_12829(s);
                return id == null ? DataResult.error(() -> "Not a valid resource location: " + s) : DataResult.success(Pair.of(id, input));
            });
        }
    };

    private final String namespace;
    private final String path;

    /** "namespace:path", or "path" in the minecraft namespace. */
    public class_2960(String id) { this(split(id)); }

    public class_2960(String namespace, String path) {
        // Bad characters raise IllegalArgumentException in this stub, whereas Minecraft throws its
        // own InvalidIdentifierException, so code catching that type will not see these failures.
        if (!valid(namespace, "_-.")) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!valid(path, "_-./")) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    private class_2960(String[] parts) { this(parts[0], parts[1]); }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new String[] {"minecraft", id} : new String[] {colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1)};
    }

    private static boolean valid(String s, String extra) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    /** The identifier, or null when the string is not a valid one. */
    public static class_2960 method_12829(String id) {
        String[] parts = split(id);
        return valid(parts[0], "_-.") && valid(parts[1], "_-./") ? new class_2960(parts) : null;
    }

    public String method_12836() { return namespace; }
    public String method_12832() { return path; }

    @Override public boolean equals(Object o) { return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(class_2960 o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
    @Override public String toString() { return namespace + ":" + path; }
}
