package net.quatero.technique.gojo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

import org.jetbrains.annotations.Nullable;

/**
 * Blue's orb: a point of attraction. It pulls living bodies within its radius toward its centre
 * for {@link #pullTicks()} ticks, then collapses and crushes what it caught. The maximum orb then
 * stays as a held remnant that still pulls weakly, until it fades or Red fuses into it
 * ({@link Unlimited}). Phases: 0 pulling, 1 remnant, 2 fusing; {@link #life} counts ticks in the
 * current phase on both sides.
 */
public class BlueOrbEntity extends class_1297 {

    /**
     * Synced to clients: the max flag, the phase and the owner's entity id.
     */
    private static final class_2940<Boolean> MAX = class_2945.method_12791(BlueOrbEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> PHASE = class_2945.method_12791(BlueOrbEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> OWNER = class_2945.method_12791(BlueOrbEntity.class, class_2943.field_13327);

    /** Pull per tick at the centre, in blocks per tick, for the small and the maximum orb. */
    static final double PULL = 0.12, MAX_PULL = 0.2;
    /** The remnant pulls at this fraction of the full pull. */
    static final double REMNANT_PULL = 0.35;
    /** Radius of the terrain a small orb bites out where it collapses. */
    static final double BITE = 1.5;

    /** Ticks in the current phase. */
    public int life;

    private @Nullable UUID ownerId;
    private boolean ownerWasPlayer;

    public BlueOrbEntity(class_1299<? extends BlueOrbEntity> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
        this.method_5875(true);
    }

    /** An orb of {@code owner} centred on {@code at}. */
    public BlueOrbEntity(class_3218 level, class_1309 owner, class_243 at, boolean max) {
        this(GojoModule.BLUE_ORB, level);
        this.ownerId = owner.method_5667();
        this.ownerWasPlayer = owner instanceof class_1657;
        // The position is the box bottom, so half the height comes off the centre.
        this.method_5814(at.field_1352, at.field_1351 - this.method_17682() / 2.0, at.field_1350);
        this.field_6011.method_12778(MAX, max);
        this.field_6011.method_12778(OWNER, owner.method_5628());
    }

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    @Override
    protected void method_5693() {
        this.field_6011.method_12784(MAX, false);
        this.field_6011.method_12784(PHASE, 0);
        // -1 means no owner id is known.
        this.field_6011.method_12784(OWNER, -1);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return (class_2596<class_2602>) (class_2596<?>) new class_2604(this);
    }

    @Override
    public boolean method_5732() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    public boolean isMax() {
        return this.field_6011.method_12789(MAX);
    }

    /** 0 pulling, 1 held remnant (max only), 2 fusing into Unlimited. */
    public int phase() {
        return this.field_6011.method_12789(PHASE);
    }

    private void setPhase(int p) {
        this.field_6011.method_12778(PHASE, p);
        this.life = 0;
    }

    public int ownerEntityId() {
        return this.field_6011.method_12789(OWNER);
    }

    /** Pull length: Blue launches at tick 6 and ends at 30, the maximum launches at 30 and collapses at 70. */
    public int pullTicks() {
        return isMax() ? GojoTechnique.MAX_END - GojoTechnique.MAX_PAY : GojoTechnique.BLUE_END - GojoTechnique.BLUE_PAY;
    }

    public double radius() {
        return isMax() ? cfg().maxBlueRadius : cfg().blueRadius;
    }

    /** The centre of the bounding box. */
    public class_243 center() {
        return this.method_19538().method_1031(0, this.method_17682() / 2.0, 0);
    }

    /** Red fused in: the orb holds still for {@link Unlimited#FUSE_TICKS} and then explodes. */
    void beginFuse() {
        setPhase(2);
    }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        // Clients restart life when the synced phase arrives, in step with setPhase.
        if (PHASE.equals(key)) this.life = 0;
    }

    /** The owner, if still alive and in this world. */
    @Nullable
    private class_1309 owner() {
        if (this.ownerId != null && this.method_37908() instanceof class_3218 level) {
            return level.method_14190(this.ownerId) instanceof class_1309 living
                    && living.method_5805() && living.method_37908() == level ? living : null;
        }
        return null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.life++;
        // Clients only count life; phases change on the server.
        if (!(this.method_37908() instanceof class_3218 level) || this.method_31481()) return;
        class_1309 owner = owner();
        switch (phase()) {
            case 0 -> {
                pull(level, owner, 1.0);
                if (this.life >= pullTicks()) collapse(level, owner);
            }
            case 1 -> {
                pull(level, owner, REMNANT_PULL);
                if (this.life >= cfg().maxBlueRemnantTicks) vanish(level);
            }
            default -> {
                if (this.life >= Unlimited.FUSE_TICKS) {
                    Unlimited.explode(level, owner, this);
                    this.method_31472();
                }
            }
        }
    }

    /** Living bodies the orb may affect within its radius, the owner and armor stands excluded. */
    private List<class_1309> caught(class_3218 level, @Nullable class_1309 owner) {
        double r = radius();
        class_243 c = center();
        List<class_1309> out = new ArrayList<>();
        for (class_1309 e : level.method_8390(class_1309.class, new class_238(c, c).method_1014(r + 1),
                x -> x != owner && x.method_5805() && !x.method_7325() && !(x instanceof class_1531))) {
            if (boxDistance(e.method_5829(), c) <= r && Techniques.canAffect(owner, this.ownerWasPlayer, e, true)) out.add(e);
        }
        return out;
    }

    /**
     * Draws every caught body toward the centre: the full pull at the centre down to 30% at the
     * rim, scaled by launch resistance and capped for players at bluePullCapPlayer.
     */
    private void pull(class_3218 level, @Nullable class_1309 owner, double scale) {
        double r = radius();
        class_243 c = center();
        for (class_1309 e : caught(level, owner)) {
            class_243 to = c.method_1020(e.method_5829().method_1005());
            double len = to.method_1033();
            // Already in the core: nothing left to pull toward.
            if (len < 0.5) continue;
            double near = 1 - Math.min(1, boxDistance(e.method_5829(), c) / r);
            double k = (isMax() ? MAX_PULL : PULL) * scale * (0.3 + 0.7 * near) * GojoNpcBrain.launchResist(owner, e);
            if (e instanceof class_1657) k = Math.min(k, cfg().bluePullCapPlayer);
            Force.accelerate(e, to.method_1021(k / len));
            // A body held off the ground takes no fall damage from the pull.
            e.field_6017 = 0;
        }
    }

    /**
     * End of the pull: every caught body takes the Blue damage, plus the clash bonus when two or
     * more are crushed into each other; a small orb bites the terrain and is gone, a maximum orb
     * becomes the remnant.
     */
    private void collapse(class_3218 level, @Nullable class_1309 owner) {
        double r = radius();
        class_243 c = center();
        boolean max = isMax();
        List<class_1309> hits = caught(level, owner);
        float base = (max ? cfg().maxBlueDamage : cfg().blueDamage) + (hits.size() >= 2 ? cfg().blueClashBonus : 0f);
        class_1282 src = GojoTechnique.source(level, max ? GojoTechnique.BLUE_MAX : GojoTechnique.BLUE, this, owner);
        for (class_1309 e : hits) {
            // The hurt cooldown is cleared so a recent hit does not swallow the collapse.
            e.field_6008 = 0;
            float dmg = GojoNpcBrain.techDamage(owner, e, src, Paralysis.cap(owner, e, base));
            if (dmg > 0) e.method_5643(src, dmg);
        }
        int rule = GojoNpcBrain.blockRule(owner, ruleFor(level, max));
        // The maximum orb carved its sphere when it formed; a small one bites where it collapses.
        if (!max && rule >= 1) Cut.sphere(level, owner, c, BITE, 1);
        int ownerId = ownerEntityId();
        GojoNet.fxNear(level, c, max ? 64 : 48, GojoNet.FX_BLUE, this.method_5628(), b -> Blue.fx(b, GojoNet.BLUE_COLLAPSE, c, r, max, rule, ownerId));
        level.method_43128(null, c.field_1352, c.field_1351, c.field_1350,
                max ? GojoSounds.BLUE_MAX_COLLAPSE : GojoSounds.BLUE_COLLAPSE, class_3419.field_15248, max ? 2f : 1f, 1f);
        if (!max) {
            this.method_31472();
            return;
        }
        setPhase(1);
        GojoNet.fxNear(level, c, 64, GojoNet.FX_BLUE, this.method_5628(), b -> Blue.fx(b, GojoNet.BLUE_REMNANT, c, r, true, rule, ownerId));
    }

    /** The remnant fades: tells clients and removes the orb. */
    private void vanish(class_3218 level) {
        class_243 c = center();
        double r = radius();
        int ownerId = ownerEntityId();
        GojoNet.fxNear(level, c, 64, GojoNet.FX_BLUE, this.method_5628(), b -> Blue.fx(b, GojoNet.BLUE_GONE, c, r, true, 0, ownerId));
        this.method_31472();
    }

    /** Block rule for Blue in this world: the maximum and the small orb have their own switches. */
    static int ruleFor(class_3218 level, boolean max) {
        return Cut.rule(level, max ? cfg().maxBlueBlocks : cfg().blueBlocks);
    }

    /** Distance from a point to the nearest point of a box; 0 inside it. */
    public static double boxDistance(class_238 box, class_243 p) {
        double dx = Math.max(0, Math.max(box.field_1323 - p.field_1352, p.field_1352 - box.field_1320));
        double dy = Math.max(0, Math.max(box.field_1322 - p.field_1351, p.field_1351 - box.field_1325));
        double dz = Math.max(0, Math.max(box.field_1321 - p.field_1350, p.field_1350 - box.field_1324));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
