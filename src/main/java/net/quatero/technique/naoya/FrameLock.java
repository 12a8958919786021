package net.quatero.technique.naoya;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.PlayerMove;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1665;
import net.minecraft.class_1668;
import net.minecraft.class_1676;
import net.minecraft.class_1682;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3857;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The frame: freezes a living entity in place for a number of ticks.
 *
 * <ul>
 *   <li>A framed player can't use items, blocks or entities, and can't attack.</li>
 *   <li>The first hit on a framed target from an attacker is scaled up and <em>smashes</em> the
 *       frame next tick: the target is released, knocked away and takes extra damage.</li>
 *   <li>Projectiles can be held in place for a while, then dropped, fizzled or let go.</li>
 * </ul>
 *
 * <p>The {@link Entry} table lives only in memory; leftover tags on entities loaded later are
 * cleaned by {@link #onLoad}.
 */
public final class FrameLock {

    private FrameLock() {}

    /** Entity tags: framed, mob whose AI was already off before the frame, and can't be framed. */
    public static final String TAG = "quatero_framed", KEEP = "quatero_framed_keep";
    public static final String IMMUNE_TAG = "quatero_frame_immune";

    /**
     * A fixed id lets the modifier be found and removed after the entry itself is gone.
     */
    private static final UUID MOD_FREEZE = UUID.fromString("1f6c3b2a-8d4e-4a71-b9c5-3e2d1a0f7c84");

    /** One entry per framed entity. */
    public static final class Entry {
        public final UUID uuid;
        public final int total;
        public int left;
        public final boolean self;
        public final float panelYaw;
        /** Stagger held before the frame overwrote it - used to give it back on release. */
        final int staggerPre;
        final boolean noAi;          // mob: we turned its AI off, so we turn it back on
        final boolean keep;          // mob: AI was already off before us
        final boolean gravityWas;
        @Nullable final UUID by;
        /**
         * Anchor position taken when the frame starts; the target is pulled back to it every tick.
         */
        final class_243 at;
        /**
         * Consecutive ticks the target wasn't found; reset whenever it is.
         */
        int missing;

        Entry(UUID uuid, int total, boolean self, float panelYaw, int staggerPre, boolean noAi,
              boolean keep, boolean gravityWas, @Nullable UUID by, class_243 at) {
            this.uuid = uuid;
            this.total = total;
            this.left = total;
            this.self = self;
            this.panelYaw = panelYaw;
            this.staggerPre = staggerPre;
            this.noAi = noAi;
            this.keep = keep;
            this.gravityWas = gravityWas;
            this.by = by;
            this.at = at;
        }
    }

    private static final Map<UUID, Entry> TABLE = new HashMap<>();
    /** Server tick until which a released entity can't be framed again. */
    private static final Map<UUID, Long> IMMUNE = new HashMap<>();

    /** A smash queued during a damage event, resolved next tick. */
    private record Smash(UUID victim, @Nullable class_1309 by, class_243 dir) {}
    /** Smashes waiting for the next tick. */
    private static final List<Smash> SMASHES = new ArrayList<>();

    // Telemetry counters.
    public static int applied, smashed, selfApplied, refusedImmune, cleaned;
    public static float lastSmashBonus;
    public static float lastSmashScaled;

    // Hold kinds: what happens to a held projectile when the hold ends.
    static final int HOLD_DROP = 0;
    static final int HOLD_FIZZLE = 1;
    static final int HOLD_OWN = 2;

    static ProjectionConfig cfg() {
        return NaoyaModule.CONFIG;
    }

    // ── hooks ──────────────────────────────────────────────────────────────

    static void init() {
        // A framed entity that dies is released.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, src) -> {
            if (TABLE.containsKey(entity.method_5667())) release(entity, false, null);
        });
        ServerEntityEvents.ENTITY_LOAD.register(FrameLock::onLoad);
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> {
            // A player who isn't framed loses any leftover modifier, for example from a frame
            // dropped while the player was offline.
            if (!frozen(h.field_14140)) setFreeze(h.field_14140, false);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(FrameLock::releaseAll);
        // These maps are static, so they are emptied here or they would outlast the server.
        ServerLifecycleEvents.SERVER_STOPPED.register(srv -> { TABLE.clear(); IMMUNE.clear(); SMASHES.clear(); HOLDS.clear(); });

        // A framed player can't use items, blocks or entities.
        UseItemCallback.EVENT.register((player, world, hand) ->
            !world.field_9236 && frozen(player)
                ? class_1271.method_22431(player.method_5998(hand))
                : class_1271.method_22430(class_1799.field_8037));
        UseBlockCallback.EVENT.register((player, world, hand, hit) ->
            !world.field_9236 && frozen(player)
                ? class_1269.field_5814
                : class_1269.field_5811);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
            !world.field_9236 && frozen(player)
                ? class_1269.field_5814
                : class_1269.field_5811);

        // ...and can't attack entities or blocks.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) ->
            !world.field_9236 && frozen(player)
                ? class_1269.field_5814
                : class_1269.field_5811);
        AttackBlockCallback.EVENT.register((player, world, hand, pos, dir) ->
            !world.field_9236 && frozen(player)
                ? class_1269.field_5814
                : class_1269.field_5811);

        // Held projectiles count as holds for Techniques.
        Techniques.registerHold(e -> HOLDS.containsKey(e.method_5667()));
    }

    public static boolean frozen(class_1297 e) { return TABLE.containsKey(e.method_5667()); }
    @Nullable public static Entry get(class_1297 e) { return TABLE.get(e.method_5667()); }
    public static int count() { return TABLE.size(); }

    public static boolean immune(class_1309 e) {
        if (e instanceof class_1528 || e instanceof class_1510
            || e.method_5752().contains("quatero_frame_immune")) return true;
        // Recently released entities stay immune until their window ends.
        Long until = IMMUNE.get(e.method_5667());
        // Strict comparison: at the tick equal to the stored value the target can be framed again.
        return until != null && until > now(e);
    }

    /** Server tick count, or 0 without a server. */
    static long now(class_1297 e) {
        // Without a server this is 0, so the immunity window counts from tick 0.
        return e.method_5682() == null ? 0 : e.method_5682().method_3780();
    }

    // ── framing ────────────────────────────────────────────────────────────

    /**
     * Frame {@code t} for {@code ticks}. {@code panelYaw}/{@code self} are sent to clients with the
     * effect. Returns false if the target couldn't be framed.
     */
    public static boolean apply(@Nullable class_1309 by, class_1309 t, int ticks,
                                boolean self, float panelYaw) {
        // A target already framed is refused, not re-timed. The immune refusal is only counted
        // after these checks pass.
        if (ticks <= 0 || !t.method_5805() || t.method_37908().field_9236 || frozen(t)) return false;
        if (immune(t)) { refusedImmune++; return false; }
        // frameMax caps frames across all worlds. This refusal isn't counted.
        if (count() >= cfg().frameMax) return false;

        // A self-frame doesn't interrupt the target's own technique.
        if (!self) Techniques.interrupt(t);

        // Stagger for the frame's length; the earlier stagger is kept for release.
        Combat.State st = Combat.peek(t);
        int pre = st == null ? 0 : st.stagger;
        Combat.stagger(t, ticks);

        boolean noAi = false, keep = false;
        // Read before method_5875(true) so release can put it back.
        boolean gravityWas = t.method_5740();
        t.method_5875(true);
        t.method_18799(class_243.field_1353);
        t.field_6037 = true;
        t.field_6017 = 0;

        if (t instanceof class_3222 p) {
            setFreeze(p, true);
            p.method_6075();
        } else if (t instanceof class_1308 mob) {
            // Marks a mob whose AI was already off, so neither release nor onLoad turns it on.
            if (mob.method_5987()) { keep = true; mob.method_5780(KEEP); }
            else { mob.method_5977(true); noAi = true; }
            mob.method_5942().method_6340();
        }

        t.method_5780(TAG);
        Entry e = new Entry(t.method_5667(), ticks, self, panelYaw, pre, noAi, keep, gravityWas,
                by == null ? null : by.method_5667(), t.method_19538());
        TABLE.put(t.method_5667(), e);
        applied++;
        if (self) selfApplied++;

        // Byte 0 marks a frame start. release() sends 1 for a smash, followed by the direction,
        // and 2 for any other end.
        ProjectionNet.fx(t, ProjectionNet.FX_FRAME, b -> {
            b.writeByte(ProjectionNet.FRAME_ON);
            b.method_10804(ticks);
            b.writeFloat(panelYaw);
            b.writeBoolean(self);
        });

        t.method_37908().method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(),
            self ? ProjectionSounds.NG : ProjectionSounds.FREEZE, class_3419.field_15248, 1f, 1f);
        if (t instanceof class_3222 player) Techniques.sync(player);
        return true;
    }

    /**
     * Break a frame. {@code smash} marks a frame broken by a hit, as opposed to ending on its own.
     * Safe to call on anything.
     */
    public static void release(class_1309 t, boolean smash, @Nullable class_243 dir) {
        // Removing first makes a second release a no-op and stops re-entry from restoring state
        // twice.
        Entry e = TABLE.remove(t.method_5667());
        if (e == null) return;

        if (t instanceof class_3222 p) setFreeze(p, false);
        if (t instanceof class_1308 m) {
            if (e.noAi) m.method_5977(false);
            // KEEP is always removed; with keep set, AI stays off as it was before the frame.
            m.method_5738(KEEP);
        }
        t.method_5738(TAG);
        t.method_5875(e.gravityWas);

        // If the frame's stagger is still running, set it back to the earlier stagger minus the time
        // spent framed.
        if (t.method_5805()) {
            Combat.State st = Combat.peek(t);
            // Only a stagger no longer than the frame's remaining ticks is treated as the frame's
            // own; a longer one is left alone. Example: staggerPre 30, total 100, left 40 gives
            // max(0, 30 - 60) = 0; staggerPre 80, total 60, left 20 gives 80 - 40 = 40.
            if (st != null && st.stagger > 0 && st.stagger <= e.left) {
                st.stagger = Math.max(0, e.staggerPre - (e.total - e.left));
            }
            Net.anim(t, "combat:stagger", 1, false, "");
        }

        // Short immunity so the same target isn't framed again right away.
        IMMUNE.put(t.method_5667(), now(t) + cfg().frameImmuneTicks);

        // Anyone still holding this Entry from get() sees it as finished.
        e.left = 0;
        class_243 d = dir == null ? class_243.field_1353 : dir;
        ProjectionNet.fx(t, ProjectionNet.FX_FRAME, b -> {
            b.writeByte(smash ? ProjectionNet.FRAME_SMASH : ProjectionNet.FRAME_OFF);
            if (smash) { b.writeFloat((float) d.field_1352); b.writeFloat((float) d.field_1351); b.writeFloat((float) d.field_1350); }
        });

        if (t instanceof class_3222 player) Techniques.sync(player);
    }

    /** Drops the entity's frame immunity. */
    public static void forgetImmunity(class_1297 e) { IMMUNE.remove(e.method_5667()); }

    /** Releases every frame and held projectile. */
    static void releaseAll(MinecraftServer server) {
        // Copied because release() removes from TABLE.
        List<Entry> live = new ArrayList<>(TABLE.values());
        for (Entry e : live) {
            class_1309 target = find(server, e.uuid);
            if (target != null) release(target, false, null);
        }
        // Also drops entries whose target couldn't be found, leaving their tags to onLoad.
        TABLE.clear();
        // Held projectiles are discarded.
        for (UUID id : new ArrayList<>(HOLDS.keySet())) {
            class_1297 proj = findAny(server, id);
            // stopping = true discards the projectile whatever its kind.
            if (proj != null) releaseProjectile(proj, HOLDS.get(id), true);
        }
        HOLDS.clear();
    }

    // ── persistence (chunk reload) ─────────────────────────────────────────

    /**
     * The frame table isn't saved, but the entity tags are. Anything still wearing {@link #TAG} at
     * load time without a table entry is left over from an earlier frame and gets cleaned up.
     */
    static void onLoad(class_1297 e, class_3218 level) {
        // Skips entities whose frame is still live, so a chunk reload mid-frame doesn't end it.
        if (!e.method_5752().contains(TAG) || TABLE.containsKey(e.method_5667())) return;

        boolean keep = e.method_5752().contains(KEEP);
        e.method_5738(TAG);
        e.method_5738(KEEP);
        // Gravity is set to false rather than restored, since the value from before the frame
        // isn't kept.
        if (e instanceof class_1308 m && !keep) m.method_5977(false);
        e.method_5875(false);
        cleaned++;
    }

    // ── smash ──────────────────────────────────────────────────────────────

    /**
     * Damage from an attacker to a framed target is scaled by {@code frameSmashMul} and queues a smash
     * for the next tick. Only the first such hit before the smash resolves is scaled.
     */
    static float incoming(class_1309 v, class_1282 src, float amount) {
        Entry e = TABLE.get(v.method_5667());
        if (e == null || amount <= 0) return amount;

        // No attacker, self-damage, the smash itself, or a smash already queued: pass through.
        class_1297 atk = src.method_5529();
        if (atk == null || atk == v || src.method_49708(NaoyaModule.SMASH)) return amount;
        // Only one smash per victim can be pending. Further hits before the next tick pass through
        // unscaled.
        for (Smash s : SMASHES) if (s.victim.equals(v.method_5667())) return amount;

        class_243 from = src.method_5510() != null ? src.method_5510() : atk.method_19538();
        class_243 d = v.method_19538().method_1020(from);
        // Height is dropped so the knockback direction is flat.
        class_243 dir = new class_243(d.field_1352, 0, d.field_1350);
        // A near-zero horizontal offset, such as an attacker right above, falls back to the
        // attacker's facing from method_36454().
        dir = dir.method_1027() < 1.0e-6 ? class_243.method_1030(0, atk.method_36454()) : dir.method_1029();

        // Resolved next tick, outside the damage event.
        SMASHES.add(new Smash(v.method_5667(), atk instanceof class_1309 l ? l : null, dir));
        float scaled = amount * cfg().frameSmashMul;
        lastSmashScaled = scaled;
        return scaled;
    }

    static void tick(MinecraftServer server) {
        if (!SMASHES.isEmpty()) {
            // The list is copied and cleared before resolving, so anything queued while these run
            // waits for the following tick instead of changing the list being walked.
            List<Smash> jobs = new ArrayList<>(SMASHES);
            SMASHES.clear();
            for (Smash s : jobs) {
                class_1309 v = find(server, s.victim);
                // A target released in the meantime gets no smash, although the hit that queued it
                // was already scaled.
                if (v == null || !TABLE.containsKey(s.victim)) continue;
                // Release comes before the bonus damage, so incoming() finds no entry and neither
                // scales that hit nor queues another smash.
                release(v, true, s.dir);
                smashed++;
                if (!v.method_5805()) continue;         // nothing more to do for a dead target
                ProjectionConfig cfg = cfg();
                // Knock the target away along the hit direction, at least a little upward.
                class_243 vel = v.method_18798();
                // Horizontal speed is at least 0.55 before frameKnockMul. The frame keeps velocity
                // at zero, so with a multiplier of 2 this is usually 0.55 * 2 = 1.1.
                double hv = Math.max(0.55, new class_243(vel.field_1352, 0, vel.field_1350).method_1033()) * cfg.frameKnockMul;
                // Upward speed is at least 0.25, and never negative.
                v.method_18800(s.dir.field_1352 * hv, Math.max(vel.field_1351, 0.25), s.dir.field_1350 * hv);
                v.field_6037 = true;
                float before = v.method_6032() + v.method_6067();
                v.method_5643(NaoyaModule.source(v.method_37908(), NaoyaModule.SMASH, s.by, s.by, null), cfg.frameSmash);
                // Records the drop actually measured in method_6032() + method_6067(), which can
                // differ from cfg.frameSmash.
                lastSmashBonus = before - (v.method_6032() + v.method_6067());
                v.method_37908().method_43128(null, v.method_23317(), v.method_23318() + 1, v.method_23321(),
                    ProjectionSounds.SMASH, class_3419.field_15248, 1.2f, 1f);
            }
        }

        if (!TABLE.isEmpty()) {
            // Iterates a copy because release() removes from TABLE.
            for (Entry e : new ArrayList<>(TABLE.values())) {
                class_1309 v = find(server, e.uuid);
                if (v == null) {
                    // Not loaded: keep counting down, and forget the entry once it runs out or has been
                    // missing too long. Leftover tags are cleaned when the entity loads again.
                    if (--e.left <= 0 || ++e.missing > 200) TABLE.remove(e.uuid);
                    continue;
                }
                e.missing = 0;

                if (!v.method_5805()) { release(v, false, null); continue; }

                // Made frame-immune while framed: let go.
                if (v.method_5752().contains("quatero_frame_immune")) { release(v, false, null); continue; }

                // Example: with ticks = 3, left goes 2, 1, 0 and the release happens on the third
                // tick call.
                if (--e.left <= 0) { release(v, false, null); continue; }

                // Hold still and keep fall distance from building up.
                v.method_18799(class_243.field_1353);
                v.field_6017 = 0;

                if (v instanceof class_3222 p) {
                    // setFreeze only adds the modifier when it is missing, so this puts it back if
                    // something removed it.
                    setFreeze(p, true);         // refresh the speed modifier
                    // A player who drifted from the anchor is put back through keepLook.
                    if (p.method_19538().method_1025(e.at) > 0.25) PlayerMove.keepLook(p, e.at.field_1352, e.at.field_1351, e.at.field_1350);
                } else if (v.method_19538().method_1025(e.at) > 1.0e-4) {
                    v.method_5808(e.at.field_1352, e.at.field_1351, e.at.field_1350, v.method_36454(), v.method_36455());
                }
            }
        }

        tickHolds(server);
        // Bounded window + occasional pruning - an expired entry is a no-op, so this can never
        // GRANT anything; stale rows just linger (cheap) until swept.
        if (!IMMUNE.isEmpty() && server.method_3780() % 40 == 0) {
            long now = server.method_3780();
            IMMUNE.values().removeIf(until -> until <= now);
        }
    }

    @Nullable
    static class_1309 find(MinecraftServer server, UUID id) {
        // Players are found through the player list first; other entities need a search of every
        // world.
        class_3222 p = server.method_3760().method_14602(id);
        if (p != null) return p;
        // Non-player entities: search every world.
        for (class_3218 level : server.method_3738())
            if (level.method_14190(id) instanceof class_1309 l) return l;
        return null;
    }

    @Nullable
    static class_1297 findAny(MinecraftServer server, UUID id) {
        for (class_3218 level : server.method_3738()) {
            class_1297 e = level.method_14190(id);
            if (e != null) return e;
        }
        return null;
    }

    // ── the attribute ──────────────────────────────────────────────────────

    private static void setFreeze(class_3222 player, boolean on) {
        class_1324 inst = player.method_5996(class_5134.field_23719);
        if (inst == null) return;                   // no movement speed attribute - nothing to freeze
        if (!on) { inst.method_6200(MOD_FREEZE); return; }
        // -1.0 MULTIPLY_TOTAL brings movement speed down to zero.
        if (inst.method_6199(MOD_FREEZE) == null)
            inst.method_26835(new class_1322(MOD_FREEZE, "quatero frame", -1.0, class_1322.class_1323.field_6331));
    }

    // ── projectile hold ────────────────────────────────────────────────────

    /** A projectile pinned at {@code at} until {@code until}; {@code kind} decides its release. */
    static final class Hold {
        final class_243 at;
        long until;
        final boolean gravityWas;
        final int kind;              // HOLD_DROP, HOLD_FIZZLE or HOLD_OWN
        /**
         * -1 while held; once set, the projectile is in its drop phase.
         */
        long dropUntil = -1L;
        Hold(class_243 at, long until, boolean gravityWas, int kind) {
            this.at = at; this.until = until; this.gravityWas = gravityWas; this.kind = kind;
        }
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    public static int heldCount, fizzled, dropped, caught;

    public static boolean holding(class_1297 e) { return HOLDS.containsKey(e.method_5667()); }

    /** Entity types tagged as cursed energy. */
    static final class_6862<class_1299<?>> CE_ENTITY =
        class_6862.method_40092(class_7924.field_41266, Quatero.id("cursed_energy"));

    /**
     * Live non-living entities that are projectiles or tagged as cursed energy, except the large
     * technique entities matched by id below.
     */
    public static boolean catchable(class_1297 e) {
        if (e instanceof class_1309 || !e.method_5805()) return false;
        // Matches by substring of the id path, so any id containing one of these words is
        // excluded.
        String id = class_7923.field_41177.method_10221(e.method_5864()).method_12832();
        if (id.contains("shutter") || id.contains("shrine") || id.contains("anchor") || id.contains("meteor")
            || id.contains("purple") || id.contains("blue_orb") || id.contains("shell")
            || id.contains("barrier") || id.contains("domain")) return false;
        if (e instanceof class_1676) return true;
        return e.method_5864().method_20210(CE_ENTITY);
    }

    /**
     * Hold a projectile in place for {@code ticks}. A catchable entity that can't be held is
     * discarded instead. Returns false if it was already held or isn't catchable.
     */
    static boolean holdProjectile(class_1297 p, int ticks) {
        // An already held projectile is refused before catchable() is checked.
        if (HOLDS.containsKey(p.method_5667())) return false;   // already held
        if (!catchable(p)) return false;
        long until = now(p) + ticks;
        // Counted even when the entity is discarded further down.
        caught++;
        // Thrown entities: thrown items drop on release, the rest get their own gravity back.
        if (p instanceof class_1682) {
            int kind = p instanceof class_3857 ? 0 : 2;
            HOLDS.put(p.method_5667(), new Hold(p.method_19538(), until, p.method_5740(), kind));
            stop(p);
            heldCount++;
            return true;
        }
        // Other projectiles not tagged as cursed energy: explosive ones fizzle on release, the rest drop.
        if (p instanceof class_1676
            && !p.method_5864().method_20210(CE_ENTITY)) {
            int kind = p instanceof class_1668 ? 1 : 0;
            HOLDS.put(p.method_5667(), new Hold(p.method_19538(), until, p.method_5740(), kind));
            stop(p);
            heldCount++;
            return true;
        }
        // What remains is cursed-energy tagged, so it is removed at once and still reported as
        // caught.
        fizzled++;
        p.method_31472();
        return true;
    }

    /** Stop the projectile and turn off its gravity. Explosive projectiles also lose their power
     *  so they don't keep accelerating while held. */
    private static void stop(class_1297 p) {
        p.method_5875(true);
        p.method_18799(class_243.field_1353);
        p.field_6037 = true;
        // Zeroed here and again every held tick.
        if (p instanceof class_1668 f) {
            f.field_7601 = 0;
            f.field_7600 = 0; f.field_7599 = 0;
        }
    }

    private static void tickHolds(MinecraftServer server) {
        if (HOLDS.isEmpty()) return;
        long now = server.method_3780();
        Iterator<Map.Entry<UUID, Hold>> it = HOLDS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Hold h = en.getValue();
            class_1297 p = findAny(server, en.getKey());
            // Entries for entities that are gone or removed are dropped silently.
            if (p == null || p.method_31481()) { it.remove(); continue; }
            // Dropping: removed once it lands or its drop time runs out.
            if (h.dropUntil >= 0) {
                if (now >= h.dropUntil || p.method_24828()
                    || (p instanceof class_1665 ar && ar.method_24828())) {
                    p.method_31472();
                    it.remove();
                }
                continue;
            }
            if (now < h.until) {
                // Held: pin in place every tick.
                p.method_18799(class_243.field_1353);
                // Snaps back only after a drift above 1.0e-4, not every tick.
                if (p.method_19538().method_1025(h.at) > 1.0e-4) p.method_33574(h.at);
                if (p instanceof class_1668 f) {
                    f.field_7601 = 0;
                    f.field_7600 = 0; f.field_7599 = 0;
                }
                continue;
            }
            // Hold ran out.
            if (releaseProjectile(p, h, false)) it.remove();
        }
    }

    /**
     * @return true if the hold is over. FALSE means a drop just started and the caller must KEEP the
     * entry.
     */
    private static boolean releaseProjectile(class_1297 p, @Nullable Hold h, boolean stopping) {
        // A missing hold counts as over.
        if (h == null) return true;
        // Tell nearby clients the hold ended.
        ProjectionNet.near((class_3218) p.method_37908(), p.method_19538(), 64, ProjectionNet.FX_SCREEN, p.method_5628(), b -> {
            // Byte 3 marks a hold ending.
            b.writeByte(ProjectionNet.SCREEN_POP);
            ProjectionNet.pos(b, p.method_19538());
        });
        if (h.kind == 1 || stopping) { p.method_31472(); return true; }        // fizzle
        p.method_5875(h.gravityWas);
        // Kind 2 gets its old gravity back and a small downward push, then leaves the table.
        if (h.kind == 2) {
            p.method_18800(0, -0.02, 0);
            p.field_6037 = true;
            return true;
        }
        // A dropping projectile gets method_5875(false) whatever gravityWas was, and is removed
        // within 30 ticks: released at tick 1000, gone by tick 1030.
        p.method_5875(false);
        p.method_18800(0, -0.08, 0);
        p.field_6037 = true;
        h.dropUntil = now(p) + 30;
        dropped++;
        return false;
    }

    /** Whether the damage came directly from a held projectile. */
    static boolean heldSource(class_1282 src) {
        class_1297 p = src.method_5526();
        return p != null && HOLDS.containsKey(p.method_5667());
    }

    /** Resets all frame and hold state between tests. */
    public static void clearForTest(MinecraftServer server) {
        // releaseAll leaves IMMUNE and SMASHES alone, so they are cleared here.
        releaseAll(server);
        IMMUNE.clear();
        SMASHES.clear();
    }

    /** Wraps a yaw into -180..180 degrees. */
    static float clampYaw(float yaw) { return class_3532.method_15393(yaw); }
}
