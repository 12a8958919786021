/*
 * A chain hook whose method_5773 runs a four-state machine kept in the synced STATE value. FLY
 * traces each step for a hit, HOOKED follows the entity whose id sits in TARGET, ANCHOR waits in
 * place, and BACK moves toward the owner until close enough to end. fly passes a hooked target to
 * ToolEffects.chainHit and an anchor point to ToolEffects.pullSelf, but only when the owner is a
 * class_3222. The owner is looked up from the synced OWNER id on every call, and life calls
 * method_31472 after 120 server-side calls whatever the state. setVelocity should follow
 * construction because it records the start point that range is measured from.
 */
package net.quatero.survival.tool;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
 * A thrown chain hook. It flies until it hooks a living target or anchors
 * into a surface, then {@link #BACK} retracts it toward its owner.
 */
public class ChainHookEntity extends class_1297 {
    /**
     * STATE values: FLY is the default from method_5693, fly sets HOOKED or ANCHOR, and back sets
     * BACK.
     */
    public static final byte FLY = 0, HOOKED = 1, ANCHOR = 2, BACK = 3;
    /**
     * OWNER and TARGET hold entity ids, -1 until set, so owner() and the HOOKED branch resolve
     * them through method_8469 on every call instead of keeping references.
     */
    private static final class_2940<Integer> OWNER = class_2945.method_12791(ChainHookEntity.class, class_2943.field_13327);
    private static final class_2940<Byte> STATE = class_2945.method_12791(ChainHookEntity.class, class_2943.field_13319);
    private static final class_2940<Boolean> SPEAR = class_2945.method_12791(ChainHookEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> TARGET = class_2945.method_12791(ChainHookEntity.class, class_2943.field_13327);

    /**
     * Defaults used only by the type-and-world constructor; the owner constructor overwrites
     * damage and range.
     */
    private float damage = 6f;
    private double range = 40;
    /**
     * class_243.field_1353 marks "unset": method_5773 compares against it by identity and takes
     * the current position on the first server pass if setVelocity never ran.
     */
    private class_243 start = class_243.field_1353;
    /**
     * life counts every server-side call and caps the whole hook at 120; held counts calls spent
     * in HOOKED or ANCHOR and is reset to 0 by back.
     */
    private int life, held;
    /**
     * Totals across all hooks, raised in fly on each hook or anchor and never reset here.
     */
    public static int hooked, anchored;

    public ChainHookEntity(class_1299<? extends ChainHookEntity> t, class_1937 w) { super(t, w); }

    public ChainHookEntity(class_1937 w, class_1657 owner, float damage, double range, boolean spear) {
        this(Tools.CHAIN_ENTITY, w);
        this.damage = damage;
        this.range = range;
        field_6011.method_12778(OWNER, owner.method_5628());
        field_6011.method_12778(SPEAR, spear);
    }

    @Override protected void method_5693() {
        field_6011.method_12784(OWNER, -1);
        field_6011.method_12784(STATE, FLY);
        field_6011.method_12784(SPEAR, false);
        field_6011.method_12784(TARGET, -1);
    }

    public float damage() { return damage; }
    public boolean spear() { return field_6011.method_12789(SPEAR); }
    public byte state() { return field_6011.method_12789(STATE); }

    @Nullable public class_1657 owner() {
        class_1297 e = method_37908().method_8469(field_6011.method_12789(OWNER));
        return e instanceof class_1657 p ? p : null;
    }

    public double range() { return range; }

    /**
     * The direction is normalised and scaled by speed, and spread is not used: (3,4,0) at speed 2
     * gives (1.2,1.6,0). start is recorded here so fly can compare distance travelled against
     * range.
     */
    public void setVelocity(double x, double y, double z, float speed, float spread) {
        method_18799(new class_243(x, y, z).method_1029().method_1021(speed));
        start = method_19538();
    }

    @Override public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) {
            // On the field_9236 side only FLY and BACK move, by one velocity step per call;
            // hooking and retraction decisions are made on the server only.
            if (state() == FLY || state() == BACK) method_33574(method_19538().method_1019(method_18798()));
            return;
        }
        class_1657 owner = owner();
        // A null or non-method_5805 owner, or the 121st call, ends the hook in any state, which
        // also bounds HOOKED and ANCHOR.
        if (owner == null || !owner.method_5805() || ++life > 120) { method_31472(); return; }
        if (start == class_243.field_1353) start = method_19538();
        switch (state()) {
            case FLY -> fly(owner);
            case HOOKED -> {
                class_1297 t = method_37908().method_8469(field_6011.method_12789(TARGET));
                if (t != null) method_33574(t.method_5829().method_1005());
                // held reaches 7 on the seventh call spent following the target, which triggers
                // back; ANCHOR waits until the ninth call.
                if (++held > 6) back();
            }
            case ANCHOR -> { if (++held > 8) { back(); } }
            default -> { // BACK: burst toward the owner
                // Aims 0.4 below the owner's method_33571 point and ends within 1.6 blocks. Each
                // step is at most 3.5, so with the owner still, a hook 10 away steps 3.5, then
                // 3.5, then the remaining 3.0, and ends on the next call.
                class_243 to = owner.method_33571().method_1031(0, -0.4, 0).method_1020(method_19538());
                if (to.method_1033() < 1.6) { method_31472(); return; }
                class_243 v = to.method_1029().method_1021(Math.min(3.5, to.method_1033()));
                method_18799(v);
                method_33574(method_19538().method_1019(v));
            }
        }
    }

    void back() {
        field_6011.method_12778(STATE, BACK);
        held = 0;
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), class_3417.field_24064, class_3419.field_15248, 0.8f, 0.7f);
    }

    void fly(class_1657 owner) {
        class_243 p = method_19538(), v = method_18798(), next = p.method_1019(v);
        // Range is checked against the straight distance from start before stepping, so the hook
        // can pass range by up to one step.
        if (p.method_1022(start) > range) { back(); return; }
        class_3965 block = method_37908().method_17742(new class_3959(p, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        // Clipping next to the first block hit stops the entity search below from finding targets
        // behind a surface.
        if (block.method_17783() != class_239.class_240.field_1333) next = block.method_17784();
        // The swept box is grown by 0.4. A target must be a method_5805 class_1309 that is not
        // method_7325, not the owner, and neither the owner's summon nor an ally according to
        // Techniques.
        class_3966 hit = class_1675.method_18077(method_37908(), this, p, next, method_5829().method_18804(v).method_1014(0.4),
                e -> e instanceof class_1309 l && l.method_5805() && !l.method_7325() && e != owner
                        && !Techniques.ownSummon(owner, e) && !Techniques.allied(owner, e));
        // An entity hit takes priority over a block hit on the same step. Both branches require a
        // class_3222 owner; without one the hook just keeps flying.
        if (hit != null && hit.method_17782() instanceof class_1309 t && owner instanceof class_3222 sp) {
            method_33574(t.method_5829().method_1005());
            field_6011.method_12778(TARGET, t.method_5628());
            field_6011.method_12778(STATE, HOOKED);
            hooked++;
            ToolEffects.chainHit(sp, t, this);
            return;
        }
        if (block.method_17783() != class_239.class_240.field_1333 && owner instanceof class_3222 sp) {
            method_33574(block.method_17784());
            field_6011.method_12778(STATE, ANCHOR);
            anchored++;
            ToolEffects.pullSelf(sp, block.method_17784());
            ((class_3218) method_37908()).method_43128(null, method_23317(), method_23318(), method_23321(), class_3417.field_24062, class_3419.field_15248, 1f, 0.8f);
            return;
        }
        // With no hit, velocity is damped by 0.995 and lowered by 0.012, so (2,0,0) becomes
        // (1.99,-0.012,0).
        method_33574(next);
        method_18799(v.method_1021(0.995).method_1031(0, -0.012, 0));
    }

    @Override protected void method_5749(class_2487 nbt) {}
    @Override protected void method_5652(class_2487 nbt) {}
    @Override public boolean method_31746() { return false; }
    /**
     * Returns true while d is below 25600, which is 160 squared.
     */
    @Override public boolean method_5640(double d) { return d < 160 * 160; }
}
