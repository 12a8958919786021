/*
 * Runs the crab cast of the tide technique as a timeline keyed on the state's tick counter s.t.
 * start fixes a target spot 2 blocks ahead of the caster. tick then adds a puddle at that spot at
 * tick 3, pays and spawns the crab at tick 8, and finishes from tick 14. World effects only happen
 * when the level is a class_3218.
 */
package net.quatero.technique.dagon;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

final class Crab {
    private Crab() {
    }

    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    static class_243 spot(class_1309 c) {
        // Pitch 0 makes this a horizontal unit vector along the caster's yaw, which is then scaled
        // to 2 blocks.
        class_243 f = class_243.method_1030(0, c.method_36454()).method_1021(2.0);
        // Only x and z are offset, so the spot keeps the caster's feet height. The real ground
        // height is resolved at spawn.
        return c.method_19538().method_1031(f.field_1352, 0, f.field_1350);
    }

    static void start(class_1309 c, TideTechnique.State s) {
        TideTechnique.begin(c, s, TideTechnique.Cast.CRAB, false, -0.5);
        s.aim = spot(c);
        TideTechnique.anim(c, "tide:summon");
    }

    static void tick(class_1309 c, TideTechnique.State s) {
        // The equality test means this runs only on the tick where s.t is exactly 3.
        if (s.t == 3 && c.method_37908() instanceof class_3218 lvl && s.aim != null) {
            Puddles.add(lvl, s.aim, 1.7f, 60, c.method_5667(), 2);
            lvl.method_43128(null, s.aim.field_1352, s.aim.field_1351, s.aim.field_1350, TideSounds.SPLASH,
                    class_3419.field_15248, 1.0f, 0.7f);
        }
        if (s.t == 8 && c.method_37908() instanceof class_3218 lvl) {
            // When the cost can't be paid, the cast is denied and cancelled, and the return skips
            // the spawn.
            if (!TideTechnique.pay(c, s, cfg().crabCost)) {
                TideTechnique.deny(c, "ce");
                TideTechnique.cancel(c, s, false);
                return;
            }
            // Without an aim, the crab spawns at the caster. With one, it uses the puddle ground
            // height at the aimed x/z.
            class_243 base = s.aim != null
                    ? new class_243(s.aim.field_1352, Puddles.ground(lvl, s.aim), s.aim.field_1350)
                    : c.method_19538();
            CrabEntity crab = new CrabEntity(DagonModule.CRAB, lvl);
            crab.method_5808(base.field_1352, base.field_1351, base.field_1350, c.method_36454(), 0);
            crab.method_5636(c.method_36454());
            crab.method_5847(c.method_36454());
            crab.setOwner(c);
            lvl.method_8649(crab);
            s.crab = crab;
            // Clients within 64 blocks of base get an emerge message carrying the crab's id and
            // base position.
            TideNet.near(lvl, base, 64.0, TideNet.FX_CRAB, crab.method_5628(), b -> {
                b.writeByte(TideNet.CRAB_EMERGE);
                TideNet.pos(b, base);
            });
            lvl.method_43128(null, base.field_1352, base.field_1351, base.field_1350, TideSounds.CRAB_EMERGE,
                    class_3419.field_15248, 1.3f, 1.0f);
        }
        // Using >= rather than equality still ends the cast if tick 14 itself is passed over.
        if (s.t >= 14) {
            TideTechnique.finish(c, s);
        }
    }
}
