// Stand-in for Minecraft's BlockItem (net.minecraft.item.BlockItem), for the build and the start example: the item form of a block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        BLOCK_ITEMS.put(block, this);
    }

    public class_2248 method_7711() { return block; }

    @Override
    public String getTranslationKey() { return block.getTranslationKey(); }
}
