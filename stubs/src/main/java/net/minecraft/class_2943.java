// Stand-in for Minecraft's TrackedDataHandlerRegistry (net.minecraft.entity.data.TrackedDataHandlerRegistry), for the build and the start example: the kinds of tracked values.
package net.minecraft;

import java.util.*;
import org.joml.Vector3f;

public class class_2943 {
    /**
     * Unlike Minecraft's handlers, these cannot write or read values to packets; only copy
     * remains.
     */
    public static final class_2941<Byte> field_13319 = new class_2941<>() { };
    public static final class_2941<Integer> field_13327 = new class_2941<>() { };
    public static final class_2941<Long> field_39965 = new class_2941<>() { };
    public static final class_2941<Float> field_13320 = new class_2941<>() { };
    public static final class_2941<String> field_13326 = new class_2941<>() { };
    public static final class_2941<Boolean> field_13323 = new class_2941<>() { };
    public static final class_2941<Optional<UUID>> field_13313 = new class_2941<>() { };
    public static final class_2941<Vector3f> field_42237 = new class_2941<>() {
        @Override public Vector3f copy(Vector3f value) { return new Vector3f(value); }
    };
}
