// Stand-in for Minecraft's WanderAroundFarGoal (net.minecraft.entity.ai.goal.WanderAroundFarGoal), for the build and the start example: now and then asks the navigation for a random spot nearby.
package net.minecraft;

import java.util.EnumSet;

/**
 * Picks a uniform offset of up to 10 blocks across and 7 up or down and starts the path inside
 * canStart, unlike the game's goal, which finds its spot through its targeting helpers;
 * probability is never read.
 */
public class class_1394 extends class_1352 {
    protected final class_1314 mob;
    protected final double speed;
    protected final float probability;

    public class_1394(class_1314 mob, double speed) { this(mob, speed, 0.001f); }

    public class_1394(class_1314 mob, double speed, float probability) {
        this.mob = mob;
        this.speed = speed;
        this.probability = probability;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override public boolean method_6264() {
        if (mob.method_5782() || mob.method_6051().method_43048(120) != 0) return false;
        class_5819 r = mob.method_6051();
        return mob.method_5942().method_6337(mob.method_23317() + r.method_43048(21) - 10, mob.method_23318() + r.method_43048(15) - 7,
                mob.method_23321() + r.method_43048(21) - 10, speed);
    }
    @Override public boolean method_6266() { return !mob.method_5942().method_6357() && !mob.method_5782(); }
    @Override public void method_6270() { mob.method_5942().method_6340(); }
}
