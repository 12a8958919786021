// Stand-in for Minecraft's ToolMaterials (net.minecraft.item.ToolMaterials), for the build and the start example: the vanilla tiers the files name (iron, and diamond for the diamond sword).
package net.minecraft;

public enum class_1834 implements class_1832 {
    field_8923(2, 250, 6.0F, 2.0F, 14),
    field_8930(3, 1561, 8.0F, 3.0F, 10);

    private final int miningLevel;
    private final int durability;
    private final float miningSpeed;
    private final float attackDamage;
    private final int enchantability;

    class_1834(int miningLevel, int durability, float miningSpeed, float attackDamage, int enchantability) {
        this.miningLevel = miningLevel;
        this.durability = durability;
        this.miningSpeed = miningSpeed;
        this.attackDamage = attackDamage;
        this.enchantability = enchantability;
    }

    /** Repaired with nothing: the stand-in has no ingots. */
    @Override public class_1856 method_8023() { return class_1856.method_8091(); }
    @Override public int method_8024() { return miningLevel; }
    @Override public int method_8025() { return durability; }
    @Override public int method_8026() { return enchantability; }
    @Override public float method_8027() { return miningSpeed; }
    @Override public float method_8028() { return attackDamage; }
}
