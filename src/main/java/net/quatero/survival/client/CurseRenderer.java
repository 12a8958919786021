package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.render.GeoFacing;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.mission.Variants;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/** Generic GeckoLib renderer for curse-family mobs; the model scale is given per entity type. */
@Environment(EnvType.CLIENT)
public class CurseRenderer<T extends CurseEntity> extends GeoEntityRenderer<T> {
    /** Debug probe: record each core bone's world position and the dissolving vertex count. */
    public static boolean probe;
    /** Last-frame core-bone world position for each entity, for tooling to locate. */
    public static final java.util.Map<Integer, net.minecraft.class_243> CORE_SEEN = new java.util.HashMap<>();
    /** Number of vertices past the dissolve front for each entity last frame. */
    public static final java.util.Map<Integer, Integer> DISSOLVING = new java.util.HashMap<>();
    /** Extent of the core bone's transformed vertices for each entity last frame. */
    public static final java.util.Map<Integer, Float> CORE_SIZE = new java.util.HashMap<>();
    /** Count of rendered frames in which a vanishing factor was active. */
    public static int vanishFrames;
    /** Model name. */
    private final String geo;
    /** Base texture name (also used to find "<tex>_dissolve.png" and "<tex>_glowmask.png"). */
    private final String tex;
    /** Base model scale, used for dust size. */
    public final float modelScale;
    private final float baseShadow;
    /** 0 = normal render, 1 = lure figure pass, 2 = ghost body pass. */
    private int lurkMode;
    /** Accumulated pass counts, also readable by tooling. */
    public static int lurkFigureFrames;
    public static int lurkGhostFrames;
    /** Tint of the ghost pass. */
    static final float GHOST_R = 0.55f;
    static final float GHOST_G = 0.45f;
    static final float GHOST_B = 1.0f;
    static final float GHOST_A = 0.32f;

    /** Bones that make up the lure figure. */
    static boolean lureFigureBone(String bone) {
        return bone.equals("lure_figure") || bone.equals("lure_head")
            || bone.startsWith("lure_arm") || bone.startsWith("lure_leg");
    }

    /** True while the glow layer re-renders the model. */
    private boolean glowPass;
    /** Partial tick of the current glow pass. */
    private float glowTd;
    /** Current dissolve factor, used by quad filters and glow sizing. */
    private float dissolve;
    /** Vertex count for this entity's current frame past the dissolve front (probe output). */
    private int dissolvingVerts;

    /** Inverse of the pose at render start, used to bring posed positions back to entity-relative space. */
    private final org.joml.Matrix4f baseInv = new org.joml.Matrix4f();
    /** Interpolated entity position, used to turn entity-relative positions into world coordinates. */
    private double entityX, entityY, entityZ;

    /** Dissolve data for the current model. */
    private CurseModels.Info info;
    /** Dust emitted by dissolving cubes this frame; null when the entity isn't dying. */
    private CurseClient.DustState dust;
    private net.minecraft.class_4597 bufferSource;

    public CurseRenderer(class_5617.class_5618 ctx, String geo, String tex, float scale, float shadow) {
        super(ctx, new GeoModel<>() {
            @Override
            public class_2960 getModelResource(T e) {
                return Quatero.id("geo/" + geo + ".geo.json");
            }

            @Override
            public class_2960 getTextureResource(T e) {
                return Quatero.id("textures/model/" + tex + ".png");
            }

            @Override
            public class_2960 getAnimationResource(T e) {
                return Quatero.id("animations/" + geo + ".animation.json");
            }

            @Override
            public void setCustomAnimations(T e, long id, AnimationState<T> state) {
                super.setCustomAnimations(e, id, state);
                // Dagon's gait bones are posed after the default animation pass, so they override
                // it.
                if (e instanceof net.quatero.survival.boss.Dagon d) {
                    net.quatero.survival.client.DagonGaitView.bones(d, getAnimationProcessor(),
                        state.getPartialTick());
                }
            }
        });
        this.geo = geo;
        this.tex = tex;
        this.modelScale = scale;
        addRenderLayer(new GlowLayer());
        withScale(scale);
        // The shadow given here is kept in baseShadow, because rendering overwrites field_4673.
        this.field_4673 = shadow;
        this.baseShadow = shadow;
    }

    public String geoName() { return geo; }

    /** Glow mask texture. */
    public class_2960 glowTex() { return Quatero.id("textures/model/" + tex + "_glowmask.png"); }

    /** Dissolve texture. */
    public class_2960 dissolveTex() { return Quatero.id("textures/model/" + tex + "_dissolve.png"); }

    /**
     * The first matching curse type decides; any other entity keeps every bone.
     */
    static boolean hiddenBone(CurseEntity e, String bone) {
        if (e instanceof net.quatero.survival.curse.EyeLord el) return EyeLordFx.hidden(el, bone);
        if (e instanceof net.quatero.survival.curse.Kuchisake k) return kuchiHidden(k, bone);
        if (e instanceof net.quatero.survival.curse.LandGod g) return LandGodFx.hidden(g, bone);
        if (e instanceof net.quatero.survival.curse.LandGodProp p) return LandGodFx.hidden(p, bone);
        if (e instanceof net.quatero.survival.curse.FingerBearer f) return FingerFx.hidden(f, bone);
        // Spider Legs: open eyes only show in phase 18.
        if (e instanceof net.quatero.survival.curse.SpiderLegs)
            return bone.equals("eyes_open") && e.phase() != CurseEntity.DROP;
        // Lure Angler: once the lure is cut, all lure bones are hidden.
        if (e instanceof net.quatero.survival.curse.LureAngler l)
            return l.lureCut() && bone.startsWith("lure");
        return false;
    }

    /**
     * Kuchisake: bandage and slit swap with the open mouth; hair eyes open one by one in phase 49,
     * and the left scissor bone is hidden while the shears are out.
     */
    static boolean kuchiHidden(net.quatero.survival.curse.Kuchisake k, String bone) {
        boolean mouth = k.mouthShown();
        if (bone.equals("bandage")) return mouth;
        if (bone.equals("slit")) return !mouth;
        if (bone.startsWith("hair_eye_") || bone.startsWith("hair_lid_")) {
            // The trailing digit staggers the eyes. For example, hair_eye_3 stays closed until
            // phaseAge 20 (14 + 2 * 3).
            int ear = bone.charAt(bone.length() - 1) - '0';
            boolean shown = mouth && !(k.phase() == CurseEntity.UNMASK
                && k.phaseAge() < 14 + 2 * ear);
            // Eye and lid bones swap: an eye bone is hidden when not shown, and a lid bone is
            // hidden when shown.
            return bone.startsWith("hair_eye_") != shown;
        }
        if (bone.startsWith("scissor_l")) return k.shearsOut();
        return false;
    }

    /**
     * Kuchisake chase-vanish factor, 0..1; other curses return 0.
     */
    static float vanishing(CurseEntity e, float tickDelta) {
        if (!(e instanceof net.quatero.survival.curse.Kuchisake k)) return 0.0f;
        // Clamped to at least 1 so that a zero or negative config value cannot divide by zero.
        int vanish = Math.max(1, Curses.CONFIG.kuchi.chaseVanishTicks);
        if (k.phase() == CurseEntity.VANISH) {
            // Progress through phase 46. For example, with vanish = 20 and 10 ticks into the
            // phase, the result is 0.5.
            return net.minecraft.class_3532.method_15363((k.field_6012 + tickDelta - k.clientPhaseAge) / vanish, 0.0f, 1.0f);
        }
        // After the vanish phase ends, fade back in.
        if (k.clientVanishEnd >= 0 && k.field_6012 - k.clientVanishEnd <= vanish + 3) {
            // The fade-in starts 2 ticks after the vanish ends. With vanish = 20, the factor is 1
            // at 2 ticks, 0.5 at 12 and 0 at 22, which lies inside the vanish + 3 window.
            return net.minecraft.class_3532.method_15363(1.0f - (k.field_6012 + tickDelta - k.clientVanishEnd - 2.0f) / vanish, 0.0f, 1.0f);
        }
        return 0.0f;
    }

    /**
     * Death dissolve progress, 0..1.
     */
    static float dying(CurseEntity e, float tickDelta) {
        if (e instanceof net.quatero.survival.boss.Dagon) return net.quatero.survival.client.DagonClient.dying(e, tickDelta);
        // Progress starts at 0 when field_6213 is 1. For example, with dustTicks 21 and field_6213
        // = 11, it is 10 / 20 = 0.5. The max(1, ...) keeps the divisor positive when dustTicks is
        // 2 or less.
        return e.field_6213 > 0 ? net.minecraft.class_3532.method_15363(
            (e.field_6213 - 1 + tickDelta) / Math.max(1.0f, e.dustTicks() - 1.0f), 0.0f, 1.0f) : 0.0f;
    }

    /**
     * Grip squeeze factor, ramping from 0 to 1 over 12 ticks while gripped.
     */
    static float gripK(CurseEntity e, float tickDelta) {
        // A negative clientGripAge means no grip start has been recorded.
        if (e.clientGripAge < 0 || !e.gripped()) return 0.0f;
        return net.minecraft.class_3532.method_15363(
            (e.field_6012 + tickDelta - e.clientGripAge) / 12.0f,
            0.0f, 1.0f);
    }

    /**
     * Telegraph glow strength before an attack, 0 (none) to 1 (full).
     */
    static float telegraph(CurseEntity e, float tickDelta) {
        int ph = e.phase();
        // Ticks since the current phase began, including the partial tick.
        float a = e.field_6012 + tickDelta - e.clientPhaseAge;
        // Enraged Kuchisake glows steadily.
        if (e instanceof net.quatero.survival.curse.Kuchisake k0 && k0.enraged()) return 0.6f;
        if (e instanceof net.quatero.survival.curse.FingerBearer fb) {
            float gd = net.quatero.survival.client.FingerFx.wholeGlow(fb, tickDelta);
            if (gd >= 0) return gd;
        }
        // Land God: phase 15 ramps the glow in; later stages keep a steady glow outside phase 23.
        if (e instanceof net.quatero.survival.curse.LandGod
                || e instanceof net.quatero.survival.curse.LandGodProp) {
            if (ph == CurseEntity.AWAKEN) return net.minecraft.class_3532.method_15363(a / 10.0f, 0.0f, 1.0f);
            if (e instanceof net.quatero.survival.curse.LandGod lg && lg.stage() >= 1
                    && ph != CurseEntity.EXPOSED) return 0.45f;
        }
        // The Kuchisake, FingerBearer and Land God cases above take precedence over these phase
        // values.
        return switch (ph) {
            case CurseEntity.HATCH, CurseEntity.ASK -> net.minecraft.class_3532.method_15363(a / 16.0f, 0.0f, 1.0f); // ramps in over 16 ticks
            case CurseEntity.EMERGE, CurseEntity.BLOCK, CurseEntity.EXPOSED, CurseEntity.RAGE, CurseEntity.SCREAM -> 1.0f;
            case CurseEntity.LUNGE, CurseEntity.BITE, CurseEntity.HEAVY_LEAP, CurseEntity.CHARGE, CurseEntity.DROP -> 0.8f;
            default -> 0.0f;
        };
    }

    @Override
    public int getPackedOverlay(T e, float u) {
        // Never use the red hurt overlay; the hurt tint comes from getRenderColor.
        return class_4608.method_23625(class_4608.method_23210(u), class_4608.method_23212(false));
    }

    @Override
    public int getPackedOverlay(T e, float u, float partialTick) {
        // Delegates, so the partial-tick path also never shows the red hurt overlay.
        return getPackedOverlay(e, u);
    }

    @Override
    protected float getDeathMaxRotation(T e) {
        return 0.0f; // no death flip; death is shown by the dissolve
    }

    @Override
    protected void applyRotations(T e, net.minecraft.class_4587 poseStack, float age, float yaw, float tickDelta) {
        super.applyRotations(e, poseStack, age, yaw, tickDelta);
        if (e instanceof net.quatero.survival.curse.SpiderLegs s && s.clinging()) {
            // Clinging spider legs hang upside down.
            poseStack.method_46416(0, e.method_17682(), 0);
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
        }
        // Geo models face +Z.
        GeoFacing.plusZFront(poseStack);
        // Sky Ray tilt, rotated around a pivot at 72% of its height.
        if (e instanceof net.quatero.survival.curse.SkyRay s) {
            float pitch = net.minecraft.class_3532.method_16439(tickDelta, s.prevTiltPitch, s.tiltPitch);
            float roll = net.minecraft.class_3532.method_16439(tickDelta, s.prevTiltRoll, s.tiltRoll);
            // Skips the pivot work when the summed tilt is negligible.
            if (Math.abs(pitch) + Math.abs(roll) > 0.05f) {
                float pv = e.method_17682() * 0.72f;
                // Translate up to the pivot, apply pitch then roll, and translate back. Swapping
                // the order would move the pivot.
                poseStack.method_46416(0, pv, 0);
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
                poseStack.method_22907(class_7833.field_40718.rotationDegrees(roll));
                poseStack.method_46416(0, -pv, 0);
            }
        }
    }

    @Override
    public net.minecraft.class_1921 getRenderType(T e, class_2960 texture, net.minecraft.class_4597 bufferSource, float tickDelta) {
        if (lurkMode == 2) return net.minecraft.class_1921.method_23580(texture); // ghost pass is translucent
        // Dying curses switch to the dissolve texture.
        return net.minecraft.class_1921.method_23578(e.field_6213 > 0 ? dissolveTex() : texture);
    }

    @Override
    public Color getRenderColor(T e, float tickDelta, int light) {
        if (lurkMode == 2) return Color.ofRGBA(GHOST_R, GHOST_G, GHOST_B, GHOST_A);
        float r = 1.0f, g = 1.0f, b = 1.0f;
        // Hurt tint.
        if (e.field_6235 > 0 && e.field_6213 <= 0) {
            float f = net.minecraft.class_3532.method_15363((e.field_6235 - tickDelta) / 10f, 0.0f, 1.0f);
            // At full strength (the fraction reaches 1 once field_6235 is 10 or more) the color is
            // r 0.55, g 0.4, b 0.75.
            r -= 0.45f * f; g -= 0.6f * f; b -= 0.25f * f;
        }
        // Darken while gripped.
        float k = gripK(e, tickDelta);
        // At k = 1, d is 0.25, giving r 0.225, g 0.2, b 0.25.
        if (k > 0) { float d = 1.0f - 0.75f * k; r *= d * 0.9f; g *= d * 0.8f; b *= d; }
        // HARD curses are darker.
        if (e.variant() == Variants.HARD) { r *= 0.72f; g *= 0.70f; b *= 0.68f; }
        // Darken as the death dissolve progresses.
        float dying = dying(e, tickDelta);
        if (dying > 0) {
            // At dying = 1, d is 0.7, giving r 0.644, g 0.595, b 0.7.
            float d = 1.0f - 0.3f * dying;
            r *= d * 0.92f; g *= d * 0.85f; b *= d;
        }
        return Color.ofRGBA(r, g, b, 1.0f);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, class_4587 poseStack, T e, BakedGeoModel model, boolean isRenderer, float partialTick, int packedLight, int packedOverlay) {
        float dying = dying(e, partialTick);
        float k = gripK(e, partialTick);
        // Dying curses widen and flatten; a grip squashes the model with a slight pulse.
        float squash = 1.0f - 0.6f * k * k;
        float crumple = k > 0 ? 1.0f + 0.04f * k * net.minecraft.class_3532.method_15374((e.field_6012 + partialTick) * 2.7f) : 1.0f;
        // At dying = 1 the width is multiplied by 1.12 and the height by 0.75.
        super.scaleModelForRender(widthScale * (1.0f + 0.12f * dying) * squash * crumple,
            heightScale * (1.0f - 0.25f * dying) * squash / crumple, poseStack, e, model, isRenderer, partialTick, packedLight, packedOverlay);
    }

    @Override
    public void method_3936(T e, float f, float g, net.minecraft.class_4587 poseStack,
                            net.minecraft.class_4597 bufferSource, int light) {
        // Restored every frame, because a lurking frame sets it to 0 and a later normal frame must
        // not keep that value.
        field_4673 = baseShadow;
        // Lurking: no shadow; draw the lure figure, then the ghost body if the player can see it.
        if (e instanceof net.quatero.survival.curse.LureAngler la && la.lurking()) {
            field_4673 = 0f;
            // The finally resets lurkMode, so a thrown render cannot leave later entities drawn as
            // figure-only or ghost-only. This mode is renderer state shared by every entity this
            // renderer draws.
            try {
                lurkMode = 1;
                lurkFigureFrames++;
                renderOnce(e, f, g, poseStack, bufferSource, light);
                // The ghost pass runs only when bodyVisibleTo returns true for field_1724.
                if (la.bodyVisibleTo(class_310.method_1551().field_1724)) {
                    lurkMode = 2;
                    lurkGhostFrames++;
                    renderOnce(e, f, g, poseStack, bufferSource, light);
                }
            } finally { lurkMode = 0; }
            return;
        }
        renderOnce(e, f, g, poseStack, bufferSource, light);
    }

    private void renderOnce(T e, float f, float g, net.minecraft.class_4587 poseStack,
                            net.minecraft.class_4597 bufferSource, int light) {
        // This returns before any per-frame state is set, so nothing is drawn for this entity, its
        // glow layer included.
        if (e.variant() == Variants.INVISIBLE && e.field_6235 <= 0 && e.field_6213 <= 0) return; // INVISIBLE is only visible while hurt or dying
        float v = vanishing(e, g);
        if (v > 0) vanishFrames++;
        // The stronger of the death dissolve and the vanish drives the dissolve.
        dissolve = Math.max(dying(e, g), v);
        // The cube and vertex hooks read info, dust and bufferSource during the super render, so
        // they must be set before it.
        info = CurseModels.get(geo);
        dust = null;
        this.bufferSource = bufferSource;
        if (dissolve > 0 || probe) {
            // This captures the inverse pose before the super render adds rotation and scale. Pose
            // times baseInv then gives an entity-relative offset, and adding entityX/Y/Z turns it
            // into world coordinates.
            baseInv.set(poseStack.method_23760().method_23761()).invert();
            var pos = e.method_30950(g);
            entityX = pos.field_1352; entityY = pos.field_1351; entityZ = pos.field_1350;
            // Dust is only collected while dying; a vanish alone dissolves without dust.
            if (dissolve > 0 && e.field_6213 > 0) dust = CurseClient.dustState(e);
        }
        // Reset per entity, so that the probe reports only this frame's count.
        dissolvingVerts = 0;
        // A latched face grub renders at its target's head.
        net.minecraft.class_243 off = latchOffset(e, g);
        // Pushed and popped around the super render, so the offset never leaks into the caller's
        // pose.
        if (off != null) { poseStack.method_22903(); poseStack.method_22904(off.field_1352, off.field_1351, off.field_1350); }
        super.method_3936(e, f, g, poseStack, bufferSource, light);
        if (off != null) poseStack.method_22909();
        // Cleared so that dissolveCubes, which needs bufferSource, can run only inside this call.
        this.bufferSource = null;
        if (dust != null) dust.seen = true;
        if (probe) DISSOLVING.put(e.method_5628(), dissolvingVerts);
    }

    /** Offset from a latched face grub to just below its target's eyes, or null when not latched. */
    @Nullable
    static net.minecraft.class_243 latchOffset(CurseEntity e, float g) {
        if (!(e instanceof net.quatero.survival.curse.FaceGrub f) || !f.latchedNow() || f.aimId() < 0
            || e.field_6213 > 0) return null;
        var w = e.method_37908();
        var t = w.method_8469(f.aimId());
        if (t == null) return null;
        // Target position, raised to 0.25 below its eye height, minus the grub's own position.
        return t.method_30950(g).method_1031(0, t.method_5751() - 0.25, 0).method_1020(e.method_30950(g));
    }

    /**
     * Bones with a non-unit Eye Lord scale are scaled around their pivot.
     */
    @Override
    public void renderRecursively(net.minecraft.class_4587 poseStack, T e, GeoBone bone, net.minecraft.class_1921 renderType,
                                  net.minecraft.class_4597 bufferSource, net.minecraft.class_4588 buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        float s = EyeLordFx.boneScale(e, bone.getName());
        // An exact 1 skips the extra push and pivot translation.
        if (s == 1f) {
            super.renderRecursively(poseStack, e, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }
        poseStack.method_22903();
        RenderUtils.translateToPivotPoint(poseStack, bone);
        poseStack.method_22905(s, s, s);
        RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
        super.renderRecursively(poseStack, e, bone, renderType, bufferSource, buffer, isReRender, partialTick,
            packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.method_22909();
    }

    @Override
    public void renderCubesOfBone(net.minecraft.class_4587 poseStack, GeoBone bone, net.minecraft.class_4588 buffer,
                                  int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // T extends CurseEntity, so this cast holds for every entity this renderer draws.
        if (bone.isHidden() || hiddenBone((CurseEntity) this.animatable, bone.getName())) return;
        // Lure Angler: the figure pass draws only figure bones, the ghost pass everything else.
        if (lurkMode == 1 && !lureFigureBone(bone.getName())) return;
        if (lurkMode == 2 && lureFigureBone(bone.getName())) return;
        // Dagon's glow_ bones are drawn only in the glow pass.
        boolean glow = this.animatable instanceof net.quatero.survival.boss.Dagon && bone.getName().startsWith("glow_");
        if (glow && !glowPass) return;
        if (glowPass) {
            float gd = this.animatable instanceof net.quatero.survival.curse.FingerBearer fb
                ? net.quatero.survival.client.FingerFx.glow(fb, bone.getName(), glowTd)
                : this.animatable instanceof net.quatero.survival.boss.Dagon d
                ? net.quatero.survival.client.DagonClient.glow(d, bone.getName(), glowTd)
                : net.quatero.survival.client.EyeLordFx.glow((CurseEntity) this.animatable, bone.getName(), glowTd);
            // Glow-only bones with near-zero strength are not drawn at all.
            if (glow && gd <= 0.02f) return;
            // Clamped so that a strength above 1 cannot push a channel past full.
            red = Math.min(1f, red * gd); green = Math.min(1f, green * gd); blue = Math.min(1f, blue * gd);
        }
        // Per-cube dissolve needs bufferSource and info, and it never runs in the glow pass.
        if (dissolve > 0 && !glowPass && bufferSource != null && info != null) {
            dissolveCubes(poseStack, bone, packedLight, packedOverlay, red, green, blue, alpha);
        } else {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        // Debug probe: world position of the core bone this frame; bones without cubes are skipped.
        if (probe && !glowPass && info != null && bone.getName().equals(info.coreBone())
                && !bone.getCubes().isEmpty()) {
            var c = new org.joml.Vector3f();
            for (var cb : bone.getCubes()) c.add(center(cb));
            c.div((float) bone.getCubes().size());
            // Model units to posed space for this bone.
            poseStack.method_23760().method_23761().transformPosition(c);
            // Back into entity-relative space, which needs the baseInv captured for this frame in
            // renderOnce.
            baseInv.transformPosition(c);
            CORE_SEEN.put(((CurseEntity) this.animatable).method_5628(),
                new net.minecraft.class_243(c.x + entityX, c.y + entityY, c.z + entityZ));
            // Extent of the core bone's posed vertices.
            org.joml.Vector3f mn = new org.joml.Vector3f(Float.MAX_VALUE), mx = new org.joml.Vector3f(-Float.MAX_VALUE);
            for (var cb : bone.getCubes()) for (var q : cb.quads()) if (q != null)
                for (var vv : q.vertices()) {
                    org.joml.Vector3f w = poseStack.method_23760().method_23761()
                        .transformPosition(new org.joml.Vector3f(vv.position()));
                    mn.min(w); mx.max(w);
                }
            CORE_SIZE.put(((CurseEntity) this.animatable).method_5628(),
                mx.sub(mn).length());
        }
    }

    /** Average of a cube's vertex positions (model units). */
    static Vector3f center(GeoCube cube) {
        Vector3f c = new Vector3f();
        int n = 0;
        for (var q : cube.quads()) if (q != null) for (var v : q.vertices()) { c.add(v.position()); n++; }
        // A cube with no quads gives the origin instead of dividing by zero.
        return n == 0 ? c : c.div(n);
    }

    /** Draws a dissolving bone cube by cube with staged dissolve textures and emits dust for cubes that start to break up. */
    private void dissolveCubes(net.minecraft.class_4587 poseStack, GeoBone bone, int light, int overlay,
                               float red, float green, float blue, float alpha) {
        // The front runs to 1.3 so that every cube whose order is at most 1.0 reaches the last
        // stage by dissolve 1. A cube goes through its 8 stages while fr - ord climbs from 0 to
        // 0.3. For example, fr - ord = 0.15 gives stage floor(0.5 * 8) = 4.
        float fr = dissolve * 1.3f;
        final int NS = 8;
        var baseTex = Quatero.id("textures/model/" + tex + ".png");
        for (var cube : bone.getCubes()) {
            var c = center(cube);
            float ord = info.order(c);
            int stage = (int) Math.floor((fr - ord) / 0.3f * NS);
            // Dust is added only when done.add returns true, which keeps it to one burst per cube
            // across frames.
            if (stage >= 1 && dust != null && dust.done.add(cube)) {
                // First frame this cube breaks up: emit dust at its world position, sized by its surface area.
                var world = poseStack.method_23760().method_23761().transformPosition(new org.joml.Vector3f(c));
                baseInv.transformPosition(world);
                // Surface area is 2(xy + yz + xz) times modelScale squared. For example, a 2x2x2
                // cube at scale 1.5 gives 24 * 2.25 = 54.
                float it = (float) (2 * (cube.size().field_1352 * cube.size().field_1351
                    + cube.size().field_1351 * cube.size().field_1350 + cube.size().field_1352 * cube.size().field_1350))
                    * modelScale * modelScale;
                dust.add((float) (world.x + entityX), (float) (world.y + entityY), (float) (world.z + entityZ),
                    it, CurseModels.cubeRgb(cube, baseTex));
            }
            // A cube at stage 8 or higher is skipped, but its dust has already been emitted above.
            if (stage >= NS) continue; // fully dissolved cubes are not drawn
            var consumer = bufferSource.getBuffer(net.minecraft.class_1921.method_23578(
                CurseModels.stageTex(dissolveTex(), tex, Math.max(0, stage))));
            // Pushed and popped so that renderCube cannot change the pose seen by the next cube.
            poseStack.method_22903();
            renderCube(poseStack, cube, consumer, light, overlay, red, green, blue, alpha);
            poseStack.method_22909();
        }
    }

    /** While dissolving, vertices near and past the dissolve front are darkened; in the glow pass they fade out completely. */
    @Override
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal,
                                     net.minecraft.class_4588 vertexConsumer, int packedLight, int packedOverlay,
                                     float red, float green, float blue, float alpha) {
        if (dissolve <= 0 || info == null) {
            super.createVerticesOfQuad(quad, poseState, normal, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }
        float fr = dissolve * 1.3f;
        for (var vertex : quad.vertices()) {
            var p = vertex.position();
            float lag = fr - info.order(p);
            // In the glow pass a vertex is at full strength while lag <= -0.3 and fully gone at
            // lag >= -0.15, so the glow vanishes before the front arrives. Otherwise the vertex
            // darkens from 1 at lag <= -0.24 down to 0.55 at lag >= 0.
            float fade = glowPass
                ? 1f - net.minecraft.class_3532.method_15363((lag + 0.3f) / 0.15f, 0f, 1f)
                : 1f - 0.45f * net.minecraft.class_3532.method_15363((lag + 0.12f) / 0.12f, 0f, 1f);
            // This counts vertices, not distinct points, so a corner shared by several quads
            // counts once per quad.
            if (lag > 0 && !glowPass) dissolvingVerts++;
            // Vertices are written already posed, with the dissolve fade applied to the color.
            var out = poseState.transform(new org.joml.Vector4f(p.x, p.y, p.z, 1.0f));
            vertexConsumer.method_23919(out.x, out.y, out.z,
                red * fade, green * fade, blue * fade, alpha,
                vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                normal.x, normal.y, normal.z);
        }
    }

    /**
     * Re-renders the model with the "_glowmask.png" texture at full brightness; the strength follows telegraph,
     * death and vanish state.
     */
    @Environment(EnvType.CLIENT)
    private final class GlowLayer extends GeoRenderLayer<T> {
        GlowLayer() { super(CurseRenderer.this); }

        @Override
        public void render(net.minecraft.class_4587 poseStack, T e, BakedGeoModel model,
                           net.minecraft.class_1921 renderType, net.minecraft.class_4597 bufferSource,
                           net.minecraft.class_4588 buffer, float partialTick, int packedLight, int packedOverlay) {
            // No glow in the ghost pass.
            if (lurkMode == 2) return;
            float tg = telegraph(e, partialTick);
            // With tg = 0 the glow is a steady 0.55. With tg = 1 it pulses between 0.865 and 1.0.
            float g = 0.55f + 0.45f * tg * (0.7f + 0.3f * (0.5f + 0.5f * net.minecraft.class_3532.method_15374(
                (e.field_6012 + partialTick) * (tg > 0 ? 1.4f : 0.2f))));
            float dyingGlow = dying(e, partialTick);
            // For example, dying at 0.5 gives a glow of 0.4.
            if (dyingGlow > 0) g = dyingGlow < 0.12f ? 1f : (1f - dyingGlow) * 0.8f; // brief flash, then fade out while dissolving
            float v = vanishing(e, partialTick);
            if (v > 0) g *= 1f - v; // glow fades together with the vanish
            // Near-zero glow is skipped rather than drawn as a black pass.
            if (g <= 0.01f) return;
            var glowType = net.minecraft.class_1921.method_23026(glowTex());
            var glowConsumer = bufferSource.getBuffer(glowType);
            // glowPass and glowTd must be set before reRender, because renderCubesOfBone and
            // createVerticesOfQuad read them. The finally clears the flag even if reRender throws.
            glowPass = true; glowTd = partialTick;
            try {
                // Full-bright light, brightness carried by the color multiplier.
                getRenderer().reRender(model, poseStack, bufferSource, e, glowType, glowConsumer,
                    partialTick, 0xF000F0, net.minecraft.class_4608.field_21444, g, g, g, 1.0f);
            } finally { glowPass = false; }
        }
    }
}
