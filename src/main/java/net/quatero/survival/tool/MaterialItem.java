package net.quatero.survival.tool;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/** A crafting material with a one-line tooltip from its lang key. */
public class MaterialItem extends class_1792 {

    private final String key;

    public MaterialItem(String id, class_1792.class_1793 settings) {
        super(settings);
        // The key is built once per item. For example, id "x" becomes "item.quatero.x.tooltip".
        this.key = "item.quatero." + id + ".tooltip";
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 ctx) {
        // Every stack shows the same line, whatever its data.
        tooltip.add(class_2561.method_43471(key).method_27692(class_124.field_1080));
    }
}
