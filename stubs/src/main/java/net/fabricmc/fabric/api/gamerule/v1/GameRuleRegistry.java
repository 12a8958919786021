// Stand-in for Fabric API's GameRuleRegistry (net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry): mod game rules by key, with the maker of each default value.
package net.fabricmc.fabric.api.gamerule.v1;

import net.minecraft.class_1928;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class GameRuleRegistry {
    private static final Map<class_1928.class_4313<?>, Supplier<?>> RULES = Collections.synchronizedMap(new LinkedHashMap<>());

    private GameRuleRegistry() {
    }

    public static <T extends class_1928.class_4315<T>> class_1928.class_4313<T> register(String name, class_1928.class_5198 category, Supplier<T> type) {
        class_1928.class_4313<T> key = new class_1928.class_4313<>(name, category);
        RULES.put(key, type);
        return key;
    }

    /** For the GameRules stand-in: every mod rule, in registration order, with the maker of its default value. */
    public static Map<class_1928.class_4313<?>, Supplier<?>> rules() {
        return Collections.unmodifiableMap(RULES);
    }
}
