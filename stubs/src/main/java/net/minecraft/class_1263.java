// Stand-in for Minecraft's Inventory (net.minecraft.inventory.Inventory), for the build and the start example: numbered item stack slots.
package net.minecraft;

public interface class_1263 extends class_3829 {
    int method_5439();
    boolean method_5442();
    class_1799 method_5438(int slot);
    class_1799 method_5434(int slot, int amount);
    class_1799 method_5441(int slot);
    void method_5447(int slot, class_1799 stack);
    void method_5431();
    boolean method_5443(class_1657 player);

    default int getMaxCountPerStack() { return 64; }
    default void method_5435(class_1657 player) { }
    default void method_5432(class_1657 player) { }

    default int method_18861(class_1792 item) {
        int n = 0;
        for (int i = 0; i < method_5439(); i++) {
            class_1799 s = method_5438(i);
            if (s.method_7909() == item) n += s.method_7947();
        }
        return n;
    }
}
