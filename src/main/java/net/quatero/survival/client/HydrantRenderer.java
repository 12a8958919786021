package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Draw;
import net.quatero.survival.mission.Hydrant;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Hydrant built from block-atlas boxes (16 units per block) in three states: intact ({@code broken==0}),
 * knocked open with the cap lying beside it and a water jet while water remains ({@code broken==1}),
 * and a scorched wreck (any other value).
 */
@Environment(EnvType.CLIENT)
public class HydrantRenderer extends class_897<Hydrant> {

	/**
	 * All parts draw from block-atlas sprites, so every id here must name a block texture in that
	 * atlas.
	 */
	final static class_2960 RED = new class_2960("block/red_concrete");
	final static class_2960 IRON = new class_2960("block/iron_block");
	final static class_2960 DARK = new class_2960("block/polished_blackstone");
	final static class_2960 WATER = new class_2960("block/water_flow");
	final static class_2960 STILL = new class_2960("block/water_still");
	final static class_2960 FOAM = new class_2960("block/white_concrete_powder");

	public HydrantRenderer(class_5617.class_5618 ctx) {
		super(ctx);
		// Shadow radius of 0.35 blocks.
		this.field_4673 = 0.35f;
	}

	@Override
	public class_2960 method_3931(Hydrant e) {
		// The atlas itself is the texture, because every box samples block-atlas sprites.
		return class_1059.field_5275;
	}

	static class_1058 sprite(class_2960 id) {
		return class_310.method_1551().method_1549(class_1059.field_5275).apply(id);
	}

	@Override
	public void method_3936(Hydrant e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
		// The solid body uses this layer; the water jet gets its own translucent buffer in
		// water().
		class_4588 buffer = vcp.getBuffer(class_1921.method_23576(class_1059.field_5275));
		class_1058 red = sprite(RED);
		class_1058 iron = sprite(IRON);
		class_1058 dark = sprite(DARK);
		byte broken = e.broken();

		ms.method_22903();
		// One unit is 1/16 block, so the coordinates below read as block pixels.
		float unit = 0.0625f;
		// With block light under 6, the model is lit as if by block light 6; sky light is kept.
		int max = Draw.lightFloor(light, 6, 0);
		if (broken == 0) {
			// ── intact: base, body, band, top, nut and side outlets ──
			box(ms, buffer, red, -5 * unit, 0, -5 * unit, 5 * unit, 2 * unit, 5 * unit, max, 0xFFB0B0B0); // base
			// The body spans y 2..13 units and sits 1 unit inside the base on every side.
			box(ms, buffer, red, -4 * unit, 2 * unit, -4 * unit, 4 * unit, 13 * unit, 4 * unit, max, 0xFFFFFFFF);
			box(ms, buffer, red, -5 * unit, 13 * unit, -5 * unit, 5 * unit, 15 * unit, 5 * unit, max, 0xFFE0E0E0); // band
			box(ms, buffer, red, -3.5f * unit, 15 * unit, -3.5f * unit, 3.5f * unit, 17.5f * unit, 3.5f * unit, max, 0xFFFFFFFF);
			box(ms, buffer, iron, -1 * unit, 17.5f * unit, -1 * unit, 1 * unit, 18.5f * unit, 1 * unit, max, 0xFFFFFFFF); // top nut
			for (int side = -1; side <= 1; side += 2) { // side outlets with iron caps, mirrored
				// side = +1 gives x 4..7 and side = -1 gives x -7..-4, a mirror about x = 0.
				box(ms, buffer, red, side > 0 ? 4 * unit : -7 * unit, 7 * unit, -2 * unit, side > 0 ? 7 * unit : -4 * unit, 11 * unit, 2 * unit, max, 0xFFF0F0F0);
				// The caps sit flush on the outlets' outer ends, at 7..8 and -8..-7.
				box(ms, buffer, iron, side > 0 ? 7 * unit : -8 * unit, 7.5f * unit, -1.5f * unit, side > 0 ? 8 * unit : -7 * unit, 10.5f * unit, 1.5f * unit, max, 0xFFFFFFFF);
			}
			// At ±4.2 the ring stands slightly proud of the ±4 body, so their faces never overlap.
			box(ms, buffer, iron, -4.2f * unit, 5 * unit, -4.2f * unit, 4.2f * unit, 5.6f * unit, 4.2f * unit, max, 0xFFC8C8C8); // ring
		} else if (broken == 1) {
			// ── knocked open: short stump with an open top and the cap lying beside it ──
			box(ms, buffer, red, -5 * unit, 0, -5 * unit, 5 * unit, 2 * unit, 5 * unit, max, 0xFFB0B0B0);
			// The stump stops at 8 units instead of 13; the outlets and open top below are placed
			// to match.
			box(ms, buffer, red, -4 * unit, 2 * unit, -4 * unit, 4 * unit, 8 * unit, 4 * unit, max, 0xFFFFFFFF);
			box(ms, buffer, dark, -3 * unit, 8 * unit, -3 * unit, 3 * unit, 8.6f * unit, 3 * unit, max, 0xFFFFFFFF); // open top
			for (int side = -1; side <= 1; side += 2) { // side outlets
				box(ms, buffer, red, side > 0 ? 4 * unit : -7 * unit, 4 * unit, -2 * unit, side > 0 ? 7 * unit : -4 * unit, 7.5f * unit, 2 * unit, max, 0xFFF0F0F0);
			}
			// cap on the ground next to the stump, tipped 80° around Z
			ms.method_22903();
			// The cap's shapes are centred on this point, so the 80° tip pivots around the cap's
			// middle.
			ms.method_46416(9 * unit, 2.5f * unit, 6 * unit);
			ms.method_22907(class_7833.field_40718.rotationDegrees(80));
			box(ms, buffer, red, -5 * unit, -1 * unit, -5 * unit, 5 * unit, 1 * unit, 5 * unit, max, 0xFFE0E0E0);
			box(ms, buffer, red, -3.5f * unit, 1 * unit, -3.5f * unit, 3.5f * unit, 3.5f * unit, 3.5f * unit, max, 0xFFFFFFFF);
			ms.method_22909();
		} else {
			// ── wrecked: scorched stump with a tilted top and debris on the ground ──
			box(ms, buffer, red, -5.5f * unit, 0, -5.5f * unit, 5.5f * unit, 2 * unit, 5.5f * unit, max, 0xFF4A3430);
			// Dark tints multiply the red texture to give the scorched look.
			box(ms, buffer, red, -4.6f * unit, 2 * unit, -4.6f * unit, 4.6f * unit, 7 * unit, 4.6f * unit, max, 0xFF5A3A34);
			ms.method_22903();
			// Moving to the stump top at y = 7 makes the 24° tilt around X hinge at the break.
			ms.method_46416(0, 7 * unit, 0);
			ms.method_22907(class_7833.field_40714.rotationDegrees(24));
			box(ms, buffer, red, -4 * unit, 0, -4 * unit, 4 * unit, 3 * unit, 4 * unit, max, 0xFF3A2826);
			box(ms, buffer, dark, -3 * unit, 3 * unit, -3 * unit, 3 * unit, 4.5f * unit, 3 * unit, max, 0xFFFFFFFF);
			ms.method_22909();
			// The debris slab spans 14 × 7 units and lies 0.6 units thick on the ground.
			box(ms, buffer, dark, -7 * unit, 0, -3 * unit, 7 * unit, 0.6f * unit, 4 * unit, max, 0xFFFFFFFF); // debris
		}
		// Popping before the jet means water() and the base renderer see the entity's untouched
		// frame.
		ms.method_22909();

		int water = e.water();
		// The jet only draws while knocked open and water is left.
		if (broken == 1 && water > 0) water(e, td, water, ms, vcp, light);
		super.method_3936(e, yaw, td, ms, vcp, light);
	}

	/** Water jet out of the open hydrant: two rotating tubes, arcing droplets, foam puffs at the top and splashes around the base; {@code left} is the remaining water. */
	static void water(Hydrant e, float td, int left, class_4587 ms, class_4597 vcp, int light) {
		// The water colours carry alpha, so the jet goes to a translucent layer.
		class_4588 buffer = vcp.getBuffer(class_1921.method_23580(class_1059.field_5275));
		class_1058 flow = sprite(WATER);
		class_1058 still = sprite(STILL);
		class_1058 foam = sprite(FOAM);
		double time = ClientState.time(td);
		// The jet grows in over its first 8 ticks, e.g. left = 396 and td = 0.5 gives 4.5 / 8 ≈
		// 0.56.
		float fill = (float) class_3532.method_15350((400 - left + td) / 8.0, 0.0, 1.0); // grows in as the jet starts
		// lift stays 1 until fewer than 30 ticks of water remain, e.g. left = 15 and td = 0 gives
		// 0.5.
		float lift = (float) class_3532.method_15350((left - td) / 30.0, 0.0, 1.0);       // falls off over the last 30 ticks of water
		// The jet is 7.2 blocks at full strength and sinks to 0.55 × 7.2 ≈ 3.96 as lift reaches 0.
		float height = 7.2f * fill * (0.55f + 0.45f * lift);
		// The water is lit at least as brightly as block light 10, brighter than the body's floor.
		int max = Draw.lightFloor(light, 10, 0);
		// The 0.2 floor keeps the water faintly visible until it runs out.
		float alpha = Math.min(1f, lift + 0.2f);
		// The stack is never changed below, so every piece of the jet shares this frame.
		Matrix4f matrix4f = ms.method_23760().method_23761();
		Matrix3f matrix3f = ms.method_23760().method_23762();
		float baseY = 0.5f; // jet starts half a block up
		// main column
		tube(buffer, matrix4f, matrix3f, flow, baseY, height, time, 1f, ((int) (150 * alpha) << 24) | 0x8CC0F4, max, 0.05);
		// white foam core: narrower, spinning the other way
		tube(buffer, matrix4f, matrix3f, foam, baseY, height * 0.96f, time * 1.7, 0.55f, ((int) (210 * alpha) << 24) | 0xE4F2FF, max, -0.09);
		// ── droplets arcing out from the top of the jet ──
		int count = 20;
		float topY = baseY + height;
		for (int ring = 0; ring < count; ring++) {
			double angle = 2 * Math.PI * ring / count + (ring % 2) * 0.15;
			// Spread varies per ring between 1.4 and 3.4 blocks.
			double spread = 2.4 + 1.0 * Math.sin(ring * 2.3);
			for (int puff = 0; puff < 8; puff++) {
				// The 8 puffs are offset by 1/8 of a cycle, so each ring always shows drops at
				// every stage of their arc.
				double phase = (time * 0.075 + puff / 8.0 + ring * 0.137) % 1.0; // 0..1 life
				double dist = 0.5 + spread * phase * fill;
				// The drop starts 0.6 above the top (dy = -0.6) and ends 4.6 below it at phase 1
				// (-0.6 + 6.4 - 1.2).
				double dy = -0.6 + 6.4 * phase * phase - 1.2 * phase;
				float px = (float) (Math.cos(angle) * dist);
				float pz = (float) (Math.sin(angle) * dist);
				float py = (float) (topY - dy * (0.6f + 0.4f * fill));
				// Drops that would sink below ground are skipped.
				if (py < 0.05f) continue;
				// The half-size shrinks from 0.2 at birth to 0.1 at the end.
				float size = (float) (0.1 + 0.1 * (1.0 - phase));
				// Every third puff is foam-coloured, and alpha fades to 45 % over the drop's life.
				int color = ((int) (230 * alpha * (1.0 - 0.55 * phase)) << 24) | ((puff % 3 == 0) ? 0xD8ECFF : 0x8CC0F4);
				cube(buffer, matrix4f, matrix3f, (puff % 3 == 0) ? foam : still, px, py, pz, size, color, max);
			}
		}
		for (int ring = 0; ring < 10; ring++) { // foam puffs at the top of the jet
			double angle = ring * 2.399 + time * 0.2;
			float radius = (float) (0.35 + 0.35 * Math.sin(time * 0.5 + ring));
			cube(buffer, matrix4f, matrix3f, foam, (float) Math.cos(angle) * radius,
					topY + 0.2f + (float) (0.25 * Math.sin(time * 0.9 + ring * 1.3)),
					(float) Math.sin(angle) * radius, 0.2f, (int) (220 * alpha) << 24 | 0xF0F8FF, max);
		}
		for (int ring = 0; ring < 22; ring++) { // splashes bouncing around the base
			double angle = 2 * Math.PI * ring / 22 + time * 0.03;
			double phase = (time * 0.2 + ring * 0.31) % 1.0;
			// The radius ranges over 0.4..2.8 and is scaled by fill, so splashes start at the
			// centre as the jet grows in.
			float radius = (float) (1.6 + 1.2 * Math.sin(ring * 1.7)) * fill;
			// Each splash hops in a half-sine from y 0.1 to 0.8 and back.
			float y = (float) (0.1 + 0.7 * Math.sin(Math.PI * phase));
			cube(buffer, matrix4f, matrix3f, still, (float) Math.cos(angle) * radius, y,
					(float) Math.sin(angle) * radius, 0.09f, (int) (190 * alpha) << 24 | 0xA8D0FA, max);
		}
	}

	/** Rotating cylinder that widens toward the top, drawn from both sides. */
	static void tube(class_4588 vc, Matrix4f m, Matrix3f nm, class_1058 sp, float y0, float H, double t, float k, int col, int lit, double spin) {
		int sides = 12;
		// There is one ring per 0.8 blocks of height, at least 2, e.g. H = 7.2 gives 9 and H =
		// 3.96 gives 5.
		int max = Math.max(2, (int) Math.ceil(H / 0.8f));
		for (int level = 0; level < max; level++) {
			float yA = y0 + H * level / max, yB = y0 + H * (level + 1) / max;
			// k scales the whole profile; the foam core uses 0.55.
			float rA = radius(yA - y0, H, t) * k;
			float rB = radius(yB - y0, H, t) * k;
			for (int side = 0; side < sides; side++) {
				// spin is radians per time unit, and its sign sets the direction.
				double a0 = 2 * Math.PI * side / sides + t * spin, a1 = 2 * Math.PI * (side + 1) / sides + t * spin;
				float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
				float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
				// The sprite is split into three vertical bands, which repeat four times around
				// the 12 sides.
				float u0 = sp.method_4580(16 * (side % 3) / 3f), u1 = sp.method_4580(16 * (side % 3 + 1) / 3f); // texture in vertical bands
				float v0 = sp.method_4570(16), v1 = sp.method_4570(0);
				float nx = (c0 + c1) / 2, nz = (s0 + s1) / 2; // outward normal
				quad(vc, m, nm, c0 * rA, yA, s0 * rA, c1 * rA, yA, s1 * rA, c1 * rB, yB, s1 * rB, c0 * rB, yB, s0 * rB,
						u0, v0, u1, v1, col, lit, nx, 0, nz);
				// The same face is wound the other way with a flipped normal, so the inside of the
				// tube also draws.
				quad(vc, m, nm, c0 * rB, yB, s0 * rB, c1 * rB, yB, s1 * rB, c1 * rA, yA, s1 * rA, c0 * rA, yA, s0 * rA,
						u0, v1, u1, v0, col, lit, -nx, 0, -nz);
			}
		}
	}

	/** Jet radius at height h: 0.42 + 0.5·(h/H)<sup>1.5</sup> plus a small wobble over time. */
	static float radius(float h, float H, double t) {
		// The radius is 0.42 at the base and 0.92 at the top, ±0.05. The H <= 0 guard covers a jet
		// of zero height while fill is 0.
		return (float) (0.42 + 0.5 * Math.pow(H <= 0 ? 0 : h / H, 1.5) + 0.05 * Math.sin(t * 0.7 + h * 3));
	}

	/** Single quad with one colour and normal; corners a..d take UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1). */
	static void quad(class_4588 vc, Matrix4f m, Matrix3f nm,
					 float ax, float ay, float az, float bx, float by, float bz,
					 float cx, float cy, float cz, float dx, float dy, float dz,
					 float u0, float v0, float u1, float v1, int argb, int light, float nx, float ny, float nz) {
		// The unsigned shift keeps alpha at 0..255 when the top bit is set.
		int alpha = (argb >>> 24), red = (argb >> 16) & 0xFF, green = (argb >> 8) & 0xFF, blue = argb & 0xFF;
		// The calls follow the entity vertex format order: position, colour, UV, overlay, light,
		// normal.
		vc.method_22918(m, ax, ay, az).method_1336(red, green, blue, alpha).method_22913(u0, v0).method_22922(class_4608.field_21444).method_22916(light).method_23763(nm, nx, ny, nz).method_1344();
		vc.method_22918(m, bx, by, bz).method_1336(red, green, blue, alpha).method_22913(u1, v0).method_22922(class_4608.field_21444).method_22916(light).method_23763(nm, nx, ny, nz).method_1344();
		vc.method_22918(m, cx, cy, cz).method_1336(red, green, blue, alpha).method_22913(u1, v1).method_22922(class_4608.field_21444).method_22916(light).method_23763(nm, nx, ny, nz).method_1344();
		vc.method_22918(m, dx, dy, dz).method_1336(red, green, blue, alpha).method_22913(u0, v1).method_22922(class_4608.field_21444).method_22916(light).method_23763(nm, nx, ny, nz).method_1344();
	}

	/** Cube of half-size h centred at (cx, cy, cz). */
	static void cube(class_4588 vc, Matrix4f m, Matrix3f nm, class_1058 sp,
					 float cx, float cy, float cz, float h, int argb, int light) {
		// Each side of the cube is 2h long, so drops here measure 0.2 to 0.4 blocks.
		boxRaw(vc, m, nm, sp, cx - h, cy - h, cz - h, cx + h, cy + h, cz + h, light, argb);
	}

	static void box(class_4587 ms, class_4588 vc, class_1058 sp, float x0, float y0, float z0, float x1, float y1, float z1, int light, int argb) {
		// This uses the top of the stack, so it honours the pushes and rotations in method_3936.
		boxRaw(vc, ms.method_23760().method_23761(), ms.method_23760().method_23762(), sp, x0, y0, z0, x1, y1, z1, light, argb);
	}

	/** Axis-aligned box whose UVs follow its size (one texel per unit), capped at the full sprite. */
	static void boxRaw(class_4588 vc, Matrix4f m, Matrix3f nm, class_1058 sp, float x0, float y0, float z0, float x1, float y1, float z1, int light, int argb) {
		// One texel per unit, e.g. a 10-unit-wide base maps 10 of the sprite's 16 texels.
		float min = Math.min(16, (x1 - x0) * 16), min1 = Math.min(16, (y1 - y0) * 16), min2 = Math.min(16, (z1 - z0) * 16);
		float minU = sp.method_4594(), minV = sp.method_4593();
		float u1 = sp.method_4580(min), v1 = sp.method_4570(min1), u2 = sp.method_4580(min2), v2 = sp.method_4570(min2);
		// Corners run top-left, top-right, bottom-right, bottom-left as seen from outside each
		// face.
		quad(vc, m, nm, x0, y1, z0, x1, y1, z0, x1, y0, z0, x0, y0, z0, minU, minV, u1, v1, argb, light, 0, 0, -1);
		quad(vc, m, nm, x1, y1, z1, x0, y1, z1, x0, y0, z1, x1, y0, z1, minU, minV, u1, v1, argb, light, 0, 0, 1);
		quad(vc, m, nm, x0, y1, z1, x0, y1, z0, x0, y0, z0, x0, y0, z1, minU, minV, u2, v1, argb, light, -1, 0, 0);
		quad(vc, m, nm, x1, y1, z0, x1, y1, z1, x1, y0, z1, x1, y0, z0, minU, minV, u2, v1, argb, light, 1, 0, 0);
		quad(vc, m, nm, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, minU, minV, u1, v2, argb, light, 0, 1, 0);
		quad(vc, m, nm, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, minU, minV, u1, v2, argb, light, 0, -1, 0);
	}
}
