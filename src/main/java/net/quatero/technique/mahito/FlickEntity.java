/*
 * A projectile thrown by throwFrom that turns into transfigured humans where it lands. On the
 * server, each tick casts a ray along its motion and lands on a hit, or drops to the ground once
 * it has gone too far horizontally or stayed up too long. land removes the flick, then picks a
 * shape from whether it struck a side face and how far it flew from the throw. On the client it
 * only moves with the same drag and gravity. lastShape and lastDistance record the most recent
 * landing.
 */
package net.quatero.technique.mahito;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/** The flick in flight. Owner id in the data tracker; on landing it becomes
 *  a trap on a wall, a swarm pair when thrown far, or a brute when near. */
public class FlickEntity extends class_1297 {
    /**
     * Holds the thrower's network id, -1 by default. land looks the id up in the flick's own
     * world.
     */
    static final class_2940<Integer> OWNER =
        class_2945.method_12791(FlickEntity.class, class_2943.field_13327);
    /**
     * The thrower's feet position at the throw; only its horizontal offset is used for distances.
     */
    class_243 start = class_243.field_1353;
    /**
     * Counts server ticks without a hit; past 60 the flick is forced down.
     */
    int life;
    /** What the last landing took — 0 brute, 1 swarm, 2 trap. */
    public static int lastShape = -1;
    public static double lastDistance;

    public FlickEntity(class_1299<?> t, class_1937 w) {
        super((class_1299) t, w);
        field_5960 = true;
    }

    protected void method_5693() {
        field_6011.method_12784(OWNER, -1);
    }

    public int ownerId() { return field_6011.method_12789(OWNER); }

    /**
     * Starts 0.35 below the eyes and 0.6 along the look direction. Velocity is the look direction
     * times mhFlickSpeed plus 0.12 upward.
     */
    static FlickEntity throwFrom(class_1309 p) {
        FlickEntity fe = new FlickEntity(MahitoModule.FLICK, p.method_37908());
        fe.field_6011.method_12778(OWNER, p.method_5628());
        class_243 at = p.method_33571().method_1031(0.0, -0.35, 0.0)
            .method_1019(p.method_5720().method_1021(0.6));
        fe.method_5808(at.field_1352, at.field_1351, at.field_1350, p.method_36454(), 0.0F);
        fe.start = p.method_19538();
        fe.method_18799(p.method_5720().method_1021(MahitoModule.CONFIG.mhFlickSpeed).method_1031(0.0, 0.12, 0.0));
        p.method_37908().method_8649(fe);
        return fe;
    }

    @Override public void method_5773() {
        super.method_5773();
        // The client moves the flick and applies drag and gravity without any collision or
        // landing.
        if (method_37908().field_9236) {
            method_33574(method_19538().method_1019(method_18798()));
            method_18799(method_18798().method_1021(0.99).method_1031(0.0, -0.05, 0.0));
            return;
        }
        TransfigConfig cfg = MahitoModule.CONFIG;
        class_243 at = method_19538();
        class_243 v = method_18798();
        class_243 to = at.method_1019(v);
        class_3965 hit = method_37908().method_17742(new class_3959(at, to,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348, this));
        // Horizontal distance only; height gained or lost is ignored.
        double traveled = Math.hypot(at.field_1352 - start.field_1352, at.field_1350 - start.field_1350);

        if (hit.method_17783() != class_239.class_240.field_1333) {
            class_2350 dir = hit.method_17780();
            // The distance passed on is measured to the hit point, not to the current position.
            boolean wall = dir != class_2350.field_11036;
            // Any side but the top counts as a wall.
            land(hit.method_17784(), wall ? dir : null,
                Math.hypot(hit.method_17784().field_1352 - start.field_1352,
                    hit.method_17784().field_1350 - start.field_1350));
            return;
        }
        // Too far or too long in the air: drop onto the ground below.
        if (traveled >= cfg.mhFlickFar || ++life > 60) {
            // Ground landings never form a trap, because the wall is passed as null.
            land(Humans.groundBelow(this, at), null, traveled);
            return;
        }
        // Each tick multiplies velocity by 0.99 and subtracts 0.05 downward.
        method_33574(to);
        method_18799(v.method_1021(0.99).method_1031(0.0, -0.05, 0.0));
        field_6007 = true;
    }

    void land(class_243 at, class_2350 wall, double distance) {
        // The flick is discarded first, so it is gone even when no humans spawn.
        class_1297 owner = method_37908().method_8469(ownerId());
        method_31472();
        if (!(owner instanceof class_1309 p)
            || !(method_37908() instanceof class_3218 sw)) return;
        TransfigConfig cfg = MahitoModule.CONFIG;
        lastDistance = distance;
        float yaw = p.method_36454();

        // The spawn point moves 0.45 out from the struck face, then 0.45 down.
        if (wall != null && !MahitoBreak.on("shape")) {
            // Into a wall — the anchored trap.
            lastShape = 2;
            class_243 pos = at.method_1019(class_243
                .method_24954(wall.method_10163()).method_1021(0.45));
            TransfiguredEntity tf = Humans.spawn(sw, p,
                TransfiguredEntity.Variant.CRAWLER,
                pos.method_1031(0.0, -0.45, 0.0), wall.method_10144());
            tf.makeTrap(wall);
            Humans.unstick(sw, tf);
        } else if (!(distance <= cfg.mhFlickNear) && !MahitoBreak.on("shape")) {
            // The far strike — two side by side, sharing one unit id.
            lastShape = 1;
            // Chosen when the distance is beyond mhFlickNear. The two crawlers sit 0.6 to either
            // side, square to the thrower's yaw.
            UUID id = UUID.randomUUID();
            for (int i = 0; i < 2; i++) {
                class_243 side = class_243.method_1030(0.0F, yaw + 90.0F)
                    .method_1021(i == 0 ? 0.6 : -0.6);
                TransfiguredEntity tf = Humans.spawn(sw, p,
                    TransfiguredEntity.Variant.CRAWLER,
                    at.method_1019(side), yaw);
                tf.makeSwarm();
                if (!MahitoBreak.on("unit")) tf.unit = id;
            }
        } else {
            // The near strike — a charged brute.
            lastShape = 0;
            // Also used whenever MahitoBreak "shape" is on, whatever the distance.
            Humans.spawn(sw, p,
                TransfiguredEntity.Variant.BRUTE, at, yaw).charge = true;
        }
        MahitoSounds.play(p, MahitoSounds.HUMAN_GROW, 0.9F, 1.0F);
    }

    /**
     * Renders at any distance.
     */
    public boolean method_5640(double d) { return true; }

    /**
     * No data is written to or read from NBT.
     */
    protected void method_5749(class_2487 n) {}

    protected void method_5652(class_2487 n) {}

    public boolean method_31746() { return false; }
}
