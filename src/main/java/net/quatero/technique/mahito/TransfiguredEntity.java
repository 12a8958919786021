/*
 * Runs an owner-bound creature whose server tick drives a phase machine (emerge, active, store,
 * crumble). Its phase, phase start tick, attack counter, variant, scale, owner id, trap side and
 * spike tick live in synced data entries, which the GeckoLib controller reads on the client. While
 * active, the AI step picks a foe around the owner, chases it and lands a delayed strike, or walks
 * to a slot behind the owner. Trap mode instead waits in place and damages valid targets once
 * tripped. setVariant, makeSwarm, makeIsomer, makeTrap and setOwner rewrite attributes and synced
 * data, and save/load persist variant, life, scale, owner, unit, worth and credited.
 */
package net.quatero.technique.mahito;

import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1347;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TransfiguredEntity extends class_1314 implements class_6025, GeoEntity {

    /**
     * The first four values are phases stored in PHASE. HIT_AT is not a phase: it is the countdown
     * loaded into hitIn when an attack starts.
     */
    public static final int EMERGE = 0, ACTIVE = 1, STORE = 2, CRUMBLE = 3, HIT_AT = 4;
    /**
     * Base cooldown in ticks; the AI step adjusts it per variant, so CRAWLER waits 16, BRUTE 28
     * and the others 22.
     */
    public static final int ATTACK_CD = 22;
    public static final int CRUMBLE_TICKS = 16;

    /**
     * model is the prefix for animation names; w and h are multiplied by the SCALE entry for the
     * hitbox; reach is added to half the foe's width. ISOMER reuses the lanky model.
     */
    public enum Variant {
        BRUTE("transfigured_brute", 1.2f, 1.95f, 2.3),
        CRAWLER("transfigured_crawler", 1.3f, 0.9f, 1.5),
        LANKY("transfigured_lanky", 0.7f, 2.5f, 2.6),
        ISOMER("transfigured_lanky", 0.7f, 2.5f, 3.0);

        public final String model;
        public final float w, h;
        public final double reach;

        Variant(String model, float w, float h, double reach) {
            this.model = model;
            this.w = w;
            this.h = h;
            this.reach = reach;
        }

        /**
         * floorMod 3 maps any int, negatives included, onto the first three variants, so ISOMER is
         * never returned; for example of(-1) gives index 2, LANKY, and of(4) gives CRAWLER.
         */
        public static Variant of(int i) {
            return values()[Math.floorMod(i, 3)];
        }
    }

    /**
     * Holds a Variant ordinal; variant() reads it back with a bounds fallback.
     */
    static final class_2940<Integer> VARIANT = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);
    static final class_2940<Integer> PHASE = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);
    /**
     * Tick count stamped by setPhase; phaseAge subtracts it from the current age.
     */
    static final class_2940<Integer> PHASE_AT = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);
    /**
     * Counter bumped once per started attack; the client compares it with the last value it saw to
     * trigger the attack animation.
     */
    static final class_2940<Integer> ATTACK = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);
    /**
     * Numeric entity id of the owner for clients; -1 until setOwner or beginStore writes it.
     */
    static final class_2940<Integer> OWNER_ID = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);
    static final class_2940<Float> SCALE = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13320);
    /**
     * Side id of a trap; any negative value means this is not a trap.
     */
    static final class_2940<Integer> TRAP = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);
    static final class_2940<Integer> SPIKE_AT = class_2945.method_12791(TransfiguredEntity.class, class_2943.field_13327);

    public static final class_5321<class_8110> TRAP_HIT = class_5321.method_29179(class_7924.field_42534,
            Quatero.id("mahito_trap"));

    public static final class_5321<class_8110> ISOMER_HIT = class_5321.method_29179(class_7924.field_42534,
            Quatero.id("mahito_isomer"));

    /**
     * When true the chase speed is 1.9 instead of 1.15; strike clears it once the range checks
     * pass.
     */
    public boolean charge;

    /**
     * unitId falls back to this creature's own UUID while unit is null.
     */
    @Nullable
    UUID unit;

    /**
     * 1 by default and 2 after makeIsomer; loading clamps it to at least 1.
     */
    int worth = 1;

    boolean credited;

    /**
     * Ticks since makeTrap, compared by tickTrap against mhTrapTicks.
     */
    int trapT;

    /**
     * Shared by every instance and incremented once per trap spike that the target accepts;
     * nothing here resets it.
     */
    public static int spikes;

    UUID unitId() {
        return unit != null ? unit : method_5667();
    }

    public static final class_5321<class_8110> HUMAN_HIT = class_5321.method_29179(class_7924.field_42534,
            Quatero.id("mahito_human"));

    /**
     * Resolved to an entity on every owner() call rather than cached as a reference.
     */
    @Nullable
    private UUID owner;

    /**
     * Countdown that only drains in the default phase while not frozen; reaching zero starts
     * CRUMBLE.
     */
    int life;
    private int attackCd;
    /**
     * -1 means no strike is pending; a value of 0 or more counts down to the strike.
     */
    private int hitIn = -1;
    /**
     * Consecutive AI ticks in which the owner could not be resolved.
     */
    private int lost;
    /**
     * Ticks left before pickFoe re-scans instead of keeping the current target.
     */
    private int retarget;
    public boolean frozen;
    /**
     * When set, the end of EMERGE chains straight into beginStore.
     */
    boolean storeWhenUp;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TransfiguredEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        field_6194 = 0;
        life = MahitoModule.CONFIG.mhHumanLife;
    }

    /**
     * Base values only; setVariant, makeSwarm and makeIsomer overwrite them later.
     */
    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 16)
                .method_26868(class_5134.field_23719, 0.3)
                .method_26868(class_5134.field_23717, 24)
                .method_26868(class_5134.field_23721, 4)
                .method_26868(class_5134.field_23718, 0.3);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Phase 0 is EMERGE, so a new creature starts emerging. TRAP -1 means no trap, and
        // SPIKE_AT -100 puts the last spike well in the past.
        field_6011.method_12784(VARIANT, 0);
        field_6011.method_12784(PHASE, 0);
        field_6011.method_12784(PHASE_AT, 0);
        field_6011.method_12784(ATTACK, 0);
        field_6011.method_12784(OWNER_ID, -1);
        field_6011.method_12784(SCALE, 1f);
        field_6011.method_12784(TRAP, -1);
        field_6011.method_12784(SPIKE_AT, -100);
    }

    public float scale() {
        return field_6011.method_12789(SCALE);
    }

    public int trapSide() {
        return field_6011.method_12789(TRAP);
    }

    public int spikeAt() {
        return field_6011.method_12789(SPIKE_AT);
    }

    public boolean trap() {
        return trapSide() >= 0;
    }

    /**
     * Scale 0.7 shrinks the hitbox through the dimension override. Health is refilled only after
     * the max is lowered, so the creature starts full, and the dimensions are recomputed at the
     * end.
     */
    void makeSwarm() {
        TransfigConfig c = MahitoModule.CONFIG;
        field_6011.method_12778(SCALE, 0.7f);
        class_1324 hp = method_5996(class_5134.field_23716);
        if (hp != null) hp.method_6192(c.mhSwarmHp);
        class_1324 a = method_5996(class_5134.field_23721);
        if (a != null) a.method_6192(c.mhSwarmHit);
        method_6033(method_6063());
        method_18382();
    }

    /**
     * The raised flag is lowered again by tickTrap and by loading.
     */
    void makeTrap(class_2350 side) {
        field_6011.method_12778(TRAP, side.method_10146());
        method_5875(true);
        trapT = 0;
    }

    /**
     * Writes VARIANT directly instead of calling setVariant, so the per-variant config attributes
     * are not applied. Max health and health are both 1, worth becomes 2 and life comes from
     * mhIsomerLife.
     */
    void makeIsomer() {
        TransfigConfig c = MahitoModule.CONFIG;
        field_6011.method_12778(VARIANT, Variant.ISOMER.ordinal());
        field_6011.method_12778(SCALE, 1.2f);
        worth = 2;
        class_1324 hp = method_5996(class_5134.field_23716);
        if (hp != null) hp.method_6192(1.0);
        class_1324 a = method_5996(class_5134.field_23721);
        if (a != null) a.method_6192(c.mhIsomerPunch);
        class_1324 speed = method_5996(class_5134.field_23719);
        if (speed != null) speed.method_6192(0.32);
        method_6033(1f);
        life = c.mhIsomerLife;
        method_18382();
    }

    @Override
    protected void method_5959() {
        // Registers one goal at priority 0; chasing, following and attacking are all driven from
        // the AI step below.
        field_6201.method_6277(0, new class_1347(this));
    }

    public Variant variant() {
        int i = field_6011.method_12789(VARIANT);
        // An out-of-range stored ordinal falls back to index 0, BRUTE.
        return Variant.values()[i >= 0 && i < Variant.values().length ? i : 0];
    }

    /**
     * The config arrays are indexed by ordinal. Missing entries fall back to 16 health, 0.3 speed
     * and 4 attack, and health is then refilled to the new max.
     */
    public void setVariant(Variant v) {
        field_6011.method_12778(VARIANT, v.ordinal());
        TransfigConfig c = MahitoModule.CONFIG;
        int i = v.ordinal();

        class_1324 hp = method_5996(class_5134.field_23716);
        if (hp != null) hp.method_6192(pick(c.mhHumanHp, i, 16));
        class_1324 speed = method_5996(class_5134.field_23719);
        if (speed != null) speed.method_6192(i < c.mhHumanSpeed.length ? c.mhHumanSpeed[i] : 0.3);
        class_1324 attack = method_5996(class_5134.field_23721);
        if (attack != null) attack.method_6192(pick(c.mhHumanHit, i, 4));

        method_6033(method_6063());
        method_18382();
    }

    /**
     * A null array or an index past its end yields def; for example a length-2 array with i = 3
     * returns def.
     */
    static float pick(float[] a, int i, float def) {
        return a != null && i < a.length ? a[i] : def;
    }

    /**
     * The UUID serves server-side lookups, and the numeric id goes into synced data for clients.
     */
    public void setOwner(class_1309 master) {
        this.owner = master.method_5667();
        field_6011.method_12778(OWNER_ID, master.method_5628());
    }

    @Override
    @Nullable
    public UUID method_6139() {
        return owner;
    }

    public class_1924 method_48926() {
        return method_37908();
    }

    @Nullable
    public class_1309 owner() {
        // Works only on a server world. A missing, dead or removed entity yields null, which the
        // AI step counts as a lost owner.
        if (owner == null || !(method_37908() instanceof class_3218 level)) return null;
        return level.method_14190(owner) instanceof class_1309 o && o.method_5805() && !o.method_31481() ? o : null;
    }

    public int ownerId() {
        return field_6011.method_12789(OWNER_ID);
    }

    public int phase() {
        return field_6011.method_12789(PHASE);
    }

    /**
     * If the phase was stamped at age 100 and the age is now 130, this returns 30.
     */
    public int phaseAge() {
        return field_6012 - field_6011.method_12789(PHASE_AT);
    }

    public int attackSeq() {
        return field_6011.method_12789(ATTACK);
    }

    /**
     * Stamps the phase and its start tick together so phaseAge restarts from 0 for each new phase.
     */
    void setPhase(int p) {
        field_6011.method_12778(PHASE, p);
        field_6011.method_12778(PHASE_AT, field_6012);
    }

    public boolean active() {
        return phase() == ACTIVE && method_5805();
    }

    /**
     * Ignored while storing, crumbling or dead. It halts navigation and rewrites OWNER_ID from the
     * resolved owner so clients hold its current numeric id.
     */
    public void beginStore() {
        if (phase() == STORE || phase() == CRUMBLE || !method_5805()) return;
        setPhase(STORE);
        method_5942().method_6340();
        class_1309 o = owner();
        if (o != null) field_6011.method_12778(OWNER_ID, o.method_5628());
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        Variant v = variant();
        float s = scale();
        return class_4048.method_18384(v.w * s, v.h * s);
    }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        // Runs on both sides, so the hitbox follows variant or scale changes as soon as the data
        // arrives.
        if (VARIANT.equals(key) || SCALE.equals(key)) method_18382();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Everything below is server-only.
        if (method_37908().field_9236) return;
        TransfigConfig c = MahitoModule.CONFIG;

        switch (phase()) {
            case EMERGE -> {
                method_5942().method_6340();
                if (phaseAge() >= c.mhEmergeTicks) {
                    setPhase(ACTIVE);
                    // storeWhenUp makes ACTIVE last zero ticks, because beginStore runs in the
                    // same tick.
                    if (storeWhenUp) beginStore();
                }
            }
            case STORE -> {
                // Horizontal velocity is zeroed while vertical velocity is kept.
                method_18799(method_18798().method_18805(0, 1, 0));
                if (phaseAge() >= c.mhStoreTicks) {
                    class_1309 who = owner();
                    // If the owner entity can't be resolved, the player list is searched by UUID.
                    // With no owner found, the creature is removed without being handed to
                    // Humans.stored.
                    if (who == null && owner != null && method_5682() != null)
                        who = method_5682().method_3760().method_14602(owner);
                    if (who != null) Humans.stored(who, this);
                    method_31472();
                }
            }
            case CRUMBLE -> {
                method_5942().method_6340();
                if (phaseAge() >= CRUMBLE_TICKS) method_31472();
            }
            // Covers ACTIVE and any unknown phase value. Life keeps draining while armed as a
            // trap.
            default -> {
                if (trap()) {
                    tickTrap(c);
                }
                if (!frozen && --life <= 0) setPhase(CRUMBLE);
            }
        }
    }

    // Springs when a valid target comes close; otherwise disarms once mhTrapTicks have passed.
    void tickTrap(TransfigConfig c) {
        // Pinned in place every tick. Without a resolved owner nothing can trip it, so it simply
        // disarms after mhTrapTicks.
        method_18799(class_243.field_1353);
        trapT++;

        class_1309 who = owner();
        boolean trip = false;
        if (who != null)
            for (var e : method_37908().method_8390(class_1309.class, method_5829().method_1014(2),
                    t -> valid(who, t)))
                if (e.method_5858(this) <= 2.2 * 2.2) { trip = true; break; }

        // Stays armed while untripped and time remains; otherwise both the trip and the timeout
        // fall through to the disarm at the end.
        if (!trip && trapT < c.mhTrapTicks) return;

        if (trip && who != null) {
            field_6011.method_12778(SPIKE_AT, field_6012);
            for (var t : method_37908().method_8390(class_1309.class, method_5829().method_1014(c.mhTrapRadius),
                    o -> valid(who, o))) {
                // The box search is square, and this cut makes it round with 0.6 slack; for
                // example, radius 3 gives a squared cutoff of 12.96.
                if (t.method_5858(this) > (c.mhTrapRadius + 0.6) * (c.mhTrapRadius + 0.6)) continue;
                if (t.method_5643(new class_1282(
                                method_37908().method_30349().method_30530(class_7924.field_42534)
                                        .method_40290(TRAP_HIT), this, this),
                                c.mhTrapSpike))
                    spikes++;
            }
            MahitoSounds.play(this, MahitoSounds.HUMAN_HIT, 1.2f, 0.7f);
        }
        // Disarming runs after a spring and after a timeout, so a trap fires at most once.
        field_6011.method_12778(TRAP, -1);
        method_5875(false);
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // A trap or a non-ACTIVE or frozen creature only stands still here.
        if (trap()) {
            method_5942().method_6340();
            return;
        }
        if (phase() != ACTIVE || frozen) {
            method_5942().method_6340();
            return;
        }
        TransfigConfig c = MahitoModule.CONFIG;
        class_1309 o = owner();

        if (o == null) {
            // Once the owner has been missing for mhHumanLostTicks in a row, the creature is
            // stored with the owning player if Humans.room allows, and otherwise it crumbles.
            if (++lost >= c.mhHumanLostTicks) {
                class_3222 p = owner != null && method_5682() != null
                        ? method_5682().method_3760().method_14602(owner) : null;
                if (p != null && Humans.room(p)) {
                    Humans.stored(p, this);
                    method_31472();
                } else {
                    setPhase(CRUMBLE);
                }
            }
            return;
        }
        lost = 0;

        // Beyond the leash it teleports to a point two blocks opposite the owner's facing and
        // skips the rest of the tick.
        if (method_5858(o) > c.mhHumanLeash * c.mhHumanLeash) {
            class_243 p = o.method_19538().method_1019(
                    class_243.method_1030(0, o.method_36454()).method_1021(-2));
            method_5808(p.field_1352, o.method_23318(), p.field_1350, o.method_36454(), 0);
            method_5942().method_6340();
            return;
        }

        class_1309 foe = pickFoe(o);
        method_5980(foe);

        if (attackCd > 0) attackCd--;
        // hitIn is counted down before a new attack can start, so with HIT_AT 4 the strike lands
        // on the fifth tick after the attack began, against whichever foe is picked on that tick.
        if (hitIn >= 0 && --hitIn < 0) strike(foe);

        Variant v = variant();
        if (foe != null) {
            method_5988().method_6226(foe, 40, 40);
            // Chasing continues while farther than reach minus 0.4, so it stops just inside range;
            // for example BRUTE against a 0.6-wide foe has reach 2.6 and chases beyond 2.2.
            double d = Math.sqrt(method_5858(foe));
            double reach = v.reach + foe.method_17681() / 2d;
            if (d > reach - 0.4) method_5942().method_6335(foe, charge ? 1.9 : 1.15);
            else method_5942().method_6340();
            // A new attack needs range, an expired cooldown and no pending strike. The ATTACK bump
            // is what the client watches.
            if (d <= reach && attackCd <= 0 && hitIn < 0) {
                attackCd = ATTACK_CD + (v == Variant.CRAWLER ? -6 : v == Variant.BRUTE ? 6 : 0);
                hitIn = HIT_AT;
                field_6011.method_12778(ATTACK, attackSeq() + 1);
            }
        } else {
            followOwner(o);
        }
    }

    /**
     * Range is checked again with 0.8 extra slack because the foe may move during the windup.
     * Damage equals the attack attribute, and ISOMER uses its own damage type.
     */
    void strike(@Nullable class_1309 foe) {
        if (foe == null || !foe.method_5805()) return;
        Variant v = variant();
        double reach = v.reach + foe.method_17681() / 2d;
        if (Math.sqrt(method_5858(foe)) > reach + 0.8) return;

        float dmg = (float) method_26825(class_5134.field_23721);
        charge = false;
        boolean hit = foe.method_5643(
                variant() == Variant.ISOMER
                        ? new class_1282(method_37908().method_30349().method_30530(class_7924.field_42534)
                        .method_40290(ISOMER_HIT), this, this)
                        : source(), dmg);
        if (hit) {
            // Horizontal push, normalized and scaled to 0.9 for BRUTE and 0.35 otherwise; the
            // vertical push is 0.32 for BRUTE and ISOMER and 0.12 for the rest.
            class_243 away = foe.method_19538().method_1020(method_19538())
                    .method_18805(1, 0, 1).method_1029().method_1021(
                            v == Variant.BRUTE ? 0.9 : 0.35);
            // Rescales 0.35 to the config value; for example mhIsomerKnock 1.4 gives 0.35 times 4,
            // that is 1.4.
            if (v == Variant.ISOMER) away = away.method_1021(MahitoModule.CONFIG.mhIsomerKnock / 0.35);
            foe.method_5762(away.field_1352, v == Variant.BRUTE || v == Variant.ISOMER ? 0.32 : 0.12, away.field_1350);
            foe.field_6037 = true;
            MahitoNet.humanHit(this, foe);
        }
    }

    class_1282 source() {
        return new class_1282(method_37908().method_30349()
                .method_30530(class_7924.field_42534).method_40290(HUMAN_HIT), this, this);
    }

    @Nullable
    class_1309 pickFoe(class_1309 o) {
        class_1309 cur = method_5968();
        if (--retarget > 0 && valid(o, cur)) return cur;
        retarget = 10;
        if (o instanceof class_1308 mob && valid(o, mob.method_5968())) return mob.method_5968();
        if (valid(o, o.method_6065())) return o.method_6065();
        if (valid(o, o.method_6052()) && o.field_6012 - o.method_6083() < 200) return o.method_6052();

        class_1308 best = null;
        // Starts at 256, 16 squared, so box corners farther than 16 blocks from the owner are
        // never chosen.
        double bestD = 16 * 16;
        for (class_1308 m : method_37908().method_8390(class_1308.class, o.method_5829().method_1014(16),
                m -> m.method_5968() == o || m instanceof class_1588
                        || (Spirits.of(m) != null && Spirits.ownerOf(m) == null))) {
            double d = m.method_5858(o);
            if (d < bestD && valid(o, m)) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /**
     * Rejects null, this creature, the owner, dead or removed entities, creatures with the same
     * owner, anything 24 or more blocks from the owner, and whatever Techniques.canAffect refuses.
     */
    boolean valid(class_1309 o, @Nullable class_1309 t) {
        return t != null && t != this && t != o && t.method_5805() && !t.method_31481()
                && !(t instanceof TransfiguredEntity ts && o.method_5667().equals(ts.owner))
                && t.method_5858(o) < 24 * 24
                && Techniques.canAffect(o, t, false);
    }

    void followOwner(class_1309 o) {
        // floorMod(hash, 5) - 2 gives a stable lateral index from -2 to 2. The slot is 2.8 blocks
        // behind the owner and shifted 1.3 blocks per index, so index -2 sits 2.6 blocks to one
        // side.
        int a = Math.floorMod(method_5667().hashCode(), 5) - 2;
        float rad = o.method_36454() * 0.017453292f;
        class_243 slot = o.method_19538()
                .method_1019(class_243.method_1030(0, o.method_36454()).method_1021(-2.8))
                .method_1031(Math.cos(rad) * a * 1.3, 0, Math.sin(rad) * a * 1.3);
        double d = method_5707(slot);

        // It moves only when more than 2.2 blocks from its slot, at speed 1.35 when farther than 8
        // blocks (64 squared) from the owner.
        if (d > 2.2 * 2.2)
            method_5942().method_6337(slot.field_1352, slot.field_1351, slot.field_1350,
                    method_5858(o) > 64 ? 1.35 : 1.0);
        else
            method_5942().method_6340();

        method_5988().method_6226(o, 20, 20);
    }


    @Override
    public boolean method_5679(class_1282 source) {
        int p = phase();
        // During EMERGE and STORE only sources carrying the field_42242 tag get through.
        if ((p == EMERGE || p == STORE) && !source.method_48789(class_8103.field_42242)) return true;
        // Three damage types are ignored unless the "wallhurt" switch in MahitoBreak is on.
        if (!MahitoBreak.on("wallhurt")
                && (source.method_49708(class_8111.field_42340)
                || source.method_49708(class_8111.field_42345)
                || source.method_49708(class_8111.field_42346)))
            return true;
        return super.method_5679(source);
    }

    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
    }


    /**
     * The next four overrides return fixed answers that ignore all state.
     */
    public boolean method_5974(double distance) {
        return false;
    }

    public boolean method_17326() {
        return true;
    }

    protected boolean method_27071() {
        return false;
    }

    public boolean method_5931(class_1657 player) {
        return false;
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10569("Variant", variant().ordinal());
        tag.method_10569("Life", life);
        tag.method_10548("Scale", scale());
        if (owner != null) tag.method_25927("Owner", owner);
        if (unit != null) tag.method_25927("Unit", unit);
        tag.method_10569("Worth", worth);
        tag.method_10556("Credited", credited);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        field_6011.method_12778(VARIANT, tag.method_10550("Variant"));
        if (tag.method_10545("Life")) life = tag.method_10550("Life");
        if (tag.method_10545("Scale")) field_6011.method_12778(SCALE, tag.method_10583("Scale"));
        if (tag.method_25928("Owner")) owner = tag.method_25926("Owner");
        if (tag.method_25928("Unit")) unit = tag.method_25926("Unit");
        if (tag.method_10545("Worth")) worth = Math.max(1, tag.method_10550("Worth"));
        credited = tag.method_10577("Credited");
        setPhase(ACTIVE);
        method_5875(false);
        method_18382();
    }

    /**
     * Client-side only. Starting at -1 makes the first attack counter seen be adopted without
     * playing an attack.
     */
    private int clientAttackSeen = -1;
    private int clientPhaseSeen = -1;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // EMERGE resets its animation once per entry so it replays. CRUMBLE or death holds the
        // death clip. A changed attack counter restarts with attack then idle, and an unfinished
        // attack clip is left running.
        controllers.add(new AnimationController<>(this, "main", 2, state -> {
            String m = "animation." + variant().model + ".";
            int phase = phase();
            state.getController().setAnimationSpeed(1);
            if (phase == EMERGE) {
                if (clientPhaseSeen != phase) {
                    state.getController().forceAnimationReset();
                    clientPhaseSeen = phase;
                }
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold(m + "emerge"));
            }
            if (phase == STORE) {
                clientPhaseSeen = phase;
                return state.setAndContinue(RawAnimation.begin().thenLoop(m + "idle"));
            }
            clientPhaseSeen = phase;
            if (phase == CRUMBLE || method_29504())
                return state.setAndContinue(RawAnimation.begin().thenPlayAndHold(m + "death"));

            int seq = attackSeq();
            if (seq != clientAttackSeen && clientAttackSeen >= 0) {
                clientAttackSeen = seq;
                state.getController().forceAnimationReset();
                return state.setAndContinue(RawAnimation.begin().thenPlay(m + "attack").thenLoop(m + "idle"));
            }
            clientAttackSeen = seq;
            var cur = state.getController().getCurrentAnimation();
            if (cur != null && cur.animation().name().endsWith(".attack")
                    && !state.getController().hasAnimationFinished())
                return PlayState.CONTINUE;

            boolean moving = state.isMoving();
            if (moving) {
                // Horizontal distance moved since the previous tick, times 20 for blocks per
                // second. The playback rate is that speed over the variant's nominal pace, clamped
                // to 0.8 through 2.6; for example BRUTE at 1 block/s plays at about 1.67.
                double delta = Math.hypot(method_23317() - field_6014, method_23321() - field_5969);
                double blocksPerSecond = delta * 20;
                double nominal = variant() == Variant.BRUTE ? 0.6
                        : variant() == Variant.CRAWLER ? 1.1 : 1.0;
                state.getController().setAnimationSpeed(
                        class_3532.method_15350(blocksPerSecond / nominal, 0.8, 2.6));
            }
            return state.setAndContinue(RawAnimation.begin().thenLoop(m + (moving ? "walk" : "idle")));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
