/*
 * Holds the volcano technique's sound events as static constants, each built by one Quatero.sound
 * call with a "volcano_"-prefixed key. The JVM runs all these initializers together, in
 * declaration order, the first time the class is initialized. Calling the empty init method
 * triggers that, so every constant exists before gameplay code reads one.
 */
package net.quatero.technique.jogo;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/** All of the volcano's sounds, registered in one place. */
public final class VolcanoSounds {
    /**
     * The private constructor blocks instances, so the class serves only as a holder of static
     * fields.
     */
    private VolcanoSounds() {}

    /**
     * Initialization happens once per class load, so each key here is passed to Quatero.sound
     * once. A new sound needs one more line in this list, and reusing a key would pass the same
     * name twice.
     */
    public static final class_3414 BUG_SWARM   = Quatero.sound("volcano_bug_swarm");
    public static final class_3414 BUG_FLY     = Quatero.sound("volcano_bug_fly");
    public static final class_3414 BUG_SHRIEK  = Quatero.sound("volcano_bug_shriek");
    public static final class_3414 BUG_POP     = Quatero.sound("volcano_bug_pop");
    public static final class_3414 PALM        = Quatero.sound("volcano_palm");
    public static final class_3414 PALM_HIT    = Quatero.sound("volcano_palm_hit");
    public static final class_3414 VENT_CRACK  = Quatero.sound("volcano_vent_crack");
    public static final class_3414 VENT_ERUPT  = Quatero.sound("volcano_vent_erupt");
    public static final class_3414 FLAME_INHALE = Quatero.sound("volcano_flame_inhale");
    public static final class_3414 FLAME_ROAR  = Quatero.sound("volcano_flame_roar");
    public static final class_3414 LAVA_WARN   = Quatero.sound("volcano_lava_warn");
    public static final class_3414 LAVA_BUBBLE = Quatero.sound("volcano_lava_bubble");
    public static final class_3414 LAVA_COOL   = Quatero.sound("volcano_lava_cool");
    /**
     * The meteor gets four separate sounds, one for each stage: rise, grow, fall and impact.
     */
    public static final class_3414 METEOR_RISE = Quatero.sound("volcano_meteor_rise");
    public static final class_3414 METEOR_GROW = Quatero.sound("volcano_meteor_grow");
    public static final class_3414 METEOR_FALL = Quatero.sound("volcano_meteor_fall");
    public static final class_3414 METEOR_IMPACT = Quatero.sound("volcano_meteor_impact");
    public static final class_3414 WINDED      = Quatero.sound("volcano_winded");
    public static final class_3414 SIGN_RUMBLE = Quatero.sound("volcano_sign_rumble");
    public static final class_3414 DOMAIN_OPEN = Quatero.sound("volcano_domain_open");
    public static final class_3414 DOMAIN_PULSE = Quatero.sound("volcano_domain_pulse");
    public static final class_3414 DOMAIN_END  = Quatero.sound("volcano_domain_end");
    public static final class_3414 RAGE_BUILD  = Quatero.sound("volcano_rage_build");
    public static final class_3414 RAGE_BURST  = Quatero.sound("volcano_rage_burst");
    public static final class_3414 RAGE_WHISTLE = Quatero.sound("volcano_rage_whistle");
    public static final class_3414 BURN        = Quatero.sound("volcano_burn");

    /** Forces class init so every sound registers. */
    static void init() {}
}
