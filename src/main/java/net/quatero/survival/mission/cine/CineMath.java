/*
 * Computes camera poses for boss cinematics: at() walks a time-sorted key list and eases between
 * neighbouring keys with inOutSine, pose() turns an eye and target point into yaw and pitch, and
 * blend() eases between two poses with outCubic. The static broken flag changes every blend()
 * result, including those sampled by maxTurnPerFrame().
 */
package net.quatero.survival.mission.cine;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * ボス演出のカメラ補間の計算。キーの列から時刻ごとの姿勢を求め、2 つの姿勢を OutCubic で混ぜる。
 */
public final class CineMath {

	private CineMath() {
	}

	/** true のとき {@code blend} は終点の 9 割までしか寄らない。 */
	public static boolean broken;

	public record Key(int t, class_243 eye, class_243 look, double fov, boolean cut) {
	}

	public record Pose(class_243 eye, float yaw, float pitch, double fov) {
	}

	public static double inOutSine(double u) {
		return -(Math.cos(Math.PI * class_3532.method_15350(u, 0, 1)) - 1) / 2;
	}

	public static double outCubic(double u) {
		double t = class_3532.method_15350(u, 0, 1), c = 1 - t;
		return 1 - c * c * c;
	}

	/** eye→look の向き（度） */
	public static float[] angles(class_243 eye, class_243 look) {
		class_243 d = look.method_1020(eye);
		float yaw = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
		// For a difference whose horizontal part is zero and whose field_1351 is positive, pitch
		// is -90, so upward targets give negative pitch.
		float pitch = (float) -Math.toDegrees(Math.atan2(d.field_1351, Math.hypot(d.field_1352, d.field_1350)));
		return new float[]{yaw, pitch};
	}

	/** カメラの軌跡を時刻 t で評価する。cut のキーへは補間せず瞬間移動する。 */
	public static Pose at(List<Key> keys, double t) {
		if (keys.isEmpty())
			return new Pose(class_243.field_1353, 0, 0, 0);
		int i = 0;
		// Keys must be sorted by t: the scan stops at the last key whose time does not exceed t,
		// and a query before the first key stays on that key.
		while (i + 1 < keys.size() && keys.get(i + 1).t() <= t)
			i++;
		Key a = keys.get(i);
		if (i + 1 >= keys.size())
			return pose(a.eye(), a.look(), a.fov());
		Key b = keys.get(i + 1);
		// A cut on the next key holds the current pose until that key's time, then jumps.
		if (b.cut() || t <= a.t())
			return pose(a.eye(), a.look(), a.fov());
		double u = inOutSine((t - a.t()) / Math.max(1e-6, b.t() - a.t()));
		class_243 eye = a.eye().method_35590(b.eye(), u);
		class_243 look = a.look().method_35590(b.look(), u);
		// A fov of 0 or less means unset; if either side is unset, the positive one is used
		// without easing.
		double fov = a.fov() <= 0 || b.fov() <= 0 ? (b.fov() > 0 ? b.fov() : a.fov()) : a.fov() + (b.fov() - a.fov()) * u;
		return pose(eye, look, fov);
	}

	static Pose pose(class_243 eye, class_243 look, double fov) {
		float[] ang = angles(eye, look);
		return new Pose(eye, ang[0], ang[1], fov);
	}

	/** 2 姿勢を OutCubic で補間する。yaw は {@code class_3532.method_15393} で最短方向に回し、
	 * fov が 0 以下の姿勢には baseFov を使う。 */
	public static Pose blend(Pose from, Pose to, double u, double baseFov) {
		// With broken set, u=1 gives g=0.9, so the pose stops nine tenths of the way there.
		double g = outCubic(u) * (broken ? 0.9 : 1);
		class_243 eye = from.eye().method_35590(to.eye(), g);
		float yaw = from.yaw() + class_3532.method_15393(to.yaw() - from.yaw()) * (float) g;
		float pitch = from.pitch() + (to.pitch() - from.pitch()) * (float) g;
		double fa = from.fov() > 0 ? from.fov() : baseFov;
		double fb = to.fov() > 0 ? to.fov() : baseFov;
		return new Pose(eye, yaw, pitch, fa + (fb - fa) * g);
	}

	/** len * 3 刻みで blend したときの、一刻みあたりの最大回転（度）。 */
	public static double maxTurnPerFrame(Pose from, Pose to, double len) {
		double max = 0;
		Pose prev = blend(from, to, 0, 70);
		// len 10 gives 30 steps; len 0 or less gives none, returning 0.
		int n = (int) Math.ceil(len * 3);
		for (int i = 1; i <= n; i++) {
			Pose cur = blend(from, to, (double) i / n, 70);
			max = Math.max(max, Math.max(Math.abs(class_3532.method_15393(cur.yaw() - prev.yaw())), Math.abs(cur.pitch() - prev.pitch())));
			prev = cur;
		}
		return max;
	}

}
