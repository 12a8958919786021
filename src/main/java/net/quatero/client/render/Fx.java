package net.quatero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.skill.SkillBreak;
import net.quatero.technique.jogo.client.Pyro;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class Fx {
    private Fx() {}

    /** Shared effect palette (RGB). */
    public static final int TEAL = 0x3DF0DC;
    public static final int TEAL_MID = 0x12B3A8;
    public static final int TEAL_DARK = 0x0A5E60;
    public static final int TEAL_PALE = 0xE9FFFB;
    public static final int INK = 0x07090B;
    public static final int GOLD = 0xFFD23A;
    public static final int GOLD_PALE = 0xFFF6C9;
    public static final int MAGENTA = 0xFF3FA4;
    public static final int WHITE = 0xFFFFFF;

    /** Soft circular disc used by the thin ring. */
    public static final class_2960 RING = Draw.tex("fx/ring");
    /** Vertical gradient used by the pillar. */
    public static final class_2960 BEAM = Draw.tex("fx/beam");
    public static final class_2960 FLAME = Draw.tex("fx/ce_flame");
    public static final class_2960 SPIKE = Draw.tex("fx/ce_spike");
    public static final class_2960 CONFETTI = Draw.tex("fx/confetti");
    public static final class_2960 BALL = Draw.tex("fx/ball");
    /** Point-flash glare cross. */
    public static final class_2960 FLARE = Draw.tex("fx/flare");

    /** Full-spectrum color at hue 0..1 (wraps around). */
    public static int rainbow(double hue) {
        // Keeps only the fractional part: -0.25 becomes 0.75 and 1.5 becomes 0.5.
        float h = (float) (hue - Math.floor(hue));
        // Color.HSBtoRGB sets the alpha byte to 0xFF; the mask leaves plain RGB, as in the palette
        // constants.
        return Color.HSBtoRGB(h, 0.85f, 1.0f) & 0xFFFFFF;
    }

    // ==================================================================
    // EFFECT LIST — short-lived camera-facing elements, no entities.
    // ==================================================================

    /** A renderable effect. Return false from tick() to be removed. */
    @Environment(EnvType.CLIENT)
    public interface Effect {
        boolean tick();

        /** Draw at {@code cam}-relative offset {@code cp}. */
        void render(class_4587 ms, class_4184 cam, class_243 cp, float delta);
    }

    /**
     * Also applies to effects replayed from PENDING, which go through the same add() checks.
     */
    private static final int MAX_EFFECTS = 256;
    private static final class_5819 R = class_5819.method_43047();
    private static final List<Effect> EFFECTS = new ArrayList<>();

    public static void add(Effect effect) {
        add(effect, false);
    }

    /** Effects added as critical; once the list is full they are never evicted,
     *  the oldest non-critical effect is dropped in their place. */
    private static final Set<Effect> CRITICAL = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * While tick() is iterating EFFECTS, adding to it would break the removeIf pass, so the effect
     * and its flag are queued instead.
     */
    public static void add(Effect effect, boolean critical) {
        if (ticking) {
            PENDING.add(new Object[] {effect, critical});
            return;
        }
        // A full list silently refuses non-critical effects; only critical ones may displace
        // another.
        if (EFFECTS.size() >= MAX_EFFECTS) {
            if (!critical) {
                return;
            }
            // Evict the oldest NON-critical instead of refusing the critical.
            Iterator<Effect> it = EFFECTS.iterator();
            // Iteration runs in insertion order, so the first non-critical match is the oldest
            // one.
            boolean evicted = false;
            while (it.hasNext()) {
                if (!CRITICAL.contains(it.next())) {
                    it.remove();
                    evicted = true;
                    break;
                } 
            }
            // Every slot is held by a critical effect: the new one is refused even though it is
            // critical.
            if (!evicted) {
                return;
            }
        } 
        EFFECTS.add(effect);
        // CRITICAL matches by identity, so only this exact instance is protected.
        if (critical) {
            CRITICAL.add(effect);
        }
    }

    /** Shared per-tick particle budget, refilled according to the quality setting. */
    @Environment(EnvType.CLIENT)
    public static final class Budget {
        private Budget() {}
        // Refill per tick, indexed by PostFx.quality().
        private static final int[] PER_TICK = {15, 35, 75};

        /**
         * May go negative, since count() subtracts without checking; take() then refuses until
         * refills cover the debt.
         */
        private static float left;

        public static void tick() {
            int perTick = PER_TICK[PostFx.quality()];
            // Balance is capped at four ticks of refill: at quality 1, 35 per tick up to 140.
            // quality() must return 0 to 2.
            left = Math.min(perTick * 4.0f, left + perTick);
        }

        /**
         * Charges unconditionally, for spending that must happen even when over budget.
         */
        public static void count(int amount) {
            left -= amount;
        }

        public static boolean take(int amount) {
            if (left < amount) {
                return false;
            }
            left -= amount;
            return true;
        }
    }

    /** Effects added while {@link #tick()} iterates are queued here and
     *  added once the iteration is done. */
    private static final List<Object[]> PENDING = new ArrayList<>();
    private static boolean ticking;

    public static void clear() {
        EFFECTS.clear();
        CRITICAL.clear();
        PENDING.clear();
    }

    /**
     * Counts only live effects; ones still waiting in PENDING are not seen.
     */
    public static int count(Predicate<Effect> match) {
        int n = 0;
        for (Effect e : EFFECTS) {
            if (match.test(e)) {
                n++;
            } 
        }
        return n;
    }

    public static void tick() {
        Budget.tick();
        ticking = true;
        try {
            // An effect whose tick() returns false is dropped from CRITICAL too, so the set holds
            // only live effects.
            EFFECTS.removeIf(e -> {
                if (e.tick()) {
                    return false;
                }
                CRITICAL.remove(e);
                return true;
            });
        } finally {
            ticking = false;
        } 
        // Replayed in queue order after ticking is cleared, so each add goes straight to the list,
        // subject to the size cap.
        if (!PENDING.isEmpty()) {
            List<Object[]> pending = new ArrayList<>(PENDING);
            PENDING.clear();
            for (Object[] p : pending) {
                add((Effect) p[0], (Boolean) p[1]);
            } 
        } 
    }

    public static void render(class_4587 ms, class_4184 cam, float delta) {
        class_310 client = class_310.method_1551();
        // Matrices and camera position are captured before the early return, so project() works on
        // this frame's values even when no effects are drawn.
        VIEW.set(ms.method_23760().method_23761());
        PROJ.set(RenderSystem.getProjectionMatrix());
        camPos = cam.method_19326();
        if (client.field_1687 == null || Shaders.GLOW == null) {
            return;
        }

        class_243 cp = cam.method_19326();
        ClientState.time(delta);
        for (Effect effect : EFFECTS) {
            effect.render(ms, cam, cp, delta);
        }
    }

    // ==================================================================
    // WORLD PROJECTION — view and projection captured once per frame at
    // the top of render(), used by project().
    // ==================================================================

    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();
    private static class_243 camPos = class_243.field_1353;

    /** Diagnostic counters. */
    public static int ring3dCalls;
    public static int thinRingFrames;
    public static int smokePuffs;

    /**
     * Project a world position to screen UV (0..1) with this frame's matrices.
     * Returns {@code null} behind the camera or when the projection is not finite.
     */
    public static float @Nullable [] project(class_243 world) {
        // Relative to the captured camera position, matching the camera-relative view matrix.
        class_243 rel = world.method_1020(camPos);
        Vector4f v = new Vector4f((float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350, 1f);
        VIEW.transform(v);
        PROJ.transform(v);
        // Legacy path: only points behind the camera are rejected, no finite check.
        if (SkillBreak.on("oldblue")) {
            if (v.w <= 0.05f) {
                return null;
            }
            return new float[] {v.x / v.w * 0.5f + 0.5f, v.y / v.w * 0.5f + 0.5f};
        }
        // Written as a negated comparison so a NaN w is rejected as well.
        if (!(v.w > 0.05f)) {
            return null;
        }
        // Maps clip space -1..1 to 0..1: x/w of 0 gives 0.5, the screen centre. Points off the
        // sides fall outside 0..1 and are still returned.
        float u = v.x / v.w * 0.5f + 0.5f;
        float t = v.y / v.w * 0.5f + 0.5f;
        // Near-zero w projects to huge or NaN UVs; any non-finite projection
        // is treated as off-screen instead.
        if (!Float.isFinite(u) || !Float.isFinite(t)) {
            return null;
        }
        return new float[] {u, t};
    }

    // ==================================================================
    // THIN RINGS — flat or oriented discs expanding from r0 to r1.
    // ==================================================================

    public static void ring(class_243 pos, int rgb, float r0, float r1, int life, boolean add) {
        class_243 g = GroundFx.ground(pos, 2.5);
        if (g == null) {
            // No ground below: fall back to the tilted burst rings.
            burstRing(pos, rgb, r0, r1, life, add);
            return;
        }
        // On the ground the ring is drawn through GroundFx.
        Ring ring = new Ring(g, null, rgb, r0, r1, life, add);
        // Only rings made here take the ground path in render(); kind tags the draw with the
        // current GroundFx group.
        ring.ground = true;
        ring.kind = GroundFx.group + ".ring";
        add(ring);
    }

    /** A flat ring that is never placed on the ground. */
    public static void airRing(class_243 pos, int rgb, float r0, float r1, int life, boolean add) {
        add(new Ring(pos, null, rgb, r0, r1, life, add));
    }

    /**
     * Two smaller rings, 90 degrees apart around a random phase, each with its
     * normal tilted 38 degrees away from vertical.
     */
    public static void burstRing(class_243 pos, int rgb, float r0, float r1, int life, boolean add) {
        double phase = R.method_43058() * Math.PI;
        final int bodies = 2;
        float r0Body = r0 * 0.7f;
        float r1Body = r1 * 0.7f;
        // Each body lasts 80% of the ring, but at least 4 ticks: life 10 gives 8, life 3 gives 4.
        int lifeBody = Math.max(4, (int) (life * 0.8f));
        final float tilt = (float) Math.toRadians(38.0);
        final double sinTilt = Math.sin(tilt);
        final float cosTilt = (float) Math.cos(tilt);
        for (int i = 0; i < bodies; i++) {
            double angle = phase + i * Math.PI / 2.0;
            // Unit length, since sin² × (cos² + sin²) + cos² = 1; the two bodies differ only in
            // the direction of the tilt.
            Vector3f nrm = new Vector3f(
                    (float) (sinTilt * Math.cos(angle)), cosTilt, (float) (sinTilt * Math.sin(angle)));
            add(new Ring(pos, nrm, rgb, r0Body, r1Body, lifeBody, add));
        }
    }

    /** Ring with an explicit plane normal. */
    public static void ring(class_243 pos, Vector3f normal, int rgb, float r0, float r1, int life, boolean add) {
        add(new Ring(pos, normal, rgb, r0, r1, life, add));
    }

    // ---- 3-D ring emitter: volumetric puffs, not a 2-D quad ----

    /**
     * Ground ring of smoke puffs sweeping outward along the floor, with the
     * same parameters as the flat ring.
     */
    public static void ring3d(class_243 pos, int rgb, float r0, float r1, int life, boolean add) {
        class_243 g = GroundFx.ground(pos, 2.5);
        // Off the floor the ring spawns puffs at the effect position itself.
        puffs(g == null ? pos : g.method_1031(0.0, 0.12, 0.0), null, rgb, r0, r1, life, add);
    }

    /** Horizontal puff ring at the given position, not placed on the ground. */
    public static void airRing3d(class_243 pos, int rgb, float r0, float r1, int life, boolean add) {
        puffs(pos, null, rgb, r0, r1, life, add);
    }

    /**
     * Burst ring — a scattered shell of puffs moving outward from the core.
     */
    public static void burstRing3d(class_243 pos, int rgb, float r0, float r1, int life, boolean add) {
        // One puff per 0.2 of the larger radius, clamped to 6..18: radius 2 gives 10, radius 5
        // gives 18.
        int count = Math.max(6, Math.min(18, (int) (Math.max(r0, r1) * 5f)));
        // Floor of 0.03 keeps puffs moving when r0 equals r1; r0 1, r1 5, life 20 gives 4 / 20 ×
        // 0.7 = 0.14 per tick.
        float speed = Math.max(0.03f, Math.abs(r1 - r0) / Math.max(4, life) * 0.7f);
        for (int i = 0; i < count; i++) {
            class_243 dir = new class_243(
                    R.method_43059(), R.method_43059() * 0.6, R.method_43059()).method_1029();
            // Puffs start on a shell at 70% of the smaller radius; y of the direction is damped by
            // 0.6 before normalizing, flattening the burst.
            double scatter = Math.min(r0, r1) * 0.7;
            emitPuff(pos.method_1019(dir.method_1021(scatter)), dir.method_1021(speed), rgb, Math.max(r0, r1), life, add);
        }
        ring3dCalls++;
    }

    /** Puff ring in an arbitrary plane. */
    public static void ring3d(class_243 pos, Vector3f normal, int rgb, float r0, float r1, int life, boolean add) {
        puffs(pos, normal, rgb, r0, r1, life, add);
    }

    /**
     * Spawns puffs evenly around a ring of radius r0 in the plane given by
     * {@code normal} (horizontal when null), moving outward towards r1.
     */
    static void puffs(class_243 c, @Nullable Vector3f normal, int rgb, float r0, float r1, int life, boolean add) {
        ring3dCalls++;
        final float rMax = Math.max(r0, r1);
        // One puff per 0.2 of the larger radius, clamped to 6..28.
        int count = Math.max(6, Math.min(28, (int) (rMax * 5f)));
        class_243 u;
        class_243 v;
        if (normal == null) {
            u = new class_243(1, 0, 0);
            v = new class_243(0, 0, 1);
        } else {
            class_243 n = new class_243(normal.x(), normal.y(), normal.z()).method_1029();
            // Crossing with a helper nearly parallel to n would give a near-zero vector, so the x
            // axis is used once n is within |y| ≥ 0.9.
            class_243 helper = Math.abs(n.field_1351) < 0.9 ? new class_243(0, 1, 0) : new class_243(1, 0, 0);
            u = n.method_1036(helper).method_1029();
            v = n.method_1036(u).method_1029();
        }
        // One outward speed shared by every puff of the wave.
        final float speed = (r1 - r0) / Math.max(4, life) * 0.85f;
        double rot = R.method_43058() * Math.PI * 2;
        // Speed is negative when r1 < r0, so the wave then moves inward; r0 0.5, r1 4.5, life 20
        // gives 4 / 20 × 0.85 = 0.17 per tick.
        for (int i = 0; i < count; i++) {
            double angle = rot + i * Math.PI * 2 / count;
            class_243 dir = u.method_1021(Math.cos(angle)).method_1019(v.method_1021(Math.sin(angle)));
            class_243 at = c.method_1019(dir.method_1021(r0));
            // Outward ring speed plus a slight lift.
            emitPuff(at, dir.method_1021(speed).method_1031(0, 0.012, 0), rgb, rMax, life, add);
        }
    }

    static void emitPuff(class_243 at, class_243 vel, int rgb, float rMax, int life, boolean add) {
        // Smoke tint: the ring color darkened and lifted slightly.
        final double lr = ((rgb >> 16) & 0xFF) * 0.55 + 18.0;
        final double lg = ((rgb >> 8) & 0xFF) * 0.55 + 16.0;
        final double lb = (rgb & 0xFF) * 0.55 + 22.0;
        // Largest channel is 255 × 0.55 + 22 ≈ 162, so no channel spills into its neighbour. TEAL
        // 0x3DF0DC gives 51, 148, 143.
        int albedo = ((int) lr << 16) | ((int) lg << 8) | (int) lb;
        // Start and end puff size scale with the ring radius.
        float size = Math.max(0.18f, Math.min(0.7f, rMax * 0.12f));
        // Radius 2 gives a start size of 0.24 and an end size of 0.64.
        float endSize = Math.max(0.5f, Math.min(2.4f, rMax * 0.32f));
        // Puff life follows the ring lifetime plus a small random jitter.
        int puffLife = Math.max(12, (int) (life * 1.6f) + R.method_43048(10));
        // life 10 gives 16 ticks plus the jitter; never below 12.
        Pyro.smoke(at, vel, puffLife)
                .size(size, endSize).albedo(albedo).alpha(add ? 0.42f : 0.55f)
                .heat(0f).drag(0.9f).turb(0.006f).emit();
    }

    /** Single smoke puff with explicit sizes, life and alpha; {@code floor} pins it to the ground. */
    public static void smokePuff(class_243 at, class_243 vel, int rgb, float s0, float s1, int life, float alpha, boolean floor) {
        Pyro.Spec s = Pyro.smoke(at, vel, life)
                .size(s0, s1).albedo(rgb).alpha(alpha)
                .heat(0f).drag(0.88f).turb(0.008f);
        // Optional pinning has to be set before emit().
        if (floor) {
            s.floor();
        }
        s.emit();
        smokePuffs++;
    }

    // ==================================================================
    // PILLAR — a vertical beam column.
    // ==================================================================

    public static void pillar(class_243 pos, float width, float height, int rgb, int life) {
        add(new Pillar(pos, width, height, rgb, life));
    }

    public static void burnout(class_1297 e) {
        class_310 client = class_310.method_1551();
        // Skipped for the camera entity in first person.
        if (e == client.method_1560() && client.field_1690.method_31044().method_31034()) {
            return;
        }
        // 40 particles per call, not charged to Budget.
        for (int i = 0; i < 20; i++) {
            QuateroParticle.spawn("spark", e.method_19538().method_1031(0.0, 1.6, 0.0),
                    new class_243(R.method_43059() * 0.2, R.method_43058() * 0.2, R.method_43059() * 0.2), 6)
                    .glow().size(0.25f, 0.05f).color(16777215, 16723263);
            QuateroParticle.spawn("smoke",
                    e.method_19538().method_1031(R.method_43059() * 0.2, 1.5 + R.method_43058() * 0.5, R.method_43059() * 0.2),
                    new class_243(0.0, 0.03, 0.0), 30)
                    .size(0.3f, 0.8f).color(3159096, 8423568).alpha(0.6f);
        }
    }

    // ==================================================================

    @Environment(EnvType.CLIENT)
    public static final class Ring implements Effect {
        public final class_243 pos;
        public final Vector3f normal;
        public final int rgb;
        public final int life;
        public final float r0;
        public final float r1;
        public final boolean add;

        public int age;
        /** Emission routed through GroundFx. */
        public boolean ground;
        public String kind = "fx.ring";

        public Ring(class_243 pos, Vector3f normal, int rgb, float r0, float r1, int life, boolean add) {
            this.pos = pos;
            this.normal = normal;
            this.rgb = rgb;
            this.r0 = r0;
            this.r1 = r1;
            this.life = life;
            this.add = add;
        }

        @Override
        public boolean tick() {
            // Renders while age is 0..life-1, so t in render() stays below 1.
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float delta) {
            thinRingFrames++;
            // Fraction of life including the partial tick, so the expansion is smooth between
            // ticks.
            double t = (age + delta) / life;
            float radius = (float) (r0 + (r1 - r0) * Easing.outQuint(t));
            int col = Draw.argb(Easing.life(t, 0.05, 0.35), rgb);

            class_287 vc = Draw.glow(RING,
                    add ? Draw.Blend.ADD : Draw.Blend.ALPHA, true);
            // The ground flag applies only to flat rings; an explicit normal always uses the
            // oriented quad.
            if (normal == null && ground) {
                GroundFx.flat(vc, ms, pos, cp, radius * 2f, 0.0f, col, kind);
            } else if (normal == null) {
                // Horizontal ring.
                Draw.flat(vc, ms, pos.method_1020(cp), radius * 2f, 0.0f, col);
            } else {
                Draw.oriented(vc, ms, pos.method_1020(cp), normal, radius * 2f, col);
            }
            // Ends the batch per ring, so each ring is a separate draw.
            Draw.end();
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Pillar implements Effect {
        public final class_243 pos;
        public final float w;
        public final float h;
        public final int rgb;
        public final int life;

        public int age;

        public Pillar(class_243 pos, float w, float h, int rgb, int life) {
            this.pos = pos;
            this.w = w;
            this.h = h;
            this.rgb = rgb;
            this.life = life;
        }

        @Override
        public boolean tick() {
            return ++age < life;
        }

        @Override
        public void render(class_4587 ms, class_4184 cam, class_243 cp, float delta) {
            double t = (age + delta) / life;
            float width = (float) (w * (1.0 - Easing.inCubic(t)));
            // The easing input reaches 1 a third of the way through the life, while the width
            // shrinks over the whole life.
            float height = (float) (h * Easing.outExpo(t * 3));
            Draw.standing(Draw.glow(BEAM, Draw.Blend.ADD, true), ms, cam, pos.method_1020(cp),
                    width, height, 0, 0, 1, 1, Draw.argb(Easing.life(t, 0.05, 0.5), rgb));
            Draw.end();
        }
    }
}
