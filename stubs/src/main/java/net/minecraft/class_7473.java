// Stand-in for Minecraft's PointOfInterestTypeTags (net.minecraft.registry.tag.PointOfInterestTypeTags), for the build and the start example; the tag's members come from its data file (none: empty).
package net.minecraft;

public final class class_7473 {
    private class_7473() { }

    public static final class_6862<class_4158> field_39263 = class_6862.method_40092(class_7924.of("point_of_interest_type"), new class_2960("village"));
}
