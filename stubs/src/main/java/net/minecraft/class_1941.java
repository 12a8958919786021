// Stand-in for Minecraft's CollisionView (net.minecraft.world.CollisionView), for the build and the start example: block collision shapes in a box, and whether a box is free of them.
package net.minecraft;

import java.util.*;

public interface class_1941 extends class_1922 {
    class_2784 method_8621();

    List<class_265> method_20743(class_1297 entity, class_238 box);

    /** The collision shapes, placed in the world, of the blocks whose shapes meet the box. */
    default Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.floor(box.field_1320);
        int y0 = Math.max((int) Math.floor(box.field_1322) - 1, method_31607()), y1 = Math.min((int) Math.floor(box.field_1325), method_31600() - 1);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.floor(box.field_1324);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = method_8320(pos);
                    if (state.method_26215()) continue;
                    class_265 shape = state.method_26220(this, pos).method_1096(x, y, z);
                    for (class_238 b : shape.method_1090()) {
                        if (b.method_994(box)) {
                            shapes.add(shape);
                            break;
                        }
                    }
                }
        return shapes;
    }

    default boolean method_8587(class_1297 entity, class_238 box) {
        if (method_20812(entity, box).iterator().hasNext()) return false;
        return method_20743(entity, box).isEmpty();
    }

    default boolean method_17892(class_1297 entity) { return method_8587(entity, entity.method_5829()); }

    default boolean method_18026(class_238 box) { return method_8587(null, box); }
}
