// Stand-in for Minecraft's SimpleInventory (net.minecraft.inventory.SimpleInventory), for the build and the start example: a fixed number of slots in a list.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final int size;
    public final class_2371<class_1799> stacks;

    public class_1277(int size) {
        this.size = size;
        this.stacks = class_2371.method_10213(size, class_1799.field_8037);
    }

    @Override public int method_5439() { return size; }
    @Override public boolean method_5442() { for (class_1799 s : stacks) if (!s.method_7960()) return false; return true; }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < size ? stacks.get(slot) : class_1799.field_8037; }
    @Override public class_1799 method_5434(int slot, int amount) {
        class_1799 out = class_1262.method_5430(stacks, slot, amount);
        if (!out.method_7960()) method_5431();
        return out;
    }
    @Override public class_1799 method_5441(int slot) { return class_1262.method_5428(stacks, slot); }
    /**
     * Stores the stack as given; Minecraft's SimpleInventory also cuts a stack larger than
     * getMaxCountPerStack down to that count.
     */
    @Override public void method_5447(int slot, class_1799 stack) { stacks.set(slot, stack); method_5431(); }
    /**
     * Does nothing here; in Minecraft it tells each registered listener that the inventory
     * changed.
     */
    @Override public void method_5431() { }
    @Override public boolean method_5443(class_1657 player) { return true; }
    @Override public void method_5448() { stacks.clear(); method_5431(); }
}
