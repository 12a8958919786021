package net.quatero.survival.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.survival.mission.DrainPump;
import net.quatero.survival.mission.Hydrant;
import net.quatero.technique.dagon.client.TideArenaFx;
import net.quatero.technique.jogo.client.Pyro;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** Client-side cinematic particles for the mission: puddles, drain-pump condition
 *  (drip / smoke / fire), steam columns, hydrant mist, ground fires, and set-piece bursts.
 *  {@link #tick(class_310)} runs each client tick; {@link #burst(byte, List, float)} paints
 *  a set-piece when one is received. */
@Environment(EnvType.CLIENT)
final class CineFx {
    /**
     * Static helpers only; never instantiated.
     */
    private CineFx() {}

    /** Lays a long-lived puddle at each point, cycling through four sizes. */
    static void puddles(List<class_243> pts) {
        // Sizes cycle 1.0, 1.45, 1.9, 2.35 and repeat from the fifth point on; each puddle lasts
        // 18000.
        int n = 0;
        for (class_243 p : pts) TideArenaFx.puddle(p, 1F + (n++ % 4) * 0.45F, 18000);
    }

    /** Per-tick ambient FX near the camera while inside a mission and not paused. */
    static void tick(class_310 mc) {
        // WombProp and ParadeFx below are ticked only when this guard passes, so they also stop
        // while paused or outside a mission.
        if (mc.field_1687 == null || mc.field_1724 == null || MissionClient.inside == null || mc.method_1493()) return;
        long t = ClientState.ticks;
        class_243 pc = mc.field_1773.method_19418().method_19326();

        WombProp.tick();
        ParadeFx.tick(mc);

        // Occasional drips over nearby puddles.
        if (t % 5 == 0) {
            for (class_243 g : CineClient.puddles) {
                // Range bounds here are written as squares (56 * 56 below), and 1024 is 32 * 32.
                if (g.method_1025(pc) >= 1024 || Pyro.f() >= 0.12F) continue;
                TideArenaFx.drip(g.method_1031(Pyro.g() * 0.6, 2.6 + Pyro.f(), Pyro.g() * 0.6));
            }
        }

        // Drain pumps nearby, by condition: 2 drips, 3 gives off thin smoke,
        // 4 spits small flames with occasional dark smoke.
        if (t % 3 == 0) {
            // The search box starts as a single point at the camera, so the range is measured
            // around the camera.
            for (var pm : mc.field_1687.method_8390(DrainPump.class, new class_238(pc, pc).method_1014(40), p -> true)) {
                class_243 at = pm.method_19538();
                byte cond = pm.broken();
                if (cond == 2) TideArenaFx.drip(at.method_1031(Pyro.g() * 0.4, 0.5, -0.6 + Pyro.g() * 0.2));
                // This sits inside the t % 3 gate, so the 12, 6 and 18 periods work only because
                // they are multiples of 3. A period such as 10 would fire only every 30 ticks.
                if (cond == 3 && t % 12 == 0)
                    Pyro.smoke(at.method_1031(0, 1.9, 0), new class_243(0, 0.04, 0), 50)
                        .size(0.3F, 1.4F).albedo(0x3A3A3A).alpha(0.4F).heat(0).emit();
                if (cond == 4 && t % 6 == 0) {
                    Pyro.fire(at.method_1031(Pyro.g() * 0.2, 1.1, -0.3), new class_243(Pyro.g() * 0.04, 0.05, -0.06), 7)
                        .size(0.05F, 0.1F).heat(1.2F).emit();
                    if (t % 18 == 0) Pyro.smoke(at.method_1031(0, 1.6, 0), new class_243(0, 0.05, 0), 60)
                        .size(0.3F, 1.6F).albedo(0x1E1E1E).alpha(0.5F).heat(0.2F).emit();
                }
            }
        }

        // Steam columns rising from the stored points near the camera.
        if (t % 3 == 0) for (class_243 s : CineClient.steam) {
            if (s.method_1025(pc) > 56 * 56) continue;
            Pyro.smoke(s.method_1031(Pyro.g() * 0.15, 0.05, Pyro.g() * 0.15),
                new class_243(Pyro.g() * 0.01, 0.045 + Pyro.f() * 0.02, Pyro.g() * 0.01),
                46 + (int) (Pyro.f() * 20F)).size(0.45F, 2.0F).albedo(0xD8DCE0).alpha(0.42F)
                .heat(0).buoy(0.003F).turb(0.01F).emit();
        }

        // Mist around each watered hydrant: low at the base, and sinking from the top of the spray.
        if (t % 3 == 0) for (var h : mc.field_1687.method_8390(Hydrant.class,
                new class_238(pc, pc).method_1014(48), x -> x.water() > 0)) {
            class_243 at = h.method_19538();
            Pyro.smoke(at.method_1031(Pyro.g() * 0.8, 0.3, Pyro.g() * 0.8),
                new class_243(Pyro.g() * 0.02, 0.03, Pyro.g() * 0.02), 30)
                .size(0.6F, 2.0F).albedo(0xF4F8FC).alpha(0.32F).heat(0).emit();
            // The upper puff starts at 7.2 with a downward speed and negative buoyancy, so it
            // sinks.
            Pyro.smoke(at.method_1031(Pyro.g() * 0.6, 7.2, Pyro.g() * 0.6),
                new class_243(Pyro.g() * 0.03, -0.02, Pyro.g() * 0.03), 26)
                .size(0.5F, 1.6F).albedo(0xF4F8FC).alpha(0.28F).heat(0).buoy(-0.002F).emit();
        }

        // Burning ground patches (staggered per point) and larger fires.
        int gi = 0;
        for (class_243 g : CineClient.ground) {
            // The counter advances before the range check, so a patch's phase does not change when
            // nearer patches come and go.
            gi++;
            if (g.method_1025(pc) > 44 * 44) continue;
            // Each patch is offset 3 ticks from the previous one, so patches do not flare on the
            // same tick.
            long x = t + gi * 3L;
            class_243 p = g.method_1031(Pyro.g() * 0.35, 0.02, Pyro.g() * 0.35);
            if (x % Pyro.q(3, 4, 6) == 0) Pyro.tongue(p, new class_243(0, 0.04, 0), 12 + (int) (Pyro.f() * 8)).size(0.35F, 0.75F).heat(1f).emit();
            if (x % Pyro.q(5, 7, 10) == 0) Pyro.fire(p.method_1031(0, 0.15, 0), new class_243(0, 0.06, 0), 16).size(0.3F, 0.7F).heat(0.95f).fireEnd(0.5f).emit();
            if (x % 23 == 0) Pyro.smoke(g.method_1031(0, 0.8, 0), new class_243(Pyro.g() * 0.01, 0.05, Pyro.g() * 0.01), 60)
                .size(0.6F, 2.2F).albedo(0x1C1816).alpha(0.6F).heat(0.4F).emit();
        }
        // Large fires are not under a shared gate; each emitter has its own period of 2, 3 or 5
        // ticks.
        for (class_243 f : CineClient.fires) {
            if (f.method_1025(pc) > 64 * 64) continue;
            if (t % 2 == 0) Pyro.tongue(f.method_1031(Pyro.g() * 0.25, 0, Pyro.g() * 0.25), new class_243(0, 0.05, 0), 14 + (int) (Pyro.f() * 8)).size(0.5F, 0.9F).heat(1f).emit();
            if (t % 3 == 0) Pyro.fire(f.method_1031(Pyro.g() * 0.2, 0.2, Pyro.g() * 0.2), new class_243(0, 0.07, 0), 18).size(0.4F, 0.9F).heat(0.9f).fireEnd(0.5f).emit();
            if (t % 5 == 0) Pyro.smoke(f.method_1031(0, 1.0, 0), new class_243(Pyro.g() * 0.01, 0.06, Pyro.g() * 0.01), 70)
                .size(0.8F, 3.0F).albedo(0x1C1816).heat(0.5F).emit();
        }
    }

    /** Paints a set-piece burst of the given kind at each point; {@code e} scales the
     *  pale smoke puff and the splash. */
    static void burst(byte effect, List<class_243> pos, float e) {
        // With no world loaded, the burst is dropped rather than queued.
        if (class_310.method_1551().field_1687 == null) return;
        for (class_243 p : pos) switch (effect) {
            case 6 -> TideArenaFx.splash(p, e);
            case 8 -> TideArenaFx.vortex(p, 400);
            case 3 -> {
                // A single rising flame with a dark smoke plume above it.
                Pyro.fire(p, new class_243(Pyro.g() * 0.02, 0.09, Pyro.g() * 0.02), 22)
                    .size(0.3F, 0.8F).heat(1.1F).fireEnd(0.4F).emit();
                Pyro.smoke(p.method_1031(0, 0.5, 0), new class_243(0, 0.05, 0), 60).size(0.7F, 2.4F).albedo(0x201A18).heat(0.7F).emit();
            }
            case 2 -> {
                // Two large flames thrown in random directions, then a dark smoke plume.
                for (int i = 0; i < 2; i++)
                    Pyro.fire(p.method_1031(Pyro.g() * 0.3, Pyro.g() * 0.3, Pyro.g() * 0.3),
                        Pyro.dir().method_1021(0.04).method_1031(0, 0.05, 0), 16 + (int) (Pyro.f() * 10)).size(0.6F, 1.4F).heat(1f).emit();
                Pyro.smoke(p.method_1031(0, 0.6, 0), new class_243(0, 0.05, 0), 60).size(0.8F, 2.6F).albedo(0x181412).heat(0.6F).emit();
            }
            case 1 ->
                Pyro.smoke(p.method_1031(Pyro.g() * 0.2, 0, Pyro.g() * 0.2),
                    new class_243(Pyro.g() * 0.01, 0.09 + Pyro.f() * 0.04, Pyro.g() * 0.01),
                    34 + (int) (Pyro.f() * 18F)).size(0.35F * e, 1.4F * e).albedo(0xF0F2F4).alpha(0.4F)
                    .heat(0.15F).buoy(0.005F).turb(0.008F).emit();
            // Unknown effect codes paint nothing; an empty list paints nothing for any code.
            default -> {}
        }
    }

}
