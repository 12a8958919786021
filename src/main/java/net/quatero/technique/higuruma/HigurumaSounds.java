/*
 * Holds Higuruma's sound events as static constants built through Quatero.sound, plus two helpers
 * that play one of them in a world. Calling the empty init forces the class to load, so every
 * constant is built before any code plays it. Both play overloads pass the same sound category, so
 * these sounds follow one client volume setting.
 */
package net.quatero.technique.higuruma;

import net.quatero.Quatero;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/** Higuruma's sound events. */
public final class HigurumaSounds {
    /**
     * Private so the class only serves as a holder of constants and static helpers.
     */
    private HigurumaSounds() {
    }

    /**
     * Each constant is created once, during class initialisation, in the order written here.
     */
    public static final class_3414 GAVEL_BANG = Quatero.sound("hg_gavel_bang");
    public static final class_3414 GAVEL_SWING = Quatero.sound("hg_gavel_swing");
    public static final class_3414 GAVEL_HIT = Quatero.sound("hg_gavel_hit");
    public static final class_3414 GROW = Quatero.sound("hg_grow");
    public static final class_3414 THROW = Quatero.sound("hg_throw");
    public static final class_3414 CATCH = Quatero.sound("hg_catch");
    public static final class_3414 POUND = Quatero.sound("hg_pound");
    public static final class_3414 SMASH = Quatero.sound("hg_smash");
    public static final class_3414 DOMAIN_OPEN = Quatero.sound("hg_domain_open");
    public static final class_3414 JUDGE_CHARGE = Quatero.sound("hg_judge_charge");
    public static final class_3414 JUDGE_VERDICT = Quatero.sound("hg_judge_verdict");
    public static final class_3414 GUILTY = Quatero.sound("hg_verdict_guilty");
    public static final class_3414 INNOCENT = Quatero.sound("hg_verdict_innocent");
    public static final class_3414 SWORD_FORM = Quatero.sound("hg_sword_form");
    public static final class_3414 SWORD_CUT = Quatero.sound("hg_sword_cut");
    public static final class_3414 EXECUTE = Quatero.sound("hg_execute");
    public static final class_3414 CONFISCATE = Quatero.sound("hg_confiscate");
    public static final class_3414 FIZZLE = Quatero.sound("hg_fizzle");
    public static final class_3414 STOP = Quatero.sound("hg_stop");

    /** Loads the class, registering the sounds above. */
    static void init() {
    }

    /** Plays a sound at an entity's position. */
    static void play(class_1297 at, class_3414 sound, float vol, float pitch) {
        // The sound plays at the entity's current coordinates in its own world. The null first
        // argument excludes no player from hearing it.
        at.method_37908().method_43128(null, at.method_23317(), at.method_23318(), at.method_23321(),
                sound, class_3419.field_15248, vol, pitch);
    }

    /** Plays a sound at a position in a world. */
    static void play(class_3218 world, class_243 pos, class_3414 sound, float vol, float pitch) {
        // Same call as the entity form, for effects at a point with no entity, such as an impact
        // position.
        world.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350,
                sound, class_3419.field_15248, vol, pitch);
    }
}
