package net.quatero.technique.okkotsu.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Glow drawn around the katana blade: layered cylinders along the blade that breathe over time,
 * widened and brightened while charging (q >= 0), plus three spiralling strands while charging.
 * The colour comes from the band, or pink when there is none.
 */
@Environment(EnvType.CLIENT)
public final class KatanaFx {
    private KatanaFx() { }

    /** The blade segment last drawn for an id, with the frame it was drawn on. */
    @Environment(EnvType.CLIENT)
    public record Drawn(class_243 base, class_243 tip, long frame) { }
    /**
     * Entries are overwritten per id and never removed here.
     */
    public static final Map<Integer, Drawn> DRAWN = new HashMap<>();

    /** Diagnostics: number of aura draws. */
    public static int auraDraws;

    static void aura(int drawId, CopyAnchors.A a, float q, float chargeAge, @Nullable Integer band, double time) {
        class_243 base = a.bladeBase;
        class_243 tip = a.bladeTip;
        class_243 axis = tip.method_1020(base);
        // A blade shorter than 0.01 draws nothing and leaves its DRAWN entry unchanged.
        if (axis.method_1027() < 1.0E-4) return;
        DRAWN.put(drawId, new Drawn(base, tip, CopyAnchors.frameNo()));
        // Breath cycles every 40 time units between 0.64 and 1.0.
        float breath = 0.82f + 0.18f * (float) Math.sin(time * Math.PI * 2 / 40.0);
        boolean trigger = q >= 0f;
        // A negative q means not charging; q = 1 widens every layer 2.4 times.
        float scale = trigger ? 1.0f + q * 1.4f : 1.0f;
        float[] rim = band == null ? CopyGl.PINK : CopyFx.rgb(band.intValue());
        float[] core = band == null ? CopyGl.PINK_CORE : CopyFx.lighten(CopyFx.rgb(band.intValue()), 0.65f);
        CopyMesh mesh = CopyGl.begin(0, true, core, rim, base);
        int r8 = CopyGl.q() == 0 ? 6 : 8;
        mesh.param(1, 0, 0, (trigger ? 0.75f : 0.32f) * breath);
        // The extensions are fractions of the unnormalised axis, so they scale with blade length;
        // outer layers overshoot further.
        mesh.cylinder(base.method_1020(axis.method_1021(0.02)), tip.method_1019(axis.method_1021(0.03)), 0.05f * scale, 0.03f * scale, r8, 4, true);
        mesh.param(0.80f, 0, 0, (trigger ? 0.45f : 0.16f) * breath);
        mesh.cylinder(base.method_1020(axis.method_1021(0.04)), tip.method_1019(axis.method_1021(0.06)), 0.09f * scale, 0.05f * scale, r8, 4, true);
        if (trigger || CopyGl.q() == 2) {
            mesh.param(0.6f, 0, 0, (trigger ? 0.40f : 0.20f) * breath);
            mesh.cylinder(base.method_1020(axis.method_1021(0.06)), tip.method_1019(axis.method_1021(0.10)), 0.15f * scale, 0.09f * scale, r8, 4, true);
        }
        if (trigger) {
            // Three helical strands wound around the blade, 120° apart, spinning faster as q grows.
            class_243[] basis = CopyMesh.basis(axis.method_1029());
            for (int strand = 0; strand < 3; strand++) {
                int count = 14;
                class_243[] pts = new class_243[count];
                float[] rr = new float[count];
                double len = 1.05; // strands reach slightly past the tip
                for (int i = 0; i < count; i++) {
                    float n = (float) i / (count - 1);
                    // Across the blade n*9 adds 9 radians, about 1.4 turns, and the three strands
                    // are offset by a third of a turn.
                    double ang = n * 9.0f + time * (0.5 + q * 1.2) + strand * Math.PI * 2 / 3;
                    // The radius narrows by 30% toward the tip: at q = 0 it goes from 0.13 to
                    // 0.091.
                    double rad = (0.13 + 0.08 * q) * (1 - 0.3 * n);
                    pts[i] = base.method_1019(axis.method_1021(n * len))
                            .method_1019(basis[0].method_1021(Math.cos(ang) * rad))
                            .method_1019(basis[1].method_1021(Math.sin(ang) * rad));
                    rr[i] = (0.012f + 0.010f * q);
                }
                mesh.param(1, 0, 0, class_3532.method_15363(0.5f + q * 0.5f, 0, 1));
                mesh.tube(pts, rr, 4, false);
            }
        }
        CopyGl.end(mesh);
        auraDraws++;
    }
}
