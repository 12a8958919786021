// Stand-in for Minecraft's ProjectileUtil (net.minecraft.entity.projectile.ProjectileUtil), for the build and the start example: the first entity a segment passes through.
package net.minecraft;

import java.util.function.Predicate;

public class class_1675 {
    /** The entity in box (other than entity) whose box the segment min-max enters nearest min, within maxDistance squared; one that contains min wins outright. */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box, Predicate<class_1297> predicate, double maxDistance) {
        double best = maxDistance;
        class_1297 hitEntity = null;
        class_243 hitPos = null;
        for (class_1297 e : entity.method_37908().method_8333(entity, box, predicate)) {
            class_238 eb = e.method_5829();
            var at = eb.method_992(min, max);
            if (eb.method_1006(min)) {
                if (best >= 0) { hitEntity = e; hitPos = at.orElse(min); best = 0; }
            } else if (at.isPresent()) {
                double d = min.method_1025(at.get());
                if (d < best) { hitEntity = e; hitPos = at.get(); best = d; }
            }
        }
        return hitEntity == null ? null : new class_3966(hitEntity, hitPos);
    }

    /** The entity whose box, grown by 0.3, the segment min-max enters first. */
    public static class_3966 method_18077(class_1937 world, class_1297 entity, class_243 min, class_243 max, class_238 box, Predicate<class_1297> predicate) {
        double best = Double.MAX_VALUE;
        class_1297 hitEntity = null;
        for (class_1297 e : world.method_8333(entity, box, predicate)) {
            var at = e.method_5829().method_1014(0.3).method_992(min, max);
            if (at.isPresent()) {
                double d = min.method_1025(at.get());
                if (d < best) { hitEntity = e; best = d; }
            }
        }
        return hitEntity == null ? null : new class_3966(hitEntity);
    }
}
