package net.quatero.technique.okkotsu.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.PostFx;
import net.quatero.technique.okkotsu.CopyBreak;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/** Impact effect: a colored flash, a shockwave dome, ground cracks and crater, debris chunks, flecks,
 *  sparks, a dust ring, a smoke plume for strong hits, and a camera kick. Presentation-only. */
@Environment(EnvType.CLIENT)
public final class CopyImpact {
    /** Impacts spawned, draw layers issued in total, and the most layers any single impact cost. */
    public static int spawned, layers, maxLayers;

    private CopyImpact() {
    }

    /**
     * Spawn one impact of strength {@code s} at {@code at}.
     * {@code ground} snaps the grounded layers to the floor found below via {@link CopyGround#ground};
     * if none is found the impact stays airborne. {@code dir} biases debris horizontally (may be null).
     * {@code gold} switches the palette from pink to gold.
     */
    static void spawn(class_243 at, float s, boolean ground, class_243 dir, boolean gold) {
        double now = CopyFx.now();
        int q = CopyGl.q();
        spawned++;
        // Count the draw layers this impact adds.
        int layerBase = layers;

        class_243 base = at;
        if (ground) {
            class_243 g = CopyGround.ground(at, 2.5);
            // Turning ground off here also disables the flash offset, cracks, crater, dust ring
            // and ground rings below.
            if (g == null) ground = false;
            else base = g;
        }
        // Thin mode: only a small airborne dome.
        if (CopyBreak.on("thin")) {
            CopyFx.LIVE.add(new Dome(base, s * 0.30f, now, false, gold));
            layers++;
            // Thin mode issues exactly one layer, so the per-impact maximum is at least 1.
            maxLayers = Math.max(maxLayers, 1);
            return;
        }
        // A grounded flash sits slightly above the snapped point.
        CopyFx.LIVE.add(new Flash(ground ? base.method_1031(0, 0.25 * s, 0) : at, s, now, gold));
        CopyFx.LIVE.add(new Dome(base, s, now, ground, gold));
        layers += 2;
        if (ground && s >= 1.5f) { CopyFx.addIf(CopyFx.Cracks.at(base, 1.5, 1.10f + 0.75f * s, now, 60 + (int) (s * 12), false)); layers++; }
        if (ground && s >= 2.5f) { CopyFx.addIf(CopyFx.Crater.at(base, 0.60f + 0.55f * s, now, 1.5)); layers++; }

        // Debris tint = whatever floor we struck.
        int chipRgb = CopyFx.groundCol(base), soilRgb = CopyFx.soilCol(base);

        // Count grows with strength: q = 2, s = 1 gives (int)(6 * 2.3) = 13 chunks.
        int debris = (int) ((q == 2 ? 6 : q == 1 ? 4 : 2) * (1.0f + s * 1.3f));
        // Only the horizontal part of dir is used, normalized and scaled to 0.08 per tick, so
        // every chunk drifts the same way.
        class_243 bias = dir == null ? class_243.field_1353
                : new class_243(dir.field_1352, 0, dir.field_1350).method_1029().method_1021(0.08);
        for (int i = 0; i < debris; i++) {
            double a = CopyFx.RNG.method_43057() * Math.PI * 2;
            float h = (0.08f + CopyFx.RNG.method_43057() * 0.14f) * (0.7f + 0.25f * s);
            double up = 0.18 + CopyFx.RNG.method_43057() * 0.22 * (0.6f + 0.3f * s);
            class_243 vel = new class_243(Math.cos(a) * h, up, Math.sin(a) * h).method_1019(bias);
            // Mostly floor tint, sometimes soil.
            int rgb = CopyFx.RNG.method_43048(3) == 0 ? soilRgb : chipRgb;
            CopyFx.LIVE.add(new CopyFx.Chunk(base.method_1031(Math.cos(a) * 0.3 * s, 0.15, Math.sin(a) * 0.3 * s), vel, rgb,
                    (0.05f + CopyFx.RNG.method_43057() * 0.07f) * (0.8f + 0.28f * s), now, 36 + CopyFx.RNG.method_43048(20), false));
        }
        // Flecks flung with the debris, pink or gold.
        int flecks = (int) ((q == 0 ? 2 : 5) * s);
        for (int i = 0; i < flecks; i++) {
            double a = CopyFx.RNG.method_43057() * Math.PI * 2;
            CopyFx.LIVE.add(new CopyFx.Chunk(base.method_1031(0, 0.3, 0),
                    new class_243(Math.cos(a) * 0.12, 0.22 + CopyFx.RNG.method_43057() * 0.25, Math.sin(a) * 0.12),
                    gold ? 0xFFE7A0 : 0xFF9CC0, 0.025f + CopyFx.RNG.method_43057() * 0.025f,
                    now, 24 + CopyFx.RNG.method_43048(16), true));
        }
        // Square root keeps strong hits from flooding sparks: s = 4 at q = 1 gives 7 * 2 = 14.
        int sparks = (int) ((q == 0 ? 3 : 7) * Math.sqrt(s));
        for (int i = 0; i < sparks; i++) {
            class_243 vel = new class_243(CopyFx.RNG.method_43059() * 0.25, 0.10 + CopyFx.RNG.method_43057() * 0.30,
                    CopyFx.RNG.method_43059() * 0.25).method_1021(0.7 + 0.2 * s);
            CopyFx.LIVE.add(new CopyFx.Spark(ground ? base.method_1031(0, 0.4, 0) : at, vel, now, gold ? CopyGl.GOLD_CORE : CopyGl.PINK_CORE, gold ? CopyGl.GOLD : CopyGl.PINK));
        }
        // Both layers are counted even when weak hits spawn no flecks, e.g. (int)(2 * 0.4) = 0 at
        // q = 0.
        layers += 2; // flecks + sparks

        if (ground) {
            // Dust ring: puffs spreading from under the impact in three sizes.
            int dust = (int) ((q == 2 ? 5 : q == 1 ? 3 : 2) * (0.8f + s));
            for (int k = 0; k < dust; k++) {
                double a = CopyFx.RNG.method_43057() * Math.PI * 2;
                float rr = 0.35f * s + CopyFx.RNG.method_43057() * 0.5f;
                // Cycles large, medium, small so every ring mixes all three puff sizes.
                float size = k % 3 == 0 ? 1.6f : k % 3 == 1 ? 1.0f : 0.6f;
                CopyFx.LIVE.add(new CopyFx.Dust(base.method_1031(Math.cos(a) * rr, 0.25 + 0.10 * s, Math.sin(a) * rr),
                        new class_243(Math.cos(a) * 0.05 * (1 + s * 0.4), 0.015, Math.sin(a) * 0.05 * (1 + s * 0.4)), now, chipRgb, (0.30f + 0.12f * s) * size));
            }
            layers++;
        }

        // Rising smoke plume for strong impacts (s >= 2).
        int puffs = s >= 2.0f ? (q == 0 ? 1 : Math.min(5, 1 + (int) s)) : 0;
        for (int k = 0; k < puffs; k++) {
            double a = CopyFx.RNG.method_43057() * Math.PI * 2;
            // Each puff starts 2 ticks after the previous one; Smoke keeps itself alive but draws
            // nothing until its start tick.
            CopyFx.LIVE.add(new Smoke(base.method_1031(Math.cos(a) * 0.4 * s, 0.4 + 0.2 * s, Math.sin(a) * 0.4 * s),
                    now + k * 2, 0.45f + 0.28f * s, 70 + (int) (s * 18) + CopyFx.RNG.method_43048(20)));
        }
        if (puffs > 0) layers++;

        kick(at, s); // camera pop
        layers++;
        // Records the layer count of this one impact, measured from the running total captured
        // before anything was added.
        maxLayers = Math.max(maxLayers, layers - layerBase);
    }

    /** Camera shake, FOV kick and screen flash, scaled by the camera entity's distance to the impact. */
    static void kick(class_243 at, float s) {
        class_1297 player = class_310.method_1551().method_1560();
        if (player == null) return;
        // Falloff reaches zero at 14 + 10s blocks: for s = 1, a camera 12 blocks away gets near =
        // 1 - 12/24 = 0.5.
        float near = (float) class_3532.method_15350(1.0
                - player.method_19538().method_1022(at) / (14.0f + 10.0f * s), 0, 1);
        if (near <= 0) return;
        PostFx.shake(0.12f * s * near, 6 + (int) (s * 2));
        // The cast binds before the multiply, so the tick count steps by whole units: s = 2.9
        // gives 6 + 2 * 2 = 10.
        if (s >= 1.5f) PostFx.kickFov(0.025f * s * near, 2, 6 + (int) s * 2);
        // Starts at s = 3.5, where s - 2.5 = 1, so the flash is 0.18 * near and grows with
        // strength above that.
        if (s >= 3.5f) PostFx.flash(0xFFE0EC, 0.18f * near * (s - 2.5f), 5);
    }

    /** Short colored flash: a fading light plus a brief 2-shell core for the first few ticks. */
    @Environment(EnvType.CLIENT)
    static final class Flash implements CopyFx.E {
        final class_243 at; final float s; final double t0; final boolean gold;
        Flash(class_243 at, float s, double t0, boolean gold) { this.at = at; this.s = s; this.t0 = t0; this.gold = gold; }

        @Override
        public boolean render(double now, float td) {
            float t = (float) (now - t0);
            // The light lasts 60 ticks, while the shell core below is drawn only through tick 8.
            if (t > 60f) return false;
            int rgb = gold ? 0xFFD27A : 0xFF6FA3;
            float fade = 1f - class_3532.method_15363(t / 60f, 0f, 1f);
            // Full light for the first 3 ticks, then a drop to 0.45 that fades quadratically.
            CopyLight.add(at.method_1031(0, 0.6, 0), 3.5f + 2.2f * s, t < 3f ? 1.5f : 0.45f * fade * fade, rgb);
            if (t > 8f) return true;
            float grow = class_3532.method_15363(t / 2f, 0f, 1f);
            // Core is opaque for 2 ticks, then fades linearly to zero at t = 8.
            float a0 = t < 2f ? 1f : 1f - (t - 2f) / 6f;
            float r = 0.35f * s * (0.4f + 0.6f * grow);
            float a = a0 * CopyFp.volume(at, r * 2.1f);
            CopyMesh m = CopyGl.begin(1, true, gold ? CopyGl.GOLD_CORE : CopyFx.lighten(CopyGl.PINK, 0.35f), gold ? CopyGl.GOLD : CopyGl.PINK, at);
            m.param(1f, 0, 0, 0.8f * a);
            m.sphere(at, r, 8, 12, 0.18f, (float) now * 0.3f);
            m.param(0f, 0, 0, 0.8f * a);
            m.sphere(at, r * 2.1f, 9, 14, 0.12f, (float) now * 0.2f + 3f);
            CopyGl.end(m);
            return true;
        }
    }

    /** Expanding shockwave shell; grounded impacts use a flattened hemisphere plus two ground rings. */
    @Environment(EnvType.CLIENT)
    static final class Dome implements CopyFx.E {
        final class_243 at; final float s; final double t0; final boolean ground, gold;
        Dome(class_243 at, float s, double t0, boolean ground, boolean gold) { this.at = at; this.s = s; this.t0 = t0; this.ground = ground; this.gold = gold; }

        @Override
        public boolean render(double now, float td) {
            float t = (float) (now - t0);
            // Stronger hits live longer: s = 1 gives an 11-tick shell.
            float life = 9f + s * 2f;
            if (t > life) return false;
            float u = t / life;
            // Ease-out growth: 1 - (1-u)^3, fading as (1-u)^2.
            float rise = 1f - (1f - u) * (1f - u) * (1f - u);
            float rad = (0.4f + 2.6f * s) * rise;
            float a = (1f - u) * (1f - u) * CopyFp.volume(at, rad);
            CopyMesh m = CopyGl.begin(0, true, gold ? CopyGl.GOLD_CORE : CopyGl.PINK_CORE, gold ? CopyGl.GOLD : CopyGl.PINK, at);
            int lat = CopyGl.q() == 0 ? 6 : 10, lon = CopyGl.q() == 0 ? 12 : 20;
            m.param(0.9f, 0, 0, 0.75f * a);
            // Half the latitude bands plus one cover the upper half, e.g. 6 gives 4 bands.
            if (ground) hemi(m, at, rad, rad * 0.62f, lat / 2 + 1, lon);
            else m.sphere(at, rad, lat, lon, 0.06f, (float) now * 0.1f);
            CopyGl.end(m);
            if (ground) {
                float rr = rad * 1.25f;
                // Second ripple starts two ticks later, grows wider and fades as it spreads.
                float r2t = class_3532.method_15363((t - 2f) / life, 0f, 1f);
                float rr2 = (0.4f + 3.6f * s) * (1f - (1f - r2t) * (1f - r2t));
                int seg = CopyGl.q() == 0 ? 24 : 40;
                CopyMesh rm = CopyGl.begin(0, true, gold ? CopyGl.GOLD_CORE : CopyGl.PINK_CORE, gold ? CopyGl.GOLD : CopyGl.PINK, at);
                rm.param(1f, 0, 0, 0.90f * a);
                // Past 12 blocks the ring switches to the wide ground probe and starts the floor
                // search 2 blocks higher.
                rm.snap(rr > 12f ? CopyGround.WIDE : CopyGround.NEAR, "okkotsu.dome");
                rm.groundRing(at, rr, 0.10f, (0.08f + 0.06f * s) * (1f - 0.5f * u), seg, 6,
                        rr > 12f ? at.field_1351 + 2 : at.field_1351);
                if (r2t > 0f) {
                    rm.param(0.7f, 0, 0, 0.60f * (1f - r2t));
                    rm.snap(rr2 > 12f ? CopyGround.WIDE : CopyGround.NEAR, "okkotsu.dome");
                    rm.groundRing(at, rr2, 0.10f, 0.04f + 0.03f * s, seg, 5,
                            rr2 > 12f ? at.field_1351 + 2 : at.field_1351);
                }
                CopyGl.end(rm);
            }
            return true;
        }

        /** Upper-hemisphere shell with horizontal radius {@code r} and height {@code h}. */
        static void hemi(CopyMesh m, class_243 c, float r, float h, int lat, int lon) {
            for (int i = 0; i < lat; i++) for (int j = 0; j < lon; j++) {
                // i = 0 is the equator and i = lat the pole; x and z use r while height uses h,
                // which flattens the shell.
                double p0 = Math.PI / 2 * i / lat, p1 = Math.PI / 2 * (i + 1) / lat, t0 = Math.PI * 2 * j / lon, t1 = Math.PI * 2 * (j + 1) / lon;
                class_243 a = new class_243(Math.cos(p0) * Math.cos(t0), Math.sin(p0), Math.cos(p0) * Math.sin(t0));
                class_243 b = new class_243(Math.cos(p0) * Math.cos(t1), Math.sin(p0), Math.cos(p0) * Math.sin(t1));
                class_243 d = new class_243(Math.cos(p1) * Math.cos(t1), Math.sin(p1), Math.cos(p1) * Math.sin(t1));
                class_243 e = new class_243(Math.cos(p1) * Math.cos(t0), Math.sin(p1), Math.cos(p1) * Math.sin(t0));
                m.quad(c.method_1031(a.field_1352 * r, a.field_1351 * h, a.field_1350 * r), c.method_1031(b.field_1352 * r, b.field_1351 * h, b.field_1350 * r),
                        c.method_1031(d.field_1352 * r, d.field_1351 * h, d.field_1350 * r), c.method_1031(e.field_1352 * r, e.field_1351 * h, e.field_1350 * r),
                        a, b, d, e, (float) j / lon, (float) i / lat, (float) (j + 1) / lon, (float) (i + 1) / lat);
            }
        }
    }

    /** Slow rising smoke cloud: two drifting ellipsoids that swell and fade over their life. */
    @Environment(EnvType.CLIENT)
    static final class Smoke implements CopyFx.E {
        final class_243 p; final double t0; final float r0; final int life;
        final float seed = CopyFx.RNG.method_43057() * 10f, drift = (float) CopyFx.RNG.method_43059() * 0.01f;
        Smoke(class_243 p, double t0, float r0, int life) { this.p = p; this.t0 = t0; this.r0 = r0; this.life = life; }

        @Override
        public boolean render(double now, float td) {
            float t = (float) (now - t0);
            if (t > life) return false;
            // Negative age means a staggered puff has not started; returning true keeps it queued.
            if (t < 0) return true;
            float u = t / life;
            CopyFp.lasting(t, 10f, 30f);
            // Rises 0.025 per tick, so a 100-tick puff climbs 2.5 blocks while drifting sideways
            // by its random drift.
            class_243 c = p.method_1031(drift * t, t * 0.025, drift * t * 0.7);
            // Radius grows to 2.4 times r0 by the end of its life.
            float r = r0 * (1f + 1.4f * (float) Math.sqrt(u));
            // Fades in over the first 6 ticks, then decays as (1 - u)^1.3.
            float a = 0.55f * class_3532.method_15363(t / 6f, 0f, 1f) * (float) Math.pow(1f - u, 1.3) * CopyFp.volume(c, r * 1.1f);
            int baseC = mixAdd(0x2C2830, CopyLight.tint(c)); // smoke picks up the local light tint
            CopyMesh m = CopyGl.begin(7, false, CopyGl.WHITE, CopyGl.WHITE, c);
            int lat = CopyGl.q() == 0 ? 4 : 6, lon = CopyGl.q() == 0 ? 7 : 10;
            m.rgb(baseC, a);
            m.ellipsoid(c, r, r * 0.85f, r, lat, lon, 0.38f, seed + t * 0.02f);
            m.rgb(CopyFx.scale(baseC, 0.75f), a * 0.85f);
            m.ellipsoid(c.method_1031(r * 0.4, r * 0.25, -r * 0.2), r * 0.66f, r * 0.6f, r * 0.66f, lat, lon, 0.42f, seed + 5f + t * 0.03f);
            CopyGl.end(m);
            return true;
        }

        /**
         * Adds 90 times each warm component to the matching channel, clamped at 255: a red of 0x2C
         * (44) with warm 1.0 becomes 134.
         */
        static int mixAdd(int rgb, float[] warm) {
            return (int) Math.min(255, ((rgb >> 16) & 0xff) + warm[0] * 90) << 16
                    | (int) Math.min(255, ((rgb >> 8) & 0xff) + warm[1] * 90) << 8
                    | (int) Math.min(255, (rgb & 0xff) + warm[2] * 90);
        }
    }
}
