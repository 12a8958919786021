// Stand-in for Minecraft's EntityGroup (net.minecraft.entity.EntityGroup), for the build and the start example: a kind of living entity.
package net.minecraft;

public class class_1310 {
    public static final class_1310 DEFAULT = new class_1310();
    public static final class_1310 field_6289 = new class_1310();
}
