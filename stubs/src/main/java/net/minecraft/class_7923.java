// Stand-in for Minecraft's Registries (net.minecraft.registry.Registries), for the build and the start example: the static registries; the classes of blocks, items, sounds... fill them.
package net.minecraft;

import java.util.List;

public final class class_7923 {
    private class_7923() { }

    public static final class_7922<class_2248> field_41175 = new class_7922<>("air", class_7924.field_41254);
    public static final class_7922<class_1792> field_41178 = new class_7922<>("air", class_7924.field_41197);
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>("pig", class_7924.field_41266);
    public static final class_2378<class_3414> field_41172 = new class_2370<>(class_7924.of("sound_event"));
    public static final class_2378<class_1291> field_41174 = new class_2370<>(class_7924.of("mob_effect"));
    public static final class_2378<class_2396<?>> field_41180 = new class_2370<>(class_7924.of("particle_type"));
    public static final class_2378<class_3917<?>> field_41187 = new class_2370<>(class_7924.of("menu"));
    public static final class_2378<class_1761> field_44687 = new class_2370<>(class_7924.of("creative_mode_tab"));
    public static final class_2378<class_5342> field_41135 = new class_2370<>(class_7924.of("loot_condition_type"));

    /** Every static registry, for the registry manager to find by key. */
    static final List<class_2378<?>> ALL = List.of(field_41175, field_41178, field_41177, field_41172, field_41174,
            field_41180, field_41187, field_44687, field_41135);
}
