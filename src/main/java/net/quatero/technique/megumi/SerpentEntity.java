/*
 * Runs a server-side, tick-driven attack cycle for the serpent shikigami. It waits in a ring
 * stage, rises and bites the nearest eligible creature at its position, carries the victim along
 * the grip curves in SerpentGrip, then sinks and either lies in wait for its foe or is recalled.
 * The stage and stageT fields drive every step: next() resets the counter and starts the hold or
 * sink animation, and rise() also locks the yaw so the grip offsets stay aligned. A bitten victim
 * is kept by UUID for server lookups and mirrored as an entity id in tracked data, and release()
 * clears both.
 */
package net.quatero.technique.megumi;

import java.util.UUID;

import net.quatero.Net;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

public class SerpentEntity extends ShikigamiEntity {
    public static final int C_RISE = 0;
    public static final int C_RISE2 = 1;
    public static final int C_BITE = 2;
    public static final int C_HOLD = 3;
    public static final int C_SINK = 4;
    /**
     * Positions line up with the C_ constants: C_BITE gives "rise", C_HOLD "lift", C_SINK "sink",
     * and the first two both give "idle".
     */
    private static final String[] CLIPS = {"idle", "idle", "rise", "lift", "sink"};

    public static final int S_RING   = 0;
    public static final int S_RISE   = 1;
    public static final int S_HOLD   = 2;
    public static final int S_SINK   = 3;
    public static final int S_WAIT = 4;
    /**
     * stageT is incremented before the switch in the tick method, so the first tick of every stage
     * sees 1, and these limits count from there.
     */
    public static final int RISE_TICKS = 10;
    public static final int BITE_AT = 3;
    public static final int SINK_TICKS = 12;
    public static final int RELEASE_AT = 6;
    public static final int WAIT_TICKS = 40;
    /**
     * Grip curves are read LAG ticks behind stageT, so the victim trails the animation: at rise
     * tick 3, when the bite lands, the offset is RISE[1], and ticks 1 and 2 clamp to RISE[0].
     */
    static final int LAG = 2;

    /**
     * Entity id of the held victim, or -1 when none, so clients can find it; the server logic uses
     * the held UUID instead.
     */
    private static final class_2940<Integer> HELD = class_2945.method_12791(SerpentEntity.class, class_2943.field_13327);

    int stage = S_RING;
    int stageT;
    @Nullable UUID held;
    float heldDamage;
    double heldBaseY;
    /**
     * NaN means unlocked. rise() stores the current yaw here and the end of the sink stage resets
     * it; while it is set, each tick forces the yaw and brain() stops turning toward the foe.
     */
    float lockYaw = Float.NaN;

    public class_243 clientGrip;
    public double clientGripAt = -1;

    public SerpentEntity(class_1299<? extends class_1314> t, class_1937 level) {
        super(t, level);
        method_5875(true);
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 40)
                .method_26868(class_5134.field_23719, 0)
                .method_26868(class_5134.field_23717, 24)
                .method_26868(class_5134.field_23718, 1);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(HELD, -1);
    }

    @Override public Shikigami kind() { return Shikigami.SERPENT; }
    @Override public String model() { return "serpent"; }
    @Override protected String[] clips() { return CLIPS; }
    @Override protected boolean fallImmune() { return true; }

    /**
     * Also used by a wild serpent to attack again from S_WAIT after teleporting onto its foe; the
     * ring length is sent to players within 64 blocks.
     */
    public void startRing() {
        stage = S_RING;
        stageT = 0;
        setPhase(3);
        class_243 c = method_19538();
        TenShadowsNet.tele(this, Net.near((class_3218) method_37908(), c, 64), method_5628(), 3, c, 1.3F, cfg().tsSerpentRing);
        TenShadowsSounds.play(this, TenShadowsSounds.SERPENT_RUMBLE, 1.2F, 1.0F);
    }

    public int stage() { return stage; }
    @Nullable public UUID held() { return held; }
    public int heldId() { return field_6011.method_12789(HELD); }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        // In phase 2, or in phase 0 outside the ring stage, the cycle freezes and stageT does not
        // advance.
        if (phase() == 2 || (phase() == 0 && stage != S_RING)) return;
        // Velocity is zeroed on every active tick so the position, which is the origin of all grip
        // offsets, does not drift.
        method_18799(class_243.field_1353);
        if (!Float.isNaN(lockYaw)) {
            method_36456(lockYaw);
            method_5636(lockYaw);
            method_5847(lockYaw);
        }
        stageT++;
        switch (stage) {
            case S_RING -> {
                if (phase() != 3) setPhase(3);
                if (stageT >= cfg().tsSerpentRing) rise();
            }
            case S_RISE -> {
                if (stageT == BITE_AT) bite();
                class_1309 h = heldEntity();
                if (h != null) hold(h, SerpentGrip.RISE, stageT);
                // A missed bite skips the hold and goes straight to sinking.
                if (stageT >= RISE_TICKS) next(held != null ? S_HOLD : S_SINK);
            }
            case S_HOLD -> {
                class_1309 h = heldEntity();
                // There are three exits: the victim is gone or dead, the configured hold time has
                // run out, or the damage taken while holding has reached the free threshold.
                if (h == null || stageT >= cfg().tsSerpentHold || heldDamage >= cfg().tsSerpentFree) {
                    next(S_SINK);
                    return;
                }
                hold(h, SerpentGrip.LIFT, stageT);
            }
            case S_SINK -> {
                class_1309 h = heldEntity();
                // The victim follows the sink curve through sink tick 5 and is let go from tick 6;
                // release runs only once because it clears held.
                if (h != null && stageT < RELEASE_AT) hold(h, SerpentGrip.SINK, stageT);
                else if (held != null) release();
                if (stageT >= SINK_TICKS) {
                    lockYaw = Float.NaN;
                    // A wild serpent loops into S_WAIT instead of leaving; any other serpent is
                    // recalled, and recall releases first.
                    if (wild()) { next(S_WAIT); setPhase(3); }
                    else beginRecall();
                }
            }
            case S_WAIT -> {
                class_1309 f = foePlayer();
                if (f == null) { Taming.onFoeLost(this); return; }
                if (stageT >= WAIT_TICKS) {
                    // After WAIT_TICKS (40) the serpent teleports to the foe's feet, keeping its
                    // own yaw with pitch 0, and restarts the ring there.
                    method_5808(f.method_23317(), f.method_23318(), f.method_23321(), method_36454(), 0);
                    startRing();
                }
            }
        }
    }

    /**
     * Each stage counts from zero. Entering S_SINK plays the sink clip and effect at the current
     * position, entering S_HOLD plays the hold clip, and rise() sets the rise clip itself.
     */
    private void next(int s) {
        stage = s;
        stageT = 0;
        if (s == S_SINK) {
            act(C_SINK);
            class_243 c = method_19538();
            TenShadowsNet.fxNear((class_3218) method_37908(), c, 64, TenShadowsNet.FX_HIT, method_5628(), b -> { b.writeByte(10); TenShadowsNet.pos(b, c); TenShadowsNet.pos(b, c); });
        }
        if (s == S_HOLD) act(C_HOLD);
    }

    /**
     * Locks the current yaw so the rise, lift and sink curves all rotate by the same angle, and
     * clears the damage total used to break free from the hold.
     */
    private void rise() {
        setPhase(1);
        phaseTOverride();
        lockYaw = method_36454();
        next(S_RISE);
        act(C_BITE);
        heldDamage = 0;
        TenShadowsSounds.play(this, TenShadowsSounds.SERPENT_BITE, 1.2F, 1.0F);
        class_243 c = method_19538();
        TenShadowsNet.fxNear((class_3218) method_37908(), c, 64, TenShadowsNet.FX_HIT, method_5628(), b -> { b.writeByte(9); TenShadowsNet.pos(b, c); TenShadowsNet.pos(b, c); });
    }

    private void bite() {
        class_243 m = method_19538();
        // Starting the best distance at 1.3 squared limits the bite to 1.3 blocks horizontally.
        class_1309 best = null; double bd = 1.3 * 1.3;
        for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1009(1.5, 1.0, 1.5), this::canSplash)) {
            // Distance is taken at the candidate's own height, so it is horizontal only; height is
            // checked separately and must be within 1.5 blocks.
            double d = e.method_5649(m.field_1352, e.method_23318(), m.field_1350);
            if (d <= bd && Math.abs(e.method_23318() - m.field_1351) < 1.5) { bd = d; best = e; }
        }
        if (best == null) return;
        class_1282 src = sourceAt(TenShadowsTechnique.SERPENT_BITE, m, best);
        // A victim is held only if the damage went through and it survived; heldBaseY keeps its
        // starting height as a floor for the carry.
        if (best.method_5643(src, scaled(cfg().tsSerpentBite)) && best.method_5805()) {
            held = best.method_5667();
            heldBaseY = best.method_23318();
            field_6011.method_12778(HELD, best.method_5628());
            class_1309 hit = best;
            TenShadowsNet.hit(this, 0, hit.method_19538().method_1031(0, hit.method_17682() * 0.5, 0), hit.method_19538().method_1031(0, 1, 0), hit);
        }
    }

    private void phaseTOverride() {
        phaseT = 8;
    }

    @Nullable
    private class_1309 heldEntity() {
        // Returns null on the client, when nothing is held, or when the UUID no longer resolves to
        // a living entity in this world.
        if (held == null || !(method_37908() instanceof class_3218 sl)) return null;
        return sl.method_14190(held) instanceof class_1309 l && l.method_5805() ? l : null;
    }

    /**
     * Rotates the local offset around the vertical axis by a yaw given in degrees and adds it to
     * the feet. Example: yaw 90 gives c=0 and s=1, so the offset {0, 0.888, 0.715} becomes
     * (-0.715, +0.888, 0).
     */
    public static class_243 gripWorld(class_243 feet, float yaw, float[] off) {
        float r = yaw * 0.017453292F;
        float c = class_3532.method_15362(r), s = class_3532.method_15374(r);
        return feet.method_1031(off[0] * c - off[2] * s, off[1], off[0] * s + off[2] * c);
    }

    private void hold(class_1309 victim, float[][] curve, int t) {
        class_243 g = gripWorld(method_19538(), method_43078(), SerpentGrip.at(curve, t - LAG));
        // The grip point sets the victim's middle, and the victim is never lowered below the
        // height it was bitten at.
        class_243 want = new class_243(g.field_1352, Math.max(heldBaseY, g.field_1351 - victim.method_17682() * 0.5), g.field_1350);
        // Fall distance and velocity are cleared every tick so the carry does not count as a fall.
        victim.field_6017 = 0;
        victim.method_18799(class_243.field_1353);
        // The victim moves only when it is more than 0.2 blocks off (squared 0.04). Players are
        // moved through their connection; other entities are placed directly.
        if (victim.method_5707(want) > 0.04) {
            if (victim instanceof class_3222 sp) sp.field_13987.method_14363(want.field_1352, want.field_1351, want.field_1350, sp.method_36454(), sp.method_36455());
            else victim.method_5808(want.field_1352, want.field_1351, want.field_1350, victim.method_36454(), victim.method_36455());
        }
    }

    /**
     * Clears both the UUID and the tracked id; with nothing held it only writes -1 again.
     */
    private void release() {
        class_1309 h = heldEntity();
        if (h != null) h.field_6017 = 0;
        held = null;
        field_6011.method_12778(HELD, -1);
    }

    @Override
    protected void onHurt(class_1282 s, float before, float dealt) {
        // Only hits taken during S_HOLD count toward breaking free, and they add the before
        // amount, not dealt.
        if (stage == S_HOLD) heldDamage += before;
    }

    @Override
    public void beginRecall() { release(); super.beginRecall(); }

    @Override
    public void method_6078(class_1282 s) { release(); super.method_6078(s); }

    @Override
    protected void brain(@Nullable class_1309 o, @Nullable class_1309 f) {
        // Navigation is stopped on every call, and the serpent turns to face the foe only while
        // its yaw is unlocked.
        method_5942().method_6340();
        if (f != null && Float.isNaN(lockYaw)) method_5988().method_6226(f, 30, 30);
    }

    @Override
    public boolean method_5810() { return false; }

    protected void method_6070() {}

}
