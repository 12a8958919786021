package net.quatero.technique.dagon.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * Tide effects for NPCs: the Belly decal and the sea-scale glow, read from
 * {@link TideFx}'s BELLY/SCALES state, plus pass-throughs to {@link Drops}
 * and {@link TideGround}.
 */
@Environment(EnvType.CLIENT)
public final class TideNpcFx {
    private TideNpcFx() {
    }

    /** When the Belly formed on this one, or NaN. */
    public static double bellyStart(int id) {
        // NaN rather than null marks "no Belly", so callers test with Double.isNaN.
        Double d = TideFx.BELLY.get(id);
        return d == null ? Double.NaN : d;
    }

    /** The Belly decal over this one's body: grows in over 24 ticks, then pulses,
     * with a glow layer just behind it. */
    public static void belly(class_4587 ps, class_4597 buf, int light, int id, float td, float r) {
        double start = bellyStart(id);
        if (Double.isNaN(start)) return;
        double now = ClientState.time(td);
        double t = now - start;
        // Size eases from 0.4r to r over the first 24 ticks.
        float full = (float) Easing.outCubic(class_3532.method_15350(t / 24.0, 0, 1));
        // After growth the pulse swings between 0.4 and 1.0.
        float bob = t > 24 ? (float) (0.7 + 0.3 * Math.sin(t * 0.6)) : 1;
        float z = r * (0.4F + 0.6F * full);
        TideBody.decal(ps, buf.getBuffer(class_1921.method_23580(TideDraw.BELLY)), z, light,
                (int) (0xFF * Math.min(1, full * 1.5F) * bob));
        // Push/pop scopes the small -Z offset to the glow layer, so it sits just behind the decal
        // and the caller's matrix comes back unchanged.
        ps.method_22903();
        ps.method_46416(0, 0, -0.004F);
        TideBody.decal(ps, buf.getBuffer(class_1921.method_23026(TideDraw.BELLY_GLOW)), z, 0xF000F0,
                (int) (0xFF * Math.min(1, full * 1.2F) * (t > 24 ? 0.45F + 0.35F * bob : 0.8F)));
        ps.method_22909();
        // Counts decal frames drawn, not Bellies.
        TideClientState.bellyFrames++;
    }

    /** The sea-scale glow, fading over 30 ticks from the SCALES start. */
    public static float seaGlow(int id, float td) {
        Double start = TideFx.SCALES.get(id);
        if (start == null) return 0;
        // 1 at the SCALES start, 0.5 at 15 ticks, and 0 from 30 on.
        return (float) class_3532.method_15350(1 - (ClientState.time(td) - start) / 30.0, 0, 1);
    }

    // --- Drops pass-throughs ------------------------------------------------------

    public static void splash(class_243 hit, class_243 dir,
                              int n, float speed, float size) {
        Drops.burst(hit, dir, n, speed, size);
    }

    public static void drip(class_243 pos, class_243 vel, float size) {
        Drops.add(pos, vel, size, 40, (byte) 0);
    }

    public static void ripple(class_243 fromAt, float r0, float r1, int dur, float amp) {
        // No ripple is spawned when splashAt finds no point.
        class_243 c = TideGround.splashAt(fromAt, 3.0);
        if (c != null) Drops.ripple(c, r0, r1, dur, amp, true);
    }

    public static void crown(class_243 at, float scale, float height, int dur) {
        class_243 c = TideGround.splashAt(at, 3.0);
        if (c != null) Drops.crown(c, scale, height, dur);
    }

    public static void wet(class_243 at, float r, int life) {
        Drops.wet(at, r, life);
    }

    /** Spawned-drop count. */
    public static int dropsSpawned() {
        return Drops.spawned;
    }
}
