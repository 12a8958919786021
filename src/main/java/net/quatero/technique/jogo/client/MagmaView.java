/*
 * Keeps client-side lava state in static collections and turns it into particles, lights, haze and
 * geometry. The state is a set of packed block positions plus lists of pools, warning rings and
 * melt sites. clear, addCells and melt fill that state. tick ages entries out, prunes cells that
 * are no longer magma, and emits bubbles, spurts and steam by cooling stage. lights and haze feed
 * other systems, and render draws exposed magma tops, pool discs, and rings with cracks. Every
 * timed entry stores a start time t0 and a duration, and most effects key off the fraction u =
 * (now - t0) / duration.
 */
package net.quatero.technique.jogo.client;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.MagmaBlock;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/** Client-side view of lava: magma cells, pools, warning rings, and melt sites
 *  with their bubbles, smoke and lights. */
@Environment(EnvType.CLIENT)
final class MagmaView
{
    private MagmaView()
    {
    }

    /**
     * Positions are packed longs, decoded with class_2338.method_10092; being a set, re-adding a
     * cell is a no-op.
     */
    static final LongOpenHashSet CELLS = new LongOpenHashSet();
    /**
     * Caps how many magma top faces render draws in one frame; once reached, the remaining cells
     * are simply not visited that frame.
     */
    static final int MAX_FACES = 600;

    /**
     * A cooling pool disc: centre, full radius, start time and cooling duration; tick drops it 10
     * units after coolTicks.
     */
    @Environment(EnvType.CLIENT) record Pool(class_243 c, float r, double t0, int coolTicks) {}

    /**
     * A warning ring whose effects ramp up over warn; tick drops it 4 units after warn ends.
     */
    @Environment(EnvType.CLIENT) record Ring(class_243 c, float r, double t0, int warn) {}

    /**
     * A melt site; kept 60 units past coolTicks so late steam and the fading light can finish.
     */
    @Environment(EnvType.CLIENT) record Site(class_243 c, float r, double t0, int coolTicks) {}

    static final List<Pool> POOLS = new ArrayList<>();
    static final List<Ring> RINGS = new ArrayList<>();
    static final List<Site> SITES = new ArrayList<>();

    static void clear()
    {
        CELLS.clear();
        POOLS.clear();
        RINGS.clear();
        SITES.clear();
    }

    static void addCells(long[] cells)
    {
        for (long c : cells)
        {
            CELLS.add(c);
        }
    }

    /**
     * Records a site and spawns an immediate burst: 28 embers plus paired flame and smoke puffs,
     * all inside radius r.
     */
    static void melt(class_243 p, float r, double now, int coolTicks)
    {
        SITES.add(new Site(p, r, now, coolTicks));

        for (int i = 0; i < 28; i++)
        {
            double a = FlameFx.R.method_43058() * Math.PI * 2;
            // Taking sqrt of a uniform random before scaling by r spreads points evenly over the
            // disc's area instead of bunching them at the centre.
            double rr = Math.sqrt(FlameFx.R.method_43058()) * r;
            QuateroParticle.spawnBudget("jogo_ember",
                    p.method_1031(Math.cos(a) * rr, 0.3, Math.sin(a) * rr),
                    new class_243(Pyro.g() * 0.04, 0.18 + FlameFx.R.method_43058() * 0.25, Pyro.g() * 0.04), 22)
                    .glow().size(0.2f, 0.06f).color(0xFFD678, 0xF06018).gravity(0.025f).stretch(1.6f);
        }

        for (int i = 0; i < Pyro.q(10, 6, 3); i++)
        {
            double a = FlameFx.R.method_43058() * Math.PI * 2;
            double rr = Math.sqrt(FlameFx.R.method_43058()) * r * 0.9;
            // Flame and smoke share one random point per iteration, with the smoke starting 0.2
            // higher.
            Pyro.fire(p.method_1031(Math.cos(a) * rr, 0.2, Math.sin(a) * rr),
                    new class_243(0, 0.18 + FlameFx.R.method_43058() * 0.12, 0), 10 + FlameFx.R.method_43048(5))
                    .size(0.5f, 1.6f).heat(1.1f).fireEnd(0.7f).buoy(0.012f).albedo(0x2A2220).emit();
            Pyro.smoke(p.method_1031(Math.cos(a) * rr, 0.4, Math.sin(a) * rr),
                    new class_243(0, 0.07, 0), 30 + FlameFx.R.method_43048(10))
                    .size(0.5f, 1.5f).alpha(0.3f).albedo(0xB8B2AC).heat(0.5f).buoy(0.006f).emit();
        }
    }

    /** Cooling stage 0..3 from the fraction of the cooling time elapsed. */
    static int stage(double u)
    {
        // Maps u to 0 below 1/3, 1 below 0.7333, 2 below 1 and 3 from 1 up; u = 0.5 gives 1, and a
        // NaN u also falls through to 3.
        return u < 1.0 / 3 ? 0 : u < 0.7333333333333333 ? 1 : u < 1.0 ? 2 : 3;
    }

    static void tick()
    {
        class_310 mc = class_310.method_1551();
        // With no world loaded nothing is aged or pruned; entries wait until a world returns.
        if (mc.field_1687 == null)
        {
            return;
        }
        double now = ClientState.now();
        // Expiry margins differ per kind: pools 10, rings 4, sites 60 beyond their durations.
        POOLS.removeIf(p -> now - p.t0 > p.coolTicks + 10);
        RINGS.removeIf(r -> now - r.t0 > r.warn + 4);
        SITES.removeIf(s -> now - s.t0 > s.coolTicks + 60);

        // every 10 ticks drop loaded cells that are no longer magma
        if (mc.field_1687.method_8510() % 10 == 0)
        {
            LongIterator it = CELLS.iterator();
            while (it.hasNext())
            {
                class_2338 pos = class_2338.method_10092(it.nextLong());
                // Only loaded positions are checked, so cells in unloaded chunks are kept rather
                // than dropped for reading as non-magma.
                if (mc.field_1687.method_22340(pos) && !(mc.field_1687.method_8320(pos).method_26204() instanceof MagmaBlock))
                {
                    // Removing through the iterator keeps the ongoing iteration valid.
                    it.remove();
                }
            }
        }

        for (Ring r : RINGS)
        {
            double u = (now - r.t0) / r.warn;
            // Chance rises with progress: at u = 0.25 it is 0.75, and from u = 0.5 on a puff
            // spawns every tick.
            if (FlameFx.R.method_43057() < 0.5 + u)
            {
                double a = FlameFx.R.method_43058() * Math.PI * 2;
                double rr = Math.sqrt(FlameFx.R.method_43058()) * r.r;
                Pyro.smoke(r.c.method_1031(Math.cos(a) * rr, 0.1, Math.sin(a) * rr),
                        new class_243(0, 0.06, 0), 18 + FlameFx.R.method_43048(8))
                        .size(0.25f, 0.9f).alpha(0.25f).albedo(0xB8B2AC)
                        .heat(0.6f * (float) u).buoy(0.006f).emit();
            }
        }

        for (Site s : SITES)
        {
            double age = now - s.t0;
            int st = stage(age / s.coolTicks);

            if (st <= 1)
            {
                // Bubble chance scales with radius, capped at 1.5: a stage-0 site of radius 2
                // bubbles with chance 0.9 * 0.5 = 0.45 per tick, and one of radius 8 reaches 1.35,
                // so it bubbles every tick.
                float boil = st == 0 ? 0.9f : 0.35f;

                if (FlameFx.R.method_43057() < boil * Math.min(1.5f, s.r / 4))
                {
                    bubble(s, st);
                }

                // Spurts happen only in the hottest stage, about once per 25 ticks on average.
                if (st == 0 && FlameFx.R.method_43057() < 0.04f)
                {
                    spurt(s);
                }
            }

            // crossing a stage gushes steam
            if (stage((age - 1) / s.coolTicks) != st && st >= 1)
            {
                // Runs only on the tick whose stage differs from the stage one unit earlier, and
                // only on entering stage 1, 2 or 3; with coolTicks 90, age 30 gives stage 1 while
                // age 29 gives 0, so it gushes once there.
                for (int i = 0; i < Pyro.q(10, 6, 3); i++)
                {
                    double a = FlameFx.R.method_43058() * Math.PI * 2;
                    double rr = Math.sqrt(FlameFx.R.method_43058()) * s.r;
                    Pyro.smoke(s.c.method_1031(Math.cos(a) * rr, 0.3, Math.sin(a) * rr),
                            new class_243(Pyro.g() * 0.02, 0.07, Pyro.g() * 0.02),
                            30 + FlameFx.R.method_43048(14))
                            .size(0.4f, 1.5f).alpha(0.32f).albedo(0xB8B2AC).heat(0.3f).buoy(0.006f).emit();
                }
            }

            // crust stage: occasional steam, only at higher quality
            if (st >= 2 && st < 3 && FlameFx.R.method_43057() < 0.15f && PostFx.quality() >= 1)
            {
                // The st < 3 test limits this to stage 2, and only when PostFx.quality() is at
                // least 1.
                double a = FlameFx.R.method_43058() * Math.PI * 2;
                double rr = Math.sqrt(FlameFx.R.method_43058()) * s.r;
                Pyro.smoke(s.c.method_1031(Math.cos(a) * rr, 0.2, Math.sin(a) * rr),
                        new class_243(0, 0.05, 0), 26)
                        .size(0.3f, 1.2f).alpha(0.3f).albedo(0xD4D4CE).heat(0.2f).emit();
            }
        }
    }

    /**
     * One small flame at a random point within 95% of the radius, at the site's height, plus three
     * embers; stage 0 burns hotter (1.1 vs 0.85).
     */
    static void bubble(Site s, int st)
    {
        double a = FlameFx.R.method_43058() * Math.PI * 2;
        double rr = Math.sqrt(FlameFx.R.method_43058()) * s.r * 0.95;
        class_243 p = s.c.method_1031(Math.cos(a) * rr, 0, Math.sin(a) * rr);
        Pyro.fire(p.method_1031(0, 0.05, 0), new class_243(0, 0.03, 0), 6 + FlameFx.R.method_43048(3))
                .size(0.15f, 0.55f).heat(st == 0 ? 1.1f : 0.85f).fireEnd(0.8f).drag(0.8f).emit();
        for (int i = 0; i < 3; i++)
        {
            QuateroParticle.spawnBudget("jogo_ember", p.method_1031(0, 0.05, 0),
                    new class_243(Pyro.g() * 0.05, 0.12 + FlameFx.R.method_43058() * 0.1, Pyro.g() * 0.05), 12)
                    .glow().size(0.1f, 0.05f).color(0xFFD678, 0xF06018).gravity(0.03f).stretch(1.4f);
        }
    }

    /**
     * A single point within 80% of the radius, 0.1 up, throws ten fast embers upward and a few
     * flames.
     */
    static void spurt(Site s)
    {
        double a = FlameFx.R.method_43058() * Math.PI * 2;
        double rr = Math.sqrt(FlameFx.R.method_43058()) * s.r * 0.8;
        class_243 p = s.c.method_1031(Math.cos(a) * rr, 0.1, Math.sin(a) * rr);
        for (int i = 0; i < 10; i++)
        {
            QuateroParticle.spawnBudget("jogo_ember", p,
                    new class_243(Pyro.g() * 0.06, 0.3 + FlameFx.R.method_43058() * 0.25, Pyro.g() * 0.06), 24)
                    .glow().size(0.22f, 0.08f).color(0xFFD678, 0xF06018).gravity(0.04f).stretch(1.4f);
        }
        for (int i = 0; i < Pyro.q(3, 2, 1); i++)
        {
            Pyro.fire(p, new class_243(Pyro.g() * 0.03, 0.22 + FlameFx.R.method_43058() * 0.1, Pyro.g() * 0.03), 10)
                    .size(0.4f, 1.2f).heat(1.1f).fireEnd(0.7f).emit();
        }
    }

    /** Site lights fade as the lava cools; ring lights build up over the warning. */
    static void lights(float td)
    {
        // Uses the td-dependent time from ClientState.time, unlike tick, which reads
        // ClientState.now.
        double now = ClientState.time(td);

        for (Site s : SITES)
        {
            double u = (now - s.t0) / s.coolTicks;
            // Sites past 1.05 of their cooling time add no light; k already reaches zero near u =
            // 1.041.
            if (u >= 1.05)
            {
                continue;
            }
            // Piecewise brightness: 1.0 at u = 0, 0.85 at u = 0.333, then 0.85 - 0.4 * 1.2 = 0.37
            // at u = 0.733, then a fall to 0 about 0.31 later.
            float k = (float) (u < 0.333 ? 1.0 - u * 0.45
                    : u < 0.733 ? 0.85 - (u - 0.333) * 1.2
                    : Math.max(0.0, 0.37 - (u - 0.733) * 1.2));
            // Flicker stays between 0.84 and 1.0, and adding t0 to the phase keeps different sites
            // out of step.
            float flick = 0.92f + 0.08f * class_3532.method_15374((float)(now * 1.3 + s.t0));
            JogoLight.add(s.c.method_1031(0, 0.8, 0), s.r + 4.5f, k * 1.05f * flick, 0xFF7028);
        }

        for (Ring r : RINGS)
        {
            // Clamped progress, so ring light grows from 0 to 0.55 over the warning and then
            // holds.
            float wind = (float) class_3532.method_15350((now - r.t0) / r.warn, 0, 1);
            JogoLight.add(r.c.method_1031(0, 0.5, 0), r.r + 2.0f, 0.55f * wind, 0xF04818);
        }
    }

    /**
     * Appends haze candidates through VolcanoFx.haze for sites before 75% of cooling; strength is
     * 0.6 * (1 - u), so 0.6 at u = 0 and 0.15 at the cutoff.
     */
    static void haze(List<float[]> cand, class_243 cam)
    {
        double now = ClientState.now();
        for (Site s : SITES)
        {
            double u = (now - s.t0) / s.coolTicks;
            if (u < 0.75)
            {
                VolcanoFx.haze(cand, s.c.method_1031(0, 1.2, 0), (float) (0.6 * (1 - u)),
                        s.r * 1.4f, 0.3f, cam);
            }
        }
    }

    /** True if the block at (x, y, z) is magma. */
    static boolean magma(class_1937 w, int x, int y, int z)
    {
        // Builds a new block position per call; render calls it up to eight times per drawn cell
        // for neighbour checks.
        return w.method_8320(new class_2338(x, y, z)).method_26204() instanceof MagmaBlock;
    }

    static void render(class_4587 ms, class_4184 cam, float td)
    {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null)
        {
            return;
        }

        class_243 camPos = cam.method_19326();
        double now = ClientState.time(td);
        Matrix4f mat = ms.method_23760().method_23761();

        // Magma tops are skipped entirely below quality 1, while pools and rings still draw.
        if (!CELLS.isEmpty() && PostFx.quality() >= 1)
        {
            class_287 buf = null;
            int drawn = 0;

            LongIterator it = CELLS.iterator();
            while (it.hasNext() && drawn < MAX_FACES)
            {
                class_2338 p = class_2338.method_10092(it.nextLong());
                // Squared distance against 64 * 64, so cells farther than 64 blocks from the
                // camera are skipped.
                if (p.method_19770(camPos) > 64.0 * 64.0)
                {
                    continue;
                }

                class_2680 st = mc.field_1687.method_8320(p);
                if (!(st.method_26204() instanceof MagmaBlock))
                {
                    continue;
                }
                // exposed cells only: the block above must be air
                if (!mc.field_1687.method_8320(p.method_10084()).method_26215())
                {
                    continue;
                }

                // The buffer is begun lazily, so a frame where no cell qualifies never begins or
                // ends a magma batch.
                if (buf == null)
                {
                    buf = JogoDraw.beginMagma(32f, 0, 0, true);
                }

                int cool = st.method_11654(MagmaBlock.COOL);
                // COOL values 0, 1, 2 map to heat 0.04, 0.42, 0.72, and anything higher maps to
                // 0.93.
                float heat = cool == 0 ? 0.04f : cool == 1 ? 0.42f : cool == 2 ? 0.72f : 0.93f;
                int x = p.method_10263(), y = p.method_10264(), z = p.method_10260();
                // corner edge weight: 0 where the three neighbours sharing that
                // corner are all magma, 1 otherwise
                boolean lW = magma(mc.field_1687, x - 1, y, z), lE = magma(mc.field_1687, x + 1, y, z);
                boolean lN = magma(mc.field_1687, x, y, z - 1), lS = magma(mc.field_1687, x, y, z + 1);
                // For example, the corner at (x, z) gets 0 only when the west, north and
                // north-west blocks are all magma.
                float cN0 = lW && lN && magma(mc.field_1687, x - 1, y, z - 1) ? 0f : 1f;
                float cN1 = lW && lS && magma(mc.field_1687, x - 1, y, z + 1) ? 0f : 1f;
                float cP1 = lE && lS && magma(mc.field_1687, x + 1, y, z + 1) ? 0f : 1f;
                float cP0 = lE && lN && magma(mc.field_1687, x + 1, y, z - 1) ? 0f : 1f;

                // Coordinates are made camera-relative, and the extra 0.001 lifts the quad just
                // above height 0.875.
                double x0 = x - camPos.field_1352, y0 = y + 0.875 + 0.001 - camPos.field_1351, z0 = z - camPos.field_1350;
                // Texture coordinates are world x and z, so the texture runs continuously across
                // neighbouring cells.
                float u0 = x, v0 = z;
                float V = cool <= 1 ? 0.5f : 0f;

                // Vertices go (0,0), (0,1), (1,1), (1,0), matching cN0, cN1, cP1 and cP0 in that
                // order.
                JogoDraw.vtx(buf, mat, new class_243(x0, y0, z0), u0, v0, JogoDraw.magmaEdge(heat, 0.62f, V, cN0));
                JogoDraw.vtx(buf, mat, new class_243(x0, y0, z0 + 1), u0, v0 + 1, JogoDraw.magmaEdge(heat, 0.62f, V, cN1));
                JogoDraw.vtx(buf, mat, new class_243(x0 + 1, y0, z0 + 1), u0 + 1, v0 + 1, JogoDraw.magmaEdge(heat, 0.62f, V, cP1));
                JogoDraw.vtx(buf, mat, new class_243(x0 + 1, y0, z0), u0 + 1, v0, JogoDraw.magmaEdge(heat, 0.62f, V, cP0));

                drawn++;
            }

            if (buf != null)
            {
                JogoDraw.endMagma();
                // Counted once for the whole batch of cell tops, but once per pool below.
                VolcanoClientState.lavaFrames++;
            }
        }

        for (Pool pool : POOLS)
        {
            double age = now - pool.t0;
            // The pool radius eases out over the first 4 time units.
            float grow = (float) Easing.outCubic(class_3532.method_15350(age / 4.0, 0, 1));
            double u = age / pool.coolTicks;
            // Heat climbs 0 to 0.4 over the first third, then by 0.9 per unit, reaching 1.0 at u =
            // 1 before the 0.98 cap.
            float heat = (float) (u < 1.0 / 3 ? u * 0.4 * 3 : 0.4 + (u - 1.0 / 3) * 0.9);
            heat = Math.min(0.98f, heat);
            // Alpha stays 1 until u = 0.92 and then fades to 0 at u = 1; u = 0.96 gives 0.5.
            float alpha = (float) class_3532.method_15350((1 - u) / 0.08, 0, 1);
            disc(ms, camPos, pool.c, pool.r * grow, heat, alpha);
            VolcanoClientState.lavaFrames++;
        }

        for (Ring r : RINGS)
        {
            double u = class_3532.method_15350((now - r.t0) / r.warn, 0, 1);
            float flicker = 0.6f + 0.4f * class_3532.method_15374((float)((now - r.t0) * (0.4 + u)));
            // Rings with no ground found within 6 below the centre are not drawn this frame.
            double y = JogoGround.below(JogoGround.OMEN, r.c, 6);
            if (Double.isNaN(y))
            {
                continue;
            }
            class_243 ct = new class_243(r.c.field_1352, y, r.c.field_1350);

            class_287 glow = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
            // Two passes at the same radius differ in one float argument and in colour: a bright
            // pale line and a dimmer orange one at 0.3 of the flicker.
            JogoGround.ringLine(glow, mat, camPos, ct, r.r, 64, 1.0, 0.05, 0.24f,
                    Draw.argb(flicker, 0xFFF6D8), GroundFx.NEAR, "jogo.lava_ring");
            JogoGround.ringLine(glow, mat, camPos, ct, r.r, 64, 1.0, 0.05, 0.90f,
                    Draw.argb(0.3 * flicker, 0xF06018), GroundFx.NEAR, "jogo.lava_ring");
            // The glow batch is ended before the crack batch begins.
            Draw.end();

            // cracks under the ring
            class_287 crack = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
            // The seed comes from the centre's x, so a ring keeps the same crack pattern every
            // frame.
            float seed = (float) (r.c.field_1352 * 3.0);
            // Crack alpha grows from 0.3 to 0.9 times flicker, and the colour switches from dark
            // red to orange at u = 0.6.
            JogoGround.flat(crack, ms, ct, camPos, r.r * 2.3f, seed,
                    Draw.argb((0.3 + 0.6 * u) * flicker, u < 0.6 ? 0x9A220C : 0xF06018),
                    GroundFx.NEAR, 1.0, "jogo.lava_crack");
            Draw.end();
        }
    }

    /**
     * Draws a pool as a grid of quads that follows the ground height, with a soft edge at radius
     * r.
     */
    static void disc(class_4587 ms, class_243 cp, class_243 world, float r, float cool, float alpha)
    {
        // Returns before any batch begins for a disc under 0.05 radius or with no alpha.
        if (r < 0.05f || alpha <= 0)
        {
            return;
        }

        double y = JogoGround.below(GroundFx.MARK, world, 4);
        if (Double.isNaN(y))
        {
            return;
        }

        Matrix4f mat = ms.method_23760().method_23761();
        class_287 buf = JogoDraw.beginMagma(32f, 0, 0, false);

        double step = 0.5;
        // The grid reaches r + 1 in 0.5 steps: r = 2 gives grid 6, dim 13, and 169 sampled
        // heights.
        int grid = (int) Math.ceil((r + 1.0f) / step);
        float pulse = cool < 0.45f ? 0.5f : 0.0f;
        int dim = grid * 2 + 1;
        double[] ys = new double[dim * dim];
        for (int gx = -grid; gx <= grid; gx++)
        {
            for (int gz = -grid; gz <= grid; gz++)
            {
                // Heights are sampled from half a block above the ground found below the centre,
                // so neighbouring samples can find their own surface.
                ys[(gx + grid) * dim + (gz + grid)] = GroundFx.y(GroundFx.MARK,
                        world.field_1352 + gx * step, y + 0.5, world.field_1350 + gz * step);
            }
        }

        int[][] corner = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int gx = -grid; gx < grid; gx++)
        {
            for (int gz = -grid; gz < grid; gz++)
            {
                boolean inside = false;
                double[] h = new double[4];
                boolean full = true;

                for (int k = 0; k < 4; k++)
                {
                    double lx = (gx + corner[k][0]) * step, lz = (gz + corner[k][1]) * step;
                    // A cell is kept if any corner lies within r + 1 of the centre.
                    if (lx * lx + lz * lz < (r + 1.0f) * (r + 1.0f))
                    {
                        inside = true;
                    }

                    h[k] = ys[(gx + corner[k][0] + grid) * dim + (gz + corner[k][1] + grid)];
                    if (Double.isNaN(h[k]))
                    {
                        full = false;
                    }
                }

                // Cells with any NaN corner height, or for which GroundFx.step returns true, are
                // left out.
                if (!inside || !full || GroundFx.step(h[0], h[1], h[2], h[3]))
                {
                    continue;
                }

                for (int k = 0; k < 4; k++)
                {
                    double lx = (gx + corner[k][0]) * step, lz = (gz + corner[k][1]) * step;
                    // Fade across the rim: a corner exactly at r gets 0.5, one 0.3 inside gets 1,
                    // and one 0.3 outside gets 0.
                    float edge = (float) class_3532.method_15350((r - Math.sqrt(lx * lx + lz * lz)) / 0.6 + 0.5, 0, 1);
                    int color = JogoDraw.magma(cool, 0.62f, pulse, edge * alpha);
                    double wx = world.field_1352 + lx, wz = world.field_1350 + lz;
                    // Each vertex sits 0.02 above its sampled height, with world x and z as
                    // texture coordinates.
                    JogoDraw.vtx(buf, mat, JogoGround.rel(cp, wx, h[k] + 0.02, wz), (float) wx, (float) wz, color);
                    // Only the diagonal corners 0 and 2 of each drawn cell are passed to markCell.
                    if (k == 0 || k == 2)
                    {
                        JogoGround.markCell("jogo.lava_pool", GroundFx.MARK, wx, h[k], wz);
                    }
                }
            }
        }

        // Each disc begins and ends its own batch, unlike the cell-top pass, which shares one
        // batch per frame.
        JogoDraw.endMagma();
    }
}
