// Stand-in for Minecraft's MerchantEntity (net.minecraft.entity.passive.MerchantEntity), for the build and the start example; holds state, draws nothing.
package net.minecraft;

public abstract class class_3988 extends class_1296 {
    public class_3988(class_1299<? extends class_3988> type, class_1937 world) { super(type, world); }
}
