/*
 * Holds the sound handles for each Sukuna ability, grouped by ability. Each handle comes from
 * Quatero.sound with its name when the class is first initialized. Because init() is empty,
 * calling it from SukunaModule.init only fixes the point at which these registrations happen. That
 * way none of them waits for the first time some effect code touches a sound.
 */
package net.quatero.technique.sukuna;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/** Sukuna's cues — windups, signs, the presign, shrine chords, storm, pulse, crack,
 *  Fuga, the chant voice, World Slash, cooking. */
public final class SukunaSounds {

    /**
     * The class only holds constants, so the private constructor stops it from being instantiated.
     */
    private SukunaSounds() {}

    /**
     * Kai's windup, slash and hit cues.
     */
    public static final class_3414 KAI_WINDUP = Quatero.sound("kai_windup");
    public static final class_3414 KAI_SLASH = Quatero.sound("kai_slash");
    public static final class_3414 KAI_HIT = Quatero.sound("kai_hit");

    /**
     * Hachi has a blocked cue alongside its windup, mark and hit.
     */
    public static final class_3414 HACHI_WINDUP = Quatero.sound("hachi_windup");
    public static final class_3414 HACHI_MARK = Quatero.sound("hachi_mark");
    public static final class_3414 HACHI_HIT = Quatero.sound("hachi_hit");
    public static final class_3414 HACHI_BLOCKED = Quatero.sound("hachi_blocked");

    public static final class_3414 SUKUNA_PRESIGN = Quatero.sound("sukuna_presign");

    /**
     * The shrine set runs from the sign and opening through the rise, roar, bed, storm and pulse
     * to the crack and collapse.
     */
    public static final class_3414 SHRINE_SIGN = Quatero.sound("shrine_sign");
    public static final class_3414 SHRINE_OPEN = Quatero.sound("shrine_open");
    public static final class_3414 SHRINE_RISE = Quatero.sound("shrine_rise");
    public static final class_3414 SHRINE_ROAR = Quatero.sound("shrine_roar");
    public static final class_3414 SHRINE_BED = Quatero.sound("shrine_bed");
    public static final class_3414 SHRINE_STORM = Quatero.sound("shrine_storm");
    public static final class_3414 SHRINE_PULSE = Quatero.sound("shrine_pulse");
    public static final class_3414 SHRINE_CRACK = Quatero.sound("shrine_crack");
    public static final class_3414 SHRINE_COLLAPSE = Quatero.sound("shrine_collapse");

    /**
     * The Fuga set goes from draw and warning through release, flight and ignition to two separate
     * explosion cues, boom and detonate.
     */
    public static final class_3414 FUGA_DRAW = Quatero.sound("fuga_draw");
    public static final class_3414 FUGA_WARN = Quatero.sound("fuga_warn");
    public static final class_3414 FUGA_RELEASE = Quatero.sound("fuga_release");
    public static final class_3414 FUGA_FLIGHT = Quatero.sound("fuga_flight");
    public static final class_3414 FUGA_IGNITE = Quatero.sound("fuga_ignite");
    public static final class_3414 FUGA_BOOM = Quatero.sound("fuga_boom");
    public static final class_3414 FUGA_DETONATE = Quatero.sound("fuga_detonate");

    /**
     * Three numbered chant voices, then World Slash's aim, lock and cut.
     */
    public static final class_3414 WORLD_CHANT_1 = Quatero.sound("world_chant_1");
    public static final class_3414 WORLD_CHANT_2 = Quatero.sound("world_chant_2");
    public static final class_3414 WORLD_CHANT_3 = Quatero.sound("world_chant_3");
    public static final class_3414 WORLD_AIM = Quatero.sound("world_aim");
    public static final class_3414 WORLD_LOCK = Quatero.sound("world_lock");
    public static final class_3414 WORLD_CUT = Quatero.sound("world_cut");

    public static final class_3414 COOK_STEP = Quatero.sound("cook_step");
    public static final class_3414 COOK_READY = Quatero.sound("cook_ready");

    /**
     * Intentionally empty; see SukunaModule.init for why it is called.
     */
    static void init() {}
}
