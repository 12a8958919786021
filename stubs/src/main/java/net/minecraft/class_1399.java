// Stand-in for Minecraft's RevengeGoal (net.minecraft.entity.ai.goal.RevengeGoal), for the build and the start example: targets whoever last hurt the mob.
package net.minecraft;

import java.util.EnumSet;

/**
 * Unlike the game's revenge goal, this stub has no call for help to nearby mobs and skips the
 * universal-anger gamerule check.
 */
public class class_1399 extends class_1405 {
    private final Class<?>[] noRevengeTypes;
    private int lastAttackedTime;

    public class_1399(class_1314 mob, Class<?>... noRevengeTypes) {
        super(mob, true);
        this.noRevengeTypes = noRevengeTypes;
        method_6265(EnumSet.of(class_1352.class_4134.field_18408));
    }

    @Override public boolean method_6264() {
        class_1309 attacker = field_6660.method_6065();
        if (field_6660.method_6117() == lastAttackedTime || attacker == null) return false;
        for (Class<?> c : noRevengeTypes) if (c.isInstance(attacker)) return false;
        return canTrack(attacker, class_4051.method_36625().ignoreVisibility());
    }

    @Override public void method_6269() {
        field_6664 = field_6660.method_6065();
        field_6660.method_5980(field_6664);
        lastAttackedTime = field_6660.method_6117();
    }
}
