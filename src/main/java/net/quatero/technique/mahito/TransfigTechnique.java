/*
 * Runs one combat technique on the server: it turns slot presses and releases into timed actions
 * and keeps each user's timers and toggles in a state record keyed by UUID. Most of the work is
 * handed to Moves, Fuse, Endonka, Humans, Soul and Reshape. onInput mostly stamps press times or
 * starts actions, and tick resolves what has become due: a touch landing, long holds for domain
 * signing and body storing, and spirit-form expiry. tick also refreshes body dimensions and pushes
 * look flags. init must run once to register the technique and its damage hooks, which read the
 * same state map, while slotView and writeSync turn that state into numbers for the client.
 */
package net.quatero.technique.mahito;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.BodySize;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Look;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseDamage;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3988;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Mahito, Idle Transfiguration.
 * <ul>
 *   <li>SKILL_1: tap touches (transfigures a mob or strikes the Soul); with ALT,
 *       hold stores all active bodies, release flicks one out.</li>
 *   <li>SKILL_2: cycles the arm form (hand / blade / mace); with ALT, drill.</li>
 *   <li>SKILL_3: legs or wings; with ALT, shrink. In spirit form, ALT fires the wave.</li>
 *   <li>SKILL_4: hold to fuse, release to finish.</li>
 *   <li>DOMAIN: tap for the instant move, hold to sign the domain; with ALT,
 *       toggles the spirit form.</li>
 * </ul>
 */
public final class TransfigTechnique implements Technique {
    public static final class_2960 ID = Quatero.id("idle_transfiguration");
    public static final TransfigTechnique INSTANCE = new TransfigTechnique();

    /**
     * Damage-type registry keys that source() resolves. soulHit uses SHIFT for a strike that
     * reaches the shift threshold and TOUCH otherwise.
     */
    public static final class_5321<class_8110> TOUCH =
        class_5321.method_29179(class_7924.field_42534, Quatero.id("mahito_touch"));
    public static final class_5321<class_8110> SHIFT =
        class_5321.method_29179(class_7924.field_42534, Quatero.id("mahito_shift"));

    private TransfigTechnique() {
    }

    /**
     * Tuning values are read from MahitoModule.CONFIG through this call each time they are used,
     * not held in fields here.
     */
    static TransfigConfig cfg() {
        return MahitoModule.CONFIG;
    }

    /** Arm forms, cycled by SKILL_2. */
    public enum Form { HAND, BLADE, MACE }

    /** Per-entity server-side state. */
    static final class St {
        /**
         * touchAt is the tick the pending strike lands, or -1 with none in flight. touchReady is
         * the first tick a new touch may start.
         */
        long touchAt = -1L, touchReady;
        long flickReady;
        long formReady;
        long rDown = -1L;         // store-hold arming (SKILL_1 + ALT held)
        /**
         * Set once the store hold has fired, so that releasing SKILL_1 afterwards does not also
         * flick.
         */
        boolean rStored;
        Form form = Form.HAND;
        /**
         * Low 30 bits of the tick of the last real form change, sent alongside the look flags.
         */
        int formAt;
        /**
         * Count of active bodies, refreshed every 10 ticks in tick and sent by writeSync.
         */
        int activeN;
        long drillAt = -1L, drillReady;
        boolean wasShrunk, wasSpirit;
        int sizedFor = -1;         // entity id the size layer was fed for
        long shrinkAt, shrinkUntil, shrinkReady;
        long legsAt, legsUntil, reachUntil, legsReady;
        long wingsAt, wingsUntil;
        long formGuard;
        int dashLeft, flapsLeft;
        double dashMoved;
        class_243 dashDir = class_243.field_1353;
        // fusion
        long hDown = -1L, fuseNext;
        long isomerReady, repelReady;
        int fused;
        // domain hold / sign
        long zDown = -1L, signAt = -1L;
        /**
         * Set once a domain hold has passed mhDomainHold, so the later release does not also fire
         * the instant move.
         */
        boolean zLong;
        @Nullable DomainBarrierEntity barrier;
        float signSoul;
        long instantReady, sealUntil;
        long spiritAt, spiritFormEnd, spiritUntil, spiritReady;
        long waveReady;
    }

    /**
     * One shared map for every user of the technique, keyed by UUID. clear() and death or removal
     * are the only places entries go away.
     */
    static final Map<UUID, St> STATE = new HashMap<>();

    /** The amount of the last Soul strike dealt by a touch. */
    public static float lastSoulAmount;

    /**
     * Creates the record on first use. Hooks that only inspect use peek instead, so checking an
     * unrelated entity never adds an entry.
     */
    static St state(class_1309 e) {
        return STATE.computeIfAbsent(e.method_5667(), k -> new St());
    }

    @Nullable
    static St peek(class_1309 e) {
        return STATE.get(e.method_5667());
    }

    /**
     * Tick counter taken from the server; 0 when method_5682 gives null.
     */
    static long now(class_1309 e) {
        return e.method_5682() == null ? 0L : e.method_5682().method_3780();
    }

    /**
     * True only when the entity's home technique is this singleton.
     */
    public static boolean is(@Nullable class_1309 e) {
        return e != null && Techniques.home(e) == INSTANCE;
    }

    /** Current form, HAND when no state exists. */
    public static Form form(class_1309 e) {
        St st = peek(e);
        return st == null ? Form.HAND : st.form;
    }

    /**
     * Registers the technique, two incoming-damage providers, the damage and death events, and the
     * size provider. It must run once, because each call registers the hooks again.
     */
    static void init() {
        Techniques.register(INSTANCE);
        Reshape.init();
        Techniques.bodyHold(Soul::twisted);
        // any form other than the hand makes the user take more damage
        Techniques.incomingDamageProvider((v, src, amount) -> {
            St st = peek(v);
            return st != null && st.form != Form.HAND && is(v)
                ? amount * cfg().mhFormFragile : amount;
        });
        Techniques.incomingDamageProvider((v, src, amount) -> {
            // melee from an attacker whose arm is twisted is scaled
            if (src.method_5529() instanceof class_1309 atk
                && Soul.armTwisted(atk) && Moves.melee(src)) {
                amount *= cfg().mhArmTwistMul;
            }
            if (!is(v)) return amount;
            boolean soul = Soul.isSoulHit(src);
            if (soul && Moves.shrunk(v)) amount *= cfg().mhShrinkSoulMul;
            // non-Soul damage is scaled while the spirit form is active
            if (!soul && Moves.spiritActive(v)
                && !MahitoBreak.on("spirithard")) {
                amount *= cfg().mhSpiritTaken;
            }
            return amount;
        });
        // Returning false cancels the damage. The only cancel is melee while slipping; the other
        // branches run side effects and still let the hit through.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((v, src, amount) -> {
            if (!is(v)) return true;
            St st = peek(v);
            if (st == null) return true;
            // melee misses entirely while slipping
            if (Moves.slipping(v) && Moves.melee(src)) return false;
            boolean soul = Soul.isSoulHit(src);
            // a strong enough Soul hit breaks the domain sign
            if (st.signAt >= 0L && soul && amount >= cfg().mhSignInterruptSoul) {
                Endonka.cancelSign(v, st, true);
                tell(v, "sign_broken");
            }
            // non-Soul hits interrupt a fusion in progress
            if (st.hDown >= 0L && !soul) {
                Fuse.hurt(v, st, Combat.interruptAmount(src, amount));
            }
            // a strong enough Soul hit ends the spirit form
            if (Moves.inSpirit(v) && soul
                && amount >= cfg().mhSpiritBreakSoul
                && !MahitoBreak.on("spiritbreak")) {
                Moves.endSpirit(v, st, true);
            }
            // The owned domain only hears about hits that have an attacker other than the user, so
            // environmental and self damage are not forwarded.
            Endonka e = Endonka.owned(v.method_5667());
            if (e != null && src.method_5529() != v && src.method_5529() != null) {
                e.hurtOwner(v, amount, soul);
            }
            return true;
        });
        // Returns 1.0 for non-living entities, for entities without this technique and when the
        // world's field_9236 flag is set. Otherwise it returns sizeOf.
        BodySize.provider(e -> e instanceof class_1309 le
            && (!e.method_37908().field_9236 && is(le)) ? sizeOf(le) : 1.0);
        Moves.installWeapon();
        // Death cancels any sign, drops the state so the next lookup builds a fresh record,
        // forgets reshaping, resets speed and clears a spirit skin.
        ServerLivingEntityEvents.AFTER_DEATH.register((v, src) -> {
            if (is(v)) {
                St st = peek(v);
                if (st != null && st.signAt >= 0L) {
                    Endonka.cancelSign(v, st, false);
                }
                STATE.remove(v.method_5667());
                Reshape.forget(v);
                Moves.speed(v, 1);
                if (v instanceof class_3222 sp
                    && Look.of(sp.method_5667()).skin().contains("mahito_spirit")) {
                    Look.set(sp, Look.State.NONE);
                }
            }
        });
    }

    /** Body scale: shrink, or slightly larger in the spirit form. */
    static double sizeOf(class_1309 le) {
        // Shrink is checked first, so a shrunk user in spirit form gets the shrink scale rather
        // than 1.12.
        if (Moves.shrunk(le)) return cfg().mhShrinkScale;
        return Moves.spiritActive(le) ? 1.12 : 1.0;
    }

    static void clear() {
        STATE.clear();
    }

    // -- Technique surface ----------------------------------------------------

    @Override
    public class_2960 id() {
        return ID;
    }

    @Override
    public float cost(Slot slot) {
        // SKILL_1 and SKILL_2 costs come from config; the other three slots use fixed values.
        return switch (slot) {
            case SKILL_1 -> cfg().mhTouchCost;
            case SKILL_2 -> cfg().mhFormCost;
            case SKILL_3 -> 50f;
            case SKILL_4 -> 80f;
            case DOMAIN -> 700f;
        };
    }

    @Override
    public boolean holdsSkill1() {
        return true;
    }

    @Override
    public boolean holdsSkill4() {
        return true;
    }

    @Override
    public boolean hasAlt(Slot slot) {
        // Every slot except SKILL_4 accepts the ALT modifier.
        return slot != Slot.SKILL_4;
    }

    @Override
    public void onInput(class_1309 c, Slot slot, boolean down, boolean alt) {
        St st = state(c);
        long now = now(c);
        boolean spirit = Moves.inSpirit(c);
        // Only presses are dropped while the spirit form is forming; releases still pass, so holds
        // begun earlier can resolve.
        if (down && now < st.spiritFormEnd && spirit) return;   // presses ignored while the spirit form is forming
        boolean sealed = Moves.sealed(c);
        switch (slot) {
            case SKILL_1 -> {
                if (down && !alt) {
                    if (sealed) { tell(c, "sealed"); return; }
                    startTouch(c, st, now);
                } else if (down) {
                    // A release with rDown at -1, because no ALT press came first, falls through
                    // every branch and does nothing.
                    st.rDown = now;             // hold stores; flick fires on release
                    st.rStored = false;
                } else if (st.rDown >= 0) {
                    boolean held = st.rStored;
                    st.rDown = -1;
                    st.rStored = false;
                    // A release after the store hold has fired only clears the hold. A shorter
                    // hold flicks one body.
                    if (!held) flick(c, st, now);
                }
            }
            case SKILL_2 -> {
                if (!down) return;
                if (spirit && !MahitoBreak.on("bound")) { tell(c, "spirit_bound"); return; }
                if (sealed) { tell(c, "sealed"); return; }
                if (alt) {
                    Moves.drill(c, st, now);
                } else {
                    cycleForm(c, st, now);
                }
            }
            case SKILL_3 -> {
                if (!down) return;
                if (spirit) {                    // only the wave is available in the spirit form
                    if (alt) Moves.wave(c, st, now); else tell(c, "spirit_bound");
                    return;
                }
                if (sealed) { tell(c, "sealed"); return; }
                if (alt) {
                    Moves.shrink(c, st, now);
                } else {
                    Moves.legsOrWings(c, st, now);
                }
            }
            case SKILL_4 -> {
                if (down) {
                    if (sealed) { tell(c, "sealed"); return; }
                    Fuse.down(c, st, now);
                } else {
                    Fuse.up(c, st, now);
                }
            }
            case DOMAIN -> {
                // ALT presses toggle the spirit form: in spirit they end it unless
                // Moves.oldTimed() holds, otherwise they start it. ALT releases are ignored.
                if (alt) {
                    if (down) {
                        if (spirit) {
                            if (!Moves.oldTimed()) Moves.endSpirit(c, st, false);
                            return;
                        }
                        Moves.spirit(c, st, now);
                    }
                    return;
                }
                if (down) {
                    st.zDown = now;             // a long hold is picked up in tick
                    st.zLong = false;
                    return;
                }
                boolean held = st.zLong;
                // With no press recorded, heldFor becomes Long.MAX_VALUE, which can never be under
                // mhInstantTap, so a stray release does nothing.
                long heldFor = st.zDown < 0 ? Long.MAX_VALUE : now - st.zDown;
                st.zDown = -1;
                st.zLong = false;
                // The instant move fires only on a short tap. For example, with mhInstantTap at
                // 10, a release 6 ticks after the press fires it, while 12 ticks does not.
                if (!held && heldFor < cfg().mhInstantTap) {
                    if (sealed) { tell(c, "sealed"); return; }
                    Moves.instant(c, st, now);
                }
            }
        }
    }

    @Override
    public void tick(class_1309 c, JujutsuData j) {
        // Runs every tick for a user and resolves timed state. Its last step packs the look flags;
        // for example, a fusing user in spirit form with a body fused sends 1|2|32 = 35.
        St st = state(c);
        long now = now(c);
        // In spirit form the reshape layer is dropped each tick instead of advanced, unless the
        // "spiritheal" switch is on.
        if (Moves.inSpirit(c) && !MahitoBreak.on("spiritheal")) Reshape.forget(c);
        else Reshape.tick(c, j);
        // The strike started by startTouch lands here once mhTouchHitTick ticks have passed;
        // touchAt is cleared first so it lands only once.
        if (st.touchAt >= 0 && now >= st.touchAt) {
            st.touchAt = -1;
            land(c);
        }
        Moves.tickDrill(c, st, now);
        Moves.tickLegs(c, st, now);
        Moves.tickSpeed(c, st, now);
        Fuse.tick(c, st, now);
        Endonka.tickSign(c, st, now);
        // domain held past the threshold: start signing
        if (st.zDown >= 0 && !st.zLong && now - st.zDown >= cfg().mhDomainHold) {
            st.zLong = true;
            if (Moves.sealed(c)) tell(c, "sealed");
            else if (Moves.inSpirit(c)) tell(c, "spirit_bound");
            else Endonka.press(c, st, now);
        }
        if (st.spiritUntil > 0 && now >= st.spiritUntil) {
            Moves.endSpirit(c, st, false);
        }
        // refresh dimensions when the size state or entity changes
        boolean shrunk = Moves.shrunk(c);
        // sizedFor starts at -1, so the first tick always refreshes. A new entity id, such as
        // after respawn, forces a refresh even with unchanged flags.
        if (shrunk != st.wasShrunk || Moves.spiritActive(c) != st.wasSpirit
            || st.sizedFor != c.method_5628()) {
            st.wasShrunk = shrunk;
            st.wasSpirit = Moves.spiritActive(c);
            st.sizedFor = c.method_5628();
            c.method_18382();
        }
        // holding long enough stores every active body
        if (st.rDown >= 0 && !st.rStored && now - st.rDown >= cfg().mhStoreHoldTicks) {
            st.rStored = true;
            if (Humans.storeAll(c) > 0) Net.anim(c, "mh:store");
        }
        // Counting active bodies is done only every tenth tick of the entity's age.
        if (c.field_6012 % 10 == 0) st.activeN = Humans.activeUnits(c);
        // synced look flags: 1 shown, 2 spirit, 4 shrunk, 8 legs, 16 wings,
        // 32 fusing, 64 signing, 128 drill
        MahitoNet.look(c, 1
                | (Moves.inSpirit(c) ? 2 : 0)
                | (Moves.shrunk(c) ? 4 : 0)
                | (now < st.legsUntil ? 8 : 0)
                | (now < st.wingsUntil ? 16 : 0)
                | (st.hDown >= 0 && st.fused > 0 ? 32 : 0)
                | (st.signAt >= 0 ? 64 : 0)
                | (st.drillAt >= 0 || DrillEntity.out(
                (class_3218) c.method_37908(), c) ? 128 : 0),
            st.form.ordinal(), st.formAt);
    }

    // -- 触 pulse -------------------------------------------------------------

    void startTouch(class_1309 c, St s, long now) {
        // No new touch while one is in flight or before the cooldown ends. Only the miss cost is
        // checked here; the full cost is paid when the strike lands.
        if (s.touchAt >= 0 || now < s.touchReady) return;
        JujutsuData j = Techniques.data(c);
        if (j == null || j.ce < j.cost(cfg().mhTouchMissCost)) {
            tell(c, "no_ce");
            return;
        }
        s.touchAt = now + cfg().mhTouchHitTick;
        // Inside the user's own domain the cooldown is halved with integer division; for example,
        // 45 becomes 22.
        s.touchReady = now + (Endonka.inOwn(c) ? cfg().mhTouchCooldown / 2
            : cfg().mhTouchCooldown);
        Net.anim(c, "mh:touch");
    }

    /** The in-flight strike resolves: nearest connectable target or an empty lunge. */
    static void land(class_1309 c) {
        JujutsuData j = Techniques.data(c);
        class_1309 target = pick(c);
        if (target == null) {
            // A miss pays the miss cost and sends a touch with no target, aimed at a point 0.6 of
            // the reach ahead of the eyes.
            if (j != null) j.tryPay(cfg().mhTouchMissCost);
            MahitoNet.touch(c, null, 0, false, 0, 0,
                    c.method_33571().method_1019(c.method_5720().method_1021(cfg().mhTouchReach * 0.6)));
            return;
        }
        // The cooldown was already set when the touch started, so a failed payment here still
        // leaves the slot cooling down.
        if (j != null && !j.tryPay(cfg().mhTouchCost)) {
            tell(c, "no_ce");
            return;
        }
        class_243 at = contact(c, target);
        MahitoSounds.play(c, MahitoSounds.TOUCH, 1.0f, 1.0f);
        if (transfigurable(target)) {
            // The cast is valid because transfigurable only accepts instances of class_1308.
            Humans.morph(c, (class_1308) target);
            MahitoNet.touch(c, target, 2, false, 0, 0, at);
        } else {
            soulHit(c, target, at);
        }
    }

    /** Connectable target inside the cone (longer reach while the legs are on). */
    @Nullable
    static class_1309 pick(class_1309 c) {
        St st = peek(c);
        // Reach is the legs reach while reachUntil is ahead, otherwise the touch reach.
        double reach = st != null && now(c) < st.reachUntil
            ? cfg().mhLegsReach : cfg().mhTouchReach;
        // The cone half-angle becomes a dot-product floor; for example, a cone of 60 degrees gives
        // 0.5, so directions more than 60 degrees off the look vector fail.
        double minDot = Math.cos(Math.toRadians(cfg().mhTouchCone));
        class_243 from = c.method_33571();
        class_243 look = c.method_5720();
        class_1309 best = null;
        double bestD = Double.MAX_VALUE;
        // The search box is the user's box grown by reach + 1.5, and the exact distance test
        // follows per candidate.
        for (class_1309 t : c.method_37908().method_8390(class_1309.class,
                c.method_5829().method_1014(reach + 1.5),
                t -> t != c && t.method_5805() && !t.method_7325())) {
            // reach is measured to the nearest point of the hitbox; the cone
            // accepts either the box centre or that nearest point
            class_238 box = t.method_5829();
            // Clamping each eye coordinate into the target box gives the nearest point of the box
            // to the eye.
            class_243 closest = new class_243(
                class_3532.method_15350(from.field_1352, box.field_1323, box.field_1320),
                class_3532.method_15350(from.field_1351, box.field_1322, box.field_1325),
                class_3532.method_15350(from.field_1350, box.field_1321, box.field_1324));
            double d = from.method_1022(closest);
            if (d > reach) continue;
            class_243 toBox = box.method_1005().method_1020(from).method_1029();
            // When the eye is inside or touching the box, the zero-length direction is replaced by
            // the look vector, which always passes the cone.
            class_243 toClosest = d < 1.0E-4 ? look : closest.method_1020(from).method_1029();
            if (toBox.method_1026(look) < minDot && toClosest.method_1026(look) < minDot) continue;
            if (!c.method_6057(t) || !Techniques.canAffect(c, t, false)) continue;
            if (Humans.morphing(t)) continue;
            if (t instanceof TransfiguredEntity te
                && c.method_5667().equals(te.method_6139())) continue;   // own transfigured bodies
            // Strict comparison keeps the first candidate found when two are at equal distance.
            if (d < bestD) {
                bestD = d;
                best = t;
            }
        }
        return best;
    }

    /** Impact point on the struck body. */
    static class_243 contact(class_1309 c, class_1309 t) {
        class_238 box = t.method_5829();
        // The aim point is 0.5 ahead of the eyes and 0.35 lower. Each axis is clamped into the
        // target box, with y held in a band away from the box's bottom and top.
        class_243 eye = c.method_33571().method_1019(c.method_5720().method_1021(0.5)).method_1031(0, -0.35, 0);
        return new class_243(
            class_3532.method_15350(eye.field_1352, box.field_1323, box.field_1320),
            class_3532.method_15350(eye.field_1351, box.field_1322 + box.method_17940() * 0.35,
                box.field_1325 - box.method_17940() * 0.1),
            class_3532.method_15350(eye.field_1350, box.field_1321, box.field_1324));
    }

    /** Whether a touch transfigures the target instead of striking its Soul. */
    public static boolean transfigurable(class_1309 t) {
        // The checks run in order and any match returns false: the "morph" switch, the wrong
        // entity type, already transfigured, NPCs, bosses, technique holders, controlled entities,
        // both excluded types, curses and spirits, excess max health, and villagers when not
        // allowed.
        if (MahitoBreak.on("morph")) return false;
        if (!(t instanceof class_1308)
            || t instanceof TransfiguredEntity) return false;
        if (t instanceof JujutsuNpc || Balance.bossClass(t)
            || Techniques.home(t) != null || Techniques.controller(t) != null
            || t instanceof class_1510 || t instanceof class_1528) return false;
        if (!MahitoBreak.on("cursemorph")
            && (CurseDamage.isCurse(t)
            || Spirits.of(t) != null)) return false;
        if (t.method_6063() > cfg().mhTransfigMaxHp) return false;
        // Villagers are refused unless mhTransfigureVillagers is set and the "villager" switch is
        // off.
        if (t instanceof class_3988 && !(cfg().mhTransfigureVillagers
            && !MahitoBreak.on("villager"))) return false;
        return true;
    }

    /**
     * The Soul strike: damage scales with the target's max health, is reduced
     * while guarding and capped, and distorts the target's Soul when it lands.
     * Once the distortion reaches the shift threshold the strike becomes a SHIFT.
     */
    static void soulHit(class_1309 c, class_1309 t, class_243 at) {
        TransfigConfig cfg = cfg();
        Combat.State cs = Combat.peek(t);
        boolean blocking = cs != null && cs.guarding;
        boolean shift = Techniques.featureOpen(c, ID + "#shift")
            && !MahitoBreak.on("shift");
        // reach asks whether one more point of distortion would meet mhShiftAt, in which case this
        // strike is treated as the shift.
        boolean reach = shift && Soul.distortion(t) + 1 >= cfg.mhShiftAt;
        float drill = t.method_6063() * cfg.mhTouchSoulFrac;
        // Example: with max health 40, a fraction of 0.25, a minimum of 4 and a maximum of 8, the
        // base is 10 clamped to 8. Max(min, max) keeps the range valid if the maximum is set below
        // the minimum.
        drill = class_3532.method_15363(drill, cfg.mhTouchSoulMin, Math.max(cfg.mhTouchSoulMin, cfg.mhTouchSoulMax));
        if (reach) drill += Math.min(t.method_6063() * cfg.mhShiftFrac,
            cfg.mhShiftMax);
        // The guard multiplier applies after the shift bonus, and the cap on a fraction of max
        // health applies last unless the "cap" switch is on.
        if (blocking) drill *= cfg.mhTouchGuardMul;
        if (!MahitoBreak.on("cap")) drill = Math.min(drill, t.method_6063() * cfg.mhTouchMaxFrac);
        class_1282 src = MahitoBreak.on("armor")
            ? c.method_48923().method_48812(c) : source(c, reach ? SHIFT : TOUCH);
        lastSoulAmount = drill;
        // When method_5643 reports the hit did not land, the client still gets the current
        // distortion and wound level with result code 4, and no distortion is added.
        if (!t.method_5643(src, drill)) {
            // the hit was cancelled: still report the Soul state
            MahitoNet.touch(c, t, 4, blocking, Soul.distortion(t),
                Soul.woundLevel(t), at);
            return;
        }
            // Soul.distort's result decides whether the target gets the timed status effect, the
            // shift sound and result code 3 instead of 1.
            boolean twist = Soul.distort(t, cfg.mhShiftAt, shift);
            if (twist) MahitoSounds.play(t, MahitoSounds.SHIFT, 1.2f, 1.0f);
            if (twist) {
                t.method_6092(new class_1293(
                    class_1294.field_5909,
                    cfg.mhTwistedTicks, 1, false, false, false));
            }
        // A target killed by the strike reports no added wound.
        int woundAdd = !t.method_5805() ? 0 : Soul.wound(t);
        MahitoNet.touch(c, t, twist ? 3 : 1, blocking, Soul.distortion(t),
            woundAdd, at);
    }

    /**
     * Looks up the damage type for key in the world's registries and builds a source with c given
     * as both entity arguments.
     */
    static class_1282 source(class_1309 c, class_5321<class_8110> key) {
        return new class_1282(c.method_37908().method_30349()
            .method_30530(class_7924.field_42534)
            .method_40290(key), c, c);
    }

    /** Releases one stored body. */
    void flick(class_1309 c, St s, long now) {
        // Affordability is checked before release, and the cost is paid only after Humans.release
        // succeeds, so an empty store costs nothing and starts no cooldown.
        if (now < s.flickReady) return;
        JujutsuData j = Techniques.data(c);
        if (j == null || j.ce < j.cost(cfg().mhFlickCost)) {
            tell(c, "no_ce");
            return;
        }
        if (!Humans.release(c)) return;   // nothing released: nothing paid
        j.tryPay(cfg().mhFlickCost);
        s.flickReady = now + cfg().mhFlickCooldown;
        Net.anim(c, "mh:flick");
    }

    /** Advances to the next form. */
    void cycleForm(class_1309 c, St s, long now) {
        // A press during cooldown is ignored silently. Outside cooldown, payment is taken before
        // the form changes.
        if (now < s.formReady) {
            return;
        }
        JujutsuData j = Techniques.data(c);
        if (j == null || !j.tryPay(cfg().mhFormCost)) {
            tell(c, "no_ce");
            return;
        }
        // Wraps through the enum order: HAND (0) to BLADE (1) to MACE (2), then (2 + 1) % 3 = 0
        // back to HAND.
        setForm(c, Form.values()[(s.form.ordinal() + 1) % Form.values().length]);
        MahitoSounds.play(c, MahitoSounds.FORM, 1.0f, 1.0f);
        s.formReady = now + cfg().mhFormCooldown;
        Net.anim(c, "mh:form");
    }

    /** Sets the form and stamps when it changed. */
    public static void setForm(class_1309 c, Form f) {
        St st = state(c);
        // Setting the current form again leaves formAt unchanged.
        if (st.form == f) return;
        st.form = f;
        // Masking with 0x3FFF_FFFF keeps the low 30 bits, so the stamp always fits a non-negative
        // int.
        st.formAt = (int) (now(c) & 0x3FFF_FFFF);
    }

    @Override
    public float onMelee(class_1309 c, class_1297 t, float damage) {
        // The spirit multiplier takes precedence; a user both in spirit and shrunk gets only the
        // spirit one.
        if (Moves.spiritActive(c)) return damage * cfg().mhSpiritMelee;
        if (Moves.shrunk(c)) return damage * cfg().mhShrinkMeleeMul;
        return damage;
    }

    @Override
    public void onAssigned(class_1309 c) {
        // Creates the state record at assignment, so later peek calls find it.
        state(c);
        if (c instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43471("message.quatero.mahito.start")
                .method_27692(class_124.field_1080), false);
        }
    }

    @Override
    public void onRemoved(class_1309 c) {
        // Mirrors the death cleanup, and also zeroes the look flags and refreshes dimensions so
        // the body returns to normal size.
        STATE.remove(c.method_5667());
        Reshape.forget(c);
        MahitoNet.look(c, 0, 0, 0);
        if (c instanceof class_3222 sp
            && Look.of(sp.method_5667()).skin().contains("mahito_spirit")) {
            Look.set(sp, Look.State.NONE);
        }
        Moves.speed(c, 1);
        c.method_18382();
    }

    @Override
    public void interrupt(class_1309 c) {
        // Cancels a pending touch, the drill, a sign and the fusion, but leaves the store and
        // domain hold timers alone.
        St st = peek(c);
        if (st == null) return;
        st.touchAt = -1L;
        st.drillAt = -1;
        if (st.signAt >= 0) Endonka.cancelSign(c, st, true);
        st.hDown = -1L;
        st.fused = 0;
    }

    @Override
    public boolean signingDomain(class_1309 c) {
        return Endonka.signing(c);
    }

    @Override
    public void dropHolds(class_1309 c) {
        // Releases every held input: store hold, pending touch, domain hold, fusion and sign.
        St st = peek(c);
        if (st == null) return;
        st.rDown = -1;
        st.rStored = false;
        st.touchAt = -1;
        st.zDown = -1;
        st.zLong = false;
        st.hDown = -1;
        st.fused = 0;
        if (st.signAt >= 0) {
            Endonka.cancelSign(c, st, true);
        }
    }

    @Override
    public boolean busy(class_1309 c) {
        // Busy while a touch is in flight, a drill runs, the spirit form is still forming, or dash
        // steps remain.
        St st = peek(c);
        long now = now(c);
        return st != null && (st.touchAt >= 0 || st.drillAt >= 0
            || (now < st.spiritFormEnd && st.spiritUntil > 0)
            || st.dashLeft > 0);
    }

    @Override
    public void clearCooldowns(class_1309 c) {
        // Setting a ready tick to 0 makes now < ready false for any non-negative tick, so each of
        // these actions is usable at once.
        St st = peek(c);
        if (st != null) {
            st.waveReady = 0;
            st.spiritReady = 0;
            st.instantReady = 0;
            st.repelReady = 0;
            st.isomerReady = 0;
            st.formGuard = 0;
            st.legsReady = 0;
            st.shrinkReady = 0;
            st.drillReady = 0;
            st.formReady = 0;
            st.flickReady = 0;
            st.touchReady = 0;
        }
    }

    @Override
    public int slotView(class_1309 c, Slot slot) {
        // Each slot shows an active state while its action runs and falls back to the cooldown
        // view from cd otherwise.
        St st = peek(c);
        long now = now(c);
        if (st == null) return 0;
        return switch (slot) {
            case SKILL_1 -> st.touchAt >= 0
                ? Technique.view(3, 128)
                : cd(now, st.touchReady, cfg().mhTouchCooldown);
            case SKILL_2 -> st.drillAt >= 0
                ? Technique.view(3, 128)
                : cd(now, Math.max(st.formReady, 0), cfg().mhFormCooldown);
            case SKILL_3 -> now < st.shrinkUntil || Moves.legsOn(st, now)
                || Moves.wingsOn(st, now)
                ? Technique.view(3, 255)
                : cd(now, st.shrinkReady, cfg().mhToggleGuard);
            // Fusion progress scales linearly; for example, 3 bodies fused with mhFuseMax at 6
            // gives 255 * 3 / 6 = 127.
            case SKILL_4 -> st.hDown >= 0 && st.fused > 0
                ? Technique.view(2,
                255 * st.fused / Math.max(1, cfg().mhFuseMax))
                : cd(now, st.repelReady, cfg().mhRepelCooldown);
            // Sign progress is ticks since signAt over mhSignDone, capped at 255; for example, 50
            // of 200 ticks gives 63.
            case DOMAIN -> st.signAt >= 0
                ? Technique.view(2,
                (int) Math.min(255, 255 * (now - st.signAt) / Math.max(1, (double) cfg().mhSignDone)))
                : now < st.spiritUntil
                ? Technique.view(3, 255)
                : cd(now, st.spiritReady, cfg().mhSpiritCooldown);
        };
    }

    /**
     * Returns 0 once ready has passed. Otherwise the view fills as the cooldown drains; for
     * example, 25 ticks left of 100 gives 255 - 63 = 192. Math.max guards a zero length.
     */
    static int cd(long now, long ready, int len) {
        return now < ready ? Technique.view(1,
            255 - (int) (255.0 * (ready - now) / Math.max(1, len))) : 0;
    }

    @Override
    public void writeSync(class_1309 c, class_2540 buf) {
        // Writes nine ints in a fixed order, and the reader must take them in the same order. A
        // user with no state still writes every field, using 0 where state is needed.
        buf.method_10804(Humans.stock(c));
        St st = peek(c);
        buf.method_10804(st == null ? 0 : st.activeN);
        buf.method_10804(Humans.cap(c));
        buf.method_10804(form(c).ordinal());
        long now = now(c);
        buf.method_10804(st == null ? 0 : st.fused);
        // 1 while the spirit form is active
        buf.method_10804(st != null && now < st.spiritUntil ? 1 : 0);
        buf.method_10804(st == null ? 0 : (int) Math.max(0, st.sealUntil - now));
        // bit0 shrink, bit1 legs, bit2 wings
        buf.method_10804(st == null ? 0 : (now < st.shrinkUntil ? 1 : 0)
            | (Moves.legsOn(st, now) ? 2 : 0)
            | (Moves.wingsOn(st, now) ? 4 : 0));
        // remaining domain ticks, -1 without an open domain
        Endonka e = Endonka.owned(c.method_5667());
        // The remaining domain time is mhDomainTicks minus the domain's age, floored at 0, or -1
        // when no domain is owned or open.
        buf.method_10804(e == null || e.domain == null ? -1
            : Math.max(0, cfg().mhDomainTicks - e.domain.age));
    }

    static void tell(class_1309 c, String key, Object... a) {
        // Only players get feedback: a translated line under the "message.quatero.mahito." prefix,
        // sent with the overlay flag, plus a quiet sound.
        if (c instanceof class_3222 sp) {
            sp.method_7353(class_2561.method_43469("message.quatero.mahito." + key, a), true);
            sp.method_17356(class_3417.field_15131, class_3419.field_15248, 0.5f, 0.6f);
        }
    }
}
