/*
 * Implements the tide technique as one shared singleton, with a mutable State per living entity
 * kept in a static map keyed by UUID. Key presses reach onInput, which checks burnout, the
 * cooldown stamps in State.ready and the price, then hands off to helper classes that start a
 * cast. tick raises the cast age t and routes each active cast through tickCast, where finish or
 * cancel ends it and removes the slow modifier. Damage hooks registered in init filter, absorb and
 * add up incoming damage, and enough damage can break a cast in its early phase. slotView and
 * writeSync pack the state for the client, and drop removes the state and the entities it holds in
 * the world.
 */
package net.quatero.technique.dagon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.Wet;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

/**
 * Дагон — техника «Прилив»: рой, угри, краб, левитация, струя, щит, волна,
 * подпись домена и «живот».
 */
public final class TideTechnique implements Technique {

    public static final class_2960 ID = Quatero.id("tide");
    /**
     * The only instance, since the constructor is private, so has() can compare by identity.
     */
    public static final TideTechnique INSTANCE = new TideTechnique();

    /**
     * Each value picks one branch in tickCast. busy() ignores FLOAT, and signingDomain() reports
     * only SIGN and BELLY.
     */
    public enum Cast {
        SWARM, EEL, CRAB, FLOAT, TORRENT, SHIELD, BURST, WAVE, SIGN, BELLY, DEATH_SWARM
    }

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    // --- timings ---

    public static final int SWARM_OUT = 4;
    /**
     * Tick counts compared against State.t. tick raises t before calling tickCast, so the first
     * tickCast sees t=1; for example, a FLOAT cast finishes on the call where t reaches 10.
     */
    public static final int SWARM_END = 9;
    public static final int EEL_OUT = 6;
    public static final int EEL_END = 34;
    public static final int CRAB_OUT = 8;
    public static final int CRAB_END = 14;
    public static final int FLOAT_RISE = 10;
    public static final int TORRENT_OUT = 4;
    public static final int SHIELD_OUT = 4;
    public static final int BURST_AT = 3;
    public static final int BURST_END = 8;
    public static final int WAVE_REL = 8;
    /**
     * Before t reaches SIGN_PAY, a sign can still be cancelled by releasing the domain key or by
     * damage at the threshold; after that, neither applies.
     */
    public static final int SIGN_PAY = 12;
    public static final int SIGN_ANCHOR = 16;
    public static final int SIGN_DONE = 20;
    public static final int BELLY_PAY = 24;
    public static final int BELLY_ANCHOR = 28;
    public static final int BELLY_DONE = 32;
    public static final int DEATH_SWARM_END = 12;

    // --- cooldowns ---

    public static final int CD_SWARM = 0;
    /**
     * Each CD_ value indexes State.ready, which holds exactly eight slots for indexes 0..7, so a
     * new cooldown index needs a larger array.
     */
    public static final int CD_EEL = 1;
    public static final int CD_CRAB = 2;
    public static final int CD_FLOAT = 3;
    public static final int CD_TORRENT = 4;
    public static final int CD_SHIELD = 5;
    public static final int CD_WAVE = 6;
    public static final int CD_SIGN = 7;

    /** Модификатор скорости, замедляющий на время каста. */
    private static final java.util.UUID MOD_SLOW = java.util.UUID.fromString("5d3a1f7e-9b2c-4e6a-8f1d-2c7b9e4a6d13");

    /** Анимации отключаются переключателем «vis». */
    static void anim(class_1309 c, String clip) {
        if (!TideBreak.on("vis")) {
            Net.anim(c, clip);
        }
    }

    static void anim(class_1309 c, String clip, int hold, boolean predicted, String next) {
        if (!TideBreak.on("vis")) {
            Net.anim(c, clip, hold, predicted, next);
        }
    }

    // --- state ---

    private static final Map<java.util.UUID, State> STATE = new HashMap<>();

    /**
     * Private, so INSTANCE is the only object and has() can use ==.
     */
    private TideTechnique() {
    }

    /**
     * Per-entity state shared by all tide helper classes. state() creates it, and drop() removes
     * it along with everything it holds in the world.
     */
    public static final class State {
        // --- cast engine ---

        public @Nullable Cast cast;
        /**
         * Age of the current cast in ticks. begin resets it to 0, and tick raises it only while
         * cast is non-null; finish leaves it unchanged.
         */
        public int t;
        public boolean alt;
        public boolean paid;
        /** Сумма raw-урона по активному касту. */
        public float dmg;
        /**
         * -1 means no target; begin resets it to -1 on every cast.
         */
        public int targetId = -1;
        public @Nullable class_243 aim;
        public @Nullable class_243 dir;

        /** Когда сломали подпись; от этого момента отсчитывается окно «живота». */
        public long signBrokenAt = -1;

        // --- abilities in world ---

        public final long[] ready = new long[8];
        /**
         * May still hold removed entities; swarmsAlive prunes them before counting.
         */
        public final List<SwarmEntity> swarms = new ArrayList<>();
        public final List<EelEntity> eels = new ArrayList<>();
        public @Nullable CrabEntity crab;
        public boolean floating;
        public int floatLeft;
        public double floatBase;
        public long dropAt = -1;
        /**
         * The shield counts as up while this is above zero, and drop forces it to zero.
         */
        public int shieldLeft;
        public int shieldAge;
        public float shieldHp;
        public int torrentLeft;
        public @Nullable class_243 torrentFrom;
        public @Nullable class_243 torrentDir;
        public final Set<Integer> torrentHit = new HashSet<>();
        public int waveCharge;
        public @Nullable DomainBarrierEntity barrier;

        // --- metrics ---

        public int casts;
        public int bites;
        public int torrents;
        public int waves;
        public int bursts;
        public int signs;
        public int bellies;

        State() {
        }

        /**
         * The one test that slotView, writeSync, onInput and the damage hooks use to decide
         * whether the shield is active.
         */
        public boolean shieldUp() {
            return shieldLeft > 0;
        }
    }

    /**
     * Call once at startup: a second call would register every listener, provider and source
     * again. Damage filtering goes through ALLOW_DAMAGE and damage scaling through the incoming
     * provider; puddles and tide blocks tick after each server tick; death and unload release
     * per-entity state.
     */
    static void init() {
        Techniques.register(INSTANCE);
        Wet.init();
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(TideTechnique::allowDamage);
        Techniques.incomingDamageProvider(TideTechnique::incoming);
        // && binds tighter than ||, so an entity counts only if it is a swarm whose held() is true
        // or an eel whose held() is true.
        Techniques.registerHold(e -> e instanceof SwarmEntity swarm && swarm.held()
                || e instanceof EelEntity eel && eel.held());
        Wet.source(Puddles::waterAt);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Puddles.tick(server);
            TideBlocks.tick(server);
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> drop(e));
        ServerEntityEvents.ENTITY_UNLOAD.register((e, world) -> {
            // Unloads whose removal reason equals class_1297.class_5529.field_27002 keep their
            // state; every other unload of a living entity drops it.
            if (e instanceof class_1309 living && e.method_35049() != class_1297.class_5529.field_27002) {
                drop(living);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Static maps outlive a server in the same process, so they are emptied when the
            // server stops.
            STATE.clear();
            Puddles.clear();
            TideBlocks.clear();
        });
        SeaBody.init();
    }

    @Override
    public void clearCooldowns(class_1309 e) {
        // peek is used so an entity with no state gets none created. Zeroing the stamps makes
        // every cooldown read as ready for any clock value of at least 0.
        @Nullable var state = peek(e);
        if (state != null) {
            java.util.Arrays.fill(state.ready, 0L);
        }
    }

    public static boolean has(class_1309 e) {
        // Identity test against the singleton that init registered.
        return net.quatero.jujutsu.Techniques.of(e) == (INSTANCE);
    }

    public static State state(class_1309 e) {
        // Creates the state on first access. Read-only callers use peek instead to avoid adding
        // entries.
        return STATE.computeIfAbsent(e.method_5667(), k -> new State());
    }

    public static @Nullable State peek(class_1309 e) {
        return STATE.get(e.method_5667());
    }

    public static @Nullable Cast cast(class_1309 e) {
        @Nullable var state = peek(e);
        return state == null ? null : state.cast;
    }

    static long now(class_1297 e) {
        // The value stored in every cooldown stamp; it falls back to 0 when method_5682() is null.
        return e.method_5682() == null ? 0L : e.method_5682().method_3780();
    }

    public static boolean ready(class_1309 c, int cd) {
        @Nullable var state = peek(c);
        // An entity with no state has no stamps, so every cooldown counts as ready.
        return state == null || now(c) >= state.ready[cd];
    }

    /** Стоит ли заклинатель внутри собственного домена. */
    static boolean inOwnDomain(class_1309 c) {
        @Nullable var o = TauunHeisen.owned(c.method_5667());
        return o != null && o.contains(c);
    }

    /** В море цена умножается на {@code seaCostMul}. */
    static float price(class_1309 c, float cost) {
        // Example: cost 20 with seaCostMul 0.5 at sea gives 10; the "sea" switch turns the
        // multiplier off.
        if ((SeaBody.atSea(c)) && (!TideBreak.on("sea"))) {
            return cost * cfg().seaCostMul;
        }
        return cost;
    }

    static int waveCooldown(class_1309 c) {
        // Players and other entities read separate config values.
        return c instanceof class_1657 ? (cfg().waveCooldownPlayer) : (cfg().waveCooldown);
    }

    // --- shared mechanics ---

    static void cooldown(class_1309 c, State s, int cd, int len) {
        // Stores the absolute tick when the ability is ready again: now 1000 with len 60 gives
        // 1060, and ready() becomes true from tick 1060 on.
        s.ready[cd] = now(c) + len;
    }

    /**
     * Resets only the per-cast fields; waveCharge, shield and torrent fields keep their values. No
     * cooldown or price check happens here, so onInput does those first. Players are synced so
     * their client sees the new cast.
     */
    static void begin(class_1309 c, State s, Cast cast, boolean alt, double slow) {
        s.cast = cast;
        s.t = 0;
        s.alt = alt;
        s.dmg = 0;
        s.paid = false;
        s.targetId = -1;
        s.casts++;
        setSlow(c, slow);
        if (c instanceof class_3222 player) {
            Techniques.sync(player);
        }
    }

    /**
     * Removes any earlier modifier under MOD_SLOW before adding a new one, so repeated casts never
     * stack slows. A slow of 0 only clears it.
     */
    static void setSlow(class_1309 c, double slow) {
        var attribute = c.method_5996(class_5134.field_23719);
        if (attribute == null) {
            return;
        }
        attribute.method_6200(MOD_SLOW);
        if (slow != 0) {
            attribute.method_26835(new class_1322(
                    MOD_SLOW, "quatero tide", slow, class_1322.class_1323.field_6331));
        }
    }

    /** Списывает цену (со скидкой в море); скидка показывается эффектом. */
    static boolean pay(class_1309 c, State s, float cost) {
        // On failure, whether there is no data or tryPay refuses, paid stays false and nothing is
        // synced. The sea effect is sent only when the sea price came out below the base cost.
        @Nullable var j = Techniques.data(c);
        float price = price(c, cost);
        if (j != null && j.tryPay(price)) {
            s.paid = true;
            if (price < cost) {
                TideNet.fx(c, TideNet.FX_SEA, b -> {
                });
            }
            if (c instanceof class_3222 player) {
                Techniques.sync(player);
            }
            return true;
        }
        return false;
    }

    /**
     * Clears cast and dmg but leaves t, alt and paid, so anything that reads them afterwards sees
     * the last cast's values.
     */
    static void finish(class_1309 c, State s) {
        s.cast = null;
        s.dmg = 0;
        setSlow(c, 0);
        if (c instanceof class_3222 player) {
            Techniques.sync(player);
        }
    }

    static void cancel(class_1309 c, State s, boolean byHit) {
        // Safe to call twice: the second call finds no cast and returns.
        if (s.cast == null) {
            return;
        }
        // Only these casts have cleanup here; SWARM, CRAB, FLOAT, SHIELD, BURST and DEATH_SWARM go
        // straight to finish. byHit is passed only to TauunSign.
        switch (s.cast) {
            case TORRENT -> Torrent.cancel(c, s);
            case SIGN, BELLY -> TauunSign.cancel(c, s, byHit);
            case WAVE -> Wave.cancel(c, s);
            case EEL -> Eels.cancel(c, s);
            default -> {
            }
        }
        finish(c, s);
    }

    static void deny(class_1309 c, String why) {
        // Only players get feedback; denials for other entities are silent.
        if (!(c instanceof class_3222 player)) {
            return;
        }
        // The reason becomes part of a translation key, so "wait" shows message.quatero.deny.wait.
        player.method_7353(class_2561.method_43471("message.quatero.deny." + why), true);
        if (Quatero.trace != null) {
            Quatero.trace.accept("tide.deny", new Object[]{why, now(c), Techniques.data(c).ce, Techniques.data(c).max(),
                    Techniques.data(c).burnout});
        }
        player.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4f, 1.4f);
    }

    @Override
    public class_2960 id() {
        return ID;
    }

    @Override
    public boolean holdsSkill4() {
        // Returning true means SKILL_4 reports key releases, which release() turns into firing or
        // cancelling the wave.
        return true;
    }

    @Override
    public boolean birthLottery() {
        return TideBreak.on("lottery");
    }

    @Override
    public float cost(Technique.Slot slot) {
        // The switch covers all five slots. Alt variants such as eels, float, shield and belly are
        // priced in onInput from their own config fields, not here.
        return switch (slot) {
            case DOMAIN -> cfg().tideDomainCost;
            case SKILL_1 -> cfg().swarmCost;
            case SKILL_2 -> cfg().crabCost;
            case SKILL_3 -> cfg().torrentCost;
            case SKILL_4 -> cfg().waveCost;
        };
    }

    @Override
    public void onAssigned(class_1309 e) {
        // Creates the state at once, so later peek calls find it.
        state(e);
        if (e instanceof class_3222 player) {
            player.method_43496(class_2561.method_43471("message.quatero.tide.assigned"));
        }
    }

    @Override
    public void onRemoved(class_1309 e) {
        drop(e);
    }

    @Override
    public void onLent(class_1309 e) {
        state(e);
    }

    /**
     * Checks run in priority order: active cast, then live effect, then cooldown, then the
     * burnout, broke or idle fallback. Across this method, info 1 marks a cooldown, 2 a cast
     * wind-up, 3 an active effect, 4 burnout, 5 not enough energy and 0 idle, each with progress
     * in 0..255.
     */
    @Override
    public int slotView(class_1309 c, Technique.Slot slot) {
        @Nullable var j = Techniques.data(c);
        State s = state(c);
        long nw = now(c);
        int burnt = j != null && j.burnout > 0 ? 1 : 0;
        // broke compares against cost(slot) only, so the alt price of a slot never affects it, and
        // it is never set during burnout.
        boolean broke = burnt == 0 && j != null && j.ce < price(c, cost(slot));
        TideConfig cf = cfg();
        switch (slot) {
            case DOMAIN -> {
                if (s.cast == Cast.SIGN) {
                    // Example: at t=10 of a sign, 10*255/20 gives progress 127.
                    return view(3, s.t * 255 / SIGN_DONE);
                }
                if (s.cast == Cast.BELLY) {
                    return view(3, s.t * 255 / BELLY_DONE);
                }
                @Nullable var td = TauunHeisen.owned(c.method_5667());
                if (td != null) {
                    return view(3, td.left() * 255 / Math.max(1, td.ticks()));
                }
                if (burnt != 0) {
                    return view(4, 0);
                }
                // The domain cooldown bar is scaled by the global burnoutTicks rather than a tide
                // value.
                int rr = cdView(s, CD_SIGN, Quatero.CONFIG.burnoutTicks, nw);
                if (rr >= 0) {
                    return rr;
                }
                return broke ? view(5, 0) : view(0, 0);
            }
            case SKILL_1 -> {
                if (s.cast == Cast.SWARM) {
                    return view(2, s.t * 255 / SWARM_OUT);
                }
                if (s.cast == Cast.EEL) {
                    // Counts down: at t=17, 255 - 17*255/34 = 128.
                    return view(3, 255 - s.t * 255 / EEL_END);
                }
                // When cdView returns -1 the case ends and control reaches the final return,
                // because arrow cases never fall through.
                int rr = cdView(s, CD_SWARM, cf.swarmCooldown, nw);
                if (rr >= 0) {
                    return rr;
                }
            }
            case SKILL_2 -> {
                if (s.cast == Cast.CRAB) {
                    return view(2, s.t * 255 / CRAB_OUT);
                }
                if (s.crab != null && !s.crab.method_31481()) {
                    return view(3, s.crab.left() * 255 / Math.max(1, cf.crabTicks));
                }
                int rr = cdView(s, CD_CRAB, cf.crabCooldown, nw);
                if (rr >= 0) {
                    return rr;
                }
            }
            case SKILL_3 -> {
                if (s.cast == Cast.TORRENT) {
                    return view(3, 255);
                }
                if (s.shieldUp()) {
                    return view(3, s.shieldLeft * 255 / Math.max(1, cf.shieldTicks));
                }
                int rr = cdView(s, CD_TORRENT, cf.torrentCooldown, nw);
                if (rr >= 0) {
                    return rr;
                }
            }
            case SKILL_4 -> {
                if (s.cast == Cast.WAVE) {
                    // Example: charge 30 of waveMax 60 gives 127; min caps overcharge at 255.
                    return view(2, Math.min(255, s.waveCharge * 255 / Math.max(1, cf.waveMax)));
                }
                int rr = cdView(s, CD_WAVE, waveCooldown(c), nw);
                if (rr >= 0) {
                    return rr;
                }
            }
            default -> {
            }
        }
        return burnt != 0 ? view(4, 0) : broke ? view(5, 0) : view(0, 0);
    }

    /** Прогресс перезарядки в 0..255; {@code -1}, если готово. */
    private static int cdView(State s, int cd0, int max, long nw) {
        // Example: 40 ticks left of a 100-tick cooldown gives 40*255/100 = 102, so progress is
        // 153. The clamp covers a stamp that lies further out than max.
        long dt = s.ready[cd0] - nw;
        if (dt <= 0) {
            return -1;
        }
        return view(1, 255 - (int) class_3532.method_15363(dt * 255L / Math.max(1, max), 0.0F, 255.0F));
    }

    private static int view(int info, int prog) {
        return Technique.view(info, prog);
    }

    /** Убирает исчезнувший рой и возвращает число живых. */
    static int swarmsAlive(State s) {
        // Changes the list as a side effect, so callers that count swarms also prune them.
        s.swarms.removeIf(class_1297::method_31481);
        return s.swarms.size();
    }

    // --- lifecycle ---

    /** Сбрасывает состояние и убирает всё, что техника держит в мире. */
    static void drop(class_1309 e) {
        // The state leaves the map first, so a later state() call for this entity starts fresh,
        // and a second drop returns here.
        @Nullable State s = STATE.remove(e.method_5667());
        if (s == null) {
            return;
        }
        if (s.cast != null) {
            // The barrier is dissolved only when a sign or belly cast is still in progress; a
            // domain that is already up is left alone.
            if (((s.cast == Cast.SIGN) || (s.cast == Cast.BELLY)) && (s.barrier != null) && (!s.barrier.method_31481())) {
                s.barrier.dissolve();
            }
            s.cast = null;
            setSlow(e, 0);
        }
        for (var sw : s.swarms) {
            if (!(sw.method_31481())) {
                sw.method_31472();
            }
        }
        for (var eel : s.eels) {
            if (!(eel.method_31481())) {
                eel.method_31472();
            }
        }
        // Calls recall(false), while the input path uses recall(true).
        if (s.crab != null && !(s.crab.method_31481())) {
            s.crab.recall(false);
        }
        if (s.floating) {
            Floating.land(e, s, false);
        }
        // The state object has already left the map, so this only affects references that helpers
        // still hold.
        s.shieldLeft = 0;
    }

    @Override
    public boolean busy(class_1309 c) {
        // A live FLOAT cast lets other systems treat the entity as free, though onInput still
        // refuses new casts while any cast is set.
        @Nullable var h = cast(c);
        // Поплавок не занимает заклинателя.
        return h != null && h != Cast.FLOAT;
    }

    @Override
    public boolean signingDomain(class_1309 c) {
        @Nullable Cast h = cast(c);
        return h == Cast.SIGN || h == Cast.BELLY;
    }

    @Override
    public void interrupt(class_1309 who) {
        @Nullable State s = peek(who);
        if (s == null || s.cast == null) {
            return;
        }
        // Counts as a non-hit cancel, so a sign or belly cancel gets byHit=false.
        cancel(who, s, false);
    }

    /** Во время «роя смерти» внутри своего домена кулак бьёт сильнее. */
    @Override
    public float onMelee(class_1309 perp, class_1297 tgt, float dmg) {
        // Example: with tideFistMul 1.5, a hit of 4 becomes 6, but only while the death swarm runs
        // and the attacker stands inside its own domain.
        @Nullable var o = TauunHeisen.owned(perp.method_5667());
        if (o != null && o.deathSwarm()) {
            if (o.contains(perp)) {
                return dmg * cfg().tideFistMul;
            }
        }
        return dmg;
    }

    @Override
    public void writeSync(class_1309 c, class_2540 buf) {
        // state(c) is used here, so a sync creates state for an entity that had none.
        State s = state(c);
        @Nullable var j = Techniques.data(c);
        long nw = now(c);
        TideConfig cf = cfg();
        @Nullable TauunHeisen heisen = TauunHeisen.owned(c.method_5667());
        int belly = bellyLeft(c, s);
        // битовая маска флагов состояния для клиента
        int flags = ((j != null && j.burnout > 0) ? 1 : 0)
                | ((heisen != null && heisen.contains(c)) ? 2 : 0)
                | (s.floating ? 4 : 0) | (s.shieldUp() ? 8 : 0)
                | ((Wet.is(c)) ? 16 : 0) | ((SeaBody.atSea(c)) ? 32 : 0)
                | ((belly > 0) ? 64 : 0) | ((heisen != null && heisen.deathSwarm()) ? 128 : 0)
                | ((heisen != null && heisen.rest()) ? 256 : 0);
        // The values follow in a fixed order, so the reading side must consume them in exactly the
        // same order.
        buf.method_10804(flags);
        buf.method_10804(swarmsAlive(s));
        // Cooldowns are sent as ticks remaining, clamped at 0, not as absolute stamps.
        buf.method_10804((int) Math.max(0, s.ready[CD_EEL] - nw));
        buf.method_10804((int) Math.max(0, s.ready[CD_CRAB] - nw));
        buf.method_10804((int) Math.max(0, s.ready[CD_FLOAT] - nw));
        buf.method_10804((int) Math.max(0, s.ready[CD_SHIELD] - nw));
        buf.method_10804((int) Math.max(0, s.ready[CD_WAVE] - nw));
        buf.method_10804(s.floatLeft);
        buf.method_10804(s.shieldLeft);
        // Shield health in thousandths: 30 of durability 60 sends 500. The divisor is at least 1
        // to avoid dividing by zero.
        buf.method_10804(s.shieldUp() ? Math.round(s.shieldHp / Math.max(1.0F, cf.shieldDurability) * 1000.0F) : 0);
        buf.method_10804((s.cast == Cast.WAVE) ? s.waveCharge : 0);
        buf.method_10804(belly);
        buf.method_10804(heisen == null ? 0 : heisen.left());
        buf.method_10804((s.crab != null && !s.crab.method_31481()) ? s.crab.left() : 0);
    }

    /** Сколько тиков ещё открыто окно «живота» после сломанной подписи. */
    static int bellyLeft(class_1309 c, State s) {
        // Example: broken at tick 1000, bellyWindow 100 and now 1040 leave 60; from tick 1100 on
        // it returns 0.
        if (s.signBrokenAt < 0) {
            return 0;
        }
        long left = s.signBrokenAt + cfg().bellyWindow - now(c);
        return left > 0 ? (int) left : 0;
    }

    // --- input ---

    @Override
    public void onInput(class_1309 c, Technique.Slot slot, boolean down, boolean alt) {
        // The "input" switch ignores every press and release.
        if (TideBreak.on("input")) {
            return;
        }
        @Nullable var j = Techniques.data(c);
        State s = state(c);
        // Releases skip every check below, so a charged wave can still fire during burnout.
        if (!down) {
            release(c, s, slot);
            return;
        }
        // Any active cast blocks new presses, FLOAT included.
        if (s.cast != null) {
            return;
        }
        TideConfig cf = cfg();
        @Nullable TauunHeisen heisen = TauunHeisen.owned(c.method_5667());
        // При стоящем домене клавиша домена снимает его.
        if (slot == Technique.Slot.DOMAIN && !alt && heisen != null) {
            if (heisen.contains(c)) {
                heisen.release();
            } else {
                deny(c, "domain");
            }
            return;
        }
        // Landing, the domain release above and the crab recall below all come before the burnout
        // check, so they still work during burnout.
        if (slot == Technique.Slot.SKILL_2 && alt && s.floating) {
            Floating.land(c, s, true);
            return;
        }
        if (slot == Technique.Slot.SKILL_2 && !alt && s.crab != null && !(s.crab.method_31481())) {
            s.crab.recall(true);
            return;
        }
        if (j.burnout > 0) {
            deny(c, "burnout");
            return;
        }
        long nw = now(c);
        switch (slot) {
            case SKILL_1 -> {
                if (alt) {
                    if (nw < s.ready[CD_EEL]) {
                        deny(c, "wait");
                        return;
                    }
                    if (j.ce < price(c, cf.eelCost)) {
                        deny(c, "ce");
                        return;
                    }
                    Eels.start(c, s);
                    return;
                }
                // Denied as "wait" also when the live swarm count has reached swarmMax.
                if (nw < s.ready[CD_SWARM] || swarmsAlive(s) >= cf.swarmMax) {
                    deny(c, "wait");
                    return;
                }
                // Uses swarmPrice, so inside one's own domain the energy check passes at any
                // level.
                if (j.ce < swarmPrice(c)) {
                    deny(c, "ce");
                    return;
                }
                Swarm.start(c, s);
            }
            case SKILL_2 -> {
                if (alt) {
                    if (nw < s.ready[CD_FLOAT]) {
                        deny(c, "wait");
                        return;
                    }
                    if (j.ce < price(c, cf.floatCost)) {
                        deny(c, "ce");
                        return;
                    }
                    Floating.start(c, s);
                } else {
                    if (nw < s.ready[CD_CRAB]) {
                        deny(c, "wait");
                        return;
                    }
                    if (j.ce < price(c, cf.crabCost)) {
                        deny(c, "ce");
                        return;
                    }
                    Crab.start(c, s);
                }
            }
            case SKILL_3 -> {
                if (alt) {
                    // Поднятый щит можно взорвать, когда он простоял достаточно.
                    if (s.shieldUp()) {
                        // shieldAge must reach shieldBurstAfter before the shield can burst.
                        if (s.shieldAge < cf.shieldBurstAfter) {
                            deny(c, "wait");
                            return;
                        }
                        WaterShield.startBurst(c, s);
                        return;
                    }
                    if (nw < s.ready[CD_SHIELD]) {
                        deny(c, "wait");
                        return;
                    }
                    if (j.ce < price(c, cf.shieldCost)) {
                        deny(c, "ce");
                        return;
                    }
                    WaterShield.start(c, s);
                } else {
                    if (nw < s.ready[CD_TORRENT]) {
                        deny(c, "wait");
                        return;
                    }
                    if (j.ce < price(c, cf.torrentCost)) {
                        deny(c, "ce");
                        return;
                    }
                    Torrent.start(c, s);
                }
            }
            case SKILL_4 -> {
                // Внутри своего домена вместо волны — «рой смерти».
                if (heisen != null && heisen.contains(c) && !heisen.rest()) {
                    // A non-null key is the denial reason and is passed straight to deny.
                    String denyKey = heisen.deathSwarmDenied(c);
                    if (denyKey != null) {
                        deny(c, denyKey);
                        return;
                    }
                    if (j.ce < price(c, cf.tideDeathSwarmCost)) {
                        deny(c, "ce");
                        return;
                    }
                    heisen.startDeathSwarm(c, s);
                    return;
                }
                if (nw < s.ready[CD_WAVE]) {
                    deny(c, "wait");
                    return;
                }
                if (j.ce < price(c, cf.waveCost)) {
                    deny(c, "ce");
                    return;
                }
                Wave.start(c, s);
            }
            case DOMAIN -> {
                if (alt) {
                    // A belly can start only within bellyLeft's window after a broken sign, and
                    // this path reads no cooldown stamp.
                    if (bellyLeft(c, s) <= 0) {
                        deny(c, "tide_belly");
                        return;
                    }
                    if (TauunSign.blocked(c)) {
                        deny(c, "domain");
                        return;
                    }
                    // Costs the domain price plus bellyExtra, both passed through the sea
                    // multiplier together.
                    if (j.ce < price(c, cf.tideDomainCost + cf.bellyExtra)) {
                        deny(c, "ce");
                        return;
                    }
                    TauunSign.startBelly(c, s);
                    return;
                }
                if (TauunSign.blocked(c)) {
                    deny(c, "domain");
                    return;
                }
                if (nw < s.ready[CD_SIGN]) {
                    deny(c, "wait");
                    return;
                }
                if (j.ce < price(c, cf.tideDomainCost)) {
                    deny(c, "ce");
                    return;
                }
                TauunSign.start(c, s);
            }
        }
    }

    /** В своём домене рой бесплатен. */
    static float swarmPrice(class_1309 c) {
        // Free in one's own domain, without the sea multiplier.
        return inOwnDomain(c) ? 0f : price(c, cfg().swarmCost);
    }

    private static void release(class_1309 c, State s, Technique.Slot slot) {
        if (s.cast == null) {
            return;
        }
        // A sign is cancelled on key release only before SIGN_PAY; after that, releasing the key
        // does nothing.
        if ((slot == Technique.Slot.DOMAIN) && (s.cast == Cast.SIGN) && (s.t < SIGN_PAY)) {
            cancel(c, s, false);
        }
        if ((slot == Technique.Slot.SKILL_4) && (s.cast == Cast.WAVE)) {
            // A wave released below waveMin is cancelled instead of fired.
            if (s.waveCharge < cfg().waveMin) {
                cancel(c, s, false);
            } else {
                Wave.release(c, s);
            }
        }
    }

    // --- tick ---

    @Override
    public void tick(class_1309 c, JujutsuData j) {
        State s = state(c);
        // Sea body, float, shield and torrent stream tick every tick whether or not a cast is
        // active.
        SeaBody.tick(c, j, s);
        if (s.floating) {
            Floating.tick(c, s);
        }
        if (s.shieldLeft > 0) {
            WaterShield.tick(c, s);
        }
        if (s.torrentLeft > 0) {
            Torrent.tickStream(c, s);
        }
        // Забываем исчезнувшего или погибшего краба.
        if (s.crab != null && ((s.crab.method_31481()) || (!s.crab.method_5805()))) {
            s.crab = null;
        }
        if (s.cast != null) {
            // t is raised before tickCast, so thresholds such as FLOAT_RISE count from 1.
            s.t++;
            tickCast(c, j, s);
        }
    }

    private static void tickCast(class_1309 c, JujutsuData j, State s) {
        // «Живот» не прерывается выгоранием и оглушением, пока не включён «bellyhit».
        boolean bellyHolds = s.cast == Cast.BELLY && !TideBreak.on("bellyhit");
        // Burnout cancels with byHit=false and stagger with byHit=true; the difference reaches
        // TauunSign.cancel.
        if ((j.burnout > 0) && (!bellyHolds)) {
            cancel(c, s, false);
            return;
        }
        if (Combat.staggered(c) && !bellyHolds) {
            cancel(c, s, true);
            return;
        }
        switch (s.cast) {
            case SWARM -> Swarm.tick(c, s);
            case EEL -> Eels.tick(c, s);
            case CRAB -> Crab.tick(c, s);
            case FLOAT -> {
                // Only the FLOAT cast ends here; s.floating and floatLeft keep running through
                // Floating.tick.
                if (s.t >= FLOAT_RISE) {
                    finish(c, s);
                }
            }
            case TORRENT -> Torrent.tick(c, s);
            case SHIELD -> {
                // While the cast stays SHIELD, raise is called on each tick once t reaches
                // SHIELD_OUT.
                if (s.t >= SHIELD_OUT) {
                    WaterShield.raise(c, s);
                }
            }
            case BURST -> WaterShield.tickBurst(c, s);
            case WAVE -> Wave.tick(c, s);
            case SIGN -> TauunSign.tick(c, j, s);
            case BELLY -> TauunSign.tickBelly(c, j, s);
            case DEATH_SWARM -> {
                if (s.t >= DEATH_SWARM_END) {
                    finish(c, s);
                }
            }
        }
    }

    // --- damage ---

    private static boolean allowDamage(class_1309 v, class_1282 src, float amount) {
        // Entities without this technique are never filtered. The checks run in order, and the
        // first that returns decides.
        if (!has(v)) {
            return true;
        }
        // Damage of type class_8111.field_42342 is blocked for owners unless the "sea" switch is
        // on.
        if ((src.method_49708(class_8111.field_42342)) && (!TideBreak.on("sea"))) {
            return false;
        }
        // Собственные приливные атаки владельца не ранят.
        if (TideDamage.isTide(src) && (src.method_5529() == v || src.method_5526() == v)) {
            return false;
        }
        @Nullable State s = peek(v);
        // Damage the owner causes to itself passes before the shield, float and cast checks.
        if (s == null || src.method_5529() == v) {
            return true;
        }
        if ((s.shieldUp()) && (WaterShield.stopsProjectile(v, s, src))) {
            return false;
        }
        float raw = Combat.rawIncoming(v, src, amount);
        // Сильный удар сбивает с поплавка.
        if ((s.floating) && (raw >= cfg().floatDropHit) && (!src.method_48789(JujutsuTags.PULSE)) && (!TideBreak.on("float"))) {
            Floating.knockDown(v, s);
        }
        if (s.cast == null) {
            return true;
        }
        // Пульс не копит урон против подписи и «живота».
        if ((s.cast == Cast.SIGN || s.cast == Cast.BELLY) && src.method_48789(JujutsuTags.PULSE)) {
            return true;
        }
        if (raw <= 0) {
            return true;
        }
        addCastDamage(v, s, raw);
        return true;
    }

    /** Копит урон за каст; при пороге прерывает каст, пока тот в уязвимой фазе. */
    static void addCastDamage(class_1309 v, State s, float raw) {
        // The total keeps growing across hits. Example: with a threshold of 10, hits of 4 and 7
        // reach 11 and cancel a SWARM at t=2, but not one at t=5.
        s.dmg += raw;
        if (s.dmg < cfg().tideCastInterruptDamage) {
            return;
        }
        // Each later hit checks again, so a cast that first survives the threshold can still be
        // cancelled if another hit arrives while it is in an interruptible phase.
        switch (s.cast) {
            case SIGN -> {
                if (s.t < SIGN_PAY) {
                    cancel(v, s, true);
                }
            }
            case BELLY -> {
                // Belly is only interruptible when the "bellyhit" switch is on.
                if (TideBreak.on("bellyhit")) {
                    cancel(v, s, true);
                }
            }
            // Wave and torrent are interruptible at any age.
            case WAVE, TORRENT -> cancel(v, s, true);
            case EEL -> {
                if (s.t < EEL_OUT) {
                    cancel(v, s, true);
                }
            }
            case SWARM -> {
                if (s.t < SWARM_OUT) {
                    cancel(v, s, true);
                }
            }
            case CRAB -> {
                if (s.t < CRAB_OUT) {
                    cancel(v, s, true);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Runs as the incoming damage provider and returns the amount actually taken, after shield
     * absorption and fall halving.
     */
    private static float incoming(class_1309 v, class_1282 src, float amount) {
        if (!has(v)) {
            return amount;
        }
        float dmg = amount;
        @Nullable var s = peek(v);
        if ((s != null) && (s.shieldUp()) && (src.method_5529() != v)) {
            dmg = WaterShield.absorb(v, s, src, dmg);
        }
        // Fall damage is halved when SeaBody.fallOf matches the source and Floating.fallHalved
        // agrees.
        if ((s != null) && (SeaBody.fallOf(src)) && (Floating.fallHalved(v, s))) {
            dmg *= 0.5F;
        }
        // Урон владельцу домена от чужих передаётся домену.
        @Nullable TauunHeisen owned = TauunHeisen.owned(v.method_5667());
        if ((owned != null) && (src.method_5529() != null) && (src.method_5529() != v) && (dmg > 0)) {
            // Only damage from another source is forwarded, capped at the sum of method_6032() and
            // method_6067(): dmg 12 with 5 and 3 forwards 8, while 12 is still returned.
            owned.hurtOwner(v, Math.min(dmg, v.method_6032() + v.method_6067()));
        }
        return dmg;
    }

    public static void openBellyWindowForTest(class_1309 c) {
        // Opens the belly window at the current tick, so bellyLeft returns the full bellyWindow.
        state(c).signBrokenAt = now(c);
    }

    public static net.quatero.domain.SureHit.Kind sureHitKind() {
        // The sure-hit kind is fixed at SWARM.
        return net.quatero.domain.SureHit.Kind.SWARM;
    }
}
