// Stand-in for Minecraft's EntityView (net.minecraft.world.EntityView), for the build and the start example: entity queries by box and predicate, and the nearest player or entity.
package net.minecraft;

import java.util.*;
import java.util.function.*;

public interface class_1924 {
    List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate);

    <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate);

    List<? extends class_1657> method_18456();

    default <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate) {
        return method_18023(class_5575.method_31795(entityClass), box, predicate);
    }

    default List<class_1297> getOtherEntities(class_1297 except, class_238 box) { return method_8333(except, box, e -> !e.method_7325()); }

    /** Whether a living, non-spectator player is within range (a negative range reaches any distance). */
    default boolean method_18458(double x, double y, double z, double range) {
        for (class_1657 p : method_18456()) {
            if (p.method_7325() || !p.method_5805()) continue;
            if (range < 0 || p.method_5649(x, y, z) < range * range) return true;
        }
        return false;
    }

    default class_1657 getClosestPlayer(double x, double y, double z, double maxDistance, Predicate<class_1297> predicate) {
        class_1657 best = null;
        double bestD = -1;
        for (class_1657 p : method_18456()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.method_5649(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && (bestD == -1 || d < bestD)) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    default class_1657 method_18460(class_1297 entity, double maxDistance) {
        return getClosestPlayer(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, p -> !p.method_7325());
    }

    default <T extends class_1309> T method_18468(List<? extends T> entities, class_4051 targetPredicate, class_1309 entity, double x, double y, double z) {
        T best = null;
        double bestD = -1;
        for (T e : entities) {
            if (!targetPredicate.method_18419(entity, e)) continue;
            double d = e.method_5649(x, y, z);
            if (bestD == -1 || d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    default class_1657 method_18470(UUID uuid) {
        for (class_1657 p : method_18456()) if (uuid.equals(p.method_5667())) return p;
        return null;
    }

    /** Shapes of collidable entities in the box; the stand-in's entities are never solid to each other. */
    default List<class_265> method_20743(class_1297 entity, class_238 box) { return List.of(); }
}
