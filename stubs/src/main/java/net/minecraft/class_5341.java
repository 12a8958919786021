// Stand-in for Minecraft's LootCondition (net.minecraft.loot.condition.LootCondition), for the build and the start example: a test on a loot context, with its registered type.
package net.minecraft;

import java.util.function.Predicate;

public interface class_5341 extends Predicate<class_47> {
    class_5342 method_29325();
}
