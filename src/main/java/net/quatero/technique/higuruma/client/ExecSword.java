package net.quatero.technique.higuruma.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The executioner's sword held in court: a broad square-tipped blade along local +Z over a
 * gold guard and a dark grip. First person draws at once; third person records the pose during
 * the entity pass and draws it in the world pass ({@link #flushWorld}).
 */
@Environment(EnvType.CLIENT)
public final class ExecSword {
    private ExecSword() {
    }

    /** Third-person poses recorded this frame: pose, normal matrix and scale. */
    private record Shot(Matrix4f pose, Matrix3f normal, float k) {
    }

    private static final List<Shot> SHOTS = new ArrayList<>();

    // -- palette -------------------------------------------------------------
    static final int STEEL = 0xc9d2da, EDGE = 0xeef3f7, GRIP = 0x1c1412, GOLD = GavelRender.GOLD;

    /** First person: drawn now into the given buffers. */
    static void drawFp(class_4587 ms, class_4597 vcp, float k) {
        draw(ms, vcp, k);
        GavelRender.swordDrawsFp++;
    }

    /** Third person: keeps a copy of the current pose for {@link #flushWorld}. */
    static void capture(class_4587 ms, float k) {
        SHOTS.add(new Shot(new Matrix4f(ms.method_23760().method_23761()),
                new Matrix3f(ms.method_23760().method_23762()), k));
    }

    /** Draws every recorded pose with the client's immediate buffers, then forgets them. */
    static void flushWorld() {
        if (SHOTS.isEmpty()) return;
        class_4597.class_4598 vcp = class_310.method_1551().method_22940().method_23000();
        class_4587 ms = new class_4587();
        for (Shot s : SHOTS) {
            ms.method_22903();
            ms.method_23760().method_23761().set(s.pose);
            ms.method_23760().method_23762().set(s.normal);
            draw(ms, vcp, s.k);
            ms.method_22909();
        }
        vcp.method_22993();
        SHOTS.clear();
    }

    /** The sword at uniform scale {@code k}, full-bright. */
    static void draw(class_4587 ms, class_4597 vcp, float k) {
        ms.method_22903();
        ms.method_22905(k, k, k);
        int L = HgDraw.FULL;
        class_4588 buffer = vcp.getBuffer(HgDraw.solid());
        // Grip and pommel below the guard
        HgDraw.box(ms, buffer, -0.028f, -0.028f, -0.16f, 0.028f, 0.028f, 0.08f, GRIP, L);
        HgDraw.octo(ms, buffer, 0, 0, -0.18f, 0.045f, 0.03f, 0, GOLD, 1, L);
        // Cross guard
        HgDraw.box(ms, buffer, -0.16f, -0.035f, 0.08f, 0.16f, 0.035f, 0.12f, GOLD, L);
        // Broad flat blade with a square tip, and a brighter strip along each edge
        HgDraw.box(ms, buffer, -0.075f, -0.012f, 0.12f, 0.075f, 0.012f, 1.30f, STEEL, L);
        for (int s = -1; s <= 1; s += 2)
            HgDraw.box(ms, buffer, s * 0.075f - 0.006f, -0.008f, 0.12f, s * 0.075f + 0.006f, 0.008f, 1.30f, EDGE, L);
        ms.method_22909();
        GavelRender.swordDraws++;
        if (ClientState.domain instanceof CourtDomain) GavelRender.swordDrawsInCourt++;
    }
}
