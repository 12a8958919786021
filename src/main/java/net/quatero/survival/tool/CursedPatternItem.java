/*
 * A smithing template item built from translation keys, where only the ingredients key depends on
 * tier. It passes two lists of empty-slot icons: sword, axe, hoe and ingot, then redstone dust,
 * quartz and amethyst shard.
 */
package net.quatero.survival.tool;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_8052;

/**
 * The cursed pattern for one tier, a smithing template. Each tier has its own
 * ingredients text.
 */
public final class CursedPatternItem extends class_8052 {
    /**
     * The constructor uses tier only to build the ingredients key, so tier 2 reads
     * item.quatero.cursed_pattern_2.ingredients; the field stays public for other code to read.
     */
    public final int tier;

    public CursedPatternItem(int tier) {
        super(
            class_2561.method_43471("item.quatero.cursed_pattern.applies_to").method_27692(class_124.field_1078),
            class_2561.method_43471("item.quatero.cursed_pattern_" + tier + ".ingredients").method_27692(class_124.field_1078),
            class_2561.method_43471("item.quatero.cursed_pattern.title").method_27692(class_124.field_1080),
            class_2561.method_43471("item.quatero.cursed_pattern.base_slot"),
            class_2561.method_43471("item.quatero.cursed_pattern.additions_slot"),
            List.of(
                new class_2960("item/empty_slot_sword"),
                new class_2960("item/empty_slot_axe"),
                new class_2960("item/empty_slot_hoe"),
                new class_2960("item/empty_slot_ingot")),
            List.of(new class_2960("item/empty_slot_redstone_dust"), new class_2960("item/empty_slot_quartz"), new class_2960("item/empty_slot_amethyst_shard"))
        );
        this.tier = tier;
    }
}
