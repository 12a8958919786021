package net.quatero.technique.megumi.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.technique.megumi.HitLook;
import net.quatero.technique.megumi.MahoragaEntity;
import net.quatero.technique.megumi.ShikigamiEntity;
import net.quatero.technique.megumi.StrikeClock;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4668;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Client-side hit-stop: freezes the animation clock of struck entities,
 * plays a short flinch, and draws a coloured outline hull around them.
 * Also carries probes that measure whether a hold actually stalled the
 * entities involved.
 */

@Environment(EnvType.CLIENT)
public final class HitStop {

    private HitStop() {}

    /** A held animator: ticks left to hold, and the client tick the hold began. */
    @Environment(EnvType.CLIENT)
    static final class Hold { int left; final long born; Hold(long born) { this.born = born; } }

    /** A flinch in progress: when, and the horizontal push direction. */
    @Environment(EnvType.CLIENT)
    record Flinch(double start, double dx, double dz) {}

    /** An outline ring in progress: when, and its colour. */
    @Environment(EnvType.CLIENT)
    record Outline(double start, int rgb) {}

    static final Map<Integer, Hold> HOLDS = new HashMap<>();
    static final Map<Integer, Flinch> FLINCH = new HashMap<>();
    static final Map<Integer, Outline> OUTLINE = new HashMap<>();

    /** Render frame counter; its low bits offset the frozen animation clock. */
    static int frame;

    /** Outline passes drawn so far (diagnostic counter). */
    public static int outlineDraws;

    /** Hooks the shared animation clock and rise callbacks up to the client side. */
    static void install() {
        StrikeClock.ANIM_TICK = HitStop::animTick;
        MahoragaEntity.CLIENT_RISE_AGE = e -> ShadowRise.riseAge(e.method_5628());
        ShikigamiEntity.CLIENT_RISE_LAG = e -> ShadowRise.lag(e.method_5628());
    }

    /**
     * DONE is not cleared, so finished probes stay readable.
     */
    static void clear() { HOLDS.clear(); FLINCH.clear(); OUTLINE.clear(); PROBES.clear(); }

    /** The local player, the camera entity, the player's vehicle and anything
     *  carrying the player are never held; with no entity or player, everything is exempt. */
    static boolean exempt(class_1297 e) {
        class_310 c = class_310.method_1551();
        // With no local player, every entity is exempt. Holds then do nothing, and probes ignore
        // the victim.
        return e == null || c.field_1724 == null
            || e == c.field_1724
            || e == c.method_1560()
            || e == c.field_1724.method_5854()
            || e.method_5626(c.field_1724);
    }

    /** Freeze (or extend the freeze of) this mob's animator for {@code ticks}. */
    static void hold(class_1297 e, int ticks) {
        if (ticks <= 0 || exempt(e)) return;
        Hold h = HOLDS.computeIfAbsent(e.method_5628(), k -> new Hold(ClientState.ticks));
        // Taking the max means a shorter hit never cuts an existing hold short. born is kept from
        // the first hit, so later hits lengthen the hold but never push back its 12-tick expiry.
        h.left = Math.max(h.left, ticks);
    }

    /**
     * Consumes one tick of this mob's hold. Returns true while the hold has
     * ticks left; once it runs out the hold is dropped and false is returned.
     */
    static boolean tickHeld(class_1297 e) {
        // This is a fast path, so most entities skip the map lookup when nothing is held.
        if (HOLDS.isEmpty()) return false;
        Hold h = HOLDS.get(e.method_5628());
        if (h == null) return false;
        // The entry is removed only on the call after left reaches zero. A hold of 3 therefore
        // returns true three times, then false.
        if (h.left > 0) { h.left--; return true; }
        HOLDS.remove(e.method_5628());
        return false;
    }

    /** Whether this mob should render frozen, without consuming its hold. */
    static boolean renderHeld(class_1297 e) {
        if (HOLDS.isEmpty()) return false;
        Hold h = HOLDS.get(e.method_5628());
        // A hold stays visible for 12 client ticks from when it began
        return h != null && ClientState.ticks - h.born < 12;
    }

    static double animTick(class_1297 e) {
        // While held or frozen, cancel the partial tick so the pose stays put;
        // the frame bits keep the value distinct from frame to frame.
        boolean f = e.method_37908() != null && e.method_37908().field_9236
            && (renderHeld(e) || BreakView.frozen(e));
        // With frame at 5, age 40 and partial tick 0.3, this yields 40.700005. The frame bits add
        // at most 1023e-6, about 0.001, which stays under the 0.01 drift that noteGeo tolerates.
        return f ? e.field_6012 + 1 - class_310.method_1551().method_1488() + (frame & 0x3FF) * 1e-6
                 : e.field_6012;
    }

    /** Is this entity in any hold, flinch, or ring — when not, the render hooks
     *  need not touch it at all. */
    static boolean touches(class_1297 e) {
        if (HOLDS.isEmpty() && FLINCH.isEmpty() && OUTLINE.isEmpty()) return false;
        int id = e.method_5628();
        return HOLDS.containsKey(id) || FLINCH.containsKey(id) || OUTLINE.containsKey(id);
    }

    /** Starts a flinch that pushes the body along the horizontal part of {@code dir}. */
    static void flinch(class_1297 e, double start, class_243 dir) {
        if (e == null) return;
        class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
        // A squared length under 1e-6 means a horizontal length under 0.001.
        if (flat.method_1027() < 1e-6) {
            // A zero vector would degenerate the tilt axis; fall back to the
            // direction behind the entity's heading.
            flat = class_243.method_1030(0, e.method_36454() + 180.0f);
        }
        class_243 d = flat.method_1029();
        FLINCH.put(e.method_5628(), new Flinch(start, d.field_1352, d.field_1350));
    }

    static void beforeEntity(class_1297 e, class_243 rel, float td, class_4587 m) {
        Flinch f = FLINCH.get(e.method_5628());
        if (f == null) return;
        double t = ClientState.now() - f.start;
        // Flinches are only removed here, so an entity that is never rendered keeps its entry.
        if (t > 4.0) { FLINCH.remove(e.method_5628()); return; }
        double k = HitLook.flinch(t);
        if (k <= 0) return;
        // At k = 1 the body shifts 0.4 units along the push and tilts 14 degrees.
        double s = 0.4f * k;
        m.method_22904(f.dx * s, 0, f.dz * s);
        // Tilt about the horizontal axis perpendicular to the push, pivoting
        // at the entity's position.
        m.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
        // The axis is unit length because the direction was normalized in flinch, and rotateAxis
        // expects a unit axis.
        m.method_22907(new Quaternionf().rotateAxis(
            (float) Math.toRadians(14.0 * k), (float) f.dz, 0, (float) -f.dx));
        m.method_22904(-rel.field_1352, -rel.field_1351, -rel.field_1350);
    }

    static void outline(class_1297 e, int rgb) {
        if (e == null) return;
        OUTLINE.put(e.method_5628(), new Outline(ClientState.now(), rgb));
    }

    /**
     * Re-renders the entity through {@link HullBuffer} so its own model is
     * drawn again as a slightly inflated, flat-coloured shell around it.
     * Layers in other vertex formats are discarded.
     */
    static void afterEntity(class_1297 e, class_243 rel, float td, class_4587 m, class_4597 vcp) {
        Outline o = OUTLINE.get(e.method_5628());
        if (o == null) return;
        double t = ClientState.now() - o.start;
        if (t >= 8.0) { OUTLINE.remove(e.method_5628()); return; }
        if (!HitLook.outlineOn(t)) return;
        class_897 r = class_310.method_1551().method_1561().method_3953(e);
        if (r == null) return;
        class_243 off = r.method_23169(e, td);
        // The yaw is interpolated between the previous and current value by the partial tick.
        float yaw = class_3532.method_16439(td, e.field_5982, e.method_36454());
        // With t at 1.5 this gives 0.45. The ramp restarts at t = 4, so the 8-unit lifetime shows
        // two pulses.
        float alpha = (float) (0.9 * (1.0 - t % 4.0 / 3.0));
        // HullLayer.LAYER is built on this same vertex format, so vertices of matching layers copy
        // straight across.
        class_4597 hull = layer -> layer.method_23031() == class_290.field_1580
            ? new HullBuffer(vcp.getBuffer(HullLayer.LAYER), o.rgb, alpha, 0.05f) : NOOP;
        m.method_22903();
        m.method_22904(rel.field_1352 + off.field_1352, rel.field_1351 + off.field_1351,
            rel.field_1350 + off.field_1350);
        try {
            r.method_3936(e, yaw, td, m, hull, 0xF000F0);
            outlineDraws++;
        } catch (RuntimeException ex) {
            // Dropping the entry stops a throwing renderer from being retried every frame for the
            // rest of the ring.
            OUTLINE.remove(e.method_5628());
        }
        // This runs on both the normal and the caught path, so the matrix stack stays balanced
        // even when the renderer throws.
        m.method_22909();
    }

    /** Vertex consumer that re-emits every vertex pushed out along its normal
     *  by {@code w}, in one flat colour at full brightness. */
    @Environment(EnvType.CLIENT)
    static final class HullBuffer implements class_4588 {
        final class_4588 out; final float r,g,b,a,w; float x,y,z; float nx,ny,nz;
        HullBuffer(class_4588 out, int rgb, float a, float w) {
            this.out = out;
            // Only the low 24 bits are read, as 0xRRGGBB. For example, 0xFF8000 gives 1.0, 0.502
            // and 0.0. The alpha comes from a instead.
            this.r = ((rgb >> 16) & 255) / 255f;
            this.g = ((rgb >> 8)  & 255) / 255f;
            this.b = (rgb         & 255) / 255f;
            this.a = a; this.w = w;
        }
        /**
         * The incoming colour, uv, overlay and light are all replaced.
         */
        @Override public void method_23919(float px, float py, float pz, float cr, float cg, float cb, float ca,
                                           float u, float v, int ov, int light, float unx, float uny, float unz) {
            // Push the vertex out along its normal and paint it in the flat
            // outline colour at full brightness.
            out.method_23919(px + unx * w, py + uny * w, pz + unz * w,
                r, g, b, a, 0.5f, 0.5f, class_4608.field_21444, 0xF000F0, unx, uny, unz);
        }
        @Override public class_4588 method_22912(double px, double py, double pz) { x = (float) px; y = (float) py; z = (float) pz; return this; }
        @Override public class_4588 method_1336(int cr, int cg, int cb, int ca)  { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22917(int u, int v)     { return this; }
        @Override public class_4588 method_22921(int u, int v)     { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { nx = x; ny = y; nz = z; return this; }
        /**
         * Ending a vertex flushes the buffered position and normal through the full-vertex path.
         * The colour, uv and light passed here are ignored there.
         */
        @Override public void method_1344() { method_23919(x, y, z, 1, 1, 1, 1, 0, 0, 0, 0, nx, ny, nz); }
        @Override public void method_22901(int cr, int cg, int cb, int ca) {}
        @Override public void method_35666() {}
    }

    /** Discards vertices of layers the hull does not draw. */
    static final class_4588 NOOP = new class_4588() {
        @Override public class_4588 method_22912(double x, double y, double z) { return this; }
        @Override public class_4588 method_1336(int r, int g, int b, int a)    { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22917(int u, int v)     { return this; }
        @Override public class_4588 method_22921(int u, int v)     { return this; }
        @Override public class_4588 method_22914(float x, float y, float z) { return this; }
        @Override public void method_1344() {}
        @Override public void method_22901(int r, int g, int b, int a) {}
        @Override public void method_35666() {}
    };

    /** Render layer for the hull: front faces are culled so only the far side
     *  of the inflated shell shows, leaving a rim around the body. */
    @Environment(EnvType.CLIENT) final static class HullLayer extends class_1921 {
        private HullLayer() { // never constructed; only holds LAYER
            // Extending class_1921 lets LAYER refer to the inherited phase constants unqualified.
            super("quatero_ts_hull", class_290.field_1592,
                class_293.class_5596.field_27382, 0, false, false, () -> {}, () -> {});
        }
        private static final class_4668.class_4684 CULL_FRONT = new class_4668.class_4684(
            "quatero_cull_front",
            () -> { RenderSystem.enableCull(); GL11.glCullFace(GL11.GL_FRONT); },
            () -> GL11.glCullFace(GL11.GL_BACK));
        static final class_1921 LAYER = class_1921.method_24049(
            "quatero_ts_hull", class_290.field_1580, class_293.class_5596.field_27382,
            4096, false, true,
            class_1921.class_4688.method_23598()
                .method_34578(field_38344).method_34577(new class_4668.class_4683(Draw.WHITE, false, false))
                .method_23615(field_21367).method_23603(field_21344)
                .method_23614(CULL_FRONT).method_23611(field_21385).method_23616(field_21350)
                .method_23617(false));
    }

    /** Measures whether a hold actually stalled the attacker's and victim's clocks. */
    @Environment(EnvType.CLIENT)
    public static final class Probe {
        /** Attack style, expected stall ticks, and attacker/victim entity ids (-1 for no victim). */
        public final int style, want, attacker, victim;
        /** Ticks the attacker and victim stood still, and ticks sampled. */
        public int stallA, stallV, ticks;
        int lastA = Integer.MIN_VALUE, lastV = Integer.MIN_VALUE;
        boolean armed, doneA, doneV;
        public boolean lost;
        /** Whether the attacker's GeckoLib animation time stayed put while held. */
        public boolean geoSteady = true;
        /** Whether the victim's stall is part of the verdict. */
        public boolean victimCounted;
        double geoMin = Double.POSITIVE_INFINITY, geoMax = Double.NEGATIVE_INFINITY;
        public int geoFrames;
        Probe(int style, int want, int attacker, int victim) {
            this.style = style; this.want = want; this.attacker = attacker; this.victim = victim;
        }
        /** Both clocks stalled exactly the wanted ticks and the animation stayed still. */
        public boolean ok() {
            // The stall must match exactly, so holding one tick too long fails as surely as one
            // too short.
            return stallA == want && (!victimCounted || stallV == want)
                && geoSteady;
        }
        /** For the chat line — one place the probe prints itself. */
        @Override public String toString() {
            if (lost) return "style" + style + ":lost";
            return "style" + style + ":want" + want
                + "/A" + stallA + (victimCounted ? "/V" + stallV : "/V-")
                + (geoFrames > 0 ? String.format(Locale.ROOT,
                    "/geo%d:%.4f", geoFrames, geoMax - geoMin) : "/geo0")
                + (geoSteady ? "" : "/geoMoved");
        }
    }

    static final List<Probe> PROBES = new ArrayList<>();
    /** Finished probes, newest last. */
    public static final List<Probe> DONE = new ArrayList<>();

    /** Starts a probe on a strike; entities are tracked by id and looked up again every tick. */
    static void probe(int style, int want, class_1297 a, class_1297 v) {
        if (a == null || want <= 0) return;
        Probe pr = new Probe(style, want, a.method_5628(), v == null ? -1 : v.method_5628());
        // judged once when the probe starts
        pr.victimCounted = v != null && !exempt(v);
        PROBES.add(pr);
    }

    /** Per client tick: expires old holds and advances every probe. */
    static void sample(class_310 mc) {
        // Leaving the world drops live probes and holds, but DONE keeps the finished results.
        if (mc.field_1687 == null) { PROBES.clear(); HOLDS.clear(); return; }
        // Holds expire 12 ticks after they began, whether drawn or not
        if (!HOLDS.isEmpty()) HOLDS.values().removeIf(h -> ClientState.ticks - h.born >= 12);
        Iterator<Probe> it = PROBES.iterator();
        while (it.hasNext()) {
            Probe pr = it.next();
            class_1297 a = mc.field_1687.method_8469(pr.attacker);
            class_1297 v = pr.victim >= 0 ? mc.field_1687.method_8469(pr.victim) : null;
            // The baseline tick is not counted in ticks or in either stall.
            if (!pr.armed) { // one pre-freeze reading as baseline
                pr.armed = true;
                pr.lastA = a == null ? Integer.MIN_VALUE : a.field_6012;
                if (v == null) pr.victimCounted = false;
                else pr.lastV = v.field_6012;
                continue;
            }
            pr.ticks++;
            if (!pr.doneA) {
                // lost does not end the attacker's sampling. The probe runs on to its timeout and
                // prints as lost.
                if (a == null) pr.lost = true;        // unsampled, not held
                else if (a.field_6012 == pr.lastA) pr.stallA++;
                else pr.doneA = true;
            }
            if (pr.victimCounted && !pr.doneV) {
                // A victim that vanishes is dropped from the verdict instead of failing it.
                if (v == null) pr.victimCounted = false;  // gone: nothing left to hold
                else if (v.field_6012 == pr.lastV) pr.stallV++;
                else pr.doneV = true;
            }
            // The extra 4 ticks leave room to see the clock resume. With want 3, the probe
            // finishes after 7 sampled ticks, or 8 calls counting the baseline.
            if (pr.ticks >= pr.want + 4) {
                it.remove();
                DONE.add(pr);
            }
        }
    }

    /** Records the GeckoLib animation time of a held attacker for every probe
     *  still watching it, and flags the probe if that time moved. */
    static void noteGeo(class_1297 e) {
        if (PROBES.isEmpty() || !(e instanceof GeoEntity ge)) return;
        if (!renderHeld(e)) return;      // only a held clock is checked
        // NaN marks "not read yet", so the cache is read only if some probe matches this entity.
        double t = Double.NaN;           // read the cache once per call, lazily
        for (Probe p : PROBES) {
            if (p.attacker != e.method_5628() || !p.armed || p.doneA) continue;
            if (Double.isNaN(t))
                t = ge.getAnimatableInstanceCache().getManagerForId(e.method_5628()).getLastUpdateTime();
            p.geoFrames++;
            p.geoMin = Math.min(p.geoMin, t);
            p.geoMax = Math.max(p.geoMax, t);
            if (p.geoMax - p.geoMin > 0.01) p.geoSteady = false;
        }
    }

}
