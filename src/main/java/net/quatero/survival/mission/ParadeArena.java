package net.quatero.survival.mission;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.survival.boss.BossConfig;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.boss.GetoBoss;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.mission.cine.MajorArena;
import net.quatero.technique.geto.GetoModule;
import net.quatero.technique.geto.SpiritTechnique;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** The parade arena gimmick of the Geto fight: GATE WAVES (curse packs spawned at the arena's
 *  gates with bursts along their paths), the RUSH (a sweep along a lane that strikes and knocks
 *  players outward), and the dusting of the gate curses on death. */
public final class ParadeArena implements ArenaGimmick {

    /** Tagged on every gate curse so the dust can find exactly the parade's adds. */
    public static final String GATE_TAG = "quatero_gate";

    /** Candidate roster by stage. */
    public static final String[][] POOL = {
            {"fly_head", "fish_school", "crawling_eye", "face_grub", "fly_head", "possessed_doll"},
            {"fly_head", "big_mouth", "sky_ray", "hostage_taker", "fish_school", "ink_squid", "spider_legs", "face_grub"},
            {"fly_head", "big_mouth", "sky_ray", "insectoid", "fish_school", "ink_squid", "bridge_mole", "daruma", "hostage_taker", "lure_angler"}
    };

    final BossCine cine;
    boolean wide;                       // widened gates, latched by the "gates" directive or recovery
    boolean ended;
    int age;
    final int[] waveT;                  // per-gate timers (staggered, so one side's a beat ahead)

    // --- rush state (null when idle) ---
    /** One sweep in flight: a beam of force travelling along its lane. {@code s} is how far along
     *  the {@code len} it has travelled (in blocks); the head is {@code from + dir * s}.
     *  {@code hit} holds the players already struck this sweep. */
    public static final class Rush {
        public final int lane;
        public final class_243 from, dir, out;
        public final double len, speed, groundY;
        public double s;
        final Set<UUID> hit = new HashSet<>();

        Rush(int lane, class_243 from, class_243 dir, class_243 out, double len, double speed, double groundY) {
            this.lane = lane;
            this.from = from;
            this.dir = dir;
            this.out = out;
            this.len = len;
            this.speed = speed;
            this.groundY = groundY;
        }

        public class_243 head() {
            return from.method_1019(dir.method_1021(s));
        }

        public class_243 to() {
            return from.method_1019(dir.method_1021(len));
        }
    }

    int rushT = -1;                     // -1 = not yet armed
    @Nullable Rush rush;
    boolean rushSaid;                   // the rush line fires on the first sweep only
    int sentSig = Integer.MIN_VALUE;
    public int waves, waveSpawned, dusted, lines, rushes, rushHits, rushDone;
    public final Set<String> lastWave = new HashSet<>();

    ParadeArena(BossCine cine) {
        this.cine = cine;
        int gates = cine.arena.gates.size();
        waveT = new int[gates];
        // Gates start staggered by 50 ticks each. With firstWave 100 and three gates, the first
        // waves come at 100, 150 and 200 ticks.
        for (int g = 0; g < gates; g++) waveT[g] = cfg().firstWave + g * 50;
    }

    static BossConfig.Geto cfg() {
        return Bosses.CONFIG.geto;
    }

    @Nullable static ParadeArena of(@Nullable UUID mission) {
        BossCine c = mission == null ? null : BossCine.get(mission);
        return c == null ? null : c.parade;
    }

    /** Gate-spawned, still-living curses of this mission — of one gate, or of all when {@code gate < 0}. */
    public List<CurseEntity> gateCurses(class_3218 w, int gate) {
        String tag = gate < 0 ? GATE_TAG : GATE_TAG + gate;
        return w.method_8390(CurseEntity.class, cine.m.plot.area(),
                c -> c.method_5805() && cine.m.id.equals(c.mission()) && c.method_5752().contains(tag));
    }

    @Override
    public void props(class_3218 w) { /* the parade has no build pass */ }

    @Override
    public void tick(MinecraftServer server, class_3218 w, class_1309 boss) {
        age++;
        if (ended || !(boss instanceof GetoBoss b)) return;
        int stage = Math.min(2, b.stage());

        // Gate waves on the per-stage cadence (waveTicks[stage])
        for (int g = 0; g < waveT.length; g++) {
            // The timer is decremented before the test, so a value of N fires on the Nth tick from
            // now. Zero or negative values fire at once.
            if (--waveT[g] > 0) continue;
            spawnWave(server, w, g, stage);
            int[] wt = cfg().waveTicks;
            // An empty waveTicks falls back to 400 ticks. Stages past the end of the array reuse
            // its last entry.
            waveT[g] = wt.length == 0 ? 400 : wt[Math.min(stage, wt.length - 1)];
        }

        rushTick(server, w, b, stage);

        // This signature has to use the same formula as sentSig in sendState. Otherwise the state
        // would be resent every tick. For example, wide at stage 2 gives 7 + 2018 = 2025.
        int want = (wide ? 7 : 0) + stage * 1009; // resend when the wide flag or the stage changed
        if (want != sentSig) sendState(server, null);
    }

    // --- gate waves --------------------------------------------------------------------------

    /** Spawn one gate's pack — count gated on the live total — and burst the gate's path. */
    void spawnWave(MinecraftServer server, class_3218 w, int gate, int stage) {
        if (MissionTasks.broken("wave")) return;
        if (gate >= cine.arena.gates.size()) return;
        int[] sizes = cfg().waveSize;
        int count = (sizes.length == 0 ? 3 : sizes[Math.min(stage, sizes.length - 1)]) + (wide && stage == 0 ? 1 : 0);
        // Room left under waveCap, counting the live gate curses of all gates.
        int room = cfg().waveCap - gateCurses(w, -1).size(); // the wave-cap gate
        // Mission-wide headroom, counted from the mission's tracked curses, which include this
        // wave's own entries put in below. With maxCursesAlive 6 and 8 tracked, 6 + 4 - 8 = 2 may
        // spawn.
        int allowed = Math.max(1, Missions.CONFIG.maxCursesAlive) + 4 - cine.m.curses.size();
        // The smallest of the three limits wins. A negative result falls through to the return
        // below.
        count = Math.min(count, Math.min(room, allowed));
        if (count <= 0) return;

        MajorArena.Gate gd = cine.arena.gates.get(gate);
        String[] pool = POOL[Math.min(stage, POOL.length - 1)];
        List<class_3222> foes = foes(server, w);
        class_243 onArena = MissionCurses.standOn(w, cine.m, class_2338.method_49638(gd.mouth()));

        int made = 0, heavies = 0;
        // Up to count*3 attempts, so skipped ids (a second heavy, an unknown type, a failed
        // create) can be replaced without looping forever.
        for (int i = 0; made < count && i < count * 3; i++) {
            // Each wave starts three entries further along the pool. With the 6-entry stage-0
            // pool, waves 0, 1 and 2 start at indices 0, 3 and 0.
            String id = pool[Math.floorMod(waves * 3 + i, pool.length)]; // rotate, don't repeat
            Spirits.Kind kind = Spirits.byId(Quatero.id(id));
            // A kind with 11 or more points counts as heavy. An id with no kind counts as light.
            boolean big = kind != null && kind.points() >= 11;
            if (big && heavies >= 1) continue; // at most one heavy per wave
            class_1299<?> typ = MissionCurses.type(id);
            if (typ == null) continue;
            CurseEntity ce = (CurseEntity) typ.method_5883(w);
            if (ce == null) continue;
            made++;
            if (big) heavies++;
            // Adds are spread on a 0.8-block ring around the mouth. Steps of 2.1 radians are about
            // 120 degrees apart, and the gate index offsets the ring per gate.
            double ang = made * 2.1 + gate;
            ce.method_5808(onArena.field_1352 + Math.cos(ang) * 0.8, onArena.field_1351 + (ce.method_5740() ? 1.2 : 0.0),
                    onArena.field_1350 + Math.sin(ang) * 0.8, w.field_9229.method_43057() * 360f, 0f);
            // If the spawn box collides, look within 6 blocks for a fit. If none is found, the
            // curse stays at the ring spot.
            if (!w.method_8587(ce, ce.method_5829())) {
                class_243 f = MissionCurses.fitNear(w, ce, ce.method_19538(), 6); // the fit-gate
                if (f != null) ce.method_5808(f.field_1352, f.field_1351, f.field_1350, ce.method_36454(), 0f);
            }
            ce.setMission(cine.m.id);
            ce.setObjective(false); // a wave mob is a threat, never a "kill the survivors" checklist row
            ce.method_5971();
            // The plain tag serves all-gate queries (gate < 0). The numbered tag serves per-gate
            // queries in gateCurses.
            ce.method_5780(GATE_TAG);
            ce.method_5780(GATE_TAG + gate);
            w.method_8649(ce);
            // Registering here makes the curse count toward the allowed budget of the next wave.
            cine.m.curses.put(ce.method_5667(), 0);
            // Aimed at the nearest live player
            class_3222 near = null;
            for (var p : foes) if (near == null || p.method_5858(ce) < near.method_5858(ce)) near = p;
            if (near != null) ce.method_5980(near);
        }
        // A wave that spawned nothing does not advance waves, so the roster rotation stays put.
        if (made == 0) return;
        waves++;
        lastWave.clear();
        // lastWave holds the type paths of every live curse at this gate, including survivors of
        // earlier waves, not only the ones just made.
        for (var c : gateCurses(w, gate))
            lastWave.add(class_7923.field_41177.method_10221(c.method_5864()).method_12832());
        waveSpawned += made;
        cine.burst(w, (byte) 11, gd.path(), 1.0f); // the gate's path
        w.method_43128(null, onArena.field_1352, onArena.field_1351 + 1, onArena.field_1350, class_3417.field_15238, class_3419.field_15251, 2f, 0.5f);
        w.method_43128(null, onArena.field_1352, onArena.field_1351 + 1, onArena.field_1350, GetoModule.S_RISE, class_3419.field_15251, 1.6f, 0.7f);
    }

    /** Participants alive on the field (online, in this world, alive, non-spectator, inside the
     *  plot bounds). */
    List<class_3222> foes(MinecraftServer server, class_3218 w) {
        List<class_3222> out = new ArrayList<>();
        for (var p : Missions.online(server, cine.m))
            if (p.method_51469() == w && p.method_5805() && !p.method_7325() && cine.m.plot.contains(p.method_19538()))
                out.add(p);
        return out;
    }

    // --- the rush ----------------------------------------------------------------------------

    /** The arena's travel frame: {@code u} runs ALONG the north gate line, {@code v} is the
     *  horizontal direction across it (from {@code point:land} toward the gates), and the origin
     *  is {@code point:land}. {@code null} if the gates/land aren't placed or are degenerate. */
    @Nullable class_243[] laneFrame() {
        class_243 land = cine.arena.point("land");
        List<MajorArena.Gate> nz = new ArrayList<>();
        for (var g : cine.arena.gates) if ("north".equals(g.side())) nz.add(g);
        if (land == null || nz.size() < 2) return null;
        // The gate line runs between the first two north mouths, flattened to the horizontal
        // plane.
        class_243 wall = nz.get(1).mouth().method_1020(nz.get(0).mouth()).method_18805(1, 0, 1);
        // Mouths closer than one block apart give no usable direction.
        if (wall.method_1027() < 1) return null; // degenerate placement
        class_243 u = wall.method_1029();
        class_243 m0 = nz.get(0).mouth();
        class_243 toLand = m0.method_1020(land).method_18805(1, 0, 1);
        // v is the land-to-gate vector minus its part along u, so it is horizontal, perpendicular
        // to the gate line, and points from land toward the gates.
        class_243 v = toLand.method_1020(u.method_1021(toLand.method_1026(u)));
        // Zero when land lies on the gate line itself.
        if (v.method_1027() < 1) return null;
        return new class_243[]{u, v.method_1029(), land};
    }

    /** The rush scheduler: arms the timer on the first eligible tick, fires on the stage cadence,
     *  waits out the sweep, then re-arms. Stage comes as a parameter (we're inside tick). */
    void rushTick(MinecraftServer server, class_3218 w, GetoBoss b, int stage) {
        int[] rt = cfg().rushTicks;
        int period = rt.length == 0 ? 0 : rt[Math.min(stage, rt.length - 1)];
        // A sweep in flight keeps advancing even at a stage whose period is 0. The timer does not
        // count down until it ends.
        if (rush != null) { advance(server, w, b); return; }
        if (period <= 0) return; // no rushes at this stage
        // Armed once, with rushFirst but at least 1 tick. Afterwards it re-arms to the stage
        // period after each launch.
        if (rushT < 0) rushT = Math.max(1, cfg().rushFirst);
        if (--rushT > 0) return;
        rushT = period;
        startRush(server, w, -1, w.field_9229.method_43056());
    }

    /** Launch one sweep — auto lane = the most crowded lane (ties keep the rotation). Also used
     *  by the director / tests. */
    public boolean startRush(MinecraftServer server, class_3218 w, int laneReq, boolean startLeftNear) {
        if (ended || MissionTasks.broken("rush")) return false;
        class_243[] f = laneFrame();
        float[] lanes = cfg().rushLanes;
        if (f == null || lanes.length == 0) return false; // no lane frame placed
        int lane = laneReq;
        if (lane < 0) { // auto — aim at the lane with the most players
            int[] crowd = new int[lanes.length];
            for (var p : foes(server, w)) {
                int l = laneOf(f, p.method_19538());
                if (l >= 0) crowd[l]++;
            }
            // Only a strictly larger crowd replaces the rotated lane, so ties keep rushes %
            // lanes.length.
            lane = rushes % lanes.length; // rotate on ties
            for (int i = 0; i < lanes.length; i++) if (crowd[i] > crowd[lane]) lane = i;
        }
        // Explicit requests out of range are clamped to the first or last lane.
        lane = Math.max(0, Math.min(lanes.length - 1, lane));
        class_243 u = f[0], v = f[1], land = f[2];
        double R = cfg().rushReach;
        class_243 groundPt = land.method_1019(v.method_1021(lanes[lane]));
        class_243 sd = startLeftNear ? u : u.method_1021(-1);
        // The sweep starts R before the lane's ground point and runs 2R, so it is centred on that
        // point. With R 12 it starts 12 blocks back and runs 24.
        class_243 from = groundPt.method_1020(sd.method_1021(R));
        // Knockback goes PERPENDICULAR to the sweep (outward), never along it
        class_243 out = lanes[lane] >= 0 ? v : v.method_1021(-1);
        // Speed is floored at 0.2 blocks per tick so every sweep ends. A 24-block sweep at 0.5
        // takes 48 ticks.
        rush = new Rush(lane, from, sd, out, R * 2, Math.max(0.2, cfg().rushSpeed), land.field_1351);
        rushes++;
        cine.burst(w, (byte) 15, List.of(from, rush.to()), (float) rush.speed);
        w.method_43128(null, from.field_1352, from.field_1351 + 1, from.field_1350, class_3417.field_14733, class_3419.field_15251, 3f, 0.55f);
        w.method_43128(null, from.field_1352, from.field_1351 + 1, from.field_1350, GetoModule.S_RISE, class_3419.field_15251, 3f, 0.6f);
        return true;
    }

    /** Which lane slab the point sits in (±half-wide), or {@code -1} — only points within the
     *  height band above the frame origin belong to a lane. */
    int laneOf(class_243[] f, class_243 p) {
        float[] lanes = cfg().rushLanes;
        class_243 rel = p.method_1020(f[2]);
        // Only points from 1 block below land up to rushHeight above it belong to a lane.
        if (rel.field_1351 < -1 || rel.field_1351 > cfg().rushHeight) return -1;
        double w = rel.field_1352 * f[1].field_1352 + rel.field_1350 * f[1].field_1350;
        // If lanes overlap, the lowest index within rushHalfWidth wins.
        for (int i = 0; i < lanes.length; i++)
            if (Math.abs(w - lanes[i]) <= cfg().rushHalfWidth) return i;
        return -1;
    }

    /** Move the beam one step and sweep it: effects every few ticks, contact once per player per
     *  sweep. */
    void advance(MinecraftServer server, class_3218 w, GetoBoss b) {
        Rush r = rush;
        // The beam can step past len on the last tick. The end test below uses >=.
        r.s += r.speed;
        class_243 head = r.head();
        if (age % 6 == 0) {
            w.method_43128(null, head.field_1352, head.field_1351 + 1, head.field_1350, class_3417.field_14869,
                    class_3419.field_15251, 2.4f, 0.5f + w.field_9229.method_43057() * 0.2f);
            w.method_43128(null, head.field_1352, head.field_1351 + 1, head.field_1350, GetoModule.S_RISE, class_3419.field_15251,
                    1.6f, 0.8f + w.field_9229.method_43057() * 0.3f);
        }
        // The frame is recomputed each step. If it is gone, the beam still travels and ends but
        // strikes no one.
        class_243[] f = laneFrame();
        if (f != null) {
            float[] lanes = cfg().rushLanes;
            for (var p : foes(server, w)) {
                if (r.hit.contains(p.method_5667())) continue;
                if (p.method_7337()) continue;
                class_243 rel = p.method_19538().method_1020(r.from);
                double pProj = rel.field_1352 * r.dir.field_1352 + rel.field_1350 * r.dir.field_1350;
                // The contact window runs from 4 blocks behind the head to 1.2 ahead of it,
                // measured horizontally along the sweep direction.
                if (pProj > r.s + 1.2 || pProj < r.s - 4) continue; // ahead of / well behind the beam
                class_243 loc = p.method_19538().method_1020(f[2]);
                if (loc.field_1351 < -1 || loc.field_1351 > cfg().rushHeight) continue;
                double w2 = loc.field_1352 * f[1].field_1352 + loc.field_1350 * f[1].field_1350;
                if (Math.abs(w2 - lanes[r.lane]) > cfg().rushHalfWidth) continue;
                // Recording the player before applying damage keeps it to one hit per player per
                // sweep.
                r.hit.add(p.method_5667());
                rushHits++;
                // Damage is credited to the boss while it lives, and comes from a generic source
                // otherwise.
                p.method_5643(b.method_5805() ? w.method_48963().method_48812(b) : w.method_48963().method_48831(), cfg().rushDamage);
                // The push is mostly outward: rushKnock across, plus 0.5 along the sweep and 0.55
                // up.
                p.method_18799(r.out.method_1021(cfg().rushKnock).method_1019(r.dir.method_1021(0.5)).method_1031(0, 0.55, 0));
                p.field_6037 = true;
            }
        }
        if (r.s >= r.len) {
            rush = null;
            rushDone++;
            // Only the first completed sweep plays the radio line. An interrupted sweep does not
            // count.
            if (!rushSaid) {
                rushSaid = true;
                line(server, "cine.quatero.geto.rush", 80);
            }
        }
    }

    @Override
    public void onCineStart(class_3218 w) {
        if (rush == null) return;
        rush = null;
        // A burst with no points and speed 0 tells clients the beam has been removed.
        cine.burst(w, (byte) 15, List.of(), 0f); // the beam is gone with the cutscene
    }

    @Nullable public Rush rush() {
        return rush;
    }

    // --- arena directives --------------------------------------------------------------------

    @Override
    public void set(class_3218 w, JsonObject j) {
        String id = j.has("id") ? j.get("id").getAsString() : "";
        JsonObject set = j.has("set") ? j.getAsJsonObject("set") : new JsonObject();
        MinecraftServer server = w.method_8503();
        switch (id) {
            case "gates" -> {
                // A false or absent value never clears wide. Only recover can clear it.
                if (set.has("wide") && set.get("wide").getAsBoolean()) wide = true; // latch-only
                if (set.has("surge") && set.get("surge").getAsBoolean())
                    for (var g : cine.arena.gates)
                        cine.burst(w, (byte) 11, g.path(), 1.6f); // all gates erupt
                sendState(server, null);
            }
            case "swarm" -> {
                class_243 land = cine.arena.point("land");
                if (land == null) land = cine.arena.center;
                cine.burst(w, (byte) 14, List.of(land),
                        set.has("descend") ? set.get("descend").getAsFloat() : 60f);
            }
            case "dust" -> {
                for (var c : gateCurses(w, -1)) { c.method_5768(); dusted++; }
                if (cine.boss(server) instanceof GetoBoss g) {
                    SpiritTechnique.State s = SpiritTechnique.peek(g);
                    // The dusted count includes whatever the boss's own dustOut reports.
                    if (s != null) dusted += g.dustOut(s);
                }
            }
            case "stop" -> {
                ended = true;
                if (rush != null) {
                    rush = null;
                    cine.burst(w, (byte) 15, List.of(), 0f);
                }
                sendState(server, null);
            }
            default -> { /* unknown ids no-op */ }
        }
    }

    @Override
    public void onBossDeath(class_3218 w, class_1309 boss) {
        ended = true;
        if (rush != null) {
            rush = null;
            cine.burst(w, (byte) 15, List.of(), 0f);
        }
        for (var c : gateCurses(w, -1)) {
            c.method_5768();
            dusted++;
        }
        for (var g : cine.arena.gates)
            cine.burst(w, (byte) 12, g.path(), 0.7f);
        sendState(w.method_8503(), null);
    }

    // --- net ---------------------------------------------------------------------------------

    @Override
    public void sendState(MinecraftServer server, @Nullable class_3222 only) {
        class_1309 b = cine.boss(server);
        // Stage byte: -2 after the end, the boss stage while it lives, otherwise 0 once the
        // entrance is done and -1 before.
        byte stage = ended ? (byte) -2 : b instanceof GetoBoss g && g.method_5805() ? g.stage()
                : (byte) (cine.entranceDone ? 0 : -1);
        // Negative stages clamp to 0 here, matching the Math.min(2, ...) stage used in tick.
        sentSig = (wide ? 7 : 0) + Math.min(2, Math.max(0, stage)) * 1009;
        class_243 vortex = cine.arena.point("vortex");
        class_243 cloud = vortex == null ? cine.arena.center.method_1031(0, 8, 0) : vortex;
        boolean w = wide, ex = !ended;
        byte st = stage;
        for (var p : (only != null ? List.of(only) : Missions.online(server, cine.m)))
            CineNet.send(p, CineNet.ARENA, buf -> {
                buf.writeByte(10);
                buf.method_10804(st);
                buf.writeBoolean(w);
                CineNet.points(buf, List.of(cloud, cine.arena.center)); // vortex + arena centre
                buf.method_10804(cine.arena.gates.size());
                for (int g = 0; g < cine.arena.gates.size(); g++) {
                    var gd = cine.arena.gates.get(g);
                    CineNet.points(buf, List.of(gd.mouth()));
                    CineNet.points(buf, gd.path());
                    buf.writeBoolean(ex); // gates stay active until the fight ends
                }
            });
    }

    @Override
    public void recover(MinecraftServer server, class_3218 w, int done) {
        // This overwrites the latch in both directions. With done 0, wide is cleared.
        wide = done >= 1; // wide once a phase is done
    }

    // --- test / director hooks ---------------------------------------------------------------

    /** Fire one wave at a gate on demand (the test hook) — at the boss's CURRENT stage. */
    public void forceWave(MinecraftServer server, class_3218 w, int gate) {
        if (ended) return;
        spawnWave(server, w, gate, cine.boss(server) instanceof GetoBoss g ? Math.min(2, g.stage()) : 0);
    }

    /** At an explicit stage — lets the tests use the late-fight roster without raising the
     *  boss's stage. */
    public void forceWave(MinecraftServer server, class_3218 w, int gate, int stage) {
        if (ended) return;
        // The stage is clamped to 0..2 so it always indexes POOL and the config arrays.
        spawnWave(server, w, gate, Math.max(0, Math.min(2, stage)));
    }

    /** The world spot at a lane's offset, {@code depth} blocks along the gate line (test hook). */
    @Nullable public class_243 laneSpot(int lane, double depth) {
        class_243[] f = laneFrame();
        float[] lanes = cfg().rushLanes;
        if (f == null || lane < 0 || lane >= lanes.length) return null;
        return f[2].method_1019(f[1].method_1021(lanes[lane])).method_1019(f[0].method_1021(depth));
    }

    /** A point at an arbitrary ACROSS offset and depth (test hook — e.g. "standing in no lane"
     *  spots, distinct from {@link #laneSpot}'s lane centres). */
    @Nullable public class_243 acrossSpot(double across, double depth) {
        class_243[] f = laneFrame();
        if (f == null) return null;
        return f[2].method_1019(f[1].method_1021(across)).method_1019(f[0].method_1021(depth));
    }

    /** A gate's wave timer (test hook), or {@code -1} for an unknown gate. */
    public int waveTimer(int gate) {
        // This reports the remaining ticks, counting the current one, before the gate's next wave
        // attempt.
        return gate >= 0 && gate < waveT.length ? waveT[gate] : -1;
    }

    public boolean ended() {
        return ended;
    }

    void line(MinecraftServer server, String key, int linger) {
        lines++;
        cine.line(server, key, linger, "radio");
    }
}
