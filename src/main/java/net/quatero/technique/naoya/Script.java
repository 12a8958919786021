package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Scripted victims: a dodge on the beat counters; any other action, or a timeout, freezes them. */
public final class Script {
    private Script() {}

    static ProjectionConfig cfg() { return NaoyaModule.CONFIG; }

    /** Actions a victim can take while scripted. A dodge on the beat is the only way out; everything else breaks the rule. */
    public enum Act { DODGE, ATTACK, GUARD, TECHNIQUE, JUMP, USE }

    /** One victim's script: when it started and how strict the beat window is. */
    public static final class Entry {
        /**
         * half is the beat window's half-width, lag is the latency grace, fail is the offset at
         * which a timeout freezes, and npcBeat is -1 for players, 1 for a scheduled NPC dodge and
         * 0 for none.
         */
        public final UUID victim, caster;
        public final long t0;
        public final double half, lag;
        public final int fail, npcBeat;

        Entry(UUID victim, UUID caster, long t0, double half, double lag, int fail, int npcBeat) {
            this.victim = victim; this.caster = caster; this.t0 = t0; this.half = half; this.lag = lag; this.fail = fail; this.npcBeat = npcBeat;
        }
    }

    private static final Map<UUID, Entry> TABLE = new HashMap<>();
    /**
     * These are running totals; clearForTest does not reset them.
     */
    public static int touched, counters, fails, broke;

    /** Victim → last script outcome: 0 countered · 1 failed (timeout) · 2 broke the rule. */
    public static final Map<UUID, Integer> LAST = new HashMap<>();

    /** Half-width of the beat window: separate values for players without a technique and for targets in the zone. */
    public static double halfFor(class_1309 v) {
        ProjectionConfig cfg = cfg();
        // A player without a technique takes precedence over the zone check.
        if (v instanceof class_1657 pl && Techniques.of(pl) == null)
            return cfg.beatHalfNoTechnique;
        Combat.State st = Combat.peek(v);
        // The zone value holds through the tick zoneUntil itself.
        if (st != null && Combat.now(v) <= st.zoneUntil) return cfg.beatHalfZone;
        return cfg.beatHalf;
    }

    /** Latency grace for players, in ticks (ping / 50 ms), capped by the config. */
    public static double lagFor(class_1309 v) {
        // A ping of 150 ms gives 3 ticks of grace; the result is clamped to 0..beatPingMax.
        if (v instanceof class_3222 pl) return class_3532.method_15350(pl.field_13967 / 50.0, 0, cfg().beatPingMax);
        return 0;
    }

    public static boolean scripted(class_1309 e) { return TABLE.containsKey(e.method_5667()); }

    public static @Nullable Entry get(class_1309 e) { return TABLE.get(e.method_5667()); }

    /** Start a script on the victim; false if it can't be scripted right now. */
    public static boolean touch(class_1309 caster, class_1309 v) {
        // A victim can hold only one script at a time; dead, frozen or immune targets are refused.
        if (!v.method_5805() || FrameLock.frozen(v) || FrameLock.immune(v) || TABLE.containsKey(v.method_5667())) return false;
        ProjectionConfig cfg = cfg();
        long now = Combat.now(v);
        double half = halfFor(v), lag = lagFor(v);
        int fail = Frames.failTick(cfg.beatTick, half, lag, cfg.beatFailTick);
        // Non-players roll once, by their technique's chance, whether they will dodge on the beat.
        int npcBeat = -1; // -1 = players, no roll
        if (!(v instanceof class_1657)) {
            class_2960 spiritual = Techniques.data(v) != null ? Techniques.data(v).technique : null;
            Float chance = spiritual == null ? null : cfg.projectionNpcBeatChance.get(spiritual.toString());
            // The dodge is scheduled only if a chance is configured for the technique, the roll
            // passes and combat is enabled for the victim.
            npcBeat = chance != null && v.method_6051().method_43057() < chance && Combat.enabled(v) ? 1 : 0;
        }
        Entry e = new Entry(v.method_5667(), caster.method_5667(), now, half, lag, fail, npcBeat);
        TABLE.put(v.method_5667(), e);
        touched++;
        ProjectionNet.fx(v, ProjectionNet.FX_BEAT, b -> {
            b.writeByte(ProjectionNet.BEAT_START); b.method_10804(caster.method_5628()); b.writeFloat((float) half); b.writeFloat((float) lag); b.method_10804(fail);
        });
        return true;
    }

    /** Victim acted — a dodge on the beat counters, anything else breaks the rule. */
    public static void onAction(class_1309 v, Act act) {
        Entry e = TABLE.get(v.method_5667());
        if (e == null) return;
        long off = Combat.now(v) - e.t0;
        // A dodge on the starting tick is still judged against the beat.
        if (off <= 0 && act != Act.DODGE) return; // non-dodge input on the starting tick is ignored
        if (act == Act.DODGE && Frames.onBeat(off, cfg().beatTick, e.half, e.lag)) counter(v, e);
        else breakRule(v, e);
    }

    /** Dodge on the beat — refunds CE to technique users and grants a counter window. */
    private static void counter(class_1309 v, Entry e) {
        // The entry is removed first so that a second action cannot resolve the same script again.
        TABLE.remove(v.method_5667());
        counters++; LAST.put(v.method_5667(), 0);
        Combat.state(v).counterUntil = Combat.now(v) + Quatero.CONFIG.counterTicks;
        JujutsuData d = Techniques.data(v);
        if (d != null && Techniques.of(v) != null) d.refund(cfg().beatCounterCe);
        ProjectionNet.fx(v, ProjectionNet.FX_BEAT, b -> b.writeByte(ProjectionNet.BEAT_COUNTER));
        v.method_37908().method_43128(null, v.method_23317(), v.method_23318() + 1, v.method_23321(), ProjectionSounds.COUNTER, class_3419.field_15248, 1f, 1f);
    }

    /** Rule broken — the victim is frozen right away. */
    private static void breakRule(class_1309 v, Entry e) {
        TABLE.remove(v.method_5667());
        broke++; LAST.put(v.method_5667(), 2);
        ProjectionNet.fx(v, ProjectionNet.FX_BEAT, b -> b.writeByte(ProjectionNet.BEAT_BROKE));
        freeze(v, e);
    }

    private static void freeze(class_1309 v, Entry e) {
        // If the caster is not found, the freeze still happens with a null caster, and panelYaw
        // falls back to the look direction.
        class_1309 caster = v.method_5682() == null ? null : FrameLock.find(v.method_5682(), e.caster);
        FrameLock.apply(caster, v, cfg().frameTicks, false, panelYaw(caster, v));
    }

    /** Yaw of the direction from the caster to the victim, offset by 12°.
     *  Without a caster, a point along the victim's look direction stands in for it. */
    static float panelYaw(@Nullable class_1309 caster, class_1309 v) {
        class_243 ref = caster != null ? caster.method_19538()
                : v.method_19538().method_1019(v.method_5720());
        class_243 dir = v.method_19538().method_1020(ref);
        // For a caster 1 block toward -z of the victim, dir is +z, the yaw is 0 and the result is
        // 12; the value is wrapped into degrees.
        return class_3532.method_15393((float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350)) + 12.0f);
    }

    /** Timeouts: an un-beaten script freezes the victim after the window. */
    static void tick(MinecraftServer server) {
        if (TABLE.isEmpty()) return;
        long now = server.method_3780();
        // A copy is iterated because both the scheduled dodge and the timeout remove entries.
        for (Entry e : new ArrayList<>(TABLE.values())) {
            class_1309 v = FrameLock.find(server, e.victim);
            // Missing or dead victims are dropped without recording an outcome in LAST.
            if (v == null || !v.method_5805()) { TABLE.remove(e.victim); continue; }
            long off = now - e.t0;
            // The NPC dodge fires only on the exact beatTick offset. If it resolved the script,
            // the entry is gone and no timeout applies.
            if (e.npcBeat == 1 && off == cfg().beatTick) {
                Combat.input(v, Combat.Move.DODGE, 0, false); // a dodge on the beat counters
                if (!TABLE.containsKey(e.victim)) continue;
            }
            // Any offset at or past fail times out, even if a tick was skipped.
            if (off >= e.fail) {
                TABLE.remove(e.victim);
                fails++; LAST.put(e.victim, 1);
                ProjectionNet.fx(v, ProjectionNet.FX_BEAT, b -> b.writeByte(ProjectionNet.BEAT_FAIL));
                freeze(v, e);
            }
        }
    }

    static void forget(UUID u) { TABLE.remove(u); }

    /** Resets all state for tests. */
    public static void clearForTest() { TABLE.clear(); LAST.clear(); }
}
