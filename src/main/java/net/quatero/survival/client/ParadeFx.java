/*
 * Stages a client-only spectacle out of entities that are never simulated, only posed and drawn:
 * an orbiting sky swarm, squads pacing gate paths, a charging rush column, a mount carrying the
 * boss, and block chunks flying into a mouth. All state is static and shared, so state and clear
 * set the scene, and the event methods surge, gateBurst, rush, swarm, mount and suck change it
 * between ticks. Each game tick, tick tops up puppets through ensure and moves every puppet
 * through place, which keeps the previous and current pose. render then draws each puppet between
 * those two poses using the partial tick td. Until state has set active, tick and render do
 * nothing.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.survival.boss.GetoBoss;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CurseKind;
import net.quatero.technique.jogo.client.Pyro;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_898;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class ParadeFx {
    private ParadeFx() {
    }

    /**
     * These counters are only ever incremented: frames once per render, the three drawn counters
     * and mountFrames once per puppet actually drawn, chunksSpawned per chunk queued by suck, and
     * rushes per rush that spawns. clear leaves them alone.
     */
    public static int skyDrawn, gateDrawn, rushDrawn, mountFrames, chunksSpawned, rushes, frames;

    /**
     * -1 after clear; -2 marks the end, which stops ensure from spawning, sends sky puppets
     * drifting outward to die and stops gate mouth smoke.
     */
    static int stage = -1;
    /**
     * wide picks the sky swarm size (34 versus 26); active gates both tick and render.
     */
    static boolean wide, active;
    static class_243 vortex = class_243.field_1353, center = class_243.field_1353;
    /**
     * A puppet's gate field is an index into this list, so replacing it with a shorter list makes
     * tick drop gate puppets whose index no longer exists.
     */
    static List<GateView> gates = List.of();

    /**
     * path is walked by along from u=0 to u=1, with the mouth end at u=1; path.get(0) is the point
     * gateOf matches against and where the mouth smoke starts.
     */
    @Environment(EnvType.CLIENT)
    record GateView(class_243 mouth, List<class_243> path, boolean open) {
    }

    /**
     * Puppets per role; tick walks these lists backwards so that removing index i does not skip
     * the next element.
     */
    static final List<Puppet> SKY = new ArrayList<>();
    static final List<Puppet> GATE = new ArrayList<>();
    static final List<Puppet> RUSH = new ArrayList<>();
    /**
     * Lane of the current rush: start point, unit direction, length and speed in blocks per tick;
     * rushAt is the start time, or -1 when no rush is running.
     */
    static class_243 rushFrom = class_243.field_1353, rushDir = new class_243(1, 0, 0);
    static double rushLen, rushSpeed, rushAt = -1;
    @Nullable static Puppet mount;
    static class_243 mountLand = class_243.field_1353;
    static double mountAt, mountLen;
    static boolean mountFree, mountSeen;
    static class_243 mountVel = class_243.field_1353;
    /**
     * Queued by suck and dropped by tick once delay plus life has elapsed since born.
     */
    static final List<Chunk> CHUNKS = new ArrayList<>();

    /**
     * diveAt starts negative, and skyPos only dives when it is at least 0, so no dive happens
     * before swarm is called.
     */
    static double diveAt = -1000, diveLen; static class_243 diveTo = class_243.field_1353;
    /**
     * Time at which stage first became -2, or -1 otherwise; skyPos and tick time the ending drift
     * and staggered deaths from it.
     */
    static double endedAt = -1;
    static final class_5819 R = class_5819.method_43047();

    /**
     * A display-only entity posed by hand: x/y/z is the current pose and px/py/pz the previous
     * one, which draw blends with td. role decides whether draw applies the grow-in; it does so
     * for 0, 1 and 4 but not for the mount's 3.
     */
    @Environment(EnvType.CLIENT)
    static final class Puppet {
        final CurseEntity e;
        final float scale;
        final int role;      //0 sky, 1 gate, 3 mount, 4 rush
        final int gate;      //gate index (-1 when not at a gate)
        double x, y, z, px, py, pz;
        float yaw, pyaw;
        double r, h, a, w, ph;  //sky orbit radius/height/angle/speed, phase
        boolean diver;
        double u, du;           //gate path t
        double back, lat;       //rush: distance behind the front, lane offset
        boolean flier;
        /**
         * dieAt is -1 while alive, otherwise the tick the puppet began dying; draw shrinks it to
         * nothing over 18 ticks. bornAt drives the 16-tick grow-in.
         */
        int dieAt = -1, bornAt;

        Puppet(CurseEntity e, float scale, int role, int gate) {
            this.e = e;
            this.scale = scale;
            this.role = role;
            this.gate = gate;
        }
    }

    /**
     * One flying block: a quadratic curve from from through ctrl to to that starts delay ticks
     * after born and lasts life ticks, spinning by spin.
     */
    @Environment(EnvType.CLIENT)
    record Chunk(class_2680 st, class_243 from, class_243 ctrl, class_243 to, int delay, int life, float spin, double born) {
    }

    // ──────────────────────────── state

    static void state(int st, boolean wd, class_243 vx, class_243 c, List<GateView> gs) {
        // wasEnded is read before stage is overwritten, so endedAt is stamped only when stage
        // moves into -2; repeated -2 updates keep the first time.
        boolean wasEnded = stage == -2;
        stage = st;
        wide = wd;
        vortex = vx;
        center = c;
        gates = gs;
        active = true;
        if (st == -2 && !wasEnded)
            endedAt = ClientState.now();
        // a closed gate takes its living squad with it
        for (int gi = 0; gi < gs.size(); gi++)
            if (!gs.get(gi).open())
                for (Puppet p : GATE)
                    if (p.gate == gi && p.dieAt < 0)
                        p.dieAt = (int) ClientState.now();
    }

    /**
     * Leaves diveAt and the mount timing fields as they are, so a dive window that is still open
     * also applies to sky divers spawned after a later state call.
     */
    static void clear() {
        SKY.clear();
        GATE.clear();
        RUSH.clear();
        rushAt = -1;
        CHUNKS.clear();
        mount = null;
        gates = List.of();
        stage = -1;
        active = false;
        endedAt = -1;
    }

    /**
     * With exactly two points lying closer than the check against 25, it only emits a smoke ring
     * around the first point. Otherwise the gate nearest the first point charges, and smoke blows
     * out from the last point.
     */
    static void surge(List<class_243> pts, float k) {
        if (pts.isEmpty())
            return;
        // two close points: a ring of smoke around the first one
        if (pts.size() == 2 && pts.get(0).method_1025(pts.get(1)) < 25) {
            class_243 o = pts.get(0);
            // 18 puffs at 20° steps, each starting 0.6 out from o and pushed outward by 0.16*k.
            for (int i = 0; i < 18; i++) {
                double an = i * Math.PI * 2 / 18;
                class_243 h = new class_243(Math.cos(an), 0, Math.sin(an));
                Pyro.smoke(o.method_1019(h.method_1021(0.6)).method_1031(0, 0.15, 0),
                        h.method_1021(0.16 * k).method_1031(0, 0.02, 0), 40 + (int) (Pyro.f() * 20))
                        .size(0.5f, 2.2f).albedo(0x2A2630).alpha(0.55f).heat(0).drag(0.9f).emit();
            }
            for (int i = 0; i < 10; i++)
                Pyro.smoke(o.method_1031(Pyro.g() * 0.6, 0.6 + Pyro.f() * 1.4, Pyro.g() * 0.6),
                        new class_243(Pyro.g() * 0.02, 0.05, Pyro.g() * 0.02), 50)
                        .size(0.4f, 1.6f).albedo(0x140A1C).alpha(0.5f).heat(0).emit();
            return;
        }
        // otherwise: the nearest gate's squad charges, smoke blows out along the line
        int g = gateOf(pts.get(0));
        ClientState.now();
        // The 0.06 base puts du above the 0.04 line that tick uses to tell a charge from a patrol,
        // so these puppets run to u=1 and die there instead of turning back at 0.72.
        for (Puppet p : GATE)
            if (p.gate == g && p.dieAt < 0)
                p.du = 0.06 + R.method_43057() * 0.03; // charge toward the mouth
        // The last point stands for the mouth; dir runs horizontally from the first point to it,
        // and a near-zero dir falls back to (0,0,1) rather than being normalized.
        class_243 mouth = pts.get(pts.size() - 1);
        class_243 dir = mouth.method_1020(pts.get(0)).method_18805(1, 0, 1);
        dir = dir.method_1027() < 1e-4 ? new class_243(0, 0, 1) : dir.method_1029();
        for (int i = 0; i < 14; i++)
            Pyro
                    .smoke(mouth.method_1031(Pyro.g() * 0.8, 0.4 + Pyro.f() * 1.6, Pyro.g() * 0.8),
                            dir.method_1021(0.12 * k)
                                    .method_1031(Pyro.g() * 0.03, 0.02, Pyro.g() * 0.03),
                            40 + (int) (Pyro.f() * 30))
                    .size(0.6f, 2.6f).albedo(0x160C1E).alpha(0.62f).heat(0).drag(0.92f).turb(0.01f).emit();
    }

    /**
     * Kills the living squad of the gate nearest the first point. They shrink and puff out over
     * the next ticks, and 8 puffs rise at every point. When gateOf returns -1, no puppet matches
     * and only smoke appears.
     */
    static void gateBurst(List<class_243> pts, float k) {
        if (pts.isEmpty())
            return;
        int g = gateOf(pts.get(0));
        for (Puppet p : GATE)
            if (p.gate == g && p.dieAt < 0)
                p.dieAt = (int) ClientState.now();
        for (class_243 p : pts)
            for (int i = 0; i < 8; i++)
                Pyro
                        .smoke(p.method_1031(Pyro.g() * 0.9, 0.3 + Pyro.f() * 1.8, Pyro.g() * 0.9),
                                Pyro.dir()
                                        .method_1021(0.06 * k).method_1031(0, 0.03, 0),
                                50 + (int) (Pyro.f() * 30))
                        .size(0.5f, 2.4f).albedo(0x0E0810).alpha(0.7f).heat(0).drag(0.9f).emit();
    }

    /// Simultaneous attack squad charging a lane. Puppets only interpolate;
    /// no control AI, no collision. Movement is scripted by [rushTick].
    static final class_1299<?>[] RUSH_KINDS = {
            CurseKind.FLY_HEAD.type(),
            CurseKind.CRAWLING_EYE.type(),
            CurseKind.FACE_GRUB.type(),
            CurseKind.SPIDER_LEGS.type(),
            CurseKind.FLY_HEAD.type(),
            CurseKind.BIG_MOUTH.type(),
            CurseKind.CRAWLING_EYE.type(),
            CurseKind.SKY_RAY.type(),
            CurseKind.FACE_GRUB.type(),
            CurseKind.FLY_HEAD.type(),
    };

    /**
     * Every call first retires all living rush puppets, so a new rush replaces the old one. Only
     * pts[0] (start) and pts[1] (lane end) are read. Too few points or k<=0 cancels the rush, and
     * a lane under 1 block spawns nothing.
     */
    static void rush(List<class_243> pts, float k) {
        double now = ClientState.now();
        for (Puppet p : RUSH) if (p.dieAt < 0) p.dieAt = (int) now;
        if (pts.size() < 2 || k <= 0) {
            rushAt = -1;
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        rushFrom = pts.get(0);
        class_243 farthest = pts.get(1);
        class_243 delta = farthest.method_1020(rushFrom);
        rushLen = delta.method_1033();
        if (rushLen < 1) return;
        // Dividing by rushLen makes rushDir unit length, so rushPos can measure distances in
        // blocks.
        rushDir = delta.method_1021(1.0 / rushLen);
        rushSpeed = k;
        rushAt = now;
        rushes++;
        // 44 puppets cycle the 10 RUSH_KINDS slots: slots 0–3 are used five times and 4–9 four
        // times, so FLY_HEAD (slots 0, 4, 9) appears 13 times. If make fails, the loop stops and
        // keeps the puppets already added.
        for (int i = 0; i < 44; i++) {
            CurseEntity e = make(mc, RUSH_KINDS[i % RUSH_KINDS.length]);
            if (e == null) return;
            // BIG_MOUTH and SPIDER_LEGS count as bossy: they get a larger base scale and a
            // narrower lane offset (2.4 instead of 3.3), so they stay nearer the middle.
            boolean bossy = e.method_5864() == CurseKind.BIG_MOUTH.type() || e.method_5864() == CurseKind.SPIDER_LEGS.type();
            boolean ray = e.method_5864() == CurseKind.SKY_RAY.type();
            Puppet p = new Puppet(e,
                    bossy ? 1.15f + R.method_43057() * 0.5f
                            : ray ? 1.4f + R.method_43057() * 0.5f
                            : 0.9f + R.method_43057() * 0.6f,
                    4, -1);
            p.flier = e.method_5864() == CurseKind.FLY_HEAD.type() || ray;
            // random depth in the column so they don't all arrive together
            p.back = Math.pow(R.method_43057(), 1.4) * 18 + (i < 6 ? 0 : 0.6);
            p.lat = (R.method_43057() * 2 - 1) * (bossy ? 2.4 : 3.3);
            // Only fliers get a hover height; walkers get a small hop from rushPos instead.
            p.h = p.flier ? 1.3 + R.method_43057() * 2.6 : 0;
            p.ph = R.method_43057() * 6.28;
            p.bornAt = (int) now;
            e.field_6012 = R.method_43048(200);
            // The spawn pose goes into both current and previous fields, so the first frame does
            // not blend in from the origin.
            class_243 pos = rushPos(p, now);
            p.x = p.px = pos.field_1352;
            p.y = p.py = pos.field_1351;
            p.z = p.pz = pos.field_1350;
            // Faces along the lane, using the same atan2(-x, z) convention as place.
            p.yaw = p.pyaw = (float) Math.toDegrees(
                    Math.atan2(-rushDir.field_1352, rushDir.field_1350));
            RUSH.add(p);
        }
    }

    /**
     * d is how far this puppet has advanced: elapsed ticks times speed minus its depth. With speed
     * 0.5, 30 ticks and back 5, d = 15 - 5 = 10 blocks. Before a puppet's turn d is negative and
     * is clamped to -2, so waiting puppets bunch just behind rushFrom.
     */
    static class_243 rushPos(Puppet p, double now) {
        double d = (now - rushAt) * rushSpeed - p.back;
        // side is rushDir turned a quarter turn in the horizontal plane, so lat and the drift move
        // puppets across the lane.
        class_243 side = new class_243(-rushDir.field_1350, 0, rushDir.field_1352);
        // mild sideways drift keeps a crowd, not a rail of clones.
        double sw = Math.sin(now * 0.21 + p.ph) * 0.35;
        // Fliers hover at h ±0.5; walkers hop between 0 and 0.45 because the sine is taken as an
        // absolute value.
        double y = p.flier ? p.h + Math.sin(now * 0.27 + p.ph) * 0.5
                : Math.abs(Math.sin(now * 0.5 + p.ph)) * 0.45;
        return rushFrom.method_1019(rushDir.method_1021(Math.max(-2, d)))
                .method_1019(side.method_1021(p.lat + sw)).method_1031(0, y, 0);
    }

    /**
     * Opens a dive window for sky divers, read by skyPos. len is raised to at least 20 ticks, so
     * swarm(to, 10) still dives for 20.
     */
    static void swarm(class_243 to, float len) {
        diveAt = ClientState.now();
        diveLen = Math.max(20f, len);
        diveTo = to;
    }

    /** a sky ray that carries the nearest Geto toward {@code land}, then flies off */
    static void mount(class_243 land, int len) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        CurseEntity e = make(mc, CurseKind.SKY_RAY.type());
        if (e == null) return;
        // Replaces any earlier mount. Role 3 skips the grow-in, and render hides the mount until
        // tick first finds a boss, so the spawn point 30 blocks above land is never shown.
        mount = new Puppet(e, 3.4f, 3, -1);
        mountLand = land;
        mountAt = ClientState.now();
        mountLen = len;
        mountFree = false;
        mountSeen = false;
        mountVel = class_243.field_1353;
        mount.x = mount.px = land.field_1352;
        mount.y = mount.py = land.field_1351 + 30;
        mount.z = mount.pz = land.field_1350;
    }

    /**
     * pts[0] is the mouth; each later point whose block state passes the check becomes a chunk
     * flying to the mouth, and the rest are skipped.
     */
    static void suck(List<class_243> pts, float k) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || pts.size() < 2) return;
        class_243 mouth = pts.get(0);
        double now = ClientState.now();
        for (int i = 1; i < pts.size(); i++) {
            class_243 p = pts.get(i);
            class_2680 st = mc.field_1687.method_8320(class_2338.method_49638(p));
            if (st.method_26215()) continue;
            // The control point is the midpoint between block and mouth, lifted by at least 2.5,
            // which bends the flight into an arc.
            class_243 ctrl = p.method_35590(mouth, 0.5)
                    .method_1031(Pyro.g() * 2.5, 2.5 + Pyro.f() * 3, Pyro.g() * 2.5);
            // The delay (i*3)%46 staggers launches into waves: i=1 waits 3 ticks, i=10 waits 30,
            // and i=16 wraps to 2.
            CHUNKS.add(new Chunk(st, p, ctrl, mouth, (i * 3) % 46,
                    26 + R.method_43048(16), (R.method_43057() - 0.5f) * 40, now));
            chunksSpawned++;
        }
    }

    // ──────────────────────────── puppets

    static int gateOf(class_243 p) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < gates.size(); i++) {
            List<class_243> path = gates.get(i).path();
            if (path.isEmpty())
                continue;
            double d = path.get(0).method_1025(p);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Null when the created entity is not a CurseEntity or creation throws; every caller stops
     * spawning on null.
     */
    @Nullable
    static CurseEntity make(class_310 mc, class_1299<?> t) {
        try {
            return t.method_5883(mc.field_1687) instanceof CurseEntity c ? c : null;
        } catch (RuntimeException e) {
            // skip a puppet whose entity can't be created
            return null;
        }
    }

    /**
     * Chosen by SKY.size() % 4, so every fourth sky puppet, at slot 2, is a SKY_RAY.
     */
    static final class_1299<?>[] SKY_KINDS = {
            CurseKind.FLY_HEAD.type(), CurseKind.FLY_HEAD.type(),
            CurseKind.SKY_RAY.type(), CurseKind.FLY_HEAD.type()
    };
    /**
     * Starting at gi*3 gives gates different mixes: gate 0 fills slots 0–7, and gate 1 starts at
     * slot 3 and wraps around.
     */
    static final class_1299<?>[] GATE_KINDS = {
            CurseKind.CRAWLING_EYE.type(), CurseKind.FLY_HEAD.type(),
            CurseKind.FACE_GRUB.type(), CurseKind.CRAWLING_EYE.type(),
            CurseKind.SPIDER_LEGS.type(), CurseKind.FLY_HEAD.type(),
            CurseKind.BIG_MOUTH.type(), CurseKind.FACE_GRUB.type()
    };

    /**
     * Tops up puppets once per tick and spawns nothing after the end. The sky is filled to its
     * target, and every open gate with at least two path points is kept at 8 living puppets. Dying
     * puppets do not count, so replacements appear while the old ones fade. A failed make stops
     * all topping-up for this tick.
     */
    static void ensure(class_310 mc) {
        if (stage == -2) return;
        int want = wide ? 34 : 26;
        while (SKY.size() < want) {
            CurseEntity e = make(mc, SKY_KINDS[SKY.size() % SKY_KINDS.length]);
            if (e == null) return; // this tick only; retry next tick
            boolean sky = e.method_5864() == CurseKind.SKY_RAY.type();
            Puppet p = new Puppet(e, sky ? 1.6f + R.method_43057() * 0.8f
                    : 1.2f + R.method_43057() * 0.9f, 0, -1);
            p.r = 16 + R.method_43057() * 32;
            p.h = 17 + R.method_43057() * 17;
            p.a = R.method_43057() * Math.PI * 2;
            p.w = (0.004 + R.method_43057() * 0.009) * (R.method_43056() ? 1 : -1);
            p.ph = R.method_43057() * 6.28;
            // Divers are picked by list size at creation (0, 3, 6, …), so roughly every third sky
            // puppet takes part in swarm dives.
            p.diver = SKY.size() % 3 == 0;
            p.bornAt = (int) ClientState.now();
            e.field_6012 = R.method_43048(200); // desync bob/idle phases
            // place aims yaw from the default pose toward the orbit point; copying the result into
            // previous stops the first frame from sliding in from the origin.
            place(p, skyPos(p, ClientState.now()));
            p.px = p.x;
            p.py = p.y;
            p.pz = p.z;
            SKY.add(p);
        }
        for (int gi = 0; gi < gates.size(); gi++) {
            GateView gv = gates.get(gi);
            if (!gv.open() || gv.path().size() < 2)
                continue;
            int have = 0;
            for (Puppet p : GATE)
                if (p.gate == gi && p.dieAt < 0)
                    have++;
            for (int k = have; k < 8; k++) {
                CurseEntity e = make(mc, GATE_KINDS[(gi * 3 + k) % GATE_KINDS.length]);
                if (e == null) return;
                Puppet p = new Puppet(e, 1f, 1, gi);
                p.flier = e.method_5864() == CurseKind.FLY_HEAD.type();
                // Starts inside the patrol range that tick keeps below 0.72, away from the mouth
                // end.
                p.u = R.method_43057() * 0.7;
                p.du = (0.004 + R.method_43057() * 0.01) * (R.method_43056() ? 1 : -1);
                p.ph = R.method_43057() * 6.28;
                p.bornAt = (int) ClientState.now();
                e.field_6012 = R.method_43048(200);
                place(p, along(gv.path(), p.u).method_1031(0, p.flier ? 1.2 : 0, 0));
                p.px = p.x;
                p.py = p.y;
                p.pz = p.z;
                GATE.add(p);
            }
        }
    }

    /**
     * Shifts the current pose into previous before writing the new one, so each puppet needs
     * exactly one place per tick. A second call would make previous equal the first result and
     * lose the blend. Yaw changes only when the horizontal move is above a tiny threshold, so a
     * puppet that is standing still keeps its heading.
     */
    static void place(Puppet p, class_243 v) {
        p.px = p.x;
        p.py = p.y;
        p.pz = p.z;
        p.pyaw = p.yaw;
        double dx = v.field_1352 - p.x, dz = v.field_1350 - p.z;
        if (dx * dx + dz * dz > 1e-5)
            p.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        p.x = v.field_1352;
        p.y = v.field_1351;
        p.z = v.field_1350;
    }

    /**
     * The orbit angle is a + w*now, and the height bobs ±2.2. After the end, t counts in units of
     * 70 ticks: 35 ticks in gives t=0.5, with the radius 15 wider and 7 higher, and the bob is
     * dropped.
     */
    static class_243 skyPos(Puppet p, double now) {
        double ang = p.a + p.w * now;
        class_243 pos = center.method_1031(Math.cos(ang) * p.r, p.h + Math.sin(now * 0.05 + p.ph) * 2.2,
                Math.sin(ang) * p.r);
        if (stage == -2 && endedAt >= 0) { // after the end, drift up and outward
            double t = (now - endedAt) / 70.0;
            pos = center.method_1031(Math.cos(ang) * (p.r + t * 30), p.h + t * 14,
                    Math.sin(ang) * (p.r + t * 30));
        }
        if (p.diver && diveAt >= 0) {
            double t = (now - diveAt) / diveLen;
            if (t >= 0 && t <= 1) {
                // arc is sin(πt)*0.85: 0 at both ends of the window and 0.85 at its middle, so
                // divers swoop 85% of the way toward a point on a ring of radius 3+0.15r around
                // diveTo and then return.
                double arc = Math.sin(Math.PI * t) * 0.85;
                class_243 dest = diveTo.method_1031(Math.cos(p.ph) * (3 + p.r * 0.15), 2.5 + Math.sin(p.ph * 3) * 1.5,
                        Math.sin(p.ph) * (3 + p.r * 0.15));
                pos = pos.method_35590(dest, arc);
            }
        }
        return pos;
    }

    /**
     * u is clamped to [0,1] and spread over the segments. With 5 points, u=0.6 gives t=2.4, which
     * is 40% of the way from point 2 to point 3. u=1 gives t=4, i is capped at 3, and the blend
     * lands on the last point.
     */
    static class_243 along(List<class_243> path, double u) {
        if (path.size() == 1)
            return path.get(0);
        double t = class_3532.method_15350(u, 0, 1) * (path.size() - 1);
        int i = Math.min(path.size() - 2, (int) Math.floor(t));
        return path.get(i).method_35590(path.get(i + 1), t - i);
    }

    // ──────────────────────────── tick

    static void tick(class_310 mc) {
        if (!active || mc.field_1687 == null || mc.field_1724 == null)
            return;
        double now = ClientState.now();
        ensure(mc);
        for (int i = SKY.size() - 1; i >= 0; i--) {
            Puppet p = SKY.get(i);
            p.e.field_6012++; // drive the entity's own animation clock
            place(p, skyPos(p, now));
            // Deaths are staggered after the end: sky puppet i dies 40+(i%8)*4 ticks later, so i=0
            // goes at 40 and i=7 at 68. A puppet is removed 20 ticks after it starts dying.
            if (stage == -2 && endedAt >= 0 && now - endedAt > 40 + (i % 8) * 4 && p.dieAt < 0) {
                p.dieAt = (int) now;
                Pyro
                        .smoke(new class_243(p.x, p.y, p.z),
                                Pyro.dir().method_1021(0.03), 50)
                        .size(0.8f, 3f).albedo(0x100A14).alpha(0.6f).heat(0).emit();
            }
            if (p.dieAt >= 0 && now - p.dieAt > 20)
                SKY.remove(i);
        }
        for (int i = GATE.size() - 1; i >= 0; i--) {
            Puppet p = GATE.get(i);
            p.e.field_6012++;
            // An index left over after gates was replaced with a shorter list; the puppet is
            // removed at once.
            if (p.gate < 0 || p.gate >= gates.size()) {
                GATE.remove(i);
                continue;
            }
            GateView gv = gates.get(p.gate);
            if (p.dieAt >= 0) {
                // dying: smoke puffs as they unravel
                if (now - p.dieAt == 1 || (int) (now - p.dieAt) % 6 == 0)
                    Pyro
                            .smoke(new class_243(p.x, p.y + 0.4, p.z),
                                    Pyro.dir().method_1021(0.04).method_1031(0, 0.03, 0),
                                    40).size(0.4f, 1.6f).albedo(0x0E0810).alpha(0.65f).heat(0).emit();
                if (now - p.dieAt > 18)
                    GATE.remove(i);
                continue;
            }
            p.u += p.du;
            // A du above 0.04 means a charge started by surge: the puppet dies at the mouth end.
            // Patrol speeds are reflected at 0.72 and 0 so they pace without reaching it.
            if (p.du > 0.04 && p.u >= 1.0) { // reached the mouth
                p.dieAt = (int) now;
                continue;
            }
            if (p.du <= 0.04 && (p.u > 0.72 || p.u < 0)) { // patrol back away from the mouth
                p.du = -p.du;
                // Clamping after the flip stops an overshoot from leaving u outside the range for
                // the next tick.
                p.u = class_3532.method_15350(p.u, 0, 0.72);
            }
            class_243 at = along(gv.path(), p.u);
            double bob = p.flier ? 1.1 + Math.sin(now * 0.2 + p.ph) * 0.4
                    : Math.max(0, Math.sin(now * 0.45 + p.ph)) * 0.18;
            // Sway of up to ±0.9 on x and z keeps squad members from sharing one line.
            place(p, at.method_1031(Math.sin(p.ph + now * 0.03) * 0.9, bob, Math.cos(p.ph * 1.7 + now * 0.025) * 0.9));
            p.e.field_42108.method_48568(0.6f, 0.4f); // gentle shamble
        }
        // gate mouth presence: smoke drifting from the path start toward the mouth
        if (stage != -2 && (long) now % 5 == 0)
            for (GateView gv : gates) {
                if (!gv.open() || gv.path().size() < 2)
                    continue;
                // Runs every fifth tick; smoke rises near path.get(0) and drifts horizontally
                // toward the mouth, or straight up when the two points coincide.
                class_243 g = gv.path().get(0);
                class_243 out = gv.mouth().method_1020(g).method_18805(1, 0, 1);
                out = out.method_1027() < 1e-4 ? class_243.field_1353 : out.method_1029();
                Pyro
                        .smoke(g.method_1031(Pyro.g() * 1.2, 0.3 + Pyro.f() * 2.4, Pyro.g() * 1.2),
                                out.method_1021(0.04).method_1031(0, 0.008, 0),
                                70 + (int) (Pyro.f() * 40))
                        .size(0.9f, 3.2f).albedo(0x160C20).alpha(0.5f).heat(0).drag(0.97f).turb(0.006f).emit();
            }
        if (mount != null) {
            Puppet m = mount;
            m.e.field_6012++;
            // The boss is looked up again each tick within 80 blocks of the landing point, so the
            // mount follows whichever boss is nearest.
            GetoBoss boss = nearestGeto(mc, mountLand, 80);
            double t = now - mountAt;
            if (!mountFree && boss != null && !boss.method_5767()) {
                class_243 boss0 = boss.method_19538();
                // Sits below the boss by the entity's height times the mount's scale times 0.72,
                // so the boss appears to ride on top.
                place(m, boss0.method_1031(0, -m.e.method_17682() * m.scale * 0.72f, 0));
                if (!mountSeen) {
                    // first sighting: snap under the boss instead of tweening from the spawn point
                    m.px = m.x;
                    m.py = m.y;
                    m.pz = m.z;
                    mountSeen = true;
                }
                m.yaw = boss.method_43078(); // face where the boss faces
                // Released when the boss comes within the distance check of land or after 90
                // ticks, whichever is first. It flies off along the boss's facing at 0.25
                // horizontal and 0.08 upward.
                if (boss0.method_1025(mountLand) < 0.5 || t > 90) {
                    mountFree = true;
                    float yaw = (float) Math.toRadians(m.yaw);
                    mountVel = new class_243(-Math.sin(yaw) * 0.25, 0.08, Math.cos(yaw) * 0.25);
                }
            } else if (mountFree) {
                // Speeds up 6% per tick with an extra 0.02 of lift, so after 10 ticks the starting
                // speed is about 1.79 times larger.
                mountVel = mountVel.method_1021(1.06).method_1031(0, 0.02, 0);
                place(m, new class_243(m.x, m.y, m.z).method_1019(mountVel));
                // Trails smoke every other tick during the last 8 ticks before expiry.
                if (t > mountLen - 8 && (long) t % 2 == 0)
                    Pyro.smoke(new class_243(m.x, m.y + 1, m.z),
                            Pyro.dir().method_1021(0.05), 50).size(1.2f, 4f)
                            .albedo(0x100A14).alpha(0.6f).heat(0).emit();
            }
            // Expires after mountLen in any phase; if no boss was ever found, it stays hidden
            // until then.
            if (t > mountLen)
                mount = null;
        }
        rushTick(now);
        // Uses the same delay+life bound at which drawChunks stops drawing, since t passes 1
        // there.
        CHUNKS.removeIf(c -> now - c.born() > c.delay() + c.life());
    }

    /**
     * bd starts at r*r, so only values below that can win; the box is just a prefilter. Returns
     * null when no boss qualifies.
     */
    @Nullable static GetoBoss nearestGeto(class_310 mc, class_243 at, double r) {
        GetoBoss best = null;
        double bd = r * r;
        for (GetoBoss g : mc.field_1687.method_8390(GetoBoss.class, new class_238(at, at).method_1014(r), x -> true)) {
            double d = g.method_5707(at);
            if (d < bd) {
                bd = d;
                best = g;
            }
        }
        return best;
    }

    /**
     * Dying puppets puff every 6 ticks and are removed after 18. A cancelled rush retires every
     * living puppet, and a puppet whose own reach passes the lane end by 1 retires as well.
     */
    static void rushTick(double now) {
        for (int i = RUSH.size() - 1; i >= 0; i--) {
            Puppet p = RUSH.get(i);
            p.e.field_6012++;
            if (p.dieAt >= 0) {
                if ((int) (now - p.dieAt) % 6 == 0)
                    Pyro.smoke(new class_243(p.x, p.y + 0.4, p.z),
                                    Pyro.dir().method_1021(0.04).method_1031(0, 0.03, 0), 40)
                            .size(0.4f, 1.6f).albedo(0x0E0810).alpha(0.6f).heat(0).emit();
                if (now - p.dieAt > 18) RUSH.remove(i);
                continue;
            }
            if (rushAt < 0) {
                p.dieAt = (int) now;
                continue;
            }
            double reach = (now - rushAt) * rushSpeed - p.back;
            if (reach > rushLen + 1) {
                // past the end of the lane: fade out
                p.dieAt = (int) now;
                continue;
            }
            place(p, rushPos(p, now));
            // Yaw is reset to the lane heading after place, so the sideways drift never turns a
            // charging puppet.
            p.yaw = (float) Math.toDegrees(Math.atan2(-rushDir.field_1352, rushDir.field_1350));
            p.e.field_42108.method_48568(1.0f, 0.6f);
        }
        if (rushAt < 0) return;

        // Measures the front of the column, with no back offset. With speed 0.5 on a 40-block
        // lane, front smoke stops after 80 ticks and the rush ends at 120, which retires any
        // stragglers on the next tick.
        double reach = (now - rushAt) * rushSpeed;
        if (reach > rushLen + 20) {
            rushAt = -1;
            return;
        }
        if (reach > rushLen) return;
        class_243 side = new class_243(-rushDir.field_1350, 0, rushDir.field_1352);
        class_243 head = rushFrom.method_1019(rushDir.method_1021(reach));
        for (int i = 0; i < 3; i++)
            Pyro
                    .smoke(head.method_1019(side.method_1021((Pyro.f() * 2 - 1) * 3.6)).method_1031(0, 0.2, 0),
                            rushDir.method_1021(0.12 + Pyro.f() * 0.08)
                                    .method_1019(side.method_1021(Pyro.g() * 0.05)).method_1031(0, 0.05 + Pyro.f() * 0.04, 0),
                            34 + (int) (Pyro.f() * 20))
                    .size(0.5f, 2.3f).albedo(0x4A4450).alpha(0.5f).heat(0).drag(0.9f).turb(0.01f).emit();
        // Every second tick a darker puff rises at least 4 blocks behind the front, inside the
        // column.
        if ((long) now % 2 == 0)
            Pyro.smoke(head.method_1020(rushDir.method_1021(4 + Pyro.f() * 10))
                            .method_1019(side.method_1021((Pyro.f() * 2 - 1) * 3.2)).method_1031(0, 0.6 + Pyro.f() * 1.6, 0),
                            rushDir.method_1021(0.04).method_1031(0, 0.02, 0), 60 + (int) (Pyro.f() * 30))
                    .size(0.8f, 3f).albedo(0x160C20).alpha(0.5f).heat(0).drag(0.95f).turb(0.008f).emit();
    }

    // ──────────────────────────── render

    static void render(class_4587 ms, class_4597 vcp, class_243 cam, float td) {
        class_310 mc = class_310.method_1551();
        if (!active || mc.field_1687 == null)
            return;
        frames++;
        class_898 erd = mc.method_1561();
        erd.method_3948(false);
        try {
            // Sky puppets and the mount get a minimum light level so they stay visible overhead;
            // gate and rush puppets pass 0, which draw treats as no minimum.
            int umbra = class_765.method_23687(10, 9);
            for (Puppet p : SKY)
                if (draw(mc, erd, p, ms, vcp, cam, td, umbra))
                    skyDrawn++;
            for (Puppet p : GATE)
                if (draw(mc, erd, p, ms, vcp, cam, td, 0))
                    gateDrawn++;
            for (Puppet p : RUSH)
                if (draw(mc, erd, p, ms, vcp, cam, td, 0))
                    rushDrawn++;
            // Drawn only after tick has snapped the mount under a boss.
            if (mount != null && mountSeen
                    && draw(mc, erd, mount, ms, vcp, cam, td, class_765.method_23687(9, 8)))
                mountFrames++;
        } finally {
            erd.method_3948(mc.field_1690.method_42435().method_41753());
        }
        if (vcp instanceof class_4597.class_4598 imm)
            imm.method_22993();
        drawChunks(mc, ms, vcp, cam, td);
    }

    /**
     * Blends the pose by td, skips anything beyond 128 blocks, and scales by the death shrink and
     * the birth grow. 8 ticks after birth, grow is 0.5; 9 ticks into dying, shrink is 0.5; both
     * multiply. Returns true only when the entity actually rendered.
     */
    static boolean draw(class_310 mc, class_898 erd, Puppet p, class_4587 ms,
                        class_4597 vcp, class_243 cam, float td, int minLight) {
        double x = class_3532.method_16436(td, p.px, p.x), y = class_3532.method_16436(td, p.py, p.y),
                z = class_3532.method_16436(td, p.pz, p.z);
        double dx = x - cam.field_1352, dy = y - cam.field_1351, dz = z - cam.field_1350;
        if (dx * dx + dy * dy + dz * dz > 128 * 128)
            return false;
        float s = p.scale;
        if (p.dieAt >= 0) // shrink into nothing over ~18 ticks before despawn
            s *= (float) class_3532.method_15350(1 - (ClientState.now() + td - p.dieAt) / 18.0, 0, 1);
        if (p.role == 0 || p.role == 1 || p.role == 4) // grow in instead of popping in
            s *= (float) class_3532.method_15350((ClientState.now() + td - p.bornAt) / 16.0, 0, 1);
        if (s <= 0.02f)
            return false;
        CurseEntity e = p.e;
        float yaw = class_3532.method_17821(td, p.pyaw, p.yaw);
        // The entity is moved to the blended pose only for this frame; tick keeps the real pose in
        // the puppet.
        e.method_23327(x, y, z);
        // the renderer interpolates between previous and current values itself,
        // so both get the same already-interpolated values
        e.field_6038 = e.field_6014 = x;
        e.field_5971 = e.field_6036 = y;
        e.field_5989 = e.field_5969 = z;
        e.method_36456(yaw);
        e.field_5982 = yaw;
        e.field_6220 = e.field_6283 = yaw;
        e.field_6259 = e.field_6241 = yaw;
        // The world light at half a block up goes through Draw.lightFloor with 6 and 4, and a
        // nonzero minLight applies a second floor from its own parts.
        int light = Draw.lightFloor(class_761.method_23794(mc.field_1687,
                class_2338.method_49637(x, y + 0.5, z)), 6, 4);
        if (minLight != 0)
            light = Draw.lightFloor(light, class_765.method_24186(minLight), class_765.method_24187(minLight));
        ms.method_22903();
        // The stack is shifted to the camera-relative offset, so the renderer is given 0,0,0.
        ms.method_22904(dx, dy, dz);
        ms.method_22905(s, s, s);
        try {
            erd.method_3954(e, 0, 0, 0, yaw, td, ms, vcp, light);
        } catch (RuntimeException ex) {
            // Popped here as well, so the stack stays balanced for the puppets that follow.
            ms.method_22909(); // a puppet that can't render is skipped, not fatal
            return false;
        }
        ms.method_22909();
        return true;
    }

    /**
     * Each chunk moves along its curve by t, the fraction of its life that has passed; those
     * before their delay or past their life are skipped.
     */
    static void drawChunks(class_310 mc, class_4587 ms, class_4597 vcp, class_243 cam, float td) {
        if (CHUNKS.isEmpty())
            return;
        double now = ClientState.now() + td;
        class_776 brm = mc.method_1541();
        for (Chunk c : CHUNKS) {
            double t = (now - c.born() - c.delay()) / c.life();
            if (t < 0 || t > 1)
                continue;
            double e = t * t * (3 - 2 * t); // smoothstep along the curve
            // Two levels of blending give a quadratic curve: at e=0.5 the chunk sits halfway
            // between the two midpoints, pulled toward ctrl.
            class_243 p = c.from().method_35590(c.ctrl(), e).method_35590(c.ctrl().method_35590(c.to(), e), e);
            // Shrinks as 0.62*(1-t^2.2): at t=0.5 it is about 0.485, and near t=1 it falls below
            // 0.03 and is skipped.
            float s = (float) (0.62 * (1 - Math.pow(t, 2.2)));
            if (s < 0.03f)
                continue;
            int light = Draw.lightFloor(class_761.method_23794(mc.field_1687, class_2338.method_49638(p)), 7, 6);
            ms.method_22903();
            ms.method_22904(p.field_1352 - cam.field_1352, p.field_1351 - cam.field_1351, p.field_1350 - cam.field_1350);
            ms.method_22907(class_7833.field_40716.rotationDegrees((float) (c.spin() * t * 18)));
            ms.method_22907(class_7833.field_40714.rotationDegrees((float) (c.spin() * t * 11)));
            ms.method_22905(s, s, s);
            // Centering the unit block on the pivot makes the spin and scale act around its
            // middle, not a corner.
            ms.method_22904(-0.5, -0.5, -0.5);
            try {
                brm.method_3353(c.st(), ms, vcp, light, class_4608.field_21444);
            } catch (RuntimeException ignored) {
                // a block that fails to render is skipped this frame
            }
            ms.method_22909();
            // Near the end of the flight, some frames shed a small smoke mote at the chunk.
            if (t > 0.92 && R.method_43057() < 0.2f) // dissolve motes at the mouth
                Pyro.smoke(p, Pyro.dir().method_1021(0.02),
                                24)
                        .size(0.2f, 0.7f).albedo(0x140A1C).alpha(0.5f).heat(0).emit();
        }
        if (vcp instanceof class_4597.class_4598 imm)
            imm.method_22993();
    }
}
