// Stand-in for Minecraft's SwordItem (net.minecraft.item.SwordItem), for the build and the start example: a tool of a material, with attack damage and speed modifiers in the main hand.
package net.minecraft;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

public class class_1829 extends class_1792 {
    private final class_1832 material;
    private final float attackDamage;
    private final float attackSpeed;

    public class_1829(class_1832 toolMaterial, int attackDamage, float attackSpeed, class_1792.class_1793 settings) {
        super(settings.maxDamageIfAbsent(toolMaterial.method_8025()));
        this.material = toolMaterial;
        this.attackDamage = attackDamage + toolMaterial.method_8028();
        this.attackSpeed = attackSpeed;
    }

    public class_1832 getMaterial() { return material; }

    public float method_8020() { return attackDamage; }

    /** A hit wears the sword by one point. */
    @Override
    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        if (stack.isDamageable()) stack.method_7974(stack.method_7919() + 1);
        return true;
    }

    @Override
    public Multimap<class_1320, class_1322> getAttributeModifiers(class_1799 stack, class_1304 slot) {
        if (slot != class_1304.field_6173) return super.getAttributeModifiers(stack, slot);
        return ImmutableMultimap.of(
                class_5134.field_23721, new class_1322(field_8006, "Weapon modifier", attackDamage, class_1322.class_1323.field_6328),
                class_5134.field_23723, new class_1322(field_8001, "Weapon modifier", attackSpeed, class_1322.class_1323.field_6328));
    }
}
