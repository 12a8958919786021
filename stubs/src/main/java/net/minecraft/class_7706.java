// Stand-in for Minecraft's ItemGroups (net.minecraft.item.ItemGroups), for the build and the start example: the vanilla creative tabs the files name, registered in the item group registry (with no vanilla entries of their own).
package net.minecraft;

public class class_7706 {
    public static final class_5321<class_1761> field_40202 = register("combat");
    public static final class_5321<class_1761> field_40205 = register("spawn_eggs");
    public static final class_5321<class_1761> field_41060 = register("tools_and_utilities");
    public static final class_5321<class_1761> field_41061 = register("food_and_drinks");
    public static final class_5321<class_1761> field_41062 = register("ingredients");

    private static class_5321<class_1761> register(String path) {
        class_2960 id = new class_2960("minecraft", path);
        class_2378.method_10230(class_7923.field_44687, id,
                new class_1761.class_7913().method_47321(class_2561.method_43471("itemGroup." + path)).method_47324());
        return class_5321.method_29179(class_7923.field_44687.method_30517(), id);
    }
}
