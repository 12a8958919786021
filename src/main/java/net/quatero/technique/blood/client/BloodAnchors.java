package net.quatero.technique.blood.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Joint positions of humanoid-rendered entities, captured at render time from
 * the model parts' transforms, in world space.
 */
@Environment(EnvType.CLIENT)
public final class BloodAnchors {
	private BloodAnchors() {}

	/** Per-entity joint snapshot; r = right, l = left, relative to the entity. */
	@Environment(EnvType.CLIENT)
	public static final class A {
		public class_243 rHand = class_243.field_1353, lHand = class_243.field_1353;
		public class_243 rPalm = class_243.field_1353, lPalm = class_243.field_1353;   // centre of the palm
		public class_243 rElbow = class_243.field_1353, lElbow = class_243.field_1353;
		public class_243 rShoulder = class_243.field_1353, lShoulder = class_243.field_1353;
		public class_243 nose = class_243.field_1353, face = class_243.field_1353, chest = class_243.field_1353;
		/** Unit direction the right arm points. */
		public class_243 rArm = new class_243(0, -1, 0);
		public class_243 lArm = new class_243(0, -1, 0);
		/** Where the head is looking, and its up axis. */
		public class_243 headFwd = new class_243(0, 0, 1);
		public class_243 headUp = new class_243(0, 1, 0);
		public long frame;

		/** Midpoint of both palms, pushed 0.17 along the arms' combined direction. */
		public class_243 palms() {
			class_243 d = rArm.method_1019(lArm);
			// Arms pointing in opposite directions cancel out, so the head's forward axis is used
			// instead of normalising a zero vector.
			class_243 fwd = d.method_1027() < 1.0E-6 ? headFwd : d.method_1029();
			return rPalm.method_1019(lPalm).method_1021(0.5).method_1019(fwd.method_1021(0.17));
		}
	}

	/** Keyed by entity id — cheap to look up, never keeps an entity (or a level) alive. */
	static final Map<Integer, A> BY = new HashMap<>();

	/** Inverse of the pose stack's base transform, set each frame. */
	private static final Matrix4f BASE_INV = new Matrix4f();
	/** Camera position, so captured points are already world-absolute. */
	private static class_243 camPos = class_243.field_1353;
	private static long frame;

	/** Diagnostics. */
	public static int captures;

	/** Called once at the start of every world render. */
	static void frame(class_4587 stack, class_4184 cam) {
		frame++;
		// The base transform is inverted so each part's pose can be undone back to camera-relative
		// offsets; point() then adds camPos to make them world-absolute.
		BASE_INV.set(stack.method_23760().method_23761()).invert();
		camPos = cam.method_19326();
	}

	/** Whether it's worth reading this entity's joints this frame. */
	static boolean wanted(class_1309 entity) {
		int id = entity.method_5628();
		if (BloodFx.CHARGES.containsKey(id) || BloodFx.NOVAS.containsKey(id) || BloodFx.BODIES.containsKey(id)) return true;
		String a = Anim.playing(id);
		return a != null && a.startsWith("blood:");
	}

	/** Capture joints from the humanoid model mid-render. */
	static void capture(class_1309 entity, class_922<?, ?> renderer, class_4587 stack) {
		// Only humanoid models have the arm, head and body parts read below. Other entities keep
		// no snapshot.
		if (!(renderer.method_4038() instanceof class_572<?> humanoid) || !wanted(entity)) return;
		A a = BY.computeIfAbsent(entity.method_5628(), k -> new A());

		// Slim player models have narrower arms, so the edge and palm offsets shrink.
		boolean slim = entity instanceof class_742 p && "slim".equals(p.method_3121());
		float armW = slim ? 0.5f : 1f;  // arm outer-edge offset, model units
		float armL = slim ? 1.5f : 2f;  // palm offset across the arm, model units

		// Each part is pushed and popped on its own so one part's transform never carries into the
		// next.
		stack.method_22903();
		humanoid.field_3401.method_22703(stack);
		a.rHand = point(stack, -armW, 10.6f, 0);
		a.rPalm = point(stack, -armW + armL, 10.0f, -0.2f);
		a.rElbow = point(stack, -armW, 5.5f, 0);
		a.rShoulder = point(stack, -armW, 0, 0);
		a.rArm = dir(stack, 0, 1, 0);
		stack.method_22909();

		stack.method_22903();
		humanoid.field_27433.method_22703(stack);
		a.lHand = point(stack, armW, 10.6f, 0);
		a.lPalm = point(stack, armW - armL, 10.0f, -0.2f);
		a.lElbow = point(stack, armW, 5.5f, 0);
		a.lShoulder = point(stack, armW, 0, 0);
		a.lArm = dir(stack, 0, 1, 0);
		stack.method_22909();

		stack.method_22903();
		humanoid.field_3398.method_22703(stack);
		a.nose = point(stack, 0, -3.3f, -4.3f);
		a.face = point(stack, 0, -4.0f, -4.2f);
		// Model space has -Z as forward and -Y as up.
		a.headFwd = dir(stack, 0, 0, -1);
		a.headUp = dir(stack, 0, -1, 0);
		stack.method_22909();

		stack.method_22903();
		humanoid.field_3391.method_22703(stack);
		a.chest = point(stack, 0, 3.5f, -2.3f); // chest, in front of spine
		stack.method_22909();

		a.frame = frame;
		captures++;
	}

	/** Model-space point → world-absolute, using the current part's pose. */
	private static class_243 point(class_4587 stack, float x, float y, float z) {
		// Model units are sixteenths of a block, so 10.6 becomes about 0.66 blocks along the part.
		Vector4f v = new Vector4f(x / 16f, y / 16f, z / 16f, 1f);
		stack.method_23760().method_23761().transform(v);
		v.mul(BASE_INV);
		return new class_243(v.x + camPos.field_1352, v.y + camPos.field_1351, v.z + camPos.field_1350);
	}

	/** Model-space axis → world direction, using the current part's pose. */
	private static class_243 dir(class_4587 stack, float x, float y, float z) {
		// w is 0 so the pose's translation is dropped and only rotation and scale apply to the
		// axis.
		Vector4f v = new Vector4f(x, y, z, 0f);
		stack.method_23760().method_23761().transform(v);
		v.mul(BASE_INV);
		class_243 d = new class_243(v.x, v.y, v.z);
		// A near-zero result falls back to straight down, matching the default arm direction.
		return d.method_1027() < 1.0E-9 ? new class_243(0, -1, 0) : d.method_1029();
	}

	/** The entity's fresh joints, or null when its skeleton isn't being drawn this frame. */
	public static A get(class_1297 entity) {
		A a = BY.get(entity.method_5628());
		// Data counts as fresh for the frame it was captured and the next one. A capture at frame
		// 5 is returned at 5 and 6 and gives null from 7. This also covers reads made before the
		// entity is rendered in the current frame.
		return a == null || frame - a.frame > 1 ? null : a;
	}

	/**
	 * Is *this* entity the camera entity in first person? Its own model isn't
	 * drawn then, so there are no joints to read.
	 */
	static boolean firstPersonSelf(class_1297 entity) {
		class_310 mc = class_310.method_1551();
		return entity == mc.method_1560() && mc.field_1690.method_31044().method_31034();
	}

	/** A point at a fixed offset from the camera, in camera space. */
	static class_243 view(class_4184 cam, float right, float up, float forward) {
		// The right and forward offsets are negated before the camera rotation is applied. Callers
		// pass their offsets with that sign convention, so the right hand uses +0.32 and the left
		// uses -0.32.
		Vector3f v = cam.method_23767().transform(new Vector3f(-right, up, -forward));
		return cam.method_19326().method_1031(v.x, v.y, v.z);
	}

	/** Both palms — the open palm, in front of the torso. */
	static class_243 palms(class_1297 entity, float pt) {
		class_310 mc = class_310.method_1551();
		if (firstPersonSelf(entity)) return view(mc.field_1773.method_19418(), 0, -0.25f, -0.74f);
		A a = get(entity);
		return a != null ? a.palms() : BloodFx.palmsGuess(entity, pt);
	}

	static class_243 rHand(class_1297 entity, float pt) {
		class_310 mc = class_310.method_1551();
		if (firstPersonSelf(entity)) return view(mc.field_1773.method_19418(), 0.32f, -0.38f, -0.6f);
		A a = get(entity);
		return a != null ? a.rHand : BloodFx.handGuess(entity, pt, 1);
	}

	static class_243 lHand(class_1297 entity, float pt) {
		class_310 mc = class_310.method_1551();
		if (firstPersonSelf(entity)) return view(mc.field_1773.method_19418(), -0.32f, -0.38f, -0.6f);
		A a = get(entity);
		return a != null ? a.lHand : BloodFx.handGuess(entity, pt, -1);
	}

	/** The captured chest joint; otherwise 0.68 of the way up the bounding box. */
	static class_243 chest(class_1297 entity, float pt) {
		A a = get(entity);
		// The camera entity in first person always uses this fallback. For a body 1.8 tall the
		// point sits 1.224 above its feet.
		return a != null && !firstPersonSelf(entity) ? a.chest : entity.method_30950(pt).method_1031(0, entity.method_17682() * 0.68, 0);
	}

	static void clear() { BY.clear(); }
	static void forget(int id) { BY.remove(id); }
}
