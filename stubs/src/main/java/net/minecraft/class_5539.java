// Stand-in for Minecraft's HeightLimitView (net.minecraft.world.HeightLimitView), for the build and the start example: the bottom and height of a world, in blocks and 16-block sections.
package net.minecraft;

public interface class_5539 {
    int getHeight();

    int method_31607();

    default int method_31600() { return method_31607() + getHeight(); }

    default int getBottomSectionCoord() { return Math.floorDiv(method_31607(), 16); }

    default int countVerticalSections() { return Math.floorDiv(method_31600() - 1, 16) - getBottomSectionCoord() + 1; }

    default int method_31602(int y) { return Math.floorDiv(y, 16) - getBottomSectionCoord(); }

    default int method_31604(int index) { return index + getBottomSectionCoord(); }

    default boolean isOutOfHeightLimit(int y) { return y < method_31607() || y >= method_31600(); }
}
