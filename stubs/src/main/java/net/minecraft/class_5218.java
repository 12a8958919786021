// Stand-in for Minecraft's WorldSavePath (net.minecraft.util.WorldSavePath), for the build and the start example: a path inside the world's save folder.
package net.minecraft;

public class class_5218 {
    public static final class_5218 field_24182 = new class_5218("playerdata");
    public static final class_5218 field_24184 = new class_5218("level.dat");
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    public class_5218(String relativePath) { this.relativePath = relativePath; }

    public String method_27423() { return relativePath; }
}
