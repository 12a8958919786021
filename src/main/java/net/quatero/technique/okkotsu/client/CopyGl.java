/*
 * Binds the Copy shader for one batch of quads, then restores render state after the batch. frame
 * stores the model matrix, its normal matrix, the camera position and forward vector, and the tick
 * delta. begin reads that shared state to set uniforms, blend, depth and cull, opens a buffer, and
 * hands a CopyMesh the same matrix objects. end then draws or discards what was built and resets
 * state. When FX is null, a shader pack is active or the "vis" break is on, begin switches to a
 * stock shader and sets no uniforms.
 */
package net.quatero.technique.okkotsu.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.okkotsu.CopyBreak;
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

/**
 * Render bridge to the Copy shader: the shader program, a begin/end vertex builder bound to it,
 * the per-frame matrices/camera, the blend modes, and the quality / light helpers.
 */
@Environment(EnvType.CLIENT)
public final class CopyGl {
	private CopyGl() {
	}

	@Nullable
	public static class_5944 FX;

	@Nullable
	public static class_5944 SKY;

	/**
	 * Mode ids sent as the shader's Mode uniform. AURA, SMOKE and FIRE batches never write depth
	 * or get first-person dithering, and additive batches don't either.
	 */
	public static final int AURA = 0;
	public static final int BEAM = 1;
	public static final int LIGHT = 2;
	public static final int MASS = 3;
	public static final int STEEL = 4;
	public static final int STONE = 5;
	public static final int SOLID = 6;
	public static final int SMOKE = 7;
	public static final int FIRE = 8;

	public static final float[] PINK = {1f, 0.435f, 0.639f};
	public static final float[] PINK_CORE = {1f, 0.89f, 0.933f};
	public static final float[] PURPLE = {0.357f, 0.165f, 0.478f};
	public static final float[] BLACK = {0.043f, 0.039f, 0.063f};
	public static final float[] GOLD = {1f, 0.824f, 0.478f};
	public static final float[] GOLD_CORE = {1f, 0.957f, 0.839f};
	public static final float[] STEEL_C = {0.788f, 0.824f, 0.855f};
	public static final float[] WHITE = {0.96f, 0.95f, 0.92f};

	public static int draws;
	public static int quads;
	public static int billboards;

	static float[] colA = PINK_CORE;
	static float[] colB = PINK;
	/**
	 * Set by every begin call. setLight reads it, so Light only reaches FX when the current batch
	 * actually uses FX.
	 */
	static boolean fallback;
	private static class_243 cam = class_243.field_1353;
	static class_243 camFwd = new class_243(0, 0, 1);
	static class_243 lastAt = class_243.field_1353;
	private static final Matrix4f M = new Matrix4f();
	private static final Matrix3f N = new Matrix3f();
	private static float td;

	static boolean usable() {
		return FX != null && !PostFx.shaderPack() && !CopyBreak.on("vis");
	}

	public static int q() {
		return PostFx.quality();
	}

	public static float time(final float tickDelta) {
		return (float)(ClientState.time(tickDelta) / 20.0);
	}

	/**
	 * Must run before begin in a frame. M and N are reused objects that are passed by reference
	 * into each CopyMesh, so calling this again changes the matrices of any mesh still being
	 * filled.
	 */
	static void frame(final Matrix4f model, final class_4184 camera, final float tickDelta) {
		M.set(model);
		M.normal(N);
		cam = camera.method_19326();
		final Vector3f fwd = camera.method_19335();
		camFwd = new class_243(fwd.x, fwd.y, fwd.z);
		td = tickDelta;
	}

	public static class_243 cam() {
		return cam;
	}

	/**
	 * Brightness from the larger of two scaled light levels, mapped into 0.25..1. The first is sky
	 * light over 15, multiplied by one minus method_8594 over 11; the second is block light over
	 * 15. With sky 15, method_8594 0 and block 0, this gives 0.25 + 0.75 × 1 = 1.0. With all three
	 * at 0 it gives 0.25.
	 */
	static float light(final class_243 at) {
		final class_310 mc = class_310.method_1551();

		if (mc.field_1687 == null)
			return 1f;

		if (ClientState.domain instanceof SoaiView)
			return 1f;

		final class_2338 pos = class_2338.method_49638(at);

		return 0.25f + 0.75f * Math.max(Math.max(mc.field_1687.method_8314(class_1944.field_9284, pos) / 15f * (1f - mc.field_1687.method_8594() / 11f), mc.field_1687.method_8314(class_1944.field_9282, pos) / 15f), 0f);
	}

	static void setLight(final float v) {
		if (!fallback && FX != null)
			Shaders.set(FX, "Light", v);
	}

	/**
	 * The default direction is kept only when there is no world and no SoaiView. Otherwise the
	 * angle is method_30274(td) × 2π. For example, angle 0 gives (0, 1, 0.22). y is clamped to at
	 * least 0.15, so the light never comes from below. The result is rotated into view space by M.
	 */
	static Vector3f sun() {
		final class_310 mc = class_310.method_1551();
		final Vector3f dir = new Vector3f(0.3f, 0.86f, 0.4f);

		if (ClientState.domain instanceof SoaiView)
			dir.set(SoaiView.SUN);
		else if (mc.field_1687 != null) {
			final double angle = mc.field_1687.method_30274(td) * Math.PI * 2.0;

			dir.set((float)-Math.sin(angle), (float)Math.cos(angle), 0.22f);

			if (dir.y < 0.15f)
				dir.y = 0.15f;
		}

		return M.transformDirection(dir.normalize()).normalize();
	}

	public static CopyMesh begin(final int mode, final boolean additive, final float[] colorA, final float[] colorB, final class_243 at) {
		fallback = !usable();
		lastAt = at;
		colA = colorA;
		colB = colorB;

		final class_5944 shader = fallback ? class_757.method_34549() : FX;

		if (!fallback) {
			final Vector3f sunDir = sun();

			// None of these uniforms are set in fallback mode, because the stock shader does not
			// take them.
			Shaders.set(shader, "Time", time(td));
			Shaders.set(shader, "Mode", mode);
			Shaders.set(shader, "Light", light(at));
			// Scales with quality: q() 0 gives 0.35, and q() 2 gives 0.35 + 0.65 = 1.0.
			Shaders.set(shader, "Detail", 0.35f + 0.65f * q() / 2f);
			Shaders.set(shader, "SunV", sunDir.x, sunDir.y, sunDir.z);
			Shaders.set(shader, "ColA", colorA[0], colorA[1], colorA[2]);
			Shaders.set(shader, "ColB", colorB[0], colorB[1], colorB[2]);

			// Inside a SoaiView domain, the sky colour and Dusk come from that view. Elsewhere
			// they use a fixed blue and Dusk 0.
			final float[] sky = ClientState.domain instanceof SoaiView view ? view.skyCol() : new float[] {0.62f, 0.72f, 0.9f};

			Shaders.set(shader, "SkyC", sky[0], sky[1], sky[2]);
			Shaders.set(shader, "Dusk", ClientState.domain instanceof SoaiView ? 1f : 0f);

			// World up is carried through M the same way as the sun, so the shader compares both
			// in one space.
			final Vector3f up = M.transformDirection(new Vector3f(0f, 1f, 0f)).normalize();

			Shaders.set(shader, "UpV", up.x, up.y, up.z);

			final float[] fpUniforms = CopyFp.uniforms();

			Shaders.set(shader, "FpNear", fpUniforms[0], fpUniforms[1]);
			Shaders.set(shader, "FpAim", fpUniforms[2], fpUniforms[3], fpUniforms[4], fpUniforms[5]);
			// first-person dithering only for the depth-writing modes
			Shaders.set(shader, "FpDither", !additive && mode != AURA && mode != SMOKE && mode != FIRE ? 1f : 0f);
		}

		RenderSystem.setShader(() -> shader);
		RenderSystem.setShaderTexture(0, Draw.WHITE);
		RenderSystem.enableBlend();

		if (additive)
			RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
		else
			RenderSystem.defaultBlendFunc();

		RenderSystem.enableDepthTest();
		// Uses the same condition as FpDither, so only batches that write depth get dithered.
		RenderSystem.depthMask(!additive && mode != AURA && mode != SMOKE && mode != FIRE);
		RenderSystem.disableCull();

		final class_287 buf = class_289.method_1348().method_1349();

		buf.method_1328(class_293.class_5596.field_27382, class_290.field_1577);
		// Counts batches; end adds the batch's quads to quads.
		draws++;

		return new CopyMesh(buf, M, N, cam, mode, fallback, colorA, colorB, additive);
	}

	public static void end(final CopyMesh m) {
		quads += m.quads;

		final class_5944 shader = RenderSystem.getShader();

		if (shader != null) {
			shader.method_34586();
			shader.method_34585();
		}

		// Applies the batch's blend again right before drawing, so the draw uses it whatever ran
		// between begin and end.
		RenderSystem.enableBlend();

		if (m.additive)
			RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
		else
			RenderSystem.defaultBlendFunc();

		final class_287.class_7433 built = m.buf.method_1326();

		// A batch with no quads, or any batch while CopyFp.probeHide is set, has its built buffer
		// released without being drawn.
		if (m.quads == 0 || CopyFp.probeHide)
			built.method_43585();
		else
			class_286.method_43433(built);

		// Resets cull, depth writes and blend to defaults so later rendering doesn't inherit this
		// batch's state.
		RenderSystem.enableCull();
		RenderSystem.depthMask(true);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
	}
}
