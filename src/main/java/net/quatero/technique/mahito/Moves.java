/*
 * Implements Mahito's casts. Each cast method takes the caster, its TransfigTechnique.St and the
 * current tick. It checks readiness deadlines in St, pays cursed energy through pay, and writes
 * new absolute-tick deadlines back into St. The per-tick methods (tickSpeed, tickDrill, tickLegs)
 * read those same deadlines to apply movement and fire delayed effects. Toggled forms use
 * Long.MAX_VALUE as their end tick and last until they are switched off, while the "timed" break
 * gives them fixed lengths. installWeapon hooks these states into Combat's melee pricing.
 */
package net.quatero.technique.mahito;

import java.util.UUID;
import java.util.function.Function;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.Fb1230Break;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Look;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2743;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Mahito's move kit: weapons, speed, drill, shrink, legs, wings, instant, spirit form and wave.
 */
final class Moves {
    private Moves() {}

    /** Live config; read at cast time. */
    static TransfigConfig cfg() {
        return MahitoModule.CONFIG;
    }

    /**
     * A fixed id lets speed() find and replace its own modifier instead of stacking a new copy
     * each tick.
     */
    static final UUID SPEED_ID = UUID.fromString("7c41e2d0-5a9b-4f3e-8d21-1190a0c0de11");

    /** Damage type key of the spirit wave. */
    static final class_5321<class_8110> WAVE =
            class_5321.method_29179(class_7924.field_42534, Quatero.id("mahito_wave"));

    /** Weapon lever, wrapped around the previously installed one. */
    static void installWeapon() {
        // Captures the current lever so that entities without a Mahito weapon still reach whatever
        // was installed earlier; each call adds one more wrapping layer.
        Function<class_1309, Combat.Weapon> prev = Combat.WEAPON;
        Combat.WEAPON = e -> {
            Combat.Weapon w = weapon(e);
            return w != null ? w : prev.apply(e);
        };
    }

    /** Weapon for Combat.attack pricing; null = fall through to other techniques. */
    @Nullable
    static Combat.Weapon weapon(class_1309 e) {
        // Returns null early when the world flag field_9236 is set or the entity lacks the
        // technique, so other techniques get to decide.
        if (e.method_37908().field_9236 || !TransfigTechnique.is(e)) return null;
        TransfigTechnique.St st = TransfigTechnique.peek(e);
        if (st == null) return null;
        // The "blade" break is checked before the spirit branch, so it turns off the spirit weapon
        // as well as the forms.
        if (MahitoBreak.on("blade")) return null;
        // Spirit takes priority over the stored form.
        if (st.spiritUntil > TransfigTechnique.now(e)) return SPIRIT; // shapeshifted
        return switch (st.form) {
            case BLADE -> BLADE;
            case MACE -> MACE;
            default -> null; // HAND = plain punch
        };
    }

    /**
     * The blade never narrows the swing: with base 30 and a configured 40 the half angle is 40,
     * and with base 50 it stays 50.
     */
    static final Combat.Weapon BLADE = new Combat.Weapon() {
        public float bonus(class_1309 e) { return cfg().mhBladeBonus; }
        public double reachAdd() { return cfg().mhBladeReachAdd; }
        public double halfAngle(double base, int step) {
            return Math.max(base, cfg().mhBladeHalfAngle);
        }
        public int maxTargets() { return 3; }
    };
    /**
     * Reach and angle keep Combat.Weapon's defaults; the knockback multiplier is the same at every
     * combo step.
     */
    static final Combat.Weapon MACE = new Combat.Weapon() {
        public float bonus(class_1309 e) { return cfg().mhMaceBonus; }
        public int maxTargets() { return 2; }
        public float knockbackMul(int step) { return cfg().mhMaceKnock; }
    };
    static final Combat.Weapon SPIRIT = new Combat.Weapon() {
        public float bonus(class_1309 e) { return 0f; }
        public double reachAdd() { return cfg().mhSpiritReachAdd; }
        public double halfAngle(double base, int step) {
            // Steps 0 to 2 widen to at least 45 degrees; from step 3 the angle is fixed at 75, so
            // a base of 90 drops to 75.
            return step >= 3 ? 75 : Math.max(base, 45); // finisher sweep
        }
        public int maxTargets() { return 4; }
    };

    /** Never-expiring timer value. */
    static final long ON = Long.MAX_VALUE;

    /** Sets the movement-speed multiplier modifier; a multiplier of 1 removes it. */
    static void speed(class_1309 c, double mul) {
        // An entity without this attribute is left unchanged.
        class_1324 inst = c.method_5996(class_5134.field_23719);
        if (inst == null) return;
        class_1322 mod = inst.method_6199(SPEED_ID);
        // The stored amount is the multiplier minus one, so 1.3 is stored as 0.3.
        double want = mul - 1;
        // tickSpeed calls this every tick, so an unchanged value returns here instead of removing
        // and re-adding the modifier.
        if (mod != null && Math.abs(mod.method_6186() - want) < 1.0e-6) return;
        // Removes the old modifier first so the id is free for the new one.
        inst.method_6200(SPEED_ID);
        // A value of about zero leaves the attribute with no modifier at all.
        if (Math.abs(want) > 1.0e-6) {
            inst.method_26835(new class_1322(SPEED_ID, "quatero mahito",
                    want, class_1322.class_1323.field_6331));
        }
    }

    /** Per-tick speed from the active forms. */
    static void tickSpeed(class_1309 c, TransfigTechnique.St s, long now) {
        // Sources do not stack: with shrink at 1.2 and legs at 1.5 the result is 1.5. The 1.0
        // floor also means a configured speed below 1 never slows the caster.
        double want = 1.0; // the strongest active source
        if (now < s.shrinkUntil) want = Math.max(want, cfg().mhShrinkSpeed);
        if (now < s.legsUntil) want = Math.max(want, cfg().mhLegsSpeed);
        // Spirit speed applies only after the form animation, that is, from spiritFormEnd onward.
        if (now < s.spiritUntil && now >= s.spiritFormEnd) want = Math.max(want, cfg().mhSpiritSpeed);
        speed(c, want);
    }

    // --- drill ---

    static void drill(class_1309 c, TransfigTechnique.St s, long now) {
        // drillAt is -1 when idle and otherwise holds the fire tick, so a second cast during the
        // windup is ignored. The cooldown counts from the cast, so it includes the windup.
        if (now < s.drillReady || s.drillAt >= 0) return;
        if (!pay(c, cfg().mhDrillCost)) return;
        // For example, a windup of 10 cast at tick 100 fires in tickDrill at tick 110.
        s.drillAt = now + cfg().mhDrillWindup;
        s.drillReady = now + cfg().mhDrillCooldown;
        Net.anim(c, "mh:drill");
        MahitoSounds.play(c, MahitoSounds.FORM, 0.8f, 1.2f);
    }

    /** Fires the drill once the windup is over. */
    static void tickDrill(class_1309 c, TransfigTechnique.St s, long now) {
        if (s.drillAt < 0 || now < s.drillAt) return;
        // Reset before shooting, so each cast fires exactly once.
        s.drillAt = -1;
        DrillEntity.shoot(c);
        MahitoSounds.play(c, MahitoSounds.DRILL, 1f, 1f);
    }

    // --- shrink ---

    static boolean oldTimed() {
        // With the "timed" break on, shrink, legs and wings get fixed lengths and cannot be
        // toggled off by recasting.
        return MahitoBreak.on("timed");
    }

    /**
     * Builds a box on the entity's feet, using the current width and height scaled by k. It
     * shrinks that box by 1.0e-4 so that surfaces merely touching it do not count, then returns
     * the world check method_8587 for it. When shrunk with scale 0.5, k is 2, which tests the
     * full-size box.
     */
    static boolean roomFor(class_1309 c, double k) {
        class_238 box = c.method_5829();
        double w = box.method_17939() * k, h = box.method_17940() * k;
        class_243 p = c.method_19538();
        class_238 space = new class_238(
                p.field_1352 - w / 2, p.field_1351, p.field_1350 - w / 2,
                p.field_1352 + w / 2, p.field_1351 + h, p.field_1350 + w / 2)
                .method_1011(1.0e-4);
        return c.method_37908().method_8587(c, space);
    }

    static void shrink(class_1309 c, TransfigTechnique.St s, long now) {
        // shrinkReady guards both directions of the toggle.
        if (now < s.shrinkReady) return;
        if (now < s.shrinkUntil) {
            if (oldTimed()) return; // old version ran out the clock
            // Growing back needs room for the unshrunk box.
            if (!roomFor(c, 1f / cfg().mhShrinkScale)) {
                TransfigTechnique.tell(c, "no_room");
                return;
            }
            // Zero ends the shrink, since now is never below it.
            s.shrinkUntil = 0;
            s.shrinkReady = now + cfg().mhToggleGuard;
            c.method_18382();
            Net.anim(c, "mh:form");
            MahitoSounds.play(c, MahitoSounds.FORM, 1f, 1.1f);
            return;
        }
        if (!pay(c, cfg().mhShrinkCost)) return;
        // shrinkAt is the start tick that slipping measures from.
        s.shrinkAt = now;
        // In timed mode the shrink lasts 34 ticks and then cannot be recast for 100 ticks.
        s.shrinkUntil = oldTimed() ? now + 34 : Long.MAX_VALUE;
        s.shrinkReady = now + (oldTimed() ? 100 : cfg().mhToggleGuard);
        c.method_18382();
        Net.anim(c, "mh:form");
        MahitoSounds.play(c, MahitoSounds.FORM, 1f, 1.4f);
    }

    /** Whether the shrunk scale is active. */
    static boolean shrunk(class_1309 c) {
        TransfigTechnique.St s = TransfigTechnique.peek(c);
        long now = TransfigTechnique.now(c);
        // The "shrink" break turns off the scale while leaving the timer untouched.
        return s != null && now < s.shrinkUntil && !MahitoBreak.on("shrink");
    }

    /** True within mhShrinkSlip ticks (plus 4) of shrinking. */
    static boolean slipping(class_1309 c) {
        TransfigTechnique.St s = TransfigTechnique.peek(c);
        long now = TransfigTechnique.now(c);
        // For example, with mhShrinkSlip at 6 and a shrink at tick 200, this holds through tick
        // 210.
        return s != null && now < s.shrinkUntil && now - s.shrinkAt <= cfg().mhShrinkSlip + 4
                && !MahitoBreak.on("slip");
    }

    // --- legs + wings ---

    static boolean legsOn(TransfigTechnique.St s, long now) {
        return now < s.legsUntil;
    }

    static boolean wingsOn(TransfigTechnique.St s, long now) {
        return now < s.wingsUntil;
    }

    /** Off → legs on the ground or wings in the air (paid); on → off free. */
    static void legsOrWings(class_1309 c, TransfigTechnique.St s, long now) {
        // formGuard is the debounce between successive toggles of this form.
        if (now < s.formGuard) return;
        if (legsOn(s, now) || wingsOn(s, now)) {
            if (oldTimed()) return;
            // Switching off is free and also cancels any dash or flaps still pending.
            s.reachUntil = 0; s.wingsUntil = 0; s.legsUntil = 0; s.flapsLeft = 0; s.dashLeft = 0;
            s.formGuard = now + cfg().mhToggleGuard;
            MahitoSounds.play(c, MahitoSounds.FORM, 1f, 1.1f);
            return;
        }
        // A recast while on cooldown in untimed mode still pays and shows the form, but without
        // dash or flaps, and it does not restart the cooldown.
        boolean fresh = now >= s.legsReady; // off cooldown: dash / flaps included
        if (oldTimed() && !fresh) return;
        if (!pay(c, cfg().mhLegsCost)) return;
        if (fresh) s.legsReady = now + cfg().mhLegsCooldown;
        s.formGuard = now + cfg().mhToggleGuard;
        // Being on the ground gives legs; being in the air gives wings.
        if (c.method_24828()) {
            s.legsAt = now;
            // In timed mode this is a 4-tick delay, 6 dash ticks, then 40 more ticks.
            s.legsUntil = oldTimed() ? now + 4 + 6 + 40 : Long.MAX_VALUE;
            if (fresh) {
                s.dashLeft = 6;
                s.dashDir = class_243.method_1030(0f, c.method_36454());
                // The reach bonus covers the delay and the dash, then mhLegsReachTicks beyond
                // them.
                s.reachUntil = now + 4 + 6 + cfg().mhLegsReachTicks;
                Net.anim(c, "mh:dash");
            }
            MahitoSounds.play(c, MahitoSounds.FORM, 1f, 0.9f);
        } else {
            s.wingsAt = now;
            s.flapsLeft = fresh ? cfg().mhWingsFlaps : 0;
            // For example, 3 flaps in timed mode give 4 + 24 + 60 = 88 ticks.
            s.wingsUntil = oldTimed() ? now + 4 + 8L * cfg().mhWingsFlaps + 60 : Long.MAX_VALUE;
            MahitoSounds.play(c, MahitoSounds.FORM, 1f, 0.8f);
        }
    }

    /** Per-tick legs dash and wing flight. */
    static void tickLegs(class_1309 c, TransfigTechnique.St s, long now) {
        // The dash starts 4 ticks after legsAt and lasts 6 ticks of mhLegsDash/6 each, so it
        // covers mhLegsDash in total. Vertical speed is capped at 0.05 so the dash never launches
        // upward. Setting field_6037 lets the sync at the end send the velocity.
        if (s.dashLeft > 0 && now - s.legsAt >= 4 && !MahitoBreak.on("legs")) {
            s.dashLeft--;
            class_243 step = s.dashDir.method_1021(cfg().mhLegsDash / 6.0);
            c.method_18800(step.field_1352, Math.min(c.method_18798().field_1351, 0.05), step.field_1350);
            c.field_6037 = true;
            // dashLeft is 5 right after the first decrement, so the sound plays once at the start.
            if (s.dashLeft == 5) MahitoSounds.play(c, MahitoSounds.DASH, 1f, 1f);
            s.dashMoved += step.method_37267();
        }
        if (now < s.wingsUntil && now - s.wingsAt >= 4) {
            // age counts from the end of the 4-tick delay, so flaps fire at ages 0, 8, 16 and so
            // on. Between flaps, while some remain, neither branch runs.
            long age = now - s.wingsAt - 4;
            if (s.flapsLeft > 0 && age % 8 == 0 && !MahitoBreak.on("wings")) {
                s.flapsLeft--;
                class_243 forward = class_243.method_1030(0f, c.method_36454()).method_1021(0.25);
                // Each flap sets the vertical speed to 0.62 and moves forward 0.25 plus half the
                // current horizontal velocity.
                c.method_18800(forward.field_1352 + c.method_18798().field_1352 * 0.5, 0.62,
                        forward.field_1350 + c.method_18798().field_1350 * 0.5);
                c.field_6037 = true;
                MahitoSounds.play(c, MahitoSounds.WINGS, 1f, 1f);
            } else if (s.flapsLeft <= 0) {
                // gentle glide while falling
                if (c.method_18798().field_1351 < -0.08 && !c.method_24828()) {
                    class_243 glide = class_243.method_1030(0f, c.method_36454()).method_1021(0.32);
                    c.method_18800(glide.field_1352, -0.08, glide.field_1350);
                    c.field_6037 = true;
                }
                c.field_6017 = 0;
                // In timed mode the wings end once the caster is on the ground and more than 10
                // ticks past the delay.
                if (oldTimed() && c.method_24828() && age > 10) s.wingsUntil = now;
            }
        }
        // sync the changed velocity to the player's client
        if (c instanceof class_3222 sp && c.field_6037) {
            sp.field_13987.method_14364(new class_2743(sp));
        }
    }

    // --- zone ---

    static boolean inZone(class_1309 c) {
        Combat.State st = Combat.peek(c);
        // The zone counts as active through zoneUntil itself, inclusive.
        return st != null && TransfigTechnique.now(c) <= st.zoneUntil;
    }

    /** With the "zonegate" break on, instant and spirit need the zone. */
    static boolean zoneGateFails(class_1309 c) {
        if (MahitoBreak.on("zonegate") && !inZone(c)) {
            TransfigTechnique.tell(c, "need_zone");
            return true;
        }
        return false;
    }

    // --- instant ---

    /** Instant casts, hits of the last one, and refusals. */
    static int instants, lastInstantHits, refusedInstants;

    /** The soul damage of the last instant hit. */
    public static float lastInstantSoul;

    /** The instant is refused while the caster owns a domain. */
    static boolean ownDomainBlocksInstant(class_1309 c) {
        // The "instantown" break lifts this refusal.
        return Endonka.owned(c.method_5667()) != null
                && !Fb1230Break.on("instantown");
    }

    static boolean sealed(class_1309 c) {
        TransfigTechnique.St s = TransfigTechnique.peek(c);
        return s != null && TransfigTechnique.now(c) < s.sealUntil;
    }

    /** Soul pulse hitting every living entity within the instant radius. */
    static boolean instant(class_1309 c, TransfigTechnique.St s, long now) {
        // Checks run in this order: own domain, zone gate, grade lock, cooldown, then payment.
        // Cooldown and seal are set only after payment succeeds, and only the first refusal is
        // counted.
        if (ownDomainBlocksInstant(c)) {
            TransfigTechnique.tell(c, "instant_own");
            refusedInstants++;
            return false; // no CE, no cooldown
        }
        if (zoneGateFails(c)) return false;
        if (Techniques.featureLocked(c, TransfigTechnique.ID + "#instant") != null) {
            TransfigTechnique.tell(c, "grade_special");
            return false;
        }
        if (now < s.instantReady) return false;
        if (!pay(c, cfg().mhInstantCost)) return false;
        s.instantReady = now + cfg().mhInstantCooldown;
        s.sealUntil = now + cfg().mhInstantSeal;
        float r = cfg().mhInstantRadius;
        int hit = 0;
        // The box is grown by r, then filtered by squared distance to form a sphere: with r 6,
        // anything within 36 squared distance is kept.
        for (class_1309 t : c.method_37908().method_8390(
                class_1309.class, c.method_5829().method_1014(r),
                e -> e != c && e.method_5805() && e.method_5858(c) <= r * r)) {
            if (!Techniques.canAffect(c, t, true)) continue;
            // Transfigured entities whose method_6139 matches the caster's UUID are skipped.
            if (t instanceof TransfiguredEntity th && c.method_5667().equals(th.method_6139())) continue;
            t.field_6008 = 0; // damage lands immediately
            // The zone multiplier is applied per target, and lastInstantSoul keeps the last
            // computed value even when the hit does not land.
            float soul = cfg().mhInstantSoul * Combat.zoneMul(c, Quatero.CONFIG.zoneMahitoInstantMul);
            lastInstantSoul = soul;
            // The flag is raised only around the damage call, and the finally clears it even if
            // that call throws, so later damage is unaffected.
            Combat.zoneOwnMul = true;
            boolean landed;
            try {
                // The "instant" break skips the damage call, so no target is distorted or counted.
                landed = !MahitoBreak.on("instant") && t.method_5643(TransfigTechnique.source(c,
                        TransfigTechnique.TOUCH), soul);
            } finally {
                Combat.zoneOwnMul = false;
            }
            if (landed) {
                Soul.distort(t, cfg().mhShiftAt, Techniques.featureOpen(c, TransfigTechnique.ID + "#shift"));
                Soul.ARM_TWIST.put(t.method_5667(), now + cfg().mhArmTwistTicks);
                MahitoNet.touch(c, t, 3, false,
                        Soul.distortion(t), Soul.woundLevel(t),
                        t.method_19538().method_1031(0, t.method_17682() * 0.6, 0));
                hit++;
            }
        }
        // Every paid cast counts here, including casts that hit nothing.
        instants++;
        lastInstantHits = hit;
        MahitoNet.instant(c, r);
        MahitoSounds.play(c, MahitoSounds.INSTANT, 2f, 1f);
        Net.anim(c, "mh:instant");
        return true;
    }

    // --- spirit form ---

    static int spirits, reverts;

    static boolean spirit(class_1309 c, TransfigTechnique.St s, long now) {
        // Recasting while in spirit form does nothing; the form ends through endSpirit.
        if (now < s.spiritUntil) return false; // already a spirit
        if (zoneGateFails(c)) return false;
        if (now < s.spiritReady) return false;
        // Requires a box 12% larger than full size; when shrunk with scale 0.5, k becomes 2 × 1.12
        // = 2.24.
        double inflate = (now < s.shrinkUntil ? 1f / cfg().mhShrinkScale : 1f) * 1.12;
        if (!roomFor(c, inflate)) {
            TransfigTechnique.tell(c, "no_room");
            return false;
        }
        if (!pay(c, cfg().mhSpiritCost)) return false;
        s.spiritAt = now;
        s.spiritFormEnd = now + cfg().mhSpiritForm;
        // In timed mode the form ends 400 ticks after its animation; otherwise it lasts until
        // endSpirit.
        s.spiritUntil = oldTimed() ? s.spiritFormEnd + 400 : Long.MAX_VALUE;
        // the form clears every other state
        s.form = TransfigTechnique.Form.HAND;
        s.shrinkUntil = 0; s.reachUntil = 0; s.wingsUntil = 0; s.legsUntil = 0;
        s.flapsLeft = 0; s.dashLeft = 0;
        c.method_18382();
        Net.anim(c, "mh:spirit");
        MahitoSounds.play(c, MahitoSounds.SPIRIT, 1.6f, 1f);
        // Only player casters get the spirit texture.
        if (c instanceof class_3222 sp)
            Look.set(sp, Look.State.texture(
                    Quatero.id("textures/entity/mahito_spirit.png"), false, false));
        spirits++;
        return true;
    }

    static boolean inSpirit(class_1309 c) {
        TransfigTechnique.St s = TransfigTechnique.peek(c);
        // Unlike spiritActive, this also holds during the form animation.
        return s != null && TransfigTechnique.now(c) < s.spiritUntil;
    }

    /** True once the form animation is over. */
    static boolean spiritActive(class_1309 c) {
        TransfigTechnique.St s = TransfigTechnique.peek(c);
        long now = TransfigTechnique.now(c);
        return s != null && now < s.spiritUntil && now >= s.spiritFormEnd;
    }

    /** Ends the spirit form; ending by a hit also staggers. */
    static void endSpirit(class_1309 c, TransfigTechnique.St s, boolean byHit) {
        // endSpirit sets spiritUntil to 0, so a repeated call does nothing and does not re-arm the
        // cooldown.
        if (s.spiritUntil <= 0) return;
        long now = TransfigTechnique.now(c);
        s.spiritUntil = 0;
        s.spiritReady = now + cfg().mhSpiritCooldown;
        c.method_18382();
        if (c instanceof class_3222 sp)
            Look.set(sp, Look.State.NONE);
        if (byHit) {
            Combat.stagger(c, cfg().mhSpiritStagger);
            reverts++;
        }
        MahitoSounds.play(c, MahitoSounds.SPIRIT_END, 1.4f, 1f);
    }

    // --- wave ---

    /** Straight wave ahead of the caster: damages and pushes back. */
    static void wave(class_1309 c, TransfigTechnique.St s, long now) {
        // The wave pays no cursed energy; waveReady is its only gate.
        if (now < s.waveReady) return;
        s.waveReady = now + cfg().mhSpiritWaveCooldown;
        class_243 dir = class_243.method_1030(0f, c.method_36454());
        class_243 from = c.method_19538();
        double range = cfg().mhSpiritWaveRange;
        // Sweeps the caster's box along the wave and widens it, to collect candidates that the
        // projection test below then narrows.
        class_238 box = c.method_5829()
                .method_18804(dir.method_1021(range)).method_1009(1.5, 1, 1.5);
        for (class_1309 t : c.method_37908().method_8390(
                class_1309.class, box, e -> e != c && e.method_5805())) {
            class_243 rel = t.method_19538().method_1020(from);
            // along is the distance ahead and aside is the offset from the line. Because dir is
            // flat, height counts toward aside: a target 5 ahead and 2 above gives an aside of 2
            // and is skipped.
            double along = rel.method_1026(dir);
            double aside = rel.method_1020(dir.method_1021(along)).method_37267();
            if (along < 0 || along > range || aside > 1.6) continue;
            if (!Techniques.canAffect(c, t, true)) continue;
            if (t instanceof TransfiguredEntity th && c.method_5667().equals(th.method_6139())) continue;
            // The damage source is resolved from the WAVE key for each target, with the caster as
            // both of its entity arguments.
            if (t.method_5643(new class_1282(
                    c.method_37908().method_30349().method_30530(class_7924.field_42534)
                            .method_40290(WAVE),
                    c, c), cfg().mhSpiritWaveDamage)) {
                // Knockback and its sync flag apply only when the damage landed.
                t.method_5762(dir.field_1352 * 0.8, 0.25, dir.field_1350 * 0.8);
                t.field_6037 = true;
            }
        }
        MahitoNet.wave(c, dir, (float) range);
        Net.anim(c, "mh:wave");
        MahitoSounds.play(c, MahitoSounds.SHIFT, 1.2f, 0.7f);
    }

    // --- helpers ---

    static boolean pay(class_1309 c, float cost) {
        // Missing jujutsu data counts as a failed payment and sends the same message.
        JujutsuData d = Techniques.data(c);
        if (d != null && d.tryPay(cost)) return true;
        TransfigTechnique.tell(c, "no_ce");
        return false;
    }

    static boolean melee(class_1282 src) {
        // Holds only when a living attacker is both method_5529 and method_5526, and the source
        // lacks the class_8103.field_42247 tag.
        return src.method_5529() instanceof class_1309
                && src.method_5526() == src.method_5529()
                && !src.method_48789(class_8103.field_42247);
    }

}
