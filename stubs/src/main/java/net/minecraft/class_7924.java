// Stand-in for Minecraft's RegistryKeys (net.minecraft.registry.RegistryKeys), for the build and the start example: the keys of the registries.
package net.minecraft;

/**
 * Declares only nine of the many registry keys that Minecraft's RegistryKeys defines.
 */
public final class class_7924 {
    private class_7924() { }

    public static final class_5321<class_2378<class_2248>> field_41254 = of("block");
    public static final class_5321<class_2378<class_1792>> field_41197 = of("item");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = of("entity_type");
    public static final class_5321<class_2378<class_8110>> field_42534 = of("damage_type");
    public static final class_5321<class_2378<class_1937>> field_41223 = of("dimension");
    public static final class_5321<class_2378<class_2874>> field_41241 = of("dimension_type");
    public static final class_5321<class_2378<class_1959>> field_41236 = of("worldgen/biome");
    public static final class_5321<class_2378<class_3195>> field_41246 = of("worldgen/structure");
    public static final class_5321<class_2378<class_5497>> field_41247 = of("worldgen/processor_list");

    static <T> class_5321<class_2378<T>> of(String id) { return class_5321.method_29180(new class_2960(id)); }
}
