/*
 * Client-side helpers that set up render state, build batches of position, UV and color vertices,
 * and draw flame and molten-ground effects. A draw runs in three steps. First, beginFlame or
 * beginMagma configures the shader, textures, blend and depth, opens a shared quad builder in the
 * static field current and returns it. Next, callers emit shapes through axial, vtx, sprite or
 * magmaBox, with colors packed by col or magma. Finally, end or endMagma draws the builder, clears
 * current and restores default state. Each begin must be paired with its own finishing call before
 * the next begin, because current, currentMode and magmaOpaque are single shared slots.
 */
package net.quatero.technique.jogo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * 漏瑚系の演出描画ヘルパ。
 *
 * <ul>
 *   <li>vtx / axial / sprite — position_tex_color 描画プリミティブ</li>
 *   <li>beginFlame / col / end — 炎 (FLAME シェーダ)</li>
 *   <li>beginMagma / magma / magmaBox / endMagma — 溶岩の地面 (MAGMA シェーダ)</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class JogoDraw {

    /**
     * Custom shader programs; a null FLAME or MAGMA makes the matching begin method take its
     * fallback path instead of setting uniforms.
     */
    @org.jetbrains.annotations.Nullable static class_5944 FLAME, MAGMA, SKY;

    private JogoDraw() {}

    // --- シェーダに渡す炎シートと色ランプ ---
    public static final class_2960 JET = Draw.tex("fx/jogo_flame_jet");
    public static final class_2960 RISE = Draw.tex("fx/jogo_flame_rise");
    public static final class_2960 BURST = Draw.tex("fx/jogo_flame_burst");
    public static final class_2960 MUSHROOM = Draw.tex("fx/jogo_smoke_mushroom");
    /**
     * Color ramp bound as texture1 by both custom shaders and also read pixel by pixel by fallback
     * to tint the additive texture.
     */
    public static final class_2960 RAMP = Draw.tex("fx/jogo_ramp");
    // --- 装飾スプライト群 ---
    public static final class_2960 SCORCH = Draw.tex("fx/volcano_scorch");
    public static final class_2960 CRACK = Draw.tex("fx/volcano_crack");
    public static final class_2960 DASH = Draw.tex("fx/volcano_dash");
    public static final class_2960 SHADOW = Draw.tex("fx/volcano_shadow");
    public static final class_2960 HAZE = Draw.tex("fx/volcano_haze");
    public static final class_2960 GLOW = Draw.tex("fx/volcano_glow");
    public static final class_2960 ROCK = Draw.tex("fx/volcano_rock");
    public static final class_2960 BUG = Draw.tex("fx/volcano_bug");
    public static final class_2960 WING = Draw.tex("fx/volcano_wing");
    // 背景の空
    public static final class_2960 SKY_2K = Draw.tex("sky/jogo_2k");
    public static final class_2960 SKY_4K = Draw.tex("sky/jogo_4k");

    /** Mode: 0=SOOT（通常合成）, 1=ADD（加算合成）。 */
    public static final int SOOT = 0, ADD = 1;

    /**
     * Builder opened by the last begin call, then drawn and nulled by end or endMagma; the
     * finishing calls dereference it, so they must follow a begin.
     */
    private static class_287 current;
    /**
     * Blend mode chosen in beginFlame; end sets the blend function again from it before drawing.
     */
    private static int currentMode;
    /**
     * Set by beginMagma so endMagma can re-apply the same blend choice.
     */
    private static boolean magmaOpaque;

    // ── 炎の Book（スプライトアトラス。cols×rows）────────────────────
    @Environment(EnvType.CLIENT)
    public enum Book {
        /**
         * Each sheet is cols cells wide and rows high, with frames cells in use, indexed row by
         * row so frame 0 sits at U 0, V 0.
         */
        JET(JogoDraw.JET, 8, 4, 32),          // 32 frames
        RISE(JogoDraw.RISE, 8, 4, 32),        // 32 frames
        BURST(JogoDraw.BURST, 8, 1, 8),       // 8 frames
        MUSHROOM(JogoDraw.MUSHROOM, 4, 4, 16);

        final class_2960 tex;
        final int cols, rows, frames;

        Book(class_2960 tex, int cols, int rows, int frames) {
            this.tex = tex; this.cols = cols; this.rows = rows; this.frames = frames;
        }

        /** フレーム index の UV 矩形 [u0, v0, u1, v1]。 */
        public float[] uv(int f) {
            // floorMod wraps any index, negatives included, into 0..frames-1: on JET (8×4), f = -1
            // becomes 31, giving column 7, row 3 and UV [0.875, 0.75, 1, 1], while f = 35 becomes
            // 3, giving [0.375, 0, 0.5, 0.25].
            f = Math.floorMod(f, frames);
            int col = f % cols, row = f / cols;
            return new float[]{(float) col / cols, (float) row / rows,
                    (float) (col + 1) / cols, (float) (row + 1) / rows};
        }

        /** 再生 tick をフレーム index へ（fps で換算し、off だけずらす）。 */
        public int frameAt(double ticks, float fps, int off) {
            // Ticks are divided by 20 and multiplied by fps: 30 ticks at 16 fps is floor(24.0) =
            // 24, plus off; the result is not wrapped here, uv does that.
            return (int) Math.floor(ticks / 20.0 * fps) + off;
        }
    }

    // ─────────────────────── FLAME（スプライトシート炎）───────────────────────

    /**
     * 炎の描画開始。texture0 = フレームシート、texture1 = RAMP。終わりに {@link #end()}。
     * FLAME 未配備またはシェーダパック使用時は、着色済みの代替テクスチャで描く。
     */
    public static class_287 beginFlame(Book book, int mode, float heat, float violet) {
        currentMode = mode;
        // With a shader pack or no FLAME program, heat and violet are unused and the look comes
        // from precomputed textures.
        boolean fallback = PostFx.shaderPack() || FLAME == null;
        if (fallback) {
            // 同じシートから作った着色済みテクスチャを頂点着色の板として出す
            com.mojang.blaze3d.systems.RenderSystem.setShader(class_757::method_34543);
            // fallback picks the soot or additive recolored copy of this sheet, building and
            // caching it on first use.
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, fallback(book.tex, mode));
        } else {
            class_5944 s = FLAME;
            Shaders.set(s, "Mode", mode);
            Shaders.set(s, "Heat", heat);
            Shaders.set(s, "Violet", violet);
            // The clock value is scaled by 0.05, the same divide-by-20 as frameAt, so 100 becomes
            // 5.0.
            Shaders.set(s, "Time", (float) ClientState.time(0f) * 0.05f);
            // The lambda captures the local s, so the supplier keeps this program even if FLAME is
            // reassigned afterwards.
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> s);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, book.tex);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(1, RAMP);
        }
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        // ADD adds the source, weighted by its alpha, onto the destination unscaled, so
        // overlapping flames brighten; any other mode value gets the default blend.
        if (mode == ADD) {
            com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                    com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                    com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
        } else {
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        }
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        // Depth is tested but not written, so flame quads are hidden by nearer geometry yet do not
        // hide each other; culling is off so quads show from both sides.
        com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        current = class_289.method_1348().method_1349();
        // Opened with the format whose attributes vtx and q write in order: position, UV, color.
        current.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        return current;
    }

    /** 煙（SOOT）パスを描くか。画質設定が 0 より上のときだけ描く。 */
    public static boolean sootPass() { return PostFx.quality() > 0; }

    /**
     * Finishes a beginFlame batch: after the two calls on the bound shader it sets the blend again
     * from currentMode, draws the collected vertices, then returns cull, depth writes, depth test
     * and blend function to defaults with blending off.
     */
    public static void end() {
        class_5944 shader = com.mojang.blaze3d.systems.RenderSystem.getShader();
        if (shader != null) {
            shader.method_34586();
            shader.method_34585();
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            if (currentMode == ADD) {
                com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                        com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                        com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
            } else {
                com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            }
        }
        // After drawing, current is nulled; another begin is required before emitting vertices or
        // calling end again.
        class_286.method_43433(current.method_1326());
        current = null;
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    // ── 色エンコード ──────────────────────────────────────────────────────

    /** FLAME 用の論理色を頂点色へ（R=heat, G=soot, B=erode, A=alpha）。 */
    public static int col(float heat, float soot, float erode, float alpha) {
        // Each channel is clamped to 0..1 and rounded to a byte, and NaN rounds to 0. For example,
        // heat 1, soot 0.5, erode 0, alpha 1 gives 0xFFFF8000, since 127.5 rounds to 128. Alpha
        // lands in the sign bit, so readers extract it with >>> 24.
        return (Math.round(clamp(alpha) * 255) << 24)
                | (Math.round(clamp(heat) * 255) << 16)
                | (Math.round(clamp(soot) * 255) << 8)
                | Math.round(clamp(erode) * 255);
    }

    static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    // ─────────────────── リボン ───────────────────

    /**
     * リボン — 中心線の 2 点 a, e を結ぶ（a 側の幅 w0、e 側の幅 w1）。
     * uv = [u0, v0, u1, v1]；along=true なら U を、false なら V を中心線方向に張る。
     */
    public static void axial(class_287 b, Matrix4f m, class_243 a, class_243 e,
            float w0, float w1, float[] uv, boolean along, int col) {
        // A is the unit side direction of the ribbon, derived from the segment a→e and the point
        // halfway between a and e.
        class_243 A = e.method_1020(a).method_1036(a.method_1019(e).method_1021(0.5)).method_1029();
        // When that cross product has no finite, non-zero direction, the ribbon is widened along
        // the X axis instead.
        if (!Double.isFinite(A.field_1352) || A.method_1027() == 0) A = new class_243(1, 0, 0);
        // Widths are full widths, so each edge is offset by half: w0 = 2 puts the a-end corners 1
        // unit either side of a.
        class_243 p0 = A.method_1021(w0 / 2), p1 = A.method_1021(w1 / 2);
        // With along, U runs from u0 at a to u1 at e and V spans the width; otherwise U spans the
        // width and V runs from v1 at a to v0 at e. Both branches list the corners around the
        // quad's outline so it never self-crosses.
        if (along) {
            vtx(b, m, a.method_1020(p0), uv[0], uv[3], col);
            vtx(b, m, e.method_1020(p1), uv[2], uv[3], col);
            vtx(b, m, e.method_1019(p1), uv[2], uv[1], col);
            vtx(b, m, a.method_1019(p0), uv[0], uv[1], col);
        } else {
            vtx(b, m, a.method_1020(p0), uv[0], uv[3], col);
            vtx(b, m, a.method_1019(p0), uv[2], uv[3], col);
            vtx(b, m, e.method_1019(p1), uv[2], uv[1], col);
            vtx(b, m, e.method_1020(p1), uv[0], uv[1], col);
        }
    }

    /** ビルボード 1 枚（アトラスの 1 コマを中心に置く）。UV は [u0,v0,u1,v1]。 */
    public static void sprite(class_287 b, class_4587 ms, Quaternionf camRot, class_243 p,
                              float w, float h, float rz, float[] uv, int col) {
        Draw.billboard(b, ms, camRot, p, w, h, rz, uv[2], uv[1], uv[0], uv[3], col);
    }

    // --- ジオメトリ・プリミティブ（position_tex_color）---
    public static void vtx(class_287 b, Matrix4f m, class_243 p, float u, float v, int col) {
        // Unpacks the ARGB int made by col or magma into byte channels; alpha uses >>> so a stored
        // 255 comes out as 255, not negative.
        b.method_22918(m, (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
                .method_22913(u, v)
                .method_1336((col >> 16) & 0xff, (col >> 8) & 0xff, col & 0xff, col >>> 24)
                .method_1344();
    }

    // ─────────────────────── MAGMA（溶岩の地面）───────────────────────

    /**
     * 溶岩の地面の描画開始。texture0 = 白、texture1 = RAMP。
     * MAGMA 未配備またはシェーダパック使用時はブロックテクスチャで描く。終わりに {@link #endMagma()}。
     */
    public static class_287 beginMagma(float pixel, float pulse, float violet, boolean opaque) {
        class_5944 s = MAGMA;
        magmaOpaque = opaque;
        // Uses MAGMA only when it exists and no shader pack is active; otherwise pixel, pulse and
        // violet are ignored and a block texture is drawn with a built-in shader from class_757.
        if (s != null && !PostFx.shaderPack()) {
            Shaders.set(s, "Time", (float) (ClientState.time(0f) / 20.0));
            Shaders.set(s, "Pixel", pixel);
            Shaders.set(s, "Pulse", pulse);
            Shaders.set(s, "Violet", violet);
            // The opaque flag reaches the shader as 1 or 0 and also selects the blend and depth
            // setup below.
            Shaders.set(s, "Opaque", opaque ? 1f : 0f);
            com.mojang.blaze3d.systems.RenderSystem.setShader(() -> s);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, Draw.WHITE);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(1, RAMP);
        } else {
            com.mojang.blaze3d.systems.RenderSystem.setShader(class_757::method_34543);
            com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0,
                    Draw.tex("block/jogo_magma_0"));
        }
        // 不透明なら合成なしで深度を書き、半透明なら通常合成で深度は書かない
        if (opaque) {
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        } else {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
        }
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // 地形の面と同じ深度で重ならないよう、少し手前へずらす
        com.mojang.blaze3d.systems.RenderSystem.enablePolygonOffset();
        // endMagma resets the offset to zero and disables it; without that, every later draw would
        // stay shifted.
        com.mojang.blaze3d.systems.RenderSystem.polygonOffset(-1.5f, -6.0f);
        current = class_289.method_1348().method_1349();
        current.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        return current;
    }

    /**
     * Finishes a beginMagma batch: re-applies blend from magmaOpaque, draws and clears current,
     * undoes the polygon offset, then returns cull, depth writes, depth test and blend to defaults
     * with blending off.
     */
    public static void endMagma() {
        class_5944 shader = com.mojang.blaze3d.systems.RenderSystem.getShader();
        if (shader != null) {
            shader.method_34586();
            shader.method_34585();
            if (!magmaOpaque) {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            } else {
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            }
        }
        class_286.method_43433(current.method_1326());
        current = null;
        com.mojang.blaze3d.systems.RenderSystem.polygonOffset(0f, 0f);
        com.mojang.blaze3d.systems.RenderSystem.disablePolygonOffset();
        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    /** MAGMA 用の論理色を頂点色へ（R=cool, G=glow, B=flow, A=alpha）。 */
    public static int magma(float cool, float glow, float flow, float alpha) {
        // Same packing as col: cool 0, glow 1, flow 0.5, alpha 0.5 gives 0x8000FF80.
        return (Math.round(clamp(alpha) * 255) << 24)
                | (Math.round(clamp(cool) * 255) << 16)
                | (Math.round(clamp(glow) * 255) << 8)
                | Math.round(clamp(flow) * 255);
    }

    /** 縁ほどアルファを下げた magma 色（edge=1 で透明）。 */
    public static int magmaEdge(float cool, float glow, float flow, float edge) {
        // Edge is inverted into alpha before clamping: edge 0.25 gives alpha 0.75, byte 191, and
        // edge 1 or more gives 0.
        return magma(cool, glow, flow, 1f - edge);
    }

    /** 軸整列の箱。天面は colTop、他の 5 面は colEdge。UV は ph を起点に面ごとにずらす。 */
    public static void magmaBox(class_287 b, Matrix4f m, class_243 o, double sx, double sy, double sz,
                                class_243 ph, int colTop, int colEdge) {
        // The box spans o to o + (sx, sy, sz). UV is in world units offset by ph: top and bottom
        // map (x, z), ±z faces (x, y), ±x faces (z, y). Example: o = (0, 64, 0), size (2, 0.5, 1),
        // ph = (5, 0, 5) gives top UV from (5, 5) to (7, 6).
        double x0 = o.field_1352, y0 = o.field_1351, z0 = o.field_1350;
        double x1 = x0 + sx, y1 = y0 + sy, z1 = z0 + sz;
        float px = (float) ph.field_1352, py = (float) ph.field_1351, pz = (float) ph.field_1350;
        // 天
        q(b, m, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0,
                px, pz, px, pz + (float) sz, px + (float) sx, pz + (float) sz, px + (float) sx, pz, colTop);
        // 底
        q(b, m, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
                px, pz, px + (float) sx, pz, px + (float) sx, pz + (float) sz, px, pz + (float) sz, colEdge);
        // ±z 面
        q(b, m, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0,
                px, py, px, py + (float) sy, px + (float) sx, py + (float) sy, px + (float) sx, py, colEdge);
        // The +z face starts 7 units further along U, and the −x and +x faces 3 and 11, so the
        // side faces of one box begin at different U offsets.
        q(b, m, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
                px + 7, py, px + 7 + (float) sx, py, px + 7 + (float) sx, py + (float) sy, px + 7, py + (float) sy, colEdge);
        // ±x 面
        q(b, m, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
                pz + 3, py, pz + 3 + (float) sz, py, pz + 3 + (float) sz, py + (float) sy, pz + 3, py + (float) sy, colEdge);
        q(b, m, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1,
                pz + 11, py, pz + 11, py + (float) sy, pz + 11 + (float) sz, py + (float) sy, pz + 11 + (float) sz, py, colEdge);
    }

    private static void q(class_287 b, Matrix4f m,
                          double ax, double ay, double az, double bx, double by, double bz,
                          double cx, double cy, double cz, double dx, double dy, double dz,
                          float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int c) {
        // All four corners share one unpacked color, forming a single face in the quad batch.
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff, a = c >>> 24;
        b.method_22918(m, (float) ax, (float) ay, (float) az).method_22913(u0, v0).method_1336(r, g, bl, a).method_1344();
        b.method_22918(m, (float) bx, (float) by, (float) bz).method_22913(u1, v1).method_1336(r, g, bl, a).method_1344();
        b.method_22918(m, (float) cx, (float) cy, (float) cz).method_22913(u2, v2).method_1336(r, g, bl, a).method_1344();
        b.method_22918(m, (float) dx, (float) dy, (float) dz).method_22913(u3, v3).method_1336(r, g, bl, a).method_1344();
    }

    // ─────────────── fallback（シェーダが使えないとき）───────────────

    /**
     * シェーダが使えないときの代替テクスチャ。炎シートを着色した動的テクスチャを
     * SOOT 用・ADD 用の 2 枚作ってキャッシュし、失敗したら元のテクスチャを返す。
     */
    private static final java.util.Map<class_2960, class_2960[]> FALLBACK = new java.util.HashMap<>();

    static class_2960 fallback(class_2960 tex, int mode) {
        class_2960[] pair = FALLBACK.get(tex);
        if (pair == null) {
            // Both slots start as the source texture, so when loading fails the original is cached
            // and returned, with no retry on later calls.
            pair = new class_2960[]{tex, tex};
            try {
                class_310 client = class_310.method_1551();
                java.util.Optional<class_3298> src = client.method_1478().method_14486(tex);
                java.util.Optional<class_3298> ramp = client.method_1478().method_14486(RAMP);
                // Both the sheet and RAMP must exist as resources; if either is missing the pair
                // stays the originals.
                if (src.isPresent() && ramp.isPresent()) {
                    // The source and ramp images close here; sootImg and addImg do not, since they
                    // are handed to the registered textures.
                    try (java.io.InputStream si = src.get().method_14482();
                         java.io.InputStream ri = ramp.get().method_14482();
                         class_1011 image = class_1011.method_4309(si);
                         class_1011 rampImg = class_1011.method_4309(ri)) {
                        int w = image.method_4307(), h = image.method_4323();
                        class_1011 sootImg = new class_1011(w, h, false);
                        class_1011 addImg = new class_1011(w, h, false);
                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) {
                                int abgr = image.method_4315(x, y);
                                float alpha = (abgr & 0xff) / 255f;      // 最下位バイトを炎の濃さとして使う
                                // Second byte is glow, scaled to at most 0.92.
                                float glow = ((abgr >> 8) & 0xff) / 255f * 0.92f;
                                // Body rises steeply with density and saturates from density 0.4
                                // upward.
                                float body = (float) Math.pow(Math.min(1f, alpha * 2.5f), 0.7) * 0.8f;
                                // Alpha combines glow and body as 1 − (1 − glow)(1 − body), so it
                                // is at least the larger of the two.
                                float a = 1f - (1f - glow) * (1f - body);
                                float bright = Math.min(1f, alpha * 1.6f); // 濃いほど明るい色調へ寄せる
                                // Worked example for density 0.4 with a zero glow byte: glow 0,
                                // body 0.8, a 0.8, bright 0.64, and r = 0.21195 × 0.8 = 0.16956.
                                float r = (0.102f + 0.46545f * bright) * glow + 0.21194999f * body * (1f - glow);
                                float gg = (0.078f + 0.08914999f * bright) * glow + 0.053099997f * body * (1f - glow);
                                float b = (0.071f + -0.021650001f * bright) * glow + 0.017549999f * body * (1f - glow);
                                // Colors are divided by a before storing; in the example red
                                // becomes 0.21195, byte 54. The 0.0001 floor avoids dividing by
                                // zero where a is 0.
                                sootImg.method_4305(x, y, abgr(a, r / Math.max(a, 0.0001f),
                                        gg / Math.max(a, 0.0001f), b / Math.max(a, 0.0001f)));
                                // ADD 用は RAMP の中段の色で染める
                                int ramped = rampImg.method_4315(
                                        Math.min(255, (int) (alpha * 255)) * rampImg.method_4307() / 256,
                                        rampImg.method_4323() / 2);
                                // The ramp column is min(255, ⌊255α⌋)·width/256 on the middle row,
                                // always inside the image; α = 0.5 on a 256-wide ramp reads column
                                // 127. Alpha is min(1, 3α), so α = 0.5 is already fully opaque,
                                // and the low 24 bits keep the ramp's color.
                                addImg.method_4305(x, y, Math.round(Math.min(1f, alpha * 3f) * 255) << 24 | (ramped & 0xffffff));
                            }
                        }
                        // Ids keep the sheet's namespace and flatten its path: fx/jogo_flame_jet
                        // becomes dyn/fx_jogo_flame_jet_soot and dyn/fx_jogo_flame_jet_add.
                        class_2960 idSoot = new class_2960(tex.method_12836(), "dyn/" + tex.method_12832().replace('/', '_') + "_soot");
                        class_2960 idAdd = new class_2960(tex.method_12836(), "dyn/" + tex.method_12832().replace('/', '_') + "_add");
                        // Registered with the texture manager as class_1043 textures, so
                        // beginFlame can bind them by id.
                        client.method_1531().method_4616(idSoot, new class_1043(sootImg));
                        client.method_1531().method_4616(idAdd, new class_1043(addImg));
                        pair = new class_2960[]{idSoot, idAdd};
                    }
                }
            } catch (Exception e) {
                // Any failure is logged, the originals stay in the pair, and that pair is still
                // cached below.
                Quatero.LOG.warn("漏瑚の炎の代わりの絵を作れなかった（{}）", tex, e);
            }
            FALLBACK.put(tex, pair);
        }
        // Index 1 for ADD and 0 for any other mode, so unknown modes get the soot version.
        return pair[mode == ADD ? 1 : 0];
    }

    /**
     * Packs in the same layout method_4315 returned above: alpha high, then blue, green, and red
     * in the lowest byte.
     */
    private static int abgr(float a, float r, float g, float b) {
        return (Math.round(clamp(a) * 255) << 24) | (Math.round(clamp(b) * 255) << 16)
                | (Math.round(clamp(g) * 255) << 8) | Math.round(clamp(r) * 255);
    }

    /** 炎・装飾・空のテクスチャを先に読み込み、線形補間フィルタを有効にする。 */
    static void prepareTextures() {
        class_310 client = class_310.method_1551();
        Pyro.prepare();
        // Only these eight textures are loaded ahead and switched to linear filtering here; SKY_4K
        // and the other decoration textures are not touched.
        for (class_2960 tex : new class_2960[]{RAMP, JET, RISE, BURST, MUSHROOM, GLOW, SHADOW, SKY_2K}) {
            try {
                // Each texture is handled on its own, so one that throws is skipped without
                // stopping the loop.
                client.method_1531().method_4619(tex).method_4527(true, false);
            } catch (RuntimeException ignored) {
                // 読み込めなければそのまま
            }
        }
    }
}
