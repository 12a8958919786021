// Stand-in for Minecraft's SynchronousResourceReloader (net.minecraft.resource.SynchronousResourceReloader), for the build and the start example: code that rereads resources when they are (re)loaded.
package net.minecraft;

public interface class_4013 {
    void method_14491(class_3300 manager);
}
