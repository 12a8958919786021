package net.quatero.survival.boss;

/** Dagon's gait math: gait parameters by speed, foot pitch curves, Euler/matrix helpers and
 *  two-bone leg IK. Stateless. */
public final class DagonGait {
    private DagonGait() {}

    // Leg proportions and rest pose, in model units.
    public static final double HIP_X = 2.6, HIP_Y = 17, KNEE_Y = 9.5, ANKLE_Y = 2.5;
    /**
     * D_MAX sits just under L1 + L2 = 14.5, so the leg never locks straight. dropFor hard-codes
     * D_MAX squared (208.5136), so change both together.
     */
    public static final double L1 = 7.5, L2 = 7, D_MAX = 14.44, D_MIN = 4;
    public static final double HEEL_Z = -1.6, TOE_Z = 5.5;
    public static final double REST_X = 3, REST_Z = 0.3, TOE_OUT = 6, STAND_LIFT = -0.4;
    public static final double HOVER = 3;

    /** Gait parameters: duty factor, swing sweep, stride, cadence, foot lift, stance width,
     *  pelvis base height, bob depth, phase of the lowest bob, and run weight. */
    public record Params(double beta, double sweep, double stride, double cadence,
            double lift, double width, double base, double bob, double low, double runW) {}

    /**
     * Example at speed 0.2 straight ahead: runW 1, beta 0.40, sweep 13.5, stride 13.5 / 16 / 0.4 =
     * 2.11, cadence 0.2 / 2.11 = 0.095, lift 6.875. Lateral or backward input scales runW toward
     * zero.
     */
    public static Params params(double speed, double lateral, double backward) {
        double s = Math.max(0, speed);
        double lat01 = clamp01(lateral), bw01 = clamp01(backward);
        double runW = smooth(0.09, 0.15, s) * (1 - lat01) * (1 - bw01);
        double beta = lerp(0.62, 0.40, runW);
        double sweep = clamp(6 + 70 * s, 6, 13.5) * lerp(1, 0.75, lat01) * lerp(1, 0.85, bw01);
        double stride = sweep / 16 / beta;
        // Sweep never falls below 6 * 0.75 * 0.85 = 3.825, so stride stays positive, and speed 0
        // gives cadence 0.
        double cadence = s / stride;
        double lift = 2 + 0.25 * sweep + 1.5 * runW;
        double width = DagonBreak.on("gaitparams") ? 3
                : 3 + lat01 * Math.max(0, 2.25 + 0.42 * sweep - 3);
        double base = -0.4 - 0.11 * sweep - 0.6 * runW;
        double bob = 0.25 + 0.05 * sweep + 0.30 * runW;
        double low = lerp(0.06, 0.20, runW);
        return new Params(beta, sweep, stride, cadence, lift, width, base, bob, low, runW);
    }

    /** Smallest gap between the two feet over a stride. */
    public static double minFootGap(Params g) {
        return 2 * g.width() - g.sweep() * 0.5 / g.beta();
    }

    /** Pelvis height over the gait phase: two bobs per cycle, lowest at {@code low}. */
    public static double rootY(Params g, double phase) {
        // The 4π factor gives two full bobs per unit of phase, lowest at low and at low + 0.5.
        return g.base() - g.bob() * Math.cos(4 * Math.PI * (phase - g.low()));
    }

    // Foot pitch at heel strike and at toe-off, in degrees.
    public static double strikePitch(Params g) { return 10 + 6 * g.runW(); }
    public static double offPitch(Params g) { return 18 + 10 * g.runW(); }

    /** Foot pitch over stance: eases out of the strike pitch, stays flat through mid-stance, then
     *  rolls toward the toe-off pitch. */
    public static double stancePitch(Params g, double t) {
        // Both branches reach 0 at their inner edges (t = 0.12 and t = 0.78), so pitch stays
        // continuous through stance.
        if (t < 0.12) { double k = 1 - t / 0.12; return strikePitch(g) * k * k; }
        if (t > 0.78) return -offPitch(g) * Math.pow((t - 0.78) / 0.22, 1.6);
        return 0;
    }

    /** Foot pitch over swing: from the toe-off pitch to the strike pitch, with a small bump
     *  mid-swing. */
    public static double swingPitch(Params g, double t) {
        // Starts at -offPitch (stance at t = 1) and ends at strikePitch (stance at t = 0), so
        // stance and swing join without a jump.
        return -offPitch(g) * (1 - t) * (1 - t) + strikePitch(g) * t * t + 4 * Math.sin(Math.PI * t);
    }

    /** Pitch sign selects the pivot: + = heel, - = toe, 0 = flat. */
    public static double pivotFor(double pitch) {
        return pitch > 1e-6 ? HEEL_Z : (pitch < -1e-6 ? TOE_Z : 0);
    }

    /** Swing height profile, zero at both ends. */
    public static double arc(double x) {
        // x is clamped to [0, 1], so the result is 0 outside the swing. The 0.85 power moves the
        // peak early, to x ≈ 0.44.
        return Math.pow(Math.sin(Math.PI * Math.min(1, Math.pow(Math.max(0, x), 0.85))), 0.8);
    }

    /** Cosine ease over [0, 1]. */
    public static double ease(double x) { return 0.5 - 0.5 * Math.cos(Math.PI * clamp01(x)); }

    // ----- Euler angles and 3x3 rotation matrices -----

    /** Rotation matrices about X, Y and Z, angles in degrees. */
    public static double[][] rx(double deg) {
        double r = Math.toRadians(deg), c = Math.cos(r), si = Math.sin(r);
        return new double[][]{{1, 0, 0}, {0, c, -si}, {0, si, c}};
    }
    public static double[][] ry(double deg) {
        double r = Math.toRadians(deg), c = Math.cos(r), si = Math.sin(r);
        return new double[][]{{c, 0, si}, {0, 1, 0}, {-si, 0, c}};
    }
    public static double[][] rz(double deg) {
        double r = Math.toRadians(deg), c = Math.cos(r), si = Math.sin(r);
        return new double[][]{{c, -si, 0}, {si, c, 0}, {0, 0, 1}};
    }

    /** Euler angles (degrees) to a matrix, Z then Y then X, with X and Z negated. */
    public static double[][] re(double x, double y, double zdeg) {
        return mul(mul(rz(-zdeg), ry(y)), rx(-x));
    }

    /** Matrix back to Euler angles (degrees). With {@code abs} given, each angle is shifted by whole
     *  turns to the value closest to it. */
    public static double[] er(double[][] m, double[] abs) {
        // For a matrix from re, m[2][0] is -sin(y). The clamp keeps rounding inside asin's domain.
        // Near y = ±90 the X and Z angles cannot be told apart.
        double s = clamp(-m[2][0], -1, 1);
        double yT = Math.asin(s), xT = Math.atan2(m[2][1], m[2][2]), zT = Math.atan2(m[1][0], m[0][0]);
        double[] vr = {-Math.toDegrees(xT), Math.toDegrees(yT), -Math.toDegrees(zT)};
        // Example: vr -170 with abs 185 shifts by one turn to 190, so angles don't jump a full
        // turn between frames.
        if (abs != null) for (int i = 0; i < 3; i++) vr[i] += 360 * Math.round((abs[i] - vr[i]) / 360);
        return vr;
    }

    public static double[][] mul(double[][] a, double[][] b) {
        double[][] o = new double[3][3];
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++)
            o[r][c] = a[r][0] * b[0][c] + a[r][1] * b[1][c] + a[r][2] * b[2][c];
        return o;
    }

    /** Transpose, the inverse of a rotation. */
    public static double[][] tr(double[][] m) {
        return new double[][]{{m[0][0], m[1][0], m[2][0]}, {m[0][1], m[1][1], m[2][1]},
                {m[0][2], m[1][2], m[2][2]}};
    }

    public static double[] mul(double[][] m, double[] v) {
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
                m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
                m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }

    // ----- leg chain -----

    /** Ankle position for a foot pivoting about {@code pivotZ} at the given ground point, with the
     *  given yaw and pitch. */
    public static double[] ankle(double[] pivot, double yaw, double pitch, double pivotZ) {
        double[][] rfoot = re(pitch, yaw, 0);
        // ankle = pivot + ry(yaw) * (0, 0, pivotZ) - rfoot * (0, -ANKLE_Y, pivotZ)
        double[] inYaw = mul(ry(yaw), new double[]{0, 0, pivotZ});
        // With pitch 0 this is ry(yaw) * (0, -2.5, pivotZ), so the ankle sits ANKLE_Y = 2.5
        // straight above the pivot.
        double[] dropped = mul(rfoot, new double[]{0, -ANKLE_Y, pivotZ});
        return new double[]{pivot[0] + inYaw[0] - dropped[0],
                pivot[1] + inYaw[1] - dropped[1], pivot[2] + inYaw[2] - dropped[2]};
    }

    /** One solved leg pose: upper leg, lower leg and foot angles, and whether the target was in reach. */
    public record Leg(double[] leg1, double[] leg2, double[] foot, boolean reached) {}

    /** Two-bone IK from the hip to an ankle target, in the leg frame, with the foot turned to the
     *  given yaw and pitch. */
    public static Leg solve(double[] hipLocal, double[][] legFrame, double[] targetCast,
            double footYaw, double footPitch, double[] nearFoot) {
        double[] local = mul(tr(legFrame), new double[]{targetCast[0] - hipLocal[0],
                targetCast[1] - hipLocal[1], targetCast[2] - hipLocal[2]});
        double len = Math.sqrt(local[0] * local[0] + local[1] * local[1] + local[2] * local[2]);
        // reached uses the unclamped distance. Out-of-range targets are still solved, at the
        // clamped distance along the same direction.
        boolean reached = len <= D_MAX + 1e-6 && len >= D_MIN - 1e-6;
        double dist = clamp(len, D_MIN, D_MAX);
        double[] dir = len < 1e-6 ? new double[]{0, -dist, 0}
                : new double[]{local[0] * (dist / len), local[1] * (dist / len), local[2] * (dist / len)};
        // Law of cosines gives the bend angle, where 0 means a straight leg. At D_MAX it is about
        // 10.4°, and at D_MIN about 148°.
        double cosKnee = clamp((dist * dist - L1 * L1 - L2 * L2) / (2 * L1 * L2), -1, 1);
        double kneeAngle = Math.acos(cosKnee);
        double px = -L1 - L2 * Math.cos(kneeAngle), py = -L2 * Math.sin(kneeAngle);
        double planeYaw = Math.atan2(-dir[0], -dir[1]);
        double horiz = Math.hypot(dir[0], dir[1]);
        double hipPitch = Math.atan2(dir[2], horiz) - Math.atan2(py, -px);
        hipPitch += DagonBreak.on("gaitik") ? 0.14 : 0; // debug offset
        double[] upper = {Math.toDegrees(hipPitch), 0, Math.toDegrees(planeYaw)};
        double[] lower = {-Math.toDegrees(kneeAngle), 0, 0};
        double[][] rh = mul(mul(legFrame, re(upper[0], 0, upper[2])), re(lower[0], 0, 0));
        // Foot angles are made relative to the lower leg. A null nearFoot skips the turn matching
        // in er.
        double[] foot = er(mul(tr(rh), re(footPitch, footYaw, 0)), nearFoot);
        return new Leg(upper, lower, foot, reached);
    }

    /** Forward kinematics: the ankle position of a solved leg. */
    public static double[] ankleOf(double[] hipLocal, double[][] legFrame, Leg l) {
        double[][] rh = mul(legFrame, re(l.leg1()[0], l.leg1()[1], l.leg1()[2]));
        double[] uz = mul(rh, new double[]{0, -L1, 0});
        double[] lz = mul(mul(rh, re(l.leg2()[0], l.leg2()[1], l.leg2()[2])), new double[]{0, -L2, 0});
        return new double[]{hipLocal[0] + uz[0] + lz[0], hipLocal[1] + uz[1] + lz[1],
                hipLocal[2] + uz[2] + lz[2]};
    }

    /** How far the hip must drop, at most {@code cap}, for the ankle to come within full reach. */
    public static double dropFor(double[] hip, double[] ankle, double cap) {
        double dx = ankle[0] - hip[0];
        double dz = ankle[2] - hip[2];
        double dy = ankle[1] - hip[1];
        double over = 208.5136 - (dx * dx + dz * dz); // D_MAX squared
        // Horizontal distance alone already reaches D_MAX, so no drop helps and the full cap is
        // returned.
        if (over <= 0) return cap;
        // Example: with the ankle 16 below the hip and no horizontal offset, the drop is 16 -
        // 14.44 = 1.56.
        return clamp(-Math.sqrt(over) - dy, 0, cap);
    }

    // ----- scalars -----

    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
    public static double clamp01(double v) { return clamp(v, 0, 1); }
    public static double lerp(double a, double b, double f) { return a + (b - a) * f; }
    public static double smooth(double edge0, double edge1, double v) {
        double f = clamp01((v - edge0) / (edge1 - edge0));
        return f * f * (3 - 2 * f);
    }
    /** Wrap degrees into [-180, 180). */
    public static double wrap(double deg) {
        // Java's % keeps the dividend's sign, so -190 % 360 is -190, corrected to 170, while 180
        // maps to -180.
        double w = deg % 360;
        if (w >= 180) w -= 360;
        if (w < -180) w += 360;
        return w;
    }

}
