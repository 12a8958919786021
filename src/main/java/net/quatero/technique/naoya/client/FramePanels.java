package net.quatero.technique.naoya.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.technique.naoya.Frames;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Frame stutter, freeze squash and comic panels for the Projection. */
@Environment(EnvType.CLIENT)
final class FramePanels
{
	private FramePanels() {}

	// ── frame stutter ───────────────────────────────────────────────────────

	/** Minimum horizontal scale of a frozen body. */
	static final double SQUASH = 0.15;

	/** True while a draft or a dash lane is playing for the entity. */
	static boolean stutter(class_1297 t)
	{
		ProjectionClientState.Draft d = ProjectionClientState.DRAFTS.get(t.method_5628());
		double now = ClientState.now();
		// Stutters from 0.5 ticks before the draft starts until 1 tick after it ends. A draft with
		// stopAt set never stutters.
		if (d != null && now >= d.start - 0.5 && now <= d.start + d.ticks() + 1.0
			&& d.stopAt < 0) return true;
		ProjectionClientState.Lane l = ProjectionClientState.LANES.get(t.method_5628());
		return l != null && l.dash >= 0 && l.end < 0;
	}

	/** Frozen presentation, lingering 3s after a smash and 1.5s after the freeze ends. */
	static boolean frozen(class_1297 t)
	{
		ProjectionClientState.Frozen fz = ProjectionClientState.FROZEN.get(t.method_5628());
		if (fz == null) return false;
		double now = ClientState.now();
		return fz.active(now) || (fz.smashAt >= 0 && now - fz.smashAt < 3.0)
			|| (fz.end >= 0 && now - fz.end < 1.5);
	}

	/** Whether the entity gets any of the Projection presentation. */
	static boolean look(class_1297 t)
	{
		return frozen(t) || stutter(t);
	}

	/** Render delta snapped to the stutter frame grid; frozen entities keep the
	 *  real delta. Counts frames where the snapped time did not advance. */
	private static final Map<Integer, Double> LAST_Q = new HashMap<>();
	static int heldFrames;

	static float renderDelta(class_1297 t, float td)
	{
		// Freezing wins over stutter, so a frozen entity keeps smooth time.
		if (!stutter(t) || frozen(t)) return td;
		double q = Frames.quantize(ClientState.ticks + td);
		ProjectionClientState.stutterFrames++;
		// A quantized time equal to this entity's last one means the same frame is shown again.
		Double prev = LAST_Q.put(t.method_5628(), q);
		if (prev != null && Math.abs(prev - q) < 1e-9) heldFrames++;
		// Dropping the whole map once it holds more than 64 entries keeps its size bounded as
		// entities come and go.
		if (LAST_Q.size() > 64) LAST_Q.clear();
		// Keeps the delta within 0 and the real delta. With ticks = 10, td = 0.7 and a quantized
		// 10.5, it returns 0.5.
		return (float) class_3532.method_15350(q - ClientState.ticks, 0.0, td);
	}

	/** Horizontal freeze scale: eases from 1 down to SQUASH over 2s while frozen,
	 *  and back up to 1 over 1s once the freeze has ended. */
	static double squash(ProjectionClientState.Frozen fz, double now)
	{
		// After the freeze ends the scale rises 0.85 per second. At 0.5s it is 0.15 + 0.85 × 0.5 =
		// 0.575. While frozen it falls half as fast, reaching 0.575 after 1s.
		if (fz.end >= 0) return class_3532.method_15350(SQUASH + (1 - SQUASH) * (now - fz.end), SQUASH, 1);
		return class_3532.method_15350(1 - (1 - SQUASH) * (now - fz.start) / 2.0, SQUASH, 1);
	}

	/** Quantizes animation time for stuttering entities and squashes frozen
	 *  bodies sideways around their position, aligned to the freeze yaw. */
	static void beforeEntity(class_1297 t, class_243 rel, float td, class_4587 ms)
	{
		if (stutter(t)) Anim.nowOverride = Frames.quantize(ClientState.ticks + td);
		ProjectionClientState.Frozen fz = ProjectionClientState.FROZEN.get(t.method_5628());
		if (fz == null) return;
		double now = ClientState.time(td);
		double s = squash(fz, now);
		// Turning into the freeze yaw makes the X scale below squash the body across its facing
		// rather than along a world axis.
		class_243 look = class_243.method_1030(0, fz.yaw);
		float yaw = (float) Math.atan2(-look.field_1350, look.field_1352);
		ms.method_22904(rel.field_1352, rel.field_1351, rel.field_1350);
		ms.method_22907(new Quaternionf().rotateY(yaw));
		// Smash widening replaces the squash and runs from 1.35 at the smash down to 1 after 3s.
		if (fz.smashAt >= 0 && now - fz.smashAt < 3.0)
		{
			// Widened after a smash, settling back to 1 over 3s.
			double k = 1 - (now - fz.smashAt) / 3.0;
			ms.method_22905((float) (1 + 0.35 * k), 1, 1);
		}
		else ms.method_22905((float) s, 1, 1);
		// Undo the rotation and translation in reverse order, so the scale pivots on the entity's
		// position.
		ms.method_22907(new Quaternionf().rotateY(-yaw));
		ms.method_22904(-rel.field_1352, -rel.field_1351, -rel.field_1350);
		// Counts from the squash value even when smash widening was drawn instead.
		if (s < 0.99) ProjectionClientState.squashFrames++;
	}

	/** Clears the animation time override and draws the cel overlay on actively
	 *  frozen bodies; skipped at negative quality and for the camera entity in
	 *  first person. */
	static void afterEntity(class_1297 t, class_243 rel, float td, class_4587 ms, class_4597 vcp)
	{
		Anim.nowOverride = Double.NaN;
		ProjectionClientState.Frozen fz = ProjectionClientState.FROZEN.get(t.method_5628());
		// Uses the interpolated frame time, so the overlay ends on the same frame as the freeze.
		if (fz == null || !fz.active(ClientState.time(td))) return;
		if (PostFx.quality() < 0) return;
		class_310 mc = class_310.method_1551();
		if (t == mc.method_1560() && mc.field_1690.method_31044().method_31034()) return;

		int warm = 0xFFB0B0, cool = 0xBFDCE6;
		CelDraw.frozenBody(t, rel, td, ms, vcp, fz.self ? warm : cool, 0.95f);
	}

	// ── comic panels ────────────────────────────────────────────────────────

	/** Draws a panel with film strips and corner marks behind each frozen entity. */
	static void renderPanels(class_4587 ms, class_4184 cam, class_243 cp, double now, float td)
	{
		class_310 mc = class_310.method_1551();
		for (Map.Entry<Integer, ProjectionClientState.Frozen> en : ProjectionClientState.FROZEN.entrySet())
		{
			ProjectionClientState.Frozen fz = en.getValue();
			// Fade in over 2s; after the freeze ends fade out over 1.5s after a
			// smash, otherwise over 4s.
			double life;
			// For example, 0.75s after a smash-ended freeze, life = 1 − 0.75 / 1.5 = 0.5.
			if (fz.end >= 0) life = class_3532.method_15350(
				1 - (now - fz.end) / (fz.smashAt >= 0 ? 1.5 : 4.0), 0, 1);
			else life = class_3532.method_15350((now - fz.start) / 2.0, 0, 1);
			if (life <= 0.01) continue;
			// The id may not resolve to a loaded entity, and then no panel is drawn.
			class_1297 victim = mc.field_1687.method_8469(en.getKey());
			if (victim == null) continue;
			// Skip the camera entity in first person.
			if (victim == mc.method_1560() && mc.field_1690.method_31044().method_31034()) continue;

			class_243 face = class_243.method_1030(0, fz.yaw);
			// Horizontal axis perpendicular to the freeze facing, along which the panel width
			// runs.
			class_243 rightW = new class_243(-face.field_1350, 0, face.field_1352);

			// At least 0.7 wide. An entity 0.6 wide gives 0.6 × 0.8 + 0.3 = 0.78.
			double w = Math.max(0.7, victim.method_17681() * 0.8 + 0.3);
			double h = victim.method_17682() / 2.0F + 0.32;
			// Stepped bob at high quality while the freeze is live.
			double dy = PostFx.quality() >= 2 && fz.end < 0
				? Math.round(Math.sin(now * 2.3) * 1.5) / 16.0 * 0.06 : 0;
			class_243 boardC = victim.method_30950(td).method_1031(0, h - 0.04 + dy, 0);
			int metal = fz.self ? 0xC8323A : 0x17161B;

			Matrix4f m = ms.method_23760().method_23761();
			Draw.plane(Draw.begin(class_757.method_34543(), CelDraw.PANEL, Draw.Blend.ALPHA, true, false), m,
				boardC.method_1020(cp), rightW.method_1021(w), new class_243(0, h, 0),
				0, 0, 1, 1, Draw.argb(life, fz.self ? 0xFFD0D0 : 0xFFFFFF));
			Draw.end();
			// Film strips along the top and bottom edges, scrolling while live.
			class_287 f = Draw.begin(class_757.method_34543(), CelDraw.FILM, Draw.Blend.ALPHA, true, false);
			// Texture repeats so each repeat spans about 0.9 blocks. A half width of 0.9 gives 2.
			float vr = (float) (w * 2.0 / 0.9);
			// The bottom strip uses the negated offset, so the two strips scroll in opposite
			// directions. Scrolling stops at 0 once the freeze has ended.
			double pbase = fz.end < 0 ? now * 0.02 : 0;
			Draw.plane(f, m, boardC.method_1031(0, h - 0.11, 0).method_1020(cp),
				rightW.method_1021(w), new class_243(0, 0.11, 0), (float) pbase, 0, (float) pbase + vr, 1, Draw.argb(life, 0xFFFFFF));
			Draw.plane(f, m, boardC.method_1031(0, -h + 0.11, 0).method_1020(cp),
				rightW.method_1021(w), new class_243(0, 0.11, 0), (float) -pbase, 0, (float) -pbase + vr, 1, Draw.argb(life, 0xFFFFFF));
			Draw.end();

			ProjectionFx.corners(ms, cp, boardC, rightW, w, h, life, metal);
			// Label above self freezes.
			if (fz.self)
			{
				ProjectionFx.number(ms, cp, boardC.method_1031(0, h + 0.45, 0), "NG", 0xC8323A, (float) life);
			}
			ProjectionClientState.panelFrames++;
		}
	}

	// ── hold ────────────────────────────────────────────────────────────────

	/** Whether a living entity other than the local player is actively frozen. */
	static boolean holdTick(class_1297 e)
	{
		class_310 mc = class_310.method_1551();
		ProjectionClientState.Frozen fz = ProjectionClientState.FROZEN.get(e.method_5628());
		return fz != null && fz.active(ClientState.now())
			&& e != mc.field_1724 && e instanceof class_1309;
	}

	static boolean isDash(ProjectionClientState.Draft d)
	{
		return d.kind == 0 || d.kind == 1 || d.kind == 4;
	}
}
