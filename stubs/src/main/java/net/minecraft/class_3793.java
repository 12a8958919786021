// Stand-in for Minecraft's BlockIgnoreStructureProcessor (net.minecraft.structure.processor.BlockIgnoreStructureProcessor), for the build and the start example: leaves out the template's blocks of the given kinds.
package net.minecraft;

import java.util.List;

public class class_3793 extends class_3491 {
    public static final class_3793 field_16718 = new class_3793(List.of(class_2246.field_10465));

    private final List<class_2248> blocks;

    public class_3793(List<class_2248> blocks) { this.blocks = List.copyOf(blocks); }

    @Override
    public class_3499.class_3501 process(class_3499.class_3501 info) {
        return blocks.contains(info.comp_1342().method_26204()) ? null : info;
    }
}
