package net.quatero.technique.tsukumo;

import java.util.List;

import net.quatero.Quatero;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Star Rage damage types and the shared hit path: {@link #hurt}/{@link #hurtBy} apply
 * scaled damage and knockback, {@link #launch} computes a knockback velocity.
 */
public final class StarDamage {
    private StarDamage() { }

    private static class_5321<class_8110> type(String name) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(name));
    }

    // ── star ──
    /** Gauntlet fist. */
    public static final class_5321<class_8110> FIST = type("star_fist");
    /** Wall hit. */
    public static final class_5321<class_8110> WALL = type("star_wall");
    /** Star kick. */
    public static final class_5321<class_8110> KICK = type("star_kick");

    // ── garuda ──
    /** Garuda ball. */
    public static final class_5321<class_8110> BALL = type("garuda_ball");
    /** Garuda whip. */
    public static final class_5321<class_8110> WHIP = type("garuda_whip");
    /** Garuda wave. */
    public static final class_5321<class_8110> WAVE = type("garuda_wave");
    /** Garuda tail. */
    public static final class_5321<class_8110> TAIL = type("garuda_tail");

    /** Garuda bind. */
    public static final class_5321<class_8110> BIND = type("garuda_bind");

    // ── collapse / self / last stand ──
    /** Collapse. */
    public static final class_5321<class_8110> COLLAPSE = type("star_collapse");
    /** Damage dealt to the caster. */
    public static final class_5321<class_8110> SELF = type("star_self");
    /** Last Stand. */
    public static final class_5321<class_8110> LAST = type("star_last");

    /** Every Star Rage damage type. */
    public static final List<class_5321<class_8110>> ALL = List.of(
            FIST, WALL, KICK, BALL, WHIP, WAVE, TAIL, BIND, COLLAPSE, SELF, LAST);

    /** Damage types of the caster's own moves; excludes SELF and LAST. */
    public static final List<class_5321<class_8110>> OWN = List.of(
            FIST, WALL, KICK, BALL, WHIP, WAVE, TAIL, BIND, COLLAPSE);

    // ── hit kinds sent with the landed-hit effect ──
    public static final int H_JAB = 0;
    /**
     * Hit kinds go out through writeByte, so only their low eight bits are sent.
     */
    public static final int H_HEAVY = 1;
    public static final int H_FIST = 2;
    public static final int H_WALL = 3;
    public static final int H_BALL = 4;
    public static final int H_WHIP = 5;
    public static final int H_TAIL = 6;
    public static final int H_BIND = 7;
    public static final int H_BURST = 8;
    public static final int H_KICK = 9;

    /** True if {@code src} is one of this module's damage types. */
    public static boolean isStar(class_1282 src) {
        for (var t : ALL) {
            // This checks ALL, so SELF and LAST also count as star hits.
            if (src.method_49708(t)) return true;
        }
        return false;
    }

    /**
     * Build a damage source of type {@code key}. {@code attacker} gets the credit;
     * {@code direct} is the entity doing the hit. With a position and an attacker but
     * no direct entity it defers to {@code Balance.sourceAt}.
     */
    public static class_1282 source(class_1937 world, class_5321<class_8110> key,
                                    @Nullable class_1297 direct, @Nullable class_1297 attacker,
                                    @Nullable class_243 pos) {
        if (direct == null && pos != null && attacker != null) {
            return Balance.sourceAt(world, key, attacker, pos);
        }
        return new class_1282(world.method_30349().method_30530(class_7924.field_42534).method_40290(key),
                direct, attacker);
    }

    // ── victim state and scaling ──
    /** True while the victim has dodge i-frames. */
    public static boolean dodging(class_1309 victim) {
        var st = Combat.peek(victim);
        // A victim with no combat state counts as not dodging.
        return st != null && st.iframes > 0;
    }

    /** True while the victim is guarding. */
    public static boolean guarding(class_1309 victim) {
        var st = Combat.peek(victim);
        return st != null && st.guarding;
    }

    /** Damage multiplier for a caster against a victim: the caster's mass weight × The Reveal. */
    public static float mul(class_1309 caster, class_1309 victim) {
        return Mass.w(caster) * Reveal.mul(caster, victim);
    }

    /**
     * Apply a technique hit to {@code victim} and shove it away by {@code knock}/{@code lift}.
     * No-op on a dead victim or the caster. {@code base} is multiplied by {@link #mul} when
     * {@code scaled}; players take at most {@code pvpCap} when it is positive.
     * @return true if the hit landed.
     */
    public static boolean hurt(@Nullable class_1309 caster, class_1309 victim,
                               class_5321<class_8110> key, float base,
                               @Nullable class_1297 direct, @Nullable class_243 pos,
                               boolean area, float pvpCap, boolean scaled,
                               float knock, float lift, int hitKind) {
        return hurtBy(caster, caster, victim, key, base, direct, pos, area, pvpCap, scaled, knock, lift, hitKind);
    }

    /**
     * {@link #hurt} with a separate {@code attacker} for the damage source; {@code caster}
     * is used for the targeting checks, the scaling and as the knockback fallback.
     */
    public static boolean hurtBy(@Nullable class_1309 caster, @Nullable class_1297 attacker, class_1309 victim,
                                 class_5321<class_8110> key, float base,
                                 @Nullable class_1297 direct, @Nullable class_243 pos,
                                 boolean area, float pvpCap, boolean scaled,
                                 float knock, float lift, int hitKind) {
        if (!victim.method_5805() || victim == caster) return false;
        // Targeting checks need a caster. Hits without one reach any living non-spectator.
        if (caster != null && !Techniques.canAffect(caster, victim, area)) return false;
        // never hit the caster's own Garuda
        if (victim instanceof GarudaEntity g && caster != null
                && caster.method_5667().equals(g.method_6139())) return false;
        // hits without a caster skip spectators
        if (caster == null && victim.method_7325()) return false;

        // Unscaled and caster-less hits use base unchanged.
        float dmg = base * (scaled && caster != null ? mul(caster, victim) : 1f);
        // The PvP cap applies after scaling. A cap of 0 or less, or the pvp switch, leaves damage
        // uncapped.
        if (victim instanceof class_1657 && pvpCap > 0f
                && !StarBreak.on("pvp")) {
            dmg = Math.min(dmg, pvpCap);
        }
        // Damage of zero or less is a miss: no damage call, knockback or effect.
        if (dmg <= 0f) return false;

        // Velocity is read before the damage call, so knockback builds on the motion the victim
        // had before the hit.
        var vel = victim.method_18798();
        victim.field_6008 = 0; // overrides i-frame
        // A refused hit returns before knockback and the effect, but the i-frame counter stays
        // cleared.
        if (!victim.method_5643(source(victim.method_37908(), key, direct, attacker, pos), dmg)) return false;

        // knock away from the projectile when there is one, else the hit position,
        // else the caster
        class_243 from = direct != null && direct != victim ? direct.method_19538()
                : pos != null ? pos
                : caster != null ? caster.method_19538()
                : victim.method_19538();
        if (knock > 0f || lift > 0f) {
            class_243 away = victim.method_19538().method_1020(from).method_18805(1.0, 0.0, 1.0);
            // A victim standing on or straight above the source has no flat offset, so the push
            // follows the caster's look, or +z without a caster.
            if (away.method_1027() < 1e-4) {
                away = caster != null ? caster.method_5720().method_18805(1.0, 0.0, 1.0) : new class_243(0, 0, 1);
            }
            // Resistance 1 or more removes all push; resistance 0.4 leaves 60%.
            double scale = 1.0 - Math.min(1.0, victim.method_26825(class_5134.field_23718));
            // bosses take half the horizontal push
            double boss = Balance.bossClass(victim) ? 0.5 : 1.0;
            class_243 a = away.method_1029().method_1021(knock * scale * boss);
            // Keeps 20% of horizontal motion and 30% of upward motion, and drops downward motion.
            // lift is scaled by resistance but not halved for bosses.
            victim.method_18800(vel.field_1352 * 0.2 + a.field_1352, Math.max(vel.field_1351, 0) * 0.3 + lift * scale,
                    vel.field_1350 * 0.2 + a.field_1350);
            victim.field_6037 = true;
        }
        // A final copy, because the lambda cannot capture dmg.
        final float finalDmg = dmg;
        StarNet.fx(victim, StarNet.FX_HIT, b -> { b.writeByte(hitKind); b.writeFloat(finalDmg); StarNet.pos(b, from); }); // landed
        return true;
    }

    // ── launch ──
    /**
     * Knockback velocity for {@code victim} pushed along {@code dir} (flattened and
     * normalized internally): the horizontal speed is scaled by knockback resistance,
     * halved for bosses and raised for airborne victims; the upward part is fixed.
     */
    public static class_243 launch(class_1309 victim, class_243 dir, float speed) {
        double scale = 1.0 - Math.min(1.0, victim.method_26825(class_5134.field_23718));
        double boss = Balance.bossClass(victim) ? 0.5 : 1.0;
        double commit = victim.method_24828() ? 1.0 : 1.3; // airborne victims fly further
        class_243 flat = dir.method_18805(1.0, 0.0, 1.0);
        // A vertical or zero dir falls back to +z.
        if (flat.method_1027() < 1.0E-6) flat = new class_243(0, 0, 1);
        class_243 unit = flat.method_1029();
        // The upward part ignores resistance and boss: speed 2 gives 0.32. Speed 2 against a
        // grounded boss with no resistance gives a horizontal speed of 1.0.
        double horiz = speed * scale * boss * commit, up = 0.22 + 0.05 * speed;
        return new class_243(unit.field_1352 * horiz, up, unit.field_1350 * horiz);
    }

    /** True if the source is tagged as a technique or as cursed energy. */
    public static boolean techniqueHit(class_1282 src) {
        return src.method_48789(JujutsuTags.TECHNIQUE) || src.method_48789(Balance.CURSED_ENERGY);
    }
}
