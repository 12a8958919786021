// Stand-in for Minecraft's StructureWorldAccess (net.minecraft.world.StructureWorldAccess), for the build and the start example.
package net.minecraft;

public interface class_5281 extends class_5425 {
    long method_8412();
}
