/*
 * Runs the blood binding from cast to release, with all state held in static maps and a list
 * shared by every world on the server. throwStart pays the cost and sets the cooldown, and
 * throwTick then throws a blob. When the blob lands, net queues a Pending capture. Each server
 * tick, tick first turns due captures into binds for living targets inside a cylinder around the
 * landing point. It then holds each bound target on its anchor until its end tick. release,
 * onDamaged, onDodge and forget end or shorten holds, and clear wipes everything, counters
 * included.
 */
package net.quatero.technique.blood;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

/** Blood binding: a thrown net that holds the targets it catches in place. */
public final class Binding {
    private Binding() {}

    /**
     * Reads BloodModule.CONFIG on every call instead of caching it, so every value below comes
     * from whatever config is current.
     */
    static BloodConfig cfg() { return BloodModule.CONFIG; }

    /** Fixed id of the movement-speed modifier applied while bound. */
    static final UUID MOD_BOUND = UUID.fromString("5b2e9c71-0a4d-4f36-8e1b-7c3a6d9f2e40");
    /** Damage types that cut a target free. */
    static final class_6862<class_8110> SLASH = class_6862.method_40092(class_7924.field_42534, Quatero.id("adapt/slash"));

    /**
     * One hold, stored in BOUND under the target's UUID. tick reads until and may move anchor.
     * onDodge lowers until.
     */
    public static final class Bound {
        public long until;            // server tick the hold ends
        public class_243 anchor;      // position to hold
        public UUID by;               // the caster
        public class_243 net;         // center of the net that caught the target
        public int struggles;         // dodge count
    }

    /**
     * Entries are added by bind and removed by tick, onDamaged and forget.
     */
    public static final Map<UUID, Bound> BOUND = new HashMap<>();
    /** Post-release capture immunity: victim -> server tick it ends. */
    public static final Map<UUID, Long> IMMUNE = new HashMap<>();
    /** Nets that have landed and wait to tighten. */
    private record Pending(class_3218 world, class_243 at, UUID by, long due) {}
    /**
     * Kept in insertion order, because net cancels a washed-out capture by removing the last
     * element.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    // usage counters
    public static int nets;
    /**
     * These only count up and are reset by clear; cuts counts onDamaged releases, and pulled
     * counts captures of targets that were not on the ground.
     */
    public static int cuts;
    public static int pulled;

    /**
     * A cast still on cooldown is denied before anything is paid. If payAll fails, the method
     * returns with no cast, no bind count and no cooldown.
     */
    static void throwStart(class_1309 caster, BloodTechnique.State st) {
        BloodConfig c = cfg();
        if (BloodTechnique.now(caster) < st.ready[BloodTechnique.CD_BIND]) {
            BloodTechnique.deny(caster, st, "wait"); return;
        }
        // whether the external pool alone covers the blood cost
        boolean feint = st.external >= c.bindBlood;
        if (!BloodTechnique.payAll(caster, st, c.bindCe, c.bindBlood)) return;
        BloodTechnique.begin(caster, st, BloodTechnique.Cast.BIND, true);
        st.binds++;
        BloodTechnique.cooldown(caster, st, BloodTechnique.CD_BIND, c.bindCooldown);
        Net.anim(caster, "blood:sekibaku");
        st.feint = feint;
    }

    /**
     * Called each tick of the cast and does nothing until st.t reaches 4. It then throws one blob
     * from 0.4 below the eye and 0.6 along the aim, at bindSpeed with a small lift, and finishes
     * the cast.
     */
    static void throwTick(class_1309 caster, BloodTechnique.State st) {
        if (st.t < 4 || !(caster.method_37908() instanceof class_3218 sl)) return;
        BloodConfig c = cfg();
        class_243 dir = BloodTechnique.aim(caster);
        class_243 eye = caster.method_33571().method_1031(0, -0.4, 0).method_1019(dir.method_1021(0.6));
        BloodBlobEntity.throwAt(sl, caster, eye, dir.method_1021(c.bindSpeed).method_1031(0, 0.08, 0), st.feint);
        // Cleared right after use, so the pack flag applies only to this one throw.
        st.feint = false;
        sl.method_43128(null, eye.field_1352, eye.field_1351, eye.field_1350, BloodSounds.BIND_THROW, class_3419.field_15248, 0.9f, 1.0f);
        BloodTechnique.finish(caster, st);
    }

    /** The net landed: queue a capture after the tighten delay. */
    static void net(class_3218 sl, class_1309 by, class_243 at) {
        nets++;
        // The capture falls due at the current tick plus bindTighten: at tick 1000 with
        // bindTighten 20, tick handles it from tick 1020.
        PENDING.add(new Pending(sl, at, by.method_5667(), sl.method_8503().method_3780() + cfg().bindTighten));
        BloodNet.near(sl, at, 64, BloodNet.FX_BIND, -1, b -> {
            b.writeByte(BloodNet.BIND_NET); BloodNet.pos(b, at); b.writeFloat(cfg().bindRadius); b.method_10804(cfg().bindTighten);
        });
        sl.method_43128(null, at.field_1352, at.field_1351, at.field_1350, BloodSounds.BIND_THROW, class_3419.field_15248, 0.8f, 0.8f);
        // water near the landing spot washes the net away: no capture
        if (BloodTechnique.waterNear(sl, at, 1.2)) {
            // The entry added above is the last one, so removing it cancels only this net.
            PENDING.remove(PENDING.size() - 1);
            BloodNet.near(sl, at, 48, BloodNet.FX_BREAK, -1, b -> { BloodNet.pos(b, at); b.writeByte(BloodNet.BREAK_WATER); b.writeByte(2); });
        }
    }

    /** Hold duration by target class: bosses, players, large mobs, everything else. */
    static int ticksFor(class_1309 e) {
        // Index 0 is for players, 1 for ordinary targets, 2 for large ones and 3 for bosses.
        // Math.min falls back to the last entry of a shorter array, so with two entries bosses and
        // large targets both use t[1]. The boss check runs first, so a boss-tagged player gets the
        // boss duration.
        int[] t = cfg().bindTicks;
        if (e.method_5864().method_20210(JujutsuTags.BOSSES) || e.method_5864().method_20210(JujutsuTags.BOSS_BAR)) return t[Math.min(3, t.length - 1)];
        if (e instanceof class_1657) return t[0];
        if (e.method_17681() >= 0.9f || e.method_6063() >= 100) return t[Math.min(2, t.length - 1)];
        return t[Math.min(1, t.length - 1)];
    }

    public static boolean bound(class_1309 e) { return BOUND.containsKey(e.method_5667()); }

    /**
     * Skipped while the target's immunity tick has not passed, or for targets with the
     * blood-immune tag unless the "mahoraga" switch is on. Binding an already bound target
     * replaces its Bound, so the hold restarts. The anchor is the target's own position, and the
     * net centre is kept apart for effects.
     */
    static void bind(class_3218 sl, class_1309 by, class_1309 target, class_243 netAnchor) {
        long now = sl.method_8503().method_3780();
        Long immune = IMMUNE.get(target.method_5667());
        if (immune != null && now < immune) return;
        if (target.method_5752().contains("quatero_blood_immune") && !Blood.broken("mahoraga")) return;
        target.method_5780("quatero_blood_bound");
        target.method_5643(BloodModule.source(sl, BloodModule.BIND, null, by), cfg().bindDamage);
        Bound b = new Bound();
        int ticks = ticksFor(target);
        b.until = now + ticks;
        b.anchor = target.method_19538();
        b.by = by.method_5667();
        b.net = netAnchor;
        BOUND.put(target.method_5667(), b);
        BloodPoison.apply(by, target);
        BloodTechnique.State st = BloodTechnique.peek(by);
        if (st != null) st.bound++;
        if (!target.method_24828()) pulled++;
        // hold freezes movement
        var ms = target.method_5996(class_5134.field_23719);
        // The check on MOD_BOUND keeps a re-bind from adding the fixed-id modifier a second time.
        if (ms != null && ms.method_6199(MOD_BOUND) == null)
            ms.method_26835(new class_1322(MOD_BOUND, "quatero blood bind", -1.0, class_1322.class_1323.field_6331));
        if (target instanceof class_1308 m) m.method_5942().method_6340();
        // capture effects on the target
        BloodNet.fx(target, BloodNet.FX_BIND, b2 -> { b2.writeByte(BloodNet.BIND_ON); b2.method_10804(ticks); b2.writeFloat(cfg().bindRadius); BloodNet.pos(b2, netAnchor); });
        BloodNet.fx(target, BloodNet.FX_HIT, b2 -> { b2.writeByte(4); BloodNet.pos(b2, new class_243(0, -1, 0)); b2.writeFloat(0.5f); });
        sl.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), BloodSounds.BIND, class_3419.field_15248, 1.0f, 1.0f);
    }

    /**
     * reason goes to clients as one byte: tick passes 2 on expiry and onDamaged passes 3 for a
     * cut. Immunity is only recorded when the target has a server. The stain left is bindBlood
     * times stainShare, credited to the caster.
     */
    static void release(class_1309 target, Bound b, int reason) {
        BOUND.remove(target.method_5667());
        target.method_5738("quatero_blood_bound");
        var ms = target.method_5996(class_5134.field_23719);
        if (ms != null) ms.method_6200(MOD_BOUND);
        if (target.method_5682() != null)
            IMMUNE.put(target.method_5667(), (long) target.method_5682().method_3780() + cfg().bindImmune);
        BloodNet.fx(target, BloodNet.FX_BIND, b2 -> b2.writeByte(reason));
        if (target.method_37908() instanceof class_3218 sl)
            Stains.ground(sl, target.method_19538(), cfg().bindBlood * cfg().stainShare, b.by);
    }

    /**
     * Every due Pending is removed whether or not it binds anything, and it is dropped if the
     * caster cannot be found.
     */
    static void tick(MinecraftServer srv) {
        long now = srv.method_3780();
        // pending captures whose tighten delay has passed
        var ps = PENDING.iterator();
        while (ps.hasNext()) {
            Pending p = ps.next();
            if (now < p.due) continue;
            ps.remove();
            class_1309 ac = BloodPoison.find(srv, p.by);
            if (ac == null) continue;
                // The box widens by r+1 across and r+3 up and down, and then a cylinder test
                // filters it. For r=3 and target width 0.6 the limit is 3.3, or 10.89 squared. An
                // offset of dx 3 and dz 1.5 gives 11.25 and is skipped. Height must be 2 below to
                // 4 above the landing point.
                double r = cfg().bindRadius;
                for (class_1309 target : p.world.method_8390(class_1309.class,
                        new class_238(p.at, p.at).method_1009(r + 1, r + 3, r + 1),
                        e -> e.method_5805() && e != ac)) {
                    class_243 d = target.method_19538().method_1020(p.at);
                    if (d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350 > (r + target.method_17681() / 2) * (r + target.method_17681() / 2)) continue;
                    if (d.field_1351 < -2 || d.field_1351 > 4) continue;
                    if (!Techniques.canAffect(ac, target, true)) continue;
                    bind(p.world, ac, target, p.at);
                }
        }
        if (BOUND.isEmpty()) return;
        var it = BOUND.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            class_1309 target = BloodPoison.find(srv, en.getKey());
            Bound b = en.getValue();
            // A missing or dead target is dropped without release, so it gets no immunity and
            // leaves no stain.
            if (target == null || !target.method_5805()) { it.remove(); continue; }
            if (now >= b.until) { it.remove(); release(target, b, 2); continue; }
            // ungrounded: not standing on something solid just below
            class_243 v = target.method_18798();
            boolean ungrounded = !target.method_24828()
                    || target.method_37908().method_8587(target, target.method_5829().method_989(0, -0.25, 0));
            // Horizontal velocity is zeroed. Vertical velocity may not go upward, and it is forced
            // to at least 0.6 downward while ungrounded.
            target.method_18800(0, ungrounded ? Math.min(v.field_1351, -0.6) : Math.min(v.field_1351, 0), 0);
            target.field_6017 = 0;
            target.field_6037 = true;
            if (target instanceof class_1308 m) { m.method_5942().method_6340(); m.method_6100(false); }
            class_243 pos = target.method_19538();
            // non-players in the air are lowered toward solid ground, ignoring fluids
            if (ungrounded && !(target instanceof class_3222)
                    && target.method_37908() instanceof class_3218 sl) {
                // Casts 24 down. With no hit, groundY becomes y-0.7, so the target just drops 0.7.
                // For example, from y 70 with ground at 68, the target goes to 69.3, then 68.6,
                // then 68, where on-ground is set.
                class_3965 ray = sl.method_17742(new class_3959(
                        pos, pos.method_1031(0, -24, 0), class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, target));
                double groundY = ray.method_17783() == class_239.class_240.field_1333
                        ? pos.field_1351 - 0.7 : ray.method_17784().field_1351;
                // drop at most 0.7 per tick
                double floor = Math.max(groundY, pos.field_1351 - 0.7);
                target.method_24203(b.anchor.field_1352, floor, b.anchor.field_1350);
                // The anchor height follows, so later snaps use the lowered y. The continue skips
                // the pull below for this tick.
                b.anchor = new class_243(b.anchor.field_1352, floor, b.anchor.field_1350);
                if (floor <= groundY + 1e-3) target.method_24830(true);
                continue;
            }
            // pull the target back onto its anchor; players are corrected through their connection
            if (Math.hypot(pos.field_1352 - b.anchor.field_1352, pos.field_1350 - b.anchor.field_1350) > 0.15
                    || (pos.field_1351 > b.anchor.field_1351 + 0.2 && !ungrounded)) {
                if (target instanceof class_3222 sp)
                    sp.field_13987.method_14363(b.anchor.field_1352,
                            Math.min(pos.field_1351, b.anchor.field_1351),
                            b.anchor.field_1350, sp.method_36454(), sp.method_36455());
                else target.method_24203(b.anchor.field_1352, Math.min(pos.field_1351, b.anchor.field_1351), b.anchor.field_1350);
            }
            // While airborne, the anchor height follows the target, so its fall is not undone by
            // the rise check.
            if (ungrounded) b.anchor = new class_243(b.anchor.field_1352, target.method_23318(), b.anchor.field_1350);
        }
        // drop expired immunities now and then
        if (now % 200 == 0) IMMUNE.values().removeIf(until -> until < now);
    }

    /** A dodge while bound shortens the hold. */
    static void onDodge(class_1309 target) {
        // Each dodge takes bindDodgeCut ticks off the hold unless the "bind" switch is on, and
        // tick releases the target once now reaches until. struggles counts every dodge
        // regardless.
        Bound b = BOUND.get(target.method_5667());
        if (b == null) return;
        if (!Blood.broken("bind")) b.until -= cfg().bindDodgeCut;
        b.struggles++;
        BloodNet.fx(target, BloodNet.FX_BIND, s -> s.writeByte(BloodNet.BIND_STRUGGLE));
        if (target.method_37908() instanceof class_3218 sl)
            sl.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(), BloodSounds.BIND, class_3419.field_15248, 0.5f, 1.4f);
    }

    /** Slashing or explosive damage cuts the target free. */
    static void onDamaged(class_1309 target, class_1282 ds) {
        Bound b = BOUND.get(target.method_5667());
        if (b == null) return;
        // Any other damage leaves the hold in place.
        if (!ds.method_48789(SLASH) && !ds.method_48789(class_8103.field_42246)) return;
        cuts++;
        BOUND.remove(target.method_5667());
        release(target, b, 3); // 3 = cut free
    }

    /**
     * Ends a hold without release: it removes the speed modifier but gives no immunity, tag
     * removal, effects or stain. It does nothing when no hold exists.
     */
    static void forget(class_1309 e) {
        if (BOUND.remove(e.method_5667()) != null) {
            var ms = e.method_5996(class_5134.field_23719);
            if (ms != null) ms.method_6200(MOD_BOUND);
        }
    }

    /**
     * Also drops pending nets in every world.
     */
    static void clear() { BOUND.clear(); IMMUNE.clear(); PENDING.clear(); nets = 0; cuts = 0; pulled = 0; }
}
