/*
 * Creates the Star Rage sound events, one static field per sound, each by passing a name to
 * Quatero.sound. Java runs these initializers in textual order when the class is first
 * initialized. That happens on the first read of any field, since none is a compile-time constant,
 * or on a call to init(), which only fixes when the creation happens.
 */
package net.quatero.technique.tsukumo;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/** Star Rage sound events. */
public final class StarSounds {

    /**
     * Private, so nothing creates an instance and only the static fields matter.
     */
    private StarSounds() {
    }

    /**
     * The names passed to Quatero.sound use three prefixes: star_ for the base moves, garuda_ for
     * the block from FOLD to REFORM, and bh_ for the black hole sounds.
     */
    public static final class_3414 JAB = Quatero.sound("star_jab");
    public static final class_3414 HIT_LIGHT = Quatero.sound("star_hit_light");

    public static final class_3414 CHARGE = Quatero.sound("star_charge");
    public static final class_3414 MASS_STEP = Quatero.sound("star_mass_step");
    /**
     * FIST_RELEASE and WHIRL_RELEASE share their names with int sub-ids in StarNet but are sound
     * events, so code that imports both statically has to qualify them by class.
     */
    public static final class_3414 FIST_RELEASE = Quatero.sound("star_fist_release");
    public static final class_3414 FIST_HIT = Quatero.sound("star_fist_hit");
    public static final class_3414 WALL = Quatero.sound("star_wall");
    public static final class_3414 KICK = Quatero.sound("star_kick");

    public static final class_3414 FOLD = Quatero.sound("garuda_fold");
    public static final class_3414 BALL_KICK = Quatero.sound("garuda_ball_kick");
    public static final class_3414 BALL_FLY = Quatero.sound("garuda_ball_fly");
    public static final class_3414 BALL_HIT = Quatero.sound("garuda_ball_hit");
    public static final class_3414 BIND = Quatero.sound("garuda_bind");
    public static final class_3414 SQUEEZE = Quatero.sound("garuda_squeeze");
    public static final class_3414 RELEASE = Quatero.sound("garuda_release");
    public static final class_3414 WHIP = Quatero.sound("garuda_whip");
    public static final class_3414 CRACK = Quatero.sound("garuda_crack");
    public static final class_3414 SLAM = Quatero.sound("garuda_slam");
    public static final class_3414 WHIRL = Quatero.sound("garuda_whirl");
    public static final class_3414 WHIRL_RELEASE = Quatero.sound("garuda_whirl_release");
    public static final class_3414 TAIL = Quatero.sound("garuda_tail");
    public static final class_3414 INTERCEPT = Quatero.sound("garuda_intercept");
    public static final class_3414 WING = Quatero.sound("garuda_wing");
    public static final class_3414 CRUMBLE = Quatero.sound("garuda_crumble");
    public static final class_3414 REFORM = Quatero.sound("garuda_reform");

    public static final class_3414 RCT = Quatero.sound("star_rct");
    public static final class_3414 REVEAL = Quatero.sound("star_reveal");

    public static final class_3414 WARD = Quatero.sound("star_ward");
    public static final class_3414 WARD_CRACK = Quatero.sound("star_ward_crack");
    public static final class_3414 LAST_STAND = Quatero.sound("star_last_stand");

    public static final class_3414 BH_CRITICAL = Quatero.sound("bh_critical");
    public static final class_3414 BH_PULL = Quatero.sound("bh_pull");
    public static final class_3414 BH_DEBRIS = Quatero.sound("bh_debris");

    /**
     * Each field is assigned exactly once, so a renamed sound name changes only what Quatero.sound
     * receives, not the field.
     */
    public static final class_3414 BH_SUPPRESS = Quatero.sound("bh_suppress");
    public static final class_3414 BH_EVAPORATE = Quatero.sound("bh_evaporate");

    /**
     * Calling this forces the class to load, which runs every Quatero.sound call above. It has to
     * run before any of these fields is first used.
     */
    static void init() { /* loads the class so the sounds above are created */ }

}
