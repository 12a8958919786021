/*
 * Holds the sound events the blood technique plays, each one registered by a static field
 * initializer that hands its id to Quatero.sound. Registration happens when the class initialises,
 * which the empty init method forces. Other blood code reads the fields when it plays sounds:
 * BloodPoison.tick plays POISON and Meteorite.tick plays METEORITE.
 */
package net.quatero.technique.blood;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/**
 * Sound events used by the blood technique.
 */
public final class BloodSounds {

    /**
     * Private so the class is used only as a holder of static sound fields.
     */
    private BloodSounds() {
    }

    /**
     * Each string is the id handed to Quatero.sound when this class initialises. Renaming one
     * changes which sound is registered, not just the field.
     */
    public static final class_3414 DRAW = Quatero.sound("blood_draw");
    public static final class_3414 COMPRESS = Quatero.sound("blood_compress");
    public static final class_3414 FULL = Quatero.sound("blood_full");
    public static final class_3414 SENKETSU = Quatero.sound("senketsu_fire");
    public static final class_3414 SENKETSU_HIT = Quatero.sound("senketsu_hit");
    public static final class_3414 RICOCHET = Quatero.sound("senketsu_ricochet");
    /**
     * Meteorite.tick plays this once per shot, raising the pitch for each later shot of a volley.
     */
    public static final class_3414 METEORITE = Quatero.sound("blood_meteorite");
    public static final class_3414 DISC_SPIN = Quatero.sound("kariharai_spin");
    public static final class_3414 DISC_CUT = Quatero.sound("kariharai_cut");
    public static final class_3414 BIND_THROW = Quatero.sound("sekibaku_throw");
    public static final class_3414 BIND = Quatero.sound("sekibaku_bind");
    public static final class_3414 NOVA_SET = Quatero.sound("supernova_set");
    public static final class_3414 NOVA_BURST = Quatero.sound("supernova_burst");
    public static final class_3414 EDGE = Quatero.sound("blood_edge_on");
    public static final class_3414 SCALE_ON = Quatero.sound("redscale_on");
    public static final class_3414 SCALE_BEAT = Quatero.sound("redscale_beat");
    public static final class_3414 STACK_ON = Quatero.sound("stack_on");
    public static final class_3414 STACK_RECOIL = Quatero.sound("stack_recoil");
    public static final class_3414 PACK_OPEN = Quatero.sound("blood_pack_open");
    public static final class_3414 PACK_FILL = Quatero.sound("blood_pack_fill");
    public static final class_3414 PRODUCE = Quatero.sound("blood_produce");
    public static final class_3414 RECOVER = Quatero.sound("blood_recover");
    public static final class_3414 ANEMIA = Quatero.sound("blood_anemia");
    /**
     * BloodPoison.tick plays this on a damage tick only when a random roll of 0 to 2 comes up 0,
     * so about one damage tick in three.
     */
    public static final class_3414 POISON = Quatero.sound("blood_poison_tick");
    public static final class_3414 EVAPORATE = Quatero.sound("blood_evaporate");
    public static final class_3414 WASH = Quatero.sound("blood_wash");
    public static final class_3414 AWAKEN = Quatero.sound("blood_awaken");

    /**
     * Calling any static method starts class initialization, so every field above is registered in
     * declaration order before this returns. Java runs that initialization only once, so later
     * calls do nothing.
     */
    static void init() {
        // Forces class initialization so every sound gets registered.
    }
}
