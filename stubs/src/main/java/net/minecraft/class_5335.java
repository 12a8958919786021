// Stand-in for Minecraft's JsonSerializer (net.minecraft.util.JsonSerializer), for the build and the start example: writes a value to JSON and reads it back.
package net.minecraft;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

public interface class_5335<T> {
    void method_516(JsonObject json, T object, JsonSerializationContext context);

    T method_517(JsonObject json, JsonDeserializationContext context);
}
