package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quatero.Quatero;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Slash: the tap combo swing, the hold charge with its release, and the
 * traveling wave a strong enough release launches.
 *
 * The wave is a server-ticked projectile echoed to nearby clients only as
 * spawn/remove, never as a per-tick transform.
 */
public final class Slash {
    private Slash() {
    }

    static CopyConfig cfg() {
        return OkkotsuModule.CONFIG;
    }

    /**
     * Entity types a wave kills outright when their health is within its
     * damage.
     */
    public static final class_6862<class_1299<?>> SWARM =
            class_6862.method_40092(class_7924.field_41266, Quatero.id("swarm"));

    // one tap swing: cone cut in front of the caster
    static void issen(class_1309 caster, CopyTechnique.State s) {
        Techniques.data(caster);
        CopyConfig cfg = cfg();
        long tick = CopyTechnique.now(caster);
        if (tick < s.ready[CopyTechnique.CD_ISSEN]) {
            CopyTechnique.deny(caster, "wait");
            return;
        }
        if (!Katana.inHand(caster)) {
            Katana.ensure(caster, s);
            return; // the first press only draws the sword
        }
        if (!CopyTechnique.pay(caster, s, cfg.slashCost)) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        // chain memory: a follow-up inside the window advances the combo
        boolean chain = tick - s.issenEnd <= 8L;
        // Inside the chain window the step cycles 0, 1, 2, 0; otherwise it restarts at 0. With
        // issenEnd at tick 100, a press at 108 chains and a press at 109 does not.
        s.issenStep = chain ? (s.issenStep + 1) % 3 : 0;
        CopyTechnique.begin(caster, s, CopyTechnique.Cast.ISSEN, false, -0.3);
        s.paid = true;
        s.dir = caster.method_5720();
        int step = s.issenStep; // combo step 0..2
        // Step 0..2 picks the animation suffix a, b or c.
        CopyTechnique.anim(caster, "copy:issen_" + (char) ('a' + step));
        CopyNet.fx(caster, CopyNet.FX_SLASH, buf -> {
            // Cue bytes 0..2 are the combo steps. The charge uses 3 to start, 4 for a quarter
            // step, 5 to release and 6 to cancel.
            buf.writeByte(0 + step);
            buf.writeFloat(0f);
            CopyNet.dir(buf, caster.method_5720());
        });
        CopyTechnique.cooldown(caster, s, CopyTechnique.CD_ISSEN, cfg.slashCooldown);
        s.issens++;
        issens++;
    }

    static void tickIssen(class_1309 caster, CopyTechnique.State s) {
        if (s.t == CopyTechnique.ISSEN_HIT) { // the strike lands a few ticks into the swing
            caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                    caster.method_23321(), CopySounds.SLASH, class_3419.field_15248, 1f,
                    0.95f + s.issenStep * 0.06f);
            arc(caster, cfg().slashReach, cfg().slashArc, cfg().slashDamage, 0.4f, 0, null);
        }
        // The chain window in issen() counts from here, when the swing ends, not from the press.
        if (s.t >= CopyTechnique.ISSEN_END) {
            s.issenEnd = CopyTechnique.now(caster);
            CopyTechnique.finish(caster, s);
        }
    }

    /**
     * Cone sweep on the caster's horizontal facing: in range, within the arc
     * and within a vertical band. Shared by the tap swing and the charge
     * release. Returns how many targets were hurt.
     */
    static int arc(class_1309 caster, float reach, float arcDeg, float dmg,
                   float push, int flags, Set<Integer> hit) {
        class_243 eye = caster.method_33571();
        class_243 fwd = caster.method_5720();
        class_243 flat = new class_243(fwd.field_1352, 0, fwd.field_1350);
        // A straight up or down look has almost no horizontal part, so +z stands in to keep the
        // normalize off a zero vector.
        if (flat.method_1027() < 1.0e-4) flat = new class_243(0, 0, 1);
        flat = flat.method_1029();
        // This compares against the cosine of half the arc. A 150-degree arc gives cos 75° ≈ 0.26,
        // so targets up to 75 degrees either side pass.
        double cos = Math.cos(Math.toRadians(arcDeg / 2.0f));
        int n = 0;
        // The box is padded one block past reach so wide bodies whose center sits outside reach
        // are still gathered for the edge test below.
        for (class_1309 e : caster.method_37908().method_8390(class_1309.class,
                caster.method_5829().method_1014(reach + 1.0),
                x -> x != caster && x.method_5805())) {
            class_243 rel = e.method_5829().method_1005().method_1020(eye);
            // Distance runs from the eye to the target's box center, less half its width, so large
            // bodies are hit at their edge.
            if (rel.method_1033() - e.method_17681() * 0.5 > reach) continue;
            class_243 relF = new class_243(rel.field_1352, 0, rel.field_1350);
            // A target within 0.2 blocks horizontally (squared 0.04) skips the cone test because
            // its direction is unreliable. The vertical band still applies.
            if (relF.method_1027() > 0.04 && relF.method_1029().method_1026(flat) < cos) {
                continue; // outside the cone
            }
            if (Math.abs(rel.field_1351) > 2.6) continue;
            // Only targets the hurt call accepts are counted, put in the hit set and marked. A
            // target it refused can still be hit by the wave.
            if (CopyDamage.hurt(caster, e, CopyDamage.SLASH, dmg, caster, null,
                    false, push, 0f, flags)) {
                n++;
                if (hit != null) hit.add(e.method_5628());
                RikaFocus.mark(caster, e);
            }
        }
        return n;
    }

    // ---- hold charge and release ----

    static void startCharge(class_1309 caster, CopyTechnique.State s) {
        if (!Katana.inHand(caster)) {
            if (!Katana.ensure(caster, s)) return;
        }
        if (CopyTechnique.now(caster) < s.ready[CopyTechnique.CD_CHARGE]) return;
        JujutsuData data = Techniques.data(caster);
        if (data.ce < cfg().chargeCost) {
            s.rHeld = false;
            CopyTechnique.deny(caster, "ce");
            return;
        }
        CopyTechnique.begin(caster, s, CopyTechnique.Cast.CHARGE, false, -0.5);
        // count the hold from the moment the key went down, not from the cast
        s.t = (int) Math.max(0L, CopyTechnique.now(caster) - s.rDownAt);
        // q is zeroed so the first tickCharge cues against zero. A long pre-cast hold can jump
        // several quarters, and that gives one cue.
        s.q = 0f;
        s.charges++;
        charges++;
        CopyTechnique.anim(caster, "copy:charge", 0, false, "copy:charge_hold");
        CopyNet.fx(caster, CopyNet.FX_SLASH, buf -> {
            buf.writeByte(3);
            buf.writeFloat(0f);
            CopyNet.dir(buf, caster.method_5720());
        });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                caster.method_23321(), CopySounds.CHARGE, class_3419.field_15248, 0.9f, 1f);
    }

    /** Charge quality at a given hold length, capped while the full wave is locked. */
    static float q(class_1309 caster, int t) {
        CopyConfig cfg = cfg();
        // This is a linear ramp from chargeMin to chargeFull. With 10 and 30, t = 20 gives 0.5.
        // The max(1) avoids division by zero when chargeFull is not above chargeMin.
        float q = class_3532.method_15363((t - cfg.chargeMin)
                / (float) Math.max(1, cfg.chargeFull - cfg.chargeMin), 0f, 1f);
        if (Techniques.featureLocked(caster, CopyTechnique.ID + "#full") != null) {
            q = Math.min(q, 0.5f); // locked: capped at half
        }
        return q;
    }

    static void tickCharge(class_1309 caster, CopyTechnique.State s) {
        float prev = s.q;
        s.q = q(caster, s.t);
        // cue each quarter step of the charge
        if ((int) (prev * 4) != (int) (s.q * 4)) {
            float qq = s.q;
            CopyNet.fx(caster, CopyNet.FX_SLASH, buf -> {
                buf.writeByte(4);
                buf.writeFloat(qq);
                CopyNet.dir(buf, caster.method_5720());
            });
            // The full-charge sound never plays while the full wave is locked, because q is capped
            // at 0.5.
            if (qq >= 1f) {
                caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                        caster.method_23321(), CopySounds.CHARGE_FULL, class_3419.field_15248, 1f, 1f);
            }
        }
        // A key released before chargeMin does not release here. The release waits until t reaches
        // chargeMin.
        if (!s.rHeld && s.t >= cfg().chargeMin) {
            release(caster, s);
        }
    }

    /** Drops the charge: cancel cue, end animation and a short cooldown. */
    static void cancelCharge(class_1309 caster, CopyTechnique.State s) {
        CopyNet.fx(caster, CopyNet.FX_SLASH, buf -> {
            buf.writeByte(6);
            buf.writeFloat(0f);
            CopyNet.dir(buf, caster.method_5720());
        });
        CopyTechnique.anim(caster, "copy:charge_end");
        CopyTechnique.cooldown(caster, s, CopyTechnique.CD_CHARGE, 10);
    }

    static void release(class_1309 caster, CopyTechnique.State s) {
        CopyConfig cfg = cfg();
        // A release that is too short only clears the hold flag. The charge cast stays active.
        if (s.t < cfg.chargeMin) {
            s.rHeld = false;
            return;
        }
        float q = q(caster, s.t);
        float rcost = cfg.chargeCost + cfg.chargeCostPerQ * q;
        JujutsuData data = Techniques.data(caster);
        // This lowers q to what the CE covers and never raises it. With cost 20, per-q 40 and ce
        // 40, q becomes 0.5. Below the base cost q becomes 0.
        if (data.ce < rcost) q = class_3532.method_15363((data.ce - cfg.chargeCost)
                / Math.max(1f, cfg.chargeCostPerQ), 0f, q); // shrink to what is affordable
        if (!CopyTechnique.pay(caster, s, cfg.chargeCost + cfg.chargeCostPerQ * q)) {
            CopyTechnique.deny(caster, "ce");
            cancelCharge(caster, s);
            CopyTechnique.finish(caster, s);
            return;
        }
        lastQ = q;
        releases++;
        float shown = q;
        CopyTechnique.anim(caster, "copy:charge_release");
        CopyNet.fx(caster, CopyNet.FX_SLASH, buf -> {
            buf.writeByte(5);
            buf.writeFloat(shown);
            CopyNet.dir(buf, caster.method_5720());
        });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                caster.method_23321(), CopySounds.SLASH, class_3419.field_15248, 1.4f, 0.8f);
        // every release lands a wide cleave; targets it hit are spared by the wave
        HashSet<Integer> slashed = new HashSet<>();
        // The release cleave is wider (150 degrees, reach 4.2) than the tap cone and passes flag 1
        // instead of 0.
        arc(caster, 4.2f, 150f, cfg.chargeBase + cfg.chargePerQ * q, 1.2f, 1, slashed);
        // Only a quarter charge or more launches a wave.
        if (q >= 0.25f) {
            launch(caster, q, slashed);
        }
        // cracks the blade: twice at full charge, once from half
        if (q >= 1f) Katana.crack(caster, 2);
        else if (q >= 0.5f) Katana.crack(caster, 1);
        CopyTechnique.cooldown(caster, s, CopyTechnique.CD_CHARGE, cfg.chargeCooldown);
        // Moving issenEnd 100 ticks back keeps the 8-tick chain window out of reach.
        s.issenEnd = CopyTechnique.now(caster) - 100L; // the next tap starts a fresh combo
        CopyTechnique.finish(caster, s);
    }

    // ---- traveling wave ----

    /** One traveling wave: a server-ticked cut. */
    static final class Wave {
        final int serial;
        final class_1309 caster;
        final class_1937 world;
        class_243 pos;
        final class_243 dir;
        final float width, height, speed, range, dmg;
        float traveled;
        final Set<Integer> hit;

        Wave(int serial, class_1309 caster, class_243 pos, class_243 dir, float q, Set<Integer> hit) {
            CopyConfig cfg = cfg();
            this.serial = serial;
            this.caster = caster;
            this.world = caster.method_37908();
            this.pos = pos;
            this.dir = dir;
            // Width grows with charge: q 0.25 gives 3.5, q 1 gives 5.
            this.width = 3.0f + 2.0f * q;
            this.height = 1.6f;
            this.speed = cfg.waveSpeed;
            this.range = cfg.waveRange;
            this.dmg = cfg.waveBase + cfg.wavePerQ * q;
            this.hit = hit;
        }
    }

    /**
     * One list holds every caster's waves in every world, advanced by tickWaves.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    private static int serials;

    /** Cast the wave along the caster's horizontal look. */
    static void launch(class_1309 caster, float q, Set<Integer> slashed) {
        class_243 look = caster.method_5720();
        class_243 flat = new class_243(look.field_1352, 0, look.field_1350);
        // A straight vertical look launches no wave, though the cleave has already landed and been
        // paid for.
        if (flat.method_1027() < 1.0e-4) return;
        class_243 dir = flat.method_1029();
        class_243 spawn = caster.method_19538().method_1031(0, 0.9, 0).method_1019(dir.method_1021(1.2)); // at the blade tip
        // The copy keeps the wave's own hits out of the caller's set. Serials start at 1, and the
        // serial ties the client's spawn and end messages together.
        Wave w = new Wave(++serials, caster, spawn, dir, q, new HashSet<>(slashed));
        WAVES.add(w);
        CopyTechnique.state(caster).waves++;
        if (caster.method_37908() instanceof class_3218 sw) {
            CopyNet.near(sw, spawn, 96.0, CopyNet.FX_WAVE, caster.method_5628(), buf -> {
                buf.writeByte(0);
                buf.method_10804(w.serial);
                CopyNet.pos(buf, spawn);
                CopyNet.dir(buf, dir);
                buf.writeFloat(w.width);
                buf.writeFloat(w.height);
                buf.writeFloat(w.speed);
                buf.writeFloat(w.range);
            });
            sw.method_43128(null, spawn.field_1352, spawn.field_1351, spawn.field_1350, CopySounds.WAVE,
                    class_3419.field_15248, 1.6f, 1.0f);
        }
    }

    static void tickWaves(MinecraftServer server) {
        if (WAVES.isEmpty()) return;
        var it = WAVES.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            // Waves dropped here send no end message to clients.
            if (!(w.world instanceof class_3218 sw) || w.caster.method_31481()) {
                it.remove();
                continue;
            }
            class_243 newPos = w.pos.method_1019(w.dir.method_1021(w.speed));
            // a solid block the wave can't cut ends it after this step
            class_2338 segEnd = class_2338.method_49638(newPos);
            boolean blocked = !sw.method_8320(segEnd)
                    .method_26220(sw, segEnd).method_1110()
                    && !CopyBlocks.waveCuts(sw, segEnd, w.caster);
            // entities across the swept segment: weak swarm bodies die, others take the hit
            class_243 side = new class_243(-w.dir.field_1350, 0, w.dir.field_1352);
            // The box spans the step and is widened along the horizontal perpendicular. Moving
            // along +x it grows 0.3 in x and width/2 + 0.3 in z, so width 5 gives ±2.8.
            class_238 sweep = new class_238(w.pos, newPos)
                    .method_1009(Math.abs(side.field_1352) * w.width / 2 + 0.3, w.height / 2f,
                            Math.abs(side.field_1350) * w.width / 2 + 0.3);
            for (class_1309 e : sw.method_8390(class_1309.class, sweep,
                    x -> x != w.caster && x.method_5805() && !w.hit.contains(x.method_5628()))) {
                // Entities are recorded before any damage, so each one is handled once per wave
                // even when the hurt is refused.
                w.hit.add(e.method_5628());
                // A swarm body that fails the health or canAffect test falls through to the normal
                // hurt.
                if (e.method_5864().method_20210(SWARM) && e.method_6032() <= w.dmg
                        && Techniques.canAffect(w.caster, e, true)) {
                    swarmsBlown++;
                    e.method_5768();
                } else if (CopyDamage.hurt(w.caster, e, CopyDamage.WAVE, w.dmg,
                        null, w.pos, true, 1.2f, 0.2f, 2)) {
                    waveHits++;
                }
            }
            // the blocks along the segment
            CopyBlocks.waveSweep(sw, w.pos, newPos, w.dir, w.width, w.height, w.caster);
            w.pos = newPos;
            // A wave lives ceil(range / speed) ticks; range 30 at speed 1.5 gives 20.
            w.traveled += w.speed;
            if (blocked || w.traveled >= w.range) {
                // the wave ends here: tell nearby clients to drop it
                class_243 end = w.pos;
                CopyNet.near(sw, end, 96.0, CopyNet.FX_WAVE, -1, buf -> {
                    buf.writeByte(1);
                    buf.method_10804(w.serial);
                    CopyNet.pos(buf, end);
                });
                it.remove();
            }
        }
    }

    static void clear() {
        WAVES.clear();
    }

    // ---- telemetry ----

    public static int issens;
    public static int charges;
    public static int releases;
    public static int waveHits;     // wave impacts that actually damaged
    public static int swarmsBlown;  // swarm bodies killed outright by a wave
    public static float lastQ;

    public static int wavesAlive() {
        return WAVES.size();
    }
}
