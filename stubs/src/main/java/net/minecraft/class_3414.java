// Stand-in for Minecraft's SoundEvent (net.minecraft.sound.SoundEvent), for the build and the start example: a sound's id; nothing is played.
package net.minecraft;

public class class_3414 {
    private final class_2960 id;

    public class_3414(class_2960 id) { this.id = id; }

    public class_2960 method_14833() { return id; }

    public static class_3414 method_47908(class_2960 id) { return new class_3414(id); }

    @Override
    public String toString() { return "SoundEvent{" + id + "}"; }
}
