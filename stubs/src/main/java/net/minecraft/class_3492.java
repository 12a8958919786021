// Stand-in for Minecraft's StructurePlacementData (net.minecraft.structure.StructurePlacementData), for the build and the start example: how a template is mirrored, rotated, clipped and processed when placed.
package net.minecraft;

import java.util.*;

/**
 * Holds only mirror, rotation, pivot position, clip box, processors and three flags, with
 * Minecraft's defaults; unlike Minecraft, it has no random source, integrity or structure-block
 * setting.
 */
public class class_3492 {
    private class_2415 mirror = class_2415.field_11302;
    private class_2470 rotation = class_2470.field_11467;
    private class_2338 position = class_2338.field_10980;
    private class_3341 boundingBox;
    private boolean ignoreEntities;
    private boolean updateNeighbors = true;
    private boolean placeFluids = true;
    private final List<class_3491> processors = new ArrayList<>();

    public class_3492() { }

    public class_3492 method_15125(class_2415 mirror) { this.mirror = mirror; return this; }
    public class_3492 method_15123(class_2470 rotation) { this.rotation = rotation; return this; }
    public class_3492 setPosition(class_2338 position) { this.position = position; return this; }
    public class_3492 method_15126(class_3341 boundingBox) { this.boundingBox = boundingBox; return this; }
    public class_3492 method_15133(boolean ignoreEntities) { this.ignoreEntities = ignoreEntities; return this; }
    public class_3492 method_15131(boolean updateNeighbors) { this.updateNeighbors = updateNeighbors; return this; }
    public class_3492 method_35476(boolean placeFluids) { this.placeFluids = placeFluids; return this; }
    public class_3492 method_16184(class_3491 processor) { processors.add(processor); return this; }

    public class_2415 getMirror() { return mirror; }
    public class_2470 getRotation() { return rotation; }
    public class_2338 getPosition() { return position; }
    public class_3341 getBoundingBox() { return boundingBox; }
    public boolean shouldIgnoreEntities() { return ignoreEntities; }
    public boolean shouldUpdateNeighbors() { return updateNeighbors; }
    public boolean shouldPlaceFluids() { return placeFluids; }
    public List<class_3491> getProcessors() { return processors; }
}
