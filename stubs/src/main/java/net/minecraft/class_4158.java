// Stand-in for Minecraft's PointOfInterestType (net.minecraft.world.poi.PointOfInterestType), for the build and the start example: a kind of point of interest.
package net.minecraft;

public class class_4158 {
    public class_4158() { }
}
