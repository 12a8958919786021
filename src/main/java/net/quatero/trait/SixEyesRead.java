package net.quatero.trait;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.Net;
import net.quatero.combat.Fb1232Break;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * 六眼读身 — the network half of the read. Every few ticks, each player holding the Six Eyes
 * gets a small, deduplicated packet about whoever they are aiming at, or a clear. Deduped on
 * (target, state) with a refresh interval so the live values keep flowing without spamming.
 *
 * <p>The read is sent only to the eye-holder.
 */
public final class SixEyesRead {
    private SixEyesRead() {}

    /** Per-player send memory: the last (target, readable-state) we shipped. */
    static final class Sent { int id = -1; int sig; long at; }

    /**
     * Keyed by player UUID. Losing the trait only resets id, and entries leave only through forget
     * or clear.
     */
    static final Map<UUID, Sent> SENT = new HashMap<>();

    /** How many "read" packets were sent, and the values of the most recent one. */
    public static int reads, lastId = -1;
    public static String lastTech = "";
    public static float lastCe, lastMax;

    /** Every 4 ticks, ship each Six Eyes holder a read of the entity they aim at, or a clear. */
    public static void tick(MinecraftServer server) {
        if ((server.method_3780() % 4) != 0) return;          // ~5 Hz is plenty for a text readout
        for (var p : server.method_3760().method_14571()) {
            var sent = SENT.get(p.method_5667());
            // A clear is sent only while something is shown (id ≥ 0), so it goes out once rather
            // than every 4 ticks.
            if (!p.method_5805() || p.method_7325() || !Traits.active(p, Trait.SIX_EYES)) {
                if (sent != null && sent.id >= 0) none(p, sent);     // tell the client to clear it
                continue;
            }
            // Memory is created only for players who pass the check above.
            if (sent == null) SENT.put(p.method_5667(), sent = new Sent());
            // Resolve the aimed target within the configured read range.
            var target = Techniques.aim(p, Math.max(1f, net.quatero.trait.Traits.cfg().sixEyesReadRange));
            // A target for which method_5767 is true is handled as no target.
            if (target == null || target.method_5767()) {
                if (sent.id >= 0) none(p, sent);
                continue;
            }
            send(p, sent, target, server.method_3780());
        }
    }

    /**
     * Resetting id lets the next send pass the dedupe check for any target.
     */
    static void none(class_3222 p, Sent s) {
        s.id = -1;
        Net.send(p, TraitNet.READ, b -> b.writeBoolean(false));
    }

    /** Best-effort read of a target: its kind, grade and origin technique, any of which may be absent.
     *  Curses read as their seeded curse-kind grade; everything else, or a curse whose kind can't be
     *  resolved, falls back to the generic Spirits read. The "sixgrade" break swaps in a plain grade read. */
    @org.jetbrains.annotations.Nullable
    public static net.quatero.jujutsu.Spirits.Read readOf(net.minecraft.class_1309 t) {
        boolean curse = t instanceof net.quatero.survival.curse.CurseEntity;
        // The break returns null only for a non-curse with no Spirits.of entry. Every other target
        // reads as a curse with gradeOf's grade, using G4 as the fallback.
        if (Fb1232Break.on("sixgrade"))
            return !curse && net.quatero.jujutsu.Spirits.of(t) == null ? null
                    : new net.quatero.jujutsu.Spirits.Read("curse",
                            net.quatero.jujutsu.Spirits.gradeOf(t, net.quatero.jujutsu.Spirits.Grade.G4), null);
        if (curse) {
            try {
                return new net.quatero.jujutsu.Spirits.Read("curse",
                        net.quatero.survival.curse.CurseKind.of(
                                (net.quatero.survival.curse.CurseEntity) t).grade, null);
            } catch (IllegalStateException ignored) { /* fall through to the generic read */ }
        }
        return net.quatero.jujutsu.Spirits.readOf(t);
    }

    /** The grade from {@link #readOf}, or {@code null} when there is no read. */
    @org.jetbrains.annotations.Nullable
    public static net.quatero.jujutsu.Spirits.Grade gradeOf(net.minecraft.class_1309 t) {
        var r = readOf(t);
        return r == null ? null : r.grade();
    }

    /** The text the read shows for a target: its technique if it has one, else its read kind and origin,
     *  else its curse grade (or "fly" for an unranked grade), else "none". */
    public static net.minecraft.class_2561 techText(net.minecraft.class_1309 t) {
        var tt = net.quatero.jujutsu.Techniques.of(t);
        if (tt != null) return net.minecraft.class_2561.method_43471(
                "technique." + tt.id().method_12836() + "." + tt.id().method_12832());
        var read = readOf(t);
        if (read != null && !"curse".equals(read.kind())) {
            var origin = read.origin() == null ? net.minecraft.class_2561.method_43473()
                    : net.minecraft.class_2561.method_43471("technique." + read.origin().method_12836()
                    + "." + read.origin().method_12832());
            return net.minecraft.class_2561.method_43469("hud.quatero.trait.read." + read.kind(), origin);
        }
        if (read != null) {
            // A missing grade counts as G4. A negative index shows the "fly" text instead of a
            // grade name.
            int i = GenericSkills.gradeIndex(read.grade() == null
                    ? net.quatero.jujutsu.Spirits.Grade.G4 : read.grade());
            return net.minecraft.class_2561.method_43469("hud.quatero.trait.read.curse",
                    new Object[]{i < 0 ? net.minecraft.class_2561.method_43471("hud.quatero.trait.read.fly")
                            : net.quatero.survival.mission.Grade.name(i)});
        }
        return net.minecraft.class_2561.method_43471("hud.quatero.trait.read.none");
    }

    /** Estimated {current, max} CE for a target without jujutsu data. Only curses with a grade get an
     *  estimate: the per-grade base from the config, jittered per entity and scaled by health.
     *  {@code {0, -1}} = nothing readable. */
    public static float[] estimatedCe(net.minecraft.class_1309 t) {
        var read = readOf(t);
        if (Fb1232Break.on("curse_ce") || read == null || !"curse".equals(read.kind())
                || read.grade() == null) return new float[]{0f, -1f};
        float[] curve = net.quatero.trait.Traits.cfg().sixEyesCurseCe;
        if (curve == null || curve.length == 0) return new float[]{0f, -1f};   // no curve → no read
        // The grade ordinal is clamped to the last entry. With the default 8 entries, ordinal 10
        // reads 2000.
        float base = curve[Math.min(curve.length - 1, read.grade().ordinal())];
        // A deterministic ±spread jitter from the entity's UUID, so two curses of one grade read distinctly.
        long x = t.method_5667().getMostSignificantBits() * -7046029254386353131L
                ^ t.method_5667().getLeastSignificantBits();
        // Mixes both UUID halves so every entity gets a fixed jitter that stays the same across
        // ticks and restarts.
        x = (x ^ (x >>> 31)) * -4658895280553007687L;
        // The spread is clamped to [0, 0.9], so max never drops below 10% of base before the floor
        // of 1.
        float spread = Math.max(0f, Math.min(0.9f,
                net.quatero.trait.Traits.cfg().sixEyesCurseCeSpread));
        // The top 53 bits over 2^53 give [0, 1), mapped to [-1, 1). With base 300 and spread 0.2,
        // max lands between 240 and just under 360.
        float jitter = (float) (2 * (((x ^ (x >>> 29)) >>> 11) / (double) (1L << 53)) - 1);
        float max = Math.max(1, Math.round(base * (1f + spread * jitter)));
        // Zero max health reads as full. With max 300 and health 10 of 20, current is 150.
        float frac = t.method_6063() <= 0f ? 1f
                : Math.max(0f, Math.min(1f, t.method_6032() / t.method_6063()));
        return new float[]{Math.round(max * frac), max};
    }

    static void send(class_3222 p, Sent s, net.minecraft.class_1309 t, long now) {
        var jd = net.quatero.jujutsu.Techniques.data(t);
        // A jujutsu target reports its exact CE; anything else gets the estimate.
        float ce, max;
        if (jd != null) { ce = jd.ce; max = jd.max(); }
        else { var est = estimatedCe(t); ce = est[0]; max = est[1]; }
        float hp = t.method_6032(), hpMax = t.method_6063();
        // Health counts in half points. A hash collision only delays an update until the 20-tick
        // refresh.
        int sig = t.method_5628() * 31 + Math.round(ce) * 7 + Math.round(max) * 13
                + Math.round(hp * 2f) * 17 + Math.round(hpMax) * 19;
        // Unchanged reads are still resent every 20 ticks; changed reads go out at the 4-tick
        // cadence.
        if (s.id == t.method_5628() && s.sig == sig && now - s.at < 20L) return;   // unchanged + fresh → no resend
        s.id = t.method_5628(); s.sig = sig; s.at = now;
        var name = t.method_5476();
        var tech = techText(t);
        reads++; lastId = t.method_5628(); lastTech = tech.getString(); lastCe = ce; lastMax = max;
        // Field order here is the wire order, and the client reader must match it. A clear is a
        // lone false.
        Net.send(p, TraitNet.READ, b -> {
            b.writeBoolean(true);
            b.method_10804(t.method_5628());
            b.method_10805(name);                 // mob being read
            b.method_10805(tech);                 // technique text
            b.writeFloat(ce); b.writeFloat(max);  // CE and max CE
            b.writeFloat(hp);  b.writeFloat(hpMax);   // health and max health
        });
    }

    /** Player logged out — drop their memory so a rejoin doesn't suppress a fresh read. */
    static void forget(java.util.UUID u) { SENT.remove(u); }

    /** World ended — clear. */
    public static void clear() { SENT.clear(); lastId = -1; lastTech = ""; }
}
