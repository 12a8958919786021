/*
 * Holds the sound events used by Mahito's technique, each created through Quatero.sound when the
 * class initializes. Calling the empty init() only forces that initialization, so every sound
 * exists before it is first played. Other code in the package emits sounds through play, which
 * places the sound at an entity's current position in that entity's world.
 */
package net.quatero.technique.mahito;

import net.quatero.Quatero;
import net.minecraft.class_1297;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/** Mahito's own sound events. */
public final class MahitoSounds {
    private MahitoSounds() {}

    /**
     * Every field below is built by Quatero.sound while this class initializes, so all of them
     * exist together or none do.
     */
    public static final class_3414 TOUCH = Quatero.sound("mh_touch");
    public static final class_3414 SHIFT = Quatero.sound("mh_shift");
    public static final class_3414 MORPH = Quatero.sound("mh_morph");
    public static final class_3414 HUMAN_GROW = Quatero.sound("mh_human_grow");
    public static final class_3414 HUMAN_VOICE = Quatero.sound("mh_human_voice");
    public static final class_3414 HUMAN_HIT = Quatero.sound("mh_human_hit");
    public static final class_3414 FLICK = Quatero.sound("mh_flick");
    public static final class_3414 STORE = Quatero.sound("mh_store");
    public static final class_3414 FORM = Quatero.sound("mh_form");
    public static final class_3414 DRILL = Quatero.sound("mh_drill");
    public static final class_3414 DRILL_HIT = Quatero.sound("mh_drill_hit");
    public static final class_3414 FUSE = Quatero.sound("mh_fuse");
    public static final class_3414 REPEL = Quatero.sound("mh_repel");
    public static final class_3414 ISOMER = Quatero.sound("mh_isomer");
    public static final class_3414 SIGN = Quatero.sound("mh_sign");
    public static final class_3414 DOMAIN_OPEN = Quatero.sound("mh_domain_open");
    public static final class_3414 PULSE = Quatero.sound("mh_pulse");
    public static final class_3414 DOMAIN_END = Quatero.sound("mh_domain_end");
    public static final class_3414 INSTANT = Quatero.sound("mh_instant");
    public static final class_3414 SPIRIT = Quatero.sound("mh_spirit");
    public static final class_3414 SPIRIT_END = Quatero.sound("mh_spirit_end");
    public static final class_3414 RESHAPE = Quatero.sound("mh_reshape");
    public static final class_3414 WINGS = Quatero.sound("mh_wings");
    public static final class_3414 DASH = Quatero.sound("mh_dash");

    /**
     * The body is empty: calling a static method is enough to make Java run the static
     * initializers above.
     */
    static void init() {}

    /**
     * Reads the world and the x, y, z position from the entity at call time, and uses the one
     * category constant class_3419.field_15248 for every Mahito sound.
     */
    static void play(class_1297 at, class_3414 s, float vol, float pitch) {
        at.method_37908().method_43128(null, at.method_23317(), at.method_23318(), at.method_23321(), s,
                class_3419.field_15248, vol, pitch);
    }
}
