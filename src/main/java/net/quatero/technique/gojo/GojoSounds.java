/*
 * Holds the sound handles for the Limitless techniques as static final fields, each filled by one
 * Quatero.sound call with a lowercase name when the class first initialises. Every field here is
 * named as the upper-case form of its string.
 */
package net.quatero.technique.gojo;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/** Limitless SFX. */
public final class GojoSounds {
    /**
     * Private and empty: only the static fields and init are ever used.
     */
    private GojoSounds() {
    }

    /**
     * Each value comes from Quatero.sound with the given name when this class initialises. Changing
     * a string changes the name passed to it.
     */
    public static final class_3414 INF_STOP = Quatero.sound("inf_stop");
    /**
     * The lookups run in field declaration order, top to bottom, during static initialisation.
     */
    public static final class_3414 INF_GLITCH = Quatero.sound("inf_glitch");
    public static final class_3414 INF_BREAK = Quatero.sound("inf_break");

    /**
     * Nine Blue sounds, from the sign to the remnant, three of them for Maximum Blue.
     */
    public static final class_3414 BLUE_SIGN = Quatero.sound("blue_sign");
    public static final class_3414 BLUE_PULL = Quatero.sound("blue_pull");
    public static final class_3414 BLUE_COLLAPSE = Quatero.sound("blue_collapse");
    public static final class_3414 BLUE_DASH = Quatero.sound("blue_dash");
    public static final class_3414 BLUE_FIST = Quatero.sound("blue_fist");
    public static final class_3414 BLUE_MAX_CHARGE = Quatero.sound("blue_max_charge");
    public static final class_3414 BLUE_MAX_LOOP = Quatero.sound("blue_max_loop");
    public static final class_3414 BLUE_MAX_COLLAPSE = Quatero.sound("blue_max_collapse");
    public static final class_3414 BLUE_REMNANT = Quatero.sound("blue_remnant");

    public static final class_3414 PUSH_HUM = Quatero.sound("push_hum");
    public static final class_3414 PUSH_RELEASE = Quatero.sound("push_release");

    /**
     * Red has three numbered chant sounds and Purple four just below; each number is part of the
     * name string, so another step needs another field with its own string.
     */
    public static final class_3414 RED_CHARGE = Quatero.sound("red_charge");
    public static final class_3414 RED_WHITE = Quatero.sound("red_white");
    public static final class_3414 RED_FIRE = Quatero.sound("red_fire");
    public static final class_3414 RED_BOOM = Quatero.sound("red_boom");
    public static final class_3414 RED_CHANT_1 = Quatero.sound("red_chant_1");
    public static final class_3414 RED_CHANT_2 = Quatero.sound("red_chant_2");
    public static final class_3414 RED_CHANT_3 = Quatero.sound("red_chant_3");
    public static final class_3414 PURPLE_UNVEIL = Quatero.sound("purple_unveil");
    public static final class_3414 PURPLE_FORM = Quatero.sound("purple_form");
    public static final class_3414 PURPLE_CHANT_1 = Quatero.sound("purple_chant_1");
    public static final class_3414 PURPLE_CHANT_2 = Quatero.sound("purple_chant_2");
    public static final class_3414 PURPLE_CHANT_3 = Quatero.sound("purple_chant_3");
    public static final class_3414 PURPLE_CHANT_4 = Quatero.sound("purple_chant_4");
    public static final class_3414 PURPLE_LOCK = Quatero.sound("purple_lock");
    public static final class_3414 PURPLE_FIRE = Quatero.sound("purple_fire");
    public static final class_3414 PURPLE_RUMBLE = Quatero.sound("purple_rumble");
    public static final class_3414 PURPLE_UNLIMITED = Quatero.sound("purple_unlimited");

    /**
     * UV_SIGN and UV_BED each have a QUICK counterpart; the rest of this group has none.
     */
    public static final class_3414 UV_SIGN = Quatero.sound("uv_sign");
    public static final class_3414 UV_OPEN = Quatero.sound("uv_open");
    public static final class_3414 UV_BED = Quatero.sound("uv_bed");
    public static final class_3414 UV_FLOOD = Quatero.sound("uv_flood");
    public static final class_3414 UV_WAVE = Quatero.sound("uv_wave");
    public static final class_3414 UV_END = Quatero.sound("uv_end");
    public static final class_3414 UV_QUICK_SIGN = Quatero.sound("uv_quick_sign");
    public static final class_3414 UV_QUICK_BED = Quatero.sound("uv_quick_bed");
    public static final class_3414 UV_LIMIT = Quatero.sound("uv_limit");

    public static final class_3414 REPAIR_NOISE = Quatero.sound("repair_noise");
    public static final class_3414 REPAIR_DONE = Quatero.sound("repair_done");

    public static final class_3414 VEIL_PRESIGN = Quatero.sound("veil_presign");

    /**
     * The empty body is enough. Calling it triggers class initialisation, which runs every
     * Quatero.sound call above, and GojoModule.init calls it before GojoTechnique.init.
     */
    static void init() {
    }
}
