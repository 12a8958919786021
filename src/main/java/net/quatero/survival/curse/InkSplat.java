/*
 * Ground patch that slows living entities standing in it. place spawns it at a floor point with a
 * random yaw, plus a radius and life held as tracked data that clients also read. The spawning
 * squid is kept only as a UUID and looked up again on each pulse. On the server the splat removes
 * itself once its age reaches its life. Until then, every fifth tick it slows each eligible entity
 * inside a horizontal circle and counts them in slowed.
 */
package net.quatero.survival.curse;

import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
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

import org.jetbrains.annotations.Nullable;

public class InkSplat extends class_1297 {

    /**
     * Held as tracked data, so radius() and life() give clients the same values as the server.
     */
    private static final class_2940<Float> RADIUS =
            class_2945.method_12791(InkSplat.class, class_2943.field_13320);
    private static final class_2940<Integer> LIFE =
            class_2945.method_12791(InkSplat.class, class_2943.field_13327);

    @Nullable private UUID squid;

    /** Slowdowns landed. */
    public int slowed;

    public InkSplat(class_1299<? extends InkSplat> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
    }

    /** Plant a splat at {@code at} (a floor point); null if it could not spawn. */
    @Nullable
    public static InkSplat place(class_3218 w, @Nullable InkSquid by,
                                 class_243 at, float radius, int life) {
        InkSplat s = Curses2.INK_SPLAT.method_5883(w);
        if (s == null) return null;
        s.method_5808(at.field_1352, at.field_1351, at.field_1350,
                w.field_9229.method_43057() * 360f, 0f);
        s.field_6011.method_12778(RADIUS, radius);
        // Life is floored at 10 ticks; radius is used as given.
        s.field_6011.method_12778(LIFE, Math.max(10, life));
        if (by != null) s.squid = by.method_5667();
        w.method_8649(s);
        return s;
    }

    public float radius() {
        return this.field_6011.method_12789(RADIUS);
    }

    public int life() {
        return this.field_6011.method_12789(LIFE);
    }

    @Override
    protected void method_5693() {
        // Defaults that apply until place overwrites them.
        this.field_6011.method_12784(RADIUS, 1.5f);
        this.field_6011.method_12784(LIFE, 100);
    }

    @Nullable
    private InkSquid owner() {
        // Null unless the UUID resolves on a server world to a living InkSquid, so a dead or
        // absent squid leaves the splat ownerless.
        return this.squid != null && method_37908() instanceof class_3218 w
                && w.method_14190(this.squid) instanceof InkSquid s && s.method_5805()
                ? s : null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) return;
        // Expiry is checked before the pulse, so no pulse runs on the last tick.
        if (this.field_6012 >= life()) {
            method_31472();
            return;
        }
        if (this.field_6012 % 5 != 0) return;
        float radius = radius();
        InkSquid squid = owner();
        // Spans from 0.3 below to 0.8 above the splat's height.
        class_238 box = new class_238(
                method_23317() - radius, method_23318() - 0.3, method_23321() - radius,
                method_23317() + radius, method_23318() + 0.8, method_23321() + radius);
        for (class_1309 living : method_37908().method_8390(class_1309.class, box,
                e -> e.method_5805())) {
            if (living instanceof class_1657 player
                    && (player.method_7337() || player.method_7325())) continue;
            // A live owner's canHarm decides; ownerless splats spare every CurseEntity.
            if (squid != null ? !squid.canHarm(living) : living instanceof CurseEntity) continue;
            double d = living.method_23317() - method_23317();
            double z = living.method_23321() - method_23321();
            // The circle trims the box corners: with radius 1.5, offsets of 1.2 and 1.0 give 2.44
            // > 2.25, so the entity is skipped.
            if (d * d + z * z > radius * radius) continue;
            // The effect's source is the owner, or null when there is none.
            living.method_37222(new class_1293(class_1294.field_5909,
                    Curses.CONFIG.squid.splatSlowTicks, 0, false, false, true), squid);
            this.slowed += 1;
        }
    }

    @Override
    public boolean method_5732() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    /**
     * Nothing is saved or loaded, including the owner UUID and slowed.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }

    /**
     * Squared compare, so the splat renders within 64 blocks.
     */
    public boolean method_5640(double cameraXZDistance) {
        return cameraXZDistance < 64.0 * 64.0;
    }

    /**
     * Uses the generic spawn packet; radius and life follow through tracked data.
     */
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }
}
