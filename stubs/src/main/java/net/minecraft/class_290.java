// Stand-in for Minecraft's VertexFormats (net.minecraft.client.render.VertexFormats), for the build and the start example: the named vertex layouts.
package net.minecraft;

public class class_290 {
    private class_290() { }

    public static final class_293 field_1592 = new class_293("position");
    public static final class_293 field_1576 = new class_293("position_color");
    public static final class_293 field_1575 = new class_293("position_texture_color");
    public static final class_293 field_1577 = new class_293("position_texture_color_normal");
    public static final class_293 field_1580 = new class_293("position_color_texture_overlay_light_normal");
    public static final class_293 field_20888 = new class_293("position_color_texture_light");
    public static final class_293 field_29337 = new class_293("lines");
}
