// Stand-in for Minecraft's Ingredient (net.minecraft.recipe.Ingredient), for the build and the start example: the items that match a recipe slot.
package net.minecraft;

import java.util.*;

public class class_1856 {
    private final List<class_1792> items;

    private class_1856(List<class_1792> items) { this.items = items; }

    public static class_1856 method_8091(class_1935... items) {
        List<class_1792> list = new ArrayList<>();
        for (class_1935 item : items) list.add(item.method_8389());
        return new class_1856(List.copyOf(list));
    }

    public boolean test(class_1799 stack) {
        return stack != null && !stack.method_7960() && items.contains(stack.method_7909());
    }
}
