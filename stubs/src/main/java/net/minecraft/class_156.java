// Stand-in for Minecraft's Util (net.minecraft.util.Util), for the build and the start example.
package net.minecraft;

public final class class_156 {
    private class_156() { }

    /** "type.namespace.path", with the path's slashes as dots (e.g. "biome.minecraft.plains"). */
    public static String method_646(String type, class_2960 id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }
}
