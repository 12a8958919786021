/*
 * Keeps the client-side Rika state and draws it every frame. The event handlers armEvent,
 * rikaEvent and biteEvent turn incoming events into entries in ARMS and LIVE. Once per client
 * tick, tick advances the arm duplicates and prunes the point cache. render then draws the mass of
 * each Rika, then the arm rigs, then every live effect, keeping only those whose render returns
 * true. POINTS and DUMMY_POINTS are filled through capture and captureDummy, and readers accept an
 * entry only when fresh finds it at most two frames old.
 */
package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.technique.okkotsu.CopyNet;
import net.quatero.technique.okkotsu.OkkotsuModule;
import net.quatero.technique.okkotsu.RikaEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_765;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client side of Rika: the captured bone-point cache, the arm rig rendered through a
 * local duplicate entity, the mass, and every Rika-owned effect (emergence column and
 * eruption, burst, blast, flare, absorb strand).
 */
@Environment(EnvType.CLIENT)
public final class RikaView {
    private RikaView() {
    }

    // ===== point cache: live bone world-points per captured Rika =====

    @Environment(EnvType.CLIENT)
    public static final class Points {

        /**
         * Every captured bone by name. The named fields below hold the same point objects, filled
         * in by put for six specific names.
         */
        public final Map<String, class_243> bones = new HashMap<>();
        @Nullable
        public class_243 chest;
        @Nullable
        public class_243 mouth;
        @Nullable
        public class_243 palmR;
        @Nullable
        public class_243 palmL;
        @Nullable
        public class_243 rootR;
        @Nullable
        public class_243 rootL;
        class_243 origin = class_243.field_1353; // model origin, subtracted from the dummy's bone points
        /**
         * fresh compares this with CopyAnchors.frameNo(); a gap above 2 makes the whole Points
         * unusable to readers.
         */
        long frame;

        /**
         * Stores the point under its name and mirrors it into the matching field for the six names
         * the rigs read directly. Other names, such as the tail_0 to tail_5 bones read by mass,
         * live only in bones.
         */
        void put(String name, class_243 p) {
            bones.put(name, p);
            switch (name) {
                case "chest" -> chest = p;
                case "mouth" -> mouth = p;
                case "palm_r" -> palmR = p;
                case "palm_l" -> palmL = p;
                case "root_r" -> rootR = p;
                case "root_l" -> rootL = p;
            }
        }
    }

    /**
     * Bone points of real Rika entities keyed by method_5628(). Entries are reused across frames
     * and removed by tick once that id no longer resolves in the level.
     */
    static final Map<Integer, Points> POINTS = new HashMap<>();
    static int pointFrames;

    // ===== measurement probes (diagnostics; never render paths) =====

    /** Counters: mass draws, arm shows, emergences, bursts, absorbs, blasts. */
    public static int massDraws, armShows, emerges, bursts, absorbs, blasts;
    /** Client-observed facts about the emerge/recede lifecycle (measured at the renderer). */
    public static int emergeFrames, popFrames, recedeFrames;
    /** Last recede frame's rendered scale and vertical offset. */
    public static double recedeLastScale = -1, recedeLastPosY;
    /** Per-Rika-entity last-seen recede scale, keyed by entity id. */
    public static final Map<Integer, Double> recedeLast = new ConcurrentHashMap<>();
    /** Probe log budget — one line per interesting lifecycle frame. */
    public static int probeLog;

    /** Per-frame hook from the renderer: posY/scale/td of a Rika. */
    static void probe(RikaEntity e, float posY, float scale, float td) {
        // the local arms duplicate is a display copy and is not counted
        if (e.armsDummy) {
            return;
        }
        // Age including the partial tick: field_6012 of 2 with td 0.5 gives 2.5, still inside the
        // 3.0 emergence window below.
        double age = e.field_6012 + td;
        if (e.mode() == 0 && age < 3.0) { // first frames of the emergence
            emergeFrames++;
            // popFrames counts the early emergence frames whose rendered posY is already above
            // -30.
            if (posY > -30.0f) {
                popFrames++;
            }
        } else if (e.mode() == 2) { // receding
            recedeFrames++;
            recedeLastScale = scale;
            recedeLastPosY = posY;
            recedeLast.put(e.method_5628(), (double) scale);
        }
        // Frame capture: while armed, name a shot for frames around the emergence/recede boundary.
        if (frameShots && shotName == null) {
            // Emergence window is field_6012 under 12 in mode 0; recede window is the last 8
            // modeTicks before RECEDE_TICKS in mode 2.
            boolean inEmerge = e.mode() == 0 && e.field_6012 < 12;
            boolean inRecede = e.mode() == 2 && e.modeTicks() >= RikaEntity.RECEDE_TICKS - 8;
            // shotSeq is shared and only grows, so at most 90 emergence shots are named, and
            // recede shots continue up to sequence 160; once shotSeq reaches 90 only recede frames
            // qualify.
            if (inEmerge && shotSeq < 90 || inRecede && shotSeq < 160) {
                // E.g. a recede frame with sequence 95, age 40, td 0.5, posY -12.3 and scale 0.45
                // yields rkf_out_095_a40_td50_y-12_s0.45.
                shotName = String.format(Locale.ROOT, "rkf_%s_%03d_a%02d_td%02d_y%s_s%s",
                        inEmerge ? "in" : "out", shotSeq++, e.field_6012, (int) (td * 100),
                        String.format(Locale.ROOT, "%.0f", posY),
                        String.format(Locale.ROOT, "%.2f", scale));
            }
        }
        // Logs only while probeLog is positive, each logged frame spending one unit. These windows
        // (age under 24, or modeTicks over 16 while receding) are wider than the shot windows.
        if (probeLog > 0 && (e.mode() == 0 && e.field_6012 < 24 || e.mode() == 2 && e.modeTicks() > 16)) {
            probeLog--;
            Quatero.LOG.info("RIKAPROBE tick={} mode={} age={} td={} modeT={} rootY={} scale={}",
                    ClientState.ticks, e.mode(), e.field_6012,
                    String.format(Locale.ROOT, "%.2f", td), e.modeTicks(),
                    String.format(Locale.ROOT, "%.2f", posY),
                    String.format(Locale.ROOT, "%.2f", scale));
        }
    }
    /** Frame-capture harness: armed externally, one shot name at a time. */
    public static volatile boolean frameShots;
    /**
     * probe names a new shot only while this is null, so each shot waits until something else
     * clears it.
     */
    public static volatile String shotName;
    public static int shotSeq;

    /** The per-entity point buffer, allocated once per Rika and refilled in place. */
    static Points capture(RikaEntity e) {
        // computeIfAbsent keeps one Points per id, so the same instance is refilled in place and
        // anyone holding it sees the update.
        return POINTS.computeIfAbsent(e.method_5628(), k -> new Points());
    }

    /** The arm duplicate's own bone set, kept apart from {@link #POINTS}. */
    static final Map<Integer, Points> DUMMY_POINTS = new HashMap<>();

    static Points captureDummy(RikaEntity e) {
        // Same per-id reuse as capture, but in DUMMY_POINTS; tick removes the entry when its arm
        // ends or its caster leaves the level.
        return DUMMY_POINTS.computeIfAbsent(e.method_5628(), k -> new Points());
    }

    /**
     * Live points for a Rika, or for the Rika owned by the given entity. Null when the
     * points are more than two frames old.
     */
    @Nullable
    static Points points(class_1297 e) {
        // A Rika reads its own points directly; any other entity is mapped to its Rika through
        // rikaOf, which scans the level.
        if (e instanceof RikaEntity rika) {
            return fresh(POINTS.get(rika.method_5628()));
        }
        RikaEntity incarnation = rikaOf(e);
        return incarnation == null ? null : fresh(POINTS.get(incarnation.method_5628()));
    }

    @Nullable
    private static Points fresh(@Nullable Points p) {
        // Accepts frame gaps of 0, 1 and 2: points stamped at frame 100 are served through frame
        // 102 and rejected at 103.
        return p != null && CopyAnchors.frameNo() - p.frame <= 2 ? p : null;
    }

    /** The Rika whose tracked owner is this entity, if any. */
    @Nullable
    static RikaEntity rikaOf(class_1297 owner) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return null;
        }
        UUID uuid = owner.method_5667();
        // Returns the first Rika in iteration order whose trackedOwner equals the owner's UUID;
        // other matches are never seen.
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof RikaEntity rika && uuid.equals(rika.trackedOwner())) {
                return rika;
            }
        }
        return null;
    }

    /** A running arm animation for one caster, drawn through a local RikaEntity duplicate. */
    @Environment(EnvType.CLIENT)
    static final class Arm {

        /**
         * Caster id; tick drops the arm once this id no longer resolves in the level.
         */
        final int owner;
        /**
         * Start time on the ClientState clock; now - t0 is the arm's age, compared against len.
         */
        double t0;
        /**
         * Act code handed to the duplicate through clientAct; armEvent uses 19, 20, 21 and 22.
         */
        int act;
        /**
         * Grab target id, or -1 for none; renderArms reaches toward it only when it resolves to a
         * class_1309.
         */
        int target = -1;
        /**
         * Lifetime on the same clock as t0: tick removes the arm once age exceeds it, and
         * renderArms fades it out over the last 4 units.
         */
        int len;
        /**
         * Created by tick on the first tick after the arm starts; until then renderArms skips this
         * arm.
         */
        @Nullable
        RikaEntity dummy;
        /**
         * Two-handed pose from stage 6: the hands meet in front, both wrist roots are used, and
         * ground pools replace the shoulder orbs.
         */
        boolean both;

        Arm(int owner) {
            this.owner = owner;
        }
    }

    @Environment(EnvType.CLIENT)
    interface Effect {
        /**
         * Draws one frame at time now with partial tick td; returning false removes the effect
         * from LIVE and OWNER.
         */
        boolean render(double now, float td);
    }

    /** Running arm animations by caster entity id. */
    static final Map<Integer, Arm> ARMS = new HashMap<>();

    /** Arm events by stage; stages 9 and 11 cut a running animation short. */
    static void armEvent(int owner, int stage, int target, class_243 at, double t) {
        // Read before the switch, so stages 3, 9 and 11 affect only an arm that is already
        // running, while start creates one when needed.
        Arm arm = ARMS.get(owner);
        switch (stage) {
            case 0 -> start(owner, 19, target, 16, false, t);
            case 3 -> {
                if (arm != null) {
                    arm.act = 20;
                    arm.len = 32;
                    // Backdating t0 by 6 makes the arm already 6 units old. It therefore skips its
                    // 3-unit fade-in and has 26 units left of the new 32.
                    arm.t0 = t - 6.0;
                    if (arm.dummy != null) {
                        arm.dummy.clientAct(20);
                    }
                }
            }
            // Stage 6 plays a two-handed act 21 with no target, lasting 22 units.
            case 6 -> start(owner, 21, -1, 22, true, t);
            case 8, 10 -> start(owner, 22, target, 14, false, t);
            case 9, 11 -> {
                // Cuts only arms older than 4 units, setting len to age plus 4 but never longer
                // than before. E.g. age 7 with len 16 becomes 11, leaving exactly the 4-unit
                // fade-out.
                if (arm != null && t - arm.t0 > 4.0) {
                    arm.len = (int) Math.min(arm.len, t - arm.t0 + 4);
                }
            }
            default -> {
            }
        }
    }

    private static void start(int owner, int act, int target, int len, boolean both, double t) {
        // Reuses the caster's running arm, so a new stage restarts timing and act but keeps the
        // same duplicate.
        Arm arm = ARMS.computeIfAbsent(owner, Arm::new);
        arm.t0 = t;
        arm.act = act;
        arm.target = target;
        arm.len = len;
        arm.both = both;
        armShows++;
        if (arm.dummy != null) {
            arm.dummy.clientAct(act); // re-apply on a live dummy
        }
    }

    // ===== receive + render: our own effect storage =====
    static final List<Effect> LIVE = new ArrayList<>();
    /** Each effect's owning entity id, for the per-frame fingerprint (CopyFp). */
    static final Map<Effect, Integer> OWNER = new IdentityHashMap<>();

    /** Tags every effect added by this event with the caster id. */
    static void rikaEvent(int id, class_2540 b, double t) {
        // Index where this event's effects will begin; everything rikaEvent0 appends from here
        // gets the caster id.
        int from = LIVE.size();
        rikaEvent0(id, b, t);
        // Math.min keeps the start index in range; putIfAbsent leaves any tag already set
        // untouched.
        for (int i = Math.min(from, LIVE.size()); i < LIVE.size(); i++) {
            OWNER.putIfAbsent(LIVE.get(i), id);
        }
    }

    private static void rikaEvent0(int id, class_2540 b, double t) {
        // The type byte comes first and each case reads its own payload after it, so the read
        // order must match the writer's.
        byte type = b.readByte();
        // When the caster is unknown, types 1, 2, 3 and 5 add nothing. Type 0 still consumes its
        // position, and type 7 does not use the caster at all.
        class_1297 caster = CopyFx.ent(id);
        switch (type) {
            case 0 -> { // emergence at the sent position
                class_243 at = CopyNet.readPos(b);
                if (caster != null) {
                    // Size factor comes from the Rika itself; any other caster uses 1.8.
                    float k = caster instanceof RikaEntity r ? r.sizeScale() : 1.8f;
                    LIVE.add(new Column(at, t, false, k));
                    // Column and Eruption share position, time and size so the trunk and the
                    // flames line up.
                    LIVE.add(new Eruption(caster.method_5628(), at, t, false, k));
                    CopyImpact.kick(at, 3.2f);
                    emerges++;
                }
            }
            case 1 -> { // contraction at the caster
                if (caster != null) {
                    float k = caster instanceof RikaEntity r ? r.sizeScale() : 1.8f;
                    // With down set to true, both effects play their contraction at the caster's
                    // current position.
                    LIVE.add(new Column(caster.method_19538(), t, true, k));
                    LIVE.add(new Eruption(caster.method_5628(), caster.method_19538(), t, true, k));
                }
            }
            case 2, 3 -> { // flare; 3 is the angry one
                if (caster != null) {
                    LIVE.add(new Flare(id, t, type == 3));
                }
            }
            case 5 -> {
                if (caster != null) {
                    // Spawned 1.8 above the caster's position.
                    LIVE.add(new Burst(caster.method_19538().method_1031(0, 1.8, 0), t));
                    bursts++;
                }
            }
            case 7 -> {
                // Position, then direction, then length, in this read order.
                class_243 from = CopyNet.readPos(b);
                class_243 dir = CopyNet.readDir(b);
                float len = b.readFloat();
                // Not tied to the caster, so a blast plays even when the caster is unknown;
                // rikaEvent still tags it with the id.
                LIVE.add(new Blast(from, dir, len, t));
                blasts++;
            }
            case 8 -> b.method_10816(); // payload read and ignored
            default -> {
            }
        }
    }

    /** Bite events: blood on hit entities and the theme-colored absorb strand. */
    static void biteEvent(int id, class_2540 b, double t) {
        // Blood goes into CopyFx.LIVE rather than this view's LIVE; only the absorb strand is kept
        // here.
        byte type = b.readByte();
        class_1297 target = CopyFx.ent(id);
        switch (type) {
            // Type 1 carries one value read by method_10816 and dropped, so the buffer is still
            // consumed.
            case 1 -> b.method_10816();
            case 2 -> {
                class_1297 hit = CopyFx.ent(b.method_10816());
                if (hit != null) {
                    // Blood at the hit entity's position, raised by half of method_17682(),
                    // lasting 14.
                    CopyFx.LIVE.add(new CopyFx.Blood(hit.method_19538().method_1031(0, hit.method_17682() * 0.5, 0), t, 14));
                }
            }
            case 3 -> {
                if (target != null) {
                    // Blood 1.4 ahead of the target along the direction built from its
                    // method_36454() angle.
                    CopyFx.LIVE.add(new CopyFx.Blood(
                            target.method_19538().method_1019(class_243.method_1030(0, target.method_36454()).method_1021(1.4)),
                            t, 22));
                }
            }
            case 4 -> {
                // Read before the null check, so the payload is consumed either way.
                String themeName = b.method_19772();
                if (target != null) {
                    Absorb absorb = new Absorb(id, CopyFx.theme(themeName), t);
                    LIVE.add(absorb);
                    // Tagged here directly because biteEvent has no wrapper like rikaEvent.
                    OWNER.put(absorb, id);
                    absorbs++;
                }
            }
            default -> {
            }
        }
    }

    // ===== ticking =====

    /**
     * Arm duplicate lifecycle and point-cache retention: points are dropped once their
     * entity is gone from the level.
     */
    static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        double now = ClientState.now();
        // Arm duplicates: created on first tick, removed when the window ends or the caster is gone.
        for (Iterator<Map.Entry<Integer, Arm>> it = ARMS.entrySet().iterator(); it.hasNext(); ) {
            Arm a = it.next().getValue();
            // An arm that is expired (age past len) or has lost its caster takes its duplicate's
            // points with it.
            if (now - a.t0 > a.len || mc.field_1687.method_8469(a.owner) == null) {
                if (a.dummy != null) {
                    DUMMY_POINTS.remove(a.dummy.method_5628());
                }
                it.remove();
                continue;
            }
            if (a.dummy == null) {
                // If the entity type's factory returns null, the arm is dropped at once and never
                // rendered.
                RikaEntity d = OkkotsuModule.RIKA.method_5883(mc.field_1687);
                if (d == null) {
                    it.remove();
                    continue;
                }
                // Mode, armsDummy and act are set before the duplicate is first drawn; armsDummy
                // keeps probe from counting it.
                d.clientMode(1);
                d.armsDummy = true;
                d.clientAct(a.act);
                a.dummy = d;
            }
            // The duplicate's field_6012 is advanced here once per tick.
            a.dummy.field_6012++;
        }
        // Prunes real-Rika points whose id no longer resolves; duplicate points were pruned with
        // their arms above.
        POINTS.keySet().removeIf(k -> mc.field_1687.method_8469(k) == null);
    }

    // ===== render =====

    static void render(class_4587 ms, class_4184 cam, float td) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        double time = ClientState.time(td);
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof RikaEntity rika) {
                // Sets the fingerprint owner and kind before the mass draw so the draw is
                // attributed to this Rika.
                CopyFp.set(rika.method_5628(), fpKind(rika));
                mass(rika, td, time);
            }
        }
        renderArms(ms, cam, td, time);
        // Works on a snapshot and clears LIVE; survivors are appended back one by one, so anything
        // added to LIVE during these renders is kept as well.
        List<Effect> frame = new ArrayList<>(LIVE);
        LIVE.clear();
        for (Effect fx : frame) {
            Integer owner = OWNER.get(fx);
            // effects without an owner use id -1 and kind 0
            CopyFp.set(owner == null ? -1 : owner, owner == null ? 0 : 3);
            if (fx.render(time, td)) {
                LIVE.add(fx);
            } else {
                OWNER.remove(fx);
            }
        }
        CopyFp.clear();
    }

    /** Fingerprint kind: 4 while the renderer's aim window is open, else 3. */
    static int fpKind(RikaEntity r) {
        return RikaRenderer.aimWindow(r) ? 4 : 3;
    }

    // ===== effects =====

    /** The mass over the tail bones, scaled in during emergence and out during recede. */
    static void mass(RikaEntity r, float td, double now) {
        // Skips Rikas whose points are more than two frames old, and Rikas in mode 3.
        Points pts = fresh(POINTS.get(r.method_5628()));
        if (pts == null || r.mode() == 3) {
            return;
        }
        // reveal rises from 0 to 1 over 20 modeTicks in mode 0 and falls from 1 to 0 over
        // RECEDE_TICKS in mode 2; other modes use 1. E.g. modeTicks 5 with td 0 in mode 0 gives
        // 0.25.
        float reveal = r.mode() == 0
                ? class_3532.method_15363((r.modeTicks() + td) / 20f, 0, 1)
                : r.mode() == 2
                ? 1 - class_3532.method_15363((r.modeTicks() + td) / (float) RikaEntity.RECEDE_TICKS, 0, 1) : 1f;
        // nearly invisible: skip the draw
        if (reveal <= 0.02f) {
            return;
        }
        CopyMesh m = CopyGl.begin(3, false, CopyGl.BLACK, CopyGl.PURPLE, r.method_19538());
        m.param(1, 1, 1, 0.97f);
        // 7 sides and 11 rings when CopyGl.q() is 2, otherwise 5 and 8.
        int sides = CopyGl.q() == 2 ? 7 : 5;
        int rings = CopyGl.q() == 2 ? 11 : 8;
        class_243 prev = null;
        // Walks tail_0 to tail_5. A missing bone is skipped, and the next bone found links back to
        // the last one present.
        for (int i = 0; i <= 5; i++) {
            class_243 seg = pts.bones.get("tail_" + i);
            if (seg == null) {
                continue;
            }
            // Radius shrinks by 0.085 per bone from 0.62, is scaled by reveal, and follows 45% of
            // renderScale's change. E.g. bone 2 at full reveal with renderScale 2 gives 0.45 ×
            // 1.45 = 0.6525.
            float rad = (0.62f - i * 0.085f) * reveal * (1f + (r.renderScale(td) - 1f) * 0.45f);
            m.sphere(seg, rad, sides, rings, 0.32f, (float) (now * 0.05 + i * 1.3 + r.method_5628()));
            if (prev != null) { // thin links so it reads as a chain, not beads
                m.sphere(prev.method_35590(seg, 0.5).method_1031(Math.sin(now * 0.1 + i) * 0.05, 0,
                        Math.cos(now * 0.12 + i) * 0.05), rad * 0.9f, sides - 1, rings - 2, 0.28f,
                        (float) (now * 0.06 + i * 2.1));
            }
            prev = seg;
        }
        CopyGl.end(m);
        massDraws++;
    }

    // ===== arm rig =====

    /**
     * Per running arm: a mesh shoulder and tube chain from the shoulder to the duplicate's
     * wrist roots, then the duplicate itself rendered arms-only at the hand position.
     */
    static void renderArms(class_4587 ms, class_4184 cam, float td, double now) {
        if (ARMS.isEmpty()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_4597.class_4598 buffers = mc.method_22940().method_23000();
        for (Arm arm : ARMS.values()) {
            // Skips arms whose caster is not a class_1309 in the level, or whose duplicate tick
            // has not yet created.
            if (!(mc.field_1687.method_8469(arm.owner) instanceof class_1309 caster) || arm.dummy == null) {
                continue;
            }
            float age = (float) (now - arm.t0);
            // The own first-person view uses the camera anchor and other views use the caster's
            // anchor; a null anchor falls back to the body estimate below.
            CopyAnchors.A af = CopyAnchors.firstPersonSelf(caster) ? CopyAnchors.firstPerson(cam) : CopyAnchors.get(caster);
            class_243 fwd = class_243.method_1030(0, caster.method_43078());
            // Horizontal perpendicular of fwd: (x, z) becomes (-z, x).
            class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
            class_243 feet = caster.method_30950(td);
            // shoulder: the anchor when available, else estimated from the body
            class_243 base = (af != null ? af.rShoulderBack
                    : feet.method_1031(0, 1.4, 0).method_1020(fwd.method_1021(0.45)).method_1019(side.method_1021(0.5)))
                    .method_1031(0, 0.45, 0);
            // k fades in over the first 3 units and out over the last 4. E.g. len 16 at age 14
            // gives 1 × 0.5 = 0.5.
            float k = class_3532.method_15363(age / 3f, 0, 1) * class_3532.method_15363((arm.len - age) / 4f, 0, 1);
            RikaEntity dm = arm.dummy;
            // Null until the duplicate's bones have been captured; each use below checks for that.
            Points dpts = DUMMY_POINTS.get(dm.method_5628());
            class_1309 grabTarget = arm.target >= 0 && mc.field_1687.method_8469(arm.target) instanceof class_1309 le ? le : null;
            float yaw = caster.method_43078();
            double pitch = 0; // tilt of the duplicate toward the grab target
            List<class_243> roots = new ArrayList<>();
            class_243 hand;
            // The hand is the spot 1.4 ahead of and 1.3 above the feet, minus the palm midpoint
            // taken relative to the model origin, so the duplicate's palms land on that spot.
            // Without palm points, a fixed offset of 3.7 up and 0.3 forward is used instead.
            if (arm.both) {
                // both hands meet in front of the caster
                hand = feet.method_1019(fwd.method_1021(1.4)).method_1031(0, 1.3, 0)
                        .method_1020(dpts != null && dpts.palmR != null && dpts.palmL != null
                                ? dpts.palmR.method_35590(dpts.palmL, 0.5).method_1020(dpts.origin)
                                : new class_243(0, 3.7, 0).method_1019(fwd.method_1021(0.3)));
                if (dpts == null || dpts.palmR == null) {
                    // no palm points yet: move the duplicate out of sight
                    hand = hand.method_1031(0, -64, 0);
                }
            } else {
                class_243 base2 = base;
                if (grabTarget != null) {
                    // reach toward the target and face it
                    class_243 tgt = grabTarget.method_30950(td)
                            .method_1031(0, grabTarget.method_17682() * 0.55, 0).method_1020(base);
                    // Reaches only for the part of method_37267() beyond 3.6; a value of 5 gives a
                    // reach of 1.4.
                    double reach = Math.max(0, tgt.method_37267() - 3.6);
                    // grip ramps up over 1.5 units from age 3 for act 22 (age 5 otherwise), and
                    // down over the 3 units ending at len - 3. E.g. act 22 at age 3.75 gives 0.5
                    // while far from the end.
                    float grip = class_3532.method_15363((age - ((arm.act == 22 ? 4f : 6f) - 1f)) / 1.5f, 0, 1)
                            * class_3532.method_15363((arm.len - 3 - age) / 3f, 0, 1);
                    if (reach > 0.05 && grip > 0) {
                        // Moves the shoulder along the target's horizontal direction by reach
                        // times grip.
                        base2 = base.method_1019(new class_243(tgt.field_1352, 0, tgt.field_1350).method_1029()
                                .method_1021(reach * grip));
                    }
                    // Yaw turns to face the target. Pitch is atan2 in radians, clamped to -0.6 to
                    // 0.4 and faded in over the first 3 units.
                    yaw = (float) (class_3532.method_15349(tgt.field_1350, tgt.field_1352) * 180.0 / Math.PI) - 90;
                    pitch = class_3532.method_15350(Math.atan2(tgt.field_1351, Math.max(0.5, tgt.method_37267())), -0.6, 0.4)
                            * class_3532.method_15363(age / 3f, 0, 1);
                }
                class_243 rf = class_243.method_1030(0, yaw);
                class_243 rs = new class_243(-rf.field_1350, 0, rf.field_1352);
                // The single hand sits at a fixed offset below base2 and to the side along -rs.
                hand = base2.method_1031(0, -2.7170000588893894, 0)
                        .method_1019(rs.method_1021(-0.6160000133514405));
            }
            // wrist roots of the duplicate, moved to the hand position
            if (dpts != null && dpts.rootR != null) {
                // Wrist roots are moved from the duplicate's model space into the world by
                // subtracting origin and adding hand.
                roots.add(dpts.rootR.method_1020(dpts.origin).method_1019(hand));
            }
            if (arm.both && dpts != null && dpts.rootL != null) {
                roots.add(dpts.rootL.method_1020(dpts.origin).method_1019(hand));
            }
            // With no root points, the arm falls back to base, where the length check below skips
            // the tube.
            if (roots.isEmpty()) {
                roots.add(base);
            }
            // The rig meshes are fingerprinted under the caster with kind 4.
            CopyFp.set(arm.owner, 4);
            CopyMesh m = CopyGl.begin(3, false, CopyGl.BLACK, CopyGl.PURPLE, base);
            m.param(1, 1, 1, 0.96f);
            if (arm.both) { // ground pools under the caster and the hands, joined by a low tube
                class_243 pivot = roots.size() >= 2 ? roots.get(0).method_35590(roots.get(1), 0.5)
                        : feet.method_1019(fwd.method_1021(1.4));
                // A NaN ground height means nothing was found there, which zeroes the matching
                // fade.
                double floor = CopyGround.y(CopyGround.NEAR, feet.field_1352, feet.field_1351, feet.field_1350);
                // The hand-side ground is probed at the pivot's x and z, starting 0.4 above the
                // feet.
                double floorArm = CopyGround.y(CopyGround.NEAR, pivot.field_1352, feet.field_1351 + 0.4, pivot.field_1350);
                float footA = Double.isNaN(floor) ? 0 : CopyGround.heightFade(feet.field_1351 - floor);
                float footArm = Double.isNaN(floorArm) ? 0 : CopyGround.heightFade(feet.field_1351 - floorArm);
                class_243 w = new class_243(pivot.field_1352, Double.isNaN(floorArm) ? feet.field_1351 : floorArm, pivot.field_1350);
                float armR = 1.25f * k * footArm;
                // snap with CopyGround.NEAR before the discs and snap with null after them bracket
                // the ground-hugging part under one key.
                m.snap(CopyGround.NEAR, "okkotsu.armpool");
                if (armR > 0.05f) {
                    m.groundDisc(w, armR, armR * 0.8f, 3, 16,
                            uu -> 0.015 + 0.1 * (1 - uu * uu), w.field_1351, 0.18f, (long) (arm.t0 * 31));
                }
                if (footA * k > 0.05f) {
                    m.groundDisc(new class_243(feet.field_1352, floor, feet.field_1350), 0.55f * k * footA, 0.55f * k * footA, 2, 12,
                            uu -> 0.012 + 0.05 * (1 - uu * uu), floor, 0.15f, (long) (arm.t0 * 37));
                }
                m.snap(null, "okkotsu.armpool");
                // The connecting tube appears only when both pools are visible and their floors
                // differ by less than 1.5.
                if (footA > 0.05f && footArm > 0.05f && Math.abs(floor - floorArm) < 1.5) {
                    int n = 6;
                    class_243[] p = new class_243[n];
                    float[] rr = new float[n];
                    class_243 left = new class_243(feet.field_1352, floor - 0.05, feet.field_1350);
                    for (int i = 0; i < n; i++) {
                        // The tube grows out from the feet with k: at k 0.5 it reaches 70% of the
                        // way to w.
                        p[i] = left.method_35590(w.method_1031(0, -0.05, 0), i / (float) (n - 1) * Math.min(1.0, k * 1.4));
                        rr[i] = 0.2f * k * Math.min(footA, footArm);
                    }
                    m.tube(p, rr, 6, true);
                }
                for (class_243 rootPos : roots) {
                    m.sphere(rootPos, 0.3f * k, 5, 8, 0.45f, (float) (now * 0.1 + rootPos.field_1352));
                }
                // The pool mesh ends here and roots is cleared, so the two-handed pose draws no
                // arm tubes; a fresh mesh is begun for the shared code below.
                CopyGl.end(m);
                roots.clear();
                m = CopyGl.begin(3, false, CopyGl.BLACK, CopyGl.PURPLE, base);
                m.param(1, 1, 1, 0.96f);
            } else { // shoulder orbs
                m.sphere(base, 0.42f * k, 6, 10, 0.4f, (float) (now * 0.08));
                m.sphere(base.method_1019(fwd.method_1021(-0.2)).method_1031(0, -0.2, 0), 0.3f * k, 5, 8, 0.45f, (float) (now * 0.07 + 3));
            }
            for (class_243 hp : roots) {
                double len = hp.method_1022(base);
                // Skips arm tubes shorter than 0.25, and any arm that has nearly faded out.
                if (len < 0.25 || k <= 0.05f) {
                    continue;
                }
                int arc = 8;
                class_243[] p = new class_243[arc];
                float[] rr = new float[arc];
                for (int i = 0; i < arc; i++) {
                    float t = i / (float) (arc - 1);
                    // The arc bows upward by up to 0.3 (8% of its length) near the middle and
                    // sways sideways; sin(t·π) pins both ends in place.
                    p[i] = base.method_35590(hp, t).method_1031(0, Math.sin(t * Math.PI) * Math.min(0.3, len * 0.08), 0)
                            .method_1019(side.method_1021(Math.sin(now * 0.3 + t * 4) * 0.05 * Math.sin(t * Math.PI)));
                    // Radius tapers from 0.36k at the shoulder to 0.24k at the wrist.
                    rr[i] = (0.36f - 0.12f * t) * k;
                }
                m.tube(p, rr, 8, true);
                m.sphere(hp, 0.27f * k, 5, 8, 0.4f, (float) (now * 0.1 + hp.field_1352));
            }
            CopyGl.end(m);

            // the duplicate, rendered arms-only at the hand position
            if (k <= 0.05f) {
                continue;
            }
            // All three coordinate triples get the hand values and every yaw field gets yaw, so
            // the duplicate holds one pose whichever set the renderer reads.
            dm.method_23327(hand.field_1352, hand.field_1351, hand.field_1350);
            dm.field_6014 = hand.field_1352;
            dm.field_6036 = hand.field_1351;
            dm.field_5969 = hand.field_1350;
            dm.field_6038 = hand.field_1352;
            dm.field_5971 = hand.field_1351;
            dm.field_5989 = hand.field_1350;
            dm.method_36456(yaw);
            dm.field_5982 = yaw;
            dm.method_5636(yaw);
            dm.field_6220 = yaw;
            dm.method_5847(yaw);
            dm.field_6259 = yaw;
            class_243 cp = cam.method_19326();
            // Light is raised to at least class_765.method_23687(8, 15).
            int light = mc.method_1561().method_23839(dm, td);
            // Static renderer flags: 2 for both arms, 1 for one. They are reset in finally so that
            // later Rikas render whole.
            RikaRenderer.armsOnly = arm.both ? 2 : 1;
            RikaRenderer.dummyOwner = arm.owner;
            ms.method_22903();
            try {
                // pitch is nonzero only in the one-hand branch, where roots is never empty. The
                // tilt translates to the first root in camera space, rotates about the side axis,
                // and translates back.
                if (pitch != 0) { // tilt around the wrist root
                    class_243 pv = roots.get(0).method_1020(cp);
                    class_243 fv = class_243.method_1030(0, yaw);
                    class_243 sv = new class_243(-fv.field_1350, 0, fv.field_1352);
                    ms.method_22904(pv.field_1352, pv.field_1351, pv.field_1350);
                    ms.method_22907(new Quaternionf().rotateAxis((float) pitch, (float) sv.field_1352, 0, (float) sv.field_1350));
                    ms.method_22904(-pv.field_1352, -pv.field_1351, -pv.field_1350);
                }
                mc.method_1561().method_3954(dm, hand.field_1352 - cp.field_1352, hand.field_1351 - cp.field_1351,
                        hand.field_1350 - cp.field_1350, yaw, td, ms, buffers, Math.max(light, class_765.method_23687(8, 15)));
                // Flushes the buffers while the arms-only flags are still set.
                buffers.method_22993();
            } catch (RuntimeException ignored) {
            } finally {
                // Runs both on success and after a swallowed RuntimeException, so the matrix stack
                // stays balanced and the flags are reset.
                ms.method_22909();
                RikaRenderer.armsOnly = 0;
                RikaRenderer.dummyOwner = -1;
            }
        }
    }

    /**
     * Emergence/contraction column: a wobbling tapered tube with helices inside it and a
     * ground pool at its foot; rises when emerging, sinks when contracting.
     */
    @Environment(EnvType.CLIENT)
    static final class Column implements Effect {

        final class_243 at;
        final double t0;
        final boolean down;
        final float k;

        Column(class_243 at, double t0, boolean down, float k) {
            this.at = at;
            this.t0 = t0;
            this.down = down;
            this.k = k;
        }

        static float Easing(float u) {
            // Cubic ease-out, from 0 at 0 to 1 at 1; e.g. 0.5 gives 0.875.
            return 1 - (1 - u) * (1 - u) * (1 - u);
        }

        @Override
        public boolean render(double now, float td) {
            float age = (float) (now - t0);
            // Total life is 28 units for both directions.
            if (age > 28) {
                return false;
            }
            // grow reaches 1 at age 22. Rising, the height eases out to 3.6k (age 11 gives 3.15k);
            // sinking, it falls linearly. Rising alpha fades over ages 18 to 28, while sinking
            // alpha falls with grow.
            float grow = class_3532.method_15363(age / 22f, 0, 1);
            float h = (down ? 3.6f * (1 - grow) : 3.6f * Easing(grow)) * k;
            float alpha = down ? 1 - grow : 1 - class_3532.method_15363((age - 18f) / 10f, 0, 1);
            CopyMesh m = CopyGl.begin(3, false, CopyGl.BLACK, CopyGl.PURPLE, at);
            m.param(1, 1, 1, 0.96f * alpha);
            // the trunk: a tapered tube with slight wobble and breathing radius
            int arc = CopyGl.q() == 0 ? 8 : 16;
            int seg = CopyGl.q() == 0 ? 6 : 10;
            class_243[] p = new class_243[arc];
            float[] rr = new float[arc];
            for (int i = 0; i < arc; i++) {
                float t = i / (float) (arc - 1);
                double wob = Math.sin(now * 0.25 + t * 5) * 0.3 * t * k;
                p[i] = at.method_1031(wob, t * h, Math.cos(now * 0.21 + t * 4.3) * 0.3 * t * k);
                // Radius tapers from 0.95k at the foot to 0.2k at the top. A rising column also
                // starts at 55% width, and the whole tube breathes by ±15%.
                rr[i] = (0.95f - 0.75f * t) * k * (down ? 1 : 0.55f + 0.45f * grow)
                        * (1 + 0.15f * (float) Math.sin(now * 0.6 + t * 9));
            }
            m.tube(p, rr, seg, true);
            // inner helices, orbit reversed when contracting
            for (int h2 = 0; h2 < 4; h2++) {
                class_243[] hp = new class_243[arc];
                float[] hr = new float[arc];
                for (int i = 0; i < arc; i++) {
                    float t = i / (float) (arc - 1);
                    // Four helices 90° apart, each twisting 4.5 radians over the height, orbiting
                    // the opposite way when down.
                    double a = h2 * Math.PI / 2 + t * 4.5 + now * (down ? -0.3 : 0.3);
                    double s = k * (1 - 0.6 * t) * (down ? 1 : 0.6 + 0.4 * grow);
                    hp[i] = at.method_1031(Math.cos(a) * s, t * h * 0.85, Math.sin(a) * s);
                    hr[i] = (0.3f * (1 - t) + 0.04f) * k;
                }
                m.tube(hp, hr, seg - 2, true);
            }
            // ground pool, faded by the height above the ground
            double floor = CopyGround.y(CopyGround.NEAR, at.field_1352, at.field_1351, at.field_1350);
            float footA = Double.isNaN(floor) ? 0 : CopyGround.heightFade(at.field_1351 - floor);
            // The pool spreads from 1.1k to 2.2k with grow, eases in over the first 4 units when
            // rising, and scales with the ground fade.
            float pool = (1.1f + grow * 1.1f) * k * (down ? 1 : Math.min(1f, age / 4f)) * footA;
            if (pool > 0.05f) {
                m.param(1, 1, 1, 0.96f * alpha * footA);
                m.snap(CopyGround.NEAR, "okkotsu.pool");
                // Disc height falls as alpha fades, bottoming at 0.02k.
                float poolC = (0.16f * alpha + 0.02f) * k;
                m.groundDisc(new class_243(at.field_1352, floor, at.field_1350), pool, pool, 4, 18,
                        uu -> 0.015 + poolC * 0.6 * (1 - uu * uu), floor, 0.2f, (long) (t0 * 41));
            }
            CopyGl.end(m);
            return true;
        }
    }

    /**
     * Eruption: ground cracks, a field of rising dark flames that gather at the body's
     * centre as they end, and a few faint glow ellipsoids.
     */
    @Environment(EnvType.CLIENT)
    static final class Eruption implements Effect {

        final int id;
        final class_243 at;
        final double t0;
        final boolean down;
        final float k;
        /**
         * The seed is drawn once, so rebuilding rng from it each frame repeats the same flame
         * parameters.
         */
        final long seed = CopyFx.RNG.method_43055();
        /**
         * Cracks are spawned once, on the first render.
         */
        boolean cracked;

        Eruption(int id, class_243 at, double t0, boolean down, float k) {
            this.id = id;
            this.at = at;
            this.t0 = t0;
            this.down = down;
            this.k = k;
        }

        @Override
        public boolean render(double now, float td) {
            float age = (float) (now - t0);
            // A contraction lasts 30 units and an emergence 44.
            float life = down ? 30f : 44f;
            if (age > life) {
                return false;
            }
            if (!cracked) {
                cracked = true;
                CopyFx.addIf(CopyFx.Cracks.at(at, 1.5, 2.4f * k, t0, 60, false));
            }
            class_1297 e = CopyFx.ent(id);
            class_243 emergeC = (e != null && !down ? e.method_30950(td) : at).method_1031(0, 2.2 * k, 0); // follows the live entity while emerging
            class_5819 rng = class_5819.method_43049(seed); // same sequence every frame
            // 44, 26 or 12 flames for CopyGl.q() of 2, 1 or other.
            int count = CopyGl.q() == 2 ? 44 : CopyGl.q() == 1 ? 26 : 12;
            CopyMesh m = CopyGl.begin(3, false, CopyGl.BLACK, CopyGl.PURPLE, at);
            int slSlot = CopyGl.q() == 0 ? 4 : 6, kSlot = CopyGl.q() == 0 ? 7 : 10;
            for (int i = 0; i < count; i++) {
                // All seven random draws happen before any skip, so flame i gets identical
                // parameters every frame.
                float born = rng.method_43057() * 10;
                float spanS = 18 + rng.method_43057() * 14;
                float ang = rng.method_43057() * 6.283f;
                float spin = (rng.method_43056() ? 1 : -1) * (0.12f + rng.method_43057() * 0.1f);
                float h = (0.8f + rng.method_43057() * 3.6f) * k;
                float rr = (0.5f + rng.method_43057() * 1.4f) * k;
                float ss = (0.14f + rng.method_43057() * 0.26f) * k;
                // Each flame lives spanS units (18 to 32), starting at its born time (0 to 10); it
                // is skipped outside that span.
                float u0a = class_3532.method_15363((age - born) / spanS, 0, 1);
                if (u0a <= 0 || u0a >= 1) {
                    continue;
                }
                if (down) {
                    u0a = 1 - u0a; // contraction plays the rise backwards
                }
                // u0 reaches 1 at u0a 0.625. E.g. u0a 0.3 gives u0 0.48 and rise 0.7296.
                float u0 = Math.min(1, u0a * 1.6f);
                float rise = 1 - (1 - u0) * (1 - u0); // ease-out
                float sink = class_3532.method_15363((u0a - 0.62f) / 0.38f, 0, 1); // late phase: gather toward the centre
                double part = ang + spin * (age - born) * 6;
                // Orbit radius widens with rise and collapses to 0 as sink reaches 1.
                double pr = rr * (0.35 + 0.65 * rise) * (1 - sink);
                class_243 part0 = at.method_1031(Math.cos(part) * pr, h * rise, Math.sin(part) * pr)
                        .method_35590(emergeC, sink * sink);
                // Size swells along sin(π·u0a) and shrinks by up to 70% while sinking; flames
                // under 0.03 are dropped.
                float s0 = ss * (0.3f + 0.9f * (float) Math.sin(Math.PI * Math.min(1, u0a * 1.15f))) * (1 - 0.7f * sink);
                if (s0 < 0.03f) {
                    continue;
                }
                // flames are taller early in their rise
                float dis = s0 * (1.6f + 1.4f * (1 - rise));
                // CopyFp.volume scales the alpha, and flames below 0.02 are not drawn at all.
                float vis = CopyFp.volume(part0, dis);
                if (vis < 0.02f) {
                    continue;
                }
                m.param(1, 1, 1, 0.97f * vis);
                m.ellipsoid(part0, s0, dis, s0, slSlot, kSlot, 0.5f, (float) (now * 0.08 + i));
            }
            CopyGl.end(m);
            // bu is the life fraction, 0 to 1.
            float bu = age / life;
            // faint glow ellipsoids around the column
            int rays = CopyGl.q() == 0 ? 3 : 7;
            CopyMesh g = CopyGl.begin(7, false, CopyGl.WHITE, CopyGl.WHITE, at);
            for (int i = 0; i < rays; i++) {
                // Steps of 2.39996 radians spread the glows around the centre; seed % 7 rotates
                // the pattern per eruption.
                double ang0 = i * 2.39996 + (seed % 7);
                float rh = (0.6f + (i % 4) * 1.1f) * k * (down ? 1 - bu * 0.6f : 0.4f + 0.6f * bu);
                float rr = (1.2f + 0.5f * (i % 3)) * k * (0.6f + 0.6f * bu);
                class_243 cc = at.method_1031(Math.cos(ang0 + now * 0.02) * 1.3 * k, rh,
                        Math.sin(ang0 + now * 0.02) * 1.3 * k);
                // Glow peaks mid-life through sin(π·bu) and is scaled by CopyFp.volume at its
                // centre.
                g.rgb(0x110D18, 0.55f * (float) Math.sin(Math.PI * bu) * (down ? 0.8f : 1f) * CopyFp.volume(cc, rr));
                g.ellipsoid(cc, rr, rr * 0.8f, rr, CopyGl.q() == 0 ? 4 : 6, CopyGl.q() == 0 ? 7 : 10, 0.4f, (float) (now * 0.03 + i * 3));
            }
            CopyGl.end(g);
            return true;
        }
    }

    /** A spray of dark chunks thrown up from a point. */
    @Environment(EnvType.CLIENT)
    static final class Burst implements Effect {

        final List<CopyFx.Chunk> drops = new ArrayList<>();

        Burst(class_243 at, double t0) {
            // 40, 24 or 12 chunks for CopyGl.q() of 2, 1 or other, all sharing the start time and
            // a life of 40.
            int n = CopyGl.q() == 2 ? 40 : CopyGl.q() == 1 ? 24 : 12;
            for (int i = 0; i < n; i++) {
                class_243 p = at.method_1031(CopyFx.RNG.method_43059() * 0.4, CopyFx.RNG.method_43059() * 0.6, CopyFx.RNG.method_43059() * 0.4);
                class_243 v = new class_243(CopyFx.RNG.method_43059() * 0.22, 0.1 + CopyFx.RNG.method_43057() * 0.3, CopyFx.RNG.method_43059() * 0.22);
                drops.add(new CopyFx.Chunk(p, v, 0x0B0A10, 0.08f + CopyFx.RNG.method_43057() * 0.12f, t0, 40, false));
            }
        }

        @Override
        public boolean render(double now, float td) {
            boolean any = false;
            for (CopyFx.Chunk d : drops) {
                // |= still renders every chunk; the burst lives while any chunk reports true.
                any |= d.render(now, td);
            }
            return any;
        }
    }

    /** Blast: a pink beam that extends, fades, and spawns an impact at its end. */
    @Environment(EnvType.CLIENT)
    static final class Blast implements Effect {

        final class_243 from;
        final class_243 dir;
        final float len;
        final double t0;
        boolean hit;

        Blast(class_243 from, class_243 dir, float len, double t0) {
            this.from = from;
            this.dir = dir;
            this.len = len;
            this.t0 = t0;
        }

        @Override
        public boolean render(double now, float td) {
            float age = (float) (now - t0);
            if (age > 8) {
                return false;
            }
            // Full strength for 3 units, then a linear fade to 0 at age 8.
            float f = age < 3 ? 1 : 1 - (age - 3) / 5f;
            // The tip travels the full length in 2 units.
            class_243 tip = from.method_1019(dir.method_1021(len * class_3532.method_15363(age / 2f, 0, 1)));
            CopyMesh m = CopyGl.begin(1, true, CopyGl.PINK_CORE, CopyGl.PINK, from);
            m.param(1, 0, 0, f);
            m.cylinder(from, tip, 0.26f * f, 0.3f * f, 12, 6, true);
            m.param(0.02f, 0, 0, 0.6f * f);
            m.cylinder(from, tip, 0.5f, 0.6f, 12, 6, false);
            m.param(0.02f, 0, 0, 0.35f * f);
            m.cylinder(from, tip, 0.8f, 0.95f, 12, 6, false);
            CopyGl.end(m);
            // Lights are placed at distances 1, 6, 11 and so on below len along the full length,
            // regardless of how far the tip has reached.
            for (float d = 1; d < len; d += 5) {
                CopyLight.add(from.method_1019(dir.method_1021(d)), 3.5f, 0.9f * f, 0xFF6FA3);
            }
            // The impact fires once, at age 1.5, at the full length.
            if (!hit && age >= 1.5f) {
                hit = true;
                CopyImpact.spawn(from.method_1019(dir.method_1021(len)), 2.2f, false, dir, false);
            }
            return true;
        }
    }

    /** A glowing sphere around the caster; the angry one lasts longer and pulses. */
    @Environment(EnvType.CLIENT)
    static final class Flare implements Effect {

        final int id;
        final double t0;
        final boolean angry;

        Flare(int id, double t0, boolean angry) {
            this.id = id;
            this.t0 = t0;
            this.angry = angry;
        }

        @Override
        public boolean render(double now, float td) {
            float age = (float) (now - t0);
            // A plain flare lasts 10 units and an angry one 30.
            float spanS = angry ? 30f : 10f;
            if (age > spanS) {
                return false;
            }
            class_1297 caster = CopyFx.ent(id);
            // The flare ends at once if the caster is gone.
            if (caster == null) {
                return false;
            }
            class_243 c = caster.method_30950(td).method_1031(0, caster.method_17682() * 0.62, 0);
            CopyMesh m = CopyGl.begin(0, true,
                    angry ? new float[]{1f, 0.6f, 0.75f} : CopyGl.PINK_CORE, CopyGl.PURPLE, c);
            // Alpha starts at 0.55 and fades linearly; an angry flare also pulses by a factor
            // between 0.2 and 1.
            m.param(1, 0, 0, 0.55f * (1 - age / spanS) * (angry ? 0.6f + 0.4f * (float) Math.sin(age * 0.9) : 1f) * CopyFp.volume(c, 1.5f + age * 0.03f));
            m.sphere(c, 1.5f + age * 0.03f, 10, 16, 0.12f, (float) now * 0.1f);
            CopyGl.end(m);
            return true;
        }
    }

    /**
     * Absorb: a theme-colored strand pulled from in front of the caster into the chest,
     * with rings at the chest as it arrives.
     */
    @Environment(EnvType.CLIENT)
    static final class Absorb implements Effect {

        final int id;
        final int color;
        final double t0;
        final class_243 from;

        Absorb(int id, int color, double t0) {
            this.id = id;
            this.color = color;
            this.t0 = t0;
            // from is computed once here. With no caster it is class_243.field_1353, and render
            // then ends the effect anyway.
            class_1297 caster = CopyFx.ent(id);
            // start point fixed at spawn: in front of the caster
            from = caster == null ? class_243.field_1353
                    : caster.method_19538().method_1019(class_243.method_1030(0, caster.method_36454()).method_1021(2.5))
                    .method_1031(0, 1, 0);
        }

        @Override
        public boolean render(double now, float td) {
            float age = (float) (now - t0);
            if (age > 26) {
                return false;
            }
            class_1297 caster = CopyFx.ent(id);
            if (caster == null) {
                return false;
            }
            // Uses the chest from fresh points for this same id, otherwise a point 2.6 above the
            // caster.
            RikaView.Points pts = RikaView.fresh(POINTS.get(id));
            class_243 c = pts != null && pts.chest != null ? pts.chest : caster.method_19538().method_1031(0, 2.6, 0);
            float[] theme = CopyFx.rgb(color);
            // Pull completes at age 14.
            float t = class_3532.method_15363(age / 14f, 0, 1); // pull progress
            CopyMesh m = CopyGl.begin(2, true, CopyFx.lighten(theme, 0.7f), theme, c);
            // strand: pulled toward the chest point, then fades
            int arc = 16;
            class_243[] p = new class_243[arc];
            float[] rr = new float[arc];
            class_243 along = c.method_1020(from);
            // A zero-length span falls back to the up axis, so the basis never normalizes a zero
            // vector.
            class_243[] uv = CopyMesh.basis(along.method_1027() < 1e-6 ? new class_243(0, 1, 0) : along.method_1029());
            for (int i = 0; i < arc; i++) {
                float u = i / (float) (arc - 1);
                // Each strand point moves from its rest fraction u toward 1 as t grows. At t 0.5
                // the start point is already halfway, while the end stays at the chest.
                float pull = t + (1 - t) * u;
                p[i] = from.method_1019(along.method_1021(pull))
                        .method_1019(uv[0].method_1021(Math.sin(u * 8 + now * 0.5) * 0.15 * (1 - u)))
                        .method_1031(0, Math.sin(Math.PI * u) * 0.6, 0);
                rr[i] = 0.08f * (1 - t * 0.7f);
            }
            // The strand fades out between ages 18 and 26.
            m.param(1, 0, 0, 0.9f * (1 - class_3532.method_15363((age - 18) / 8f, 0, 1)));
            m.tube(p, rr, 6, false);
            // impact rings at the core as things arrive
            for (int i = 0; i < 3; i++) {
                // Three rings start at ages 12, 15 and 18. Each runs for 8 units, shrinking from
                // radius 1.3 toward 0.1.
                float fired = class_3532.method_15363((age - 12 - i * 3) / 8f, 0, 1);
                if (fired <= 0 || fired >= 1) {
                    continue;
                }
                m.param(1, 0, 0, 0.8f * (1 - fired));
                m.torus(c, along.method_1029(), 1.2f * (1 - fired) + 0.1f, 0.04f, 20, 4);
            }
            CopyGl.end(m);
            return true;
        }
    }

    // ===== cleanup =====

    /** Drops the ground-anchored effects (columns, eruptions, bursts). */
    static void forgetGround() {
        // OWNER is pruned the same way, so its identity map holds no entries for removed effects.
        LIVE.removeIf(x -> x instanceof Column || x instanceof Eruption || x instanceof Burst);
        OWNER.keySet().removeIf(x -> x instanceof Column || x instanceof Eruption || x instanceof Burst);
    }

    static void clear() {
        // Empties every shared map and list; running arms and their duplicates are dropped with
        // ARMS.
        POINTS.clear();
        DUMMY_POINTS.clear();
        ARMS.clear();
        LIVE.clear();
        OWNER.clear();
    }
}
