// Stand-in for Minecraft's Difficulty (net.minecraft.world.Difficulty), for the build and the start example.
package net.minecraft;

public enum class_1267 {
    field_5801(0, "peaceful"), field_5805(1, "easy"), field_5802(2, "normal"), field_5807(3, "hard");

    private final int id;
    private final String name;

    class_1267(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int method_5461() { return id; }

    public String getName() { return name; }

    public static class_1267 byId(int id) { return values()[Math.floorMod(id, values().length)]; }
}
