/*
 * Slash projectile whose server tick first runs a swept hit test over this tick's motion and, on
 * an entity hit, hands it to the entity-hit handler and skips the normal step. Otherwise it moves
 * as usual, is rescaled to a constant SPEED and is discarded after LIFE ticks. An entity hit
 * damages the target and discards the shot. A block hit cuts three blocks along an axis tilted by
 * the roll, which lives in tracked data so client and server both read it. The static sweep takes
 * any projectile and filter.
 */
package net.quatero.technique.sukuna;

import java.util.function.Predicate;

import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

/**
 * Dismantle slash projectile. Damages the first living entity it sweeps through; on hitting a
 * block it cuts a short line of blocks along its tilt.
 */
public class SlashEntity extends class_1682 {
    public static final double SPEED = 2.0;
    public static final int LIFE = 16;
    /** Tilt of the cut, in degrees. */
    private static final class_2940<Float> ROLL = class_2945.method_12791(SlashEntity.class, class_2943.field_13320);
    public float roll() { return field_6011.method_12789(ROLL); }

    public SlashEntity(class_1299<? extends SlashEntity> type, class_1937 world) { super(type, world); }
    public SlashEntity(class_1937 world, class_1309 owner, float roll) {
        super(SukunaModule.SLASH, owner, world);
        field_6011.method_12778(ROLL, roll);
    }
    /**
     * Registers the tracked roll with a default of 0; the owner constructor then overwrites it.
     */
    protected void method_5693() { field_6011.method_12784(ROLL, 0f); }
    protected float method_7490() { return 0f; }
    /**
     * Returning false keeps the parent's own collision from picking entities; hits() still calls
     * the parent check, adding the living-entity and class_1531 filters.
     */
    @Override protected boolean method_26958(class_1297 e) { return false; } // we do our own hit logic

    private boolean hits(class_1297 e) { return e instanceof class_1309 && !(e instanceof class_1531) && super.method_26958(e); }

    /** Swept hit test along this tick's motion, stopped at the first block; returns the nearest entity hit. */
    @Nullable
    static class_3966 sweep(class_1682 p, Predicate<class_1297> can) {
        class_1937 world = p.method_37908();
        class_243 from = p.method_5829().method_1005(), delta = p.method_18798(), to = from.method_1019(delta);
        class_239 block = world.method_17742(new class_3959(from, to,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        if (block.method_17783() != class_239.class_240.field_1333) to = block.method_17784();
        double best = Double.MAX_VALUE; class_3966 hit = null;
        double pad = p.method_17681() / 2;
        for (class_1297 e : world.method_8333(p, p.method_5829().method_18804(delta).method_1014(1), can)) {
            class_238 box = e.method_5829().method_1014(pad);
            class_243 h = box.method_1006(from) ? from : box.method_992(from, to).orElse(null);
            if (h != null && from.method_1025(h) < best) { best = from.method_1025(h); hit = new class_3966(e, h); }
        }
        return hit;
    }

    @Override
    public void method_5773() {
        if (!method_37908().field_9236 && !method_31481()) {
            class_3966 hit = sweep(this, this::hits);
            // Returning here skips the parent tick, so the shot does not move further after the
            // hit.
            if (hit != null) { method_7488(hit); return; }
        }
        super.method_5773();
        // Rescales velocity to SPEED each tick. Near-zero motion is left alone rather than
        // normalizing a zero vector.
        if (!method_31481() && method_18798().method_1027() > 1.0e-6) method_18799(method_18798().method_1029().method_1021(SPEED));
        if (!method_37908().field_9236 && field_6012 >= LIFE) method_31472();
    }

    protected void method_7454(class_3966 hit) {
        if (method_37908().field_9236 || method_31481()) return;
        if (hit.method_17782() instanceof class_1309 target) {
            class_1297 owner = method_24921();
            float dmg = SukunaModule.CONFIG.kaiDamage;
            // Targets for which ceBearing is true take three quarters, e.g. 8 becomes 6.
            if (SukunaTechnique.ceBearing(target)) dmg *= 0.75f;
            if (target.method_5643(SukunaTechnique.source(method_37908(), SukunaTechnique.DISMANTLE, this, owner), dmg)) {
                if (owner instanceof class_1309 lv) SukunaTechnique.kaiHit(lv);
                SukunaTechnique.cutFx(target, owner, roll(), 0);
                method_37908().method_43128(null, target.method_23317(), target.method_23323(0.5), target.method_23321(), SukunaSounds.KAI_HIT, class_3419.field_15248, 1f, 1f);
            }
        }
        // Discarded even when the target is not living or refused the damage.
        method_31472();
    }

    @Override
    protected void method_24920(class_3965 hit) {
        // On the client the block hit only drives the visual, and the entity is not discarded
        // there.
        if (method_37908().field_9236) { SukunaModule.CLIENT.slashBlock(this, hit); return; }
        if (method_37908() instanceof class_3218 sw && SukunaTechnique.SLASH_RULE.level(sw) >= 1) {
            // cut three blocks across the flight path, tilted by the roll
            class_243 vel = method_18798().method_1029();
            // Horizontal perpendicular to the flight; a straight vertical shot gives zero, so the
            // x axis is used instead.
            class_243 side = new class_243(-vel.field_1350, 0, vel.field_1352);
            if (side.method_1027() < 1.0e-4) side = new class_243(1, 0, 0);
            double rad = Math.toRadians(roll());
            // Blends side and up by the roll: at 45 degrees with side (1,0,0) the axis is about
            // (0.71,0.71,0), so offsets ±1 round to diagonal neighbours.
            class_243 axis = side.method_1029().method_1021(Math.cos(rad)).method_1031(0, Math.sin(rad), 0);
            class_2338 imp = hit.method_17777();
            for (int i = -1; i <= 1; i++) {
                class_2338 p = imp.method_10069((int) Math.round(axis.field_1352 * i), (int) Math.round(axis.field_1351 * i), (int) Math.round(axis.field_1350 * i));
                BlockCutter.enqueue(sw, p, method_24921() instanceof class_1309 l ? l : null, 0, SukunaTechnique.SLASH_RULE);
            }
        }
        // Discarded even when the rule level is below 1 and nothing was cut.
        method_31472();
    }
}
