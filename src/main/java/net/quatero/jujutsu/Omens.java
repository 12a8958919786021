package net.quatero.jujutsu;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/** Who gets a caster's cues: normally only the caster (when it is a player);
 *  with the break switch on, everyone the caller would have picked. */
public final class Omens {
    private Omens() {}

    /** Read from the quatero.omenBreak system property; can be changed at runtime. */
    public static volatile boolean broken = Boolean.getBoolean("quatero.omenBreak");

    /** The audience: {@code others} when broken, otherwise just the caster if
     *  it is a player. */
    public static Set<class_3222> casterOnly(
            class_1297 caster,
            Set<class_3222> others) {
        // The caller's own set is returned, not a copy.
        if (broken) return others;
        // Otherwise a fresh set, empty when the caster is not a server player.
        Set<class_3222> s = new HashSet<>();
        if (caster instanceof class_3222 p) s.add(p);
        return s;
    }

    /** Plays the sound at the caster's eyes for everyone when broken,
     *  otherwise only to the caster if it is a player. */
    public static void sound(class_1297 caster, class_3414 s,
                             class_3419 cat, float volume, float pitch) {
        // The world sound with a null player plays at the caster's eye height for nearby
        // listeners.
        if (broken) caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23320(), caster.method_23321(), s, cat, volume, pitch);
        else if (caster instanceof class_3222 p) p.method_17356(s, cat, volume, pitch);
    }

    /** Is the caster a server player? */
    public static boolean playerCaster(class_1297 caster) {
        return caster instanceof class_3222;
    }
}
