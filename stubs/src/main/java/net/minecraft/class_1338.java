// Stand-in for Minecraft's FleeEntityGoal (net.minecraft.entity.ai.goal.FleeEntityGoal), for the build and the start example: asks the navigation for a spot away from a near entity of a class.
package net.minecraft;

import java.util.EnumSet;
import java.util.function.Predicate;

public class class_1338<T extends class_1309> extends class_1352 {
    protected final class_1314 mob;
    protected final Class<T> classToFleeFrom;
    protected final float fleeDistance;
    protected final double slowSpeed, fastSpeed;
    protected final Predicate<class_1309> extraInclusionSelector;
    protected T targetEntity;

    public class_1338(class_1314 mob, Class<T> fleeFromType, float distance, double slowSpeed, double fastSpeed) {
        this(mob, fleeFromType, distance, slowSpeed, fastSpeed, e -> true);
    }

    public class_1338(class_1314 mob, Class<T> fleeFromType, float distance, double slowSpeed, double fastSpeed, Predicate<class_1309> inclusionSelector) {
        this.mob = mob;
        this.classToFleeFrom = fleeFromType;
        this.fleeDistance = distance;
        this.slowSpeed = slowSpeed;
        this.fastSpeed = fastSpeed;
        this.extraInclusionSelector = inclusionSelector;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override public boolean method_6264() {
        targetEntity = mob.method_37908().method_18468(
                mob.method_37908().method_8390(classToFleeFrom, mob.method_5829().method_1009(fleeDistance, 3.0, fleeDistance), e -> true),
                class_4051.createNonAttackable().method_18418(fleeDistance).setPredicate(extraInclusionSelector),
                mob, mob.method_23317(), mob.method_23318(), mob.method_23321());
        if (targetEntity == null) return false;
        class_243 away = mob.method_19538().method_1020(targetEntity.method_19538());
        away = away.method_1027() < 1.0E-7 ? new class_243(1, 0, 0) : away.method_1029();
        // Sets off here at slowSpeed toward the point 16 blocks straight away; the game picks a
        // random reachable spot, sets off on start and runs at fastSpeed within 7 blocks, which
        // never happens here.
        class_243 to = mob.method_19538().method_1019(away.method_1021(16.0));
        return mob.method_5942().method_6337(to.field_1352, to.field_1351, to.field_1350, slowSpeed);
    }

    @Override public boolean method_6266() { return !mob.method_5942().method_6357(); }
    @Override public void method_6270() { targetEntity = null; }
}
