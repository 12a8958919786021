// Stand-in for Minecraft's AbstractBannerBlock (net.minecraft.block.AbstractBannerBlock), for the build and the start example; a block of that kind, draws nothing.
package net.minecraft;

public abstract class class_2185 extends class_2248 {
    public class_2185(class_4970.class_2251 settings) { super(settings); }
}
