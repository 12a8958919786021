// Stand-in for Minecraft's TrackTargetGoal (net.minecraft.entity.ai.goal.TrackTargetGoal), for the build and the start example: keeps a mob's target while it stays valid and in range.
package net.minecraft;

/**
 * Unlike the game's goal, this stub drops the target on the first tick it is unseen rather than
 * after a grace period. It ignores checkNavigable, and canTrack tests only the predicate.
 */
public abstract class class_1405 extends class_1352 {
    public final class_1308 field_6660; // mob
    public class_1309 field_6664; // target
    protected final boolean checkVisibility;

    public class_1405(class_1308 mob, boolean checkVisibility) { this(mob, checkVisibility, false); }

    public class_1405(class_1308 mob, boolean checkVisibility, boolean checkNavigable) {
        this.field_6660 = mob;
        this.checkVisibility = checkVisibility;
    }

    protected double getFollowRange() {
        class_1324 inst = field_6660.method_5996(class_5134.field_23717);
        return inst == null ? 16.0 : inst.method_6194();
    }

    @Override public boolean method_6266() {
        class_1309 t = field_6660.method_5968() != null ? field_6660.method_5968() : field_6664;
        if (t == null || !field_6660.method_18395(t) || field_6660.method_5722(t)) return false;
        double range = getFollowRange();
        if (field_6660.method_5858(t) > range * range) return false;
        if (checkVisibility && !field_6660.method_5985().method_6369(t)) return false;
        field_6660.method_5980(t);
        return true;
    }
    @Override public void method_6269() { }
    @Override public void method_6270() {
        field_6660.method_5980(null);
        field_6664 = null;
    }

    protected boolean canTrack(class_1309 target, class_4051 predicate) {
        return target != null && predicate.method_18419(field_6660, target);
    }
}
