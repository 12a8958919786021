// Stand-in for Minecraft's ActiveTargetGoal (net.minecraft.entity.ai.goal.ActiveTargetGoal), for the build and the start example: targets the nearest fitting entity of a class.
package net.minecraft;

import java.util.EnumSet;
import java.util.function.Predicate;

/**
 * Unlike the game's goal, which takes a closest-player lookup when the target class is a player
 * class, this stub always searches entities by class. It also writes the found entity straight
 * into the target field.
 */
public class class_1400<T extends class_1309> extends class_1405 {
    protected final Class<T> targetClass;
    protected final int reciprocalChance;
    protected final class_4051 targetPredicate;

    public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility) { this(mob, targetClass, 10, checkVisibility, false, null); }

    public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility, Predicate<class_1309> targetPredicate) {
        this(mob, targetClass, 10, checkVisibility, false, targetPredicate);
    }

    public class_1400(class_1308 mob, Class<T> targetClass, int reciprocalChance, boolean checkVisibility, boolean checkCanNavigate, Predicate<class_1309> targetPredicate) {
        super(mob, checkVisibility, checkCanNavigate);
        this.targetClass = targetClass;
        this.reciprocalChance = reciprocalChance;
        this.targetPredicate = class_4051.method_36625().method_18418(getFollowRange()).setPredicate(targetPredicate);
        if (!checkVisibility) this.targetPredicate.ignoreVisibility();
        method_6265(EnumSet.of(class_1352.class_4134.field_18408));
    }

    @Override public boolean method_6264() {
        if (reciprocalChance > 0 && field_6660.method_6051().method_43048(reciprocalChance) != 0) return false;
        double range = getFollowRange();
        field_6664 = field_6660.method_37908().method_18468(
                field_6660.method_37908().method_8390(targetClass, field_6660.method_5829().method_1009(range, 4.0, range), e -> true),
                targetPredicate, field_6660, field_6660.method_23317(), field_6660.method_23320(), field_6660.method_23321());
        return field_6664 != null;
    }

    @Override public void method_6269() { field_6660.method_5980(field_6664); }
}
