/*
 * Binds renderers to four Sukuna entity types: a GeckoLib model for the shrine, a shared
 * class_6344 renderer for the two projectile types, and a player-model renderer for the NPC. The
 * shrine renderer stacks a glow layer and up to three pulsing crack overlays, never frustum-culls,
 * and shifts and lowers its model by offsets from ShrineFx. It also hides the model while the
 * camera stands inside the shrine's column.
 */
package net.quatero.technique.sukuna.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.quatero.Quatero;
import net.quatero.technique.sukuna.ShrineEntity;
import net.quatero.technique.sukuna.SukunaEntity;
import net.quatero.technique.sukuna.SukunaModule;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_6344;
import net.minecraft.class_7833;
import net.minecraft.class_909;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderer registration for Sukuna's entities.
 */
@Environment(EnvType.CLIENT)
public final class SukunaRenderers {

    private SukunaRenderers() {
    }

    public static void register() {
        // register must run on the client before these entities appear, since it is the only place
        // the bindings are made.
        EntityRendererRegistry.register(SukunaModule.SHRINE, Shrine::new);

        // SLASH and FUGA each get a new class_6344 built from the renderer context.
        EntityRendererRegistry.register(SukunaModule.SLASH, class_6344::new);
        EntityRendererRegistry.register(SukunaModule.FUGA, class_6344::new);
        EntityRendererRegistry.register(SukunaModule.SUKUNA, Npc::new);
    }

    @Environment(EnvType.CLIENT)
    public static class Shrine extends GeoEntityRenderer<ShrineEntity> {

        public Shrine(class_5617.class_5618 ctx) {
            // Every shrine entity resolves to the same fixed model, texture and animation ids.
            super(ctx, new GeoModel<ShrineEntity>() {
                @Override
                public class_2960 getModelResource(ShrineEntity e) {
                    return Quatero.id("geo/shrine.geo.json");
                }

                @Override
                public class_2960 getTextureResource(ShrineEntity e) {
                    return Quatero.id("textures/model/shrine.png");
                }

                @Override
                public class_2960 getAnimationResource(ShrineEntity e) {
                    return Quatero.id("animations/shrine.animation.json");
                }
            });

            // Added before the crack layer, so the glow layer draws first.
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
            // Full-bright, pulsing crack overlays; one more per 25 points of crack, up to three.
            addRenderLayer(new GeoRenderLayer<ShrineEntity>(this) {
                @Override
                public void render(class_4587 ms, ShrineEntity e, BakedGeoModel model,
                                   class_1921 type, class_4597 vcp, class_4588 buf,
                                   float td, int light, int overlay) {
                    // 60 crack gives 2 overlays and 75 or more gives 3; values under 25 give none.
                    int n = Math.min(3, e.clientCrack / 25);
                    // Alpha swings between 0.6 and 1.0 with the entity's tick age plus partial
                    // tick, one cycle taking about 25 ticks.
                    float a = 0.8f + 0.2f * class_3532.method_15374((e.field_6012 + td) * 0.25f);
                    for (int i = 0; i < n; i++) {
                        class_1921 ct = class_1921.method_42600(CRACK[i]);
                        // Re-renders the baked model per crack texture at full-bright light,
                        // default overlay and white tint, so only alpha varies.
                        this.getRenderer().reRender(model, ms, vcp, e, ct, vcp.getBuffer(ct), td,
                                15728880, class_4608.field_21444, 1.0f, 1.0f, 1.0f, a);
                    }
                }
            });

            // Draws the model at twice its authored size.
            withScale(2.0f);
            field_4673 = 0f; // no shadow
        }

        // Never frustum-culled.
        @Override
        public boolean method_3933(ShrineEntity e, class_4604 frustum, double x, double y, double z) {
            return true;
        }

        // Skipped while the camera is inside the shrine's column; otherwise drawn at the offset, lowered root.
        @Override
        public void method_3936(ShrineEntity e, float yaw, float td,
                                class_4587 ms, class_4597 vcp, int light) {
            // Recomputes the same offset and drop that are applied below, so the camera test
            // matches where the model is drawn.
            class_243 rootOff = ShrineFx.offset(e.method_36454());
            class_243 cam = class_310.method_1551().field_1773.method_19418().method_19326();
            double lift = ShrineFx.modelDrop(e.method_5628());
            class_243 column = e.method_30950(td).method_1019(rootOff).method_1031(0, lift, 0);
            // Hidden when the camera is within 4.6 blocks horizontally and between 2 below and
            // 12.5 above the lowered root; a camera 3 blocks away at root height skips the draw.
            if (Math.hypot(cam.field_1352 - column.field_1352, cam.field_1350 - column.field_1350) < 4.6
                    && cam.field_1351 < column.field_1351 + 12.5 && cam.field_1351 > column.field_1351 - 2.0) {
                return;
            }
            // The push and pop keep the translation from leaking into later renderers.
            ms.method_22903();
            ms.method_22904(rootOff.field_1352, lift, rootOff.field_1350);
            super.method_3936(e, yaw, td, ms, vcp, light);
            ms.method_22909();
        }

        // Rotates by the entity's yaw alone.
        @Override
        protected void applyRotations(ShrineEntity e, class_4587 ms, float ageInTicks, float rotationYaw, float partialTick) {
            // Ignores rotationYaw and partialTick, so the turn is never interpolated between
            // ticks.
            ms.method_22907(class_7833.field_40716.rotationDegrees(180.0f - e.method_36454()));
        }

        /**
         * Indexed 0 to 2 by the crack layer, matching its cap of three overlays.
         */
        static final class_2960[] CRACK = {
                Quatero.id("textures/model/shrine_crack_1.png"),
                Quatero.id("textures/model/shrine_crack_2.png"),
                Quatero.id("textures/model/shrine_crack_3.png")};
    }

    /** Player-model renderer for the Sukuna NPC. */
    @Environment(EnvType.CLIENT)
    public static class Npc extends class_909<SukunaEntity, class_591<SukunaEntity>> {

        public static final class_2960 TEX = Quatero.id("textures/entity/sukuna.png");

        public Npc(class_5617.class_5618 ctx) {
            // Wide-armed player model baked from the player layer, with a 0.5 shadow radius.
            super(ctx, new class_591(ctx.method_32167(class_5602.field_27577), false), 0.5f);
        }

        @Override
        public class_2960 method_3931(SukunaEntity e) {
            return TEX;
        }

        @Override
        protected void method_4042(SukunaEntity e, class_4587 m, float td) {
            // Shrinks the model to 15/16, the same scale the vanilla player renderer uses.
            m.method_22905(0.9375f, 0.9375f, 0.9375f);
        }
    }
}
