/*
 * Creates and registers every Ten Shadows sound event as a static field when the class loads. It
 * also offers helpers that play a sound to everyone around an entity or a position, and an omen
 * variant that plays either publicly or only to the omen's owner. The empty init() only forces
 * class loading, which runs the sound() calls in declaration order. omen() reads the shared
 * Omens.broken flag and TenShadowsNet.omenOwner to choose between the public play and the private
 * one.
 */
package net.quatero.technique.megumi;

import net.quatero.jujutsu.Omens;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

/** Every Ten Shadows sound event, registered under the ten_shadows namespace. */
public final class TenShadowsSounds {
    /**
     * Holds only constants and static helpers and is never instantiated.
     */
    private TenShadowsSounds() {}

    /**
     * Sound ids use this namespace and not the Quatero.id one, so the sound assets must live under
     * it.
     */
    public static final String NS = "ten_shadows";

    /**
     * Builds the id from NS and the given name, creates the sound event from that same id, and
     * registers it under that id. The registry call returns the registered event, and that value
     * is what each field below stores.
     */
    private static class_3414 sound(String name) {
        class_2960 id = new class_2960(NS, name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    /**
     * Each initializer performs a registration, so these run once, in this order, on first class
     * load. A new sound needs a field here plus a matching asset under NS.
     */
    public static final class_3414 SUMMON = sound("summon");
    public static final class_3414 RECALL = sound("recall");
    public static final class_3414 BREAK = sound("break");
    public static final class_3414 SINK = sound("sink");
    public static final class_3414 EMERGE = sound("emerge");
    public static final class_3414 RIPPLE_WARN = sound("ripple_warn");
    public static final class_3414 SHADOW_RISE = sound("shadow_rise");
    public static final class_3414 SHADOW_SHAKE = sound("shadow_shake");
    public static final class_3414 DOG_HOWL = sound("dog_howl");
    public static final class_3414 DOG_GROWL = sound("dog_growl");
    public static final class_3414 DOG_BITE = sound("dog_bite");
    public static final class_3414 TOTALITY_ROAR = sound("totality_roar");
    public static final class_3414 TOTALITY_CLAW = sound("totality_claw");
    public static final class_3414 NUE_CRY = sound("nue_cry");
    public static final class_3414 NUE_FOLD = sound("nue_fold");
    public static final class_3414 NUE_SHOCK = sound("nue_shock");
    public static final class_3414 NUE_CHARGE = sound("nue_charge");
    public static final class_3414 NUE_CRACKLE = sound("nue_crackle");
    public static final class_3414 TOAD_CROAK = sound("toad_croak");
    public static final class_3414 TOAD_CHARGE = sound("toad_charge");
    public static final class_3414 TOAD_TONGUE = sound("toad_tongue");
    public static final class_3414 SERPENT_RUMBLE = sound("serpent_rumble");
    public static final class_3414 SERPENT_BITE = sound("serpent_bite");
    public static final class_3414 ELEPHANT_CALL = sound("elephant_call");
    public static final class_3414 ELEPHANT_FALL = sound("elephant_fall");
    public static final class_3414 ELEPHANT_CRASH = sound("elephant_crash");
    public static final class_3414 ELEPHANT_WATER = sound("elephant_water");
    public static final class_3414 ELEPHANT_SPOUT = sound("elephant_spout");
    public static final class_3414 ELEPHANT_SPLASH = sound("elephant_splash");
    public static final class_3414 RABBIT_SWARM = sound("rabbit_swarm");
    public static final class_3414 GARDEN_SIGN = sound("garden_sign");
    public static final class_3414 GARDEN_OPEN = sound("garden_open");
    public static final class_3414 GARDEN_FLOW = sound("garden_flow");
    public static final class_3414 GARDEN_SINK = sound("garden_sink");
    public static final class_3414 GARDEN_DECOY = sound("garden_decoy");
    public static final class_3414 RITUAL_CHANT = sound("ritual_chant");
    public static final class_3414 RITUAL_OPEN = sound("ritual_open");
    public static final class_3414 WHEEL_WARN = sound("wheel_warn");
    public static final class_3414 MAHORAGA_WHEEL_TURN = sound("mahoraga_wheel_turn");
    public static final class_3414 MAHORAGA_PUNCH = sound("mahoraga_punch");
    public static final class_3414 MAHORAGA_SWORD = sound("mahoraga_sword");
    public static final class_3414 MAHORAGA_LAND = sound("mahoraga_land");
    public static final class_3414 MAHORAGA_WINDUP = sound("mahoraga_windup");

    /** Loads the class so the sounds above get registered. */
    static void init() {}

    /**
     * Plays at the entity's current coordinates in the entity's own world. The null player
     * argument leaves no listener excluded.
     */
    public static void play(class_1297 entity, class_3414 sound, float vol, float pitch) {
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
            sound, class_3419.field_15248, vol, pitch);
    }

    /** An omen's sound: heard by everyone while omens are broken, otherwise only by the player
     *  who owns the omen. */
    public static void omen(class_1297 entity, class_3414 sound, float vol, float pitch) {
        // While omens are broken, an omen sound behaves exactly like play() and everyone nearby
        // hears it.
        if (Omens.broken) { play(entity, sound, vol, pitch); return; }
        // Otherwise the owner is resolved as a tamed shikigami's owner, a mode 3 Mahoraga's owner,
        // or the entity itself. A wild shikigami, another Mahoraga, or any owner that is not a
        // class_3222 gets no sound at all.
        if (TenShadowsNet.omenOwner(entity) instanceof class_3222 p)
            p.method_17356(sound, class_3419.field_15248, vol, pitch);
    }

    /**
     * Same as the entity overload, but for a sound anchored to a point rather than an entity.
     */
    public static void play(class_1937 world, class_243 pos,
                            class_3414 sound, float vol, float pitch) {
        world.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, sound, class_3419.field_15248, vol, pitch);
    }
}
