/*
 * Draws the client-side effects of a charged vortex technique. onFx reads one effect packet per
 * call and either starts an effect object (Charge, FeedOrb, Beam, AskRing, TatariField) through
 * Fx.add or spawns a one-shot particle burst. Each caster id has at most one Charge in CHARGES.
 * Feed packets launch FeedOrbs, and each orb raises that charge's shown weight when it arrives. A
 * release packet freezes the aim. A fire, fizzle or break packet removes the charge and passes the
 * centre, normal and radius it last rendered to a Beam or to a collapse burst. drawVortex draws
 * both the charge and the beam's launch point, groundStrip and groundLine lay textured strips on
 * ground heights sampled by bandY, and static counters record diagnostics.
 */
package net.quatero.technique.geto.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import net.quatero.technique.geto.GetoNet;

/**
 * Holder of static effect code and constants; the private constructor means it is never
 * instantiated.
 */
@Environment(EnvType.CLIENT)
final class UzumakiFx {
    private UzumakiFx() {}
    /* ── textures ─────────────────────────────────────────────── */
    static final class_2960 VORTEX = Draw.tex("fx/csm_vortex");
    static final class_2960 BAND = Draw.tex("fx/csm_uzu_band");
    static final class_2960 LINE  = Draw.tex("fx/csm_uzu_line");
    static final class_2960 SHADE = Draw.tex("fx/csm_uzu_shade");
    static final class_2960 TATARI = Draw.tex("fx/csm_tatari");
    static final class_2960 ASK_RING = Draw.tex("fx/csm_ask_ring");
    static final class_2960 EMBER = Draw.tex("fx/csm_ember_band");
    static final class_2960 SKY = Draw.tex("fx/csm_uzu_sky");
    /* ── color language ───────────────────────────────────────── */
    static final int ASK_WHITE = 0xF2EEE6;
    static final int ASK_RED   = 0xB0242A;
    static final int TATARI_GOLD = 0xD4B060;
    static final int TATARI_MOSS = 0x2E3A1E;
    static final int FLAME     = 0xFF7A2A;
    static final int FLAME_HI  = 0xFFD27A;
    /**
     * Technique kinds arrive as a byte in feed, fire and hit packets. tintOf maps them to colours,
     * and onFx counts any fire with kind X_ASK or above as an extraction effect.
     */
    static final int X_NONE = 0, X_PLAIN = 1, X_ASK = 2, X_TATARI = 3,
                     X_FLAME = 4, X_WARP = 5;
    static final int WARP_RED = 0xC81E24;
    static final int INK       = 0x0B0812;
    static final int NIGHT     = 0x2A1F3A;
    static final int VIOLET    = 0x6E4A9E;
    static final int VIOLET_HI = 0xB79BE8;
    static final int EXTRACT   = 0xE0B860;
    /**
     * One shared generator supplies every random particle offset, direction and lifetime in this
     * class.
     */
    private static final Random R = new Random();
    // ── caster state ─────────────────────────────────────────────
    static final Map<Integer, Charge> CHARGES = new HashMap<>();
    /**
     * Only empties the map; charges already handed to Fx are not marked dead here.
     */
    static void clear() { CHARGES.clear(); }
    /** Progress in points (100 = full size), eased out to 0..1. */
    static float growth(int shown) {
        // Points are scaled to 0..1 and clamped, then eased as 1-(1-t)^2. For example, shown 50
        // gives t 0.5 and a growth of 0.75, shown 150 gives 1, and a negative value gives 0.
        float t = shown / 100f;
        t = class_3532.method_15363(t, 0f, 1f);
        return 1 - (1 - t) * (1 - t);
    }
    /* ── direction helpers ────────────────────────────────────── */
    static class_243 fwdOf(float viaYaw) {
        // Converts degrees to radians and returns a horizontal unit vector: yaw 0 gives (0,0,1)
        // and yaw 90 gives (-1,0,0).
        float r = viaYaw * 0.017453292F;
        return new class_243(-Math.sin(r), 0, Math.cos(r));
    }
    static class_243 rightOf(class_243 f) {
        // Returns (-z, 0, x), a horizontal perpendicular of f; for f = (0,0,1) it gives (-1,0,0).
        return new class_243(-f.field_1350, 0, f.field_1352);
    }
    static float yawOf(class_243 d) {
        // Inverse of fwdOf for the horizontal part of d: d = (-1,0,0) gives atan2(1,0) = 90°, and
        // fwdOf(90) returns (-1,0,0) again.
        return (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
    }
    /**
     * Each pair is interpolated by growth g from its first value at g = 0 to its second at g = 1.
     * TILT is in radians and tips the disc normal below horizontal in Charge.normal.
     */
    static final float BACK0 = 2.5f, BACK1 = 4.0f;
    static final float UP0 = 3.2f,   UP1 = 5.0f;
    static final float RAD0 = 1.7f,  RAD1 = 3.8f;
    static final float TILT = 0.3f;
    /** Vortex anchor above and behind the caster for growth g, pulled
     *  toward the eye by k (1 = full distance). */
    static class_243 anchor(class_243 feet, double eye, float yaw, float g, float k) {
        // The full-reach point is the feet raised by the interpolated UP and pushed back along
        // -forward by the interpolated BACK. The result is eye + (point - eye) * k. For example, g
        // = 0 and k = 1 give a point 3.2 above the feet and 2.5 behind, and k = 0.5 gives the
        // midpoint between the eye and that point.
        class_243 fwd = fwdOf(yaw);
        class_243 off = feet.method_1031(0, class_3532.method_16439(g, UP0, UP1), 0)
                        .method_1020(fwd.method_1021(class_3532.method_16439(g, BACK0, BACK1)));
        class_243 eyePos = feet.method_1031(0, eye, 0);
        return eyePos.method_1019(off.method_1020(eyePos).method_1021(k));
    }
    /** Technique kind → tint. */
    static int tintOf(boolean ex, int xk) {
        // Checked in order. A technique kind wins over ex, and ex or X_PLAIN gives EXTRACT. Only
        // X_NONE without ex, or an unknown kind without ex, falls through to VIOLET.
        return xk == X_ASK ? ASK_RED
            : xk == X_TATARI ? TATARI_GOLD
            : xk == X_FLAME  ? FLAME
            : xk == X_WARP   ? WARP_RED
            : (ex || xk == X_PLAIN) ? EXTRACT : VIOLET;
    }
    /** Body tint: violet, mixed 35% toward the technique tint. */
    static int layerTint(boolean ex, int xk) {
        // A pure VIOLET result is returned unchanged rather than mixed with itself; every other
        // tint gives a colour 35% of the way from VIOLET to the tint.
        int t = tintOf(ex, xk);
        return t == VIOLET ? VIOLET : mix(VIOLET, t, 0.35f);
    }
    static int mix(int a, int b, float t) {
        // Interpolates each 8-bit channel separately and rounds, so t = 0 gives a and t = 1 gives
        // b, with the top byte left zero. For example, red 0x6E (110) toward 0xB0 (176) at 0.35
        // gives 110 + 23.1, rounded to 133.
        int ar = (a >> 16) & 0xff, ag = (a >> 8) & 0xff, ab = a & 0xff;
        int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
        return (Math.round(class_3532.method_48781(t, ar, br)) << 16)
            | (Math.round(class_3532.method_48781(t, ag, bg)) << 8)
            | Math.round(class_3532.method_48781(t, ab, bb));
    }
    static boolean nearCam(class_243 pos, double r) {
        // Compares squared distance with r * r to avoid a square root. With no camera it returns
        // false, so callers then spawn their particles.
        class_4184 cam =
            class_310.method_1551().field_1773.method_19418();
        return cam != null && cam.method_19332()
            && cam.method_19326().method_1025(pos) < r * r;
    }
    static float smooth01(float x) {
        // Clamped cubic smoothstep: 0.5 maps to 0.5, 0.25 maps to 0.15625, and inputs outside 0..1
        // map to the end values.
        float t = class_3532.method_15363(x, 0f, 1f);
        return t * t * (3 - 2 * t);
    }
    /* ── diagnostics ──────────────────────────────────────────── */
    static int beams, lines, orbsIn;
    /**
     * The last fired beam's launch offset from the caster's feet. These are NaN, with a curve
     * length of 0, when the fire had no owner entity or no usable launch point.
     */
    static double launchBack = Double.NaN, launchUp = Double.NaN,
        launchSide = Double.NaN;
    static float launchCurve;
    static final boolean THIN_ASK = false;
    /* ═══ FX dispatch ═════════════════════════════════════════ */
    static void onFx(int caster, class_2540 b) {
        // The first byte selects the effect kind, and every branch reads its fields in a fixed
        // order that must match the sender. Trailing bytes guarded by isReadable are optional, so
        // shorter packets still decode with defaults.
        byte kind = b.readByte();
        switch (kind) {
            case GetoNet.UZU_START -> { // charge start
                // wind is the opening time in ticks used by Charge.open, and len is the aim line
                // length used before release.
                int wind = b.method_10816();
                float len = b.readFloat();
                Charge ch = new Charge(caster, wind, len);
                Charge old = CHARGES.put(caster, ch);
                // The replaced charge's next tick sees dead and ends it, and any of its orbs still
                // in flight end without arriving.
                if (old != null) old.dead = true;
                Fx.add(ch, true);
            }
            case GetoNet.UZU_FEED -> { // feed
                int n = b.method_10816(), p = b.method_10816();
                boolean ex = b.readBoolean();
                float w = b.readFloat();
                // Packets without the kind bytes fall back to kind 1 (X_PLAIN) when ex is set,
                // otherwise 0. An xkAll of 0 leaves the charge's earlier kind unchanged.
                byte xkThis = b.isReadable() ? b.readByte()
                    : (ex ? (byte) 1 : 0);
                byte xkAll = b.isReadable() ? b.readByte() : 0;
                // A feed for a caster with no active charge is dropped.
                Charge ch = CHARGES.get(caster);
                if (ch != null) ch.feed(n, p, ex, w, xkThis, xkAll);
            }
            case GetoNet.UZU_RELEASE -> { // release
                // Origin and direction are each three doubles; delay is stored on the charge but
                // never read in this class.
                class_243 from = pos(b), dir = pos(b);
                float len = b.readFloat(), w = b.readFloat();
                int delay = b.method_10816();
                Charge ch = CHARGES.get(caster);
                if (ch != null) ch.release(from, dir, len, w, delay);
            }
            case GetoNet.UZU_FIRE -> { // fire
                class_243 from = pos(b), dir = pos(b);
                float len = b.readFloat(), w = b.readFloat();
                int fed = b.method_10816();
                b.method_10816();                 // unused
                boolean ex = b.readBoolean();
                byte xk = b.isReadable() ? b.readByte() : 0;
                // Fire always ends the charge. Its last rendered vortex becomes the beam's launch
                // point only if it rendered at least once with a radius above 0.05; otherwise the
                // beam opens with a ring at the muzzle.
                Charge ch = CHARGES.remove(caster);
                class_638 lvl =
                    class_310.method_1551().field_1687;
                // owner stays null when there is no world or the entity is not loaded. Beam then
                // builds its curve from the packet origin and the fire direction instead.
                class_1297 owner = lvl == null ? null
                    : lvl.method_8469(caster);
                class_243 lc = null, ln = null; float lr = 0;
                if (ch != null) {
                    ch.dead = true;
                    if (ch.lastCenter != null && ch.lastRadius > 0.05f) {
                        lc = ch.lastCenter; ln = ch.lastNormal;
                        lr = ch.lastRadius;
                    }
                }
                Beam bm = new Beam(from, dir, len, w, fed, ex, xk,
                    lc, ln, lr, owner);
                Fx.add(bm, true);
                beams++;
                // diagnostics: launch point relative to the caster's feet
                if (owner != null && lc != null) {
                    // The offset is expressed in the aim's horizontal frame. back is the negated
                    // dot product with forward, side is the dot product with rightOf(forward), and
                    // up is the raw height. For example, a vortex 2.5 behind and 3.2 above the
                    // feet gives launchBack 2.5 and launchUp 3.2.
                    class_243 f = fwdOf(yawOf(dir));
                    class_243 lrel = lc.method_1020(owner.method_19538());
                    launchBack = -lrel.method_1026(f);
                    launchUp = lrel.field_1351;
                    launchSide = lrel.method_1026(rightOf(f));
                    launchCurve = bm.curveLen;
                } else {
                    launchBack = launchUp = launchSide = Double.NaN;
                    launchCurve = 0;
                }
                impact(bm, ex);
                // Counts ASK, TATARI, FLAME and WARP fires, since all of these kinds are at least
                // X_ASK.
                if (xk >= X_ASK) GetoClientState.extractFx++;
                GetoClientState.uzuFires++;
            }
            case GetoNet.UZU_HIT -> { // hit
                class_243 at = pos(b);
                byte xkHit = b.isReadable() ? b.readByte() : 0;
                // The ask ring and the 10-particle flame burst depend on the hit kind; the 14
                // wisps, the air ring and the hit counter happen for every hit.
                if (xkHit == X_ASK) {
                    Fx.add(new AskRing(at), true);
                    GetoClientState.askRings++;
                }
                if (xkHit == X_FLAME) flameBurst(at, 0.8f, 10);
                for (int i = 0; i < 14; i++) {
                    // Each velocity is a random direction biased upward, normalised and scaled to
                    // 0.18, with a lifetime of 14 to 19 ticks.
                    QuateroParticle.spawn("curse_wisp", at, new class_243(
                        R.nextGaussian(), 0.6 * R.nextGaussian() + 0.3,
                        R.nextGaussian()).method_1029().method_1021(0.18),
                        14 + R.nextInt(6))
                        .size(0.2f, 0.5f).color(NIGHT, INK).alpha(0.9f)
                        .drag(0.86f);
                }
                Fx.airRing3d(at, VIOLET_HI, 0.2f, 1.4f, 7, true);
                GetoClientState.uzuHits++;
            }
            case GetoNet.UZU_FIZZLE, GetoNet.UZU_BREAK -> {                       // fizzle / break
                class_243 at = pos(b);
                // A charge that rendered at least once collapses around its last vortex;
                // otherwise, or with no charge at all, a small poof plays at the packet position.
                Charge ch = CHARGES.remove(caster);
                if (ch != null) {
                    ch.dead = true;
                    if (ch.lastCenter != null) collapse(ch);
                    else poof(at);
                } else poof(at);
                if (kind == 6) GetoClientState.uzuBreaks++;
                else GetoClientState.uzuFizzles++;
            }
            case GetoNet.UZU_FIELD -> { // tatari field
                class_243 from = pos(b), dir = pos(b);
                float len = b.readFloat(), w = b.readFloat();
                int life = b.method_10816();
                // Not tied to any Charge. The field keeps its own lifetime and resolves the caster
                // itself while it renders.
                Fx.add(new TatariField(caster, from, dir, len, w, life), true);
                GetoClientState.tatariFields++;
            }
            case GetoNet.UZU_BURST -> { // flame burst
                class_243 at = pos(b);
                float r = b.readFloat();
                // Plays 36 flame particles and two rings scaled by r. The shake and flash are
                // limited to a camera entity within 24 blocks, compared as a squared distance of
                // 576.
                flameBurst(at, r, 36);
                Fx.ring3d(at, FLAME, 0.3f, r * 1.4f, 12, true);
                Fx.ring3d(at, FLAME_HI, 0.2f, r * 0.9f, 7, true);
                class_1297 pl = class_310.method_1551().method_1560();
                if (pl != null && pl.method_5707(at) < 24 * 24) {
                    PostFx.shake(0.4f, 8);
                    PostFx.flash(FLAME, 0.14f, 5);
                }
                GetoClientState.flameBursts++;
            }
            default -> {}
        }
    }
    /**
     * Reads three doubles in x, y, z order; every position and direction in these packets uses
     * this layout.
     */
    static class_243 pos(class_2540 b) {
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }
    static void poof(class_243 at) {
        // Sends 18 wisps outward in random directions at speed 0.12, each lasting 12 to 19 ticks.
        for (int i = 0; i < 18; i++) {
            QuateroParticle.spawn("curse_wisp", at, new class_243(
                R.nextGaussian(), R.nextGaussian(), R.nextGaussian()
            ).method_1029().method_1021(0.12), 12 + R.nextInt(8))
                .size(0.16f, 0.4f).color(NIGHT, INK).alpha(0.8f).drag(0.85f);
        }
        Fx.airRing3d(at, VIOLET, 0.9f, 0.05f, 9, true);
    }
    static void collapse(Charge ch) {
        class_243 c = ch.lastCenter;
        float r = ch.lastRadius;
        // Falls back to +z when no normal was latched, so ring3d always gets a direction.
        class_243 n = ch.lastNormal == null ? new class_243(0, 0, 1)
            : ch.lastNormal;
        Vector3f dir = new Vector3f(
            (float) n.field_1352, (float) n.field_1351, (float) n.field_1350);
        Fx.ring3d(c, dir, VIOLET, r, 0.05f, 10, true);
        Fx.ring3d(c, dir, NIGHT, r * 1.3f, 0.2f, 12, false);
        // The particle count grows with the fed count, capped at 48: fed 4 gives 18 + 12 = 30.
        // Each particle starts at vv * r * 3 from the centre, where vv has a speed of 0.10 to
        // 0.25, so it starts 0.3r to 0.75r out and keeps moving outward along vv.
        for (int i = 0, n2 = 18 + Math.min(30, ch.fed * 3); i < n2; i++) {
            class_243 vv = new class_243(R.nextGaussian(), R.nextGaussian(),
                R.nextGaussian()).method_1029()
                .method_1021(0.10 + R.nextDouble() * 0.15);
            QuateroParticle.spawn("curse_wisp",
                c.method_1019(vv.method_1021(r * 3)), vv, 14 + R.nextInt(10))
                .size(0.3f, 0.6f).color(NIGHT, INK).alpha(0.8f)
                .drag(0.88f);
        }
    }
    /** Rising flame plume with embers. */
    static void flameBurst(class_243 at, float r, int n) {
        for (int i = 0; i < n; i++) {
            // The upward component is at least 0.2 before normalising, so flames always rise.
            // Speed is 0.08 plus up to 0.12 * max(1, r), so radii below 1 do not slow the plume.
            class_243 rv = new class_243(R.nextGaussian(), 0.8 * Math.abs(R.nextGaussian()) + 0.2,
                R.nextGaussian()).method_1029()
                .method_1021(0.08 + R.nextDouble() * 0.12 * Math.max(1, r));
            SpiritFx.deco("jogo_flame", at.method_1031(
                R.nextGaussian() * 0.3, R.nextGaussian() * 0.3, R.nextGaussian() * 0.3), rv,
                10 + R.nextInt(10)).glow().size(0.5f, 0.15f)
                .color(FLAME_HI, FLAME).alpha(0.95f).drag(0.88f);
            // Every third flame also throws an ember at 1.6 times its velocity plus a small lift;
            // n = 36 gives 12 embers.
            if (i % 3 == 0) {
                SpiritFx.deco("ember", at, rv.method_1021(1.6).method_1031(0, 0.05, 0),
                    18 + R.nextInt(14)).glow().size(0.08f, 0.02f)
                    .color(FLAME_HI, FLAME).alpha(1f).drag(0.94f);
            }
        }
    }
    /* ── charge aura ──────────────────────────────────────────── */
    @Environment(EnvType.CLIENT)
    static final class Charge implements Fx.Effect {
        final int caster;
        final int wind;
        final float len;
        int age, fed;
        /**
         * points jumps as soon as a feed packet arrives. shown rises only when an orb arrives or
         * on release, so the vortex grows in step with the orbs.
         */
        int points;              // server-confirmed weight
        int shown;               // weight on screen (orb-paced)
        /**
         * Starting far in the past keeps the arrival flash at 0 until the first orb lands.
         */
        int flashAge = -100;
        /**
         * A negative value means not yet released; rel() returns 0 and the live aim is used.
         */
        int releaseAge = -1;
        int delay;
        int xk = 0;
        int arrived;
        boolean ex, dead;
        /**
         * On the first tick the smoothed yaw snaps to the current yaw instead of easing in from 0.
         */
        boolean placed;
        float width = 1.25f;
        // released straight-line state
        float flen;
        class_243 rFrom, rDir;
        // smoothed render-side state
        float yawS, prevYawS, grow, prevGrow;
        float reachK = 1, prevReachK = 1;
        float hint;
        /**
         * Written only by render. They stay null until the first frame, and tick particles, orb
         * targets, collapse, fire and hudHint all check for that.
         */
        @Nullable class_243 lastCenter, lastNormal, lastBase;
        float lastRadius;
        float lastYaw;
        int renders;
        Charge(int caster, int wind, float len) {
            this.caster = caster; this.wind = wind; this.len = len;
        }
        /**
         * Looks the caster up by id on each call; returns null when there is no world or the
         * entity is not loaded.
         */
        class_1297 caster() {
            class_638 lvl =
                class_310.method_1551().field_1687;
            return lvl == null ? null : lvl.method_8469(caster);
        }
        float open(float tick) {
            // Eases the charge open over wind ticks; a wind of 0 is treated as 1 to avoid dividing
            // by zero.
            return (float) Easing.outCubic(class_3532.method_15363(
                (age + tick) / Math.max(1, wind), 0, 1));
        }
        /** 0→1 extraction progress after release. */
        float rel(float tick) {
            // Ramps from 0 to 1 over the 5 ticks after release; it stays 0 before release.
            if (releaseAge < 0) return 0;
            return (float) Easing.outCubic(class_3532.method_15363(
                (age + tick - releaseAge) / 5f, 0, 1));
        }
        class_243 center(class_1297 c, float tick) {
            // Uses interpolated feet position, smoothed yaw, growth and reach, so the vortex moves
            // smoothly between ticks.
            return anchor(c.method_30950(tick), c.method_5751(),
                class_3532.method_17821(tick, prevYawS, yawS),
                class_3532.method_16439(tick, prevGrow, grow),
                class_3532.method_16439(tick, prevReachK, reachK));
        }
        float radius(float tick) {
            float g = class_3532.method_16439(tick, prevGrow, grow);
            // Flash factor: 1 on the tick an orb arrives, falling linearly to 0 over 6 ticks,
            // which swells the radius by up to 7%.
            float fl = class_3532.method_15363(1 - (age + tick - flashAge) / 6f,
                0, 1);
            // For example, full growth, fully open, unreleased, no flash and full reach give 3.8.
            // Full release shrinks that by 15% to 3.23, and the minimum clearance of 0.3 scales it
            // by 0.79.
            return class_3532.method_16439(g, RAD0, RAD1) * open(tick)
                * (1 - 0.15f * rel(tick))
                * (1 + 0.07f * fl)
                // less forward clearance shrinks the disc
                * (0.7f + 0.3f * class_3532.method_16439(tick, prevReachK, reachK));
        }
        class_243 normal(float tick, class_243 c) {
            // Forward tilted down by TILT: about 0.955 horizontal and -0.296 vertical, which stays
            // unit length because forward is a horizontal unit vector.
            class_243 base = fwdOf(class_3532.method_17821(tick, prevYawS, yawS))
                .method_1021(Math.cos(TILT)).method_1031(0, -Math.sin(TILT), 0);
            float rel = rel(tick);
            // Before release, or without a release aim, the disc faces the tilted forward.
            if (rel <= 0 || rFrom == null || rDir == null) return base;
            class_243 to = rFrom.method_1019(rDir.method_1021(flen)).method_1020(c);
            if (to.method_1027() <= 1e-4) return base;
            // After release the normal blends toward the direction from the centre to the aim's
            // end point, rFrom + rDir * flen, and at rel 1 it faces that point directly.
            return base.method_1021(1 - rel)
                .method_1019(to.method_1029().method_1021(rel)).method_1029();
        }
        void feed(int n, int p, boolean e, float w, int xkThis, int xkAll) {
            // n and p are totals that overwrite the previous values, not increments. ex stays set
            // once any feed sets it, and the kind changes only when xkAll is positive.
            fed = n; points = p; ex |= e; width = w;
            if (xkAll > 0) xk = xkAll;
            class_1297 who = caster();
            // No orb is spawned while the caster is not loaded. shown then catches up only at
            // release or when a later orb arrives.
            if (who != null) Fx.add(new FeedOrb(this, who, xkThis, p), true);
        }
        void arrive(int p) {
            // Taking the maximum means an orb carrying an older total never shrinks what is
            // already shown.
            shown = Math.max(shown, p);
            flashAge = age; arrived++; orbsIn++;
        }
        void release(class_243 from, class_243 dir, float l, float w, int d) {
            rFrom = from; rDir = dir; flen = l; width = w;
            delay = d; releaseAge = age;
            shown = Math.max(shown, points);   // show the full weight even
            // if some orbs never arrived
        }
        /** Fraction of the eye-to-anchor distance that is free of blocks. */
        float clearance(class_1297 c) {
            class_638 lvl =
                class_310.method_1551().field_1687;
            if (lvl == null) return 1;
            // Casts a ray from the eye to a point one block past the full-reach anchor, with the
            // caster passed to the ray context.
            class_243 eye = c.method_33571();
            class_243 tip = anchor(c.method_19538(), c.method_5751(),
                yawS, grow, 1);
            class_243 to = tip.method_1020(eye);
            double L = to.method_1033();
            // An anchor at the eye gives no direction to test, so full clearance is assumed.
            if (L < 1e-3) return 1;
            class_243 far = tip.method_1019(to.method_1021(1 / L));
            class_239 hit = lvl.method_17742(
                new class_3959(eye, far,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    c));
            // A result of type field_1333 counts the whole distance as free.
            if (hit.method_17783() == class_239.class_240.field_1333)
                return 1;
            // The fraction is the hit distance minus 1, divided by L, clamped to 0.3..1. For
            // example, L = 5 with a hit at 3.5 gives 0.5, and a hit within 2.5 gives the 0.3
            // floor.
            return (float) class_3532.method_15350(
                (hit.method_17784().method_1022(eye) - 1.0) / L, 0.3, 1);
        }
        @Override public boolean tick() {
            age++;
            class_1297 c = caster();
            // Ends the effect when the caster is missing, the charge is dead, or it is older than
            // 1200 ticks. remove(key, this) leaves any newer charge for the same caster in place.
            if (c == null || dead || age > 600 * 2) {
                CHARGES.remove(caster, this);
                return false;
            }
            // Once released with a usable aim direction, the disc turns toward the aim; before
            // that it follows the caster's yaw.
            float rawYaw = releaseAge >= 0 && rDir != null
                && rDir.method_37268() > 1e-4 ? yawOf(rDir)
                : c.method_36454();
            if (!placed) { placed = true; prevYawS = yawS = rawYaw; }
            prevYawS = yawS;
            // Closes 28% of the remaining gap each tick: a 100° gap moves 28° this tick and about
            // 20° the next.
            yawS += class_3532.method_15393(rawYaw - yawS) * 0.28f;
            // grow eases toward the shown weight
            prevGrow = grow;
            // Growth closes 22% of its gap per tick and reach closes 35%, so blocked space pulls
            // the disc in faster than weight grows it.
            grow += (UzumakiFx.growth(shown) - grow) * 0.22f;
            prevReachK = reachK;
            reachK += (clearance(c) - reachK) * 0.35f;
            // Particles wait for the first render, which latches lastCenter.
            if (lastCenter == null) return true;   // nothing rendered yet
            class_243 ctr = center(c, 1);
            class_243 n = normal(1, ctr);
            float r = radius(1);
            // Builds a basis in the disc plane by crossing with +x instead of +y when the normal
            // is near vertical, since a cross product with a nearly parallel axis would be close
            // to zero.
            class_243 fwd = n.method_1036(Math.abs(n.field_1351) > 0.95
                ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
            class_243 side = n.method_1036(fwd).method_1029();
            // rim wisps, skipped near the camera
            int q = PostFx.quality();
            // Wisp count by quality: 0 gives 1, 1 gives 2, and anything higher gives 3, plus fed /
            // 5 up to 3. For example, quality 2 with fed 12 gives 5 wisps per tick.
            int n2 = (q == 0 ? 1 : q == 1 ? 2 : 3) + Math.min(3, fed / 5);
            for (int i = 0; i < n2; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                // Wisps spawn 1.05r to 1.40r out and drift inward at 0.07 times their offset plus
                // a tangential push. Spawn points within 2.5 of the camera are skipped so they
                // don't fill the view.
                double rr = r * (1.05 + R.nextDouble() * 0.35);
                class_243 p = fwd.method_1021(Math.cos(a) * rr)
                    .method_1019(side.method_1021(Math.sin(a) * rr));
                if (nearCam(ctr.method_1019(p), 2.5)) continue;
                class_243 tang = fwd.method_1021(-Math.sin(a))
                    .method_1019(side.method_1021(Math.cos(a)));
                SpiritFx.deco("curse_wisp", ctr.method_1019(p),
                    p.method_1021(-0.07).method_1019(tang.method_1021(0.05 + 0.02 * r)),
                    14).size(0.22f + 0.05f * r, 0.05f)
                    .color(NIGHT, INK).alpha(0.8f).stretch(5).soft();
            }
            // Flame kind: every second tick, two embers inside 0.25r to 0.55r, lifted 0.2 along
            // the normal and swirling tangentially.
            if (xk == X_FLAME && age % 2 == 0) for (int k = 0; k < 2; k++) {
                double a = R.nextDouble() * Math.PI * 2;
                double rr = r * (0.25 + R.nextDouble() * 0.3);
                class_243 p = fwd.method_1021(Math.cos(a) * rr)
                    .method_1019(side.method_1021(Math.sin(a) * rr));
                class_243 tang = fwd.method_1021(-Math.sin(a))
                    .method_1019(side.method_1021(Math.cos(a)));
                SpiritFx.deco("ember",
                    ctr.method_1019(p).method_1019(n.method_1021(0.2)),
                    tang.method_1021(0.08).method_1019(p.method_1021(-0.02)),
                    12 + R.nextInt(8)).glow().size(0.1f, 0.03f)
                    .color(FLAME_HI, FLAME).alpha(1f).drag(0.93f);
            }
            // Tatari kind: every third tick, one gold mote on a 0.9r circle, drifting straight up.
            if (xk == X_TATARI && age % 3 == 0) {
                double a = R.nextDouble() * Math.PI * 2;
                SpiritFx.deco("glow_mote",
                    ctr.method_1019(fwd.method_1021(Math.cos(a) * r * 0.9)
                        .method_1019(side.method_1021(Math.sin(a) * r * 0.9))),
                    new class_243(0, 0.04, 0), 22).glow().size(0.12f, 0.03f)
                    .color(TATARI_GOLD, TATARI_MOSS).alpha(0.9f);
            }
            return true;
        }
        @Override public void render(class_4587 ms, class_4184 cam, class_243 cp,
                float tick) {
            class_1297 caster = caster();
            if (caster == null) return;
            float t = age + tick;
            // The same ease as open(tick), computed inline from t.
            float e = (float) Easing.outCubic(
                class_3532.method_15363(t / Math.max(1, wind), 0, 1));
            // After release the aim line is fixed at the released origin and direction. Before
            // that it follows the caster's eye position lowered by 0.35 and the direction from
            // caster.method_5828(tick).
            class_243 from = releaseAge >= 0 && rFrom != null ? rFrom
                : caster.method_33571().method_1023(0, 0.35, 0);
            class_243 dir = releaseAge >= 0 && rDir != null ? rDir
                : caster.method_5828(tick);
            float l = releaseAge >= 0 ? flen : len;
            // Pulses between 0.6 and 1.0 quickly after release, and between 0.7 and 1.0 slowly
            // before it.
            float pulse = releaseAge >= 0
                ? (float) (0.6 + 0.4 * Math.sin(t * 1.6))
                : (float) (0.7 + 0.3 * Math.sin(t * 0.5));
            // The ground aim line is drawn only when OmenView.own accepts this caster id.
            boolean known = OmenView.own(this.caster);
            if (known) {
                groundLine(ms, cp, caster, from, dir, l,
                    width * (releaseAge >= 0 ? 1.1f : 1f),
                    e * pulse, releaseAge >= 0);
            }
            // the vortex
            class_243 ctr = center(caster, tick);
            class_243 n = normal(tick, ctr);
            float r = radius(tick);
            float g = class_3532.method_16439(tick, prevGrow, grow);
            // latched for collapse, hints, feed orbs and the fired beam
            lastCenter = ctr;
            lastNormal = n;
            lastRadius = r;
            lastBase = caster.method_30950(tick);
            // Interpolates the caster's yaw between field_5982 and its current value.
            lastYaw = class_3532.method_17821(tick, caster.field_5982, caster.method_36454());
            renders++;
            // Flash for the disc layers: a 5-tick linear fade from the last orb arrival.
            float fl = class_3532.method_15363(
                1 - (t - flashAge) / 5f, 0, 1);
            // Spin grows by 0.012 per fed point, up to 16 points (a maximum of 0.242), and rises
            // up to 2.5 times during release.
            float spin = (0.05f + 0.012f * Math.min(16, fed))
                * (1 + 1.5f * rel(tick));
            // After release the flash never falls below 0.4 * rel, so the vortex brightens while
            // it fires.
            drawVortex(ms, cam, cp, t, ctr, n, r, fed, g, spin,
                Math.max(fl, 0.4f * rel(tick)), ex, xk, 1f, false);
        }
    }
    /** Orb flying from the caster into the vortex on each feed. */
    @Environment(EnvType.CLIENT)
    static final class FeedOrb implements Fx.Effect {
        static final int FLY = 11;
        final Charge ch;
        final int rgb;
        final int pts;
        final boolean big;
        final class_243 start;
        /**
         * A random phase per orb keeps orbs fed close together from spiralling in the same
         * pattern.
         */
        final double phase = R.nextDouble() * Math.PI * 2;
        int age;
        FeedOrb(Charge ch, class_1297 c, int xkThis,
                int pts) {
            // big is any kind from X_PLAIN up. Those orbs take the kind's tint, computed as if ex
            // were set, so X_PLAIN gives EXTRACT; the rest are VIOLET_HI.
            this.ch = ch; this.pts = pts; this.big = xkThis >= X_PLAIN;
            this.rgb = big ? tintOf(true, xkThis) : VIOLET_HI;
            class_243 f = fwdOf(c.method_36454());
            // Starts 62% up the caster's height and 0.35 forward along its yaw.
            start = c.method_19538().method_1031(0, c.method_17682() * 0.62, 0)
                .method_1019(f.method_1021(0.35));
            // The camera-distance check runs before each of the 8 spawn wisps, so no puff appears
            // right in front of the viewer.
            for (int i = 0; i < 8; i++) if (!nearCam(start, 1.5)) {
                class_243 vv = new class_243(R.nextGaussian(), R.nextGaussian(),
                    R.nextGaussian()).method_1029().method_1021(0.07);
                SpiritFx.deco("curse_wisp", start, vv, 10)
                    .size(0.2f, 0.04f).color(NIGHT, INK).alpha(0.85f);
            }
        }
        class_243 pos(float tick) {
            class_1297 c = ch.caster();
            // Targets the live vortex centre; with no caster or no rendered vortex yet, it aims
            // 3.5 above the start.
            class_243 tgt = c == null || ch.lastCenter == null
                ? start.method_1031(0, 3.5, 0) : ch.center(c, tick);
            double t = Easing.inOutSine(class_3532.method_15363(
                (age + tick) / FLY, 0, 1));
            // quadratic bezier: start → raised control point → vortex centre
            class_243 ctrl = start.method_35590(tgt, 0.4).method_1031(0, 1.4, 0);
            // Quadratic Bezier: (1-t)^2 start + 2(1-t)t ctrl + t^2 target. At t = 0.5 the weights
            // are 0.25, 0.5 and 0.25.
            class_243 bez = start.method_1021((1 - t) * (1 - t))
                .method_1019(ctrl.method_1021(2 * (1 - t) * t))
                .method_1019(tgt.method_1021(t * t));
            class_243 dv = tgt.method_1020(start);
            if (dv.method_1027() < 1e-4) return bez;
            // The wobble frame is perpendicular to the straight start-to-target line. When that
            // line is vertical, the frame falls back to +x.
            class_243 dv2 = dv.method_1029();
            class_243 up = dv2.method_1036(new class_243(0, 1, 0));
            if (up.method_1027() < 1e-6) up = new class_243(1, 0, 0);
            up = up.method_1029();
            class_243 across = dv2.method_1036(up).method_1029();
            // The amplitude sin(pi t) * 0.6 is 0 at both ends and 0.6 mid-flight, so the orb
            // leaves and lands exactly on the curve; the phase turns 1.5 full circles during the
            // flight.
            double amp = Math.sin(Math.PI * t) * 0.6;
            double a = phase + t * Math.PI * 3;
            return bez.method_1019(up.method_1021(Math.cos(a) * amp))
                .method_1019(across.method_1021(Math.sin(a) * amp));
        }
        @Override public boolean tick() {
            age++;
            class_243 p = pos(0);
            // If the charge was removed first, the orb ends with 5 wisps and never calls arrive.
            if (ch.dead) {
                for (int i = 0; i < 5; i++) SpiritFx.deco("curse_wisp", p,
                    new class_243(R.nextGaussian(), R.nextGaussian(),
                        R.nextGaussian()).method_1021(0.05), 10)
                    .size(0.2f, 0.05f).color(NIGHT, INK).alpha(0.8f);
                return false;
            }
            for (int i = 0; i < 2; i++) if (!nearCam(p, 1.5))
                SpiritFx.deco("curse_wisp", p.method_1031(R.nextGaussian() * 0.08,
                        R.nextGaussian() * 0.08, R.nextGaussian() * 0.08),
                    class_243.field_1353, 9)
                    .size(big ? 0.26f : 0.2f, 0.03f)
                    .color(NIGHT, INK).alpha(0.8f);
            // Arrival happens on tick FLY (11), whether or not the vortex has rendered yet.
            if (age >= FLY) {
                ch.arrive(pts);
                // arrival burst on the vortex
                class_1297 c = ch.caster();
                if (c != null && ch.lastCenter != null) {
                    class_243 ctr = ch.center(c, 1);
                    class_243 n = ch.lastNormal == null ? new class_243(0, 0, 1)
                        : ch.lastNormal;
                    class_243 fwd = n.method_1036(Math.abs(n.field_1351) > 0.95
                        ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
                        .method_1029();
                    class_243 side = n.method_1036(fwd).method_1029();
                    // Big orbs burst 18 tinted wisps and small ones burst 10 dark wisps, all sent
                    // outward in the disc plane.
                    for (int i = 0, c2 = big ? 18 : 10; i < c2; i++) {
                        double a = R.nextDouble() * Math.PI * 2;
                        class_243 vv = fwd.method_1021(Math.cos(a))
                            .method_1019(side.method_1021(Math.sin(a)))
                            .method_1021(0.12 + R.nextDouble() * 0.1);
                        SpiritFx.deco("curse_wisp", ctr, vv,
                            12 + R.nextInt(6)).size(0.3f, 0.05f)
                            .color(big ? rgb : NIGHT, INK).alpha(0.85f)
                            .drag(0.88f).stretch(4);
                    }
                }
                return false;
            }
            return true;
        }
        @Override public void render(class_4587 ms, class_4184 cam, class_243 cp,
                float tick) {
            if (ch.dead) return;
            class_243 p = pos(tick);
            float s = big ? 0.55f : 0.4f;
            float a = (age + tick) * 0.12f;
            // Fades from 0 at 0.8 blocks from the camera to full at 3.0, and skips drawing when
            // nearly invisible.
            float fl = class_3532.method_15363(
                (float) ((p.method_1022(cp) - 0.8) / 2.2), 0, 1);
            if (fl <= 0.01f) return;
            // Three layers: an additive halo 2.4 times the size, the left half of ORB
            // alpha-blended in white, and the right half additive in the tint, counter-rotating at
            // 1.4 times the size.
            Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), ms,
                cam, p.method_1020(cp), s * 2.4f, s * 2.4f, 0,
                0, 0, 1, 1, Draw.argb((big ? 0.55 : 0.35) * fl, rgb));
            Draw.end();
            Draw.billboard(Draw.glow(SpiritFx.ORB, Draw.Blend.ALPHA, true),
                ms, cam, p.method_1020(cp), s, s, a,
                0, 0, 0.5f, 1, Draw.argb(fl, 0xFFFFFF));
            Draw.end();
            Draw.billboard(Draw.glow(SpiritFx.ORB, Draw.Blend.ADD, true),
                ms, cam, p.method_1020(cp), s * 1.4f, s * 1.4f, -a,
                0.5f, 0, 1, 1, Draw.argb(0.85 * fl, rgb));
            Draw.end();
            RenderSystem.enableDepthTest();
        }
    }
    /* ═══ ground strips ══════════════════════════════════════════
     * Shared by groundLine (aim line) and groundStrip (tatari). */
    /** Ground sampling grid for the strips. */
    static final GroundSnap.Field GROUND_BAND =
        new GroundSnap.Field(0.25, 6, 6.5, GroundSnap.Fluid.STOP);
    /**
     * Counts hudHint draws.
     */
    static int hints;
    /** Ground heights of the left and right rail at each of segs + 1
        steps along the strip. */
    static double[][] bandY(class_243 from, class_243 fwd, class_243 side,
            double total, int segs, double feet) {
        // Returns segs + 1 rows of two heights each: [0] at centre - side for the left rail and
        // [1] at centre + side for the right. side already holds half the width, and GroundFx.y
        // may yield NaN.
        double[][] ys = new double[segs + 1][2];
        for (int i = 0; i <= segs; i++) {
            class_243 c = from.method_1019(fwd.method_1021(total * i / segs));
            ys[i][0] = GroundFx.y(GROUND_BAND, c.field_1352 - side.field_1352, feet,
                c.field_1350 - side.field_1350);
            ys[i][1] = GroundFx.y(GROUND_BAND, c.field_1352 + side.field_1352, feet,
                c.field_1350 + side.field_1350);
        }
        return ys;
    }
    static boolean bandOk(double[][] ys, int i) {
        // Segment i uses rows i and i + 1, so i must be below segs. A missing height, or
        // GroundFx.step on the four corners, drops the segment.
        double al = ys[i][0], ar = ys[i][1],
            bl = ys[i + 1][0], br = ys[i + 1][1];
        return !Double.isNaN(al) && !Double.isNaN(ar)
            && !Double.isNaN(bl) && !Double.isNaN(br)
            && !GroundFx.step(al, ar, bl, br);
    }
    /** Audit mark at the centre of the sample's ground cell. */
    static void markBand(String kind, double x, double y, double z) {
        // Does nothing unless audit is on. It snaps x and z to the centre of their cell: with a
        // cell of 0.25, x = 1.3 gives floor(5.2) = 5 and then 5.5 * 0.25 = 1.375.
        if (!GroundSnap.Audit.on) return;
        double c = GROUND_BAND.cell;
        GroundFx.mark(kind,
            (Math.floor(x / c) + 0.5) * c, y,
            (Math.floor(z / c) + 0.5) * c);
    }
    /** Strip vertex relative to the camera, lifted off the ground. */
    static void bandVtx(class_287 b, Matrix4f m, class_243 cp,
            double x, double y, double z, float u, float v, int col) {
        // Vertices are camera-relative, and the height adds GroundFx.lift at that x and z.
        Draw.vtx(b, m, (float) (x - cp.field_1352),
            (float) (y + GroundFx.lift(cp, x, z) - cp.field_1351),
            (float) (z - cp.field_1350), u, v, col);
    }
    /* ═══ Ask hit marker: wisps circling the ground point ════════ */
    @Environment(EnvType.CLIENT)
    static final class AskRing implements Fx.Effect {
        final class_243 at;
        final boolean ground;
        /**
         * The generation at creation time; the effect ends as soon as SpiritFx.gen changes.
         */
        final int born = SpiritFx.gen;
        int age;
        static final int OPEN = 5, LIFE = 42;
        AskRing(class_243 hit) {
            // snap to the ground below the hit if there is one
            class_243 g = GroundFx.ground(hit, 3.4);
            ground = g != null;
            at = g != null ? g : hit;
        }
        @Override public boolean tick() {
            if (born != SpiritFx.gen) return false;
            age++;
            // Every third tick, two red wisps at random angles on a 1.1-radius circle, just above
            // the marker point.
            if (age % 3 == 0) for (int i = 0; i < 2; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                SpiritFx.deco("curse_wisp",
                    at.method_1031(Math.cos(a) * 1.1, 0.05, Math.sin(a) * 1.1),
                    new class_243(0, 0.03, 0), 14).size(0.18f, 0.05f)
                    .color(ASK_RED, 0x3A0A0C).alpha(0.7f);
            }
            return age < LIFE;
        }
        @Override public void render(class_4587 ms, class_4184 cam,
                class_243 cp, float tick) {
            // particles only
        }
    }
    /* ═══ Tatari strip ════════════════════════════════════════════
     * Scrolling gold ground strip along the path, with rising motes. */
    @Environment(EnvType.CLIENT)
    static final class TatariField implements Fx.Effect {
        final int caster;
        final class_243 from, dir;
        final float len, w;
        final int life;
        int age;
        final int born = SpiritFx.gen;
        TatariField(int caster, class_243 from, class_243 dir, float len,
                float w, int life) {
            this.caster = caster; this.from = from; this.dir = dir;
            this.len = len; this.w = w; this.life = Math.max(10, life);
        }
        @Override public boolean tick() {
            if (born != SpiritFx.gen) return false;
            age++;
            if (age % 2 == 0) {
                // motes rising off the strip, only where there is ground
                double t = R.nextDouble() * len;
                class_243 p = from.method_1019(dir.method_1021(t))
                    .method_1031(R.nextGaussian() * w * 0.3, 0,
                        R.nextGaussian() * w * 0.3);
                double py = GroundFx.y(GROUND_BAND, p.field_1352, from.field_1351 + 0.2,
                    p.field_1350);
                if (!Double.isNaN(py)) SpiritFx.deco("glow_mote",
                    new class_243(p.field_1352, py + 0.1, p.field_1350),
                    new class_243(0, 0.03 + R.nextDouble() * 0.03, 0),
                    24 + R.nextInt(12))
                    .glow().size(0.09f, 0.02f)
                    .color(TATARI_GOLD, TATARI_MOSS).alpha(0.9f);
            }
            return age < life;
        }
        @Override public void render(class_4587 ms, class_4184 cam,
                class_243 cp, float tick) {
            float t = age + tick;
            float e = (float) Easing.outCubic(
                class_3532.method_15363(t / 6f, 0, 1));
            // The strip extends over its first 6 ticks and fades linearly over its last 20.
            float fade = t < life - 20 ? 1
                : class_3532.method_15363((life - t) / 20f, 0, 1);
            class_638 lvl =
                class_310.method_1551().field_1687;
            class_1297 c = lvl == null ? null
                : lvl.method_8469(caster);
            // When the caster is not loaded, the camera entity stands in as the entity argument,
            // so the strip still draws.
            if (c == null) c = class_310.method_1551().method_1560();
            if (c == null) return;
            // Alpha is 0.85 plus 0.15 times method_15374 of t * 0.35, and the texture scrolls at
            // speed -0.4.
            groundStrip(ms, cp, c, from, dir, len * e, w,
                fade * (0.85f + 0.15f
                    * class_3532.method_15374(t * 0.35f)),
                TATARI, TATARI_GOLD, -0.4f);
        }
    }
    /** Scrolling textured strip laid on the ground along from + dir,
        body pass in white, glow pass tinted `hi`. */
    static void groundStrip(class_4587 ms, class_243 cp,
            class_1297 c, class_243 from, class_243 dir,
            float len, float w, float a,
            class_2960 tex, int hi, float speed) {
        /* flatten the travel line onto the floor plane */
        class_243 fwd = new class_243(dir.field_1352, 0, dir.field_1350);
        // Nothing is drawn when dir has no horizontal part or the strip is shorter than 0.1.
        if (fwd.method_1027() < 1e-4 || len < 0.1f) return;
        fwd = fwd.method_1029();
        class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352)
            .method_1021(w / 2f);
        class_638 wd =
            class_310.method_1551().field_1687;
        if (wd == null) return;
        // Points step along the normalised horizontal forward, so the length is scaled by dir's
        // horizontal magnitude. For example, dir (0.6, 0.8, 0) with len 10 covers 6 blocks.
        double total = len * Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
        // About one segment per half block, clamped to 16..64: 6 blocks gives 12, raised to 16.
        int segs = class_3532.method_15340(
            (int) Math.ceil(total / 0.5), 16, 64);
        double[][] ds = bandY(from, fwd, side, total, segs, from.field_1351 + 0.2);
        // texture scroll driven by the world clock
        float scroll = (float) (wd.method_8510() % 80L / 80.0) * speed;
        // The texture repeats 9.6 times over the strip whatever its length. ra is the end-taper
        // length in segments, segs / 16.
        float us = 9.6f / segs, ra = segs / 16f;
        for (int pass = 0; pass < 2; pass++) {
            class_287 b = Draw.glow(tex,
                pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            Matrix4f m = ms.method_23760().method_23761();
            for (int i = 0; i < segs; i++) {
                if (!bandOk(ds, i)) continue;
                class_243 m0 = from.method_1019(fwd.method_1021(total * i / segs));
                class_243 m1 = from
                    .method_1019(fwd.method_1021(total * (i + 1) / segs));
                float u0 = scroll + us * i, u1 = scroll + us * (i + 1);
                // Alpha tapers near both ends and never drops below 0.3. With segs 16, ra is 1, so
                // only row 0 and row 16 are at 0.3 and the rest are at 1.
                float wa = class_3532.method_15363(Math.min(i, segs - i) / ra,
                    0.3f, 1f);
                float wb = class_3532.method_15363(
                    Math.min(i + 1, segs - i - 1) / ra, 0.3f, 1f);
                // Pass 0 draws the body alpha-blended in white; pass 1 adds a fainter glow in hi.
                int c0 = pass == 0
                    ? Draw.argb(0.85 * a * wa, 0xFFFFFF)
                    : Draw.argb(0.35 * a * wa, hi);
                int c1 = pass == 0
                    ? Draw.argb(0.85 * a * wb, 0xFFFFFF)
                    : Draw.argb(0.35 * a * wb, hi);
                // Quad corners run left to right at m0, then right to left at m1. The texture v is
                // 0 on the left rail and 1 on the right.
                bandVtx(b, m, cp, m0.field_1352 - side.field_1352, ds[i][0], m0.field_1350 - side.field_1350,
                    u0, 0, c0);
                bandVtx(b, m, cp, m0.field_1352 + side.field_1352, ds[i][1], m0.field_1350 + side.field_1350,
                    u0, 1, c0);
                bandVtx(b, m, cp, m1.field_1352 + side.field_1352, ds[i + 1][1],
                    m1.field_1350 + side.field_1350, u1, 1, c1);
                bandVtx(b, m, cp, m1.field_1352 - side.field_1352, ds[i + 1][0],
                    m1.field_1350 - side.field_1350, u1, 0, c1);
                /* audit marks for both rails */
                if (pass == 0) {
                    markBand("geto.tatari",
                        m0.field_1352 - side.field_1352, ds[i][0], m0.field_1350 - side.field_1350);
                    markBand("geto.tatari",
                        m1.field_1352 + side.field_1352, ds[i + 1][1], m1.field_1350 + side.field_1350);
                }
            }
            Draw.end();
        }
        RenderSystem.enableDepthTest();
    }
    /** Beam fire: swirl at the launch point (or a ring at the muzzle),
     *  burst at the end, and camera shake when close. */
    static void impact(Beam bm, boolean ex) {
        // Used only as the muzzle ring's axis when the beam has no launch point.
        Vector3f b3 = new Vector3f(
            (float) bm.dir.field_1352, (float) bm.dir.field_1351, (float) bm.dir.field_1350);
        if (bm.launch != null) {
            class_243 lp = bm.launch;
            class_243 n = bm.launchN == null ? bm.dir : bm.launchN;
            // Builds a basis across the launch normal, which falls back to the beam direction.
            // Crossing with +x replaces +y when the normal is near vertical.
            class_243 t1 = n.method_1036(Math.abs(n.field_1351) > 0.95
                ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
                .method_1029();
            class_243 t2 = n.method_1036(t1).method_1029();
            // 28 wisps between 0.6 and 1.2 times the launch radius, pulled inward and spun
            // tangentially, like a swirl closing on the launch point.
            for (int i = 0; i < 28; i++) {
                double a = R.nextDouble() * Math.PI * 2;
                double rr = bm.launchR * (0.6 + R.nextDouble() * 0.6);
                class_243 off = t1.method_1021(Math.cos(a) * rr)
                    .method_1019(t2.method_1021(Math.sin(a) * rr));
                class_243 vel = t1.method_1021(-Math.sin(a))
                    .method_1019(t2.method_1021(Math.cos(a)));
                SpiritFx.deco("curse_wisp", lp.method_1019(off),
                    off.method_1021(-0.14).method_1019(vel.method_1021(0.12)),
                    9 + R.nextInt(5)).size(0.4f, 0.05f)
                    .color(NIGHT, INK).alpha(0.85f).stretch(4).soft();
            }
        } else {
            Fx.ring3d(bm.from, b3, ex ? EXTRACT : VIOLET_HI, 0.15f,
                bm.w * 0.9f, 8, true);
        }
        class_243 end = bm.end;
        // 24 wisps burst from the beam's end point in random directions at speed 0.15 to 0.30.
        for (int i = 0; i < 24; i++) {
            class_243 v = new class_243(R.nextGaussian(), R.nextGaussian(),
                R.nextGaussian()).method_1029()
                .method_1021(0.15 + R.nextDouble() * 0.15);
            SpiritFx.deco("curse_wisp", end, v, 16 + R.nextInt(10))
                .size(0.25f, 0.7f).color(NIGHT, INK).alpha(0.85f)
                .drag(0.88f);
        }
        class_1297 pl = class_310.method_1551().method_1560();
        // The shake and flash apply only when the camera entity is within 30 blocks of the beam
        // origin.
        if (pl != null && pl.method_5707(bm.from) < 30 * 30) {
            PostFx.shake(0.55f, 12);
            PostFx.flash(VIOLET, 0.18f, 6);
        }
    }
    /* ═══ the vortex ══════════════════════════════════════════════
     * Shared by the charge and the fired beam's launch point. */
    /** Quad of the given size facing n at p, spun by rot about n. */
    static void disk(class_287 b, class_4587 ms, class_243 p, Vector3f n,
            float size, float rot, float u0, float v0, float u1, float v1,
            int argb) {
        // Pushes, moves to p, turns local +z onto n, then spins by rot about n. It writes a
        // centred quad in the local xy plane with v flipped, so the texture's top is at +y, and
        // pops again.
        ms.method_22903();
        ms.method_22904(p.field_1352, p.field_1351, p.field_1350);
        ms.method_22907(new Quaternionf()
            .rotationTo(new Vector3f(0, 0, 1), n).rotateZ(rot));
        Matrix4f m = ms.method_23760().method_23761();
        float h = size / 2f;
        Draw.vtx(b, m, -h, -h, 0, u0, v1, argb);
        Draw.vtx(b, m, h, -h, 0, u1, v1, argb);
        Draw.vtx(b, m, h, h, 0, u1, v0, argb);
        Draw.vtx(b, m, -h, h, 0, u0, v0, argb);
        ms.method_22909();
    }
    static void disk(class_287 b, class_4587 ms, class_243 p, Vector3f n,
            float size, float rot, int argb) {
        disk(b, ms, p, n, size, rot, 0, 0, 1, 1, argb);
    }
    /** Camera-facing ribbon through camera-relative points, width per
        point, narrowed toward both ends. */
    static void ribbonW(class_287 b, Matrix4f m, List<class_243> pts,
            float[] ws, int argb) {
        // The points are camera-relative, so the segment midpoint is the view direction. Crossing
        // it with the segment gives a side vector that keeps the ribbon facing the camera.
        int n = pts.size();
        for (int i = 0; i + 1 < n; i++) {
            class_243 p0 = pts.get(i);
            class_243 p1 = pts.get(i + 1);
            // across = segment direction × view direction to its midpoint
            class_243 side = p1.method_1020(p0)
                .method_1036(p0.method_1019(p1).method_1021(0.5));
            // Segments seen end-on, or of zero length, give no side direction and are skipped.
            if (side.method_1027() < 1e-9) continue;
            side = side.method_1029();
            float u0 = (float) i / (n - 1);
            float u1 = (float) (i + 1) / (n - 1);
            // Half-widths are scaled by 1 - 0.35|2u - 1|: 0.65 at both ends and 1 at the middle.
            // ws needs at least as many entries as pts.
            float h0 = ws[i] * 0.5f * (1 - 0.35f * Math.abs(2 * u0 - 1));
            float h1 = ws[i + 1] * 0.5f * (1 - 0.35f * Math.abs(2 * u1 - 1));
            Draw.quad(b, m, p0.method_1019(side.method_1021(h0)),
                p1.method_1019(side.method_1021(h1)),
                p1.method_1020(side.method_1021(h1)),
                p0.method_1020(side.method_1021(h0)), u0, 0, u1, 1, argb);
        }
    }
    static void drawVortex(class_4587 ms, class_4184 cam, class_243 cp,
            float t, class_243 ctr, class_243 n, float rad, int fed, float g,
            float spin, float flash, boolean ex, int xk, float alpha,
            boolean lite) {
        // tint colours the core glow; body, VIOLET mixed toward the tint, colours the additive
        // layer glow.
        int tint = tintOf(ex, xk);
        int body = layerTint(ex, xk);
        int q = PostFx.quality();
        // fades out as the camera moves into the disc
        float near = 0.03f + 0.97f * smooth01(
            (float) ((ctr.method_1022(cp) - 0.8 * rad) / rad));
        float a = alpha * near;
        if (a < 0.01f || rad < 0.05f) return;
        Vector3f nv = new Vector3f((float) n.field_1352,
            (float) n.field_1351, (float) n.field_1350);
        // All geometry is built relative to the camera position cp.
        class_243 c = ctr.method_1020(cp);
        class_243 u = n.method_1036(Math.abs(n.field_1351) > 0.95
            ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
        class_243 v = n.method_1036(u).method_1029();
        double depth = rad * 0.55;
        // dark backdrop behind the disc
        if (!lite && near > 0.6f) {
            disk(Draw.glow(Draw.BLOB, Draw.Blend.ALPHA, true), ms,
                c.method_1020(n.method_1021(rad * 0.35)), nv, rad * 2.9f, 0,
                Draw.argb((0.22 + 0.36 * g) * a, INK));
            Draw.end();
        }
        // nested spinning layers receding along -n
        int layers = lite ? 2 : q == 0 ? 3 : q == 1 ? 5 : 7;
        class_2960 tex = lite ? VORTEX : SKY;
        for (int pass = 0; pass < 2; pass++) {
            class_287 b = Draw.glow(tex,
                pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            // Layers are drawn from the deepest (k = 1) to the front (k = 0), so nearer alpha
            // layers cover deeper ones. The deepest layer is 58% of the front size and sits 0.55r
            // behind it.
            for (int i = layers - 1; i >= 0; i--) {
                float k = (float) i / Math.max(1, layers - 1);
                float size = 2 * rad * (1 - 0.42f * k);
                // Deeper layers spin up to 1.6 times faster, odd layers run at 0.8, and each index
                // adds a 1.7-radian offset so the layers don't line up.
                float rot = t * spin * (1 + 0.6f * k)
                    * (i % 2 == 0 ? 1 : 0.8f) + i * 1.7f;
                class_243 p = c.method_1020(n.method_1021(depth * k));
                // The additive glow pass skips deep layers. With 7 layers, k is i/6, so only i 0
                // to 3 (k up to 0.5) glow.
                if (pass == 1 && k > 0.55f) continue;
                // White alpha layers fade from 0.92 to 0.67 with depth. The glow brightens with
                // flash, dims with depth, and dims as growth rises.
                disk(b, ms, p, nv, size, rot, pass == 0
                    ? Draw.argb((0.92 - 0.25 * k) * a, 0xFFFFFF)
                    : Draw.argb((0.2 + 0.4 * flash) * (1 - 0.6 * k)
                        * (1 - 0.4 * g) * a, body));
            }
            Draw.end();
        }
        // shades spiralling inward
        if (!lite) {
            // Shade count is 6 + 2 per fed point, capped at 8, 16 or 28 by quality.
            int shades = Math.min(q == 0 ? 8 : q == 1 ? 16 : 28, 6 + fed * 2);
            class_287 b = Draw.glow(SHADE, Draw.Blend.ALPHA, true);
            for (int i = 0; i < shades; i++) {
                float r = 1 - class_3532.method_22450(
                    i * 0.618f + t * 0.011f * (1 + spin * 4));
                // The -log(r + 0.05) * 2.2 term turns inner shades further than outer ones, which
                // winds them into a spiral. For example, r = 1 adds about -0.11 radians and r =
                // 0.1 adds about 4.17.
                double ang = i * 2.39996 + t * spin * 1.3
                    - Math.log(r + 0.05) * 2.2;
                class_243 p = c.method_1019(u.method_1021(Math.cos(ang) * r * rad * 0.92))
                    .method_1019(v.method_1021(Math.sin(ang) * r * rad * 0.92))
                    .method_1020(n.method_1021(depth * (1 - r) * 0.8))
                    .method_1019(n.method_1021(0.05));
                float size = rad * (0.16f + 0.3f * r);
                // Shades fade in as r rises from 0 to 0.25 and fade out in the outer 0.12. At r =
                // 0.5 both factors are 1, giving 0.85a.
                float sa = smooth01(r / 0.25f) * smooth01((1 - r) / 0.12f)
                    * 0.85f * a;
                // Each shade takes one of four quarter-width cells of the SHADE texture, chosen by
                // i % 4.
                float u0 = i % 4 * 0.25f;
                Draw.billboard(b, ms, cam, p, size, size * 1.3f, (float) ang,
                    u0, 0, u0 + 0.25f, 1, Draw.argb(sa, 0xFFFFFF));
            }
            Draw.end();
        }
        // core
        disk(Draw.glow(SpiritFx.ORB, Draw.Blend.ALPHA, true), ms,
            c.method_1019(n.method_1021(0.06)), nv, rad * 0.62f, t * spin * 0.5f,
            0, 0, 0.5f, 1, Draw.argb(a, 0xFFFFFF));
        Draw.end();
        // The core is two small disks just in front of the disc: the left half of ORB
        // alpha-blended in white at 0.62r, then the right half additive in the tint at 0.8r,
        // spinning the other way and brightening with flash.
        disk(Draw.glow(SpiritFx.ORB, Draw.Blend.ADD, true), ms,
            c.method_1019(n.method_1021(0.07)), nv, rad * 0.8f, -t * spin * 0.4f,
            0.5f, 0, 1, 1, Draw.argb((0.55 + 0.4 * flash) * a, tint));
        Draw.end();
        // Kind overlays appear only in full mode: the ask kind adds a slowly turning ring drawn
        // twice, and the flame kind adds two counter-rotating SKY disks in flame colours.
        if (!lite && xk == X_ASK) {
            for (int pass = 0; pass < 2; pass++) {
                disk(Draw.glow(ASK_RING,
                    pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true), ms,
                    c.method_1019(n.method_1021(0.1)), nv, rad * 0.9f, t * 0.12f,
                    pass == 0 ? Draw.argb(0.75 * a, 0xFFFFFF)
                        : Draw.argb(0.4 * a, ASK_WHITE));
                Draw.end();
            }
        } else if (!lite && xk == X_FLAME) {
            class_287 b = Draw.glow(SKY, Draw.Blend.ADD, true);
            disk(b, ms, c.method_1019(n.method_1021(0.12)), nv, rad * 0.62f,
                -t * spin * 1.6f, Draw.argb(0.45 * a, FLAME));
            disk(b, ms, c.method_1019(n.method_1021(0.13)), nv, rad * 0.32f,
                t * spin * 2.2f, Draw.argb(0.4 * a, FLAME_HI));
            Draw.end();
        }
        RenderSystem.enableDepthTest();
    }
    /** First-person screen hint for the own charge while its vortex is
     *  off-screen. */
    static void hudHint(class_332 ctx, float td) {
        // Draws only when the local player is the camera entity and the perspective check on
        // field_1690 passes.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.method_1560() != mc.field_1724
            || !mc.field_1690.method_31044().method_31034()) return;
        Charge ch = CHARGES.get(mc.field_1724.method_5628());
        if (ch == null || ch.dead || ch.lastCenter == null) return;
        // Counts as on screen when the projected centre lies within 10% beyond the screen edges; a
        // null projection counts as off screen.
        float[] sp = Fx.project(ch.lastCenter);
        boolean onScreen = sp != null && sp[0] > -0.1f && sp[0] < 1.1f
            && sp[1] > -0.1f && sp[1] < 1.1f;
        // The hint eases 25% per frame toward 1 while the vortex is off screen and toward 0 while
        // it is on screen, so it fades rather than pops.
        ch.hint += ((onScreen ? 0 : 1) - ch.hint) * 0.25f;
        float fl = class_3532.method_15363(
            1 - (ch.age + td - ch.flashAge) / 6f, 0, 1);
        // Visibility is the hint weight times the opening ease times 0.5 to 1.0 by growth, and the
        // hint is skipped below 0.02.
        float a = ch.hint * ch.open(td)
            * (0.5f + 0.5f * class_3532.method_16439(td, ch.prevGrow, ch.grow));
        if (a < 0.02f) return;
        int w = ctx.method_51421();
        // A dark gradient band at the top of the screen, 9% to 16% of its height by growth, fading
        // to clear at its lower edge.
        ctx.method_25296(0, 0, w,
            (int) (ctx.method_51443() * (0.09f + 0.07f * ch.grow)),
            Draw.argb((0.5 + 0.2 * fl) * a, INK), Draw.argb(0.0, INK));
        // The spiral is 34% to 46% of the screen width, centred horizontally with 30% of its size
        // above the top edge. It spins at the same fed-based rate as the vortex before release.
        float size = w * (0.34f + 0.12f * ch.grow);
        class_4587 ms = ctx.method_51448();
        ms.method_22903();
        ms.method_46416(w / 2f, -size * 0.3f, 0);
        ms.method_22907(class_7833.field_40718.rotation(
            (ch.age + td) * (0.05f + 0.01f * Math.min(16, ch.fed))));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int tint = tintOf(ch.ex, ch.xk);
        // The tint is lightened toward white: red = 0.55 + 0.45 * r / 255, and so on. The shader
        // colour is reset to white after the draw because it would otherwise carry into later GUI
        // drawing.
        RenderSystem.setShaderColor(
            0.55f + 0.45f * (tint >> 16 & 0xff) / 255f,
            0.55f + 0.45f * (tint >> 8 & 0xff) / 255f,
            0.6f + 0.4f * (tint & 0xff) / 255f,
            (0.42f + 0.25f * fl) * a);
        int s = Math.round(size);
        // Draws the whole 256x256 SKY texture scaled to s, centred on the rotated origin.
        ctx.method_25293(SKY, -s / 2, -s / 2, s, s, 0, 0, 256, 256, 256, 256);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        ms.method_22909();
        hints++;
    }
    /** Aim line on the ground from the caster along dir. */
    static void groundLine(class_4587 ms, class_243 cp, class_1297 c,
            class_243 from, class_243 dir, float len, float w, float a,
            boolean fixed) {
        // Same strip layout as groundStrip, with 12 to 64 segments and ground sampled from the
        // caster's method_23318 height plus 1.2.
        class_243 fwd = new class_243(dir.field_1352, 0, dir.field_1350);
        if (fwd.method_1027() < 1e-4) return;
        fwd = fwd.method_1029();
        class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352)
            .method_1021(w / 2f);
        class_638 wd =
            class_310.method_1551().field_1687;
        if (wd == null) return;
        double total = len * Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350);
        int segs = class_3532.method_15340(
            (int) Math.ceil(total / 0.5), 12, 64);
        double[][] ds = bandY(from, fwd, side, total, segs, c.method_23318() + 1.2);
        // Scrolls on a 40-tick cycle in the negative direction, twice as fast once the aim is
        // fixed.
        float scroll = (float) (wd.method_8510() % 40L / 40.0) * (fixed ? -2 : -1);
        // The LINE texture repeats 6 times along the line whatever its length.
        float us = 6f / segs;
        for (int pass = 0; pass < 2; pass++) {
            class_287 b = Draw.glow(LINE,
                pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
            Matrix4f m = ms.method_23760().method_23761();
            for (int i = 0; i < segs; i++) {
                if (!bandOk(ds, i)) continue;
                class_243 m0 = from.method_1019(fwd.method_1021(total * i / segs));
                class_243 m1 = from
                    .method_1019(fwd.method_1021(total * (i + 1) / segs));
                float u0 = scroll + us * i, u1 = scroll + us * (i + 1);
                // fades to half along the line
                float fa = 1 - (float) i / segs * 0.5f;
                float fb = 1 - (float) (i + 1) / segs * 0.5f;
                // The additive violet pass brightens from 0.45 to 0.8 once the aim is fixed.
                int c0 = pass == 0
                    ? Draw.argb(0.75 * a * fa, NIGHT)
                    : Draw.argb((fixed ? 0.8 : 0.45) * a * fa, VIOLET);
                int c1 = pass == 0
                    ? Draw.argb(0.75 * a * fb, NIGHT)
                    : Draw.argb((fixed ? 0.8 : 0.45) * a * fb, VIOLET);
                bandVtx(b, m, cp, m0.field_1352 - side.field_1352, ds[i][0], m0.field_1350 - side.field_1350,
                    u0, 0, c0);
                bandVtx(b, m, cp, m0.field_1352 + side.field_1352, ds[i][1], m0.field_1350 + side.field_1350,
                    u0, 1, c0);
                bandVtx(b, m, cp, m1.field_1352 + side.field_1352, ds[i + 1][1],
                    m1.field_1350 + side.field_1350, u1, 1, c1);
                bandVtx(b, m, cp, m1.field_1352 - side.field_1352, ds[i + 1][0],
                    m1.field_1350 - side.field_1350, u1, 0, c1);
                if (pass == 0) {
                    markBand("geto.line",
                        m0.field_1352 - side.field_1352, ds[i][0], m0.field_1350 - side.field_1350);
                    markBand("geto.line",
                        m1.field_1352 + side.field_1352, ds[i + 1][1], m1.field_1350 + side.field_1350);
                }
            }
            Draw.end();
        }
        RenderSystem.enableDepthTest();
        lines++;
    }
    /** Fired beam: a curve out of the vortex (when there was one), then
     *  a straight line to the end. */
    @Environment(EnvType.CLIENT)
    static final class Beam implements Fx.Effect {
        final class_243 from, dir, end;
        final float len, w;
        final int fed, xk;
        final boolean ex;
        @Nullable final class_243 launch;
        @Nullable final class_243 launchN;
        final float launchR;
        final class_243 lineFrom;
        final float lineLen, curveLen, total;
        final List<class_243> curve = new ArrayList<>();
        final float[] curveAcc;
        int age;
        /**
         * The head reaches the end in REACH ticks and holds for HOLD ticks, then fades over FADE,
         * so the effect lasts 24 ticks. The tail starts eating the curve one tick after REACH and
         * needs MERGE ticks to reach the line.
         */
        static final int REACH = 4, HOLD = 6, FADE = 14, MERGE = 5;
        /**
         * A beam with no launch point starts its line START blocks along dir. A launched beam's
         * curve joins the line MERGE_AT blocks along dir.
         */
        static final float START = 1.2f, MERGE_AT = 3.0f;
        Beam(class_243 from, class_243 dir, float len, float w, int fed,
                boolean ex, int xk, @Nullable class_243 launch,
                @Nullable class_243 launchN, float launchR,
                @Nullable class_1297 caster) {
            this.from = from; this.dir = dir; this.len = len; this.w = w;
            this.fed = fed; this.ex = ex; this.xk = xk;
            end = from.method_1019(dir.method_1021(len));
            this.launch = launch; this.launchN = launchN;
            this.launchR = launchR;
            if (launch != null) {
                // For example, len 20 puts lineFrom 3 along dir with a line of 17; len 2 puts it
                // at the end with a line of 0.
                float merge = Math.min(len, MERGE_AT);
                lineFrom = from.method_1019(dir.method_1021(merge));
                lineLen = Math.max(0, len - merge);
                // cubic bezier: vortex → above the caster → behind the line start → line start
                class_243 fwd = fwdOf(caster != null ? caster.method_36454() : yawOf(dir));
                class_243 c1 = (caster != null ? caster.method_19538()
                        : from.method_1023(0, 1.27, 0))
                    .method_1031(0, (caster != null ? caster.method_5751() : 1.62) + 1.5, 0)
                    .method_1019(rightOf(fwd).method_1021(1.1));
                class_243 c2 = lineFrom.method_1020(dir.method_1021(1.6));
                // Samples the cubic Bezier at 21 points (s = 0, 0.05, ..., 1), weighted (1-s)^3,
                // 3(1-s)^2 s, 3(1-s)s^2 and s^3.
                int steps = 20;
                for (int i = 0; i <= steps; i++) {
                    double s = (double) i / steps;
                    double r = 1 - s;
                    curve.add(launch.method_1021(r * r * r)
                        .method_1019(c1.method_1021(3 * r * r * s))
                        .method_1019(c2.method_1021(3 * r * s * s))
                        .method_1019(lineFrom.method_1021(s * s * s)));
                }
                // cumulative arc length along the curve
                curveAcc = new float[curve.size()];
                float acc = 0;
                for (int i = 1; i < curve.size(); i++) {
                    acc += (float) curve.get(i).method_1022(curve.get(i - 1));
                    curveAcc[i] = acc;
                }
                curveLen = acc;
            } else {
                // For example, len 0.5 puts lineFrom at 0.5 with a line of 0, because lineLen
                // never goes negative.
                lineFrom = from.method_1019(dir.method_1021(Math.min(len, START)));
                lineLen = Math.max(0, len - START);
                curveAcc = new float[0];
                curveLen = 0;
            }
            // Total path length: the curve, then the straight part.
            total = curveLen + lineLen;
        }
        /** Point at arc distance d: on the curve, then on the line. */
        class_243 at(double d) {
            // On the curve, this finds the first sample whose cumulative length reaches d and
            // interpolates inside that step. A zero-length step gives k = 0.
            if (d <= curveLen && curve.size() > 1) {
                int i = 1;
                while (i < curveAcc.length - 1 && curveAcc[i] < d) i++;
                float a0 = curveAcc[i - 1], a1 = curveAcc[i];
                double k = a1 > a0
                    ? class_3532.method_15350((d - a0) / (a1 - a0), 0, 1) : 0;
                return curve.get(i - 1).method_35590(curve.get(i), k);
            }
            // Beyond the curve, d is measured from lineFrom and clamped to the line. For example,
            // curveLen 4 and d 5 give lineFrom + dir.
            return lineFrom.method_1019(dir.method_1021(
                class_3532.method_15350(d - curveLen, 0, lineLen)));
        }
        class_243 tangent(double d) {
            // On the straight part this returns dir as given. On the curve it takes a central
            // difference over ±0.08 of arc, clamped to the path, and falls back to dir when the
            // two points coincide.
            if (d >= curveLen) return dir;
            class_243 t = at(Math.min(total, d + 0.08))
                .method_1020(at(Math.max(0, d - 0.08)));
            return t.method_1027() < 1e-8 ? dir : t.method_1029();
        }
        /** Radius at d: wider near the launch vortex along the curve. */
        float radAt(double d, float r) {
            // Along the curve the radius eases from max(r, 0.7 * launchR) at the vortex down to r
            // where the curve meets the line.
            if (launch == null || d >= curveLen || curveLen <= 0) return r;
            return class_3532.method_16439(smooth01((float) (d / curveLen)),
                Math.max(r, launchR * 0.7f), r);
        }
        float head(float t) {
            // The head covers the whole path by tick REACH.
            return total * (float) Easing.outCubic(
                class_3532.method_15363(t / REACH, 0, 1));
        }
        float tail(float t) {
            // For launched beams the tail sweeps from 0 to curveLen between t = 5 and t = 10,
            // leaving only the straight part. Beams without a launch point always start at 0.
            return launch == null ? 0
                : curveLen * (float) Easing.inOutSine(class_3532.method_15363(
                    (t - REACH - 1) / MERGE, 0, 1));
        }
        /**
         * Matches tintOf for known kinds but returns EXTRACT instead of VIOLET for the rest.
         */
        int exColor() {
            return xk == X_ASK ? ASK_RED : xk == X_TATARI ? TATARI_GOLD
                : xk == X_FLAME ? FLAME : xk == X_WARP ? WARP_RED : EXTRACT;
        }
        @Override public boolean tick() {
            age++;
            // lingering wisps along the straight part
            if (age > REACH + HOLD && age % 2 == 0 && lineLen > 0) {
                for (int i = 0; i < 4; i++) {
                    SpiritFx.deco("curse_wisp",
                        lineFrom.method_1019(dir.method_1021(R.nextDouble() * lineLen))
                            .method_1031(R.nextGaussian() * w * 0.3,
                                R.nextGaussian() * w * 0.3,
                                R.nextGaussian() * w * 0.3),
                        new class_243(R.nextGaussian() * 0.01, 0.015,
                            R.nextGaussian() * 0.01), 24)
                        .size(0.2f, 0.5f).color(NIGHT, INK).alpha(0.5f);
                }
            }
            // flames along the advancing part of the beam
            if (xk == X_FLAME && age <= REACH + HOLD) {
                float head = head(age);
                float lo = Math.max(tail(age), curveLen * 0.5f);
                for (int i = 0; i < 6 && head > lo; i++) {
                    SpiritFx.deco("jogo_flame",
                        at(lo + R.nextDouble() * (head - lo))
                            .method_1031(R.nextGaussian() * w * 0.25,
                                R.nextGaussian() * w * 0.25,
                                R.nextGaussian() * w * 0.25),
                        new class_243(R.nextGaussian() * 0.03, 0.05,
                            R.nextGaussian() * 0.03), 8 + R.nextInt(6))
                        .glow().size(0.45f, 0.1f).color(FLAME_HI, FLAME)
                        .alpha(0.9f);
                }
            }
            return age < REACH + HOLD + FADE;
        }
        @Override public void render(class_4587 ms, class_4184 cam, class_243 cp,
                float tick) {
            float t = age + tick;
            // Full until tick 10, then an inCubic fade over 14 ticks; the radius narrows to 60% of
            // the half-width as it fades.
            float fade = t < REACH + HOLD ? 1
                : (float) (1 - Easing.inCubic(class_3532.method_15363(
                    (t - REACH - HOLD) / FADE, 0, 1)));
            float r = w / 2f * (0.6f + 0.4f * fade);
            float head = head(t), tail = tail(t);
            Matrix4f m = ms.method_23760().method_23761();
            if (head - tail > 0.05f) {
                // At least 16 samples, or 4 per block of visible span: a 20-block span gives 80.
                int segs = Math.max(16, (int) ((head - tail) * 4));
                class_243[] pts = new class_243[segs + 1];
                class_243[] us = new class_243[segs + 1];
                class_243[] vs = new class_243[segs + 1];
                float[] rs = new float[segs + 1];
                float[] ds = new float[segs + 1];
                float[] near = new float[segs + 1];
                for (int i = 0; i <= segs; i++) {
                    float d = tail + (head - tail) * i / segs;
                    ds[i] = d;
                    pts[i] = at(d);
                    class_243 tg = tangent(d);
                    us[i] = tg.method_1036(Math.abs(tg.field_1351) > 0.95
                        ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
                        .method_1029();
                    vs[i] = tg.method_1036(us[i]).method_1029();
                    rs[i] = radAt(d, r);
                    // Samples near the camera shrink both band offset and width, down to 12% of
                    // normal, so the beam doesn't fill the view when it passes close.
                    near[i] = class_3532.method_15363(
                        (float) ((pts[i].method_1022(cp) - 0.6) / 2.6), 0.12f, 1);
                }
                // three bands twisting around the path
                for (int pass = 0; pass < 2; pass++) {
                    class_287 b = Draw.glow(BAND,
                        pass == 0 ? Draw.Blend.ALPHA : Draw.Blend.ADD, true);
                    // Three bands 120° apart twist with distance and time. Pass 0 is wide and
                    // further out; pass 1 is narrower and closer in, and its first band takes
                    // exColor when ex is set.
                    for (int k = 0; k < 3; k++) {
                        List<class_243> band = new ArrayList<>();
                        float[] ws = new float[segs + 1];
                        for (int i = 0; i <= segs; i++) {
                            double ang = ds[i] * 0.9 - t * 0.55
                                + k * Math.PI * 2 / 3;
                            double off = rs[i] * (pass == 0 ? 0.75 : 0.45)
                                * (0.7 + 0.3 * Math.sin(ds[i] * 0.4 + t))
                                * near[i];
                            band.add(pts[i].method_1019(us[i].method_1021(Math.cos(ang) * off))
                                .method_1019(vs[i].method_1021(Math.sin(ang) * off))
                                .method_1020(cp));
                            ws[i] = rs[i] * (pass == 0 ? 1.1f : 0.6f) * near[i];
                        }
                        ribbonW(b, m, band, ws, pass == 0
                            ? Draw.argb(0.92 * fade, 0xFFFFFF)
                            : Draw.argb(0.55 * fade,
                                ex && k == 0 ? exColor() : VIOLET));
                    }
                    Draw.end();
                }
                // Flame kind adds an additive ember ribbon along the centre line, 0.55 times the
                // radius.
                if (xk == X_FLAME) {
                    class_287 b = Draw.glow(EMBER, Draw.Blend.ADD, true);
                    List<class_243> core = new ArrayList<>();
                    float[] ws = new float[segs + 1];
                    for (int i = 0; i <= segs; i++) {
                        core.add(pts[i].method_1020(cp));
                        ws[i] = rs[i] * 0.55f * near[i];
                    }
                    ribbonW(b, m, core, ws, Draw.argb(0.85 * fade, 0xFFFFFF));
                    Draw.end();
                }
                // shades drifting along the beam
                class_287 b = Draw.glow(SHADE, Draw.Blend.ALPHA, true);
                // Shade count is 2 plus the fed count, up to 12. Each shade's position loops along
                // the visible span over time, and beams without a launch point keep the first 1.8
                // blocks clear.
                int shades = Math.min(12, 2 + fed);
                for (int i = 0; i < shades; i++) {
                    float d = tail + (i * 0.37f + t * 0.06f) % 1f * (head - tail);
                    if (launch == null && d < 1.8f) continue;
                    class_243 p = at(d);
                    class_243 tg = tangent(d);
                    class_243 su = tg.method_1036(Math.abs(tg.field_1351) > 0.95
                        ? new class_243(1, 0, 0) : new class_243(0, 1, 0))
                        .method_1029();
                    class_243 sv = tg.method_1036(su).method_1029();
                    float rr = radAt(d, r);
                    float fa = class_3532.method_15363(
                        (float) ((p.method_1022(cp) - 0.6) / 2.6), 0, 1);
                    class_243 q = p.method_1019(su.method_1021(Math.cos(i * 2.1) * rr * 0.3))
                        .method_1019(sv.method_1021(Math.sin(i * 2.1) * rr * 0.3))
                        .method_1020(cp);
                    float size = rr * 0.9f;
                    Draw.billboard(b, ms, cam, q, size, size * 1.3f,
                        (float) (i * 0.7), i % 4 * 0.25f, 0,
                        i % 4 * 0.25f + 0.25f, 1,
                        Draw.argb(0.55 * fade * fa, 0xFFFFFF));
                }
                Draw.end();
            }
            // small vortex riding the head out of the launch point
            if (launch != null && t < 6f) {
                float open = (float) Easing.outCubic(
                    class_3532.method_15363(t / REACH, 0, 1));
                float fa = 1 - class_3532.method_15363((t - REACH) / 2f, 0, 1);
                class_243 p = at(head);
                float rad = class_3532.method_16439(open, launchR,
                    Math.max(w * 0.8f, 0.6f));
                drawVortex(ms, cam, cp, t, p, tangent(head).method_1021(-1), rad,
                    fed, 0, 0.5f, 1 - open, ex, xk, fa, true);
            }
            RenderSystem.enableDepthTest();
        }
    }
}
