// Stand-in for Minecraft's BlockSoundGroup (net.minecraft.sound.BlockSoundGroup), for the build and the start example: the sounds of a kind of block.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_22143 = of("basalt");

    public final float volume;
    public final float pitch;
    private final class_3414 breakSound, stepSound, placeSound, hitSound, fallSound;

    public class_2498(float volume, float pitch, class_3414 breakSound, class_3414 stepSound, class_3414 placeSound, class_3414 hitSound, class_3414 fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static class_2498 of(String material) {
        return new class_2498(1.0F, 1.0F, sound(material, "break"), sound(material, "step"), sound(material, "place"),
                sound(material, "hit"), sound(material, "fall"));
    }

    /**
     * Each sound is built here from the id block.<material>.<action>, whereas Minecraft's groups
     * take theirs from the registered constants in its SoundEvents class.
     */
    private static class_3414 sound(String material, String action) {
        return class_3414.method_47908(new class_2960("minecraft", "block." + material + "." + action));
    }

    public class_3414 getBreakSound() { return breakSound; }
    public class_3414 getStepSound() { return stepSound; }
    public class_3414 getPlaceSound() { return placeSound; }
    public class_3414 getHitSound() { return hitSound; }
    public class_3414 getFallSound() { return fallSound; }
}
