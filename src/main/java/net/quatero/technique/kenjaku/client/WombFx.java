/*
 * Draws the client-side effects of the womb tree each frame, and creates the chunk effects that
 * this drawing uses. render makes one pass per frame in a fixed order: root tubes for each loaded
 * womb tree, then pulse shells, hit columns, crush columns and finally chunks from the
 * KenjakuClientState lists. Each effect's shape comes from its age, measured against
 * KenjakuClientState.now(). Root paths are built once per entity id and cached in ROOTS; render
 * prunes stale ids and clear empties the cache. pulseDust and blockDust only append Chunk entries
 * to KenjakuClientState.CHUNKS, and render draws those entries.
 */
package net.quatero.technique.kenjaku.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.technique.kenjaku.WombTreeEntity;
import net.minecraft.class_1297;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5819;
import net.minecraft.class_761;
import net.minecraft.class_765;

/**
 * Static renderer for the Divergent Womb: the cursed cord roots, crush
 * columns, rolling flesh-load waves, and pulse dust.
 */
@Environment(EnvType.CLIENT)
final class WombFx {

    private WombFx() {}

    // Cursed cord/meat palette.
    static final int HAZE = 0xC9A46A, HAZE_DEEP = 0x6B4A2E, INK = 0x14101A;
    static final int CORD = 0x2B1C1E, CORD_HI = 0x3E2629;
    static final int FLESH = 0xB48474, FLESH_DEEP = 0x5A3A34, BLOOD = 0x5A1F22;
    static final int DUST = 0x9A8A78;

    /**
     * Running tallies that render only increments; nothing in this class resets them.
     */
    static int shellsDrawn, columnsDrawn, rootsDrawn, chunksDrawn;

    /**
     * Returns a 0..1 growth factor. Life plus partial tick is spread over 20 ticks, clamped and
     * eased, so at a=10, p=0.5 and reveal = 1 - 0.5^5 ≈ 0.969. The result never exceeds 1, which
     * keeps root segment counts within each path.
     */
    static float front(WombTreeEntity t, float partial) {
        float a = t.life() + partial;
        float p = class_3532.method_15363(a / 20f, 0f, 1f);
        // quintic ease-out of the reveal
        float reveal = 1f - (1f - p) * (1f - p) * (1f - p) * (1f - p) * (1f - p);
        // A negative endAt means no fade-out. Otherwise the factor drops linearly to 0 over 24
        // ticks past endAt, so 12 ticks past endAt halves it.
        if (t.endAt() >= 0) reveal *= 1f - class_3532.method_15363((a - t.endAt()) / 24f, 0f, 1f);
        return reveal;
    }

    static void render(class_4587 pose, class_4597 buffers, class_243 cam, float partial) {
        class_310 mc = class_310.method_1551();
        // With no client world there is nothing to iterate, and the method returns before ROOTS is
        // touched.
        if (mc.field_1687 == null) return;
        double now = KenjakuClientState.now();

        // ---- Cursed cord roots (the territory is a cave-thing) ----
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (!(e instanceof WombTreeEntity t)) continue;
            // Paths are built before the reveal check, so a tree whose reveal is still 0 already
            // has its floor sampled and cached.
            List<List<class_243>> roots = ROOTS.computeIfAbsent(t.method_5628(), id -> buildRoots(mc, t));
            float f = front(t, partial);
            if (f <= 0.001f) continue;

            for (int i = 0; i < roots.size(); i++) {
                List<class_243> pts = roots.get(i);
                // Once the 0.001 cutoff is passed, at least one segment is shown. For example, 10
                // points with f=0.5 gives floor(9*0.5)=4 of the 9 segments.
                int segs = Math.max(1, (int) Math.floor((pts.size() - 1) * f));
                float thick = i % 3 == 0 ? 1.0f : 0.65f;     // a few fat roots, mostly thin
                int cord = i % 4 == 0 ? CORD_HI : CORD;
                for (int s = 0; s < segs; s++) {
                    class_243 a = pts.get(s), b = pts.get(s + 1);
                    // Radius tapers linearly from 0.32 at the first point to 0.12 at the last,
                    // then is scaled by thick. A fat root halfway along gets (0.32-0.1)*1.0 =
                    // 0.22.
                    float r0 = (0.32f - 0.2f * s / (pts.size() - 1f)) * thick;
                    float r1 = (0.32f - 0.2f * (s + 1) / (pts.size() - 1f)) * thick;
                    // Light is sampled half a block above the segment start, so it is not read
                    // from inside the floor the point sits on.
                    int light = class_761.method_23794(mc.field_1687, class_2338.method_49638(a.method_1031(0, 0.5, 0)));
                    pose.method_22903();
                    // Points are in world coordinates, so the pose is shifted by the negative
                    // camera position. The push/pop pair keeps that shift from leaking into later
                    // draws.
                    pose.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
                    KjDraw.tube(pose, buffers.getBuffer(KjDraw.solid()), a, b, r0, r1, 6, cord, 1.0f, light);
                    pose.method_22909();
                }
                rootsDrawn++;
            }
        }
        // Drops cached paths whose id no longer resolves to a womb tree, so the cache does not
        // keep paths for trees that are gone.
        ROOTS.keySet().removeIf(id -> !(mc.field_1687.method_8469(id) instanceof WombTreeEntity));

        // ---- Rolling flesh-load waves ----
        for (KenjakuClientState.Pulse p : KenjakuClientState.PULSES) {
            class_1297 e = mc.field_1687.method_8469(p.tree());
            if (!(e instanceof WombTreeEntity t)) continue;
            double age = now - p.start();
            // Each pulse is centred 0.2 above the tree's interpolated position. Pulses whose tree
            // is missing are skipped but stay in the list.
            class_243 c = t.method_30950(partial).method_1031(0, 0.2, 0);
            float cap = t.radius();
            int light = class_765.method_23687(9, 12);
            for (int wave = 0; wave < 2; wave++) {
                // The second wave trails the first by 1.2 time units. Each wave is drawn only
                // while its own age is between 0 and 7.
                double ws = age - wave * 1.2;
                if (ws < 0 || ws > 7.0) continue;
                float wp = (float) class_3532.method_15350(ws / 3.0, 0.0, 1.0);
                // Radius eases out from 1.5 to cap+1.5 over the first 3 units. At ws=1.5, wp=0.5
                // gives rad = 0.75*cap + 1.5.
                float rad = cap * (1f - (1f - wp) * (1f - wp)) + 1.5f;
                // The envelope holds at 1 through age 3, then falls linearly to 0 at age 7.
                float envelope = ws <= 3.0 ? 1f : (float) Math.max(0.0, 1.0 - (ws - 3.0) / 4.0);
                // fade the shell as the camera nears its surface
                float cutIris = (wave == 0 ? 1.5f : 0.8f);
                // The vertical offset is divided by the same 0.55 passed to shell, so the distance
                // is measured in that scaled space against the middle of the shell's thickness.
                double dx = cam.field_1352 - c.field_1352, dy = (cam.field_1351 - c.field_1351) / 0.55, dz = cam.field_1350 - c.field_1350;
                float dShell = (float) Math.abs(Math.sqrt(dx * dx + dy * dy + dz * dz) - (rad - cutIris / 2f));
                // The camera factor runs from 0.15 within 0.6 of the shell surface up to 1 at 4 or
                // more away. The shell is therefore dimmed but never fully hidden when the camera
                // passes through it.
                float camCut = envelope * (float) class_3532.method_15350(dShell / 4.0, 0.15, 1.0);
                float a1 = camCut * (wave == 0 ? 0.30f : 0.15f);
                float a2 = camCut * (wave == 0 ? 0.16f : 0.07f);
                float a3 = camCut * (wave == 0 ? 0.42f : 0.18f);
                pose.method_22903();
                pose.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
                KjDraw.shell(pose, buffers.getBuffer(KjDraw.translucent()),
                        c, rad - cutIris, rad, 0.55f, 10, 64,
                        wave == 0 ? FLESH : HAZE_DEEP, a1, INK, a2, FLESH_DEEP, a3, 0.30f, light);
                pose.method_22909();
                shellsDrawn++;
            }
        }

        // ---- Crush impacts on struck bodies ----
        for (KenjakuClientState.Hit h : KenjakuClientState.HITS) {
            class_1297 e = mc.field_1687.method_8469(h.entity());
            // A hit whose entity is not loaded is skipped. Expired hits are skipped too, but
            // nothing here removes them from HITS.
            if (e == null) continue;
            double age = now - h.start();
            if (age > 8) continue;
            float col = (float) class_3532.method_15350(age / 4.0, 0.0, 1.0);
            // Opacity holds until age 5 and reaches 0 at age 8. Older hits are already skipped, so
            // fade stays non-negative.
            float fade = age < 5 ? 1f : (float) (1.0 - (age - 5.0) / 3.0);
            class_243 base = e.method_30950(partial).method_1031(0, e.method_17682() + 0.1, 0);
            // Column height collapses from 2.2 to 0.2 over 4 units. At age 2, col=0.5 gives 2*0.75
            // + 0.2 = 1.7.
            float h0 = 2.0f * (1f - col * col) + 0.2f;
            int light = class_761.method_23794(mc.field_1687, class_2338.method_49638(base));
            pose.method_22903();
            pose.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
            // The base radius grows by 0.05 per unit of hit weight.
            KjDraw.column(pose, buffers.getBuffer(KjDraw.translucent()), base,
                    0.48f + 0.05f * h.weight(), h0, 0.20f, 16, FLESH_DEEP, 0.34f * fade,
                    INK, 0.28f * fade, light);
            pose.method_22909();
            columnsDrawn++;
        }

        // ---- Floor crush columns (the THUD) ----
        for (KenjakuClientState.Crush c : KenjakuClientState.CRUSHES) {
            double age = now - c.start();
            if (age > 14) continue;
            float col = (float) class_3532.method_15350(age / 4.0, 0.0, 1.0);
            // Opacity holds until age 6, then falls linearly to 0 at age 12. Crushes up to age 14
            // are still visited but drawn at zero opacity.
            float fade = age < 6 ? 1f : (float) Math.max(0.0, 1.0 - (age - 6.0) / 6.0);
            // Height falls from 4.9 to 0.3 over 4 units.
            float h = 4.6f * (1f - col * col) + 0.3f;
            int light = class_761.method_23794(mc.field_1687, class_2338.method_49638(c.at().method_1031(0, 1, 0)));
            pose.method_22903();
            pose.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
            class_243 base = c.at().method_1031(0, 0.05, 0);
            KjDraw.column(pose, buffers.getBuffer(KjDraw.translucent()), base,
                    1.5f, h, 0.50f, 24, FLESH_DEEP, 0.34f * fade, INK, 0.30f * fade, light);
            // A wider, half-height second layer is drawn under the same camera shift.
            KjDraw.column(pose, buffers.getBuffer(KjDraw.translucent()), base,
                    2.1f, h * 0.5f, 0.25f, 24, FLESH, 0.20f * fade, HAZE_DEEP, 0.16f * fade, light);
            pose.method_22909();
            columnsDrawn++;
        }

        // ---- Debris chunks and dust puffs ----
        for (KenjakuClientState.Chunk ch : KenjakuClientState.CHUNKS) {
            double age = now - ch.born;
            // Chunks born in the future, such as the delayed ring from pulseDust, wait here until
            // their birth time.
            if (age < 0) continue;
            // A resting chunk sits at pos. A moving one is shown ahead by vel times the partial
            // tick, between updates to pos.
            class_243 at = ch.rest ? ch.pos : ch.pos.method_1019(ch.vel.method_1021(partial));
            int light = class_761.method_23794(mc.field_1687, class_2338.method_49638(at));
            if (ch.dust) {
                // dust billows out and fades (linear expansion, quadratic fade)
                float dp = (float) (age / ch.life);
                // At dp=0.5, the size becomes size*1.1 and alpha becomes 0.85*0.25 = 0.2125.
                float d = ch.size * (0.55f + 1.10f * dp);
                float alpha = 0.85f * (1f - dp) * (1f - dp);
                if (alpha < 0.02f) continue;
                class_243 rel = at.method_1020(cam);
                // Four puffs per chunk. Bit 0 of d0 chooses the x side and bit 1 chooses the z
                // side, while height rises with d0 and puff 3 is lifted highest.
                for (int d0 = 0; d0 < 4; d0++) {
                    double ox = ((d0 & 1) == 0 ? -0.45 : 0.45) * d;
                    double oz = ((d0 & 2) == 0 ? -0.35 : 0.35) * d;
                    double oy = (d0 == 3 ? 0.5 : 0.12 * d0) * d;
                    float ps = d * (d0 == 3 ? 0.55f : 0.42f + 0.08f * d0);
                    KjDraw.boxAt(pose, buffers.getBuffer(KjDraw.translucent()),
                            rel.method_1031(ox, oy, oz), ps, ps * 0.85f, ps,
                            ch.yaw + d0 * 23, ch.pitch, 0f,
                            ch.rgb, KjDraw.mix(ch.rgb, 0xFFFFFF, 0.18f), alpha, light);
                }
            } else {
                // Solid chunks fade linearly over the last 10 ticks of their life and are skipped
                // once below 0.05.
                float fade = age > ch.life - 10 ? (float) Math.max(0.0, (ch.life - age) / 10.0) : 1f;
                if (fade < 0.05f) continue;
                // Only a fully opaque chunk uses the solid buffer. A fading chunk switches to the
                // translucent buffer so its alpha applies.
                KjDraw.boxAt(pose, buffers.getBuffer(fade >= 0.99f ? KjDraw.solid() : KjDraw.translucent()),
                        at.method_1020(cam), ch.size, ch.size, ch.size,
                        ch.yaw, ch.pitch, 0f, ch.rgb, KjDraw.mix(ch.rgb, 0xFFFFFF, 0.12f), fade, light);
            }
            chunksDrawn++;
        }
    }

    /** Cached root paths per tree entity id, seeded from the entity UUID. */
    static final Map<Integer, List<List<class_243>>> ROOTS = new HashMap<>();

    /**
     * Emptying the cache makes render rebuild every tree's paths from the current floor the next
     * time it sees that tree.
     */
    static void clear() {
        ROOTS.clear();
    }

    /**
     * Builds 16 paths, each in its own sixteenth of a circle. Seeding from the UUID gives the same
     * paths whenever they are rebuilt for that tree.
     */
    static List<List<class_243>> buildRoots(class_310 mc, WombTreeEntity t) {
        class_5819 rng = class_5819.method_43049(t.method_5667().getLeastSignificantBits());
        List<List<class_243>> roots = new ArrayList<>();
        int count = 16;
        // Roots spread outward from the tree, each point dropped onto the floor below it.
        class_243 anchor = t.method_19538();
        float cap = t.radius();
        for (int i = 0; i < count; i++) {
            // The start angle is jittered by up to 0.6 of a sector. For i=4 and a jitter of 0.5,
            // the angle is 2π*4.3/16.
            double a0 = Math.PI * 2 * (i + rng.method_43058() * 0.6) / count;
            double len = cap * (0.55 + 0.45 * rng.method_43058());
            double wig = 0.25 + rng.method_43058() * 0.35;
            double off = rng.method_43058() * 6.0;
            List<class_243> pts = new ArrayList<>();
            // Points are spaced at most 0.8 apart, from 1.2 out to len. A length of 8 gives n=10
            // and a step of (8-1.2)/10 = 0.68.
            int n = (int) Math.ceil(len / 0.8);
            for (int k = 0; k <= n; k++) {
                double u = 1.2 + (len - 1.2) * k / n;
                // Each path wobbles sideways by up to ±0.18 radians along its length.
                double ang = a0 + Math.sin(u * wig + off) * 0.18;
                double x = anchor.field_1352 + Math.cos(ang) * u, z = anchor.field_1350 + Math.sin(ang) * u;
                // The floor is probed from 2.5 above the tree. A result below -1e8 counts as no
                // floor, and the point falls back to the tree's own height.
                double fy = KenjakuClientState.floorY(mc, new class_243(x, anchor.field_1351 + 2.5, z));
                if (fy < -1e8) fy = anchor.field_1351;
                pts.add(new class_243(x, fy + 0.18, z));
            }
            roots.add(pts);
        }
        return roots;
    }

    /**
     * Tries 44 puffs on the floor between 3 blocks and the tree's radius from the centre. Points
     * with no floor are dropped, so fewer than 44 may be added.
     */
    static void pulseDust(WombTreeEntity t) {
        class_5819 rng = class_5819.method_43047();
        float cap = t.radius();
        class_243 center = t.method_19538();
        double now = KenjakuClientState.now();
        class_310 mc = class_310.method_1551();
        for (int i = 0; i < 44; i++) {
            double ang = rng.method_43058() * Math.PI * 2;
            double d = 3.0 + rng.method_43058() * (cap - 3f);
            double x = center.field_1352 + Math.cos(ang) * d, z = center.field_1350 + Math.sin(ang) * d;
            double fy = KenjakuClientState.floorY(mc, new class_243(x, center.field_1351 + 2.5, z));
            if (fy < -1e8) continue;
            KenjakuClientState.Chunk c = new KenjakuClientState.Chunk();
            c.dust = true; c.pos = new class_243(x, fy + 0.35, z);
            c.vel = new class_243(Math.cos(ang) * 0.08, 0.04, Math.sin(ang) * 0.08);
            c.size = 0.32f + rng.method_43057() * 0.22f;
            c.yaw = rng.method_43057() * 90f;
            c.rgb = rng.method_43048(3) == 0 ? 0x8A6E58 : DUST;
            // Birth is delayed by 3*d/cap, so the ring spreads outward. A puff at the rim appears
            // 3 time units after one at the centre.
            c.born = now + 3.0 * d / cap;
            c.life = 22 + rng.method_43048(10);
            KenjakuClientState.CHUNKS.add(c);
        }
    }

    /** Debris chunks tinted by each block's map color, plus a dust puff for every other block. */
    static void blockDust(long[] blocks, int[] states) {
        // blocks and states are read as parallel arrays indexed together, so states needs at least
        // as many entries as blocks.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_5819 rng = class_5819.method_43047();
        double now = KenjakuClientState.now();
        for (int i = 0; i < blocks.length; i++) {
            class_2338 p = class_2338.method_10092(blocks[i]);
            class_2680 st = class_2248.method_9531(states[i]);
            int rgb = st.method_26205(mc.field_1687, p).field_16011;
            // A map colour of 0 would give black debris, so a fixed brown is used instead.
            if (rgb == 0) rgb = 0x6B5A4A;
            // these top blocks shed soil-colored debris instead of their own color
            int topsoil = st.method_27852(class_2246.field_10219) || st.method_27852(class_2246.field_10402)
                    || st.method_27852(class_2246.field_10520) ? 1 : 0;
            int soilRgb = 0x866043;
            // Each block sheds 4 to 6 shards. For the listed top blocks, shard 0 keeps the block's
            // own colour and the rest use the soil tone.
            int shards = 4 + rng.method_43048(3);
            for (int s = 0; s < shards; s++) {
                KenjakuClientState.Chunk c = new KenjakuClientState.Chunk();
                c.pos = class_243.method_24953(p).method_1031(rng.method_43058() - 0.5, rng.method_43058() * 0.4, rng.method_43058() - 0.5);
                c.vel = new class_243((rng.method_43058() - 0.5) * 0.35, 0.18 + rng.method_43058() * 0.25, (rng.method_43058() - 0.5) * 0.35);
                c.size = 0.07f + rng.method_43057() * 0.11f;     // fragments, not boxes
                c.yaw = rng.method_43057() * 360; c.pitch = rng.method_43057() * 360;
                c.spinY = (rng.method_43057() - 0.5f) * 40f;     // tumble spin
                c.spinX = (rng.method_43057() - 0.5f) * 40f;
                c.rgb = KjDraw.mix(topsoil != 0 && s > 0 ? soilRgb : rgb, 0x000000, rng.method_43057() * 0.3f);
                c.born = now; c.life = 80 + rng.method_43048(40);
                KenjakuClientState.CHUNKS.add(c);
            }
            // Only blocks at even indices add a dust patch, so a run of 5 blocks adds 3.
            if (i % 2 == 0) { // a larger release dust patch
                KenjakuClientState.Chunk c = new KenjakuClientState.Chunk();
                c.dust = true;
                c.pos = class_243.method_24953(p).method_1031(0, 0.6, 0);
                c.vel = new class_243((rng.method_43058() - 0.5) * 0.12, 0.05, (rng.method_43058() - 0.5) * 0.12);
                c.size = 0.35f + rng.method_43057() * 0.20f;
                c.rgb = KjDraw.mix(topsoil != 0 ? soilRgb : rgb, DUST, 0.55f);
                c.born = now; c.life = 26 + rng.method_43048(10);
                KenjakuClientState.CHUNKS.add(c);
            }
        }
    }
}
