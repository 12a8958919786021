/*
 * Client-side visuals for the Dagon boss. It registers the Dagon renderer and spawns per-tick sea
 * drips, effects when leaving the knocked state, and hurt splashes. It also computes a glow factor
 * per bone and runs the ash crumble after death. tick, phase and hurt return false for other
 * curses and true for a Dagon, so a caller can route by type. While GeckoLib walks the model,
 * DagonRenderer fills a TideAnchors slot, a belly pose and a foot probe from the bone matrices,
 * then uses them once the model is drawn. From the crumble tick on, ash() feeds one Ash effect per
 * Dagon, which simulates flakes until they settle and fade.
 */
package net.quatero.survival.client;

import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.HiddenActor;
import net.quatero.client.render.OmenView;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.boss.Dagon;
import net.quatero.survival.boss.DagonBreak;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.technique.dagon.client.TideAnchors;
import net.quatero.technique.dagon.client.TideNpcFx;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5617;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/** Dagon client side. */
@Environment(EnvType.CLIENT)
public final class DagonClient {
    private DagonClient() {}

    static final net.minecraft.class_5819 R = net.minecraft.class_5819.method_43047();

    /** Death tick at which the body starts crumbling to ash. */
    public static final int CRUMBLE_AT = 34;

    static void init() {
        // Binds the Dagon entity type from Bosses to a fresh DagonRenderer built from each
        // renderer context.
        EntityRendererRegistry.register(Bosses.DAGON, Ctx -> new DagonRenderer(Ctx));
    }

    static boolean tick(CurseEntity e) {
        if (!(e instanceof Dagon d)) return false;
        // The death check comes first, so a dying Dagon sheds ash even when hidden or far away;
        // hidden ones are only counted, and beyond 32 (as CurseClient.near measures it) nothing
        // spawns.
        if (d.field_6213 > 0) { ash(d); return true; }   // dissolving: just the death particles
        if (HiddenActor.hidden(d)) { hiddenTicks++; return true; } // hidden: only counted
        if (!CurseClient.near(d, 32)) return true;
        // A drip is tried every 9th tick with a 0.7 chance. f is the facing from method_43078 and
        // r the perpendicular (-z, 0, x) scaled to ±0.45 to pick a side; the drop starts 0.55 to
        // 1.55 above the feet with a small forward jitter.
        if (d.field_6012 % 9 == 0 && R.method_43057() < 0.7F) {
            // slow sea-drips down one side of the body
            class_243 f = class_243.method_1030(0, d.method_43078()), r = new class_243(-f.field_1350, 0, f.field_1352)
                    .method_1021(R.method_43056() ? 0.45 : -0.45);
            TideNpcFx.drip(d.method_19538().method_1019(r).method_1019(f.method_1021(R.method_43059() * 0.15))
                            .method_1031(0, 0.55 + R.method_43058() * 1.0, 0),
                    new class_243(R.method_43059() * 0.01, -0.02, R.method_43059() * 0.01), 0.03F + R.method_43057() * 0.02F);
            drips++;
        }
        return true;
    }

    static boolean phase(CurseEntity e, byte from, byte to) {
        if (!(e instanceof Dagon d)) return false;
        // Only leaving KNOCKED spawns anything: a crown, a ripple and an upward splash at the
        // feet. Entering KNOCKED, or a change that doesn't touch it, returns true with no effect.
        if (from == CurseEntity.KNOCKED || to == CurseEntity.KNOCKED) {
            class_243 at = d.method_19538().method_1031(0, 0.05, 0);
            if (to != CurseEntity.KNOCKED) { TideNpcFx.crown(at, 0.9F, 0.9F, 14); TideNpcFx.ripple(at, 0.3F, 2.4F, 22, 0.08F);
                TideNpcFx.splash(at.method_1031(0, 0.2, 0), new class_243(0, 0.12, 0), 18, 0.3F, 1.2F); crowns++; }
        }
        return true;
    }

    static boolean hurt(CurseEntity e) {
        if (!(e instanceof Dagon d)) return false;
        // The splash origin sits at 58% of the entity height.
        class_243 at = d.method_19538().method_1031(0, d.method_17682() * 0.58, 0);
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Aims toward the entity from method_1560 with the vertical part zeroed. If that is null,
        // or the flat offset's squared length is under 1e-6 (viewer straight overhead), it uses
        // the facing instead, so normalizing never divides by about zero.
        class_243 d2 = (mc.method_1560() == null) ? class_243.method_1030(0, d.method_43078())
                : mc.method_1560().method_19538().method_1020(at).method_18805(1, 0, 1);
        class_243 dir = d2.method_1027() < 1.0E-6 ? class_243.method_1030(0, d.method_43078()) : d2.method_1029();
        TideNpcFx.splash(at.method_1019(dir.method_1021(0.4)), dir.method_1021(0.08).method_1031(0, 0.06, 0), 10, 0.18F, 0.9F);
        for (int i = 0; i < 3; i++)                                   // a spray of dark blood
            QuateroParticle.spawnBudget("tide_blood", at.method_1031(R.method_43059() * 0.2, R.method_43059() * 0.25, R.method_43059() * 0.2),
                    dir.method_1021(0.05).method_1031(R.method_43059() * 0.04, 0.05 + R.method_43058() * 0.05, R.method_43059() * 0.04),
                    14 + R.method_43048(8)).size(0.07F, 0.04F).color(0x8A1A1A, 0x3A0808).gravity(0.05F);
        hurtSplashes++;
        return true;
    }

    /** Phases that count as mid-cast. */
    public static boolean casting(byte p) {
        // Thirteen phases count as casting; FLINCH, KNOCKED and any unlisted phase return false.
        return p == CurseEntity.TORRENT || p == CurseEntity.SWARM_CAST || p == CurseEntity.EEL_CAST
                || p == CurseEntity.CRAB_CAST || p == CurseEntity.FLOAT_UP || p == CurseEntity.SHIELD_UP
                || p == CurseEntity.SHIELD_HOLD || p == CurseEntity.BURST || p == CurseEntity.WAVE_CHARGE
                || p == CurseEntity.WAVE || p == CurseEntity.SIGN || p == CurseEntity.BELLY || p == CurseEntity.FLOOD;
    }

    /** Glow bones pulse while a cast is cued (or with the sea glow); the head and other bones get fixed factors. */
    static float glow(Dagon d, String bone, float td) {
        // Non-glow bones get a fixed factor (1.5 for head, 1 otherwise) and skip the cue and
        // sea-glow lookups.
        if (!bone.startsWith("glow_")) return bone.equals("head") ? 1.5F : 1F;
        // The cast pulse swings between 0.5 and 1.0 at (age + td) * 0.5 radians. It is 0 unless
        // OmenView.targetCue() holds and the phase is casting. The larger of it and seaGlow wins,
        // then it is scaled by 0.85, so a peak of 1.0 returns 0.85.
        float a = Math.max(OmenView.targetCue() && casting(d.phase())
                ? 0.75F + 0.25F * class_3532.method_15374((d.field_6012 + td) * 0.5F) : 0F,
                TideNpcFx.seaGlow(d.method_5628(), td));
        if (a > 0.02F) scaleGlowFrames++;
        return a * 0.85F;
    }

    static float dying(CurseEntity e, float td) {
        // Crumble progress from 0 to 1: (field_6213 - 34 + td) over dustTicks - 35, with a floor
        // of 1 on the divisor. With dustTicks 74, field_6213 54 and td 0.5 give 20.5 / 39 ≈ 0.53;
        // the clamp holds 0 before tick 34 and 1 past the end.
        if (e.field_6213 <= 0) return 0F;
        return class_3532.method_15363((e.field_6213 - 34 + td) / Math.max(1.0F, (e.dustTicks() - 34 - 1F)), 0F, 1F);
    }

    /**
     * Diagnostic counters bumped by the paths in this class; nothing here resets them. partMissing
     * keeps the name of the last key bone found missing.
     */
    public static int crowns, drips, anchorFrames, bellyFrames, ashBursts, ashFlakes, ashLanded, hurtSplashes, scaleGlowFrames,
            hiddenTicks, frames, partFrames, partMiss; public static String partMissing = "";

    /**
     * One Ash effect per Dagon, held weakly so the entry can go once the entity is no longer
     * referenced elsewhere.
     */
    private static final WeakHashMap<Dagon, Ash> ASH = new WeakHashMap<>();

    /** Crumbling: from the crumble tick on, the body sheds ash flakes (off the dust points when known) and wisps. */
    static void ash(Dagon d) {
        int t = d.field_6213;
        // Nothing happens before tick 34 (the CRUMBLE_AT value) or while DagonBreak.on("ash") is
        // true.
        if (t < 34 || DagonBreak.on("ash")) return;
        // Created and handed to Fx on the first crumble tick that gets here, then reused on every
        // later tick.
        Ash ash = ASH.computeIfAbsent(d, k -> { Ash a = new Ash(d.method_37908()); Fx.add(a, true); return a; });
        // The ash sound plays once, on exactly tick 34, one block above the feet.
        if (t == 34) {
            d.method_37908().method_8486(d.method_23317(), d.method_23318() + 1.0, d.method_23321(), Bosses.S_DAGON_ASH,
                    class_3419.field_15251, 1.4F, 1.0F, false);
            ashBursts++;
        }
        // pts packs four floats per point (x, y, z, weight) and rgb holds one colour per point; n
        // is how many entries are valid.
        CurseClient.DustState st = CurseClient.dustState(d);
        class_243 mid = d.method_19538().method_1031(0, d.method_17682() * 0.4, 0);
        class_243 wind = new class_243(0.02, 0, 0.008);
        if (st.seen && st.n > 0) {
            for (int i = 0; i < st.n; i++) {
                class_243 p = new class_243(st.pts[i * 4], st.pts[i * 4 + 1], st.pts[i * 4 + 2]);
                float w = st.pts[i * 4 + 3];
                int rgb = st.rgb[i];
                class_243 off = p.method_1020(mid);
                // Flakes drift away from the body's mid-height point; a point sitting right on it
                // gets no outward push.
                class_243 out = off.method_1027() > 1.0E-6 ? off.method_1029() : class_243.field_1353;
                // Heavier points shed more flakes, spread wider. Weight 100 gives 2 + 2 = 4 flakes
                // with spread 10/16 * 0.3 ≈ 0.19; weight 300 would give 9, capped to 7; from
                // weight 256 up the spread caps at 0.28.
                int n = Math.min(7, 2 + (int) (w / 40F));
                double spread = Math.min(0.28, Math.sqrt(w) / 16.0 * 0.3);
                for (int j = 0; j < n; j++)
                    ash.add(p.method_1031(R.method_43059() * spread, R.method_43059() * spread, R.method_43059() * spread),
                            out.method_1021(0.02 + R.method_43058() * 0.03).method_1019(wind)
                                    .method_1031(R.method_43059() * 0.012, 0.01 + R.method_43058() * 0.03, R.method_43059() * 0.012), rgb);
            }
        } else if (t < d.dustTicks()) {
            // no dust points this tick: shed from the body's box, lower as the dissolve goes on
            double prog = (double) (t - 34) / Math.max(1, d.dustTicks() - 34);
            for (int i = 0; i < 6; i++)
                ash.add(d.method_19538().method_1031((R.method_43058() - 0.5) * d.method_17681(),
                                d.method_17682() * (0.15 + R.method_43058() * (0.8 - 0.5 * prog)),
                                (R.method_43058() - 0.5) * d.method_17681()),
                        wind.method_1031(R.method_43059() * 0.015, 0.01 + R.method_43058() * 0.02, R.method_43059() * 0.015), 0x6E6864);
        }
        // Clearing n and seen means the next tick falls back to the box unless new points arrive,
        // so one set of points is never shed twice.
        st.n = 0; st.seen = false;
        // A smoke wisp every third tick until the dissolve ends.
        if (t % 3 == 0 && t < d.dustTicks())
            QuateroParticle.spawnBudget("curse_wisp",
                    d.method_19538().method_1031(R.method_43059() * 0.3, 0.4 + R.method_43058() * 1.4, R.method_43059() * 0.3),
                    wind.method_1031(0, 0.02, 0), 34).size(0.25F, 0.9F).color(0x4A4644, 0x1E1C1C).alpha(0.35F);
    }

    /** Renderer for Dagon: records bone anchors, the belly pose and the foot probe while the model draws. */
    @Environment(EnvType.CLIENT)
    public static final class DagonRenderer extends CurseRenderer<Dagon> {
        public DagonRenderer(class_5617.class_5618 ctx) { super(ctx, "dagon", "dagon", 1f, 0.75f); }
        /**
         * Names of bones that drew at least one cube this frame, checked after the draw.
         */
        private final java.util.Set<String> parts = new java.util.HashSet<>();

        @Override public void method_3936(Dagon e, float yaw, float td, class_4587 ms, class_4597 vcp, int light) {
            // Per-frame state is reset before super draws the model, because renderCubesOfBone
            // fills parts, anchors, feet and the belly pose during that call; everything read
            // after super belongs to this frame.
            bellySeen = false; parts.clear();
            // No anchor slot while dying, so dissolving frames record no anchors.
            anchors = e.field_6213 > 0 ? null : TideAnchors.slot(e);
            DagonGaitView.update(e, td); footSeen[0] = footSeen[1] = false;
            if (DagonGaitView.probe) {            // this frame's model space → NPC-local, for the foot probe
                // Inverting the incoming pose lets probeFoot turn a bone matrix into offsets from
                // the entity's render origin; px, py, pz are the interpolated position those
                // offsets get added to.
                probeInv.set(ms.method_23760().method_23761()).invert();
                class_243 o = e.method_30950(td); px = o.field_1352; py = o.field_1351; pz = o.field_1350;
            }
            super.method_3936(e, yaw, td, ms, vcp, light);
            // The gait sample needs both feet; a frame that measured only one skips it.
            if (DagonGaitView.probe && footSeen[0] && footSeen[1]) DagonGaitView.sample(e, td, footLow, footAnkle);
            frames++;
            // Part completeness (diagnostics): note the first key bone that didn't render this frame.
            if (!e.method_5767() && e.field_6213 <= 0) {
                partFrames++;
                for (String nm : new String[] { "head", "wing_l", "wing_r", "beard_0" })
                    if (!parts.contains(nm)) { partMiss++; partMissing = nm; break; }
            }
            if (anchors != null) anchorFrames++;
            // The belly overlay draws after the model, in the waist frame captured mid-draw, and
            // only when bellyStart is not NaN for this entity.
            if (bellySeen && !Double.isNaN(TideNpcFx.bellyStart(e.method_5628()))) {
                ms.method_22903();                // back into the belly's captured frame
                ms.method_23760().method_23761().set(bellyPose);
                ms.method_23760().method_23762().set(bellyNormal);
                TideNpcFx.belly(ms, vcp, light, e.method_5628(), td, 0.95F / 4F);
                ms.method_22909();
                bellyFrames++;
            }
            // Cleared so bone callbacks outside this method record no anchors.
            anchors = null;
        }

        /** Chest lurch while hurt: a short pitch offset that rises and falls over the hurt time. */
        @Override public void renderRecursively(class_4587 ms, Dagon e, GeoBone bone, net.minecraft.class_1921 rt,
                                                class_4597 vcp, net.minecraft.class_4588 buf, boolean re, float td,
                                                int light, int overlay, float r, float g, float b, float a) {
            // Applies to the chest only while hurt, alive and not in FLINCH. The angle is
            // sin(clamp((field_6235 - td) / 10) * π) * 7 degrees: at 5 it peaks at 7°, and at 0 or
            // at 10 and above it is 0.
            if (bone.getName().equals("chest") && e.field_6235 > 0 && e.field_6213 <= 0 && e.phase() != CurseEntity.FLINCH) {
                float s = class_3532.method_15374(class_3532.method_15363((e.field_6235 - td) / 10F, 0F, 1F)
                        * (float) Math.PI) * 7F;
                // Push and pop keep the rotation on the chest and its children; the early return
                // stops the subtree from being drawn twice.
                ms.method_22903();
                software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(ms, bone);
                ms.method_22907(net.minecraft.class_7833.field_40713.rotationDegrees(s));   // pitch
                software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(ms, bone);
                super.renderRecursively(ms, e, bone, rt, vcp, buf, re, td, light, overlay, r, g, b, a);
                ms.method_22909();
                return;
            }
            super.renderRecursively(ms, e, bone, rt, vcp, buf, re, td, light, overlay, r, g, b, a);
        }

        // Foot probe: the ankle pivot and the foot's lowest vertex, in world coords relative to the NPC's position.
        private final boolean[] footSeen = new boolean[2];
        /**
         * Index 0 is foot_r, index 1 any other foot_ bone. footLow holds the lowest world y and
         * footAnkle the pivot's world x, y, z.
         */
        private final double[] footLow = new double[2];
        private final double[][] footAnkle = new double[2][3];
        /**
         * probeInv and px, py, pz are set only on probe frames, which are also the only frames
         * where probeFoot runs.
         */
        private double px, py, pz; private final org.joml.Matrix4f probeInv = new org.joml.Matrix4f();
        /**
         * The anchor slot being filled this frame, or null.
         */
        private TideAnchors.A anchors;
        private final org.joml.Matrix4f bellyPose = new org.joml.Matrix4f();      // the belly's pose and
        private final org.joml.Matrix3f bellyNormal = new org.joml.Matrix3f();    // normal, captured at the waist
        /**
         * Set by the first waist bone each frame, so a repeated waist can't overwrite the captured
         * pose.
         */
        private boolean bellySeen;

        @Override public void renderCubesOfBone(class_4587 ms, GeoBone bone,
                                                class_4588 buffer, int light, int overlay, float r, float g, float b, float a) {
            // Hidden bones and bones without cubes don't count as drawn.
            if (!bone.isHidden() && !bone.getCubes().isEmpty()) parts.add(bone.getName());
            if (DagonGaitView.probe && bone.getName().startsWith("foot_")) probeFoot(ms, bone);
            TideAnchors.A pa = anchors;
            // Each case samples the current bone matrix through TideAnchors at fixed model
            // offsets, so anchors follow the animated pose; unlisted bones are ignored.
            if (pa != null) switch (bone.getName()) {
                case "head"    -> pa.head  = TideAnchors.point(ms, 0F, 38F, 0.5F);
                case "chest"   -> { pa.chest = TideAnchors.point(ms, 0F, 28F, 3.3F); pa.fwd = TideAnchors.dir(ms, 0F, 0F, 1F); pa.up = TideAnchors.dir(ms, 0F, 1F, 0F); }
                case "waist"   -> { pa.belly = TideAnchors.point(ms, 0F, 21.4F, 2.4F); pa.waist = TideAnchors.point(ms, 0F, 21.5F, -2.6F);
                    // The belly frame is the waist frame moved by (0, 1.325, 0.13) and turned 180°
                    // about field_40714. Copying the pose and normal inside push/pop leaves the
                    // stack as it was for the real cubes drawn below.
                    if (!bellySeen) { bellySeen = true; ms.method_22903(); ms.method_46416(0F, 1.325F, 0.13F);
                        ms.method_22907(net.minecraft.class_7833.field_40714.rotationDegrees(180F));
                        bellyPose.set(ms.method_23760().method_23761()); bellyNormal.set(ms.method_23760().method_23762());
                        ms.method_22909(); } }
                // forearm mid + elbow anchors; the arm axis is model −Y
                case "arm_r2"  -> { pa.rFore = TideAnchors.point(ms, -9.8F, 15.5F, 0F); pa.rElbow = TideAnchors.point(ms, -7.5F, 20.5F, 0F); pa.rArm = TideAnchors.dir(ms, 0F, -1F, 0F); }
                case "arm_l2"  -> { pa.lFore = TideAnchors.point(ms, 9.8F, 15.5F, 0F); pa.lElbow = TideAnchors.point(ms, 7.5F, 20.5F, 0F); pa.lArm = TideAnchors.dir(ms, 0F, -1F, 0F); }
                // hand root + palm anchors
                case "hand_r"  -> { pa.rHand = TideAnchors.point(ms, -7.5F, 9.9F, 0F); pa.rPalm = TideAnchors.point(ms, -5.4F, 9.6F, 0.3F); }
                case "hand_l"  -> { pa.lHand = TideAnchors.point(ms, 7.5F, 9.9F, 0F); pa.lPalm = TideAnchors.point(ms, 5.4F, 9.6F, 0.3F); }
                case "index_r" -> pa.rTip = TideAnchors.point(ms, -7.5F, 2.6F, 1.1F);   // the index fingertip
                default -> {}
            }
            super.renderCubesOfBone(ms, bone, buffer, light, overlay, r, g, b, a);
        }

        private void probeFoot(class_4587 ms, GeoBone bone) {
            // foot_r maps to 0; every other foot_ bone shares slot 1.
            int lm = bone.getName().equals("foot_r") ? 0 : 1;
            // Only the first matching bone per frame is measured.
            if (footSeen[lm]) return;
            footSeen[lm] = true;
            // probeInv times the bone matrix maps bone-local points to offsets from the entity
            // origin.
            org.joml.Matrix4f tf = new org.joml.Matrix4f(probeInv).mul(ms.method_23760().method_23761());
            // Stays at Double.MAX_VALUE if the bone has no vertices, so footLow then becomes py +
            // MAX_VALUE.
            double low = Double.MAX_VALUE;
            org.joml.Vector3f v = new org.joml.Vector3f();
            for (software.bernie.geckolib.cache.object.GeoCube c : bone.getCubes())
                for (software.bernie.geckolib.cache.object.GeoQuad q : c.quads()) {
                    if (q == null) continue;
                    for (software.bernie.geckolib.cache.object.GeoVertex vx : q.vertices())
                        low = Math.min(low, tf.transformPosition(v.set(vx.position())).y);
                }
            // The pivot, divided by 16, goes through the same transform to give the ankle point.
            tf.transformPosition(v.set(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F));
            footLow[lm] = py + low;
            footAnkle[lm][0] = px + v.x; footAnkle[lm][1] = py + v.y; footAnkle[lm][2] = pz + v.z;
        }
    }

    /** Ash flakes: tumbling slabs that fall, settle on the ground and fade out. */
    @Environment(EnvType.CLIENT)
    static final class Ash implements Fx.Effect {
        /**
         * Flake cap: add and addPure both drop new flakes silently once 900 are alive.
         */
        static final int MAX = 900;
        final net.minecraft.class_638 world;
        /**
         * Each flake is float[18]: 0–2 position, 3–5 velocity, 6–8 tumble axis, 9 angle, 10 spin
         * per tick, 11–13 size along x, y, z, 14 colour, 15 age, 16 landed flag, 17 ticks since
         * landing. A float holds any 24-bit RGB int exactly.
         */
        final java.util.List<float[]> flakes = new java.util.ArrayList<>();
        /**
         * quiet counts ticks with no flakes and is never reset, so the effect reports done after
         * 40 such ticks in total.
         */
        int age; int quiet;
        /**
         * The world must be a client world; any other type fails the cast.
         */
        Ash(net.minecraft.class_1937 w) { this.world = (net.minecraft.class_638) w; }

        /** Adds a smaller flake in exactly the given colour (no tint), without counting it. */
        void addPure(class_243 p, class_243 v, int col) {
            if (flakes.size() >= MAX) return;
            Vector3f axis = new Vector3f((float) R.method_43059(), (float) R.method_43059(), (float) R.method_43059()).normalize();
            // Base size 0.025–0.055, smaller than the 0.035–0.085 used by add; thickness is 0.28
            // of the base.
            float sz = 0.025F + R.method_43057() * 0.03F;
            flakes.add(new float[] { (float) p.field_1352, (float) p.field_1351, (float) p.field_1350,
                    (float) v.field_1352, (float) v.field_1351, (float) v.field_1350, axis.x, axis.y, axis.z,
                    R.method_43057() * 6.28F, (R.method_43057() - 0.5F) * 0.5F,
                    sz * (1F + R.method_43057()), sz * 0.28F, sz * (0.8F + R.method_43057() * 0.6F),
                    col, 0F, 0F, 0F });
        }

        void add(class_243 p, class_243 v, int col) {
            if (flakes.size() >= MAX) return;
            // slab flakes that TUMBLE as they fall (tilted, not flat): random axis, random start angle, small spin
            Vector3f axis = new Vector3f((float) R.method_43059(), (float) R.method_43059(), (float) R.method_43059()).normalize();
            float tint = 0.6F + R.method_43057() * 0.35F;       // how far the colour is pulled to ash-grey
            // About 15% of flakes mix 45% toward the fleck colour; the rest mix by tint toward one
            // of two ash tones, picked 60/40.
            int tfac = R.method_43057() < 0.15F ? CurseClient.mixRgb(col, 0x6A2A24, 0.45F)   // burnt fleck
                    : CurseClient.mixRgb(col, R.method_43057() < 0.6F ? 0xA8A29C : 0x7A746F, tint);
            float sz = 0.035F + R.method_43057() * 0.05F;       // flat slabs, thin in y
            flakes.add(new float[] {
                    (float) p.field_1352, (float) p.field_1351, (float) p.field_1350,
                    (float) v.field_1352, (float) v.field_1351, (float) v.field_1350,
                    axis.x, axis.y, axis.z, R.method_43057() * 6.28F, (R.method_43057() - 0.5F) * 0.5F,
                    sz * (1F + R.method_43057()), sz * 0.28F, sz * (0.8F + R.method_43057() * 0.6F), tfac,
                    0F, 0F, 0F /* age, landed, settled ticks */ });
            // Only add bumps ashFlakes; flakes from addPure aren't counted.
            ashFlakes++;
        }

        @Override public boolean tick() {
            age++;
            // Walks backwards so remove(i) doesn't shift flakes not yet visited.
            for (int i = flakes.size() - 1; i >= 0; i--) {
                float[] f = flakes.get(i);
                f[15]++;                 // age
                if (f[16] > 0F) { f[17]++; if (f[17] > 120F) { flakes.remove(i); } continue; } // settled: count down to removal
                f[4] -= 0.0045F;         // light gravity
                f[3] *= 0.97F; f[4] *= 0.975F; f[5] *= 0.97F; // air drag
                // Swirl shifts x and z by up to 0.006 along a sine of age and angle; it moves the
                // position but never enters the velocity.
                float swirl = class_3532.method_15374(f[15] * 0.35F + f[9]) * 0.006F;
                float prevY = f[1];
                f[0] += f[3] + swirl; f[1] += f[4]; f[2] += f[5] - swirl * 0.5F; // gentle tumble drift
                f[9] += f[10];
                // Flakes below the world's bottom (method_31607) are dropped.
                if (f[1] < world.method_31607()) { flakes.remove(i); continue; }
                // touching a solid or fluid block: look for the floor under the path and settle on it
                class_2338 at = class_2338.method_49637(f[0], f[1] - 0.02, f[2]);
                // Probes 0.02 below the flake; the flake keeps flying only if that block has an
                // empty collision shape and no fluid.
                if (!(world.method_8320(at).method_26220(world, at).method_1110()
                        && world.method_8316(at).method_15769())) {
                    // Looks for a floor from last tick's height down across this tick's drop plus
                    // 0.1, stopping at fluid.
                    double floorY = GroundSnap.y(world, f[0], prevY, f[2], prevY - f[1] + 0.1, GroundSnap.Fluid.STOP);
                    // With no floor, or still more than 0.02 above it, the flake keeps falling. It
                    // is removed instead if no floor was found and the spot isn't free, or if it
                    // is older than 220 ticks.
                    if (Double.isNaN(floorY) || f[1] > floorY + 0.02) {
                        if (Double.isNaN(floorY) && !GroundSnap.free(world, f[0], f[1], f[2], GroundSnap.Fluid.IGNORE)
                                || f[15] > 220F) { flakes.remove(i); } // stuck inside a block, or too old
                        continue;
                    }
                    // settle just above the floor so it doesn't z-fight with it
                    f[1] = (float) floorY + 0.004F + R.method_43057() * 0.004F;
                    // Landing flattens the flake (angle 0, axis +y), and render then swaps in a
                    // yaw taken from x.
                    f[16] = 1F; f[9] = 0F; f[6] = 0F; f[7] = 1F; f[8] = 0F; ashLanded++;
                }
                if (f[15] > 220F) { flakes.remove(i); }                 // safety cap
            }
            if (flakes.isEmpty()) quiet++;
            return quiet < 40;           // done a while after the last flake is gone
        }

        @Override public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
            if (flakes.isEmpty()) return;
            var buf = Draw.begin(net.minecraft.class_757.method_34543(), Draw.WHITE, Draw.Blend.ALPHA, true, true);
            var mat = ms.method_23760().method_23761();
            Quaternionf q = new Quaternionf();
            var c = new Vector3f[8]; for (int j = 0; j < 8; j++) c[j] = new Vector3f();
            for (float[] f : flakes) {
                // Alpha factor k: airborne flakes fade in over 3 ticks. Settled ones stay full
                // until settled tick 70 and reach 0 at 120, when tick removes them; tick 95 gives
                // 0.5.
                float k = f[16] > 0F ? class_3532.method_15363(1F - (f[17] - 70F) / 50F, 0F, 1F) // settled: wither in place
                        : class_3532.method_15363(f[15] / 3F, 0F, 1F);  // airborne: fade in
                if (k <= 0.02F) continue;
                // Positions move along velocity by td and are made camera-relative; settled flakes
                // ignore vertical velocity.
                float fx = f[0] + f[3] * td - (float) cp.field_1352;
                float fy = f[1] + (f[16] > 0F ? 0F : f[4] * td) - (float) cp.field_1351; // settled: stay put
                float fz = f[2] + f[5] * td - (float) cp.field_1350;
                float spin = f[9] + f[10] * td;
                q.identity().rotateAxis(spin, f[6], f[7], f[8]);
                if (f[16] > 0F) q.identity().rotateY(f[0] * 13.7F); // settled: fixed random yaw (x as seed)
                // Half-extents: f[11] along x, the thin f[12] along y, f[13] along z.
                float h = f[11] / 2F, d = f[12] / 2F, w = f[13] / 2F;
                int n = 0;
                // The corner index is 4·(sx>0) + 2·(sy>0) + (sz>0), so c[2], c[3], c[7] and c[6]
                // are the four +y corners that make the top face.
                for (int sx = -1; sx <= 1; sx += 2) for (int sy = -1; sy <= 1; sy += 2) for (int sz = -1; sz <= 1; sz += 2)
                    c[n++].set(sx * h, sy * d, sz * w).rotate(q).add(fx, fy, fz);
                // world light at the flake: block light, or sky light dimmed by the sky darkness
                int fl = net.minecraft.class_761.method_23794(world, class_2338.method_49637(f[0], f[1] + 0.1, f[2]));
                // shade runs from 0.35 in full darkness to 1 at full light.
                float shade = 0.35F + 0.65F * (java.lang.Math.max(net.minecraft.class_765.method_24186(fl),
                        net.minecraft.class_765.method_24187(fl) * (1F - world.method_8594() / 15F)) / 15F);
                int ic = (int) f[14];
                face(buf, mat, c[2], c[3], c[7], c[6], ic, k, shade, q, 0, 1, 0);   // top (+y)
                face(buf, mat, c[0], c[4], c[5], c[1], ic, k, shade, q, 0, -1, 0);  // bottom
                face(buf, mat, c[4], c[6], c[7], c[5], ic, k, shade, q, 1, 0, 0);   // right
                face(buf, mat, c[0], c[1], c[3], c[2], ic, k, shade, q, -1, 0, 0);  // left
                face(buf, mat, c[1], c[5], c[7], c[3], ic, k, shade, q, 0, 0, 1);   // +z
                face(buf, mat, c[0], c[2], c[6], c[4], ic, k, shade, q, 0, 0, -1);  // -z
            }
            Draw.end();
        }
        /**
         * Scratch vector shared by every face call, so face is not re-entrant.
         */
        private static final Vector3f N = new Vector3f();
        private static void face(net.minecraft.class_287 buf, org.joml.Matrix4f mat, Vector3f a, Vector3f b, Vector3f cc,
                                 Vector3f dd, int col, float k, float shade, Quaternionf q, float nx, float ny, float nz) {
            // Brightness comes from the rotated normal: an upright top face gets 0.7 + 0.3 = 1.0,
            // a bottom face gets 0.4 clamped up to 0.55, and either is then multiplied by shade.
            float l = class_3532.method_15363(0.7F + 0.3F * N.set(nx, ny, nz).rotate(q).y + 0.06F * N.x, 0.55F, 1F) * shade;
            int rr = Math.min(255, (int) (((col >> 16) & 0xFF) * l)), g = Math.min(255, (int) (((col >> 8) & 0xFF) * l)),
                    b2 = Math.min(255, (int) ((col & 0xFF) * l));
            // Alpha is k scaled to a byte in the top bits, so k 0.5 gives 127.
            int ali = (int) (k * 255F) << 24 | rr << 16 | g << 8 | b2;
            // One quad, with corners in the given order and UVs at the four texture corners.
            Draw.vtx(buf, mat, a.x, a.y, a.z, 0F, 0F, ali);
            Draw.vtx(buf, mat, b.x, b.y, b.z, 1F, 0F, ali);
            Draw.vtx(buf, mat, cc.x, cc.y, cc.z, 1F, 1F, ali);
            Draw.vtx(buf, mat, dd.x, dd.y, dd.z, 0F, 1F, ali);
        }
    }
}
