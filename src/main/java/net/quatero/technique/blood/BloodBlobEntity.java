/*
 * A thrown projectile that either lays a binding net or breaks apart. throwAt sets its owner,
 * synced pack flag, position and velocity, then spawns it. On the server each tick, water makes it
 * crumble with mode 1 and lava or fire with mode 2. A timer makes it land where it is. Hitting an
 * allowed entity or a block also lands it. land and crumble share the done flag, so at most one of
 * them acts, once. Only land hands the point to Binding.net, and only when the owner is a
 * class_1309.
 */
package net.quatero.technique.blood;

import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1682;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * The thrown blood blob. Where it lands it lays a binding net; water or fire destroy it first.
 */
public class BloodBlobEntity extends class_1682 {
    /**
     * Synced flag, registered as false in method_5693 and set by throwAt from the caster's feint.
     */
    static final class_2940<Boolean> PACK = class_2945.method_12791(BloodBlobEntity.class, class_2943.field_13323);
    private int life;
    private boolean done;

    public BloodBlobEntity(class_1299<? extends BloodBlobEntity> type, class_1937 level) { super(type, level); }

    static BloodBlobEntity throwAt(class_3218 sl, class_1309 by, class_243 at, class_243 vel, boolean pack) {
        BloodBlobEntity b = BloodModule.BLOB_ENTITY.method_5883(sl);
        // When the entity type yields null, nothing is spawned and the caller gets null.
        if (b == null) return null;
        b.method_7432(by);
        b.field_6011.method_12778(PACK, pack);
        b.method_5808(at.field_1352, at.field_1351, at.field_1350, by.method_36454(), 0);
        b.method_18799(vel);
        sl.method_8649(b);
        return b;
    }

    @Override protected float method_7490() { return 0.05f; }

    @Override protected void method_5693() { field_6011.method_12784(PACK, false); }

    public boolean pack() { return field_6011.method_12789(PACK); }

    @Override
    public void method_5773() {
        super.method_5773();
        // All effects run on the server only. Techniques.held pauses the blob without advancing
        // its lifetime.
        if (method_37908().field_9236 || method_31481()) return;
        if (Techniques.held(this)) return;
        // water washes it away, lava or fire evaporates it
        if (method_5799()) { crumble(1); return; }
        if (method_5771() || method_5809()) { crumble(2); return; }
        // out of range: lay the net where it is
        if (++life > Math.max(6, BloodModule.CONFIG.bindRange / Math.max(0.5f, BloodModule.CONFIG.bindSpeed)) + 10)
            land(method_19538());
    }

    @Override protected boolean method_26958(class_1297 e) {
        if (!super.method_26958(e) || !(e instanceof class_1309)) return false;
        // The owner is passed as null when it is not a class_1309.
        return Techniques.canAffect(method_24921() instanceof class_1309 le ? le : null, e, false);
    }

    @Override protected void method_7454(class_3966 hit) {
        // An entity hit lays the net at the entity's position, not at the impact point.
        if (!method_37908().field_9236) land(hit.method_17782().method_19538());
    }

    @Override protected void method_24920(class_3965 hit) {
        super.method_24920(hit);
        if (!method_37908().field_9236) land(hit.method_17784());
    }

    private void land(class_243 at) {
        // done stops a second landing when a hit and the timer meet. The blob is discarded even
        // when no owner gets a net.
        if (done || !(method_37908() instanceof class_3218 sl)) return;
        done = true;
        if (method_24921() instanceof class_1309 by) Binding.net(sl, by, at);
        method_31472();
    }

    /** Destroys the blob without a net: mode 1 = washed away, 2 = evaporated. */
    void crumble(int mode) {
        if (done || !(method_37908() instanceof class_3218 sl)) return;
        done = true;
        class_243 p = method_19538();
        BloodNet.near(sl, p, 48, BloodNet.FX_BREAK, -1, b -> { BloodNet.pos(b, p); b.writeByte(mode); b.writeByte(2); });
        sl.method_43128(null, p.field_1352, p.field_1351, p.field_1350, mode == 2 ? BloodSounds.EVAPORATE : BloodSounds.WASH,
                class_3419.field_15248, 0.8f, 1f);
        method_31472();
    }

    /**
     * d is compared with 96 squared, so it is taken as a squared distance of 96 blocks.
     */
    @Override public boolean method_5640(double d) { return d < 96.0 * 96.0; }
}
