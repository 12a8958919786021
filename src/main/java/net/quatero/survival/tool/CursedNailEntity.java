/*
 * A nail that flies for up to 40 server calls and then pins into a living target, lodges in a
 * block, or ends. Once pinned, STUCK holds the target's id, OX/OY/OZ hold the offset from the
 * target's position, and YAW0 holds the target's field_6283 at that moment. stuckPos turns that
 * offset by how far the target's yaw has changed since, so both sides keep the nail on the same
 * spot of the body. stuckIn lets other code gather the nails pinned in a victim, and hit(t, owner)
 * pins a nail directly from its current position and velocity. The owner is stored as a UUID and
 * resolved through the server world each time it is needed.
 */
package net.quatero.survival.tool;

import java.util.List;
import java.util.UUID;

import net.quatero.combat.Fb1232Break;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.jetbrains.annotations.Nullable;

public class CursedNailEntity extends class_1297 {
    /**
     * STUCK is -1 until hit sets it, and any value of 0 or more switches method_5773 to the pinned
     * branch.
     */
    private static final class_2940<Integer> STUCK = class_2945.method_12791(CursedNailEntity.class, class_2943.field_13327);
    private static final class_2940<Float> OX = class_2945.method_12791(CursedNailEntity.class, class_2943.field_13320);
    private static final class_2940<Float> OY = class_2945.method_12791(CursedNailEntity.class, class_2943.field_13320);
    private static final class_2940<Float> OZ = class_2945.method_12791(CursedNailEntity.class, class_2943.field_13320);
    private static final class_2940<Float> YAW0 = class_2945.method_12791(CursedNailEntity.class, class_2943.field_13320);

    private float damage = 4.0f;
    /**
     * life caps flight at 40 calls. stuckAge serves both resting states: 60 calls in a block and
     * 120 pinned to a target.
     */
    private int life, stuckAge;
    private boolean inBlock;
    @Nullable private UUID owner;
    /**
     * Global values written by hit: stuckCount counts pins, and lastStick holds the world point
     * before OY is clamped.
     */
    public static int stuckCount;
    public static class_243 lastStick = class_243.field_1353;

    public CursedNailEntity(class_1299<? extends CursedNailEntity> type, class_1937 world) { super(type, world); }

    public CursedNailEntity(class_1937 world, class_1657 owner, float damage) {
        this(Tools.NAIL_ENTITY, world);
        this.owner = owner.method_5667();
        this.damage = damage;
    }

    @Override protected void method_5693() {
        field_6011.method_12784(STUCK, -1);
        field_6011.method_12784(OX, 0.0f);
        field_6011.method_12784(OY, 0.0f);
        field_6011.method_12784(OZ, 0.0f);
        field_6011.method_12784(YAW0, 0.0f);
    }

    public int stuckId() {
        return field_6011.method_12789(STUCK);
    }

    /**
     * Before scaling by speed, each axis gets method_43059 noise times 0.0075 times spread, so a
     * spread of 0 fires exactly along (x,y,z). face then lines the rotation up with the result.
     */
    public void setVelocity(double x, double y, double z, float speed, float spread) {
        class_243 v = new class_243(x, y, z).method_1029()
                .method_1031(field_5974.method_43059() * 0.0075 * spread, field_5974.method_43059() * 0.0075 * spread, field_5974.method_43059() * 0.0075 * spread)
                .method_1021(speed);
        method_18799(v);
        face(v);
    }

    /**
     * Yaw comes from method_15349 of x and z, and pitch from y against the horizontal length;
     * 57.2957763671875 converts radians to degrees. field_5982 and field_6004 are set to the new
     * values, so no older angle is kept.
     */
    void face(class_243 v) {
        double horizontal = v.method_37267();
        method_36456((float) (class_3532.method_15349(v.field_1352, v.field_1350) * 57.2957763671875));
        method_36457((float) (class_3532.method_15349(v.field_1351, horizontal) * 57.2957763671875));
        field_5982 = method_36454();
        field_6004 = method_36455();
    }

    /**
     * Returns null on a non-class_3218 world, when no UUID is stored, or when method_14190 yields
     * no class_1309.
     */
    @Nullable class_1309 owner() {
        if (owner != null && method_37908() instanceof class_3218 server)
            return server.method_14190(owner) instanceof class_1309 e ? e : null;
        return null;
    }

    /** Nails currently stuck in {@code victim} (within a couple blocks of it). */
    public static List<CursedNailEntity> stuckIn(class_1309 victim) {
        // Only nails inside the victim's box grown by 2.5 are checked. Each must be method_5805
        // with stuckId equal to the victim's id.
        return victim.method_37908().method_8390(CursedNailEntity.class,
                victim.method_5829().method_1014(2.5),
                n -> n.method_5805() && n.stuckId() == victim.method_5628());
    }

    /** The rendered world spot a stuck nail is sitting in, accounting for the target's body rotation. */
    public class_243 stuckPos(class_1309 target, float tickDelta) {
        // yawDelta is how far the interpolated body yaw has turned since the pin. Rotating the
        // stored offset by its negative, in radians, carries the nail around with the body. With
        // no turn the offset is added unchanged.
        float yawDelta = class_3532.method_16439(tickDelta, target.field_6220, target.field_6283) - field_6011.method_12789(YAW0);
        class_243 local = new class_243(field_6011.method_12789(OX), field_6011.method_12789(OY), field_6011.method_12789(OZ))
                .method_1024((float) Math.toRadians(-yawDelta));
        return target.method_30950(tickDelta).method_1019(local);
    }

    @Override public void method_5773() {
        super.method_5773();
        // The pinned branch runs on both sides and moves the nail to stuckPos with tickDelta 1.
        // Only the server ends it: when the target is gone, is not a method_5805 class_1309, or
        // 120 calls have passed.
        int sid = stuckId();
        if (sid >= 0) {
            class_1297 t = method_37908().method_8469(sid);
            if (t instanceof class_1309 living) method_33574(stuckPos(living, 1.0f));
            if (!method_37908().field_9236) {
                if (!(t instanceof class_1309 l) || !l.method_5805() || ++stuckAge > 120) method_31472();
            }
            return;
        }
        // On the field_9236 side the nail only steps along its velocity; hits and sticking are
        // decided on the server.
        if (method_37908().field_9236) {
            method_33574(method_19538().method_1019(method_18798()));
            return;
        }
        // A nail in a block only ages toward 60 and returns before the 40-call flight limit is
        // checked.
        if (inBlock) { if (++stuckAge > 60) method_31472(); return; }
        if (++life > 40) { method_31472(); return; }

        class_243 p = method_19538();
        class_243 v = method_18798();
        class_243 next = p.method_1019(v);
        // The block trace clips next to the surface, so the entity search below cannot reach
        // targets behind it.
        class_3965 block = method_37908().method_17742(new class_3959(p, next, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (block.method_17783() != class_239.class_240.field_1333) next = block.method_17784();

        class_1309 owner = owner();
        // When owner is null, only e != owner remains, which holds for every candidate, and the
        // Techniques checks are skipped.
        class_3966 hit = class_1675.method_18077(method_37908(), this, p, next, method_5829().method_18804(v).method_1014(0.3),
                e -> e instanceof class_1309 l && l.method_5805() && !l.method_7325()
                        && e != owner && (owner == null || !Techniques.ownSummon(owner, e) && !Techniques.allied(owner, e)));
        // The pre-step position and the clipped end are passed on so stickPoint works on the real
        // flight segment.
        if (hit != null && hit.method_17782() instanceof class_1309 t) { hit(t, owner, p, next); return; }

        if (block.method_17783() != class_239.class_240.field_1333) {
            // The nail sits 0.05 back from the surface along its flight and its velocity is
            // zeroed; inBlock makes later calls only age it.
            method_33574(block.method_17784().method_1020(v.method_1029().method_1021(0.05)));
            inBlock = true;
            method_18799(class_243.field_1353);
            method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), class_3417.field_24062, class_3419.field_15248, 0.5f, 1.8f);
            return;
        }

        method_33574(next);
        // Velocity is damped by 0.99 and lowered by 0.02 each call, and face re-aims along the new
        // velocity, so the nail tips down as it drops.
        method_18799(v.method_1021(0.99).method_1031(0, -0.02, 0));
        face(method_18798());
    }

    /**
     * Overload for callers with no traced path: it uses the current position and one velocity step
     * ahead as the flight segment.
     */
    void hit(class_1309 t, @Nullable class_1309 owner) { hit(t, owner, method_19538(), method_19538().method_1019(method_18798())); }

    /**
     * The world point a nail pins onto {@code target}: where the flight path
     * meets its hitbox (the path extended 2 blocks if it falls short), or the
     * path's midpoint clamped into the hitbox when it misses. Pushed 0.1 along
     * the flight so it doesn't sit on the surface.
     */
    public static class_243 stickPoint(class_1309 target, class_243 from, class_243 to) {
        class_238 box = target.method_5829();
        class_243 dir = to.method_1020(from);
        // A segment shorter than about 3e-5 leaves dir zero, so the 2-block extension and the 0.1
        // push both do nothing.
        dir = dir.method_1027() < 1.0e-9 ? class_243.field_1353 : dir.method_1029();
        class_243 on = box.method_992(from, to).orElse(null);
        if (on == null) on = box.method_992(from, to.method_1019(dir.method_1021(2.0))).orElse(null);
        if (on == null) {
            class_243 mid = from.method_1019(to).method_1021(0.5);
            on = new class_243(class_3532.method_15350(mid.field_1352, box.field_1323, box.field_1320),
                    class_3532.method_15350(mid.field_1351, box.field_1322, box.field_1325),
                    class_3532.method_15350(mid.field_1350, box.field_1321, box.field_1324));
        }
        class_243 pos = on.method_1019(dir.method_1021(0.1));
        // The flight decides the height; horizontally the point is kept within
        // 75% of the box's half-width from its centre, along the line from it.
        class_243 c = box.method_1005();
        // Example: a box 0.6 wide on both axes gives limit 0.6 × 0.5 × 0.75 = 0.225, so a point
        // 0.3 from the centre horizontally is pulled in to 0.225 along the same line.
        double limit = Math.min(box.field_1320 - box.field_1323, box.field_1324 - box.field_1321) * 0.5 * 0.75;
        double dx = pos.field_1352 - c.field_1352, dz = pos.field_1350 - c.field_1350;
        double d = Math.sqrt(dx * dx + dz * dz);
        // The d > 1.0e-6 guard avoids dividing by zero for a point on the centre axis, which is
        // kept as is.
        if (d > limit && d > 1.0e-6) { dx *= limit / d; dz *= limit / d; }
        return new class_243(c.field_1352 + dx,
                class_3532.method_15350(pos.field_1351, box.field_1322, box.field_1325), // keep the flight's own height
                c.field_1350 + dz);
    }

    void hit(class_1309 t, @Nullable class_1309 owner, class_243 from, class_243 to) {
        class_3218 world = (class_3218) method_37908();
        // t.field_6008 is zeroed just before method_5643. When that returns false, the nail ends
        // with method_31472 and nothing is pinned.
        t.field_6008 = 0;
        if (!t.method_5643(Tools.source(world, Tools.NAIL, this, owner), damage)) { method_31472(); return; }
        // With the Fb1232Break "stick" switch on, the pin point is 0.15 ahead along the current
        // velocity instead of stickPoint.
        class_243 hit = Fb1232Break.on("stick")
                ? method_19538().method_1019(method_18798().method_1029().method_1021(0.15))
                : stickPoint(t, from, to);
        // The offset is relative to the target's position. OY is clamped to between 0.2 and
        // method_17682 minus 0.1, so on a 1.8-tall target the nail sits 0.2 to 1.7 up; OX and OZ
        // are stored unclamped.
        class_243 local = hit.method_1020(t.method_19538());
        lastStick = local.method_1019(t.method_19538());
        field_6011.method_12778(OX, (float) local.field_1352);
        field_6011.method_12778(OY, (float) class_3532.method_15350(local.field_1351, 0.2, t.method_17682() - 0.1));
        field_6011.method_12778(OZ, (float) local.field_1350);
        // YAW0 is the reference that stuckPos subtracts to find how far the body has turned.
        field_6011.method_12778(YAW0, t.field_6283);
        field_6011.method_12778(STUCK, t.method_5628());
        method_18799(class_243.field_1353);
        stuckCount++;
        world.method_43128(null, t.method_23317(), t.method_23318(), t.method_23321(), class_3417.field_15151, class_3419.field_15248, 0.7f, 1.6f);
    }

    @Override protected void method_5749(class_2487 nbt) {}
    @Override protected void method_5652(class_2487 nbt) {}
    @Override public boolean method_31746() { return false; }
}
