// Stand-in for Minecraft's Formatting (net.minecraft.util.Formatting), for the build and the start example: the chat colours, kept as RGB values and not drawn.
package net.minecraft;

public enum class_124 {
    field_1060(0x55FF55),  // green
    field_1054(0xFFFF55),  // yellow
    field_1061(0xFF5555),  // red
    field_1062(0x00AAAA),  // dark aqua
    field_1063(0x555555),  // dark gray
    field_1065(0xFFAA00),  // gold
    field_1068(0xFFFFFF),  // white
    field_1075(0x55FFFF),  // aqua
    field_1076(0xFF55FF),  // light purple
    field_1078(0x5555FF),  // blue
    field_1079(0xAA0000),  // dark red
    field_1080(0xAAAAAA);  // gray

    final int rgb;

    class_124(int rgb) { this.rgb = rgb; }
}
