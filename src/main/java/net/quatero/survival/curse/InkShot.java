/*
 * Ink projectile for InkSquid: shoot aims it with enough upward lift that its own gravity brings
 * it down on the target, and a living-entity hit, a block hit and the life timeout all end in
 * burst. burst plays the impact sound, sends nearby clients the impact point, drops an InkSplat on
 * the floor found by floorBelow if there is one, and removes the shot. Hits that deal damage also
 * call blind and credit the owner through inkHit. blind keeps a static weak-keyed map of last
 * blind times that is shared across shots. burstAt and hits record the outcome for callers.
 */
package net.quatero.survival.curse;

import java.util.Map;
import java.util.WeakHashMap;

import net.quatero.Net;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

public class InkShot extends class_1682 {

    /**
     * Ticks lived; once this passes max(10, inkLife), the shot bursts where it is.
     */
    private int life;
    /**
     * Per-shot gravity, set in shoot from the config value floored at 0 and returned by the
     * gravity override, so the aim lift and the actual flight use the same value.
     */
    private float gravity = 0.025f;

    /** Where the shot burst. */
    @Nullable public class_243 burstAt;
    /** Entity hits that dealt damage. */
    public int hits;

    public InkShot(class_1299<? extends InkShot> type, class_1937 world) {
        super(type, world);
    }

    /** Fire an ink shot from {@code from} toward {@code t}; null if it could not spawn. */
    @Nullable
    public static InkShot shoot(class_3218 w, InkSquid owner, class_243 from, class_1309 t) {
        InkShot shot = Curses2.INK_SHOT.method_5883(w);
        if (shot == null) return null;
        CurseConfig.Squid c = Curses.CONFIG.squid;
        shot.method_7432(owner);
        shot.gravity = Math.max(0f, c.inkGravity);
        class_243 aim = t.method_19538().method_1031(0, t.method_17682() * 0.6, 0);
        // Estimated flight time in ticks: horizontal distance divided by speed (speed floored at
        // 0.1), at least 1. For example, 12 blocks at speed 1.2 gives 10.
        double d = Math.max(1.0, Math.sqrt(
                Math.pow(aim.field_1352 - from.field_1352, 2)
                        + Math.pow(aim.field_1350 - from.field_1350, 2))
                / Math.max(0.1, c.inkSpeed));
        // Lifts the aim point by the gravity drop over that time, 0.5·g·d², so with g 0.025 and d
        // 10 it is 1.25 blocks; only the direction of the result is kept.
        class_243 launch = aim.method_1019(new class_243(0, 0.5 * shot.gravity * d * d, 0))
                .method_1020(from);
        shot.method_5808(from.field_1352, from.field_1351, from.field_1350, owner.method_36454(), 0f);
        shot.method_18799(launch.method_1029().method_1021(c.inkSpeed));
        w.method_8649(shot);
        return shot;
    }

    /** World time of the last ink blindness applied to each entity. */
    static final Map<class_1309, Long> LAST_BLIND = new WeakHashMap<>();

    /** Blinds {@code le} unless it was already blinded within the configured gap;
     *  returns whether blindness was applied. */
    public static boolean blind(class_1309 le, @Nullable class_1309 by) {
        CurseConfig.Squid c = Curses.CONFIG.squid;
        long now = le.method_37908().method_8510();
        Long last = LAST_BLIND.get(le);
        // Skipped only within blindGap ticks of the last blind: with a gap of 60 and a last blind
        // at 1000, it is skipped at 1040 and applied at 1060. A stored time later than now never
        // blocks, and the blindgap switch lifts the gap.
        if (last != null && now >= last && (now - last) < c.blindGap
                && !CurseBreak.on("blindgap")) {
            return false;
        }
        le.method_37222(new class_1293(class_1294.field_5919, c.blindTicks,
                0, false, false, true), by);
        // Stored only when applied; the weak keys let entries drop once the entity is no longer
        // referenced elsewhere.
        LAST_BLIND.put(le, now);
        return true;
    }

    @Override
    protected void method_7454(class_3966 r) {
        if (method_37908().field_9236) return;
        if (!(r.method_17782() instanceof class_1309 t)) return;
        CurseConfig.Squid c = Curses.CONFIG.squid;
        InkSquid owner = squid();
        // With the strike switch on, damage, counting and blinding are skipped, but the shot still
        // bursts.
        if (!CurseBreak.on("strike")
                && t.method_5643(method_48923().method_48800(this, owner), c.inkDamage)) {
            hits += 1;
            if (owner != null) owner.inkHit();
            blind(t, owner);
        }
        burst(r.method_17784(), t);
    }

    @Override
    protected void method_24920(class_3965 r) {
        super.method_24920(r);
        if (method_37908().field_9236) return;
        // Nudged 0.05 outward along the struck face, so the floor search starts in open space and
        // not inside the block.
        burst(r.method_17784().method_1019(
                class_243.method_24954(r.method_17780().method_10163()).method_1021(0.05)), null);
    }

    @Nullable
    private InkSquid squid() {
        return method_24921() instanceof InkSquid s ? s : null;
    }

    void burst(class_243 at, @Nullable class_1309 hit) {
        // The removed check keeps each shot to one burst, because burst removes the shot.
        if (method_31481() || !(method_37908() instanceof class_3218 level)) return;
        burstAt = at;
        CurseConfig.Squid c = Curses.CONFIG.squid;
        level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                Curses2.S_SQUID_INK_HIT, class_3419.field_15251, 1.1f,
                0.9f + field_5974.method_43057() * 0.2f);
        int hitId = hit == null ? -1 : hit.method_5628();
        // Wire order is type byte, shot id, x, y, z, then hit id (-1 for none).
        Net.around(this, CurseNet.CURSES2, b -> {
            b.writeByte(CurseNet.C2_INK_HIT);
            b.method_10804(this.method_5628());
            b.writeDouble(at.field_1352);
            b.writeDouble(at.field_1351);
            b.writeDouble(at.field_1350);
            b.method_10804(hitId);
        });
        // The burst cloud becomes a splat on the floor beneath the impact.
        class_243 floor = floorBelow(level,
                hit != null ? hit.method_19538().method_1031(0, 0.2, 0) : at, 4);
        if (floor != null) {
            InkSplat.place(level, squid(), floor, c.splatRadius, c.splatTicks);
        }
        method_31472();
    }

    /** Walks down from {@code p} up to {@code depth} blocks to the first solid
     *  floor with open space above it; null if fluid is met first or no floor
     *  is found. */
    @Nullable
    static class_243 floorBelow(class_3218 w, class_243 p, int depth) {
        net.minecraft.class_2338.class_2339 c =
                net.minecraft.class_2338.method_49638(p).method_25503();
        for (int i = 0; i <= depth; i++) {
            // A floor is a block with a solid top face beneath a block whose bottom face is not
            // solid.
            if (w.method_8320(c).method_26206(w, c, net.minecraft.class_2350.field_11036)
                    && !w.method_8320(c.method_10084()).method_26206(
                    w, c.method_10084(), net.minecraft.class_2350.field_11033)) {
                // Keeps p's x and z. For example, p at y 64.3 over air at 64 and stone at 63 gives
                // y 64.0.
                return new class_243(p.field_1352, c.method_10264() + 1.0, p.field_1350);
            }
            // Fluid in a block that is not a floor ends the search with null.
            if (!w.method_8316(c).method_15769()) return null;
            c.method_10098(net.minecraft.class_2350.field_11033);
        }
        return null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        if (method_31481()) return;
        if (++life > Math.max(10, Curses.CONFIG.squid.inkLife)) {
            burst(method_19538(), null);
        }
    }

    @Override
    protected void method_5693() {
        // No synced data.
    }

    @Override
    protected float method_7490() {
        return this.gravity;
    }

    public boolean method_5640(double cameraXZDistance) {
        return cameraXZDistance < 96.0 * 96.0;
    }

    /**
     * Creative players are skipped only while flying, and spectators always; the owner's canHarm
     * decides the rest, and ownerless shots pass through any CurseEntity.
     */
    protected boolean method_26958(class_1297 e) {
        if (!super.method_26958(e)) return false;
        if (!(e instanceof class_1309 living) || !living.method_5805()) return false;
        if (e instanceof class_1657 p
                && (p.method_7337() && p.method_31549().field_7479 || p.method_7325())) {
            return false;
        }
        InkSquid owner = squid();
        return owner == null ? !(e instanceof CurseEntity) : owner.canHarm(living);
    }
}
