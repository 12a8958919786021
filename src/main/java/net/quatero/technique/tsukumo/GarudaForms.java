/*
 * Runs the Garuda moves of the Star Rage technique on the player's side: a charged ball kick, a
 * three-swing whip chain, a held whirl with an area release, and catching of incoming projectiles.
 * Most moves have an entry point that starts a Cast through StarRageTechnique.begin and a tick
 * method that lands effects on fixed values of the cast tick s.t, with cancel paths that send
 * Garuda home. Per-player progress lives in the shared StarRageTechnique.State, which holds
 * levels, whip step and window, held-key flags and the ready[] deadlines checked against now. The
 * static counters are totals across all players. Kick, whip and whirl check or charge their cost
 * before any damage is dealt.
 */
package net.quatero.technique.tsukumo;

import java.util.List;

import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1668;
import net.minecraft.class_1676;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

/**
 * Garuda's forms: ball set/kick, the three-hit whip, the whirl and its release,
 * and projectile intercept. All state lives in the shared StarRageTechnique.State;
 * the counters below are public usage stats.
 */
public final class GarudaForms {

    // Usage counters.
    public static int ballKicks, whipSwings, whipHits, waveHits, whirlReleases,
            whirlHits, intercepted, deflected;
    /**
     * Hold the level of the most recent kick and whirl release by any player, overwritten each
     * time.
     */
    public static int lastBallLevel, lastWhirlLevel;

    private GarudaForms() {}

    /**
     * Config is read through this call at each use, so every method sees the current
     * TsukumoModule.CONFIG.
     */
    static StarRageConfig cfg() { return TsukumoModule.CONFIG; }

    // ─── Ball ─────────────────────────────────────────────────────────────────

    /** Sets the ball (set pose). Needs the summoned Garuda. */
    static void startBall(class_1309 player, StarRageTechnique.State s) {
        GarudaEntity g = StarRageTechnique.garuda(player);
        // Without a summoned Garuda the press does nothing and no cast begins.
        if (g == null) { return; }
        StarRageTechnique.begin(player, s, StarRageTechnique.Cast.BALL, false, -0.75);
        // Level 0 marks the grip phase, and tickBall raises it to 1 at tick 10; ballKickReady is
        // cleared so only a release during this ball can buffer a kick.
        s.level = 0; s.lastLevel = 0; s.ballKickReady = false;
        g.resetTaken();
        g.setMode(2);
        StarRageTechnique.anim(player, "star:ball_set", 0, false, "star:ball_set_hold");
    }

    /** While held the ball's level grows up to the mass cap; once released it is kicked at that level. */
    static void tickBall(class_1309 player, StarRageTechnique.State s) {
        GarudaEntity g = StarRageTechnique.garuda(player);
        // The cast ends if Garuda is gone or has left both ball modes.
        if (g == null || (g.mode() != 2
                && g.mode() != 3)) {
            StarRageTechnique.finish(player, s); return;
        }
        // For the first 10 ticks only the grip plays; releases in this window are buffered by
        // ballReleased.
        if (s.t < 10) { return; }   // grip phase

        // The lock is checked every tick, so a charge that becomes locked mid-hold falls through
        // to a kick at the current level.
        boolean ungated = Techniques.featureLocked(player, StarRageTechnique.ID + "#ball_charge") == null;
        if (s.t == 10) { // grip done -> start charging at level 1
            s.level = 1;
            s.lastLevel = 1;
            g.level(1, 0f);
            StarNet.fx(g, StarNet.FX_MASS, w -> { w.writeByte(StarNet.MASS_START); w.writeByte(1); });
        }
        if (s.gHeld && !s.ballKickReady && ungated) {
            // Level = 1 + (ticks past the grip) / step, clamped to [1, Mass.cap]; with step 8 and
            // cap 4, tick 26 gives 1 + 16/8 = 3 and tick 50 gives 6, cut to 4. max(1, step) keeps
            // a zero step from dividing by zero.
            s.level = Math.min(Math.max(1, 1 + (s.t - 10) / Math.max(1, StarRageTechnique.step(player, s))),
                    Mass.cap(player));
            // Effect and sound go out only on a level change; pitch drops 0.12 per level, from
            // 1.23 at level 1 to 0.75 at level 5, while volume rises.
            if (s.level != s.lastLevel) {
                s.lastLevel = s.level;
                g.level(s.level, 0f);
                int L = s.level;
                StarNet.fx(g, StarNet.FX_MASS, w -> { w.writeByte(StarNet.MASS_LEVEL); w.writeByte(L); });
                player.method_37908().method_43128(null, g.method_23317(), g.method_23318(), g.method_23321(),
                        StarSounds.MASS_STEP, class_3419.field_15248, 0.8f + 0.12f * L, 1.35f - 0.12f * L);
            }
            // Returning keeps the cast charging; falling through kicks.
            return;
        }
        // Reached when the key is up, an early release was buffered, or the charge is locked; a
        // buffered release therefore kicks at tick 10 at level 1.
        kick(player, s, g); // released, buffered or charge locked
    }

    /** Ball key released: kick now, or after the grip phase if released early. */
    static void ballReleased(class_1309 player, StarRageTechnique.State s) {
        if (s.t < 10) { s.ballKickReady = true; return; } // kick once the grip phase is over
        GarudaEntity g = StarRageTechnique.garuda(player);
        if (g != null) { kick(player, s, g); }
    }

    private static void kick(class_1309 player, StarRageTechnique.State s, GarudaEntity g) {
        StarRageConfig c = cfg();
        // The result of affordable for the held level (at least 1) becomes the kick level, and
        // zero or less means nothing can be paid.
        int spend = StarRageTechnique.affordable(player, c.ballCost, Math.max(1, s.level));
        // The dry path sends Garuda home with the end effect and ends the cast before any cooldown
        // is set.
        if (spend <= 0) { // dry — fizzle, ball homes back
            StarRageTechnique.deny(player, "ce");
            cancelBall(player, s, false);
            StarRageTechnique.finish(player, s);
            return;
        }
        StarRageTechnique.pay(player, s, Mass.at(c.ballCost, spend));
        // Switching to the BALL_KICK cast hands further ticks to tickBallKick; s.paid marks this
        // cast as paid.
        StarRageTechnique.begin(player, s, StarRageTechnique.Cast.BALL_KICK, false, -0.3);
        s.paid = true;
        s.level = spend;
        s.dir = player.method_5720();
        g.level(spend, 0f);
        StarRageTechnique.anim(player, "star:ball_kick");
        StarNet.fx(g, StarNet.FX_MASS, w -> w.writeByte(StarNet.MASS_END));
        // Cooldown grows with spent levels: base + perMass × spend, e.g. base 20, perMass 10,
        // spend 3 gives 50.
        StarRageTechnique.cooldown(player, s, 3,
                c.ballCooldownBase + c.ballCooldownPerMass * spend);
    }

    static void tickBallKick(class_1309 player, StarRageTechnique.State s) {
        // The launch lands on tick 3 of the kick cast, after the kick animation has started.
        if (s.t == 3) {
            GarudaEntity g = StarRageTechnique.garuda(player);
            if (g != null) {
                class_243 look = player.method_5720();
                // Horizontal look is kept while the vertical part is raised 0.05 and clamped to
                // [-0.18, 0.6], so looking straight down kicks at -0.18 and straight up at 0.6; v
                // is thus not unit length, and d is its normalized copy for the effect.
                class_243 v = new class_243(look.field_1352, class_3532.method_15350(look.field_1351 + 0.05, -0.18, 0.6), look.field_1350);
                g.launch(v, s.level);
                s.balls = s.balls + 1;
                ballKicks++;
                lastBallLevel = s.level;
                int L = s.level;
                class_243 p = g.method_19538();
                class_243 d = v.method_1029();
                StarNet.fx(g, StarNet.FX_BALL, w -> { w.writeByte(StarNet.BALL_KICK); w.writeByte(L); StarNet.pos(w, p); StarNet.dir(w, d); });
                player.method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350,
                        StarSounds.BALL_KICK, class_3419.field_15248, 1.2f, 1.0f - 0.05f * L);
            }
        }
        // The cast ends from tick 12 whether or not Garuda was there to launch.
        if (s.t >= 12) { StarRageTechnique.finish(player, s); }
    }

    /** Ball cancelled before the kick. Sends Garuda home if it still holds the ball. */
    static void cancelBall(class_1309 player, StarRageTechnique.State s, boolean byHit) {
        // Clearing gHeld stops the charging branch of tickBall.
        s.gHeld = false;
        GarudaEntity g = StarRageTechnique.garuda(player);
        // Only the two ball modes are sent home, so a Garuda in another mode is left alone.
        if (g != null && (g.mode() == 3
                || g.mode() == 2)) { g.home(); }
        // byHit picks the break effect over the plain end effect.
        if (g != null) { StarNet.fx(g, StarNet.FX_MASS, w -> w.writeByte(byHit ? StarNet.MASS_BREAK : StarNet.MASS_END)); }
    }

    // ─── Whip (grip + 3-hit) ──────────────────────────────────────────────────

    /** Puts Garuda into the whip grip. */
    static void grip(class_1309 player, StarRageTechnique.State s) {
        GarudaEntity g = StarRageTechnique.garuda(player);
        if (g == null) { return; }
        // Mode and animation are set only on entering the grip; repeat calls just refresh the idle
        // time.
        if (g.mode() != 6) {
            g.setMode(6);
            StarRageTechnique.anim(player, "star:whip_grip");
        }
        s.whipIdleAt = StarRageTechnique.now(player);
    }

    /** Swing N (1..3): continues the chain inside the window, otherwise starts over at 1. */
    static void whip(class_1309 player, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        long now = StarRageTechnique.now(player);
        // The chain continues only while now is within whipUntil and fewer than three swings have
        // played; step 2 inside the window gives swing 3, while step 2 after the window or any
        // press after step 3 restarts at 1.
        int next = (now <= s.whipUntil && s.whipStep < 3) ? s.whipStep + 1 : 1;
        // The whip cooldown gates only the opening swing, so swings 2 and 3 are never blocked by
        // it.
        if (next == 1 && now < s.ready[StarRageTechnique.CD_WHIP]) {
            StarRageTechnique.deny(player, "wait"); return;
        }
        // Every swing pays whipCost on its own.
        if (!StarRageTechnique.pay(player, s, c.whipCost)) { StarRageTechnique.deny(player, "ce"); return; }
        GarudaEntity g = StarRageTechnique.garuda(player);
        if (g == null) { return; }
        if (g.mode() != 6) { g.setMode(6); }
        StarRageTechnique.begin(player, s, StarRageTechnique.Cast.WHIP, false, -0.35);
        s.paid = true;
        s.whipStep = next;
        // This press uses up any buffered swing.
        s.whipQueued = false;
        s.dir = player.method_5720();
        // Garuda gets the wind-up tick of this swing, the same tick at which tickWhip lands it.
        g.tele(4, StarRageTechnique.WHIP_WIND[next - 1]);
        StarRageTechnique.anim(player, next == 1 ? "star:whip_h" : next == 2 ? "star:whip_d" : "star:whip_v");
        int pose = next == 1 ? StarNet.WHIP_H : next == 2 ? StarNet.WHIP_D : StarNet.WHIP_V;
        class_243 fwd = player.method_5720();
        StarNet.fx(player, StarNet.FX_WHIP, w -> { w.writeByte(pose); StarNet.dir(w, fwd); });
        player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                StarSounds.WHIP, class_3419.field_15248, 1.0f, next == 3 ? 0.85f : 1.0f);
    }

    static void tickWhip(class_1309 player, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // Stage is whipStep - 1 clamped to 0..2 and indexes WHIP_WIND and WHIP_LEN.
        int stage = class_3532.method_15340(s.whipStep - 1, 0, 2);
        if (s.t == StarRageTechnique.WHIP_WIND[stage]) { swing(player, s, stage); }
        if (s.t >= StarRageTechnique.WHIP_LEN[stage]) {
            long now = StarRageTechnique.now(player);
            // The buffer flag is copied before finish runs, so the choice below uses its value
            // from the swing just ended.
            boolean queued = s.whipQueued;
            StarRageTechnique.finish(player, s);
            s.whipIdleAt = now;
            // After the finisher, whipUntil of -100 makes the next press swing 1, and the whip
            // cooldown starts.
            if (s.whipStep >= 3) { // finisher done -> reset
                s.whipStep = 0;
                s.whipUntil = -100L;
                StarRageTechnique.cooldown(player, s, StarRageTechnique.CD_WHIP, c.whipCooldown);
            } else {
                s.whipUntil = now + c.whipWindow;
                // A press buffered during the swing fires at once if V is up; if V is still down,
                // vDownAt restarts so a later whirl charge counts from here.
                if (queued && !s.vHeld) { whip(player, s); } // buffered chain -> straight into the next swing
                else if (queued) { s.vDownAt = now; } // V still held -> restart the hold timer
            }
        }
    }

    /** Lands the swing at the wind frame; stages 0-1 sweep an arc, stage 2 slams a corridor with a trailing wave. */
    private static void swing(class_1309 player, StarRageTechnique.State s, int stage) {
        StarRageConfig c = cfg();
        // The direction stored at swing start is used, so turning during the wind-up does not move
        // the hit; it is flattened, and a near-vertical look (squared length under 1e-6) falls
        // back to +Z.
        class_243 fwd = s.dir == null ? player.method_5720() : s.dir;
        fwd = fwd.method_18805(1, 0, 1);
        class_243 f = fwd.method_1027() < 1.0E-6 ? new class_243(0, 0, 1) : fwd.method_1029();
        whipSwings++;
        s.whips = s.whips + 1;
        int landed = 0;
        // The search box reaches whipReach + whipWave + 1 sideways and 2.5 up and down, enough for
        // the slam's wave; the checks below narrow it.
        class_238 box = player.method_5829()
                .method_1009(c.whipReach + c.whipWave + 1.0F, 2.5, c.whipReach + c.whipWave + 1.0F);
        class_243 o = player.method_19538();
        for (class_1309 e : player.method_37908().method_8390(class_1309.class, box,
                x -> x != player && x.method_5805() && !x.method_7325())) {
            if (StarRageTechnique.mine(player, e)) { continue; }
            class_243 rel = e.method_19538().method_1020(o).method_18805(1, 0, 1);
            double along = rel.method_1033();
            double dy = e.method_23318() - o.method_10214();
            // Targets more than 2.3 above the caster's feet, or whose top is over 0.5 below them,
            // are skipped.
            if (dy > 2.3 || dy + e.method_17682() < -0.5) { continue; }
            float dmg;
            if (stage < 2) { // arc swing: tip or base damage by distance
                // Arc swings hit from whipInner - 0.2 out to whipReach plus half the target's
                // width.
                if (along < c.whipInner - 0.2
                        || along > c.whipReach + e.method_17681() * 0.5) { continue; }
                // Beyond 0.1 blocks a target must lie within 75° of forward (dot at least cos 75°,
                // about 0.26), a 150° arc; closer targets skip the test, where normalizing a
                // near-zero offset is unstable.
                if (along > 0.1 && rel.method_1029().method_1026(f) < Math.cos(Math.toRadians(75.0))) { continue; }
                // The last 1.5 blocks of reach are the tip: with reach 5 the tip starts at 3.5 and
                // damage is multiplied by whipTipMul.
                boolean tip = along >= c.whipReach - 1.5;
                dmg = c.whipDamage * (tip ? c.whipTipMul : 1f);
            } else { // vertical slam: corridor ahead / trailing wave
                double fwdD = rel.method_1026(f);
                // Because rel and f are horizontal and f is unit length, the y part of their cross
                // product is the sideways distance.
                double side = Math.abs(rel.method_1036(f).field_1351);
                // Up to whipReach + 1 the corridor is 0.75 to each side, and past it
                // whipWaveWidth; both widen by half the target's width.
                if (fwdD < c.whipInner - 0.5
                        || side > (fwdD > c.whipReach + 1.0F ? c.whipWaveWidth : 0.75) + e.method_17681() * 0.5) { continue; }
                // Targets from reach + 1 to reach + 1 + whipWave take wave damage instead and
                // count toward neither landed nor targetId.
                if (fwdD > c.whipReach + 1.0F) {
                    if (fwdD > c.whipReach + 1.0F + c.whipWave) { continue; }
                    if (StarDamage.hurt(player, e, StarDamage.WAVE, c.whipWaveDamage, null,
                            e.method_19538(), true, c.areaPvpCap, true, 0.3f, 0.5f, 5)) {
                        waveHits++;
                    }
                    continue;
                }
                boolean tip = fwdD >= c.whipReach - 1.5;
                dmg = c.whipDamage * (tip ? c.whipTipMul : 1f);
            }
            // landed decides the crack sound; targetId keeps the last target hit.
            if (StarDamage.hurt(player, e, StarDamage.WHIP, dmg, player, null,
                    true, c.starPvpCap, true, 1.2f * c.starKnockMul * 0.5f, 0.15f, 5)) {
                whipHits++;
                landed++;
                s.targetId = e.method_5628();
            }
        }
        if (landed > 0) {
            player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    StarSounds.CRACK, class_3419.field_15248, 1.1f, 1.0f);
        }
        if (stage == 2) { // slam effect at the reach end + groove in the ground
            // The slam effect sits one block past reach straight ahead.
            class_243 p = o.method_1019(f.method_1021(c.whipReach + 1));
            StarNet.fx(player, StarNet.FX_WHIP, w -> { w.writeByte(StarNet.WHIP_WAVE); StarNet.pos(w, p); StarNet.dir(w, f); });
            player.method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350,
                    StarSounds.SLAM, class_3419.field_15248, 1.2f, 0.9f);
            // Ground grooves are made only in a server world.
            if (player.method_37908() instanceof class_3218 sw) {
                // The groove starts whipInner ahead and runs whipReach + whipWave along f at the
                // wave width.
                StarBlocks.groove(sw, o.method_1019(f.method_1021(c.whipInner)), f,
                        c.whipReach + c.whipWave, c.whipWaveWidth, player);
            }
        }
    }

    /** Clears the whip chain and sends Garuda home from the whip or whirl mode. */
    static void endWhip(class_1309 player, StarRageTechnique.State s) {
        s.whipIdleAt = -100L;
        // With whipStep 0 the next press is swing 1 whether or not the window is still open.
        s.whipStep = 0;
        GarudaEntity g = StarRageTechnique.garuda(player);
        // Both the whip and whirl modes are sent home, so the whirl paths end through this method
        // too.
        if (g != null && (g.mode() == 6
                || g.mode() == 7)) { g.home(); }
    }

    // ─── Whirl + release ──────────────────────────────────────────────────────

    static void startWhirl(class_1309 player, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // Each refusal clears vHeld, so the held key is ignored until pressed again.
        if (Techniques.featureLocked(player, StarRageTechnique.ID + "#whirl") != null) { s.vHeld = false; return; }
        if (StarRageTechnique.now(player) < s.ready[StarRageTechnique.CD_WHIRL]) {
            StarRageTechnique.deny(player, "wait");
            s.vHeld = false; // ignore this press
            return;
        }
        // Only the one-level cost is checked here; the real cost is settled at release.
        if (Techniques.data(player).ce < Mass.at(c.whirlCost, 1)) {
            StarRageTechnique.deny(player, "ce");
            s.vHeld = false;
            return;
        }
        GarudaEntity g = StarRageTechnique.garuda(player);
        if (g == null) { return; }
        // A running whip swing is ended so the whirl takes its place.
        if (s.cast == StarRageTechnique.Cast.WHIP) { StarRageTechnique.finish(player, s); }
        StarRageTechnique.begin(player, s, StarRageTechnique.Cast.WHIRL, false, -0.6);
        s.level = 1;
        s.lastLevel = 1;
        s.whipStep = 0;
        g.setMode(7);
        g.level(1, 0f);
        StarRageTechnique.anim(player, "star:whirl", 0, false, "star:whirl_hold");
        StarNet.fx(player, StarNet.FX_MASS, w -> { w.writeByte(StarNet.MASS_START); w.writeByte(2); });
    }

    /** Held V: the level grows with hold time while nearby projectiles are deflected. */
    static void tickWhirl(class_1309 player, StarRageTechnique.State s) {
        // Level comes from hold time (now - vDownAt) through Mass.levelAt, at least 1, and is
        // recomputed each tick, so a restarted vDownAt can lower it.
        s.level = Math.max(1, Mass.levelAt((int) (StarRageTechnique.now(player) - s.vDownAt),
                cfg().massFirstTick, StarRageTechnique.step(player, s), Mass.cap(player)));
        GarudaEntity g = StarRageTechnique.garuda(player);
        // With Garuda missing the cast ends without release or payment.
        if (g == null) { StarRageTechnique.finish(player, s); return; }
        if (s.level != s.lastLevel) {
            s.lastLevel = s.level;
            g.level(s.level, 0f);
            int L = s.level;
            StarNet.fx(player, StarNet.FX_MASS, w -> { w.writeByte(StarNet.MASS_LEVEL); w.writeByte(L); });
            player.method_37908().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    StarSounds.MASS_STEP, class_3419.field_15248, 0.8f + 0.12f * L, 1.35f - 0.12f * L);
        }
        // push incoming projectiles outward from the ring above the caster
        class_243 pivot = player.method_19538().method_1031(0, player.method_17682() + 0.55, 0);
        // The ring spans 2.8 blocks sideways and 1.0 up and down around a point 0.55 above the
        // caster's head.
        class_238 ring = new class_238(pivot, pivot).method_1009(2.8, 1.0, 2.8);
        for (class_1297 e : player.method_37908().method_8333(player, ring,
                x -> interceptable(player, x))) {
            class_243 v = e.method_18798();
            class_243 away = e.method_19538().method_1020(pivot).method_18805(1, 0, 1);
            // Projectiles are pushed straight out from the pivot at their own speed, never slower
            // than 0.6, plus 0.15 upward; one within 0.01 blocks of the pivot horizontally is
            // reversed instead.
            class_243 nv = away.method_1027() < 1.0E-4
                    ? v.method_1021(-1)
                    : away.method_1029().method_1021(Math.max(0.6, v.method_1033()));
            nv = nv.method_1031(0, 0.15, 0);
            e.method_18799(nv);
            e.field_6037 = true;
            if (e instanceof class_1676 pr) { pr.method_7432(player); }
            // A projectile still in the ring and still interceptable next tick is counted again.
            deflected++;
            s.deflects = s.deflects + 1;
            class_243 ep = e.method_19538();
            StarNet.fx(g, StarNet.FX_GARUDA, w -> { w.writeByte(StarNet.G_DEFLECT); StarNet.pos(w, ep); w.writeByte(0); });
        }
        // Release comes on the first tick V is up, after that tick's deflections.
        if (!s.vHeld) { whirlRelease(player, s); }
    }

    /** V released: pay for the charged level and start the release. */
    static void whirlRelease(class_1309 player, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // never release below the level the hold time has reached
        s.level = Math.max(s.level, Mass.levelAt((int) (StarRageTechnique.now(player) - s.vDownAt),
                c.massFirstTick, StarRageTechnique.step(player, s), Mass.cap(player)));
        // As with the kick, the affordable result becomes the level; zero or less cancels before
        // any cooldown is set.
        int spend = StarRageTechnique.affordable(player, c.whirlCost, s.level);
        if (spend <= 0) {
            StarRageTechnique.deny(player, "ce");
            cancelWhirl(player, s, false);
            StarRageTechnique.finish(player, s);
            return;
        }
        StarRageTechnique.pay(player, s, Mass.at(c.whirlCost, spend));
        StarRageTechnique.begin(player, s, StarRageTechnique.Cast.WHIRL_RELEASE, false, -0.5);
        s.paid = true;
        s.level = spend;
        StarRageTechnique.anim(player, "star:whirl_release");
        StarNet.fx(player, StarNet.FX_MASS, w -> w.writeByte(StarNet.MASS_END));
        StarRageTechnique.cooldown(player, s, 6,
                c.whirlCooldownBase + c.whirlCooldownPerMass * spend);
    }

    static void tickWhirlRelease(class_1309 player, StarRageTechnique.State s) {
        StarRageConfig c = cfg();
        // Damage, sound and block effects all land on tick 5, and the cast runs to tick 14.
        if (s.t == 5) {
            int L = s.level;
            whirlReleases++;
            s.whirls = s.whirls + 1;
            lastWhirlLevel = L;
            float dmg = Mass.at(c.whirlDamage, L);
            float r = c.whirlRadius;
            class_243 o = player.method_19538();
            for (class_1309 e : player.method_37908().method_8390(class_1309.class,
                    player.method_5829().method_1009(r + 1, c.whirlHeight, r + 1),
                    x -> x != player && x.method_5805())) {
                if (StarRageTechnique.mine(player, e)) { continue; }
                class_243 rel = e.method_19538().method_1020(o);
                // Reach is whirlRadius plus half the target's width; height is limited above the
                // feet by whirlHeight and below only by the search box.
                if (rel.method_18805(1, 0, 1).method_1033() > r + e.method_17681() * 0.5) { continue; }
                if (e.method_23318() - o.method_10214() > c.whirlHeight) { continue; }
                if (StarDamage.hurt(player, e, StarDamage.WHIP, dmg, null, o,
                        true, c.areaPvpCap, true, (1f + 0.5f * L) * 0.6f, 0.3f, 5)) {
                    whirlHits++;
                    s.whirlHits = s.whirlHits + 1;
                }
            }
            // The level travels in the y of the direction field.
            StarNet.fx(player, StarNet.FX_WHIP, w -> { w.writeByte(StarNet.WHIRL_RELEASE); StarNet.dir(w, new class_243(0, L, 0)); });
            player.method_37908().method_43128(null, o.field_1352, o.field_1351, o.field_1350,
                    StarSounds.WHIRL_RELEASE, class_3419.field_15248, 1.4f, 1.05f - 0.05f * L);
            if (player.method_37908() instanceof class_3218 sw) {
                StarBlocks.whirl(sw, o, r, L, player);
            }
        }
        if (s.t >= 14) {
            StarRageTechnique.finish(player, s);
            // endWhip after finish sends Garuda home from the whirl mode.
            endWhip(player, s); // send Garuda home
        }
    }

    /** Whirl cancelled before release. No detonation. */
    static void cancelWhirl(class_1309 player, StarRageTechnique.State s, boolean byHit) {
        s.vHeld = false;
        StarNet.fx(player, StarNet.FX_MASS, w -> w.writeByte(byHit ? StarNet.MASS_BREAK : StarNet.MASS_END));
        endWhip(player, s);
    }

    /** Moving projectiles or tagged entities that the caster, its own entities or its allies do not own. */
    static boolean interceptable(class_1309 player, class_1297 e) {
        // Candidates are class_1676 instances or entities of a type tagged INTERCEPTABLE.
        boolean tagged = e instanceof class_1676 || e.method_5864()
                .method_20210(TsukumoModule.INTERCEPTABLE);
        // They must be alive and moving with squared speed at least 0.01, that is speed 0.1 or
        // more.
        if (!tagged || !e.method_5805() || e.method_18798().method_1027() < 0.01) { return false; }
        // Only class_1676 entities have an owner read; other tagged entities count as ownerless
        // and pass the owner check.
        class_1297 owner = e instanceof class_1676 pr ? pr.method_24921() : null;
        if (owner == player || owner != null && (StarRageTechnique.mine(player, owner) || Techniques.allied(player, owner))) {
            return false;
        }
        if (e.method_5864().method_20210(JujutsuTags.TECHNIQUE_ENTITY)
                && !e.method_5864().method_20210(TsukumoModule.INTERCEPTABLE)) {
            return false; // technique entities only when explicitly tagged
        }
        return true;
    }

    /**
     * Catches one incoming entity aimed at the caster and hands Garuda the catch effect.
     */
    static void intercept(class_1309 player, StarRageTechnique.State s, GarudaEntity g) {
        StarRageConfig c = cfg();
        // ready[CD_INTERCEPT] is set by a successful catch, which spaces catches by garudaInterceptEvery.
        if (StarBreak.on("intercept") || StarRageTechnique.now(player) < s.ready[StarRageTechnique.CD_INTERCEPT]) { return; }
        // The aim point o sits at 60% of the caster's height.
        class_243 o = player.method_19538().method_1031(0, player.method_17682() * 0.6, 0);
        for (class_1297 e : player.method_37908().method_8333(player,
                player.method_5829().method_1014(3.6),
                x -> interceptable(player, x))) {
            class_243 v = e.method_18798();
            class_243 rel = o.method_1020(e.method_19538());
            // Entities in the 3.6 box but farther than 3.6 from o, or nearly still, are skipped.
            if (v.method_1027() < 1.0E-4 || rel.method_1033() > 3.6) { continue; }
            // The entity must head toward o: velocity and direction to o need a cosine of 0.6 or
            // more, about 53° at most.
            if (v.method_1029().method_1026(rel.method_1029()) < 0.6) { continue; }
            class_243 ep = e.method_19538();
            // k sorts the caught entity into one of three kinds by type for the effect.
            int k = e instanceof class_1665 ? 0 : e instanceof class_1668 ? 1 : 2;
            e.method_31472();
            intercepted++;
            s.intercepts = s.intercepts + 1;
            g.act(1);
            StarRageTechnique.cooldown(player, s, StarRageTechnique.CD_INTERCEPT, c.garudaInterceptEvery);
            StarNet.fx(g, StarNet.FX_GARUDA, w -> { w.writeByte(StarNet.G_INTERCEPT); StarNet.pos(w, ep); w.writeByte(k); });
            player.method_37908().method_43128(null, ep.field_1352, ep.field_1351, ep.field_1350,
                    StarSounds.INTERCEPT, class_3419.field_15248, 1.0f, 1.0f);
            // Only the first matching entity is caught per call.
            break;
        }
    }

}
