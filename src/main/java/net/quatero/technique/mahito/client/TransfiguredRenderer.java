/*
 * Draws transfigured bodies through GeckoLib, picking model, texture and animation files from the
 * entity's variant, and wraps extra transforms around that base draw. storing() turns phase and
 * age into a 0..1 progress that both method_3936 and getRenderColor read, so the pull, shrink and
 * blue tint stay in step. method_3936 stacks the storage transform, the trap rotation and the
 * entity scale before the GeckoLib draw. It then adds brief spikes, restores the matrix stack and
 * counts the call in draws.
 */
package net.quatero.technique.mahito.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.GeoFacing;
import net.quatero.technique.mahito.MahitoModule;
import net.quatero.technique.mahito.TransfiguredEntity;
import net.minecraft.class_1297;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 
 * Renderer des corps transfigurés — GeckoLib, modèle par forme séparée
 * (geo/animations/textures <em>par VARIANT</em>) et couleur manuelle
 * pendant le stockage.
 */
@Environment(EnvType.CLIENT)
public final class TransfiguredRenderer extends GeoEntityRenderer<TransfiguredEntity>
{
   /** Compteur de rendus GeckoLib. */
    public static int draws = 0;

    public TransfiguredRenderer(class_5617.class_5618 ctx)
    {
        // Paths are rebuilt from e.variant().model on each call, so one renderer serves every
        // variant: model x maps to geo/x.geo.json, textures/model/x.png and
        // animations/x.animation.json.
        super(ctx, new GeoModel<TransfiguredEntity>() {
            @Override
            public class_2960 getModelResource(TransfiguredEntity e)
            {
                return Quatero.id("geo/" + e.variant().model + ".geo.json");
            }

            @Override
            public class_2960 getTextureResource(TransfiguredEntity e)
            {
                return Quatero.id("textures/model/" + e.variant().model + ".png");
            }

            @Override
            public class_2960 getAnimationResource(TransfiguredEntity e)
            {
                return Quatero.id("animations/" + e.variant().model + ".animation.json");
            }
        });

        this.field_4673 = 0.6f;
    }

    /** Progression du stockage ∈[0,1] ; < 0 hors stockage. */
    static float storing(TransfiguredEntity e, float td)
    {
        // Only phase 2 is storage, and -1 lets callers test t >= 0 or t < 0.
        if (e.phase() != 2) return -1f;

        // The partial tick td smooths motion between ticks, and the divisor is floored at 1 to
        // avoid zero: 20 store ticks, phaseAge 10 and td 0.5 give 0.525, and the result is clamped
        // to 1 past the end.
        return class_3532.method_15363((e.phaseAge() + td) / Math.max(1, MahitoModule.CONFIG.mhStoreTicks), 0f, 1f);
    }

    @Override
    public void method_3936(TransfiguredEntity e, float yaw, float td, class_4587 ms, class_4597 vcp, int light)
    {
        float t = storing(e, td);

        ms.method_22903();

        if (t >= 0f)
        {
            // Aspiré vers le propriétaire tout en rétrécissant.
            class_1297 owner = e.method_37908().method_8469(e.ownerId());
            // Squaring keeps the pull slow early: t 0.5 moves the body a quarter of the way along
            // dir.
            float pull = t * t;

            if (owner != null)
            {
                // dir runs from the body to a point 0.62 of the owner's method_17682 above the
                // owner, both at td, so at t 1 the body reaches that point.
                class_243 dir = owner.method_30950(td).method_1031(0, owner.method_17682() * 0.62, 0)
                        .method_1020(e.method_30950(td));

                ms.method_22904(dir.field_1352 * pull, dir.field_1351 * pull, dir.field_1350 * pull);
            }

            // Shrinks fast early and is floored at 0.05: t 0.5 gives about 0.42, and t 1 gives
            // 0.05.
            float s = Math.max(0.05f, 1f - 0.95f * (float) Math.pow(t, 0.7));

            ms.method_22905(s, s, s);
        }

        // Taille mise à l'échelle.
        float sc = e.scale();

        // Piège : le corps est pivoté selon la face d'accroche.
        if (e.trap())
        {
            class_2350 facing = class_2350.method_10143(e.trapSide());

            // Moving up 0.45, rotating, then moving back down makes the rotation pivot about that
            // raised point rather than the origin.
            ms.method_22904(0.0, 0.45, 0.0); // pivot : centre face accroche

            switch (facing)
            {
                case field_11033 -> ms.method_22907(class_7833.field_40714.rotationDegrees(180));
                case field_11043 -> ms.method_22907(class_7833.field_40714.rotationDegrees(-90));
                case field_11035 -> ms.method_22907(class_7833.field_40714.rotationDegrees(90));
                case field_11039 -> ms.method_22907(class_7833.field_40718.rotationDegrees(90));
                case field_11034 -> ms.method_22907(class_7833.field_40718.rotationDegrees( -90));
                default -> {
                }
            }

            ms.method_22904(0.0, -0.45, 0.0);
        }

        // Applied after the trap rotation, so the body scales in the rotated frame.
        if (sc != 1f)
            ms.method_22905(sc, sc, sc);

        super.method_3936(e, yaw, td, ms, vcp, light);

        // 9 pointes radiales (pointe claire + base chair) pendant 10 ticks après spikeAt
        int spikeAge = e.field_6012 - e.spikeAt();

        if (spikeAge >= 0 && spikeAge < 10)
        {
            // Rises over ticks 0 to 3 and falls over ticks 3 to 10: age 1 gives 0.33, and age 9
            // gives about 0.14.
            float fade = spikeAge < 3 ? spikeAge / 3f : 1f - (spikeAge - 3) / 7f;
            class_4588 vc = vcp.getBuffer(MhDraw.solid());

            // Spikes sit 40 degrees apart starting from 13 and alternate pitch between -35 and
            // -60. Their lengths cycle through 0.9, 1.25 and 1.6, scaled by fade.
            for (int k = 0; k < 9; k++)
            {
                float yawSp = k * 40 + 13;
                float pitchSp = -35 - k % 2 * 25;
                float len = (0.9f + k % 3 * 0.35f) * fade;
                // Each spike gets its own method_22903/method_22909 pair, so one spike's rotations
                // don't carry into the next.
                ms.method_22903();
                ms.method_22904(0, 0.4, 0);
                ms.method_22907(class_7833.field_40716.rotationDegrees(yawSp));
                ms.method_22907(class_7833.field_40714.rotationDegrees(pitchSp));
                MhDraw.box(ms, vc, -0.06f, -0.06f, 0f, 0.06f, 0.06f, len, 0xE8E0D0, 1f, light); // pointe claire
                MhDraw.box(ms, vc, -0.1f, -0.1f, 0f, 0.1f, 0.1f, len * 0.35f, 0xA3343A, 1f, light); // base chair
                ms.method_22909();
            }
        }

        // Balances the method_22903 at the top, dropping the storage, trap and scale transforms.
        ms.method_22909();
        draws++;
    }

    @Override
    public Color getRenderColor(TransfiguredEntity e, float td, int light)
    {
        float t = storing(e, td);

        // Outside storage only ISOMER is tinted. During storage every variant uses MhDraw.mix of
        // white and 0x9FD8FF by t, unpacked into bytes.
        if (t < 0f)
            return e.variant() == TransfiguredEntity.Variant.ISOMER ? Color.ofRGBA(255, 214, 214, 255)
                    : Color.WHITE; /* isomère : teinte pâle rosée */

        int c = MhDraw.mix(0xFFFFFF, 0x9FD8FF, t); // blanc → bleu clair

        return Color.ofRGBA((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 0xFF);
    }

    @Override
    protected void applyRotations(TransfiguredEntity e, class_4587 ms, float ageInTicks, float rotationYaw, float partialTick)
    {
        // Réoriente le modèle pour que son avant soit en +Z.
        super.applyRotations(e, ms, ageInTicks, rotationYaw, partialTick);

        GeoFacing.plusZFront(ms);
    }

    @Override
    protected float getDeathMaxRotation(TransfiguredEntity e)
    { /* pas de bascule à la mort */
        return 0f;
    }
}
