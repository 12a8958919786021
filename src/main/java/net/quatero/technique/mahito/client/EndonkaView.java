package net.quatero.technique.mahito.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.DomainAir;
import net.quatero.combat.Fb1230Break;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.minecraft.class_7833;

import org.joml.Vector3f;

/**
 * Client rendering of Endonka: a dark sphere with skinned hands on its wall and ceiling and a
 * hand laid flat as the floor, plus void fog and sky while the camera is inside.
 */
@Environment(EnvType.CLIENT)
final class EndonkaView {
	private EndonkaView() {}

	/**
	 * One open view: where its wall sits, the clock that drives its openness, and its hands.
	 */
	@Environment(EnvType.CLIENT)
	static final class DomainView {
		class_243 center;
		float radius;
		/** MhFx clock. Openness fades in after start and fades out after end. */
		double start, end;
		int caster;
		boolean closedDomain, fast;
		double beat = -1e9;
		final List<Hand> hands = new ArrayList<>();
		MhPart floor;

		/**
		 * A view stays on for 20 ticks past end, which is longer than either fade-out (16 or 4
		 * ticks); tick clears it at 40.
		 */
		boolean on() { return center != null && MhFx.now() < end + 20; }

		float openness() {
			if (center == null) return 0;
			double now = MhFx.now();
			// Normal views fade in over 8 ticks and out over 16, so four ticks after start the
			// openness is 0.5.
			double in = fast ? 2 : 8, out = fast ? 4 : 16;
			return (float) Math.min(class_3532.method_15350((now - start) / in, 0, 1),
					class_3532.method_15350((end + out - now) / out, 0, 1));
		}

		void open(class_243 c, float r, int blackTicks, int caster) {
			// This resets fast and closedDomain, so callers must set those after calling open.
			this.fast = false;
			this.closedDomain = false;
			this.center = c;
			this.radius = r;
			this.start = MhFx.now();
			this.end = start + blackTicks;
			this.caster = caster;
			layout(this);
		}

		MhPart floorPart() { return floor == null ? (floor = new MhPart(HAND)) : floor; }

		void clear() {
			this.center = null;
			this.closedDomain = false;
			this.fast = false;
			hands.clear();
			this.floor = null;
		}
	}

	/**
	 * The view opened by open, shared by every Endonka domain.
	 */
	static final DomainView FULL = new DomainView();
	/** The short view opened by {@link #instant}. */
	static final DomainView INST = new DomainView();
	/** Render counters. */
	static int frames, instFrames, instWhileFull;

	static final String HAND = "mahito_domain_hand";

	static final int SKIN = 0xCFC6BE, VOID = 0x06060A;
	/** Height of the wall hands above the centre, in model units. */
	static final float WALL_Y = 22f;
	/** Scale of the floor hand. */
	static final float FLOOR_S = 7f;

	record Hand(
		MhPart part,
		float x, float y, float z,
		float yaw, float pitch, float roll,
		float scale, String clip, boolean pulse, boolean outside) {}

	static void instant(class_243 c, float r) {
		if (FULL.on()) instWhileFull++;
		// With the instantview flag on, the instant view reuses FULL and overwrites its state.
		DomainView v = Fb1230Break.on("instantview") ? FULL : INST;
		v.open(c, r, 2, -1);
		// This is set after open because open clears fast.
		v.fast = true;
		v.closedDomain = false;
		// Stamping the beat makes pulsing hands close at once.
		v.beat = MhFx.now();
	}

	static void open(class_243 c, float r, int ticks, int caster) {
		FULL.open(c, r, ticks, caster);
	}

	static boolean on() { return FULL.on() || INST.on(); }

	/** Places every hand for the view's radius. */
	static void layout(DomainView v) {
		List<Hand> h = v.hands;
		h.clear();
		// Wall hand scale follows the radius, so radius 16 gives (16 + 2 - 3.5) * 16 / 29 = 8.
		float sp = (v.radius + 2f - 3.5f) * 16f / 29f;
		// Eight pairs of wall hands are placed at 45 degree steps around the vertical axis.
		for (int i = 0; i < 8; i++) {
			float a = i * 45f;
			Vector3f p = new Vector3f(41.34f, -20.33f, 12.68f)
				.rotateY(a * (float) (Math.PI / 180)).mul(sp / 16f);
			Vector3f f = new Vector3f(43.04f, 20.33f, -4.11f)
				.rotateY(a * (float) (Math.PI / 180)).mul(sp / 16f);
			h.add(new Hand(new MhPart(HAND), p.x, p.y + WALL_Y * sp / 16f, p.z,
				145.38f + a, 11.47f, -45f, sp, "grip", false, false));
			h.add(new Hand(new MhPart(HAND), f.x, f.y + WALL_Y * sp / 16f, f.z,
				167.88f + a, -11.47f, -135f, sp, "grip", false, false));
		}
		// Five pulsing hands around the ceiling.
		float s = 2.8f;
		// Ceiling hands keep a fixed scale of 2.8 whatever the radius and sit at 36, 108, 180, 252
		// and 324 degrees.
		for (int i = 0; i < 5; i++) {
			float r = (36 + 72 * i) * 0.017453292f;
			h.add(new Hand(new MhPart(HAND), 42.16f * class_3532.method_15362(r) * s / 16f,
				68.30f * s / 16f, 42.16f * class_3532.method_15374(r) * s / 16f,
				54 - 72 * i, 60f, 180f, s, "open", true, false));
		}
	}

	static void tick(class_310 mc) {
		for (DomainView v : new DomainView[]{FULL, INST}) {
			// Clearing waits until 40 ticks past end, after on() has already turned false at 20.
			if (v.center != null && MhFx.now() > v.end + 40) v.clear();
		}
	}

	/** Sets void fog and sky while the camera is inside a live view's wall. */
	static void air(float partialTick) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1773 == null || mc.field_1773.method_19418() == null) return;
		class_243 cam = mc.field_1773.method_19418().method_19326();
		for (DomainView v : new DomainView[]{FULL, INST}) {
			// Fog and sky apply only while the camera is within radius + 2 of the centre.
			if (!v.on() || cam.method_1022(v.center) > v.radius + 2f) continue;
			// Each value takes the max, so overlapping views don't undo each other.
			float oo = v.openness();
			boolean full = v == FULL;
			DomainAir.fog = Math.max(DomainAir.fog, oo);
			DomainAir.fogRgb = VOID;
			DomainAir.fogStart = 4f;
			// The full view's fog distance wins while it is on.
			if (full || !FULL.on()) DomainAir.fogEnd = v.radius * 2.4f;
			DomainAir.sky = Math.max(DomainAir.sky, oo);
			DomainAir.skyTop = VOID;
			DomainAir.skyHorizon = VOID;
			DomainAir.skyBottom = VOID;
		}
	}

	static void render(class_4587 ms, class_4597 vcp, class_243 cam, float pt) {
		boolean did = render(FULL, ms, vcp, cam, false);
		// The instant view skips its floor while the full view is on, so only one floor is drawn.
		if (render(INST, ms, vcp, cam, FULL.on())) { instFrames++; did = true; }
		if (did) frames++;
	}

	private static boolean render(DomainView v, class_4587 ms, class_4597 vcp,
			class_243 cam, boolean full) {
		if (!v.on()) return false;
		float oo = v.openness();
		// Views that are nearly closed draw nothing and count no frame.
		if (oo <= 0.001f) return false;
		class_243 c = v.center;
		double t = MhFx.now();
		// The wall grows from 60% to 100% of radius + 2 as openness rises, so radius 16 gives 10.8
		// up to 18.
		float rad = (v.radius + 2f) * (0.6f + 0.4f * oo);
		// The 0.3 margin keeps a camera sitting right at the wall counted as outside.
		boolean inside = cam.method_1022(c) < rad - 0.3;

		ms.method_22903();
		ms.method_22904(c.field_1352 - cam.field_1352, c.field_1351 - cam.field_1351, c.field_1350 - cam.field_1350);
		// The wall sphere.
		MhDraw.sphere(ms, vcp.getBuffer(MhDraw.solid()), rad, 24, 48, 0x09080D, VOID, 1f,
			15728880, inside);

		if (inside && !full) {
			// Dark floor slab inside the wall.
			MhDraw.box(ms, vcp.getBuffer(MhDraw.solid()), -rad, -0.6f, -rad, rad, 0.02f, rad,
				0x07070B, 0x0B0A10, 0x050508, 1f, 15728880);
			// The hand laid flat as the floor.
			MhPart part = v.floorPart();
			part.play("grip", false, false);
			part.tint = MhDraw.mix(0x3A3634, 0xA59C96, oo);
			ms.method_22903();
			ms.method_22904(0, 0.02, 0);
			ms.method_22907(class_7833.field_40714.rotationDegrees(-90));
			ms.method_46416(0f, -15.53125f, -0.65625f);
			part.render(ms, vcp, 15728880, FLOOR_S);
			ms.method_22909();
		}

		// This counts whole 20-tick steps since the view opened, and their parity flips pulsing in
		// open views.
		int fame = (int) ((t - v.start) / 20);
		for (Hand h : v.hands) {
			// A hand is drawn only when its outside flag differs from inside, so hands not marked
			// outside show only from inside.
			if (h.outside() == inside) continue;
			MhPart part = h.part();
			// A pulse closes the hands for 12 ticks, and beat starts at -1e9 so they stay open
			// until the first pulse.
			if (h.pulse()) {
				// Closed or instant views close on each beat; open ones alternate every second.
				part.play((v.closedDomain || v.fast)
					? ((t - v.beat < 12) ? "close" : "open")
					: (fame % 2 == 0 ? "close" : "open"), false, false);
			} else {
				part.play(h.clip(), false, false);
			}
			ms.method_22903();
			int outLight = 15728880;
			if (h.outside()) {
				// x and y are yaw and pitch angles on the sphere; the hand bobs just off the wall.
				float cyaw = class_3532.method_15362(h.x() * 0.017453292f);
				float syaw = class_3532.method_15374(h.x() * 0.017453292f);
				float cp = class_3532.method_15362(h.y() * 0.017453292f);
				float sp = class_3532.method_15374(h.y() * 0.017453292f);
				class_243 dir = new class_243(cyaw * cp, sp, syaw * cp);
				// The bob ranges from 0.2 to 0.65 beyond rad - 0.25 and is phased by each hand's
				// yaw.
				float beat = 0.2f + 0.45f * (0.5f + 0.5f * class_3532.method_15374((float) (t * 0.10 + h.x())));
				double d = (rad - 0.25) + beat;
				ms.method_22904(dir.field_1352 * d, dir.field_1351 * d, dir.field_1350 * d);
				ms.method_22907(class_7833.field_40716.rotationDegrees(
					(float) Math.toDegrees(Math.atan2(dir.field_1352, dir.field_1350))));
				ms.method_22907(class_7833.field_40714.rotationDegrees(
					-(float) Math.toDegrees(Math.asin(dir.field_1351))));
				ms.method_46416(0, -35f * h.scale() / 16f, -1.5f * h.scale() / 16f);
				part.tint = 0x4A4452;
				// Outside hands take the world's light where they sit.
				class_310 am = class_310.method_1551();
				outLight = am.field_1687 == null ? 15728880
					: class_761.method_23794(am.field_1687,
						class_2338.method_49638(c.method_1019(dir.method_1021(d + 1))));
			} else {
				ms.method_46416(h.x(), h.y(), h.z());
				ms.method_22907(class_7833.field_40716.rotationDegrees(h.yaw()));
				if (h.pitch() != 0) ms.method_22907(class_7833.field_40714.rotationDegrees(h.pitch()));
				if (h.roll() != 0) ms.method_22907(class_7833.field_40718.rotationDegrees(h.roll()));
				part.tint = MhDraw.mix(0x3A3634, h.pulse() ? SKIN : 0x9A928C, 0.4f + 0.6f * oo);
			}
			// Hands grow from 75% to full scale as the view opens.
			part.render(ms, vcp, outLight, h.scale() * (0.75f + 0.25f * oo));
			ms.method_22909();
		}
		ms.method_22909();
		return true;
	}

	static void clear() { FULL.clear(); INST.clear(); }
}
