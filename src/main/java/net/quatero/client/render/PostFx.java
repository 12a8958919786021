/*
 * Drives one managed post-processing effect from CPU-side state. Callers start timed events
 * (flash, shock, shake, ecstasy, FOV kick), which store a start time from ClientState.now(), and
 * they fill per-frame slot arrays (lens, haze, twist, glitch and others), which resetFrame returns
 * to neutral. Each frame, render repairs non-finite inputs and derives fade amounts from elapsed
 * time. It then gates effects by quality, skips all work when every input is neutral, and
 * otherwise uploads the uniforms and draws the chain. While shaderPack reports an active pack,
 * render returns early and hudFallback draws grade and flash as overlays; fov and applyShake feed
 * camera transforms from the same timers.
 */
package net.quatero.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.IntSupplier;

import ladysnake.satin.api.managed.ManagedShaderEffect;
import ladysnake.satin.api.managed.ShaderEffectManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.skill.SkillBreak;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/** Manages the fullscreen post chain and all its CPU-driven uniforms. */
@Environment(EnvType.CLIENT)
public final class PostFx {
    private PostFx() {}

    /**
     * Registered once, at class load, with the shader effect manager; every uniform write in
     * render targets this single instance.
     */
    private static final ManagedShaderEffect IMPACT;

    static {
        IMPACT = ShaderEffectManager.getInstance().manage(Quatero.id("shaders/post/impact.json"));
    }

    /**
     * Start times of -100 and durations of 1 put each timer's span [start, start + dur] far before
     * a current clock near zero or later, so no event reads as running before its first trigger.
     */
    private static double flashStart = -100, shockStart = -100, shakeStart = -100, ecstasyStart = -100;
    private static int flashRgb, flashDur = 1, shockDur = 1, shakeDur = 1, ecstasyDur = 1;
    private static float flashAmt, shockX, shockY, shockStr, shakeAmt;

    public static float toneVignette;
    public static float toneSaturation = 1f;
    public static float grade;
    public static float mono;
    public static float invert;
    public static float desat;
    public static float negGrade;
    /**
     * Only slice[3] is the amount, which quality 0 forces to zero; slice[0..2] are passed through
     * unchanged.
     */
    public static final float[] slice = new float[4];
    /**
     * Packed as 0xRRGGBB; render and hudFallback unpack it one channel at a time.
     */
    public static int gradeRgb = 0x78070A;
    /** Lens slots as [x, y, radius, strength]. */
    public static final float[][] lens = new float[4][4];
    /** Priority of the lens currently held in each slot. */
    private static final int[] lensPriority = new int[4];
    /**
     * For twist and glitch, render sends components 2 and 3 as zero unless lensOn is true.
     */
    public static final float[] twist = new float[4];
    public static final float[] glitch = new float[4];
    public static float keepHue;
    /**
     * smear[0] both counts toward lensOn and is zeroed without it, while smear[1] is always sent
     * as is.
     */
    public static final float[] smear = new float[2];
    public static final float[] streak = new float[4];
    public static final float[] ink = new float[]{0f, 0f, 0.5f, 0.5f};
    public static final float[] invertTone = new float[4];
    /**
     * When true, grade keeps its amount even at quality 0 and never drives the vignette.
     */
    public static boolean gradeOwnTone;
    /**
     * Four haze slots; render scales each slot's component 3 by motion(0.35f) and zeroes
     * components 2 and 3 unless hazeOn.
     */
    public static final float[][] haze = new float[4][4];
    public static final float[] hazeTall = new float[4];
    /**
     * Uniform names indexed by lens slot, so lens[i] is uploaded as LENS_U[i].
     */
    private static final String[] LENS_U = {"Lens0", "Lens1", "Lens2", "Lens3"};

    private static final class_2960 INK_TEX = Quatero.id("textures/fx/ink_noise.png");
    /** Resolved lazily, when the ink sampler is bound. */
    private static final IntSupplier INK_GL = () ->
            class_310.method_1551().method_1531().method_4619(INK_TEX).method_4624();

    /** Counts non-finite values repaired by sanitize(). */
    public static int nanDropped;

    /** Resets the per-frame effect slots to their neutral values. */
    public static void resetFrame() {
        for (int i = 0; i < 4; i++) {
            lens[i][0] = lens[i][1] = 0.5f;
            lens[i][2] = lens[i][3] = 0f;
            // MIN_VALUE means a stale priority never outranks a newcomer; lens() must run after
            // resetFrame each frame, since only resetFrame clears these priorities.
            lensPriority[i] = Integer.MIN_VALUE;
        }
        twist[0] = twist[1] = 0.5f;
        twist[2] = twist[3] = 0f;
        glitch[0] = glitch[1] = 0.5f;
        glitch[2] = glitch[3] = 0f;
        keepHue = 0;
        smear[0] = smear[1] = 0f;
        streak[0] = streak[1] = 0.5f;
        streak[2] = streak[3] = 0f;
        ink[0] = 0f;
        ink[1] = 0f;
        ink[2] = ink[3] = 0.5f;
        invertTone[0] = invertTone[1] = invertTone[2] = invertTone[3] = 0f;
        gradeOwnTone = false;
        for (float[] h : haze) { h[0] = h[1] = 0.5f; h[2] = h[3] = 0f; }
        Arrays.fill(hazeTall, 0f);
    }

    /**
     * Adds one lens this frame.
     *
     * @param priority empty slots are used first; otherwise a lens with higher priority, or equal priority and
     *                 greater absolute strength, replaces the weakest such slot.
     * @return {@code true} if the lens got a slot this frame.
     */
    public static boolean lens(float x, float y, float radius, float strength, int priority) {
        // A slot counts as empty when its radius is at or below zero, so zero-radius input is
        // refused rather than stored as an empty slot.
        if (radius <= 0f || strength == 0f) return false;
        int slot = -1;
        // An empty slot is taken first, lowest index first, before any priority comparison.
        for (int i = 0; i < 4 && slot < 0; i++) if (lens[i][2] <= 0f) slot = i;
        if (slot < 0) {
            // Among slots the newcomer may replace, the loop keeps the lowest priority, breaking
            // ties by the smallest absolute strength. Example: slots 1 and 2 both hold priority 1,
            // with strengths 0.4 and -0.2, and a newcomer has priority 2; slot 2 is chosen because
            // 0.2 < 0.4.
            for (int i = 0; i < 4; i++) {
                boolean replace = lensPriority[i] < priority
                        || lensPriority[i] == priority
                        && Math.abs(lens[i][3]) < Math.abs(strength);
                if (replace && (slot < 0 || lensPriority[i] < lensPriority[slot]
                        || lensPriority[i] == lensPriority[slot]
                        && Math.abs(lens[i][3]) < Math.abs(lens[slot][3])))
                    slot = i;
            }
        }
        // Every slot outranks the newcomer, so the existing lenses stay untouched.
        if (slot < 0) return false;
        lens[slot][0] = x; lens[slot][1] = y; lens[slot][2] = radius; lens[slot][3] = strength;
        lensPriority[slot] = priority;
        return true;
    }

    /** True for NaN or infinite values. */
    private static boolean bad(float v) {
        return !Float.isFinite(v);
    }

    private static boolean bad(float[] a) {
        for (float v : a) {
            if (bad(v)) return true;
        }
        return false;
    }

    /** Resets every effect input holding a non-finite value to its neutral state. */
    static void sanitize() {
        // Each repaired array or group adds one to nanDropped, however many of its values were
        // bad.
        for (int i = 0; i < 4; i++) if (bad(lens[i])) { lens[i][0] = lens[i][1] = 0.5f; lens[i][2] = lens[i][3] = 0f; nanDropped++; }
        for (float[] h : haze) if (bad(h)) { h[0] = h[1] = 0.5f; h[2] = h[3] = 0f; nanDropped++; }
        if (bad(twist)) { twist[0] = twist[1] = 0.5f; twist[2] = twist[3] = 0f; nanDropped++; }
        if (bad(glitch)) { glitch[0] = glitch[1] = 0.5f; glitch[2] = glitch[3] = 0f; nanDropped++; }
        if (bad(streak)) { streak[0] = streak[1] = 0.5f; streak[2] = streak[3] = 0f; nanDropped++; }
        if (bad(ink)) { ink[0] = ink[1] = 0f; ink[2] = ink[3] = 0.5f; nanDropped++; }
        if (bad(smear)) { smear[0] = smear[1] = 0f; nanDropped++; }
        if (bad(slice)) { Arrays.fill(slice, 0f); nanDropped++; }
        if (bad(invertTone)) { Arrays.fill(invertTone, 0f); nanDropped++; }
        if (bad(hazeTall)) { Arrays.fill(hazeTall, 0f); nanDropped++; }
        // The shock position and strength are repaired together, so a bad strength also recenters
        // the position at 0.5, 0.5.
        if (bad(shockX) || bad(shockY) || bad(shockStr)) { shockX = shockY = 0.5f; shockStr = 0f; nanDropped++; }
        if (bad(flashAmt)) { flashAmt = 0f; nanDropped++; }
        if (bad(toneSaturation)) { toneSaturation = 1f; nanDropped++; }
        if (bad(toneVignette)) { toneVignette = 0f; nanDropped++; }
        if (bad(keepHue)) { keepHue = 0f; nanDropped++; }
        if (bad(grade)) { grade = 0f; nanDropped++; }
        if (bad(mono)) { mono = 0f; nanDropped++; }
        if (bad(invert)) { invert = 0f; nanDropped++; }
        if (bad(desat)) { desat = 0f; nanDropped++; }
        if (bad(negGrade)) { negGrade = 0f; nanDropped++; }
    }

    public static void flash(int rgb, float amount, int dur) {
        // A new flash replaces the running one outright. Under reduce-motion its amount is halved,
        // so 0.8 becomes 0.4.
        flashRgb = rgb; flashAmt = amount * motion(0.5f);
        flashDur = dur; flashStart = ClientState.now();
    }

    /** Scale for screen effects: {@code reduced} when reduce-motion is enabled, otherwise 1. */
    public static float motion(float reduced) {
        return Quatero.CONFIG.reduceMotion ? reduced : 1f;
    }

    public static void shock(float x, float y, float strength, int dur) {
        shockX = x; shockY = y; shockStr = strength;
        shockDur = dur; shockStart = ClientState.now();
    }

    /** Screen shake; keeps the stronger of the new amount and the still-running one. */
    public static void shake(float amount, int dur) {
        double now = ClientState.now();
        // Example: a shake of 1.0 with Easing.prog at 0.5 keeps 0.5; a new amount of 0.3 loses to
        // it, so shakeAmt stays 0.5 and then decays afresh over the new duration.
        shakeAmt = Math.max(amount, shakeAmt * (float)(1.0 - Easing.prog(now, shakeStart, shakeStart + shakeDur)));
        shakeDur = dur; shakeStart = now;
    }

    public static void ecstasy(int dur) {
        ecstasyDur = dur; ecstasyStart = ClientState.now();
    }

    // Camera FOV kick; fov() returns this frame's FOV multiplier.
    private static double fovAt = -100;
    private static float fovAmt, fovIn = 2, fovOut = 1;
    private static Boolean irisLoaded;
    private static Object irisApi;
    private static Method irisInUse;

    public static void kickFov(float amount, int in, int out) {
        fovAt = ClientState.now(); fovAmt = amount;
        // Both phases are clamped to at least 1 tick, so the divisions by fovIn and fovOut in
        // fov() never divide by zero.
        fovIn = Math.max(1, in); fovOut = Math.max(1, out);
    }

    public static double fov(float td) {
        double a = ClientState.time(td) - fovAt;
        // Outside the kick window the multiplier is exactly 1.
        if (a < 0 || a > fovIn + fovOut) return 1.0;
        // k rises through outCubic over fovIn and falls through inOutSine over fovOut. With amount
        // 0.1 the result dips toward 0.9, or toward 0.97 under reduce-motion.
        double k = a < fovIn ? Easing.outCubic(a / fovIn)
                : 1.0 - Easing.inOutSine((a - fovIn) / fovOut);
        return 1.0 - fovAmt * motion(0.3f) * k;
    }

    public static int quality() {
        // Clamps the configured level to 0..2, so 5 gives 2 and -1 gives 0.
        return Math.max(0, Math.min(2, Quatero.CONFIG.fxQuality));
    }

    private static long packCheckedAt = Long.MIN_VALUE;
    private static boolean packInUse;

    /**
     * Whether an Iris shader pack is active, re-checked at most every 20 ticks. The post chain is skipped while true.
     */
    public static boolean shaderPack() {
        // Null means Iris has not been probed yet; the probe runs once and its outcome is kept for
        // the session.
        if (irisLoaded == null) {
            irisLoaded = FabricLoader.getInstance().isModLoaded("iris");
            if (irisLoaded) {
                // Reflection keeps Iris an optional dependency.
                try {
                    Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    irisApi = c.getMethod("getInstance").invoke(null);
                    irisInUse = c.getMethod("isShaderPackInUse");
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // Any reflection failure marks Iris as absent for good, so the property check
                    // below takes over.
                    irisLoaded = false;
                }
            }
        }
        // Without Iris, the system property quatero.fakeShaderPack can force shader-pack mode.
        if (!irisLoaded) return Boolean.getBoolean("quatero.fakeShaderPack");
        long now = ClientState.ticks;
        // A tick counter that has moved backwards (now < packCheckedAt) forces a recheck instead
        // of freezing the cached answer.
        if (packCheckedAt == Long.MIN_VALUE || now - packCheckedAt >= 20 || now < packCheckedAt) {
            packCheckedAt = now;
            // A failed invocation counts as no pack, which lets the post chain run.
            try { packInUse = (Boolean) irisInUse.invoke(irisApi); }
            catch (ReflectiveOperationException | RuntimeException e) { packInUse = false; }
        }
        return packInUse;
    }

    private static float flashNow(double time) {
        // Fades from flashAmt to zero along outCubic over flashDur; render and hudFallback both
        // use it.
        return flashAmt * (float)(1.0 - Easing.outCubic(
                Easing.prog(time, flashStart, flashStart + flashDur)));
    }

    public static void render(float td) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        // Defer to a shader pack before any other work.
        if (shaderPack()) return;
        // sanitize runs before any field is read, so NaN or infinite inputs do not reach the
        // uniforms, unless SkillBreak.on("oldblue") is true.
        if (!SkillBreak.on("oldblue")) sanitize();
        double time = ClientState.time(td);

        float flash = flashNow(time);

        double p = Easing.prog(time, shockStart, shockStart + shockDur);
        // Shock fades linearly: with strength 2 and p at 0.25, shock is 1.5.
        float shock = p >= 1 ? 0f : shockStr * (float)(1.0 - p);
        double pe = Easing.prog(time, ecstasyStart, ecstasyStart + ecstasyDur);
        // The pulse follows a half sine, peaking at 1 when pe is 0.5 and returning to 0 at the
        // end.
        float pulse = pe >= 1 ? 0f : (float)Math.sin(pe * Math.PI);

        // Example: full shock (1) and peak pulse (1) give an aberration of 2.3.
        float aberration = shock * 1.5f + pulse * 0.8f;
        float saturation = toneSaturation + pulse * 0.6f;
        float vignette = toneVignette;
        int vigRgb = 0;
        int q = quality();
        // Lowest quality drops the grade tint (unless it owns the tone), mono and slice.
        float gradeAmt = (q == 0 && !gradeOwnTone) ? 0f : grade;
        float monoAmt = q == 0 ? 0f : mono;
        float sliceAmt = q == 0 ? 0f : slice[3];
        if (!gradeOwnTone) {
            if (q == 0 && grade > 0f && grade * 0.8f > vignette) { vignette = grade * 0.8f; vigRgb = 0x1E0102; }
            else if (grade > 0f && vignette < grade * 0.35f) { vignette = grade * 0.35f; vigRgb = 0x1E0102; }
        }
        float saturationOut = saturation - desat;
        // Lens-family effects are off at quality 0 even when slots are filled.
        boolean lensOn = q > 0
                && (lens[0][3] != 0f || lens[1][3] != 0f
                    || lens[2][3] != 0f || lens[3][3] != 0f
                    || twist[3] != 0f || glitch[3] > 0.001f
                    || smear[0] > 0.001f
                    || keepHue > 0.001f);
        boolean hazeOn = q > 0
                && (haze[0][3] > 0.001f || haze[1][3] > 0.001f
                    || haze[2][3] > 0.001f || haze[3][3] > 0.001f);
        float motionScale = motion(0.35f);
        boolean fallback = lensOn || hazeOn || streak[2] > 0.001f || ink[0] > 0.001f;

        // When every input is within 0.001 of neutral, nothing is uploaded and IMPACT.render is
        // not called, so idle frames skip the pass entirely.
        if (flash <= 0.001f && shock <= 0.001f && pulse <= 0.001f && vignette <= 0.001f
                && Math.abs(saturationOut - 1f) < 0.001f && gradeAmt <= 0.001f && monoAmt <= 0.001f
                && sliceAmt <= 0.001f && invert <= 0.001f && negGrade <= 0.001f && !fallback) {
            return;
        }

        IMPACT.setUniformValue("Flash",
                ((flashRgb >> 16) & 0xFF) / 255f,
                ((flashRgb >> 8) & 0xFF) / 255f,
                (flashRgb & 0xFF) / 255f,
                flash);
        // The third component scales outCubic(p) by 1.3 as the shock runs.
        IMPACT.setUniformValue("Shock", shockX, shockY, (float)(Easing.outCubic(p) * 1.3), shock);
        IMPACT.setUniformValue("Aberration", aberration);
        IMPACT.setUniformValue("Saturation", saturationOut);
        IMPACT.setUniformValue("Ghost", pulse);
        IMPACT.setUniformValue("Vignette",
                ((vigRgb >> 16) & 0xFF) / 255f,
                ((vigRgb >> 8) & 0xFF) / 255f,
                (vigRgb & 0xFF) / 255f,
                vignette);
        IMPACT.setUniformValue("Clock", (float) time);
        IMPACT.setUniformValue("Grade",
                ((gradeRgb >> 16) & 0xFF) / 255f,
                ((gradeRgb >> 8) & 0xFF) / 255f,
                (gradeRgb & 0xFF) / 255f,
                gradeAmt);
        IMPACT.setUniformValue("Mono", monoAmt);
        IMPACT.setUniformValue("Slice", slice[0], slice[1], slice[2], sliceAmt);
        IMPACT.setUniformValue("Invert", invert);
        IMPACT.setUniformValue("NegGrade", negGrade);
        // Lens positions are always sent; radius and strength are zeroed without lensOn, which
        // turns every lens off together.
        for (int i = 0; i < 4; i++) {
            float[] l = lens[i];
            IMPACT.setUniformValue(LENS_U[i], l[0], l[1],
                    lensOn ? l[2] : 0f,
                    lensOn ? l[3] : 0f);
        }
        IMPACT.setUniformValue("Twist", twist[0], twist[1],
                lensOn ? twist[2] : 0f,
                lensOn ? twist[3] : 0f);
        IMPACT.setUniformValue("Glitch", glitch[0], glitch[1],
                lensOn ? glitch[2] : 0f,
                lensOn ? glitch[3] : 0f);
        IMPACT.setUniformValue("KeepHue", lensOn ? keepHue : 0f);
        IMPACT.setUniformValue("Smear",
                lensOn ? smear[0] : 0f,
                smear[1]);
        // Streak, ink and invertTone are sent without any quality gating.
        IMPACT.setUniformValue("Streak",
                streak[0], streak[1], streak[2], streak[3]);
        IMPACT.setUniformValue("Ink", ink[0], ink[1], ink[2], ink[3]);
        IMPACT.setUniformValue("InvertTone",
                invertTone[0], invertTone[1], invertTone[2], invertTone[3]);
        // Haze is gated by quality and scaled down under reduce-motion.
        IMPACT.setUniformValue("Haze0",
                haze[0][0], haze[0][1],
                hazeOn ? haze[0][2] : 0f, hazeOn ? haze[0][3] * motionScale : 0f);
        IMPACT.setUniformValue("Haze1",
                haze[1][0], haze[1][1],
                hazeOn ? haze[1][2] : 0f, hazeOn ? haze[1][3] * motionScale : 0f);
        IMPACT.setUniformValue("Haze2",
                haze[2][0], haze[2][1],
                hazeOn ? haze[2][2] : 0f, hazeOn ? haze[2][3] * motionScale : 0f);
        IMPACT.setUniformValue("Haze3",
                haze[3][0], haze[3][1],
                hazeOn ? haze[3][2] : 0f, hazeOn ? haze[3][3] * motionScale : 0f);
        IMPACT.setUniformValue("HazeTall",
                hazeTall[0], hazeTall[1], hazeTall[2], hazeTall[3]);
        // Bind the ink noise texture only while ink is active.
        if (ink[0] > 0.001f) {
            // Without active ink the sampler keeps whatever was bound before.
            IMPACT.findSampler("InkSampler").set(INK_GL);
        }
        if (!SkillBreak.on("oldblue")) {
            // Reset blend, colour and depth state before drawing the chain.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.depthMask(true);
        }
        // Runs only after all uniforms above are set, since they are read during this draw.
        IMPACT.render(td);
    }

    /**
     * While a shader pack is active the post chain is skipped, so grade and flash are drawn as plain HUD overlays instead.
     */
    public static void hudFallback(class_332 ctx, float td) {
        // Mirrors render's early return, so at most one of the two paths draws grade and flash in
        // a frame.
        if (!shaderPack()) return;
        int w = ctx.method_51421(), h = ctx.method_51443();
        double time = ClientState.time(td);
        if (grade > 0.01f) {
            // Example: grade 0.5 gives alpha 85 and bars 28% of the height; the default gradeRgb
            // yields channels 57, 2 and 4.
            int s = (int)(170f * Math.min(1f, grade)), bar = (int)(h * 0.28);
            int tint = (s << 24)
                    | ((int)(((gradeRgb >> 16) & 0xFF) * 0.48f) << 16)
                    | ((int)(((gradeRgb >> 8) & 0xFF) * 0.30f) << 8)
                    | (int)((gradeRgb & 0xFF) * 0.40f);
            // The top and bottom bands receive tint and its alpha-stripped copy in opposite
            // orders.
            ctx.method_25296(0, 0, w, bar, tint, tint & 0x00FFFFFF);
            ctx.method_25296(0, h - bar, w, h, tint & 0x00FFFFFF, tint);
            // gradeRgb must keep its top byte zero, because it is ORed directly beneath the alpha
            // of up to 60.
            ctx.method_25294(0, 0, w, h, (int)(60f * Math.min(1f, grade)) << 24 | gradeRgb);
        }
        // invert also shows here, at 60% strength, because the inversion pass is not available.
        float flash = Math.max(flashNow(time), invert * 0.6f);
        if (flash > 0.01f) ctx.method_25294(0, 0, w, h, (int)(255f * Math.min(1f, flash)) << 24 | (flashRgb & 0xFFFFFF));
    }

    public static void applyShake(class_4587 pose, float td) {
        double time = ClientState.time(td);
        double p = Easing.prog(time, shakeStart, shakeStart + shakeDur);
        if (p >= 1) return;
        // The strength decays quadratically: shakeAmt 1 at p 0.5 gives 0.25, or 0.0625 under
        // reduce-motion.
        float k = shakeAmt * (float)(1 - p) * (float)(1 - p) * motion(0.25f);
        // Different frequencies (2.9 and 3.7) and a phase offset keep the two rotations out of
        // step with each other.
        pose.method_22907(class_7833.field_40718.rotationDegrees((float)(Math.sin(time * 2.9) * k * 1.6)));
        pose.method_22907(class_7833.field_40714.rotationDegrees((float)(Math.sin(time * 3.7 + 1.0) * k * 1.2)));
    }
}
