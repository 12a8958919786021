package net.quatero.technique.megumi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.combat.Wet;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Ten Shadows: shikigami summoning by hand signs, their upkeep, recall and breaking, plus the
 * root/confuse statuses the shikigami apply. All per-owner state is keyed by UUID.
 */
public final class TenShadowsTechnique implements Technique {
    public static final class_2960 ID = Quatero.id("ten_shadows");
    public static final TenShadowsTechnique INSTANCE = new TenShadowsTechnique();

    public static final class_5321<class_8110> DOG_BITE = type("dog_bite");
    public static final class_5321<class_8110> TOTALITY_CLAW = type("totality_claw");
    public static final class_5321<class_8110> NUE_SHOCK = type("nue_shock");
    public static final class_5321<class_8110> TOAD_TONGUE = type("toad_tongue");
    public static final class_5321<class_8110> SERPENT_BITE = type("serpent_bite");
    public static final class_5321<class_8110> ELEPHANT_CRUSH = type("elephant_crush");
    public static final class_5321<class_8110> ELEPHANT_WATER = type("elephant_water");
    public static final class_5321<class_8110> MAHORAGA = type("mahoraga");
    public static final class_5321<class_8110> MAHORAGA_SWORD = type("mahoraga_sword");
    public static final class_5321<class_8110> MAHORAGA_PIERCE = type("mahoraga_pierce");
    public static final class_5321<class_8110> RITUAL = type("ritual");

    // Indices into State.ready
    public static final int CD_SERPENT = 0;
    public static final int CD_ELEPHANT = 1;
    public static final int CD_DIVE = 2;
    public static final int CD_FURUBE = 3;
    public static final int CD_GARDEN = 4;
    public static final int CD_MAHORAGA = 5;

    public enum Cast { SIGN, GARDEN, FURUBE }

    // Movement-speed modifiers: slowed while signing, stopped while rooted.
    private static final java.util.UUID MOD_SLOW = java.util.UUID.fromString("5b7c1e20-3f4a-4e8d-9a61-2c7d0e4b8f13");
    private static final java.util.UUID MOD_ROOT = java.util.UUID.fromString("8e2a4c71-6d3b-4f15-b0c9-1a7e5d2f3c84");

    public static final class State {
        public @Nullable Cast cast;     public int t; public boolean alt; public float dmg;
        // The shikigami being signed and the foe / position it was cast on.
        public @Nullable Shikigami signKind; public int signTarget = -1; public @Nullable class_243 signAt;
        /**
         * Indexed by Shikigami ordinal; Mahoraga is kept in its own field.
         */
        public final ShikigamiEntity[] out = new ShikigamiEntity[ShadowData.KINDS];
        /**
         * ready[] holds absolute tick values on the now() clock, indexed by the CD_ constants.
         */
        public @Nullable MahoragaEntity mahoraga; public int focus = -1; public final long[] ready = new long[8];
        public boolean hHeld; public int hT;
        public boolean diving; public int diveT, emergeT = -1, emergeTarget = -1; public long ambushUntil;
        public @Nullable GardenAnchorEntity garden;
        public @Nullable Ritual ritual; public @Nullable Taming tame;
        @Nullable Shikigami offer; long offerUntil; // first press on an untamed kind offers taming, a second press inside the window starts it

        State() {}
    }

    static final Map<UUID, State> STATE = new HashMap<>();
    static final Map<UUID, Long> ROOTED = new HashMap<>();   // until tick
    static final Map<UUID, Long> CONFUSED = new HashMap<>(); // mob uuid -> until tick

    private TenShadowsTechnique() {}

    private static class_5321<class_8110> type(String p) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(p));
    }

    static TenShadowsConfig cfg() { return MegumiModule.CONFIG; }
    /**
     * Without a server this returns 0, so every tick-based window compares against 0.
     */
    public static long now(class_1297 e) { return e.method_5682() == null ? 0 : e.method_5682().method_3780(); }
    // Overworld time when a server is present; break windows are clocked by this.
    public static long worldTime(class_1297 e) { MinecraftServer server = e.method_5682(); return server == null ? e.method_37908().method_8510() : server.method_30002().method_8510(); }
    public static ShadowData data(class_1309 e) { return e.getAttachedOrCreate(MegumiModule.SHADOWS); }
    public static @Nullable State peek(class_1309 e) { return STATE.get(e.method_5667()); }
    // Entity id of the owner's focus foe, or -1; and whether the caster lies dormant in its ritual.
    public static int focusId(class_1309 e) { State s = peek(e); return s == null ? -1 : s.focus; }
    public static boolean apparentDeath(class_1309 e) { State s = peek(e); return s != null && s.ritual != null && s.ritual.dormant(); }

    @Override public void clearCooldowns(class_1309 e) {
        // Resets both clocks: cast cooldowns in ready[] and break windows in ShadowData.
        State s = peek(e); if (s != null) Arrays.fill(s.ready, 0L);
        ShadowData d = e.getAttached(MegumiModule.SHADOWS);
        if (d != null) { Arrays.fill(d.broken, 0L); d.ritualReady = 0; d.tameReady = 0; }
    }
    static State state(class_1309 e) { return STATE.computeIfAbsent(e.method_5667(), u -> new State()); }

    /** Whether this kind is fielded right now (alive). */
    public static boolean out(class_1309 e, Shikigami k) {
        // Rebinds first so a shikigami that just changed dimension still reads as out.
        State s = peek(e); if (s == null) return false; rebind(s);
        if (k == Shikigami.MAHORAGA) return s.mahoraga != null && !s.mahoraga.method_31481();
        ShikigamiEntity x = s.out[k.ordinal()];
        return x != null && !x.method_31481();
    }

    /** Slots used by fielded (alive) shikigami. */
    public static int slotsUsed(class_1309 e) {
        State s = peek(e); if (s == null) return 0; rebind(s);
        int n = 0;
        for (var k : Shikigami.values()) {
            // Mahoraga is counted from s.mahoraga, not from its out[] slot.
            if (k == Shikigami.MAHORAGA) continue;  // tracked separately below
            ShikigamiEntity x = s.out[k.ordinal()];
            // slotsOf, not k.slots, so the totality override applies.
            if (x != null && !x.method_31481()) n += slotsOf(k);
        }
        if (s.mahoraga != null && !s.mahoraga.method_31481()) n += Shikigami.MAHORAGA.slots;
        return n;
    }
    public static int slotsFree(class_1309 e) { return slotsMax(e) - slotsUsed(e); }

    /** Pure room check: a summon of {@code need} slots fits iff it doesn't overflow {@code max}. */
    public static boolean fits(int used, int need, int max) { return used + need <= max; }

    /** A valid foe for {@code owner}: alive, in their world, not their own shikigami or Mahoraga, inside
     *  the leash radius {@code tsLeashRange}, and affectable by the owner. */
    public static boolean validFoe(class_1309 owner, class_1309 t) {
        if (t == owner || !t.method_5805() || t.method_31481() || t.method_37908() != owner.method_37908()) return false;
        // The owner's own (non-wild) shikigami and Mahoraga are never foes.
        if (t instanceof ShikigamiEntity sk && !sk.wild() && owner.method_5667().equals(sk.method_6139())) return false;
        if (t instanceof MahoragaEntity m && owner.method_5667().equals(m.method_6139())) return false;
        // Squared distances avoid a square root, e.g. a leash of 32 compares against 1024.
        if (t.method_5858(owner) > cfg().tsLeashRange * cfg().tsLeashRange) return false; // leash
        return Techniques.canAffect(owner, t, false);
    }

    /** Slots a summon of this kind takes; the "slots" break pins totality to 2. */
    public static int slotsOf(Shikigami k) { return (k == Shikigami.TOTALITY && FbBreak.on("slots")) ? 2 : k.slots; }

    /** The owner's slot cap (3 under the "slots" break) plus the own garden's bonus. */
    public static int slotsMax(class_1309 owner) {
        // The "slots" break replaces only the base cap; the garden bonus is still added on top.
        return (FbBreak.on("slots") ? 3 : cfg().tsSlots) + (ShadowGarden.ownActive(owner) ? cfg().tsSlotsGardenBonus : 0);
    }

    /** Re-links fielded shikigami / Mahoraga that changed dimension to their live copy, found by uuid. */
    static void rebind(State s) {
        if (FbBreak.on("summonmove")) return;
        // A slot is replaced only when the copy found has the same subtype; otherwise the stale
        // instance stays.
        for (int i = 0; i < s.out.length; i++) if (moved(s.out[i]) instanceof ShikigamiEntity x) s.out[i] = x;
        if (moved(s.mahoraga) instanceof MahoragaEntity m) s.mahoraga = m;
    }

    /** When a shikigami was first seen removed by a dimension change; it still counts as fielded for 100 ticks. */
    private static final WeakHashMap<class_1297, Long> TRANSIT = new WeakHashMap<>();
    static boolean inTransit(class_1297 x) {
        // Only the removal reason that the unload handler treats as a dimension change counts; any
        // other removal is never in transit.
        if (FbBreak.on("summonmove") || x.method_35049() != class_1297.class_5529.field_27002 || x.method_5682() == null) return false;
        long now = x.method_5682().method_3780();
        // The first sighting is stored and never refreshed, so a removed instance counts as in
        // transit for 100 ticks from then, e.g. first seen at tick 500, fielded until tick 599.
        // The map is weak on the entity, so an entry goes once the old instance is no longer
        // referenced.
        return now - TRANSIT.computeIfAbsent(x, k -> now) < 100;
    }
    static @Nullable class_1297 moved(@Nullable class_1297 x) {
        // Returns null for entities that are not removed, so rebind leaves live entries untouched.
        if (x == null || !x.method_31481() || x.method_35049() != class_1297.class_5529.field_27002
                || x.method_5682() == null) return null;
        for (var w : x.method_5682().method_3738())
            if ((Object) w.method_14190(x.method_5667()) instanceof class_1297 n && n != x && !n.method_31481()) return n;
        return null;
    }

    /** Toad-wet: routed to the universal {@link Wet} status. */
    public static boolean wet(class_1309 e) { return Wet.is(e); }
    public static void wet(class_1309 e, int ticks) { Wet.set(e, ticks); }

    public static void root(class_1309 e, int ticks) {
        // Math::max means a shorter root never shortens a longer one; rooted until 200, a 50-tick
        // root at tick 100 leaves it at 200.
        ROOTED.merge(e.method_5667(), now(e) + ticks, Math::max);
        class_1324 sp = e.method_5996(class_5134.field_23719);
        // One modifier per entity however often the root is renewed; expiry in serverTick removes
        // it by the same UUID.
        if (sp != null && sp.method_6199(MOD_ROOT) == null) sp.method_26835(new class_1322(MOD_ROOT, "quatero ten_shadows root", -1.0, class_1322.class_1323.field_6331));
        if (e instanceof class_1308 m) m.method_5942().method_6340();
    }
    /**
     * The strict > matches serverTick, which drops an entry once its tick is <= now.
     */
    public static boolean rooted(class_1309 e) { Long v = ROOTED.get(e.method_5667()); return v != null && v > now(e); }

    public static void confuse(class_1308 m, int ticks) {
        CONFUSED.merge(m.method_5667(), now(m) + ticks, Math::max);
        // Clearing once here is not enough; serverTick keeps clearing the target until the
        // confusion expires.
        m.method_5980(null); m.method_5942().method_6340(); // while confused it will not chase (tick step below)
    }
    /** Confuse every mob in a radius that targets {@code who} or one of their shikigami. */
    public static void confuseAround(class_1309 who, class_243 c, double r, int ticks) {
        // The box is a cube; the squared-distance test below trims it to a sphere. Mobs that are
        // themselves shikigami are never confused.
        for (class_1308 m : who.method_37908().method_8390(class_1308.class, new class_238(c, c).method_1014(r),
                m -> m.method_5805() && m.method_5968() != null))
            if ((m.method_5968() == who || m.method_5968() instanceof ShikigamiEntity x && who.method_5667().equals(x.method_6139()))
                    && !(m instanceof ShikigamiEntity) && m.method_5707(c) <= r * r) confuse(m, ticks);
    }

    static void init() {
        Techniques.register(INSTANCE);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(TenShadowsTechnique::allowDamage);
        // Any death feeds the ritual and taming; an owner's death recalls everything and drops their state.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> { Ritual.onAnyDeath(e); Taming.onAnyDeath(e, src);
            // recallAll must run before drop: drop removes the State, and recallAll reads it
            // through peek. The containsKey test also catches entities that still hold state
            // without the technique.
            if (Techniques.of(e) == INSTANCE || STATE.containsKey(e.method_5667())) { recallAll(e, true); drop(e); }
            if (e instanceof class_3222 p && Techniques.of(p) == INSTANCE) ShadowStorage.onDeath(p); });
        // Unloaded shikigami (neither killed nor changing dimension) hand their HP back; an unloaded owner
        // (not changing dimension) recalls everything.
        ServerEntityEvents.ENTITY_UNLOAD.register((e, world) -> {
            // Only removals other than those two reasons hand HP back; the shikigami itself is not
            // removed here.
            if (e instanceof ShikigamiEntity x
                    && e.method_35049() != class_1297.class_5529.field_26998
                    && e.method_35049() != class_1297.class_5529.field_27002) onRecalled(x);
            // An owner leaving by dimension change keeps state and shikigami.
            if (e instanceof class_1309 le && e.method_35049() != class_1297.class_5529.field_27002 && STATE.containsKey(e.method_5667())) { recallAll(le, true); drop(le); } });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register(
                (p, o, origin) -> {
                    var s = peek(p);
                    // A dive never carries across worlds; the player is surfaced on arrival.
                    if (s != null && s.diving) ShadowDive.emerge(p, s, false);
                    Ritual.onWorldChange(p); });
        ServerPlayerEvents.AFTER_RESPAWN.register((old, p, alive) -> ShadowStorage.refreshWeight(p));
        ServerPlayConnectionEvents.JOIN.register((h, s, ss) -> {
            // Strip any of our speed modifiers left over from a previous session.
            clearMods(h.field_14140); ShadowStorage.refreshWeight(h.field_14140); });
        ServerTickEvents.END_SERVER_TICK.register(TenShadowsTechnique::serverTick);
        // Modifiers are stripped from every loaded living entity before shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> { for (var wl : s.method_3738()) for (var e : wl.method_27909()) if (e instanceof class_1309 le) clearMods(le); });
        // These maps are static and outlive one server, so they are emptied when it stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { STATE.clear(); ROOTED.clear(); CONFUSED.clear(); Ritual.clear(); Taming.clear(); });
        // No melee while diving or lying dormant in the ritual.
        AttackEntityCallback.EVENT.register((p, w, h, t, hit) -> {
            // When field_9236 is set the callback passes; only the other side denies the attack.
            if (w.field_9236) return class_1269.field_5811;
            var s = peek(p); return s != null && (s.diving || (s.ritual != null && s.ritual.dormant()))
                    ? class_1269.field_5814 : class_1269.field_5811; });
        ShadowDive.init();
    }

    private static void serverTick(MinecraftServer server) {
        long now = server.method_3780();
        // Expired roots lose their speed modifier.
        var rit = ROOTED.entrySet().iterator(); while (rit.hasNext()) { var en = rit.next();
            // An entity not found in any world keeps the modifier; for players the JOIN handler
            // strips it.
            if (en.getValue() <= now) { rit.remove(); var e = find(server, en.getKey()); if (e != null) { var sp = e.method_5996(class_5134.field_23719); if (sp != null) sp.method_6200(MOD_ROOT); } } }
        // Confused mobs keep dropping their target until it expires.
        var cit = CONFUSED.entrySet().iterator(); while (cit.hasNext()) { var en = cit.next();
            // Expired entries are dropped without touching the mob again.
            if (en.getValue() <= now) { cit.remove(); continue; }
            if (find(server, en.getKey()) instanceof class_1308 m && m.method_5968() != null) m.method_5980(null); }
        Ritual.serverTick(server);
        Taming.serverTick(server);
    }

    public static @Nullable class_1309 find(MinecraftServer server, @Nullable UUID u) {
        if (u == null) return null;
        // Players are looked up through the player list first, then each world by uuid.
        var p = server.method_3760().method_14602(u); if (p != null) return p;
        for (var w : server.method_3738()) if (w.method_14190(u) instanceof class_1309 le) return le;
        return null;
    }

    private static void clearMods(class_1309 e) {
        var sp = e.method_5996(class_5134.field_23719); if (sp == null) return;
        sp.method_6200(MOD_SLOW); sp.method_6200(MOD_ROOT);
        ShadowDive.clearMods(e); ShadowGarden.clearMods(e); Ritual.clearMods(e);
    }

    @Override public class_2960 id() { return ID; }
    @Override public boolean holdsSkill4() { return true; }
    @Override public float cost(Slot s) { return switch (s) {
        case DOMAIN -> cfg().tsGardenCost; case SKILL_1 -> cfg().tsDogCost; case SKILL_2 -> cfg().tsToadCost;
        case SKILL_3 -> cfg().tsRabbitCost; case SKILL_4 -> cfg().tsDiveMinCe; };
    }

    @Override public void onAssigned(class_1309 e) { state(e); ShadowData d = data(e);
        // Only the basic tameable kinds are granted.
        if (cfg().megumiStartAllTamed) for (var k : Shikigami.TAMEABLE_BASIC) d.tamed |= k.bit();
        ShadowStorage.refreshWeight(e);
        if (e instanceof class_3222 p) p.method_43496(class_2561.method_43471("message.quatero.ts.assigned"));
    }
    /**
     * Same order as on death: recall while the state exists, then drop it, then strip the
     * modifiers.
     */
    @Override public void onRemoved(class_1309 e) { recallAll(e, true); ShadowStorage.dropAll(e); drop(e); clearMods(e); }
    @Override public void onLent(class_1309 e) { state(e); ShadowStorage.refreshWeight(e); }
    // Returned after a loan: whatever was summoned meanwhile is recalled and the loan's state dropped.
    @Override public void onReturned(class_1309 e) {
        // lendBreak "storage": the shadow storage is dropped as well.
        if (List.of(System.getProperty("quatero.lendBreak", "").split(",")).contains("storage")) ShadowStorage.dropAll(e);
        recallAll(e, true); drop(e); clearMods(e); }
    @Override public boolean busy(class_1309 c) {
        State s = peek(c); return s != null && (s.cast != null || s.diving || (s.ritual != null && s.ritual.dormant())); }
    @Override public void interrupt(class_1309 c) {
        State s = peek(c); if (s == null) return;
        if (s.cast != null) cancel(c, s, true);
        if (s.diving) ShadowDive.emerge(c, s, false);
    }

    @Override public void dropHolds(class_1309 c) {
        // The hold is cleared without a release, so no tap-recall fires.
        State s = peek(c); if (s == null) return; s.hHeld = false; s.hT = 0;
    }

    @Override public void onMeleeLanded(class_1309 src, class_1297 victim, float basePostSk4, boolean blackFlash) {
        // Only living victims become the focus.
        if (victim instanceof class_1309) state(src).focus = victim.method_5628();
    }
    @Override public float onMelee(class_1309 src, class_1297 victim, float baseDamage) {
        State s = peek(src); if (s == null) return baseDamage;
        // No melee damage while diving or dormant in the ritual.
        if (s.diving || (s.ritual != null && s.ritual.dormant())) return 0f;
        // The multiplier applies to every melee hit until ambushUntil.
        if (now(src) < s.ambushUntil) return baseDamage * cfg().tsDiveAmbushMul; // ambush strike out of the dive
        return baseDamage;
    }

    private static void drop(class_1309 c) {
        // State is removed first; the cleanup below works on the removed object directly.
        State s = STATE.remove(c.method_5667()); if (s == null) return;
        if (s.diving) ShadowDive.emerge(c, s, false);
        if (s.garden != null && !s.garden.method_31481()) ShadowGarden.end(c, s, false);
        if (s.ritual != null) s.ritual.abort(c, "drop"); if (s.tame != null) s.tame.fail(c, "drop");
        clearMods(c);
    }

    /** Recall every fielded shikigami: {@code immediate} removes them at once, otherwise they start their recall. */
    public static void recallAll(class_1309 c, boolean immediate) {
        State s = peek(c); if (s == null) return; // no state, nothing to recall — don't create one
        for (int i = 0; i < s.out.length; i++) {
            // A removed entry leaves its slot unless it is in transit; an in-transit one keeps its
            // slot and is skipped below.
            ShikigamiEntity x = s.out[i]; if (x == null || (x.method_31481() && !inTransit(x))) { s.out[i] = null; continue; }
            if (x.method_31481()) continue;
            // onRecalled runs before method_31472 so the HP fraction is read from the entity while
            // it is still fielded.
            if (immediate) { onRecalled(x); x.method_31472(); } else x.beginRecall(); }
        if (s.mahoraga != null && !s.mahoraga.method_31481()) { if (immediate) s.mahoraga.dismiss(); else s.mahoraga.dismiss(); }
    }

    /** A recalled shikigami hands its HP fraction back to its owner and starts the serpent/elephant cooldowns. */
    static void onRecalled(ShikigamiEntity x) {
        // The owner is looked up by UUID across all worlds, not only in x's world.
        if (x.wild() || x.method_5682() == null) return;
        var owner = find(x.method_5682(), x.method_6139()); var k = x.kind();
        if (owner != null) {
            // The stored fraction is clamped to 0.05..1, e.g. 3 of 20 HP stores 0.15, 0.5 of 20
            // stores 0.05.
            data(owner).hp[k.ordinal()] = class_3532.method_15363(x.method_6032() / x.method_6063(), 0.05f, 1f); // carry fraction
            State st = peek(owner);
            // The slot is cleared only if it still holds this instance, so a newer summon of the
            // same kind is kept.
            if (st != null) { if (st.out[k.ordinal()] == x) st.out[k.ordinal()] = null;
                // These write the same ready[] slots that unavailable() reads.
                if (k == Shikigami.SERPENT) st.ready[CD_SERPENT] = now(owner) + cfg().tsSerpentCooldown;
                if (k == Shikigami.ELEPHANT) st.ready[CD_ELEPHANT] = now(owner) + cfg().tsElephantCooldown; }
            if (owner instanceof class_3222 p) Techniques.sync(p);
        }
    }

    /** A shikigami's HP reached 0: it is broken (or lost) for its owner. */
    static void onBroken(ShikigamiEntity x) {
        if (x.method_5682() == null) return;
        var owner = find(x.method_5682(), x.method_6139()); if (owner == null) return;
        var k = x.kind(); State st = peek(owner);
        // Same identity check as on recall: a newer summon of this kind keeps its slot.
        if (st != null && st.out[k.ordinal()] == x) st.out[k.ordinal()] = null;
        breakKind(owner, k);
        if (owner instanceof class_3222 p) {
            p.method_7353(class_2561.method_43469("message.quatero.ts.broken." + (data(owner).isLost(k) ? "lost" : "wait"), class_2561.method_43471("shikigami.quatero." + k.key)), true);
            Techniques.sync(p);
        }
    }

    /** Mark a shikigami broken for a while, or lost, according to {@code tsLossRule}. */
    public static void breakKind(class_1309 o, Shikigami k) {
        ShadowData d = data(o); var c = cfg(); long t = worldTime(o);
        // HP is reset to full, so the next summon after the break starts at full health.
        d.hp[k.ordinal()] = 1f;
        switch (k) {
            // Under rule 2 a dog only takes a short break. Under every other rule it is lost, the
            // other dog is recalled and totality's HP is reset to full.
            case DOG_WHITE, DOG_BLACK -> { // rule 2: a short break only; otherwise the dog is lost, the other one recalled and totality unlocked
                if (c.tsLossRule == 2) d.broken[k.ordinal()] = t + c.tsBreakShortTicks;
                else { d.lost |= k.bit();
                    var other = (k == Shikigami.DOG_WHITE) ? Shikigami.DOG_BLACK : Shikigami.DOG_WHITE;
                    State st = peek(o); if (st != null && st.out[other.ordinal()] != null && !st.out[other.ordinal()].method_31481()) st.out[other.ordinal()].beginRecall();
                    d.hp[Shikigami.TOTALITY.ordinal()] = 1f;
                    if (o instanceof class_3222 p) p.method_7353(class_2561.method_43471("message.quatero.ts.totality"), false); }
            }
            case TOTALITY -> { // losing totality loses both dogs with it
                if (c.tsLossRule == 2) d.broken[k.ordinal()] = t + c.tsBreakShortTicks;
                else d.lost |= k.bit() | Shikigami.DOG_WHITE.bit() | Shikigami.DOG_BLACK.bit(); }
            case RABBIT -> d.broken[k.ordinal()] = t + c.tsRabbitCooldown;
            case MAHORAGA -> d.broken[k.ordinal()] = t + c.tsMahoragaShikiBreakTicks;
            // Rule 1 loses the kind, rule 2 gives a short break, any other value gives the long
            // break.
            default -> { if (c.tsLossRule == 1) d.lost |= k.bit(); else d.broken[k.ordinal()] = t + (c.tsLossRule == 2 ? c.tsBreakShortTicks : c.tsBreakTicks); }
        }
    }

    /** 0 = no dog lost; 1 = a dog lost, totality available; 2 = totality lost too. */
    public static int dogStage(ShadowData d) {
        boolean w = d.isLost(Shikigami.DOG_WHITE), b = d.isLost(Shikigami.DOG_BLACK);
        if (!w && !b) return 0;
        // Either dog lost gives stage 1; with totality also lost, stage 2.
        return d.isLost(Shikigami.TOTALITY) ? 2 : 1;
    }

    /** Why a shikigami can't be summoned right now, or null if it can. */
    public static @Nullable String unavailable(class_1309 c, Shikigami k) {
        ShadowData d = data(c);
        if (!d.isTamed(k)) return "untamed";
        if (d.isLost(k)) return "lost";
        // broken[] is on the world clock, unlike the ready[] checks below.
        if (d.broken[k.ordinal()] > worldTime(c)) return "broken";
        // state() creates a State for the caster if none exists.
        State s = state(c); long t = now(c);
        if (k == Shikigami.SERPENT && t < s.ready[CD_SERPENT]) return "wait";
        if (k == Shikigami.ELEPHANT && t < s.ready[CD_ELEPHANT]) return "wait";
        if (k == Shikigami.MAHORAGA && t < s.ready[CD_MAHORAGA]) return "wait";
        return null;
    }

    private static int view(int state, int progress) { return Technique.view(state, progress); }

    @Override public int slotView(class_1309 c, Slot s) {
        JujutsuData j = Techniques.data(c); State st = state(c); ShadowData sd = data(c);
        boolean burnt = j != null && j.burnout > 0;
        return switch (s) {
            case DOMAIN -> {
                // 16 ticks is 0.8s; e.g. t = 8 shows progress 127 of 255.
                if (st.cast == Cast.GARDEN) yield view(2, st.t * 255 / 16); // 0.8s sign
                if (st.cast == Cast.FURUBE) yield view(2, st.t * 255 / 60); // 3s chant
                if (st.garden != null && !st.garden.method_31481()) yield view(3, st.garden.left() * 255 / Math.max(1, cfg().tsGardenMaxTicks));
                if (st.ritual != null) yield view(3, 255);
                if (burnt) yield view(4, 0);
                yield j != null && j.ce < cfg().tsGardenCost ? view(5, 0) : view(0, 0);
            }
            case SKILL_1 -> { // the Divine Dogs, or totality once a dog is lost
                int st1 = dogStage(sd);
                var nk = st1 == 1 ? Shikigami.TOTALITY : Shikigami.DOG_WHITE;
                // Math.max(1, ...) keeps a zero sign length from dividing by zero.
                if (st.cast == Cast.SIGN && (st.signKind == nk || st.signKind == Shikigami.DOG_BLACK)) yield view(2, st.t * 255 / Math.max(1, nk.sign));
                if (st1 == 2) yield view(4, 0); // lost
                // At stage 0 a fielded black dog alone also shows the slot as active.
                yield out(c, nk) || (st1 == 0 && out(c, Shikigami.DOG_BLACK)) ? view(3, 255) : kindView(c, nk, j, burnt);
            }
            case SKILL_2 -> { if (st.cast == Cast.SIGN && st.signKind == Shikigami.TOAD) yield view(2, st.t * 255 / Shikigami.TOAD.sign);
                yield out(c, Shikigami.TOAD) ? view(3, 255) : kindView(c, Shikigami.TOAD, j, burnt); }
            case SKILL_3 -> { if (st.cast == Cast.SIGN && st.signKind == Shikigami.RABBIT) yield view(2, st.t * 255 / Shikigami.RABBIT.sign);
                yield out(c, Shikigami.RABBIT) ? view(3, 255) : kindView(c, Shikigami.RABBIT, j, burnt); }
            case SKILL_4 -> { if (st.diving) yield view(3, 255 - Math.min(255, st.diveT * 255 / Math.max(1, cfg().tsDiveMaxTicks)));
                // Example: cooldown 200 with 100 left shows progress 128 of 255; the clamp keeps
                // it within 0..255.
                long cd = st.ready[CD_DIVE] - now(c); if (cd > 0) yield view(1, 255 - (int) class_3532.method_15363(cd * 255 / Math.max(1, cfg().tsDiveCooldown), 0.0f, 255.0f));
                if (burnt) yield view(4, 0);
                yield j != null && j.ce < cfg().tsDiveMinCe ? view(5, 0) : view(0, 0); }
        };
    }

    private static int kindView(class_1309 c, Shikigami k, @Nullable JujutsuData j, boolean burnt) {
        ShadowData d = data(c);
        if (!d.isTamed(k) || d.isLost(k)) return view(4, 0);
        long cd = d.broken[k.ordinal()] - worldTime(c);
        if (cd > 0) return view(1, 255 - (int) class_3532.method_15363(cd * 255 / Math.max(1, k == Shikigami.RABBIT ? cfg().tsRabbitCooldown : cfg().tsBreakTicks), 0.0f, 255.0f));
        if (burnt) return view(4, 0);
        return j != null && j.ce < k.cost(cfg()) ? view(5, 0) : view(0, 0);
    }

    @Override public void writeSync(class_1309 c, class_2540 b) { TenShadowsSync.write(c, state(c), data(c), b); }

    @Override public void onInput(class_1309 c, Slot s, boolean down, boolean mode) {
        State st = state(c);
        // Releases are handled before every guard, even while dormant or diving.
        if (!down) { release(c, st, s); return; }
        if (st.ritual != null && st.ritual.dormant()) return; // can't act while dormant in the ritual
        // The dive key is armed before the diving check, so it still works while diving.
        if (s == Slot.SKILL_4) { st.hHeld = true; st.hT = 0; return; }
        if (st.diving) { deny(c, "ts.diving"); return; }
        if (st.cast != null) return; // can't act until the current cast ends
        JujutsuData j = Techniques.data(c);
        if (s == Slot.DOMAIN) {
            // A plain press ends an active garden; the mode press starts the ritual chant instead.
            if (!mode && st.garden != null && !st.garden.method_31481()) { ShadowGarden.end(c, st, true); return; } // plain press ends the garden
            if (j.burnout > 0) { deny(c, "burnout"); return; }
            if (mode) Ritual.startChant(c, st); else ShadowGarden.startSign(c, st);
            return;
        }
        Shikigami k = switch (s) {
            case SKILL_1 -> mode ? Shikigami.NUE
                    : (dogStage(data(c)) == 1 ? Shikigami.TOTALITY : Shikigami.DOG_WHITE);
            case SKILL_2 -> mode ? Shikigami.SERPENT : Shikigami.TOAD;
            case SKILL_3 -> mode ? Shikigami.ELEPHANT : Shikigami.RABBIT;
            default -> null;
        };
        if (k == null) return;
        // The two dogs act as one: pressing while either is out recalls both.
        if (k == Shikigami.DOG_WHITE && (out(c, Shikigami.DOG_WHITE) || out(c, Shikigami.DOG_BLACK))) {
            recall(st, Shikigami.DOG_WHITE); recall(st, Shikigami.DOG_BLACK); return; }
        // A press while the serpent is out does nothing.
        if (k == Shikigami.SERPENT && out(c, k)) return; // the serpent can't be recalled by hand
        if (out(c, k)) { recall(st, k); return; }
        // Burnout is checked after the recall branches, so recalling still works during burnout.
        if (j.burnout > 0) { deny(c, "burnout"); return; } // burnout: recalling still allowed, summoning not
        trySummon(c, st, k);
    }

    private static void recall(State s, Shikigami k) { rebind(s); ShikigamiEntity x = s.out[k.ordinal()]; if (x != null && !x.method_31481()) x.beginRecall(); }

    static void trySummon(class_1309 c, State s, Shikigami k) {
        ShadowData d = data(c); long t = now(c);
        if (k == Shikigami.DOG_WHITE && dogStage(d) == 2) { deny(c, "ts.lost"); return; }
        // Untamed: the first press offers taming, a second press within tsTameConfirmTicks starts it.
        if (!d.isTamed(k)) {
            // Only a second press for the same kind inside the window starts taming; a press for
            // another kind restarts the offer.
            if (s.offer == k && t <= s.offerUntil) { s.offer = null; Taming.start(c, k); }
            else { s.offer = k; s.offerUntil = t + cfg().tsTameConfirmTicks;
                if (c instanceof class_3222 p) p.method_7353(class_2561.method_43469("message.quatero.ts.tame_offer", class_2561.method_43471("shikigami.quatero." + k.key)), true);
                int ko = k.ordinal(); TenShadowsNet.fx(c, TenShadowsNet.FX_TAME, b -> { b.writeByte(0); b.writeByte(ko); TenShadowsNet.pos(b, c.method_19538()); b.writeFloat(0); }); }
            return; }
        // For the dogs, sign with whichever dog is available (white first).
        Shikigami k0 = k;
        if (k == Shikigami.DOG_WHITE) {
            boolean ww = unavailable(c, Shikigami.DOG_WHITE) == null, wb = unavailable(c, Shikigami.DOG_BLACK) == null;
            // The white dog is preferred whenever it is available.
            if (ww && wb) k = Shikigami.DOG_WHITE; else if (ww) k = Shikigami.DOG_WHITE; else if (wb) k = Shikigami.DOG_BLACK;
            else { deny(c, "ts." + unavailable(c, Shikigami.DOG_WHITE)); return; }
        }
        String why = unavailable(c, k); if (why != null) { deny(c, why.equals("wait") ? "wait" : "ts." + why); return; }
        // k0 keeps the pressed kind even when k was switched to the black dog, so the dogs need
        // one slot per ready dog, e.g. one ready dog takes 1 slot.
        int slots = k0 == Shikigami.DOG_WHITE ? dogsReady(c) : slotsOf(k0);
        if (!fits(slotsUsed(c), slots, slotsMax(c))) { deny(c, "ts.slots"); return; }
        // With a summon cost of 10 and both dogs ready this requires 20 CE; this only checks,
        // payment happens when the sign completes.
        float cost = summonCost(c, k0) * (k0 == Shikigami.DOG_WHITE ? dogsReady(c) : 1); // the dogs pay per ready dog
        if (Techniques.data(c).ce < cost) { deny(c, "ce"); return; }
        // The serpent aims with its own range; every other kind aims up to 24 blocks.
        class_1309 target = Techniques.aim(c, k == Shikigami.SERPENT ? cfg().tsSerpentRange : 24.0); // fall back to the focus foe
        // The remembered focus is used only if it is still a valid foe.
        if (target == null && s.focus >= 0 && c.method_37908().method_8469(s.focus) instanceof class_1309 le2 && validFoe(c, le2)) target = le2;
        // An aimed target is also rechecked against the foe rules.
        if (target != null && !validFoe(c, target)) target = null;
        if (k == Shikigami.SERPENT && target == null) { deny(c, "target"); return; }
        if (target != null) s.focus = target.method_5628(); // remember the target
        // Signing slows the caster by -0.5. signKind becomes the black dog only when it alone is
        // ready; tickSign then uses the white dog's sign length.
        begin(c, s, Cast.SIGN, false, -0.5); s.signKind = k == Shikigami.DOG_BLACK ? Shikigami.DOG_BLACK : k0;
        s.signTarget = target == null ? -1 : target.method_5628(); s.signAt = target == null ? null : target.method_19538();
        Net.anim(c, "ten_shadows:sign_" + signClip(k0), k0.sign, false, "");
        // The elephant's landing spot is telegraphed to nearby players.
        if (k0 == Shikigami.ELEPHANT && s.signAt != null) { class_243 at = s.signAt;
            // The telegraph lasts the sign length plus 6 ticks.
            TenShadowsNet.tele(c, Net.near((class_3218) c.method_37908(), at, 64.0), c.method_5628(), 4, at, (float) cfg().tsElephantRadius, k0.sign + 6); }
    }

    static String signClip(Shikigami k) { return switch (k) {
        case DOG_WHITE, DOG_BLACK, TOTALITY -> "dog"; case SERPENT -> "serpent"; case RABBIT -> "rabbit"; case TOAD -> "toad"; case NUE -> "nue"; case ELEPHANT -> "elephant"; case MAHORAGA -> "furube"; }; }
    /** How many of the two Divine Dogs can be summoned right now. */
    static int dogsReady(class_1309 c) {
        int n = 0;
        if (unavailable(c, Shikigami.DOG_WHITE) == null) n++;
        if (unavailable(c, Shikigami.DOG_BLACK) == null) n++;
        return n;
    }

    /** What one summon of this kind costs right now; inside the own garden it is discounted. Shared by the
     *  cast check and the sign's payment. */
    public static float summonCost(class_1309 c, Shikigami k) {
        return k.cost(cfg()) * (ShadowGarden.ownActive(c) ? cfg().tsGardenCostMul : 1f);
    }

    private static void release(class_1309 c, State s, Slot slot) {
        if (slot == Slot.SKILL_4) { boolean was = s.hHeld; s.hHeld = false;
            if (s.diving) { ShadowDive.release(c, s); return; }
            // A tap (shorter than the dive hold) recalls everything.
            if (was && s.hT < cfg().tsDiveHoldTicks) { recallAll(c, false);
                if (c instanceof class_3222 p) p.method_7353(class_2561.method_43471("message.quatero.ts.recall_all"), true); }
            return; }
        // 12 ticks is 0.6s; a garden sign released later keeps going.
        if (slot == Slot.DOMAIN && s.cast == Cast.GARDEN && s.t < 12) cancel(c, s, false); // released before 0.6s
        // A chant released before 20 ticks is cancelled and also puts ready[CD_FURUBE] on the
        // ritual cancel wait.
        if (slot == Slot.DOMAIN && s.cast == Cast.FURUBE && s.t < 20) { cancel(c, s, false);
            s.ready[CD_FURUBE] = now(c) + cfg().tsRitualCancelWait; }
    }

    // ---- cast/sign ----
    static void begin(class_1309 c, State s, Cast kind, boolean mode, double moveBonus) {
        s.cast = kind; s.t = 0; s.alt = mode; s.dmg = 0;
        // MOD_SLOW is removed before being added, so a new cast never holds two modifiers with the
        // same UUID.
        if (moveBonus != 0) { var sp = c.method_5996(class_5134.field_23719); if (sp != null) { sp.method_6200(MOD_SLOW); sp.method_26835(new class_1322(MOD_SLOW, "quatero ten_shadows sign", moveBonus, class_1322.class_1323.field_6331)); } }
        if (c instanceof class_3222 p) Techniques.sync(p);
    }

    static void finish(class_1309 c, State s) { s.cast = null; s.dmg = 0; s.signKind = null;
        var sp = c.method_5996(class_5134.field_23719); if (sp != null) sp.method_6200(MOD_SLOW);
        if (c instanceof class_3222 p) Techniques.sync(p);
    }
    static void cancel(class_1309 c, State s, boolean byInterrupt) {
        if (s.cast == Cast.GARDEN) ShadowGarden.cancel(c, s); else if (s.cast == Cast.FURUBE) Ritual.cancelChant(c, s);
        else Net.anim(c, "ten_shadows:sign_dog", 1, false, ""); finish(c, s);
    }
    static void deny(class_1309 c, String key) {
        if (c instanceof class_3222 p) { p.method_7353(class_2561.method_43471("message.quatero.deny." + key), true); p.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f); } }

    // ---- tick ----
    @Override public void tick(class_1309 c, JujutsuData j) {
        State s = state(c); ShadowData d = data(c);
        // Example: tsHealPerSec 0.05 gives 0.0025 per tick, so stored HP goes from 0 to full in
        // 400 ticks.
        float regen = cfg().tsHealPerSec / 20f;
        // shikigami that aren't fielded regain HP over time
        for (var kk : Shikigami.values()) if (!out(c, kk)) d.hp[kk.ordinal()] = Math.min(1f, d.hp[kk.ordinal()] + regen);
        // burnout recalls the fielded shikigami unless a ritual is running
        if (j.burnout > 0 && s.ritual == null) { boolean any = false; for (ShikigamiEntity x : s.out) if (x != null && !x.method_31481() && !x.recalling()) { x.beginRecall(); any = true; }
            if (any && c instanceof class_3222 p) Techniques.sync(p); }
        // Fielded shikigami drain their upkeep each tick; an empty pool recalls them.
        float drain = 0f; rebind(s);
        for (int i = 0; i < s.out.length; i++) { ShikigamiEntity x = s.out[i]; if (x == null) continue;
            if (x.method_31481() && !inTransit(x)) { s.out[i] = null; continue; }
            // In-transit and recalling shikigami are kept but pay no upkeep.
            if (x.method_31481() || x.recalling()) continue; drain += x.kind().upkeep(cfg()); }
        if (s.mahoraga != null) { if (s.mahoraga.method_31481()) s.mahoraga = null; else drain += Shikigami.MAHORAGA.upkeep(cfg()); }
        // CE is clamped at 0, and the recall uses the animated path rather than removing at once.
        if (drain > 0) { j.ce -= drain; if (j.ce <= 0) { j.ce = 0; recallAll(c, false); } }

        // The equality test starts the dive attempt only once per hold.
        if (s.hHeld) { s.hT++; if (!s.diving && s.hT == cfg().tsDiveHoldTicks) ShadowDive.tryStart(c, s, j); }
        if (s.diving) ShadowDive.tick(c, s, j);
        if (s.garden != null) ShadowGarden.ownerTick(c, s, j);

        // t is incremented first, so the first tickCast sees t == 1, which is when the summon
        // sound plays.
        if (s.cast != null) { s.t++; tickCast(c, j, s); }
    }

    private static void tickCast(class_1309 c, JujutsuData j, State s) {
        // Once a chant reaches 60 ticks, burnout and stagger no longer cancel it.
        if (!(s.cast == Cast.FURUBE && s.t >= 60)) { // after 60 ticks the chant can no longer be broken this way
            if (j.burnout > 0) { cancel(c, s, false); return; }
            if (Combat.staggered(c)) { cancel(c, s, false); return; }
        }
        switch (s.cast) {
            case SIGN -> tickSign(c, j, s);
            case GARDEN -> ShadowGarden.tickSign(c, j, s);
            case FURUBE -> Ritual.tickChant(c, j, s);
        }
    }

    private static void tickSign(class_1309 c, JujutsuData j, State s) {
        Shikigami k = s.signKind; if (k == null) { finish(c, s); return; }
        if (s.t == 1) TenShadowsSounds.play(c, TenShadowsSounds.SUMMON, 0.4f, 1.4f);
        // The black dog is signed with the white dog's sign length.
        int need = (k == Shikigami.DOG_BLACK) ? Shikigami.DOG_WHITE.sign : k.sign;
        if (s.t < need) return;
        boolean both = k == Shikigami.DOG_WHITE || k == Shikigami.DOG_BLACK;
        // Ready dogs, cost and slots are recounted at completion, since breaks, slots or CE may
        // have changed during the sign.
        int n = both ? dogsReady(c) : 1; float ce = summonCost(c, both ? Shikigami.DOG_WHITE : k) * n;
        Shikigami primary = both ? Shikigami.DOG_WHITE : k; int slots = both ? n : slotsOf(k);
        // n is 0 when neither dog is available at completion.
        if (n <= 0 || !fits(slotsUsed(c), slots, slotsMax(c))) { deny(c, "ts.slots"); finish(c, s); return; }
        // Slots are checked before paying, so a sign denied for slots costs no CE.
        if (!j.tryPay(ce)) { deny(c, "ce"); finish(c, s); return; }
        // The target is re-resolved by entity id; if it is gone or dead the shikigami is spawned
        // without one.
        var target = s.signTarget >= 0 && c.method_37908().method_8469(s.signTarget) instanceof class_1309 le && le.method_5805() ? le : null;
        if (both) {
            // Each dog is rechecked separately, so only the available ones are spawned.
            if (unavailable(c, Shikigami.DOG_WHITE) == null) spawn(c, s, Shikigami.DOG_WHITE, target);
            if (unavailable(c, Shikigami.DOG_BLACK) == null) spawn(c, s, Shikigami.DOG_BLACK, target);
            // Send the caster the dogs' scent on the cast foe.
            if (target != null) { int tid = target.method_5628(); if (c instanceof class_3222 sp) Net.send(sp, TenShadowsNet.FX, b -> { b.method_10804(7); b.method_10804(c.method_5628()); b.method_10804(tid); b.method_10804(cfg().tsDogScentTicks); }); }
        } else { spawn(c, s, primary, target); }
        finish(c, s);
    }

    // ---- placement / growth ----

    /** Max-HP growth multiplier from the owner's growth, up to {@code tsGrowMax}. */
    public static float growthMul(@Nullable class_1309 owner) { return FbBreak.on("grow") ? 1f : 1f + Math.max(0f, cfg().tsGrowMax - 1f) * (owner == null ? 1f : Techniques.growth(owner)); }
    /** Damage growth multiplier from the owner's growth, up to {@code tsGrowMaxDamage}. */
    public static float damageGrowthMul(@Nullable class_1309 owner) { return FbBreak.on("grow") ? 1f : 1f + Math.max(0f, cfg().tsGrowMaxDamage - 1f) * (owner == null ? 1f : Techniques.growth(owner)); }

    /** Scales a fresh shikigami's base max health by the HP multiplier and the owner's growth, then heals it full. */
    public static void grow(ShikigamiEntity x, class_1309 owner, Shikigami k) {
        if (k == Shikigami.MAHORAGA) return;
        var hp = x.method_5996(class_5134.field_23716); if (hp == null) return;
        if (FbBreak.on("grow")) return;
        // The HP multiplier is floored at 0.1, so max health never drops to 0.
        hp.method_6192(hp.method_6201() * Math.max(0.1f, cfg().tsShikigamiHpMul) * growthMul(owner));
        // Healing to full here is overridden by the stored fraction in spawn.
        x.method_6033(x.method_6063());
    }

    @Nullable static ShikigamiEntity spawn(class_1309 c, State s, Shikigami k, @Nullable class_1309 target) {
        class_3218 sw = (class_3218) c.method_37908();
        ShikigamiEntity x = MegumiModule.create(k, sw); if (x == null) return null;
        class_243 fwd = class_243.method_1030(0, c.method_36454()); boolean inDomain = target != null && ShadowGarden.ownActive(c) && ShadowGarden.contains(s, target);
        class_243 at = switch (k) {
            // The Nue goes behind and above the owner when method_8587 passes for the moved box,
            // otherwise straight above.
            case NUE -> { class_243 rel = c.method_19538().method_1019(fwd.method_1021(-1.3)).method_1031(0, 2.2, 0); yield sw.method_8587(x, x.method_5864().method_18386().method_30757(rel)) ? rel : c.method_19538().method_1031(0, 2.2, 0); }
            case SERPENT -> s.signAt != null ? s.signAt : (target != null ? target.method_19538() : c.method_19538().method_1019(fwd.method_1021(3)));
            case ELEPHANT -> s.signAt != null ? s.signAt.method_1031(0, cfg().tsElephantHeight, 0) : c.method_19538().method_1019(fwd.method_1021(3)); // dropped from above the signed spot
            // The side vector is perpendicular to facing; the black dog goes +1.2 and the white
            // dog -1.2, so they flank opposite sides.
            default -> { var side = new class_243(-fwd.field_1350, 0, fwd.field_1352).method_1021(k == Shikigami.DOG_BLACK ? 1.2 : k == Shikigami.DOG_WHITE ? -1.2 : 1.0);
                // In the owner's garden with the target inside, the dogs appear beside the target.
                yield inDomain ? target.method_19538().method_1019(side.method_1021(1.5)) : c.method_19538().method_1019(fwd.method_1021(-1)).method_1019(side); }
        };
        x.method_5808(at.field_1352, at.field_1351, at.field_1350, c.method_36454(), 0);
        x.setOwner(c); grow(x, c, k);
        float hpF = class_3532.method_15363(data(c).hp[k.ordinal()], 0.05f, 1f);
        // Math.max(1f, ...) keeps a summon above 0 HP, e.g. max 40 at fraction 0.05 spawns with 2.
        x.method_6033(Math.max(1f, x.method_6063() * hpF)); // carry the stored HP fraction in
        if (x instanceof DivineDogEntity dd) dd.setBlack(k == Shikigami.DOG_BLACK);
        sw.method_8649(x); s.out[k.ordinal()] = x;
        if (x instanceof SerpentEntity sk) sk.startRing();
        if (x instanceof ElephantEntity em && s.signAt != null) em.drop(s.signAt);
        class_243 sp = at; boolean dropped = (x instanceof ElephantEntity em2 && em2.falling);
        // A serpent or dropped elephant reports the caster's position; any other kind reports its
        // spawn point.
        TenShadowsNet.fxNear(sw, sp, 64.0, TenShadowsNet.FX_SUMMON, x.method_5628(), b -> { TenShadowsNet.pos(b, (k != Shikigami.SERPENT && !dropped) ? sp : c.method_19538()); b.writeByte(k.ordinal()); b.method_10804(c.method_5628()); b.writeBoolean(dropped); });
        if (k == Shikigami.SERPENT || dropped) TenShadowsSounds.play(sw, sp, TenShadowsSounds.SUMMON, 1.0f, 1.0f);
        switch (k) {
            case DOG_WHITE -> TenShadowsSounds.play(x, TenShadowsSounds.DOG_HOWL, 0.7f, 1.05f);
            case TOTALITY  -> TenShadowsSounds.play(x, TenShadowsSounds.TOTALITY_ROAR, 1.0f, 1.0f);
            case RABBIT    -> { TenShadowsSounds.play(x, TenShadowsSounds.RABBIT_SWARM, 1.0f, 1.0f);
                float r = (float) cfg().tsRabbitRadius; int ttl = cfg().tsRabbitTicks; // swarm radius and lifetime for the client effect
                TenShadowsNet.fxNear(sw, sp, 64.0, TenShadowsNet.FX_RABBIT, x.method_5628(), b -> { b.writeFloat(r); b.method_10804(ttl); }); }
            case NUE       -> TenShadowsSounds.play(x, TenShadowsSounds.NUE_CRY, 1.0f, 1.0f);
            case TOAD      -> TenShadowsSounds.play(x, TenShadowsSounds.TOAD_CROAK, 1.0f, 1.0f);
            default -> {}
        }
        if (c instanceof class_3222 sp2) Techniques.sync(sp2);
        return x;
    }

    // ---- damage ----
    private static boolean allowDamage(class_1309 e, class_1282 src, float amt) {
        State s = STATE.get(e.method_5667());
        if (s == null) return true;
        boolean bypass = src.method_48789(class_8103.field_42242);
        // The ritual check comes before the dive check, so a dormant owner ignores even pulse and
        // piercing damage.
        if (s.ritual != null && s.ritual.dormant() && !bypass) return false; // dormant in the ritual: only invulnerability-bypassing damage lands
        // While diving only bypassing, pulse or dive-piercing damage lands.
        if (s.diving && !bypass && !src.method_48789(JujutsuTags.PULSE) && !src.method_48789(ShadowDive.PIERCES)) return false;
        float eff = Combat.rawIncoming(e, src, amt);
        // A garden decoy can swallow the hit.
        if (ShadowGarden.decoy(e, s, src, eff)) return false;
        // A cast in progress breaks once the damage taken during it reaches the threshold.
        if (s.cast != null && src.method_5529() != e && eff > 0) {
            s.dmg += eff;
            if (s.dmg >= cfg().tsCastInterruptDamage && (s.cast == Cast.SIGN || (s.cast == Cast.GARDEN && s.t < 12) || (s.cast == Cast.FURUBE && s.t < 60))) cancel(e, s, false);
        }
        // An attacker becomes the focus unless the current focus is still a valid foe; the toad reacts to the hit.
        if (src.method_5529() instanceof class_1309 att && att != e && validFoe(e, att)) { var foe = s.focus >= 0 ? e.method_37908().method_8469(s.focus) : null; if (!(foe instanceof class_1309 fl) || !validFoe(e, fl)) s.focus = att.method_5628();
            if (s.out[Shikigami.TOAD.ordinal()] instanceof ToadEntity x && !x.method_31481()) x.ownerHurt(e); }
        return true;
    }

    public static List<ShikigamiEntity> outList(class_1309 c) {
        List<ShikigamiEntity> r = new ArrayList<>(); State s = peek(c); if (s != null) for (var x : s.out) if (x != null && !x.method_31481()) r.add(x); return r;
    }
}
