package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.technique.okkotsu.RemainsEntity;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_5819;
import net.minecraft.class_897;

/**
 * Remains are drawn with the copy mesh rather than a model: a cluster of dark lumps over a low
 * skirt that spreads on the ground. The renderer only queues the bodies that pass culling; the
 * world pass draws them in renderAll.
 */
@Environment(EnvType.CLIENT)
public class RemainsRenderer extends class_897<RemainsEntity> {
    static final float[] FLESH = {0.42f, 0.05f, 0.08f};
    static final float[] DARK = {0.12f, 0.02f, 0.03f};
    /** Lumps per body, and their base radius. */
    static final int PIECES = 7;
    static final float LUMP = 0.2f;

    /** Bodies seen by the renderer this frame. */
    static final List<RemainsEntity> QUEUE = new ArrayList<>();

    public RemainsRenderer(class_5617.class_5618 ctx) {
        super(ctx);
        this.field_4673 = 0.3f;
    }

    @Override
    public class_2960 method_3931(RemainsEntity e) {
        return Draw.WHITE;
    }

    @Override
    public void method_3936(RemainsEntity e, float yaw, float td, class_4587 ms, class_4597 src, int light) {
        QUEUE.add(e);
        super.method_3936(e, yaw, td, ms, src, light);
    }

    /** Draws and forgets the queued bodies. */
    static void renderAll(float td) {
        for (RemainsEntity e : QUEUE) {
            if (e.method_31481()) continue;
            // The uuid seeds the layout, so a body keeps its shape from frame to frame.
            draw(e.method_30950(td), PIECES, e.method_5667().getLeastSignificantBits(), LUMP, e.lifeAge() + td);
        }
        QUEUE.clear();
    }

    /**
     * One body at {@code at}: {@code n} lumps of about radius {@code r} scattered within 2r of the
     * centre, over a skirt that spreads from half to full size over the first 20 ticks of
     * {@code age}.
     */
    static void draw(class_243 at, int n, long seed, float r, float age) {
        class_5819 rng = class_5819.method_43049(seed);
        float grow = class_3532.method_15363(age / 20f, 0, 1);
        double floor = CopyGround.y(CopyGround.NEAR, at.field_1352, at.field_1351 + 0.4, at.field_1350);
        // With no ground found the body is drawn where it stands.
        double gy = Double.isNaN(floor) ? at.field_1351 : floor;
        class_243 c = new class_243(at.field_1352, gy, at.field_1350);
        CopyMesh m = CopyGl.begin(CopyGl.MASS, false, DARK, FLESH, c);
        m.param(1, 1, 1, 0.97f);
        float skirt = r * 4f * (0.5f + 0.5f * grow);
        m.snap(CopyGround.NEAR, "okkotsu.remains");
        m.groundDisc(c, skirt, skirt * 0.8f, 2, 14, uu -> 0.015 + 0.06 * (1 - uu * uu), gy, 0.2f, seed);
        m.snap(null, "okkotsu.remains");
        int sides = CopyGl.q() == 2 ? 6 : 5;
        for (int i = 0; i < n; i++) {
            double ang = rng.method_43058() * Math.PI * 2;
            double d = rng.method_43058() * r * 2;
            float rad = r * (0.6f + 0.6f * rng.method_43057());
            class_243 p = c.method_1031(Math.cos(ang) * d, rad * 0.5, Math.sin(ang) * d);
            m.sphere(p, rad, sides, sides + 3, 0.3f, age * 0.05f + i * 1.7f);
        }
        CopyGl.end(m);
    }
}
