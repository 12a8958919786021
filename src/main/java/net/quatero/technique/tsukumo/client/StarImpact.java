package net.quatero.technique.tsukumo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.PostFx;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/** Impact effect, on the ground or in the air: a short core flare, an expanding gold
 *  shell and, on the ground, a crater dent with radiating trenches (while
 *  {@code StarBreak "crush"} is on), ejecta that bounce and settle as {@link StarGround}
 *  debris, and a dust cloud around the rim. Spawning it also requests {@link StarLight}
 *  flashes and a distance-scaled camera shake. */
@Environment(EnvType.CLIENT)
final class StarImpact implements StarFx.E {
    final class_243 at, up; @Nullable final class_243 dir; final float p; final boolean ground;
    final double born; final int col, top; final float R, rc;
    // mutable debris state
    final class_243[] dp, dv; final float[] ds; final int[] dc; final boolean[] drest;
    // spray particles: positions and velocities
    final class_243[] sp, sv;
    // crater trench angles and lengths
    final double[] ca, cl;
    double last; static int made, maxPower10;

    StarImpact(class_243 at, class_243 up, @Nullable class_243 dir, float p, boolean ground, double born) {
        // A near-zero up vector falls back to world up (0, 1, 0); otherwise it is normalized, so
        // the reflection and offsets below can treat it as unit length.
        this.at = at; this.up = up.method_1027() < 1.0E-6 ? new class_243(0, 1, 0) : up.method_1029();
        // A null or near-zero direction is stored as null, which turns off the directional spray
        // bias below.
        this.dir = dir == null || dir.method_1027() < 1.0E-6 ? null : dir.method_1029();
        this.p = p; this.ground = ground; this.born = born; this.last = born;
        col = StarFx.groundColor(at); top = StarFx.surfaceColor(at);
        // Shell radius. For example, p = 1 gives R = 2.35 and p = 2 gives R = 3.6.
        R = 1.1F + 1.25F * p;
        rc = 0.28F + 0.26F * p;
        int q = StarFx.q();
        // Debris count depends on quality and power. For example, q = 2 and p = 1 gives 10 + 9 =
        // 19 chunks, and q = 0 gives 5. Air hits get none, so the debris pass is skipped.
        int n = ground ? (int) ((q == 2 ? 10 : q == 1 ? 6 : 3) + (q == 2 ? 9 : q == 1 ? 5 : 2) * p) : 0;
        dp = new class_243[n]; dv = new class_243[n]; ds = new float[n]; dc = new int[n]; drest = new boolean[n];
        for (int i = 0; i < n; i++) {
            double u = StarFx.RNG.method_43058() * Math.PI * 2;
            // radial outward speed plus an upward kick
            double sp0 = (0.10 + 0.07 * p) * (0.5 + StarFx.RNG.method_43058());
            dp[i] = at.method_1031(Math.cos(u) * 0.3 * p, 0.05, Math.sin(u) * 0.3 * p);
            dv[i] = new class_243(Math.cos(u) * sp0, 0.22 + 0.09 * p * StarFx.RNG.method_43058()
                    + 0.08 * StarFx.RNG.method_43058(), Math.sin(u) * sp0);
            ds[i] = (0.05F + 0.035F * p) * (0.6F + 0.8F * StarFx.RNG.method_43057());
            dc[i] = StarFx.darken(i % 3 == 0 ? top : col, 0.7F + 0.35F * StarFx.RNG.method_43057());
        }
        // spray: random directions, mirrored above the ground plane and biased along dir
        int ns = (int)((q == 2 ? 10 : q == 1 ? 6 : 3) + 4 * p);
        sp = new class_243[ns]; sv = new class_243[ns];
        GarudaSpine.basis(this.dir != null ? this.dir : this.up);
        for (int i = 0; i < ns; i++) {
            class_243 dv = new class_243(StarFx.RNG.method_43059(), StarFx.RNG.method_43059(),
                    StarFx.RNG.method_43059()).method_1029();
            // A ground hit reflects any direction pointing below the ground plane (v - 2(v·up)up),
            // so the spray never goes into the ground.
            if (ground && dv.method_1026(this.up) < 0) dv = dv.method_1020(this.up.method_1021(2 * dv.method_1026(this.up)));
            // Adding 1.2 * dir leans the spray toward dir. The sum can never be zero because 1.2 *
            // dir is longer than the unit dv, so normalizing it always works.
            if (this.dir != null) dv = dv.method_1019(this.dir.method_1021(1.2)).method_1029();
            sp[i] = at;
            sv[i] = dv.method_1021((0.35 + 0.2 * p) * (0.6 + 0.8 * StarFx.RNG.method_43058()));
        }
        // trench angles, evenly spaced with jitter
        int nc = ground ? (q == 0 ? 5 : 8) + (int) p : 0;
        ca = new double[nc]; cl = new double[nc];
        for (int i = 0; i < nc; i++) {
            // Gaussian jitter with a 0.25 rad spread, so neighbouring trenches can sit unevenly or
            // cross.
            ca[i] = i * Math.PI * 2 / nc + StarFx.RNG.method_43059() * 0.25;
            cl[i] = (0.9 + 0.8 * p) * (0.6 + 0.6 * StarFx.RNG.method_43058());    // trench length
        }
        // These static counters are shared by every impact. maxPower10 keeps the highest power
        // times ten, so p = 1.37 records 13.
        made++; maxPower10 = Math.max(maxPower10, (int) (p * 10));
        // a brief light at the impact; a strong hit adds a second one
        StarLight.flash(at.method_1019(this.up.method_1021(0.6)), 15, (int) (3 + 2.2 * p));
        // The second flash is offset along world x by 0.6R. For example, p = 1.5 gives R = 2.975,
        // an offset of about 1.79, and a duration of 4 ticks.
        if (p >= 1.5) StarLight.flash(at.method_1019(this.up.method_1021(0.6)).method_1031(R * 0.6, 0, 0), 12, (int) (2 + 1.5 * p));
        // camera shake (and an FOV kick on strong hits), fading with distance from the camera
        class_310 c = class_310.method_1551();
        if (c.field_1773 != null && c.field_1773.method_19418() != null
                && !Quatero.CONFIG.reduceMotion) {
            class_243 cam = c.field_1773.method_19418().method_19326();
            // Shake fades linearly to zero at 14 + 8p blocks. At p = 1 that is 22 blocks, so a
            // camera 11 blocks away gets half strength.
            float falloff = (float) class_3532.method_15350(1.0
                    - cam.method_1022(at) / (14.0F + 8.0F * p), 0.0, 1.0);
            if (falloff > 0) {
                PostFx.shake(
                        Math.min(1.4F, 0.22F * p) * falloff,
                        (int)(6 + 3 * p));
                // The FOV kick only happens from p = 1.2. It is capped at 0.09, which is reached
                // at p = 3.
                if (p >= 1.2) PostFx.kickFov(
                        Math.min(0.09F, 0.03F * p) * falloff,
                        2, (int)(6 + 2 * p));
            }
        }
    }

    @Override public boolean render(double now, float td) {
        double age = now - born;
        // Ground impacts last 90 time units and air impacts 26. Past that, render returns false.
        double life = ground ? 90 : 26;
        if (age > life) return false;
        int q = StarFx.q();

        // 1) core flare: a dark inner sphere on strong hits, then the gold core and a wider glow
        if (age < 7.0) {
            // The flare eases in over 1.2 and fades out over the next 5.8, so it reaches zero
            // exactly at age 7, where this block stops.
            float ss = (float) StarFx.ease(age / 1.2);
            float so = (float) class_3532.method_15350(1.0 - (age - 1.2) / 5.8, 0, 1);
            float bl = rc * (0.55F + 0.45F * ss) * (0.35F + 0.65F * so);
            // On the ground the flare centre is lifted by about half its size, so it sits on the
            // surface instead of half inside it.
            class_243 cen = at.method_1019(up.method_1021(ground ? bl * 0.55 : 0));
            int la = q == 0 ? 6 : 9, lo = q == 0 ? 10 : 16;
            if (p >= 0.9F) {
                StarMesh S = StarGl.begin(1, 2, StarGl.BLACK, StarGl.BLACK, cen);
                S.param(0.75F * so, 0, 0, 1.0F);
                S.sphere(cen, bl * 0.75F, la, lo, 0.1F, (float) now * 0.2F);
                StarGl.end(S);
            }
            StarMesh F = StarGl.begin(11, 1, StarGl.GOLD_CORE, StarGl.GOLD, cen);
            F.param(0.8F * so, 0, 0, 0.9F);
            F.sphere(cen, bl * 0.45F, la, lo, 0.12F, (float) now * 0.2F);
            F.param(0.45F * so, 0, 0, 0.6F);
            F.ellipsoid(cen, bl * 1.1F, bl * (ground ? 0.7F : 1.0F), bl * 1.1F, la, lo, 0.2F, (float) now * 0.3F);
            StarGl.end(F);
        }
        // 2) an expanding gold shell that thins as it grows
        if (age < 14.0) {
            // The shell grows over 10 time units. Its thickness term (1 - k) reaches zero at that
            // point, even though the block keeps running until age 14.
            float k = (float) class_3532.method_15350(age / 10.0, 0, 1);
            float ke = (float) StarFx.ease(k), d = (1 - k) * (1 - k);
            float rad = R * (0.25F + 0.85F * ke);
            StarVolume.shell(at.method_1019(up.method_1021(ground ? 0.2 : 0)),
                    rad, 0.22F + 0.12F * p, (0.05F + 0.025F * p) * (1 - k),
                    1.0F, StarGl.GOLD, 1.0F);
        }
        // 3) a gold pass that is opened and closed without geometry
        if (age < 12.0) {
            float w = (float) class_3532.method_15350(age / 8.0, 0, 1);
            float we = (float) StarFx.ease(w), d = (1 - w) * (1 - w);
            StarMesh Wv = StarGl.begin(0, 1, StarGl.GOLD, StarGl.DEEP, at);
            int wa = q == 0 ? 7 : 11, wo = q == 0 ? 14 : 24;
            float wr = R * (0.25F + 0.75F * we);
            StarGl.end(Wv);
        }
        // 4) the crater: a dent snapped to the nearby ground plus radiating trenches
        if (ground && StarBreak.on("crush")) {
            // The crater fades in over 2.5 and out over the last 30 of its life. With life 90, it
            // is at half strength at age 75.
            float alive = (float) class_3532.method_15350(
                    Math.min(age / 2.5, (life - age) / 30), 0, 1);
            float r = 0.60F + 0.42F * p, dep = (0.10F + 0.07F * p) * alive;
            class_243 surf = at;
            StarMesh M = StarGl.begin(7, 0, StarGl.GOLD, StarGl.GOLD, surf)
                    .snap(StarGround.NEAR, "impact.crater")
                    .localColors(0.62F);
            // The dent radius eases out to full size over 2. The dent tint fades to zero by age
            // 40.
            M.dent(surf, r * (float) StarFx.ease(Math.min(1.0, age / 2.0)), dep,
                    q == 0 ? 16 : 28, q == 0 ? 4 : 7,
                    top, StarFx.darken(col, 0.4F),
                    0.6F * (float) class_3532.method_15350(1.0 - age / 40, 0, 1));
            // trenches grow outward from the dent rim, each with a slight sideways wobble
            float tP = (float) StarFx.ease(Math.min(1.0, age / 4.0));
            for (int c = 0; c < ca.length; c++) {
                class_243 out = new class_243(Math.cos(ca[c]), 0, Math.sin(ca[c]));
                // Each trench starts at 0.7r, inside the dent rim, so it meets the dent with no
                // gap.
                class_243 near = surf.method_1019(out.method_1021(r * 0.7));
                // This is horizontal and perpendicular to out. Its wobble, sin(7 * angle), is
                // fixed per trench, so the bend stays the same from frame to frame.
                class_243 side = new class_243(-out.field_1350, 0, out.field_1352)
                        .method_1021(Math.sin(ca[c] * 7) * 0.15 * cl[c]);
                class_243[] trench = {
                        near,
                        near.method_1019(out.method_1021(cl[c] * 0.5 * tP)).method_1019(side),
                        near.method_1019(out.method_1021(cl[c] * tP)).method_1019(side.method_1021(0.5))
                };
                M.trench(trench, (0.08F + 0.03F * p) * alive, (0.03F + 0.012F * p) * alive,
                        top, StarFx.darken(col, 0.45F),
                        0.4F * (float) class_3532.method_15350(1.0 - age / 30, 0, 1));
            }
            StarGl.end(M);
        }

        // 5) debris ejecta: chunks that arc, bounce and settle on the ground
        double dt = Math.max(0, Math.min(3.0, Math.floor(now - last))); last = (now < last || now - last > 3.0) ? now : last + dt;
        class_310 c = class_310.method_1551();
        if (dp.length > 0 && age < 50) {
            // Chunks shrink to nothing between ages 40 and 50.
            float shr = (float) class_3532.method_15350((50 - age) / 10.0, 0, 1);
            StarMesh DB = StarGl.begin(5, 0, StarGl.GOLD, StarGl.GOLD, at);
            for (int i = 0; i < dp.length; i++) {
                for (double t = 0; t < dt && c.field_1687 != null; t += 1.0) {
                    if (drest[i]) {
                        // Adding i staggers the chunks, so resting chunks re-probe the ground on
                        // different steps rather than all at once.
                        long k = (long)(now + t) + i;
                        if (k % 6 == 0) {                          // ground gone under a resting chunk → release it
                            double g = StarGround.y(dp[i].field_1352, dp[i].field_1351, dp[i].field_1350);
                            // The chunk is released if no ground is found, or if the ground has
                            // dropped more than its size plus 0.2 below it.
                            if (Double.isNaN(g) || g < dp[i].field_1351 - ds[i] - 0.2) drest[i] = false;
                        }
                        // A chunk that is still supported skips the rest of this frame's steps.
                        if (drest[i]) break;
                    }
                    // Each step applies gravity of 0.045 and then keeps 97% of the velocity.
                    dv[i] = dv[i].method_1031(0, -0.045, 0).method_1021(0.97);
                    class_243 np = dp[i].method_1019(dv[i]);
                    // probe the ground from the higher of the old and new positions so a
                    // falling chunk is never pulled below the surface; on contact it is
                    // lifted to sit on the ground and either bounces or comes to rest
                    double gy = StarGround.y(np.field_1352,
                            Math.max(np.field_1351, dp[i].field_1351), np.field_1350);
                    // A chunk's bottom is taken as 0.8 of its size below its centre.
                    if (!Double.isNaN(gy) && np.field_1351 - ds[i] * 0.8 < gy) {
                        np = new class_243(np.field_1352, gy + ds[i] * 0.8, np.field_1350);   // bottom ON the ground
                        // Vertical speed under 0.1 settles the chunk. Otherwise it bounces with
                        // 45% of its horizontal and 25% of its vertical speed, always upward. For
                        // example, vy = -0.5 becomes +0.125.
                        if (Math.abs(dv[i].field_1351) < 0.1) { drest[i] = true; dv[i] = class_243.field_1353; } // at rest
                        else dv[i] = new class_243(dv[i].field_1352 * 0.45,   // bounce, STAY above
                                Math.abs(dv[i].field_1351) * 0.25, dv[i].field_1350 * 0.45);
                    }
                    dp[i] = np;
                }
                // Resting chunks are marked at their bottom every frame they rest.
                if (drest[i]) StarGround.mark("impact.debris", dp[i].field_1352,
                        dp[i].field_1351 - ds[i] * 0.8, dp[i].field_1350);
                float s = ds[i] * shr;
                DB.rgb(dc[i], 1.0F);
                // Spin only advances while speed squared is above 0.002 (about 0.045 per step), so
                // resting chunks keep a fixed pose.
                DB.boxRot(dp[i], s, s * 0.8, s * 1.1, i * 1.3 + age * 0.25 * (dv[i].method_1027() > 0.002 ? 1 : 0),
                        i * 0.7 + age * 0.18 * (dv[i].method_1027() > 0.002 ? 1 : 0), 0);
            }
            StarGl.end(DB);
        }
        if (ground && age < 46) dust(age, now);              // dust rising off the rim
        return true;
    }

    /** A settling cloud of dust rising off the crater rim. */
    void dust(double age, double now) {
        int q = StarFx.q();
        // For example, q = 2 and p = 1 gives 10 + 2 = 12 puffs.
        int rings = (q == 2 ? 10 : q == 1 ? 6 : 4) + (int) (2 * p);
        float fade = (float) class_3532.method_15350(1.0 - age / 46, 0, 1);
        StarMesh DM = StarGl.begin(6, 0, StarGl.GOLD, StarGl.GOLD, at);
        double grow = StarFx.ease(age / 18.0);
        for (int i = 0; i < rings; i++) {
            // The extra i * 0.37 breaks the even spacing so the puffs don't form a regular ring.
            double a = i * Math.PI * 2 / rings + i * 0.37;
            double rr = R * (0.35 + 0.85 * grow) * (0.8 + 0.2 * Math.sin(i * 2.3));
            double dx = at.field_1352 + Math.cos(a) * rr, dz = at.field_1350 + Math.sin(a) * rr;
            double gy = StarGround.y(dx, at.field_1351, dz);
            // A puff with no ground under it is skipped for this frame.
            if (Double.isNaN(gy)) continue;
            float s = (0.3F + 0.16F * p) * (0.7F + 0.6F * (float) grow) * (0.8F + 0.25F * (i % 3));
            class_243 ctr = new class_243(dx, gy + s * 0.6 + 0.12 * p * grow + 0.1 * Math.sin(i), dz);
            DM.rgb(StarFx.lighten(col, 0.3F), 0.6F * fade);
            DM.ellipsoid(ctr, s, s * 0.72F, s, 5, 9, 0.28F, (float) now * 0.04F + i);
        }
        StarGl.end(DM);
    }

    /**
     * Builds quads over the half-sphere on the up side of c. Bands run from the rim (v = 0) to the
     * pole (v = π/2), and the texture coordinates span 0..1 in both directions.
     */
    static void hemi(StarMesh m, class_243 c, class_243 up, float r, int lat, int lon) {
        class_243[] b = GarudaSpine.basis(up);
        for (int a = 0; a < lat; a++) {
            for (int o = 0; o < lon; o++) {
                double v0 = Math.PI * 0.5 * a / lat, v1 = Math.PI * 0.5 * (a + 1) / lat;
                double u0 = Math.PI * 2 * o / lon, u1 = Math.PI * 2 * (o + 1) / lon;
                class_243 d00 = dirOf(b, up, v0, u0), d10 = dirOf(b, up, v0, u1);
                class_243 d11 = dirOf(b, up, v1, u1), d01 = dirOf(b, up, v1, u0);
                m.quad(c.method_1019(d00.method_1021(r)), c.method_1019(d10.method_1021(r)),
                        c.method_1019(d11.method_1021(r)), c.method_1019(d01.method_1021(r)),
                        d00, d10, d11, d01, (float) o / lon, (float) a / lat, (float) (o + 1) / lon, (float) (a + 1) / lat);
            }
        }
    }
    static class_243 dirOf(class_243[] b,
                           class_243 up, double v, double u) {
        // Direction at elevation v above the b[0]/b[1] plane and azimuth u around up.
        return b[0].method_1021(Math.cos(v) * Math.cos(u)).method_1019(b[1].method_1021(Math.cos(v) * Math.sin(u))).method_1019(up.method_1021(Math.sin(v)));
    }
}
