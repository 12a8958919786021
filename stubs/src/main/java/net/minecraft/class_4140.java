// Stand-in for Minecraft's MemoryModuleType (net.minecraft.entity.ai.brain.MemoryModuleType), for the build and the start example: the kinds of brain memories the files use.
package net.minecraft;

public class class_4140<U> {
    public static final class_4140<class_1309> field_22355 = new class_4140<>("attack_target");
    public static final class_4140<Boolean> field_22475 = new class_4140<>("attack_cooling_down");
    public static final class_4140<class_3902> field_38103 = new class_4140<>("warden_cooldown");
    public static final class_4140<class_3902> field_38858 = new class_4140<>("sonic_boom_cooldown");

    private final String name;

    public class_4140(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
