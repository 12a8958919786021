// Stand-in for Minecraft's Enchantment (net.minecraft.enchantment.Enchantment), for the build and the start example: an enchantment by id, read from a stack's "Enchantments" list.
package net.minecraft;

public class class_1887 {
    private final class_2960 id;
    private final int maxLevel;

    public class_1887(class_2960 id, int maxLevel) {
        this.id = id;
        this.maxLevel = maxLevel;
    }

    public class_2960 getId() { return id; }

    public int getMaxLevel() { return maxLevel; }

    /** Damage points this enchantment at a level takes off a hit (none unless it protects). */
    public int getProtectionAmount(int level, class_1282 source) { return 0; }

    @Override
    public String toString() { return id.toString(); }
}
