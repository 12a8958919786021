package net.quatero.technique.mahito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.quatero.jujutsu.Spirits;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1543;
import net.minecraft.class_1640;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3988;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Transfigured Humans: the soul stock, the active puppets capped by the caster's grade, morphing
 *  a mob into a puppet, storing back, throwing out, and isomers. */
final class Humans {
    private Humans() {}

    static TransfigConfig cfg() { return MahitoModule.CONFIG; }

    /** The grade-scaled cap on active puppets; 3 when none is configured. */
    static int cap(class_1309 c) {
        var g = Spirits.gradeOf(c, Spirits.Grade.SPECIAL);
        int[] caps = cfg().mhHumanCap;
        // The grade ordinal is clamped to the last entry: caps {2,3,5} with ordinal 4 gives 5.
        return caps == null || caps.length == 0 ? 3 : caps[Math.min(g.ordinal(), caps.length - 1)];
    }

    /** All of {@code o}'s living Transfigured in phase 0 or 1 within 160 blocks. */
    static List<TransfiguredEntity> active(class_1309 o) {
        var out = new ArrayList<TransfiguredEntity>();
        if (!(o.method_37908() instanceof class_3218 sl)) return out;
        // Phases other than 0 and 1 are excluded.
        for (var h : sl.method_18023(MahitoModule.TRANSFIGURED,
                o.method_5829().method_1014(160.0), owned -> owned.method_5805()
                && o.method_5667().equals(owned.method_6139()) && (owned.phase() == 0 || owned.phase() == 1))) {
            out.add(h);
        }
        return out;
    }

    static MahitoData data(class_1309 c) { return c.getAttachedOrCreate(MahitoModule.DATA); }
    static int stock(class_1309 c) { return data(c).stock.size(); }
    static boolean room(class_1309 c) { return stock(c) < cfg().mhStockMax; }

    /** Active puppets counted by unit, so pieces sharing a unit count once; the "unit" break key
     *  counts each entity. */
    static int activeUnits(class_1309 o) {
        if (MahitoBreak.on("unit")) return active(o).size();
        var units = new HashSet<UUID>();
        for (var t : active(o)) units.add(t.unitId());
        return units.size();
    }

    /** Units already credited to the stock; the first stored piece of a unit credits it and sends
     *  the other pieces into storing as well. */
    static final Set<UUID> CREDITED = new HashSet<>();
    static void stored(class_1309 o, TransfiguredEntity t) {
        if (MahitoBreak.on("store")) return;
        boolean unit = !MahitoBreak.on("unit");  // "unit" break key: per-entity accounting
        if (unit) {
            // A piece marked credited, or from an already-credited unit, adds nothing, so a unit
            // is paid out once.
            if (t.credited || (t.unit != null && CREDITED.contains(t.unit))) return;
            if (t.unit != null) {
                CREDITED.add(t.unit);
                // the rest of the unit is stored along with it
                if (t.method_37908() instanceof class_3218 sl) {
                    for (var partner : sl.method_18023(MahitoModule.TRANSFIGURED,
                            t.method_5829().method_1014(160.0),
                            p -> p != t && p.method_5805() && t.unit.equals(p.unit))) {
                        partner.credited = true; // its own storing won't credit again
                        partner.beginStore();
                    }
                }
            }
        }
        // a unit credits its worth in souls, as far as the stock has room
        int inc = unit ? t.worth : 1;
        // Each soul is stored as the ordinal of the stored piece's variant.
        for (int i = 0; i < inc && room(o); i++) data(o).stock.add(t.variant().ordinal());
    }

    /** Spawn a puppet at {@code pos} facing {@code yaw}. */
    static TransfiguredEntity spawn(class_3218 sl, class_1309 owner, TransfiguredEntity.Variant v, class_243 pos, float yaw) {
        var t = MahitoModule.TRANSFIGURED.method_5883(sl);
        // Thrown if the entity type cannot create an instance.
        if (t == null) throw new IllegalStateException("transfigured");
        t.setVariant(v);
        if (owner != null) t.setOwner(owner);
        t.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, 0);
        t.method_5847(yaw);
        t.method_5636(yaw);
        unstick(sl, t);   // never born inside a block
        sl.method_8649(t);
        return t;
    }

    /** Move a puppet that collides with blocks to the nearest free spot found in eight horizontal
     *  directions or straight up, in 0.25 steps up to 2 blocks. */
    static void unstick(class_3218 sl, TransfiguredEntity t) {
        if (MahitoBreak.on("wallhurt")
                || sl.method_17892(t)) return;
        class_243 base = t.method_19538();
        // Distances grow in the outer loop, so a closer free spot always wins over a farther one;
        // if none of the 72 candidates fits, the puppet stays put.
        for (double d = 0.25; d <= 2.0; d += 0.25) {
            for (int i = 0; i < 9; i++) {
                // Indices 0 to 7 are yaws 45 degrees apart; index 8 is straight up.
                class_243 v = i == 8 ? new class_243(0, d, 0) : class_243.method_1030(0.0F, i * 45).method_1021(d);
                if (sl.method_8587(t, t.method_5829().method_997(v))) {
                    t.method_5808(base.field_1352 + v.field_1352, base.field_1351 + v.field_1351,
                            base.field_1350 + v.field_1350, t.method_36454(), t.method_36455());
                    return;
                }
            }
        }
    }

    /** Spend the newest stock soul and throw it as a flick; refused with an empty stock or at the
     *  grade cap. */
    static boolean release(class_1309 c) {
        var data = data(c);
        if (data.stock.isEmpty()) { TransfigTechnique.tell(c, "no_stock"); return false; }
        // Both checks come before the soul is removed, so a refusal costs nothing.
        if (activeUnits(c) >= cap(c)) { TransfigTechnique.tell(c, "cap", cap(c)); return false; }
        data.stock.remove(data.stock.size() - 1);
        if (MahitoBreak.on("release")) return true;  // "release" break key: the soul is spent for nothing
        FlickEntity.throwFrom(c);
        MahitoSounds.play(c, MahitoSounds.FLICK, 1.0f, 1.0f);
        return true;
    }

    /** Drop a point onto the top of the first block shape found within 8 blocks below it;
     *  otherwise returns the point 8 blocks lower. */
    static class_243 groundBelow(class_1297 any, class_243 from) {
        for (int i = 0; i < 8; i++) {
            // The 0.01 drop makes a point resting exactly on a block top find that block instead
            // of the air above.
            var pos = class_2338.method_49637(from.field_1352, from.field_1351 - 0.01, from.field_1350);
            var shape = any.method_37908().method_8320(pos).method_26220(any.method_37908(), pos);
            if (!shape.method_1110()) return new class_243(from.field_1352,
                    pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052), from.field_1350);
            from = from.method_1031(0, -1, 0);
        }
        return from;
    }

    /** Two stored souls become an isomer in front of the caster, up to {@code mhIsomerMax} within 64 blocks. */
    static boolean isomer(class_1309 c) {
        var data = data(c);
        if (data.stock.size() < 2) { TransfigTechnique.tell(c, "need_two"); return false; }
        int babies = 0;
        if (c.method_37908() instanceof class_3218 sl) {
            for (var t : sl.method_18023(MahitoModule.TRANSFIGURED,
                    c.method_5829().method_1014(64.0),
                    h -> h.method_5805() && c.method_5667().equals(h.method_6139())
                            && h.variant() == TransfiguredEntity.Variant.ISOMER)) {
                babies++;
            }
        }
        // Only puppets already turned into isomers count toward mhIsomerMax.
        if (babies >= cfg().mhIsomerMax) { TransfigTechnique.tell(c, "cap", cfg().mhIsomerMax); return false; }
        data.stock.remove(data.stock.size() - 1);
        data.stock.remove(data.stock.size() - 1);
        // 2.2 blocks ahead and one block up, then dropped to the ground.
        class_243 at = groundBelow(c, c.method_19538().method_1019(class_243.method_1030(0.0F, c.method_36454()).method_1021(2.2)).method_1031(0, 1, 0));
        var baby = spawn((class_3218) c.method_37908(), c, TransfiguredEntity.Variant.LANKY, at, c.method_36454());
        if (!MahitoBreak.on("isomer")) baby.makeIsomer();
        // refresh the size for the isomer before clearing it from blocks
        baby.method_18382();
        unstick((class_3218) c.method_37908(), baby);
        MahitoSounds.play(c, MahitoSounds.ISOMER, 1.2f, 1.0f);
        return true;
    }

    /** Start storing every standing puppet within {@code mhStoreRange}, as far as the stock has room. */
    static int storeAll(class_1309 c) {
        int stored = 0;
        // Room is measured once; puppets begun here are counted against it before their souls
        // arrive.
        int room = cfg().mhStockMax - stock(c);
        for (var t : active(c)) {
            if (stored >= room) break;
            // Squared distances, so the range itself is squared.
            if (t.method_5858(c) > cfg().mhStoreRange * cfg().mhStoreRange) continue;
            if (t.phase() == 1) { t.beginStore(); stored++; }
        }
        if (stored == 0) TransfigTechnique.tell(c, room <= 0 ? "stock_full" : "none_near");
        return stored;
    }

    // ── Morph: a mob is held still for mhMorphTicks, then bursts into a Transfigured ────

    record Job(UUID source, @Nullable UUID owner, long start, TransfiguredEntity.Variant variant) {}
    static final Map<UUID, Job> JOBS = new HashMap<>();

    /** Freeze a mob and queue its transfiguration. */
    static void morph(class_1309 c, class_1308 m) {
        m.method_5977(true);
        m.method_5684(true);
        m.method_18799(class_243.field_1353);
        m.method_5971();
        // Keyed by the mob, so morphing it again replaces the job and restarts its timer.
        JOBS.put(m.method_5667(), new Job(m.method_5667(), c.method_5667(),
                m.method_5682().method_3780(), variantFor(m)));
        MahitoNet.morph(m, c);
    }

    /** Whether the entity is queued for transfiguration. */
    static boolean morphing(class_1297 e) { return JOBS.containsKey(e.method_5667()); }

    /** Short mobs become crawlers, villagers, illagers and witches lanky, everything else brutes. */
    static TransfiguredEntity.Variant variantFor(class_1297 m) {
        if (m.method_17682() < 1.0f) return TransfiguredEntity.Variant.CRAWLER;
        if (!(m instanceof class_3988 || m instanceof class_1543
                || m instanceof class_1640)) return TransfiguredEntity.Variant.BRUTE;
        return TransfiguredEntity.Variant.LANKY;
    }

    /** Advance queued morphs; a finished one bursts the mob and spawns the Transfigured in its place
     *  (stored straight away when the owner is at the cap). */
    static void tick(MinecraftServer server) {
        if (JOBS.isEmpty()) return;
        long now = server.method_3780();
        // Iterates over a copy because finished and invalid jobs are removed while looping.
        for (Job j : new ArrayList<>(JOBS.values())) {
            class_1297 e = null;
            for (var lvl : server.method_3738()) {
                e = lvl.method_14190(j.source());
                if (e != null) break;
            }
            // A mob that vanished, died or is no longer a mob drops its job without spawning.
            if (!(e instanceof class_1308 m) || !m.method_5805()) { JOBS.remove(j.source()); continue; }
            m.method_18800(0, Math.min(0, m.method_18798().field_1351), 0);  // held in place, only falling allowed
            if (now - j.start() < cfg().mhMorphTicks) continue;
            JOBS.remove(j.source());
            var sl = (class_3218) m.method_37908();
            class_243 at = m.method_19538();
            float yaw = m.method_43078();
            // The owner is only looked up in the mob's level; an absent or dead owner still costs
            // the mob, but nothing spawns.
            var owner = j.owner() == null ? null : (sl.method_14190(j.owner()) instanceof class_1309 o && o.method_5805() ? o : null);
            MahitoNet.burstAt(sl, at, m.method_17681(), m.method_17682(), true);
            if (owner != null && Spirits.of(m) != null) Spirits.fireAbsorbed(m, owner);
            m.method_31472();
            if (owner == null) continue;
            // over the cap the new puppet goes to the stock; with no room there either, nothing spawns
            boolean capOk = activeUnits(owner) < cap(owner);
            if (!capOk && !room(owner)) { TransfigTechnique.tell(owner, "full"); continue; }
            var t = spawn(sl, owner, j.variant(), at, yaw);
            if (!capOk) t.storeWhenUp = true;  // stored as soon as it stands up
        }
    }

    static void clear() { JOBS.clear(); }

}
