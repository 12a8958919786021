package net.quatero.technique.jogo;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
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
import net.minecraft.class_3532;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Meteor. A rock hovers in the sky above a locked point, tilted toward its owner, until it is
 * thrown; it then falls onto the point, gathering speed as it comes. On impact it deals damage in
 * a ring around the epicentre, knocks targets outward, and (when enabled) digs a crater.
 * If the owner is gone or dead while it hovers, it shatters without an impact.
 */
public class MeteorEntity extends class_1297 {
    public static final byte GROW = 0;
    public static final byte THROWN = 1;
    public static final byte LANDED = 2;
    public static final byte BROKEN = 3;
    private static final class_2940<Float> RADIUS = class_2945.method_12791(MeteorEntity.class, class_2943.field_13320);
    private static final class_2940<Byte> PHASE = class_2945.method_12791(MeteorEntity.class, class_2943.field_13319);
    private static final class_2940<Vector3f> SHADOW = class_2945.method_12791(MeteorEntity.class, class_2943.field_42237);
    private static final class_2940<Vector3f> START = class_2945.method_12791(MeteorEntity.class, class_2943.field_42237);
    private static final class_2940<Integer> THROWN_AT = class_2945.method_12791(MeteorEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> OWNER_ID = class_2945.method_12791(MeteorEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SEED = class_2945.method_12791(MeteorEntity.class, class_2943.field_13327);

    @Nullable private UUID ownerUuid;
    @Nullable private class_1309 owner;
    private int landedAge;

    /** Impacts counter. */
    public static int impacts;
    public static int broken;

    /**
     * Fires at every detonation (server side), after the damage ring is dealt and the crater dug.
     */
    public static ImpactHook ON_IMPACT = (world, center, r, owner) -> {};
    public static float lastR;

    public static long lastThrowTick = -1L;
    public static long lastImpactTick = -1L;

    /** Most recent sky height thrown (above the locked point). */
    public static double lastSkyHeight;

    /** Where the last meteor was locked. */
    @Nullable public static class_243 lastLockedAt;

    public MeteorEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
        this.method_5875(true);
    }

    public MeteorEntity(class_1937 world, class_1309 owner, class_243 pos, float r) {
        this(JogoModule.METEOR, world);
        this.owner = owner;
        this.ownerUuid = owner.method_5667();
        this.method_33574(pos);
        this.field_6011.method_12778(RADIUS, r);
        this.field_6011.method_12778(OWNER_ID, owner.method_5628());
        // Random seed, sent to clients with the impact packet.
        this.field_6011.method_12778(SEED, owner.method_6051().method_43048(1 << 20));
    }

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    @Override protected void method_5693() {
        this.field_6011.method_12784(RADIUS, 8F);
        this.field_6011.method_12784(PHASE, GROW);
        this.field_6011.method_12784(SHADOW, new Vector3f());
        this.field_6011.method_12784(START, new Vector3f());
        this.field_6011.method_12784(THROWN_AT, -1);
        this.field_6011.method_12784(OWNER_ID, -1);
        this.field_6011.method_12784(SEED, 0);
    }

    public float radius() { return this.field_6011.method_12789(RADIUS); }
    public void setRadius(float r) { this.field_6011.method_12778(RADIUS, r); }
    public byte phase() { return this.field_6011.method_12789(PHASE); }

    public class_243 shadow() {
        Vector3f v = this.field_6011.method_12789(SHADOW);
        return new class_243(v.x, v.y, v.z);
    }
    public void setShadow(class_243 p) { this.field_6011.method_12778(SHADOW, new Vector3f((float) p.field_1352, (float) p.field_1351, (float) p.field_1350)); }

    public class_243 start() {
        Vector3f v = this.field_6011.method_12789(START);
        return new class_243(v.x, v.y, v.z);
    }
    public int thrownAt() { return this.field_6011.method_12789(THROWN_AT); }
    public int ownerId() { return this.field_6011.method_12789(OWNER_ID); }
    public int seed() { return this.field_6011.method_12789(SEED); }

    /** The rock's radius, a little over half the damage radius. */
    public static float rockRadius(float r) { return r * 0.55f; }

    // --- flight math -------------------------------------------------------------------------------

    /**
     * The spawn point in the sky above the locked point: roughly {@code meteorSkyHeight} above it,
     * and tilted {@code meteorTilt} degrees off the vertical toward {@code from}. Clamped so the rock
     * starts below the world ceiling. With no {@code from} it is tilted toward negative z.
     */
    public static class_243 sky(class_1937 world, class_243 center, float r, @Nullable class_243 from) {
        VolcanoConfig c = cfg();
        double y = c.meteorSkyHeight + r;
        // Keep the rock below the world ceiling.
        double ceiling = world.method_31600() - 6 - rockRadius(r);
        // When clamped, the height above the centre is never less than 12.
        if (center.field_1351 + y > ceiling) y = Math.max(12, ceiling - center.field_1351);
        class_243 horiz;
        if (from == null) {
            horiz = class_243.field_1353;
        } else {
            horiz = new class_243(from.field_1352 - center.field_1352, 0, from.field_1350 - center.field_1350);
        }
        // A near-zero horizontal offset (owner straight overhead, or no owner) falls back to
        // negative z.
        if (horiz.method_1027() < 1.0E-4) horiz = new class_243(0, 0, -1);
        else horiz = horiz.method_1029();
        // The tilt is clamped to 0–45°, so slant never exceeds the height. Example: y = 40 at 30°
        // gives a slant of about 23.1.
        double slant = y * Math.tan(Math.toRadians(class_3532.method_15363(c.meteorTilt, 0F, 45F)));
        return center.method_1019(horiz.method_1021(slant)).method_1031(0, y, 0);
    }

    /** Unit direction the falling rock is travelling. */
    public class_243 fallDir() {
        // Measured from the stored start while THROWN, otherwise from the current position. A
        // near-zero vector falls back to straight down.
        class_243 d = landing().method_1020(phase() == THROWN ? start() : method_19538());
        return d.method_1027() < 1.0E-4 ? new class_243(0, -1, 0) : d.method_1029();
    }

    /** Grow-phase radius at a tick, ramped from the minimum to the maximum radius, capped at {@code max}. */
    public static float radiusAt(int life, float max) {
        VolcanoConfig c = cfg();
        // Linear ramp from tick 20 to tick 100. Example: life 60 gives f = 0.5, halfway between
        // the minimum and maximum radius.
        float f = class_3532.method_15363((life - 20) / 80F, 0F, 1F);
        return Math.min(c.meteorMinR + (c.meteorMaxR - c.meteorMinR) * f, max);
    }

    /** The core damage for a meteor of radius {@code r}, scaled between the configured bounds. */
    public static float coreDamage(float r) {
        VolcanoConfig c = cfg();
        // The 0.001 floor keeps equal min and max radii from dividing by zero.
        float f = (r - c.meteorMinR) / Math.max(0.001F, c.meteorMaxR - c.meteorMinR);
        return c.meteorCoreMin + (c.meteorCoreMax - c.meteorCoreMin) * class_3532.method_15363(f, 0F, 1F);
    }

    /**
     * Impact damage at horizontal distance {@code d}: flat at the core damage out through the first
     * 35% of the radius, then a linear fall to 40% of core at the rim; nothing beyond.
     */
    public static float damageAt(float r, double d) {
        float core = coreDamage(r);
        if (d > r) return 0;
        if (d <= 0.35 * r) return core;
        // Example with r = 10: full core damage up to 3.5, 0.7 × core at 6.75, and 0.4 × core at
        // 10.
        return (float) class_3532.method_16436((d - 0.35 * r) / (0.65 * r), core, core * 0.4);
    }

    /**
     * The rock's path toward the landing point at progress {@code t}: travel distance follows
     * {@code t^1.6} — slow early, fast near the ground.
     */
    public static class_243 fall(class_243 from, class_243 to, double t) {
        // Example: t = 0.5 gives k ≈ 0.33, so only a third of the path is covered at half time.
        double k = Math.pow(class_3532.method_15350(t, 0D, 1D), 1.6);
        return from.method_1019(to.method_1020(from).method_1021(k));
    }

    class_243 landing() {
        // The rock's centre ends a little above the ground point, so the rock sits partly sunk.
        return shadow().method_1031(0, rockRadius(radius()) * 0.35, 0);
    }

    @Override public void method_5773() {
        super.method_5773();
        if (this.method_37908().field_9236) return;
        // The cached owner is looked up again by UUID whenever it is missing or removed. A null
        // result makes a hovering rock shatter.
        if (this.owner == null || this.owner.method_31481()) {
            this.owner = this.ownerUuid == null ? null
                    : this.method_37908() instanceof class_3218 sw
                    && sw.method_14190(this.ownerUuid) instanceof class_1309 l ? l : null;
        }
        switch (phase()) {
            case GROW -> {
                // Hover in the sky above the locked point, tilted toward the owner.
                if (this.owner == null || !this.owner.method_5805()) { shatter(); return; }
                // Recomputed every tick from the owner's current position, so the tilt follows the
                // owner while the rock hovers.
                this.method_33574(sky(this.method_37908(), shadow(), radius(), this.owner.method_19538()));
            }
            case THROWN -> {
                // Progress is ticks since the throw over meteorFall, which is floored at 1 so a
                // zero setting can't divide by zero. Impact fires once t reaches 1; it moves the
                // phase to LANDED, so this branch is not entered again.
                double t = (this.field_6012 - thrownAt()) / (double) Math.max(1, cfg().meteorFall);
                this.method_33574(fall(start(), landing(), t));
                if (t >= 1) impact();
            }
            case LANDED, BROKEN -> {
                // Discarded on the fourth tick spent in LANDED or BROKEN.
                if (++this.landedAge > 3) this.method_31472();
            }
        }
        // Hard lifetime cap of 1200 ticks in any phase.
        if (this.field_6012 > 20 * 60) this.method_31472();
    }

    /** Launch the fall toward {@code center}. */
    void throwTo(class_243 center, float r) {
        this.setShadow(center);
        this.setRadius(r);
        class_243 s = this.method_19538();
        // fall() interpolates from START, so START is stored here before the phase flips to
        // THROWN.
        this.field_6011.method_12778(START, new Vector3f((float) s.field_1352, (float) s.field_1351, (float) s.field_1350));
        this.field_6011.method_12778(THROWN_AT, this.field_6012);
        // Recorded as 0 when there is no server.
        lastThrowTick = this.method_5682() == null ? 0 : this.method_5682().method_3780();
        lastSkyHeight = s.field_1351 - center.field_1351;
        lastLockedAt = center;
        this.field_6011.method_12778(PHASE, THROWN);
        this.method_37908().method_43128(null, s.field_1352, s.field_1351, s.field_1350,
                VolcanoSounds.METEOR_FALL, class_3419.field_15248, 3F, 1F);
    }

    /** Disperse without an impact — the owner is gone or dead while it grows. */
    void shatter() {
        // Only a growing rock on the server can shatter, and the phase becomes BROKEN, so it is
        // counted once.
        if (phase() != GROW || this.method_37908().field_9236) return;
        broken++;
        this.field_6011.method_12778(PHASE, BROKEN);
        class_243 p = this.method_19538();
        float r = radius();
        // Tag byte 1 marks a shatter; the impact packet below uses 2 and a wider 192 range.
        VolcanoNet.near((class_3218) this.method_37908(), p, 128, VolcanoNet.FX_METEOR, this.method_5628(), b -> {
            b.writeByte(VolcanoNet.METEOR_BREAK);
            VolcanoNet.pos(b, p);
            b.writeFloat(r);
        });
        this.method_37908().method_43128(null, p.field_1352, p.field_1351, p.field_1350,
                VolcanoSounds.LAVA_COOL, class_3419.field_15248, 2F, 0.6F);
    }

    private void impact() {
        if (!(this.method_37908() instanceof class_3218 world)) return;
        this.field_6011.method_12778(PHASE, LANDED);
        impacts++;
        lastImpactTick = this.method_5682() == null ? 0 : this.method_5682().method_3780();
        VolcanoConfig c = cfg();
        float r = radius();
        lastR = r;
        class_243 at = shadow();

        // Damage ring: hurt and knock outward every living entity near the epicentre, except the owner.
        class_238 box = new class_238(at, at).method_1009(r + 1, r, r + 1);
        for (class_1309 e : world.method_8390(class_1309.class, box, e -> e.method_5805() && e != this.owner)) {
            double dx = e.method_23317() - at.field_1352, dz = e.method_23321() - at.field_1350;
            // Horizontal distance, reduced by half of method_17681 and floored at 0.
            double dist = Math.max(0, Math.sqrt(dx * dx + dz * dz) - e.method_17681() / 2);
            // Entities above the epicentre by more than r, or whose box top is over 4 below it,
            // are skipped.
            if (e.method_23318() > at.field_1351 + r || e.method_5829().field_1325 < at.field_1351 - 4) continue;
            float dmg = damageAt(r, dist);
            if (dmg <= 0) continue;
            if (Heat.hurt(this.owner, e, Heat.METEOR, dmg, this, null, true)) {
                Burn.apply(this.owner, e, 60);
                // Stronger the nearer the epicentre, reduced by knockback resistance.
                double f = dmg / Math.max(0.001, coreDamage(r));
                double v = (1 - 0.75 * e.method_26825(class_5134.field_23718)) * f;
                class_243 away = new class_243(dx, 0, dz);
                // At the exact epicentre the horizontal direction is zero, so the push is vertical
                // only.
                if (away.method_1027() < 1.0E-4) away = class_243.field_1353; else away = away.method_1029();
                // Example: at the core with no resistance, the push is 1.2 horizontally and 0.6
                // upward.
                e.method_5762(away.field_1352 * 1.2 * v, 0.6 * v, away.field_1350 * 1.2 * v);
                e.field_6037 = true;
            }
        }

        // The crater is dug only when meteorBlocks is on and the molten level is at least 1. The
        // level is sent to clients either way, as 0 when disabled.
        int molten = c.meteorBlocks ? Molten.level(world) : 0;
        if (molten >= 1) Dig.crater(world, this.owner, at, r, molten, c.meteorRock);
        ON_IMPACT.impact(world, at, r, this.owner);

        boolean ore = c.meteorRock;
        VolcanoNet.near(world, at, 192, VolcanoNet.FX_METEOR, this.method_5628(), b -> {
            b.writeByte(VolcanoNet.METEOR_IMPACT);
            VolcanoNet.pos(b, at);
            b.writeFloat(r);
            b.method_10804(molten);
            b.writeBoolean(ore);
            b.method_10804(seed());
        });
        world.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
                VolcanoSounds.METEOR_IMPACT, class_3419.field_15248, 6F, 1F);
    }

    /** Impact hook: (world, center, r, owner). */
    public interface ImpactHook {
        void impact(class_3218 world, class_243 at, float r, @Nullable class_1309 owner);
    }

    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5810() { return false; }
    /**
     * d is compared against 320 squared, so the cutoff is 320 blocks.
     */
    @Override public boolean method_5640(double d) { return d < 320 * 320; }
    @Override public class_2596<class_2602> method_18002() { return new class_2604(this); }
    @Override protected void method_5749(class_2487 nbt) {}
    @Override protected void method_5652(class_2487 nbt) {}
    @Override public boolean method_31746() { return false; }
}
