package net.quatero.survival.curse;

import java.util.List;

import net.quatero.Net;
import net.quatero.jujutsu.BlockCutter;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

public class Daruma extends TraitCurse {
    // leaping curse: rises to the measured ceiling, hangs over its target and drops onto it,
    // or makes a low hop when there is not enough room above

    private int dropCd = 40;
    private double skyY;
    @Nullable
    private class_243 land;
    @Nullable
    private class_243 from;
    private double hopPeak;
    private boolean crushed;
    public int crushHits;
    public int rises;
    public int riseHits;
    public int skyDrops;
    public int lowHops;
    public int cratered;
    public double peakY = Double.NEGATIVE_INFINITY;
    public double lastRoom;
    @Nullable
    public class_243 landedAt;

    public Daruma(class_1299<? extends Daruma> type, class_1937 world) {
        super(type, world, "daruma");
    }

    static CurseConfig.Daruma c() {
        return cfg().daruma;
    }

    @Override protected TraitCurse.Stats stats() { return c(); }

    public static class_5132.class_5133 attributes() {
        return TraitCurse.attributes(c())
                // full knockback resistance
                .method_26868(class_5134.field_23718, 1.0);
    }

    // not pushed, pushes nothing, takes no fall damage
    @Override public boolean method_5810() { return false; }
    @Override protected void method_6087(class_1297 e) {}
    @Override public boolean method_5747(float dist, float mul, class_1282 src) { return false; }

    // rising (97), hanging (98), dropping (99) or hopping (100)
    public boolean airborne() {
        byte p = phase();
        return p == SKY_RISE || p == SKY_HANG || p == SKY_FALL || p == HOP_CRUSH;
    }

    /**
     * Gravity is off while airborne, so only the fly deltas shape the path.
     */
    @Override public boolean method_5740() { return airborne() || super.method_5740(); }

    // while planted after a slam (85) it takes scaled damage
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (!method_37908().field_9236 && phase() == DOWN)
            amount *= c().downTakenMul;
        return super.method_5643(source, amount);
    }

    // ---- geometry: how much room is above, and where the floor is ----
    // free vertical space above the bbox at p, binary searched up to max; 0 if the bbox itself doesn't fit
    public double headroom(class_243 p, double max) {
        class_238 box = method_18377(method_18376()).method_30757(p);
        // Shrinking by 0.05 keeps a box that only touches the floor or a wall from counting as
        // blocked.
        if (!method_37908().method_8587(this, box.method_1011(0.05))) return 0.0;
        double lo = 0.0, hi = max;
        if (method_37908().method_8587(this, box.method_1012(0.0, max, 0.0))) return max;
        // Ten halvings leave an error of max/1024, about 0.014 for max 14; lo always holds a
        // height that fits.
        for (int i = 0; i < 10; i++) {
            double mid = (lo + hi) / 2.0;
            if (method_37908().method_8587(this, box.method_1012(0.0, mid, 0.0))) lo = mid; else hi = mid;
        }
        return lo;
    }

    // the first solid AT or UNDER p, scanning down in half-block steps and refining the contact height
    private double groundAt(class_243 p) {
        class_238 box = method_18377(method_18376()).method_30757(p);
        for (int i = 0; i < 48; i++) {
            class_238 lower = box.method_989(0.0, -(i + 1) * 0.5, 0.0);
            if (!method_37908().method_8587(this, lower)) {
                // lo is the last height found free, hi the first found blocked; six halvings
                // narrow the half-block gap to under 0.008.
                double lo = p.field_1351 - i * 0.5, hi = p.field_1351 - (i + 1) * 0.5;
                for (int j = 0; j < 6; j++) {
                    double mid = (lo + hi) / 2.0;
                    if (method_37908().method_8587(this, box.method_989(0.0, mid - p.field_1351, 0.0))) lo = mid; else hi = mid;
                }
                return lo;
            }
        }
        // Nothing found within 48 half-steps (24 blocks) leaves the height as it is.
        return p.field_1351;
    }

    // no melee while in the air
    @Override protected boolean meleeReady(class_1309 t) { return !airborne(); }

    // the whole drop sequence, including the slam (85) and rising back up (86)
    private boolean sequence() {
        byte p = phase();
        return airborne() || p == DOWN || p == RISE;
    }

    @Override protected boolean keepPhaseOnStop() { return sequence(); }

    @Override
    protected boolean trait(class_1309 t, int pt) {
        CurseConfig.Daruma c = c();
        // Returning true during the sequence holds off other actions while airTick drives the
        // phases.
        if (sequence()) return true; // timers run in airTick
        if (phase() == WINDUP || phase() == BITE) return false;
        if (dropCd <= 0 && method_24828() && method_5739(t) <= c.dropRange && method_6057(t))
            return startDrop(t, c);
        return false;
    }

    // ---- the drop, and the bounce ----
    private void airTick() {
        CurseConfig.Daruma c = c();
        int a = phaseTicks();
        class_1309 tgt = method_5968();
        // The cooldown only runs outside the drop sequence, so the wait starts once it has risen
        // out of the slam.
        if (dropCd > 0 && !sequence()) dropCd--;

        switch (phase()) {
            case DOWN -> { // planted after the slam
                method_5942().method_6340();
                method_18800(0.0, method_18798().field_1351, 0.0);
                if (a >= c.downTicks) setPhase(RISE);
            }
            case RISE -> { // rising back up
                method_5942().method_6340();
                if (a == 2) bounce(c);
                if (a >= c.riseTicks) {
                    rises++;
                    dropCd = c.dropCooldown;
                    setPhase(tgt != null ? STALK : IDLE);
                }
            }
            case SKY_RISE -> { // ease UP to the ceiling, drifting toward the target
                double f = class_3532.method_15350((a + 1.0) / Math.max(1, c.riseUpTicks), 0.0, 1.0);
                // Ease-out: at f = 0.5 it has covered 0.75 of the rise, then slows toward skyY.
                double y = from.field_1351 + (skyY - from.field_1351) * (1.0 - (1.0 - f) * (1.0 - f));
                class_243 drift = tgt == null ? class_243.field_1353 : flatToward(tgt.method_19538(), c.hangSpeed * 0.6);
                fly(new class_243(drift.field_1352, y - method_23318(), drift.field_1350));
                // done when the curve ends, or early when it hit a ceiling and fell behind
                if (f >= 1.0 || (a > 3 && method_23318() < y - 1.5 && field_5992)) {
                    // When the curve ends, y equals skyY and skyY stays as it was; on an early
                    // stop y is more than 1.5 above the current height, so skyY drops to this
                    // tick's curve height.
                    skyY = Math.min(skyY, method_23318() + Math.max(0.0, y - method_23318()));
                    setPhase(SKY_HANG);
                }
            }
            case SKY_HANG -> { // hang over the target, then drop
                class_243 drift = tgt == null ? class_243.field_1353 : flatToward(tgt.method_19538(), c.hangSpeed);
                fly(new class_243(drift.field_1352, skyY - method_23318(), drift.field_1350));
                if (a >= c.hangTicks || tgt == null) fallHere();
            }
            case SKY_FALL -> { // straight down onto the landing point
                // Waiting until a > 1 keeps the still-grounded launch tick from counting as a
                // landing; past fallTicks + 3 it crushes even without touching ground; crushed
                // limits this to one impact per drop.
                if (!crushed && a > 1 && (method_24828() || a > c.fallTicks + 3)) {
                    impact(c);
                    return;
                }
                if (CurseBreak.on("fallfollow") && tgt != null)
                    land = new class_243(tgt.method_23317(), land.field_1351, tgt.method_23321());
                double f = class_3532.method_15350((a + 1.0) / Math.max(1, c.fallTicks), 0.0, 1.0);
                // At f = 0.5 only a quarter of the fall is covered, so the speed grows toward the
                // end.
                double y = from.field_1351 + (land.field_1351 - from.field_1351) * (f * f); // accelerates
                // At the end of the fall the target is pushed 0.3 below the landing height, so the
                // move meets the floor and the grounded check in the next tick can fire.
                fly(new class_243(land.field_1352 - method_23317(),
                        y - method_23318() - (f >= 1.0 ? 0.3 : 0.0), land.field_1350 - method_23321()));
            }
            case HOP_CRUSH -> { // low hop: an arc from the ground
                double f = class_3532.method_15350((double) a / Math.max(1, c.hopTicks), 0.0, 1.0);
                // crush once past mid-arc and grounded, or when the hop ran over time
                if (!crushed && f > 0.55 && (method_24828() || a > c.hopTicks + 3)) {
                    impact(c);
                    return;
                }
                // t runs one tick ahead of f, so this tick's velocity carries it to where it
                // should be next tick.
                double t = class_3532.method_15350((a + 1.0) / Math.max(1, c.hopTicks), 0.0, 1.0);
                class_243 pos = from.method_35590(land, t);
                // 4t(1-t) is 0 at both ends and 1 at t = 0.5; with hopPeak 2 the apex is 2 blocks
                // above the straight path.
                double y = pos.field_1351 + hopPeak * 4.0 * t * (1.0 - t); // parabola to apex mid-arc
                fly(new class_243(pos.field_1352 - method_23317(),
                        y - method_23318() - (t >= 1.0 ? 0.3 : 0.0), pos.field_1350 - method_23321()));
            }
            default -> {}
        }
    }

    // drop onto the ground directly below
    private void fallHere() {
        land = new class_243(method_23317(), groundAt(method_19538()), method_23321());
        from = method_19538();
        crushed = false;
        setPhase(SKY_FALL);
    }

    // pick the drop type from the room it actually has: a sky drop if there's enough room
    // above both itself and the target, otherwise a low hop, otherwise nothing
    private boolean startDrop(class_1309 t, CurseConfig.Daruma c) {
        // Raised by half a block, the scan's first test is at the target's own foot height.
        class_243 land = new class_243(t.method_23317(), groundAt(t.method_19538().method_1031(0, 0.5, 0)), t.method_23321());
        double room = headroom(method_19538(), c.skyHeight + 2.0f);
        double depth = headroom(land, c.skyHeight + 2.0f);
        if (depth <= 0.0)
            depth = columnRoom(land, c.skyHeight + 2.0f); // its bbox doesn't fit there: measure a player-sized column
        // A sky drop needs room both where it starts and where it lands.
        double room2 = Math.min(room, depth);
        lastRoom = room2;
        face(t);
        crushed = false;
        from = method_19538();
        traitUses++;
        method_5942().method_6340();
        // Moving to its own spot at speed 0 stops any walk still under way.
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        if ((room2 >= c.skyMinRoom || CurseBreak.on("skyalways")) && !CurseBreak.on("lowhop")) {
            skyDrops++;
            // Keeps half a block under the measured ceiling: skyHeight 12 with 8 blocks of room
            // rises 7.5.
            skyY = method_23318() + Math.min(c.skyHeight, room2 - 0.5);
            setPhase(SKY_RISE);
            method_5783(Curses2.S_DARUMA_LAUNCH, 1.6f, 0.9f + field_5974.method_43057() * 0.1f);
            return true;
        }
        if (room >= c.hopMinRoom) {
            lowHops++;
            // The hop is kept 0.3 under the ceiling but never below 0.6: hopHeight 3 with room 2
            // gives 1.7, with room 0.7 it gives 0.6.
            hopPeak = Math.max(0.6, Math.min(c.hopHeight, room - 0.3));
            this.land = land;
            setPhase(HOP_CRUSH);
            method_5783(Curses2.S_DARUMA_LAUNCH, 1.2f, 1.05f);
            return true;
        }
        // Takes back the use counted above and tries again in 20 ticks.
        traitUses--;
        dropCd = 20;
        return false;
    }

    // free space above a player-sized column at p, binary searched up to max
    private double columnRoom(class_243 p, double max) {
        double w = 0.3, h = 1.8;
        class_238 col = new class_238(
                p.field_1352 - w, p.field_1351 + 0.1, p.field_1350 - w,
                p.field_1352 + w, p.field_1351 + h, p.field_1350 + w);
        double lo = 0.0, hi = max;
        if (method_37908().method_18026(col.method_1012(0.0, max, 0.0))) return max;
        for (int i = 0; i < 10; i++) {
            double mid = (lo + hi) / 2.0;
            if (method_37908().method_18026(col.method_1012(0.0, mid, 0.0))) lo = mid; else hi = mid;
        }
        return lo;
    }

    // horizontal offset toward at, capped to max length
    private class_243 flatToward(class_243 at, double max) {
        class_243 d = new class_243(at.field_1352 - method_23317(), 0.0, at.field_1350 - method_23321());
        double len = d.method_1033();
        // A near-zero length is returned as it is, so there is no division by almost nothing.
        return len <= max || len < 1.0E-6 ? d : d.method_1021(max / len);
    }

    // per-tick delta, apex tracked as it happens
    private void fly(class_243 delta) {
        method_5942().method_6340();
        method_18799(delta);
        // Marks the velocity as changed so the new motion is sent out this tick.
        field_6037 = true;
        if (method_23318() > peakY) peakY = method_23318();
    }

    // ---- the crush ----
    private void impact(CurseConfig.Daruma c) {
        crushed = true;
        landedAt = method_19538();
        method_18800(0.0, 0.0, 0.0);
        double r = c.crushRadius;
        class_238 box = method_5829().method_1009(r, 1.0, r);
        for (class_1309 t : method_37908()
                .method_8390(class_1309.class, box,
                        e -> e != this && canHarm(e))) {
            if (t instanceof class_1657 p
                    && (p.method_7337() || p.method_7325())) continue;
            double dx = t.method_23317() - method_23317(), dz = t.method_23321() - method_23321();
            // Hit shape is a cylinder: radius r plus half the target's width, with target feet no
            // higher than its own top and target head no more than 1.2 below its own feet.
            if (dx * dx + dz * dz > (r + t.method_17681() * 0.5) * (r + t.method_17681() * 0.5)
                    || t.method_23318() > method_23318() + method_17682() * 1.0
                    || t.method_23318() + t.method_17682() < method_23318() - 1.2) continue;
            if (CurseBreak.on("strike") || !strike(t, c.crush, 0.5)) continue;
            crushHits++;
            swings++;
            // Slowness at amplifier 2, no particles, icon shown; only applied when the strike
            // lands.
            t.method_37222(new class_1293(
                    class_1294.field_5909, c.crushSlowTicks, 2, false, false, true), this);
        }
        if (method_37908() instanceof class_3218 sl) {
            cratered += crater(sl, c);
            sl.method_43128(null, method_23317(), method_23318(), method_23321(),
                    Curses2.S_DARUMA_CRASH, class_3419.field_15251, 2.4f,
                    0.9f + field_5974.method_43057() * 0.1f);
            // The position is taken once here, so the packet carries the impact spot.
            class_243 fp = method_19538();
            Net.around(this, CurseNet.CURSES2, b -> {
                // The field order, a tag byte, a varint entity id, three doubles and a float, must
                // match the reading side.
                b.writeByte(CurseNet.C2_DARUMA_CRASH);
                b.method_10804(method_5628());
                b.writeDouble(fp.field_1352);
                b.writeDouble(fp.field_1351);
                b.writeDouble(fp.field_1350);
                b.writeFloat(c.crushRadius);
            });
        }
        setPhase(DOWN);
    }

    // queues blocks in a disc under the landing spot for breaking, down to three blocks deep
    private int crater(class_3218 sl, CurseConfig.Daruma c) {
        if (CurseBreak.on("crater")) return 0;
        class_1309 dest = ownerEntity();
        // The 0.05 lift makes feet a hair under a block edge still start from the block they stand
        // in; the scan covers y0 down to y0 - 3.
        int y0 = class_3532.method_15357(method_23318() + 0.05);
        int r = class_3532.method_15386(c.craterRadius);
        int n = 0;
        class_2338.class_2339 m = new class_2338.class_2339();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                // The 0.3 slack rounds the disc out: radius 2.5 gives a limit of 6.55, so offset
                // (2,1) is taken and (2,2) is not.
                if (x * x + z * z > c.craterRadius * c.craterRadius + 0.3) continue;
                int bx = class_3532.method_15357(method_23317()) + x, bz = class_3532.method_15357(method_23321()) + z;
                // non-colliding blocks are taken and the scan goes on; the first solid block is taken and ends it
                for (int y = y0; y >= y0 - 3; y--) {
                    m.method_10103(bx, y, bz);
                    class_2680 bs = sl.method_8320(m);
                    // Air is skipped and not counted; the result counts queued blocks, not broken
                    // ones.
                    if (bs.method_26215()) continue;
                    if (!bs.method_26220(sl, m).method_1110()) {
                        BlockCutter.enqueue(sl, m.method_10062(), dest, 40, Curses.BLOCK_RULE);
                        n++;
                        break;
                    }
                    BlockCutter.enqueue(sl, m.method_10062(), dest, 40, Curses.BLOCK_RULE);
                    n++;
                }
            }
        return n;
    }

    // hits everything close around it as it rises out of the slam
    private void bounce(CurseConfig.Daruma c) {
        for (class_1309 t : method_37908()
                .method_8390(class_1309.class,
                        method_5829().method_1009(c.riseRadius, 0.5, c.riseRadius),
                        e -> e != this && canHarm(e))) {
            if (t instanceof class_1657 p
                    && (p.method_7337() || p.method_7325())) continue;
            // The reach is riseRadius plus half its own width, tested by squared distance; only
            // landed strikes count.
            if (method_5858(t) > (c.riseRadius + method_17681() * 0.5) * (c.riseRadius + method_17681() * 0.5)
                    || !strike(t, c.riseDamage, 0.9)) continue;
            riseHits++;
        }
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // Phases advance only on the server, and not while gripped or dead.
        if (method_37908().field_9236 || !method_5805() || gripped()) return;
        airTick();
    }

    // ---- identity ----
    @Nullable @Override protected class_3414 attackSound() { return Curses2.S_DARUMA_BUMP; }
    // only rising out of the slam has a sound
    @Nullable @Override protected class_3414 traitSound(byte from, byte to) {
        return to == RISE ? Curses2.S_DARUMA_RISE : null;
    }

    // silent while airborne
    @Nullable @Override protected class_3414 method_5994() {
        return airborne() ? null : Curses2.S_DARUMA_IDLE;
    }

    @Nullable
    @Override
    protected RawAnimation traitAnim(byte p) {
        return switch (p) {
            // the impact clip for the first 12 ticks, then a looping stuck pose
            case DOWN -> clip(phaseAgeClient() >= 12 ? "stuck" : "crash",
                    phaseAgeClient() >= 12);
            case RISE -> clip("unstick", false);
            case SKY_RISE, HOP_CRUSH -> clip("leap", false);
            case SKY_HANG, SKY_FALL -> clip("sky_fall", true);
            default -> null;
        };
    }

    // ticks since the phase changed, as seen on the client
    private int phaseAgeClient() {
        return field_6012 - clientPhaseAge;
    }
}
