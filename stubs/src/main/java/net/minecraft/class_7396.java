// Stand-in for Minecraft's SonicBoomTask (net.minecraft.entity.ai.brain.task.SonicBoomTask), for the build and the start example: only the boom's hit on its target.
package net.minecraft;

public class class_7396 {
    private class_7396() { }

    /** The boom reaching its target: a push away from the warden, mostly sideways. */
    private static void method_43265(class_7260 warden, class_3218 world, class_1309 target) {
        class_243 away = target.method_19538().method_1020(warden.method_19538()).method_1029();
        target.method_5762(away.field_1352 * 2.5, away.field_1351 * 0.5, away.field_1350 * 2.5);
    }
}
