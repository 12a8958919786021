package net.quatero.technique.tsukumo.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.tsukumo.StarBreak;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Thin facade over the star shader. Every renderer in this package draws
 * through a {@link StarMesh} started here. {@link #FX} is the compiled star
 * shader; when it is missing, a shader pack is active or the {@code vis}
 * break is on, every mesh falls back to a vanilla client shader.
 */
@Environment(EnvType.CLIENT)
public final class StarGl {

	private StarGl() {}

	/** The compiled star shader. */
	@Nullable
	public static class_5944 FX;

	/** Shader modes, passed as the {@code Mode} uniform. */
	public static final int
			RIM = 0, DARK = 1, DISK = 2, LENS = 3, HORIZON = 4,
			SOLID = 5, SMOKE = 6, GROUND = 7, LIGHT = 8, WARD = 9,
			LENSDARK = 10, CORE = 11, DUSTLANE = 12, SKYTINT = 13;

	/** Blend modes for {@link #begin}. */
	public static final int BLEND_NORMAL = 0, BLEND_ADD = 1, BLEND_MUL = 2;

	/* =========================== shared palette =========================== */

	public static float[] rgb(int c) {
		// Unpacks 0xRRGGBB into 0..1 floats; any alpha byte is ignored. For example, 0xFFC56A
		// gives 1.0, 0.773, 0.416.
		return new float[] {
				(c >> 16 & 0xFF) / 255f, (c >> 8 & 0xFF) / 255f, (c & 0xFF) / 255f};
	}

	/**
	 * These arrays are shared, and begin keeps references to them rather than copies. Writing into
	 * one changes the colour of every later draw that uses it.
	 */
	public static final float[]
			GOLD = rgb(0xF7E3AE), GOLD_CORE = rgb(0xFFF8E8), BLACK = rgb(0x07080F),
			WING = rgb(0xA9B0EA), WING_EDGE = rgb(0xE2E5FF), WILL = rgb(0xE8C46A),
			WHITE = rgb(0xFFFFFF), DISK_HOT = rgb(0xFFF4E0), DISK_GOLD = rgb(0xFFC56A),
			WARM = rgb(0xFFF1D8), BONE = rgb(0xD8D6CC), DEEP = rgb(0xC8902E);

	/* ============================== counters ============================== */

	public static int draws, quads, billboards, mulDraws, lensDraws;

	/* ============================= frame state ============================= */

	static float[] colA = GOLD_CORE, colB = GOLD;
	/**
	 * Set again by every begin. lens reads it, so lens is only meaningful after the begin of the
	 * mesh it belongs to.
	 */
	static boolean fallback;

	private static class_243 cam = class_243.field_1353;
	static class_243 camFwd = new class_243(0, 0, 1);
	static class_243 camLook = new class_243(0, 0, 1);
	static class_243 lastAt = class_243.field_1353;
	private static final Matrix4f M = new Matrix4f();
	private static final Matrix3f N = new Matrix3f();
	private static float td;

	public static class_243 cam() { return cam; }

	static Matrix4f matrix() { return M; }

	/** Capture this frame's view matrix, camera position, camera axes and tick delta. */
	static void frame(Matrix4f m, class_4184 c, float tickDelta) {
		M.set(m);
		// N is the normal matrix of the same view, passed to every mesh together with M.
		M.normal(N);
		cam = c.method_19326();
		Vector3f fwd = c.method_19335();
		camFwd = new class_243(fwd.x, fwd.y, fwd.z);
		// This is the camera's -Z axis turned by its rotation, kept apart from camFwd.
		Vector3f look = new Vector3f(0f, 0f, -1f).rotate(c.method_23767());
		camLook = new class_243(look.x, look.y, look.z);
		td = tickDelta;
	}

	static boolean usable() {
		// All three must pass, or every mesh drawn this frame uses the fallback shader.
		return FX != null && !PostFx.shaderPack() && !StarBreak.on("vis");
	}

	/** Render quality step from {@link PostFx}. */
	public static int q() { return PostFx.quality(); }

	public static float time(float td) {
		// Converts ticks to seconds at 20 per second, so 100 ticks give 5.0.
		return (float) (ClientState.time(td) / 20.0);
	}

	/**
	 * Light at the point: the brighter of sky light (dimmed by the world's
	 * ambient darkness) and block light, mapped to 0.25..1. Visual only.
	 */
	static float light(class_243 at) {
		var mc = class_310.method_1551();
		if (mc.field_1687 == null) return 1f;
		var p = class_2338.method_49638(at);
		// Ambient darkness 0..11 scales sky light from full to none. At darkness 11, sky 15 and
		// block 7, light is 0.25 + 0.75 × 7/15 ≈ 0.60.
		float dim = 1f - mc.field_1687.method_8594() / 11f;
		float sky = mc.field_1687.method_8314(class_1944.field_9284, p) / 15f * dim;
		float block = mc.field_1687.method_8314(class_1944.field_9282, p) / 15f;
		return 0.25f + 0.75f * Math.max(Math.max(sky, block), 0f);
	}

	static float night(class_243 at) {
		// Maps light 1.0 to 1.0 and light 0.25 (the darkest) to 1.5.
		return 1f + 0.5f * (1f - (light(at) - 0.25f) / 0.75f);
	}

	/** Eye-space sun direction. */
	static Vector3f sun() {
		var mc = class_310.method_1551();
		var w = new Vector3f(0.3f, 0.86f, 0.4f);
		if (mc.field_1687 != null) {
			// A full turn of the sky angle per day. The y floor keeps the sun from ever pointing
			// below 0.15.
			double a = mc.field_1687.method_30274(td) * Math.PI * 2;
			w.set((float) -Math.sin(a), (float) Math.cos(a), 0.22f);
			if (w.y < 0.15f) w.y = 0.15f;
		}
		// Direction only, so the view's translation is ignored. Normalizing again removes any
		// scale the matrix adds.
		M.transformDirection(w.normalize());
		return w.normalize();
	}

	/* ============================== view space ============================== */

	static Vector3f view(class_243 world) {
		// The camera is subtracted in double before narrowing to float, so precision holds far
		// from the origin.
		var v = new Vector4f((float) (world.field_1352 - cam.field_1352), (float) (world.field_1351 - cam.field_1351),
				(float) (world.field_1350 - cam.field_1350), 1f);
		M.transform(v);
		return new Vector3f(v.x, v.y, v.z);
	}

	static Vector3f viewDir(class_243 d) {
		return M.transformDirection(new Vector3f((float) d.field_1352, (float) d.field_1351, (float) d.field_1350)).normalize();
	}

	// =================================== setup ==================================

	static StarMesh begin(int mode, int blend, float[] colA, float[] colB, class_243 at) {
		fallback = !usable();
		lastAt = at;
		StarGl.colA = colA;
		StarGl.colB = colB;
		// Uniforms are written only on the star shader. The fallback shader gets none of them.
		class_5944 prog = fallback ? class_757.method_34549() : FX;
		if (!fallback) {
			var sun = sun();
			Shaders.set(prog, "Time", time(td));
			Shaders.set(prog, "Mode", mode);
			Shaders.set(prog, "Light", light(at));
			Shaders.set(prog, "Night", night(at));
			// Assumes quality steps 0..2: step 0 gives 0.35, step 1 gives 0.675 and step 2 gives
			// 1.0.
			Shaders.set(prog, "Detail", 0.35f + 0.65f * q() /  2f);
			Shaders.set(prog, "SunV", sun.x, sun.y, sun.z);
			Shaders.set(prog, "ColA", colA[0], colA[1], colA[2]);
			Shaders.set(prog, "ColB", colB[0], colB[1], colB[2]);
			Shaders.set(prog, "SkyC", 0.62f, 0.72f, 0.90f);
			// Radii are cleared so a previous lens draw's radii do not carry into this mode. lens
			// overwrites them after begin.
			Shaders.set(prog, "Radii", 0f, 0f, 0f);
			
		}
		RenderSystem.setShader(() -> prog);
		RenderSystem.setShaderTexture(0, Draw.WHITE);

		blend(blend);
		RenderSystem.enableDepthTest();
		// only normal-blend draws write depth, and not in the smoke, ward or
		// dust-lane modes
		RenderSystem.depthMask(blend == BLEND_NORMAL && mode != SMOKE && mode != WARD && mode != DUSTLANE);
		// Quads show from both sides; end turns culling back on.
		RenderSystem.disableCull();

		var b = class_289.method_1348().method_1349();
		b.method_1328(class_293.class_5596.field_27382, class_290.field_1577);
		// Counters only grow here and in end; nothing in this class resets them.
		draws++;
		if (blend == BLEND_MUL) mulDraws++;
		return new StarMesh(b, M, N, cam, mode, fallback, colA, colB, blend == BLEND_ADD, blend);
	}

	/**
	 * Set the lens uniforms for one disk: its center and normal in view
	 * space, the radii and the march step count. Does nothing on the
	 * fallback shader.
	 */
	static void lens(class_243 center, class_243 n, float rh, float rIn, float rOut, int screenRadius) {
		// Also guards a null FX, so it is harmless when called without the star shader.
		if (fallback || FX == null) return;
		Vector3f c = view(center), nv = viewDir(n);
		Shaders.set(FX, "Center", c.x, c.y, c.z);
		Shaders.set(FX, "DiskN", nv.x, nv.y, nv.z);
		Shaders.set(FX, "Radii", rh, rIn, rOut);
		Shaders.set(FX, "Steps", screenRadius);
		lensDraws++;
	}

	/** Enable blending with the function for a blend mode. */
	static void blend(int m) {
		RenderSystem.enableBlend();
		// Additive adds src × alpha onto the target. Multiply scales the target by the source
		// colour, so 0.5 over 0.8 gives 0.4 and this mode can only darken.
		if (m == BLEND_ADD) RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
		else if (m == BLEND_MUL) RenderSystem.blendFunc(GlStateManager.class_4535.ZERO, GlStateManager.class_4534.SRC_COLOR);
		else RenderSystem.defaultBlendFunc();
	}

	/** End batching: upload + draw, restore GL state. */
	static void end(StarMesh m) {
		quads += m.quads;
		var sh = RenderSystem.getShader();
		 if (sh != null) {
			 sh.method_34586();
			 sh.method_34585();
		 }
		// Blend state is reapplied because other drawing may have changed it between begin and
		// end.
		blend(m.blend);
		var built = m.buf.method_1326();
		// An empty mesh is released without a draw call.
		if (m.quads == 0) built.method_43585();
		else class_286.method_43433(built);
		// This always restores culling, depth writes and default blending, then disables blend,
		// whatever the mesh's mode was.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
	}
}
