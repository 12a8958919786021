// Stand-in for Minecraft's TargetPredicate (net.minecraft.entity.ai.TargetPredicate), for the build and the start example: whether one living entity may target another.
package net.minecraft;

import java.util.function.Predicate;

/**
 * Range is the plain squared distance here, whereas Minecraft scales it by the target's visibility
 * (sneaking, invisibility) and never lets it drop below two blocks.
 */
public class class_4051 {
    private final boolean attackable;
    private double baseMaxDistance = -1.0;
    private boolean respectsVisibility = true;
    private Predicate<class_1309> predicate;

    public class_4051(boolean attackable) {
        this.attackable = attackable;
    }

    public static class_4051 method_36625() { return new class_4051(true); }
    public static class_4051 createNonAttackable() { return new class_4051(false); }

    public class_4051 method_18418(double baseMaxDistance) { this.baseMaxDistance = baseMaxDistance; return this; }
    public class_4051 setPredicate(Predicate<class_1309> predicate) { this.predicate = predicate; return this; }
    public class_4051 ignoreVisibility() { this.respectsVisibility = false; return this; }

    public boolean method_18419(class_1309 tester, class_1309 target) {
        if (tester == target || !target.method_5805() || target.method_7325()) return false;
        if (attackable && target instanceof class_1657 p && p.method_7337()) return false;
        if (predicate != null && !predicate.test(target)) return false;
        if (tester == null) return true;
        if (attackable && (!tester.method_18395(target) || tester.method_5722(target))) return false;
        if (baseMaxDistance > 0 && tester.method_5858(target) > baseMaxDistance * baseMaxDistance) return false;
        return !respectsVisibility || !(tester instanceof class_1308 mob) || mob.method_5985().method_6369(target);
    }
}
