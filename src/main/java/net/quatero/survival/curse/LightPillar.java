package net.quatero.survival.curse;

import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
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
 * Light Monk ground strike: a vertical column of light that falls onto its
 * marked spot and, on landing, hits everything inside its footprint once.
 * It falls for {@link #FALL} ticks, lingers briefly, then winks out.
 */
public class LightPillar extends class_1297 {
    /**
     * Radius and fall time are synced so clients can draw the column. Owner, damage and linger
     * stay on the server only.
     */
    private static final class_2940<Float> RADIUS =
            class_2945.method_12791(LightPillar.class, class_2943.field_13320);
    private static final class_2940<Integer> FALL =
            class_2945.method_12791(LightPillar.class, class_2943.field_13327);

    @Nullable private LightMonk monk;
    private float damage;
    private int linger;
    /** Hits landed over the column's life (telemetry). */
    public int hits;
    /** Tick the column reached the ground, or -1 while still falling (telemetry). */
    public int landedAt = -1;

    public LightPillar(class_1299<? extends LightPillar> type, class_1937 world) {
        super(type, world);
    }

    /** Spawn a column at {@code pos} (col-center): clamped to ground, falls over {@code fallTicks}. */
    @Nullable
    public static LightPillar drop(class_3218 world, LightMonk monk, class_243 pos, float radius,
                                   float damage, int fallTicks, int lingerTicks) {
        double y = GroundSnap.y(world, pos.field_1352, pos.field_1351 + 1.0, pos.field_1350, 9.0,
                GroundSnap.Fluid.IGNORE);
        // A NaN height means no ground was found, and the caller then gets null with nothing
        // spawned.
        if (Double.isNaN(y)) return null;
        LightPillar p = Curses2.LIGHT_PILLAR.method_5883(world);
        if (p == null) return null;
        p.method_5808(pos.field_1352, y, pos.field_1350, 0.0F, 0.0F);
        p.monk = monk;
        p.damage = damage;
        // Kept at least 1, so the column stays at least one tick after landing.
        p.linger = Math.max(1, lingerTicks);
        p.field_6011.method_12778(RADIUS, radius);
        // Kept at least 1 because land() runs only when the age equals fall exactly. The age is
        // already 1 on the first checked tick, so a fall of 0 would never land.
        p.field_6011.method_12778(FALL, Math.max(1, fallTicks));
        world.method_8649(p);
        world.method_43128(null, pos.field_1352, y, pos.field_1350, Curses2.S_MONK_PILLAR, class_3419.field_15251, 1.6F,
                0.95F + world.method_8409().method_43057() * 0.1F);
        return p;
    }

    @Override
    protected void method_5693() {
        field_6011.method_12784(RADIUS, 1.6F);
        field_6011.method_12784(FALL, 6);
    }

    public float radius() { return field_6011.method_12789(RADIUS); }
    public int fall() { return field_6011.method_12789(FALL); }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        int fall = fall();
        if (field_6012 == fall) land();
        // Lifetime example: with fall 6 and linger 2, it lands at age 6 and is discarded at age 9.
        if (field_6012 > fall + linger) method_31472();
    }

    /** Strike everything in the footprint at the moment of impact (once). */
    private void land() {
        landedAt = field_6012;
        if (!(method_37908() instanceof class_3218 sl)) return;
        float r = radius();
        LightMonk m = monk;
        // With no owner, or a dead one, the landing is still recorded in landedAt but nothing is
        // hit.
        if (m == null || !m.method_5805()) return;
        // the column is also bounded by height around its base
        for (class_1309 t : sl.method_8390(class_1309.class,
                new class_238(method_19538(), method_19538()).method_1009(r + 1.0F, 4.0, r + 1.0F),
                e -> e.method_5805() && e != m)) {
            if (t instanceof class_1657 pl
                    && (pl.method_7337() || pl.method_7325())) continue;
            double dx = t.method_23317() - this.method_23317(), dz = t.method_23321() - this.method_23321();
            // exact footprint, widened by half the target's width
            if (Math.sqrt(dx * dx + dz * dz) > r + t.method_17681() * 0.5) continue;
            // Feet more than 4 above the base are out of reach, and so is a body whose top is more
            // than 1 below the base.
            if (t.method_23318() > this.method_23318() + 4.0) continue;
            if (t.method_23318() + t.method_17682() < this.method_23318() - 1.0) continue;
            if (!m.canHarm(t)) continue;
            t.field_6008 = 0; // clear hurt cooldown so the beam can land
            if (m.strike(t, damage, 0.3)) {
                hits++;
                m.pillarHit();
            }
        }
    }

    /**
     * Nothing is saved, so a reloaded column keeps no owner and strikes nothing.
     */
    @Override protected void method_5749(class_2487 t) {}
    @Override protected void method_5652(class_2487 t) {}
    @Override public boolean method_31746() { return false; }
    /**
     * Render range is 128 blocks, compared squared.
     */
    @Override public boolean method_5640(double d) { return d < 128.0 * 128.0; }
    @Override public class_2596<class_2602> method_18002() { return new class_2604(this); }
}
