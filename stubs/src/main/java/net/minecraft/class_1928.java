// Stand-in for Minecraft's GameRules (net.minecraft.world.GameRules), for the build and the start example: the rule values of one server.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.minecraft.server.MinecraftServer;

public class class_1928 {
    private static final Map<class_4313<?>, Supplier<? extends class_4315<?>>> VANILLA = new LinkedHashMap<>();

    public static final class_1928.class_4313<class_1928.class_4310> field_19387 = bool("doFireTick", class_5198.field_24098, true);
    public static final class_1928.class_4313<class_1928.class_4310> field_19388 = bool("mobGriefing", class_5198.field_24095, true);
    public static final class_1928.class_4313<class_1928.class_4310> field_19389 = bool("keepInventory", class_5198.field_24094, false);
    public static final class_1928.class_4313<class_1928.class_4310> field_19390 = bool("doMobSpawning", class_5198.field_24096, true);

    private static class_4313<class_4310> bool(String name, class_5198 category, boolean value) {
        class_4313<class_4310> key = new class_4313<>(name, category);
        VANILLA.put(key, () -> new class_4310(value));
        return key;
    }

    private final Map<class_4313<?>, class_4315<?>> rules = new LinkedHashMap<>();

    /** Every rule's key: the vanilla rules, then those registered through Fabric (for the gamerule command). */
    public static java.util.List<class_4313<?>> keys() {
        java.util.List<class_4313<?>> keys = new java.util.ArrayList<>(VANILLA.keySet());
        keys.addAll(GameRuleRegistry.rules().keySet());
        return keys;
    }

    public class_1928() { }

    /** The rule's value here, made from its default (vanilla, or registered through Fabric) on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends class_1928.class_4315<T>> T method_20746(class_1928.class_4313<T> key) {
        return (T) rules.computeIfAbsent(key, k -> {
            Supplier<?> maker = VANILLA.containsKey(k) ? VANILLA.get(k) : GameRuleRegistry.rules().get(k);
            if (maker == null) throw new IllegalArgumentException("Unknown game rule: " + k);
            return (class_4315<?>) maker.get();
        });
    }

    /** Every rule's value as text, by name, as level.dat keeps them (toNbt). */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (class_4313<?> key : keys()) nbt.method_10582(key.method_20771(), method_20746(key(key)).serialize());
        return nbt;
    }

    /** Takes the values that level.dat saved, by name; a rule it does not name keeps its default. */
    public void load(class_2487 nbt) {
        for (class_4313<?> key : keys()) if (nbt.method_10545(key.method_20771())) method_20746(key(key)).deserialize(nbt.method_10558(key.method_20771()));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static class_4313 key(class_4313<?> key) { return key; }

    public boolean method_8355(class_1928.class_4313<class_1928.class_4310> key) { return method_20746(key).method_20753(); }
    public int method_8356(class_1928.class_4313<class_1928.class_4312> key) { return method_20746(key).method_20763(); }

    public static class class_4310 extends class_1928.class_4315<class_1928.class_4310> {
        private boolean value;

        public class_4310(boolean initialValue) { value = initialValue; }

        public boolean method_20753() { return value; }
        public void method_20758(boolean value, MinecraftServer server) { this.value = value; }
        @Override protected void deserialize(String value) { this.value = Boolean.parseBoolean(value); }
        @Override public String toString() { return Boolean.toString(value); }
    }

    public static class class_4312 extends class_1928.class_4315<class_1928.class_4312> {
        protected int value;

        public class_4312(int initialValue) { value = initialValue; }

        public int method_20763() { return value; }
        public void method_35236(int value, MinecraftServer server) { this.value = value; }
        /** The gamerule command's argument for the value: any integer. */
        public IntegerArgumentType argumentType() { return IntegerArgumentType.integer(); }
        @Override protected void deserialize(String value) {
            try { this.value = Integer.parseInt(value); } catch (NumberFormatException e) { }
        }
        @Override public String toString() { return Integer.toString(value); }
    }

    /** A rule's name and category; keys are equal by name. */
    public static final class class_4313<T extends class_1928.class_4315<T>> {
        private final String name;
        private final class_1928.class_5198 category;

        public class_4313(String name, class_1928.class_5198 category) { this.name = name; this.category = category; }

        public String method_20771() { return name; }
        public class_1928.class_5198 method_27334() { return category; }
        @Override public boolean equals(Object o) { return o instanceof class_4313<?> k && k.name.equals(name); }
        @Override public int hashCode() { return name.hashCode(); }
        @Override public String toString() { return name; }
    }

    public static abstract class class_4315<T extends class_1928.class_4315<T>> {
        protected class_4315() { }
        /** The value as level.dat keeps it. */
        public String serialize() { return toString(); }
        protected abstract void deserialize(String value);
    }

    public enum class_5198 {
        // player, mobs, spawning, drops, updates, chat, misc
        field_24094, field_24095, field_24096, field_24097, field_24098, field_24099, field_24100;
    }
}
