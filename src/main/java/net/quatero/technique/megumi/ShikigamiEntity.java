/*
 * Base class for summoned shikigami. It combines a server-side phase machine (emerge, active,
 * recall, hidden) run from the tick, per-tick AI dispatch, telegraphed strikes that incoming hits
 * can break, damage routing, and GeckoLib animation. Phase, action word, windup ticks and the wild
 * flag sit in synced data entries, which client controllers read to play the emerge, shake,
 * recall, flinch and strike clips. Each active AI tick either advances a pending windup or passes
 * owner and foe to the subclass brain. A tame summon follows its owner and picks foes through the
 * owner's focus, while a wild one hunts a single stored foe. Subclasses supply kind, model, clip
 * names and brain, and fire their effects through the telegraph callbacks.
 */
package net.quatero.technique.megumi;

import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.quatero.Quatero;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1657;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_6025;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public abstract class ShikigamiEntity extends class_1314 implements class_6025, GeoEntity {
    /**
     * Values held in the PHASE entry. The tick moves EMERGE to ACTIVE after EMERGE_TICKS, and
     * beginRecall moves any other phase to RECALL. HIDDEN is not set in this class; it only blocks
     * ordinary damage and makes method_5863 return false.
     */
    public static final int PHASE_EMERGE = 0, PHASE_ACTIVE = 1, PHASE_RECALL = 2, PHASE_HIDDEN = 3;
    /**
     * Server ticks spent in EMERGE, holding position, before the summon turns ACTIVE.
     */
    public static final int EMERGE_TICKS = 8;

    private static final class_2940<Integer> PHASE = class_2945.method_12791(ShikigamiEntity.class, class_2943.field_13327);
    /**
     * Packed action word read by the client act controller: a 24-bit sequence above an 8-bit clip
     * index, written by act.
     */
    private static final class_2940<Integer> ACTION = class_2945.method_12791(ShikigamiEntity.class, class_2943.field_13327);
    /**
     * Mirror of the server windup counter, so clients can read the remaining ticks through
     * teleLeft.
     */
    private static final class_2940<Integer> TELE = class_2945.method_12791(ShikigamiEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> WILD = class_2945.method_12791(ShikigamiEntity.class, class_2943.field_13323);

    protected @Nullable UUID owner;
    /** Foe this summon is hunting, non-null once a summon turns wild/rogue. */
    protected @Nullable UUID wildFoe;
    /**
     * phaseT counts server ticks since the last setPhase. lostOwner counts consecutive active AI
     * ticks in which the owner could not be resolved; it triggers a recall at 40.
     */
    protected int phaseT, lostOwner;
    /** Wind-up ticks left before a telegraphed strike fires. */
    protected int tele;
    /**
     * Kind passed to telegraph, or -1 when no windup is pending; it is handed to onTelegraphDone
     * or onTelegraphCancelled.
     */
    protected int teleKind = -1;
    /** Damage taken while winding up this strike. */
    protected float teleDmg;
    /**
     * Countdown of pickFoe calls; the target is reconsidered when it reaches 0, and it is then
     * reset to 10.
     */
    private int retarget;
    /**
     * Owner focus id seen on the last pickFoe call; any change forces a retarget at once.
     */
    protected int focusId = -1;

    /** Client-side tick age at the last phase change, for the shadow-plane emerge/shake/recall clips. */
    public int clientPhaseAge;
    /**
     * Last action sequence handled by the act controller. Starting at -1 lets the first synced
     * value, sequence 0, count as new.
     */
    public int clientActionSeq = -1;
    /**
     * Models that play shadow-plane clips; for any other model, shadowClip returns null.
     */
    public static final Set<String> SHADOW_CLIP_MODELS =
            Set.of("divine_dog", "nue", "toad", "totality", "max_elephant");
    /**
     * Models that also play a flinch clip on the shadow controller when freshly hurt.
     */
    public static final Set<String> FLINCH_MODELS =
            Set.of("toad", "totality", "max_elephant");
    public static final int FLINCH_TICKS = 4;
    /**
     * Shadow clip last started, so the same clip is not reset on every frame.
     */
    private @Nullable String clientShadowClip;
    public boolean sawEmerge() { return clientSawEmerge; }
    /**
     * Set only when the client watched EMERGE turn into ACTIVE at age 2 or more, so a summon first
     * seen already active does not replay the emerge and shake clips.
     */
    private boolean clientSawEmerge;
    private int clientLastPhase = PHASE_EMERGE;
    /**
     * Hurt start age of the last flinch played; MIN_VALUE makes the first flinch count as a
     * restart.
     */
    private int clientFlinchAt = Integer.MIN_VALUE;

    /** Client-side delay, in ticks from a phase change, before the emerge and shake clips play.
     *  Replaceable hook. */
    public static ToDoubleFunction<ShikigamiEntity> CLIENT_RISE_LAG = e -> 0;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public final StrikeClock strikeClock = new StrikeClock();

    protected ShikigamiEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        this.field_6194 = 0;
    }

    public abstract Shikigami kind();
    public abstract String model();
    public String texture() { return model(); }
    /**
     * Index 0 is the idle loop and index 1 the move loop used by the base controller; other
     * indices are action clips chosen through act.
     */
    protected abstract String[] clips();

    /** Per-tick AI. {@code owner} null for rogue shikigami. */
    protected abstract void brain(@Nullable class_1309 owner, @Nullable class_1309 foe);

    /** Called server-side when a telegraphed strike's windup completes. Fire the actual effect. */
    protected void onTelegraphDone(int kind) {}

    /** Called server-side when the windup is broken by hits. */
    protected void onTelegraphCancelled(int kind) {}

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(PHASE, PHASE_EMERGE);
        this.field_6011.method_12784(ACTION, 0);
        this.field_6011.method_12784(TELE, 0);
        this.field_6011.method_12784(WILD, false);
    }

    // Only a swim goal; no walking goals.
    @Override
    protected void method_5959() {
        this.field_6201.method_6277(0, new class_1347(this));
    }

    static TenShadowsConfig cfg() { return MegumiModule.CONFIG; }

    public void setOwner(class_1309 o) { this.owner = o.method_5667(); }
    /** Turn rogue and hunt {@code foe} alone. */
    public void setWild(class_1309 foe) {
        this.wildFoe = foe.method_5667();
        this.owner = null;
        this.field_6011.method_12778(WILD, true);
    }
    public boolean wild() { return this.field_6011.method_12789(WILD); }
    public @Nullable UUID wildFoeUuid() { return wildFoe; }
    @Override public @Nullable UUID method_6139() { return owner; }
    @Override public class_1924 method_48926() { return method_37908(); }

    /**
     * Resolved from the UUID on every call, and only on a server world. It returns null on the
     * client, when the entity is not loaded, or when it fails the alive or removed checks.
     */
    public @Nullable class_1309 owner() {
        if (owner == null || !(method_37908() instanceof class_3218 w)) return null;
        var p = w.method_14190(owner);
        return (p instanceof class_1309 l && l.method_5805() && !l.method_31481()) ? l : null;
    }
    public @Nullable class_1309 foePlayer() {
        if (wildFoe == null || !(method_37908() instanceof class_3218 w)) return null;
        var p = w.method_14190(wildFoe);
        return (p instanceof class_1309 l && l.method_5805() && !l.method_31481()) ? l : null;
    }

    public int phase() { return this.field_6011.method_12789(PHASE); }
    /**
     * Resetting phaseT restarts the timers of the new phase, such as the emerge duration and the
     * recall length.
     */
    protected void setPhase(int p) { this.field_6011.method_12778(PHASE, p); this.phaseT = 0; }
    public int phaseTicks() { return phaseT; }
    /** Whether the summon is sinking back into the shadow. */
    public boolean recalling() { return phase() == PHASE_RECALL; }
    /** Ticks left on the server-side windup of a telegraphed strike, 0 if none. */
    public int teleLeft() { return this.field_6011.method_12789(TELE); }

    /** Raw action word: seq<<8 | clip index. */
    public int actionRaw() { return this.field_6011.method_12789(ACTION); }
    /**
     * Any index out of range, including a negative one, falls back to clip 0, so clips() must not
     * be empty.
     */
    public String clipName(int i) {
        String[] ss = clips();
        return (i >= 0 && i < ss.length) ? ss[i] : ss[0];
    }

    /**
     * The sequence is bumped on every call, so repeating the same clip still reads as a new action
     * on the client. For example, ACTION 0x0305 (sequence 3, clip 5) followed by act(2) becomes
     * 0x0402. The sequence wraps at 2^24, and the clip is masked to 8 bits.
     */
    protected void act(int clip) {
        int seq = (this.field_6011.method_12789(ACTION) >>> 8) + 1;
        this.field_6011.method_12778(ACTION, ((seq & 0xFFFFFF) << 8) | (clip & 0xFF));
    }

    /** Recall: sink into shadow, vanish after recallTicks. */
    public void beginRecall() {
        if (phase() == PHASE_RECALL || method_31481()) return;
        setPhase(PHASE_RECALL);
        cancelTele(false);
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        TenShadowsNet.fxNear((class_3218) method_37908(), method_19538(), 64,
                TenShadowsNet.FX_RECALL, method_5628(),
                b -> { TenShadowsNet.pos(b, method_19538()); b.writeByte(kind().ordinal()); });
        TenShadowsSounds.play(this, TenShadowsSounds.RECALL, 0.8f, 1.0f);
    }

    /** Begin a server-side windup of {@code ticks}. */
    protected void telegraph(int kind, int ticks) {
        // Resets the damage counter so that only hits taken during this windup count toward
        // interruption; TELE carries the tick count to clients.
        this.teleKind = kind;
        this.tele = ticks;
        this.teleDmg = 0f;
        this.field_6011.method_12778(TELE, ticks);
        method_5942().method_6340();
    }
    protected boolean telegraphing() { return tele > 0; }
    /**
     * State is cleared before onTelegraphCancelled runs, so the callback may start a new
     * telegraph. Only hit-driven cancels invoke it.
     */
    protected void cancelTele(boolean byHit) {
        if (tele <= 0) return;
        int k = teleKind;
        tele = 0;
        teleKind = -1;
        this.field_6011.method_12778(TELE, 0);
        if (byHit) onTelegraphCancelled(k);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        phaseT++;
        switch (phase()) {
            case PHASE_EMERGE -> {
                // Rises in shadow, holding position.
                method_5942().method_6340();
                // phaseT becomes 8 on the eighth server tick after setPhase, so the summon turns
                // active then.
                if (phaseT >= EMERGE_TICKS) setPhase(PHASE_ACTIVE);
            }
            case PHASE_RECALL -> {
                // Keep only vertical motion while sinking.
                method_18799(method_18798().method_18805(0, 1, 0));
                // onRecalled runs before method_31472 so that it still sees the entity.
                if (phaseT >= cfg().tsRecallTicks) {
                    TenShadowsTechnique.onRecalled(this);
                    method_31472();
                }
            }
        }
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (phase() != PHASE_ACTIVE) return;
        class_1309 o = null;
        class_1309 foe;
        if (wild()) {
            foe = foePlayer();
            // A rogue whose foe is gone hands over to Taming and skips the brain for this tick.
            if (foe == null) { Taming.onFoeLost(this); return; }
        } else {
            o = owner();
            // 40 consecutive owner-less AI ticks trigger a recall, and the counter resets whenever
            // the owner resolves. brain is skipped on each of those ticks.
            if (o == null) { if (++lostOwner >= 40) beginRecall(); return; }
            lostOwner = 0;
            // Squared distances are compared; a leash range of 32 recalls beyond 1024.
            if (method_5858(o) > cfg().tsLeashRange * cfg().tsLeashRange) { beginRecall(); return; }
            // tsAutoRecallHp is a fraction of max health, and values of 0 or below disable it.
            // With 0.25 and a max health of 40, the summon recalls below 10.
            if (cfg().tsAutoRecallHp > 0 && method_6032() < method_6063() * cfg().tsAutoRecallHp) {
                beginRecall();
                return;
            }
            foe = pickFoe(o);
        }
        method_5980(foe);
        // The brain does not run during a windup. TELE is written before the decrement, so
        // telegraph(k, 3) syncs 3, 2, 1, then 0, and fires onTelegraphDone on the third AI tick.
        if (tele > 0) {
            if (foe != null) method_5988().method_6226(foe, 30, 30);
            method_5942().method_6340();
            this.field_6011.method_12778(TELE, tele);
            if (--tele <= 0) {
                int k = teleKind; teleKind = -1;
                this.field_6011.method_12778(TELE, 0);
                onTelegraphDone(k);
            }
            return;
        }
        brain(o, foe);
    }

    /**
     * Keeps the current target while it is valid and neither the timer nor the focus has changed.
     * Otherwise it tries, in order: the owner's focus entity, the target of a mob owner, the
     * entity method_6065 returns for the owner, and the nearest mob targeting the owner. It may
     * return null.
     */
    protected @Nullable class_1309 pickFoe(class_1309 o) {
        class_1309 cur = method_5968();
        // Decremented on every call, so a full search happens at most once every 10 calls unless
        // the focus changes.
        boolean dirty = --retarget <= 0;
        // Keep the current target until the retarget timer runs out or the shared focus changes.
        int f = TenShadowsTechnique.focusId(o);
        if (f != focusId) { focusId = f; dirty = true; }
        if (!dirty && cur != null && TenShadowsTechnique.validFoe(o, cur)) return cur;
        retarget = 10;
        // A negative focus id means no focus, and the lookup is skipped.
        var live = f >= 0 ? method_37908().method_8469(f) : null;
        if (live instanceof class_1309 l && TenShadowsTechnique.validFoe(o, l)) return l;
        // An owner that is itself a mob lends its own target.
        if (o instanceof class_1308 m && m.method_5968() != null
                && TenShadowsTechnique.validFoe(o, m.method_5968())) return m.method_5968();
        class_1309 att = o.method_6065();
        if (att != null && TenShadowsTechnique.validFoe(o, att)) return att;
        class_1308 best = null;
        // The box reaches 16 blocks on each axis, but starting at 256 (16 squared) excludes its
        // corners farther than 16 blocks from the owner.
        double bd = 16 * 16;
        for (var m : method_37908().method_8390(class_1308.class, o.method_5829().method_1014(16),
                m -> m.method_5968() == o)) {
            double d = m.method_5858(o);
            if (d < bd && TenShadowsTechnique.validFoe(o, m)) { bd = d; best = m; }
        }
        return best;
    }

    protected void moveTo(class_243 p, double speed) {
        method_5942().method_6337(p.field_1352, p.field_1351, p.field_1350, speed);
    }
    /** Stand ~3 blocks behind the owner, shifted sideways by {@link #sideOffset()}. */
    protected void followOwner(class_1309 o, double speed) {
        // The behind vector points 3 blocks opposite the owner's yaw, and the side shift runs
        // across it. At yaw 0 with sideOffset 1.5, cos gives 1 and sin gives 0, so x shifts by 1.5
        // and z is unchanged.
        class_243 behind = class_243.method_1030(0, o.method_36454()).method_1021(-3);
        class_243 pos = o.method_19538().method_1019(behind)
                .method_1031(sideOffset() * class_3532.method_15362(o.method_36454() * (float) (Math.PI / 180)),
                        0,
                        sideOffset() * class_3532.method_15374(o.method_36454() * (float) (Math.PI / 180)));
        // Moves only when more than 2.5 blocks away (6.25 squared) and stops otherwise, which
        // keeps the summon from shuffling once it is close.
        if (method_5707(pos) > 2.5 * 2.5) moveTo(pos, speed); else method_5942().method_6340();
        method_5988().method_6226(o, 20, 20);
    }
    protected double sideOffset() { return 0; }

    // ---- combat ----

    /** Damage source of the given type, with this summon as both direct and attacking entity. */
    protected class_1282 source(class_5321<class_8110> k) {
        return new class_1282(method_37908().method_30349()
                .method_30530(class_7924.field_42534).method_40290(k), this, this);
    }

    /** Damage source of the given type positioned at {@code at}, with no attacking entity. */
    protected class_1282 sourceAt(class_5321<class_8110> k, class_243 at) {
        return new class_1282(method_37908().method_30349()
                .method_30530(class_7924.field_42534).method_40290(k), at);
    }
    /** {@code sourceAt}, routed through {@link Balance} when a tame summon with a live owner
     *  hits a non-player target. */
    protected class_1282 sourceAt(class_5321<class_8110> k, class_243 at,
            class_1309 target) {
        // Only a tame summon with a live owner hitting a non-player goes through Balance; every
        // other case uses the plain positioned source.
        if (wild() || owner() == null || target instanceof class_1657)
            return sourceAt(k, at);
        return Balance.sourceAt(method_37908(), k, this, at);
    }

    /** Base summon strength times the config multiplier, growth bonus and Garden bonus. */
    protected float scaled(float base) {
        class_1309 o = owner();
        float m = cfg().tsShikigamiDamageMul * TenShadowsTechnique.damageGrowthMul(
                wild() ? foePlayer() : o);
        if (o != null && ShadowGarden.empowers(o, this)) m *= cfg().tsGardenDamageMul;
        return base * m;
    }

    /** Server-only: summon attacks {@code t} with scaled damage, if it may. */
    protected boolean strike(class_1309 t, class_1282 src, float dmg) {
        // Combat is marked before the damage call, whether or not the hit lands.
        if (!canStrike(t)) return false;
        Combat.markCombat(this);
        return t.method_5643(src, scaled(dmg));
    }
    protected boolean canStrike(class_1309 t) {
        if (t == this || !t.method_5805()) return false;
        // A rogue may strike only its foe, or a tame shikigami owned by that foe.
        if (wild()) return t.method_5667().equals(wildFoe)
                || (t instanceof ShikigamiEntity s && !s.wild() && wildFoe != null
                    && wildFoe.equals(s.method_6139()));
        class_1309 o = owner();
        // A tame summon needs a live owner, never strikes that owner, and defers the rest to
        // validFoe.
        if (o == null || t == o) return false;
        return TenShadowsTechnique.validFoe(o, t);
    }
    /** Splash victims: who area damage from this summon may hit. */
    protected boolean canSplash(class_1309 t) {
        if (t == this || !t.method_5805()) return false;
        // Tame summons sharing this summon's owner are never splashed. A wild summon has no owner,
        // so this check never excludes targets for it.
        if (t instanceof ShikigamiEntity s && !s.wild() && owner != null
                && owner.equals(s.owner)) return false;
        // Unlike canStrike, rogue splash reaches only the foe itself and not the foe's shikigami.
        if (wild()) return wildFoe != null && t.method_5667().equals(wildFoe);
        class_1309 o = owner();
        return o != null && t != o && Techniques.canAffect(o, t, true);
    }

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        if (method_37908().field_9236) return false;
        // Damage that bypasses invulnerability always lands.
        boolean scripted = src.method_48789(class_8103.field_42242);
        // Sinking or hidden summons take no ordinary damage.
        if (!scripted && (phase() == PHASE_RECALL || phase() == PHASE_HIDDEN)) return false;
        // A rogue only takes the hits Taming allows.
        if (!scripted && wild() && !Taming.allowHit(this, src)) return false;
        // Health before the hit lets onHurt receive the damage actually taken after reductions.
        float before = method_6032();
        boolean hit = super.method_5643(src, amount);
        if (hit) {
            // The windup is interrupted by raw incoming damage, not health lost. With a threshold
            // of 10, hits of 4 and then 7 total 11 and cancel the windup on the second hit.
            float raw = Combat.rawIncoming(this, src, amount);
            if (tele > 0) {
                teleDmg = hit ? teleDmg + raw : teleDmg;
                if (teleDmg >= cfg().tsCastInterruptDamage) cancelTele(true);
            }
            // Clamped at 0 so that healing between the two reads never reports negative damage.
            onHurt(src, Math.max(0, before - method_6032()), raw);
        }
        return hit;
    }

    /** Called after a successful hit. Override for flinch reactions, phase-2 triggers, etc.
     *  {@code rawIncoming} is the hit before reductions. */
    protected void onHurt(class_1282 src, float dealt, float rawIncoming) {}

    // Subclasses can opt out of fall damage.
    @Override
    public boolean method_5747(float fallDistance, float multiplier, class_1282 source) {
        return fallImmune() ? false : super.method_5747(fallDistance, multiplier, source);
    }
    protected boolean fallImmune() { return false; }

    @Override
    public void method_6078(class_1282 src) {
        // Break effects are placed at mid-height. A rogue's death goes to Taming, and a tame one's
        // to onBroken.
        super.method_6078(src);
        if (method_37908().field_9236) return;
        TenShadowsNet.fxNear((class_3218) method_37908(), method_19538(), 64,
                TenShadowsNet.FX_BREAK, method_5628(),
                b -> { TenShadowsNet.pos(b, method_19538().method_1031(0, method_17682() / 2, 0)); b.writeByte(kind().ordinal()); });
        TenShadowsSounds.play(this, TenShadowsSounds.BREAK, 1f, 1f);
        if (wild()) Taming.onDefeated(this, src);
        else TenShadowsTechnique.onBroken(this);
    }

    // ---- vanilla behaviour overrides ----
    @Override protected void method_6108() { if (!method_37908().field_9236) method_5650(class_1297.class_5529.field_26998); }
    @Override public boolean method_17326() { return true; }
    @Override public boolean method_5974(double dist) { return false; }
    @Override protected boolean method_27071() { return false; }
    @Override public boolean method_5931(class_1657 p) { return false; }
    @Override public boolean method_5810() { return phase() == PHASE_ACTIVE && super.method_5810(); }
    @Override public boolean method_5863() { return phase() != PHASE_HIDDEN && super.method_5863(); }
    @Override public boolean method_31746() { return false; }
    /**
     * While the summonmove flag is on, none of these fields are written, and only inherited data
     * is saved.
     */
    @Override public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (FbBreak.on("summonmove")) return;
        if (owner != null) nbt.method_25927("QuateroOwner", owner);
        if (wildFoe != null) nbt.method_25927("QuateroFoe", wildFoe);
        nbt.method_10569("QuateroPhase", phase());
        nbt.method_10556("QuateroWild", wild());
    }
    @Override public void method_5749(class_2487 nbt) {
        // Each key is applied only if present. Phase and wild go back into the synced entries;
        // phaseT is not stored, so the current phase's timer restarts from 0 after loading.
        super.method_5749(nbt);
        if (nbt.method_25928("QuateroOwner")) owner = nbt.method_25926("QuateroOwner");
        if (nbt.method_25928("QuateroFoe")) wildFoe = nbt.method_25926("QuateroFoe");
        if (nbt.method_10545("QuateroPhase")) this.field_6011.method_12778(PHASE, nbt.method_10550("QuateroPhase"));
        if (nbt.method_10545("QuateroWild")) this.field_6011.method_12778(WILD, nbt.method_10577("QuateroWild"));
    }

    @Override
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        if (PHASE.equals(data)) {
            if (phase() == PHASE_ACTIVE && clientLastPhase == PHASE_EMERGE && this.field_6012 >= 2)
                clientSawEmerge = true;
            clientLastPhase = phase();
            clientPhaseAge = this.field_6012;
        }
    }

    /**
     * Loops clip 1 when moving and clip 0 otherwise.
     */
    private RawAnimation base(boolean moving) {
        return RawAnimation.begin().thenLoop("animation."
                + model() + "." + clips()[moving ? 1 : 0]);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // Uses the GaitClock gait when one exists and GeckoLib's movement check otherwise;
        // baseMoving can force the move loop.
        c.add(new GaitClock<>(this, "base", s -> {
            GaitClock g = (GaitClock) s.getController();
            return s.setAndContinue(base((g.gait() != null ? g.moving() : s.isMoving()) || baseMoving()));
        }));
        c.add(new StrikeClock.Controller<>(this, "act", 2, s -> {
            // A new sequence is offered to the strike clock first. When the clock does not adopt
            // it, the start age is recorded and the clip restarts from its first frame.
            int a = actionRaw();
            int seq = a >>> 8, clip = a & 0xFF;
            if (seq != clientActionSeq) {
                clientActionSeq = seq;
                if (!strikeClock.adopt(seq, clipName(clip))) {
                    strikeClock.actStarted(this.field_6012);
                    s.getController().forceAnimationReset();
                }
            }
            // A clip the strike clock is playing ahead of the synced action.
            String ahead = strikeClock.ahead(this.field_6012, seq);
            // A clip the strike clock runs ahead takes priority over the synced clip.
            if (ahead != null) {
                if (strikeClock.startAhead()) s.getController().forceAnimationReset();
                return s.setAndContinue(RawAnimation
                        .begin().thenPlayAndHold("animation." + model() + "." + ahead));
            }
            // Sequence 0 means act has never run, so nothing plays.
            if (seq == 0) return PlayState.STOP;
            return s.setAndContinue(RawAnimation
                    .begin().thenPlayAndHold("animation." + model() + "." + clipName(clip)));
        }, t -> strikeClock.lead(clientActionSeq, t)));
        c.add(new AnimationController<GeoEntity>(this, "shadow", 0, s -> {
            String clip = shadowClip();
            if (clip == null) { clientShadowClip = null; return PlayState.STOP; }
            // Rise/sink finish on screen and hold their last frame instead of snapping off.
            // A flinch restarts on each new hit.
            int hurtNow = clip.equals("flinch") ? hurtStartAge() : 0;
            boolean restart = !clip.equals(clientShadowClip) || (clip.equals("flinch")
                    && hurtNow != clientFlinchAt);
            if (clip.equals("flinch")) clientFlinchAt = hurtNow;
            if (restart) { clientShadowClip = clip; s.getController().forceAnimationReset(); }
            return s.setAndContinue(RawAnimation
                    .begin().thenPlayAndHold("animation." + model() + "." + clip));
        }));
    }

    /** The age at which the current hurt animation began, the anchor the flinch plays from. */
    int hurtStartAge() { return this.field_6012 - (this.field_6254 - this.field_6235); }

    /** Freshly hurt on a model that reacts and not winding up: the shadow plays flinch. */
    protected boolean flinching() {
        // Holds while the hurt countdown runs and fewer than FLINCH_TICKS ticks have passed since
        // it began, only for FLINCH_MODELS and only without a synced windup.
        return field_6235 > 0 && field_6254 - field_6235 < FLINCH_TICKS
                && FLINCH_MODELS.contains(model()) && teleLeft() <= 0;
    }

    /** The shadow-plane clip for this entity right now, or null when it shows base motion. */
    public @Nullable String shadowClip() {
        // a is the number of client ticks since the phase change, offset by the lag hook. Emerge
        // shows once the lag has passed. In ACTIVE, flinch comes first; then, only after a watched
        // emergence, emerge holds until lag, and shake plays from 6 + lag up to 14 + lag, ticks 6
        // to 13 when lag is 0. Recall always plays in RECALL.
        if (!SHADOW_CLIP_MODELS.contains(model())) return null;
        int a = this.field_6012 - clientPhaseAge;
        double lag = CLIENT_RISE_LAG.applyAsDouble(this);
        return switch (phase()) {
                case PHASE_EMERGE -> a < lag ? null : "emerge";
                case PHASE_ACTIVE -> flinching() ? "flinch"
                        : clientSawEmerge && a < lag ? "emerge"
                        : clientSawEmerge && a >= 6 + lag && a < 14 + lag ? "shake" : null;
                case PHASE_RECALL -> "recall";
                default -> null;
            };
    }

    /** Override to force the move loop on the base controller. */
    protected boolean baseMoving() { return false; }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
    /**
     * Animation time comes from the strike clock's tick source rather than GeckoLib's default.
     */
    @Override public double getTick(Object o) { return StrikeClock.ANIM_TICK.applyAsDouble(this); }

    /** Horizontal distance, so Y differences never inflate engage ranges. */
    protected double flatDist(class_1297 t) {
        return Math.hypot(t.method_23317() - method_23317(), t.method_23321() - method_23321());
    }
    protected static class_243 flat(class_243 v) { return new class_243(v.field_1352, 0, v.field_1350); }

    /** Snap yaw, body yaw and head yaw toward {@code t}. */
    protected void face(class_1297 t) {
        double dx = t.method_23317() - method_23317(), dz = t.method_23321() - method_23321();
        // atan2 gives the angle in radians, 57.29... converts it to degrees, and subtracting 90
        // turns it into yaw. A target straight along +z gives 90 - 90 = 0.
        float y = (float) (class_3532.method_15349(dz, dx) * 57.2957763671875) - 90f;
        method_36456(y);
        method_5636(y);
        method_5847(y);
    }

    static String id(String p) { return Quatero.id(p).toString(); }
}
