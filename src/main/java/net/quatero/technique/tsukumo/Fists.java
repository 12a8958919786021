/*
 * Runs the close-range moves of the star technique: a three-step light combo, a chargeable mass
 * fist, a flying kick, and a watcher that turns fist-launched targets into wall impacts. Each move
 * has a start method that checks its cooldown slot in s.ready and calls StarRageTechnique.begin.
 * Each also has a tick method driven by s.t that fires its hit on a fixed tick and calls finish
 * once the move's length is reached. front picks the nearest valid target in a cone and is shared
 * by the combo and the fist. A landed fist registers a Flight in the static FLIGHTS list, which
 * tickWalls walks to detect wall hits.
 */
package net.quatero.technique.tsukumo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class Fists {
    /**
     * Hit counters shared by every caster; this class only increments them and never resets them.
     */
    public static int jabHits, fistHits, wallHits, kickHits, guardBreaks;

    private Fists() {}

    /**
     * Every method reads the config through this call, so a replaced TsukumoModule.CONFIG takes
     * effect on the next call.
     */
    static StarRageConfig cfg() {
        return TsukumoModule.CONFIG;
    }

    /** the attack cone: within gap+reach, facing within arc, not an ally. */
    @Nullable
    static class_1309 front(class_1309 who, double gap, double arcDeg) {
        // The look vector is flattened and normalized, with +z as a fallback when it has almost no
        // horizontal part, so the cone test ignores pitch.
        class_243 look = who.method_5720().method_18805(1, 0, 1);
        if (look.method_1027() < 1.0e-6) {
            look = new class_243(0, 0, 1);
        }
        look = look.method_1029();
        // Point at 60% of the caster's height, used with boxDist so that a target whose box
        // reaches close to the caster's chest counts even when its centre is farther away.
        class_243 eye = who.method_19538().method_1031(0, who.method_17682() * 0.6, 0);
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        // arcDeg is the largest allowed angle from the look direction, so the full cone is twice
        // as wide; for example, 45 gives cos 0.707.
        double cos = Math.cos(Math.toRadians(arcDeg));
        // Candidates come from the caster's box grown by gap + 1.5 on each side, excluding the
        // caster itself and any entity failing the two predicate checks.
        for (class_1309 other : who.method_37908().method_8390(class_1309.class,
                who.method_5829().method_1014(gap + 1.5), e ->
                e != who && e.method_5805() && !e.method_7325())) {
            if (StarRageTechnique.mine(who, other)) {
                continue;
            }
            if (!Techniques.canAffect(who, other, false)) {
                continue;
            }
            class_243 rel = other.method_19538().method_1020(who.method_19538()).method_18805(1, 0, 1);
            double reach = gap + other.method_17681() * 0.5;
            // A target is in reach if either its horizontal centre distance or the eye-to-box
            // distance is within gap plus half its width; for example, gap 3 and width 0.6 give
            // reach 3.3.
            if (Math.min(rel.method_1033(), boxDist(other.method_5829(), eye)) > reach) {
                continue;
            }
            double dy = other.method_23318() - who.method_23318();
            // Vertical window: the target's y may be up to 2.4 above or 2.0 below the caster's.
            if (dy > 2.4 || dy < -2.0) {
                continue;
            }
            // Targets within 0.5 blocks horizontally (squared length 0.25) skip the angle test,
            // because the direction to such a close point is unreliable.
            if (rel.method_1027() > 0.25 && rel.method_1029().method_1026(look) < cos) {
                continue;
            }
            // The nearest by horizontal distance wins; on a tie, the first one found is kept.
            double d = rel.method_1033();
            if (d < bestD) {
                bestD = d;
                best = other;
            }
        }
        return best;
    }

    /**
     * Distance from a point to a box, 0 when the point is inside. On each axis it takes the gap
     * past the nearer bound, or 0 between the bounds; for example, bounds 0..1 and point 3 give 2
     * on that axis.
     */
    static double boxDist(class_238 box, class_243 point) {
        double dx = Math.max(Math.max(box.field_1323 - point.field_1352, 0), point.field_1352 - box.field_1320);
        double dy = Math.max(Math.max(box.field_1322 - point.field_1351, 0), point.field_1351 - box.field_1325);
        double dz = Math.max(Math.max(box.field_1321 - point.field_1350, 0), point.field_1350 - box.field_1324);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // ==== light combo ====

    static void combo(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        long now = StarRageTechnique.now(who);
        if (now < s.ready[StarRageTechnique.CD_COMBO]) {
            StarRageTechnique.deny(who, "wait");
            return;
        }
        // Continues the chain only while inside comboUntil and before step 3, otherwise restarts
        // at 1; for example, comboStep 2 within the window gives 3, while comboStep 3 or an
        // expired window gives 1.
        int step = now <= s.comboUntil && s.comboStep < 3 ? s.comboStep + 1 : 1;
        startStep(who, s, step);
    }

    private static void startStep(class_1309 who, StarRageTechnique.State s, int step) {
        StarRageConfig c = cfg();
        // Each step pays comboCost separately. A failed payment resets comboStep to 0, so the
        // chain restarts at step 1.
        if (!StarRageTechnique.pay(who, s, c.comboCost)) {
            StarRageTechnique.deny(who, "ce");
            s.comboStep = 0;
            return;
        }
        StarRageTechnique.begin(who, s, StarRageTechnique.Cast.COMBO, false, -0.30);
        s.paid = true;
        s.comboStep = step;
        // Cleared so a press buffered during the previous step does not chain again from this one.
        s.comboQueued = false;
        s.dir = who.method_5720();
        StarRageTechnique.anim(who, step == 1 ? "star:jab_r" : step == 2 ? "star:upper_l" : "star:straight");
        // Step 3, the straight, plays at a lower pitch than the two lighter steps.
        who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
                StarSounds.JAB, class_3419.field_15248, 0.8F, step == 3 ? 0.85F : 1.05F);
    }

    static void tickCombo(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // idx is comboStep - 1 bounded to 0..2. It indexes COMBO_WIND and COMBO_LEN and selects
        // the per-step damage, knockback and lift.
        int idx = class_3532.method_15340(s.comboStep - 1, 0, 2);
        // The hit is resolved once, on the wind-up tick of the current step.
        if (s.t == StarRageTechnique.COMBO_WIND[idx]) {
            class_1309 hit = front(who, c.comboReach, 45);
            float dmg = idx == 0 ? c.jabDamage : idx == 1 ? c.upperDamage : c.straightDamage;
            // Knockback is halved after the multiplier; for example, the straight with
            // starKnockMul 2 gives 1.5 * 2 * 0.5 = 1.5, and a jab gives 0.5.
            float kb = (idx == 2 ? 1.5F : 0.5F) * c.starKnockMul * 0.5F;
            float lift = idx == 1 ? 0.6F : 0.08F;
            int kind = idx == 2 ? 1 : 0;
            // -1 tells the effect packet that nothing was hit; the swing effect is sent even on a
            // miss.
            int hitId = -1;
            if (hit != null && StarDamage.hurt(who, hit, StarDamage.FIST, dmg, who, null, false,
                    cfg().starPvpCap, true, kb, lift, kind)) {
                jabHits++;
                s.jabs++;
                s.targetId = hit.method_5628();
                hitId = hit.method_5628();
                who.method_37908().method_43128(null, hit.method_23317(), hit.method_23318() + 1,
                        hit.method_23321(), idx == 2 ? StarSounds.FIST_HIT : StarSounds.HIT_LIGHT,
                        class_3419.field_15248, idx == 2 ? 1.1F : 0.9F, 1.1F);
            }
            int fx = idx == 0 ? StarNet.FIST_JAB : idx == 1 ? StarNet.FIST_UPPER : StarNet.FIST_STRAIGHT;
            int targetId = hitId;
            class_243 dir = who.method_5720();
            StarNet.fx(who, StarNet.FX_FIST, b -> {
                b.writeByte(fx);
                b.writeByte(0);
                StarNet.dir(b, dir);
                b.method_10804(targetId);
            });
        }
        if (s.t >= StarRageTechnique.COMBO_LEN[idx]) {
            long now = StarRageTechnique.now(who);
            // comboQueued is read before finish is called and acted on after it.
            boolean comboQueued = s.comboQueued;
            StarRageTechnique.finish(who, s);
            // After the third step the chain resets and cooldown slot CD_COMBO starts. Earlier steps
            // instead open the follow-up window.
            if (s.comboStep >= 3) {
                s.comboStep = 0;
                StarRageTechnique.cooldown(who, s, StarRageTechnique.CD_COMBO, c.comboCooldown);
            } else {
                s.comboUntil = now + c.comboWindow;
                // A press buffered during this step starts the next step straight away, and
                // startStep charges its cost again.
                if (comboQueued) {
                    startStep(who, s, s.comboStep + 1);
                }
            }
        }
    }

    // ==== star fist ====

    static void startCharge(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        if (StarRageTechnique.now(who) < s.ready[StarRageTechnique.CD_FIST]) {
            StarRageTechnique.deny(who, "wait");
            // Clearing rHeld on a denial makes the press count as let go.
            s.rHeld = false;
            return;
        }
        // Only the level-1 cost is checked here; payment waits until release, where the level is
        // known.
        if (Techniques.data(who).ce < Mass.at(c.fistCost, 1)) {
            StarRageTechnique.deny(who, "ce");
            s.rHeld = false;
            return;
        }
        // The charge is begun without paying and without setting s.paid.
        StarRageTechnique.begin(who, s, StarRageTechnique.Cast.CHARGE, false, -0.65);
        s.level = 1;
        s.lastLevel = 1;
        StarRageTechnique.anim(who, "star:fist_charge", 0, false, "star:fist_charge_hold");
        StarNet.fx(who, StarNet.FX_MASS, b -> {
            b.writeByte(StarNet.MASS_START);
            b.writeByte(0);
        });
        who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
                StarSounds.MASS_STEP, class_3419.field_15248, 0.9F, 1.3F);
    }

    static void tickCharge(class_1309 who, StarRageTechnique.State s) {
        // Ticks held are measured from rDownAt, and the level derived from them never drops below
        // 1.
        int ticks = (int) (StarRageTechnique.now(who) - s.rDownAt);
        int cap = Mass.cap(who);
        s.level = Math.max(1, Mass.levelAt(ticks, cfg().massFirstTick, StarRageTechnique.step(who, s), cap));
        // The level-up effect and sound fire once per new level, not every tick.
        if (s.level != s.lastLevel) {
            s.lastLevel = s.level;
            int lv = s.level;
            StarNet.fx(who, StarNet.FX_MASS, b -> {
                b.writeByte(StarNet.MASS_LEVEL);
                b.writeByte(lv);
            });
            who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
                    StarSounds.MASS_STEP, class_3419.field_15248, 0.8F + 0.12F * lv, 1.35F - 0.12F * lv);
        }
        // Letting go releases on the same tick in which the level was last updated.
        if (!s.rHeld) {
            release(who, s);
        }
    }

    static void cancelCharge(class_1309 who, StarRageTechnique.State s, boolean byHit) {
        s.rHeld = false;
        // byHit picks the break signal over the normal end signal; no energy is spent on a
        // cancelled charge.
        StarNet.fx(who, StarNet.FX_MASS, b -> b.writeByte(byHit ? StarNet.MASS_BREAK : StarNet.MASS_END));
        StarRageTechnique.anim(who, "star:fist_release");
    }

    static void release(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        int ticks = (int) (StarRageTechnique.now(who) - s.rDownAt);
        // The level is recomputed at release time, and the higher of it and the last tick's value
        // is kept, so no level already reached is lost.
        int reached = Mass.levelAt(ticks, c.massFirstTick, StarRageTechnique.step(who, s),
                Mass.cap(who));
        s.level = Math.max(s.level, reached);
        // affordable lowers the level to what the caster can pay for; 0 means not even level 1,
        // and the cast is cancelled.
        int lvl = StarRageTechnique.affordable(who, c.fistCost, s.level);
        if (lvl <= 0) {
            StarRageTechnique.deny(who, "ce");
            StarRageTechnique.cancel(who, s, false);
            return;
        }
        // pay's result is not checked here because affordable has just confirmed the cost for lvl.
        StarRageTechnique.pay(who, s, Mass.at(c.fistCost, lvl));
        StarRageTechnique.begin(who, s, StarRageTechnique.Cast.RELEASE, false, 0.0);
        s.paid = true;
        s.level = lvl;
        s.dir = who.method_5720();
        s.fists++;
        StarRageTechnique.anim(who, "star:fist_release");
        StarNet.fx(who, StarNet.FX_MASS, b -> b.writeByte(StarNet.MASS_END));
        who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
                StarSounds.FIST_RELEASE, class_3419.field_15248, 1.1F, 1.0F);
        // Cooldown grows with mass; for example, base 40 and 10 per level at lvl 3 give 70.
        StarRageTechnique.cooldown(who, s, StarRageTechnique.CD_FIST, c.fistCooldownBase + c.fistCooldownPerMass * lvl);
    }

    static void tickRelease(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // The direction stored at release is used again here, flattened to the horizontal plane
        // with +z as a fallback.
        class_243 dir = s.dir == null ? who.method_5720() : s.dir;
        class_243 horiz = dir.method_18805(1, 0, 1);
        dir = horiz.method_1027() < 1.0e-6 ? new class_243(0, 0, 1) : horiz.method_1029();
        // forward surge
        if (s.t <= 2) {
            class_243 v = who.method_18798();
            // On ticks 0 to 2 the horizontal speed is set to fistLunge / 3 * 1.6 per tick (for
            // example, fistLunge 1.5 gives 0.8), and the vertical part is capped at 0.05 so the
            // surge cannot lift the caster.
            who.method_18800(dir.field_1352 * (c.fistLunge / 3.0 * 1.6),
                    Math.min(v.field_1351, 0.05),
                    dir.field_1350 * (c.fistLunge / 3.0 * 1.6));
            who.field_6037 = true;
        }
        // The strike lands on tick 3, just after the surge has closed the distance; the move ends
        // at tick 14.
        if (s.t == 3) {
            fistHit(who, s, dir);
        }
        if (s.t >= 14) {
            StarRageTechnique.finish(who, s);
        }
    }

    private static void fistHit(class_1309 who, StarRageTechnique.State s, class_243 dir) {
        StarRageConfig c = cfg();
        int lv = s.level;
        // The configured cone (half of fistArc plus 8 degrees) is tried first, then a short
        // 1.6-block, 60-degree fallback for targets almost touching the caster.
        class_1309 hit = front(who, c.fistReach, c.fistArc * 0.5 + 8);
        if (hit == null) {
            hit = front(who, 1.6, 60);
        }
        int hitId = -1;
        // Recorded for every fist, hit or miss, and overwritten by whichever caster fired last.
        lastFistLevel = lv;
        if (hit != null) {
            float dmg = Mass.at(c.fistDamage, lv);
            // A guard is broken only at level fistGuardBreakAt or higher and only while the target
            // is guarding.
            if (lv >= c.fistGuardBreakAt && StarDamage.guarding(hit)
                    && Combat.breakGuard(hit, StarDamage.source(hit.method_37908(),
                    StarDamage.FIST, who, who, null))) {
                guardBreaks++;
            }
            class_243 velBefore = hit.method_18798();
            if (StarDamage.hurt(who, hit, StarDamage.FIST, dmg, who, null, false,
                    c.starPvpCap, true, 0, 0, 2)) {
                fistHits++;
                s.fistHits++;
                s.targetId = hit.method_5628();
                hitId = hit.method_5628();
                // Records the damage after StarDamage.mul, while dmg itself, before the
                // multiplier, is what watch stores as the base of the wall damage.
                lastFistDamage = dmg * StarDamage.mul(who, hit);
                class_243 kb = StarDamage.launch(hit, dir, Mass.at(c.fistKnock, lv));
                hit.method_18799(kb);
                hit.field_6037 = true;
                watch(who, hit, dmg, lv, dir);
                StarNet.fx(hit, StarNet.FX_LAUNCH, b -> {
                    b.writeByte(lv);
                    // The launch effect lasts as long as the wall watch plus 8 ticks.
                    b.method_10804(c.wallWatchTicks + 8);
                });
                who.method_37908().method_43128(null, hit.method_23317(), hit.method_23318() + 1,
                        hit.method_23321(), StarSounds.FIST_HIT, class_3419.field_15248,
                        1.2F + 0.15F * lv, 1.05F - 0.07F * lv);
                if (who.method_37908() instanceof class_3218 world) {
                    StarBlocks.fist(world, hit.method_19538().method_1031(0, 1, 0), dir, lv, who);
                }
            } else {
                hit.method_18799(velBefore); // keep the old velocity when the hit did not land
            }
        } else if (who.method_37908() instanceof class_3218 world) {
            StarBlocks.fist(world, who.method_33571().method_1019(dir.method_1021(1.6)), dir, lv, who);
        }
        // The shockwave runs whether or not the fist landed, with the struck target passed as main
        // or null.
        shock(who, dir, lv, hit);
        int targetId = hitId;
        StarNet.fx(who, StarNet.FX_FIST, b -> {
            b.writeByte(StarNet.FIST_RELEASE);
            b.writeByte(lv);
            StarNet.dir(b, dir);
            b.method_10804(targetId);
        });
    }

    /**
     * Last fist level and damage, kept globally and overwritten by any caster.
     */
    public static int lastFistLevel;
    public static float lastFistDamage;

    static void shock(class_1309 who, class_243 dir, int lv, @Nullable class_1309 main) {
        StarRageConfig c = cfg();
        // Levels 0 and 1 produce no shockwave and no craters.
        if (lv < 2) {
            return;
        }
        // Range grows linearly; for example, base 2 and 1 per level at lv 3 give 5.
        float range = c.fistShockBase + c.fistShockPerMass * lv;
        // The wave starts at half the caster's height, 0.6 blocks ahead along dir.
        class_243 center = who.method_19538().method_1031(0, who.method_17682() * 0.5, 0)
                .method_1019(dir.method_1021(0.6));
        StarShock.wave(who, center, dir, range, c.fistShockHalfDeg,
                Mass.at(c.fistDamage, lv) * c.fistShockFrac,
                c.fistShockKnock + c.fistShockKnockPerMass * lv, c.fistShockLift,
                StarDamage.FIST, 1, main);
        // Craters appear from level 3 upward: one just ahead of the feet when method_24828 is
        // true, and one at the target or 2.5 blocks ahead.
        if (who.method_37908() instanceof class_3218 world && lv >= 3) {
            float depth = c.fistCraterBase + c.fistCraterPerMass * lv;
            if (who.method_24828()) {
                StarBlocks.crater(world, who.method_19538().method_1019(dir.method_1021(1.4))
                        .method_1031(0, -0.4, 0), depth * 0.75F, 0.45F, who, 400);
            }
            class_243 at = main != null
                    ? main.method_19538().method_1031(0, 0.6, 0)
                    : who.method_19538().method_1019(dir.method_1021(2.5)).method_1031(0, 0.6, 0);
            StarBlocks.crater(world, at, depth, 0.8F, who, 600);
        }
    }

    // ==== wall watcher ====

    record Flight(class_1309 caster, class_1309 victim, float base, int level, class_243 dir,
                  int[] left, double[] speed) {
    }

    /**
     * Active flights of all casters. left and speed are one-element arrays so that tickWalls can
     * update the countdown and the previous speed in place inside the record.
     */
    static final List<Flight> FLIGHTS = new ArrayList<>();

    static void watch(class_1309 caster, class_1309 victim, float base, int level, class_243 dir) {
        // Only one flight per victim is kept: a new fist replaces the earlier flight.
        FLIGHTS.removeIf(f -> f.victim == victim);
        // The starting speed snapshot lets the first check fall back on the launch speed.
        FLIGHTS.add(new Flight(caster, victim, base, level, dir,
                new int[]{cfg().wallWatchTicks}, new double[]{victim.method_18798().method_37267()}));
    }

    static void clear() {
        FLIGHTS.clear();
    }

    static void tickWalls(MinecraftServer server) {
        StarRageConfig c = cfg();
        Iterator<Flight> it = FLIGHTS.iterator();
        while (it.hasNext()) {
            Flight f = it.next();
            class_1309 v = f.victim;
            // The pre-decrement gives wallWatchTicks checks before expiry; dead or removed victims
            // are dropped at once.
            if (!v.method_5805() || v.method_31481() || --f.left[0] < 0) {
                it.remove();
                continue;
            }
            class_243 velNow = v.method_18798();
            // Uses the higher of the current speed and 80% of the previous one, so the tick in
            // which a wall has already stopped the victim still counts; for example, 2.0 then 0.1
            // gives 1.6.
            double speed = Math.max(velNow.method_37267(), f.speed[0] * 0.8);
            // The raw speed is stored, so the 80% fallback decays over time and never compounds.
            f.speed[0] = velNow.method_37267();
            // A slow victim stays watched, since it may speed up again before expiry.
            if (speed < c.wallSpeed) {
                continue;
            }
            // Falls back to the fist direction when the victim moves almost purely vertically.
            class_243 vel = velNow.method_18805(1, 0, 1);
            if (vel.method_1027() < 1.0e-6) {
                vel = f.dir;
            }
            vel = vel.method_1029();
            // Probe box: the victim's box moved min(speed, 2.5) + 0.15 blocks forward, with small
            // adjustments; for example, speed 1.6 probes 1.75 blocks ahead.
            class_238 ahead = v.method_5829().method_997(vel.method_1021(Math.min(speed, 2.5) + 0.15))
                    .method_35580(0.05, 0.1, 0.05).method_989(0, 0.1, 0);
            // a wall counts if the victim collided horizontally or the space ahead is not free
            boolean hit = v.field_5976 || !v.method_37908().method_8587(v, ahead);
            if (Quatero.trace != null) {
                Quatero.trace.accept("star.flight", new Object[]{f.left[0], v.method_19538(), velNow, speed, hit});
            }
            if (!hit) {
                continue;
            }
            // The flight is removed before the impact, so each flight can hit a wall only once;
            // when StarBreak.on("wall") is true it is removed with no impact.
            it.remove();
            if (StarBreak.on("wall")) {
                continue;
            }
            impact(f, vel, speed);
        }
    }

    private static void impact(Flight f, class_243 vel, double speed) {
        StarRageConfig c = cfg();
        class_1309 v = f.victim;
        class_1309 caster = f.caster;
        class_243 at = v.method_19538().method_1031(0, v.method_17682() * 0.5, 0);
        // The ray runs from the victim's mid-height along the travel direction for speed + 1.5
        // blocks to find the wall block.
        class_243 end = at.method_1019(vel.method_1021(speed + 1.5));
        class_3965 hit = v.method_37908().method_17742(new class_3959(at, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, v));
        // If the ray finds no block (for example, when the hit came only from the collision flag),
        // the impact point is placed just past half the victim's width.
        class_243 pos = hit.method_17783() == class_239.class_240.field_1332
                ? hit.method_17784()
                : at.method_1019(vel.method_1021(v.method_17681() * 0.5 + 0.1));
        // Without a block hit, the face is taken from the reversed horizontal velocity.
        class_2350 face = hit.method_17783() == class_239.class_240.field_1332
                ? hit.method_17780()
                : class_2350.method_10142(-vel.field_1352, 0, -vel.field_1350);

        // The base is the fist damage before the caster multiplier; for example, base 20 with
        // wallFrac 0.5 gives 10.
        float dmg = f.base * c.wallFrac;
        if (StarDamage.hurt(caster, v, StarDamage.WALL, dmg, null, pos, false, c.starPvpCap, true, 0, 0, 3)) {
            wallHits++;
            // peek may give null, in which case only the global counter rises.
            StarRageTechnique.State s = StarRageTechnique.peek(caster);
            if (s != null) {
                s.walls++;
            }
        }
        // small bounce back off the wall
        v.method_18799(vel.method_1021(-0.12).method_1031(0, 0.05, 0));
        v.field_6037 = true;
        Combat.stagger(v, c.wallStunTicks);
        int lv = f.level;
        class_243 faceV = new class_243(face.method_10148(), face.method_10164(), face.method_10165());
        if (v.method_37908() instanceof class_3218 world) {
            // The wall effect is sent around pos with radius 64, tagged with the victim's id.
            StarNet.near(world, pos, 64, StarNet.FX_WALL, v.method_5628(), b -> {
                StarNet.pos(b, pos);
                StarNet.dir(b, faceV);
                b.writeByte(lv);
            });
            world.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350,
                    StarSounds.WALL, class_3419.field_15248, 1.3F, 0.95F);
            // Block damage and the crater are applied only when the ray struck a real block.
            if (hit.method_17783() == class_239.class_240.field_1332) {
                StarBlocks.wall(world, hit.method_17777(), face, lv, caster);
                StarBlocks.crater(world, class_243.method_24953(hit.method_17777()),
                        c.wallCraterBase + c.wallCraterPerMass * lv, 1.0F, caster, 300);
            }
            // The splash has radius 1.5 + 0.4 per level and deals half the wall damage; for
            // example, lv 3 gives 2.7.
            StarShock.wave(caster, pos, null, 1.5F + 0.4F * lv, 0, dmg * 0.5F, 0.8F, 0.3F,
                    StarDamage.WALL, 3, v);
        }
    }

    // ==== flying kick ====

    static void startKick(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        if (StarRageTechnique.now(who) < s.ready[StarRageTechnique.CD_KICK]) {
            StarRageTechnique.deny(who, "wait");
            return;
        }
        // Unlike the fist, the kick pays its full cost up front, and its cooldown starts at the
        // moment of the cast.
        if (!StarRageTechnique.pay(who, s, c.kickCost)) {
            StarRageTechnique.deny(who, "ce");
            return;
        }
        StarRageTechnique.begin(who, s, StarRageTechnique.Cast.KICK, true, -0.9);
        s.paid = true;
        s.kicks++;
        s.kickFrom = who.method_19538();
        // The landing spot is fixed once, at cast time; the flight follows the stored from and to
        // points even if the target moves.
        s.kickTo = landing(who, s);
        StarRageTechnique.anim(who, "star:kick_crouch", 0, false, "star:flying_kick");
        StarRageTechnique.cooldown(who, s, StarRageTechnique.CD_KICK, c.kickCooldown);
        StarNet.fx(who, StarNet.FX_KICK, b -> {
            b.writeByte(StarNet.KICK_CROUCH);
            StarNet.pos(b, who.method_19538());
        });
    }

    static class_243 landing(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // The target search and the squared distance check below use the same radius, kickRange +
        // 1.5.
        class_1309 target = StarRageTechnique.target(who, c.kickRange + 1.5);
        class_243 look = who.method_5720().method_18805(1, 0, 1);
        class_243 dir = look.method_1027() < 1.0e-6 ? new class_243(0, 0, 1) : look.method_1029();
        class_243 to;
        if (target != null && target.method_5858(who) <= (c.kickRange + 1.5) * (c.kickRange + 1.5)) {
            class_243 to0 = target.method_19538().method_1020(who.method_19538()).method_18805(1, 0, 1);
            double d = to0.method_1033();
            // Lands 0.9 blocks short of the target horizontally, at the target's height; for
            // example, 5 blocks away gives 4.1. A target almost on top of the caster leaves the
            // caster in place.
            class_243 spot = who.method_19538().method_1019(d < 1.0e-3 ? class_243.field_1353 : to0.method_1021(Math.max(0, d - 0.9) / d));
            to = new class_243(spot.field_1352, target.method_23318(), spot.field_1350);
            s.targetId = target.method_5628();
        } else {
            to = who.method_19538().method_1019(dir.method_1021(c.kickRange));
            // stop short of a wall in the way
            class_3965 wall = who.method_37908().method_17742(new class_3959(
                    who.method_19538().method_1031(0, 1, 0), to.method_1031(0, 1, 0),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1348, who));
            if (wall.method_17783() == class_239.class_240.field_1332) {
                // The ray is cast 1 block up, so the hit point is moved back 0.6 blocks and down 1
                // block to stand in front of the wall.
                to = wall.method_17784().method_1020(dir.method_1021(0.6)).method_1031(0, -1, 0);
            }
        }
        // Both branches are snapped to the floor found by ground.
        return ground(who, to);
    }

    /** the real floor under x,z (the spot may be over a pit). */
    static class_243 ground(class_1309 who, class_243 p) {
        // Casts a ray from 1.5 above the spot down to 10 below it; on a miss the spot is returned
        // unchanged.
        class_243 top = new class_243(p.field_1352, p.field_1351 + 1.5, p.field_1350);
        class_243 bot = new class_243(p.field_1352, p.field_1351 - 10, p.field_1350);
        class_3965 hit = who.method_37908().method_17742(new class_3959(top, bot,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, who));
        return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784() : p;
    }

    static void tickKick(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        int t = s.t;
        class_243 from = s.kickFrom, to = s.kickTo;
        // Without both points the kick cannot fly, so it ends at once.
        if (from == null || to == null) {
            StarRageTechnique.finish(who, s);
            return;
        }
        if (t == 4) {
            StarNet.fx(who, StarNet.FX_KICK, b -> {
                b.writeByte(StarNet.KICK_JUMP);
                StarNet.pos(b, to);
            });
            who.method_37908().method_43128(null, who.method_23317(), who.method_23318(), who.method_23321(),
                    StarSounds.KICK, class_3419.field_15248, 0.8F, 1.3F);
        }
        // arc: velocity toward the parabola point
        if (t > 4 && t <= 9) {
            // p is (t - 3) / 5 capped at 1: ticks 5 to 9 give 0.4, 0.6, 0.8, 1.0 and 1.0.
            float p = Math.min(1, (t - 4 + 1) / 5.0F);
            class_243 point = arc(from, to, p);
            class_243 v = point.method_1020(who.method_19538());
            // Velocity is capped at 3 per tick, so a far point can leave the caster short; land
            // moves the caster onto the spot in that case.
            if (v.method_1033() > 3.0) {
                v = v.method_1029().method_1021(3.0);
            }
            who.method_18799(v);
            who.field_6037 = true;
            who.field_6017 = 0;
            // fallSafe is refreshed to 20 on each flight tick, together with zeroing field_6017.
            s.fallSafe = 20;
        }
        // Lands on tick 9; the ticks up to 17 are recovery before finish.
        if (t == 9) {
            land(who, s);
        }
        if (t >= 17) {
            StarRageTechnique.finish(who, s);
        }
    }

    static class_243 arc(class_243 from, class_243 to, float p) {
        // Quadratic Bezier in y. ctrl is chosen so that the curve reaches peak at p = 0.5; for
        // example, from y 64 to 64, peak is 65.4, ctrl is 66.8 and the midpoint is 65.4. x and z
        // move linearly.
        double peak = Math.max(from.field_1351, to.field_1351) + 1.4;
        double startY = from.field_1351, endY = to.field_1351;
        double ctrl = 2 * peak - 0.5 * (startY + endY);
        double y = (1 - p) * (1 - p) * startY + 2 * (1 - p) * p * ctrl + p * p * endY;
        return new class_243(from.field_1352 + (to.field_1352 - from.field_1352) * p, y,
                from.field_1350 + (to.field_1350 - from.field_1350) * p);
    }

    // base damage of the last landing kick
    public static float lastKickBase;

    private static void land(class_1309 who, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        class_243 to = s.kickTo;
        // Velocity is zeroed before the snap, so the landing does not carry momentum past the
        // spot.
        who.method_18799(class_243.field_1353);

        who.field_6037 = true;
        // Moves onto the landing spot when method_5707(to) exceeds 4, and only when the world is a
        // class_3218.
        if (who.method_5707(to) > 4 && who.method_37908() instanceof class_3218) {
            who.method_5859(to.field_1352, to.field_1351, to.field_1350);
        }
        StarRageTechnique.anim(who, "star:kick_land");
        class_1309 boot = null;
        // Only entities within 2.2 blocks horizontally of the spot can take the direct kick, and
        // the closest one wins.
        double best = 2.2 * 2.2;
        for (class_1309 e : who.method_37908().method_8390(class_1309.class,
                new class_238(to, to).method_1009(2.2, 2.2, 2.2), e ->
                e != who && e.method_5805())) {
            if (StarRageTechnique.mine(who, e)) {
                continue;
            }
            if (!Techniques.canAffect(who, e, false)) {
                continue;
            }
            double d = e.method_19538().method_18805(1, 0, 1).method_1025(to.method_18805(1, 0, 1));
            if (d < best) {
                best = d;
                boot = e;
            }
        }
        if (boot != null) {
            // A target for which Bind.boundBy(boot, who) holds takes kickBindMul times the damage.
            float boost = Bind.boundBy(boot, who) ? c.kickBindMul : 1.0F;
            // Recorded even when the hurt call does not land.
            lastKickBase = c.kickDamage * boost;
            if (StarDamage.hurt(who, boot, StarDamage.KICK, c.kickDamage * boost, who, null, false,
                    c.starPvpCap, true, c.kickKnock * 0.5F, 0.35F, 9)) {
                kickHits++;
                s.kickHits++;
                s.targetId = boot.method_5628();
                who.method_37908().method_43128(null, boot.method_23317(), boot.method_23318() + 1,
                        boot.method_23321(), StarSounds.FIST_HIT, class_3419.field_15248, 1.1F, 1.15F);
            }
        }
        // splash
        StarShock.wave(who, to.method_1031(0, 0.5, 0), null, c.kickRadius, 0,
                c.kickDamage * c.kickSplashFrac, c.kickKnock * 0.6F, 0.45F,
                StarDamage.KICK, 9, boot);
        // crater under the boot
        if (who.method_37908() instanceof class_3218 world) {
            // extraGuard holds the landing point only during this crater call and is cleared in
            // finally, even if crater throws.
            StarBlocks.extraGuard = to;
            try {
                StarBlocks.crater(world, to.method_1031(0, -0.6, 0), c.kickCrater, 0.4F, who, 300);
            } finally {
                StarBlocks.extraGuard = null;
            }
        }
        StarNet.fx(who, StarNet.FX_KICK, b -> {
            b.writeByte(StarNet.KICK_LAND);
            StarNet.pos(b, to);
        });
    }
}
