// Stand-in for Minecraft's Slot (net.minecraft.screen.slot.Slot), for the build and the start example: one inventory slot in a screen.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871; // inventory
    private final int index;
    public final int field_7873; // x
    public final int field_7872; // y
    public int id;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public int getIndex() { return index; }
    public class_1799 method_7677() { return field_7871.method_5438(index); }
    public boolean method_7681() { return !method_7677().method_7960(); }
    public void method_48931(class_1799 stack) { field_7871.method_5447(index, stack); method_7668(); }
    public void method_7668() { field_7871.method_5431(); }
    public boolean canInsert(class_1799 stack) { return true; }
    /** Takes up to amount items out of the slot (takeStack). */
    public class_1799 takeStack(int amount) { return field_7871.method_5434(index, amount); }
    /** Puts as much of the stack as the slot takes into it, when empty or holding the same item; returns the rest (insertStack). */
    public class_1799 insertStack(class_1799 stack) {
        if (stack.method_7960() || !canInsert(stack)) return stack;
        class_1799 in = method_7677();
        int n = Math.min(stack.method_7947(), getMaxItemCount(stack) - in.method_7947());
        if (in.method_7960()) method_48931(class_1262.split(stack, n));
        else if (class_1262.canCombine(in, stack) && n > 0) {
            stack.method_7934(n);
            in.increment(n);
            method_48931(in);
        }
        return stack;
    }
    public int getMaxItemCount(class_1799 stack) { return Math.min(field_7871.getMaxCountPerStack(), stack.getMaxCount()); }
}
