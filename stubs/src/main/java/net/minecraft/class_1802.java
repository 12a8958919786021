// Stand-in for Minecraft's Items (net.minecraft.item.Items), for the build and the start example: the vanilla items the files name, registered in the item registry under the ids the files give them (an id made from the field name where they give none).
package net.minecraft;

/**
 * Registers only the vanilla items the other files use, each under a minecraft id.
 */
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
    /**
     * Torch, air and arrow are plain items here, unlike Minecraft, where they belong to
     * block-placing and arrow item classes.
     */
    public static final class_1792 field_8810 = register("torch", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8107 = register("arrow", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8229 = register("bread", new class_1792(new class_1792.class_1793()
            .method_19265(new class_4174.class_4175().method_19238(5).method_19237(0.6F).method_19242())));
    public static final class_1792 field_8743 = register("iron_helmet", armor());
    public static final class_1792 field_8523 = register("iron_chestplate", armor());
    public static final class_1792 field_8396 = register("iron_leggings", armor());
    public static final class_1792 field_8660 = register("iron_boots", armor());
    public static final class_1792 field_8371 = register("iron_sword", new class_1829(class_1834.field_8923, 3, -2.4F, new class_1792.class_1793()));
    public static final class_1792 field_8805 = register("diamond_helmet", armor());
    public static final class_1792 field_8058 = register("diamond_chestplate", armor());
    public static final class_1792 field_8348 = register("diamond_leggings", armor());
    public static final class_1792 field_8285 = register("diamond_boots", armor());
    public static final class_1792 field_8802 = register("diamond_sword", new class_1829(class_1834.field_8930, 3, -2.4F, new class_1792.class_1793()));
    public static final class_1792 field_8436 = register("splash_potion", new class_1828(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8479 = register("field_8479", new class_1792(new class_1792.class_1793().method_7895(336)));
    public static final class_1792 field_8675 = register("field_8675", new class_1792(new class_1792.class_1793()));

    private static class_1792 armor() { return new class_1738(new class_1792.class_1793().method_7889(1)); }

    private static class_1792 register(String path, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960("minecraft", path), item);
    }
}
