/*
 * Client-side visuals and cue sounds for Sukuna's techniques. Event methods such as pose, kai,
 * hachi, cut, fuga, chant and worldCut record per-entity state in static maps and spawn particles,
 * decals, smoke puffs and effect objects handed to Fx.add. tick() runs once per client tick: it
 * extends the position trails of slash and fuga projectiles, emits their flight particles and
 * sounds, prunes expired state and computes the world-cut plane warning that SukunaHud reads.
 * render() runs each frame. It first caches the view and projection matrices and the camera
 * position that project() relies on, then draws decals, puffs, projectiles and the caster's own
 * world-cut aim. The static stores are shared by these paths and emptied together by clear(), and
 * the geometry helpers (section, softLine, trail, groundLine, runs) are reused by the nested
 * effect classes.
 */
package net.quatero.technique.sukuna.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.SureHitView;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.sukuna.FugaEntity;
import net.quatero.technique.sukuna.SlashEntity;
import net.quatero.technique.sukuna.SukunaModule;
import net.quatero.technique.sukuna.SukunaSounds;
import net.quatero.technique.sukuna.SukunaTechnique;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-side visuals and cue sounds for Sukuna's techniques. Effects on
 * the camera entity in first person are skipped or scaled down via
 * {@link #fp}.
 */
@Environment(EnvType.CLIENT)
public final class SukunaFx {
	/**
	 * Everything here is static; the private constructor keeps the class from being instantiated.
	 */
	private SukunaFx() {}

	/* Palette. */
	public static final int WHITE = 0xFFFFFF, AFTER = 0xE2E2E2,
			CUTFACE = 0x9AA0A6, GROOVE = 0x3A3438, INK = 0x0A0608,
			CRIMSON = 0x78070A, AIR_GLOW = 0xB44841, AIR_HI = 0x9E2321,
			AIR_DK = 0x410405, AIR_SH = 0x1E0102, VERM = 0xF39059,
			SHR_MAIN = 0xC35351, AQUA = 0x45E7FF, W_HI = 0x349CB2,
			F_CORE = 0xFFF3C4, F_GLOW = 0xFBD45E, F_HI = 0xEC8529,
			F_MAIN = 0xAB330F, F_SH = 0x2C0D07,
			F_VIOLET = 0x9A6CFF,
			D_HI = 0xD9CFC2, D_MAIN = 0xB8AC9C, D_SH = 0x5E4E44,
			D_FIRE = 0xFFB347, SMOKE = 0x3A2A24;

	/**
	 * Prefixes "fx/" before Draw.tex, so fx("slash") requests Draw.tex("fx/slash"); the texture
	 * ids below are built once when the class loads.
	 */
	static class_2960 fx(String n) { return Draw.tex("fx/" + n); }
	static final class_2960 SLASH = fx("slash"), SLASH_RIM = fx("slash_rim"),
			SLASH_GLOW = fx("slash_glow"), CUT_DECAL = fx("cut_decal"),
			RIBBON = fx("flame_ribbon"), FUGA_HEAD = fx("fuga_head"),
			CHANT_RING = fx("chant_ring"), MARK = fx("mark"),
			AIM_PLANE = fx("aim_plane"), SIGN_FLOOR = fx("sign_floor"),
			FIREBALL = fx("fireball"), FIRE_COLUMN = fx("fire_column"),
			SCORCH = fx("scorch");
	/** Skill-name glyphs shown beside the cut target. */
	static final class_2960 SFX_KAI = Draw.tex("ui/sfx_kai"),
			SFX_HACHI = Draw.tex("ui/sfx_hachi");
	/**
	 * One random source shared by every spawner, puff and effect in this class, so all jitter
	 * draws from the same sequence.
	 */
	static final class_5819 R = class_5819.method_43047();
	/** Rule id from the last cut / fuga / world-cut packet. */
	static int lastRule;
	/** Kind and age of the last non-pulse cut burst. */
	public static int lastBurstKind = -9, lastBurstAge = -1;
	/** Tick stamps of the last cues shown or seen. */
	public static double lastKaiWarn = -100, lastLockWarn = -100;
	/**
	 * lastKaiSeen is stamped by kai() only for casters other than the local player;
	 * lastWorldPalmSeen is stamped by pose() kind 5 on another entity whose id has a live WORLD
	 * entry.
	 */
	public static double lastKaiSeen = -100, lastWorldPalmSeen = -100;

	/**
	 * Passes an instanceof-Mark test to Fx.count; the MARKS map is not consulted here.
	 */
	public static int marks() { return Fx.count(e -> e instanceof Mark); }
	/**
	 * Counts WORLD entries that reached stage 5 (lockAt set) and have not yet been pruned by
	 * tick(), which drops a fired cast 20 after firing.
	 */
	public static int worldLocks() { int n = 0; for (var w : WORLD.values())
		if (w.lockAt >= 0) n++; return n; }

	/* ────────── utilities ────────── */

	static class_310 mc() { return class_310.method_1551(); }

	/** True when {@code e} is the camera entity in first person. */
	static boolean fp(class_1297 e) {
		var mc = mc();
		// False for null, for any entity other than the current camera entity, and when the
		// perspective check in the options reports something other than first person; callers use
		// it to hide or shrink effects that would otherwise fill the first-person view.
		return e != null && e == mc.method_1560() && mc.field_1690.method_31044().method_31034();
	}

	/**
	 * Every particle in this class is spawned through this wrapper, so the budgeted spawn and the
	 * soft() call apply to all of them; callers chain further setters on the returned particle.
	 */
	static QuateroParticle p(String name, class_243 pos, class_243 vel, int life) {
		return QuateroParticle.spawnBudget(name, pos, vel, life).soft();
	}

	/** World size of one screen pixel at {@code dist}. */
	static double pxSize(double dist) {
		var mc = mc();
		// Frustum height at dist divided by window height in pixels: 2·dist·tan(fov/2)/height.
		// With a 70° field of view, dist 10 and a 1080-pixel window that is 20·0.700/1080 ≈ 0.013
		// blocks per pixel. Math.max keeps a zero window height from dividing by zero.
		return 2 * dist * Math.tan(Math.toRadians(mc.field_1690.method_41808().method_41753() / 2.0))
				/ Math.max(1, mc.method_22683().method_4506());
	}

	/** A line is inked when its rim spans at least 3.5 screen px. */
	static boolean inked(double w, double rim, double dist) {
		// Example: at 10 blocks one pixel is about 0.013, so the threshold is about 0.045. A width
		// of 0.035 with rim 2.4 gives 0.084 and is inked. The same line at 25 blocks, where the
		// threshold is about 0.114, is not.
		return w * rim >= 3.5 * pxSize(dist);
	}

	/**
	 * Camera-facing ribbon through {@code pts} (camera-relative). Widths
	 * are floored to {@code minPx} screen pixels, with alpha scaled down
	 * where the floor widened the line; {@code w} null means pixel floor
	 * only. Points are pulled toward the camera by {@code bias}.
	 */
	static void softLine(class_287 b, Matrix4f m, List<class_243> pts,
			double[] w, double[] a, int rgb, float minPx,
			boolean closed, double bias) {
		// Points are expected camera-relative, since the width axis and the pixel floor are both
		// derived from each point's offset to the camera.
		int n = pts.size();
		// An empty list or a single point has no segment, so nothing is emitted.
		if (n < 2) return;
		class_243[] l = new class_243[n], r = new class_243[n];
		int[] col = new int[n];
		class_243 prev = null;
		for (int i = 0; i < n; i++) {
			var c = pts.get(i);
			// Tangent by central difference of the neighbours. On an open line each end uses
			// itself in place of the missing neighbour, which gives a one-sided difference.
			// Crossing the tangent with the camera-relative point gives an axis perpendicular to
			// both the line and the view ray, which makes the strip face the camera.
			var d = pts.get(closed || i < n - 1 ? (i + 1) % n : i)
					.method_1020(pts.get(closed || i > 0 ? (i - 1 + n) % n : i)).method_1036(c);
			// A zero cross product (the line points at the camera, or a point repeats) reuses the
			// previous axis, or straight up for the first point.
			var ab = d.method_1027() < 1e-12
					? (prev != null ? prev : new class_243(0, 1, 0)) : d.method_1029();
			// Flipping the axis when it turns against the previous one keeps left and right on the
			// same side along the whole strip, so consecutive quads do not cross into bow-ties.
			if (prev != null && ab.method_1026(prev) < 0) ab = ab.method_1021(-1);
			prev = ab;
			// bias shrinks the camera-relative vector. With bias 0.004, a point 50 blocks away
			// moves 0.2 blocks toward the camera, lifting the line over the surface it traces.
			var mid = c.method_1021(1 - bias);
			double win = pxSize(mid.method_1033()) * minPx;
			// win is the minPx floor in world units at this point's distance; with w null the
			// strip is exactly that many pixels wide everywhere.
			double wd = w == null ? win : Math.max(w[i], win);
			// Where the floor widened the line, alpha is scaled by 1.5·w/wd, capped at 1. For
			// example, w 0.01 floored to 0.05 keeps 30% alpha, so distant thin lines fade instead
			// of turning into thick bars.
			col[i] = Draw.argb(a[i] * (w == null ? 1
					: Math.min(1, 1.5 * w[i] / Math.max(wd, 1.0e-6))), rgb);
			l[i] = mid.method_1019(ab.method_1021(wd / 2));
			r[i] = mid.method_1020(ab.method_1021(wd / 2));
		}
		// A closed line adds the segment from the last point back to the first.
		for (int i = 0; i < (closed ? n : n - 1); i++) {
			int j = (i + 1) % n;
			// Each segment is one quad, with the left edge at v 0 and the right edge at v 1 and u
			// fixed at the texture centre. Colours come from the two end points, so alpha blends
			// along the segment.
			Draw.vtx(b, m, (float) l[i].field_1352, (float) l[i].field_1351, (float) l[i].field_1350, .5f, 0, col[i]);
			Draw.vtx(b, m, (float) l[j].field_1352, (float) l[j].field_1351, (float) l[j].field_1350, .5f, 0, col[j]);
			Draw.vtx(b, m, (float) r[j].field_1352, (float) r[j].field_1351, (float) r[j].field_1350, .5f, 1, col[j]);
			Draw.vtx(b, m, (float) r[i].field_1352, (float) r[i].field_1351, (float) r[i].field_1350, .5f, 1, col[i]);
		}
	}

	/** Uniform array for {@link #softLine}. */
	static double[] same(int n, double v) { var a = new double[n]; Arrays.fill(a, v); return a; }

	/**
	 * Screen-pixel width at {@code rel} of the segment {@code across},
	 * measured perpendicular to {@code along} after dropping the
	 * view-axis components.
	 */
	static double pxAcross(class_243 rel, class_243 across, class_243 along) {
		// n is the unit view ray to rel; both vectors lose their component along it, leaving only
		// what shows on screen.
		var n = rel.method_1029();
		var ac = across.method_1020(n.method_1021(across.method_1026(n)));
		var al = along.method_1020(n.method_1021(along.method_1026(n)));
		double len = al.method_1033();
		// Width is the screen-projected across vector's extent perpendicular to the projected
		// along vector (|ac × al| / |al|), divided by the size of one pixel at that distance. When
		// along points straight at the camera, the whole projected across length is used.
		return (len < 1e-6 ? ac.method_1033() : ac.method_1036(al).method_1033() / len)
				/ pxSize(rel.method_1033());
	}

	static class_243 look(float yawDeg, float pitchDeg) {
		double ry = Math.toRadians(yawDeg), rp = Math.toRadians(pitchDeg);
		// Yaw 0, pitch 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0). Positive pitch tilts the
		// result downward, since y is -sin(pitch).
		return new class_243(-Math.sin(ry) * Math.cos(rp), -Math.sin(rp), Math.cos(ry) * Math.cos(rp));
	}

	static class_243 right(float yawDeg) {
		double ry = Math.toRadians(yawDeg);
		// Horizontal unit vector to the right of look(yaw, 0): yaw 0 faces +Z and gives (-1, 0,
		// 0); yaw 90 faces -X and gives (0, 0, -1).
		return new class_243(-Math.cos(ry), 0, -Math.sin(ry));
	}

	static class_243 rnd(double s) {
		// Each axis draws its own sample from R scaled by s, so the spread is the same on all
		// three axes.
		return new class_243(R.method_43059() * s, R.method_43059() * s, R.method_43059() * s);
	}

	/** World position of the entity's hand: the signing hand if {@code sign}, else the casting hand. */
	static class_243 hand(class_1297 e, float td, boolean sign) {
		// Living entities interpolate between two of their yaw fields by td; other entities use
		// their own interpolated yaw.
		float yaw = e instanceof class_1309 le
				? class_3532.method_17821(td, le.field_6259, le.field_6241)
				: e.method_5705(td);
		float pitch = e.method_5695(td);
		// Eye position at the partial tick: interpolated feet position plus eye height.
		class_243 eye = e.method_30950(td).method_1031(0, e.method_5751(), 0);
		// In first person the hand sits 1.8 blocks along the full look direction so the effect
		// stays in view. The casting hand is 0.55 to the right, and both are dropped below the eye
		// (0.50 for signing, 0.62 for casting).
		if (fp(e)) return eye.method_1019(look(yaw, pitch).method_1021(1.8))
				.method_1019(right(yaw).method_1021(sign ? 0.0 : 0.55))
				.method_1031(0, sign ? -0.50 : -0.62, 0);
		// In third person the signing hand sits 0.42 ahead on the level heading and 0.12 below the
		// eye. The casting hand follows the pitch 0.75 ahead, 0.33 to the right and 0.32 down.
		var fwd = look(yaw, 0);
		if (sign) return eye.method_1019(fwd.method_1021(0.42)).method_1031(0, -0.12, 0);
		return eye.method_1019(look(yaw, pitch).method_1021(0.75))
				.method_1019(right(yaw).method_1021(0.33)).method_1031(0, -0.32, 0);
	}

	/** Dust tint: the block's map color blended halfway to {@link #D_MAIN}. */
	static int dustColor(class_2680 st, class_2338 pos) {
		var mc = mc();
		// Falls back to D_MAIN when the state or the world is missing, or, on the next line, when
		// the map colour value is 0; the result is then halfway between that colour and D_MAIN.
		int c = st != null && mc.field_1687 != null ? st.method_26205(mc.field_1687, pos).field_16011 : D_MAIN;
		if (c == 0) c = D_MAIN;
		return QuateroParticle.lerpRgb(c, D_MAIN, .5f);
	}

	static void sound(class_3414 s, class_243 at, float vol, float pitch) {
		var mc = mc();
		// Does nothing without a loaded world; otherwise the sound plays at the given world
		// coordinates.
		if (mc.field_1687 != null) mc.field_1687.method_8486(at.field_1352, at.field_1351, at.field_1350, s,
				class_3419.field_15248, vol, pitch, false);
	}

	/** Plays a cue two blocks from the local player's eye, toward {@code from}. */
	static void soundToward(class_3414 s, class_1297 from, float vol) {
		var mc = mc();
		if (mc.field_1724 == null) return;
		var eye = mc.field_1724.method_33571();
		// dir runs from the local player's eye to the source's eye; with no source it is the zero
		// vector.
		var dir = from == null ? class_243.field_1353 : from.method_33571().method_1020(eye);
		// A zero or tiny direction (no source, or the source is the local player) plays at the eye
		// itself. Otherwise the cue plays two blocks along the direction, so it is heard from the
		// side it comes from while staying close.
		sound(s, dir.method_1027() < 1e-4 ? eye : eye.method_1019(dir.method_1029().method_1021(2)),
				vol, 1f);
	}

	/** Matrices and camera position of the last world render. */
	private static final Matrix4f VIEW = new Matrix4f(), PROJ = new Matrix4f();
	/**
	 * Written at the start of each render() and read by project(); before the first frame,
	 * project() works with identity matrices and the world origin.
	 */
	private static class_243 camPos = class_243.field_1353;

	/** Screen uv in [0,1] for a world point, or null behind the camera. */
	public static float[] project(class_243 world) {
		var rel = world.method_1020(camPos);
		var v = new Vector4f((float) rel.field_1352, (float) rel.field_1351, (float) rel.field_1350, 1);
		// The camera-relative point goes through the view matrix, then the projection matrix,
		// leaving clip coordinates.
		VIEW.transform(v); PROJ.transform(v);
		// A clip w at or below 0.05 means the point is behind or almost at the camera, where the
		// divide would flip sign or blow up.
		if (v.w <= .05f) return null;
		// The perspective divide gives [-1, 1]; halving and adding 0.5 maps it to [0, 1], with y
		// growing upward as in clip space. A point straight ahead returns (0.5, 0.5).
		return new float[] { v.x / v.w * .5f + .5f, v.y / v.w * .5f + .5f };
	}

	/* ────────── poses ────────── */

	/** Animation clip per pose kind. */
	static final String[] POSE_CLIPS = { "", "sukuna:sign", "sukuna:sign_world",
			"sukuna:bow", "sukuna:point", "sukuna:palm", "sukuna:presign" };

	/**
	 * kind indexes POSE_CLIPS directly, so a value outside 0..6 throws. The empty clip at index 0
	 * is never played, because kind 0 returns early.
	 */
	public static void pose(int id, class_1297 e, int kind, int len) {
		double now = ClientState.now();
		// kind 0 ends the current pose and releases its clip
		if (kind == 0) {
			var old = SukunaClientState.POSES.get(id);
			// Only moves the end earlier; a pose that already ended keeps its time. The same Pose
			// object is held by HandGlint and ShrineSign, which read end, so shortening it here
			// stops them too.
			if (old != null && old.end > now) old.end = now;
			Anim.release(id, "sukuna:");
			return;
		}
		var pd = new SukunaClientState.Pose();
		pd.kind = kind; pd.start = now;
		// A len below 1 becomes 1 tick, both for the stored end and for the clip.
		pd.end = now + Math.max(1, len);
		// A new pose for the same id replaces the stored one; the older Pose object keeps its own
		// end time.
		SukunaClientState.POSES.put(id, pd);
		Anim.play(id, POSE_CLIPS[kind], Math.max(1, len), "");
		if (e == null) return;
		var mc = mc();
		if (kind == 4 && e == mc.field_1724 && e instanceof class_1309 le)
			le.method_23667(class_1268.field_5808, false);
		// Kinds 1 and 2 attach effects that receive pd, so they stop once pd.end passes.
		if (kind == 1) Fx.add(new ShrineSign(e, pd), true);
		if (kind == 2) Fx.add(new HandGlint(e, WHITE, .12f, .30f, len, true, pd), true);
		if (kind == 5 && e != mc.field_1724 && WORLD.containsKey(id))
			lastWorldPalmSeen = ClientState.ticks;
		// Kind 6 spawns the presign smoke and floor sigil and notifies ShrineFx only when
		// OmenView.own accepts the id.
		if (kind == 6 && OmenView.own(id)) {
			Fx.add(new Presign(e, len), false);
			ShrineFx.ownerPresign(id);
		}
	}

	/* ────────── kai / hachi ────────── */

	/** Kai wind-up at the caster's hand; warns the local player when aimed at. */
	public static void kai(class_1297 c, float yaw, float pitch) {
		if (c == null) return;
		// Only casters other than the local player stamp lastKaiSeen.
		if (c != mc().field_1724) lastKaiSeen = ClientState.ticks;
		Fx.add(new HandGlint(c, WHITE, .15f, .45f, 6, false, null), true);
		// Hand position at partial tick 0, since this runs on an event rather than during a frame.
		var h = hand(c, 0, false);
		for (int i = 0; i < 3; i++) {
			// Offsets are lifted 0.1, and a velocity of -0.17 times the offset sends each spark
			// back toward the hand.
			var v = rnd(.35).method_1031(0, .1, 0);
			p("cut", h.method_1019(v), v.method_1021(-.17), 6).glow().size(.22f, .08f)
					.spin(.4f).color(WHITE, AFTER).drag(.9f);
		}
		var mc = mc();
		// warn when the aim passes within 10° of the local player and 40 blocks
		if (mc.field_1724 != null && c != mc.field_1724 && !Float.isNaN(yaw) && !Float.isNaN(pitch)
				&& OmenView.targetCue()) {
			// rel runs from the caster's eye to the centre of the local player's box, and the cone
			// test compares it with the aim against cos 10° ≈ 0.985. A player 20 blocks out and 3
			// off the line (about 8.5°) is warned; one 4 off (about 11.3°) is not. NaN yaw or
			// pitch, the local player as caster, or a false OmenView.targetCue() skip the check.
			var aim = look(yaw, pitch);
			var rel = mc.field_1724.method_5829().method_1005().method_1020(c.method_33571());
			if (rel.method_1033() < 40 && aim.method_1026(rel.method_1029()) > Math.cos(Math.toRadians(10))) {
				SukunaHud.edge(c.method_19538(), 8, 1f);
				soundToward(SukunaSounds.KAI_WINDUP, c, .9f);
				lastKaiWarn = ClientState.ticks;
			}
		}
	}

	/**
	 * Hachi events: {@code kind} 0 = cast (blade at the caster's hand),
	 * 1 = mark applied to the target, 2 = mark broken.
	 */
	public static void hachi(class_1297 c, class_1297 t, int kind, int len) {
		var mc = mc();
		double now = ClientState.now();
		if (kind == 0) {
			if (c != null) Fx.add(new Blade(c, t, len), true);
			// The warning edge lasts len + 2 ticks, two longer than the blade's len.
			if (t != null && t == mc.field_1724 && c != null && OmenView.targetCue()) {
				SukunaHud.edge(c.method_19538(), len + 2, 1f);
				soundToward(SukunaSounds.HACHI_WINDUP, c, .9f);
			}
		} else if (kind == 1) {
			if (t == null) return;
			var m = new Mark(t, len);
			// MARKS holds one mark per target id; a newer mark ends the old one quietly through
			// done() rather than shattering it.
			var old = MARKS.put(t.method_5628(), m);
			if (old != null) old.done();
			Fx.add(m, true);
			if (t == mc.field_1724 && OmenView.targetCue()) {
				SukunaHud.corner(now, len);
				Sfx.ui(SukunaSounds.HACHI_MARK, .7f, 1f);
			}
		} else if (kind == 2 && t != null) {
			// A break with no stored mark plays no shatter, but the HUD break cue still runs for
			// the local player.
			var m = MARKS.remove(t.method_5628());
			if (m != null) m.shatter();
			if (t == mc.field_1724 && OmenView.targetCue()) SukunaHud.cornerBreak(now);
		}
	}

	/** Live hachi marks by target entity id. */
	private static final Map<Integer, Mark> MARKS = new HashMap<>();

	/**
	 * A cut on {@code target}: {@code kind} 0 = light cut, 1 = heavy cut
	 * (tilted 25° further by {@code roll}), 2 = horizontal cut.
	 */
	public static void cut(class_1297 target, class_1297 attacker, float roll, int kind, int rule) {
		// The rule id is stored even when the target is null and nothing is drawn.
		lastRule = rule;
		if (target == null) return;
		var mc = mc();
		// A cut consumes any hachi mark on the target, ending it quietly.
		var m = MARKS.remove(target.method_5628());
		if (m != null) m.done();
		// a heavy cut against a blocking target only sparks off the guard
		if (kind == 1 && target instanceof class_1309 le && le.method_6039()) {
			// Horizontal direction from the target toward the attacker; with no attacker, toward a
			// point one block ahead along the target's own yaw.
			var dir = (attacker == null ? target.method_19538().method_1019(look(target.method_36454(), 0))
					: attacker.method_19538()).method_1020(target.method_19538())
					.method_18805(1, 0, 1).method_1029();
			// Sparks start at 55% of the target's height, 0.55 blocks out toward the attacker.
			var c = target.method_19538().method_1031(0, target.method_17682() * .55, 0)
					.method_1019(dir.method_1021(.55));
			for (int i = 0; i < 16; i++)
				p("cut", c, dir.method_1021(.15).method_1019(rnd(.12)),
						7 + R.method_43048(4)).glow().size(.26f, .05f).spin(.6f)
						.color(WHITE, AFTER).drag(.85f).gravity(.01f);
			p("glint", c, class_243.field_1353, 5).glow().size(.9f, .2f)
					.color(WHITE, WHITE);
			// A blocked heavy cut plays only the guard sparks, plus a shake when the target is
			// local; no CutLine is created.
			if (target == mc.field_1724) PostFx.shake(.60f, 6);
			return;
		}
		var center = target.method_5829().method_1005();
		// diff is the strike direction: the attacker's eye to the target's box centre, or, with no
		// attacker, the look direction turned 90° from the target's yaw.
		var diff = attacker == null ? look(target.method_36454() + 90, 0)
				: center.method_1020(attacker.method_33571());
		// Horizontal cuts, and strikes coming from nearly straight above or below, drop the
		// vertical part.
		if (kind == 2 || diff.method_1027() < 1e-4) diff = new class_243(diff.field_1352, 0, diff.field_1350);
		// A strike still without a direction falls back to +X.
		if (diff.method_1027() < 1e-4) diff = new class_243(1, 0, 0);
		var n = diff.method_1029();
		class_243 w;
		if (kind == 2) w = new class_243(0, 1, 0);
		else {
			// Heavy cuts add 25° in the sign of roll, treating 0 as positive: roll 0 becomes 25
			// and roll -10 becomes -35.
			float rot = kind == 1 ? roll + Math.copySign(25f, roll == 0 ? 1f : roll) : roll;
			// w starts as the horizontal side of n and is rolled about n, so it stays
			// perpendicular to n.
			w = rotate(horizontalSide(n), n, Math.toRadians(rot));
		}
		// nw is perpendicular to both n and w. CutLine uses it as its section-plane normal, so the
		// outline lies in the plane spanned by the strike direction and w.
		var nw = n.method_1036(w).method_1029();
		Fx.add(new CutLine(target, nw, w, kind, false), kind != 0);
		if (target == mc.field_1724) {
			SukunaHud.hitLines(ClientState.now(), kind == 0 ? .5f : 1);
			// Light cuts shake 0.35 for 5 ticks; other kinds shake 0.90 for 9.
			PostFx.shake(kind == 0 ? .35f : .90f, kind == 0 ? 5 : 9);
		}
		// The attacker also feels a heavy cut.
		if (kind == 1 && attacker == mc.field_1724) PostFx.shake(.40f, 6);
	}

	/** A small cut along a random plane through {@code target}. */
	static void pulseCut(class_1297 target, class_5819 r) {
		double yaw = r.method_43058() * Math.PI * 2;
		// Pitch spans ±0.8 rad (about ±46°), so the plane rarely lies flat; yaw covers the full
		// circle.
		double pitch = (r.method_43058() - .5) * 1.6;
		var dir = new class_243(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
				Math.sin(yaw) * Math.cos(pitch)).method_1029();
		// w is horizontal and perpendicular to dir, or +X when dir is near vertical.
		var w = dir.method_1036(new class_243(0, 1, 0));
		if (w.method_1027() < 1e-4) w = new class_243(1, 0, 0);
		// dir becomes the plane normal, and kind -1 with pulse set gives a flash at tick 3 and a
		// life of 8.
		Fx.add(new CutLine(target, dir, w.method_1029(), -1, true), false);
	}

	/** A slash sweep in a random orientation across {@code target}. */
	static void pulseSweep(class_1297 target, class_5819 r) {
		// Skipped entirely when the target is the first-person camera entity.
		if (fp(target)) return;
		double yaw = r.method_43058() * Math.PI * 2;
		double pitch = (r.method_43058() - .5) * 1.2;
		var dir = new class_243(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
				Math.sin(yaw) * Math.cos(pitch)).method_1029();
		var w = dir.method_1036(new class_243(0, 1, 0));
		if (w.method_1027() < 1e-4) w = new class_243(1, 0, 0);
		// The width axis is rolled about dir by up to ±0.7 rad. Size ranges from 1.5 to 2.4, life
		// is 5 ticks, and the sweep is flagged sure().
		Fx.add(new Sweep(target, dir, rotate(w.method_1029(), dir,
				(r.method_43058() - .5) * 1.4), 1.5f + (float) r.method_43058() * .9f, 5).sure(), false);
	}

	/** Horizontal unit vector perpendicular to {@code d}. */
	static class_243 horizontalSide(class_243 d) {
		var h = d.method_1036(new class_243(0, 1, 0));
		// Example: d = (0, 0, 1) gives (-1, 0, 0). For a vertical d the cross product vanishes and
		// +X is returned.
		return h.method_1027() < 1e-4 ? new class_243(1, 0, 0) : h.method_1029();
	}

	/** Rodrigues rotation of v about unit axis by a radians. */
	static class_243 rotate(class_243 v, class_243 axis, double a) {
		// Needs a unit axis. When v is perpendicular to the axis the last term is zero, so
		// rotating w about n, as cut() does, keeps w perpendicular to n.
		double c = Math.cos(a), s = Math.sin(a);
		return v.method_1021(c).method_1019(axis.method_1036(v).method_1021(s))
				.method_1019(axis.method_1021(axis.method_1026(v) * (1 - c)));
	}

	/** Fuga stages: 0 = charge, 1 = release, 2 = impact at {@code pos}, 3 = shrine detonation. */
	public static void fuga(class_1297 c, int stage, boolean inDomain, int shrineId, class_243 pos, float speed,
			int rule) {
		lastRule = rule;
		var mc = mc();
		double now = ClientState.now();
		switch (stage) {
			case 0 -> {
				if (c == null) return;
				// A charge lasts 40 ticks inside a domain and 20 outside. FugaCharge releases
				// itself at that age if no stage 1 arrives.
				int len = inDomain ? 40 : 20;
				var charge = new FugaCharge(c, len);
				// Keyed by caster id so that stage 1 finds the matching charge; a new charge for
				// the same caster replaces the map entry.
				CHARGES.put(c.method_5628(), charge);
				Fx.add(charge, true);
				Fx.add(new HandGlint(c, F_VIOLET, .10f, .28f, len, false, null), true);
				// The caption shows only within 40 blocks and only when OmenView.own accepts the
				// caster.
				if (mc.field_1724 != null && mc.field_1724.method_5739(c) < 40
						&& OmenView.own(c.method_5628()))
					SukunaHud.caption("kamino", now, 30);
				if (inDomain && OmenView.targetCue()) ShrineFx.warn(shrineId, now);
			}
			case 1 -> {
				// A missing caster, or a charge already pruned, leaves nothing to release; the
				// caption still needs a caster within 40 blocks.
				var charge = c == null ? null : CHARGES.remove(c.method_5628());
				if (charge != null) charge.release();
				if (c != null && mc.field_1724 != null && mc.field_1724.method_5739(c) < 40)
					SukunaHud.caption("fuga", now, 26);
			}
			// Stage 2 with no position does nothing.
			case 2 -> { if (pos != null) Fx.add(new FugaBoom(pos), true); }
			case 3 -> ShrineFx.detonate(shrineId, pos, speed);
			default -> { }
		}
	}

	/**
	 * Charges waiting for stage 1, keyed by caster id; tick() drops any older than len + 4.
	 */
	private static final Map<Integer, FugaCharge> CHARGES = new HashMap<>();

	/** Dust from broken blocks, at most 64 particles. */
	public static void dust(long[] pos, int[] states) {
		// n counts particles across all blocks, two per block, so at most 32 blocks get dust. pos
		// and states are parallel arrays, and states must be at least as long as pos.
		int n = 0;
		for (int i = 0; i < pos.length && n < 64; i++) {
			var bp = class_2338.method_10092(pos[i]);
			int c = dustColor(class_2248.method_9531(states[i]), bp);
			for (int k = 0; k < 2 && n < 64; k++, n++)
				p("dust", class_243.method_24953(bp).method_1019(rnd(.3)),
						new class_243(R.method_43059() * .03, .02 + R.method_43058() * .04,
								R.method_43059() * .03), 28 + R.method_43048(20))
						.size(.45f, .9f).color(QuateroParticle.lerpRgb(c, WHITE, .15f), c)
						.alpha(.85f).spin(.05f).drag(.94f).gravity(.002f);
			// Every third block index also gets a cut spark, but only among blocks reached before
			// the 64-particle cap ends the loop.
			if (i % 3 == 0)
				p("cut", class_243.method_24953(bp), rnd(.08), 6)
						.glow().size(.2f, .05f).color(WHITE, AFTER);
		}
	}

	/**
	 * A slash hitting a block: a cut decal on the struck face, aligned
	 * with the slash, plus dust and sparks.
	 */
	public static void slashBlock(SlashEntity s, class_3965 hit) {
		// Repeat hits from the same slash return here. Ids are released when the slash vanishes in
		// tick() or on clear().
		if (!HIT.add(s.method_5628())) return; // one impact per slash
		var mc = mc();
		if (mc.field_1687 == null) return;
		// Uses the same width axis as tick() and renderSlash(): the horizontal side of the
		// velocity rolled by roll degrees, or +Z when not moving.
		var v = s.method_18798().method_1027() > 1e-6 ? s.method_18798().method_1029()
				: new class_243(0, 0, 1);
		var w = rotate(horizontalSide(v), v, Math.toRadians(s.roll()));
		var n = class_243.method_24954(hit.method_17780().method_10163()); // face normal
		// the slash direction projected onto the face
		var along = w.method_1020(n.method_1021(w.method_1026(n)));
		if (along.method_1027() < 1e-4) along = horizontalSide(n);
		// A 1.5-block decal lasting 100 ticks, tied to the struck block; on floor faces decal()
		// drops it when no ground anchor is found.
		decal(hit.method_17784(), n, along.method_1029(), 1.5f, 100, hit.method_17777());
		int c = dustColor(mc.field_1687.method_8320(hit.method_17777()), hit.method_17777());
		for (int i = 0; i < 7; i++) {
			var dv = n.method_1021(.05 + R.method_43058() * .05)
					.method_1019(along.method_1021(R.method_43059() * .06))
					.method_1031(0, .02, 0);
			p("dust", hit.method_17784().method_1019(n.method_1021(.1)), dv, 16 + R.method_43048(10))
					.size(.25f, .6f).color(c).alpha(.6f).spin(.05f).drag(.9f).gravity(.004f);
		}
		for (int i = 0; i < 6; i++) {
			var dv = n.method_1021(.12).method_1019(rnd(.1));
			p("cut", hit.method_17784().method_1019(n.method_1021(.05)), dv, 6 + R.method_43048(4))
					.glow().size(.25f, .05f).spin(.5f).color(WHITE, AFTER);
		}
		p("glint", hit.method_17784().method_1019(n.method_1021(.1)), class_243.field_1353, 4)
				.glow().size(.7f, .15f).color(WHITE, WHITE);
	}

	/** Slash ids that already left an impact. */
	private static final Set<Integer> HIT = new HashSet<>();

	/* ────────── world cut ────────── */

	@Environment(EnvType.CLIENT)
	static final class WorldCast {
		/**
		 * One record per caster id. ring holds the first arrival time of each of the three chant
		 * stages, and aimAt, lockAt, cancelAt and firedAt are first-arrival stamps; all are -1
		 * while unset.
		 */
		final int id;
		final double[] ring = { -1, -1, -1 };
		double aimAt = -1, lockAt = -1, cancelAt = -1, firedAt = -1;
		/**
		 * Time of the latest chant message; tick() drops a cast that never fired or cancelled 100
		 * after it.
		 */
		double lastMsg;
		/**
		 * o and f are the latest aim origin and direction, and fPrev is where the eased direction
		 * starts. lastPos stands in for the caster when the entity is not loaded.
		 */
		class_243 o, f, fPrev, lastPos;
		/**
		 * Time f last changed, the start of the 4-tick easing in currentDir.
		 */
		double fAt;
		WorldCast(int id) { this.id = id; }
	}

	/**
	 * World-cut casts keyed by caster id; renderWorldCast looks the entity up by this id, and
	 * tick() compares it with the local player's id.
	 */
	static final Map<Integer, WorldCast> WORLD = new HashMap<>();

	/**
	 * World-cut chant: stages 1–3 = chant rings, 4 = aim, 5 = aim locked,
	 * 6 = cancelled.
	 */
	public static void chant(class_1297 c, int id, int stage, class_243 o, class_243 f) {
		double now = ClientState.now();
		// Any stage creates the record, and every message refreshes lastMsg, which keeps a stalled
		// cast alive for another 100.
		var cast = WORLD.computeIfAbsent(id, WorldCast::new);
		cast.lastMsg = now;
		if (c != null) cast.lastPos = c.method_19538();
		mc();
		if (stage >= 1 && stage <= 3) {
			// Only the first arrival is stored, so a repeated stage does not restart that ring's
			// grow-in.
			if (cast.ring[stage - 1] < 0) cast.ring[stage - 1] = now;
			SukunaHud.caption(stage == 1 ? "ryurin" : stage == 2 ? "hanpatsu" : "tsugai", now, 22);
			var at = c != null ? c.method_19538() : cast.lastPos;
			if (stage == 2 && at != null) {
				// Stage 2 throws 26 dust puffs outward from a 1.2-block circle, each angle
				// jittered by up to 0.2 rad.
				for (int i = 0; i < 26; i++) {
					double a = i * Math.PI * 2 / 26.0 + R.method_43058() * .2;
					var dir = new class_243(Math.cos(a), 0, Math.sin(a));
					p("dust", at.method_1019(dir.method_1021(1.2)).method_1031(0, .1, 0),
							dir.method_1021(.35 + R.method_43058() * .15).method_1031(0, .03, 0), 24)
							.size(.4f, .9f).color(D_HI, D_MAIN).alpha(.7f).drag(.86f);
				}
			}
			if (stage == 3 && c != null) Fx.add(new Comets(c), true);
		} else if (stage == 4 || stage == 5) {
			if (cast.aimAt < 0) cast.aimAt = now;
			// The easing restarts from the direction shown right now, so an update in mid-ease
			// continues smoothly. The first aim has no old f and starts at the new one.
			cast.fPrev = cast.f == null ? f : currentDir(cast, now);
			cast.f = f;
			cast.fAt = now;
			cast.o = o;
			// On the first lock the direction snaps to f, and currentDir returns f alone from then
			// on.
			if (stage == 5 && cast.lockAt < 0) {
				cast.lockAt = now;
				cast.fPrev = f;
			}
		} else if (stage == 6) {
			// Every cancel restamps cancelAt, so tick() keeps the record for another 16.
			cast.cancelAt = now;
			var at = c != null ? c.method_19538() : cast.lastPos;
			// Each ring that appeared shatters at radius 1.4, 2.0 or 2.6, the same radii
			// renderWorldCast grows its rings from. This happens only for an id that OmenView.own
			// accepts.
			if (at != null && OmenView.own(id)) {
				for (int i = 0; i < 3; i++)
					if (cast.ring[i] >= 0) ringShatter(at, 1.4 + .6 * i);
			}
		}
	}

	/** Aim direction, eased over 4 ticks toward the latest until locked. */
	static class_243 currentDir(WorldCast w, double now) {
		// Null until the first aim message.
		if (w.f == null) return null;
		if (w.fPrev != null && !(w.lockAt >= 0)) {
			// Linear blend from fPrev to f. Two ticks after an update t = 0.5, so the renormalised
			// midpoint is used. Opposite directions that cancel out fall back to f.
			double t = Easing.clamp01((now - w.fAt) / 4.0);
			var d = w.fPrev.method_1021(1 - t).method_1019(w.f.method_1021(t));
			return d.method_1027() < 1e-6 ? w.f : d.method_1029();
		}
		return w.f;
	}

	private static void ringShatter(class_243 at, double r) {
		// 18 shards spaced 20° apart, alternating WHITE and INK, lifted 0.08 and thrown mostly
		// upward.
		for (int i = 0; i < 18; i++) {
			double a = i * Math.PI * 2 / 18.0;
			p("shard", at.method_1031(Math.cos(a) * r, .08, Math.sin(a) * r),
					new class_243(Math.cos(a) * .04, .12 + R.method_43058() * .08, Math.sin(a) * .04),
					16 + R.method_43048(8)).size(.22f, .1f).spin(.4f).color(i % 2 == 0 ? WHITE : INK)
					.gravity(.03f).drag(.96f);
		}
	}

	public static void worldCut(class_1297 c, int id, class_243 o, class_243 f, float len, float half, int rule) {
		// lastRule is updated even when no chant was seen for this id.
		lastRule = rule;
		double now = ClientState.now();
		var cast = WORLD.get(id);
		// Marks the cast fired, which stops its aim drawing and warning and makes tick() drop it
		// 20 later.
		if (cast != null) cast.firedAt = now;
		var band = new WorldBand(o, f, len, half);
		Fx.add(band, true);
		// The band also goes into ShrineFx.BANDS, where tick() removes it once its age reaches 40.
		ShrineFx.BANDS.add(band);
		Fx.add(new GroundCut(o, f, len, half, rule), false);
		var mc = mc();
		// Players within len + 16 blocks of the origin get the flash, the shake and the large kai
		// caption.
		if (mc.field_1724 != null && mc.field_1724.method_19538().method_1022(o) < len + 16f) {
			PostFx.flash(WHITE, .55f, 3);
			PostFx.shake(.8f, 12);
			SukunaHud.bigKai(now);
			INVERT_UNTIL = now + 1.5;
		}
	}

	/**
	 * Set to now + 1.5 by worldCut for a player near the cut; -1 until the first one.
	 */
	static double INVERT_UNTIL = -1;

	public static void clear() {
		// Empties every per-entity store here and FugaFire, and zeroes the HUD plane warning. The
		// cached matrices, warning stamps, lastRule, INVERT_UNTIL and planeSound keep their
		// values.
		MARKS.clear();
		CHARGES.clear();
		WORLD.clear();
		DECALS.clear();
		TRAILS.clear();
		LAST.clear();
		HIT.clear();
		FLIGHT_SOUND.clear();
		PUFFS.clear();
		FugaFire.clear();
		SukunaHud.planeWarn = 0;
	}

	/* ────────── smoke puffs ────────── */

	static final class_2960 SMOKE_PUFF = fx("smoke_puff");

	/**
	 * A smoke sprite. s0 to s1 is its size over its life, rot and spin its roll, aspect its height
	 * over width, frame0 a starting frame offset and flip a mirrored u.
	 */
	@Environment(EnvType.CLIENT)
	static final class Puff {
		class_243 pos, vel;
		float s0, s1, rot, spin, alpha, aspect, frame0;
		int age, life, rgb;
		boolean flip;
	}

	/**
	 * Oldest first, so removing index 0 evicts the oldest puff.
	 */
	static final List<Puff> PUFFS = new ArrayList<>();

	static void puff(class_243 pos, class_243 vel, float s0, float s1, int life, int rgb, float alpha) {
		// The default aspect is random between 0.75 and 1.10.
		puff(pos, vel, s0, s1, life, rgb, alpha, .75f + R.method_43057() * .35f);
	}

	static void puff(class_243 pos, class_243 vel, float s0, float s1, int life, int rgb, float alpha, float aspect) {
		// The cap depends on the quality level 0, 1 or 2 (40, 90 or 160 puffs). At the cap the
		// oldest puffs are evicted before the add, and any other level throws.
		int cap = new int[] { 40, 90, 160 }[PostFx.quality()];
		while (PUFFS.size() >= cap) PUFFS.remove(0);
		var puff = new Puff();
		puff.pos = pos; puff.vel = vel;
		puff.s0 = s0; puff.s1 = s1;
		puff.life = life; puff.rgb = rgb;
		puff.alpha = alpha; puff.aspect = aspect;
		// narrow puffs stay near upright and spin slowly
		boolean narrow = aspect < .85f;
		// Narrow puffs start within ±0.25 rad of upright and spin at most ±0.002 rad per tick.
		// Others start at any angle and spin up to ±0.015.
		puff.rot = narrow ? (R.method_43057() - .5f) * .5f : R.method_43057() * 6.283f;
		puff.spin = (R.method_43057() - .5f) * (narrow ? .004f : .03f);
		// Starting frame offset between 0 and 1.5, so puffs do not animate in lockstep.
		puff.frame0 = R.method_43057() * 1.5f;
		puff.flip = R.method_43056();
		PUFFS.add(puff);
	}

	private static void tickPuffs() {
		Iterator<Puff> it = PUFFS.iterator();
		while (it.hasNext()) {
			var puff = it.next();
			// A puff is removed on the tick its age reaches life. Otherwise it moves by its
			// velocity, which then loses 3%.
			if (++puff.age >= puff.life) { it.remove(); continue; }
			puff.pos = puff.pos.method_1019(puff.vel);
			puff.vel = puff.vel.method_1021(.97);
		}
	}

	private static void renderPuffs(class_4587 ms, class_4184 cam, class_243 cp, float td) {
		if (PUFFS.isEmpty()) return;
		// back to front
		List<Puff> sorted = new ArrayList<>(PUFFS);
		// Sorting by squared distance, farthest first, lets nearer alpha-blended puffs cover
		// farther ones.
		sorted.sort((a, b) -> Double.compare(b.pos.method_1025(cp), a.pos.method_1025(cp)));
		var buf = Draw.glow(SMOKE_PUFF, Draw.Blend.ALPHA, true);
		for (var puff : sorted) {
			// Progress includes the partial tick, so size, fade and frame change smoothly between
			// ticks.
			double t = (puff.age + td) / puff.life;
			float size = (float) (puff.s0 + (puff.s1 - puff.s0) * Easing.outCubic(t));
			// Position extrapolated by td along the current velocity.
			var rel = puff.pos.method_1019(puff.vel.method_1021(td)).method_1020(cp);
			// Puffs close to the camera fade out. With size 2, a puff is hidden within 0.9 blocks
			// and fully shown from 2.4.
			double near = Easing.prog(rel.method_1033(), size * .45, size * 1.2);
			double a = puff.alpha * Easing.life(t, .12, .45) * near;
			if (a <= .01) continue;
			// Frame is frame0 + 6.5·t, clamped to the last of 8: frame0 1.2 at half life gives
			// frame 4.
			float u0 = Draw.frameU(Math.min(7, (int) (puff.frame0 + t * 6.5)), 8);
			float u1 = u0 + .125f;
			// flip swaps u0 and u1 to mirror the frame.
			Draw.billboard(buf, ms, cam, rel, size, size * puff.aspect, puff.rot + puff.spin * (puff.age + td),
					puff.flip ? u1 : u0, 0, puff.flip ? u0 : u1, 1, Draw.argb(a, puff.rgb));
		}
		Draw.end();
	}

	/* ────────── tick / render ────────── */

	private static final Map<Integer, ArrayDeque<class_243>> TRAILS = new HashMap<>();
	/** Last position, direction and slash width axis of each projectile. */
	private static final Map<Integer, Object[]> LAST = new HashMap<>();
	/**
	 * Projectiles whose follow sound has already started, so the sound starts once per id.
	 */
	private static final Set<Integer> FLIGHT_SOUND = new HashSet<>();
	/**
	 * Whether the lock loop has started for the current locked stretch.
	 */
	private static boolean planeSound;

	public static void tick() {
		var mc = mc();
		// Nothing runs without a world, so stored state does not age while none is loaded.
		if (mc.field_1687 == null) return;
		double now = ClientState.now();
		// Ids of projectiles present this tick; entries in LAST missing from it are treated as
		// gone below.
		Set<Integer> seen = new HashSet<>();
		for (class_1297 e : mc.field_1687.method_18112()) {
			if (!(e instanceof SlashEntity) && !(e instanceof FugaEntity)) continue;
			seen.add(e.method_5628());
			// Each projectile keeps its recent box centres, newest first; the deque is trimmed to
			// 10 points.
			ArrayDeque<class_243> trail = TRAILS.computeIfAbsent(e.method_5628(), k -> new ArrayDeque<>());
			var pos = e.method_5829().method_1005();
			trail.addFirst(pos);
			while (trail.size() > 10) trail.removeLast();
			// A projectile with no velocity is treated as flying along +Z.
			var dir = e.method_18798().method_1027() > 1e-6 ? e.method_18798().method_1029()
					: new class_243(0, 0, 1);
			if (e instanceof SlashEntity slash) {
				var w = rotate(horizontalSide(dir), dir, Math.toRadians(slash.roll()));
				LAST.put(e.method_5628(), new Object[] { pos, dir, w });
				// One spark per tick at a random spot along the slash width, drifting forward.
				p("cut", pos.method_1019(w.method_1021(R.method_43059() * .35)),
						dir.method_1021(.1).method_1019(rnd(.03)), 7).glow().size(.2f, .05f).spin(.5f)
						.color(WHITE, AFTER);
				// Slashes skip the fuga embers, smoke and sound below.
				continue;
			}
			// Fuga entries store no width axis.
			LAST.put(e.method_5628(), new Object[] { pos, dir, null });
			// Embers spawn only when the camera is more than 3 blocks from the arrow, so they do
			// not crowd the view near it.
			if (mc.field_1773.method_19418().method_19326().method_1022(pos) > 3) {
				for (int i = 0; i < 2; i++)
					p("ember", pos.method_1020(dir.method_1021(.6 + R.method_43058() * .6)).method_1019(rnd(.12)),
							dir.method_1021(-.05).method_1031(0, .03, 0).method_1019(rnd(.02)),
							12 + R.method_43048(8)).glow().size(.32f, .06f).color(F_CORE, F_MAIN).drag(.93f);
			}
			// Smoke on about half the ticks, 1.2 blocks behind the head.
			if (R.method_43048(2) == 0)
				p("smoke", pos.method_1020(dir.method_1021(1.2)), new class_243(0, .03, 0), 30)
						.size(.4f, 1.2f).color(0x5A3A30, 0x2A2224).alpha(.35f).drag(.95f);
			// The sound follows the entity and stops once the entity is removed.
			if (FLIGHT_SOUND.add(e.method_5628()))
				Sfx.follow(SukunaSounds.FUGA_FLIGHT, 1f, e, () -> !e.method_31481());
		}
		Iterator<Map.Entry<Integer, Object[]>> gone = LAST.entrySet().iterator();
		while (gone.hasNext()) {
			var entry = gone.next();
			if (seen.contains(entry.getKey())) continue;
			Object[] last = entry.getValue();
			// a vanished slash leaves a short line where it was last seen
			if (last[2] != null) {
				// The line runs 0.8 each way along the width axis and lasts 5 ticks; fuga entries
				// have no axis and leave nothing.
				var pos = (class_243) last[0];
				var w = (class_243) last[2];
				Fx.add(new AirLine(pos.method_1020(w.method_1021(.8)),
						pos.method_1019(w.method_1021(.8)), .05f, 5), false);
			}
			// All per-id stores are released together, so a reused id starts clean.
			gone.remove();
			TRAILS.remove(entry.getKey());
			FLIGHT_SOUND.remove(entry.getKey());
			HIT.remove(entry.getKey());
		}
		float warn = 0;
		boolean locked = false;
		Iterator<WorldCast> casts = WORLD.values().iterator();
		while (casts.hasNext()) {
			var cast = casts.next();
			// The prune time depends on state: fired casts live 20 after firing, cancelled ones 16
			// after cancelling, others 100 after their last message. For example, a cast fired at
			// 500 goes once now passes 520.
			if (now > (cast.firedAt >= 0 ? cast.firedAt + 20
					: cast.cancelAt >= 0 ? cast.cancelAt + 16 : cast.lastMsg + 100)) {
				casts.remove();
				continue;
			}
			// warn the local player standing inside someone else's aimed plane
			if (cast.o != null && cast.f != null && !(cast.firedAt >= 0) && !(cast.cancelAt >= 0)
					&& mc.field_1724 != null && cast.id != mc.field_1724.method_5628() && OmenView.targetCue()) {
				// Only other players' casts that are still aiming can warn, and only when
				// OmenView.targetCue() allows. The eased direction is used so the warning matches
				// what is drawn.
				var dir = currentDir(cast, now);
				if (SukunaTechnique.inSlab(mc.field_1724.method_5829(), cast.o, dir,
						SukunaModule.CONFIG.worldSlashLength)) {
					boolean lock = cast.lockAt >= 0;
					// An unlocked plane gives 0.3, while a locked one ramps from 0.55 to 1.0 over
					// 12 after lockAt; the strongest cast wins.
					warn = Math.max(warn, lock
							? .55f + .45f * (float) Easing.prog(now, cast.lockAt, cast.lockAt + 12) : .3f);
					locked |= lock;
				}
			}
		}
		// The lock stamp is set at the first lock and then refreshed at most every 40 ticks while
		// the lock persists.
		if (locked && lastLockWarn < 0 || locked && ClientState.ticks - lastLockWarn > 40)
			lastLockWarn = ClientState.ticks;
		// One loop per locked stretch. Its keep condition needs planeWarn above 0.5, which only a
		// locked plane reaches, so the loop ends once the lock is gone.
		if (locked && !planeSound) {
			planeSound = true;
			Sfx.loop(SukunaSounds.WORLD_LOCK, 1f, () -> SukunaHud.planeWarn > .5f);
		}
		// Reset so that the next lock starts a new loop.
		if (!locked) planeSound = false;
		SukunaHud.planeWarn = warn;
		tickPuffs();
		FugaFire.tick();
		// Dead marks leave MARKS, bands at age 40 leave ShrineFx.BANDS, and charges go 4 ticks
		// after their len.
		MARKS.values().removeIf(m -> m.dead);
		ShrineFx.BANDS.removeIf(e -> ((WorldBand) e).age >= 40);
		CHARGES.values().removeIf(fc -> fc.age > fc.len + 4);
		// Poses are kept 8 past their end.
		SukunaClientState.POSES.values().removeIf(pd -> now > pd.end + 6.0 + 2.0);
		// Decals expire at born + life; floor decals that remain have their ground anchor ticked.
		DECALS.removeIf(decal -> now > decal.born + decal.life);
		for (var decal : DECALS)
			if (decal.anchor != null) GroundFx.tick(decal.anchor);
	}

	public static void render(class_4587 ms, class_4184 cam, float td) {
		var mc = mc();
		// Without a world or the GLOW shader nothing is drawn, and the cached matrices are not
		// updated.
		if (mc.field_1687 == null || Shaders.GLOW == null) return;
		// This frame's view and projection are cached first, so project() matches what is on
		// screen.
		VIEW.set(ms.method_23760().method_23761());
		PROJ.set(RenderSystem.getProjectionMatrix());
		camPos = cam.method_19326();
		var cp = cam.method_19326();
		double time = ClientState.time(td);
		renderDecals(ms, cp, time);
		renderPuffs(ms, cam, cp, td);
		FugaFire.render(td);
		for (class_1297 e : mc.field_1687.method_18112()) {
			// Squared distance: 9216 = 96².
			if (e.method_5707(cp) > 9216) continue; // 96 blocks
			if (e instanceof SlashEntity slash) {
				renderSlash(ms, cam, cp, slash, td);
				continue;
			}
			if (e instanceof FugaEntity fuga) renderArrow(ms, cam, cp, fuga, td, time);
		}
		for (var cast : WORLD.values()) renderWorldCast(ms, cam, cp, cast, time, td);
	}

	/** Flying slash: head plane, three fading ghosts along the trail and a wake. */
	private static void renderSlash(class_4587 ms, class_4184 cam, class_243 cp, SlashEntity s, float td) {
		// Slash centre at the partial tick.
		var pos = s.method_30950(td).method_1031(0, s.method_17682() / 2f, 0);
		var dir = s.method_18798().method_1027() > 1e-6 ? s.method_18798().method_1029()
				: new class_243(0, 0, 1);
		var w = rotate(horizontalSide(dir), dir, Math.toRadians(s.roll()));
		double age = s.field_6012 + td;
		// Sprite frame 0 before age 1.5, frame 1 until 4, then 2; each ghost steps two frames
		// further.
		int frame = age < 1.5 ? 0 : age < 4 ? 1 : 2;
		var history = TRAILS.get(s.method_5628());
		List<class_243> ghosts = new ArrayList<>();
		ghosts.add(pos);
		// The newest trail entry is skipped because it is almost the current position; up to three
		// older points become ghosts.
		if (history != null) {
			Iterator<class_243> it = history.iterator();
			if (it.hasNext()) it.next();
			for (int i = 0; i < 3 && it.hasNext(); i++) ghosts.add(it.next());
		}
		float[] fade = { 1f, .6f, .35f, .15f };
		var mat = ms.method_23760().method_23761();
		// 0 within 1.5 blocks of the camera, rising to 1 at 5.5; the wake is skipped while 0.
		double near = Easing.clamp01((pos.method_1022(cp) - 1.5) / 4.0);
		if (history != null && history.size() > 1 && near > 0) {
			List<class_243> wake = new ArrayList<>();
			wake.add(pos.method_1020(cp));
			// Tail length grows 0.9 per tick from 0.6 and is capped at 3.2: age 2 gives 2.4, and
			// age 3 reaches the cap.
			var tail = pos.method_1020(dir.method_1021(Math.min(3.2, .6 + age * .9)));
			wake.add(pos.method_35590(tail, .5).method_1020(cp));
			wake.add(tail.method_1020(cp));
			trail(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), mat, wake, .5f, .05f, .3f, .4f,
					Draw.argb(.25 * near, WHITE));
			Draw.end();
			// An 8-point soft line from head to tail. Width goes from 0.035 down to 0.004 and
			// alpha down to 20%, with a 3-pixel floor.
			int segs = 8;
			List<class_243> line = new ArrayList<>(segs);
			double[] widths = new double[segs];
			double[] alphas = new double[segs];
			for (int i = 0; i < segs; i++) {
				double t = i / (segs - 1.0);
				line.add(pos.method_35590(tail, t).method_1020(cp));
				widths[i] = class_3532.method_16436(t, .035, .004);
				alphas[i] = .25 * near * (1 - .8 * t);
			}
			softLine(Draw.begin(Shaders.GLOW, Draw.LINE, Draw.Blend.ADD, true, false), mat, line, widths, alphas,
					WHITE, 3, false, 0);
			Draw.end();
		}
		// how face-on each ghost is; edge-on ghosts become thin lines instead
		var normal = w.method_1036(dir).method_1029();
		double[] facing = new double[ghosts.size()];
		for (int i = 0; i < facing.length; i++) {
			var rel = ghosts.get(i).method_1020(cp);
			// Apparent thickness, in pixels, of the 0.2666-block-thick sprite at this angle. At 6
			// pixels or less facing is 0 and the ghost is drawn only as a line; at 16 or more it
			// is a full sprite. Face-on at 10 blocks (about 0.013 per pixel) gives about 20
			// pixels, so facing is 1.
			facing[i] = Easing.prog(.2666 * Math.abs(normal.method_1026(rel.method_1029()))
					/ pxSize(rel.method_1033()), 6, 16);
		}
		var rel = pos.method_1020(cp);
		// headOn uses 0.55, the thickness of the glow plane drawn next.
		double headOn = Easing.prog(.55 * Math.abs(normal.method_1026(rel.method_1029()))
				/ pxSize(rel.method_1033()), 6, 16);
		Draw.plane(Draw.glow(SLASH_GLOW, Draw.Blend.ADD, true), mat, rel, w.method_1021(1.1),
				dir.method_1021(.275), 0, 0, 1, 1, Draw.argb(.24 * headOn, WHITE));
		Draw.end();
		var rim = Draw.glow(SLASH_RIM, Draw.Blend.ALPHA, true);
		// Oldest ghost first and head last, so the head sits on top; frames step by two per ghost,
		// capped at 7.
		for (int i = ghosts.size() - 1; i >= 0; i--) {
			float u = Draw.frameU(Math.min(7, frame + i * 2), 8);
			Draw.plane(rim, mat, ghosts.get(i).method_1020(cp), w.method_1021(.5333),
					dir.method_1021(.1333), u, 0, u + .125f, 1,
					Draw.argb(.92 * fade[i] * facing[i], WHITE));
		}
		Draw.end();
		var core = Draw.glow(SLASH, Draw.Blend.ADD, true);
		for (int i = ghosts.size() - 1; i >= 0; i--) {
			float u = Draw.frameU(Math.min(7, frame + i * 2), 8);
			Draw.plane(core, mat, ghosts.get(i).method_1020(cp), w.method_1021(.5333),
					dir.method_1021(.1333), u, 0, u + .125f, 1,
					Draw.argb(fade[i] * facing[i], WHITE));
		}
		Draw.end();
		var lines = Draw.begin(Shaders.GLOW, Draw.LINE, Draw.Blend.ADD, true, false);
		int segs = 9;
		// Each ghost that is not fully face-on gets a line across its width. The line fades in as
		// facing drops, with alpha full at the centre and 0 at both ends.
		for (int i = 0; i < facing.length; i++) {
			if (facing[i] >= 1) continue;
			List<class_243> edge = new ArrayList<>(segs);
			double[] alphas = new double[segs];
			for (int k = 0; k < segs; k++) {
				double t = k / (segs - 1.0);
				edge.add(ghosts.get(i).method_1019(w.method_1021(.5333 * (2 * t - 1))).method_1020(cp));
				alphas[k] = fade[i] * (1 - facing[i]) * (1 - Math.pow(2 * t - 1, 2));
			}
			softLine(lines, mat, edge, same(segs, .06), alphas, WHITE, 3, false, 0);
			// Only the head adds a 2.2-block line at the glow plane's width, floored to 9 pixels,
			// fading in as headOn drops.
			if (i == 0)
				softLine(lines, mat, List.of(rel.method_1020(w.method_1021(1.1)), rel,
						rel.method_1019(w.method_1021(1.1))), null,
						new double[] { 0, .2 * (1 - headOn), 0 }, WHITE, 9, false, 0);
		}
		Draw.end();
	}

	/** Fuga arrow in flight: flame ribbon trail, core streak and head. */
	private static void renderArrow(class_4587 ms, class_4184 cam, class_243 cp, FugaEntity f, float td, double now) {
		var pos = f.method_30950(td).method_1031(0, f.method_17682() / 2f, 0);
		var dir = f.method_18798().method_1027() > 1e-6 ? f.method_18798().method_1029()
				: new class_243(0, 0, 1);
		var rel = pos.method_1020(cp);
		// side is perpendicular to both the flight direction and the view ray, so the head plane
		// turns about its axis to face the camera.
		var side = dir.method_1036(rel).method_1029();
		var mat = ms.method_23760().method_23761();
		// Hidden within 1.2 blocks of the camera; fully drawn from 4.7.
		double near = Easing.clamp01((rel.method_1033() - 1.2) / 3.5);
		if (near <= 0) return;
		var history = TRAILS.get(f.method_5628());
		if (history != null && history.size() > 1) {
			List<class_243> ribbon = new ArrayList<>();
			// The ribbon starts 0.9 behind the head, then follows the trail without its newest
			// point.
			ribbon.add(rel.method_1020(dir.method_1021(.9)));
			int i = 0;
			for (var pt : history) if (i++ > 0) ribbon.add(pt.method_1020(cp));
			trail(Draw.glow(RIBBON, Draw.Blend.ADD, true), mat, ribbon, .7f, .05f,
					Draw.frameU((int) (now * .7), 16), .0625f, Draw.argb(.95 * near, WHITE));
			Draw.end();
		}
		// Spine points sit 0.3, 1.5 and 2.7 behind the head and get a wide glow pass, then a
		// narrow core pass.
		List<class_243> spine = List.of(rel.method_1020(dir.method_1021(.3)),
				rel.method_1020(dir.method_1021(1.5)), rel.method_1020(dir.method_1021(2.7)));
		var buf = Draw.begin(Shaders.GLOW, Draw.LINE, Draw.Blend.ADD, true, false);
		Draw.ribbon(buf, mat, spine, .34f, .7f, false, Draw.argb(.45 * near, F_GLOW));
		Draw.ribbon(buf, mat, spine, .11f, .5f, false, Draw.argb(.95 * near, F_CORE));
		Draw.end();
		float u = Draw.frameU((int) (now * .8), 8);
		var head = rel.method_1019(dir.method_1021(.2));
		var length = dir.method_1021(1.1);
		var width = side.method_1021(.28);
		// The head is drawn twice with the same geometry, alpha-blended and then additive; a blob
		// glow sits 1.15 ahead.
		Draw.plane(Draw.glow(FUGA_HEAD, Draw.Blend.ALPHA, true), mat, head, length, width, u, 0,
				u + .125f, 1, Draw.argb(.95 * near, WHITE));
		Draw.end();
		Draw.plane(Draw.glow(FUGA_HEAD, Draw.Blend.ADD, true), mat, head, length, width, u, 0,
				u + .125f, 1, Draw.argb(.55 * near, WHITE));
		Draw.end();
		Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), ms, cam,
				rel.method_1019(dir.method_1021(1.15)), .55f, .55f, 0, 0, 0, 1, 1,
				Draw.argb(.7 * near, F_CORE));
		Draw.end();
	}

	/** Camera-facing strip through {@code pts}, tapering width and alpha toward the end. */
	static void trail(class_287 b, Matrix4f m, List<class_243> pts, float w0, float w1, float u0, float du, int argb) {
		int n = pts.size();
		for (int i = 0; i < n - 1; i++) {
			var a = pts.get(i);
			var c = pts.get(i + 1);
			// The side axis is the segment direction crossed with its midpoint, which is the view
			// ray for camera-relative points. Degenerate segments are skipped, leaving a gap.
			var side = c.method_1020(a).method_1036(a.method_1019(c).method_1021(.5));
			if (side.method_1027() < 1e-8) continue;
			var s = side.method_1029();
			// t runs 0..1 over the points, so width goes from w0 to w1.
			float t0 = (float) i / (n - 1);
			float t1 = (float) (i + 1) / (n - 1);
			float h0 = class_3532.method_16439(t0, w0, w1) / 2f;
			float h1 = class_3532.method_16439(t1, w0, w1) / 2f;
			// The alpha byte of argb fades to 20% at the end; with three points the factors are 1,
			// 0.6 and 0.2.
			int c0 = Draw.argb((argb >>> 24) / 255f * (1 - t0 * .8f), argb);
			int c1 = Draw.argb((argb >>> 24) / 255f * (1 - t1 * .8f), argb);
			var p0 = a.method_1019(s.method_1021(h0));
			var p3 = a.method_1020(s.method_1021(h0));
			var p1 = c.method_1019(s.method_1021(h1));
			var p2 = c.method_1020(s.method_1021(h1));
			// Each segment computes its own side axis, so neighbouring quads need not share edges.
			Draw.vtx(b, m, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350, u0 + du * t0, 0, c0);
			Draw.vtx(b, m, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350, u0 + du * t1, 0, c1);
			Draw.vtx(b, m, (float) p2.field_1352, (float) p2.field_1351, (float) p2.field_1350, u0 + du * t1, 1, c1);
			Draw.vtx(b, m, (float) p3.field_1352, (float) p3.field_1351, (float) p3.field_1350, u0 + du * t0, 1, c0);
		}
	}

	/** The caster's chant rings and, while aiming, the vertical aim sheet and ground line. */
	private static void renderWorldCast(class_4587 ms, class_4184 cam, class_243 cp, WorldCast w, double now, float td) {
		var mc = mc();
		// Drawn only for ids that OmenView.own accepts; render() has already returned when no
		// world is loaded.
		if (!OmenView.own(w.id)) return;
		class_1297 caster = mc.field_1687.method_8469(w.id);
		// The last known position stands in when the caster entity is not loaded; with neither,
		// the rings are skipped.
		var at = caster != null ? caster.method_30950(td) : w.lastPos;
		var mat = ms.method_23760().method_23761();
		// Fades out over 8 after firing or over 6 after cancelling.
		double fade = w.firedAt >= 0 ? 1 - Easing.prog(now, w.firedAt, w.firedAt + 8)
				: w.cancelAt >= 0 ? 1 - Easing.prog(now, w.cancelAt, w.cancelAt + 6) : 1;
		double floorY = at == null ? Double.NaN
				: GroundFx.y(GroundFx.NEAR, at.field_1352, at.field_1351 + .1, at.field_1350);
		// rings fade out as the caster rises more than 3 blocks above ground
		double grounded = Double.isNaN(floorY) ? 0
				: 1 - class_3532.method_15350((at.field_1351 - floorY) / 3.0, 0, 1);
		// A caster 1.5 blocks above the floor gets grounded 0.5; with no floor found, grounded is
		// 0 and no rings are drawn.
		if (at != null && fade > 0 && grounded > .01) {
			var buf = Draw.glow(CHANT_RING, Draw.Blend.ALPHA, true);
			var floor = new class_243(at.field_1352, floorY, at.field_1350);
			for (int i = 0; i < 3; i++) {
				if (w.ring[i] < 0) continue;
				double since = now - w.ring[i];
				// Ring i has radius 1.4 + 0.6i and is drawn at 2.56 times that, growing from 60%
				// to full with overshoot over 8. Ring 0 settles at about 3.58.
				float size = (float) ((1.4 + .6 * i) * 2.56
						* (.6 + .4 * Easing.outBack(Easing.prog(since, 0, 8), 1.8)));
				// Cancelled rings fade with an in-cubic curve over 6.
				double cancel = w.cancelAt >= 0
						? 1 - Easing.inCubic(Easing.prog(now, w.cancelAt, w.cancelAt + 6)) : 1;
				// Each ring takes its own third of the texture.
				float u = i / 3f;
				int argb = Draw.argb(Easing.prog(since, 0, 4) * fade * grounded * cancel, WHITE);
				// Rings alternate their spin direction and start at different angles.
				SukunaGround.board(buf, ms, floor, cp, size, now * .02 * (i % 2 == 0 ? 1 : -1) + i, u, 0,
						u + .33333334f, 1, argb, GroundFx.NEAR, "sukuna.chant_ring");
			}
			Draw.end();
		}
		// The aim is drawn only while it has both origin and direction and is neither fired nor
		// cancelled.
		if (w.o == null || w.f == null || w.firedAt >= 0 || w.cancelAt >= 0) return;
		var dir = currentDir(w, now);
		double len = SukunaModule.CONFIG.worldSlashLength;
		// Skipped when the camera is more than len/2 + 80 blocks from the middle of the aim.
		if (cp.method_1022(w.o.method_1019(dir.method_1021(len / 2))) > len / 2 + 80) return;
		double locked = w.lockAt >= 0 ? 1 : 0;
		// lockFlash starts at 1 on lock and falls to 0 over 6.
		double lockFlash = w.lockAt >= 0 ? 1 - Easing.outCubic(Easing.prog(now, w.lockAt, w.lockAt + 6)) : 0;
		double appear = Easing.outCubic(Easing.prog(now, w.aimAt, w.aimAt + 5));
		new class_243(-dir.field_1350, 0, dir.field_1352);
		// Ground points every half block, accepting a surface within 48 of the origin height.
		List<class_243> ground = groundLine(w.o, dir, len, 48);
		// pass 0 is depth-tested, pass 1 draws dimmer through terrain
		for (int pass = 0; pass < 2; pass++) {
			// Pass 1 turns depth testing off and draws at half strength.
			boolean xray = pass == 1;
			double vis = (xray ? .5 : 1) * appear;
			var sheet = Draw.begin(Shaders.GLOW, AIM_PLANE, Draw.Blend.ADD, !xray, false);
			double a = (.1 + .08 * locked + .5 * lockFlash) * vis;
			float scroll = (float) (now * .01);
			int segs = 8;
			// The sheet has 8 columns along the aim, each made of two quads. Alpha runs from 0 at
			// 48 above up to the aim line and back to 0 at 48 below, and fades 60% toward the far
			// end.
			double h = 48;
			for (int i = 0; i < segs; i++) {
				double d0 = .5 + (len - .5) * i / segs;
				double d1 = .5 + (len - .5) * (i + 1) / segs;
				var p0 = w.o.method_1019(dir.method_1021(d0)).method_1020(cp);
				var p1 = w.o.method_1019(dir.method_1021(d1)).method_1020(cp);
				float a0 = (float) (a * (1 - .6 * i / segs));
				float a1 = (float) (a * (1 - .6 * (i + 1) / segs));
				// u follows distance along the aim (one repeat per 16 blocks) plus a slow scroll;
				// v spans 0 to 6, so the texture repeats vertically.
				float u0 = (float) (d0 / 16) + scroll;
				float u1 = (float) (d1 / 16) + scroll;
				Draw.vtx(sheet, mat, (float) p0.field_1352, (float) (p0.field_1351 + h), (float) p0.field_1350,
						u0, 0, Draw.argb(0.0, WHITE));
				Draw.vtx(sheet, mat, (float) p1.field_1352, (float) (p1.field_1351 + h), (float) p1.field_1350,
						u1, 0, Draw.argb(0.0, WHITE));
				Draw.vtx(sheet, mat, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350,
						u1, 3, Draw.argb(a1, WHITE));
				Draw.vtx(sheet, mat, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350,
						u0, 3, Draw.argb(a0, WHITE));
				Draw.vtx(sheet, mat, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350,
						u0, 3, Draw.argb(a0, WHITE));
				Draw.vtx(sheet, mat, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350,
						u1, 3, Draw.argb(a1, WHITE));
				Draw.vtx(sheet, mat, (float) p1.field_1352, (float) (p1.field_1351 - h), (float) p1.field_1350,
						u1, 6, Draw.argb(0.0, WHITE));
				Draw.vtx(sheet, mat, (float) p0.field_1352, (float) (p0.field_1351 - h), (float) p0.field_1350,
						u0, 6, Draw.argb(0.0, WHITE));
			}
			Draw.end();
			class_243[] pts = ground.toArray(new class_243[0]);
			// Runs break the ground line at missing points and at steps over 1.1 blocks, so lines
			// are not drawn across cliffs.
			List<int[]> spans = runs(pts, pts.length, 1.1);
			if (spans.isEmpty()) continue;
			List<List<class_243>> strips = new ArrayList<>(spans.size());
			for (int[] span : spans) {
				List<class_243> strip = new ArrayList<>(span[1] - span[0]);
				for (int k = span[0]; k < span[1]; k++) {
					strip.add(pts[k].method_1020(cp).method_1031(0, .06, 0));
					// Ground marks are placed only in pass 0, so each point is marked once per
					// frame.
					if (pass == 0)
						SukunaGround.mark(SukunaGround.GROOVE, "sukuna.aim_line", pts[k].field_1352,
								pts[k].field_1351, pts[k].field_1350);
				}
				strips.add(strip);
			}
			// Width 0.07, doubled when locked, briefly wider during the lock flash.
			float width = (float) (.07 + .07 * locked + .1 * lockFlash);
			var ink = Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ALPHA, !xray, false);
			// Three ribbons per run: a wide ink backing, a soft glow and a thin core.
			for (var strip : strips)
				Draw.ribbon(ink, mat, strip, width * 3.2f, 0, false, Draw.argb((.45 + .4 * locked) * vis, INK));
			Draw.end();
			var glow = Draw.begin(Shaders.GLOW, Draw.BLOB, Draw.Blend.ADD, !xray, false);
			for (var strip : strips)
				Draw.ribbon(glow, mat, strip, width * 5f, 0, false, Draw.argb(.35 * vis, WHITE));
			Draw.end();
			var core = Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ADD, !xray, false);
			for (var strip : strips)
				Draw.ribbon(core, mat, strip, width, 0, false, Draw.argb(.95 * vis, WHITE));
			Draw.end();
		}
	}

	/**
	 * Ground points every half block along the cut; null where the chunk
	 * is unloaded or no surface lies within {@code half} of the origin height.
	 */
	static List<class_243> groundLine(class_243 o, class_243 f, double len, double half) {
		var mc = mc();
		List<class_243> line = new ArrayList<>();
		// Samples at 0.5, 1.0, … up to len, so point i sits (i + 1)·0.5 along the line; len 10
		// gives 20 points.
		for (double d = .5; d <= len; d += .5) {
			var pt = o.method_1019(f.method_1021(d));
			int bx = class_3532.method_15357(pt.field_1352);
			int bz = class_3532.method_15357(pt.field_1350);
			// Shifting block coordinates by 4 gives chunk coordinates.
			if (!mc.field_1687.method_8393(bx >> 4, bz >> 4)) {
				line.add(null);
				continue;
			}
			// The surface search starts at o.y + half.
			double top = SukunaGround.top(SukunaGround.GROOVE, pt.field_1352, pt.field_1350, o.field_1351 + half);
			line.add(!Double.isNaN(top) && !(top < o.field_1351 - half) && !(top > o.field_1351 + half)
					? new class_243(pt.field_1352, top, pt.field_1350) : null);
		}
		return line;
	}

	/** Index ranges [start, end) of consecutive non-null points whose height steps stay within {@code step}. */
	static List<int[]> runs(class_243[] pts, int n, double step) {
		List<int[]> out = new ArrayList<>();
		int start = -1;
		// The loop runs one past n so that a run reaching the end is closed, and runs of a single
		// point are dropped. Example with heights 64, 64.5, null, 70, 70, 72 and step 1.1: the
		// result is [0,2) and [3,5). Index 5 starts a new run that ends alone and is dropped.
		for (int i = 0; i <= n; i++) {
			// A point joins when it is non-null and either starts a run or lies within step of the
			// previous point.
			boolean joins = i < n && pts[i] != null
					&& (start < 0 || i == start || Math.abs(pts[i].field_1351 - pts[i - 1].field_1351) <= step);
			if (joins && start < 0) start = i;
			else if (!joins && start >= 0) {
				if (i - start > 1) out.add(new int[] { start, i });
				// A point that broke the step limit starts the next run; a null ends the run.
				start = i < n && pts[i] != null ? i : -1;
			}
		}
		return out;
	}

	/* ────────── decals ────────── */

	@Environment(EnvType.CLIENT)
	static final class Decal {
		/**
		 * n is the surface normal and u the long axis of the cut; pos is already pushed 0.012 out
		 * along n.
		 */
		final class_243 pos, n, u;
		final float size;
		/**
		 * born and life are in ClientState.now() units, checked in tick() and in renderDecals.
		 */
		final double born, life;
		final int frame;
		/**
		 * The block a wall decal sits on; renderDecals hides the decal when that block's state
		 * check fails.
		 */
		final class_2338 support;
		/**
		 * Set only for floor decals, so they conform to the ground.
		 */
		GroundSnap.Anchor anchor;
		/**
		 * Sure-hit decals are dimmed by SureHitView visibility.
		 */
		boolean sure;

		Decal(class_243 pos, class_243 n, class_243 u, float size, double born, double life, int frame,
				class_2338 support) {
			this.pos = pos; this.n = n; this.u = u; this.size = size;
			this.born = born; this.life = life; this.frame = frame; this.support = support;
		}
	}

	/**
	 * Oldest first; decal() evicts from the front.
	 */
	static final ArrayDeque<Decal> DECALS = new ArrayDeque<>();

	static boolean decal(class_243 pos, class_243 n, class_243 u, float size, int life, class_2338 support) {
		GroundSnap.Anchor anchor = null;
		// floor decals conform to the ground and are dropped where there is none
		if (n.field_1351 > .9) {
			// Normals with y above 0.9 count as floors and need a ground anchor from
			// GroundFx.anchor; without one the decal is dropped and false is returned.
			anchor = GroundFx.anchor(pos, 1.5, 6, GroundSnap.Fluid.REJECT);
			if (anchor == null) return false;
		}
		// Cap of 32, 64 or 128 by quality level; the oldest decals are evicted first.
		int cap = new int[] { 32, 64, 128 }[PostFx.quality()];
		while (DECALS.size() >= cap) DECALS.removeFirst();
		// An offset of 0.012 along the normal keeps the decal off the surface; the frame is random
		// among 8.
		var decal = new Decal(pos.method_1019(n.method_1021(.012)), n, u, size, ClientState.now(), life,
				R.method_43048(8), support);
		decal.anchor = anchor;
		DECALS.addLast(decal);
		return true;
	}

	static boolean floorDecal(class_243 at, class_243 u, float size, int life) {
		return decal(at, new class_243(0, 1, 0), u, size, life, null);
	}

	static boolean sureDecal(class_243 at, class_243 u, float size, int life) {
		if (!floorDecal(at, u, size, life)) return false;
		// peekLast is the decal that decal() just appended, since it returned true.
		DECALS.peekLast().sure = true;
		return true;
	}

	private static void renderDecals(class_4587 ms, class_243 cp, double now) {
		if (DECALS.isEmpty()) return;
		var mc = mc();
		var mat = ms.method_23760().method_23761();
		var buf = Draw.glow(CUT_DECAL, Draw.Blend.ALPHA, true);
		boolean anySure = SureHitView.any();
		for (var decal : DECALS) {
			// beyond 64 blocks, or the supporting block / ground is gone
			if (decal.pos.method_1025(cp) > 4096 || decal.support != null && decal.anchor == null
					&& mc.field_1687.method_8320(decal.support).method_26215()
					|| decal.anchor != null && decal.anchor.support <= .01f) continue;
			// t is the fraction of the decal's life that has passed.
			double t = (now - decal.born) / decal.life;
			double dist = decal.pos.method_1022(cp);
			// Fades between 9 and 18 blocks from the camera; anchored decals also scale by how
			// much ground support remains.
			double a = Easing.life(t, .02, .6) * (1 - Easing.prog(dist, 9, 18));
			if (decal.anchor != null) a *= decal.anchor.support;
			// Sure decals dim only while SureHitView reports any. They are reported to audit with
			// their final alpha even when too faint to draw.
			if (decal.sure && anySure) a *= SureHitView.visible(decal.pos);
			if (decal.sure) SureHitView.audit(decal.pos.field_1352, decal.pos.field_1351, decal.pos.field_1350, a);
			if (a <= .01) continue;
			var across = decal.n.method_1036(decal.u).method_1029();
			float u = Draw.frameU(decal.frame, 8);
			// The decal opens along u over 3 ticks: its length grows while its width (size/8)
			// stays fixed.
			double open = Easing.outExpo(Easing.prog(now - decal.born, 0, 3));
			if (decal.anchor != null) {
				// Anchored decals go through GroundFx at the anchor's height.
				GroundFx.plane(buf, mat, cp, new class_243(decal.pos.field_1352, decal.anchor.y, decal.pos.field_1350),
						decal.u.method_1021(decal.size / 2f * open), across.method_1021(decal.size / 8f),
						u, 0, u + .125f, 1, Draw.argb(a, WHITE), GroundFx.MARK, 0.0, "sukuna.groove");
				continue;
			}
			// Wall decals move out 0.003 per block of distance (0.03 at 10 blocks) to avoid depth
			// fighting at range.
			Draw.plane(buf, mat, decal.pos.method_1019(decal.n.method_1021(.003 * dist)).method_1020(cp),
					decal.u.method_1021(decal.size / 2f * open), across.method_1021(decal.size / 8f),
					u, 0, u + .125f, 1, Draw.argb(a, WHITE));
		}
		Draw.end();
	}

	/** Cross-section of a box by the plane through {@code c} with normal {@code n}, as angle-sorted points. */
	static List<class_243> section(class_238 b, class_243 c, class_243 n) {
		double[] xs = { b.field_1323, b.field_1320 }, ys = { b.field_1322, b.field_1325 },
				zs = { b.field_1321, b.field_1324 };
		class_243[] corners = new class_243[8];
		// Corner index bits pick the coordinates: bit 0 for x, bit 1 for y and bit 2 for z.
		for (int i = 0; i < 8; i++) corners[i] = new class_243(xs[i & 1], ys[i >> 1 & 1], zs[i >> 2 & 1]);
		List<class_243> pts = new ArrayList<>();
		// Each corner is paired with the corner that differs in one unset bit, which visits all 12
		// box edges exactly once.
		for (int i = 0; i < 8; i++) for (int k = 1; k < 8; k <<= 1) {
			int j = i | k;
			if (j == i) continue;
			double di = corners[i].method_1020(c).method_1026(n), dj = corners[j].method_1020(c).method_1026(n);
			// An edge crosses the plane when its ends have signed distances of opposite sign; the
			// crossing lies at fraction di / (di − dj) along the edge. Corners lying exactly on
			// the plane are not added.
			if (di * dj < 0)
				pts.add(corners[i].method_1019(corners[j].method_1020(corners[i]).method_1021(di / (di - dj))));
		}
		horizontalSide(n);
		// ax and ay span the plane. Points are sorted by their angle about c, giving a convex
		// polygon of 3 to 6 points when the plane passes inside the box, or an empty list when it
		// misses.
		var ax = Math.abs(n.field_1351) < .99 ? n.method_1036(new class_243(0, 1, 0)).method_1029()
				: new class_243(1, 0, 0);
		var ay = n.method_1036(ax);
		pts.sort(Comparator.comparingDouble((class_243 q) -> Math.atan2(q.method_1020(c).method_1026(ay),
				q.method_1020(c).method_1026(ax))));
		return pts;
	}

	/* ────────── effects ────────── */

	/**
	 * A cut line around the target's bounding box. {@code kind}: 0 light,
	 * 1 heavy, 2 horizontal, anything else a pulse. The line flashes and
	 * bursts into shards at {@code flashAt}.
	 */
	@Environment(EnvType.CLIENT)
	static final class CutLine implements Fx.Effect {
		/**
		 * n is the section plane's normal, w the cut's width axis and core the base line width.
		 */
		final class_1297 target; final class_243 n, w;
		final int kind, flashAt, life; final boolean pulse; final float core;
		/**
		 * hold counts the frames still to freeze at the flash.
		 */
		int age, hold;
		CutLine(class_1297 t, class_243 n, class_243 w, int kind, boolean pulse) {
			target = t; this.n = n; this.w = w; this.kind = kind; this.pulse = pulse;
			// Light cuts flash at tick 6 and last 12; heavy at 4 and 16; horizontal at 1 and 14;
			// pulses at 3 and 8.
			flashAt = switch (kind) { case 0 -> 6; case 1 -> 4; case 2 -> 1; default -> 3; };
			life = switch (kind) { case 0 -> 12; case 1 -> 16; case 2 -> 14; default -> 8; };
			core = switch (kind) { case 0 -> .035f; case 1 -> .10f; case 2 -> .12f; default -> .028f; };
			if (kind == 1) hold = 2; // heavy cuts freeze on the flash frame
		}
		@Override public boolean tick() {
			// While held, age stays at flashAt, so a heavy cut freezes for two ticks after its
			// burst before resuming.
			if (hold > 0 && age == flashAt) { hold--; return true; }
			age++; if (age == flashAt) burst();
			// Ends at life or when the target is removed.
			return age < life && !target.method_31481();
		}
		private void burst() {
			// Recorded before the first-person check, so the stamps update even when the burst is
			// hidden.
			if (!pulse) { lastBurstKind = kind; lastBurstAge = age; }
			if (fp(target)) return;
			var bb = target.method_5829(); var c = bb.method_1005();
			// The section uses the box grown by 0.03; a plane that misses it gives no burst.
			var pts = section(bb.method_1014(.03), c, n); if (pts.isEmpty()) return;
			// Shard count: 26 heavy, 20 horizontal, 3 pulse, 12 otherwise.
			int shards = kind == 1 ? 26 : kind == 2 ? 20 : pulse ? 3 : 12;
			for (int i = 0; i < shards; i++) {
				// Each shard starts between two random outline points, up to 30% of the way from
				// the first.
				var a = pts.get(R.method_43048(pts.size())).method_35590(pts.get(R.method_43048(pts.size())),
						R.method_43058() * .3);
				// Shards move outward from the centre at 0.08 to 0.2, plus a push to a random side
				// of the plane that is stronger for heavy cuts.
				var vv = a.method_1020(c).method_1029().method_1021(.08 + R.method_43058() * .12)
						.method_1019(n.method_1021((R.method_43056() ? 1 : -1) * (kind == 1 ? .22 : .1)));
				p("shard", a, vv.method_1031(0, .05, 0), 12 + R.method_43048(8)).size(kind == 1 ? .26f : .18f, .08f)
						.spin(.5f).color(i % 3 == 0 ? INK : WHITE).gravity(.02f).drag(.9f);
				if (i % 2 == 0) p("cut", a, vv.method_1021(1.4), 6 + R.method_43048(4)).glow().size(.28f, .05f)
						.spin(.6f).color(WHITE, AFTER);
			}
			if (!pulse) {
				for (int i = 0; i < (kind == 1 ? 8 : 4); i++)
					p("dust", pts.get(R.method_43048(pts.size())),
							new class_243(R.method_43059() * .02, .01, R.method_43059() * .02),
							30 + R.method_43048(16)).size(.3f, .8f).color(D_HI, D_MAIN).alpha(.6f).drag(.95f)
							.gravity(.004f);
				if (!fp(target) && kind != 2) Fx.add(new Glyph(target, kind == 1 ? SFX_HACHI : SFX_KAI,
						kind == 1 ? 9 : 7, kind == 1 ? 1.5f : 1.1f), false);
				// A light cut leaves a 3-block air line along w; a heavy cut adds a 3.4-block
				// sweep.
				if (kind == 0) Fx.add(new AirLine(c.method_1020(w.method_1021(1.5)), c.method_1019(w.method_1021(1.5)),
						.045f, 5), false);
				if (kind == 1) Fx.add(new Sweep(target, n, w, 3.4f, 7), false);
			}
		}
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			if (fp(target)) return;
			if (pulse && target == class_310.method_1551().field_1724 && !cam.method_19333()) return;
			// Held frames ignore td, so the frozen flash does not creep forward.
			double d = age + (hold > 0 && age == flashAt ? 0 : td);
			// follow the target's interpolated position
			var off = target.method_30950(td).method_1020(target.method_19538());
			var bb = target.method_5829().method_997(off).method_1014(.02);
			var c = bb.method_1005();
			// Fewer than three outline points cannot be drawn.
			var plane = section(bb, c, n); if (plane.size() < 3) return;
			List<class_243> anchored = new ArrayList<>(plane.size());
			for (var v : plane) anchored.add(v.method_1020(cp));
			// Width example for a light cut at d = 6: grow is 1 and flash is 1, so cw = 0.035·2.6
			// = 0.091. After the flash, the factor .4 + .6·spent narrows it to 40% by life.
			double grow = Easing.outExpo(Easing.prog(d, 0, 1.2));
			double flash = d < flashAt ? 0 : 1 - Easing.outCubic(Easing.prog(d, flashAt, flashAt + 3));
			double spent = d < flashAt ? 1 : 1 - Easing.inCubic(Easing.prog(d, flashAt, life));
			float cw = (float) (core * grow * (1 + 1.6 * flash) * (d > flashAt ? .4 + .6 * spent : 1));
			// Inked is tested against a 2.4 rim, matching the ink backing, which is 2.4 times cw.
			boolean inked = SukunaFx.inked(cw, 2.4, c.method_1022(cp));
			var mat = ms.method_23760().method_23761();
			if (inked) {
				Draw.ribbon(Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ALPHA, true, false), mat, anchored,
						cw * 2.4f, 0, true, Draw.argb(.85 * spent, INK));
				Draw.end();
			}
			if (flash > 0) {
				// The flash is a fan of quads from the centre to each outline edge, each repeating
				// the centre vertex, bright in the middle and dim at the rim.
				var white = Draw.begin(Shaders.GLOW, Draw.BLOB, Draw.Blend.ADD, true, false);
				var hc = c.method_1020(cp);
				for (int i = 0; i < anchored.size(); i++) {
					var a = anchored.get(i);
					var b = anchored.get((i + 1) % anchored.size());
					Draw.vtx(white, mat, (float) hc.field_1352, (float) hc.field_1351, (float) hc.field_1350, .5f, .5f,
							Draw.argb(.55 * flash, WHITE));
					Draw.vtx(white, mat, (float) a.field_1352, (float) a.field_1351, (float) a.field_1350, .5f, .02f,
							Draw.argb(.20 * flash, WHITE));
					Draw.vtx(white, mat, (float) b.field_1352, (float) b.field_1351, (float) b.field_1350, .5f, .02f,
							Draw.argb(.20 * flash, WHITE));
					Draw.vtx(white, mat, (float) hc.field_1352, (float) hc.field_1351, (float) hc.field_1350, .5f, .5f,
							Draw.argb(.55 * flash, WHITE));
				}
				Draw.end();
			}
			// The soft glow is four times cw. The core line then uses a 1.5-pixel floor when
			// inked, else 3.
			Draw.ribbon(Draw.begin(Shaders.GLOW, Draw.BLOB, Draw.Blend.ADD, true, false), mat, anchored,
					cw * 4, 0, true, Draw.argb(.30 * spent, WHITE));
			Draw.end();
			var buf = Draw.begin(Shaders.GLOW, inked ? Draw.WHITE : Draw.LINE,
					Draw.Blend.ADD, true, false);
			softLine(buf, mat, anchored, same(anchored.size(), cw),
					same(anchored.size(), spent), WHITE, inked ? 1.5f : 3, true, 0);
			Draw.end();
		}
	}

	/** Slash sprite sweeping across a target or a fixed point. */
	@Environment(EnvType.CLIENT)
	static final class Sweep implements Fx.Effect {
		/**
		 * With target null the sweep stays at the fixed point at; n is the sprite normal and w its
		 * width axis.
		 */
		final class_1297 target; final class_243 at, n, w; final float size; final int life; int age;
		boolean sure;
		/**
		 * Flags the sweep as sure-hit, so it reports to SureHitView.audit and is dimmed by
		 * visibility.
		 */
		Sweep sure() { sure = true; return this; }
		Sweep(class_1297 t, class_243 n, class_243 w, float size, int life) { this(t, null, n, w, size, life); }
		Sweep(class_1297 t, class_243 at, class_243 n, class_243 w, float size, int life) {
			target = t; this.at = at; this.n = n; this.w = w; this.size = size; this.life = life;
		}
		@Override public boolean tick() { return ++age < life; }
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			if (target != null && fp(target)) return;
			double p = (age + td) / life;
			var c = (target == null ? at : target.method_30950(td).method_1031(0, target.method_17682() * .55, 0))
					.method_1020(cp);
			var u = n.method_1036(w).method_1029();
			// The frame advances through 8 frames across the life.
			float frame = Draw.frameU(Math.min(7, (int) (p * 8)), 8);
			double a = 1 - Easing.inCubic(p);
			var mat = ms.method_23760().method_23761();
			// Example: size 3.4 gives a half width of 1.813 and a half height of 0.453.
			var hw = w.method_1021(size / 2f * 256f / 240.0); // 256x64 frame art
			var hn = u.method_1021(size / 2f * 64f / 240.0);
			// The sprite drifts against u by 12% of size over its life.
			c = c.method_1019(u.method_1021(-size * .12 * Easing.outCubic(p)));
			if (sure && SureHitView.any()) {
				// Visibility is the smallest of the centre and both width ends; any value below 1
				// increments SureHitView.culled.
				var wc = c.method_1019(cp);
				float vis = Math.min(SureHitView.visible(wc), Math.min(
						SureHitView.visible(wc.method_1019(hw)), SureHitView.visible(wc.method_1020(hw))));
				if (vis < 1) SureHitView.culled++;
				a *= vis;
				if (a <= .01) return;
			}
			if (sure) SureHitView.audit(c.field_1352 + cp.field_1352, c.field_1351 + cp.field_1351,
					c.field_1350 + cp.field_1350, a);
			// Apparent thickness in pixels, as in renderSlash: below 6 only a line is drawn; from
			// 16 the full sprite.
			double prog = Easing.prog(2 * hn.method_1033() * Math.abs(n.method_1026(c.method_1029()))
					/ pxSize(c.method_1033()), 6, 16);
			var buf = Draw.glow(SLASH_RIM, Draw.Blend.ALPHA, true);
			Draw.plane(buf, mat, c, hw, hn, frame, 0, frame + .125f, 1, Draw.argb(.9 * a * prog, WHITE));
			Draw.end();
			buf = Draw.glow(SLASH, Draw.Blend.ADD, true);
			Draw.plane(buf, mat, c, hw, hn, frame, 0, frame + .125f, 1, Draw.argb(a * prog, WHITE));
			Draw.end();
			buf = Draw.glow(SLASH_GLOW, Draw.Blend.ADD, true);
			// The glow plane is 2.2 times the sprite.
			Draw.plane(buf, mat, c, hw.method_1021(2.2), hn.method_1021(2.2), 0, 0, 1, 1,
					Draw.argb(.22 * a * prog, WHITE));
			Draw.end();
			// edge-on: draw a thin line in place of the sprite
			if (prog < 1) {
				// The fallback line spans 80% of the width and fades as prog rises and toward both
				// ends.
				int n2 = 9; List<class_243> wk = new ArrayList<>(n2); var ww = new double[n2];
				for (int i = 0; i < n2; i++) {
					double t = i / (n2 - 1.0);
					wk.add(c.method_1019(hw.method_1021(.8 * (2 * t - 1))));
					ww[i] = a * (1 - prog) * (1 - Math.pow(2 * t - 1, 2));
				}
				softLine(Draw.begin(Shaders.GLOW, Draw.LINE, Draw.Blend.ADD, true, false), mat, wk, same(n2, .08),
						ww, WHITE, 3, false, 0);
				Draw.end();
			}
		}
	}

	/** A straight line from a to b that thins and fades out. */
	@Environment(EnvType.CLIENT)
	static final class AirLine implements Fx.Effect {
		/**
		 * a and b are fixed world points; w is the starting core width.
		 */
		final class_243 a, b; final float w; final int life; int age;
		boolean sure;
		AirLine sure() { sure = true; return this; }
		AirLine(class_243 a, class_243 b, float w, int life) { this.a = a; this.b = b; this.w = w; this.life = life; }
		@Override public boolean tick() { return ++age < life; }
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double p = (age + td) / life;
			// Width starts at 1.15·w and shrinks to 0.15·w by the end.
			float w = (float) (this.w * (1 - Easing.outExpo(p)) + this.w * .15);
			double al = 1 - Easing.inCubic(p);
			int n = 12;
			List<class_243> pts = new ArrayList<>(n); var col = new double[n]; var wid = new double[n];
			// ai is the core alpha per point and ao the shade alpha at 70% of it.
			var ai = same(n, al); var ao = same(n, .7 * al);
			boolean surec = sure && SureHitView.any();
			float vis = 1;
			for (int i = 0; i < n; i++) {
				double t = i / (n - 1.0);
				// Taper is 1 at the middle and 0.2 at each end; the shade is 2.3 times the core
				// width.
				double tap = 1 - .8 * Math.abs(2 * t - 1);
				var pt = a.method_35590(b, t);
				pts.add(pt.method_1020(cp)); col[i] = w * tap; wid[i] = w * 2.3 * tap;
				if (surec) {
					// Sure lines dim point by point with SureHitView visibility; any point below 1
					// counts the line as culled once per frame.
					float cv = SureHitView.visible(pt);
					ai[i] *= cv;
					ao[i] *= cv;
					vis = Math.min(vis, cv);
				}
				if (sure) SureHitView.audit(pt.field_1352, pt.field_1351, pt.field_1350, ai[i]);
			}
			if (vis < 1) SureHitView.culled++;
			// Inked is judged at the farther end, where the line is thinner on screen.
			boolean inked = SukunaFx.inked(w, 2.3, Math.max(pts.get(0).method_1033(), pts.get(n - 1).method_1033()));
			var mat = ms.method_23760().method_23761();
			if (inked) {
				var shade = Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ALPHA,
						true, false);
				softLine(shade, mat, pts, wid, ao, INK, 1.5f, false, 0);
				Draw.end();
			}
			var buf = Draw.begin(Shaders.GLOW, inked ? Draw.WHITE : Draw.LINE,
					Draw.Blend.ADD, true, false);
			softLine(buf, mat, pts, col, ai, WHITE, inked ? 1.5f : 3, false, 0);
			Draw.end();
		}
	}

	/** A growing star at the entity's hand, ended early when its pose ends. */
	@Environment(EnvType.CLIENT)
	static final class HandGlint implements Fx.Effect {
		/**
		 * sign selects the signing hand; pose, when set, ends the glint together with the pose.
		 */
		final class_1297 owner; final int rgb, life; final float s0, s1; final boolean sign;
		final SukunaClientState.Pose pose;
		int age;
		HandGlint(class_1297 o, int rgb, float s0, float s1, int life, boolean sign, SukunaClientState.Pose pose) {
			owner = o; this.rgb = rgb; this.s0 = s0; this.s1 = s1; this.life = life; this.sign = sign; this.pose = pose;
		}
		/**
		 * Ends at life, on the owner's removal, or once the pose's end has passed.
		 */
		@Override public boolean tick() { return ++age < life && !owner.method_31481()
				&& (pose == null || ClientState.now() < pose.end); }
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = (age + td) / life;
			// In first person the star is drawn at 35% size.
			float s = (float) (s0 + (s1 - s0) * Easing.outCubic(t)) * (fp(owner) ? .35f : 1f);
			// A flicker between 70% and 100% at 2.1 rad per tick, times the life envelope.
			double k = (.85f + .15f * class_3532.method_15374((float) ((age + td) * 2.1))) * Easing.life(t, .10, .85);
			// The rays turn 0.06 rad per tick.
			star(ms, cam, hand(owner, td, sign).method_1020(cp), s, (float) (age * .06), k, rgb);
		}
	}

	/** A 4-point star: soft halo, core and two crossed rays. */
	static void star(class_4587 ms, class_4184 cam, class_243 h, float size, float rot, double a, int rgb) {
		// Nearly invisible stars are skipped.
		if (a <= .004) return;
		// Tinted stars get a core 55% of the way to white; a white star stays white.
		int core = rgb == WHITE ? WHITE : QuateroParticle.lerpRgb(rgb, WHITE, .55f);
		var buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
		// Halo at 1.8×size and 30% alpha, core at 0.6×size, and rays 3.4 and 2.6 long and 0.12
		// thick.
		Draw.billboard(buf, ms, cam, h, size * 1.8f, size * 1.8f, 0, 0, 0, 1, 1, Draw.argb(.30 * a, rgb));
		Draw.billboard(buf, ms, cam, h, size * .6f, size * .6f, 0, 0, 0, 1, 1, Draw.argb(a, core));
		Draw.billboard(buf, ms, cam, h, size * 3.4f, size * .12f, rot, 0, 0, 1, 1, Draw.argb(.95 * a, core));
		Draw.billboard(buf, ms, cam, h, size * .12f, size * 2.6f, rot, 0, 0, 1, 1, Draw.argb(.95 * a, core));
		Draw.end();
	}

	/** Hachi blade extending from the caster's hand toward the target or along the look. */
	@Environment(EnvType.CLIENT)
	static final class Blade implements Fx.Effect {
		final class_1297 caster, target; final int life; int age;
		/**
		 * A life below 2 is raised to 2.
		 */
		Blade(class_1297 c, class_1297 t, int life) { caster = c; target = t; this.life = Math.max(2, life); }
		/**
		 * Lives one tick past life, so the fade, which ends at life + 1, can finish.
		 */
		@Override public boolean tick() { return ++age < life + 1 && !caster.method_31481(); }
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double d = age + td;
			// Grows with overshoot over 3 ticks.
			double grow = Easing.outBack(Easing.prog(d, 0, 3), 1.6);
			double a = 1 - Easing.prog(d, life - .5, life + 1);
			if (a <= 0) return;
			var h = hand(caster, td, false);
			// Aimed at the target's box centre, or along the caster's look when there is no
			// target. A target at the hand gives no direction, and nothing is drawn.
			var fwd = target != null ? target.method_5829().method_1005().method_1020(h)
					: look(caster.method_5705(td), caster.method_5695(td));
			if (fwd.method_1027() < 1e-4) return;
			var f = fwd.method_1029();
			// u is perpendicular to f and to its horizontal side: the blade's up within the
			// vertical plane through f.
			var u = horizontalSide(f).method_1036(f).method_1029();
			// L is 1.35 once grown; the root spans 0.65·sw across and the tip spans sw.
			double L = 1.35 * grow, sw = .16;
			var pt = h.method_1019(f.method_1021(.12)).method_1020(cp);
			var p0 = pt.method_1019(u.method_1021(sw * .35));                         // root
			var p1 = pt.method_1019(f.method_1021(L)).method_1019(u.method_1021(sw * .5));
			var p2 = pt.method_1019(f.method_1021(L)).method_1020(u.method_1021(sw * .5));
			var p3 = pt.method_1020(u.method_1021(sw * .3));                          // root
			var m = ms.method_23760().method_23761();
			// dark backing behind the blade
			var mid = pt.method_1019(f.method_1021(L / 2));
			Draw.plane(Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ALPHA, true, false), m,
					mid, f.method_1021(L / 2 + .06), u.method_1021(sw / 2 + .05), 0, 0, 1, 1, Draw.argb(.75 * a, INK));
			Draw.end();
			var buf = Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ADD, true, false);
			// One long edge is drawn at 55% brightness and the other at 95%.
			int cw = Draw.argb(.55 * a, WHITE), ct = Draw.argb(.95 * a, WHITE);
			Draw.vtx(buf, m, (float) p0.field_1352, (float) p0.field_1351, (float) p0.field_1350, 0, 0, cw);
			Draw.vtx(buf, m, (float) p1.field_1352, (float) p1.field_1351, (float) p1.field_1350, 1, 0, cw);
			Draw.vtx(buf, m, (float) p2.field_1352, (float) p2.field_1351, (float) p2.field_1350, 1, 1, ct);
			Draw.vtx(buf, m, (float) p3.field_1352, (float) p3.field_1351, (float) p3.field_1350, 0, 1, ct);
			Draw.end();
			buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
			Draw.billboard(buf, ms, cam, mid, (float) L * 1.3f,
					.70f, 0, 0, 0, 1, 1, Draw.argb(.22 * a, WHITE));
			Draw.billboard(buf, ms, cam, h.method_1020(cp), .5f, .5f, 0, 0, 0, 1, 1, Draw.argb(.6 * a, WHITE));
			Draw.end();
		}
	}

	/** The hachi mark on a target: held until consumed, broken or expired. */
	@Environment(EnvType.CLIENT)
	static final class Mark implements Fx.Effect {
		final class_1297 target;
		final int len;
		/**
		 * broke is the age at which shattering began, or -1 while whole.
		 */
		int age = 0, broke = -1;
		boolean dead;
		/**
		 * A len below 2 is raised to 2.
		 */
		Mark(class_1297 t, int len) { this.target = t; this.len = Math.max(2, len); }

		/** Breaks the mark into three falling pieces. */
		void shatter() { if (broke < 0) broke = age; }

		/** Removes the mark quietly unless it is already breaking. */
		void done() { if (broke < 0) dead = true; }

		@Override public boolean tick() {
			age++;
			// A shattering mark dies 14 ticks after the break; a whole one dies at len + 2.
			if (broke >= 0) dead = age - broke > 14;
			else if (age > len + 2) dead = true;
			return !dead && !target.method_31481();
		}

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			if (fp(target)) return;
			double d = age + td;
			var bb = target.method_5829().method_997(
					target.method_30950(td).method_1020(target.method_19538()));
			var c = bb.method_1005().method_1020(cp);
			// cU leans the mark from vertical toward camera right by about 55° (0.57 up, 0.82
			// right); bU is perpendicular to it and to the view ray.
			var cA = right(cam.method_19330());
			var cU = new class_243(0, 1, 0).method_1021(.57).method_1019(cA.method_1021(.82)).method_1029();
			var bU = cU.method_1036(c).method_1029();
			// At least 1.2 blocks, otherwise 1.3 times the box measure, then enlarged by 256/232.
			double sz = Math.max(1.2, bb.method_17940() * 1.3) * 256 / 232;
			var mat = ms.method_23760().method_23761();
			if (broke < 0) {
				// grows in, then flickers over the last two ticks
				double pp = Easing.clamp01(d / len);
				// Past len − 2 the mark drops to about a third of its alpha on alternate
				// half-ticks.
				boolean warn = d > len - 2 && ((int) (d * 2)) % 2 == 1;
				Draw.plane(Draw.glow(MARK, Draw.Blend.ALPHA, true), mat, c, cU.method_1021(sz / 2),
						bU.method_1021(sz / 8 * (.8 + .5 * pp)),
						0, 0, .25f, 1, Draw.argb((.55 + .45 * pp) * (warn ? .35 : 1), WHITE));
				Draw.end();
				Draw.plane(Draw.glow(MARK, Draw.Blend.ADD, true), mat, c, cU.method_1021(sz / 2),
						bU.method_1021(sz / 8 * (.8 + .5 * pp)),
						0, 0, .25f, 1, Draw.argb(.8 * pp * (warn ? .3 : 1), WHITE));
				Draw.end();
				return;
			}
			// broken: the three texture slices drift apart, tilt and fall
			double b = (d - broke) / 14.0;
			var buf = Draw.glow(MARK, Draw.Blend.ALPHA, true);
			// Slice centres in 256-pixel texture units; a places the slices about −0.30, 0 and
			// +0.30 of sz from the centre.
			double[] off = { 51, 129, 206 };
			for (int i = 0; i < 3; i++) {
				double a = (off[i] - 128) / 256.0 * sz;
				// The slices spread 30% wider, fall by 1.6·b² + 0.1·b and separate sideways.
				var v = c.method_1019(cU.method_1021(a * (1 + .3 * b)))
						.method_1031(0, -1.6 * b * b - .1 * b, 0)
						.method_1019(bU.method_1021((i - 1) * .15 * b));
				// The outer slices tilt opposite ways, up to 0.7 rad about the view ray.
				var up = rotate(cU, c.method_1029(), (i - 1) * .7 * b);
				var rt = up.method_1036(c).method_1029();
				// Frame 0 (u 0 to 0.25) is the whole mark; the three slices use the next three
				// quarters.
				float fu = .25f * (i + 1);
				Draw.plane(buf, mat, v.method_1020(up.method_1021(a)),
						up.method_1021(sz / 2), rt.method_1021(sz / 8), fu, 0, fu + .25f, 1,
						Draw.argb(1 - b, WHITE));
			}
			Draw.end();
		}
	}

	/** Skill-name glyph stamped beside the target. */
	@Environment(EnvType.CLIENT)
	static final class Glyph implements Fx.Effect {
		final class_1297 target;
		final class_2960 tex;
		final int life;
		final float size;
		/**
		 * The side is picked once per glyph.
		 */
		final boolean left = R.method_43056();
		int age;
		Glyph(class_1297 t, class_2960 tex, int life, float size) { this.target = t; this.tex = tex; this.life = life; this.size = size; }
		@Override public boolean tick() { return ++age < life && !target.method_31481(); }
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double d = age + td;
			// lands oversized and settles to full size
			float s = size * (float) (1.7 - .7 * Easing.outBack(Easing.prog(d, 0, 3), 2.2));
			// Fades in over one tick and out over the last two.
			double a = Easing.prog(d, 0, 1) * (1 - Easing.prog(d, life - 2, life));
			// Placed at 72% of the target's height, beside it along camera right by half its width
			// plus 0.45 of size.
			var pos = target.method_30950(td).method_1031(0, target.method_17682() * .72, 0)
					.method_1019(right(cam.method_19330())
							.method_1021((left ? -1 : 1) * (target.method_17681() * .5 + size * .45)));
			var buf = Draw.glow(tex, Draw.Blend.ALPHA, true);
			Draw.billboard(buf, ms, cam, pos.method_1020(cp), s, s,
					left ? .12f : -.12f, 0, 0, 1, 1, Draw.argb(a, WHITE));
			Draw.end();
		}
	}

	/** Domain hand sign: smoke while signing, then a burst from the hand at tick 12. */
	@Environment(EnvType.CLIENT)
	static final class ShrineSign implements Fx.Effect {
		final class_1297 c;
		final SukunaClientState.Pose pose;
		int age;
		boolean done;
		final boolean floor;

		ShrineSign(class_1297 c, SukunaClientState.Pose pose) {
			this.c = c;
			this.pose = pose;
			// Whether the floor sigil and the smoke are shown, decided once at creation.
			floor = OmenView.own(c.method_5628());
		}

		@Override public boolean tick() {
			age++;
			// the pose ended before the burst: drop the effect
			if (!(ClientState.now() < pose.end) && !done && age < 12) return false;
			var at = c.method_19538();
			// Smoke on about half the ticks before the burst.
			if (floor && age < 12 && R.method_43048(2) == 0) {
				double a = R.method_43058() * Math.PI * 2;
				double r = .4 + R.method_43058() * 1.8;
				p("smoke", at.method_1031(Math.cos(a) * r, .3, Math.sin(a) * r),
						new class_243(R.method_43059() * .01, .035 + R.method_43058() * .03, R.method_43059() * .01),
						34 + R.method_43048(10)).size(.9f, 2.6f).color(AIR_DK, AIR_SH).alpha(.32f).fade(.3f, .5f)
						.drag(.97f);
			}
			// The burst happens once, at age 12.
			if (age == 12) {
				done = true;
				var h = hand(c, 0, true);
				p("glint", h, class_243.field_1353, 6).glow().size(.5f, 2.6f).color(WHITE, WHITE);
				for (int i = 0; i < 40; i++)
					p("shard", h, new class_243(R.method_43059(), R.method_43059() * .5 + .35, R.method_43059())
							.method_1029().method_1021(.3 + R.method_43058() * .35), 18 + R.method_43048(10))
							.size(.3f, .12f).spin(.5f).color(INK).gravity(.035f).drag(.95f);
				var mc = mc();
				// Players within 48 blocks get the caption, a flash (weaker for the signer) and 4
				// of ShrineFx mono time.
				if (mc.field_1724 != null && mc.field_1724.method_5739(c) < 48) {
					SukunaHud.ryouiki(ClientState.now());
					PostFx.flash(WHITE, c == mc.field_1724 ? .45f : .6f, 5);
					ShrineFx.monoUntil = ClientState.now() + 4;
				}
			}
			// Lives 26 ticks, ending early if the caster is removed.
			return age < 26 && !c.method_31481();
		}

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			if (!floor) return;
			double d = age + td;
			// The floor sigil grows from 4 to 8 over 16 ticks and fades out from 16 to 26.
			double grow = Easing.outCubic(Easing.prog(d, 0, 16));
			double fade = 1 - Easing.prog(d, 16, 26);
			SukunaGround.feet(Draw.glow(SIGN_FLOOR, Draw.Blend.ALPHA, true), ms, c.method_30950(td), cp,
					(float) (4 + 4 * grow), (float) (d * .01), .7 * Easing.prog(d, 0, 4) * fade, 0x3A3232,
					"sukuna.sign_floor");
			Draw.end();
		}
	}

	/** Smoke and a floor sigil at the caster's feet before the sign. */
	@Environment(EnvType.CLIENT)
	static final class Presign implements Fx.Effect {
		final class_1297 c;
		final int life;
		int age;

		Presign(class_1297 c, int life) {
			this.c = c;
			this.life = life;
		}

		@Override public boolean tick() {
			// Smoke every other tick, checked before age increments.
			if (age % 2 == 0) {
				double a = R.method_43058() * Math.PI * 2;
				double r = .3 + R.method_43058() * 1.4;
				p("smoke", c.method_19538().method_1031(Math.cos(a) * r, .3, Math.sin(a) * r),
						new class_243(R.method_43059() * .01, .035 + R.method_43058() * .03, R.method_43059() * .01),
						36).size(.9f, 2.6f).color(AIR_DK, AIR_SH).alpha(.32f).fade(.3f, .5f).drag(.97f);
			}
			return ++age < life && !c.method_31481();
		}

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double t = (age + td) / life;
			// The sigil grows from 2 to 5 over the life.
			SukunaGround.feet(Draw.glow(SIGN_FLOOR, Draw.Blend.ALPHA, true), ms, c.method_30950(td), cp,
					(float) (2 + 3 * Easing.outCubic(t)), (float) (t * .3), .55 * Easing.life(t, .2, .8),
					0x3A3232, "sukuna.presign");
			Draw.end();
		}
	}

	/** Two sparks orbiting the signing hand and spiralling in over 27 ticks. */
	@Environment(EnvType.CLIENT)
	static final class Comets implements Fx.Effect {
		final class_1297 owner; int age;
		Comets(class_1297 o) { owner = o; }
		@Override public boolean tick() {
			// Each comet drops a glint every other tick, over 27 ticks in total.
			if (age % 2 == 0) for (int k = 0; k < 2; k++)
				p("glint", pos(age, k, 0), class_243.field_1353, 8).glow().size(.18f, .05f).color(WHITE, AQUA);
			return ++age < 27 && !owner.method_31481();
		}
		class_243 pos(double t, int k, float td) {
			var h = hand(owner, td, true);
			// Radius shrinks from 0.9 to 0.27 along an eased curve, and the angle advances 0.45
			// rad per tick. The two comets are half a turn apart, with a small vertical bob.
			double r = .9 * (1 - .7 * Easing.inOutSine(t / 27.0)),
					a = t * .45 + k * Math.PI;
			return h.method_1031(Math.cos(a) * r, .25 * Math.sin(a * .5 + k), Math.sin(a) * r);
		}
		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			if (fp(owner)) return;
			double d = age + td;
			var buf = Draw.glow(Fx.FLARE, Draw.Blend.ADD, true);
			for (int k = 0; k < 2; k++)
				Draw.billboard(buf, ms, cam, pos(d, k, td).method_1020(cp), .45f, .45f,
						(float) d * .2f, 0, 0, 1, 1, Draw.argb(.9, WHITE));
			Draw.end();
			buf = Draw.begin(Shaders.GLOW, Draw.WHITE, Draw.Blend.ADD, true, false);
			var m = ms.method_23760().method_23761();
			for (int k = 0; k < 2; k++) {
				List<class_243> pts = new ArrayList<>();
				// Each tail is six samples taken 0.6 ticks apart into the past.
				for (int i = 0; i < 6; i++) pts.add(pos(d - i * .6, k, td).method_1020(cp));
				trail(buf, m, pts, .07f, .005f, 0, 1, Draw.argb(.9, WHITE));
			}
			Draw.end();
		}
	}

	/** Fuga charge: flame strands spiralling up the caster into the hand, then the arrow head forms. */
	@Environment(EnvType.CLIENT)
	static final class FugaCharge implements Fx.Effect {
		final class_1297 c;
		final int len;
		/**
		 * Number of flame strands.
		 */
		final int n = 4;
		int age;
		/**
		 * Age at release, or -1 while charging.
		 */
		int released = -1;

		FugaCharge(class_1297 c, int len) {
			this.c = c;
			this.len = len;
		}

		/**
		 * Only the first release counts.
		 */
		void release() { if (released < 0) released = age; }

		@Override public boolean tick() {
			age++;
			// Releases itself at len if stage 1 never arrives.
			if (released < 0 && age >= len) released = age;
			if (released < 0 && age % 2 == 0) {
				double a = R.method_43058() * Math.PI * 2;
				boolean firstPerson = fp(c);
				// In first person, embers spawn on a wider circle and lower down, so they show
				// around the view.
				double r = firstPerson ? 1.9 : .8;
				p("ember", c.method_19538().method_1031(Math.cos(a) * r,
						firstPerson ? .1 + R.method_43058() * .6 : .3 + R.method_43058() * 1.5, Math.sin(a) * r),
						new class_243(0, .05, 0).method_1019(rnd(.02)), 14 + R.method_43048(8)).glow()
						.size(firstPerson ? .16f : .28f, .05f).color(F_CORE, F_MAIN).drag(.94f);
			}
			// Lasts 6 ticks past release.
			return (released < 0 || age - released < 6) && !c.method_31481();
		}

		/** Point {@code s} along strand {@code i}, pulled toward the hand late in the charge. */
		class_243 helix(int i, double s, double t, float td, boolean firstPerson) {
			var base = c.method_30950(td);
			// Strand i starts at angle i·2π/n, winds 2.4 turns over s and rotates 0.32 rad per
			// tick. s from 0 to 1 climbs the body: 1.85 blocks in third person, 0.75 in first.
			double r = (firstPerson ? 1.7 : .8) + .12 * Math.sin(s * 6 + i);
			double a = i * Math.PI * 2 / n + s * Math.PI * 2.4 + t * .32;
			var pt = base.method_1031(Math.cos(a) * r, firstPerson ? .05 + s * .75 : .15 + s * 1.85, Math.sin(a) * r);
			// Pulled toward the hand from 45% to 95% of len (9 to 19 for len 20), weighted 0.35 at
			// the base and 1 at the top.
			double pull = Easing.inOutSine(Easing.prog(t, len * .45, len * .95));
			return pt.method_35590(hand(c, td, false), pull * (.35 + .65 * s));
		}

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double d = age + td;
			double fade = released < 0 ? 1 : 1 - Easing.prog(d, released, released + 5);
			if (fade <= 0) return;
			boolean firstPerson = fp(c);
			var mat = ms.method_23760().method_23761();
			double grow = Easing.outCubic(Easing.prog(d, 0, 6));
			var buf = Draw.glow(RIBBON, Draw.Blend.ADD, true);
			for (int i = 0; i < n; i++) {
				// The strand head climbs from 0.25 to 1 over 6 ticks. Each strand covers 0.55 of s
				// in 15 samples and stops below 0.
				double head = .25 + .75 * grow;
				List<class_243> strand = new ArrayList<>();
				for (int k = 0; k <= 14; k++) {
					double s = head - .55 * k / 14.0;
					if (s < 0) break;
					var pt = helix(i, s, d, td, firstPerson).method_1020(cp);
					// in first person, cut strands that pass too close or straight into view
					if (firstPerson && (pt.method_1033() < 1.1 || pt.method_1029()
							.method_1026(look(cam.method_19330(), cam.method_19329())) > .55)) {
						// A strand already under way stops at the first rejected point. A
						// rejection before that clears the start, so the strand resumes after it.
						if (strand.size() > 1) break;
						strand.clear();
					} else strand.add(pt);
				}
				if (strand.size() >= 2)
					trail(buf, mat, strand, .42f, .12f, Draw.frameU((int) (d * .8) + i * 3, 16), .0625f,
							Draw.argb(.95 * fade, WHITE));
			}
			Draw.end();
			// The arrow head blooms with overshoot from len/2 to len.
			double bloom = Easing.outBack(Easing.prog(d, len * .5, len), 1.4);
			if (bloom > .01) {
				var view = look(c.method_5705(td), c.method_5695(td));
				var eye = c.method_30950(td).method_1031(0, c.method_5751(), 0);
				// In first person the head sits 2.4 ahead, 0.35 right and 0.42 down, pointed at a
				// spot 10 ahead on the view line so it lines up with the crosshair.
				var at = firstPerson
						? eye.method_1019(view.method_1021(2.4)).method_1019(right(c.method_5705(td)).method_1021(.35))
								.method_1031(0, -.42, 0)
						: hand(c, td, false).method_1019(view.method_1021(.3));
				var dir = firstPerson
						? eye.method_1019(view.method_1021(10)).method_1020(at).method_1029() : view;
				var rel = at.method_1020(cp);
				var side = dir.method_1036(rel).method_1029();
				double reach = firstPerson ? .55 : 1.1;
				double width = firstPerson ? .16 : .3;
				float u = Draw.frameU((int) (d * .8), 8);
				Draw.plane(Draw.glow(FUGA_HEAD, Draw.Blend.ALPHA, true), mat, rel,
						dir.method_1021(reach * bloom), side.method_1021(width * bloom), u, 0,
						u + .125f, 1, Draw.argb(.9 * fade, WHITE));
				Draw.end();
				Draw.plane(Draw.glow(FUGA_HEAD, Draw.Blend.ADD, true), mat, rel,
						dir.method_1021(reach * bloom), side.method_1021(width * bloom), u, 0,
						u + .125f, 1, Draw.argb((firstPerson ? .4 : .7) * fade, WHITE));
				Draw.end();
			}
			// The scorch fades in from tick 2 to 10.
			SukunaGround.feet(Draw.glow(SCORCH, Draw.Blend.ALPHA, true), ms, c.method_30950(td), cp, 2.6f,
					0, .55 * Easing.prog(d, 2, 10) * fade, WHITE, "sukuna.charge_scorch");
			Draw.end();
		}
	}

	/** Fuga impact: screen flash, shock and shake, fire and a ground scorch. */
	@Environment(EnvType.CLIENT)
	static final class FugaBoom implements Fx.Effect {
		final class_243 pos;
		final class_243 base;
		@Nullable
		final class_243 ground;
		@Nullable
		final GroundSnap.Anchor scorch;
		/**
		 * Captured at creation; tick() ends the effect as soon as GroundSnap.epoch() changes.
		 */
		final int epoch = GroundSnap.epoch();
		final FugaFire.Boom fire;
		int age;

		FugaBoom(class_243 pos) {
			this.pos = pos;
			var mc = mc();
			double radius = SukunaModule.CONFIG.fugaRadius;
			var low = pos.method_1031(0, -.05, 0);
			// ground is searched within fugaRadius; base is the floor found within 6, else the
			// impact point; the scorch anchor uses the SCORCH maximum depth.
			ground = GroundFx.ground(low, radius);
			var floor = GroundFx.at(low, 6);
			base = floor != null ? floor : pos;
			scorch = GroundFx.anchor(low, radius, SukunaGround.SCORCH.maxDepth, GroundSnap.Fluid.REJECT);
			fire = new FugaFire.Boom(pos, ground, base);
			if (mc.field_1724 != null) {
				double dist = mc.field_1724.method_19538().method_1022(pos);
				// Within 64 blocks the flash is 0.4·(1 − d/72), about 0.22 at 32 blocks. The shock
				// centres on the point projected with the last frame's matrices, or on screen
				// centre when behind. The shake is 2.2·(1 − d/64) for 24 ticks.
				if (dist < 64) {
					PostFx.flash(F_CORE, (float) (.4 * (1 - dist / 72.0)), 3);
					float[] scr = project(pos);
					PostFx.shock(scr == null ? .5f : scr[0], scr == null ? .5f : scr[1], .85f, 18);
					PostFx.shake((float) (2.2 * (1 - dist / 64.0)), 24);
				}
			}
			// sparks off players blocking within 6 blocks
			for (class_1297 e : mc.field_1687.method_18112()) {
				if (e instanceof class_1657 player && player.method_6039()
						&& player.method_19538().method_1022(pos) < 6) {
					// Embers start 1 block up and 0.5 toward the blast from each blocking player.
					var dir = pos.method_1020(player.method_19538()).method_18805(1, 0, 1).method_1029();
					var at = player.method_19538().method_1031(0, 1, 0).method_1019(dir.method_1021(.5));
					for (int i = 0; i < 12; i++)
						FugaFire.ember(at, dir.method_1021(.1).method_1019(rnd(.12)), 8 + R.method_43048(6));
				}
			}
		}

		@Override public boolean tick() {
			age++;
			if (epoch != GroundSnap.epoch()) return false;
			if (scorch != null) GroundFx.tick(scorch);
			// At age 2, a local player within 32 blocks gets a fire pulse of 0.18·(1 − d/40).
			if (age == 2 && mc().field_1724 != null && mc().field_1724.method_19538().method_1022(pos) < 32)
				ShrineFx.firePulse(.18 * (1 - mc().field_1724.method_19538().method_1022(pos) / 40.0), 18);
			fire.tick();
			// Lives 260 ticks.
			return age < 260;
		}

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double d = age + td;
			if (scorch != null && scorch.support > .01f) {
				// The scorch fades in from 2 to 8 and out from 120 to 200, scaled by ground
				// support.
				GroundFx.flat(Draw.glow(SCORCH, Draw.Blend.ALPHA, true), ms,
						new class_243(scorch.x, scorch.yRef, scorch.z), cp, 12f, .6f,
						Draw.argb(.85 * Easing.prog(d, 2, 8) * (1 - Easing.prog(d, 120, 200)) * scorch.support, WHITE),
						SukunaGround.SCORCH, "sukuna.fuga_scorch");
				Draw.end();
			}
			fire.render(td);
		}
	}

	/** The world cut's vertical band, swept top to bottom then fading over 40 ticks. */
	@Environment(EnvType.CLIENT)
	static final class WorldBand implements Fx.Effect {
		final class_243 o, f, n;
		final float len, half;
		int age;

		WorldBand(class_243 o, class_243 f, float len, float half) {
			this.o = o;
			this.f = f;
			this.len = len;
			this.half = half;
			// Horizontal normal of the band: f turned 90° about the vertical.
			n = new class_243(-f.field_1350, 0, f.field_1352);
		}

		@Override public boolean tick() { return ++age < 40; }

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			double d = age + td;
			double fade = d < 2 ? 1 : 1 - Easing.outCubic(Easing.prog(d, 2, 40));
			if (fade <= .005) return;
			var mat = ms.method_23760().method_23761();
			// 32 × 16 quads per layer, with three layers drawn every frame.
			int cols = 32, rows = 16;
			// two dark edge layers either side, then a bright core
			for (int layer = 0; layer < 3; layer++) {
				// Two ink layers 0.09 to either side, then the bright core.
				double offset = layer == 0 ? .09 : layer == 1 ? -.09 : 0;
				double thick = layer < 2 ? .035 : .06 * (.35 + .65 * fade);
				var buf = Draw.begin(Shaders.GLOW, Draw.WHITE, layer < 2 ? Draw.Blend.ALPHA : Draw.Blend.ADD,
						true, false);
				int rgb = layer < 2 ? INK : WHITE;
				for (int x = 0; x < cols; x++) {
					for (int y = 0; y < rows; y++) {
						class_243[] quad = new class_243[4];
						int[] col = new int[4];
						for (int k = 0; k < 4; k++) {
							int cx = x + (k == 1 || k == 2 ? 1 : 0);
							int cy = y + (k >= 2 ? 1 : 0);
							var world = o.method_1019(f.method_1021(.5 + (len - .5) * cx / cols))
									.method_1031(0, -half + 2f * half * cy / rows, 0).method_1019(n.method_1021(offset));
							var rel = world.method_1020(cp);
							// edgeOn is the cosine between the view ray and the band normal, 0
							// when the band is seen edge-on.
							double edgeOn = Math.abs(rel.method_1029().method_1026(n));
							// shape fades to 0 at the top and bottom edges (full in the middle
							// half) and over the last 15% of the length.
							double shape = Easing.inOutSine(Easing.prog(1 - Math.abs((double) cy / rows * 2 - 1), 0, .5))
									* Easing.inOutSine(Easing.prog(1 - (double) cx / cols, 0, .15));
							// Face-on parts show only during the first 2 to 14 ticks; edge-on
							// parts keep showing.
							double side = Easing.clamp01((.25 - edgeOn) / .25);
							double vis = shape * (side + (1 - side) * (1 - Easing.outCubic(Easing.prog(d, 2, 14))));
							// the cut front sweeping down from the top
							double front = o.field_1351 + half - 2f * half * Easing.outExpo(Easing.prog(d, 0, 2.5));
							// Nothing is lit more than 0.5 below the front. Near it, a Gaussian
							// boost of up to 3.5 applies during the first 3 ticks.
							double lit = world.field_1351 < front - .5 ? 0
									: 1 + (d < 3 ? 2.5 * Math.exp(-Math.pow((world.field_1351 - front) / 4.0, 2)) : 0);
							// Alpha grows as the view nears edge-on: thickness 0.06 at edgeOn 0.06
							// gives 1, the clamp.
							double a = Math.min(1, thick * lit / Math.max(edgeOn, .004)) * fade * vis * Math.min(1, lit);
							// Ink layers show only when edgeOn is below 0.12, reaching full
							// strength at 0.02.
							if (layer < 2) a *= Easing.clamp01((.12 - edgeOn) / .1);
							quad[k] = rel;
							col[k] = Draw.argb(layer < 2 ? a * .9 : a, rgb);
						}
						Draw.vtx(buf, mat, (float) quad[0].field_1352, (float) quad[0].field_1351,
								(float) quad[0].field_1350, 0, 0, col[0]);
						Draw.vtx(buf, mat, (float) quad[1].field_1352, (float) quad[1].field_1351,
								(float) quad[1].field_1350, 1, 0, col[1]);
						Draw.vtx(buf, mat, (float) quad[2].field_1352, (float) quad[2].field_1351,
								(float) quad[2].field_1350, 1, 1, col[2]);
						Draw.vtx(buf, mat, (float) quad[3].field_1352, (float) quad[3].field_1351,
								(float) quad[3].field_1350, 0, 1, col[3]);
					}
				}
				Draw.end();
			}
		}

		/**
		 * Screen endpoints of an 8-block vertical segment at camera height,
		 * at the point of the band closest to {@code look}; null if off-screen.
		 */
		float[] screenLine(class_243 cp, class_243 look) {
			// Samples every block from 0.5 and keeps the point whose direction from the camera
			// best matches look.
			double best = -1, at = 0;
			for (double d = .5; d <= len; d += 1) {
				double dot = o.method_1019(f.method_1021(d)).method_1020(cp).method_1029().method_1026(look);
				if (dot > best) {
					best = dot;
					at = d;
				}
			}
			// The foot is at camera height; both ends must project, or null is returned.
			var foot = o.method_1019(f.method_1021(at)).method_1031(0, cp.field_1351 - o.field_1351, 0);
			var top = foot.method_1031(0, 8, 0);
			float[] a = project(foot), b = project(top);
			if (a != null && b != null) return new float[] { a[0], a[1], b[0], b[1] };
			return null;
		}
	}

	/** Groove half-width at distance {@code d} along a cut of length {@code total}, tapered at both ends. */
	static double groove(double d, double total) {
		// Example with total 10: at d = 0 the width is 0.3·0.125 = 0.0375, reaching 0.3 once d is
		// 1.75 from either end.
		return .3 * Math.min(1, Math.min(d + .25, total - d + .25) / 2);
	}

	/** Texture u for groove sample {@code i}, wobbling within frame 2. */
	static float grooveU(int i) {
		// k from 0 to 7 gives t of 0, .25, .5, .75, 1, .75, .5, .25, so u moves between 30% and
		// 70% of the frame.
		int k = Math.floorMod(i, 8);
		double t = k <= 4 ? k / 4.0 : (8 - k) / 4.0;
		return Draw.frameU(2, 8) + .125f * (float) (.3 + .4 * t);
	}

	/** The world cut's groove along the ground, with dust thrown up as it opens. */
	@Environment(EnvType.CLIENT)
	static final class GroundCut implements Fx.Effect {
		final List<class_243> line;
		final class_243 f;
		final int rule;
		final int epoch = GroundSnap.epoch();
		int age;

		GroundCut(class_243 o, class_243 f, float len, float half, int rule) {
			this.f = f;
			this.rule = rule;
			// The ground line is sampled once here; render() re-snaps each point's height every
			// frame.
			line = groundLine(o, f, len, half);
		}

		@Override public boolean tick() {
			age++;
			if (epoch != GroundSnap.epoch()) return false;
			// over the first 8 ticks, throw dust along the next slice of the line
			if (age <= 8 && !line.isEmpty()) {
				// With 40 points, age 1 covers indices 0 to 4 and age 2 covers 5 to 9, taking
				// every second point and skipping nulls.
				var mc = mc();
				int from = (age - 1) * line.size() / 8;
				int to = age * line.size() / 8;
				for (int i = from; i < to; i += 2) {
					var pt = line.get(i);
					if (pt == null) continue;
					// The block just under the surface point tints the dust.
					var bp = class_2338.method_49637(pt.field_1352, pt.field_1351 - .5, pt.field_1350);
					int c = dustColor(mc.field_1687.method_8320(bp), bp);
					var side = new class_243(-f.field_1350, 0, f.field_1352).method_1021(R.method_43056() ? 1 : -1);
					p("dust", pt.method_1031(0, .2, 0),
							side.method_1021(.06).method_1031(0, .08 + R.method_43058() * .08, 0),
							22 + R.method_43048(12)).size(.4f, 1f).color(c).alpha(.65f).spin(.05f).drag(.92f)
							.gravity(.004f);
					// Shards at every fourth index, INK on every eighth.
					if (i % 4 == 0)
						p("shard", pt.method_1031(0, .2, 0), side.method_1021(.1).method_1031(0, .2, 0), 18)
								.size(.2f, .08f).spin(.5f).color(i % 8 == 0 ? INK : WHITE).gravity(.03f);
				}
			}
			// Lives 600 ticks.
			return age < 600;
		}

		@Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			if (line.size() < 2) return;
			double d = age + td;
			// Fades in over 2 ticks and out from 500 to 600.
			double a = Easing.prog(d, 0, 2) * (1 - Easing.prog(d, 500, 600));
			double reveal = Easing.outExpo(Easing.prog(d, 0, 4));
			var mat = ms.method_23760().method_23761();
			var side = new class_243(-f.field_1350, 0, f.field_1352);
			// The revealed prefix of the line grows over 4 ticks.
			int count = (int) (line.size() * reveal);
			// Length from the first to the last sample, used for the taper.
			double total = (line.size() - 1) * .5;
			// wide enough on screen for the textured groove; thinner parts get lines
			double[] wide = new double[count];
			class_243[] snapped = new class_243[count];
			List<class_243> floor = new ArrayList<>(count);
			List<class_243> lifted = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				var pt = line.get(i);
				// Heights are re-sampled each frame; a point without ground breaks the line.
				double y = pt == null ? Double.NaN
						: GroundFx.y(SukunaGround.GROOVE, pt.field_1352, pt.field_1351, pt.field_1350);
				if (Double.isNaN(y)) {
					floor.add(null);
					lifted.add(null);
					continue;
				}
				snapped[i] = new class_243(pt.field_1352, y, pt.field_1350);
				SukunaGround.mark(SukunaGround.GROOVE, "sukuna.world_groove", pt.field_1352, y, pt.field_1350);
				var rel = snapped[i].method_1020(cp);
				// wide is 0 below 20 pixels of apparent groove width (0.6 blocks) and 1 from 36.
				wide[i] = Easing.prog(.6 * pxAcross(rel, side, f), 20, 36);
				// Lifted 0.015 plus 0.003 per block of distance; the line copy sits 2.5 pixels
				// higher still.
				floor.add(rel.method_1031(0, .015 + .003 * rel.method_1033(), 0));
				lifted.add(rel.method_1031(0, .015 + .003 * rel.method_1033() + 2.5 * pxSize(rel.method_1033()), 0));
			}
			var buf = Draw.glow(CUT_DECAL, Draw.Blend.ALPHA, true);
			for (int i = 0; i + 1 < count; i++) {
				var a0 = floor.get(i);
				var a1 = floor.get(i + 1);
				// Quads are skipped across gaps, across steps over 1.1, and where both ends are
				// too thin for the texture.
				if (a0 == null || a1 == null || Math.abs(a0.field_1351 - a1.field_1351) > 1.1
						|| wide[i] + wide[i + 1] <= 0) continue;
				double g0 = groove(i * .5, total);
				double g1 = groove((i + 1) * .5, total);
				float u0 = grooveU(i);
				float u1 = grooveU(i + 1);
				int c0 = Draw.argb(a * wide[i], WHITE);
				int c1 = Draw.argb(a * wide[i + 1], WHITE);
				var q0 = a0.method_1019(side.method_1021(g0));
				var q1 = a1.method_1019(side.method_1021(g1));
				var q2 = a1.method_1020(side.method_1021(g1));
				var q3 = a0.method_1020(side.method_1021(g0));
				Draw.vtx(buf, mat, (float) q0.field_1352, (float) q0.field_1351, (float) q0.field_1350, u0, 0, c0);
				Draw.vtx(buf, mat, (float) q1.field_1352, (float) q1.field_1351, (float) q1.field_1350, u1, 0, c1);
				Draw.vtx(buf, mat, (float) q2.field_1352, (float) q2.field_1351, (float) q2.field_1350, u1, 1, c1);
				Draw.vtx(buf, mat, (float) q3.field_1352, (float) q3.field_1351, (float) q3.field_1350, u0, 1, c0);
			}
			Draw.end();
			if (count > 1) {
				double[] inkA = new double[count];
				double[] hiA = new double[count];
				double[] flashA = new double[count];
				for (int i = 0; i < count; i++) {
					// The lines carry what the texture does not, weighted by 1 − wide and by the
					// taper.
					double g = groove(i * .5, total) / .3;
					inkA[i] = .8 * a * (1 - wide[i]) * g;
					hiA[i] = .12 * a * (1 - wide[i]) * g;
					// The flash alpha falls from 1 to 0 over the first 30 ticks.
					flashA[i] = d < 30 ? 1 - d / 30 : 0;
				}
				// Runs are taken on snapped so the lines break where ground is missing; their
				// indices match lifted.
				List<int[]> spans = runs(snapped, count, 1.1);
				var ink = Draw.begin(Shaders.GLOW, Draw.LINE, Draw.Blend.ALPHA, true, false);
				for (int[] span : spans)
					softLine(ink, mat, lifted.subList(span[0], span[1]), null,
							Arrays.copyOfRange(inkA, span[0], span[1]), GROOVE, 5, false, .004);
				Draw.end();
				var hi = Draw.begin(Shaders.GLOW, Draw.LINE, Draw.Blend.ADD, true, false);
				for (int[] span : spans) {
					var seg = lifted.subList(span[0], span[1]);
					softLine(hi, mat, seg, null, Arrays.copyOfRange(hiA, span[0], span[1]), WHITE,
							3, false, .004);
					// A 0.12-wide flash line, fading over the first 30 ticks.
					if (d < 30)
						softLine(hi, mat, seg, same(seg.size(), .12 * (1 - d / 30)),
								Arrays.copyOfRange(flashA, span[0], span[1]), WHITE, 3, false, .004);
				}
				Draw.end();
			}
		}
	}
}
