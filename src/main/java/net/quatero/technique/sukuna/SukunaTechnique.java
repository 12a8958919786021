/*
 * Runs a five-cast technique for living casters. A key press starts a timed cast, and each tick
 * advances it until it fires, pays its cursed energy and spawns a slash, a cleave, a domain
 * entity, a projectile or a slab cut; finish or cancel then clears it. All per-caster data sits in
 * one UUID-keyed map of State objects, created lazily by state() and removed by drop() on death,
 * unload or removal. Damage events feed sign interruption, the foe list and the domain's crack
 * meter, which watch() checks every tick to collapse the shrine. Sync and fx helpers push slot
 * views, poses and tells to watching clients.
 */
package net.quatero.technique.sukuna;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.Fb1230Break;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1511;
import net.minecraft.class_1530;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_270;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3738;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Sukuna's shrine technique: Kai, Hachi, the Malevolent Shrine domain, Fuga
 * and the World Slash. Per-caster cast state lives in {@link State}; the open
 * shrine entity is watched every tick until it collapses.
 */
public final class SukunaTechnique implements Technique {
    public static final class_2960 ID = Quatero.id("shrine");
    public static final SukunaTechnique INSTANCE = new SukunaTechnique();

    public static final BlockRule BLOCK_RULE = new BlockRule(
            "shrineBlockDamage", () -> SukunaModule.CONFIG.shrineBlockDamage, v -> SukunaModule.CONFIG.shrineBlockDamage = v);
    // Kai and Hachi cuts share this rule.
    public static final BlockRule SLASH_RULE = new BlockRule(
            "jjkSlashBlockDamage.kai", () -> SukunaModule.CONFIG.slashBlockDamage, v -> SukunaModule.CONFIG.slashBlockDamage = v);
    /**
     * The level of this rule drives worldSlash: level 0 cuts only living entities, 1 or more also
     * queues the blocks of every cut column, and 2 also breaks decor entities. cutFx sends the
     * same level with World cuts.
     */
    public static final BlockRule WORLD_RULE = new BlockRule(
            "jjkSlashBlockDamage.world", () -> SukunaModule.CONFIG.worldSlashBlockDamage, v -> SukunaModule.CONFIG.worldSlashBlockDamage = v);
    /**
     * Its level is written into every fugaFx payload, at both the draw stage and the release
     * stage.
     */
    public static final BlockRule FUGA_RULE = new BlockRule(
            "jjkFugaBlockDamage", () -> SukunaModule.CONFIG.fugaBlockDamage, v -> SukunaModule.CONFIG.fugaBlockDamage = v);

    // ---- damage types
    public static final class_5321<class_8110> DISMANTLE = type("dismantle");
    /**
     * These keys are built by type(). Hachi deals CLEAVE damage through source(), and worldSlash
     * deals WORLD_SLASH damage.
     */
    public static final class_5321<class_8110> CLEAVE = type("cleave");
    public static final class_5321<class_8110> SHRINE = type("shrine");
    public static final class_5321<class_8110> SHRINE_CLEAVE = type("shrine_cleave");
    public static final class_5321<class_8110> FUGA = type("fuga");
    public static final class_5321<class_8110> FUGA_DOMAIN = type("fuga_domain");
    public static final class_5321<class_8110> WORLD_SLASH = type("world_slash");

    // ---- cast timings, in ticks since the cast began
    public static final int KAI_FIRE = 6;
    /**
     * All timings are compared with State.t, which tick() raises before tickCast runs. A cast
     * begun at input therefore reaches t=1 on its first tick, and Kai fires on the sixth tick
     * call.
     */
    public static final int HACHI_OUT = 6;
    /** Hachi wind-up outside a domain for Sukuna NPCs. */
    public static final int HACHI_OUT_NPC = 10;

    /** Hachi wind-up outside a domain; Sukuna NPCs take longer. */
    public static int hachiOut(class_1309 user) {
        return user instanceof SukunaEntity ? HACHI_OUT_NPC : HACHI_OUT;
    }
    /**
     * Used instead of hachiOut when the Hachi began with the caster inside their own standing
     * shrine (State.inDomain).
     */
    public static final int HACHI_IN = 10;
    /** The shrine sign is paid for at this tick and the shrine opens at SIGN_SPAWN. */
    public static final int SIGN_DONE = 12;
    /**
     * Between SIGN_DONE and SIGN_SPAWN, releasing the key no longer cancels the sign. interrupt()
     * then burns the caster out, because the sign's cost has already been paid.
     */
    public static final int SIGN_SPAWN = 16;
    /** Fuga fire tick outside and inside the own shrine. */
    public static final int FUGA_FIRE = 20;
    /**
     * Fuga inside the shrine takes twice as long to fire: 40 ticks against 20.
     */
    public static final int FUGA_FIRE_IN = 40;
    /** World Slash chant lines, aim window start, aim lock and release. */
    public static final int CHANT_1 = 12;
    public static final int CHANT_2 = 27;
    public static final int CHANT_3 = 42;
    /**
     * From AIM to AIM_LOCK-1 (ticks 47 to 56) the aim follows the caster's look. At AIM_LOCK the
     * origin is fixed, and the cut fires at WORLD_FIRE, twelve ticks later.
     */
    public static final int AIM = 47;
    public static final int AIM_LOCK = 57;
    public static final int WORLD_FIRE = 69;

    // ---- cooldowns and windows
    public static final int KAI_WAIT = 8;
    /**
     * Cooldowns are stored in State.ready as absolute server ticks (now + wait), so a slot is
     * ready once the tick counter reaches that value.
     */
    public static final int HACHI_WAIT = 20;
    public static final int FUGA_WAIT = 100;
    /**
     * Applied only by cancelWorld, and only once the first chant line has been spoken.
     */
    public static final int WORLD_CANCEL_WAIT = 100;
    /**
     * The shrine age that writeSync reports as 100% dust; for example, age 50 is sent as 25.
     */
    public static final int DUST_FULL = 200;
    /**
     * opponents() drops foe entries older than this many ticks before counting.
     */
    public static final int FOE_TICKS = 200;
    /**
     * Kai is refused while this many of the caster's own SlashEntity instances are within 40
     * blocks.
     */
    public static final int MAX_SLASHES = 8;

    // ---- chant fx stages
    public static final int CHANT_AIM = 4;
    /**
     * Stages 4 and 5 match chantStage's aim and locked values and carry an origin and a direction.
     * Stage 6 is sent only by cancel().
     */
    public static final int CHANT_LOCK = 5;
    public static final int CHANT_CANCEL = 6;

    /** Hand poses sent to clients. */
    public static final int POSE_NONE = 0;
    public static final int POSE_SIGN = 1;
    public static final int POSE_SIGN_WORLD = 2;
    public static final int POSE_BOW = 3;
    public static final int POSE_POINT = 4;
    public static final int POSE_PALM = 5;
    public static final int POSE_PRESIGN = 6;

    // ---- hachi and cut fx kinds
    public static final int HACHI_WINDUP = 0;
    /**
     * HACHI_MARK goes only to players that Omens.casterOnly admits; hachiFx skips everyone else
     * for this kind.
     */
    public static final int HACHI_MARK = 1;
    public static final int HACHI_CANCEL = 2;
    /**
     * The cut kind selects the block rule whose level cutFx sends: CUT_WORLD uses WORLD_RULE, and
     * the others use SLASH_RULE.
     */
    public static final int CUT_KAI = 0;
    public static final int CUT_HACHI = 1;
    public static final int CUT_WORLD = 2;

    /**
     * The slab reaches this far above and below the origin, both in inSlab's entity test and in
     * worldSlash's block columns. The thickness is the sideways half-width inSlab allows around
     * the cut line.
     */
    public static final double WORLD_HALF_HEIGHT = 48;
    public static final double WORLD_HALF_THICK = 0.3;

    /**
     * A null State.cast means the caster is idle; every check for a running cast compares against
     * null.
     */
    public enum Cast { KAI, HACHI, SHRINE, FUGA, WORLD }

    /**
     * A fixed id lets begin() drop any earlier copy before adding the modifier, and lets
     * removeSlow() strip it without holding the instance.
     */
    private static final UUID MOD_SLOW = UUID.fromString("5c1e7a1d-3b0e-4d57-8f6a-2d8b6a9e1f10");

    /** Per-caster cast state. */
    public static final class State {
        /**
         * Set by begin() and nulled by finish(), cancel() or drop(); any non-null value blocks new
         * input.
         */
        public Cast cast;
        public int t; // cast ticks elapsed
        /**
         * The sneak flag at the press. SHRINE rereads it to pick the narrow radius at SIGN_DONE
         * and at opening.
         */
        public boolean alt;
        /**
         * Reset by begin(); only the Hachi and Fuga branches set it again, and it chooses their
         * fire tick.
         */
        public boolean inDomain;
        /**
         * Reset by begin(). allowDamage adds to it and cancels the cast once it reaches
         * handSignInterruptDamage.
         */
        public float dmg; // interruption accumulator
        public int target = -1; // hachi target entity id
        /** World Slash aim direction; origin is set at the aim lock. */
        public class_243 aim;
        public class_243 origin;

        // ---- Fuga prep: ticks of the last Kai and Hachi hits
        public long kaiHit = -10000;
        /**
         * Starting far in the past keeps cooked() false until both hits really land; Fuga outside
         * the shrine resets them to this value.
         */
        public long hachiHit = -10000;
        /** Per-slot ready-at ticks, indexed by {@link Technique.Slot#ordinal()}. */
        public final long[] ready = new long[5];

        /** Recent foes: uuid → tick they last traded damage with the caster. */
        public final Map<UUID, Long> foes = new HashMap<>();

        /**
         * Kept while the shrine collapses, so a second domain press stays blocked. watch() clears
         * it once the entity is removed.
         */
        public ShrineEntity shrine;
        /**
         * The health baseline that watch() compares against each tick to measure hostile damage.
         */
        public float lastHealth;
        /** Hostile damage taken while the shrine stands (collapse threshold). */
        public float lost;
        /** Last tick another entity hurt the caster. */
        public long lastHostileHit = -10000;
    }

    /**
     * Keyed by entity UUID, so state follows the entity rather than its numeric id. It is cleared
     * when the server stops.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();

    /**
     * The constructor is private, so INSTANCE is the only object and is the value Techniques.of()
     * is compared against.
     */
    private SukunaTechnique() {
    }

    /**
     * Builds a key in the registry named by class_7924.field_42534, the same registry that
     * source() resolves keys from.
     */
    private static class_5321<class_8110> type(String name) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(name));
    }

    /**
     * Registers the technique first, then hooks damage, death, unload, tracking and server
     * lifecycle events.
     */
    public static void init() {
        Techniques.register(INSTANCE);

        ServerLivingEntityEvents.ALLOW_DAMAGE.register(SukunaTechnique::allowDamage);
        ServerLivingEntityEvents.AFTER_DEATH.register((e, s) -> drop(e));
        ServerEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            // Unloads with removal reason class_1297.class_5529.field_27002 keep the caster's
            // state; any other removal reason drops it and collapses the shrine.
            if (e instanceof class_1309 le && e.method_35049() != class_1297.class_5529.field_27002) drop(le);
        });

        // A newly tracking player is sent the live shrine and any cast in progress.
        EntityTrackingEvents.START_TRACKING.register((trackedEntity, player) -> {
            // The deferred task rechecks removal, because the shrine may be gone by the time the
            // queued task runs.
            if (trackedEntity instanceof ShrineEntity shrine) {
                // Deferred so the spawn packet reaches the client first.
                later(player, () -> { if (!shrine.method_31481()) shrine.sendTo(Set.of(player)); });
            } else if (trackedEntity instanceof class_1309 target && STATE.containsKey(target.method_5667())) {
                // Only casters that already have state get a resend; resend() itself returns early
                // when no cast is running.
                later(player, () -> resend(target, player));
            }
        });

        // On shutdown every caster with an open domain is left burnt out.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Each open domain's caster is looked up first as an online player by UUID, then as an
            // entity in the domain's world.
            for (var e : DomainManager.OPEN.entrySet()) {
                class_1297 caster = server.method_3760().method_14602(e.getKey());
                if (caster == null && e.getValue().world() instanceof class_3218 w) caster = w.method_14190(e.getKey());
                if (caster instanceof class_1309 le && Techniques.data(le) != null)
                    Techniques.data(le).burnout = Quatero.CONFIG.burnoutTicks;
            }
        });
        // Clearing after the stop means a later server in the same process starts with no leftover
        // states.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> STATE.clear());
    }

    /** Queue {@code task} on the server thread. */
    private static void later(class_3222 player, Runnable task) {
        MinecraftServer s = player.method_5682();
        // The task is tagged with the current tick and queued to the server's executor, so it runs
        // after the current work.
        s.method_18858(new class_3738(s.method_3780(), task));
    }

    // ---- state access -------------------------------------------------

    /** Query without creating. */
    @Nullable
    public static State peek(class_1309 caster) {
        return STATE.get(caster.method_5667());
    }

    @Override
    public void clearCooldowns(class_1309 caster) {
        State s = peek(caster);
        // Zeroing the ready ticks makes every slot ready, since the server tick counter is never
        // below zero.
        if (s != null) Arrays.fill(s.ready, 0L);
    }

    static State state(class_1309 caster) {
        // Creates the state on first use. peek() is the non-creating form, used by the read-only
        // queries.
        return STATE.computeIfAbsent(caster.method_5667(), id -> new State());
    }

    public static boolean casting(class_1309 caster) {
        State s = peek(caster);
        return s != null && s.cast != null;
    }

    @Override
    public boolean busy(class_1309 caster) {
        return cast(caster) != null;
    }

    @Nullable
    public static Cast cast(class_1309 caster) {
        State s = peek(caster);
        return s == null ? null : s.cast;
    }

    @Nullable
    public static ShrineEntity shrine(class_1309 caster) {
        State s = peek(caster);
        return s == null ? null : active(s);
    }

    /** The shrine still standing and not collapsing (phase < 2). */
    @Nullable
    private static ShrineEntity active(State s) {
        // A shrine whose phase is 2 or more counts as collapsing and is treated as gone for
        // casting, though State.shrine still holds it.
        return s.shrine != null && !s.shrine.method_31481() && s.shrine.phase() < 2 ? s.shrine : null;
    }

    /** The active shrine, only if it is in the caster's world and not frozen. */
    @Nullable
    private static ShrineEntity here(class_1309 caster, State s) {
        ShrineEntity sh = active(s);
        // Hachi and Fuga use this to decide whether the caster is casting inside their own domain.
        return sh != null && sh.method_37908() == caster.method_37908() && !sh.frozen() ? sh : null;
    }

    /** Adopt an existing shrine as the caster's open domain. */
    static void rebind(class_1309 caster, ShrineEntity shrine) {
        // Resetting lost and the health baseline keeps damage taken before adoption out of the
        // crack meter.
        State s = state(caster);
        s.shrine = shrine;
        s.lost = 0;
        s.lastHealth = caster.method_6032();
    }

    @Override
    public boolean signingDomain(class_1309 caster) {
        State s = peek(caster);
        return s != null && s.cast == Cast.SHRINE;
    }

    /** The World Slash aim direction, once the aim window has begun. */
    @Nullable
    public static class_243 aim(class_1309 caster) {
        State s = peek(caster);
        // s.aim is already set at the press, but callers see it only from the AIM tick on.
        return s != null && s.cast == Cast.WORLD && s.t >= AIM ? s.aim : null;
    }

    // ---- readouts -----------------------------------------------------

    public static boolean ready(class_1309 caster, Technique.Slot slot) {
        State s = peek(caster);
        // With no state there are no cooldowns, so every slot reads as ready.
        return s == null || now(caster) >= s.ready[slot.ordinal()];
    }

    /** Kai and Hachi both landed recently: Fuga may be released. */
    public static boolean cooked(class_1309 caster) {
        State s = peek(caster);
        return s != null && cooked(s, now(caster));
    }

    /** Record that a Sukuna caster's Kai landed, for Fuga's prep window. */
    public static void kaiHit(class_1309 caster) {
        // Only casters whose technique is this one record hits; others are ignored, so no state is
        // created for them.
        if (Techniques.of(caster) != INSTANCE) return;
        state(caster).kaiHit = now(caster);
    }

    /** Test hook: mark Kai and Hachi as just landed. */
    public static void cookForTest(class_1309 caster) {
        if (Techniques.of(caster) != INSTANCE) return;
        State s = state(caster);
        s.kaiHit = s.hachiHit = now(caster);
    }

    /** Both Kai and Hachi landed within the prep window, in either order. */
    private static boolean cooked(State s, long now) {
        // For example, with fugaPrepTicks at 100, Kai landing at tick 1000 and Hachi at 1050, the
        // check passes at tick 1090 and fails at 1101 once Kai ages out.
        return now - s.kaiHit <= SukunaModule.CONFIG.fugaPrepTicks && now - s.hachiHit <= SukunaModule.CONFIG.fugaPrepTicks;
    }

    static long now(class_1297 e) {
        // Reads the server tick counter through the entity's server, so it needs a server-side
        // entity.
        return e.method_5682().method_3780();
    }

    // ---- the kit ------------------------------------------------------

    @Override
    public class_2960 id() {
        return ID;
    }

    /** The fourth skill slot carries the World Slash. */
    @Override
    public boolean holdsSkill4() {
        return true;
    }

    @Override
    public float cost(Technique.Slot slot) {
        // The switch covers every slot, so each slot's CE price is a live config value read on
        // every call.
        return switch (slot) {
            case DOMAIN -> SukunaModule.CONFIG.costShrine;
            case SKILL_1 -> SukunaModule.CONFIG.costKai;
            case SKILL_2 -> SukunaModule.CONFIG.costHachi;
            case SKILL_3 -> SukunaModule.CONFIG.costFuga;
            case SKILL_4 -> SukunaModule.CONFIG.costWorldSlash;
        };
    }

    @Override
    public void onAssigned(class_1309 caster) {
        // Creates the state eagerly so that tracking resends and ticks find it.
        state(caster);
        if (caster instanceof class_3222 p)
            p.method_43496(class_2561.method_43471("message.quatero.shrine.assigned"));
    }

    private static int view(int state, int progress) {
        return Technique.view(state, progress);
    }

    @Override
    public int slotView(class_1309 caster, Technique.Slot slot) {
        JujutsuData data = Techniques.data(caster);
        State s = peek(caster);
        long now = now(caster);
        boolean burnt = data != null && data.burnout > 0;
        boolean poor = !burnt && data != null && data.ce < cost(slot);
        switch (slot) {
            case DOMAIN:
                if (s != null && s.cast == Cast.SHRINE) return view(3, s.t * 255 / SIGN_SPAWN);
                if (s != null && active(s) != null) return view(3, 255);
                return burnt ? view(4, 0) : poor ? view(5, 0) : view(0, 0);
            case SKILL_1:
                if (s != null && s.cast == Cast.KAI) return view(3, s.t * 255 / KAI_FIRE);
                // The slash cap takes priority over the cooldown view and shows the slot as
                // blocked.
                if (slashes(caster) >= MAX_SLASHES) return view(4, 0);
                if (!ready(caster, slot))
                    return view(1, 255 - (int) ((s.ready[slot.ordinal()] - now) * 255L / KAI_WAIT));
                return burnt ? view(4, 0) : poor ? view(5, 0) : view(0, 0);
            case SKILL_2:
                if (s != null && s.cast == Cast.HACHI)
                    return view(3, Math.min(255, s.t * 255 / (s.inDomain ? HACHI_IN : hachiOut(caster))));
                if (!ready(caster, slot))
                    return view(1, 255 - (int) ((s.ready[slot.ordinal()] - now) * 255L / HACHI_WAIT));
                return burnt ? view(4, 0) : poor ? view(5, 0) : view(0, 0);
            case SKILL_3: {
                if (s != null && s.cast == Cast.FUGA)
                    return view(3, s.t * 255 / (s.inDomain ? FUGA_FIRE_IN : FUGA_FIRE));
                ShrineEntity shrine = s == null ? null : active(s);
                if (shrine != null) {
                    // Inside the own shrine Fuga is gated on the shrine's age instead of cooking.
                    int fill = (int) Math.min(255L, shrine.age() * 255L / 100L);
                    return fill >= 255 ? view(0, 255) : view(2, fill);
                }
                if (!ready(caster, slot))
                    return view(1, 255 - (int) ((s.ready[slot.ordinal()] - now) * 255L / FUGA_WAIT));
                // Outside the shrine, Fuga reads as usable only when cooked and facing at most one
                // opponent; otherwise it shows blocked.
                if (s != null && cooked(s, now) && opponents(caster) <= 1)
                    return burnt ? view(4, 0) : poor ? view(5, 0) : view(0, 0);
                return view(4, 0);
            }
            case SKILL_4:
                if (s != null && s.cast == Cast.WORLD) return view(3, Math.min(255, s.t * 255 / WORLD_FIRE));
                if (!ready(caster, slot))
                    return view(1, 255 - (int) class_3532.method_15363((s.ready[slot.ordinal()] - now) * 255L
                            / SukunaModule.CONFIG.worldSlashCooldown, 0.0F, 255.0F));
                return burnt ? view(4, 0) : poor ? view(5, 0) : view(0, 0);
            default:
                return view(0, 0);
        }
    }

    @Override
    public void onRemoved(class_1309 caster) {
        drop(caster);
    }

    @Override
    public void onLent(class_1309 caster) {
        // Lending only makes sure a state exists; nothing is reset.
        state(caster);
    }

    /** Call off the cast in progress. A shrine sign past SIGN_DONE burns the caster out. */
    @Override
    public void interrupt(class_1309 caster) {
        State s = peek(caster);
        if (s == null || s.cast == null) return;
        // The World Slash goes through cancelWorld so that a cancel after the chant began still
        // charges its penalty.
        if (s.cast == Cast.WORLD) { cancelWorld(caster, s); return; }
        // Computed before cancel() because cancel() clears s.cast.
        boolean rebound = s.cast == Cast.SHRINE && s.t >= SIGN_DONE;
        cancel(caster, s);
        if (rebound) Techniques.burnout(caster);
    }

    private static void drop(class_1309 caster) {
        // The state is removed before the shrine collapses, so watch() never sees this caster
        // again.
        State s = STATE.remove(caster.method_5667());
        if (s == null) return;
        if (s.cast != null) {
            s.cast = null;
            removeSlow(caster);
        }
        if (s.shrine != null && !s.shrine.method_31481()) s.shrine.collapse();
    }

    @Override
    public void writeSync(class_1309 caster, class_2540 buf) {
        // Uses state(), so syncing creates a state. The first int packs flags: 1 for Kai prepped,
        // 2 for Hachi prepped, 4 for at most one foe, 8 for an open shrine.
        State s = state(caster);
        long now = now(caster);
        int foes = opponents(caster);
        ShrineEntity shrine = active(s);
        boolean kai = now - s.kaiHit <= SukunaModule.CONFIG.fugaPrepTicks;
        boolean hachi = now - s.hachiHit <= SukunaModule.CONFIG.fugaPrepTicks;
        buf.method_10804((kai ? 1 : 0) | (hachi ? 2 : 0) | (foes <= 1 ? 4 : 0) | (shrine != null ? 8 : 0));
        // Ticks until the earlier hit leaves the prep window; Kai at 1000, Hachi at 1050, prep 100
        // and now 1090 give 10.
        buf.method_10804(kai && hachi ? (int) (Math.min(s.kaiHit, s.hachiHit) + SukunaModule.CONFIG.fugaPrepTicks - now) : 0);
        buf.method_10804(foes);
        // Ticks left on the open shrine, then its dust fill in percent.
        buf.method_10804(shrine == null ? 0 : (int) Math.max(0L, shrine.total() - shrine.age()));
        buf.method_10804(shrine == null ? 0 : (int) Math.min(100L, shrine.age() * 100L / DUST_FULL));
        buf.method_10804(chantStage(s));
        buf.method_10804((int) Math.max(0L, s.ready[Technique.Slot.SKILL_4.ordinal()] - now));
    }

    /** World Slash chant stage: 0 before the chant, 1–3 chant lines, 4 aiming, 5 locked. */
    private static int chantStage(State s) {
        // For example, t=50 is at least AIM but below AIM_LOCK, giving stage 4; t=30 gives stage
        // 2.
        if (s.cast == Cast.WORLD && s.t >= CHANT_1) {
            return s.t >= AIM_LOCK ? 5 : s.t >= AIM ? 4 : s.t >= CHANT_3 ? 3 : s.t >= CHANT_2 ? 2 : 1;
        }
        return 0;
    }

    @Override
    public void onInput(class_1309 caster, Slot slot, boolean start, boolean sneaking) {
        JujutsuData data = Techniques.data(caster);
        State s = state(caster);
        long now = now(caster);

        // A release only cancels a sign before SIGN_DONE or a World Slash before it fires; any
        // other release is ignored.
        if (!start) {
            // Releasing the key early cancels the shrine sign or the World Slash.
            if (slot == Slot.DOMAIN && s.cast == Cast.SHRINE && s.t < SIGN_DONE) cancel(caster, s);
            if (slot == Slot.SKILL_4 && s.cast == Cast.WORLD && s.t < WORLD_FIRE) cancelWorld(caster, s);
            return;
        }
        // A new press is ignored while any cast runs.
        if (s.cast != null) return;

        ShrineEntity standing = active(s);

        // Pressing the domain key while the shrine entity exists collapses it if it stands. If it
        // is already collapsing, nothing happens, and a new sign cannot start until it is removed.
        if (slot == Slot.DOMAIN && s.shrine != null && !s.shrine.method_31481()) {
            // Already open: pressing again collapses it.
            if (standing != null) standing.collapse();
            return;
        }

        ShrineEntity inDomain = here(caster, s);

        // The order is burnout, then cooldown (the domain has none), then CE. CE is only checked
        // here; each cast pays at its firing tick in tickCast.
        if (data.burnout > 0) { deny(caster, "burnout"); return; }
        int i = slot.ordinal();
        if (slot != Slot.DOMAIN && now < s.ready[i]) { deny(caster, "wait"); return; }
        if (data.ce < cost(slot)) { deny(caster, "ce"); return; }

        switch (slot) {
            case DOMAIN -> {
                // The radius chosen now is rechecked at SIGN_DONE and used at opening, both
                // through the alt flag that begin() stores.
                double radius = sneaking ? SukunaModule.CONFIG.shrineNarrowRadius : SukunaModule.CONFIG.shrineRadius;
                if (DomainManager.canOpen(caster, DomainManager.Kind.OPEN, groundCentre(caster), radius)
                        .denied()) {
                    deny(caster, "domain");
                    return;
                }
                // The nonzero slow adds the movement modifier for the length of the sign; Kai and
                // Hachi pass 0 and are not slowed.
                begin(caster, s, Cast.SHRINE, sneaking, -0.6);
                DomainManager.signed(caster);
                pose(caster, POSE_SIGN, SIGN_SPAWN);
                sound(caster, SukunaSounds.SHRINE_SIGN, 1.5f);
            }
            case SKILL_1 -> {
                if (slashes(caster) >= MAX_SLASHES) { deny(caster, "wait"); return; }
                begin(caster, s, Cast.KAI, sneaking, 0);
                pose(caster, POSE_POINT, KAI_FIRE);
                kaiFx(caster, aimDir(caster));
                Omens.sound(caster, SukunaSounds.KAI_WINDUP, class_3419.field_15248, 1, 1);
            }
            case SKILL_2 -> {
                // A target must exist at the press. It is stored by entity id and looked up again
                // when the cut resolves.
                class_1309 t = hachiTarget(caster, inDomain);
                if (t == null) { deny(caster, "target"); return; }
                begin(caster, s, Cast.HACHI, sneaking, 0);
                s.target = t.method_5628();
                s.inDomain = inDomain != null;
                int out = s.inDomain ? HACHI_IN : hachiOut(caster);
                pose(caster, POSE_PALM, out);
                hachiFx(caster, t, s.inDomain ? HACHI_MARK : HACHI_WINDUP, out);
                if (s.inDomain) {
                    if (Omens.broken) sound(t, SukunaSounds.HACHI_MARK, 0.5f);
                } else {
                    Omens.sound(caster, SukunaSounds.HACHI_WINDUP, class_3419.field_15248, 1, 1);
                }
            }
            case SKILL_3 -> {
                boolean dome = inDomain != null;
                // Inside the own shrine Fuga needs shrine age; outside it needs Kai and Hachi cooked.
                if (dome
                        ? inDomain.age() < 100L
                        : !cooked(s, now)) {
                    deny(caster, dome ? "dust" : "cook");
                    return;
                }
                // Outside the shrine, Fuga is refused while more than one opponent counts.
                if (!dome && opponents(caster) > 1) { deny(caster, "vow"); return; }
                begin(caster, s, Cast.FUGA, sneaking, -0.7);
                s.inDomain = dome;
                pose(caster, POSE_BOW, dome ? FUGA_FIRE_IN : FUGA_FIRE);
                fugaFx(caster, s, 0);
                sound(caster, SukunaSounds.FUGA_DRAW, 1);
                if (dome && Omens.broken) inDomain.roar();
            }
            case SKILL_4 -> {
                begin(caster, s, Cast.WORLD, sneaking, -0.8);
                // The first aim is the flattened look, or the yaw-based direction when the caster
                // looks nearly straight up or down.
                s.aim = horizontal(aimDir(caster), class_243.method_1030(0, caster.method_36454()));
                s.origin = null;
                pose(caster, POSE_SIGN_WORLD, AIM);
            }
        }
    }

    /**
     * Resets every per-cast field, so values from an earlier cast never leak; s.target stays -1
     * unless the Hachi branch sets it.
     */
    private static void begin(class_1309 caster, State s, Cast cast, boolean sneaking, double slow) {
        s.cast = cast;
        s.t = 0;
        s.alt = sneaking;
        s.dmg = 0;
        s.inDomain = false;
        s.target = -1;
        if (slow != 0) {
            class_1324 a = caster.method_5996(class_5134.field_23719);
            if (a != null) {
                // Removing by id first keeps at most one slow modifier on the attribute, even if
                // an earlier cast left one.
                a.method_6200(MOD_SLOW);
                a.method_26835(new class_1322(MOD_SLOW, "quatero shrine", slow,
                        class_1322.class_1323.field_6331));
            }
        }
        // Only server players are synced; other casters have no client slot view.
        if (caster instanceof class_3222 p) Techniques.sync(p);
    }

    private static void removeSlow(class_1309 caster) {
        class_1324 a = caster.method_5996(class_5134.field_23719);
        if (a != null) a.method_6200(MOD_SLOW);
    }

    /**
     * Unlike cancel(), finish() sends no pose reset or cancel fx, so the firing animation can play
     * out.
     */
    private static void finish(class_1309 caster, State s) {
        s.cast = null;
        removeSlow(caster);
        if (caster instanceof class_3222 p) Techniques.sync(p);
    }

    private static void cancel(class_1309 caster, State s) {
        Cast was = s.cast;
        finish(caster, s);
        pose(caster, POSE_NONE, 0);
        // s.target survives finish(), so the marked entity can still be looked up to clear its
        // mark fx.
        if (was == Cast.HACHI && caster.method_37908().method_8469(s.target) instanceof class_1309 marked)
            hachiFx(caster, marked, HACHI_CANCEL, 0);
        if (was == Cast.WORLD) chant(caster, CHANT_CANCEL, null, null);
    }

    /** Cancelling the World Slash once the chant has begun costs a quarter of
     *  its CE and puts it on cooldown. */
    private static void cancelWorld(class_1309 caster, State s) {
        // For example, with costWorldSlash at 100, a cancel after tick 12 removes 25 CE (never
        // below zero) and blocks the slot for 100 ticks; an earlier cancel is free.
        if (s.t >= CHANT_1) {
            JujutsuData data = Techniques.data(caster);
            data.ce = Math.max(0, data.ce - SukunaModule.CONFIG.costWorldSlash * 0.25f);
            s.ready[Technique.Slot.SKILL_4.ordinal()] = now(caster) + WORLD_CANCEL_WAIT;
        }
        cancel(caster, s);
    }

    private static void deny(class_1309 caster, String why) {
        if (caster instanceof class_3222 p) {
            // The message key is built from the reason string, so every deny reason needs a
            // matching translation.
            p.method_7353(class_2561.method_43471("message.quatero.deny." + why), true);
            p.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
        }
    }

    // ---- per-tick -----------------------------------------------------

    @Override
    public void tick(class_1309 caster, JujutsuData data) {
        // t rises before tickCast, so a cast first runs with t=1. watch() runs every tick a shrine
        // is held, whether or not a cast is running.
        State s = peek(caster);
        if (s == null) return;

        if (s.cast != null) {
            s.t++;
            tickCast(caster, data, s);
        }
        if (s.shrine != null) watch(caster, s);
    }

    private static void tickCast(class_1309 caster, JujutsuData data, State s) {
        // Burnout cancels any running cast on its next tick, before any payment.
        if (data.burnout > 0) {
            cancel(caster, s);
            return;
        }
        int t = s.t;
        long now = now(caster);

        switch (s.cast) {
            case KAI -> {
                if (t < KAI_FIRE) return;
                // CE is paid only at the fire tick; if the caster cannot afford it then, the cast
                // cancels with a CE message.
                if (!data.tryPay(SukunaModule.CONFIG.costKai)) { deny(caster, "ce"); cancel(caster, s); return; }
                class_243 dir = aimDir(caster);
                SlashEntity slash = new SlashEntity(caster.method_37908(), caster,
                        (caster.method_6051().method_43057() * 2 - 1) * 35);
                // The slash spawns 0.2 below the eyes and 0.3 ahead, lowered by half its height so
                // that it is centred on that point.
                slash.method_33574(caster.method_33571().method_1031(0, -0.2, 0).method_1019(dir.method_1021(0.3))
                        .method_1031(0, -slash.method_17682() / 2, 0));
                // Launched along the aim at speed 2 with no spread.
                slash.method_7485(dir.field_1352, dir.field_1351, dir.field_1350, 2, 0);
                caster.method_37908().method_8649(slash);
                s.ready[Technique.Slot.SKILL_1.ordinal()] = now + KAI_WAIT;
                sound(caster, SukunaSounds.KAI_SLASH, 1);
                finish(caster, s);
            }
            case HACHI -> {
                if (t < (s.inDomain ? HACHI_IN : hachiOut(caster))) return;
                // The cooldown is set before the recheck, so a Hachi that fails the recheck still
                // cools down.
                s.ready[Technique.Slot.SKILL_2.ordinal()] = now + HACHI_WAIT;
                // Re-check the mark: the shrine may have fallen or the target moved out of reach.
                ShrineEntity sh = here(caster, s);
                class_1309 target = caster.method_37908().method_8469(s.target) instanceof class_1309 le ? le : null;
                // The target must be alive and in line of sight. Inside the domain, it must still
                // stand in the shrine within hachiDomainRange; outside, within hachiReach plus
                // half a block of slack.
                boolean alive = target != null && target.method_5805() && caster.method_6057(target)
                        && (s.inDomain
                        ? sh != null && sh.inside(target)
                                && caster.method_5858(target) <= sq(SukunaModule.CONFIG.hachiDomainRange)
                        : caster.method_5858(target) <= sq(SukunaModule.CONFIG.hachiReach + 0.5));
                if (!alive || !data.tryPay(SukunaModule.CONFIG.costHachi)) {
                    cancel(caster, s);
                    return;
                }
                finish(caster, s);
                // Only a real hit counts toward Fuga prep; a blocked cleave sets no hachiHit.
                if (hachi(caster, target)) s.hachiHit = now;
            }
            case SHRINE -> {
                double radius = s.alt ? SukunaModule.CONFIG.shrineNarrowRadius : SukunaModule.CONFIG.shrineRadius;
                // The sign is checked and paid for once it completes.
                if (t == SIGN_DONE) {
                    if (DomainManager.canOpen(caster, DomainManager.Kind.OPEN, groundCentre(caster),
                            radius).denied()) {
                        deny(caster, "domain");
                        cancel(caster, s);
                        return;
                    }
                    if (!data.tryPay(SukunaModule.CONFIG.costShrine)) {
                        deny(caster, "ce");
                        cancel(caster, s);
                        return;
                    }
                }
                if (t < SIGN_SPAWN) return;
                class_243 centre = groundCentre(caster);
                finish(caster, s);
                // The cast is already finished, so a denied or triple verdict leaves the caster
                // burnt out with no shrine.
                DomainManager.Verdict verdict = DomainManager.completeOpen(caster, centre, radius);
                if (verdict.denied() || verdict.type() == DomainManager.Verdict.Type.TRIPLE) {
                    Techniques.burnout(caster);
                    return;
                }
                ShrineEntity shrine = ShrineEntity.open(caster, centre, radius, s.alt);
                s.shrine = shrine;
                s.lost = 0;
                s.lastHealth = caster.method_6032();
                // Resetting the hit tick keeps an old hit from making the first health drop count.
                s.lastHostileHit = -10000;
                DomainManager.open(caster, shrine, shrine::radius, new ShrineClash(caster.method_5667(), shrine), verdict);
            }
            case FUGA -> {
                if (t < (s.inDomain ? FUGA_FIRE_IN : FUGA_FIRE)) return;
                ShrineEntity sh = here(caster, s);
                // A Fuga begun inside the shrine cancels if the shrine fell, froze or left the
                // caster's world before it fired.
                if (s.inDomain && sh == null) { cancel(caster, s); return; }
                if (!data.tryPay(SukunaModule.CONFIG.costFuga)) { deny(caster, "ce"); cancel(caster, s); return; }
                class_243 dir = aimDir(caster);
                FugaEntity fuga = new FugaEntity(caster.method_37908(), caster, s.inDomain ? sh : null);
                fuga.method_33574(caster.method_33571().method_1031(0, -0.2, 0).method_1019(dir.method_1021(0.5))
                        .method_1031(0, -fuga.method_17682() / 2, 0));
                // Fuga flies at 1.1 with no spread, about half the Kai slash's speed.
                fuga.method_7485(dir.field_1352, dir.field_1351, dir.field_1350, 1.1f, 0);
                caster.method_37908().method_8649(fuga);
                // Only Fuga outside the shrine takes the cooldown and consumes the prep; inside,
                // the shrine's age is the only gate.
                if (!s.inDomain) {
                    s.ready[Technique.Slot.SKILL_3.ordinal()] = now + FUGA_WAIT;
                    // Fuga outside the shrine spends the Kai and Hachi prep.
                    s.hachiHit = -10000;
                    s.kaiHit = -10000;
                }
                fugaFx(caster, s, 1);
                sound(caster, SukunaSounds.FUGA_RELEASE, 1);
                finish(caster, s);
            }
            case WORLD -> tickWorld(caster, data, s, t, now);
        }
    }

    /** World Slash: three chant lines, an aim window, the lock, then the cut. */
    private static void tickWorld(class_1309 caster, JujutsuData data, State s, int t, long now) {
        // Each chant line fires on its exact tick, with fx to every nearby player and a sound at
        // volume 2.
        if (t == CHANT_1 || t == CHANT_2 || t == CHANT_3) {
            int stage = t == CHANT_1 ? 1 : t == CHANT_2 ? 2 : 3;
            chant(caster, stage, null, null);
            class_3414 read = stage == 1 ? SukunaSounds.WORLD_CHANT_1
                    : stage == 2 ? SukunaSounds.WORLD_CHANT_2 : SukunaSounds.WORLD_CHANT_3;
            sound(caster, read, 2);
        }
        if (t >= AIM && t < AIM_LOCK) {
            // Mobs turn the aim gradually; players steer it directly.
            class_243 look = horizontal(aimDir(caster), s.aim);
            // Mobs turn at most 4 degrees a tick, so over the ten aim ticks they can swing up to
            // 40 degrees; players snap to their look.
            s.aim = caster instanceof class_1308 ? turn(s.aim, look, 4.0) : look;
            if (t == AIM) {
                pose(caster, POSE_PALM, 22);
                Omens.sound(caster, SukunaSounds.WORLD_AIM, class_3419.field_15248, 1, 1);
            }
            // The aim tell is sent on ticks 47, 51 and 55.
            if ((t - AIM) % 4 == 0) chant(caster, CHANT_AIM, caster.method_33571(), s.aim);
        }
        if (t == AIM_LOCK) {
            // The origin is the eye position at the lock, so moving afterwards does not shift the
            // cut.
            s.origin = caster.method_33571();
            chant(caster, CHANT_LOCK, s.origin, s.aim);
            Omens.sound(caster, SukunaSounds.WORLD_LOCK, class_3419.field_15248, 1, 1);
        }
        if (t < WORLD_FIRE) return;
        if (!data.tryPay(SukunaModule.CONFIG.costWorldSlash)) {
            deny(caster, "ce");
            cancel(caster, s);
            return;
        }
        finish(caster, s);
        // The cooldown starts only after a paid release.
        s.ready[Technique.Slot.SKILL_4.ordinal()] = now + SukunaModule.CONFIG.worldSlashCooldown;
        worldSlash(caster, s.origin, s.aim);
    }

    /**
     * Runs every tick while a shrine is held. It turns hostile health loss into crack percent and
     * collapses the shrine when the caster leaves, time runs out or half the caster's max health
     * is lost.
     */
    private static void watch(class_1309 caster, State s) {
        ShrineEntity shrine = s.shrine;
        // Removed before collapsing: the caster burns out.
        if (shrine.method_31481()) {
            s.shrine = null;
            // A shrine removed while phase < 2 was never collapsed, so the caster burns out.
            if (shrine.phase() < 2) Techniques.burnout(caster);
            return;
        }
        // A collapsing shrine needs no further checks; watch() waits for its removal.
        if (shrine.phase() >= 2) return;

        // Frozen or shielded: no damage counts toward the crack.
        if (shrine.frozen() || Clash.shields(caster.method_5667())) {
            // Moving the baseline forward means health lost while frozen or shielded never counts
            // later.
            s.lastHealth = caster.method_6032();
            return;
        }

        if (shrine.method_37908() instanceof class_3218 world
                && world.method_37118(shrine.method_24515())) {
            float hp = caster.method_6032();
            // Only health lost to a hostile hit this tick counts.
            if (hp < s.lastHealth && now(caster) - s.lastHostileHit <= 1) s.lost += s.lastHealth - hp;
            s.lastHealth = hp;
            // For example, with 40 max health and 10 lost, the crack is 10/(0.5*40)*100 = 50.
            shrine.setCrack((int) Math.min(100, s.lost / (0.5f * caster.method_6063()) * 100));
            if (caster.method_37908() != shrine.method_37908()
                    || caster.method_5707(shrine.method_19538()) > sq(shrine.radius())
                    || shrine.age() >= shrine.total()
                    || s.lost >= 0.5f * caster.method_6063()) {
                shrine.collapse();
            }
        } else {
            // The shrine's chunk is no longer loaded: remove it outright.
            shrine.method_31472();
            s.shrine = null;
            Techniques.burnout(caster);
        }
    }

    // ================================================================
    //  hachi
    // ================================================================

    /** The aimed target for Hachi; inside the own shrine it must stand in the shrine. */
    @Nullable
    private static class_1309 hachiTarget(class_1309 caster, @Nullable ShrineEntity domain) {
        // Inside the own shrine the search uses the domain range; otherwise it uses the plain
        // Hachi reach.
        class_1309 target = Techniques.aim(caster, domain != null
                                             ? SukunaModule.CONFIG.hachiDomainRange : SukunaModule.CONFIG.hachiReach);
        return target != null && target != caster && (domain == null || domain.inside(target)) ? target : null;
    }

    /** Cleave the victim; a shield facing the caster blocks it and is disabled. */
    static boolean hachi(class_1309 user, class_1309 victim) {
        // The user is both the direct source and the attacker of the cleave damage.
        class_1282 src = source(user.method_37908(), CLEAVE, user, user);
        boolean blocked = shieldFacing(victim, user);
        // An unblocked cleave ignores the victim's hurt cooldown.
        if (!blocked) victim.field_6008 = 0;
        boolean hit = !blocked
                && victim.method_5643(src, hachiDamage(victim, user));
        if (blocked) {
            if (victim instanceof class_1657 p) p.method_7284(true);
            victim.method_37908().method_8421(victim, (byte) 29);
            sound(victim, SukunaSounds.HACHI_BLOCKED, 1);
        } else {
            sound(victim, SukunaSounds.HACHI_HIT, 1.2f);
        }
        // Cut fx play on a hit or a block, but not when damage was simply refused.
        if (hit || blocked) {
            cutFx(victim, user, (user.method_6051().method_43057() * 2 - 1) * 35, CUT_HACHI);
        }
        return hit;
    }

    /** True when {@code victim} is blocking with the shield turned toward {@code from}. */
    public static boolean shieldFacing(class_1309 victim, class_1297 from) {
        if (!victim.method_6039()) return false;
        // Builds the direction from the attacker to the victim, flattened; a negative dot with the
        // victim's look means the victim faces the attacker.
        class_243 toVictim = from.method_19538().method_1035(victim.method_19538()).method_1029();
        class_243 flat = new class_243(toVictim.field_1352, 0, toVictim.field_1350);
        return flat.method_1026(victim.method_5828(1)) < 0;
    }

    /** A share of the victim's max health, clamped to 6–30 and scaled by {@link #ceGap}. */
    public static float hachiDamage(class_1309 victim, @Nullable class_1309 attacker) {
        // For example, 20 max health with a hachiRatio of 0.5 gives 10 (already within 6–30), then
        // times the ceGap factor.
        return class_3532.method_15363(victim.method_6063() * SukunaModule.CONFIG.hachiRatio, 6, 30) * ceGap(victim, attacker);
    }

    // ================================================================
    //  world slash
    // ================================================================

    /**
     * Cut everything in a vertical slab from {@code origin} along {@code dir}:
     * living entities take damage, decor may break, and at block level 1 or
     * more the blocks in the slab are queued on the BlockCutter.
     */
    static void worldSlash(class_1309 user, class_243 origin, class_243 dir) {
        class_3218 world = (class_3218) user.method_37908();
        // When the Fb1230Break switch is on, the cut is forced to level 0 and breaks nothing.
        int affect = Fb1230Break.on("worldslash") ? 0 : WORLD_RULE.level(world);

        double len = SukunaModule.CONFIG.worldSlashLength;
        // A coarse box spans origin to end, widened 1.3 sideways and WORLD_HALF_HEIGHT vertically;
        // inSlab then filters exactly.
        class_238 area = new class_238(origin, origin.method_1019(dir.method_1021(len))).method_1009(1.3, WORLD_HALF_HEIGHT, 1.3);
        Predicate<class_1297> inside = e -> inSlab(e.method_5829(), origin, dir, len);
        class_1282 damageSource = source(world, WORLD_SLASH, user, user);
        List<class_1297> sweep = world.method_8333(user, area, inside);
        for (class_1297 e : sweep) {
            // Armor stands skip the damage branch and fall through to the decor check; living
            // entities always continue after it.
            if (e instanceof class_1309 v && !(e instanceof class_1531)) {
                if (v.method_5805() && !v.method_7325() && !spared(v, user)
                        && v.method_5643(damageSource, SukunaModule.CONFIG.worldSlashDamage))
                    cutFx(v, user, 0, CUT_WORLD);
                continue;
            }
            if (affect == 2) {
                breakDecor(e, user);
            }
        }

        SukunaNet.fxNear(world, origin, len + 16.0, SukunaNet.FX_WORLD_CUT, user.method_5628(), buf -> {
            buf.writeDouble(origin.field_1352);
            buf.writeDouble(origin.field_1351);
            buf.writeDouble(origin.field_1350);
            buf.writeDouble(dir.field_1352);
            buf.writeDouble(dir.field_1351);
            buf.writeDouble(dir.field_1350);
            buf.writeFloat((float) len);
            buf.writeFloat((float) WORLD_HALF_HEIGHT);
            buf.writeByte(affect);
        });
        sound(user, SukunaSounds.WORLD_CUT, 3);

        if (affect < 1) return;
        // Columns along the cut line, each cut WORLD_HALF_HEIGHT up and down from the origin.
        Set<Long> cells = new LinkedHashSet<>();
        // The line is sampled every 0.25 blocks from 0.5 to the length. The LinkedHashSet keeps
        // one entry per column in order; a length of 40 gives 159 samples.
        for (double d = 0.5; d <= len; d += 0.25) {
            class_243 p = origin.method_1019(dir.method_1021(d));
            cells.add(class_2338.method_10064(class_3532.method_15357(p.field_1352), 0, class_3532.method_15357(p.field_1350)));
        }
        int cy = class_3532.method_15357(origin.field_1351);
        // The ±48 band is clamped to the world's height limits so that no out-of-range position is
        // queued.
        int miny = Math.max(world.method_31607(), cy - 48);
        int maxy = Math.min(world.method_31600() - 1, cy + 48);
        for (long cell : cells) {
            int cx = class_2338.method_10061(cell), cz = class_2338.method_10083(cell);
            for (int dy = 0; dy <= WORLD_HALF_HEIGHT; dy++) {
                if (cy + dy <= maxy)
                    BlockCutter.enqueue(world, new class_2338(cx, cy + dy, cz), user, 0, WORLD_RULE);
                // The dy > 0 guard keeps the origin row from being queued twice.
                if (dy > 0 && cy - dy >= miny)
                    BlockCutter.enqueue(world, new class_2338(cx, cy - dy, cz), user, 0, WORLD_RULE);
            }
        }
    }

    /** Whether box {@code b} overlaps the World Slash slab. */
    public static boolean inSlab(class_238 b, class_243 origin, class_243 dir, double len) {
        // Project the box's horizontal extents onto the slab's side and forward axes.
        class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
        class_243 rel = b.method_1005().method_1020(origin);
        double hx = b.method_17939() / 2, hz = b.method_17941() / 2;
        double rs = hx * Math.abs(side.field_1352) + hz * Math.abs(side.field_1350);
        double ra = hx * Math.abs(dir.field_1352) + hz * Math.abs(dir.field_1350);
        double s = rel.field_1352 * side.field_1352 + rel.field_1350 * side.field_1350;
        double a = rel.field_1352 * dir.field_1352 + rel.field_1350 * dir.field_1350;

        // The forward range starts at 0.5, matching the first sampled block column, and reaches
        // the full length.
        return Math.abs(s) <= WORLD_HALF_THICK + rs
                && a + ra >= 0.5 && a - ra <= len
                && b.field_1325 >= origin.field_1351 - WORLD_HALF_HEIGHT && b.field_1322 <= origin.field_1351 + WORLD_HALF_HEIGHT;
    }

    /** Break armor stands, paintings, minecarts and boats hit by a cut, within
     *  the BlockCutter's decor budget. End crystals and living entities are left alone. */
    public static void breakDecor(class_1297 entity, @Nullable class_1309 who) {
        // End crystals, removed entities and living entities other than armor stands return at
        // once.
        if (entity instanceof class_1511 || entity instanceof class_1309 && !(entity instanceof class_1531)
                || entity.method_31481()) return;
        if ((entity instanceof class_1531 || entity instanceof class_1530
                || entity instanceof class_1688 || entity instanceof class_1690)
                && entity.method_37908() instanceof class_3218 w && BlockCutter.spendDecor(w, entity, who)) {
            // Each breakable decor hit takes 100 damage, but only when BlockCutter.spendDecor
            // allows it.
            entity.method_5643(entity.method_48923().method_48819(who, who), 100);
        }
    }

    public static boolean ceBearing(class_1309 e) {
        JujutsuData data = Techniques.data(e);
        // An entity counts when it has a technique or any current CE.
        return data != null && (data.technique != null || data.ce > 0);
    }

    /** Damage factor against cursed-energy users: up to 40% less the closer the
     *  target's max CE is to the caster's. */
    public static float ceGap(class_1309 target, @Nullable class_1309 caster) {
        // For example, a target max of 50 against a caster max of 100 gives 1-0.4*0.5 = 0.8; an
        // equal or higher target max gives 0.6, as does a missing caster.
        if (!ceBearing(target)) return 1;
        JujutsuData t = Techniques.data(target);
        JujutsuData c = caster == null ? null : Techniques.data(caster);
        return 1 - 0.4f * Math.min(1, t.max() / Math.max(1, c == null ? 1 : c.max()));
    }

    /** Own pets, allies and teammates without friendly fire are spared. */
    public static boolean spared(class_1297 e, @Nullable class_1309 owner) {
        if (owner == null) return false;
        // An owned pet is spared only when its owner UUID matches the caster's own.
        if (e instanceof class_6025 pet && owner.method_5667().equals(pet.method_6139())) return true;
        if (Techniques.allied(owner, e)) return true;
        class_270 team = owner.method_5781();
        return team != null && e.method_5722(owner) && !team.method_1205();
    }

    /** Nearby hostiles targeting the caster or recently trading damage with them. */
    public static int opponents(class_1309 caster) {
        // Stale foes are pruned first. The box is 24 blocks around the caster and 576 is 24
        // squared; only mobs targeting the caster or recorded foes count.
        State s = state(caster);
        long now = now(caster);
        s.foes.values().removeIf(t -> now - t > FOE_TICKS);
        return caster.method_37908().method_8390(class_1309.class, caster.method_5829().method_1014(24.0),
                e -> e != caster && e.method_5805() && !e.method_7325()
                        && (!(e instanceof class_1657 p) || !p.method_7337())
                        && !spared(e, caster) && e.method_5858(caster) <= 576.0
                        && (e instanceof class_1308 mob && mob.method_5968() == caster
                        || s.foes.containsKey(e.method_5667()))).size();
    }

    /** The ground up to 8 blocks below the caster, or the caster's position if none. */
    public static class_243 groundCentre(class_1309 caster) {
        // The ray starts 0.1 above the feet so that standing on a block still hits it below.
        class_243 from = caster.method_19538().method_1031(0, 0.1, 0);
        class_3965 hit = caster.method_37908().method_17742(new class_3959(from, from.method_1031(0, -8.0, 0),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, caster));
        return hit.method_17783() == class_239.class_240.field_1333 ? caster.method_19538() : hit.method_17784();
    }

    public static class_1282 source(class_1937 w, class_5321<class_8110> key, @Nullable class_1297 source,
            @Nullable class_1297 attacker) {
        // Looks the key up in the world's registry of damage types, so the key must be registered
        // there.
        return new class_1282(w.method_30349().method_30530(class_7924.field_42534).method_40290(key), source, attacker);
    }

    static class_243 aimDir(class_1309 caster) {
        return Techniques.aimDir(caster);
    }

    /** {@code v} flattened and normalized, or {@code fallback} when nearly vertical. */
    private static class_243 horizontal(class_243 v, class_243 fallback) {
        // A squared length under 0.0001 counts as vertical and returns the fallback.
        class_243 flat = new class_243(v.field_1352, 0, v.field_1350);
        return flat.method_1027() < 0.0001 ? fallback : flat.method_1029();
    }

    /** Turn {@code from} toward {@code to} in the horizontal plane by at most {@code maxDeg}. */
    static class_243 turn(class_243 from, class_243 to, double maxDeg) {
        // The angle difference is wrapped to ±180 and then clamped. From 0° toward 90° with a
        // maximum of 4, the result points at 4°.
        double start = Math.atan2(from.field_1350, from.field_1352);
        double a = start + Math.toRadians(class_3532.method_15350(class_3532.method_15338(
                Math.toDegrees(Math.atan2(to.field_1350, to.field_1352) - start)), -maxDeg, maxDeg));
        return new class_243(Math.cos(a), 0, Math.sin(a));
    }

    /** Kai slashes of this caster still in flight nearby. */
    private static int slashes(class_1309 caster) {
        // Counts only slashes owned by this caster within 40 blocks; other casters' slashes never
        // block Kai.
        return caster.method_37908().method_8390(SlashEntity.class, caster.method_5829().method_1014(40.0),
                e -> e.method_24921() == caster).size();
    }

    private static double sq(double v) {
        return v * v;
    }

    static float yaw(class_243 d) {
        // The angle uses atan2(-x, z) for yaw, and pitch clamps y to [-1, 1] before asin.
        return (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
    }

    static float pitch(class_243 d) {
        return (float) Math.toDegrees(-Math.asin(class_3532.method_15350(d.field_1351, -1.0, 1.0)));
    }

    static void sound(class_1297 e, class_3414 s, float vol) {
        e.method_37908().method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(), s,
                class_3419.field_15248, vol, 1);
    }

    // ---- fx -----------------------------------------------------------

    static void pose(class_1309 caster, int pose, int len) {
        // The pose packet carries the pose id and how many ticks it lasts.
        SukunaNet.fx(caster, SukunaNet.FX_POSE, b -> {
            b.method_10804(pose);
            b.method_10804(len);
        });
    }

    /** Only players allowed to read the tell get the aim direction. */
    private static void kaiFx(class_1309 caster, class_243 d) {
        // Players outside the told set get NaN angles, so they see the wind-up without the
        // direction.
        Set<class_3222> watchers = Net.watching(caster);
        Set<class_3222> told = Omens.casterOnly(caster, watchers);
        float yaw = yaw(d);
        float pitch = pitch(d);
        for (class_3222 p : watchers) {
            boolean aimed = told.contains(p);
            Net.send(p, SukunaNet.FX, b -> {
                b.method_10804(11);
                b.method_10804(caster.method_5628());
                b.writeFloat(aimed ? yaw : Float.NaN);
                b.writeFloat(aimed ? pitch : Float.NaN);
            });
        }
    }

    private static void hachiFx(class_1309 caster, class_1309 target, int kind, int len) {
        Set<class_3222> watchers = Net.watching(caster);
        // When Omens.broken is set, a player victim is added and also receives the Hachi fx.
        if (Omens.broken && target instanceof class_3222 victim) watchers.add(victim);
        Set<class_3222> told = Omens.casterOnly(caster, watchers);
        for (class_3222 p : watchers) {
            boolean sees = told.contains(p);
            // Untold players receive the wind-up and cancel with target id -1, but never the mark.
            if (!sees && kind == HACHI_MARK) continue;
            int targetId = sees ? target.method_5628() : -1;
            Net.send(p, SukunaNet.FX, b -> {
                b.method_10804(18);
                b.method_10804(caster.method_5628());
                b.method_10804(targetId);
                b.writeByte(kind);
                b.method_10804(len);
            });
        }
    }

    public static void cutFx(class_1309 target, @Nullable class_1297 attacker, float roll, int kind) {
        // The level sent depends on the world the target stands in.
        int level = (kind == CUT_WORLD ? WORLD_RULE : SLASH_RULE).level(target.method_37908());
        SukunaNet.fx(target, SukunaNet.FX_CUT, b -> {
            b.method_10804(attacker == null ? -1 : attacker.method_5628());
            b.writeFloat(roll);
            b.writeByte(kind);
            b.writeByte(level);
        });
    }

    private static void fugaFx(class_1309 caster, State s, int stage) {
        // The shrine is reported only for a Fuga begun inside a still-active shrine; the draw
        // stage also writes its entity id.
        ShrineEntity shrine = s.inDomain ? active(s) : null;
        int level = FUGA_RULE.level(caster.method_37908());
        Consumer<class_2540> payload = b -> {
            b.method_10804(stage);
            b.writeBoolean(shrine != null);
            if (stage == 0 && shrine != null) b.method_10804(shrine.method_5628());
            b.writeByte(level);
        };
        Set<class_3222> to = Net.watching(caster);
        // With broken omens, players near the shrine within its radius plus 32 also receive the
        // Fuga fx.
        if (Omens.broken && shrine != null && caster.method_37908() instanceof class_3218 w) {
            to.addAll(Net.near(w, shrine.method_19538(), shrine.radius() + 32.0));
        }
        SukunaNet.fxTo(to, SukunaNet.FX_FUGA, caster.method_5628(), payload);
    }

    private static void chant(class_1309 caster, int stage, @Nullable class_243 o, @Nullable class_243 f) {
        if (!(caster.method_37908() instanceof class_3218 world)) return;
        // Chant fx go to players within the slash length plus 16 of the caster.
        Set<class_3222> to = Net.near(world, caster.method_19538(), SukunaModule.CONFIG.worldSlashLength + 16.0);
        // The aim and lock tells only go to players allowed to read them.
        if (stage == CHANT_AIM || stage == CHANT_LOCK) to = Omens.casterOnly(caster, to);
        SukunaNet.fxTo(to, SukunaNet.FX_CHANT, caster.method_5628(), b -> writeChant(b, stage, o, f));
    }

    /**
     * Stages 4 and 5 write both vectors, so callers must pass a non-null origin and direction for
     * them.
     */
    private static void writeChant(class_2540 b, int stage, @Nullable class_243 o, @Nullable class_243 f) {
        b.method_10804(stage);
        if (stage == CHANT_AIM || stage == CHANT_LOCK) {
            b.writeDouble(o.field_1352);
            b.writeDouble(o.field_1351);
            b.writeDouble(o.field_1350);
            b.writeDouble(f.field_1352);
            b.writeDouble(f.field_1351);
            b.writeDouble(f.field_1350);
        }
    }

    /** Send the cast in progress to a player who just started tracking the caster. */
    private static void resend(class_1309 caster, class_3222 player) {
        // Sends the pose for the remaining cast time, then the chant stage when one is running.
        State s = peek(caster);
        if (caster.method_31481() || s == null || s.cast == null) return;
        int poseId;
        int left;
        switch (s.cast) {
            case KAI -> {
                poseId = POSE_POINT;
                left = KAI_FIRE - s.t;
            }
            case HACHI -> {
                poseId = POSE_PALM;
                left = (s.inDomain ? HACHI_IN : hachiOut(caster)) - s.t;
            }
            case SHRINE -> {
                poseId = POSE_SIGN;
                left = SIGN_SPAWN - s.t;
            }
            case FUGA -> {
                poseId = POSE_BOW;
                left = (s.inDomain ? FUGA_FIRE_IN : FUGA_FIRE) - s.t;
            }
            // Only WORLD reaches the default branch: the bow-sign pose until AIM, then the palm
            // pose until the fire tick.
            default -> {
                poseId = s.t >= AIM ? POSE_PALM : POSE_SIGN_WORLD;
                left = (s.t >= AIM ? WORLD_FIRE : AIM) - s.t;
            }
        }
        int sentPose = poseId;
        // At least one tick is sent, so a cast on its last tick still shows its pose.
        int len = Math.max(1, left);
        Net.send(player, SukunaNet.FX, b -> {
            b.method_10804(10);
            b.method_10804(caster.method_5628());
            b.method_10804(sentPose);
            b.method_10804(len);
        });
        int stage = chantStage(s);
        // Players who may not read the aim tell see the last chant line instead.
        int shown = stage != CHANT_AIM && stage != CHANT_LOCK
                || Omens.casterOnly(caster, Set.of(player)).contains(player) ? stage : 3;
        if (shown > 0) {
            class_243 o = s.origin != null ? s.origin : caster.method_33571();
            Net.send(player, SukunaNet.FX, b -> {
                b.method_10804(14);
                b.method_10804(caster.method_5628());
                writeChant(b, shown, o, s.aim);
            });
        }
    }

    /**
     * Never blocks damage; it only records it. The shrine sign before SIGN_DONE, Fuga and World
     * Slash gather interruption damage, while Kai and Hachi do not.
     */
    private static boolean allowDamage(class_1309 e, class_1282 src, float amount) {
        class_1297 attacker = src.method_5529();
        State s = peek(e);
        if (s != null) {
            // Clash pulses don't count toward interrupting the shrine sign.
            boolean pulse = s.cast == Cast.SHRINE && Quatero.CONFIG.clashEnabled && src.method_48789(JujutsuTags.PULSE);
            if (s.cast == Cast.SHRINE && s.t < SIGN_DONE && !pulse || s.cast == Cast.FUGA
                    || s.cast == Cast.WORLD) {
                s.dmg += Combat.interruptAmount(src, amount);
                if (s.dmg >= SukunaModule.CONFIG.handSignInterruptDamage) {
                    if (s.cast == Cast.WORLD) cancelWorld(e, s);
                    else cancel(e, s);
                }
            }
            // A hit from another entity sets the hit tick that watch() requires before counting
            // health loss.
            if (attacker != null && attacker != e) s.lastHostileHit = now(e);
        }
        // Both sides record each other as foes, each only when it uses this technique, stamped
        // with the victim's server tick.
        if (attacker instanceof class_1309 foe && foe != e) {
            if (Techniques.of(e) == INSTANCE) state(e).foes.put(foe.method_5667(), now(e));
            if (Techniques.of(foe) == INSTANCE) state(foe).foes.put(e.method_5667(), now(e));
        }
        return true;
    }
}
