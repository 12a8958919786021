// Stand-in for Minecraft's Inventories (net.minecraft.inventory.Inventories), for the build and the start example: taking stacks out of slot lists.
package net.minecraft;

import java.util.List;

public class class_1262 {
    /** Splits amount items off the stack in slot; empty when the slot is out of range or empty. */
    public static class_1799 method_5430(List<class_1799> stacks, int slot, int amount) {
        if (slot < 0 || slot >= stacks.size() || stacks.get(slot).method_7960() || amount <= 0) return class_1799.field_8037;
        return split(stacks.get(slot), amount);
    }

    /** Takes the whole stack out of slot. */
    public static class_1799 method_5428(List<class_1799> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, class_1799.field_8037) : class_1799.field_8037;
    }

    /** Up to amount items of stack as a new stack; stack keeps the rest. */
    static class_1799 split(class_1799 stack, int amount) {
        int n = Math.min(amount, stack.method_7947());
        class_1799 out = stack.method_7972();
        out.setCount(n);
        stack.method_7934(n);
        return out;
    }

    static boolean canCombine(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && java.util.Objects.equals(a.method_7969(), b.method_7969());
    }
}
