// Stand-in for Minecraft's SwimGoal (net.minecraft.entity.ai.goal.SwimGoal), for the build and the start example: keeps jumping while in water or lava.
package net.minecraft;

import java.util.EnumSet;

public class class_1347 extends class_1352 {
    private final class_1308 mob;

    public class_1347(class_1308 mob) {
        this.mob = mob;
        method_6265(EnumSet.of(class_1352.class_4134.field_18407));
    }

    @Override public boolean method_6264() { return mob.method_5799() || mob.method_5771(); }
    @Override public boolean method_38846() { return true; }
    @Override public void method_6268() { mob.method_6100(mob.method_6051().method_43057() < 0.8f); }
    @Override public void method_6270() { mob.method_6100(false); }
}
