// Stand-in for Minecraft's AbstractSoundInstance (net.minecraft.client.sound.AbstractSoundInstance), for the build and the start example: the plain fields of a sound instance.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_2960 id;
    protected final class_3419 category;
    protected final class_5819 random;
    protected float field_5442 = 1f;
    protected float pitch = 1f;
    protected double field_5439;
    protected double field_5450;
    protected double field_5449;
    protected boolean field_5446;
    protected int field_5451;
    protected class_1113.class_1114 field_5440 = class_1114.field_5476;
    protected boolean field_18936;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this(sound.method_14833(), category, random);
    }

    protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
        this.id = id;
        this.category = category;
        this.random = random;
    }

    @Override public class_2960 getId() { return id; }
    @Override public class_3419 getCategory() { return category; }
    /**
     * Gives the volume field as set, and getPitch the pitch field; in Minecraft both are also
     * multiplied by the resolved sound's own volume or pitch, drawn with random.
     */
    @Override public float getVolume() { return field_5442; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return field_5439; }
    @Override public double getY() { return field_5450; }
    @Override public double getZ() { return field_5449; }
    @Override public boolean isRepeatable() { return field_5446; }
    @Override public boolean isRelative() { return field_18936; }
    @Override public class_1113.class_1114 getAttenuationType() { return field_5440; }

    @Override
    public String toString() { return "Sound[" + id + "]"; }
}
