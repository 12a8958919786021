// Stand-in for Minecraft's LootContextParameter (net.minecraft.loot.context.LootContextParameter), for the build and the start example: a named value a loot context may carry.
package net.minecraft;

public class class_169<T> {
    private final class_2960 id;

    public class_169(class_2960 id) { this.id = id; }

    public class_2960 getId() { return id; }

    @Override
    public String toString() { return "<parameter " + id + ">"; }
}
