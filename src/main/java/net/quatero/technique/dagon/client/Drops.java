package net.quatero.technique.dagon.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.GroundFx;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side particle layer for water effects: billboard drops, bubbles and foam that fly
 * ballistically and can land on the sea or on the ground, together with the ripples, wet
 * patches and splash crowns they leave behind.
 *
 * All state is client-side and capped; the caps scale with the quality setting.
 */
@Environment(EnvType.CLIENT)
final class Drops {
    private Drops() {}

    static final byte WATER = 0, BUBBLE = 1, FOAM = 2;

    /** Shared random source for all spawns. */
    static final net.minecraft.class_5819 R = net.minecraft.class_5819.method_43047();

    /** One billboard particle; {@code px/py/pz} hold the previous tick's position so drawing
     *  can interpolate between ticks. */
    @Environment(EnvType.CLIENT)
    static final class Drop {
        double x, y, z, px, py, pz, vx, vy, vz;
        float r;
        float a = 1;                // per-particle alpha — foam is drawn fainter than water
        float grav;                 // per kind: bubbles rise, foam sinks slowly, water falls fast
        float drag;
        int age, life;
        byte kind;
        boolean settled;            // landed and resting until its life runs out
    }

    /** Expanding ring where a drop or splash hit a surface. {@code ground} marks rings on
     *  terrain rather than on open water. */
    @Environment(EnvType.CLIENT)
    record Ripple(double x, double y, double z, float r0, float r1, int life, float amp, long born, boolean ground) {}

    /** Wet patch on the ground. {@code y} is the ground level found by
     *  {@link TideGround#puddleY}; {@code seed} varies the look of each patch. */
    @Environment(EnvType.CLIENT)
    record Wet(double x, double y, double z, float r, int life, long born, float seed) {}

    /** A splash crown that rises, sheds droplets once near its peak and sinks back. */
    @Environment(EnvType.CLIENT)
    static final class Crown {
        final net.minecraft.class_243 p; final float r, h; final int life; final long born, seed; boolean shed;
        Crown(net.minecraft.class_243 p, float r, float h, int life, long born, long seed) {
            this.p = p; this.r = r; this.h = h; this.life = life; this.born = born; this.seed = seed;
        }
    }

    static final List<Drop> DROPS = new ArrayList<>();
    /** Spawns requested while {@link #tick} is walking {@link #DROPS}; merged in once the walk
     *  is done so the iterator is never disturbed. */
    static final List<Drop> PENDING = new ArrayList<>();
    private static boolean ticking;
    static final List<Ripple> RIPPLES = new ArrayList<>();
    static final List<Wet> WETS = new ArrayList<>();
    static final List<Crown> CROWNS = new ArrayList<>();
    static int spawned;
    static int landed;
    static int ripplesMade;
    static int wetsMade;
    static int crownsMade;
    static int maxAlive;

    static void clear() { DROPS.clear(); PENDING.clear(); RIPPLES.clear(); WETS.clear(); CROWNS.clear(); }

    /** Live particle cap, scaled by quality. */
    static int cap() { return TideDraw.q(700, 400, 160); }

    static float nextFloat() { return R.method_43057(); }
    static double nextGaussian() { return R.method_43059(); }

    /** Spawn a ballistic particle; returns null past the cap instead of evicting old ones. */
    static Drop add(net.minecraft.class_243 p, net.minecraft.class_243 v, float r, int life, byte kind) {
        // The cap counts PENDING too, so drops spawned during the tick walk cannot push the total
        // past it; callers must handle the null return.
        if (DROPS.size() + PENDING.size() >= cap()) return null;
        Drop d = new Drop();
        d.x = d.px = p.field_1352; d.y = d.py = p.field_1351; d.z = d.pz = p.field_1350;
        d.vx = v.field_1352; d.vy = v.field_1351; d.vz = v.field_1350;
        d.r = r; d.life = life; d.kind = kind;
        // Gravity is per tick and signed per kind: water gains 0.06 downward speed each tick,
        // bubbles gain 0.004 upward, foam sinks at 0.012.
        d.grav = kind == WATER ? 0.06f : kind == BUBBLE ? -0.004f : 0.012f;
        // Drag multiplies all three velocity components each tick after gravity, so bubbles and
        // foam settle to a slow terminal speed much sooner than water.
        d.drag = kind == WATER ? 0.985f : kind == BUBBLE ? 0.94f : 0.9f;
        (ticking ? PENDING : DROPS).add(d);
        // The peak only counts DROPS, so spawns still waiting in PENDING are left out of it.
        spawned++; maxAlive = Math.max(maxAlive, DROPS.size());
        return d;
    }

    /** Radial splash: water drops flung out around {@code base}, with a foam puff for every
     *  third drop. Sizes scale with {@code scale}. */
    static void burst(net.minecraft.class_243 p, net.minecraft.class_243 base, int n, float speed, float scale) {
        for (int i = 0; i < n; i++) {
            // up-biased random direction.
            net.minecraft.class_243 dir = new net.minecraft.class_243(nextGaussian(), nextGaussian() * 0.7 + 0.25, nextGaussian()).method_1029();
            net.minecraft.class_243 vel = base.method_1019(dir.method_1021(speed * (0.35 + nextFloat() * 0.9)));
            // The product of two floats skews radii toward the small end; the range is 0.025 to
            // 0.095 before scale.
            float f = (0.025f + nextFloat() * nextFloat() * 0.07f) * scale;
            add(p.method_1031(nextGaussian() * 0.12 * scale, nextGaussian() * 0.12 * scale, nextGaussian() * 0.12 * scale),
                vel, f, 30 + R.method_43048(30), WATER);
            // Puffs come on i = 0, 3, 6…, so a burst of 10 gives 4 puffs.
            if (i % 3 == 0) {   // foam puff
                Drop d = add(p.method_1031(nextGaussian() * 0.1, nextGaussian() * 0.1, nextGaussian() * 0.1),
                    base.method_1021(0.6).method_1019(dir.method_1021(speed * 0.35 * nextFloat())),
                    (0.06f + nextFloat() * 0.09f) * scale, 8 + R.method_43048(8), FOAM);
                // The add can be refused at the cap, so alpha is only set on a drop that was
                // actually made.
                if (d != null) d.a = 0.55f;
            }
        }
    }

    /** Column of rising bubbles around {@code p}. */
    static void bubbles(net.minecraft.class_243 p, int n, float spread) {
        for (int i = 0; i < n; i++)
            add(p.method_1031(nextGaussian() * spread * 0.5, nextFloat() * 0.4, nextGaussian() * spread * 0.5),
                new net.minecraft.class_243(nextGaussian() * 0.01, 0.03 + nextFloat() * 0.04, nextGaussian() * 0.01),
                0.03f + nextFloat() * 0.05f, 16 + R.method_43048(16), BUBBLE);
    }

    static void ripple(net.minecraft.class_243 p, float r0, float r1, int life, float amp) { ripple(p, r0, r1, life, amp, true); }

    /** {@code ground}: the ring sits on terrain; once it grows large enough it is drawn over
     *  the ground rather than as a water ring. */
    static void ripple(net.minecraft.class_243 p, float r0, float r1, int life, float amp, boolean ground) {
        // Drop the oldest ring once past the quality-scaled cap.
        if (RIPPLES.size() > TideDraw.q(80, 50, 20)) RIPPLES.remove(0);
        // The check above uses >, so the list settles one past the cap, for example 81 rings at
        // top quality.
        RIPPLES.add(new Ripple(p.field_1352, p.field_1351, p.field_1350, r0, r1, life, amp,
            net.quatero.client.ClientState.ticks, ground));
        ripplesMade++;
    }

    static void wet(net.minecraft.class_243 p, float r, int life) {
        // Snap onto the ground below; NaN means there is no ground to wet here.
        double gy = TideGround.puddleY(p.field_1352, p.field_1351, p.field_1350, 1.5);
        if (Double.isNaN(gy)) return;
        p = new net.minecraft.class_243(p.field_1352, gy, p.field_1350);
        int cap = TideDraw.q(160, 100, 40);
        // Merge with a recent overlapping patch instead of stacking.
        for (int i = WETS.size() - 1; i >= 0 && i >= WETS.size() - 24; i--) {
            // Only the 24 newest patches are scanned for a merge, which bounds the cost per call.
            Wet q = WETS.get(i);
            double dx = q.x - p.field_1352, dz = q.z - p.field_1350;
            // A merge needs a height difference under 0.3 and a centre within about 0.71 of the
            // old radius, since the squared test uses r² × 0.5.
            if (Math.abs(q.y - p.field_1351) < 0.3 && dx * dx + dz * dz < q.r * q.r * 0.5) {
                // The merged patch keeps its position and seed, takes the larger radius up to 2.2,
                // and restarts its life from now.
                WETS.set(i, new Wet(q.x, q.y, q.z, Math.min(2.2f, Math.max(q.r, r)), life,
                    net.quatero.client.ClientState.ticks, q.seed));
                return;
            }
        }
        // This cap uses >=, so the wet list never grows past the cap itself.
        if (WETS.size() >= cap) WETS.remove(0);
        WETS.add(new Wet(p.field_1352, p.field_1351, p.field_1350, r, life,
            net.quatero.client.ClientState.ticks, nextFloat()));
        wetsMade++;
    }

    /** Spawn a splash crown; the oldest is dropped past the quality-scaled cap. */
    static void crown(net.minecraft.class_243 p, float r, float h, int life) {
        // As with ripples, > lets the list hold one crown past the cap.
        if (CROWNS.size() > TideDraw.q(24, 14, 6)) CROWNS.remove(0);
        CROWNS.add(new Crown(p, r, h, life,
            net.quatero.client.ClientState.ticks, R.method_43055() & 0xFFFFL));
        crownsMade++;
    }

    static void tick(net.minecraft.class_310 mc) {
        long ticks = net.quatero.client.ClientState.ticks;
        // Entries live while age <= life, so a ring with life 12 is still present at age 12.
        RIPPLES.removeIf(r -> ticks - r.born() > r.life());
        WETS.removeIf(w -> ticks - w.born() > w.life());
        // Crowns: shed droplets once near the peak, then expire by age.
        for (java.util.Iterator<Crown> it = CROWNS.iterator(); it.hasNext();) {
            Crown c = it.next();
            long age = ticks - c.born;
            // Shedding fires once, at 45% of life; a 20-tick crown sheds at age 9.
            if (!c.shed && age >= c.life * 0.45) {
                c.shed = true;
                int n = TideDraw.q(14, 9, 4);
                for (int i = 0; i < n; i++) {
                    double a = nextFloat() * Math.PI * 2;
                    net.minecraft.class_243 rim = new net.minecraft.class_243(Math.cos(a), 0, Math.sin(a));
                    // Droplets start on a rim 1.5 × r out, at 0.8 to 1.1 × h up. ticking is still
                    // false here, so they go straight into DROPS and move this same tick.
                    add(c.p.method_1019(rim.method_1021(c.r * 1.5)).method_1031(0, c.h * (0.8 + nextFloat() * 0.3), 0),
                        rim.method_1021(0.08 + nextFloat() * 0.1).method_1031(0, 0.12 + nextFloat() * 0.12, 0),
                        0.03f + nextFloat() * 0.04f, 30, WATER);
                }
            }
            if (age > c.life) it.remove();
        }
        if (DROPS.isEmpty()) return;   // rings/wets still age out above, but no particles → no collision cost
        net.minecraft.class_638 level = mc.field_1687;
        if (level == null) return;
        // While set, add() routes new drops into PENDING; the finally block clears it and merges
        // them even if the walk throws.
        ticking = true;
        try {
        for (java.util.Iterator<Drop> it = DROPS.iterator(); it.hasNext();) {
            Drop d = it.next();
            // This is saved before the expiry check so that a settled drop keeps px equal to x and
            // draws without drift.
            d.px = d.x; d.py = d.y; d.pz = d.z;   // previous position, for interpolation when drawing
            // Age is raised before the compare, so a drop with life 30 moves 30 times and is
            // removed on its 31st tick.
            if (++d.age > d.life) {
                if (d.kind == BUBBLE && nextFloat() < 0.4f)   // expired bubbles sometimes pop into a droplet
                    add(new net.minecraft.class_243(d.x, d.y, d.z),
                        new net.minecraft.class_243(nextGaussian() * 0.03, 0.05, nextGaussian() * 0.03), 0.015f, 10, WATER);
                it.remove();
                continue;
            }
            if (d.settled) continue;   // landed: just aging out above
            d.vy -= d.grav;
            d.vx *= d.drag; d.vy *= d.drag; d.vz *= d.drag;
            double nx = d.x + d.vx, ny = d.y + d.vy, nz = d.z + d.vz;
            // Falling water drops that reach the open sea end there with a ring.
            if (d.kind == WATER && d.vy < 0) {
                double surf = TideGround.seaSurface(nx, nz);
                // A hit only counts when last tick's height was above surf − 0.3; a drop already
                // deeper than that keeps falling.
                if (!Double.isNaN(surf) && ny <= surf && d.y > surf - 0.3) {
                    landed++;
                    // The ring grows to 0.25 + 6 × r, so a drop with r 0.05 makes a ring 0.55
                    // wide.
                    if (d.r > 0.03f || nextFloat() < 0.35f)   // small drops only sometimes leave a ring
                        ripple(new net.minecraft.class_243(nx, surf + 0.012, nz), 0.02f, 0.25f + d.r * 6f, 12 + R.method_43048(6), 0.012f);
                    it.remove();
                    continue;
                }
            }
            // Anything but bubbles falling into a solid block or fluid lands on the surface there.
            if (d.kind != BUBBLE && d.vy < 0) {
                net.minecraft.class_2338 pos = net.minecraft.class_2338.method_49637(nx, ny, nz);
                boolean solid = !level.method_8320(pos).method_26220(level, pos).method_1110();
                if (solid || net.quatero.jujutsu.GroundSnap.inFluid(level, nx, ny, nz)) {
                    // The reach is this tick's fall plus a 0.3 margin, measured down from the old
                    // height, so a fast drop cannot skip past the surface.
                    double surf = net.quatero.jujutsu.GroundSnap.y(level, nx, d.y, nz, d.y - ny + 0.3,
                        net.quatero.jujutsu.GroundSnap.Fluid.STOP);
                    // With no surface found, a drop in a fluid or in free space falls through to
                    // the normal position update.
                    if (Double.isNaN(surf) && solid
                        && !net.quatero.jujutsu.GroundSnap.free(level, nx, ny, nz, net.quatero.jujutsu.GroundSnap.Fluid.IGNORE)) {
                        // Inside ground with no surface in reach and no free space: drop it.
                        it.remove();
                        continue;
                    }
                    // A surface found above the new height by more than 0.02 is not a landing yet;
                    // the drop keeps moving.
                    if (!Double.isNaN(surf) && ny <= surf + 0.02) {
                        net.minecraft.class_243 hit = new net.minecraft.class_243(nx, surf + 0.012, nz);
                        if (d.kind == WATER) {
                            landed++;
                            if (d.r > 0.03f || nextFloat() < 0.35f)   // small drops only sometimes leave a ring
                                ripple(hit, 0.02f, 0.25f + d.r * 6f, 12 + R.method_43048(6), 0.012f);
                            // A wet patch is made half the time, and never where the point just
                            // under the surface is fluid.
                            if (nextFloat() < 0.5f && !net.quatero.jujutsu.GroundSnap.inFluid(level, nx, surf - 0.01, nz))
                                wet(hit, 0.14f + d.r * 3f, 220 + R.method_43048(120));
                            // Large drops sometimes throw two droplets at 35% of their radius;
                            // these land in PENDING and move from next tick.
                            if (d.r > 0.06f && nextFloat() < 0.5f)
                                for (int i = 0; i < 2; i++)
                                    add(hit.method_1031(0, 0.02, 0),
                                        new net.minecraft.class_243(nextGaussian() * 0.05, 0.08 + nextFloat() * 0.06, nextGaussian() * 0.05),
                                        d.r * 0.35f, 14, WATER);
                            it.remove();
                        } else {
                            // Other kinds rest on the surface and fade out shortly.
                            d.settled = true;
                            d.y = surf + d.r * 0.4;
                            // Settled drops live at most 14 more ticks, and never longer than
                            // their original life.
                            d.life = Math.min(d.life, d.age + 14);
                        }
                        continue;
                    }
                }
            }
            // This is reached only when nothing landed or was removed this tick.
            d.x = nx; d.y = ny; d.z = nz;
        }
        } finally {
            ticking = false;
            DROPS.addAll(PENDING);
            PENDING.clear();
        }
    }

    static void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam, float td) {
        if (DROPS.isEmpty() && RIPPLES.isEmpty() && WETS.isEmpty() && CROWNS.isEmpty()) return;
        net.minecraft.class_243 c = cam.method_19326();
        Matrix4f mat = ms.method_23760().method_23761();
        Matrix3f norm = ms.method_23760().method_23762();
        double ct = net.quatero.client.ClientState.time(td);
        float light = TideDraw.light(c);

        if (!WETS.isEmpty()) {   // wetness first — rings draw over it
            net.minecraft.class_287 patchBuf = WaterGl.begin(2, 1.0f, light, td, mat, 1, false);
            for (Wet w : WETS) {
                double age = ct - w.born();
                // Patches fade in over 4 ticks and out over their last 80; with life 300 at age
                // 250 the alpha is 0.625.
                float a = (float) (net.minecraft.class_3532.method_15350(age / 4.0, 0, 1)
                    * net.minecraft.class_3532.method_15350((w.life() - age) / 80.0, 0, 1))
                    * (WaterGl.fallback ? 0.4f : 1.0f);
                // 4096 is 64 squared, so patches further than 64 blocks away are skipped.
                if (a <= 0.01f || c.method_1028(w.x(), w.y(), w.z()) > 4096) continue;
                if (WaterGl.fallback) TideGround.wetPatch(patchBuf, mat, norm, c, w.x(), w.y(), w.z(), w.r(), 0, 0, 0, a * 0.25f, "dagon.wet");
                else TideGround.wetPatch(patchBuf, mat, norm, c, w.x(), w.y(), w.z(), w.r(), 0, w.seed(), 0, a, "dagon.wet");
            }
            WaterGl.end(patchBuf);
        }
        if (!RIPPLES.isEmpty() || !CROWNS.isEmpty()) {
            net.minecraft.class_287 waveBuf = WaterGl.begin(0, 1.0f, light, td, mat, 1, true);
            int rN = TideDraw.q(28, 20, 12);
            for (Ripple r : RIPPLES) {
                double age = (ct - r.born()) / r.life();
                // 2304 is 48 squared, so rings further than 48 blocks away are skipped.
                if (age >= 1 || c.method_1028(r.x(), r.y(), r.z()) > 2304) continue;
                // This is an ease-out: halfway through its life a ring has covered 75% of the way
                // from r0 to r1.
                double r0 = r.r0() + (r.r1() - r.r0()) * (1 - Math.pow(1 - age, 2));   // fast outward, then stalls
                // Only ground rings past 0.45 switch to the terrain ring; smaller ones draw as
                // water rings.
                if (r.ground() && r0 > 0.45) {
                    // Large ground rings are drawn over the terrain.
                    TideGround.ring(waveBuf, mat, norm, c, new net.minecraft.class_243(r.x(), r.y(), r.z()),
                        r0, 0.05 + r0 * 0.18, r.amp() * (1 - age), (float) (1 - age), rN, TideGround.SPLASH, "dagon.ripple");
                } else {
                WaterMesh.ring(waveBuf, mat, norm, c, new net.minecraft.class_243(r.x(), r.y(), r.z()),
                    r0, 0.05 + r0 * 0.18, r.amp() * (1 - age), (float) (1 - age), rN);
                if (r.ground()) GroundFx.mark("dagon.ripple", r.x(), r.y(), r.z());
                }
            }
            int cN = TideDraw.q(32, 22, 14);
            for (Crown w : CROWNS) {
                double age = net.minecraft.class_3532.method_15350((ct - w.born) / w.life, 0, 1);
                // The height reaches full at age 0.8 and stays there.
                double grow = Math.sin(Math.min(1, age * 1.25) * Math.PI * 0.5);
                // The sink runs from age 0.55 to 1; at age 0.8 the height is 1 − 0.556² ≈ 0.69 of
                // h.
                double fall = age > 0.55 ? (age - 0.55) / 0.45 : 0;
                double cH = w.h * grow * (1 - fall * fall);   // crests, then sinks back
                // The radius goes from 0.55 × r at birth to 1.3 × r at the end.
                double cR = w.r * (0.55 + 0.75 * Math.sqrt(age));   // widens as it ages
                float cA = (float) (age < 0.75 ? 1 : 1 - (age - 0.75) / 0.25) * 0.95f;
                // The negated test also skips a NaN height.
                if (!(cH > 0.02)) continue;
                WaterMesh.crown(waveBuf, mat, norm, c, w.p, cR, cH, 1.25 + age * 0.6, age, cA, cN, w.seed);
                GroundFx.mark("dagon.crown", w.p.field_1352, w.p.field_1351, w.p.field_1350);
            }
            WaterGl.end(waveBuf);
        }
        if (DROPS.isEmpty()) return;

        Quaternionf billboard = cam.method_23767();
        Vector3f r3 = billboard.transform(new Vector3f(1f, 0, 0));
        Vector3f u3 = billboard.transform(new Vector3f(0f, 1, 0));
        Vector3f f3 = billboard.transform(new Vector3f(0f, 0, 1));
        net.minecraft.class_243 right = new net.minecraft.class_243(r3.x, r3.y, r3.z);
        net.minecraft.class_243 up = new net.minecraft.class_243(u3.x, u3.y, u3.z);
        net.minecraft.class_243 face = new net.minecraft.class_243(f3.x, f3.y, f3.z);

        net.minecraft.class_287 dropBuf = WaterGl.begin(1, 1.0f, light, td, mat, 1, true);
        for (Drop d : DROPS) {
            // Interpolate between the last two tick positions so drops move smoothly between ticks.
            double dx = net.minecraft.class_3532.method_16436(td, d.px, d.x) - c.field_1352;
            double dy = net.minecraft.class_3532.method_16436(td, d.py, d.y) - c.field_1351;
            double dz = net.minecraft.class_3532.method_16436(td, d.pz, d.z) - c.field_1350;
            // The draw distance is 48 blocks, and drops within 0.2 of the camera are skipped.
            if (dx * dx + dy * dy + dz * dz > 2304 || dx * dx + dy * dy + dz * dz < 0.04) continue;
            // f runs from 1 at spawn to 0 at expiry.
            float f = 1f - (float) d.age / d.life;
            // Foam swells as it fades.
            float sz = d.r * (d.kind == FOAM ? 0.7f + 0.6f * (1 - f) : 1f);
            net.minecraft.class_243 rr = right, uu = up; double w = sz, h = sz;
            if (d.kind == WATER) {   // streak along the heading so speed reads without motion blur.
                // Velocity projected onto the view plane.
                net.minecraft.class_243 v = new net.minecraft.class_243(d.vx, d.vy, d.vz);
                // The component along the view axis is removed, leaving motion as seen on screen.
                net.minecraft.class_243 py = v.method_1020(face.method_1021(v.method_1026(face)));
                double len = py.method_1033();
                // The 0.05 floor avoids normalising a near-zero vector; the stretch caps at 1.7,
                // so a projected speed of 0.2 gives 1.5.
                if (len > 0.05) { uu = py.method_1021(1 / len); rr = uu.method_1036(face).method_1029();
                    h = sz * Math.min(1.7, 1 + len * 2.5); }
            }
            // Water stays fully opaque until its last quarter of life; foam does so until f drops
            // below about 0.45.
            float a = d.a * (d.kind == FOAM ? Math.min(1, f * 2.2f) : Math.min(1, f * 4));
            float tone = d.kind == WATER ? 0 : d.kind == BUBBLE ? 0.5f : 1f;
            // The corners go in a fixed winding order, and their ±1 offsets double as UVs.
            for (float[] s : new float[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                dropBuf.method_22918(mat, (float) (dx + rr.field_1352 * w * s[0] + uu.field_1352 * h * s[1]),
                    (float) (dy + rr.field_1351 * w * s[0] + uu.field_1351 * h * s[1]),
                    (float) (dz + rr.field_1350 * w * s[0] + uu.field_1350 * h * s[1])).method_22913(s[0], s[1]);
                // Fallback draws a plain tint; otherwise the channels carry size, kind tone and alpha.
                if (WaterGl.fallback)
                    dropBuf.method_22915(d.kind == FOAM ? 1 : 0.7f, d.kind == FOAM ? 1 : 0.88f, 1,
                        a * 0.8f);
                else dropBuf.method_22915(0, Math.min(1, sz * 4), tone, a);
                dropBuf.method_23763(norm, (float) face.field_1352, (float) face.field_1351,
                    (float) face.field_1350).method_1344();
            }
            TideClientState.dropsDrawn++;
        }
        WaterGl.end(dropBuf);
    }
}
