// Stand-in for Minecraft's MapColor (net.minecraft.block.MapColor), for the build and the start example: a map colour id and its RGB value.
package net.minecraft;

public class class_3620 {
    public static final class_3620 CLEAR = new class_3620(0, 0);
    public static final class_3620 field_15987 = new class_3620(15, 0xD87F33);

    public final int id;
    public final int field_16011;

    public class_3620(int id, int color) {
        this.id = id;
        this.field_16011 = color;
    }
}
