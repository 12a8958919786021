/*
 * Implements a blood technique: casts spend CE plus blood drawn from an external pool, the body's
 * own blood, the value read by method_6032 and extra CE, and per-tick upkeep keeps those pools,
 * anemia levels and attribute modifiers up to date. Each entity's transient state lives in the
 * static STATE map keyed by its UUID, while the persistent blood amount and kind sit in the
 * attachment returned by data(). Input arrives through onInput, which either starts a Cast through
 * begin() or routes to helpers such as Senketsu, Discs and Supernova. tick() then runs
 * tickResources, tickBody and the active Cast's handler, and finish(), cancel() or drop() undo the
 * state and modifiers a cast left behind.
 */
package net.quatero.technique.blood;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.jujutsu.TraitHooks;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/**
 * 血液操作の術式。体の血と外の血を消費して技を出す。
 */
public final class BloodTechnique implements Technique {

    /**
     * The constructor is private, so INSTANCE is the only object; all per-entity data goes through
     * the static State map.
     */
    private BloodTechnique() {
    }

    public static final class_2960 ID = Quatero.id("blood_manipulation");
    /**
     * init() registers this instance, and the regen and dodge hooks compare Techniques.of(ent)
     * against it by identity.
     */
    public static final BloodTechnique INSTANCE = new BloodTechnique();

    /**
     * Feature keys passed to Techniques.featureOpen, featureGranted and TraitHooks.grants;
     * writeSync turns F_FULL and F_RICOCHET into flag bits, and chosoAvailable checks F_CHOSO.
     */
    public static final String F_FULL = "quatero:blood_manipulation#full";
    public static final String F_RICOCHET = "quatero:blood_manipulation#ricochet";
    public static final String F_CHOSO = "quatero:blood_manipulation#choso";

    /**
     * The cast that owns the caster's action. tick() switches on it, and onInput only accepts a
     * new press when there is no cast or the cast is FIRE.
     */
    public enum Cast {
        CHARGE,
        FIRE,
        METEOR,
        DISC,
        BIND,
        NOVA,
        EDGE,
        SCALE,
        STACK,
        OPEN,
        PRODUCE,
        RECOVER
    }

    // クールダウン枠の添字
    public static final int CD_SENKETSU = 0;
    public static final int CD_METEOR = 1;
    public static final int CD_DISC = 2;
    public static final int CD_BIND = 3;
    public static final int CD_NOVA = 4;
    public static final int CD_EDGE = 5;
    public static final int CD_SCALE = 6;
    public static final int CD_STACK = 7;
    public static final int CD_RECOVER = 8;
    /**
     * Length of State.ready, so every CD_* index above must stay below this value.
     */
    public static final int CD_COUNT = 9;

    // 属性モディファイアの ID
    private static final UUID MOD_SLOW = UUID.fromString("2c6b1d8e-5f3a-4b7c-9e21-7a0d4c8b3f15");
    /**
     * Fixed modifier IDs let setAttr find, replace or remove the same modifier on every tick
     * instead of piling up new ones.
     */
    private static final UUID MOD_ANEMIA = UUID.fromString("8d1f2a6c-3b9e-4c57-a0e4-6f2b9d1c7e38");
    private static final UUID MOD_SCALE = UUID.fromString("4e9a7c2d-1b6f-4a83-b5d0-3c8e1f7a2b96");
    private static final UUID MOD_KNOCK = UUID.fromString("b7c3e1a9-6d24-4f8b-8a15-2e9d0c6f4b71");
    private static final UUID MOD_RECOIL = UUID.fromString("1a5d8f3c-7e2b-4c96-9d40-8b1e6a3f2c57");

    // ==================================================================================
    // ステート
    // ==================================================================================
    public static final class State {

        /**
         * Null means idle; tick() returns before advancing t or dispatching when this is null.
         */
        @Nullable
        public Cast cast;
        /**
         * Ticks since begin() set the cast; tick() adds one before dispatching, so a handler sees
         * 1 on its first run.
         */
        public int t;
        public boolean alt;
        /**
         * Damage taken during the current cast, summed by allowDamage and reset by begin() and
         * finish(); tickProduce stops producing once it reaches the configured interrupt
         * threshold.
         */
        public float dmg;

        /**
         * Tick at which each CD_* slot becomes usable again. startEdge and startStack write
         * Long.MAX_VALUE / 4 while the effect runs, and cdView shows any wait above 100000 ticks
         * as an active state rather than a countdown.
         */
        public final long[] ready = new long[CD_COUNT];
        /**
         * External blood pool, kept between 0 and cfg().externalMax by setBlood, tickOpen and
         * openPack, and spent before body blood by Blood.split's result in payBlood.
         */
        public float external;
        /**
         * Tick of the last spend or refill of external blood; tickResources hands now minus this
         * to Blood.externalDecay, so a recent use can hold off decay. The very negative start
         * means a fresh state has not been used recently.
         */
        public long lastExternalUse = -100000L;
        /**
         * Anemia level from Blood.anemia; the code tests it against 1 and 2 for regen scaling,
         * slowness, sprint denial and blocking nova, scale and stack.
         */
        public int anemia;
        public float charge;
        /**
         * Charge fraction, sent as round(255 * q) in both slotView and writeSync, so a value of
         * 0.5 goes out as 128.
         */
        public float q;
        public boolean releaseQueued;

        public boolean fullSent;
        public boolean capSent;

        public boolean chargeFree;
        /**
         * Tick until which writeSync sets flag 1024; -1 leaves it unset.
         */
        public long leftoverUntil = -1L;

        public boolean feint;
        public long novaSeed;

        public boolean scale;

        /**
         * Stack, recoil and edge effects are active while now is below these ticks; -1 means never
         * started.
         */
        public long stackUntil = -1L;
        public long recoilUntil = -1L;
        public long edgeUntil = -1L;

        /**
         * Set when a stack or edge effect begins, so tickBody runs the ending step exactly once
         * when now passes stackUntil or edgeUntil.
         */
        public boolean stackOn;
        public boolean edgeOn;

        /**
         * Tick at which the DOMAIN key went down, or -1; releaseZ treats a short hold as a tap and
         * tick() turns a long hold into blood production.
         */
        public long zDown = -1L;
        /**
         * Blood already added by the pack being opened, which keeps tickOpen from adding more than
         * packFill in total.
         */
        public float opened;
        public int discsOut;
        /**
         * Fractional blood owed by drain(), carried across ticks until a whole unit can be paid.
         */
        public float drainAcc;
        /**
         * Last values sent in the orbs and kind effect packets; -1 differs from any real value, so
         * the first tickResources always sends both.
         */
        public int orbsShown = -1;
        public int kindShown = -1;

        // — dbg —
        public int casts;
        /**
         * Counters and last-value fields that the code only increments or records; nothing in this
         * class reads them back.
         */
        public int senketsus;
        public int senketsuHits;
        public int pierced;
        public int ricochets;
        public int meteors;
        public int meteorHits;
        public int discs;
        public int discHits;
        public int discReturns;
        public int binds;
        public int bound;
        public int novas;
        public int novaHits;
        public int novaPellets;
        public int feints;
        public int edges;
        public int edgeHits;
        public int scales;
        public int stacks;
        public int opens;
        public int produced;
        public int recovers;
        public int pops;
        public int waterPops;
        public int hpPayments;
        public int denials;
        public float lastQ;
        public float lastFirst;
        public float lastPaid;
        public float recoveredAmount;
        public float hpPaid;
        /**
         * Key suffix of the latest refusal, set by deny() alongside the translated message key.
         */
        public String lastDeny = "";

        /**
         * Every cooldown starts at tick 0, so a new State is ready at once in every slot.
         */
        State() {
            Arrays.fill(ready, 0L);
        }
    }

    /**
     * Static and per-UUID, so it outlives individual entity objects; drop(), the SERVER_STOPPED
     * handler and clearAll() are the only places entries are removed.
     */
    private static final Map<UUID, State> STATE = new HashMap<>();

    /**
     * Every call reads BloodModule.CONFIG afresh, so a replaced config object is seen on the next
     * use.
     */
    static BloodConfig cfg() {
        return BloodModule.CONFIG;
    }

    /**
     * 状態が無ければ null。
     */
    @Nullable
    public static State peek(class_1309 entity) {
        // Unlike state(), this never creates an entry, so queries such as ready() and busy() leave
        // entities without the technique out of the map.
        return STATE.get(entity.method_5667());
    }

    /**
     * Creates the state on first use; callers that only query should use peek() to avoid adding
     * map entries.
     */
    public static State state(class_1309 entity) {
        return STATE.computeIfAbsent(entity.method_5667(), k -> new State());
    }

    /**
     * Persistent blood amount, kind and unlock flags come from the entity attachment, created on
     * first access.
     */
    public static BloodData data(class_1309 entity) {
        return entity.getAttachedOrCreate(BloodModule.DATA);
    }

    @Nullable
    public static Cast cast(class_1309 entity) {
        State s = peek(entity);
        return s == null ? null : s.cast;
    }

    /**
     * Time source for every cooldown and effect window; an entity with no server from method_5682
     * reads as tick 0.
     */
    static long now(class_1297 entity) {
        return entity.method_5682() == null ? 0L : entity.method_5682().method_3780();
    }

    /**
     * An entity without state counts as ready. For example, with ready[cd] = 500, this returns
     * false at tick 499 and true at tick 500.
     */
    public static boolean ready(class_1309 caster, int cd) {
        State s = peek(caster);
        return s == null || now(caster) >= s.ready[cd];
    }

    /**
     * Stores an absolute end tick, so a cooldown of 100 set at tick 400 lasts until tick 500.
     */
    static void cooldown(class_1309 caster, State s, int cd, int len) {
        s.ready[cd] = now(caster) + len;
    }

    public static int kind(class_1309 entity) {
        return data(entity).kind;
    }

    /**
     * Kind 1 is the alternate blood kind, and setKind stores every other requested value as 0.
     */
    public static boolean choso(class_1309 entity) {
        return data(entity).kind == 1;
    }

    /**
     * ChosoEntity instances use chosoNpcBloodMax unless Blood.broken("chosoblood") is true; every
     * other entity uses bloodMax.
     */
    public static float bodyMax(class_1309 entity) {
        return entity instanceof ChosoEntity && !Blood.broken("chosoblood") ? cfg().chosoNpcBloodMax : cfg().bloodMax;
    }

    /**
     * Same test as bodyMax; these entities cannot open packs and regenerate at the fixed
     * chosoNpcBloodRegen rate.
     */
    public static boolean npcBlood(class_1309 entity) {
        return entity instanceof ChosoEntity && !Blood.broken("chosoblood");
    }

    /**
     * Passing zero CE to Blood.split keeps npc-blood casters and casters without jujutsu data from
     * turning CE into blood.
     */
    static float ceForBlood(class_1309 caster, @Nullable JujutsuData j) {
        return j == null || npcBlood(caster) ? 0.0F : j.ce;
    }

    /**
     * Clamps both pools, marks external blood as just used so decay waits again, and recomputes
     * anemia starting from level 0, so the hysteresis of the previous level is not carried over.
     */
    public static void setBlood(class_1309 entity, float body, float external) {
        data(entity).blood = class_3532.method_15363(body, 0.0F, bodyMax(entity));
        State s = state(entity);
        s.external = class_3532.method_15363(external, 0.0F, cfg().externalMax);
        s.lastExternalUse = now(entity);
        s.anemia = Blood.anemia(data(entity).blood, 0, data(entity).kind,
                cfg().anemiaLight, cfg().anemiaHeavy, cfg().anemiaHysteresis);
        if (entity instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    /**
     * Checks are tried in order: a recorded unlock, a trait grant, then the bloodChosoUnlock
     * config string, where "always" and "never" override and any other value falls back to
     * featureGranted.
     */
    public static boolean chosoAvailable(class_1309 entity) {
        if (data(entity).chosoUnlocked) {
            return true;
        }
        if (TraitHooks.grants(entity, F_CHOSO)) {
            return true;
        }
        // The switch matches exact strings, so any unknown config value behaves like the default
        // case.
        return switch (cfg().bloodChosoUnlock) {
            case "always" -> true;
            case "never" -> false;
            default -> Techniques.featureGranted(entity, F_CHOSO);
        };
    }

    /**
     * 血種別の切替。チョソ血にすると解放済みとして記録する。
     * @param awaken true なら覚醒演出を出す。
     */
    public static void setKind(class_1309 entity, int kind, boolean awaken) {
        // Marking the kind as both unlocked and shown stops the periodic unlock notice in tick()
        // from firing again for this entity.
        BloodData d = data(entity);
        d.kind = kind == 1 ? 1 : 0;
        if (d.kind == 1) {
            d.chosoUnlocked = true;
            d.chosoShown = true;
        }
        State s = state(entity);
        s.anemia = Blood.anemia(d.blood, 0, d.kind, cfg().anemiaLight, cfg().anemiaHeavy, cfg().anemiaHysteresis);
        applyAnemia(entity, s);
        BloodNet.fx(entity, BloodNet.FX_SELF, buf -> {
            buf.writeByte(awaken ? BloodNet.SELF_AWAKEN : BloodNet.SELF_KIND);
            buf.method_10804(d.kind);
        });
        if (awaken) {
            entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    BloodSounds.AWAKEN, class_3419.field_15248, 1.4F, 1.0F);
        }
        if (entity instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    // ==================================================================================
    // 血の支払い
    // ==================================================================================

    static boolean canPay(class_1309 caster, State s, float blood) {
        // A dry run of the same Blood.split call that payBlood performs; nothing is changed here.
        JujutsuData jj = Techniques.data(caster);
        BloodData bd = data(caster);
        return Blood.split(blood, s.external, bd.blood, bd.kind, caster.method_6032(), cfg().hpPerBlood, cfg().hpFloor,
                ceForBlood(caster, jj), cfg().chosoCePerBlood).ok();
    }

    /**
     * Zero or negative amounts succeed without touching any pool or lastPaid.
     */
    static boolean payBlood(class_1309 caster, State s, float blood) {
        if (blood <= 0.0F) {
            return true;
        }
        JujutsuData jj = Techniques.data(caster);
        BloodData bd = data(caster);
        // This repeats the canPay split with the current values, so CE spent since canPay can make
        // it fail.
        Blood.Pay pay = Blood.split(blood, s.external, bd.blood, bd.kind, caster.method_6032(), cfg().hpPerBlood,
                cfg().hpFloor, ceForBlood(caster, jj), cfg().chosoCePerBlood);
        if (!pay.ok()) {
            return false;
        }
        // The split amounts are subtracted as given; the clamp in this method applies only to the
        // hp share and to CE.
        s.external -= pay.fromE();
        bd.blood -= pay.fromB();
        if (pay.fromE() > 0.0F) {
            s.lastExternalUse = now(caster);
        }
        if (pay.hp() > 0.0F) {
            // The hp share is taken from the value read by method_6032 and never lowers it below
            // hpFloor; each such payment is counted and summed.
            caster.method_6033(Math.max(cfg().hpFloor, caster.method_6032() - pay.hp()));
            s.hpPayments++;
            s.hpPaid += pay.hp();
        }
        if (pay.ce() > 0.0F && jj != null) {
            jj.ce = Math.max(0.0F, jj.ce - pay.ce());
        }
        s.lastPaid = blood;
        return true;
    }

    /**
     * Charges a flat CE cost plus a blood cost as one unit. Either both are paid or neither is,
     * and a failure sends a deny reason.
     */
    static boolean payAll(class_1309 caster, State s, float ce, float blood) {
        JujutsuData jj = Techniques.data(caster);
        if (jj == null || jj.ce < ce) {
            deny(caster, s, "ce");
            return false;
        }
        if (!canPay(caster, s, blood)) {
            deny(caster, s, "blood_short");
            return false;
        }
        // The flat CE is taken before payBlood, so a blood split that draws CE sees the reduced
        // amount.
        jj.ce -= ce;
        if (!payBlood(caster, s, blood)) {
            // If the blood payment fails after the CE was taken, the CE is refunded so the caster
            // loses nothing.
            jj.ce += ce;
            deny(caster, s, "blood_short");
            return false;
        }
        if (caster instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
        return true;
    }

    /**
     * 毎秒の消費量を tick 単位に積み、1 以上溜まった分だけ払う。
     */
    static boolean drain(class_1309 caster, State s, float perSecond) {
        s.drainAcc += perSecond / 20.0F;
        if (s.drainAcc < 1.0F) {
            return true;
        }
        // Example: at 6 per second the accumulator grows by 0.3 each tick, so after four ticks it
        // reads 1.2, one unit is paid and 0.2 stays for later ticks.
        float whole = (float) Math.floor(s.drainAcc);
        s.drainAcc -= whole;
        if (!payBlood(caster, s, whole)) {
            return false;
        }
        Stains.drip(caster, Blood.stain(whole, cfg().stainShare));
        return true;
    }

    /**
     * Wires the technique into global hooks. Several of these hooks run for every living entity,
     * so each one filters by technique or state itself.
     */
    static void init() {
        Techniques.register(INSTANCE);
        // Anemia level 1 or higher scales CE regeneration by anemiaCeRegen; anyone else, including
        // holders of other techniques, gets 1.
        Techniques.regenScaleProvider(ent -> {
            State s = Techniques.of(ent) == INSTANCE ? peek(ent) : null;
            return s != null && s.anemia >= 1 ? cfg().anemiaCeRegen : 1.0F;
        });
        Techniques.incomingDamageProvider(Senketsu::incoming);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(BloodTechnique::allowDamage);
        // Binding.onDodge runs for every dodge by any entity; only holders of this technique then
        // have their dodge cooldown shortened.
        Combat.moveHook((ent, move) -> {
            if (move != Combat.Move.DODGE) {
                return;
            }
            Binding.onDodge(ent);
            State s = Techniques.of(ent) == INSTANCE ? peek(ent) : null;
            if (s == null) {
                return;
            }
            // Stack takes priority over scale. With dodgeCd 20 and a multiplier of 0.6 the
            // cooldown becomes 12, and the result never drops below 1 tick.
            float mul = now(ent) < s.stackUntil ? cfg().stackDodgeMul : s.scale ? cfg().scaleDodgeMul : 1.0F;
            if (mul < 1.0F) {
                Combat.State c = Combat.state(ent);
                c.dodgeCd = Math.max(1, Math.round(c.dodgeCd * mul));
            }
        });
        // Subsystem ticks run once per server tick, separately from the per-caster tick().
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Binding.tick(server);
            BloodPoison.tick(server);
            Stains.tick(server);
            BloodShatter.tick(server);
        });
        // Death and unload both clear state, modifiers, poison and binding entries, so dead or
        // unloaded entities leave nothing in the static maps.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            drop(entity);
            BloodPoison.forget(entity);
            Binding.forget(entity);
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Unloads with removal reason field_27002 are skipped, so state survives those
            // removals.
            if (entity instanceof class_1309 le && entity.method_35049() != class_1297.class_5529.field_27002) {
                drop(le);
                BloodPoison.forget(le);
                Binding.forget(le);
            }
        });
        // Only a respawn where alive is false resets body blood to bloodMax; the other respawn
        // case keeps the amount.
        ServerPlayerEvents.AFTER_RESPAWN.register((op, np, alive) -> {
            if (!alive) {
                np.getAttachedOrCreate(BloodModule.DATA).blood = cfg().bloodMax;
            }
        });
        // Each joining player is sent all current stains through its connection's field_14140.
        ServerPlayConnectionEvents.JOIN.register((h, s, srv) -> Stains.sendAll(h.field_14140));
        // Static maps would otherwise carry entries into the next server run in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            STATE.clear();
            BloodPoison.clear();
            Binding.clear();
            Stains.clear();
            BloodShatter.clear();
        });
    }

    /**
     * Zeros all five modifiers through setAttr, which removes each one when present, and discards
     * the State, so the next state() call starts fresh.
     */
    static void drop(class_1309 entity) {
        State s = STATE.remove(entity.method_5667());
        setAttr(entity, class_5134.field_23719, MOD_SLOW, 0.0);
        setAttr(entity, class_5134.field_23719, MOD_ANEMIA, 0.0);
        setAttr(entity, class_5134.field_23719, MOD_SCALE, 0.0);
        setAttr(entity, class_5134.field_23719, MOD_RECOIL, 0.0);
        setAttr(entity, class_5134.field_23718, MOD_KNOCK, 0.0);
        if (s != null && s.discsOut > 0) {
            s.discsOut = 0;
        }
    }

    /**
     * Thin wrapper so slot views read as view(state, progress).
     */
    private static int view(int state, int progress) {
        return Technique.view(state, progress);
    }

    /**
     * Returns -1 when the slot is ready, so callers use a non-negative result as the answer.
     * Example: len 100 with 40 ticks left gives progress 255 - 40 * 255 / 100 = 153.
     */
    private static int cdView(State s, int cd, int len, long now) {
        long left = s.ready[cd] - now;
        if (left <= 0L) {
            return -1;
        }
        // 発動中で期限なし
        if (left > 100000L) {
            return view(3, 255);
        }
        // A wait longer than len is clamped to 255 before subtraction, so progress bottoms out at
        // 0 instead of going negative.
        return view(1, 255 - (int) class_3532.method_15363(left * 255L / Math.max(1, len), 0.0F, 255.0F));
    }

    @Override
    public class_2960 id() {
        return ID;
    }

    /**
     * Builds one packed value per slot from the active cast, cooldowns, burnout and CE. The
     * fallback is state 4 during burnout, 5 when CE is below cost(slot), and 0 otherwise.
     */
    @Override
    public int slotView(class_1309 caster, Slot slot) {
        JujutsuData jj = Techniques.data(caster);
        State s = state(caster);
        long now = now(caster);
        BloodConfig cfg = cfg();
        boolean burn = jj != null && jj.burnout > 0;
        boolean noCe = !burn && jj != null && jj.ce < cost(slot);
        // SKILL_1 and SKILL_2 use braces around their cooldown check and then return the fallback,
        // so a ready slot falls through to the burnout and CE test.
        switch (slot) {
            case DOMAIN:
                if (s.cast == Cast.PRODUCE) {
                    return view(3, (int) (255.0F * data(caster).blood / Math.max(1.0F, cfg.bloodMax)));
                }
                if (s.cast == Cast.OPEN) {
                    return view(3, s.t * 255 / Math.max(1, cfg.packOpenTicks));
                }
                if (s.cast == Cast.RECOVER) {
                    return view(3, s.t * 255 / Math.max(1, cfg.recoverTicks));
                }
                return burn ? view(4, 0) : view(0, 0);
            case SKILL_1: {
                if (s.cast == Cast.CHARGE) {
                    return view(2, (int) (255.0F * s.q));
                }
                int v;
                if ((v = cdView(s, CD_SENKETSU, cfg.senketsuCooldown, now)) >= 0) {
                    return v;
                }
            }
            return burn ? view(4, 0) : noCe ? view(5, 0) : view(0, 0);
            case SKILL_2: {
                int v;
                if ((v = cdView(s, CD_DISC, cfg.discCooldown, now)) >= 0) {
                    return v;
                }
            }
            return burn ? view(4, 0) : noCe ? view(5, 0) : view(0, 0);
            case SKILL_3:
                if (s.cast == Cast.NOVA) {
                    return view(s.t >= cfg.novaArmMin ? 3 : 2, Math.min(255, s.t * 255 / Math.max(1, cfg.novaArmMax)));
                }
                if (s.anemia >= 2) {
                    return view(4, 0);
                } {
                    int v;
                    if ((v = cdView(s, CD_NOVA, cfg.novaCooldown, now)) >= 0) {
                        return v;
                    }
                }
                return burn ? view(4, 0) : noCe ? view(5, 0) : view(0, 0);
            case SKILL_4:
                if (now < s.stackUntil) {
                    return view(3, (int) (255L * (s.stackUntil - now) / Math.max(1, cfg.stackTicks)));
                }
                if (s.scale) {
                    return view(3, 255);
                } {
                    int v;
                    if ((v = cdView(s, CD_SCALE, cfg.scaleCooldown, now)) >= 0) {
                        return v;
                    }
                }
                return burn ? view(4, 0) : noCe ? view(5, 0) : view(0, 0);
            default:
                return burn ? view(4, 0) : noCe ? view(5, 0) : view(0, 0);
        }
    }

    /**
     * Writes a flag word followed by varints in a fixed order; the order of the writes is the
     * packet layout, so adding or reordering fields changes the format.
     */
    @Override
    public void writeSync(class_1309 caster, class_2540 buf) {
        State s = state(caster);
        JujutsuData jj = Techniques.data(caster);
        BloodData bd = data(caster);
        long now = now(caster);
        int flags = 0;
        if (jj != null && jj.burnout > 0) {
            flags |= 1;
        }
        if (bd.kind == 1) {
            flags |= 2;
        }
        if (s.scale) {
            flags |= 4;
        }
        if (now < s.stackUntil) {
            flags |= 8;
        }
        if (now < s.recoilUntil) {
            flags |= 16;
        }
        if (now < s.edgeUntil) {
            flags |= 32;
        }
        if (s.cast == Cast.CHARGE) {
            flags |= 64;
        }
        if (!Techniques.featureOpen(caster, F_FULL)) {
            flags |= 128;
        }
        if (s.cast == Cast.PRODUCE) {
            flags |= 256;
        }
        if (s.cast == Cast.NOVA) {
            flags |= 512;
        }
        if (now < s.leftoverUntil) {
            flags |= 1024;
        }
        if (Techniques.featureOpen(caster, F_RICOCHET)) {
            flags |= 2048;
        }
        if (chosoAvailable(caster)) {
            flags |= 4096;
        }
        if (noSprint(caster, s)) {
            flags |= 8192;
        }
        // Bits 1 to 8192 each mirror one condition checked above, for example bit 4 is set while
        // scale is on and bit 128 when F_FULL is not open.
        buf.method_10804(flags);
        // Pools are sent in tenths, so 12.34 blood becomes 123.
        buf.method_10804(Math.round(bd.blood * 10.0F));
        buf.method_10804(Math.round(s.external * 10.0F));
        buf.method_10804(caster instanceof class_1657 pl ? BloodPackItem.count(pl) : 0);
        buf.method_10804(s.anemia);
        buf.method_10804(Math.round(255.0F * s.q));
        buf.method_10804((int) Math.max(0L, s.stackUntil - now));
        buf.method_10804((int) Math.max(0L, s.recoilUntil - now));
        buf.method_10804((int) Math.max(0L, s.edgeUntil - now));
        // Remaining ticks for five cooldowns, clamped to 0..100000, so a slot held at
        // Long.MAX_VALUE / 4 is sent as 100000.
        for (int c : new int[]{CD_DISC, CD_BIND, CD_NOVA, CD_EDGE, CD_STACK}) {
            buf.method_10804((int) class_3532.method_15363(s.ready[c] - now, 0.0F, 100000.0F));
        }
    }

    /**
     * Release events only end a Senketsu charge on SKILL_1 or a DOMAIN hold. Press events first
     * serve the charge feint and nova trigger, then are refused while any cast other than FIRE is
     * running.
     */
    @Override
    public void onInput(class_1309 caster, Slot slot, boolean press, boolean alt) {
        JujutsuData jj = Techniques.data(caster);
        State s = state(caster);
        if (!press) {
            if (slot == Slot.SKILL_1 && s.cast == Cast.CHARGE) {
                Senketsu.release(caster, s);
            }
            if (slot == Slot.DOMAIN) {
                releaseZ(caster, s);
            }
            return;
        }
        // A plain SKILL_3 press during a charge becomes a feint, and during NOVA it triggers the
        // nova; both happen before the busy check that would otherwise drop them.
        if (s.cast == Cast.CHARGE && slot == Slot.SKILL_3 && !alt) {
            Supernova.feint(caster, s);
            return;
        }
        if (s.cast == Cast.NOVA && slot == Slot.SKILL_3 && !alt) {
            Supernova.trigger(caster, s);
            return;
        }
        // Together with the RECOVER check below, a new action can start only when idle or during
        // FIRE recovery.
        if (s.cast != null && s.cast != Cast.FIRE && s.cast != Cast.RECOVER) {
            return;
        }
        if (s.cast == Cast.RECOVER) {
            return;
        }
        if (jj.burnout > 0) {
            deny(caster, s, "burnout");
            return;
        }
        // SKILL_4 actions stay usable in rain; every other slot is refused while rainLocked holds.
        if (slot != Slot.SKILL_4 && rainLocked(caster)) {
            deny(caster, s, "blood_rain");
            return;
        }
        cfg();
        long now = now(caster);
        switch (slot) {
            case SKILL_1:
                if (alt) {
                    Meteorite.start(caster, s);
                } else {
                    Senketsu.press(caster, s);
                }
                break;
            case SKILL_2:
                if (alt) {
                    Binding.throwStart(caster, s);
                } else {
                    Discs.start(caster, s);
                }
                break;
            case SKILL_3:
                if (alt) {
                    startEdge(caster, s);
                } else {
                    Supernova.start(caster, s);
                }
                break;
            case SKILL_4:
                if (alt) {
                    startStack(caster, s);
                } else {
                    toggleScale(caster, s);
                }
                break;
            case DOMAIN:
                if (alt) {
                    Stains.startRecover(caster, s);
                } else {
                    // A plain DOMAIN press only records the tick. The release in releaseZ or the
                    // hold check in tick() decides between opening a pack and producing blood.
                    s.zDown = now;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every cast starts through here, which resets t and dmg so timers and damage thresholds are
     * measured per cast; alt records the holding argument.
     */
    static void begin(class_1309 caster, State s, Cast cast, boolean holding) {
        s.cast = cast;
        s.t = 0;
        s.alt = holding;
        s.dmg = 0.0F;
        s.casts++;
        if (caster instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    /**
     * Clears the cast and the cast slowdown; effect windows such as stackUntil or edgeUntil set
     * before this call stay in force.
     */
    static void finish(class_1309 caster, State s) {
        s.cast = null;
        s.dmg = 0.0F;

        setAttr(caster, class_5134.field_23719, MOD_SLOW, 0.0);
        if (caster instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    /**
     * Runs cleanup specific to the cast before finish(): NOVA pops, and PRODUCE sends its off
     * effect.
     */
    static void cancel(class_1309 caster, State s) {
        if (s.cast == null) {
            return;
        }
        if (s.cast == Cast.NOVA) {
            Supernova.pop(caster, s);
        }
        // Edge and stack casts replace the Long.MAX_VALUE / 4 lock set at start with a real
        // cooldown; without this a cancelled wind-up would leave the slot locked.
        if (s.cast == Cast.EDGE) {
            cooldown(caster, s, CD_EDGE, cfg().edgeCooldown);
        }
        if (s.cast == Cast.STACK) {
            cooldown(caster, s, CD_STACK, cfg().stackCooldown);
        }
        if (s.cast == Cast.PRODUCE) {
            BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                buf.writeByte(BloodNet.SELF_PRODUCE_OFF);
                buf.method_10804(0);
            });
        }
        Net.anim(caster, "", 0, false, "");
        finish(caster, s);
    }

    /**
     * The value is passed straight to setAttr, so 0 removes the slowdown; startProduce passes its
     * configured multiplier minus 1.
     */
    static void slow(class_1309 caster, double slow) {
        setAttr(caster, class_5134.field_23719, MOD_SLOW, slow);
    }

    /**
     * No-op when the entity lacks the attribute or already has this modifier at the same value.
     * Otherwise the old modifier is removed, and a non-zero value is added back under the same ID
     * with operation field_6331.
     */
    static void setAttr(class_1309 entity, class_1320 attr, UUID id, double value) {
        class_1324 inst = entity.method_5996(attr);
        if (inst == null) {
            return;
        }
        class_1322 existing = inst.method_6199(id);
        // The tolerance of 1e-6 keeps per-tick calls with an unchanged value from removing and
        // re-adding the modifier.
        if (existing != null && Math.abs(existing.method_6186() - value) < 1.0E-6) {
            return;
        }
        inst.method_6200(id);
        if (value == 0.0) {
            return;
        }
        inst.method_26835(new class_1322(id, "quatero blood", value, class_1322.class_1323.field_6331));
    }

    /**
     * Non-player casters only get the counter and reason updated; server players also get the
     * "message.quatero.deny." key with the reason appended, plus a sound.
     */
    static void deny(class_1309 caster, State s, String reason) {
        s.denials++; // 記録&通知だけ
        s.lastDeny = reason;
        if (caster instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43471("message.quatero.deny." + reason), true);
            sp.method_17356(Quatero.BURNOUT, class_3419.field_15248, 0.4F, 1.4F);
        }
    }

    /**
     * Plays at the entity's position through the world's method_43128 with a null player argument
     * and category field_15248.
     */
    static void sound(class_1297 entity, class_3414 s, float volume, float pitch) {
        entity.method_37908().method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(), s,
                class_3419.field_15248, volume, pitch);
    }

    // ==================================================================================
    // 血液パック
    // ==================================================================================

    static void releaseZ(class_1309 caster, State s) {
        // Clears the hold marker first, so a later tick() cannot also start production from the
        // same press.
        long down = s.zDown;
        s.zDown = -1L;
        if (s.cast == Cast.PRODUCE) {
            stopProduce(caster, s);
            return;
        }
        // Nothing happens if no press was recorded or a cast other than FIRE is running.
        if (down < 0L || s.cast != null && s.cast != Cast.FIRE) {
            return;
        }
        // Example: with zTapTicks 8, a release 5 ticks after the press opens a pack, while a hold
        // reaching 8 ticks is turned into production by tick().
        if (now(caster) - down < cfg().zTapTicks) {
            openPack(caster, s);
        }
    }

    /**
     * Players consume one of their own packs and fill external blood over time through the OPEN
     * cast; other entities without npc blood get packFill added at once.
     */
    static void openPack(class_1309 caster, State s) {
        if (npcBlood(caster)) {
            deny(caster, s, "blood_no_pack");
            return;
        }
        if (caster instanceof class_1657 p) {
            class_1799 stack = BloodPackItem.findOwn(p);
            if (stack == null) {
                deny(caster, s, BloodPackItem.hasForeign(p) ? "blood_foreign" : "blood_no_pack");
                return;
            }
            if (s.external >= cfg().externalMax - 0.01F) {
                deny(caster, s, "blood_full");
                return;
            }
            // The pack item is used up before the cast starts, so cancelling the OPEN cast keeps
            // only the blood already added.
            stack.method_7934(1);
            begin(caster, s, Cast.OPEN, false);
            s.opened = 0.0F;
            s.opens++;
            Net.anim(caster, "blood:transfuse");
            sound(p, BloodSounds.PACK_OPEN, 0.9F, 1.0F);
            BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                buf.writeByte(BloodNet.SELF_OPEN);
                buf.method_10804(0);
            });
        } else {
            // Non-player casters skip the item and the cast, and the amount over externalMax is
            // lost.
            s.external = Math.min(cfg().externalMax, s.external + cfg().packFill);
            s.opens++;
        }
    }

    /**
     * Spreads packFill evenly over packOpenTicks ticks. Example: packFill 30 over 20 ticks adds
     * 1.5 per tick and finishes when t reaches 20, after the full 30.
     */
    static void tickOpen(class_1309 caster, State s) {
        BloodConfig cfg = cfg();
        // Dividing by at least 1 keeps a zero packOpenTicks from dividing by zero.
        float per = cfg.packFill / Math.max(1, cfg.packOpenTicks);
        if (s.opened < cfg.packFill) {
            float inc = Math.min(per, cfg.packFill - s.opened);
            s.opened += inc;
            s.external = Math.min(cfg.externalMax, s.external + inc);
            s.lastExternalUse = now(caster);
        }
        // t is checked after the fill, so the last tick still adds its share before finish().
        if (s.t >= cfg.packOpenTicks) {
            finish(caster, s);
        }
    }

    // ==================================================================================
    // 造血
    // ==================================================================================

    static void startProduce(class_1309 caster, State s) {
        boolean choso = choso(caster);
        begin(caster, s, Cast.PRODUCE, false);
        // The config value is treated as a multiplier, so subtracting 1 gives the modifier amount;
        // for example 0.4 becomes -0.6.
        slow(caster, (choso ? cfg().produceSlowChoso : cfg().produceSlowKamo) - 1.0F);
        Net.anim(caster, "blood:produce", -1, false, "");
        BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
            buf.writeByte(BloodNet.SELF_PRODUCE_ON);
            buf.method_10804(0);
        });
    }

    /**
     * Each tick turns CE into body blood at the rate for the caster's kind. Example: rate 2 per
     * second with a CE factor of 5 adds 0.1 blood and costs 0.5 CE per tick.
     */
    static void tickProduce(class_1309 caster, State s) {
        BloodConfig cfg = cfg();
        BloodData bd = data(caster);
        JujutsuData jj = Techniques.data(caster);
        boolean choso = bd.kind == 1;
        float rate = choso ? cfg.produceChoso : cfg.produceKamo;
        float cePerTick = rate / 20.0F * (choso ? cfg.produceChosoCe : cfg.produceKamoCe);
        // Enough damage taken since begin(), or being staggered per Combat.staggered, ends
        // production before any CE is spent.
        if (s.dmg >= (choso ? cfg.produceInterruptChoso : cfg.produceInterruptKamo) || Combat.staggered(caster)) {
            stopProduce(caster, s);
            return;
        }
        float max = bodyMax(caster);
        // A full body keeps the cast running without spending CE; the reminder is sent only when t
        // is a multiple of 20.
        if (bd.blood >= max - 0.001F) {
            if (s.t % 20 == 0) {
                deny(caster, s, "blood_body_full");
            }
            return;
        }
        // Running out of CE ends production, unlike a full body.
        if (jj == null || jj.ce < cePerTick) {
            deny(caster, s, "ce");
            stopProduce(caster, s);
            return;
        }
        jj.ce -= cePerTick;
        bd.blood = Math.min(max, bd.blood + rate / 20.0F);
        s.produced++;
    }

    /**
     * Sends the off effect and clears the animation before finish(), matching what cancel() does
     * for PRODUCE.
     */
    static void stopProduce(class_1309 caster, State s) {
        BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
            buf.writeByte(BloodNet.SELF_PRODUCE_OFF);
            buf.method_10804(0);
        });
        Net.anim(caster, "", 0, false, "");
        finish(caster, s);
    }

    // ==================================================================================
    // 技
    // ==================================================================================

    static void startEdge(class_1309 caster, State s) {
        BloodConfig cfg = cfg();
        long now = now(caster);
        // Refused while the cooldown runs or an edge is still active.
        if (now < s.ready[CD_EDGE] || now < s.edgeUntil) {
            deny(caster, s, "wait");
            return;
        }
        if (!payAll(caster, s, cfg.edgeCe, cfg.edgeBlood)) {
            return;
        }
        begin(caster, s, Cast.EDGE, true);
        s.edges++;
        // 効果が切れるまで再使用不可
        s.ready[CD_EDGE] = Long.MAX_VALUE / 4;
        Net.anim(caster, "blood:edge_on");
        sound(caster, BloodSounds.DRAW, 0.8F, 1.2F);
    }

    /**
     * Pressing while scale is on always turns it off voluntarily, with no cost or cooldown check.
     */
    static void toggleScale(class_1309 caster, State s) {
        BloodConfig cfg = cfg();
        if (s.scale) {
            scaleOff(caster, s, true);
            return;
        }
        if (now(caster) < s.ready[CD_SCALE]) {
            deny(caster, s, "wait");
            return;
        }
        // Heavy anemia blocks turning scale on for kind 0 only; kind 1 may still activate it.
        if (s.anemia >= 2 && !choso(caster)) {
            deny(caster, s, "blood_anemia");
            return;
        }
        // Scale costs only CE to start; its blood cost is paid over time in tickBody.
        if (!payAll(caster, s, cfg.scaleCe, 0.0F)) {
            return;
        }
        s.scale = true;
        s.scales++;
        Net.anim(caster, "blood:redscale");
        sound(caster, BloodSounds.SCALE_ON, 1.0F, 1.0F);
        BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
            buf.writeByte(BloodNet.SELF_SCALE_ON);
            buf.method_10804(0);
        });
        if (caster instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    /**
     * The voluntary flag goes into the effect packet as 0, and a forced shutdown from tickBody
     * sends 1; both start the scale cooldown.
     */
    static void scaleOff(class_1309 caster, State s, boolean voluntary) {
        s.scale = false;
        cooldown(caster, s, CD_SCALE, cfg().scaleCooldown);
        BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
            buf.writeByte(BloodNet.SELF_SCALE_OFF);
            buf.method_10804(voluntary ? 0 : 1);
        });
        if (caster instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
    }

    /**
     * Refused while the cooldown runs, a stack is active or recoil is still running, and also
     * under heavy anemia for either kind.
     */
    static void startStack(class_1309 caster, State s) {
        BloodConfig cfg = cfg();
        long now = now(caster);
        if (now < s.ready[CD_STACK] || now < s.stackUntil || now < s.recoilUntil) {
            deny(caster, s, "wait");
            return;
        }
        if (s.anemia >= 2) {
            deny(caster, s, "blood_anemia");
            return;
        }
        if (!payAll(caster, s, cfg.stackCe, cfg.stackBlood)) {
            return;
        }
        begin(caster, s, Cast.STACK, true);
        s.stacks++;
        // 反動が終わるまで再使用不可
        s.ready[CD_STACK] = Long.MAX_VALUE / 4;
        Net.anim(caster, "blood:stack");
        sound(caster, BloodSounds.STACK_ON, 1.1F, 1.0F);
    }

    // ==================================================================================
    // 維持
    // ==================================================================================

    static void tickBody(class_1309 caster, State s) {
        BloodConfig cfg = cfg();
        long now = now(caster);
        boolean choso = choso(caster);
        // A running stack drains at the stack rate instead of the scale rate; kind 1 multiplies
        // either rate by scaleChosoMul.
        boolean stackActive = now < s.stackUntil;
        if (stackActive) {
            // Failing to pay ends the stack now, so the stackOn block below starts recoil on the
            // same tick.
            if (!drain(caster, s, cfg.stackBloodPerSec * (choso ? cfg.scaleChosoMul : 1.0F))) {
                s.stackUntil = now;
            }
        } else if (s.scale) {
            // Scale is forced off when its upkeep cannot be paid or when a kind 0 caster reaches
            // heavy anemia.
            if (!drain(caster, s, cfg.scaleBloodPerSec * (choso ? cfg.scaleChosoMul : 1.0F)) || !choso && s.anemia >= 2) {
                scaleOff(caster, s, false);
            }
        }
        // The stack's end starts recoil, and the cooldown counts from the end of recoil. Example:
        // ending at 1000 with recoil 40 and cooldown 200 gives recoilUntil 1040 and ready 1240.
        if (s.stackOn && now >= s.stackUntil) {
            s.stackOn = false;
            s.recoilUntil = now + (choso ? cfg.stackRecoilChoso : cfg.stackRecoil);
            s.ready[CD_STACK] = s.recoilUntil + cfg.stackCooldown;
            Net.anim(caster, "blood:recoil", choso ? cfg.stackRecoilChoso : cfg.stackRecoil, false, "");
            sound(caster, BloodSounds.STACK_RECOIL, 1.0F, 1.0F);
            BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                buf.writeByte(BloodNet.SELF_RECOIL);
                buf.method_10804((int) (s.recoilUntil - now));
            });
            if (caster instanceof class_3222 sp) {
                Techniques.sync(sp);
            }
        }
        // The edgeUntil > 0 check skips drains for a caster that never started an edge, whose
        // value is -1.
        if (s.edgeUntil > 0L && now < s.edgeUntil) {
            if (!drain(caster, s, cfg.edgeBloodPerSec)) {
                s.edgeUntil = now;
            }
        }
        // When the edge ends, the Long.MAX_VALUE / 4 lock becomes a real cooldown and the edge's
        // blood cost is dropped as stains.
        if (s.edgeOn && now >= s.edgeUntil) {
            s.edgeOn = false;
            s.ready[CD_EDGE] = now + cfg.edgeCooldown;
            Stains.drip(caster, Blood.stain(cfg.edgeBlood, cfg.stainShare));
            BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                buf.writeByte(BloodNet.SELF_EDGE_OFF);
                buf.method_10804(0);
            });
            if (caster instanceof class_3222 sp) {
                Techniques.sync(sp);
            }
        }
        boolean recoiling = now < s.recoilUntil;
        // While recoiling, the dodge cooldown is held at 2 or more on every tick, which keeps
        // dodging unavailable until recoil ends.
        if (recoiling) {
            Combat.State cs = Combat.state(caster);
            cs.dodgeCd = Math.max(cs.dodgeCd, 2);
        }
        // Speed modifiers are rewritten each tick from current flags. Stack beats scale, and
        // Blood.broken("scale") zeroes them.
        setAttr(caster, class_5134.field_23719, MOD_SCALE, Blood.broken("scale") ? 0.0 : stackActive ? cfg.stackSpeed : s.scale ? cfg.scaleSpeed : 0.0);
        setAttr(caster, class_5134.field_23719, MOD_RECOIL, recoiling ? cfg.stackRecoilSpeed : 0.0);
        // Setting to 0 removes the modifier; the code below removes it again and re-adds 0.5
        // during stack or 0.2 during scale with operation field_6328 on every tick.
        setAttr(caster, class_5134.field_23718, MOD_KNOCK, 0.0);
        class_1324 kb = caster.method_5996(class_5134.field_23718);
        if (kb != null) {
            kb.method_6200(MOD_KNOCK);
            double extra = stackActive ? 0.5 : s.scale ? 0.2 : 0.0;
            if (extra > 0.0) {
                kb.method_26835(new class_1322(MOD_KNOCK, "quatero blood", extra, class_1322.class_1323.field_6328));
            }
        }
    }

    // ==================================================================================
    // 環境
    // ==================================================================================

    public static boolean rainLocked(class_1309 caster) {
        // The lock only applies with bloodRainLock set and Blood.broken("rain") false.
        if (!cfg().bloodRainLock || Blood.broken("rain")) {
            return false;
        }
        class_1937 world = caster.method_37908();
        // Requires method_8419 on the world and a method_8520 hit at either the block of
        // method_33571 or the block above method_24515.
        return world.method_8419() && (world.method_8520(class_2338.method_49638(caster.method_33571()))
                || world.method_8520(caster.method_24515().method_10084()));
    }

    /**
     * True when method_5721 holds or the block at method_33571 passes method_8520; this picks the
     * wet decay rate.
     */
    static boolean wet(class_1309 caster) {
        return caster.method_5721() || caster.method_37908().method_8520(class_2338.method_49638(caster.method_33571()));
    }

    /**
     * Heavy anemia or enough poison stacks block sprinting; tickResources enforces it and
     * writeSync reports it as flag 8192.
     */
    static boolean noSprint(class_1309 caster, State s) {
        return s.anemia >= 2 || BloodPoison.stacks(caster) >= cfg().poisonBreathStacks;
    }

    /**
     * Level 1 uses anemiaSpeed[0] and level 2 or above uses index min(1, length - 1), so a
     * one-element array gives both levels the same slowdown; the value is negated before it is
     * applied.
     */
    static void applyAnemia(class_1309 caster, State s) {
        float[] steps = cfg().anemiaSpeed;
        double slow = s.anemia == 1 ? -steps[0] : s.anemia >= 2 ? -steps[Math.min(1, steps.length - 1)] : 0.0;
        setAttr(caster, class_5134.field_23719, MOD_ANEMIA, slow);
    }

    /**
     * Runs first in each tick: external decay, body regeneration, the anemia level and effect
     * packets for the client display.
     */
    static void tickResources(class_1309 caster, State s, JujutsuData jj) {
        BloodConfig cfg = cfg();
        BloodData bd = data(caster);
        long now = now(caster);
        boolean wet = wet(caster);
        // 外の血の揮発
        if (s.external > 0.0F && now % 20L == 0L) {
            // Decay is applied once every 20 ticks, so the rate returned here is a per-second
            // amount.
            float rate = Blood.externalDecay(now - s.lastExternalUse, wet, cfg.externalDecayDelay, cfg.externalDecay, cfg.externalDecayWet);
            if (rate > 0.0F) {
                s.external = Math.max(0.0F, s.external - rate);
                if (wet) {
                    BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                        buf.writeByte(BloodNet.SELF_SPLASH);
                        buf.method_10804(1);
                    });
                }
            }
        }
        // 体の血の回復
        boolean combat = Combat.peek(caster) != null && now <= Combat.peek(caster).combatUntil;
        // Blood.regen returns a per-second rate for the kind and combat flag, divided by 20 for
        // one tick; combat means now is at or before the Combat state's combatUntil.
        float regen = Blood.regen(bd.kind, combat, cfg.regenKamo, cfg.regenChoso) / 20.0F;
        float max = bodyMax(caster);
        // Npc-blood entities ignore kind and combat and use the fixed chosoNpcBloodRegen rate.
        if (npcBlood(caster)) {
            if (bd.blood < max) {
                bd.blood = Math.min(max, bd.blood + cfg.chosoNpcBloodRegen / 20.0F);
            }
        } else if (regen > 0.0F && bd.blood < max) {
            // Kind 1 regenerates only while CE is at least regenChosoMinCe and pays regen *
            // regenChosoCe CE; kind 0 is free but adds exhaustion to players.
            if (bd.kind == 1) {
                if (jj != null && jj.ce >= cfg.regenChosoMinCe) {
                    jj.ce -= regen * cfg.regenChosoCe;
                    bd.blood = Math.min(max, bd.blood + regen);
                }
            } else {
                bd.blood = Math.min(max, bd.blood + regen);
                if (caster instanceof class_1657 p) {
                    p.method_7344().method_7583(regen * cfg.regenHungerExhaust);
                }
            }
        }
        // 貧血段階
        int lvl = s.anemia;
        // The previous level is passed in so Blood.anemia can apply hysteresis, unlike the level-0
        // recalculations in setBlood and onAssigned.
        s.anemia = Blood.anemia(bd.blood, lvl, bd.kind, cfg.anemiaLight, cfg.anemiaHeavy, cfg.anemiaHysteresis);
        if (s.anemia != lvl && caster instanceof class_3222 sp) {
            Techniques.sync(sp);
        }
        applyAnemia(caster, s);
        // Only an active sprint is cancelled; nothing is done when noSprint holds but the caster
        // is not sprinting.
        if (noSprint(caster, s) && caster.method_5624()) {
            caster.method_5728(false);
        }
        // HUD同期
        int orbs = (int) Math.ceil(s.external / 10.0F - 0.001F);
        // Orbs count tens of external blood rounded up, with the 0.001 making exact multiples
        // round down: 25 gives 3, 20 gives 2 and 0 gives 0. A change or every 100th tick at offset
        // 13 resends it.
        if (orbs != s.orbsShown || now % 100L == 13L) {
            s.orbsShown = orbs;
            BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                buf.writeByte(BloodNet.SELF_ORBS);
                buf.method_10804(orbs);
            });
        }
        // Kind is resent on change or every 100 ticks at offset 17, so the client is refreshed
        // even if a packet was missed.
        if (bd.kind != s.kindShown || now % 100L == 17L) {
            s.kindShown = bd.kind;
            BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                buf.writeByte(BloodNet.SELF_KIND);
                buf.method_10804(bd.kind);
            });
        }
    }

    // ==================================================================================
    // tick
    // ==================================================================================

    @Override
    public void tick(class_1309 caster, JujutsuData jj) {
        // Resource and body upkeep run every tick even with no cast, so drains, decay and effect
        // endings continue while idle.
        State s = state(caster);
        long now = now(caster);
        tickResources(caster, s, jj);
        tickBody(caster, s);
        // Checked every 20 ticks for kind-0 players who have not been shown the unlock and now
        // qualify; it records the unlock before optionally switching kind.
        if (now % 20L == 7L && caster instanceof class_3222 p) { // チョソ血の解放通知
            BloodData bd = data(p);
            if (bd.kind == 0 && !bd.chosoShown && chosoAvailable(p)) {
                bd.chosoUnlocked = true;
                bd.chosoShown = true;
                if (cfg().bloodChosoAutoSwitch) {
                    // The awaken effect plays unless the unlock came only from a trait grant
                    // without a feature grant.
                    setKind(p, 1, !TraitHooks.grants(p, F_CHOSO) || Techniques.featureGranted(p, F_CHOSO));
                    p.method_7353(class_2561.method_43471("message.quatero.blood.awaken"), false);
                } else {
                    p.method_7353(class_2561.method_43471("message.quatero.blood.choso_ready"), false);
                }
            }
        }
        // A DOMAIN hold that reaches zTapTicks with no cast running starts production, and
        // clearing zDown keeps releaseZ from also opening a pack.
        if (s.zDown >= 0L && s.cast == null && now - s.zDown >= cfg().zTapTicks) { // Z長押しから造血へ
            s.zDown = -1L;
            startProduce(caster, s);
        }
        if (s.cast == null) {
            return;
        }
        // t advances before the burnout check and dispatch, so handlers see t starting at 1.
        s.t++;
        // Burnout cuts off any cast through interrupt(), using the same cleanup as external
        // interruptions.
        if (jj.burnout > 0) {
            interrupt(caster);
            return;
        }
        switch (s.cast) {
            case CHARGE: {
                Senketsu.tick(caster, s);
                break;
            }
            case FIRE: {
                // FIRE is a recovery window after a shot; the caster stays in it until
                // senketsuRecover ticks have passed.
                if (s.t >= cfg().senketsuRecover) {
                    finish(caster, s);
                }
                break;
            }
            case METEOR: {
                Meteorite.tick(caster, s);
                break;
            }
            case DISC: {
                Discs.tick(caster, s);
                break;
            }
            case BIND: {
                Binding.throwTick(caster, s);
                break;
            }
            case NOVA: {
                Supernova.tick(caster, s);
                break;
            }
            case EDGE: {
                // After edgeWind ticks the edge becomes active for edgeTicks and the cast ends,
                // while the slot stays locked until tickBody sees the edge expire.
                if (s.t >= cfg().edgeWind) {
                    s.edgeUntil = now + cfg().edgeTicks;
                    s.edgeOn = true;
                    sound(caster, BloodSounds.EDGE, 0.7F, 1.0F);
                    BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                        buf.writeByte(BloodNet.SELF_EDGE_ON);
                        buf.method_10804(cfg().edgeTicks);
                    });
                    finish(caster, s);
                }
                break;
            }
            case SCALE: {
                finish(caster, s);
                break;
            }
            case STACK: {
                // After stackWind ticks the stack runs for stackTicks and also turns scale on, and
                // scale stays on after the stack ends until toggled or forced off.
                if (s.t >= cfg().stackWind) {
                    s.stackUntil = now + cfg().stackTicks;
                    s.stackOn = true;
                    s.scale = true;
                    BloodNet.fx(caster, BloodNet.FX_SELF, buf -> {
                        buf.writeByte(BloodNet.SELF_STACK_ON);
                        buf.method_10804(cfg().stackTicks);
                    });
                    finish(caster, s);
                }
                break;
            }
            case OPEN: {
                tickOpen(caster, s);
                break;
            }
            case PRODUCE: {
                tickProduce(caster, s);
                break;
            }
            case RECOVER: {
                Stains.tickRecover(caster, s);
                break;
            }
        }
    }

    /**
     * CE shown for each slot in slotView; SKILL_4 reports the scale cost even though the alt press
     * starts a stack with stackCe.
     */
    @Override
    public float cost(Slot slot) {
        BloodConfig cfg = cfg();
        return switch (slot) {
            case DOMAIN -> 0.0F;
            case SKILL_1 -> cfg.senketsuCe;
            case SKILL_2 -> cfg.discCe;
            case SKILL_3 -> cfg.novaCe;
            case SKILL_4 -> cfg.scaleCe;
        };
    }

    /**
     * Recomputes anemia from level 0 so a newly assigned caster starts with a level that matches
     * its stored blood.
     */
    @Override
    public void onAssigned(class_1309 caster) {
        BloodData bd = data(caster);
        State s = state(caster);
        s.anemia = Blood.anemia(bd.blood, 0, bd.kind, cfg().anemiaLight, cfg().anemiaHeavy, cfg().anemiaHysteresis);
        if (caster instanceof class_3222 p) {
            p.method_43496(class_2561.method_43471("message.quatero.blood.assigned"));
        }
    }

    /**
     * Removing the technique clears its state and all modifiers, the same cleanup as death.
     */
    @Override
    public void onRemoved(class_1309 caster) {
        drop(caster);
    }

    /**
     * Lending only refreshes the anemia level; no message is sent.
     */
    @Override
    public void onLent(class_1309 entity) {
        BloodData bd = data(entity);
        state(entity).anemia = Blood.anemia(bd.blood, 0, bd.kind, cfg().anemiaLight, cfg().anemiaHeavy, cfg().anemiaHysteresis);
    }

    @Override
    public boolean holdsSkill1() {
        return true;
    }

    /**
     * Reports whether the caster is locked in a cast. Nova counts only for its first 4 ticks, FIRE
     * and RECOVER never count, and production counts only for kind 0.
     */
    @Override
    public boolean busy(class_1309 caster) {
        State s = peek(caster);
        if (s == null || s.cast == null) {
            return false;
        }
        return switch (s.cast) {
            case NOVA -> s.t < 4;
            case FIRE, RECOVER -> false;
            case PRODUCE -> !choso(caster);
            default -> true;
        };
    }

    /**
     * Zeroes every slot, including Long.MAX_VALUE / 4 locks, and ends recoil; active stack and
     * edge windows stay, so their start checks still refuse new use.
     */
    @Override
    public void clearCooldowns(class_1309 caster) {
        State s = peek(caster);
        if (s != null) {
            Arrays.fill(s.ready, 0L);
            s.recoilUntil = -1L;
        }
    }

    /**
     * A charge is popped through Senketsu.pop with 0 and false, while every other cast goes
     * through cancel() and its cooldown and effect cleanup.
     */
    @Override
    public void interrupt(class_1309 caster) {
        State s = peek(caster);
        if (s == null || s.cast == null) {
            return;
        }
        if (s.cast == Cast.CHARGE) {
            Senketsu.pop(caster, s, 0, false);
        } else {
            cancel(caster, s);
        }
    }

    /**
     * Forgetting the DOMAIN press prevents a later release or hold check from acting on it.
     */
    @Override
    public void dropHolds(class_1309 caster) {
        State s = peek(caster);
        if (s != null) {
            s.zDown = -1L;
        }
    }

    // ==================================================================================
    // 近接
    // ==================================================================================

    @Override
    public float onMelee(class_1309 caster, class_1297 target, float dmg) {
        // Only living targets get a bonus, and the stack bonus replaces the scale bonus instead of
        // adding to it.
        State s = peek(caster);
        if (s == null || !(target instanceof class_1309)) {
            return dmg;
        }
        if (now(caster) < s.stackUntil) {
            return dmg + cfg().stackMelee;
        }
        if (s.scale) {
            return dmg + cfg().scaleMelee;
        }
        return dmg;
    }

    /**
     * While an edge is active, each landed melee hit on a living target deals an extra edgeDamage
     * hit.
     */
    @Override
    public void onMeleeLanded(class_1309 caster, class_1297 target, float dmg, boolean flash) {
        State s = peek(caster);
        if (s == null || now(caster) >= s.edgeUntil || !(target instanceof class_1309 e) || !e.method_5805() || Blood.broken("edge")) {
            return;
        }
        // If method_5643 returns false for that extra hit, no count, poison or effect follows.
        if (!e.method_5643(BloodModule.source(caster.method_37908(), BloodModule.EDGE, caster, caster), cfg().edgeDamage)) {
            return;
        }
        s.edgeHits++;
        if (choso(caster)) {
            BloodPoison.apply(caster, e);
        }
        // The effect direction is the normalized vector from caster to target and is sent with
        // effect type 6 and a float of 1.0.
        class_243 dir = e.method_19538().method_1020(caster.method_19538()).method_1029();
        BloodNet.fx(e, BloodNet.FX_HIT, buf -> {
            buf.writeByte(6);
            BloodNet.pos(buf, dir);
            buf.writeFloat(1.0F);
        });
    }

    /**
     * Never cancels damage, since every path returns true. It lets bindings react to any damaged
     * entity and sums incoming damage for this technique's casters during a cast.
     */
    private static boolean allowDamage(class_1309 entity, class_1282 source, float amount) {
        Binding.onDamaged(entity, source);
        if (Techniques.of(entity) != INSTANCE) {
            return true;
        }
        State s = peek(entity);
        // Damage whose source reports the entity itself through method_5529 does not count toward
        // the interrupt total.
        if (s == null || s.cast == null || source.method_5529() == entity) {
            return true;
        }
        float after = Combat.rawIncoming(entity, source, amount);
        s.dmg += after;
        // The amount added is what Combat.rawIncoming returns for this hit, not the raw amount
        // argument.
        return true;
    }

    // ==================================================================================
    // 補助
    // ==================================================================================

    public static class_243 palms(class_1309 caster) {
        // Point in front of the caster at 62% of method_17682 height and 0.45 blocks along the
        // horizontal vector built from method_36454.
        class_243 fwd = class_243.method_1030(0.0F, caster.method_36454());

        return caster.method_19538().method_1031(0.0, caster.method_17682() * 0.62, 0.0).method_1019(fwd.method_1021(0.45));
    }

    /**
     * Normalizes Techniques.aimDir so callers get a unit direction.
     */
    static class_243 aim(class_1309 caster) {
        return Techniques.aimDir(caster).method_1029();
    }

    /**
     * Scans a cube of ceil(r) blocks around the point and stops at the first water fluid. Example:
     * r = 2 checks 125 positions and keeps those whose block center is within 2.5.
     */
    static boolean waterNear(class_3218 world, class_243 at, double r) {
        if (Blood.broken("water")) {
            return false;
        }
        int rr = (int) Math.ceil(r);
        class_2338 c = class_2338.method_49638(at);
        for (int x = -rr; x <= rr; x++) {
            for (int y = -rr; y <= rr; y++) {
                for (int z = -rr; z <= rr; z++) {
                    class_2338 p = c.method_10069(x, y, z);
                    // The extra 0.5 on the radius lets blocks partly inside the sphere count.
                    if (class_243.method_24953(p).method_1025(at) > (r + 0.5) * (r + 0.5)) {
                        continue;
                    }
                    if (world.method_8316(p).method_15767(class_3486.field_15517)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True for CurseEntity instances and for any entity that Spirits.ownerOf returns an owner for.
     */
    static boolean curse(class_1297 entity) {
        return entity instanceof CurseEntity || Spirits.ownerOf(entity) != null;
    }

    /**
     * Clears only the state map, unlike the SERVER_STOPPED handler, which also clears poison,
     * binding, stains and shatter data.
     */
    static void clearAll() {
        STATE.clear();
    }
}
