/*
 * Implements a summoned crab that goes through three phases: a short emerge, an active phase in
 * which it guards its owner, and a recall that despawns it and starts the owner's cooldown. Each
 * server tick advances phaseT and switches on the synced PHASE value. While active, the crab draws
 * CE from its owner, picks a hostile foe with foe(), positions itself between owner and foe, and
 * runs a timed pinch through startPinch and tickPinch. Visible actions go into the synced ACTION
 * value together with a rising sequence number, so the client's act controller can tell a repeated
 * action from an old one.
 */
package net.quatero.technique.dagon;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1569;
import net.minecraft.class_1924;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_6025;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class CrabEntity extends class_1314 implements class_6025, GeoEntity {
    // phase machine
    public static final int PHASE_EMERGE = 0;
    public static final int PHASE_ACTIVE = 1;
    public static final int PHASE_RECALL = 2;
    /**
     * Phase lengths are counted in phaseT, which setPhase resets to 0, so emerge lasts 8 ticks
     * before the crab turns active.
     */
    public static final int EMERGE_TICKS = 8;
    public static final int RECALL_TICKS = 8;
    // pincher pinch: ticks from swing start
    public static final int PINCH_HIT = 6;
    public static final int PINCH_END = 12;
    public static final int PINCH_EVERY = 24;
    // action ids packed into ACTION with a sync sequence above the low byte
    public static final int ACT_NONE = 0;
    public static final int ACT_PINCH = 1;
    public static final int ACT_GUARD = 2;
    public static final int ACT_FLINCH = 3;
    /**
     * Indexes match the ACT_* ids. The empty entry at 0 is never played, because ACT_NONE stops
     * the act controller, and ids past the end are clamped to the last entry.
     */
    private static final String[] ACTS = {"", "pinch", "guard", "flinch"};

    /**
     * Synced phase id that both the server tick and the client animation controllers read.
     */
    private static final class_2940<Integer> PHASE = class_2945.method_12791(CrabEntity.class, class_2943.field_13327);
    // sequence + action, so a repeated swing re-syncs and replays
    private static final class_2940<Integer> ACTION = class_2945.method_12791(CrabEntity.class, class_2943.field_13327);

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache cache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private java.util.UUID owner;
    /**
     * Ticks spent in the current phase; it is reset by setPhase.
     */
    private int phaseT;
    /**
     * Counts active-phase ticks only, and it keeps counting while the owner is missing, so the
     * time limit still runs.
     */
    private int life;
    /**
     * A value of -1 means no pinch is in progress; 0 or more is the tick of the current swing.
     */
    private int pinchT = -1;
    private int pinchCd;
    private int actSeq;
    /**
     * Consecutive ticks with no owner found in this crab's world.
     */
    private int lostOwner;
    @Nullable
    private class_1309 pinchFoe;
    @Nullable
    private class_1309 guardFoe;
    // diagnostics
    public static int pinches;
    public static int guards;
    public static int breaks;
    public int guardTicks;
    // client-side one-shot edge
    public int clientActSeq = -1;

    public CrabEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super((class_1299<? extends class_1314>) type, world);
        this.field_6194 = 0;
        this.method_5971();
    }

    /**
     * Attribute values are read from CONFIG when this is called; DagonModule.init calls it only
     * after loading the config, so the loaded values apply.
     */
    public static class_5132.class_5133 createAttributes() {
        var c = net.quatero.technique.dagon.DagonModule.CONFIG;
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, c.crabHp)
                .method_26868(class_5134.field_23724, c.crabArmor)
                .method_26868(class_5134.field_23725, c.crabToughness)
                .method_26868(class_5134.field_23719, c.crabSpeed)
                .method_26868(class_5134.field_23718, 0.8)
                .method_26868(class_5134.field_23721, c.crabClaw)
                .method_26868(class_5134.field_23717, 24.0);
    }

    static net.quatero.technique.dagon.TideConfig cfg() { return net.quatero.technique.dagon.DagonModule.CONFIG; }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Every crab starts in the emerge phase with no action.
        this.field_6011.method_12784(PHASE, PHASE_EMERGE);
        this.field_6011.method_12784(ACTION, ACT_NONE);
    }

    protected void method_5959() {
        this.field_6201.method_6277(0, new class_1347(this));
    }

    /**
     * Stores only the UUID; owner() resolves it to an entity again on every call.
     */
    public void setOwner(class_1309 o) { this.owner = o.method_5667(); }

    @Nullable
    @Override
    public java.util.UUID method_6139() { return this.owner; }

    public class_1924 method_48926() { return method_37908(); }

    @Nullable
    public class_1309 owner() {
        if (this.owner == null || !(method_37908() instanceof class_3218 w)) return null;
        return w.method_14190(this.owner) instanceof class_1309 l && l.method_5805() && !l.method_31481() ? l : null;
    }

    public int phase() { return this.field_6011.method_12789(PHASE); }

    public int phaseTicks() { return this.phaseT; }

    private void setPhase(int p) { this.field_6011.method_12778(PHASE, p); this.phaseT = 0; }

    /**
     * Active ticks remaining, never negative; for example crabTicks 200 with life 50 gives 150.
     */
    public int left() { return Math.max(0, cfg().crabTicks - this.life); }

    public int action() { return this.field_6011.method_12789(ACTION) & 0xFF; }

    public int actionSeq() { return this.field_6011.method_12789(ACTION) >>> 8; }

    /**
     * actSeq is incremented before packing, so the synced value changes even when the same action
     * repeats; the third call act(ACT_PINCH) writes (3<<8)|1 = 769, which reads back as action 1,
     * sequence 3.
     */
    private void act(int a) { this.field_6011.method_12778(ACTION, (++this.actSeq << 8) | a); }

    @Override
    public void method_5773() {
        super.method_5773();
        // All phase logic runs server-side only; the client just reads the synced values.
        if (method_37908().field_9236 || method_29504()) return;
        this.phaseT++;
        var owner = owner();
        // After 41 straight ticks without an owner in the same world, the crab is discarded at
        // once, skipping the recall effects and the cooldown.
        if (owner != null && owner.method_37908() == method_37908()) this.lostOwner = 0;
        else if (++this.lostOwner > 40) { method_31472(); return; }
        switch (phase()) {
            case PHASE_EMERGE -> {
                if (this.phaseT >= EMERGE_TICKS) setPhase(PHASE_ACTIVE);
                // Navigation is stopped on every emerge tick, so the crab does not move while
                // emerging.
                method_5942().method_6340();
            }
            case PHASE_ACTIVE -> active(owner);
            case PHASE_RECALL -> {
                method_5942().method_6340();
                // Once recall has run 8 ticks, the owner's cooldown starts, if the owner can be
                // found, and the crab is removed.
                if (this.phaseT >= RECALL_TICKS) {
                    if (owner != null) cooled(owner);
                    method_31472();
                }
            }
            default -> {}
        }
    }

    private void active(@Nullable class_1309 o) {
        this.life++;
        if (o == null) return;
        // Order matters: the time limit is checked first, then CE upkeep is paid, then pinch and
        // guard logic run. An owner with JujutsuData and too little CE recalls the crab instead of
        // paying, unless npcInfiniteCe applies.
        if (this.life >= cfg().crabTicks) { recall(false); return; }
        net.quatero.jujutsu.JujutsuData data = Techniques.data(o);
        if (data != null && !net.quatero.jujutsu.Techniques.npcInfiniteCe(o)) {
            if (data.ce < cfg().crabUpkeep) { recall(false); return; }
            data.ce -= cfg().crabUpkeep;
        }
        if (this.pinchCd > 0) this.pinchCd--;
        // A pinch in progress uses up the whole tick, so the crab neither repositions nor looks
        // for a new foe mid-swing.
        if (this.pinchT >= 0) { tickPinch(o); return; }

        // When TideBreak.on("crab") is true, no foe is chosen and the crab only idles near its
        // owner.
        this.guardFoe = TideBreak.on("crab") ? null : foe(o);
        if (this.guardFoe != null) {
            // bodyguard: shadow the owner, weaving in between owner and foe
            class_243 toFoe = this.guardFoe.method_19538().method_1020(o.method_19538());
            double d = toFoe.method_37267();
            // The guard point lies along the horizontal owner-to-foe direction at half of d,
            // clamped to 1.2–2.4. A foe with d 3 gives 1.5, and one with d 8 gives 2.4.
            class_243 guard = o.method_19538().method_1019(toFoe.method_18805(1, 0, 1).method_1029()
                    .method_1021(Math.min(2.4, Math.max(1.2, d * 0.5))));
            // Moves at speed 1.25 only while method_5707 to the point exceeds 0.6; otherwise it
            // stops, so it does not keep stepping around the point.
            if (method_5707(guard) > 0.6) method_5942().method_6337(guard.field_1352, guard.field_1351, guard.field_1350, 1.25);
            else method_5942().method_6340();
            method_5988().method_6226(this.guardFoe, 30, 30);
            faceTo(this.guardFoe);
            this.guardTicks++;
            // The guard animation is set only once, only outside a pinch, and only while the foe
            // is more than 3 blocks away (squared distance above 9).
            if (action() != ACT_GUARD && pinchT < 0 && method_5858(this.guardFoe) > 9) { act(ACT_GUARD); guards++; }
            if (pinchCd <= 0 && reach(this.guardFoe)) startPinch(this.guardFoe);
            return;
        }
        // With no foe, a leftover guard action is cleared so the client stops looping it.
        if (action() == ACT_GUARD) act(ACT_NONE);
        // idle: stay near the owner
        if (method_5858(o) > 9) {
            // When more than 3 blocks from the owner, walks to a point 2.2 out from the owner, in
            // the direction method_1030 builds from the owner's yaw plus 150.
            class_243 orb = o.method_19538().method_1019(class_243.method_1030(0, o.method_36454() + 150).method_1021(2.2));
            method_5942().method_6337(orb.field_1352, orb.field_1351, orb.field_1350, 1.1);
        } else method_5942().method_6340();
    }

    @Nullable
    private class_1309 foe(class_1309 owner) {
        double range = cfg().crabGuardRange;
        class_1309 best = null;
        double bd = Double.MAX_VALUE;
        for (class_1309 e : method_37908().method_8390(class_1309.class,
                new class_238(owner.method_19538(), owner.method_19538()).method_1009(range, 3, range),
                e -> e != owner && e != this && e.method_5805() && !e.method_7325())) {
            if (e instanceof CrabEntity || !Techniques.canAffect(owner, e, true)) continue;
            boolean hostile = e instanceof class_1308 m && m.method_5968() == owner
                    || owner.method_6065() == e || e instanceof class_1569
                    || owner instanceof class_1308 om && om.method_5968() == e;
            if (!hostile) continue;
            double d = e.method_5858(owner);
            if (d > range * range) continue;
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    private boolean reach(class_1309 e) {
        // The foe must be within 2.6 plus half its method_17681 (0.6 gives 2.9), and the
        // horizontal direction to it must have a dot product above 0.3 with the crab's facing
        // vector.
        class_243 to = e.method_19538().method_1020(method_19538());
        if (to.method_37267() > 2.6 + e.method_17681() * 0.5) return false;
        class_243 look = class_243.method_1030(0, method_43078());
        return to.method_18805(1, 0, 1).method_1029().method_1026(look) > 0.3;
    }

    private void faceTo(class_1297 t) {
        double dx = t.method_23317() - method_23317();
        // Converts method_15349 of dz and dx from radians to degrees and subtracts 90; the same
        // yaw is written to all three rotation setters so they agree.
        float yaw = (float) (class_3532.method_15349(t.method_23321() - method_23321(), dx) * (180F / (float) Math.PI)) - 90;
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
    }

    private void startPinch(class_1309 e) {
        this.pinchFoe = e;
        this.pinchT = 0;
        act(ACT_PINCH);
        // Stops moving so the crab stays put during the swing; tickPinch increments pinchT first,
        // so the hit is checked on the sixth tick after this.
        method_5942().method_6340();
    }

    private void tickPinch(class_1309 owner) {
        this.pinchT++;
        if (this.pinchFoe != null && this.pinchFoe.method_5805()) faceTo(this.pinchFoe);
        // The foe must still be alive and in reach on that exact tick, otherwise the swing misses.
        // The sound plays even when TideDamage.hurt returns false.
        if (this.pinchT == PINCH_HIT && this.pinchFoe != null && this.pinchFoe.method_5805() && reach(this.pinchFoe)) {
            if (TideDamage.hurt(owner, this.pinchFoe, TideDamage.CLAW, cfg().crabClaw, this, null, false)) {
                pinches++;
                // Knockback uses the horizontal direction away from the crab, scaled to 0.6, plus
                // 0.25 upward.
                class_243 kb = this.pinchFoe.method_19538().method_1020(method_19538()).method_18805(1, 0, 1).method_1029().method_1021(0.6).method_1031(0, 0.25, 0);
                this.pinchFoe.method_5762(kb.field_1352, kb.field_1351, kb.field_1350);
                this.pinchFoe.field_6037 = true;
            }
            method_37908().method_43128(null, method_23317(), method_23318() + 0.6, method_23321(),
                    TideSounds.CRAB_PINCH, class_3419.field_15254, 1.2F, 0.9F + this.field_5974.method_43057() * 0.15F);
        }
        // Ending the swing clears the foe, starts the 24-tick cooldown and resets the synced
        // action.
        if (this.pinchT >= PINCH_END) {
            this.pinchT = -1;
            this.pinchCd = PINCH_EVERY;
            this.pinchFoe = null;
            act(ACT_NONE);
        }
    }

    /** Starts the recall phase: sinks back and despawns once the phase is over. */
    public void recall(boolean byUser) {
        // Skips the client, a crab already recalling, and a removed one, so repeated calls do not
        // replay the effects.
        if (method_37908().field_9236 || phase() == PHASE_RECALL || method_31481()) return;
        setPhase(PHASE_RECALL);
        act(ACT_NONE);
        // Sends the CRAB_RECALL effect with the crab's position to players within 64 blocks.
        TideNet.near((class_3218) method_37908(), method_19538(), 64, TideNet.FX_CRAB,
                method_5628(), b -> { b.writeByte(TideNet.CRAB_RECALL); TideNet.pos(b, method_19538()); });
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                TideSounds.SPLASH, class_3419.field_15254, 1, 0.8F);
    }

    /** Apply the cooldown start to the owner's live state. */
    private void cooled(class_1309 o) {
        var st = TideTechnique.peek(o);
        if (st != null) {
            TideTechnique.cooldown(o, st, TideTechnique.CD_CRAB, cfg().crabCooldown);
            // Clears st.crab only when it still points at this crab, so a newer crab stored there
            // is left in place.
            if (st.crab == this) st.crab = null;
        }
    }

    // --- damage ---

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // a recalling crab takes no damage
        if (phase() == PHASE_RECALL) return false;
        class_1297 attacker = source.method_5529();
        if (attacker != null && this.owner != null) {
            // Hits whose attacker's UUID equals the owner's are rejected outright.
            if (this.owner.equals(attacker.method_5667())) return false;
        }
        // hits from behind or from below deal extra damage
        class_243 hit = source.method_5510();
        if (hit != null) {
            class_243 rel = hit.method_1020(method_19538());
            class_243 look = class_243.method_1030(0, method_43078());
            // By operator precedence, this reads (horizontal offset not near zero and its
            // direction behind the facing, dot below -0.35) or (hit origin more than 0.3 below).
            // The 1e-4 check keeps a near-zero vector from being normalized. Either case
            // multiplies damage by 1.5, so 8 becomes 12.
            if (rel.method_18805(1, 0, 1).method_1027() > 1e-4
                    && rel.method_18805(1, 0, 1).method_1029().method_1026(look) < -0.35
                    || rel.field_1351 < -0.3) amount *= 1.5F;
        }
        boolean hurt = super.method_5643(source, amount);
        // A flinch is shown only for a hit that landed, outside a pinch, and while the crab is
        // still alive, so it never interrupts a swing animation.
        if (hurt && !method_37908().field_9236 && pinchT < 0 && method_5805()) act(ACT_FLINCH);
        return hurt;
    }

    @Override
    public void method_6078(class_1282 src) {
        // Counts the break, sends CRAB_BREAK to players within 64 blocks and plays the break
        // sound, all server-side only.
        super.method_6078(src);
        if (method_37908().field_9236) return;
        breaks++;
        TideNet.near((class_3218) method_37908(), method_19538(), 64, TideNet.FX_CRAB,
                method_5628(), b -> { b.writeByte(TideNet.CRAB_BREAK); TideNet.pos(b, method_19538()); });
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                TideSounds.CRAB_BREAK, class_3419.field_15254, 1.3F, 1);
        // start the owner's cooldown
        var owner = owner();
        if (owner != null) cooled(owner);
    }

    @Override
    protected void method_16077(class_1282 source, boolean causedByPlayer) {
        // no drops
    }

    @Override
    protected boolean method_27071() { return false; }

    @Override
    public boolean method_17326() { return true; }

    @Override
    public boolean method_5974(double distanceSquared) { return false; }

    @Nullable
    @Override
    protected class_3414 method_5994() { return null; }

    @Override
    protected void method_5712(class_2338 pos, class_2680 state) {
        method_5783(TideSounds.CRAB_WALK, 0.55F, 0.9F + this.field_5974.method_43057() * 0.2F);
    }

    @Override
    protected class_3414 method_6011(class_1282 source) { return TideSounds.SHIELD_HIT; }

    @Override
    protected class_3414 method_6002() { return TideSounds.CRAB_BREAK; }

    @Override
    public boolean method_5810() { return phase() == PHASE_ACTIVE; }

    @Override
    public void method_5652(class_2487 nbt) { super.method_5652(nbt); }

    @Override
    public void method_5749(class_2487 nbt) { super.method_5749(nbt); }

    @Override
    public boolean method_31746() { return false; }

    // --- animation ---

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        // Base controller chooses the animation in priority order: emerge, recall, death, then
        // walk or idle depending on whether the crab is moving.
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "base", 3, s -> {
            if (phase() == PHASE_EMERGE) return s.setAndContinue(
                    software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold("animation.tide_crab.emerge"));
            if (phase() == PHASE_RECALL) return s.setAndContinue(
                    software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold("animation.tide_crab.recall"));
            if (method_29504()) return s.setAndContinue(
                    software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold("animation.tide_crab.die"));
            return s.setAndContinue(software.bernie.geckolib.core.animation.RawAnimation.begin()
                    .thenLoop(s.isMoving() ? "animation.tide_crab.walk" : "animation.tide_crab.idle"));
        }));
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "act", 2, s -> {
            int a = action();
            int seq = actionSeq();
            // With no action, when dead, or outside the active phase, the controller stops and
            // records the current sequence, so a later action is compared against it.
            if (a == ACT_NONE || method_29504() || phase() != PHASE_ACTIVE) {
                this.clientActSeq = seq;
                return software.bernie.geckolib.core.object.PlayState.STOP;
            }
            // A new sequence forces a reset, so a repeated pinch or flinch replays from the start
            // instead of staying on its held last frame.
            if (seq != this.clientActSeq) {
                this.clientActSeq = seq;
                s.getController().forceAnimationReset();
            }
            String name = ACTS[Math.min(ACTS.length - 1, a)];
            // Guard loops while it remains the action; pinch and flinch play once and hold.
            var raw = a == ACT_GUARD
                    ? software.bernie.geckolib.core.animation.RawAnimation.begin().thenLoop("animation.tide_crab." + name)
                    : software.bernie.geckolib.core.animation.RawAnimation.begin().thenPlayAndHold("animation.tide_crab." + name);
            return s.setAndContinue(raw);
        }));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
