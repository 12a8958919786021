// Stand-in for Minecraft's TooltipContext (net.minecraft.client.item.TooltipContext), for the build and the start example: whether advanced tooltips are on.
package net.minecraft;

@FunctionalInterface
public interface class_1836 {
    class_1836 BASIC = () -> false;
    class_1836 ADVANCED = () -> true;

    boolean isAdvanced();
}
