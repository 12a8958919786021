package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Paralysis — who is frozen, and for how long. Server only.
 *
 *  <p>Mobs are frozen by switching their AI off, players by a movement speed modifier and by
 *  blocking their item, block and entity actions. A freeze ends when its ticks run out, when the
 *  target dies, or when its owning domain is released.
 *
 *  <p>Stop-time: while frozen, the techniques of the one who froze the target may take at most
 *  [cap] of its maximum health; see [cap]. */
public final class Paralysis {
    private Paralysis() {}

    public static final int VOID = 0;
    public static final int FLASH = 1;

    public static final String TAG = "quatero_paralyzed";
    public static final String KEEP = "quatero_paralyzed_keep"; // mob's AI was already off: leave it off

    /**
     * The UUID is fixed so the same modifier can be found and removed later, including on join
     * after a restart.
     */
    private static final UUID MOD_FREEZE = UUID.fromString("5b2e8c1d-3f4a-4e6b-9c7d-8a1f2e3d4c5b");

    public static final class Entry {
        public final UUID uuid;
        public final int kind;
        public final int total;
        public int left;
        public final int domainId; // owning domain
        public final float cap;    // stop-time: max fraction of maxHealth that may be taken
        public final float startHp; // health + absorption at the freeze
        @Nullable
        public final UUID gojo;    // who froze it: only this attacker is capped
        final int staggerPre, nextWave; // stagger before the freeze; ticks to the next wave (<0 none)
        public final boolean noAi, keep;
        boolean capped;
        int missing;

        Entry(UUID uuid, int kind, int total, int domainId, float cap, float startHp, @Nullable UUID gojo,
              int staggerPre, boolean noAi, boolean keep, int nextWave) {
            this.uuid = uuid; this.kind = kind; this.total = total; this.left = total; this.domainId = domainId;
            this.cap = cap; this.startHp = startHp; this.gojo = gojo; this.staggerPre = staggerPre;
            this.noAi = noAi; this.keep = keep; this.nextWave = nextWave;
        }
    }

    /**
     * Keyed by the target's UUID. There is at most one freeze per entity, and a newer one replaces
     * the older.
     */
    private static final Map<UUID, Entry> TABLE = new HashMap<>();

    public static int applied, capped, cleaned;

    static void init() {
        ServerTickEvents.END_SERVER_TICK.register(Paralysis::tick);

        // Death of a paralyzed entity: release it.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> { if (TABLE.containsKey(e.method_5667())) release(e, true); });
        ServerEntityEvents.ENTITY_LOAD.register(Paralysis::onLoad);

        // A player joining while not frozen must not keep a stale speed modifier.
        ServerPlayConnectionEvents.JOIN.register(
                (h, s, srv) -> { if (!frozen(h.field_14140)) setFreeze(h.field_14140, false); });
        // Released while entities can still be found, so AI and speed come back before the world
        // is saved.
        ServerLifecycleEvents.SERVER_STOPPING.register(Paralysis::releaseAll);
        ServerLifecycleEvents.SERVER_STOPPED.register(srv -> TABLE.clear());

        // Hands locked: frozen players cannot use items, blocks or entities, nor attack.
        // Walking is stopped by the speed modifier in setFreeze().
        UseItemCallback.EVENT.register((p, w, hand) ->
                w.field_9236 || !frozen(p) ? class_1271.method_22430(class_1799.field_8037)
                        : class_1271.method_22431(p.method_5998(hand)));
        UseBlockCallback.EVENT.register((p, w, hand, hr) ->
                w.field_9236 || !frozen(p) ? class_1269.field_5811 : class_1269.field_5814);
        UseEntityCallback.EVENT.register((p, w, hand, e, hr) ->
                w.field_9236 || !frozen(p) ? class_1269.field_5811 : class_1269.field_5814);
        AttackEntityCallback.EVENT.register((p, w, hand, e, hr) ->
                w.field_9236 || !frozen(p) ? class_1269.field_5811 : class_1269.field_5814);
        AttackBlockCallback.EVENT.register((p, w, hand, pos, dir) ->
                w.field_9236 || !frozen(p) ? class_1269.field_5811 : class_1269.field_5814);
    }

    /** The wither and the ender dragon cannot be paralyzed. */
    public static boolean immune(class_1297 e) { return e instanceof class_1528 || e instanceof class_1510; }

    /** Whether [e]'s box, grown by 0.3, touches [gojo]'s box in the same world. */
    public static boolean touching(class_1297 e, class_1297 gojo) {
        // The world check comes first, and the box grows by 0.3 on every side.
        return e.method_37908() == gojo.method_37908()
                && e.method_5829().method_1014(0.3).method_994(gojo.method_5829());
    }

    public static boolean frozen(class_1297 e) { return TABLE.containsKey(e.method_5667()); }

    @Nullable public static Entry get(class_1297 e) { return TABLE.get(e.method_5667()); }

    /** Freezes [target] for [ticks]. Returns the new entry, or null if it cannot be frozen. */
    @Nullable
    public static Entry apply(@Nullable class_1309 gojo, class_1309 target, int ticks, int kind,
                              float cap, int domainId, float startHp, int nextWave) {
        // Returns null for zero or negative ticks, for dead targets and for immune targets.
        if (ticks <= 0 || !target.method_5805() || immune(target)) return null;
        // The early release restores AI, speed and stagger first, so the stagger read below is the
        // real one from before the freeze.
        if (TABLE.containsKey(target.method_5667())) release(target, true); // replaced: restore before recording

        Techniques.interrupt(target);
        var hit = Combat.peek(target);
        // The stagger is saved before stagger() overwrites it, so an early release can give back
        // what remains.
        int pre = hit != null ? hit.stagger : 0;
        Combat.stagger(target, ticks); // the target is not a combatant for as long as the freeze holds

        boolean noAi = false, keep = false;
        if (target instanceof class_3222 p) {
            setFreeze(p, true);
            p.method_6075();
        } else if (target instanceof class_1308 mob) {
            // KEEP is stored on the mob itself, so onLoad still knows to leave the AI off after a
            // reload.
            if (mob.method_5987()) { keep = true; mob.method_5780(KEEP); } // AI already off: keep it off on release
            else { // switch AI off and turn it back on at release
                mob.method_5977(true);
                noAi = true;
            }
            mob.method_5780(TAG);
        }

        // A NaN startHp means the current health plus absorption is measured here.
        Entry e = new Entry(target.method_5667(), kind, ticks, domainId, cap,
                Float.isNaN(startHp) ? target.method_6032() + target.method_6067() : startHp,
                gojo == null ? null : gojo.method_5667(), pre, noAi, keep, nextWave);
        TABLE.put(target.method_5667(), e);
        Net.anim(target, "gojo:paralyzed", ticks, false, "");
        notify(target, e);
        applied++;
        return e;
    }

    /** Removes the freeze. When [early], the stagger goes back to what would be left of the one
     *  the target had before the freeze. */
    public static void release(class_1309 target, boolean early) {
        // Removing the entry first makes a second release a no-op.
        Entry e = TABLE.remove(target.method_5667());
        if (e == null) return;
        if (target instanceof class_3222 p) setFreeze(p, false);
        if (target instanceof class_1308 mob) {
            if (e.noAi) mob.method_5977(false);
            mob.method_5738(TAG); mob.method_5738(KEEP);
        }
        if (early && target.method_5805()) {
            var s = Combat.peek(target);
            // Only a stagger that still fits within the freeze's remaining ticks is rewritten. A
            // larger one came from elsewhere and is kept. Example: staggerPre 25, total 40, left
            // 30 gives 25 - 10 = 15.
            if (s != null && s.stagger > 0 && s.stagger <= e.left)
                s.stagger = Math.max(0, e.staggerPre - (e.total - e.left));
            Net.anim(target, "gojo:paralyzed", 1, false, ""); // end the pose after one tick
        }
        // Sending left = 0 tells the player's card that the freeze is over.
        e.left = 0;
        notify(target, e);
    }

    /** Releases everyone frozen by the given domain. */
    static void releaseDomain(MinecraftServer server, int domainId) {
        // Iterates over a copy, because release() removes entries from TABLE.
        for (Entry e : new ArrayList<>(TABLE.values())) {
            if (e.domainId != domainId) continue;
            class_1309 t = find(server, e.uuid);
            if (t != null) release(t, true); else TABLE.remove(e.uuid); // not found: just forget
        }
    }

    /** Releases everyone, e.g. when the server stops. */
    public static void releaseAll(MinecraftServer server) {
        // Targets that cannot be found are not restored. clear() drops their entries.
        for (Entry e : new ArrayList<>(TABLE.values())) {
            class_1309 t = find(server, e.uuid);
            if (t != null) release(t, true);
        }
        TABLE.clear();
    }

    /** TABLE lives in memory only, but the tags are saved with the mob. A mob loaded with the
     *  tag and no entry gets its tags removed and, unless its AI was already off, its AI back. */
    public static void onLoad(class_1297 e, class_3218 world) {
        if (!(e instanceof class_1308 mob)) return;
        var tags = mob.method_5752();
        // Only tagged mobs without a live entry are cleaned, so a mob that is currently frozen is
        // left alone.
        if (!tags.contains(TAG) || TABLE.containsKey(mob.method_5667())) return;
        boolean keep = tags.contains(KEEP);
        mob.method_5738(TAG);
        mob.method_5738(KEEP);
        if (!keep) mob.method_5977(false);
        cleaned++;
    }

    // ---- tick --------------------------------------------------------------

    static void tick(MinecraftServer server) {
        if (TABLE.isEmpty()) return;
        for (Entry e : new ArrayList<>(TABLE.values())) {
            class_1309 t = find(server, e.uuid);
            if (t == null) { // not found: keep counting down, forget after 200 ticks missing
                // An absent target still loses time. It is forgotten when its ticks run out or
                // after 200 ticks missing, whichever comes first.
                if (--e.left <= 0 || ++e.missing > 200) TABLE.remove(e.uuid);
                continue;
            }
            e.missing = 0;
            if (!t.method_5805()) { release(t, true); continue; }
            // A natural end passes early = false, so the stagger that ran down with the freeze is
            // not touched.
            if (--e.left <= 0) { release(t, false); continue; }
            // Applied every tick, so the modifier is back even if something removed it.
            if (t instanceof class_3222 p) setFreeze(p, true); // reapply the speed modifier
            else if (e.noAi && t instanceof class_1308 mob && !mob.method_24828())
                Force.hold(mob); // mob without AI that is off the ground
        }
    }

    // ---- lookup ------------------------------------------------------------

    /** Finds a living entity by UUID: players first, then every dimension. */
    @Nullable
    private static class_1309 find(MinecraftServer server, UUID id) {
        class_3222 p = server.method_3760().method_14602(id);
        if (p != null) return p;
        for (class_3218 w : server.method_3738()) {
            class_1297 e = w.method_14190(id);
            if (e instanceof class_1309 l) return l;
        }
        return null;
    }

    /** Freeze for players = movement speed multiplied by zero. The modifier UUID is fixed. */
    private static void setFreeze(class_3222 p, boolean on) {
        class_1324 inst = p.method_5996(class_5134.field_23719);
        if (inst == null) return;
        if (!on) { inst.method_6200(MOD_FREEZE); return; }
        // The attribute rejects a second modifier with the same UUID, so it is added only when
        // absent.
        if (inst.method_6199(MOD_FREEZE) == null)
            inst.method_26835(new class_1322(MOD_FREEZE, "quatero paralysis", -1.0, class_1322.class_1323.field_6331));
    }

    // ---- stop-time ---------------------------------------------------------

    /** Stop-time: how much of [raw] still fits into [cap] of maxHp, after what the target has
     *  already lost ([lost], clamped at zero). Returns 0 when the quota is used up. */
    public static float stopCapAllow(float maxHp, float cap, float lost, float raw) {
        // NaN, zero or negative raw lets nothing through.
        if (!(raw > 0f)) return 0f;
        // Without a cap the whole blow passes.
        if (!(cap > 0f)) return raw;
        // Example: maxHp 20 and cap 0.25 give a quota of 5. With 3 already lost, a raw of 4 is cut
        // to 2.
        return Math.max(0f, Math.min(raw, maxHp * cap - Math.max(0f, lost)));
    }

    /** Technique hook: how much of [raw], which [attacker]'s technique is about to deal to
     *  [target], may go through. Only the one who froze the target is capped; 0 means the blow
     *  is stopped completely. */
    public static float cap(@Nullable class_1309 attacker, class_1297 target, float raw) {
        // Blows with no attacker, against non-living targets, or with non-positive or NaN raw are
        // returned unchanged.
        if (attacker == null || !(target instanceof class_1309 t) || !(raw > 0f)) return raw;
        Entry e = TABLE.get(t.method_5667());
        if (e == null || !(e.cap > 0f) || !attacker.method_5667().equals(e.gojo)) return raw;

        float allow = stopCapAllow(t.method_6063(), e.cap,
                e.startHp - (t.method_6032() + t.method_6067()), raw);
        if (allow <= 0f) {
            capped++;
            // tell clients the blow was stopped
            class_243 impact = Infinity.stopPoint(t, attacker.method_33571());
            GojoNet.fx(t, GojoNet.FX_INF, b -> {
                b.method_10804(attacker.method_5628());
                b.writeDouble(impact.field_1352); b.writeDouble(impact.field_1351); b.writeDouble(impact.field_1350);
                b.writeFloat(raw); b.writeByte(5); b.writeByte(0);
            });
            // The player's card is sent only on the first stopped blow, not on every one.
            if (!e.capped) { e.capped = true; notify(t, e); }
        }
        return allow;
    }

    // ---- UI ----------------------------------------------------------------

    /** Stop-time quota left as a percentage 0..100, or 255 when there is no cap. */
    private static int capLeft(class_1309 t, Entry e) {
        if (!(e.cap > 0f)) return 255; // no cap
        float max = e.cap * t.method_6063();
        // Example: cap 0.25 with maxHp 20 gives 5. With 2 lost that is 0.6, or 60. The 0.001 floor
        // avoids dividing by zero.
        float left = Math.max(0f, Math.min(1f, (max - Math.max(0f, e.startHp - (t.method_6032() + t.method_6067()))) / Math.max(0.001f, max)));
        return Math.round(left * 100f);
    }

    /** Sends the frozen player its full state: ticks left, ticks to the next wave, kind and the
     *  cap bar. */
    private static void notify(class_1309 t, Entry e) {
        if (!(t instanceof class_3222 p)) return; // only players get the card
        int left = e.left;
        // Ticks elapsed are subtracted from nextWave. Example: nextWave 40, total 100, left 80
        // gives 20. A negative nextWave is sent as -1.
        int wave = e.nextWave < 0 ? -1 : Math.max(0, e.nextWave - (e.total - e.left));
        int kind = e.kind;
        int capPct = e.capped ? 0 : capLeft(t, e); // capped: empty bar
        GojoNet.fxTo(List.of(p), GojoNet.FX_PARALYZE, p.method_5628(), b -> {
            b.method_10804(left); b.writeByte(kind); b.method_10804(wave); b.writeByte(capPct);
        });
    }
}
