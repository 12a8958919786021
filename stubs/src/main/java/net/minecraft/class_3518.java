// Stand-in for Minecraft's JsonHelper (net.minecraft.util.JsonHelper), for the build and the start example: typed reads from a JSON object.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * Offers only the float and string reads out of Minecraft's many typed ones.
 */
public final class class_3518 {
    private class_3518() { }

    private static JsonElement member(JsonObject o, String name, String type) {
        JsonElement e = o.get(name);
        if (e == null) throw new JsonSyntaxException("Missing " + name + ", expected to find a " + type);
        if (!e.isJsonPrimitive() || (type.equals("Float") ? !e.getAsJsonPrimitive().isNumber() : !e.getAsJsonPrimitive().isString()))
            throw new JsonSyntaxException("Expected " + name + " to be a " + type + ", was " + e);
        return e;
    }

    public static float method_15259(JsonObject o, String name) { return member(o, name, "Float").getAsFloat(); }
    public static String method_15265(JsonObject o, String name) { return member(o, name, "string").getAsString(); }
}
