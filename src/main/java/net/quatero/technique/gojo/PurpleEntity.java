/*
 * Runs a straight-line projection whose owner id and output multiplier travel to clients as
 * tracked values. On the client, each tick only moves the copy along a direction taken from its
 * first velocity. On the server, each tick clips the step to the remaining range, checks the gate
 * and height bounds, strikes living entities in the tapered volume swept, and queues tube and
 * trench cells into one carve job. It then advances travelled and cutFrom, and end runs once to
 * carve the end sphere and trench tail before discarding. The static counters and ON_END listeners
 * are shared by every projection.
 */
package net.quatero.technique.gojo;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * The Hollow Purple projection: flies straight at a fixed speed, widening from a quarter of its hit
 * radius to the full radius, strikes every entity it sweeps once, carves the blocks along its path
 * and ends at its range or where the tick gate stops it.
 */
public class PurpleEntity extends class_1297 {

    /**
     * Starts at -1 and is set to the owner's numeric entity id, so clients can read it through
     * ownerEntityId even though ownerId is never sent.
     */
    private static final class_2940<Integer> OWNER = class_2945.method_12791(PurpleEntity.class, class_2943.field_13327);
    /**
     * Both sides read the output through out(), so client movement speed matches the server's
     * Purple.speed(out).
     */
    private static final class_2940<Float> OUT = class_2945.method_12791(PurpleEntity.class, class_2943.field_13320);

    /** Listeners run on the server when a projection is removed */
    public static final java.util.List<java.util.function.Consumer<PurpleEntity>> ON_END =
            new java.util.ArrayList<>();
    /** Gate for the position the projection moves into; it ends where the gate fails */
    static java.util.function.BiPredicate<class_3218, class_2338> tickGate =
            (s, pos) -> s.method_37118(pos);

    /** Counters and where the last projection ended */
    public static int ended;
    /**
     * Stays -1 until a projection ends; after that it is 0 when the full range was reached and 1
     * when the gate or height bounds stopped it.
     */
    public static int lastEndReason = -1;
    public static @org.jetbrains.annotations.Nullable net.minecraft.class_243 lastEnd;
    /**
     * This counter and lastTrenchQueued only ever grow in this class, so they sum over every
     * projection rather than the last one alone.
     */
    public static int lastCutQueued;
    public static int lastTrenchQueued;

    /**
     * Null when built through the type-only constructor; owner() then returns null and strikes run
     * with no owner.
     */
    private @org.jetbrains.annotations.Nullable java.util.UUID ownerId;
    /**
     * Captured at spawn so canAffect still knows the caster was a player after the owner has left
     * or died.
     */
    private boolean ownerWasPlayer;
    private net.minecraft.class_243 origin = net.minecraft.class_243.field_1353;
    private net.minecraft.class_243 dir = new net.minecraft.class_243(0, 0, 1);
    /** Ticks alive */
    public int life;

    /**
     * Builds a bare projection with default origin, direction and tracked values; the client copy
     * later replaces dir from its velocity.
     */
    public PurpleEntity(class_1299<? extends PurpleEntity> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
    }

    public PurpleEntity(class_1937 level, class_1309 owner, net.minecraft.class_243 origin,
            net.minecraft.class_243 dir, float out) {
        this(GojoModule.PURPLE, level);
        this.ownerId = owner.method_5667();
        this.ownerWasPlayer = owner instanceof class_1657;
        this.origin = origin;
        // Normalised so that velocity is exactly speed blocks per tick.
        this.dir = dir.method_1029();
        // The box is centred on the origin
        this.method_5814(origin.field_1352, origin.field_1351 - this.method_17682() / 2.0, origin.field_1350);
        // For example, out 1 gives 2.5 blocks per tick and out 1.5 gives 2.5 - 0.25 = 2.25.
        this.method_18799(this.dir.method_1021(Purple.speed(out)));
        this.field_6011.method_12778(OWNER, owner.method_5628());
        this.field_6011.method_12778(OUT, out);
    }

    @Override
    protected void method_5693() {
        // Defaults before the spawn constructor overwrites them: -1 for no owner and 1 for base
        // output.
        this.field_6011.method_12784(OWNER, -1);
        this.field_6011.method_12784(OUT, 1f);
    }

    /**
     * Both tag hooks are empty, so origin, direction, travel and owner are never stored.
     */
    @Override
    protected void method_5749(net.minecraft.class_2487 nbt) {
    }

    @Override
    protected void method_5652(net.minecraft.class_2487 nbt) {
    }

    @Override
    public net.minecraft.class_2596<class_2602> method_18002() {
        // The double cast through a wildcard only adapts the spawn packet to the declared generic
        // return type.
        return (net.minecraft.class_2596<class_2602>) (net.minecraft.class_2596<?>) new class_2604(this);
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

    @Override
    public boolean method_5740() {
        return true;
    }

    @Override
    public boolean method_5675() {
        return false;
    }

    public int ownerEntityId() {
        return this.field_6011.method_12789(OWNER);
    }

    public @org.jetbrains.annotations.Nullable java.util.UUID ownerUuid() {
        return this.ownerId;
    }

    public float out() {
        return this.field_6011.method_12789(OUT);
    }

    /** The centre of the bounding box */
    public net.minecraft.class_243 center() {
        return this.method_19538().method_1031(0, this.method_17682() / 2.0, 0);
    }

    public net.minecraft.class_243 origin() {
        return this.origin;
    }

    public net.minecraft.class_243 direction() {
        return this.dir;
    }

    public double travelled() {
        return this.travelled;
    }

    /** The owner, if still alive and in this world */
    @Nullable
    private class_1309 owner() {
        // Looked up again on each call; on the client, or when the owner is dead or in another
        // world, the result is null.
        if (this.ownerId != null && this.method_37908() instanceof class_3218 level) {
            return level.method_14190(this.ownerId) instanceof class_1309 living
                    && living.method_5805() && living.method_37908() == level ? living : null;
        }
        return null;
    }

    private double travelled;
    /** Ids of the entities already struck */
    private final Set<Integer> hit = new HashSet<>();
    @Nullable
    private Carve.Job carve;
    private boolean ending;
    private boolean dirKnown;
    /** Entities the projection struck */
    public int hits;

    @Override
    public void method_5773() {
        super.method_5773();
        this.life++;

        if (this.method_37908().field_9236) {
            // Client copy: takes the direction from the first velocity and moves on its own
            if (!this.dirKnown && this.method_18798().method_1027() > 1.0E-6) {
                this.dir = this.method_18798().method_1029();
                this.dirKnown = true;
            }
            // The client copy never checks range or the gate; it moves until the server removes
            // it.
            var v = this.dir.method_1021(Purple.speed(this.out()));
            this.method_18799(v);
            this.method_5814(this.method_23317() + v.field_1352, this.method_23318() + v.field_1351,
                    this.method_23321() + v.field_1350);
            return;
        }

        // Velocity is reset each tick, so the flight stays straight at the speed for the current
        // output.
        this.method_18799(this.dir.method_1021(Purple.speed(this.out())));

        // Once ending is set, no further strikes or carving happen before removal completes.
        if (!(this.method_37908() instanceof class_3218 level) || this.ending) {
            return;
        }
        float out = this.out();
        double step = this.method_18798().method_1033();
        double maxRange = Purple.range(out);
        // For example, with 1 block of range left and a 2.5 step, toTravel is 1, so the final step
        // is shortened to 1 block.
        double toTravel = Math.min(step, maxRange - this.travelled);
        var moveFrom = this.center();
        net.minecraft.class_243 from;
        net.minecraft.class_243 to;
        if (toTravel < step) {
            // Shorten the last step to the remaining range
            from = moveFrom;
            // The max guards against a negative remainder when travelled already exceeds the
            // range.
            to = moveFrom.method_1019(this.method_18798().method_1029().method_1021(Math.max(0, toTravel)));
        } else {
            from = moveFrom;
            to = moveFrom.method_1019(this.method_18798());
        }

        // The gate is checked at the destination block; a destination more than 16 blocks outside
        // the level's height bounds also ends the flight.
        if (!tickGate.test(level, net.minecraft.class_2338.method_49638(to))
                || to.field_1351 < level.method_31607() - 16 || to.field_1351 > level.method_31600() + 16) {
            // End where it stands instead of moving
            this.end(from, 1);
            return;
        }

        var owner = this.owner();
        // The strike spans the same travel interval as the move, so the taper in coneHits matches
        // the distance actually covered.
        this.strike(level, owner, from, to, out, this.travelled, this.travelled + Math.max(0, toTravel));

        // Carve the tube crossed this tick, and the trench under it when enabled
        if (Purple.ruleFor(level) >= 1) {
            if (this.carve == null) {
                // Carve.start may return null; then nothing is queued this tick and the start is
                // retried on the next one.
                this.carve = Carve.start(level, owner, this);
            }
            if (this.carve != null) {
                // Cells run from cutFrom to the new travel, so each tick's span begins where the
                // previous one ended and spans abut.
                var cells = Cut.tubeCells(level, this.origin, this.dir,
                        this.cutFrom, this.travelled + toTravel, s -> Purple.radiusAt(out, s));
                this.carve.addAll(cells, 3);
                lastCutQueued += cells.size();
                if (Purple.trenchFor(level)) {
                    // The trench count is taken from the change in carve.added and is also added
                    // to the overall cut total.
                    int before = this.carve.added;
                    this.carve.addAll(Cut.trenchCells(level, this.origin, this.dir,
                            this.cutFrom, this.travelled + toTravel, out,
                            Double.NaN), 3);
                    lastTrenchQueued += this.carve.added - before;
                    lastCutQueued += this.carve.added - before;
                }
            }
        }
        this.cutFrom = this.travelled + toTravel;
        this.travelled += toTravel;
        this.method_5814(to.field_1352, to.field_1351 - this.method_17682() / 2.0, to.field_1350);

        // The small tolerance ends the flight even when floating sums land just short of the
        // range.
        if (this.travelled >= maxRange - 1.0E-6) {
            this.end(to, 0);
        }
    }

    static double boxDistance(class_238 box, net.minecraft.class_243 pt) {
        return BlueOrbEntity.boxDistance(box, pt);
    }

    /** The smallest distance from the segment to the box, by ternary search along the segment */
    public static double segmentBoxDistance(net.minecraft.class_243 from, net.minecraft.class_243 to,
            class_238 box) {
        // Ternary search on the segment parameter; after 28 rounds the interval is (2/3)^28, about
        // 1.2e-5 of the segment.
        double lo = 0, hi = 1;
        for (int i = 0; i < 28; i++) {
            double m1 = lo + (hi - lo) / 3;
            double m2 = hi - (hi - lo) / 3;
            // When m1 is closer to the box, the minimum cannot lie beyond m2, so the upper bound
            // moves in.
            if (boxDistance(box, from.method_35590(to, m1)) < boxDistance(box, from.method_35590(to, m2))) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        return boxDistance(box, from.method_35590(to, (lo + hi) / 2));
    }

    public static boolean capsuleHits(net.minecraft.class_243 from, net.minecraft.class_243 to,
            double radius, class_238 box) {
        return segmentBoxDistance(from, to, box) <= radius;
    }

    /**
     * Tapered sweep: the radius follows {@link Purple#radiusAt} along the travel from sa to sb; once
     * the full radius is reached it is a plain capsule
     */
    public static boolean coneHits(net.minecraft.class_243 from, net.minecraft.class_243 to,
            double sa, double sb, float out, class_238 box) {
        double hit = Purple.hitRadius(out);
        // From the start of this span the radius is already constant at the hit radius, so the
        // plain capsule test gives the same answer.
        if (sa >= hit) {
            return capsuleHits(from, to, hit, box);
        }
        // The search minimises the gap between box distance and local radius; a minimum at or
        // below zero counts as a hit.
        double lo = 0, hi = 1;
        for (int i = 0; i < 28; i++) {
            double m1 = lo + (hi - lo) / 3;
            double m2 = hi - (hi - lo) / 3;
            if (coneGap(from, to, sa, sb, out, box, m1) < coneGap(from, to, sa, sb, out, box, m2)) {
                hi = m2;
            } else {
                lo = m1;
            }
        }
        return coneGap(from, to, sa, sb, out, box, (lo + hi) / 2) <= 0;
    }

    private static double coneGap(net.minecraft.class_243 from, net.minecraft.class_243 to,
            double sa, double sb, float out, class_238 box, double t) {
        // Travel is interpolated with the same t as the position, so the radius is the one at that
        // point of the path.
        double travel = sa + (sb - sa) * t;
        return boxDistance(box, from.method_35590(to, t)) - Purple.radiusAt(out, travel);
    }

    private double cutFrom;

    /** Strikes every living entity in the swept cone once, except the owner */
    private void strike(class_3218 level, @org.jetbrains.annotations.Nullable class_1309 owner,
            net.minecraft.class_243 from, net.minecraft.class_243 to,
            float out, double travelFrom, double travelTo) {
        // radiusAt never decreases with travel, so the radius at travelTo is the largest for this
        // step; the extra 1 widens the query box.
        double radius = Purple.radiusAt(out, travelTo);
        class_238 region = new class_238(from, to).method_1014(radius + 1);
        // Skips dead entities, class_1531 instances and any id already struck.
        for (var e : level.method_8333(this, region, t -> t instanceof class_1309 lt
                && lt.method_5805() && !(t instanceof class_1531) && !this.hit.contains(t.method_5628()))) {
            var lt = (class_1309) e;
            if (lt == owner) {
                continue;
            }
            if (coneHits(from, to, travelFrom, travelTo, out, lt.method_5829())
                    && net.quatero.jujutsu.Techniques.canAffect(owner, this.ownerWasPlayer, lt, false)) {
                // The id is recorded before damage is applied, so a target is only tried once even
                // if the damage is zero or refused.
                this.hit.add(lt.method_5628());
                this.hits++;
                var src = GojoTechnique.source(level, GojoTechnique.PURPLE, this, owner);
                // Base damage is scaled by output, capped by Paralysis.cap, then passed through
                // techDamage.
                float dmg = net.quatero.technique.gojo.GojoNpcBrain.techDamage(owner,
                        lt, src, Paralysis.cap(owner, lt, Purple.damage(out)));
                // The guard is broken only when the damage landed and the target survived it.
                if (dmg > 0 && lt.method_5643(src, dmg) && lt.method_5805()) {
                    net.quatero.combat.Combat.breakGuard(lt, src);
                }
                var iv = lt.method_5829().method_1005();
                // Read after the damage, so the hit effect tells clients whether the target died.
                boolean died = !lt.method_5805();
                GojoNet.fxNear(level, iv, 64, GojoNet.FX_PURPLE, this.ownerEntityId(), b -> {
                    b.writeByte(GojoNet.PURPLE_HIT);
                    b.method_10804(lt.method_5628());
                    b.writeDouble(iv.field_1352);
                    b.writeDouble(iv.field_1351);
                    b.writeDouble(iv.field_1350);
                    b.writeByte(died ? 1 : 0);
                });
            }
        }
    }

    /** Ends once: carves the end sphere and the trench tail, sends the end effect and discards */
    private void end(net.minecraft.class_243 at, int reason) {
        // Setting ending before discarding ensures a second call within the same tick does
        // nothing.
        if (this.ending || !(this.method_37908() instanceof class_3218 level)) {
            return;
        }
        this.ending = true;
        ended++;
        lastEndReason = reason;
        lastEnd = at;
        float out = this.out();
        // The block rule is passed through the owner, which may be null, unlike the per-tick
        // carve, which checks only ruleFor.
        int mode = net.quatero.technique.gojo.GojoNpcBrain.blockRule(this.owner(), Purple.ruleFor(level));
        if (mode >= 1) {
            var owner = this.owner();
            if (this.carve == null) {
                this.carve = Carve.start(level, owner, this);
            }
            if (this.carve != null) {
                var before = this.carve.added;
                // For example, out 1 and travelled 1.25 give hit 2.5, p 0.5 and radius 2.5 * (0.25
                // + 0.75 * 0.75) ≈ 2.03.
                double rEnd = Purple.radiusAt(out, this.travelled);
                Carve.sphere(level, owner, this.carve, at, rEnd, 3);
                lastCutQueued += this.carve.added - before;
                if (Purple.trenchFor(level)) {
                    double flat = Math.hypot(this.dir.field_1352, this.dir.field_1350);
                    // No trench tail for a near-vertical shot
                    if (flat >= Purple.TRENCH_MIN_FLAT) {
                        int beforeTrench = this.carve.added;
                        var trench = Cut.trenchCells(
                                level, this.origin, this.dir,
                                this.travelled, this.travelled + rEnd / flat + 0.5, out, this.travelled);
                        this.carve.addAll(trench, 3);
                        lastTrenchQueued += this.carve.added - beforeTrench;
                        lastCutQueued += this.carve.added - beforeTrench;
                    }
                }
            }
        }
        // The reach matches the one Purple uses for cast effects, capped at 144 blocks.
        GojoNet.fxNear(level, at, Math.min(144, Purple.range(out) + 16), GojoNet.FX_PURPLE, this.method_5628(), b -> {
            b.writeByte(GojoNet.PURPLE_END);
            b.writeDouble(at.field_1352);
            b.writeDouble(at.field_1351);
            b.writeDouble(at.field_1350);
            b.writeFloat(out);
            b.writeByte(reason);
            b.writeByte(mode);
        });
        this.method_31472();
    }

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // Server only, and only for these two removal reasons
        if (!this.method_37908().field_9236
                && (reason == class_1297.class_5529.field_26998 || reason == class_1297.class_5529.field_26999)) {
            // Listeners run over a copy, so one may add or remove listeners without disturbing the
            // loop.
            for (var listener : new java.util.ArrayList<>(ON_END)) {
                listener.accept(this);
            }
        }
        // Listeners run before the superclass removal, so they see the projection still in place.
        super.method_5650(reason);
    }
}
