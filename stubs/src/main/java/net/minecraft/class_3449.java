// Stand-in for Minecraft's StructureStart (net.minecraft.structure.StructureStart), for the build and the start example: a placed structure and the boxes of its pieces.
package net.minecraft;

import java.util.*;

public class class_3449 {
    /** No structure. */
    public static final class_3449 DEFAULT = new class_3449(null, List.of());

    private final class_3195 structure;
    private final List<class_3341> children;

    public class_3449(class_3195 structure, List<class_3341> children) {
        this.structure = structure;
        this.children = children;
    }

    public class_3195 getStructure() { return structure; }

    public List<class_3341> getChildren() { return children; }

    public boolean method_16657() { return !children.isEmpty(); }
}
