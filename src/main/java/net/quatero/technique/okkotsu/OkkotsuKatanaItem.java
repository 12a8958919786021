/*
 * Defines the katana as a sword subclass whose overrides leave the stack untouched on use, block
 * enchanting and add a tooltip line.
 */
package net.quatero.technique.okkotsu;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_1834;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/**
 * The Okkotsu katana item: a sword that takes no durability damage and cannot be enchanted.
 */
public final class OkkotsuKatanaItem extends class_1829 {

    public OkkotsuKatanaItem(class_1792.class_1793 settings) {
        // The superclass receives the class_1834.field_8923 material, 3 as the damage value and
        // -2.4 as the speed value.
        super(class_1834.field_8923, 3, -2.4f, settings);
    }

    @Override
    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        // Returns true without touching the stack, so hits cost no durability.
        return true;
    }

    @Override
    public boolean method_7879(class_1799 stack, class_1937 world, class_2680 state,
                               class_2338 pos, class_1309 miner) {
        return true;
    }

    @Override
    public boolean method_7846() {
        // Returning false keeps the item from being enchanted.
        return false;
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tip,
                            class_1836 type) {
        // Adds one translated line, styled with class_124.field_1080.
        tip.add(class_2561.method_43471("item.quatero.okkotsu_katana.tooltip").method_27692(class_124.field_1080));
    }
}
