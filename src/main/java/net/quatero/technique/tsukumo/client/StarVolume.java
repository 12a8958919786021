/*
 * Collects per-frame render jobs through queue and shell, and flush draws them. On the first flush
 * of a frame, grab copies the current framebuffer's colour and depth into a private target; grab,
 * flush and the depthOk flag share that target. flush first empties JOBS, whether or not anything
 * can be drawn, so jobs never carry over to a later frame. Each job then gets its uniforms and a
 * camera-relative sphere mesh that bounds it, which the program ray-marches.
 */
package net.quatero.technique.tsukumo.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_284;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6367;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The client volumetrics: grab the rendered scene (colour + depth), then ray-march every queued black
 * hole — at its real 3-D centre and radius, regardless of its on-screen position — sampling that scene so
 * its light bends around the sphere.
 */
@Environment(EnvType.CLIENT)
public final class StarVolume {

    private StarVolume() {}

    /**
     * While this is null, usable is false, so queue and shell drop every job.
     */
    @Nullable public static class_5944 PROGRAM;
    /**
     * Snapshot target, replaced whenever the framebuffer size changes.
     */
    @Nullable private static class_6367 scene;
    /**
     * A value of -1 matches no frame, so the first grab always copies.
     */
    private static long grabbedFrame = -1L;
    /** True when this frame's depth copy raised no GL error (and the "nodepth" break is off). */
    private static boolean depthOk;

    /**
     * These counters only ever grow; nothing here resets them.
     */
    public static int draws;
    public static int grabs;       // frames the scene was copied
    public static int depthGrabs;  // frames whose depth copy also succeeded

    /** The holes to draw this frame: {center, rs, bound, diskN, diskIn, diskOut, diskK, glow, lens, shadow, halo, tint, fade, steps}, plus optional shells {center, 1, bound, …, shellR, shellW, shellK}. */
    @Environment(EnvType.CLIENT)
    record Job(class_243 center, float rs, float bound, class_243 diskN, float diskIn, float diskOut, float diskK,
               float glow, float lens, float shadow, float halo, float[] tint, float fade, int steps,
               float shellR, float shellW, float shellK) {}

    /**
     * Filled by queue and shell, and copied then cleared by flush.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    /** Total number of shells queued. */
    public static int shells;

    /**
     * True only when the program is loaded, PostFx reports no shader pack, and neither break key
     * is on.
     */
    static boolean usable() {
        return PROGRAM != null && !PostFx.shaderPack() && !StarBreak.on("vis") && !StarBreak.on("bhflat");
    }

    /**
     * Jobs with rs at or below 0.005 or fade at or below 0.003 are dropped. Shell fields are zero,
     * so flush sends ShellR 0 and ShellGlow 0 for these.
     */
    static void queue(class_243 center, float rs, float bound, class_243 diskN, float diskIn, float diskOut,
                      float diskK, float glow, float lens, float shadow, float halo, float[] tint, float fade,
                      int steps) {
        if (!usable() || rs <= 0.005f || fade <= 0.003f) return;
        JOBS.add(new Job(center, rs, bound, diskN, diskIn, diskOut, diskK, glow, lens, shadow, halo, tint, fade, steps,
                0f, 0f, 0f));
    }

    /** Queue one spherical shell at radius {@code r}, width {@code w} and strength {@code k}. */
    static void shell(class_243 center, float r, float w, float k, float glow, float[] tint, float fade) {
        // Accepted shells get a bound of r + 2.5w; for example r=4 and w=0.4 give a bound of 5. rs
        // is fixed at 1, the disk normal points up, lens, shadow and halo are zero, steps is 0,
        // and shells only counts accepted ones.
        if (!usable() || r <= 0.05f || fade <= 0.003f || k <= 0.0005f) return;
        JOBS.add(new Job(center, 1f, r + w * 2.5f, new class_243(0, 1, 0), 0, 0, 0, glow,
                0f, 0f, 0f, tint, fade, 0, r, w, k));
        shells++;
    }

    /** Snapshot the rendered scene once per frame (shared by every queued job). */
    static boolean grab(long frame) {
        class_276 fb = class_310.method_1551().method_1522();
        int w = fb.field_1482, h = fb.field_1481;
        // A zero-sized framebuffer gives false, so flush draws nothing.
        if (w <= 0 || h <= 0) return false;
        // A second call in the same frame at the same size reuses the snapshot without copying.
        if (scene != null && frame == grabbedFrame
                && scene.field_1482 == w && scene.field_1481 == h) return true;
        try {
            // On a size change the old target is released before the new one is made, and the new
            // one gets linear filtering.
            if (scene == null || scene.field_1482 != w || scene.field_1481 != h) {
                if (scene != null) scene.method_1238();
                scene = new class_6367(w, h, true, class_310.field_1703);
                scene.method_1232(GL11.GL_LINEAR);
            }
            // Reads from the live framebuffer and draws into the snapshot over the same rectangle,
            // so nothing is scaled.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fb.field_1476);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scene.field_1476);
            // Colour.
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);

            // Depth: drain stale GL errors first, so the error read after the blit belongs to it alone.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) { }
            GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            // Any error from the depth blit leaves depthOk false, and flush then sets HasDepth to
            // 0.
            int derr = GL11.glGetError();
            depthOk = (derr == GL11.GL_NO_ERROR) && !StarBreak.on("nodepth");
            // Rebinds the live framebuffer so later drawing goes to it; the catch does the same on
            // failure.
            fb.method_1235(false);
            // Set only after a successful copy, so a failed grab is retried on the next call.
            grabbedFrame = frame;
            grabs++;
            if (depthOk) depthGrabs++;
            return true;
        } catch (RuntimeException e) {
            fb.method_1235(false);
            return false;
        }
    }

    /** Ray-march every queued star back-to-front against the scene snapshot. */
    static void flush(long frame, float time) {
        if (JOBS.isEmpty()) return;
        // The queue is copied and cleared before the usable and grab checks, so the jobs are
        // discarded if this frame can't draw them.
        List<Job> jobs = new ArrayList<>(JOBS);
        JOBS.clear();
        if (!usable() || !grab(frame) || scene == null) return;

        class_5944 shader = PROGRAM;
        class_276 main = class_310.method_1551().method_1522();
        // The inverse of the current projection goes to InvProj, and is skipped when the shader
        // lacks that uniform.
        org.joml.Matrix4f invProj = new org.joml.Matrix4f(RenderSystem.getProjectionMatrix()).invert();

        RenderSystem.setShader(() -> shader);
        // Units 0 and 1 get the snapshot's two textures; unit 1 is reset to 0 after the loop.
        RenderSystem.setShaderTexture(0, scene.method_30277());
        RenderSystem.setShaderTexture(1, scene.method_30278());

        // Shared quad state around the whole set of holes.
        class_284 invProjUniform = shader.method_34582("InvProj");
        if (invProjUniform != null) invProjUniform.method_1250(invProj);
        Shaders.set(shader, "Screen", main.field_1482, main.field_1481);
        Shaders.set(shader, "Time", time);
        Shaders.set(shader, "HasDepth", depthOk ? 1f : 0f);

        class_243 cam = StarGl.cam();
        // Jobs are sorted so the largest method_1025 value against the camera comes first, giving
        // back-to-front order for blending.
        jobs.sort((a, b) -> Double.compare(b.center().method_1025(cam), a.center().method_1025(cam)));

        for (Job j : jobs) {
            org.joml.Vector3f c = StarGl.view(j.center());
            org.joml.Vector3f dn = StarGl.viewDir(j.diskN());
            // The reference axis is never near-parallel to diskN: a normal of (0,1,0) crossed with
            // (0,1,0) would be zero and could not be normalised, so (1,0,0) is used whenever |y| >
            // 0.9.
            class_243 ref = Math.abs(j.diskN().field_1351) > 0.9 ? new class_243(1, 0, 0) : new class_243(0, 1, 0);
            org.joml.Vector3f db = StarGl.viewDir(j.diskN().method_1036(ref).method_1029());
            Shaders.set(shader, "Center", c.x, c.y, c.z);
            Shaders.set(shader, "DiskN", dn.x, dn.y, dn.z);
            Shaders.set(shader, "DiskB", db.x, db.y, db.z);
            Shaders.set(shader, "Rs", j.rs());
            Shaders.set(shader, "Bound", j.bound());
            Shaders.set(shader, "DiskIn", j.diskIn());
            Shaders.set(shader, "DiskOut", j.diskOut());
            Shaders.set(shader, "DiskK", j.diskK());
            Shaders.set(shader, "Glow", j.glow());
            Shaders.set(shader, "LensK", j.lens());
            Shaders.set(shader, "Shadow", j.shadow());
            Shaders.set(shader, "Halo", j.halo());
            Shaders.set(shader, "Tint", j.tint()[0], j.tint()[1], j.tint()[2]);
            // Fade is clamped to 1, so a fade of 1.5 is sent as 1.
            Shaders.set(shader, "Fade", Math.min(1f, j.fade()));
            Shaders.set(shader, "Steps", j.steps());
            Shaders.set(shader, "ShellR", j.shellR());
            Shaders.set(shader, "ShellW", j.shellW());
            Shaders.set(shader, "ShellK", j.shellK());
            // Only shell jobs (shellR > 0) pass their glow here.
            Shaders.set(shader, "ShellGlow", j.shellR() > 0f ? j.glow() : 0f);

            // Depth test, depth writes and culling are off, so both faces of the sphere rasterise
            // and no fragment is rejected by scene depth.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            class_287 buf = class_289.method_1348().method_1349();
            buf.method_1328(class_293.class_5596.field_27382, class_290.field_1592);
            // The proxy sphere is 2% larger than the bound and uses 16 latitude and 28 longitude
            // bands.
            sphere(buf, j.center(), j.bound() * 1.02f, 16, 28);
            class_286.method_43433(buf.method_1326());
            draws++;
        }

        // Restores the state the loop changed.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderTexture(1, 0);
    }

    /**
     * Emits four vertices per latitude/longitude cell, with positions relative to the camera and
     * then transformed by StarGl.matrix. t runs from 0 to π and p from 0 to 2π, so the last column
     * closes the seam; 16 by 28 cells give 448 cells, or 1792 vertices.
     */
    private static void sphere(class_287 buf, class_243 c, float r, int lat, int lon) {
        org.joml.Matrix4f m = StarGl.matrix();
        class_243 cam = StarGl.cam();
        for (int i = 0; i < lat; i++)
            for (int j = 0; j < lon; j++)
                for (int[] s : new int[][]{{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}}) {
                    double t = Math.PI * s[0] / lat, p = 2 * Math.PI * s[1] / lon;
                    buf.method_22918(m,
                            (float) (c.field_1352 + r * Math.sin(t) * Math.cos(p) - cam.field_1352),
                            (float) (c.field_1351 + r * Math.cos(t) - cam.field_1351),
                            (float) (c.field_1350 + r * Math.sin(t) * Math.sin(p) - cam.field_1350)).method_1344();
                }
    }

    /** Drop every queued job. */
    static void clear() { JOBS.clear(); }
}
