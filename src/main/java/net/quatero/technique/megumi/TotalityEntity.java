/*
 * Runs the combat brain of the Totality shikigami, a ground fighter that claws at close range and
 * pounces from mid range. Each tick `brain` counts down the claw and pounce cooldowns and then
 * takes the first branch that applies: finish an active leap, follow the owner, start a pounce,
 * claw, or chase. A pounce is split across two calls. `brain` stores the target spot in `leapAt`,
 * plays the crouch and starts telegraph kind 0. `onTelegraphDone` then launches toward `leapAt`
 * and arms `leaping` and `leapHit`, which the next ticks of `brain` read to land one claw in
 * mid-air.
 */
package net.quatero.technique.megumi;

import net.quatero.Net;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

public class TotalityEntity extends ShikigamiEntity {

    /**
     * Each constant is the position of the same-named clip in `CLIPS`, so the two must keep the
     * same order.
     */
    public static final int C_IDLE = 0, C_RUN = 1, C_CLAW = 2, C_CROUCH = 3, C_LEAP = 4;
    private static final String[] CLIPS = {"idle", "run", "claw", "crouch", "leap"};

    /**
     * Ticks left until the next ground claw; a ground claw resets it to `tsTotalityClawEvery`, but
     * the claw landed during a leap does not touch it.
     */
    int clawCd;
    /** cooldown between pounces */
    int pounceCd;
    /** remaining in-air ticks after a leap (collision with foe = claw) */
    int leaping;
    /**
     * The foe's position taken when the crouch starts; the launch aims here, not at where the foe
     * is when the telegraph ends.
     */
    @Nullable
    class_243 leapAt;
    /**
     * Set by the first in-air contact so that a leap deals at most one claw.
     */
    boolean leapHit;

    public TotalityEntity(class_1299<? extends class_1314> t, class_1937 l) {
        super(t, l);
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 50)
                .method_26868(class_5134.field_23719, 0.45)
                .method_26868(class_5134.field_23717, 32)
                .method_26868(class_5134.field_23721, 8)
                .method_26868(class_5134.field_23718, 0.4);
    }

    @Override
    public Shikigami kind() {
        return Shikigami.TOTALITY;
    }

    @Override
    public String model() {
        return "totality";
    }

    @Override
    protected String[] clips() {
        return CLIPS;
    }

    /**
     * Branch order matters: an active leap returns before any targeting, so nothing else can
     * interrupt a leap in flight.
     */
    @Override
    protected void brain(@Nullable class_1309 owner, @Nullable class_1309 foe) {
        if (clawCd > 0) clawCd--;
        if (pounceCd > 0) pounceCd--;
        if (leaping > 0) {
            leaping--;
            // Contact test: own bounding box grown by 0.6 on every side, checked for overlap with
            // the foe's box.
            if (foe != null && !leapHit && method_5829().method_1014(0.6).method_994(foe.method_5829())) {
                leapHit = true;
                claw(foe);
            }
            // `leaping` starts at 20, so it drops below 8 only after 13 ticks; touching ground
            // earlier, as on the launch tick, does not end the leap.
            if (method_24828() && leaping < 8) leaping = 0;
            return;
        }
        if (foe == null) {
            if (owner != null) followOwner(owner, 1.0);
            return;
        }
        double d = method_5739(foe);
        // Pounce only from the ground, with line of sight, off cooldown, and with distance inside
        // the configured min–max band.
        if (pounceCd <= 0 && d >= cfg().tsTotalityPounceMin && d <= cfg().tsTotalityPounceMax && method_24828() && method_6057(foe)) {
            leapAt = foe.method_19538();
            face(foe);
            act(C_CROUCH);
            telegraph(0, cfg().tsTotalityPounceCrouch);
            TenShadowsNet.tele(this, Net.watching(this), method_5628(), 0, leapAt, method_36454(), cfg().tsTotalityPounceCrouch);
            TenShadowsSounds.play(this, TenShadowsSounds.DOG_GROWL, 1.0f, 0.7f);
            return;
        }
        // Claw reach grows with the foe's size: 2.3 plus half its width, e.g. 2.6 for a foe 0.6
        // wide.
        if (d <= 2.3 + foe.method_17681() / 2.0f && clawCd <= 0) {
            face(foe);
            claw(foe);
            clawCd = cfg().tsTotalityClawEvery;
            return;
        }
        moveTo(foe.method_19538(), 1.0);
        method_5988().method_6226(foe, 30.0f, 30.0f);
    }

    private void claw(class_1309 foe) {
        act(C_CLAW);
        // Pitch is randomised between 0.9 and 1.1.
        TenShadowsSounds.play(this, TenShadowsSounds.TOTALITY_CLAW, 1.0f, 0.9f + field_5974.method_43057() * 0.2f);
        // The hit effect is sent only when `strike` reports a hit, at 60% of the foe's height.
        if (strike(foe, source(TenShadowsTechnique.TOTALITY_CLAW), cfg().tsTotalityClaw))
            TenShadowsNet.hit(this, 1, foe.method_19538().method_1031(0, foe.method_17682() * 0.6, 0), method_33571(), foe);
    }

    @Override
    protected void onTelegraphDone(int kind) {
        if (kind == 0 && leapAt != null) {
            // Only the horizontal offset sets direction; the vertical launch speed is fixed at
            // 0.42.
            class_243 to = leapAt.method_1020(method_19538());
            class_243 flat = new class_243(to.field_1352, 0, to.field_1350);
            double l = flat.method_1033();
            // Speed grows with distance and is capped: 5 blocks gives 0.18·5+0.3 = 1.2, and 8
            // blocks gives 1.74, capped to 1.6. Under 0.001 blocks the horizontal velocity is
            // zero.
            class_243 v = l < 1.0E-3 ? class_243.field_1353 : flat.method_1029().method_1021(Math.min(1.6, 0.18 * l + 0.3));
            method_18800(v.field_1352, 0.42, v.field_1350);
            field_6007 = true;
            act(C_LEAP);
            // Opens the 20-tick in-air window that `brain` counts down.
            leaping = 20;
            leapHit = false;
            pounceCd = cfg().tsTotalityPounceCooldown;
            TenShadowsSounds.play(this, TenShadowsSounds.TOTALITY_ROAR, 0.8f, 1.2f);
        }
    }

    @Override
    protected void onTelegraphCancelled(int kind) {
        // A cancelled crouch costs half the usual cooldown; for example, a cooldown of 40 becomes
        // 20.
        pounceCd = cfg().tsTotalityPounceCooldown / 2;
    }

}
