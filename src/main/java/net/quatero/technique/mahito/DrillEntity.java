/*
 * Runs a projectile fired along the caster's look direction that moves through four states kept in
 * tracked data. FLY sweeps each tick's step for the nearest eligible living entity and for a block
 * hit. HOOK drags a struck target toward the caster, ANCHOR pulls the caster toward a surface, and
 * BACK homes in and then removes the drill. shoot creates and spawns a drill, out reports whether
 * an owner already has a live one, and the damage override wears down hp until removal. Tick logic
 * is skipped when the world's field_9236 flag is set, and the static counters are shared by every
 * drill.
 */
package net.quatero.technique.mahito;

import java.util.List;
import java.util.Optional;

import net.quatero.Quatero;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2743;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Mahito's Transfiguration Drill.
 *
 * <p>Fires from the caster and travels in a straight line. On hitting a living entity it latches
 * onto the target and drags it toward the caster. On hitting terrain it anchors to the surface and
 * pulls the caster toward it (a grapple). Enough damage destroys the drill.
 */
public class DrillEntity extends class_1297 {

    /**
     * State values are stored in STATE; any value outside FLY, HOOK and ANCHOR runs the BACK
     * branch of method_5773.
     */
    public static final int FLY = 0;
    /** Latched onto an entity (dragging it to the caster). */
    public static final int HOOK = 1;
    /** Anchored to a block (dragging the caster toward the surface). */
    public static final int ANCHOR = 2;
    /** Returning to the caster. */
    public static final int BACK = 3;

    /**
     * OWNER and TARGET hold entity ids, which method_5693 sets to -1 when unset; STATE holds one
     * of the state constants.
     */
    static final class_2940<Integer> OWNER = class_2945.method_12791(DrillEntity.class, class_2943.field_13327);
    static final class_2940<Integer> STATE = class_2945.method_12791(DrillEntity.class, class_2943.field_13327);
    static final class_2940<Integer> TARGET = class_2945.method_12791(DrillEntity.class, class_2943.field_13327);

    public static final class_5321<class_8110> DRILL =
            class_5321.method_29179(class_7924.field_42534, Quatero.id("mahito_drill"));

    /**
     * Set once by shoot and scaled by mhDrillSpeed each FLY tick; a drill built any other way
     * keeps class_243.field_1353.
     */
    class_243 dir = class_243.field_1353;
    /**
     * Distance covered in FLY, compared with mhDrillRange to switch to BACK.
     */
    double flown;
    /**
     * Ticks since the last setState, which drive the HOOK, ANCHOR and BACK timeouts.
     */
    int stateT;
    /**
     * Total ticks alive; past 200 the drill is removed whatever its state.
     */
    int life;
    /**
     * Starts at mhDrillHp and falls with each accepted hit in method_5643.
     */
    float hp;

    /**
     * Cumulative counters: successful strikes, surface anchors, drills destroyed by damage.
     */
    public static int hits;
    public static int anchors;
    public static int cuts;

    public DrillEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
        this.hp = MahitoModule.CONFIG.mhDrillHp;
    }

    @Override
    protected void method_5693() {
        field_6011.method_12784(OWNER, -1);
        field_6011.method_12784(STATE, FLY);
        field_6011.method_12784(TARGET, -1);
    }

    public int ownerId() {
        return field_6011.method_12789(OWNER);
    }

    public int state() {
        return field_6011.method_12789(STATE);
    }

    public int target() {
        return field_6011.method_12789(TARGET);
    }

    /**
     * Resetting stateT here makes each state's limit count from entry: 8 ticks for HOOK, 30 for
     * ANCHOR, 6 for BACK.
     */
    void setState(int s) {
        field_6011.method_12778(STATE, s);
        this.stateT = 0;
    }

    /**
     * Launches a drill from {@code owner} along its look direction and spawns it in the world.
     */
    static DrillEntity shoot(class_1309 owner) {
        DrillEntity e = new DrillEntity(MahitoModule.DRILL, owner.method_37908());
        e.field_6011.method_12778(OWNER, owner.method_5628());
        e.dir = owner.method_5720();
        // Spawn just below eye level, slightly ahead along the look direction.
        class_243 hand = owner.method_33571()
                .method_1031(0, -0.3, 0)
                .method_1019(e.dir.method_1021(0.8));
        // For example, a caster looking straight along +Z gets a spawn point 0.3 below and 0.8
        // ahead of its eye point.
        e.method_5808(hand.field_1352, hand.field_1351, hand.field_1350, owner.method_36454(), owner.method_36455());
        owner.method_37908().method_8649(e);
        return e;
    }

    @Nullable
    class_1309 owner() {
        // Null unless the entity with ownerId exists, is a class_1309 and passes method_5805;
        // method_5773 removes the drill on null.
        return method_37908().method_8469(ownerId()) instanceof class_1309 o && o.method_5805() ? o : null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        TransfigConfig C = MahitoModule.CONFIG;
        class_1309 owner = owner();
        // The squared distance is compared with 1600, so the drill is removed once the owner is
        // more than 40 blocks away.
        if (owner == null || ++life > 200 || owner.method_5858(this) > 40 * 40) {
            method_31472();
            return;
        }
        // Incremented before the switch, so the first tick after a setState already sees stateT
        // equal to 1.
        stateT++;
        switch (state()) {
            case FLY -> {
                class_243 from = method_19538();
                class_243 step = dir.method_1021(C.mhDrillSpeed);
                class_243 to = from.method_1019(step);
                class_1309 best = null;
                double bd = Double.MAX_VALUE;
                // Candidates come from the step's box grown by 0.6, without the owner; each one's
                // box grown by 0.35 is ray-tested from from to to, and the nearest hit point wins.
                for (class_1309 e : method_37908().method_8390(class_1309.class,
                        new class_238(from, to).method_1014(0.6),
                        e -> e != owner && e.method_5805() && !e.method_7325())) {
                    var hit = e.method_5829().method_1014(0.35).method_992(from, to);
                    if (hit.isEmpty() || !Techniques.canAffect(owner, e, false)) continue;
                    // Can't drag the caster's own live transfiguration around.
                    if (e instanceof TransfiguredEntity te && owner.method_5667().equals(te.method_6139())) continue;
                    double d = hit.get().method_1025(from);
                    if (d < bd) {
                        bd = d;
                        best = e;
                    }
                }
                class_3965 block = method_37908().method_17742(
                        new class_3959(from, to, class_3959.class_3960.field_17558,
                                class_3959.class_242.field_1348, this));
                // An entity wins only if the block ray missed or the block hit is farther away;
                // e.g. an entity hit 2 blocks out (bd 4) beats a wall 3 blocks out (9).
                if (best != null && (block.method_17783() == class_239.class_240.field_1333
                        || block.method_17784().method_1025(from) > bd)) {
                    // The damage source is built from the DRILL key, with the drill and the owner
                    // as its entities; only a true result latches onto the target.
                    if (best.method_5643(new class_1282(method_37908().method_30349().method_30530(class_7924.field_42534)
                            .method_40290(DRILL), this, owner), C.mhDrillDamage)) {
                        hits++;
                        field_6011.method_12778(TARGET, best.method_5628());
                        setState(HOOK);
                        // Snaps to 55% of the target's height, the same point HOOK keeps
                        // following.
                        method_33574(best.method_19538().method_1031(0, best.method_17682() * 0.55, 0));
                        MahitoSounds.play(this, MahitoSounds.DRILL_HIT, 1f, 1f);
                    } else {
                        // Damage was rejected -> straight back.
                        setState(BACK);
                    }
                } else if (block.method_17783() != class_239.class_240.field_1333) {
                    // Surface anchor -> grapple the caster in.
                    method_33574(block.method_17784());
                    anchors++;
                    setState(ANCHOR);
                    MahitoSounds.play(this, MahitoSounds.DRILL_HIT, 1f, 0.8f);
                } else {
                    // With no hit it advances the full step; e.g. at speed 1.5 and range 24 it
                    // turns back after 16 ticks.
                    method_33574(to);
                    flown += step.method_1033();
                    if (flown >= C.mhDrillRange) setState(BACK);
                }
            }
            case HOOK -> {
                // HOOK ends when the target id no longer resolves to a living class_1309 or after
                // 8 ticks in the state.
                if (!(method_37908().method_8469(target()) instanceof class_1309 t) || !t.method_5805()
                        || stateT > 8) {
                    setState(BACK);
                    return;
                }
                class_243 away = owner.method_19538().method_1020(t.method_19538());
                // Pull the target toward the caster while it is still farther than 1.6 blocks.
                if (away.method_1033() > 1.6 && !MahitoBreak.on("drill")) {
                    // The pull size is mhDrillPull * 0.2, e.g. 0.8 for a pull of 4; the vertical
                    // part is halved plus 0.08 and never below 0.05, so the target is lifted
                    // slightly.
                    class_243 pull = away.method_1029().method_1021(C.mhDrillPull / 8.0 * 1.6);
                    t.method_18800(pull.field_1352, Math.max(0.05, pull.field_1351 * 0.5 + 0.08), pull.field_1350);
                    t.field_6037 = true;
                }
                // Keeps the drill on the target even on ticks where the pull is skipped.
                method_33574(t.method_19538().method_1031(0, t.method_17682() * 0.55, 0));
            }
            case ANCHOR -> {
                // Vector from the owner's mid-height to the drill.
                class_243 toward = method_19538().method_1020(owner.method_19538().method_1031(0, owner.method_17682() * 0.5, 0));
                // Owner field_6017 is zeroed on exit and on every pulling tick.
                if (toward.method_1033() < 1.4 || stateT > 30) {
                    owner.field_6017 = 0f;
                    setState(BACK);
                    return;
                }
                // Sets the owner's velocity outright to the unit direction times mhDrillFly
                // instead of adding to it.
                owner.method_18799(toward.method_1029().method_1021(C.mhDrillFly));
                owner.field_6037 = true;
                owner.field_6017 = 0f;
                if (owner instanceof class_3222 sp)
                    sp.field_13987.method_14364(new class_2743(sp));
            }
            default -> { // BACK
                // Home point is 0.4 below the owner's eye point.
                class_243 home = owner.method_33571().method_1031(0, -0.4, 0);
                class_243 d = home.method_1020(method_19538());
                // Each tick closes 45% of the gap; e.g. a 10-block gap goes 5.5, 3.03, 1.66, 0.91,
                // and is removed on the next check.
                if (d.method_1033() < 1.5 || stateT > 6) {
                    method_31472();
                    return;
                }
                method_33574(method_19538().method_1019(d.method_1021(0.45)));
            }
        }
    }

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        // Damage is refused when the world flag is set or after method_31481 reports removal.
        if (method_37908().field_9236 || method_31481()) return false;
        // The comparison is by reference, so when owner() is null a source whose method_5529 is
        // null is ignored too.
        if (src.method_5529() == owner()) return false; // can't "cut" its own drill
        hp -= amount;
        if (hp <= 0) {
            cuts++;
            method_31472(); // destroyed by damage
        }
        // Any accepted hit returns true, even one that leaves hp above zero.
        return true;
    }

    @Override
    public boolean method_5863() {
        return true;
    }

    @Override
    public boolean method_5640(double d) {
        return true;
    }

    /**
     * Both class_2487 hooks are empty, so none of the drill's fields go into or come out of the
     * tag.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    /** Whether {@code owner} already has a live drill out. */
    static boolean out(class_3218 world, class_1309 owner) {
        // Searches the owner's box grown by 48, which is wider than the 40-block distance at which
        // method_5773 removes a drill.
        for (DrillEntity e : world.method_18023(MahitoModule.DRILL, owner.method_5829().method_1014(48),
                d -> d.ownerId() == owner.method_5628()))
            if (e.method_5805()) return true;
        return false;
    }
}
