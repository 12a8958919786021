// Stand-in for Fabric API's GameRuleFactory (net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory): the rule type, here a maker of the rule's default value.
package net.fabricmc.fabric.api.gamerule.v1;

import net.fabricmc.fabric.impl.gamerule.rule.BoundedIntRule;
import net.minecraft.class_1928;

import java.util.function.Supplier;

public final class GameRuleFactory {
    private GameRuleFactory() {
    }

    public static Supplier<class_1928.class_4310> createBooleanRule(boolean defaultValue) {
        return () -> new class_1928.class_4310(defaultValue);
    }

    /** An int rule that keeps its bounds (Fabric's BoundedIntRule). */
    public static Supplier<class_1928.class_4312> createIntRule(int defaultValue, int minimumValue, int maximumValue) {
        return () -> new BoundedIntRule(defaultValue, minimumValue, maximumValue);
    }
}
