// Stand-in for Minecraft's ModelPart (net.minecraft.client.model.ModelPart), for the build and the start example: a posable part with cuboids and named children; render writes its posed vertices into the given sink.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;
    private class_5603 defaultTransform = class_5603.field_27701;

    public class_630(List<class_630.class_628> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.children = children;
    }

    public void setDefaultTransform(class_5603 transform) {
        this.defaultTransform = transform;
        // Unlike Minecraft, whose setDefaultTransform only stores the transform, this stub also
        // resets the current pose to it at once.
        method_41923();
    }

    public void method_41923() {
        class_5603 t = defaultTransform;
        field_3657 = t.pivotX; field_3656 = t.pivotY; field_3655 = t.pivotZ;
        field_3654 = t.pitch; field_3675 = t.yaw; field_3674 = t.roll;
    }

    public void method_17138(class_630 other) {
        field_3654 = other.field_3654; field_3675 = other.field_3675; field_3674 = other.field_3674;
        field_3657 = other.field_3657; field_3656 = other.field_3656; field_3655 = other.field_3655;
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void method_2851(float x, float y, float z) {
        field_3657 = x; field_3656 = y; field_3655 = z;
    }

    public void method_33425(float pitch, float yaw, float roll) {
        field_3654 = pitch; field_3675 = yaw; field_3674 = roll;
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_22699(matrices, vertices, light, overlay, 1f, 1f, 1f, 1f);
    }

    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!field_3665 || cuboids.isEmpty() && children.isEmpty()) return;
        matrices.method_22903();
        method_22703(matrices);
        for (class_628 c : cuboids) c.method_32089(matrices.method_23760(), vertices, light, overlay, red, green, blue, alpha);
        for (class_630 child : children.values()) child.method_22699(matrices, vertices, light, overlay, red, green, blue, alpha);
        matrices.method_22909();
    }

    /** Moves to the pivot (model units are 1/16 block) and turns by roll, yaw, pitch. */
    public void method_22703(class_4587 matrices) {
        // Minecraft's rotate also scales by the part's per-axis scale fields when any is not 1;
        // this stub has no scale fields and never scales.
        matrices.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0f || field_3675 != 0f || field_3674 != 0f) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    public class_630.class_628 method_22700(class_5819 random) {
        return cuboids.get(random.method_43048(cuboids.size()));
    }

    /** A box of six (or fewer) textured faces. */
    public static final class class_628 {
        public final float field_3645;
        public final float minY;
        public final float minZ;
        public final float field_3648;
        public final float maxY;
        public final float maxZ;
        private final Side[] sides;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight, Set<class_2350> faces) {
            this.field_3645 = x;
            this.minY = y;
            this.minZ = z;
            this.field_3648 = x + sizeX;
            this.maxY = y + sizeY;
            this.maxZ = z + sizeZ;
            float x0 = x - extraX, y0 = y - extraY, z0 = z - extraZ;
            float x1 = x + sizeX + extraX, y1 = y + sizeY + extraY, z1 = z + sizeZ + extraZ;
            if (mirror) { float t = x1; x1 = x0; x0 = t; }
            // Box texture layout: a top row (up, down) over a row of the four sides.
            float du = sizeX, dv = sizeY, dz = sizeZ;
            java.util.List<Side> out = new java.util.ArrayList<>();
            for (class_2350 d : faces) {
                float[][] p;
                float ua, va, ub, vb;
                switch (d) {
                    case field_11033 -> { p = new float[][]{{x1, y0, z1}, {x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}}; ua = u + dz + du; va = v; ub = ua + du; vb = v + dz; }
                    case field_11036 -> { p = new float[][]{{x1, y1, z0}, {x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}}; ua = u + dz; va = v; ub = ua + du; vb = v + dz; }
                    case field_11039 -> { p = new float[][]{{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}}; ua = u; va = v + dz; ub = ua + dz; vb = va + dv; }
                    case field_11043 -> { p = new float[][]{{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}}; ua = u + dz; va = v + dz; ub = ua + du; vb = va + dv; }
                    case field_11034 -> { p = new float[][]{{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}}; ua = u + dz + du; va = v + dz; ub = ua + dz; vb = va + dv; }
                    default -> { p = new float[][]{{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}}; ua = u + dz + du + dz; va = v + dz; ub = ua + du; vb = va + dv; }
                }
                float[][] uv = {{ub, va}, {ua, va}, {ua, vb}, {ub, vb}};
                out.add(new Side(p, uv, textureWidth, textureHeight, d.method_23955(), mirror));
            }
            this.sides = out.toArray(new Side[0]);
        }

        public void method_32089(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
            Matrix4f pose = entry.method_23761();
            Matrix3f normals = entry.method_23762();
            for (Side s : sides) {
                Vector3f n = normals.transform(new Vector3f(s.normal));
                for (int i = 0; i < 4; i++) {
                    Vector4f p = pose.transform(new Vector4f(s.pos[i][0] / 16f, s.pos[i][1] / 16f, s.pos[i][2] / 16f, 1f));
                    vertices.method_23919(p.x(), p.y(), p.z(), red, green, blue, alpha, s.uv[i][0], s.uv[i][1], overlay, light, n.x(), n.y(), n.z());
                }
            }
        }

        private static final class Side {
            final float[][] pos;
            final float[][] uv;
            final Vector3f normal;

            Side(float[][] pos, float[][] uv, float textureWidth, float textureHeight, Vector3f normal, boolean mirror) {
                this.pos = pos;
                this.uv = new float[4][];
                for (int i = 0; i < 4; i++) this.uv[i] = new float[]{uv[i][0] / textureWidth, uv[i][1] / textureHeight};
                // Minecraft's quad also reverses the order of its four vertices when mirrored;
                // this stub keeps the order and only negates the normal's x.
                if (mirror) normal.mul(-1f, 1f, 1f);
                this.normal = normal;
            }
        }
    }
}
