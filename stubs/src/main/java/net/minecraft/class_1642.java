// Stand-in for Minecraft's ZombieEntity (net.minecraft.entity.mob.ZombieEntity), for the start example: the plain melee zombie, 20 health, that targets the nearest player, walks to it and strikes through tryAttack; draws nothing.
package net.minecraft;

public class class_1642 extends class_1588 {
    public class_1642(class_1299<? extends class_1642> type, class_1937 world) { super(type, world); }

    /** The zombie's attributes (createZombieAttributes). */
    public static class_5132.class_5133 method_26940() {
        return class_1588.method_26918().method_26868(class_5134.field_23717, 35.0).method_26868(class_5134.field_23719, 0.23F)
                .method_26868(class_5134.field_23721, 3.0).method_26868(class_5134.field_23724, 2.0);
    }

    @Override protected void method_5959() {
        field_6201.method_6277(2, new class_1366(this, 1.0, false));
        field_6185.method_6277(2, new class_1400<>(this, class_1657.class, true));
    }
}
