// Stand-in for Minecraft's BlockTags (net.minecraft.registry.tag.BlockTags), for the build and the start example; each tag's members come from its data file (none: empty).
package net.minecraft;

/**
 * Builds each tag key from a plain id in the block registry, as Minecraft does, but declares only
 * eleven of its many tags.
 */
public final class class_3481 {
    private class_3481() { }

    public static final class_6862<class_2248> field_15481 = of("wool");
    public static final class_6862<class_2248> field_15479 = of("wool_carpets");
    public static final class_6862<class_2248> field_15462 = of("saplings");
    public static final class_6862<class_2248> field_15475 = of("logs");
    public static final class_6862<class_2248> field_15466 = of("sand");
    public static final class_6862<class_2248> field_15503 = of("leaves");
    public static final class_6862<class_2248> field_15500 = of("signs");
    public static final class_6862<class_2248> field_20339 = of("flowers");
    public static final class_6862<class_2248> field_17754 = of("wither_immune");
    public static final class_6862<class_2248> field_21952 = of("fire");
    public static final class_6862<class_2248> field_29822 = of("dirt");

    private static class_6862<class_2248> of(String id) { return class_6862.method_40092(class_7924.field_41254, new class_2960(id)); }
}
