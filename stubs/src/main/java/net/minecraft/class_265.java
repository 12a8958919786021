// Stand-in for Minecraft's VoxelShape (net.minecraft.util.shape.VoxelShape), for the build and the start example; a block's shape as a list of boxes in block-local space.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }
    public class_265(class_238... boxes) { this(List.of(boxes)); }

    public List<class_238> method_1090() { return boxes; }
    public boolean method_1110() { return boxes.isEmpty(); }

    public class_238 method_1107() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        class_238 all = boxes.get(0);
        for (class_238 b : boxes) all = all.method_991(b);
        return all;
    }

    /** The highest coordinate along the axis; negative infinity for an empty shape. */
    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 b : boxes) max = Math.max(max, axis == class_2350.class_2351.field_11048 ? b.field_1320 : axis == class_2350.class_2351.field_11052 ? b.field_1325 : b.field_1324);
        return max;
    }

    public class_265 method_1096(double x, double y, double z) {
        List<class_238> out = new ArrayList<>();
        for (class_238 b : boxes) out.add(b.method_989(x, y, z));
        return new class_265(out);
    }

    /** The first hit of the segment from start to end on this shape placed at pos, or null. */
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
        if (boxes.isEmpty()) return null;
        class_243 dir = end.method_1020(start);
        if (dir.method_1027() < 1.0E-7) return null;
        class_3965 best = null;
        double bestDist = Double.MAX_VALUE;
        for (class_238 local : boxes) {
            class_238 b = local.method_996(pos);
            if (b.method_1006(start)) {
                class_2350 back = class_2350.method_10142(-dir.field_1352, -dir.field_1351, -dir.field_1350);
                return new class_3965(start, back, pos, true);
            }
            Optional<class_243> hit = b.method_992(start, end);
            if (hit.isEmpty()) continue;
            double d = hit.get().method_1025(start);
            if (d < bestDist) { bestDist = d; best = new class_3965(hit.get(), side(b, hit.get()), pos, false); }
        }
        return best;
    }

    /** The face of b that the point p lies on (the nearest one). */
    private static class_2350 side(class_238 b, class_243 p) {
        double[] gaps = {p.field_1351 - b.field_1322, b.field_1325 - p.field_1351, p.field_1350 - b.field_1321,
                b.field_1324 - p.field_1350, p.field_1352 - b.field_1323, b.field_1320 - p.field_1352};
        int best = 0;
        for (int i = 1; i < 6; i++) if (Math.abs(gaps[i]) < Math.abs(gaps[best])) best = i;
        return class_2350.values()[best];
    }
}
