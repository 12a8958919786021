package net.quatero.technique.dagon;

import java.util.ArrayList;
import java.util.List;

import net.quatero.combat.Wet;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;

/**
 * Torrent: a beam of water from the caster's hand that follows the aim, pushes and soaks what it hits, carves its
 * path, and leaves puddles along it when it ends.
 */
public final class Torrent {
    private Torrent() {
    }

    /** A live stream, kept for a couple of ticks so {@link #waterAt} can see it. */
    record Stream(class_5321<class_1937> world, class_243 from, class_243 dir, double len, long until) {
    }

    /**
     * Streams from all worlds share this list. Expired entries are dropped at the start of each
     * stream tick.
     */
    static final List<Stream> ACTIVE = new ArrayList<>();
    /**
     * Nothing in this class resets these counters; it only increments them.
     */
    public static int hits;
    public static int pushes;

    static TideConfig cfg() { return DagonModule.CONFIG; }

    /** The beam's origin: ahead of and beside the eyes, a little lower. */
    static class_243 fingertip(class_1309 c, class_243 look) {
        // This is the horizontal perpendicular (-z, 0, x). Looking straight up or down makes it
        // near zero, so +x replaces it instead of normalizing a zero vector.
        class_243 side = new class_243(-look.field_1350, 0, look.field_1352);
        side = side.method_1027() < 1.0E-6 ? new class_243(1, 0, 0) : side.method_1029();
        return c.method_33571().method_1019(look.method_1021(0.85)).method_1019(side.method_1021(-0.33)).method_1031(0, -0.3, 0);
    }

    /** Where the beam is stopped by terrain, up to max. */
    static double reach(class_1309 c, class_243 from, class_243 dir, double max) {
        class_3965 hit = c.method_37908().method_17742(new class_3959(from, from.method_1019(dir.method_1021(max)), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c));
        // A block hit is floored at 1 so later along / reach divisions never divide by zero. A
        // miss gives the full max.
        return hit.method_17783() == class_239.class_240.field_1332 ? Math.max(1, hit.method_17784().method_1022(from)) : max;
    }

    static void start(class_1309 c, TideTechnique.State s) {
        TideTechnique.begin(c, s, TideTechnique.Cast.TORRENT, false, -0.5);
        TideTechnique.anim(c, "tide:fingertip");
        TideNet.fx(c, TideNet.FX_TORRENT, b -> b.writeByte(TideNet.TORRENT_ORB));
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318() + 1.4, c.method_23321(), TideSounds.ORB, class_3419.field_15248, 1, 1);
    }

    /**
     * Fires the beam on tick 4 once its cost is paid, and finishes the cast two ticks after the channel runs out.
     */
    static void tick(class_1309 c, TideTechnique.State s) {
        // Everything in this branch runs once, on the fourth tick of the cast.
        if (s.t == 4) {
            // A failed payment cancels before any state is set or any packet is sent.
            if (!TideTechnique.pay(c, s, cfg().torrentCost)) {
                TideTechnique.deny(c, "ce");
                TideTechnique.cancel(c, s, false);
                return;
            }
            class_243 aim = Techniques.aimDir(c), tip = fingertip(c, aim);
            s.torrentDir = aim;
            s.torrentFrom = tip;
            s.torrentLeft = cfg().torrentTicks;
            // Clearing the hit set lets each target be struck once per shot.
            s.torrentHit.clear();
            s.torrents++;
            double reach = reach(c, tip, aim, cfg().torrentLength);
            // Copied to locals for the lambda, so the packet carries this tick's values.
            int torrentTicks = cfg().torrentTicks;
            TideNet.fx(c, TideNet.FX_TORRENT, b -> {
                b.writeByte(TideNet.TORRENT_ON);
                TideNet.pos(b, tip);
                TideNet.dir(b, aim);
                b.writeFloat((float) reach);
                b.method_10804(torrentTicks);
            });
            c.method_37908().method_43128(null, tip.field_1352, tip.field_1351, tip.field_1350, TideSounds.TORRENT, class_3419.field_15248, 1.6F, 1);
            TideTechnique.cooldown(c, s, TideTechnique.CD_TORRENT, cfg().torrentCooldown);
            // the trench is carved once, along the opening shot
            if (c.method_37908() instanceof class_3218 sw) washPath(sw, c, tip, aim, reach);
        }
        // The end is fixed by config, not by the stream. For example, torrentTicks 40 finishes at
        // t 46.
        if (s.t >= 4 + cfg().torrentTicks + 2) TideTechnique.finish(c, s);
    }

    /** One channel tick: the beam turns toward the aim, re-rooted at the hand, and hits what it covers. */
    static void tickStream(class_1309 c, TideTechnique.State s) {
        // Before the first shot, or off the server, the stream ends at once.
        if (s.torrentDir == null || !(c.method_37908() instanceof class_3218 w)) {
            s.torrentLeft = 0;
            return;
        }
        s.torrentLeft--;
        class_243 aim = Techniques.aimDir(c);
        // The beam follows the aim through turn with a 2.5° step rather than snapping to it.
        s.torrentDir = SwarmEntity.turn(s.torrentDir, aim, Math.toRadians(2.5));
        class_243 dir = s.torrentDir;
        class_243 tip = fingertip(c, dir);
        s.torrentFrom = tip;
        double reach = reach(c, tip, dir, cfg().torrentLength);
        // register the live column for waterAt
        ACTIVE.removeIf(x -> x.until <= w.method_8503().method_3780());
        ACTIVE.add(new Stream(w.method_27983(), tip, dir, reach, w.method_8503().method_3780() + 2));
        // shove everything in the beam
        float w0 = cfg().torrentWidth * 0.5F, w1 = cfg().torrentWidthEnd * 0.5F;
        class_238 box = new class_238(tip, tip.method_1019(dir.method_1021(reach))).method_1014(w1 + 1);
        for (class_1309 target : w.method_8390(class_1309.class, box, x -> x != c && x.method_5805() && !x.method_7325())) {
            if (s.torrentHit.contains(target.method_5628())) continue;
            class_243 tc = target.method_5829().method_1005();
            double along = tc.method_1020(tip).method_1026(dir);
            if (along < -0.5 || along > reach + 0.5) continue;
            // The radius tapers linearly and adds half the target's width. For width 1, end width
            // 3, half way along and a target 0.6 wide: 0.5 + 1 × 0.5 + 0.3 = 1.3.
            double r = w0 + (w1 - w0) * class_3532.method_15350(along / reach, 0, 1) + target.method_17681() * 0.5;
            if (tc.method_1020(tip.method_1019(dir.method_1021(along))).method_1033() > r || !Techniques.canAffect(c, target, true))
                continue;
            // Crabs whose owner id is the caster's UUID are never hit.
            if (target instanceof CrabEntity crab && c.method_5667().equals(crab.method_6139())) continue;
            // a warding target is marked as hit and left alone
            if (!TideBreak.on("infinity") && Techniques.wards(target, TideDamage.source(w, TideDamage.TORRENT, null, c, tip))) {
                s.torrentHit.add(target.method_5628());
                continue;
            }
            // a dodging target is skipped this tick without being marked as hit
            if (TideDamage.dodging(target)) continue;
            s.torrentHit.add(target.method_5628());
            if (TideDamage.hurt(c, target, TideDamage.TORRENT, cfg().torrentDamage, null, tip, true)) hits++;

            // The push keeps at least 0.05 upward, so a beam aimed straight down still lifts the
            // target.
            class_243 push = new class_243(dir.field_1352, Math.max(0.05, dir.field_1351 * 0.5), dir.field_1350).method_1029().method_1021(cfg().torrentPush * 0.36);
            if (!TideBreak.on("torrent")) target.method_5762(push.field_1352, push.field_1351 + 0.12, push.field_1350);
            // This flag makes the changed velocity go out to clients.
            target.field_6037 = true;
            pushes++;
            Wet.set(target, cfg().wetTicks);
            target.method_5646();
            TideNet.fx(target, TideNet.FX_WET, b -> b.method_10804(cfg().wetTicks));
        }
        if (s.torrentLeft == 0) {
            // leave puddles along the beam's path
            for (double f = 1.5; f <= reach; f += 3) {
                class_243 at = tip.method_1019(dir.method_1021(f));
                Puddles.add(w, at, 1.6F + (float) (f / reach), cfg().puddleTicks, c.method_5667(), 0);
            }
            TideNet.fx(c, TideNet.FX_TORRENT, b -> b.writeByte(TideNet.TORRENT_OFF));
        }
    }

    /** Carves the beam's bed along its path, widening toward the far end. */
    private static void washPath(class_3218 w, class_1309 c, class_243 from, class_243 dir, double len) {
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        side = side.method_1027() < 1.0E-6 ? new class_243(1, 0, 0) : side.method_1029();
        // For width 1, end width 3 and length 10, along 5.5 gives r 1.05, which carves columns at
        // offsets -1.05, -0.05 and 0.95. The 1e-3 margin keeps the last offset when r is whole.
        for (double along = 0.5; along <= len; along += 1) {
            double r = (cfg().torrentWidth + (cfg().torrentWidthEnd - cfg().torrentWidth) * along / len) * 0.5;
            for (double off = -r; off <= r + 1.0E-3; off += 1) {
                class_243 p = from.method_1019(dir.method_1021(along)).method_1019(side.method_1021(off));
                TideBlocks.column(w, class_2338.method_49637(p.field_1352, Puddles.ground(w, p), p.field_1350), c);
            }
        }
    }

    static void cancel(class_1309 c, TideTechnique.State s) {
        s.torrentLeft = 0;
        // This sends CANCEL, not OFF, and places no puddles.
        TideNet.fx(c, TideNet.FX_TORRENT, b -> b.writeByte(TideNet.TORRENT_CANCEL));
    }

    /**
     * Is the point covered by a live torrent stream in this world, within the stream's end width? Skips the math
     * outright while no stream is alive.
     */
    static boolean waterAt(class_1937 w, class_2338 pos) {
        if (ACTIVE.isEmpty()) return false;
        var server = w.method_8503();
        class_243 p = class_243.method_24953(pos);
        for (Stream s : ACTIVE) {
            if (s.world != w.method_27983()) continue;
            if (server != null && s.until <= server.method_3780()) continue;
            double along = p.method_1020(s.from).method_1026(s.dir);
            // Only points ahead of the origin count, with 1 block of slack past the end. The
            // radius is the end half-width plus 0.8 along the whole length.
            if (along < 0 || along > s.len + 1) continue;
            if (p.method_1020(s.from.method_1019(s.dir.method_1021(along))).method_1033() <= cfg().torrentWidthEnd * 0.5 + 0.8) return true;
        }
        return false;
    }

    /** Forgets all live streams. */
    static void clear() {
        ACTIVE.clear();
    }
}
