package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

// limitless entity motion and launches: player adds are collected and handled
// at the start of the next server tick, mobs with ai disabled are stepped
// here, everything else gets its velocity set directly.
public final class Force {
    private Force() {}

    // per player accumulator, handled and cleared on the next flush
    private static final class Pending {
        class_243 add = class_243.field_1353;
        class_243 hset; // absolute horizontal velocity
        boolean now; // apply even without a sample from the previous tick
    }
    /**
     * Keyed by player uuid; flush empties it every tick.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    // last acceleration magnitude per entity
    public static final Map<UUID, Double> LAST_ACCEL = new HashMap<>();

    /**
     * Entities with this tag ignore accelerate, but launch and driveHorizontal still move them.
     */
    public static final String ADAPTED_TAG = "quatero_limitless_adapted";

    private static final class Mover {
        final class_1308 mob;
        class_243 v;
        Mover(class_1308 mob, class_243 v) { this.mob = mob; this.v = v; }
    }
    // last known player position and the tick it was taken
    private record Sample(class_243 pos, long tick) {}
    private static final Map<UUID, Sample> LAST = new HashMap<>();

    private static final Map<UUID, Mover> NOAI = new HashMap<>();

    // last launch velocity per entity
    public static final Map<UUID, class_243> LAST_LAUNCH = new HashMap<>();

    static void init() {
        ServerTickEvents.START_SERVER_TICK.register(Force::flush);
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> clear());
    }

    static void clear() {
        PENDING.clear();
        LAST.clear();
        NOAI.clear();
        LAST_ACCEL.clear();
        LAST_LAUNCH.clear();
    }

    // command tags recording the entity's own no gravity flag while it is cut
    static final String NG_WAS_TRUE = "quatero_gj_ng1", NG_WAS_FALSE = "quatero_gj_ng0";

    // turns gravity off, remembering the original flag in a tag; returns the
    // original flag
    static boolean cutGravity(class_1297 p) {
        var tags = p.method_5752();
        // An existing tag wins, so nested cuts keep the first original flag rather than the
        // already-cut one.
        if (tags.contains(NG_WAS_TRUE)) return true;
        if (tags.contains(NG_WAS_FALSE)) return false;
        boolean was = p.method_5740();
        p.method_5780(was ? NG_WAS_TRUE : NG_WAS_FALSE);
        p.method_5875(true);
        return was;
    }

    static void restoreGravity(class_1297 p, boolean was) {
        // Both tags are removed, whichever one is set.
        p.method_5738(NG_WAS_TRUE);
        p.method_5738(NG_WAS_FALSE);
        p.method_5875(was);
    }

    // restores gravity from a leftover tag
    static void healGravity(class_1297 e) {
        var tags = e.method_5752();
        if (tags.isEmpty()) return;
        if (tags.contains(NG_WAS_TRUE)) restoreGravity(e, true);
        else if (tags.contains(NG_WAS_FALSE)) restoreGravity(e, false);
    }

    // push scale from knockback resistance, 1 full push .. 0 none
    public static float resist(class_1297 e) {
        double v = 0;
        if (e instanceof class_1309 le && le.method_6127().method_27306(class_5134.field_23718))
            v = class_3532.method_15350(le.method_26825(class_5134.field_23718), 0, 1);
        // With a config factor of 1 and a resistance of 0.6 the scale is 0.4; larger factors
        // bottom out at 0.
        return (float) Math.max(0, 1 - GojoModule.CONFIG.limitlessPushResist * v);
    }

    // mobs with ai disabled are moved by this class
    public static boolean noAi(class_1297 e) {
        return e instanceof class_1308 m && m.method_5987();
    }
    static void hold(class_1308 m) {
        NOAI.computeIfAbsent(m.method_5667(), k -> new Mover(m, class_243.field_1353));
    }

    public static void accelerate(class_1297 e, class_243 dv) { accelerate(e, dv, false); }

    // adds dv to the entity's velocity; players get it on the next flush,
    // adapted entities are exempt
    public static void accelerate(class_1297 e, class_243 dv, boolean now) {
        if (e.method_5752().contains(ADAPTED_TAG)) return;
        // Cleared wholesale past 1024 entries to bound its size, so a reader may find no entry for
        // an entity it pushed earlier.
        if (LAST_ACCEL.size() > 1024) LAST_ACCEL.clear();
        LAST_ACCEL.put(e.method_5667(), dv.method_1033());
        if (e instanceof class_3222 sp) {
            var p = PENDING.computeIfAbsent(sp.method_5667(), k -> new Pending());
            p.add = p.add.method_1019(dv);
            p.now |= now; // sticky until the next flush
        } else if (noAi(e))
            NOAI.computeIfAbsent(e.method_5667(), k -> new Mover((class_1308) e, class_243.field_1353)).v = NOAI
                    .get(e.method_5667()).v.method_1019(dv);
        else {
            e.method_5762(dv.field_1352, dv.field_1351, dv.field_1350);
            e.field_6037 = true;
        }
    }

    // sets the horizontal velocity, keeping the vertical one
    public static void driveHorizontal(class_1297 e, double x, double z) {
        if (e instanceof class_3222 sp) {
            var p = PENDING.computeIfAbsent(sp.method_5667(), k -> new Pending());
            p.hset = new class_243(x, 0, z);
            p.now = true;
        } else if (noAi(e))
            NOAI.computeIfAbsent(e.method_5667(), k -> new Mover((class_1308) e, class_243.field_1353)).v = new class_243(x,
                    NOAI.get(e.method_5667()).v.field_1351, z);
        else {
            e.method_18800(x, e.method_18798().field_1351, z);
            e.field_6037 = true;
        }
    }

    // replaces the velocity, dropping any pending player adds
    public static void launch(class_1297 e, class_243 v) {
        if (LAST_LAUNCH.size() > 1024) LAST_LAUNCH.clear();
        LAST_LAUNCH.put(e.method_5667(), v);
        if (e instanceof class_3222 sp) {
            // Dropping the pending adds and the sample means the next flush can't carry on motion
            // from before the launch.
            PENDING.remove(sp.method_5667());
            LAST.remove(sp.method_5667());
            sp.method_18799(v);
            sp.field_6037 = true;
        } else if (noAi(e))
            NOAI.put(e.method_5667(), new Mover((class_1308) e, v));
        else {
            e.method_18799(v);
            e.field_6037 = true;
        }
    }

    // start of server tick: handle pending player motion, prune old samples,
    // then step the movers
    static void flush(MinecraftServer server) {
        long tick = server.method_3780();

        if (!PENDING.isEmpty()) {
            // This walks a copy of the entries; the map is emptied as a whole afterwards.
            for (var en : new ArrayList<>(PENDING.entrySet())) {
                var p = server.method_3760().method_14602(en.getKey());
                var acc = en.getValue();
                // Players failing these checks lose their pending motion at the clear below.
                if (p == null || !p.method_5805() || p.method_7325()) continue;
                var prev = LAST.get(p.method_5667());
                LAST.put(p.method_5667(), new Sample(p.method_19538(), tick));
                // Without an absolute horizontal velocity the server sets nothing and only sends
                // the add as fx 14.
                if (acc.hset == null) { // plain adds go to the client as an fx packet
                    class_243 a = acc.add;
                    if (a.method_1027() > 1e-10)
                        GojoNet.fxTo(List.of(p), GojoNet.FX_PULL, p.method_5628(), b -> {
                            b.writeDouble(a.field_1352);
                            b.writeDouble(a.field_1351);
                            b.writeDouble(a.field_1350);
                        });
                    continue;
                }
                // the observed motion is only usable with a sample from the previous tick
                boolean continuous = prev != null && tick - prev.tick == 1;
                // Without a previous-tick sample, motion is applied only when flagged now;
                // otherwise it is dropped.
                if (!continuous && !acc.now) continue;
                class_243 hv = class_243.field_1353;
                if (continuous) {
                    // continue the observed motion with ground friction, air drag and gravity
                    hv = p.method_19538().method_1020(prev.pos);
                    boolean ground = p.method_24828();
                    // Example: x speed 1.0 becomes 0.546 on ground; in the air a vertical 0
                    // becomes -0.0784.
                    double d = ground ? 0.546 : 0.91;
                    hv = new class_243(hv.field_1352 * d, ground ? 0 : (hv.field_1351 - 0.08) * 0.98, hv.field_1350 * d);
                }
                class_243 pred = hv.method_1019(acc.add);
                if (acc.hset != null)
                    pred = new class_243(acc.hset.field_1352 + acc.add.field_1352, pred.field_1351, acc.hset.field_1350 + acc.add.field_1350);
                p.method_18799(pred);
                p.field_6037 = true;
            }
            PENDING.clear();
        }
        // Samples older than 5 ticks are pruned; continuity needs a gap of exactly 1 anyway.
        LAST.values().removeIf(s -> tick - s.tick > 5);

        // movers step their own velocity with ground friction, air drag and
        // gravity; removed, dead or ai enabled mobs are dropped
        Iterator<Mover> it = NOAI.values().iterator();
        while (it.hasNext()) {
            var m = it.next();
            var e = m.mob;
            if (e.method_31481() || !e.method_5805() || !e.method_5987()) {
                it.remove();
                continue;
            }
            // Speeds under 0.001 are not moved.
            if (m.v.method_1027() > 1e-6) e.method_5784(class_1313.field_6308, m.v);
            boolean ground = e.method_24828(); // after the move: floor resolved
            double d = ground ? 0.546 : 0.91;
            // On ground an upward vertical velocity is zeroed and a downward one is kept.
            m.v = new class_243(m.v.field_1352 * d, ground ? Math.min(0, m.v.field_1351) : (m.v.field_1351 - 0.08) * 0.98, m.v.field_1350 * d);
            // Below a speed of 0.02 on ground the mover is dropped; a later accelerate or hold
            // creates it anew.
            if (ground && m.v.method_1027() < 4e-4) it.remove(); // landed and slow
        }
    }
}
