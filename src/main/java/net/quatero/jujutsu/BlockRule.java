package net.quatero.jujutsu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.quatero.combat.Fb1230Break;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * A technique's block-damage level (0-2), capped by the {@link #GLOBAL} game rule.
 */
public final class BlockRule {
    /**
     * The range is 0-2 and the default is 2, so by default each technique's own rule decides.
     */
    public static final class_1928.class_4313<class_1928.class_4312> GLOBAL =
            GameRuleRegistry.register("jjkTechniqueBlockDamage", class_1928.class_5198.field_24100,
                    GameRuleFactory.createIntRule(2, 0, 2));

    private static final Map<String, BlockRule> BY_NAME = new LinkedHashMap<>();

    /** Rule id, also the key for {@link #byName}. */
    public final String name;

    private final IntSupplier get;
    private final IntConsumer set;

    public BlockRule(String name, IntSupplier get,
                     IntConsumer set) {
        this.name = name;
        this.get = get;
        this.set = set;
        // Registers on construction; a repeated name replaces the earlier rule in byName.
        BY_NAME.put(name, this);
    }

    /** This technique's own allowance by itself (0-2); 0 if reading it fails. */
    public int tech() {
        try {
            // Clamped: a stored 5 reads as 2, and -1 reads as 0.
            return class_3532.method_15340(get.getAsInt(), 0, 2);
        } catch (RuntimeException ae) {
            return 0;
        }
    }

    /**
     * The value is clamped before it is stored.
     */
    public void set(int v) { set.accept(class_3532.method_15340(v, 0, 2)); }

    /** The effective level in this world: this technique's own rule, CAPPED by
        GLOBAL (0 forbids; 1 allows soft blocks only; 2 the ceiling above). */
    public int level(@Nullable class_1937 w) {
        if (w == null) return 0;
        int g = global(w);
        // For example, global 2 and tech 1 give 1. With Fb1230Break.on("blockrule"), GLOBAL alone
        // decides.
        return Fb1230Break.on("blockrule") ? g : Math.min(g, tech());
    }

    public static int global(@Nullable class_1937 w) {
        // A null world gives 0.
        return w == null ? 0 : class_3532.method_15340(w.method_8450().method_8356(GLOBAL), 0, 2);
    }

    @Nullable
    public static BlockRule byName(String name) {
        return BY_NAME.get(name);
    }

    public static Map<String, BlockRule> all() {
        return Collections.unmodifiableMap(BY_NAME);
    }

    @Override
    public String toString() {
        return name + "=" + tech();
    }
}
