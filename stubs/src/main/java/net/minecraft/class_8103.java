// Stand-in for Minecraft's DamageTypeTags (net.minecraft.registry.tag.DamageTypeTags), for the build and the start example; each tag's members come from its data file (none: empty).
package net.minecraft;

public final class class_8103 {
    private class_8103() { }

    public static final class_6862<class_8110> field_42241 = of("bypasses_armor");
    public static final class_6862<class_8110> field_42242 = of("bypasses_invulnerability");
    public static final class_6862<class_8110> field_42243 = of("bypasses_effects");
    public static final class_6862<class_8110> field_42245 = of("bypasses_enchantments");
    public static final class_6862<class_8110> field_42246 = of("is_fire");
    public static final class_6862<class_8110> field_42247 = of("is_projectile");
    public static final class_6862<class_8110> field_42249 = of("is_explosion");
    public static final class_6862<class_8110> field_42250 = of("is_fall");
    public static final class_6862<class_8110> field_42969 = of("bypasses_cooldown");

    private static class_6862<class_8110> of(String id) { return class_6862.method_40092(class_7924.field_42534, new class_2960(id)); }
}
