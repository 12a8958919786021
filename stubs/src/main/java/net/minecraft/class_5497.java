// Stand-in for Minecraft's StructureProcessorList (net.minecraft.structure.processor.StructureProcessorList), for the build and the start example: processors applied in order.
package net.minecraft;

import java.util.List;

public class class_5497 {
    private final List<class_3491> list;

    public class_5497(List<class_3491> list) { this.list = List.copyOf(list); }

    public List<class_3491> method_31027() { return list; }
}
