// Stand-in for Minecraft's Block (net.minecraft.block.Block), for the build and the start example: builds its states, keeps a default state and the raw state ids; draws nothing.
package net.minecraft;

import java.util.*;

public class class_2248 extends class_4970 implements class_1935 {
    private static final List<class_2680> STATE_IDS = new ArrayList<>();
    private static final Map<class_2680, Integer> RAW_IDS = new IdentityHashMap<>();
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));
    private static final class_265 EMPTY = new class_265(List.of());

    protected final class_2689<class_2248, class_2680> stateManager;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        stateManager = builder.build(class_2680::new);
        // Ids go to every constructed block, registered or not, in construction order; Minecraft
        // numbers only registered blocks' states, in registry order, so the numbers differ.
        synchronized (STATE_IDS) {
            for (class_2680 state : stateManager.getStates()) {
                RAW_IDS.put(state, STATE_IDS.size());
                STATE_IDS.add(state);
            }
        }
        defaultState = stateManager.method_11664();
    }

    public static class_265 fullCube() { return FULL_CUBE; }

    public static class_265 emptyShape() { return EMPTY; }

    /** True when the shape covers the whole unit face on that side. */
    public static boolean method_9501(class_265 shape, class_2350 side) {
        int dx = side.method_10148(), dy = side.method_10164(), dz = side.method_10165();
        // Boxes are tested one at a time, so a face covered only by several boxes together gives
        // false here, where Minecraft's check on the whole shape gives true.
        for (class_238 b : shape.method_1090()) {
            boolean touches = dx > 0 ? b.field_1320 >= 1 : dx < 0 ? b.field_1323 <= 0
                    : dy > 0 ? b.field_1325 >= 1 : dy < 0 ? b.field_1322 <= 0
                    : dz > 0 ? b.field_1324 >= 1 : b.field_1321 <= 0;
            boolean spansX = dx != 0 || b.field_1323 <= 0 && b.field_1320 >= 1;
            boolean spansY = dy != 0 || b.field_1322 <= 0 && b.field_1325 >= 1;
            boolean spansZ = dz != 0 || b.field_1321 <= 0 && b.field_1324 >= 1;
            if (touches && spansX && spansY && spansZ) return true;
        }
        return false;
    }

    public static int method_9507(class_2680 state) {
        if (state == null) return 0;
        Integer id = RAW_IDS.get(state);
        // An unknown state gives -1 here, where Minecraft gives 0.
        return id == null ? -1 : id;
    }

    public static class_2680 method_9531(int rawId) {
        synchronized (STATE_IDS) {
            return rawId >= 0 && rawId < STATE_IDS.size() ? STATE_IDS.get(rawId) : class_2246.field_10124.method_9564();
        }
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { }

    /** A box in sixteenths of a block. */
    public static class_265 method_9541(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new class_265(List.of(new class_238(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0)));
    }

    public class_2680 method_9564() { return defaultState; }

    protected final void method_9590(class_2680 state) { this.defaultState = state; }

    public class_2689<class_2248, class_2680> method_9595() { return stateManager; }

    /** The stand-in has no loot tables, so breaking a block drops nothing. */
    public static void method_9610(class_2680 state, class_1936 world, class_2338 pos, class_2586 blockEntity) { }

    /** The block item placing this block, or air when it has none. */
    @Override
    public class_1792 method_8389() { return class_1792.BLOCK_ITEMS.getOrDefault(this, class_1802.field_8162); }

    public String getTranslationKey() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return id == null ? "block.unregistered" : "block." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    public class_2561 getName() { return class_2561.method_43471(getTranslationKey()); }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
