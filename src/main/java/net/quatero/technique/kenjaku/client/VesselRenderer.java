package net.quatero.technique.kenjaku.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.technique.kenjaku.VesselEntity;
import net.minecraft.class_1068;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_897;

import org.joml.Matrix4f;

/**
 * The vessel body rolling onto its back, with the kenjaku head on top: it
 * splits open, lifts and tilts, shows the brain and mouth, then closes into
 * a scar with threads.
 */
@Environment(EnvType.CLIENT)
public final class VesselRenderer extends class_897<VesselEntity> {
    private final LyingBody body;

    public static int draws;

    public VesselRenderer(class_5617.class_5618 ctx) {
        super(ctx);
        this.body = new LyingBody(ctx);
        this.field_4673 = 0.0f;
    }

    @Override
    public class_2960 method_3931(VesselEntity entity) {
        return skinOf(entity.skin(), entity.method_5667());
    }

    /**
     * A "tex:" skin names its texture directly; anything else, or an
     * unparsable id, falls back to the default skin for the given UUID.
     */
    static class_2960 skinOf(String skin, UUID fallback) {
        // Four characters strip the "tex:" prefix and the rest is parsed as an id, so "tex:a:b"
        // gives a:b. A null parse falls back to the default skin for the given UUID.
        if (skin.startsWith("tex:")) {
            class_2960 id = class_2960.method_12829(skin.substring(4));
            if (id != null) return id;
        }
        return class_1068.method_4648(fallback);
    }

    /** Whether this vessel's hop was made by the local player. */
    static boolean self(VesselEntity vessel) {
        // With no local player this is false; otherwise the entity ids are compared.
        return class_310.method_1551().field_1724 != null
                && vessel.hopBy() == class_310.method_1551().field_1724.method_5628();
    }

    @Override
    public void method_3936(VesselEntity entity, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 consumers, int light) {
        draws++;
        float age = entity.life() + tickDelta;
        double hopElapsed = KenjakuClientState.vesselElapsed(entity, tickDelta);
        // Roll back onto the spine over the first 12 ticks, eased in.
        float tUp = class_3532.method_15363(age / 12.0f, 0.0f, 1.0f);
        float eUp = tUp * tUp;
        float curl = 90.0f * eUp;
        float upY = LyingBody.SUPINE_POS[1] * eUp;
        // upZ is 12 at curl 0 and falls to 0 at curl 90. The constant converts degrees to radians.
        // At age 6, eUp is 0.25, curl is 22.5 and upZ is about 7.4.
        float upZ = 12.0f * (1.0f - class_3532.method_15374(curl * 0.017453292f));
        float[] pos = {0.0f, upY, upZ};
        float[] rot = {-curl, 0.0f, 0.0f};
        float sink = class_3532.method_15363((age - (entity.maxLife() - 40)) / 40.0f, 0.0f, 1.0f);

        matrices.method_22903();
        matrices.method_22904(0.0, -0.40 * sink * sink, 0.0);

        float bodyYaw = entity.method_36454();
        // Copy of the inverse base transform, handed to the head for its anchors.
        Matrix4f matrix4f = new Matrix4f(KenjakuClientModule.BASE_INV);
        LyingBody.toModel(matrices, bodyYaw, pos, rot);
        class_591 root = body.model(entity.slim());
        // Limbs start from zero angles and reach the supine pose on the same eUp as the roll.
        LyingBody.pose(root, LyingBody.lerp(new float[]{0.0f, 0.0f, 0.0f}, LyingBody.SUPINE_HEAD, eUp),
                LyingBody.lerp(new float[]{0.0f, 0.0f, 0.0f}, LyingBody.SUPINE_RARM, eUp),
                LyingBody.lerp(new float[]{0.0f, 0.0f, 0.0f}, LyingBody.SUPINE_LARM, eUp),
                LyingBody.lerp(new float[]{0.0f, 0.0f, 0.0f}, LyingBody.SUPINE_RLEG, eUp),
                LyingBody.lerp(new float[]{0.0f, 0.0f, 0.0f}, LyingBody.SUPINE_LLEG, eUp));

        KenjakuHead.State kFace = new KenjakuHead.State();
        kFace.skin = method_3931(entity);
        kFace.light = light;
        kFace.scar = false;
        kFace.threads = 0;
        // A negative elapsed time skips the head timeline, leaving State's defaults with no scar
        // and no threads.
        if (hopElapsed >= 0.0) {
            // Head timeline: split open, lift and tilt out, hold, settle back;
            // brain and mouth show from 30, the scar from 31 with threads ramping to 18.
            kFace.split = hopElapsed >= 13.0 && hopElapsed < 34.5;
            // Opens with outBack over 14 to 22, holds until 30, then closes with inCubic over 30
            // to 34. The split lasts half a tick past the close.
            float open = hopElapsed < 22.0
                    ? HopFx.outBack(class_3532.method_15363((float) (hopElapsed - 14.0) / 8.0f, 0.0f, 1.0f))
                    : hopElapsed < 30.0 ? 1.0f
                    : 1.0f - HopFx.inCubic(class_3532.method_15363((float) (hopElapsed - 30.0) / 4.0f, 0.0f, 1.0f));
            kFace.lift = 6.5f * open;
            kFace.tilt = 24.0f * open;
            kFace.brain = hopElapsed >= 30.0;
            // The mouth oscillates between 0 and 1 only while 30 <= t < 34.
            kFace.mouth = hopElapsed >= 30.0 && hopElapsed < 34.0
                    ? 0.5f + 0.5f * class_3532.method_15374((float) hopElapsed * 1.7f) : 0.0f;
            if (hopElapsed >= 31.0) {
                kFace.scar = true;
                // Threads run from 0 at 32 up to 18 at 39; for example, 35.5 gives 9. The scar is
                // on from 31, so the first tick shows it without threads.
                kFace.threads = (int) class_3532.method_15350((hopElapsed - 32.0) / 7.0 * 18.0, 0.0, 18.0);
            }
        }
        LyingBody.render(root, matrices, consumers, kFace.skin, light, kFace.split, 1.0f);
        // A fresh two-slot array each frame; entries left null mean the head reported no cut.
        kFace.anchor = new class_243[2];
        kFace.baseInv = matrix4f;
        kFace.cam = KenjakuClientModule.camPos;
        KenjakuHead.draw(matrices, consumers, root.field_3398, kFace);
        // Record where the head was cut for this vessel, once the head reports it.
        KenjakuClientState.Anchor anchor = KenjakuClientState.anchorFor(entity.method_5628());
        // Overwrite only when the head reported, so the last known cut and up survive frames where
        // it didn't.
        if (kFace.anchor[0] != null) { anchor.cut = kFace.anchor[0]; anchor.up = kFace.anchor[1]; }

        // Pop before super so the base renderer works from the entity's origin.
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, consumers, light);
    }

    @Override protected boolean method_3921(VesselEntity entity) { return false; }

    static class_2960 white() { return Draw.WHITE; }

}
