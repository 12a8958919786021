// Stand-in for Minecraft's ResourceType (net.minecraft.resource.ResourceType), for the build and the start example: client assets or server data, and the folder each lives in.
package net.minecraft;

public enum class_3264 {
    field_14188("assets"), field_14190("data");

    private final String directory;

    class_3264(String directory) { this.directory = directory; }

    public String getDirectory() { return directory; }
}
