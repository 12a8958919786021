package net.quatero.technique.jogo;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.quatero.Quatero;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.jogo.mixin.DamageSourceInvoker;
import net.minecraft.class_1282;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Volcano damage — its own {@code damage_type} keys and its own resistance.
 *
 * <p>Heat resistance works like fire (potion + Fire Protection) with its own
 * per-level multiplier, and applies to {@link #FIRE} damage.
 */
public final class Heat {
    /**
     * Each key is matched by identity (==) in hurt and hitKind, so callers must pass these
     * constants rather than equal keys built elsewhere.
     */
    private Heat() {}

    public static final class_5321<class_8110> BUG = type("jogo_bug");
    public static final class_5321<class_8110> PALM = type("jogo_palm");
    public static final class_5321<class_8110> VENT = type("jogo_vent");
    public static final class_5321<class_8110> FLAME = type("jogo_flame");
    public static final class_5321<class_8110> MAGMA = type("jogo_magma");
    public static final class_5321<class_8110> METEOR = type("jogo_meteor");
    public static final class_5321<class_8110> RAGE = type("jogo_rage");
    public static final class_5321<class_8110> BURN = type("jogo_burn");
    public static final class_5321<class_8110> HEAT = type("jogo_heat");

    /** Types affected by heat resistance. Bug, Meteor, Rage and Heat stay unscaled. */
    static final Set<class_5321<class_8110>> FIRE = Set.of(PALM, VENT, FLAME, MAGMA, BURN);

    /** Every Volcano-owned damage type. */
    public static final Set<class_5321<class_8110>> ALL =
            Set.of(BUG, PALM, VENT, FLAME, MAGMA, METEOR, RAGE, BURN, HEAT);

    private static class_5321<class_8110> type(String path) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(path));
    }

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    /** Heat resistance for {@code v}: fire resistance effect + Fire Protection armour, floored. */
    public static float resist(class_1309 v) {
        // Fire Protection levels from every stack returned by method_5661 add up, so they stack
        // linearly across pieces.
        int fireProt = 0;
        for (class_1799 stack : v.method_5661())
            fireProt += class_1890.method_8225(class_1893.field_9095, stack);
        return resistOf(v.method_6059(class_1294.field_5918), fireProt);
    }

    /** Pure resistance formula — testable without an entity. */
    public static float resistOf(boolean fireState, int fireProtLevels) {
        VolcanoConfig c = cfg();
        float r = fireState ? c.heatFireRes : 1f;
        // The max(0) stops large level totals from going negative. For example, with heatFireRes
        // 0.5, heatPerFireProt 0.04 and 8 levels: 0.5 × (1 − 0.32) = 0.34.
        r *= Math.max(0f, 1f - c.heatPerFireProt * fireProtLevels);
        // The result is capped at 1, then floored last, so heatFloor wins over everything else.
        return Math.max(c.heatFloor, Math.min(1f, r));
    }

    static float sureHitScale(class_1309 victim, SureHit.Kind kind, @Nullable class_1309 caster) {
        // Only HEAT sure-hits get a scale here; every other kind gets NaN.
        return kind == SureHit.Kind.HEAT ? resist(victim) : Float.NaN;
    }

    /** A damage source carrying the given Volcano key. Without a direct entity it is placed at {@code pos}. */
    public static class_1282 source(class_1937 w, class_5321<class_8110> key,
            @Nullable class_1297 direct, @Nullable class_1297 attacker, @Nullable class_243 pos) {
        class_6880<class_8110> type = w.method_30349()
                .method_30530(class_7924.field_42534).method_40290(key);
        // A source is placed at pos only when there is no direct entity; otherwise pos is ignored
        // and an entity source is built.
        if (pos != null && direct == null)
            return DamageSourceInvoker.quatero$create(type, null, attacker, pos);
        return new class_1282(type, direct, attacker);
    }

    /** True for a Volcano-owned damage source. */
    public static boolean isJogo(class_1282 src) {
        for (class_5321<class_8110> k : ALL)
            if (src.method_49708(k)) return true;
        return false;
    }

    // -------- shield block + hit application --------

    /** {@code [blockedHits, lastWorldTime]} for the shield-block counter. */
    private static final Map<class_1309, int[]> SHIELD = new WeakHashMap<>();

    /**
     * Land one Volcano hit on {@code v}: scales by resistance + shield blocking.
     * {@code pos} is used as the source position for non-entity hits.
     */
    public static boolean hurt(@Nullable class_1309 caster, class_1309 v,
            class_5321<class_8110> key, float amount, @Nullable class_1297 direct,
            @Nullable class_243 pos, boolean area) {
        // Dead targets are skipped, and a caster can never hit itself.
        if (!v.method_5805() || v == caster) return false;
        if (caster != null && !Techniques.canAffect(caster, v, area)) return false;
        // Caster-less hits have no canAffect check, so these exclusions are the only filter.
        if (caster == null && (v.method_7325()
                || (v instanceof class_1657 p && p.method_7337() && p.method_31549().field_7479)))
            return false;
        // Resistance applies before the shield check, so they compound. For example, resist 0.5
        // with a front block gives 0.125 of the amount.
        if (FIRE.contains(key)) amount *= resist(v);
        /* A flame hit blocked from the front takes a quarter; ten rapid blocked
         * hits put the blocking item on cooldown and break the block. */
        if (key == FLAME && v.method_6039() && pos != null) {
            // Both vectors are flattened to the horizontal plane so a height difference doesn't
            // decide "front". The 1e-6 checks avoid normalising a zero vector.
            class_243 rel = pos.method_1020(v.method_19538()).method_18805(1, 0, 1);
            class_243 look = v.method_5828(1f).method_18805(1, 0, 1);
            // A dot product above 0.2 accepts sources within about 78° of the facing direction.
            if (rel.method_1027() > 1e-6 && look.method_1027() > 1e-6
                    && rel.method_1029().method_1026(look.method_1029()) > 0.2) {
                amount *= 0.25f;
                int[] rec = SHIELD.computeIfAbsent(v, x -> new int[2]);
                long now = v.method_37908().method_8510();
                // A block within 6 ticks of the previous one extends the streak; a longer gap
                // restarts it at 1.
                rec[0] = now - rec[1] <= 6 ? rec[0] + 1 : 1;
                rec[1] = (int) now;
                // Only players get the 100-tick item cooldown. The counter then resets, so the
                // next break needs ten more blocks.
                if (rec[0] >= 10 && v instanceof class_1657 p) {
                    p.method_7357()
                            .method_7906(p.method_6030().method_7909(), 100);
                    p.method_6021();
                    p.method_37908().method_8421(p, (byte) 30);
                    rec[0] = 0;
                }
            }
        }
        // A fully resisted or blocked hit does no damage and sends no effect.
        if (amount <= 0f) return false;
        v.field_6008 = 0;
        boolean hit = v.method_5643(source(v.method_37908(), key, direct, caster, pos), amount);
        if (hit) {
            // Effects are sent only for hits that landed.
            hitFx(v, key, amount, direct, pos, caster);
        }
        return hit;
    }

    /** Volcano event 11: {@code [kind:byte][damage:float][fx pos]}. */
    static void hitFx(class_1309 v, class_5321<class_8110> key, float amount,
            @Nullable class_1297 direct, @Nullable class_243 pos,
            @Nullable class_1309 caster) {
        int kind = hitKind(key, direct);
        // FLAME, MAGMA and anything that maps to 8 send no event 11.
        if (kind == 4 || kind == 5 || kind == 8) return;
        // The effect origin prefers the direct entity (unless it is the victim), then pos, then
        // the caster, then the victim.
        class_243 from = direct != null && direct != v ? direct.method_19538()
                : pos != null ? pos
                : caster != null ? caster.method_19538() : v.method_19538();
        VolcanoNet.fx(v, VolcanoNet.FX_HIT, b -> {
            b.writeByte(kind);
            b.writeFloat(amount);
            VolcanoNet.pos(b, from);
        });
    }

    /**
     * These codes are the kind byte of event 11. VENT splits on whether the direct entity is a
     * VentEntity. BURN, HEAT and any foreign key all map to 8.
     */
    static int hitKind(class_5321<class_8110> key, @Nullable class_1297 direct) {
        if (key == BUG) return 0;
        if (key == PALM) return 1;
        if (key == VENT) return direct instanceof VentEntity ? 2 : 3;
        if (key == FLAME) return 4;
        if (key == MAGMA) return 5;
        if (key == METEOR) return 6;
        if (key == RAGE) return 7;
        return 8;
    }

    /** Damage multiplier for a Volcano user taking vanilla fire damage. */
    static float bodyScale(class_1309 v, class_1282 src) {
        // Only Volcano technique users are rescaled.
        if (Techniques.of(v) != VolcanoTechnique.INSTANCE) return 1f;
        // Only fire-tagged types registered under the minecraft namespace qualify; sources without
        // a key keep 1f.
        if (src.method_48789(class_8103.field_42246)
                && "minecraft".equals(src.method_48793().method_40230()
                .map(k -> k.method_29177().method_12836()).orElse("")))
            return cfg().vanillaFireMul;
        return 1f;
    }
}
