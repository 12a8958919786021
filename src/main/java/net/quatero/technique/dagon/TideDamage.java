package net.quatero.technique.dagon;

import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.quatero.Quatero;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/// The tide technique's damage types and the shared path its hits go through: each attack has its own damage type,
/// and hits are dealt without knockback.
public final class TideDamage {
    private TideDamage() {
    }

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    // Damage multiplier per caster, applied after every filter; 1 by default.
    public static ToDoubleFunction<class_1309> POWER = e -> 1.0;
    /**
     * True only while a tide hit is being dealt on this thread; the finally blocks reset it even
     * if damage throws.
     */
    private static final ThreadLocal<Boolean> NO_KB = ThreadLocal.withInitial(() -> false);

    public static boolean suppressKnockback() {
        return NO_KB.get();
    }

    /// Damage WITHOUT the knockback.
    public static boolean damageNoKnockback(class_1309 victim, class_1282 src, float amount) {
        NO_KB.set(true);
        try {
            return victim.method_5643(src, amount);
        } finally {
            NO_KB.set(false);
        }
    }

    /// Is this damage one of the tide's types?
    public static boolean isTide(class_1282 src) {
        // A linear check over the seven tide keys.
        for (var key : ALL) if (src.method_49708(key)) return true;
        return false;
    }

    /// The source to hurt with: with no direct entity but an attacker and a position, [Balance#sourceAt] places it at that position.
    public static class_1282 source(class_1937 w, class_5321<class_8110> key, @Nullable class_1297 direct, @Nullable class_1297 attacker, @Nullable class_243 pos) {
        if (direct == null && pos != null && attacker != null) return Balance.sourceAt(w, key, attacker, pos);
        return new class_1282(w.method_30349().method_30530(class_7924.field_42534).method_40290(key), direct, attacker);
    }

    /// Whether the victim currently has combat i-frames.
    public static boolean dodging(class_1309 v) {
        Combat.State w = Combat.peek(v);
        // A victim with no combat state is not dodging.
        return w != null && w.iframes > 0;
    }

    // Deals a tide hit to [v]; returns whether it landed.
    public static boolean hurt(@Nullable class_1309 caster, class_1309 v, class_5321<class_8110> key, float amount, @Nullable class_1297 direct, @Nullable class_243 pos, boolean area) {
        // Dead victims and the caster itself are never hit.
        if (!v.method_5805() || v == caster) return false;
        // Caster-less damage skips spectators and creative players with the abilities flag set.
        if (caster != null && !Techniques.canAffect(caster, v, area)) return false;
        if (caster == null && (v.method_7325() || v instanceof class_1657 vp && (vp.method_7337() && vp.method_31549().field_7479)))
            return false;
        // A caster's own crab is never hurt by their tide.
        if (v instanceof CrabEntity c && caster != null && caster.method_5667().equals(c.method_6139())) return false;

        // A blocking victim facing the torrent's origin takes reduced damage.
        if (key == TORRENT && v.method_6039() && pos != null) {
            var from = pos.method_1020(v.method_19538()).method_18805(1, 0, 1);
            var look = v.method_5828(1f).method_18805(1, 0, 1);
            // The 1e-6 guards avoid normalising a zero vector, for example when the victim stands
            // at the origin or looks straight up or down. A dot product above 0.2 means facing
            // within about 78 degrees of the origin.
            if (from.method_1027() > 1e-6 && look.method_1027() > 1e-6 && from.method_1029().method_1026(look.method_1029()) > 0.2)
                amount *= cfg().torrentShield;
        }

        if (caster != null) amount *= (float) POWER.applyAsDouble(caster);
        if (amount <= 0) return false;

        // Reset before the hit so an earlier hit's cooldown does not absorb it.
        v.field_6008 = 0;
        boolean hit;
        NO_KB.set(true);
        try {
            hit = v.method_5643(source(v.method_37908(), key, direct, caster, pos), amount);
        } finally {
            NO_KB.set(false);
        }
        // Effects are sent only for hits that landed.
        if (hit) hitFx(v, key, amount, direct, pos, caster);
        return hit;
    }

    // Each damage type sends its own effect index, from where the hit came.
    static void hitFx(class_1309 v, class_5321<class_8110> key, float amount, @Nullable class_1297 direct, @Nullable class_243 pos, @Nullable class_1309 caster) {
        // SWARM and any other key fall through to index 6.
        int src = key == BITE ? TideNet.HIT_BITE : key == EEL ? TideNet.HIT_EEL : key == CLAW ? TideNet.HIT_CLAW : key == TORRENT ? TideNet.HIT_TORRENT : key == BURST ? TideNet.HIT_BURST : key == WAVE ? TideNet.HIT_WAVE : TideNet.HIT_SURE;
        // The effect origin is, in order of preference: the direct entity (unless it is the
        // victim), then pos, the caster, and finally the victim.
        class_243 from = direct != null && direct != v ? direct.method_19538() : pos != null ? pos : caster != null ? caster.method_19538() : v.method_19538();
        TideNet.fx(v, TideNet.FX_HIT, b -> {
            b.writeByte(src);
            b.writeFloat(amount);
            TideNet.pos(b, from);
        });
    }

    public static final class_5321<class_8110> BITE = type("tide_bite");
    public static final class_5321<class_8110> EEL = type("tide_eel");
    public static final class_5321<class_8110> CLAW = type("tide_claw");
    public static final class_5321<class_8110> TORRENT = type("tide_torrent");
    public static final class_5321<class_8110> BURST = type("tide_burst");
    public static final class_5321<class_8110> WAVE = type("tide_wave");
    public static final class_5321<class_8110> SWARM = type("tide_swarm");
    /**
     * A new type must also be added here and to hitFx, or isTide misses it and its effect shows as
     * index 6.
     */
    public static final Set<class_5321<class_8110>> ALL = Set.of(BITE, EEL, CLAW, TORRENT, BURST, WAVE, SWARM);
    private static class_5321<class_8110> type(String name) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(name));
    }
}
