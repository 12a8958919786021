/*
 * Renders the boss as a subclass of the technique entity's renderer: it picks a texture from the
 * boss's face state, counts frames into static counters, and adds a layer that draws a separate
 * haori (coat) model over the body. One lazily built Haori model is shared by that layer and by
 * drawHaoriGhost, which draws the coat alone at any world point. Each caller poses the shared
 * parts and then renders them at once, because every pose call overwrites the rotations the
 * previous caller left.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.anim.Anim;
import net.quatero.survival.boss.NaoyaBoss;
import net.quatero.technique.naoya.NaoyaEntity;
import net.quatero.technique.naoya.client.CelDraw;
import net.quatero.technique.naoya.client.NaoyaEntityRenderer;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;

/**
 * Boss renderer: swaps to the serious texture when the boss shows his serious face and adds the haori layer.
 */
@Environment(EnvType.CLIENT)
public class NaoyaBossRenderer extends NaoyaEntityRenderer {
    /**
     * Resolved through Quatero.id; SERIOUS_TEX replaces the inherited TEX while the boss's face
     * state is 1, and HAORI_TEX is bound only by the haori layer.
     */
    public static final class_2960 SERIOUS_TEX = Quatero.id("textures/entity/naoya_serious.png");
    public static final class_2960 HAORI_TEX = Quatero.id("textures/entity/naoya_haori.png");

    /** Render counters: frames drawn outside the ghost pass, frames with the haori, with the serious face and kneeling. */
    public static int frames, haoriFrames, seriousFrames, kneelFrames;

    /**
     * Registers the haori layer after the super constructor has set up the inherited model, which
     * the layer later reads through its context.
     */
    public NaoyaBossRenderer(class_5617.class_5618 ctx) {
        super(ctx);
        method_4046(new HaoriFeature(this));
    }

    /**
     * Only a NaoyaBoss with face() == 1 gets SERIOUS_TEX; every other entity, including plain
     * NaoyaEntity instances drawn by this renderer, keeps TEX.
     */
    @Override
    public class_2960 method_3931(NaoyaEntity e) {
        return e instanceof NaoyaBoss b && b.face() == 1 ? SERIOUS_TEX : TEX;
    }

    /** Counts visible boss frames drawn outside the ghost pass, then renders as usual. */
    @Override
    public void method_4072(NaoyaEntity e, float yaw, float tickDelta, net.minecraft.class_4587 ms,
            net.minecraft.class_4597 vcp, int light) {
        // Counting is skipped while CombatFx.ghostAlpha is above zero, so frames drawn for the
        // ghost pass are left out. Invisible entities are also skipped. Within a counted frame,
        // frames only grows while the entity is alive, but the face and kneel counters grow either
        // way.
        if (net.quatero.client.render.CombatFx.ghostAlpha <= 0f && e instanceof NaoyaBoss b && !e.method_5767()) {
            if (e.method_5805()) frames++;
            if (b.face() == 1) seriousFrames++;
            if (b.poseState() == 1) kneelFrames++;
        }
        super.method_4072(e, yaw, tickDelta, ms, vcp, light);
    }

    /**
     * Built on the first call to haori() and then shared by every caller; it holds only part
     * geometry and the last applied pose.
     */
    @Nullable
    private static Haori HAORI;

    public static Haori haori() {
        if (HAORI == null) HAORI = new Haori();
        return HAORI;
    }

    /**
     * Draws the haori of a boss as a cel-shaded ghost at {@code at}, with an optional ink pass.
     * Returns false if the entity has no haori, isn't rendered by this renderer, or drawing failed.
     */
    public static boolean drawHaoriGhost(net.minecraft.class_4587 ms, net.minecraft.class_243 cam, net.minecraft.class_1297 ent,
            net.minecraft.class_243 at, float yaw, int rgb, float fade, float drape) {
        // Bails out before touching the matrix stack, so the early false returns need no pop.
        if (!(ent instanceof NaoyaBoss b) || !b.hasHaori()) return false;
        net.minecraft.class_310 mcc = net.minecraft.class_310.method_1551();
        // Looks up the renderer the dispatcher currently assigns to this entity; the cast to
        // Object is needed so the instanceof pattern can bind r.
        if (!((Object) mcc.method_1561().method_3953(ent) instanceof NaoyaBossRenderer r)) return false;
        Haori h = haori();
        // Poses from that renderer's model with ws fixed at 0, so the walking sway term is zero
        // and only the body, arm and leg angles carry over.
        h.pose((net.minecraft.class_572<?>) r.method_4038(), b.field_6012, 0f);
        net.minecraft.class_4597.class_4598 imm = mcc.method_22940().method_23000();
        // Everything below runs between this push and the pop in finally, so the stack stays
        // balanced on success, on an early return and on a caught RuntimeException.
        ms.method_22903();
        try {
            // Positions are made camera-relative: for example at x = 100.5 with cam x = 98.0
            // translates by 2.5 on x.
            ms.method_22904(at.field_1352 - cam.field_1352, at.field_1351 - cam.field_1351, at.field_1350 - cam.field_1350);
            ms.method_22907(net.minecraft.class_7833.field_40716.rotationDegrees(180f - yaw));
            Anim.root(b, ms);
            // Flips x and y into the model's y-down space, the same flip living-entity renderers
            // apply before drawing parts.
            ms.method_22905(-1f, -1f, 1f);
            ms.method_22905(0.9375f, 0.9375f, 0.9375f);
            ms.method_46416(0f, -1.5010f, 0f);
            // The fill is drawn full-bright with the default overlay and white tint, so colour and
            // opacity come only from rgb and fade passed to CelDraw.celOf.
            h.render(ms, CelDraw.celOf(imm, false, rgb, fade, 0f)
                    .getBuffer(net.minecraft.class_1921.method_23580(net.quatero.client.render.Draw.WHITE)),
                    15728880, net.minecraft.class_4608.field_21444, 1f, 1f, 1f, 1f);
            imm.method_22993();                                 // paint the cel fill now — the matrix pops next
            // ink pass, skipped when a shader pack is active
            if (drape > 0f && !net.quatero.client.render.PostFx.shaderPack()) {
                // The ink alpha is fade × drape capped at 1: fade 0.8 with drape 2 gives 1, while
                // fade 0.8 with drape 0.5 gives 0.4.
                h.render(ms, CelDraw.celOf(imm, true, 1512987,
                                java.lang.Math.min(1f, fade * drape), 0.035f)
                        .getBuffer(net.minecraft.class_1921.method_23580(net.quatero.client.render.Draw.WHITE)),
                        15728880, net.minecraft.class_4608.field_21444, 1f, 1f, 1f, 1f);
                imm.method_22993();
            }
            return true;
        } catch (RuntimeException ignore) {
            // Any RuntimeException during posing or drawing turns into false; the finally block
            // still pops the matrix.
            return false;
        } finally {
            ms.method_22909();
        }
    }

    /** Haori model: a coat on the body with collar, lapels, himo and four skirt panels, plus two sleeves. */
    @Environment(EnvType.CLIENT)
    public static final class Haori {
        /**
         * The four skirt panels and their siblings are children of coat, so they inherit the
         * coat's transform; the sleeves hang directly from the root and move independently.
         */
        public final class_630 coat, sleeveR, sleeveL, back, frontR, frontL, sideR, sideL;

        /**
         * Builds the part tree on a 64×64 texture. Collar, lapels and himo sit at the coat's
         * origin, while the five skirt pivots sit at y = 12, the coat box's lower edge, so their
         * rotations swing them about the hem.
         */
        Haori() {
            class_5609 d = new class_5609();
            class_5610 r = d.method_32111();
            class_5610 c = r.method_32117("coat", class_5606.method_32108()
                    .method_32101(0, 0).method_32098(-4f, 0f, -2f, 8f, 12f, 4f, new class_5605(0.60f)),
                    class_5603.field_27701);
            c.method_32117("collar", class_5606.method_32108()
                    .method_32101(0, 25).method_32098(-4f, -1.1f, 1.5f, 8f, 1f, 1f, new class_5605(0.35f)),
                    class_5603.field_27701);
            c.method_32117("lapel_r", class_5606.method_32108()
                    .method_32101(52, 16).method_32098(-2.1f, -0.4f, -2.95f, 1f, 12f, 1f, new class_5605(0.12f)),
                    class_5603.field_27701);
            c.method_32117("lapel_l", class_5606.method_32108()
                    .method_32101(56, 16).method_32098(1.1f, -0.4f, -2.95f, 1f, 12f, 1f, new class_5605(0.12f)),
                    class_5603.field_27701);
            c.method_32117("himo", class_5606.method_32108()
                    .method_32101(52, 0).method_32098(-1.5f, 5f, -3.35f, 3f, 1f, 1f, new class_5605(0.10f))
                    .method_32101(60, 0).method_32098(-1.3f, 6f, -3.30f, 1f, 2f, 1f, new class_5605(0.05f))
                    .method_32101(60, 0).method_32098(0.3f, 6f, -3.30f, 1f, 2f, 1f, new class_5605(0.05f)),
                    class_5603.field_27701);
            c.method_32117("back", class_5606.method_32108()
                    .method_32101(0, 16).method_32098(-4.5f, -0.5f, 1.5f, 9f, 8f, 1f, new class_5605(0.25f)),
                    class_5603.method_32090(0f, 12f, 0f));                      // skirt: back panel
            c.method_32117("front_r", class_5606.method_32108()
                    .method_32101(20, 16).method_32098(-4.5f, -0.5f, -2.5f, 3f, 8f, 1f, new class_5605(0.25f))
                    .method_32101(60, 16).method_32098(-2.1f, -0.5f, -2.95f, 1f, 8f, 1f, new class_5605(0.12f)),
                    class_5603.method_32090(0f, 12f, 0f));
            c.method_32117("front_l", class_5606.method_32108()
                    .method_32101(28, 16).method_32098(1.5f, -0.5f, -2.5f, 3f, 8f, 1f, new class_5605(0.25f))
                    .method_32101(48, 0).method_32098(1.1f, -0.5f, -2.95f, 1f, 8f, 1f, new class_5605(0.12f)),
                    class_5603.method_32090(0f, 12f, 0f));
            c.method_32117("side_r", class_5606.method_32108()
                    .method_32101(36, 16).method_32098(-5.1f, -0.5f, -1.5f, 1f, 8f, 3f, new class_5605(0.20f)),
                    class_5603.method_32090(0f, 12f, 0f));
            c.method_32117("side_l", class_5606.method_32108()
                    .method_32101(44, 16).method_32098(4.1f, -0.5f, -1.5f, 1f, 8f, 3f, new class_5605(0.20f)),
                    class_5603.method_32090(0f, 12f, 0f));
            r.method_32117("sleeve_r", class_5606.method_32108()
                    .method_32101(24, 0).method_32098(-3.5f, -2f, -3f, 5f, 8f, 7f, new class_5605(0.50f)),
                    class_5603.method_32090(-5f, 2f, 0f));
            r.method_32117("sleeve_l", class_5606.method_32108()
                    .method_32101(0, 30).method_32098(-1.5f, -2f, -3f, 5f, 8f, 7f, new class_5605(0.50f)),
                    class_5603.method_32090(5f, 2f, 0f));
            // Child lookups use the same string keys as the definitions above; renaming one side
            // without the other would break the lookup.
            class_630 root = class_5607.method_32110(d, 64, 64).method_32109();
            coat = root.method_32086("coat");
            sleeveR = root.method_32086("sleeve_r");
            sleeveL = root.method_32086("sleeve_l");
            back = coat.method_32086("back");
            frontR = coat.method_32086("front_r");
            frontL = coat.method_32086("front_l");
            sideR = coat.method_32086("side_r");
            sideL = coat.method_32086("side_l");
        }

        /** Follows the model's body and arms; the skirt panels open with the legs and sway with walking. */
        public void pose(class_572<?> m, float age, float ws) {
            coat.method_17138(m.field_3391);              // follow the body
            sleeveR.method_17138(m.field_3401);           // animated arm pivots
            sleeveL.method_17138(m.field_27433);
            float bodyPitch = m.field_3391.field_3654;
            // Leg angles are taken relative to body pitch so a leaning body alone does not open
            // the skirt.
            float rotR = m.field_3392.field_3654 - bodyPitch;   // leg swing relative to the body
            float rotL = m.field_3397.field_3654 - bodyPitch;
            // Sway is 0.09 × |sin(age × 0.55)| × ws clamped to [0, 1]; with ws = 0 it vanishes,
            // and at ws = 1 it peaks at 0.09 rad.
            float sway = 0.09f * java.lang.Math.abs(class_3532.method_15374(age * 0.55f)) * class_3532.method_15363(ws, 0f, 1f);
            // Back panel follows whichever leg swings further forward, never below 0; legs at 0.4
            // and −0.4 with body 0 give 0.4 + 0.05 + sway. In the same case frontR gets min(0,
            // 0.4) − 0.04 = −0.04 and frontL gets −0.44.
            back.method_33425(java.lang.Math.max(0f, java.lang.Math.max(rotR, rotL)) + 0.05f + sway, 0f, 0f);
            frontR.method_33425(java.lang.Math.min(0f, rotR) - 0.04f, 0f, 0f);
            frontL.method_33425(java.lang.Math.min(0f, rotL) - 0.04f, 0f, 0f);
            // Side panels share one pitch, a quarter of the summed leg angles clamped to ±0.6, so
            // opposite swings cancel to 0.
            float sd = class_3532.method_15363((rotR + rotL) * 0.25f, -0.6f, 0.6f);
            sideR.method_33425(sd, 0f, 0.06f);
            sideL.method_33425(sd, 0f, -0.06f);
        }

        /**
         * Free-standing pose without a model: resets the pivots, then swings sleeves and skirt over time
         * {@code t}; the motion fades out as {@code ws} goes to 1.
         */
        public void poseLoose(float t, float ws) {
            // s is the motion weight: ws = 0 gives s = 1 (full swing), ws ≥ 1 gives s = 0.
            float s = 1f - class_3532.method_15363(ws, 0f, 1f);
            // Pivots are reset explicitly because pose() copies the model's pivots into coat and
            // sleeves, and those would otherwise persist in the shared instance.
            coat.method_2851(0f, 0f, 0f); coat.method_33425(0f, 0f, 0f);          // release pivots + angles
            sleeveR.method_2851(-5f, 2f, 0f); sleeveL.method_2851(5f, 2f, 0f);
            float swing = class_3532.method_15374(t * 0.7f) * 0.35f * s;
            // Linear blend from 0.9 to 1.3; at ws = 1 the sleeves rest at ±1.3 rad on z with no
            // swing, the back and fronts at 0, and the sides at ±0.06.
            float base = class_3532.method_16439(ws, 0.9f, 1.3f);
            sleeveR.method_33425(0.25f * class_3532.method_15374(t * 0.5f) * s, 0f, base + swing);
            sleeveL.method_33425(0.25f * class_3532.method_15374(t * 0.5f + 1.3f) * s, 0f, -(base + swing));
            // skirt sway
            back.method_33425(s * (0.30f + 0.25f * class_3532.method_15374(t * 0.9f)), 0f, 0f);
            frontR.method_33425(s * (-0.20f - 0.20f * class_3532.method_15374(t * 0.8f)), 0f, 0f);
            frontL.method_33425(s * (-0.20f - 0.20f * class_3532.method_15374(t * 0.8f + 1.1f)), 0f, 0f);
            sideR.method_33425(0f, 0f, 0.06f + 0.20f * s);
            sideL.method_33425(0f, 0f, -0.06f - 0.20f * s);
        }

        /**
         * Draws only the three root-level parts; the skirt, collar, lapels and himo render as
         * descendants of coat.
         */
        public void render(class_4587 ms, class_4588 vc, int light, int overlay, float r, float g, float b, float a) {
            coat.method_22699(ms, vc, light, overlay, r, g, b, a);
            sleeveR.method_22699(ms, vc, light, overlay, r, g, b, a);
            sleeveL.method_22699(ms, vc, light, overlay, r, g, b, a);
        }
    }

    /**
     * Layer added by the constructor; it draws the haori over the main model every time the
     * renderer draws a layer pass.
     */
    @Environment(EnvType.CLIENT)
    static final class HaoriFeature extends class_3887<NaoyaEntity, class_591<NaoyaEntity>> {
        HaoriFeature(class_3883<NaoyaEntity, class_591<NaoyaEntity>> ctx) { super(ctx); }

        @Override
        public void method_4199(class_4587 ms, class_4597 vcp, int light, NaoyaEntity e,
                float lim, float ws, float pt, float age, float yh, float pp) {
            // Skips non-boss entities, bosses without a haori and invisible ones, so haoriFrames
            // only grows when the coat is actually drawn.
            if (!(e instanceof NaoyaBoss b) || !b.hasHaori() || e.method_5767()) return;
            Haori h = haori();
            // Poses against the renderer's live model, so the coat matches the body, arms and legs
            // posed for this frame, and passes the real ws, so walking adds sway.
            h.pose((class_572<?>) method_17165(), age, ws);     // PlayerEntityModel extends BipedEntityModel
            h.render(ms, vcp.getBuffer(class_1921.method_23578(HAORI_TEX)), light,
                    class_922.method_23622(e, 0f), 1f, 1f, 1f, 1f);
            // Counted after the draw call; unlike frames, this counter is not gated by the ghost
            // alpha check.
            haoriFrames++;
        }
    }
}
