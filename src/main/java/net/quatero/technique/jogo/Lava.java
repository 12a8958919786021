/*
 * Starts the lava cast: finds a ground spot under the aimed entity within 20 blocks or where the
 * look ray lands, then charges CE, sets the cooldown and plays the slam animation. On a server
 * world it tells clients within 64 blocks to draw the ring and hands the spot to Molten with a
 * 20-tick delay. A missing target is rejected before the cast begins, so it costs nothing.
 */
package net.quatero.technique.jogo;

import net.quatero.Net;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;

final class Lava {
    private Lava() {}

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    static void start(class_1309 caster, VolcanoTechnique.State s) {
        class_1309 target = Techniques.aim(caster, 20);
        Vents.Face face = target != null
                ? Vents.ground(caster.method_37908(), target.method_19538(), target)
                : Vents.look(caster, 20);
        // A face that does not point up is re-grounded from half a block out along its normal.
        if (face != null && face.normal().field_1351 < 0.5) {
            // A wall hit with normal (1,0,0) has y 0 < 0.5, so grounding restarts 0.5 blocks off
            // the wall; a floor face with normal y 1 is kept as is.
            face = Vents.ground(caster.method_37908(), face.pos().method_1019(face.normal().method_1021(0.5)), null);
        }
        if (face == null) {
            VolcanoTechnique.deny(caster, "target");
            return;
        }
        // Begun before paying, so the failed-payment branch below closes the begun cast with
        // finish().
        VolcanoTechnique.begin(caster, s, VolcanoTechnique.Cast.LAVA, true, -0.3);
        VolcanoConfig c = cfg();
        if (!VolcanoTechnique.pay(caster, s, c.lavaCost)) {
            VolcanoTechnique.deny(caster, "ce");
            VolcanoTechnique.finish(caster, s);
            return;
        }
        VolcanoTechnique.cooldown(caster, s, VolcanoTechnique.CD_LAVA, c.lavaCooldown);

        Net.anim(caster, "jogo:slam", 20, false, "");

        // Tell nearby clients and queue the eruption 20 ticks out.
        final class_243 landing = face.pos();
        s.aim = landing;
        if (caster.method_37908() instanceof class_3218 sw) {
            VolcanoNet.near(sw, landing, 64, VolcanoNet.FX_LAVA, caster.method_5628(), buf -> {
                buf.writeByte(VolcanoNet.LAVA_RING);
                VolcanoNet.pos(buf, landing);
                buf.writeFloat(c.lavaRadius);
                // This 20 matches the delay passed to Molten.pending below; change both together.
                buf.method_10804(20);
            });
            Molten.pending(sw, landing, c.lavaRadius, caster, 20);
        }
    }
}
