// Stand-in for Minecraft's SoundInstance (net.minecraft.client.sound.SoundInstance), for the build and the start example: a sound to play, where and how loud.
package net.minecraft;

public interface class_1113 {
    class_2960 getId();

    class_3419 getCategory();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isRepeatable();

    boolean isRelative();

    class_1113.class_1114 getAttenuationType();

    public static class_5819 method_43221() { return class_5819.method_43047(); }

    /** How volume falls with distance: field_5476 linear, field_5478 not at all. */
    public enum class_1114 {
        field_5476, field_5478;
    }
}
