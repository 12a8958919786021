/*
 * Runs a blood bullet. shoot spawns it with velocity along the given direction, and the base
 * projectile moves it under light gravity and reports hits. Each server tick it crumbles in water,
 * lava or fire, or once its flight-tick cap runs out. A living target the owner may affect takes
 * damage and the bullet vanishes, while a block hit leaves a stain and crumbles it. A landed hit
 * also adds to the owner's meteor hit count and applies poison.
 */
package net.quatero.technique.blood;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * A blood bullet fired along a direction. It crumbles in water, in lava or fire, on
 * hitting a block, or once its range runs out.
 */
public class BloodMeteoriteEntity extends class_1682 {
    /**
     * Server ticks flown while not held, compared with the range-derived cap each tick.
     */
    private int life;

    /** Set once it has damaged a living target. */
    public boolean hitSomething;

    public BloodMeteoriteEntity(class_1299<? extends BloodMeteoriteEntity> type, class_1937 world) {
        super(type, world);
    }

    static BloodMeteoriteEntity shoot(class_3218 world, class_1309 owner, class_243 from, class_243 dir) {
        BloodMeteoriteEntity big = BloodModule.METEORITE_ENTITY.method_5883(world);
        if (big == null) return null;
        big.method_7432(owner);
        big.method_5808(from.field_1352, from.field_1351, from.field_1350, owner.method_36454(), owner.method_36455());
        // Speed is fixed per shot: the direction is normalised and scaled to meteoriteSpeed, 3 by
        // default.
        big.method_18799(dir.method_1029().method_1021(BloodModule.CONFIG.meteoriteSpeed));
        world.method_8649(big);
        return big;
    }

    @Override protected void method_5693() {}
    /**
     * Small downward pull per tick, so long shots drop slightly.
     */
    @Override protected float method_7490() { return 0.012f; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236 || method_31481()) return;
        // A held bullet neither crumbles nor ages, though the base tick above has already run.
        if (net.quatero.jujutsu.Techniques.held(this)) return;

        BloodConfig c = BloodModule.CONFIG;
        // Water is checked before lava or fire, so a bullet touching both reports water.
        if (method_5799()) { crumble(1); return; } // into water
        if (method_5771() || method_5809()) { crumble(2); return; } // lava or fire
        // range becomes a flight-time cap in ticks (range over per-tick speed)
        if (++life > Math.max(4.0f, c.meteoriteRange / Math.max(0.5f, c.meteoriteSpeed))) crumble(0);
    }

    @Override
    protected boolean method_26958(class_1297 e) {
        // Only living entities the owner may affect can be hit; a missing or non-living owner is
        // passed as null.
        return super.method_26958(e) && e instanceof class_1309
                && net.quatero.jujutsu.Techniques.canAffect(method_24921() instanceof class_1309 o ? o : null, e, false);
    }

    @Override
    protected void method_7454(class_3966 hit) {
        if (method_37908().field_9236 || !(hit.method_17782() instanceof class_1309 t) || !(method_37908() instanceof class_3218 sl)) return;
        class_1309 owner = method_24921() instanceof class_1309 o ? o : null;
        // Clears the hurt cooldown so a bullet arriving just after another hit isn't swallowed by
        // it.
        t.field_6008 = 0;
        // While broken, the hit deals 0.01 instead of the configured damage.
        boolean broken = Blood.broken("meteor");
        if (t.method_5643(BloodModule.source(sl, BloodModule.METEORITE, this, owner),
                broken ? 0.01f : BloodModule.CONFIG.meteoriteDamage)) {
            hitSomething = true;
            // The hit count, poison and the splat below all need an owner.
            if (owner != null) {
                BloodTechnique.State st = BloodTechnique.peek(owner);
                if (st != null) st.meteorHits++;
                BloodPoison.apply(owner, t);
            }
            class_243 dir = method_18798().method_1029();
            BloodNet.fx(t, BloodNet.FX_HIT, b -> {
                b.writeByte(2);
                BloodNet.pos(b, dir);
                b.writeFloat(0.4f);
            });
            if (owner != null) {
                Stains.splat(sl, hit.method_17784(), dir, 1.0f, owner.method_5667(), 3);
            }
        }
        // Removed after any entity hit, landed or not, without a crumble packet.
        method_31472();
    }

    @Override
    protected void method_24920(class_3965 hit) {
        super.method_24920(hit);
        if (method_37908().field_9236 || !(method_37908() instanceof class_3218 sl)) return;
        class_1297 owner = method_24921();
        // Stains the exact hit point on the struck face, only when an owner is known, then
        // crumbles as reason 0.
        if (owner != null) Stains.add(sl, hit.method_17784(), hit.method_17780(), 1.0f, owner.method_5667());
        crumble(0);
    }

    /** Breaks the bullet up and tells nearby clients (why: 0 expired or hit a block, 1 water, 2 lava or fire). */
    void crumble(int why) {
        // Skips a bullet already removed, so it never crumbles twice.
        if (method_31481() || !(method_37908() instanceof class_3218 sl)) return;
        class_243 at = method_19538();
        // Same break packet as the disc, with 0 as the trailing byte.
        BloodNet.near(sl, at, 48, BloodNet.FX_BREAK, -1, b -> { BloodNet.pos(b, at); b.writeByte(why); b.writeByte(0); });
        if (why == 2) sl.method_43128(null, at.field_1352, at.field_1351, at.field_1350, BloodSounds.EVAPORATE,
                class_3419.field_15248, 0.6f, 1.2f);
        method_31472();
    }

    @Override public boolean method_5640(double d) { return d < 96 * 96; }
}
