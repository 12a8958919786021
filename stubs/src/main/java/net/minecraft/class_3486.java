// Stand-in for Minecraft's FluidTags (net.minecraft.registry.tag.FluidTags), for the build and the start example; each tag's members come from its data file (none: empty).
package net.minecraft;

public final class class_3486 {
    private class_3486() { }

    public static final class_6862<class_3611> field_15517 = of("water");
    public static final class_6862<class_3611> field_15518 = of("lava");

    private static class_6862<class_3611> of(String id) { return class_6862.method_40092(class_7924.of("fluid"), new class_2960(id)); }
}
