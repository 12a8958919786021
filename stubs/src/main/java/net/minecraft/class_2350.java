// Stand-in for Minecraft's Direction (net.minecraft.util.math.Direction), for the build and the start example: the six block faces.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import org.joml.Vector3f;

public enum class_2350 {
    // down, up, north (-z), south (+z), west (-x), east (+x); horizontal index and axis
    field_11033(0, -1, 0, -1, class_2351.field_11052),
    field_11036(0, 1, 0, -1, class_2351.field_11052),
    field_11043(0, 0, -1, 2, class_2351.field_11051),
    field_11035(0, 0, 1, 0, class_2351.field_11051),
    field_11039(-1, 0, 0, 1, class_2351.field_11048),
    field_11034(1, 0, 0, 3, class_2351.field_11048);

    private final int dx, dy, dz, horizontal;
    private final class_2351 axis;

    class_2350(int dx, int dy, int dz, int horizontal, class_2351 axis) {
        this.dx = dx; this.dy = dy; this.dz = dz; this.horizontal = horizontal; this.axis = axis;
    }

    public int method_10146() { return ordinal(); }
    public int method_10148() { return dx; }
    public int method_10164() { return dy; }
    public int method_10165() { return dz; }
    public class_2382 method_10163() { return new class_2382(dx, dy, dz); }
    public class_2350.class_2351 method_10166() { return axis; }
    public Vector3f method_23955() { return new Vector3f(dx, dy, dz); }
    /** The yaw this horizontal direction faces: south 0, west 90, north 180, east 270. */
    public float method_10144() { return (horizontal & 3) * 90f; }

    public static class_2350 method_10143(int id) { return values()[Math.abs(id % values().length)]; }

    /** The direction closest to the vector (x, y, z). */
    public static class_2350 method_10142(double x, double y, double z) {
        class_2350 best = field_11036;
        double most = Double.NEGATIVE_INFINITY;
        for (class_2350 d : values()) {
            double dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    public enum class_2351 {
        field_11048, field_11052, field_11051;
    }

    public enum class_2353 implements Iterable<class_2350> {
        field_11062(field_11043, field_11034, field_11035, field_11039),
        field_11064(field_11036, field_11033);

        private final List<class_2350> directions;

        class_2353(class_2350... directions) { this.directions = List.of(directions); }

        public class_2350 method_10183(class_5819 random) { return directions.get(random.method_43048(directions.size())); }
        @Override public Iterator<class_2350> iterator() { return directions.iterator(); }
    }
}
