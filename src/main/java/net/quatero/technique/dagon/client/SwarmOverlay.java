package net.quatero.technique.dagon.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Draws a swarm of small animated fish orbiting around the viewer's camera, so the player
 * sees themselves surrounded by the shoal. Client-only.
 */
@Environment(EnvType.CLIENT)
final class SwarmOverlay {
    private SwarmOverlay() {}

    /** Texture and model per fish species; entries pair up by index. */
    static final String[] TEX = {
            "tide_fish_green", "tide_fish_purple", "tide_angler"};
    static final String[] GEO = {"tide_fish", "tide_fish", "tide_angler"};

    /** Draws the swarm for {@code tide}; {@code k} scales the fish count. Returns the number of fish drawn. */
    static int render(TauunView tide, class_4587 matrices, class_4184 cam, double now,
                      class_4597 buffers, float k) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        // Only drawn in first person, or when the camera entity is the player itself.
        if (!mc.field_1690.method_31044().method_31034() && mc.method_1560() != mc.field_1724) return 0;
        int mic = (int) (TideDraw.q(60, 40, 30) * k);
        class_243 look = class_243.method_1030(cam.method_19329(), cam.method_19330());
        // When the look vector is nearly vertical, crossing it with world up would give an almost
        // zero vector, so the x axis is used as the reference instead.
        class_243 rt = look.method_1036(Math.abs(look.field_1351) > 0.95 ? new class_243(1, 0, 0) : new class_243(0, 1, 0)).method_1029();
        // right, up and look form an orthonormal basis around the view direction.
        class_243 up = rt.method_1036(look).method_1029();
        int bright = 0x00F000F0;
        int drawn = 0;
        for (int s = 0; s < GEO.length; s++) {
            BakedGeoModel gm = FishDraw.model(GEO[s]);
            if (gm == null) continue;
            class_4588 vc = buffers.getBuffer(class_1921.method_23578(FishDraw.tex(TEX[s])));
            // Fish are dealt round-robin by species. With mic = 10, species 0 takes indices 0, 3,
            // 6 and 9, and the others take 3 each. A species with no model loses its share.
            for (int i = s; i < mic; i += GEO.length) {
                // per-fish random orbit angle, speed, radius and size
                float oxR = TideRenderers.rnd(tide.id, i, 31), ryR = TideRenderers.rnd(tide.id, i, 32),
                        size = TideRenderers.rnd(tide.id, i, 33);
                // Even indices orbit one way and odd ones the other, at angular speed 0.05 +
                // 0.04·ryR.
                double off = oxR * Math.PI * 2 + now * (0.05 + 0.04 * ryR) * (i % 2 == 0 ? 1 : -1);
                // The angle from the look axis is 38° + 37°·size, so fish sit on a cone around the
                // view. The orbit radius is 1.1 + 1.5·ryR.
                double pitch = Math.toRadians(38 + 37 * size), orb = 1.1 + ryR * 1.5;
                class_243 ax = rt.method_1021(Math.cos(off)).method_1019(up.method_1021(Math.sin(off)));
                class_243 p = look.method_1021(Math.cos(pitch)).method_1019(ax.method_1021(Math.sin(pitch))).method_1029().method_1021(orb);
                // This is the circle's tangent, signed by orbit direction and tilted 0.4 toward
                // the camera, so fish swim along their path.
                class_243 face = rt.method_1021(-Math.sin(off)).method_1019(up.method_1021(Math.cos(off)))
                        .method_1021(i % 2 == 0 ? 1 : -1).method_1019(look.method_1021(-0.4)).method_1029();
                float gs = 0.8f + 0.5f * size; double phase = oxR * 30.0f;
                // Push and pop per fish keep translation, facing and scale from accumulating.
                matrices.method_22903();
                matrices.method_22904(p.field_1352, p.field_1351, p.field_1350);
                FishDraw.face(matrices, face);
                matrices.method_22905(gs, gs, gs);
                final float wag = (float) Math.sin(now * 2.2 + phase) * 34f;
                FishDraw.model(matrices, vc, gm, new FishDraw.Poser() { public void pose(String bone, float[] rot, float[] pos) {
                    if (bone.equals("tail")) rot[1] = wag;
                    else if (bone.equals("jaw")) rot[0] = -18f;
                }}, bright, -1);
                matrices.method_22909();
                drawn++;
            }
        }
        TideClientState.overlayFrames++;
        return drawn;
    }
}
