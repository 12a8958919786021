/*
 * Mirrors shrine domains on the client and turns them into sound, particles, geometry and
 * post-process grading. Payload handlers (onShrine, warn, ownerPresign, detonate, onPulse) write
 * into a View per shrine entity id in SHRINES. tick() runs once per client tick: it drops stale
 * views, feeds crack and animation state back into the entity, starts the sound loops and spawns
 * particles. render() and updatePost() run per frame and only read the views. Most stages are
 * gated by timestamps that stay at -1 until they happen; born, detAt and the detonation front are
 * measured in world ticks, while the other timestamps use ClientState.now().
 */
package net.quatero.technique.sukuna.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.SureHitView;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.sukuna.ShrineEntity;
import net.quatero.technique.sukuna.SukunaSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Matrix4f;

/**
 * Client side of the shrine domain: shell, rim, decor, motes, pulses, detonation and post grading.
 */
@Environment(EnvType.CLIENT)
public final class ShrineFx {
    /**
     * Static holder only; every member is static.
     */
    private ShrineFx() {}

    /**
     * Sprite and texture ids used by the render passes below, built through SukunaFx.fx.
     */
    static final class_2960 HATCH = SukunaFx.fx("hatch");
    static final class_2960 EDGE_LINE = SukunaFx.fx("edge_line");
    static final class_2960 SHELL = SukunaFx.fx("shell");
    static final class_2960 RIPPLE = SukunaFx.fx("ripple");
    static final class_2960 PILLAR = SukunaFx.fx("light_pillar");
    static final class_2960 ORB = SukunaFx.fx("orb");
    static final class_2960 FIRE_TILE = SukunaFx.fx("fire_tile");
    static final class_2960 DUST_MOTE = SukunaFx.fx("dust_mote");
    static final class_2960 SMOKE_TILE = SukunaFx.fx("smoke_tile");

    /**
     * Per-shrine state: the fields last sent in the payload plus client-side timers, caches and
     * sound handles. A timestamp of -1 means that stage has not happened yet.
     */
    @Environment(EnvType.CLIENT)
    public static final class View {
        public final int id;
        public class_243 pos;
        /**
         * Dome radius. It is the sphere radius of the shell, the bound in clampTo and the base of
         * every distance gate, such as r + 24 for effects.
         */
        public float r;
        public long born; //world time
        /**
         * Lifetime in ticks; tick() drops the view once age passes total + 180.
         */
        public int total;
        public int phase; //0 and 1 active, 2 collapse
        public int rule;
        public int crack;
        public int ownerId; //owner entity id
        public UUID owner; //owner uuid, matched when the id is not

        //Drawn anchor: pos shifted BEHIND blocks against the yaw. pos itself stays authoritative.
        public class_243 vis;
        //Absolute floor Y under the drawn anchor. NaN until first measured.
        public double visY = Double.NaN;
        //Absolute floor Y under the detonation point, snapped once on detonation.
        double detGround = Double.NaN;

        /**
         * Together with missingSince, this lets tick() drop a view that has neither an entity nor
         * fresh payloads for more than 40 ticks.
         */
        double seenAt; //client now of last payload
        /**
         * -1 while the entity is present in the world; set to now on the first tick it is absent.
         */
        double missingSince = -1;
        /**
         * Set only when phase first turns to 2; it starts the 30-tick shell fade and the 20-tick
         * mote fade.
         */
        public double collapseAt = -1;
        public double warnAt = -1;    //warning wind-up began
        public double roarAt = -1;    //roar began
        public double reachedAt = -1; //detonation front reached the far edge
        double detAt = -1;      //detonation began (world time)
        /**
         * Front radius at the previous tick. detonation() ignites only motes lying between this
         * and the current front, so each mote ignites once as the front sweeps past.
         */
        double prevFront;
        public class_243 detPoint;
        /**
         * Front growth in blocks per world tick, as used by detFront.
         */
        float detSpeed;
        //Crack milestones already burst at.
        int crackStage;
        /**
         * Index of the last 10-tick age bucket that fired a pulse; -1 before the first.
         */
        long lastPulse = -1;
        /** Fractional spawn accumulators for the storm lines and crescents. */
        float airAcc;
        float crescentAcc;
        //Mote offsets from pos, and their phases.
        float[] mx;
        float[] my;
        float[] mz;
        float[] mph;
        //Cached rim floor heights; NaN where no floor was found.
        double[] ringY;
        //Horizontal distance from the dome core to each rim point.
        double[] ringR;
        //When the rim was last resampled.
        double ringAt = -100;
        /**
         * Created at most once per view in tick() and never set back to null, so once faded they
         * do not restart.
         */
        Sfx.Loop bed;
        Sfx.Loop storm;

        /**
         * Package-private: views are created only through onShrine.
         */
        View(int id) {
            this.id = id;
        }

        /**
         * Returns fractional world ticks since born. For example, world time 1050, born 1000 and
         * td 0.5 give 50.5. Returns 0 without a world.
         */
        public double age(float td) {
            class_310 mc = class_310.method_1551();
            return mc.field_1687 == null ? 0 : mc.field_1687.method_8510() - born + td;
        }

        /** Quintic ease-out to the full radius over 20 ticks. */
        public double front(double age) {
            // Negative ages clamp to 0. Example: age 10 gives t = 0.5, 1 - 0.5^5 = 0.96875, so
            // with r = 30 the front is about 29.06, already near full size halfway through.
            double t = Math.min(1.0, Math.max(0, age) / 20.0);
            return r * (1 - Math.pow(1 - t, 5));
        }

        /** Reveal fraction over 200 ticks. */
        public double dust(double age) {
            // Example: age 100 gives 0.5, so half the motes are drawn; the value clamps at 1 from
            // age 200.
            return Easing.clamp01(age / 200.0);
        }

        /**
         * Phase 2 (collapse) and any other value count as inactive.
         */
        public boolean active() {
            return phase == 0 || phase == 1;
        }

        /**
         * Matches either the numeric entity id or the UUID; a null entity is never the owner.
         */
        public boolean isOwner(class_1297 e) {
            return e != null && (e.method_5628() == ownerId || e.method_5667().equals(owner));
        }

        /**
         * -1 before detonation. Example: detSpeed 2, ten world ticks after detAt gives a front
         * radius of 20.
         */
        double detFront(double worldTime) {
            return detAt < 0 ? -1 : detSpeed * (worldTime - detAt);
        }
    }

    /**
     * Keyed by shrine entity id. tick() and clear() remove entries, onShrine adds them, and render
     * and updatePost iterate them each frame.
     */
    public static final Map<Integer, View> SHRINES = new HashMap<>();

    //How far the drawn anchor sits behind the entity, against its yaw.
    public static final double BEHIND = 9.0;

    /**
     * Example: yaw 0 gives (0, 0, -9); yaw 90 gives roughly (9, 0, 0). There is no vertical part,
     * because the floor is probed separately.
     */
    public static class_243 offset(float yaw) {
        double rad = Math.toRadians(yaw);
        return new class_243(Math.sin(rad) * BEHIND, 0, -Math.cos(rad) * BEHIND);
    }

    //Probe under the drawn center, not entity pos.
    static double visGround(View v) {
        // Probes down from the entity's height at the drawn anchor's x/z. It stores the result in
        // visY, falling back to the entity's Y when nothing is found, so visY is a number after
        // the first call.
        double g = SukunaGround.below(SukunaGround.SHRINE, v.vis.field_1352, v.pos.field_1351, v.vis.field_1350, 8);
        v.visY = Double.isNaN(g) ? v.pos.field_1351 : g;
        return v.visY;
    }

    //Read every frame; falls back to the floor snapped on detonation.
    static double detGround(View v) {
        // Before detonation the entity's own Y is used.
        if (Double.isNaN(v.detGround)) return v.pos.field_1351;
        // The snapped floor is the hint passed in, and it is also the fallback when this live read
        // fails.
        double g = GroundFx.y(SukunaGround.DET, v.detPoint.field_1352, v.detGround, v.detPoint.field_1350);
        return Double.isNaN(g) ? v.detGround : g;
    }

    /** Where the dome's center is drawn. */
    static class_243 visAt(View v) {
        // Uses the entity's Y until visY has been measured.
        return new class_243(v.vis.field_1352, Double.isNaN(v.visY) ? v.pos.field_1351 : v.visY, v.vis.field_1350);
    }

    /** Vertical offset between the drawn floor and the entity, for the model. */
    public static double modelDrop(int entityId) {
        // Example: visY 62 under an entity at 64 gives -2, dropping the model two blocks. Unknown
        // ids and unmeasured floors give 0.
        View v = SHRINES.get(entityId);
        return v == null || Double.isNaN(v.visY) ? 0 : v.visY - v.pos.field_1351;
    }

    /** World-monochrome countdown end. */
    static double monoUntil = -1;

    /**
     * Shared, unseeded generator for purely cosmetic jitter, so its results differ between
     * clients, unlike the seeded generators in initMotes, onPulse and pulse.
     */
    private static final class_5819 R = class_5819.method_43047();

    /**
     * Running counters that onPulse and imbuedLook increment; this class never resets them.
     */
    public static int pulseCutsDrawn;
    public static int pulseHeldSeen;
    public static int pulseSelfHits;

    /**
     * Handles each shrine payload. It overwrites the view's fields, moves the drawn anchor and
     * re-probes its floor, then reacts to transitions: a first sighting, entering collapse, or a
     * crack milestone.
     */
    public static void onShrine(int id, class_243 pos, float r, long born, int total, int phase, int rule, int crack,
                                int ownerId, UUID owner, float yaw) {
        class_310 mc = class_310.method_1551();
        double now = ClientState.now();
        View v = SHRINES.get(id);
        boolean migration = v == null;
        if (v == null) {
            v = new View(id);
            SHRINES.put(id, v);
        }
        // Captured before the fields are overwritten, so transitions compare against the last
        // payload. A new view uses -1, so a shrine first seen in phase 2 still starts its
        // collapse.
        int prevPhase = migration ? -1 : v.phase;
        int prevCrack = migration ? 0 : v.crack;
        v.pos = pos;
        v.r = r;
        v.born = born;
        v.total = total;
        v.phase = phase;
        v.rule = rule;
        v.crack = crack;
        v.ownerId = ownerId;
        v.owner = owner;
        //World pos stays authoritative for targeting and ground; only the drawn anchor is offset.
        v.vis = pos.method_1019(offset(yaw));
        visGround(v);
        v.seenAt = now;
        //Remember the latest rule for the overlays.
        SukunaFx.lastRule = rule;
        // Motes are laid out once per view, from born and id.
        if (migration) {
            initMotes(v);
            //Logo only for a freshly cast shrine near the player.
            if (mc.field_1724 != null && v.age(0) < 30
                    && mc.field_1724.method_19538().method_1022(pos) < r + 16)
                SukunaHud.logo(now);
        }
        // Fires once per collapse. The flash is skipped when a detonation is already running,
        // since detonate flashed on its own.
        if (phase == 2 && prevPhase != 2) {
            v.collapseAt = now;
            fadeLoops(v);
            if (mc.field_1724 != null && mc.field_1724.method_19538().method_1022(pos) < r + 8 && v.detAt < 0)
                PostFx.flash(0xFFFFFF, 0.75f, 3);
        }
        //A crack milestone bursts shards at the shell.
        int stage = Math.min(3, crack / 25);
        // stage is crack / 25 capped at 3: crack 0-24 gives 0, 60 gives 2, and 75 or more gives 3.
        // A single burst fires even if several stages are crossed at once, and none fires on the
        // first payload.
        if (!migration && stage > v.crackStage) crackBurst(v);
        // crackStage never decreases, so a lower crack value later cannot trigger another burst.
        v.crackStage = Math.max(v.crackStage, stage);
    }

    //Starts the warning wind-up for this shrine.
    static void warn(int id, double now) {
        // Unknown ids are ignored. Both warnAt and roarAt are set, so the roar animation and the
        // mote warning start together.
        View v = SHRINES.get(id);
        if (v == null) return;
        v.warnAt = now;
        v.roarAt = now;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && mc.field_1724.method_19538().method_1022(v.pos) < v.r + 32)
            Sfx.ui(SukunaSounds.FUGA_WARN, 1, 1);
    }

    //The owner started the roar: mark every active shrine of his.
    static void ownerPresign(int entityId) {
        // Only roarAt is refreshed; tick() keeps the roar animation for 44 ticks after it unless a
        // detonation has started.
        for (View v : SHRINES.values()) {
            if (v.ownerId == entityId && v.active()) v.roarAt = ClientState.now();
        }
    }

    /**
     * Handles a detonation. It ignores unknown shrines, a null point or a missing world, snaps the
     * floor under the point once, and starts the front.
     */
    static void detonate(int id, class_243 point, float speed) {
        View v = SHRINES.get(id);
        class_310 mc = class_310.method_1551();
        if (v == null || point == null || mc.field_1687 == null) return;
        v.detPoint = point;
        double g = SukunaGround.below(SukunaGround.SHRINE, point.field_1352, point.field_1351, point.field_1350, 8);
        // Fallback probe depth is at least 8 and deep enough to reach the dome's bottom. Example:
        // point Y 70, entity Y 64 and r 20 put the bottom at 44, so the depth is max(8, 26) = 26.
        if (Double.isNaN(g))
            g = GroundFx.yNow(point.field_1352, point.field_1351, point.field_1350,
                    Math.max(8, point.field_1351 - (v.pos.field_1351 - v.r)), GroundSnap.Fluid.STOP);
        v.detGround = Double.isNaN(g) ? v.pos.field_1351 : g;
        v.detSpeed = speed;
        // Stored in world ticks, because detFront is always fed world time.
        v.detAt = mc.field_1687.method_8510();
        // Resetting prevFront makes the mote ignition start from the point itself.
        v.prevFront = 0;
        v.warnAt = -1;
        fadeLoops(v);
        if (mc.field_1724 != null && mc.field_1724.method_19538().method_1022(v.pos) < v.r + 16) {
            PostFx.flash(0xFFFFFF, 0.6f, 3);
            Sfx.ui(SukunaSounds.FUGA_IGNITE, 1, 1);
        }
    }

    /** The warning lasts 44 ticks before detonation, and ends early once the owner's pose is over. */
    public static boolean warnActive(View v, double now) {
        // Returns false with no warning, once detonation began, or once the shrine is inactive.
        if (v.warnAt < 0 || v.detAt >= 0 || !v.active()) return false;
        if (now - v.warnAt > 44) return false;
        // With no pose recorded for the owner, or a pose of another kind, the warning stays on
        // until the 44-tick limit; a kind-3 pose ends it one tick after its end.
        SukunaClientState.Pose p = SukunaClientState.POSES.get(v.ownerId);
        return p == null || p.kind != 3 || now < p.end + 1;
    }

    /**
     * The handles are not cleared, so tick() cannot create a second loop for this view.
     */
    private static void fadeLoops(View v) {
        if (v.bed != null) v.bed.fadeOut();
        if (v.storm != null) v.storm.fadeOut();
    }

    /**
     * Spawns 24 shards 2.5 blocks out from a point 5 above the drawn centre, along random
     * directions flattened vertically by 0.6. Each moves outward at 0.12-0.24 with an extra 0.08
     * lift, and every third one is tinted.
     */
    private static void crackBurst(View v) {
        class_243 c = visAt(v).method_1031(0, 5, 0);
        for (int i = 0; i < 24; i++) {
            class_243 dir = new class_243(R.method_43059(), R.method_43059() * 0.6, R.method_43059()).method_1029();
            SukunaFx.p("shard", c.method_1019(dir.method_1021(2.5)),
                            dir.method_1021(0.12 + R.method_43058() * 0.12).method_1031(0, 0.08, 0), 18 + R.method_43048(10))
                    .size(0.22f, 0.08f).spin(0.4f).color(i % 3 == 0 ? 0x45E7FF : 0xFFFFFF).gravity(0.04f).drag(0.93f);
        }
        SukunaFx.p("glint", c, class_243.field_1353, 6).glow().size(3, 0.5f).color(0xFFFFFF, 0x45E7FF);
    }

    private static void initMotes(View v) {
        // Mote count by quality level 0/1/2.
        int n = new int[]{100, 250, 500}[PostFx.quality()];
        // Seeded from born and id, so rebuilding the same shrine at the same quality reproduces
        // the same layout.
        class_5819 rng = class_5819.method_43049(v.born * 31L + v.id);
        v.mx = new float[n]; v.my = new float[n]; v.mz = new float[n]; v.mph = new float[n];
        for (int i = 0; i < n; i++) {
            double ang = rng.method_43058() * Math.PI * 2;
            // sqrt of a uniform value spreads motes evenly over the disc, out to 96% of the
            // radius.
            double rad = Math.sqrt(rng.method_43058()) * v.r * 0.96;
            //Height of the dome above this radius, so motes stay under the shell.
            double groundY = Math.sqrt(Math.max(0, v.r * v.r - rad * rad));
            v.mx[i] = (float) (Math.cos(ang) * rad);
            v.mz[i] = (float) (Math.sin(ang) * rad);
            // Height is 1 to 15 above a base of 0.4, biased low by the 1.8 power, and capped half
            // a block under the shell. Example: r = 20 and rad = 19.2 give a shell height of about
            // 5.6, so the cap is about 5.1.
            v.my[i] = (float) (0.4 + Math.min(groundY - 0.5, 1 + Math.pow(rng.method_43058(), 1.8) * 14));
            v.mph[i] = (float) (rng.method_43058() * 100);
        }
    }

    /**
     * Offset plus a slow sine wobble (±0.7 horizontally, ±0.35 vertically) that depends only on
     * now and the phase, so detonation() and renderMotes agree on each mote's position at the same
     * now.
     */
    static class_243 mote(View v, int i, double now) {
        double ph = v.mph[i];
        return v.pos.method_1031(
                v.mx[i] + Math.sin(now * 0.021 + ph) * 0.7,
                v.my[i] + Math.sin(now * 0.033 + ph * 1.7) * 0.35,
                v.mz[i] + Math.cos(now * 0.017 + ph) * 0.7);
    }

    /**
     * Per-tick update. With no world, every view is dropped. Otherwise each view is checked for
     * removal, then drives the entity's model and, for a nearby player, sounds and particles.
     */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        var world = mc.field_1687;
        if (world == null) {
            SHRINES.clear();
            return;
        }
        double now = ClientState.now();
        long wt = world.method_8510();
        Iterator<View> it = SHRINES.values().iterator();
        while (it.hasNext()) {
            View v = it.next();
            double age = v.age(0);
            ShrineEntity s = world.method_8469(v.id) instanceof ShrineEntity e ? e : null;
            // The entity being present resets the missing timer; it starts only on the first
            // absent tick.
            if (s != null) v.missingSince = -1;
            else if (v.missingSince < 0) v.missingSince = now;
            //Drop shrines whose collapse finished, that outlived their time, or that stopped being reported.
            boolean gone = (v.collapseAt >= 0 && now > v.collapseAt + (v.detAt >= 0 ? 110 : 50))
                    || age > v.total + 60 + 120
                    || (v.missingSince >= 0 && now - v.missingSince > 40 && now - v.seenAt > 40 && v.detAt < 0);
            // Drop rules: 110 ticks after collapse if it detonated, 50 otherwise; age past total +
            // 180 (total 600 drops at age 781); or more than 40 ticks both without the entity and
            // without a payload, unless a detonation is running.
            if (gone) {
                fadeLoops(v);
                it.remove();
                continue;
            }

            // Floor under the drawn anchor is re-probed every tick, so the model drop follows
            // terrain changes.
            visGround(v);
            //Roar during the front wind-up window, or after a roar until detonation.
            boolean roar = (age >= 40 && age < 52) || (v.roarAt >= 0 && now - v.roarAt < 44 && v.detAt < 0);
            //Drive the entity's model state from the view.
            if (s != null) {
                // clientAnim priority: collapse 3, then roar 1, then 0 before age 40, else 2. The
                // roar window covers ages 40-52, or 44 ticks after roarAt before detonation; for
                // example, a warning at now 100 holds the roar until 144.
                s.clientCrack = v.crack;
                s.clientAnim = v.phase == 2 ? 3
                        : roar ? 1
                        : age < 40 ? 0
                        : 2;
            }
            // No player means bookkeeping only: no sounds or particles.
            if (mc.field_1724 == null) continue;
            double camDist = mc.field_1724.method_33571().method_1022(v.pos);
            boolean close = camDist < v.r + 24;
            //Loops start near the boundary; detonation and collapse fade them out.
            if (v.active() && v.detAt < 0 && camDist < v.r + 16) {
                // The keep-alive lambdas end a loop once this view is replaced or removed, leaves
                // the active phases, or detonates.
                if (v.bed == null)
                    v.bed = Sfx.loop(SukunaSounds.SHRINE_BED, 1,
                            () -> insideGain(v), () -> SHRINES.get(v.id) == v && v.active() && v.detAt < 0);
                // The storm loop waits until age 20; its gain rises from 30% to full over the next
                // 200 ticks, times insideGain.
                if (v.storm == null && age >= 20)
                    v.storm = Sfx.loop(SukunaSounds.SHRINE_STORM, 1,
                            () -> insideGain(v) * (0.3 + 0.7 * Easing.clamp01((v.age(0) - 20) / 200.0)),
                            () -> SHRINES.get(v.id) == v && v.active() && v.detAt < 0);
            }
            // Particle and pulse work below happens only within r + 24 of the player.
            if (!close) continue;

            // On about half of ticks, a rising mote spawns 2 to 6 blocks from the drawn centre.
            if (age > 8 && v.active() && R.method_43048(2) == 0) {
                double ang = R.method_43058() * Math.PI * 2;
                double rad = 2 + R.method_43058() * 4;
                SukunaFx.p("mote", visAt(v).method_1031(Math.cos(ang) * rad, 0.2, Math.sin(ang) * rad),
                                new class_243(0, 0.04 + R.method_43058() * 0.04, 0), 30 + R.method_43048(20))
                        .glow().size(0.22f, 0.12f).color(0xFFFFFF, 0x45E7FF).drag(0.99f).fade(0.2f, 0.6f);
            }

            if (v.active() && v.detAt < 0) {
                // Age 10-19.99 is bucket 1, 20-29.99 bucket 2, and so on; lastPulse lets each
                // bucket fire once, with the first pulse at age 10.
                long bucket = (long) Math.floor(age / 10);
                if (age >= 10 && bucket != v.lastPulse) {
                    v.lastPulse = bucket;
                    pulse(v, age, bucket);
                }
                storm(v, age, now);
            }
            // Streaks run for the first 20 ticks of a collapse.
            if (v.collapseAt >= 0 && now - v.collapseAt < 20) streaks(v);
            if (v.detAt >= 0) detonation(v, wt, now);
        }
    }

    //Full gain inside the dome, fading to silence 16 blocks outside.
    private static double insideGain(View v) {
        // Uses the player's eye position. Example: 8 blocks outside the shell gives 0.5; 16 or
        // more gives 0.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        double d = mc.field_1724.method_33571().method_1022(v.pos);
        return d <= v.r ? 1 : Easing.clamp01(1 - (d - v.r) / 16);
    }

    /**
     * Draws one shrine pulse on the entities it cut and picks the sound. Payloads for missing,
     * inactive or detonating shrines, or for a player farther than r + 24, are ignored.
     */
    static void onPulse(int id, int pulse, int[] cut, int[] held) {
        class_310 mc = class_310.method_1551();
        View v = SHRINES.get(id);
        if (v == null || mc.field_1687 == null || mc.field_1724 == null || !v.active() || v.detAt >= 0) return;
        //Pulses only show within 24 blocks of the rim.
        if (mc.field_1724.method_33571().method_1022(v.pos) >= v.r + 24) return;
        pulseHeldSeen += held.length;
        int selfHits = 0;
        class_1297 nearest = null;
        double nd = 1e9;
        //cut[] arrives as entity ids.
        for (int cid : cut) {
            class_1297 e = mc.field_1687.method_8469(cid);
            // Dead or non-living ids are skipped, so they get neither marks nor a place in the
            // sound choice.
            if (!(e instanceof class_1309 le) || !le.method_5805()) continue;
            //Seeded per shrine, pulse and entity so every client draws the same cuts.
            class_5819 rng = class_5819.method_43049(v.born * 7919L + pulse * 131L + e.method_5628());
            // 2 to 4 cut marks per entity, all drawn from the same seeded generator in order.
            int n = 2 + rng.method_43048(3);
            for (int i = 0; i < n; i++) SukunaFx.pulseCut(e, rng);
            SukunaFx.pulseSweep(e, rng);
            pulseCutsDrawn++;
            SureHitView.audit(e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 1);
            // The player's own cuts count separately, so they never compete for the nearest-entity
            // sound.
            if (e == mc.field_1724) selfHits++;
            else {
                // Tracks the cut entity closest to the player; nd starts at 1e9 so the first one
                // always wins.
                double d = e.method_5739(mc.field_1724);
                if (d < nd) {
                    nd = d;
                    nearest = e;
                }
            }
        }
        // Being cut yourself takes precedence: HUD lines, shake and a non-positional sound, with
        // the pitch jittered by ±0.05.
        if (selfHits > 0) {
            pulseSelfHits++;
            SukunaHud.hitLines(ClientState.now(), 0.35f);
            PostFx.shake(0.18f, 4);
            //Only when the local player was cut.
            Sfx.ui(SukunaSounds.SHRINE_PULSE, 0.7f, 0.95f + R.method_43057() * 0.1f);
        } else if (nearest != null && nd < 24) {
            //Otherwise from the nearest cut entity within 24 blocks.
            SukunaFx.sound(SukunaSounds.SHRINE_PULSE, nearest.method_19538(), 0.5f, 1);
        }
    }

    //Cut marks on an entity imbued by the pulse.
    static void imbuedLook(class_1309 e, int pulse) {
        // Same cut look as onPulse for a single entity. The seed has no born term and weights the
        // id by 7919, so its marks differ from onPulse's for the same entity and pulse.
        class_310 mc = class_310.method_1551();
        class_5819 rng = class_5819.method_43049(pulse * 131L + e.method_5628() * 7919L);
        int n = 2 + rng.method_43048(3);
        for (int i = 0; i < n; i++) SukunaFx.pulseCut(e, rng);
        SukunaFx.pulseSweep(e, rng);
        pulseCutsDrawn++;
        if (e == mc.field_1724) {
            SukunaHud.hitLines(ClientState.now(), 0.35f);
            PostFx.shake(0.18f, 4);
            Sfx.ui(SukunaSounds.SHRINE_PULSE, 0.7f, 0.95f + R.method_43057() * 0.1f);
        } else if (mc.field_1724 != null && e.method_5739(mc.field_1724) < 24) {
            SukunaFx.sound(SukunaSounds.SHRINE_PULSE, e.method_19538(), 0.5f, 1);
        }
    }

    /**
     * Per-bucket floor decals for rule 0 only. The generator is seeded from born and the bucket,
     * so clients with the same quality pick the same spots; 1, 3 or 5 tries per bucket by quality.
     */
    private static void pulse(View v, double age, long bucket) {
        class_310 mc = class_310.method_1551();
        double front = v.front(age);
        if (v.rule == 0 && mc.field_1724 != null) {
            class_5819 rng = class_5819.method_43049(v.born * 104729L + bucket);
            int tries = 1 + PostFx.quality() * 2;
            for (int j = 0; j < tries; j++) {
                double ang = rng.method_43058() * Math.PI * 2;
                //sqrt keeps uniform area density.
                double rad = Math.sqrt(rng.method_43058()) * front;
                // Spots fall within the current front radius, so the decals spread as the dome
                // grows.
                int x = class_3532.method_15357(v.pos.field_1352 + Math.cos(ang) * rad);
                int z = class_3532.method_15357(v.pos.field_1350 + Math.sin(ang) * rad);
                // Skips spots whose chunk is not loaded on the client.
                if (!mc.field_1687.method_8393(x >> 4, z >> 4)) continue;
                double x2 = x + rng.method_43058(), z2 = z + rng.method_43058();
                double yaw = rng.method_43058() * Math.PI;
                float len = 1.2f + (float) rng.method_43058() * 0.9f;
                //Keep the decals off the core around the entity.
                if (Math.hypot(x2 - v.pos.field_1352, z2 - v.pos.field_1350) < 6.5) continue;
                //Seat on the floor top inside the dome.
                double y = SukunaGround.top(SukunaGround.AREA, x2, z2, v.pos.field_1351 + v.r);
                // Rejects spots with no floor, or with a floor more than r above or below the
                // entity.
                if (Double.isNaN(y) || Math.abs(y - v.pos.field_1351) > v.r) continue;
                class_243 at = new class_243(x2, y, z2);
                //Skip decals the sure-hit view hides.
                if (SureHitView.any() && SureHitView.visible(at) < 0.05f) {
                    // Counted in the sure-hit view's cull tally.
                    SureHitView.culled++;
                    continue;
                }

                //Dust only for decals placed near the player.
                if (SukunaFx.sureDecal(at, new class_243(Math.cos(yaw), 0, Math.sin(yaw)), len, 100)
                        && at.method_1022(mc.field_1724.method_19538()) < 32) {
                    // Block just under the decal, used to colour the dust.
                    class_2338 under = class_2338.method_49637(at.field_1352, at.field_1351 - 0.01, at.field_1350);
                    int base = SukunaFx.dustColor(mc.field_1687.method_8320(under), under);
                    for (int k = 0; k < 3; k++)
                        SukunaFx.p("dust", at.method_1031(0, 0.2, 0), new class_243(R.method_43059() * 0.04, 0.05 + R.method_43058() * 0.04,
                                R.method_43059() * 0.04), 30).size(0.35f, 0.9f).color(base).alpha(0.7f).drag(0.93f).gravity(0.003f);
                }
            }
        }
    }

    private static void storm(View v, double age, double now) {
        class_310 mc = class_310.method_1551();
        // Runs only while the shrine is active and undetonated, within r + 24, and with a player,
        // as gated in tick().
        class_243 eye = mc.field_1724.method_33571();
        //Only while the eye is inside the grown front.
        if (eye.method_1022(v.pos) > v.front(age) + 6 || age < 20) return;
        // Ramp rises from 0.3 at age 20 to 1 at age 220.
        double ramp = 0.3 + 0.7 * Easing.clamp01((age - 20) / 200.0);
        //Fractional per-tick spawn rate, scaled by quality.
        v.airAcc += (float) (ramp * new double[]{0.4, 0.9, 1.6}[PostFx.quality()]);
        // Example: ramp 0.3 at quality 1 adds 0.27 a tick, about one line every four ticks; full
        // ramp at quality 2 adds 1.6, alternating one and two lines. Rejected spawns still use up
        // the accumulator.
        boolean sure = SureHitView.any();
        while (v.airAcc >= 1) {
            v.airAcc -= 1;
            class_243 at = eye.method_1031(R.method_43059() * 7, R.method_43059() * 3 + 0.5, R.method_43059() * 7);
            // Lines never spawn within 3.5 blocks of the eye or outside the dome.
            if (at.method_1022(eye) < 3.5 || at.method_1022(v.pos) > v.r) continue;
            // Lines point about 62 degrees downward, jittered by a few degrees, at a random
            // heading.
            double pitch = Math.toRadians(-62 + R.method_43059() * 6);
            double yaw = R.method_43058() * Math.PI * 2;
            // The line spans from at - vel to at + vel, so its length is 1.6 to 4.8 blocks.
            class_243 vel = new class_243(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch)).method_1021(0.8 + R.method_43058() * 1.6);
            //Cull a line only when both ends and its middle are hidden.
            if (sure && SureHitView.visible(at.method_1020(vel)) <= 0.02f
                    && SureHitView.visible(at) <= 0.02f
                    && SureHitView.visible(at.method_1019(vel)) <= 0.02f) {
                SureHitView.culled++;
                continue;
            }
            // Fx.add takes ownership of the line; the view keeps no reference to it.
            Fx.add(new SukunaFx.AirLine(at.method_1020(vel), at.method_1019(vel), 0.035f + (float) R.method_43058() * 0.03f, 4 + R.method_43048(3)).sure(), false);
        }
        //Crescents rush at the view; the owner sees more of them.
        v.crescentAcc += (float) (ramp * (v.isOwner(mc.method_1560()) ? 0.5 : 0.3) * (PostFx.quality() == 0 ? 0.5 : 1.0));
        // Example: full ramp for a non-owner at quality 0 gives 0.15 a tick, about one crescent
        // every seven ticks.
        while (v.crescentAcc >= 1) {
            v.crescentAcc -= 1;
            // Direction is spread around the camera's yaw and half its pitch, so crescents appear
            // mostly ahead and near eye level.
            class_243 dir = SukunaFx.look(mc.field_1773.method_19418().method_19330() + (float) (R.method_43059() * 38),
                    mc.field_1773.method_19418().method_19329() * 0.5f + (float) (R.method_43059() * 12));
            // Placed 6 to 14 blocks ahead, and rejected when within a block of the shell.
            class_243 at = eye.method_1019(dir.method_1021(6 + R.method_43058() * 8));
            if (at.method_1022(v.pos) > v.r - 1) continue;
            // The travel direction points back toward the viewer with a little random jitter.
            class_243 rush = dir.method_1021(-1).method_1019(SukunaFx.rnd(0.25)).method_1029();
            // A random roll around the travel direction sets the crescent's side axis.
            class_243 side = SukunaFx.rotate(SukunaFx.horizontalSide(rush), rush, R.method_43058() * Math.PI * 2);
            if (sure && SureHitView.visible(at) <= 0.02f) {
                SureHitView.culled++;
                continue;
            }
            //Visibility is checked once, at spawn.
            Fx.add(new SukunaFx.Sweep(null, at, rush, side, 1.8f + (float) R.method_43058() * 1.6f, 5).sure(), false);
        }
    }

    /**
     * Six dark shards a tick on the upper dome surface (elevation 0 to 0.9 radians), falling
     * slowly, skipped beyond 64 blocks of the player.
     */
    private static void streaks(View v) {
        class_310 mc = class_310.method_1551();
        for (int i = 0; i < 6; i++) {
            double az = R.method_43058() * Math.PI * 2, el = R.method_43058() * 0.9;
            class_243 p = v.pos.method_1031(Math.cos(az) * Math.cos(el) * v.r, Math.sin(el) * v.r, Math.sin(az) * Math.cos(el) * v.r);
            if (mc.field_1724 != null && p.method_1022(mc.field_1724.method_19538()) > 64) continue;
            SukunaFx.p("shard", p, new class_243(0, -0.2, 0), 26).size(0.5f, 0.25f).color(0x0A0608, 0x1E0102).gravity(0.02f).drag(0.99f);
        }
    }

    /**
     * Per-tick detonation work: igniting the motes the front crossed since the last tick, the
     * one-shot arrival hit, then the smoke and dust phases timed from reachedAt.
     */
    private static void detonation(View v, long wt, double now) {
        class_310 mc = class_310.method_1551();
        // Stores the new front so the next tick's band starts where this one ended.
        double f = v.detFront(wt), prev = v.prevFront;
        v.prevFront = f;
        //Same front that hides the motes, so the dust ignites instead of vanishing.
        int live = (int) (v.mx.length * Math.max(0.5, v.dust(wt - v.born)));
        // The live count uses the same dust reveal as renderMotes, with a floor of half, so the
        // motes that ignite are the ones it was drawing.
        for (int i = 0; i < live; i++) {
            class_243 m = mote(v, i, now);
            double d = m.method_1022(v.detPoint);
            if (d <= prev || d > f) continue;
            //Every third mote, plus all near the player.
            if (i % 3 != 0 && m.method_1022(mc.field_1724.method_19538()) >= 16) continue;
            // Embers drift up 0.04 plus 0.06 outward from the detonation point.
            SukunaFx.p("ember", m, new class_243(0, 0.04, 0).method_1019(m.method_1020(v.detPoint).method_1029().method_1021(0.06)),
                    18 + R.method_43048(12)).glow().size(0.6f, 0.15f).color(0xFFF3C4, 0xAB330F).drag(0.93f);
        }

        // Farthest dome point from the detonation: its offset from the centre plus r. Example: 10
        // off-centre with r = 30 gives 40, which a front at speed 2 reaches 20 ticks after detAt.
        double reach = v.detPoint.method_1022(v.pos) + v.r;
        // Fires once per detonation.
        if (v.reachedAt < 0 && f >= reach) {
            v.reachedAt = now;
            double d = mc.field_1724.method_19538().method_1022(v.pos);
            // Inside r + 16 the sound plays non-positionally; farther away it plays at the shrine
            // at volume 3.
            if (d < v.r + 16) Sfx.ui(SukunaSounds.FUGA_DETONATE, 1, 1);
            else SukunaFx.sound(SukunaSounds.FUGA_DETONATE, v.pos, 3, 1);
            if (d < v.r + 32) {
                PostFx.flash(0xFFF3C4, d < v.r ? 0.55f : 0.45f, 3);
                PostFx.shake(1.6f, 24);
                //Fire grade pulse for viewers outside the dome.
                if (d >= v.r) firePulse(0.4 * (1 - (d - v.r) / 32), 34);
            }
        }
        if (v.reachedAt >= 0) {
            // Ticks since the front reached the far edge.
            double t = now - v.reachedAt;
            //Smoke drawn in toward the detonation point.
            if (t >= 20 && t < 40)
                for (int i = 0; i < 6; i++) {
                    // Smoke spawns around the player's eye and streams toward the detonation point
                    // at 0.45 a tick.
                    class_243 at = mc.field_1724.method_33571().method_1031(R.method_43059() * 9, R.method_43059() * 4, R.method_43059() * 9);
                    SukunaFx.p("smoke", at, v.detPoint.method_1020(at).method_1029().method_1021(0.45), 20)
                            .size(0.6f, 0.2f).color(0x2C0D07, 0x4A3A34).alpha(0.5f).drag(1);
                }

            //Settling dust clouds over the floor inside the dome.
            if (t >= 18 && t < 84 && ((int) t) % 3 == 0)
                for (int i = 0; i < 2; i++) {
                    // sqrt again keeps the clouds even over the floor, out to 88% of r; they spawn
                    // on ticks whose whole part is a multiple of 3.
                    double ang = R.method_43058() * Math.PI * 2, rad = Math.sqrt(R.method_43058()) * v.r * 0.88;
                    double gx = v.pos.field_1352 + Math.cos(ang) * rad, gz = v.pos.field_1350 + Math.sin(ang) * rad;
                    double y = SukunaGround.top(SukunaGround.AREA, gx, gz, v.pos.field_1351 + v.r);
                    // Skips columns with no floor, or with a floor more than 90% of r from the
                    // entity's height.
                    if (Double.isNaN(y) || Math.abs(y - v.pos.field_1351) > v.r * 0.9) continue;
                    class_243 at = new class_243(gx, y + 0.6 + R.method_43058() * 1.2, gz);
                    int n = 3 + R.method_43048(3);
                    for (int k = 0; k < n; k++) {
                        class_243 c = at.method_1031(R.method_43059() * 2.2, Math.abs(R.method_43059()) * 1.1 + k * 0.5, R.method_43059() * 2.2);
                        float s = 4.5f + R.method_43057() * 3.5f;
                        class_243 drift = new class_243(R.method_43059() * 0.008, 0.012 + R.method_43058() * 0.015, R.method_43059() * 0.008);
                        // Each cloud is 3 to 5 puffs stacked half a block apart, living 110 to 170
                        // ticks.
                        SukunaFx.puff(c, drift, s, s * 2.1f,
                                110 + R.method_43048(60), k % 3 == 0 ? 0xE0D2CA : 0xF4EAE4, 0.34f, 0.62f + R.method_43057() * 0.2f);
                    }
                }

        }
    }

    /**
     * Per-frame drawing of every view within 256 blocks of the camera, with ages interpolated by
     * td. It requires a world and a loaded glow shader.
     */
    public static void render(class_4587 matrices, class_4184 camera, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || Shaders.GLOW == null) return;
        class_243 cam = camera.method_19326();
        double now = ClientState.time(td);

        for (View v : SHRINES.values()) {
            double camDist = cam.method_1022(v.pos);
            if (camDist > 256) continue;
            double age = v.age(td);
            // Not read below; each render pass works from cam and the view itself.
            class_243 rel = v.pos.method_1020(cam);

            //Collapse fades shell, rim and decor together.
            double collapseFade = v.collapseAt < 0 ? 1 : 1 - Easing.prog(now, v.collapseAt, v.collapseAt + 30);

            // Shell and rim always draw within range; the decor, motes and bands need the camera
            // closer.
            renderShell(matrices, cam, v, age, now, collapseFade, camDist);
            renderRing(matrices, cam, v, now, collapseFade);

            if (camDist < v.r + 64) renderShrineDecor(matrices, camera, cam, v, age, now, collapseFade);
            if (camDist < v.r + 24) renderMotes(matrices, camera, cam, v, age, now);
            // Bands draw only when the camera is inside the current front, the shrine is active
            // and undetonated, and age is at least 6.
            if (camDist < v.front(age) && v.active() && v.detAt < 0 && age >= 6) renderBands(matrices, v, age, now);

            if (v.detAt >= 0) renderFire(matrices, camera, cam, v, now, td);
        }
    }

    //The dome: a red fill seen from outside, a textured shell, and a ground halo while it rises.
    private static void renderShell(class_4587 matrices, class_243 cam, View v, double age, double now, double collapseFade, double camDist) {
        // Shell alpha example: from outside at age 30 with no collapse, a = 0.24; at age 12 the
        // rise mark adds 0.30, giving 0.54.
        double front = v.front(age);
        if (front < 0.2) return;
        boolean inside = camDist < front;
        //Extra brightness while the dome first rises.
        double mark = 1 - Easing.prog(age, 12, 28);
        // Collapse takes the base alpha to 0 over 36 ticks, slightly longer than the 30-tick
        // collapseFade used elsewhere.
        double collapse = v.collapseAt < 0 ? 0 : Easing.prog(now, v.collapseAt, v.collapseAt + 36);
        double a = (inside ? 0.14 : 0.24) * (1 - collapse) + 0.30 * mark;
        //Detonation halves the shell, then fades it once the front reaches the edge.
        double detBloom = v.detAt >= 0 && v.reachedAt >= 0
            ? 1 - Easing.prog(now, v.reachedAt, v.reachedAt + 20)
            : v.detAt >= 0 ? 0.5 : 1;
        // detBloom is 1 before detonation, 0.5 while the front grows, then 1 minus the progress
        // over the 20 ticks after it reaches the edge.
        a *= detBloom;
        if (a <= 0.004) return;

        Matrix4f m = matrices.method_23760().method_23761();
        // 48 segments around and 10 rings from 0.12 radians below the equator up to the pole.
        int su = 48, sv = 10;
        class_243[][] p = new class_243[su + 1][sv + 1];
        double[][] shade = new double[su + 1][sv + 1];
        for (int i = 0; i <= su; i++)
            for (int j = 0; j <= sv; j++) {
                double ang = i * Math.PI * 2 / su, lat = -0.12 + (Math.PI / 2 + 0.12) * j / sv;
                class_243 w = sph(v.pos, front, ang, lat);
                p[i][j] = w.method_1020(cam);
                //dot(normal, view): grazing angles are brighter, the top dimmer.
                class_243 nrm = w.method_1020(v.pos).method_1029();
                // Example: a grazing point on the equator (d = 0, up = 1) shades 0.32, while a
                // point facing the camera at the top (d = 1, up = 0) shades about 0.04.
                double d = Math.abs(nrm.method_1026(p[i][j].method_1029()));
                double up = 1 - Math.max(0, lat) / (Math.PI / 2);
                shade[i][j] = (0.07 + 0.25 * Math.pow(1 - d, 1.3)) * (0.55 + 0.45 * up);
            }

        // The red fill is skipped from inside the front and fades in between ages 4 and 20.
        if (!inside) {
            double fa = (1 - collapse) * detBloom * Easing.prog(age, 4, 20) * collapseFade;
            var buf = Draw.glow(Draw.WHITE, Draw.Blend.ALPHA, true);
            for (int i = 0; i < su; i++)
                for (int j = 0; j < sv; j++) {
                    //Darker red along the lowest band.
                    int red0 = j == 0 ? 0x410405 : 0x78070A;
                    // Only the bottom ring's lower edge uses the darker red; every other vertex
                    // uses this one.
                    int red1 = 0x78070A;
                    fireVtx(buf, m, p[i][j], 0, 0, fa * shade[i][j], red0);
                    fireVtx(buf, m, p[i + 1][j], 0, 0, fa * shade[i + 1][j], red0);
                    fireVtx(buf, m, p[i + 1][j + 1], 0, 0, fa * shade[i + 1][j + 1], red1);
                    fireVtx(buf, m, p[i][j + 1], 0, 0, fa * shade[i][j + 1], red1);
                }
            Draw.end();
        }

        //UV drift animates the shell; collapse slides the texture away.
        float drift = (float) (now * 0.0015);
        // As collapse goes from 0 to 1, v shifts down by 1.8, sliding the texture off the shell.
        float tear = (float) (-collapse * 1.8);
        var buf = Draw.glow(SHELL, Draw.Blend.ALPHA, true);
        for (int i = 0; i < su; i++)
            for (int j = 0; j < sv; j++) {
                double lat0 = -0.12 + (Math.PI / 2 + 0.12) * j / sv;
                double lat1 = -0.12 + (Math.PI / 2 + 0.12) * (j + 1) / sv;
                // The texture repeats 12 times around the dome and scrolls with now.
                float u0 = (float) (i * 12.0 / su) + drift;
                float u1 = (float) ((i + 1) * 12.0 / su) + drift;
                // v runs from 1 at the equator to 0 at 1.1 radians; below the equator it clamps to
                // 1.
                float v0 = (float) (1 - Math.min(1, Math.max(0, lat0) / 1.1)) + tear;
                float v1 = (float) (1 - Math.min(1, Math.max(0, lat1) / 1.1)) + tear;
                // Alpha falls to half toward the pole (1.57 is about π/2).
                int c0 = Draw.argb(a * (1 - 0.5 * Math.max(0, lat0) / 1.57), 0xFFFFFF);
                int c1 = Draw.argb(a * (1 - 0.5 * Math.max(0, lat1) / 1.57), 0xFFFFFF);
                class_243 q1 = p[i][j], q2 = p[i + 1][j], q3 = p[i + 1][j + 1], q4 = p[i][j + 1];
                Draw.vtx(buf, m, (float) q1.field_1352, (float) q1.field_1351, (float) q1.field_1350, u0, v0, c0);
                Draw.vtx(buf, m, (float) q2.field_1352, (float) q2.field_1351, (float) q2.field_1350, u1, v0, c0);
                Draw.vtx(buf, m, (float) q3.field_1352, (float) q3.field_1351, (float) q3.field_1350, u1, v1, c1);
                Draw.vtx(buf, m, (float) q4.field_1352, (float) q4.field_1351, (float) q4.field_1350, u0, v1, c1);
            }
        Draw.end();

        //Glowing band around the dome's foot while it rises.
        if (mark > 0.01) {
            // Additive band from 3 blocks above to half a block below the equator ring, fading
            // with the rise mark.
            var haze = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
            for (int i = 0; i < su; i++) {
                double a0 = i * Math.PI * 2 / su, a1 = (i + 1) * Math.PI * 2 / su;
                class_243 e0 = sph(v.pos, front, a0, 0).method_1020(cam);
                class_243 e1 = sph(v.pos, front, a1, 0).method_1020(cam);
                Draw.quad(haze, m,
                    e0.method_1031(0, 3, 0), e1.method_1031(0, 3, 0), e1.method_1031(0, -0.5, 0), e0.method_1031(0, -0.5, 0),
                    0.3f, 0.3f, 0.7f, 0.5f, Draw.argb(0.45 * mark, 0xB44841));
            }
            Draw.end();
        }
    }

    /**
     * yaw turns around the vertical axis and lat is elevation: lat 0 is the equator circle at c's
     * height, and π/2 is the top point.
     */
    static class_243 sph(class_243 c, double r, double yaw, double lat) {
        return c.method_1031(Math.cos(yaw) * Math.cos(lat) * r, Math.sin(lat) * r, Math.sin(yaw) * Math.cos(lat) * r);
    }

    private static void renderRing(class_4587 matrices, class_243 cam, View v, double now, double collapseFade) {
        // Uses the whole-tick age, not the frame's partial tick.
        double age = v.age(0);
        double front = v.front(age);
        if (front < 1 || collapseFade <= 0) return;

        class_310 mc = class_310.method_1551();
        //Resample the rim every 4 ticks, and every frame while the front is still growing.
        int step = 160;
        // The first call, any call during the first 22 ticks, and any call more than 4 ticks after
        // the last resample rebuild both arrays.
        if (v.ringY == null || v.ringR == null || now - v.ringAt > 4 || age < 22) {
            v.ringY = new double[step];
            v.ringR = new double[step];
            v.ringAt = now;
            for (int i = 0; i < step; i++) {
                double ang = i * Math.PI * 2 / step;
                //Walk the radius in to where the floor meets the sphere; a floor at or past the front height is no rim.
                double rad = front, y = Double.NaN;
                // Fixed-point search: read the floor at this radius, then move to where the sphere
                // crosses that height. Example: front 20 and a floor 12 below the centre give
                // sqrt(400 - 144) = 16. It stops after 3 tries or once a step is under 0.05.
                for (int it = 0; it < 3; it++) {
                    y = SukunaGround.top(SukunaGround.AREA,
                        v.pos.field_1352 + Math.cos(ang) * rad, v.pos.field_1350 + Math.sin(ang) * rad, v.pos.field_1351 + v.r);
                    if (Double.isNaN(y)) break;
                    double dy = y - v.pos.field_1351;
                    // A floor as far from the centre's height as the front itself has no rim
                    // point.
                    if (Math.abs(dy) >= front) { y = Double.NaN; break; }
                    double nr = Math.sqrt(front * front - dy * dy);
                    if (Math.abs(nr - rad) < 0.05) break;
                    rad = nr;
                }
                if (!Double.isNaN(y)) {
                    // The floor is read again at the final radius, because the loop may end after
                    // moving rad without re-reading.
                    double fy = SukunaGround.top(SukunaGround.AREA,
                        v.pos.field_1352 + Math.cos(ang) * rad, v.pos.field_1350 + Math.sin(ang) * rad, v.pos.field_1351 + v.r);
                    y = Double.isNaN(fy) || Math.abs(fy - v.pos.field_1351) >= front ? Double.NaN : fy;
                }
                v.ringY[i] = y;
                v.ringR[i] = rad;
            }
        }
        // ringY, ringR and q share one index: i × 2π / 160 radians.
        double[] ry = v.ringY;

        Matrix4f mat = matrices.method_23760().method_23761();
        float slide = (float) (now * 0.01);
        class_243[] q = new class_243[step];
        double[] aa = new double[step];
        for (int i = 0; i < step; i++) {
            if (Double.isNaN(ry[i])) continue;
            double ang = i * Math.PI * 2 / step;
            double yv = ry[i];
            double rr = v.ringR[i];
            class_243 radial = new class_243(Math.cos(ang), 0, Math.sin(ang));
            SukunaGround.mark(SukunaGround.AREA, "sukuna.edge_ring",
                v.pos.field_1352 + radial.field_1352 * rr, yv, v.pos.field_1350 + radial.field_1350 * rr);
            // Stored relative to the camera; null entries mark rim points with no floor.
            q[i] = new class_243(v.pos.field_1352 + radial.field_1352 * rr, yv, v.pos.field_1350 + radial.field_1350 * rr).method_1020(cam);
            //Fade in by the on-screen width of the rim.
            aa[i] = Easing.prog(SukunaFx.pxAcross(q[i], radial, new class_243(-radial.field_1350, 0, radial.field_1352)), 24, 48);
        }
        // Pass 0 draws the strip with alpha blending, pass 1 adds it on top at 0.55.
        for (int pass = 0; pass < 2; pass++) {
            var buf = Draw.glow(EDGE_LINE, pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            for (int i = 0; i < step; i++) {
                int j = (i + 1) % step;
                //No segment across a missing point or a step taller than 2.5 blocks.
                if (q[i] == null || q[j] == null || Math.abs(q[i].field_1351 - q[j].field_1351) > 2.5) continue;
                if (aa[i] + aa[j] <= 0.002) continue;
                // a1 equals the angle of j, including the wrap from index 159 to 0.
                double a0 = i * Math.PI * 2 / step, a1 = (i + 1) * Math.PI * 2 / step;
                //Lift grows with distance to keep the strip above the floor.
                class_243 lp0 = new class_243(0, 0.04 + 0.005 * q[i].method_1033(), 0);
                // Example: 40 blocks away the lift is 0.04 + 0.2 = 0.24.
                class_243 lp1 = new class_243(0, 0.04 + 0.005 * q[j].method_1033(), 0);
                // The strip extends half a block either side of the rim radially.
                class_243 out0 = new class_243(Math.cos(a0) * 0.5, 0, Math.sin(a0) * 0.5);
                class_243 out1 = new class_243(Math.cos(a1) * 0.5, 0, Math.sin(a1) * 0.5);
                double ab = (pass == 0 ? 1 : 0.55) * collapseFade;
                int c0 = Draw.argb(ab * aa[i], 0xFFFFFF);
                int c1 = Draw.argb(ab * aa[j], 0xFFFFFF);
                // u follows arc length, so the texture repeats every 2.5 blocks of rim whatever
                // the front size, and it slides with now.
                float u0 = (float) (i * front * Math.PI * 2 / step / 2.5) + slide;
                float u1 = (float) ((i + 1) * front * Math.PI * 2 / step / 2.5) + slide;
                class_243 a = q[i].method_1019(lp0).method_1019(out0), b = q[j].method_1019(lp1).method_1019(out1),
                        c = q[j].method_1019(lp1).method_1020(out1), d = q[i].method_1019(lp0).method_1020(out0);
                Draw.vtx(buf, mat, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350, u0, 0, c0);
                Draw.vtx(buf, mat, (float) b.field_1352, (float) b.field_1351, (float) b.field_1350, u1, 0, c1);
                Draw.vtx(buf, mat, (float) c.field_1352, (float) c.field_1351, (float) c.field_1350, u1, 1, c1);
                Draw.vtx(buf, mat, (float) d.field_1352, (float) d.field_1351, (float) d.field_1350, u0, 1, c0);
            }
            Draw.end();
        }

        //Runs of joined segments become soft lines; start after the first gap so no run is split at index 0.
        List<List<class_243>> runs = new ArrayList<>();
        // Index of the first failing segment, or -1 for a closed ring.
        int gap = -1;
        for (int i = 0; i < step && gap < 0; i++) if (!ringSeg(q, i)) gap = i;
        List<class_243> cur = new ArrayList<>();
        for (int k = 1; k <= step; k++) {
            // With a gap, walking starts just after it and wraps around. Example: if segment 37
            // fails, the walk covers 38 to 159, then 0 to 37.
            int i = gap < 0 ? k - 1 : (gap + k) % step, j = (i + 1) % step;
            if (!ringSeg(q, i)) {
                if (cur.size() > 1) runs.add(cur);
                cur = new ArrayList<>();
                continue;
            }
            // A run opens with its first point, and each joined segment then adds its end point.
            if (cur.isEmpty()) cur.add(lifted(q[i]));
            //A closed ring (no gap) does not repeat its first point.
            if (gap >= 0 || k < step) cur.add(lifted(q[j]));
        }
        // A run with a single point cannot make a line and is dropped.
        if (cur.size() > 1) runs.add(cur);
        for (int pass = 0; pass < 2; pass++) {
            var buf = Draw.glow(Draw.LINE, pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            for (var run : runs)
                SukunaFx.softLine(buf, mat, run, null, SukunaFx.same(run.size(),
                    (pass == 0 ? 0.5 : 0.9) * collapseFade), pass == 0 ? 0x9E2321 : 0xFFFFFF, pass == 0 ? 7 : 4, gap < 0, 0.005);
            Draw.end();
        }
    }

    private static boolean ringSeg(class_243[] ring, int i) {
        // Same acceptance test as the strip loop: both points present and a height step of at most
        // 2.5.
        class_243 a = ring[i], b = ring[(i + 1) % ring.length];
        return a != null && b != null && Math.abs(a.field_1351 - b.field_1351) <= 2.5;
    }

    private static class_243 lifted(class_243 rel) {
        // Same lift as the strip, plus 2.2 times SukunaFx.pxSize at that distance, so the line
        // clears the strip.
        return rel.method_1031(0, 0.04 + 0.005 * rel.method_1033() + 2.2 * SukunaFx.pxSize(rel.method_1033()), 0);
    }

    private static void renderShrineDecor(class_4587 matrices, class_4184 camera, class_243 cam, View v, double age, double now, double collapseFade) {
        // Decor sits on the drawn anchor, not the entity position.
        class_243 center = visAt(v);
        class_243 rel = center.method_1020(cam);

        //Basin and ripple ease in over the first 8 ticks.
        double appear = Easing.outCubic(Easing.prog(age, 0, 8));
        var haze = Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true);
        SukunaGround.board(haze, matrices, center,
            cam, 15.0 * appear, 0, 0, 0, 1, 1, Draw.argb(0.8 * collapseFade, 0x0A0608), GroundFx.WIDE, "sukuna.basin");
        Draw.end();

        var rpl = Draw.glow(RIPPLE, Draw.Blend.ALPHA, true);
        // The frame index advances about every 2.9 ticks; each frame is 1/8 of the sheet.
        float row = Draw.frameU((int) (now * 0.35), 8);
        SukunaGround.board(rpl, matrices, center,
            cam, 14.0 * appear, 0, row, 0, row + 0.125f, 1, Draw.argb(0.9 * collapseFade, 0xFFFFFF), GroundFx.WIDE, "sukuna.ripple");
        Draw.end();

        // Pillars and orbs appear only from age 40; grow reaches full over the next 8 ticks.
        if (age < 40) return;
        double grow = Easing.outExpo(Easing.prog(age, 40, 48));

        //Six light pillars standing on the floor around the center.
        var legs = Draw.glow(PILLAR, Draw.Blend.ADD, true);
        for (int i = 0; i < 6; i++) {
            // Six pillars 60 degrees apart, turned 0.3 radians, 5.8 blocks out.
            double ang = i * Math.PI / 3 + 0.3;
            double gx = center.field_1352 + Math.cos(ang) * 5.8, gz = center.field_1350 + Math.sin(ang) * 5.8;
            // Each pillar probes down from the centre's height and is left out where no floor is
            // found.
            double gy = SukunaGround.below(SukunaGround.SHRINE, gx, center.field_1351, gz, 4);
            if (Double.isNaN(gy)) continue;
            SukunaGround.mark(SukunaGround.SHRINE, "sukuna.pillar", gx, gy, gz);
            //Stand on the floor; height grows upward only.
            Draw.standing(legs, matrices, camera,
                    new class_243(gx, gy - 0.2, gz).method_1020(cam), 1.4f,
                    (float) ((16 + 3 * Math.sin(now * 0.07 + i * 1.7)) * grow), 0, 0, 1, 1,
                    Draw.argb((0.8 + 0.2 * Math.sin(now * 0.3 + i)) * collapseFade, 0xFFFFFF));
        }
        Draw.end();

        //Eight orbs pop in one after another: a glow behind, the orb in front.
        var core = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        // Orb i pops in from age 40 + 2i over 4 ticks, overshooting through outBack; the last one
        // settles by age 58. The glow pass runs before the orb pass.
        for (int i = 0; i < 8; i++) {
            double och = Easing.outBack(Easing.prog(age, 40 + 2 * i, 40 + 2 * i + 4), 2);
            if (och <= 0) continue;
            Draw.billboard(core, matrices, camera,
                    orb(rel, i, now), (float) (4.2 * och), (float) (4.2 * och), 0, 0, 0, 1, 1,
                    Draw.argb(0.3 * collapseFade, 0xC35351));
        }
        Draw.end();

        var d = Draw.glow(ORB, Draw.Blend.ALPHA, true);
        for (int i = 0; i < 8; i++) {
            double ball = Easing.outBack(Easing.prog(age, 40 + 2 * i, 40 + 2 * i + 4), 2);
            if (ball <= 0) continue;
            // Orb size breathes ±8% around 1.5 times the pop.
            float size = (float) (1.5 * ball * (0.92 + 0.08 * Math.sin(now * 0.4 + i)));
            Draw.billboard(d, matrices, camera,
                    orb(rel, i, now), size, size, 0, 0, 0, 1, 1,
                    Draw.argb(collapseFade, 0xFFFFFF));
        }
        Draw.end();
    }

    private static class_243 orb(class_243 center, int i, double now) {
        // Eight spots 45 degrees apart, offset by 22.5 degrees, 8.5 blocks out and bobbing ±0.35
        // around 4.6 up. center is camera-relative, so the result is too.
        double oang = i * Math.PI / 4 + Math.PI / 8;
        return center.method_1031(Math.cos(oang) * 8.5, 4.6 + 0.35 * Math.sin(now * 0.05 + i), Math.sin(oang) * 8.5);
    }

    private static void renderMotes(class_4587 matrices, class_4184 camera, class_243 cam, View v, double age, double now) {
        // Views never given motes are skipped.
        if (v.mx == null) return;
        // Motes fade over 20 ticks of collapse, faster than the shell's 30.
        double collapseFade = v.collapseAt < 0 ? 1 : 1 - Easing.prog(now, v.collapseAt, v.collapseAt + 20);
        if (collapseFade <= 0) return;

        int live = (int) (v.mx.length * v.dust(age));
        // Example: 250 motes at age 100 show 125; after detonation at least half always show, so
        // every mote the front may ignite exists.
        if (v.detAt >= 0) live = (int) (v.mx.length * Math.max(0.5, v.dust(age)));

        //Motes the detonation front has passed are hidden here and drawn as ignition below.
        double dFront = v.detFront(
                class_310.method_1551().field_1687.method_8510() + class_310.method_1551().method_1488());
        // warnA ramps to 1 over the first 8 ticks of an active warning.
        double warnA = warnActive(v, now) ? Easing.prog(now, v.warnAt, v.warnAt + 8) : 0;
        // Blink state flips every 2.5 ticks.
        boolean warnBlink = ((int) Math.floor(now / 2.5)) % 2 == 0;

        var ground = Draw.glow(DUST_MOTE, Draw.Blend.ALPHA, true);
        for (int i = 0; i < live; i++) {
            class_243 m = mote(v, i, now);
            // Motes already crossed by the detonation front leave the ground pass; the sky pass
            // draws them as ignition.
            if (dFront >= 0 && m.method_1022(v.detPoint) <= dFront) continue;
            // Sizes cycle in three steps by index, and a full warning scales them by up to 1.9.
            float size = (0.26f + 0.1f * (i % 3)) * (float) (1 + 0.9 * warnA);
            // The sheet is split in thirds: the first for ground motes, the middle for the warning
            // glow, the last for ignition. mph doubles as the sprite rotation.
            Draw.billboard(ground, matrices, camera, m.method_1020(cam), size, size,
                    v.mph[i], 0, 0, 1 / 3f, 1,
                    Draw.argb((0.9 * (1 - warnA) + 0.55 * warnA) * collapseFade, 0xFFFFFF));
        }
        Draw.end();

        var sky = Draw.glow(DUST_MOTE, Draw.Blend.ADD, true);
        for (int i = 0; i < live; i++) {
            class_243 m = mote(v, i, now);
            float size = 0.3f + 0.1f * (i % 3);
            if (dFront >= 0) {
                double md = m.method_1022(v.detPoint);
                if (md > dFront) continue; //front has not reached it yet
                // (dFront - md) / detSpeed is the ticks since the front passed this mote: full
                // glow for 6 ticks, gone after 30.
                double ignite = 1 - Easing.prog((dFront - md) / Math.max(0.1, v.detSpeed), 6, 30);
                if (ignite <= 0) continue;
                Draw.billboard(sky, matrices, camera, m.method_1020(cam), size * 2.2f, size * 2.2f,
                        v.mph[i], 2 / 3f, 0, 1, 1, Draw.argb(ignite, 0xFFFFFF));
            } else if (warnA > 0) {
                //Blinking glow during the warning.
                Draw.billboard(sky, matrices, camera, m.method_1020(cam), size * 1.6f, size * 1.6f,
                        v.mph[i], 1 / 3f, 0, 2 / 3f, 1,
                        Draw.argb(warnA * (warnBlink ? 1 : 0.55), 0xFFFFFF));
            }
        }
        Draw.end();
    }

    //Hatched bands circling the camera while it stands inside the grown dome.
    private static void renderBands(class_4587 matrices, View v, double age, double now) {
        // act is the band strength. Example: age 120 gives (0.3 + 0.7 × 0.5) × 1 = 0.65; before
        // age 6 it is 0.
        double act = (0.3 + 0.7 * Easing.clamp01((age - 20) / 200.0)) * Easing.prog(age, 6, 26);
        // Band count by quality, taking the first entries of radii.
        int bands = new int[]{1, 3, 4}[PostFx.quality()];
        double[] radii = {5.4, 7.6, 10.2, 13.6};
        class_310 mc = class_310.method_1551();
        boolean owner = v.isOwner(mc.method_1560());
        Matrix4f m2 = matrices.method_23760().method_23761();
        boolean sureB = SureHitView.any();
        var cb = mc.field_1773.method_19418();
        class_243 eye = cb.method_19326();
        for (int b = 0; b < bands; b++) {
            boolean soft = b != 1; //the middle band is additive, the rest translucent
            double r = radii[b];
            // Example: radius 5.4 gives a half-height of about 2.57.
            double h = 1.6 + r * 0.18;
            // The additive middle band peaks lower than the translucent ones, and the owner sees
            // every band at 75%.
            float peak = (float) (act * (soft ? 0.5 : 0.26) * (owner ? 0.75 : 1));
            var band = Draw.glow(HATCH, soft ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            //Finer steps when the sure-hit view has to cull per vertex.
            int steps = sureB ? 160 : 40;
            //Each band spins at its own rate; the second turns the other way.
            float spin = (float) (now * (0.004 + 0.0025 * b) * (b % 3 == 1 ? -1 : 1) + b * 0.37);
            // A texture tile spans about eight half-heights of circumference. Example: r = 5.4
            // gives about 1.65 repeats around the band.
            float uWrap = (float) (Math.PI * 2 * r / (8 * h));
            // Translucent bands sample the top half of the texture, the additive band the bottom
            // half.
            float fv0 = soft ? 0 : 0.5f, fv1 = soft ? 0.5f : 1f;
            for (int i = 0; i < steps; i++) {
                double a0 = i * Math.PI * 2 / steps, a1 = (i + 1) * Math.PI * 2 / steps;
                float x0 = (float) (Math.cos(a0) * r), z0 = (float) (Math.sin(a0) * r);
                float x1 = (float) (Math.cos(a1) * r), z1 = (float) (Math.sin(a1) * r);
                // Height offset bobs ±0.6, the same for every segment of one band.
                float y = (float) (Math.sin(now * 0.02 + b) * 0.6);
                float a0a = peak, a1a = peak;
                // With the sure-hit view, each vertex's alpha is scaled by its visibility, and
                // segments whose start is below 0.5 count as culled.
                if (sureB) {
                    float s0 = SureHitView.visible(eye.field_1352 + x0, eye.field_1351 + y, eye.field_1350 + z0);
                    float s1 = SureHitView.visible(eye.field_1352 + x1, eye.field_1351 + y, eye.field_1350 + z1);
                    a0a *= s0;
                    a1a *= s1;
                    if (s0 < 0.5f) SureHitView.culled++;
                }
                SureHitView.audit(eye.field_1352 + x0, eye.field_1351 + y, eye.field_1350 + z0, a0a);
                float u0 = spin + uWrap * i / steps, u1 = spin + uWrap * (i + 1) / steps;
                //Two quads per step: faded top edge to the bright middle, middle to faded bottom edge.
                Draw.vtx(band, m2, x0, y + (float) h, z0, u0, fv0, Draw.argb(0, 0xFFFFFF));
                // Top and bottom edges are transparent and the middle row carries the alpha, so
                // each band fades vertically from its centre.
                Draw.vtx(band, m2, x1, y + (float) h, z1, u1, fv0, Draw.argb(0, 0xFFFFFF));
                Draw.vtx(band, m2, x1, y, z1, u1, (fv0 + fv1) / 2, Draw.argb(a1a, 0xFFFFFF));
                Draw.vtx(band, m2, x0, y, z0, u0, (fv0 + fv1) / 2, Draw.argb(a0a, 0xFFFFFF));
                Draw.vtx(band, m2, x0, y, z0, u0, (fv0 + fv1) / 2, Draw.argb(a0a, 0xFFFFFF));
                Draw.vtx(band, m2, x1, y, z1, u1, (fv0 + fv1) / 2, Draw.argb(a1a, 0xFFFFFF));
                Draw.vtx(band, m2, x1, y - (float) h, z1, u1, fv1, Draw.argb(0, 0xFFFFFF));
                Draw.vtx(band, m2, x0, y - (float) h, z0, u0, fv1, Draw.argb(0, 0xFFFFFF));
            }
            Draw.end();
        }
    }

    //Detonation: a fire sphere from the detonation point clamped to the dome, a ground ring while it grows,
    //then smoke haze and the pillar once it reaches the far edge.
    private static void renderFire(class_4587 matrices, class_4184 camera, class_243 cam, View v, double now, float td) {
        // Detonation visuals per frame, from the interpolated front. Nothing draws until the front
        // passes 0; the core sphere, smoke haze, ground ring and pillar each have their own
        // window.
        class_310 mc = class_310.method_1551();
        double front = v.detFront(mc.field_1687.method_8510() + td);
        if (front <= 0) return;

        double reachDist = v.detPoint.method_1022(v.pos) + v.r;
        // Ticks since the front reached the far edge; 0 until then.
        double tPost = v.reachedAt < 0 ? 0 : now - v.reachedAt;
        // The core sphere holds until 14 ticks after arrival and is gone by 40.
        double core = 1 - Easing.inOutSine(Easing.prog(tPost, 14, 40));
        // Haze strength rises from 6 to 30 ticks after arrival and fades from 60 to 108.
        double pillar = v.reachedAt < 0 ? 0
            : Easing.prog(tPost, 6, 30) * (1 - Easing.prog(tPost, 60, 108));

        Matrix4f m = matrices.method_23760().method_23761();

        if (pillar > 0.01) renderSmokeHaze(m, cam, v, now, pillar);

        if (core > 0) {
            // engulf means the camera is inside the dome; through means the fire front has also
            // passed over the camera.
            boolean engulf = cam.method_1022(v.pos) < v.r;
            boolean through = engulf && cam.method_1022(v.detPoint) < front;
            // Full sphere: 56 segments around and 28 rings from pole to pole.
            int su = 56, sv = 28;
            class_243[][] p = new class_243[su + 1][sv + 1];
            double[][] layA = new double[su + 1][sv + 1];
            double[][] layB = new double[su + 1][sv + 1];
            for (int i = 0; i <= su; i++)
                for (int j = 0; j <= sv; j++) {
                    double yaw = i * Math.PI * 2 / su, lat = -Math.PI / 2 + Math.PI * j / sv;
                    class_243 w = sph(v.detPoint, front, yaw, lat);
                    class_243 c = clampTo(v, w); //the front never shows past the domain radius
                    // Unclamped points use the fire sphere's normal; points clamped onto the dome
                    // use the dome's normal, so the clamped part shades like the shell.
                    class_243 wn = c == w ? w.method_1020(v.detPoint).method_1029() : c.method_1020(v.pos).method_1029();
                    class_243 rel = c.method_1020(cam);
                    double dn = wn.method_1026(rel.method_1029());
                    double facing = Math.pow(1 - Math.abs(dn), 1.6);
                    // Alpha: 0.8 everywhere once the fire has passed the camera; from inside the
                    // dome, surfaces with dn < 0 are 0.92 and others 0.3-0.8 by grazing; from
                    // outside, 0.42-1 by grazing.
                    double ta = through ? 0.8 : engulf ? (dn < 0 ? 0.92 : 0.3 + 0.5 * facing) : 0.42 + 0.58 * facing;
                    //Slow flicker from crossed sines over yaw and latitude.
                    double flick = 0.7 + 0.3 * Math.sin(yaw * 3 + lat * 5 + now * 0.05) * Math.cos(yaw * 5 - lat * 3 - now * 0.037);
                    p[i][j] = rel;
                    layA[i][j] = ta * flick;
                    // The highlight layer follows the square of grazing, or a flat 0.35 once the
                    // fire has passed the camera.
                    layB[i][j] = (through ? 0.35 : facing * facing) * flick;
                }
            float v0 = (float) (now * 0.04), v1 = (float) (now * 0.027);
            //layer 0 = ALPHA body, layer 1 = ALPHA detail, layer 2 = ADD highlight
            for (int layer = 0; layer < 3; layer++) {
                var buf = Draw.glow(FIRE_TILE, layer < 2 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
                // The detail layer tiles coarser than the body and highlight, and every layer
                // tiles finer once the fire has passed the camera.
                double mulU = (layer == 1 ? 5 : 8) * (through ? 2 : 1), mulV = (layer == 1 ? 2.5 : 4) * (through ? 1.6 : 1);
                double offU = layer == 1 ? 0.37 : 0;
                float off = layer == 1 ? v1 : v0;
                double layAa = layer == 0 ? 0.9 : layer == 1 ? 0.5 : 0.8;
                int layCol = layer == 0 ? 0xFFC49A : layer == 1 ? 0xFFB070 : 0xFBD45E;
                // The body and detail layers share layA; the additive highlight uses layB.
                double[][] layL = layer < 2 ? layA : layB;
                for (int i = 0; i < su; i++)
                    for (int j = 0; j < sv; j++) {
                        //Skip cells lying entirely more than 2 blocks below the dome base.
                        if (p[i][j].field_1351 + cam.field_1351 < v.pos.field_1351 - 2 && p[i][j + 1].field_1351 + cam.field_1351 < v.pos.field_1351 - 2) continue;
                        float u0 = (float) (i * mulU / su + offU), a1u = (float) ((i + 1) * mulU / su + offU);
                        float va0 = (float) (j * mulV / sv) + off, va1 = (float) ((j + 1) * mulV / sv) + off;
                        var A = p[i][j]; var B0 = p[i + 1][j]; var C = p[i + 1][j + 1]; var D = p[i][j + 1];
                        fireVtx(buf, m, A, u0, va1, core * layAa * layL[i][j], layCol);
                        fireVtx(buf, m, B0, a1u, va1, core * layAa * layL[i + 1][j], layCol);
                        fireVtx(buf, m, C, a1u, va0, core * layAa * layL[i + 1][j + 1], layCol);
                        fireVtx(buf, m, D, u0, va0, core * layAa * layL[i][j + 1], layCol);
                    }
                Draw.end();
            }
        }

        // The ground ring shows only while the front is short of the far edge, at 2.3 times the
        // front radius.
        if (front < reachDist) {
            //Ground ring under the detonation point while the front grows.
            GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ADD, true), matrices,
                new class_243(v.detPoint.field_1352, detGround(v), v.detPoint.field_1350), cam,
                (float) (front * 2.3), 0, Draw.argb(0.55, 0xEC8529), SukunaGround.DET, "sukuna.det_ring");
            Draw.end();
        }

        // The pillar starts once the front reaches the far edge; tPost is its clock.
        if (v.reachedAt >= 0) renderPillar(matrices, camera, cam, v, now, tPost);
    }

    //Fire column from the detonation point: a trunk of fireballs under a widening crown, turning to smoke.
    //Trunk height is capped at 40 blocks and the domain radius.
    private static void renderPillar(class_4587 matrices, class_4184 camera, class_243 cam, View v, double now, double t) {
        // fa fades the whole pillar between 40 and 70 ticks after arrival.
        double fa = 1 - Easing.inCubic(Easing.prog(t, 40, 70));
        if (fa <= 0) return;
        class_243 base = new class_243(v.detPoint.field_1352, detGround(v), v.detPoint.field_1350).method_1020(cam);
        // Trunk height is min(40, r). Example: r = 25 gives a 25-block trunk, reached within about
        // 16 ticks.
        double clear = Math.min(40, v.r);
        double grow = Easing.outExpo(Easing.prog(t, 0, 16));
        double trunkTop = clear * grow;
        // smoke swells the crown between ticks 8 and 36; fade hands the sprites from fire to smoke
        // between ticks 20 and 46.
        double smoke = Easing.outCubic(Easing.prog(t, 8, 36));
        double fade = Easing.inOutSine(Easing.prog(t, 20, 46));

        //Each entry: x, y, z, size, rotation, alpha.
        int trunkSegs = 16, crownArms = 12;
        double[][] emb = new double[trunkSegs + crownArms + 1][];
        //Trunk: segments grow wider toward the top and sway around the axis.
        for (int i = 0; i < trunkSegs; i++) {
            double y = trunkTop * (i + 0.5) / trunkSegs;
            // Trunk sprites widen from 5 at the bottom to about 11.1 at the top, with a fixed ±15%
            // variation per segment.
            double r = 5.0 + 6.5 * i / trunkSegs;
            double s = 0.85 + 0.15 * Math.sin(i * 2.3 + 1.0);
            double ox = Math.sin(now * 0.04 + i * 1.9) * 1.1 + Math.sin(i * 3.7) * 0.8;
            double oz = Math.cos(now * 0.035 + i * 1.3) * 1.1 + Math.cos(i * 2.9) * 0.8;
            // Even segments spin one way and odd ones the other; alpha is 1, so the trunk is
            // always drawn.
            emb[i] = new double[]{ox, y, oz, r * s, i * 0.9 + now * 0.012 * (i % 2 == 0 ? 1 : -1), 1};
        }
        // Crown ring widens from radius 3 to 15 as smoke grows, with its arms sagging by up to 2.2
        // blocks.
        double crownR = 3.0 + 12.0 * smoke;
        for (int i = 0; i < crownArms; i++) {
            double ang = i * Math.PI * 2 / crownArms + 0.3;
            double size = (7 + 7.0 * smoke) * (0.85 + 0.15 * Math.sin(i * 1.7));
            emb[trunkSegs + i] = new double[]{Math.cos(ang) * crownR, trunkTop + 1.5 * smoke - 2.2 * Math.abs(Math.sin(ang * 1.5)) * smoke, Math.sin(ang) * crownR, size, ang + now * 0.006, smoke};
        }
        // Final entry: a cap above the trunk, growing from size 11 to 24.
        emb[trunkSegs + crownArms] = new double[]{0, trunkTop + 3.5 * smoke, 0, 11 + 13.0 * smoke, 0.4, smoke};
        // Fire frames step every 6 ticks from frame 2 and stop at 7; smoke frames follow fade from
        // 1 toward 6.
        float frame = Draw.frameU(Math.min(7, 2 + (int) (t / 6)), 8);
        float smF = Draw.frameU(Math.min(7, 1 + (int) (fade * 5)), 8);
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 fades out as fade rises and pass 1 fades in, so fire turns to smoke.
            double ab = pass == 0 ? 1 - fade : fade;
            if (ab <= 0.01) continue;
            //pass 0 = fireballs, pass 1 = smoke puffs
            var buf = Draw.glow(pass == 0 ? SukunaFx.FIREBALL : SukunaFx.SMOKE_PUFF, Draw.Blend.ALPHA, true);
            for (double[] e : emb) {
                // Crown and cap entries carry alpha smoke, so they are skipped until the smoke
                // starts.
                if (e[5] <= 0.01) continue;
                float s = (float) (e[3] * (pass == 1 ? 1.25 : 1)); //smoke puffs slightly larger than the fireballs
                float billF = pass == 0 ? frame : smF;
                class_243 ep = base.method_1031(e[0], e[1], e[2]);
                //Fade sprites that come too close to the camera.
                double rise = Easing.prog(ep.method_1033(), s * 0.45, s * 1.2);
                // Sprites within 0.45 of their size from the camera vanish, and reach full alpha
                // beyond 1.2 sizes.
                if (rise <= 0.01) continue;
                // Sprites at the top of the trunk or above are squashed to 78% height.
                Draw.billboard(buf, matrices, camera, ep, s, s * (e[1] > trunkTop - 0.5 ? 0.78f : 1),
                    (float) e[4], billF, 0, billF + 0.125f, 1,
                    Draw.argb((pass == 0 ? 0.92 : 0.7) * fa * e[5] * ab * rise, pass == 0 ? 0xFFD8B8 : 0xD8CCC4));
            }
            Draw.end();
        }

        //Additive fire column along the trunk, fading as the smoke takes over.
        var col = Draw.glow(SukunaFx.FIRE_COLUMN, Draw.Blend.ADD, true);
        float colFrame = Draw.frameU((int) (now * 0.7), 8);
        // Additive column 6 wide, up to 95% of the trunk height, fading with both fa and fade.
        Draw.standing(col, matrices, camera, base, 6, (float) (trunkTop * 0.95), colFrame, 0, colFrame + 0.125f, 1,
            Draw.argb(0.4 * fa * (1 - fade), 0xFFB070));
        Draw.end();
    }

    private static void fireVtx(class_287 buf, Matrix4f m, class_243 rel, float u, float v, double a, int rgb) {
        // Shared vertex helper for camera-relative positions with alpha-scaled colour.
        Draw.vtx(buf, m, (float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350, u, v, Draw.argb(a, rgb));
    }

    //Smoke haze over the dome's hemisphere, centered on the shrine.
    private static void renderSmokeHaze(Matrix4f m, class_243 cam, View v, double now, double dim) {
        // Upper hemisphere just inside the dome (98% of r), 32 segments by 10 rings.
        int su = 32, sv = 10;
        double h = v.r * 0.98;
        class_243[][] p = new class_243[su + 1][sv + 1];
        double[][] ad = new double[su + 1][sv + 1];
        for (int i = 0; i <= su; i++)
            for (int j = 0; j <= sv; j++) {
                class_243 w = sph(v.pos, h, i * Math.PI * 2 / su, Math.PI / 2 * j / sv);
                p[i][j] = w.method_1020(cam);
                double dn = Math.abs(w.method_1020(v.pos).method_1029().method_1026(p[i][j].method_1029()));
                // Alpha grows as the surface faces the camera, and drops to 20% toward the top.
                ad[i][j] = Math.pow(dn, 1.4) * (1 - 0.8 * j / sv);
            }
        for (int pass = 0; pass < 2; pass++) {
            var buf = Draw.glow(SMOKE_TILE, Draw.Blend.ALPHA, true);
            // The second pass tiles coarser and is offset by 0.43, so its seams fall elsewhere.
            double mulU = pass == 0 ? 10 : 6, mulV = pass == 0 ? 2.2 : 1.4, offU = pass == 0 ? 0 : 0.43;
            float off = (float) (now * (pass == 0 ? 0.0045 : 0.0028));
            double la = pass == 0 ? 0.45 : 0.3;
            for (int i = 0; i < su; i++)
                for (int j = 0; j < sv; j++) {
                    float u0 = (float) (i * mulU / su + offU), a1u = (float) ((i + 1) * mulU / su + offU);
                    // v decreases with height, and off grows with now.
                    float v0 = (float) (-j * mulV / sv) + off, v1 = (float) (-(j + 1) * mulV / sv) + off;
                    fireVtx(buf, m, p[i][j], u0, v0, dim * la * ad[i][j], 0xFFFFFF);
                    fireVtx(buf, m, p[i + 1][j], a1u, v0, dim * la * ad[i + 1][j], 0xFFFFFF);
                    fireVtx(buf, m, p[i + 1][j + 1], a1u, v1, dim * la * ad[i + 1][j + 1], 0xFFFFFF);
                    fireVtx(buf, m, p[i][j + 1], u0, v1, dim * la * ad[i][j + 1], 0xFFFFFF);
                }
            Draw.end();
        }
    }

    private static class_243 clampTo(View v, class_243 w) {
        // Example: r = 20 and a point 30 blocks out is pulled back to 20 along the same direction;
        // points inside are returned unchanged.
        class_243 off = w.method_1020(v.pos);
        double d = off.method_1033();
        return d > v.r ? v.pos.method_1019(off.method_1021(v.r / d)) : w;
    }

    /** Short fire-grade pulse for viewers outside the dome when the detonation lands. */
    static double firePulseAt = -100, firePulseAmt;
    /**
     * firePulseAt starts at -100, so updatePost's pulse envelope starts expired.
     */
    static int firePulseDur = 1;

    static void firePulse(double amt, int dur) {
        // Stamped in ClientState.now units, which updatePost compares against ClientState.time.
        firePulseAt = ClientState.now();
        firePulseAmt = amt;
        firePulseDur = dur;
    }

    /** Fire grade strength (0..0.6) for a camera inside a detonating dome. */
    static double fireGrade(View v, class_243 cam, double wt, double now) {
        // Zero before detonation, without a point, or with the camera outside the dome.
        if (v.detAt < 0 || v.detPoint == null || cam.method_1022(v.pos) > v.r) return 0;
        double front = v.detFront(wt), dis = cam.method_1022(v.detPoint);
        // blend counts ticks since the front passed the camera and reaches full within 4.
        double blend = front >= dis ? Easing.prog((front - dis) / Math.max(0.1, v.detSpeed), 0, 4) : 0;
        //Ramps up as the front approaches the camera.
        double inside = 0.35 * Easing.prog(front, dis - 8, dis);
        // Both terms fade out between 24 and 42 ticks after the front reached the far edge.
        double lifted = v.reachedAt < 0 ? 1 : 1 - Easing.inOutSine(Easing.prog(now, v.reachedAt + 24, v.reachedAt + 42));
        // The stronger of the two wins, scaled to at most 0.6.
        return 0.6 * Math.max(blend, inside) * lifted;
    }

    //Recomputes the post-effect parameters each frame from the live shrines, casts and bands.
    //The dome grade is tinted red; the fire grade wins when stronger.
    static void updatePost(float tickDelta) {
        // Every output is reset first, so a frame with no shrine, cast or band leaves the grading
        // off.
        class_310 mc = class_310.method_1551();
        PostFx.grade = 0;
        PostFx.gradeRgb = 0x78070A;
        PostFx.mono = 0;
        PostFx.invert = 0;
        PostFx.desat = 0;
        PostFx.slice[3] = 0;
        if (mc.field_1687 == null || mc.field_1773 == null) return;
        class_1297 player = mc.method_1560();
        class_243 cam = mc.field_1773.method_19418().method_19326();
        double nowT = ClientState.time(tickDelta);
        double wt = mc.field_1687.method_8510() + tickDelta;

        // The fire pulse rises over 2 ticks, holds until 30% of its duration and fades by the end.
        // Example: duration 34 fades from about 10.2 to 34 ticks.
        double pulse = firePulseAmt * Easing.prog(nowT, firePulseAt, firePulseAt + 2)
            * (1 - Easing.inOutSine(Easing.prog(nowT, firePulseAt + firePulseDur * 0.3, firePulseAt + firePulseDur)));
        for (View v : SHRINES.values()) {
            double age = v.age(tickDelta);
            double camDist = cam.method_1022(v.pos);
            if (camDist > v.r) continue;
            //Deeper inside the dome the grade starts earlier.
            double onset = 20 * (1 - Math.pow(Math.max(0, 1 - camDist / v.r), 0.2));
            // Example onsets: at the centre 0 ticks, at half the radius about 2.6, at 99% of it
            // about 12. The grade also fades in over the last 3 blocks before the shell.
            double g = (v.isOwner(player) ? 0.4 : 0.55) * Easing.inOutSine(Easing.clamp01((v.r - camDist) / 3))
                * Easing.prog(age, onset, onset + 10);
            // A plain collapse fades the grade over 30 ticks; after a detonation the later steps
            // handle it.
            if (v.collapseAt >= 0 && v.detAt < 0) g *= 1 - Easing.prog(nowT, v.collapseAt, v.collapseAt + 30);
            double fire = fireGrade(v, cam, wt, nowT);
            //Fire takes over from the dome grade.
            g *= 1 - Easing.clamp01(fire / 0.5);
            // Detonation cuts the dome grade by 75% over 8 ticks, then fully over the 12 ticks
            // after the front reaches the edge.
            if (v.detAt >= 0) g *= 1 - 0.75 * Easing.prog(wt, v.detAt, v.detAt + 8);
            if (v.detAt >= 0 && v.reachedAt >= 0) g *= 1 - Easing.prog(nowT, v.reachedAt, v.reachedAt + 12);
            // Overlapping shrines take the strongest grade, not the sum.
            PostFx.grade = (float) Math.max(PostFx.grade, g);
            pulse = Math.max(pulse, fire);
        }
        // The fire pulse replaces the red dome grade and its colour only when it is stronger.
        if (pulse > PostFx.grade) {
            PostFx.grade = (float) pulse;
            PostFx.gradeRgb = 0xEC8529;
        }

        if (nowT < monoUntil) PostFx.mono = 1;
        if (nowT < SukunaFx.INVERT_UNTIL) PostFx.invert = 1;
        //Pending casts near the camera desaturate the view, more with each ring and the lock.
        for (SukunaFx.WorldCast t : SukunaFx.WORLD.values()) {
            // Casts that already fired or were cancelled are skipped; a cast whose entity is gone
            // uses its last known position.
            if (t.firedAt >= 0 || t.cancelAt >= 0) continue;
            class_1297 e = mc.field_1687.method_8469(t.id);
            class_243 pos = e != null ? e.method_19538() : t.lastPos;
            if (pos == null || pos.method_1022(cam) > 12) continue;
            // Example: two rings and the lock give 0.28 + 0.15 = 0.43; the strongest cast within
            // 12 blocks wins.
            int off = (t.ring[0] >= 0 ? 1 : 0) + (t.ring[1] >= 0 ? 1 : 0) + (t.ring[2] >= 0 ? 1 : 0);
            PostFx.desat = Math.max(PostFx.desat, 0.14f * off + (t.lockAt >= 0 ? 0.15f : 0));
        }

        //Fresh world bands slice the screen along their projected line.
        if (PostFx.quality() > 0)
            for (Fx.Effect e : BANDS) if (e instanceof SukunaFx.WorldBand b && b.age <= 6) {
            // Only bands in their first 6 ticks count; if several qualify, the last one iterated
            // sets the slice.
            float[] s = b.screenLine(cam, SukunaFx.look(
                mc.field_1773.method_19418().method_19330(), mc.field_1773.method_19418().method_19329()));
            if (s == null) continue;
            int sw = mc.method_22683().method_4489(), sh = mc.method_22683().method_4506();
            PostFx.slice[0] = s[0];
            PostFx.slice[1] = s[1];
            // The angle is computed in pixels, so the slice keeps its direction on non-square
            // windows.
            PostFx.slice[2] = (float) Math.atan2((s[3] - s[1]) * sh, (s[2] - s[0]) * sw);
            // Strength starts at 7 and falls to 0 over 6 ticks.
            PostFx.slice[3] = (float) (7 * (1 - Easing.outCubic((b.age + tickDelta) / 6)));
        }
    }

    //World bands checked for the screen slice.
    static final List<Fx.Effect> BANDS = new ArrayList<>();

    public static void clear() {
        // Loops are faded before the views are forgotten; BANDS is emptied along with them.
        for (View v : SHRINES.values()) fadeLoops(v);
        SHRINES.clear();
        BANDS.clear();
    }
}
