// Stand-in for Minecraft's SpiderNavigation (net.minecraft.entity.ai.pathing.SpiderNavigation), for the build and the start example: navigation for climbers.
package net.minecraft;

public class class_1410 extends class_1408 {
    public class_1410(class_1308 mob, class_1937 world) { super(mob, world); }
}
