/*
 * Keeps client-side state for meteor entities and draws their effects. tick() spawns ash for each
 * RISING entry, ages and prunes IMPACTS, and emits fire and smoke around each meteor depending on
 * its phase. lights(), air() and render() read the same meteor list and impacts to add lights,
 * tint sky and fog, and draw shadows, voxel rock meshes and glows. impact() runs when a meteor
 * lands: it queues an Impact, restarts the ash clock that air() reads, and fires screen effects
 * and a particle burst. Rock meshes are built once per quantized radius and seed and cached in
 * MESHES; clear() empties all four collections.
 */
package net.quatero.technique.jogo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.DomainAir;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.jogo.MeteorEntity;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client-side effects for Jogo's meteors: the rock mesh, meteor trails, impacts,
 * craters and the sky tint via DomainAir.
 */
@Environment(EnvType.CLIENT)
final class MeteorFx {
    /**
     * Static helpers only; no instances are created.
     */
    private MeteorFx() {
    }

    /** Ids of meteor entities known to the client. */
    static final Set<Integer> IDS = new HashSet<>();
    /**
     * Keyed by entity id. Only indices 0 to 2 (an ash target, with meteorSkyHeight added to index
     * 1) and index 5 (the time the entry was added) are read in this class. Entries are dropped
     * from tick() 30 time units after index 5.
     */
    static final Map<Integer, double[]> RISING = new HashMap<>();
    /**
     * Impacts that are still running. tick() advances each one once per call and removes it when
     * its own tick() returns false.
     */
    static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * Time of the most recent impact. It starts far in the past, so air() adds no ash tint before
     * the first impact.
     */
    static double ashAt = -1000;
    /**
     * Where the most recent impact landed; air() fades the ash tint by the camera's distance from
     * here.
     */
    static class_243 ashPos = class_243.field_1353;
    /**
     * Highest sky level air() has computed. It only ratchets upward here.
     */
    static float skyPeak;

    /**
     * Empties the id set, rising ash entries, active impacts and the mesh cache. The ash clock and
     * skyPeak are left as they are.
     */
    static void clear() {
        IDS.clear();
        RISING.clear();
        IMPACTS.clear();
        MESHES.clear();
    }

    /**
     * Returns a new list on every call, and an empty list when there is no world. As a side effect
     * it prunes IDS of any id that no longer resolves to a MeteorEntity, so stale ids from
     * despawned meteors disappear the next time any caller asks for the list.
     */
    static List<MeteorEntity> meteors() {
        class_310 client = class_310.method_1551();
        List<MeteorEntity> list = new ArrayList<>();
        if (client.field_1687 == null) {
            return list;
        }
        IDS.removeIf(id -> !(client.field_1687.method_8469(id) instanceof MeteorEntity));
        for (int id : IDS) {
            if (client.field_1687.method_8469(id) instanceof MeteorEntity meteor) {
                list.add(meteor);
            }
        }
        return list;
    }

    /** Rock mesh: visible voxel faces, five floats each (x, y, z, direction, shade). */
    @Environment(EnvType.CLIENT)
    record Mesh(float[] faces, int count) {
    }

    /**
     * Cache key: the radius rounded to quarter units, in the high 32 bits, and the seed, in the
     * low 32 bits.
     */
    private static final Map<Long, Mesh> MESHES = new HashMap<>();

    /**
     * Integer hash of a cell and seed, mapped to 0..1 inclusive by keeping the low 16 bits and
     * dividing by 65535. The same inputs always give the same value, so the mesh shape is
     * repeatable for a given seed.
     */
    static double h3(int x, int y, int z, int s) {
        long v = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ s * 2654435761L;
        v = (v ^ (v >>> 13)) * 1540483477L;
        return ((v ^ (v >>> 15)) & 0xFFFF) / 65535.0;
    }

    /**
     * Builds, or returns from cache, a voxel rock for this radius and seed. Because the key uses
     * Math.round(radius * 4), radii 6.1 and 6.2 map to 24 and 25 and get different meshes, while
     * 6.0 and 6.1 share one.
     */
    static Mesh mesh(float radius, int seed) {
        long key = (((long) Math.round(radius * 4)) << 32) | (seed & 0xFFFFFFFFL);
        Mesh cached = MESHES.get(key);
        if (cached != null) {
            return cached;
        }
        // On a miss with more than 64 entries cached, the whole cache is dropped before the new
        // mesh is stored, which bounds memory.
        if (MESHES.size() > 64) {
            MESHES.clear();
        }

        float rr = MeteorEntity.rockRadius(radius);
        // The grid extends past the rock radius to leave room for the wobble. For example, rr = 4
        // gives ext = 6 and span = 13, which is 2197 cells.
        int ext = (int) Math.ceil(rr * 1.25) + 1;
        int span = ext * 2 + 1;
        boolean[] solid = new boolean[span * span * span];
        float[] shade = new float[span * span * span];
        for (int x = -ext; x <= ext; x++) {
            for (int y = -ext; y <= ext; y++) {
                for (int z = -ext; z <= ext; z++) {
                    // Scaling y by 1.1 makes distances grow faster vertically, so the rock comes
                    // out slightly flattened.
                    double d = Math.sqrt(x * x + y * y * 1.1 + z * z);
                    // The surface radius is modulated by angular lobes, by coarse noise from h3 (x
                    // / 3 truncates toward zero, so cells near the origin share a noise sample)
                    // and by horizontal bands, giving a lumpy outline that is fixed for each seed.
                    double wob = 1.0 + 0.16 * Math.sin(Math.atan2(z, x) * 3 + Math.atan2(y, Math.hypot(x, z)) * 2 + seed)
                            + 0.12 * (h3(x / 3, y / 3, z / 3, seed) - 0.5) + 0.1 * Math.sin(y * 0.7 + seed * 0.3);
                    boolean in = d < rr * wob;
                    // Pits the surface. A solid voxel within 1.2 of the wobbly boundary is removed
                    // when its hash falls below 0.18.
                    if (in && d > rr * wob - 1.2 && h3(x, y, z, seed + 9) < 0.18) {
                        in = false;
                    }
                    // Flattens x, y, z into the array with z varying fastest. The face pass below
                    // uses the same formula to read neighbours.
                    int idx = ((x + ext) * span + (y + ext)) * span + (z + ext);
                    solid[idx] = in;
                    // Two pairs of sine fields. Where either pair is near zero, vein is small,
                    // which gives dark seams.
                    double s1 = Math.sin(x * 0.55 + y * 0.31 + seed) + Math.sin(z * 0.47 - y * 0.6 + seed * 0.7);
                    double s2 = Math.sin(x * 0.29 - z * 0.52 + seed * 1.3) + Math.sin(y * 0.43 + x * 0.21);
                    double vein = Math.min(Math.abs(s1), Math.abs(s2) * 1.2);
                    // The shade tiers are 0.03 in veins, 0.45 near veins, and 0.78 to 0.96
                    // elsewhere. Voxels below the centre are darkened by up to 0.18, the full
                    // amount at y = -rr, and the result goes through method_15363 with limits 0
                    // and 1.
                    float base = vein < 0.22 ? 0.03f : vein < 0.45 ? 0.45f : (float) (0.78 + 0.18 * h3(x, y, z, seed + 3));
                    shade[idx] = class_3532.method_15363(
                            base - (float) (0.18 * class_3532.method_15363(-y / rr, 0f, 1f)), 0f, 1f);
                }
            }
        }

        // The order of these six directions is the direction index stored in each face: 0 up, 1
        // down, 2 toward -z, 3 toward +z, 4 toward -x, 5 toward +x. face() switches on the same
        // order, so the two must change together.
        int[][] dirs = {{0, 1, 0}, {0, -1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        // Starts with room for two faces per cell and doubles when full, so large or unusual
        // shapes still fit.
        float[] out = new float[span * span * span * 5 * 2];
        int count = 0;
        for (int x = -ext; x <= ext; x++) {
            for (int y = -ext; y <= ext; y++) {
                for (int z = -ext; z <= ext; z++) {
                    int idx = ((x + ext) * span + (y + ext)) * span + (z + ext);
                    if (!solid[idx]) {
                        continue;
                    }
                    for (int d = 0; d < 6; d++) {
                        int nx = x + dirs[d][0];
                        int ny = y + dirs[d][1];
                        int nz = z + dirs[d][2];
                        // A neighbour outside the grid counts as empty, so solid voxels on the
                        // grid boundary still get their outward faces.
                        boolean filled = Math.abs(nx) <= ext && Math.abs(ny) <= ext && Math.abs(nz) <= ext
                                && solid[((nx + ext) * span + (ny + ext)) * span + (nz + ext)];
                        if (filled) {
                            continue;
                        }
                        // Grows before writing, so the five slots for this face always exist.
                        if (count * 5 + 5 > out.length) {
                            out = Arrays.copyOf(out, out.length * 2);
                        }
                        // Only faces between a solid and an empty cell are stored. This hides
                        // interior faces, and count ends up as the number of visible faces.
                        out[count * 5] = x;
                        out[count * 5 + 1] = y;
                        out[count * 5 + 2] = z;
                        out[count * 5 + 3] = d;
                        out[count * 5 + 4] = shade[idx];
                        count++;
                    }
                }
            }
        }
        Mesh built = new Mesh(out, count);
        MESHES.put(key, built);
        return built;
    }

    /**
     * Draws the rock mesh at the camera-relative position {@code c}; {@code coolAdd}
     * shifts every face toward cooled rock.
     */
    static void rock(class_4587 ms, class_243 c, float radius, int seed, float spin, float coolAdd, float scale,
            float violet) {
        // Fetches the cached mesh before touching the transform stack, so a cache rebuild never
        // leaves a transform pushed.
        Mesh mesh = mesh(radius, seed);
        ms.method_22903();
        ms.method_22904(c.field_1352, c.field_1351, c.field_1350);
        // Spins around Y and then X at 0.37 times the rate, so the tumble does not look like a
        // single-axis turn.
        ms.method_22907(new Quaternionf().rotateY(spin).rotateX(spin * 0.37f));
        ms.method_22905(scale, scale, scale);
        Matrix4f m = ms.method_23760().method_23761();
        class_287 buf = JogoDraw.beginMagma(16f, 0f, violet, true);
        float[] f = mesh.faces;
        for (int i = 0; i < mesh.count; i++) {
            // Subtracting 0.5 centres each unit voxel cube on its grid point, so the rock is
            // centred on c.
            float x = f[i * 5] - 0.5f;
            float y = f[i * 5 + 1] - 0.5f;
            float z = f[i * 5 + 2] - 0.5f;
            int dir = (int) f[i * 5 + 3];
            // coolAdd lifts every face's shade before it goes through method_15363 with limits 0
            // and 1. For example, shade 0.03 with coolAdd 0.08 gives t = 0.11, which still gets
            // the 0.4 argument that JogoDraw.magma receives when t is below 0.2.
            float t = class_3532.method_15363(f[i * 5 + 4] + coolAdd, 0f, 1f);
            face(buf, m, x, y, z, dir, JogoDraw.magma(t, 0.75f, t < 0.2f ? 0.4f : 0f, 1f), seed);
        }
        JogoDraw.endMagma();
        ms.method_22909();
    }

    /**
     * Emits one quad for a voxel face. The dir values 0 through 5 must follow the dirs table in
     * mesh(): 0 draws the top at y + 1, 1 the bottom at y, 2 and 3 the z and z + 1 sides, 4 the x
     * side, and any other value the x + 1 side.
     */
    private static void face(class_287 buf, Matrix4f m, float x, float y, float z, int dir, int argb, int seed) {
        float x1 = x + 1, y1 = y + 1, z1 = z + 1;
        // The unsigned shift keeps alpha in 0..255 even when the top bit of argb is set.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF, a = argb >>> 24;
        // UVs follow the face's in-plane coordinates, offset per direction.
        float du = seed % 97;
        switch (dir) {
            case 0 -> {
                v(buf, m, x, y1, z, x + du, z, r, g, b, a);
                v(buf, m, x, y1, z1, x + du, z1, r, g, b, a);
                v(buf, m, x1, y1, z1, x1 + du, z1, r, g, b, a);
                v(buf, m, x1, y1, z, x1 + du, z, r, g, b, a);
            }
            case 1 -> {
                v(buf, m, x, y, z, x + du, z + 50, r, g, b, a);
                v(buf, m, x1, y, z, x1 + du, z + 50, r, g, b, a);
                v(buf, m, x1, y, z1, x1 + du, z1 + 50, r, g, b, a);
                v(buf, m, x, y, z1, x + du, z1 + 50, r, g, b, a);
            }
            case 2 -> {
                v(buf, m, x, y, z, x + du, y + 20, r, g, b, a);
                v(buf, m, x, y1, z, x + du, y1 + 20, r, g, b, a);
                v(buf, m, x1, y1, z, x1 + du, y1 + 20, r, g, b, a);
                v(buf, m, x1, y, z, x1 + du, y + 20, r, g, b, a);
            }
            case 3 -> {
                v(buf, m, x, y, z1, x + 33, y + 20, r, g, b, a);
                v(buf, m, x1, y, z1, x1 + 33, y + 20, r, g, b, a);
                v(buf, m, x1, y1, z1, x1 + 33, y1 + 20, r, g, b, a);
                v(buf, m, x, y1, z1, x + 33, y1 + 20, r, g, b, a);
            }
            case 4 -> {
                v(buf, m, x, y, z, z + 70, y, r, g, b, a);
                v(buf, m, x, y, z1, z1 + 70, y, r, g, b, a);
                v(buf, m, x, y1, z1, z1 + 70, y1, r, g, b, a);
                v(buf, m, x, y1, z, z + 70, y1, r, g, b, a);
            }
            default -> {
                v(buf, m, x1, y, z, z + 90, y, r, g, b, a);
                v(buf, m, x1, y1, z, z + 90, y1, r, g, b, a);
                v(buf, m, x1, y1, z1, z1 + 90, y1, r, g, b, a);
                v(buf, m, x1, y, z1, z1 + 90, y, r, g, b, a);
            }
        }
    }

    private static void v(class_287 buf, Matrix4f m, float x, float y, float z,
                          float u, float vtex, int r, int g, int b, int a) {
        // Sends one vertex: the position transformed by m, then the texture coordinates, then the
        // colour.
        buf.method_22918(m, x, y, z).method_22913(u, vtex).method_1336(r, g, b, a).method_1344();
    }

    static void tick() {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        double time = ClientState.now();
        // Removes stale ash entries first, so the loop below never spawns ash for one past its
        // 30-unit window.
        RISING.entrySet().removeIf(e -> time - e.getValue()[5] > 30);
        // tick() runs inside the predicate, so each impact ages exactly once here. Moving this
        // call elsewhere would stop impacts from aging or double their speed.
        IMPACTS.removeIf(impact -> !impact.tick());

        // For each rising entry whose entity still resolves, two ash particles per tick are placed
        // on a ring 1 to 5 blocks from it.
        for (var e : RISING.entrySet()) {
            class_1297 hub = client.field_1687.method_8469(e.getKey());
            if (hub == null) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                double ang = FlameFx.R.method_43058() * Math.PI * 2;
                double rr = 1 + FlameFx.R.method_43058() * 4;
                class_243 p = hub.method_19538().method_1031(Math.cos(ang) * rr, 0.1, Math.sin(ang) * rr);
                // The velocity points from the particle toward the target raised by
                // meteorSkyHeight, scaled by 0.035. A target 40 blocks up starts the particle at
                // 1.4 upward.
                class_243 drift = new class_243(e.getValue()[0], e.getValue()[1] + JogoModule.CONFIG.meteorSkyHeight,
                        e.getValue()[2]);
                QuateroParticle.spawnBudget("jogo_ash", p, drift.method_1020(p).method_1021(0.035), 30)
                        .size(0.12f, 0.06f).color(0x5E5450, 0x2C2220).spin(0.3f).drag(1f);
            }
        }

        for (MeteorEntity e : meteors()) {
            class_243 at = e.method_19538();
            float rock = MeteorEntity.rockRadius(e.radius());
            if (e.phase() == 0) {
                // Skips the first three values of field_6012, before the rock has grown in;
                // lights() and render() use the same value to ramp over 4 ticks.
                if (e.field_6012 < 3) {
                    continue;
                }
                for (int i = 0; i < Pyro.q(3, 2, 1); i++) {
                    class_243 p = at.method_1031(Pyro.g() * rock * 0.45, rock * (0.55 + 0.25 * Pyro.f()),
                            Pyro.g() * rock * 0.45);
                    // Smoke rises from the upper part of the rock, 0.55 to 0.8 rock radii above
                    // its position.
                    Pyro.smoke(p, new class_243(Pyro.g() * 0.03, 0.12 + Pyro.f() * 0.06, Pyro.g() * 0.03),
                            60 + Pyro.R.method_43048(30)).size(rock * 0.35f, rock * 1.15f)
                            .heat(1f).alpha(0.85f).albedo(0x2A2220)
                            .buoy(0.004f).drag(0.95f).turb(0.015f).emit();
                }
                for (int i = 0; i < Pyro.q(3, 2, 1); i++) {
                    class_243 dir = Pyro.dir();
                    // Fire starts just inside the rock surface, at 0.92 radii in a random
                    // direction, and drifts outward and up.
                    Pyro.fire(at.method_1019(dir.method_1021(rock * 0.92)),
                            dir.method_1021(0.05).method_1031(0, 0.06, 0), 9 + Pyro.R.method_43048(5))
                            .size(rock * 0.14f, rock * 0.34f).heat(1.05f).fireEnd(0.7f).buoy(0.012f)
                            .drag(0.9f).albedo(0x2A2220).emit();
                }
                // Embers drop from below the rock.
                QuateroParticle.spawnBudget("jogo_ember",
                        at.method_1031(Pyro.g() * rock * 0.5, -rock * 0.8, Pyro.g() * rock * 0.5),
                        new class_243(0, -0.2, 0), 26).glow().size(0.3f, 0.1f)
                        .color(0xFFD678, 0xF06018).stretch(2.5f).gravity(0.03f);
                // Smoke swirling around the rock every other tick.
                if (client.field_1687.method_8510() % 2 == 0) {
                    // Each smoke puff is placed 1.4 to 2.8 rock radii out and moves along the
                    // tangent (-sin, 0, cos), at right angles to its radial offset, so the smoke
                    // circles the rock. With rock 4 the speed is 0.09.
                    for (int i = 0; i < Pyro.q(3, 2, 1); i++) {
                        double ang = FlameFx.R.method_43058() * Math.PI * 2;
                        double rr = rock * (1.4 + FlameFx.R.method_43058() * 1.4);
                        class_243 p = at.method_1031(Math.cos(ang) * rr, rock * (Pyro.g() * 0.35), Math.sin(ang) * rr);
                        Pyro.smoke(p, new class_243(-Math.sin(ang), 0, Math.cos(ang))
                                .method_1021(0.08 + 0.02 * rock / 4).method_1031(0, -0.01, 0),
                                70 + Pyro.R.method_43048(40)).size(rock * 0.6f, rock * 1.6f)
                                .heat(0.75f).alpha(0.8f).albedo(0x2A2220)
                                .buoy(0.001f).drag(0.97f).turb(0.012f).emit();
                    }
                }
            } else if (e.phase() == 1) {
                // Phase 1 is the fall. Trail particles are emitted behind the rock, against
                // fallDir().
                class_243 move = e.fallDir();
                // Progress of the fall as ticks since thrownAt over meteorFall. Math.max(1, ...)
                // keeps a zero setting from dividing by zero. With meteorFall 40 and 20 ticks
                // elapsed, pr = 0.5 and the speed factor is 0.6 + 2.4 × 0.5 = 1.8.
                double pr = (e.field_6012 - e.thrownAt()) / (double) Math.max(1, JogoModule.CONFIG.meteorFall);
                class_243 vel = move.method_1021(0.6 + 2.4 * class_3532.method_15350(pr, 0, 1));
                // The trail core sits 0.7 rock radii behind the rock, opposite the direction of
                // motion.
                class_243 core = at.method_1020(move.method_1021(rock * 0.7));
                for (int i = 0; i < Pyro.q(5, 3, 2); i++) {
                    Pyro.fire(core.method_1019(Pyro.dir().method_1021(rock * 0.55)),
                            vel.method_1021(0.35).method_1019(Pyro.dir().method_1021(0.15)), 10 + Pyro.R.method_43048(5))
                            .size(rock * 0.35f, rock * 0.95f).heat(1.15f).fireEnd(0.6f)
                            .drag(0.88f).buoy(0.01f).albedo(0x2A2220).emit();
                }
                for (int i = 0; i < Pyro.q(3, 2, 1); i++) {
                    Pyro.smoke(core.method_1019(Pyro.dir().method_1021(rock * 0.5)),
                            vel.method_1021(0.08).method_1031(0, 0.02, 0),
                            90 + Pyro.R.method_43048(40))
                            .size(rock * 0.5f, rock * 1.7f).heat(0.9f).alpha(0.9f).albedo(0x2A2220)
                            .buoy(0.002f).drag(0.93f).turb(0.01f).emit();
                }
            }
        }
    }

    /**
     * Adds one light per meteor that is not in phase 2 or 3, plus the lights of every active
     * impact.
     */
    static void lights(float td) {
        double time = ClientState.time(td);
        for (MeteorEntity e : meteors()) {
            if (e.phase() == 3 || e.phase() == 2) {
                continue;
            }
            float rock = MeteorEntity.rockRadius(e.radius());
            // The light ramps from 0 to full over the first 4 ticks, matching the rock's grow-in
            // in render().
            float grow = (float) class_3532.method_15350((e.field_6012 + td) / 4.0, 0, 1);
            float flicker = 0.93f + 0.07f * class_3532.method_15374((float) (time * 1.1));
            // A falling rock glows brighter (1.4) than a rising one (1.15). The light range grows
            // with the rock: rock 4 gives 10 + 10.4 = 20.4.
            float strength = (e.phase() == 1 ? 1.4f : 1.15f) * grow * flicker;
            JogoLight.add(e.method_30950(td), 10f + rock * 2.6f, strength, 0xFF7A30);
        }
        for (Impact impact : IMPACTS) {
            impact.light(td);
        }
    }

    /** Tints sky and fog while meteors are up and for a while after the last impact. */
    static void air(float td) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1773 == null) {
            return;
        }
        class_243 cam = client.field_1773.method_19418().method_19326();
        float level = 0;
        for (MeteorEntity e : meteors()) {
            if (e.phase() >= 2) {
                continue;
            }
            float near = (float) class_3532.method_15350(1 - (e.method_19538().method_1022(cam) - 60) / 80.0, 0, 1);
            // Rock size weighs in as radius / 16, kept between 0.4 and 1, so small meteors still
            // tint the sky somewhat.
            float size = class_3532.method_15363(e.radius() / 16f, 0.4f, 1f);
            // A falling meteor counts 0.88. A rising one starts at 0.3 and builds to 0.75 over 80
            // ticks.
            float falling = e.phase() == 1 ? 0.88f : 0.3f + 0.45f
                    * class_3532.method_15363((e.field_6012 + td) / 80f, 0f, 1f);
            level = Math.max(level, falling * size * near);
        }
        // Ash from the last impact lingers and fades out.
        double since = ClientState.time(td) - ashAt;
        if (since < 220) {
            // Ash decays from 1 to 0 along an in-out sine curve over 220 time units after ashAt,
            // and peaks at a 0.8 level.
            float decay = (float) (1.0 - Easing.inOutSine(class_3532.method_15350(since / 220, 0, 1)));
            float near = (float) class_3532.method_15350(1 - (ashPos.method_1022(cam) - 60) / 80.0, 0, 1);
            level = Math.max(level, 0.8f * decay * near);
        }
        // Below this threshold the method returns early and DomainAir is left untouched.
        if (level <= 0.01f) {
            return;
        }
        skyPeak = Math.max(skyPeak, level);
        // Sky and fog strength use Math.max, so a stronger value already set by another effect
        // this frame is kept. The colours and fog distances are overwritten outright.
        DomainAir.sky = Math.max(DomainAir.sky, level * 0.92f);
        DomainAir.skyBlend = true;
        DomainAir.skyTop = 0x3A2218;
        DomainAir.skyHorizon = 0xA24A20;
        DomainAir.skyBottom = 0x2E1A12;
        DomainAir.skyBand = 1.8f;
        DomainAir.fog = Math.max(DomainAir.fog, level * 0.35f);
        DomainAir.fogRgb = 0x4A2618;
        DomainAir.fogStart = 30;
        DomainAir.fogEnd = 190;
    }

    /**
     * Meteors in phase 2 or 3 are skipped after the per-frame counter is bumped. Every drawn
     * meteor gets a ground shadow, the rock mesh and two additive glow billboards; falling ones
     * also get a jet and two brighter glows. Impacts render last.
     */
    static void render(class_4587 ms, class_4184 cam, float td) {
        class_243 camPos = cam.method_19326();
        double time = ClientState.time(td);
        float reveal = JogoModule.CONFIG.meteorMaxR;
        // Glows are dimmed by day: with JogoLight.day() at 1, lamp is 0.4; at 0 it is 1.
        float lamp = 0.4f + 0.6f * (1f - JogoLight.day());
        for (MeteorEntity e : meteors()) {
            VolcanoClientState.meteorFrames++;
            float r = e.radius();
            class_243 c = e.method_30950(td).method_1020(camPos);
            if (e.phase() == 3 || e.phase() == 2) {
                continue;
            }
            double d = e.field_6012 + td;
            // Eases the rock's scale in over 4 ticks with an overshoot of 1.4, so it briefly grows
            // past full size before settling.
            float ease = (float) Easing.outBack(class_3532.method_15350(d / 4.0, 0, 1), 1.4);
            class_243 spot = e.shadow();
            // The shadow darkens and tightens as the rock falls.
            boolean fall = e.phase() == 1;
            double rush = fall ? d - e.thrownAt() : 0;
            double pr = fall ? class_3532.method_15350(rush / Math.max(1, JogoModule.CONFIG.meteorFall), 0, 1) : 0;
            // The shadow darkens from 0.34 to 0.56 over 80 ticks while rising and from 0.58 to 0.9
            // across the fall. It is scaled by ease, so it fades in with the rock.
            float shaDark = (float) ((fall ? 0.58 + 0.32 * pr : 0.34 + 0.22 * class_3532.method_15350(d / 80, 0, 1))
                    * ease);
            // The shadow starts 1.3 times wide and narrows from 1.22 toward 1.06 as the rock
            // falls.
            float shaGrow = (float) (fall ? 1.22 - 0.16 * pr : 1.3);
            shadow(ms, camPos, spot, r, shaDark, shaGrow);
            // The scale is floored at 0.05 so the rock is never drawn at zero size. coolAdd 0.08
            // darkens the faces slightly.
            rock(ms, c, r, e.seed(), (float) (d * 0.004), 0.08f, Math.max(0.05f, ease), 0f);

            float ro = MeteorEntity.rockRadius(r) * ease;
            class_287 g = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
            Draw.billboard(g, ms, cam, c, ro * 3.2f, ro * 3.2f, 0, 0, 0, 1, 1,
                    Draw.argb(0.3 * lamp, 0xF06018));
            Draw.billboard(g, ms, cam, c, ro * 2.3f, ro * 2.3f, 0, 0, 0, 1, 1,
                    Draw.argb(0.16 * lamp, 0xFFD678));
            Draw.end();

            if (fall) {
                class_243 move = e.fallDir();
                // The jet runs from just behind the rock (0.3 ro) to 3 ro behind it, along the
                // reverse of fallDir().
                FlameFx.jet(ms, c.method_1020(move.method_1021(ro * 0.3)), c.method_1020(move.method_1021(ro * 3.0)),
                        ro * 1.6f, ro * 2.3f, time, 1.05f, 0.15f, e.method_5628(),
                        PostFx.quality() >= 2 ? 2 : 1, 0.85f);
                g = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
                // The leading glow brightens over the first 6 ticks after the throw.
                float burn = (float) class_3532.method_15350(rush / 6.0, 0, 1);
                Draw.billboard(g, ms, cam, c.method_1019(move.method_1021(ro * 0.85)), ro * 2f, ro * 2f, 0, 0, 0, 1, 1,
                        Draw.argb(0.55 * burn, 0xFFF6D8));
                Draw.billboard(g, ms, cam, c.method_1019(move.method_1021(ro * 0.6)), ro * 2.9f, ro * 2.9f, 0, 0, 0, 1, 1,
                        Draw.argb(0.25 * burn * lamp, 0xFFB060));
                Draw.end();
            }
        }

        for (Impact impact : IMPACTS) {
            impact.render(ms, cam, td);
        }
    }

    /** Ground shadow under the meteor: a soft wide layer and a darker core. */
    static void shadow(class_4587 ms, class_243 camPos, class_243 ground, float r, float strength, float grow) {
        // A NaN height from JogoGround.centerY means no ground height was found, so no shadow is
        // drawn. Very faint shadows are skipped too.
        double baseY = JogoGround.centerY(ground);
        if (Double.isNaN(baseY) || strength <= 0.01f) {
            return;
        }
        class_243 base = new class_243(ground.field_1352, baseY, ground.field_1350);
        class_287 buf = Draw.glow(JogoDraw.SHADOW, Draw.Blend.ALPHA, true);
        JogoGround.flat(buf, ms, base, camPos, r * 2 * grow, 0, Draw.argb(strength * 0.45, 0x050505),
                GroundFx.WIDE, 2.0, "jogo.meteor_shadow"); // Soft outer layer
        ms.method_22903();
        // Raises the core slightly above the wide layer so the two flat quads are not drawn at the
        // same height.
        ms.method_22904(0, 0.004, 0);
        JogoGround.flat(buf, ms, base, camPos, r * 2, 0, Draw.argb(strength, 0x050505),
                GroundFx.WIDE, 2.0, "jogo.meteor_shadow"); // Dark core
        ms.method_22909();
        Draw.end();
        VolcanoClientState.meteorShadow++;
    }

    /**
     * Called when a meteor lands. It queues an Impact, which handles the lasting crater effects,
     * restarts the ash fade for air(), and emits screen effects and a one-time particle burst
     * scaled by radius.
     */
    static void impact(class_243 at, float radius, int level, boolean remains, int seed) {
        VolcanoClientState.impactFx++;
        class_310 client = class_310.method_1551();
        IMPACTS.add(new Impact(at, radius, level, remains, seed));
        ashAt = ClientState.now();
        ashPos = at;
        // Flash strength from the config, capped by a client option, then scaled by distance like shake.
        float flash = class_3532.method_15363(JogoModule.CONFIG.meteorFlash, 0f, 1f);
        if (client.field_1690.method_41784().method_41753()) {
            flash = Math.min(flash, 0.25f);
        }
        // With no player, the distance is treated as 0, so every effect plays at full strength.
        double eye = client.field_1724 == null ? 0 : client.field_1724.method_19538().method_1022(at);
        float near = (float) class_3532.method_15350(1 - eye / 96.0, 0, 1);
        if (flash > 0 && near > 0) {
            PostFx.flash(0xFFF6D8, flash * (0.55f + 0.45f * near), 4);
        }
        PostFx.shake(1.5f * near, 20);
        // The FOV kick only happens within 48 blocks, where near is above 0.5.
        if (near > 0.5f) {
            PostFx.kickFov(0.06f * near, 3, 18);
        }
        // Fx.project can return null, in which case no shock distortion is started.
        float[] press = Fx.project(at.method_1031(0, 1, 0));
        if (press != null && near > 0) {
            PostFx.shock(press[0], press[1], 0.9f * near, 16);
        }

        for (int i = 0, n = Pyro.q(70, 40, 16); i < n; i++) {
            class_243 spreadDir = Pyro.dir();
            // Forces each direction upward: y becomes |y| × 0.8 + 0.15 and the vector is
            // normalised, so fire never sprays into the ground.
            class_243 dir = new class_243(spreadDir.field_1352, Math.abs(spreadDir.field_1351) * 0.8 + 0.15,
                    spreadDir.field_1350).method_1029();
            Pyro.fire(at.method_1019(dir.method_1021(radius * 0.12)).method_1031(0, 0.5, 0),
                            dir.method_1021((0.25 + Pyro.f() * 0.4) * (0.6 + radius / 20f)), 24 + Pyro.R.method_43048(18))
                    .size(radius * 0.14f, radius * (0.38f + 0.14f * Pyro.f())).heat(1.25f)
                    .fireEnd(0.72f).buoy(0.014f).drag(0.9f).turb(0.03f).albedo(0x2A2220).emit();
        }
        for (int i = 0, n = Pyro.q(48, 28, 12); i < n; i++) {
            // Angles are spaced evenly around a circle with up to 0.15 rad of jitter, forming a
            // ground-level smoke ring pushed outward.
            double ang = (double) i / n * Math.PI * 2 + Pyro.f() * 0.15;
            class_243 dir = new class_243(Math.cos(ang), 0, Math.sin(ang));
            Pyro.smoke(at.method_1019(dir.method_1021(radius * 0.3)).method_1031(0, 0.6, 0),
                    dir.method_1021(0.75 + Pyro.f() * 0.35).method_1031(0, 0.03, 0), 45 + Pyro.R.method_43048(25))
                    .size(1.4f, 4.6f).heat(0.55f).alpha(0.85f).albedo(0x6E5E50).drag(0.9f)
                    .buoy(0.002f).turb(0.012f).emit();
        }
        Debris.burst(at.method_1031(0, 0.8, 0), Pyro.q(36, 20, 8), 0.75 + radius * 0.02,
                0.3f, 0.95f, 1.0, 70);
        for (int i = 0, n = Pyro.q(40, 24, 10); i < n; i++) {
            class_243 dir = new class_243(FlameFx.R.method_43059(), 0.8 + FlameFx.R.method_43058() * 1.4,
                    FlameFx.R.method_43059()).method_1021(0.25 + 0.25 * radius / 16.0);
            QuateroParticle.spawn("jogo_chunk", at.method_1031(FlameFx.R.method_43059() * radius * 0.25,
                            0.5, FlameFx.R.method_43059() * radius * 0.25),
                            dir, 40 + FlameFx.R.method_43048(30))
                    .size(0.3f, 0.22f).gravity(0.045f).color(0xFFFFFF, 0x8A8282).spin(0.25f)
                    .collide(p -> {}).fade(0.02f, 0.12f);
        }
    }

    static void shatter(class_243 at, float radius) {
        // At least 1, so tiny rocks still spread their chunks and fire over a visible volume.
        float r = Math.max(1, MeteorEntity.rockRadius(radius));
        for (int i = 0; i < 60; i++) {
            QuateroParticle.spawn("jogo_chunk",
                            at.method_1031(FlameFx.R.method_43059() * r * 0.5, FlameFx.R.method_43059() * r * 0.5,
                                    FlameFx.R.method_43059() * r * 0.5),
                            new class_243(FlameFx.R.method_43059() * 0.25, FlameFx.R.method_43058() * 0.2,
                                    FlameFx.R.method_43059() * 0.25), 60)
                    .size(0.3f, 0.2f).gravity(0.05f).color(0xFFFFFF, 0x8A8282)
                    .spin(0.3f).fade(0.02f, 0.12f);
        }
        Debris.burst(at, Pyro.q(16, 10, 4), 0.35, 0.3f, 0.8f, 0.2, 60);
        for (int i = 0, n = Pyro.q(24, 14, 6); i < n; i++) {
            Pyro.fire(at.method_1019(Pyro.dir().method_1021(r * 0.5)), Pyro.dir().method_1021(0.15),
                    12 + Pyro.R.method_43048(6)).size(r * 0.2f, r * 0.6f).heat(1.1f).fireEnd(0.55f).emit();
        }
    }

    /** Single impact: fire burst, crater glow and a smoke column that slowly fade. */
    @Environment(EnvType.CLIENT)
    static final class Impact {
        /**
         * Landing point; vents, lights and glows are placed relative to it.
         */
        final class_243 center;
        final float radius;
        final int level;
        final int seed;
        final boolean remains;
        /**
         * Three smoke vents on the crater floor, set once in the constructor.
         */
        final class_243[] vents = new class_243[3];
        /**
         * Ticks since the impact, advanced only by tick(). light() and render() add td to it to
         * interpolate.
         */
        int age;
        /**
         * Ground height under the centre, or NaN when none was found. ground(), the scorches and
         * the vents all check for NaN.
         */
        final double groundY;

        Impact(class_243 center, float radius, int level, boolean remains, int seed) {
            this.center = center;
            this.radius = radius;
            this.level = level;
            this.remains = remains;
            this.seed = seed;
            groundY = JogoGround.centerY(center);
            for (int i = 0; i < 3; i++) {
                // 2.1 rad is close to a third of a turn, so the three vents sit roughly evenly
                // around a circle of 0.22 radius, rotated by the seed.
                double ang = i * 2.1 + seed;
                vents[i] = center.method_1031(Math.cos(ang) * radius * 0.22, 0.2, Math.sin(ang) * radius * 0.22);
            }
            // Level 0 scorches the ground under the impact right away.
            if (level == 0 && !Double.isNaN(groundY)) {
                VolcanoFx.groundScorch(new class_243(center.field_1352, groundY + 0.02, center.field_1350),
                        radius * 2.3f, 1200, 1.0, true);
            }
        }

        @Nullable
        class_243 ground() {
            // Returns null when no ground height was found; render() then skips the crater glow
            // and cracks.
            return Double.isNaN(groundY) ? null : new class_243(center.field_1352, groundY, center.field_1350);
        }

        /**
         * Runs one tick of smoke, fire and embers and reports whether the impact should stay. It
         * returns false after 600 ticks for level 0 and 320 for other levels.
         */
        boolean tick() {
            age++;
            // Other levels scorch a ring around the crater after 12 ticks.
            if (age == 12 && level != 0 && !Double.isNaN(groundY)) {
                for (int i = 0; i < 10; i++) {
                    double ang = i / 10.0 * Math.PI * 2 + seed;
                    double d = radius * (0.52 + 0.14 * FlameFx.R.method_43058());
                    VolcanoFx.groundScorch(new class_243(center.field_1352 + Math.cos(ang) * d, groundY + 1.5,
                            center.field_1350 + Math.sin(ang) * d), radius * 0.6f, 1200, 2.5 + radius * 0.25, true);
                }
            }
            // The heat multiplier fades over 160 ticks but never drops below 0.15: at age 160 or
            // later it is 0.15.
            float fade = (float) class_3532.method_15350(1 - age / 160.0, 0.15, 1);
            // The initial fire plume lasts 24 ticks.
            if (age < 24) {
                for (int i = 0, n = Pyro.q(4, 3, 1); i < n; i++) {
                    Pyro.fire(center.method_1031(Pyro.g() * radius * 0.1, 0.6, Pyro.g() * radius * 0.1),
                            new class_243(Pyro.g() * 0.05, 0.55 + Pyro.f() * 0.35, Pyro.g() * 0.05),
                            16 + Pyro.R.method_43048(8)).size(radius * 0.15f, radius * 0.42f).heat(1.2f)
                            .fireEnd(0.5f).buoy(0.01f).drag(0.94f).turb(0.03f).albedo(0x2A2220).emit();
                }
            }
            // Central smoke column.
            if (age < 140 && age % 2 == 0) {
                for (int i = 0, n = Pyro.q(3, 2, 1); i < n; i++) {
                    Pyro.smoke(center.method_1031(Pyro.g() * radius * 0.12, 0.8 + Pyro.f() * 2.0f,
                                    Pyro.g() * radius * 0.12),
                                    new class_243(Pyro.g() * 0.03, 0.42 + Pyro.f() * 0.2, Pyro.g() * 0.03),
                                    110 + Pyro.R.method_43048(40)).size(radius * 0.22f, radius * 0.75f)
                            .heat(fade * 1.0f).alpha(0.88f).albedo(0x2C2420).buoy(0.0f)
                            .drag(0.955f).turb(0.012f).emit();
                }
            }
            // Outer ring that widens the rising cap.
            if (age > 14 && age < 150 && age % 3 == 0) {
                for (int i = 0, n = Pyro.q(3, 2, 1); i < n; i++) {
                    double ang = Pyro.R.method_43058() * Math.PI * 2;
                    class_243 dir = new class_243(Math.cos(ang), 0, Math.sin(ang));
                    // The ring rises with age but is capped by size. At age 30 the lift is 7.6,
                    // but radius 5 caps it at 7.
                    double lift = Math.min(radius * 1.4, 4 + age * 0.12);
                    Pyro.smoke(center.method_1019(dir.method_1021(radius * 0.15)).method_1031(0, lift, 0),
                            dir.method_1021(0.12 + Pyro.f() * 0.08).method_1031(0, 0.06, 0),
                            120 + Pyro.R.method_43048(40)).size(radius * 0.35f, radius * 1.0f)
                            .heat(fade * 0.8f).alpha(0.85f).albedo(0x2C2420).buoy(0.001f)
                            .drag(0.96f).turb(0.01f).emit();
                }
            }
            // Vents keep smoking from the crater floor, thinning out over 300 ticks.
            if (age < 300 && PostFx.quality() >= 1 && age % 4 == 0) {
                for (class_243 v : vents) {
                    // The chance of smoking falls linearly with age: 100% at the start, 50% at age
                    // 150, and none at 300.
                    if (FlameFx.R.method_43057() < (1f - age / 300f)) {
                        // Smoke starts just above the crater surface height from GroundFx.y. When
                        // that or the ground height is NaN, it starts at the vent's own position.
                        double ry = Double.isNaN(groundY) ? Double.NaN
                                : GroundFx.y(JogoGround.CRATER, v.field_1352, groundY + 1.0, v.field_1350);
                        class_243 p = Double.isNaN(ry) ? v : new class_243(v.field_1352, ry + 0.2, v.field_1350);
                        Pyro.smoke(p.method_1031(Pyro.g() * 0.4, 0, Pyro.g() * 0.4),
                                new class_243(Pyro.g() * 0.02, 0.1, Pyro.g() * 0.02), 70)
                                .size(0.8f, 3.0f).heat(0.8f * (1f - age / 300f)).alpha(0.7f)
                                .albedo(0x2C2420).buoy(0.003f).turb(0.01f).emit();
                    }
                }
            }
            // Embers drifting upward.
            if (age < 60 && age % 2 == 0) {
                for (int i = 0; i < 3; i++) {
                    QuateroParticle.spawnBudget("jogo_ember",
                                    center.method_1031(Pyro.g() * radius * 0.4,
                                            1.0 + Pyro.f() * radius * 0.6, Pyro.g() * radius * 0.4),
                                    new class_243(Pyro.g() * 0.05, 0.05 + Pyro.f() * 0.1, Pyro.g() * 0.05), 40)
                            .glow().size(0.14f, 0.04f).color(0xFFD678, 0xF06018).gravity(0.004f);
                }
            }
            // Level 0 impacts stay 600 ticks, matching the crack fade in render() that ends at
            // 600.
            return age < (level == 0 ? 600 : 320);
        }

        void light(float td) {
            double d = age + td;
            // A bright flash light fades out over 40 ticks.
            float fade = (float) class_3532.method_15350(1 - d / 40.0, 0, 1);
            if (fade > 0) {
                JogoLight.add(center.method_1031(0, radius * 0.4, 0), 6f + radius * 1.7f, 1.5f * fade, 0xFFA050);
            }
            // Dimmer glow at the crater base that lasts longer.
            float under = (float) Math.pow(class_3532.method_15350(1 - d / 300.0, 0, 1), 1.4);
            if (under > 0) {
                JogoLight.add(center.method_1031(0, 1.2, 0), 3f + radius * 0.9f, 1.1f * under, 0xFF5A18);
            }
        }

        /**
         * Draws the crater glow, and for level 0 also the cracks and, when remains is set, a
         * leftover rock. Anything placed on the ground is skipped when ground() is null.
         */
        void render(class_4587 ms, class_4184 cam, float td) {
            class_243 camPos = cam.method_19326();
            class_243 c = center.method_1020(camPos);
            double d = age + td;
            class_243 gc = ground();
            // Billboard mushroom cloud on the lowest quality setting.
            if (PostFx.quality() == 0 && d < 200) {
                FlameFx.mushroom(ms, cam, c.method_1031(0, -0.5, 0), radius * 2.4f,
                        (float) (d / 200), 1f);
            }
            float fade = (float) class_3532.method_15350(1 - d / 300.0, 0, 1);
            if (fade > 0 && gc != null) {
                float lamp = 0.35f + 0.65f * (1f - JogoLight.day());
                class_287 g = Draw.glow(JogoDraw.GLOW, Draw.Blend.ADD, true);
                JogoGround.flat(g, ms, gc, camPos, radius * 1.3f, 0, Draw.argb(0.5 * fade * lamp, 0xF06018),
                        JogoGround.CRATER, 1.5, "jogo.crater_glow");
                Draw.end();
            }
            if (level == 0) {
                // Glowing cracks fade out over the last 60 ticks.
                float crack = (float) class_3532.method_15350((600 - d) / 60.0, 0, 1);
                if (gc != null) {
                    class_287 cs = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
                    ms.method_22903();
                    ms.method_22904(0, 0.008, 0);
                    JogoGround.flat(cs, ms, gc, camPos, radius * 1.8f, seed * 0.7f,
                            Draw.argb(0.7 * crack * Math.max(0.25, fade), 0xF06018),
                            JogoGround.SCORCH_WIDE, 1.0, "jogo.meteor_crack");
                    ms.method_22909();
                    Draw.end();
                }
                if (remains) {
                    // The leftover rock sits sunk 0.35 rock radii into the ground and uses a mesh
                    // at 0.45 of the impact radius, so it is cached under its own key. Its coolAdd
                    // rises from 0 to 0.9 over 300 ticks, so it darkens as it cools.
                    rock(ms, (gc != null ? gc : center).method_1020(camPos)
                            .method_1031(0, -MeteorEntity.rockRadius(radius) * 0.35, 0),
                            radius * 0.45f, seed, 0, (float) class_3532.method_15350(d / 300, 0, 0.9), 1f, 0);
                }
            }
        }
    }

}
