/*
 * Drives the client-side body effects of the blood technique for every use tracked in
 * BloodFx.BODIES. onSelf turns networked state events into fields on the per-use body record and
 * fires one-off particles, rings, screen effects and looping sounds. tick reads those fields to
 * emit steam, flame and drop particles. afterLivingModel layers face, fist and vein textures over
 * the entity model. render draws the orbiting orbs, the hand blade and the slash arcs. Timed
 * states are stored as end times (stackUntil, edgeUntil) and compared against the current time,
 * and the SLASHES list is shared by slash, tick and render.
 */
package net.quatero.technique.blood.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.PostFx;
import net.quatero.technique.blood.BloodModule;
import net.quatero.technique.blood.BloodNet;
import net.quatero.technique.blood.BloodSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.joml.Matrix4f;

/**
 * 血液術の身体側クライアント演出。
 * 責務: 状態イベントの反映({@link #onSelf})、体表の粒子({@link #tick})、モデルへの後処理({@link #afterLivingModel})、
 * 体外に表れる血の描画({@link #render})。
 */
@Environment(EnvType.CLIENT)
final class BloodBody {
    private BloodBody() {}

    /**
     * 心拍の強さ(0..1)。二峰の拍動で、周期は通常 14、stack 中は 9。
     */
    static float heartbeat(double t, boolean stack) {
        // Example: unstacked, t = 14.28 gives phase 0.02, the first peak, so s = 1 and the result
        // caps at 1.0. At t = 2.8 the phase is 0.2, so only the weaker second peak counts, giving
        // about 0.6.
        double period = stack ? 9.0 : 14.0;
        double phase = (t % period) / period;
        double s = Math.exp(-Math.pow((phase - 0.02) / 0.035, 2));
        double d = Math.exp(-Math.pow((phase - 0.2) / 0.035, 2));
        return (float) Math.min(1.0, s + 0.6 * d);
    }

    /** 血技の状態イベント: 状態を更新し、即時の演出(粒子/リング/フラッシュ/揺れ)と追従ループ音を張る。 */
    static void onSelf(class_310 mc, class_1297 viewer, int useId, int kind, int arg, double t) {
        // Closures created below look the body up again through BODIES by use id, so they notice
        // when it is removed.
        var body = BloodFx.body(useId);
        switch (kind) {
            case BloodNet.SELF_SCALE_ON -> {
                body.scale = true;
                body.scaleAt = t;
                // The null check keeps a repeated SCALE_ON from starting a second heartbeat loop.
                // SCALE_OFF clears beat, so the next ON starts a fresh one.
                if (viewer != null && body.beat == null) {
                    // The loop's keep-alive test rereads BODIES, so the sound ends once the body
                    // is gone or scale becomes false.
                    body.beat = Sfx.follow(BloodSounds.SCALE_BEAT, 0.35f, viewer, () -> {
                        var b = BloodFx.BODIES.get(useId);
                        return b != null && b.scale;
                    });
                }
                if (viewer != null) {
                    BloodFx.groundRing(viewer.method_19538(), t, 10, 0.3f, 2.2f, 0xFF5040, 0.7f);
                    for (int i = 0; i < BloodFx.n(8, 5, 2); i++)
                        steam(viewer, false);
                }
            }
            case BloodNet.SELF_SCALE_OFF -> {
                body.scale = false;
                body.beat = null;
                // -1 ends any running stack, since every stack check has the form t < stackUntil.
                body.stackUntil = -1;
            }
            case BloodNet.SELF_STACK_ON -> {
                // arg is a duration added to the event time. With t = 100 and arg = 40, tick and
                // the model overlay treat the body as stacking until t reaches 140.
                body.stackUntil = t + arg;
                body.stackAt = t;
                // Stacking also forces scale on, so veins and steam continue after the stack ends.
                body.scale = true;
                if (viewer != null) {
                    BloodFx.groundRing(viewer.method_19538(), t, 12, 0.3f, 3.2f, 0xFF3A2A, 0.85f);
                    BloodFx.RINGS.add(new BloodFx.Ring(viewer.method_19538().method_1031(0, viewer.method_17682() * 0.55, 0), null, t, 6, 0.2f, 1.1f, 0xE04A3A, 0.35f, true));
                    for (int i = 0; i < BloodFx.n(12, 8, 4); i++)
                        flame(viewer);
                    float nearScreen = BloodFx.nearScreen(viewer.method_19538(), 12);
                    if (nearScreen > 0f) {
                        var p = Fx.project(viewer.method_19538().method_1031(0, 1.0, 0));
                        // The shock is skipped when projection returns null. Its strength is 0.12
                        // plus 0.12 per unit of nearScreen, for example 0.18 at 0.5.
                        if (p != null) PostFx.shock(p[0], p[1], 0.12f + 0.12f * nearScreen, 8);
                    }
                    // Shake, FOV kick and flash apply only when viewer is the entity held in
                    // mc.field_1724.
                    if (viewer == mc.field_1724) {
                        PostFx.shake(0.22f, 6);
                        PostFx.kickFov(0.025f * PostFx.motion(0.3f), 2, 8);
                        PostFx.flash(0x6A0408, 0.18f, 4);
                    }
                }
            }
            case BloodNet.SELF_RECOIL -> {
                body.recoilUntil = t + arg;
                // Recoil cancels any stack at once; recoilUntil is only stored here.
                body.stackUntil = -1;
            }
            case BloodNet.SELF_EDGE_ON -> {
                body.edgeUntil = t + arg;
                body.edgeAt = t;
                if (viewer != null) {
                    // The blade loop keeps playing while BloodFx.now() is before edgeUntil, so
                    // both EDGE_OFF (which sets -1) and the timeout stop it.
                    body.edge = Sfx.follow(BloodSounds.EDGE, 0.35f, viewer, () -> {
                        var b = BloodFx.BODIES.get(useId);
                        return b != null && BloodFx.now() < b.edgeUntil;
                    });
                    var hand = BloodAnchors.rHand(viewer, 1f);
                    for (int i = 0; i < BloodFx.n(14, 9, 4); i++) {
                        var vertex = hand.method_1019(BloodFx.rnd(0.35));
                        var dir = hand.method_1020(vertex).method_1021(0.3);
                        BloodFx.drop(vertex, dir, 0.012f, 4, 0.1f, 4);
                    }
                }
            }
            case BloodNet.SELF_EDGE_OFF -> {
                body.edgeUntil = -1;
                if (viewer != null) {
                    BloodFx.spray(BloodAnchors.rHand(viewer, 1f), new class_243(0, -1, 0),
                            BloodFx.n(18, 11, 5), 0.6, 0.08, 0.018f, 20);
                }
            }
            case BloodNet.SELF_OPEN -> {
                body.openAt = t;
                if (viewer != null) {
                    BloodFx.spray(BloodAnchors.rHand(viewer, 1f), new class_243(0, 0.3, 0),
                            BloodFx.n(20, 12, 6), 0.7, 0.1, 0.02f, 16);
                }
            }
            case BloodNet.SELF_PRODUCE_ON -> body.produce = true;
            case BloodNet.SELF_PRODUCE_OFF -> {
                body.produce = false;
                // Ending production also releases the blood:produce animation held under this use
                // id.
                Anim.release(useId, "blood:produce");
            }
            case BloodNet.SELF_RECOVER -> {
                body.recoverAt = t;
            }
            case BloodNet.SELF_AWAKEN -> {
                // arg == 1 selects choso, which enables the face mark and raises an orb parameter
                // from 0.06 to 0.12. Any other value clears it.
                body.choso = arg == 1;
                body.awakenAt = t;
                if (viewer != null) {
                    // 足元に二重のリング、周囲から血滴が噴き上がる
                    BloodFx.groundRing(viewer.method_19538(), t, 30, 0.5f, 9f, 0xFF3A2A, 0.85f);
                    // The second ring starts 8 later than the first and is smaller, so the two
                    // read as a double ring.
                    BloodFx.groundRing(viewer.method_19538(), t + 8, 30, 0.5f, 6f, 0xFFE6D8, 0.6f);
                    for (int i = 0; i < BloodFx.n(48, 28, 12); i++) {
                        // Drops start on a ring 0.9 plus a scaled BloodFx.f() from the feet, with
                        // a small inward velocity and a larger upward one.
                        double ang = BloodFx.f() * Math.PI * 2, rad = 0.9 + BloodFx.f() * 1.6;
                        var at = viewer.method_19538().method_1031(Math.cos(ang) * rad, 0.05, Math.sin(ang) * rad);
                        BloodFx.drop(at, new class_243(-Math.cos(ang) * 0.02, 0.16 + BloodFx.f() * 0.12, -Math.sin(ang) * 0.02), 0.016f, 26, 0f, 1);
                    }
                    for (int i = 0; i < BloodFx.n(10, 6, 3); i++)
                        flame(viewer);
                }
                if (viewer == mc.field_1724) {
                    // For the local entity only, the awaken time is recorded for BloodHud and the
                    // flash and shake are added.
                    BloodHud.awakenAt = t;
                    PostFx.flash(0xC8141E, 0.5f, 12);
                    PostFx.shake(0.4f * PostFx.motion(0.3f), 18);
                }
            }
            case BloodNet.SELF_FILL -> body.fillAt = t;
            case BloodNet.SELF_KIND -> body.choso = arg == 1;
            case BloodNet.SELF_SPLASH -> {
                if (viewer != null && BloodFx.R.method_43048(2) == 0) {
                    // 体の中ほどから落ちる血滴
                    BloodFx.drop(viewer.method_19538().method_1031(BloodFx.R.method_43059() * 0.3,
                            viewer.method_17682() * 0.5, BloodFx.R.method_43059() * 0.3),
                            new class_243(0, -0.02, 0), 0.02f, 16, 0f, 2);
                }
            }
            // orbs is the count render draws around the body; 0 hides them.
            case BloodNet.SELF_ORBS -> body.orbs = arg;
        }
    }

    /** 体から昇る蒸気 -- 肩口(アンカーが無ければ胴の上部)か頭頂から立ち上る。 */
    static void steam(class_1297 entity, boolean stack) {
        BloodAnchors.A a = BloodAnchors.get(entity);
        class_243 side;
        if (a != null) {
            // With anchors, one shoulder is chosen by BloodFx.f() and lifted 0.12. Without them,
            // the point is 80% of entity height.
            side = (BloodFx.f() < 0.5 ? a.rShoulder : a.lShoulder).method_1031(0, 0.12, 0);
        } else
            side = entity.method_19538().method_1031(0, entity.method_17682() * 0.8, 0);
        // This override runs after the shoulder choice, so some puffs start just above the head
        // whether or not anchors exist.
        if (BloodFx.f() < 0.3) side = entity.method_19538().method_1031(0, entity.method_17682() + 0.05, 0); // 頭頂から
        var vertex = side.method_1019(BloodFx.rnd(0.08));
        var dir = new class_243(BloodFx.R.method_43059() * 0.006, 0.03 + BloodFx.f() * 0.02, BloodFx.R.method_43059() * 0.006);
        // Stacking raises two puff parameters, from 0.6 to 0.8 and from 0.16 to 0.22.
        BloodFx.puff(vertex, dir, 22 + BloodFx.R.method_43048(10), 0.15f, stack ? 0.8f : 0.6f, 0xF0DADA, stack ? 0.22f : 0.16f, false);
        // steamPuffs counts both steam and flame puffs.
        BloodFx.steamPuffs++;
    }

    /**
     * 炎 -- 体の向きに対する左右どちらかの横から、足元付近で火が吹き上がる。
     */
    static void flame(class_1297 entity) {
        class_243 base = entity.method_19538();
        // heading is built from field_6283 for class_1309 instances and from method_36454 for any
        // other entity.
        class_243 heading = class_243.method_1030(0,
                entity instanceof class_1309 living ? living.field_6283 : entity.method_36454());
        // Swapping the two horizontal components of heading and flipping one sign gives a vector
        // perpendicular to it in the horizontal plane, used as the sideways axis.
        class_243 side = new class_243(-heading.field_1350, 0, heading.field_1352);
        double lr = BloodFx.f() < 0.5 ? -1 : 1;
        var vertex = base.method_1019(side.method_1021(lr * (0.35 + BloodFx.f() * 0.25)))
                .method_1019(heading.method_1021((BloodFx.f() - 0.5) * 0.4))
                .method_1031(0, 0.1 + BloodFx.f() * 0.3, 0);
        BloodFx.puff(vertex, new class_243(side.field_1352 * lr * 0.01, 0.07 + BloodFx.f() * 0.05, side.field_1350 * lr * 0.01),
                10 + BloodFx.R.method_43048(6), 0.25f, 0.55f, 0xFF3A20, 0.55f, true);
        BloodFx.steamPuffs++;
    }

    /**
     * Runs over every tracked body and skips ids the world cannot resolve or whose entity fails
     * method_5805. Expired slashes are pruned at the end.
     */
    static void tick(class_310 mc, double t) {
        for (var entry : BloodFx.BODIES.entrySet()) {
            var entity = mc.field_1687.method_8469(entry.getKey());
            if (entity == null || !entity.method_5805()) continue;
            var body = entry.getValue();
            // firstPersonSelf suppresses surface steam, flame and blade drops that would sit in
            // the camera; produce drops still spawn.
            boolean firstPersonSelf = BloodAnchors.firstPersonSelf(entity);
            boolean stacking = t < body.stackUntil;
            // 体表からの蒸気/炎(自身一人称では出さない)
            if (!firstPersonSelf && BloodFx.q() > 0) {
                // Stacking takes precedence and emits flame plus stack steam. Plain scale steam is
                // tried only when not stacking, and all of this requires BloodFx.q() > 0.
                if (stacking) {
                    if (BloodFx.R.method_43048(2) == 0) flame(entity);
                    if (BloodFx.R.method_43048(3) == 0) steam(entity, true);
                } else if (body.scale && BloodFx.R.method_43048(5) == 0) steam(entity, false);
            }
            // 生成中: 胸の周りから血滴が内側へ寄っていく
            if (body.produce && BloodFx.R.method_43048(2) == 0) {
                var chest = BloodAnchors.chest(entity, 1f);
                double ang = BloodFx.f() * Math.PI * 2;
                var vertex = chest.method_1031(Math.cos(ang) * 0.5, BloodFx.R.method_43059() * 0.2, Math.sin(ang) * 0.5);
                BloodFx.drop(vertex, new class_243(-Math.cos(ang) * 0.05, 0.01, -Math.sin(ang) * 0.05), 0.014f, 9, 0.1f, 4);
            }
            // 血刃: 右手の先から横方向へ血滴が散る
            if (!firstPersonSelf && t < body.edgeUntil && BloodFx.R.method_43048(2) == 0) {
                BloodAnchors.A a = BloodAnchors.get(entity);
                if (a != null) {
                    // The blade tip is 0.3 along rArm past rHand.
                    var blade = a.rHand.method_1019(a.rArm.method_1021(0.3));
                    // Drops fly 0.12 to either side along a normalized axis derived from rArm and
                    // straight up, plus 0.04 upward.
                    var dir = a.rArm.method_1036(new class_243(0, 1, 0)).method_1029()
                            .method_1021(0.12 * (BloodFx.R.method_43056() ? 1 : -1)).method_1031(0, 0.04, 0);
                    BloodFx.drop(blade, dir, 0.01f, 10, 0f, 1);
                }
            }
        }
        // render draws slashes only up to age 5; here they are removed once past 6.
        SLASHES.removeIf(s -> t - s.born > 6); // 斬撃弧を6経過で破棄
    }

    /**
     * Fist textures for stacking, chosen by the slim check below.
     */
    static final class_2960 FIST_WIDE = Draw.tex("entity/blood_fist_wide");
    static final class_2960 FIST_SLIM = Draw.tex("entity/blood_fist_slim");

    /**
     * モデル描画後の重ね描き -- 顔の印、stack 中の拳、心拍に合わせて脈打つ血管パターンを重ねる。
     */
    static void afterLivingModel(class_1309 entity, class_922<?, ?> modelRenderer, class_4587 vertex,
                                  class_4597 vcp, int light, float td) {
        // Anchors are captured before the null-body return, so every rendered living entity gets
        // anchors whether or not it has blood state.
        BloodAnchors.capture(entity, modelRenderer, vertex);
        var body = BloodFx.BODIES.get(entity.method_5628());
        if (body == null) return;
        double t = ClientState.time(td);
        boolean stacking = t < body.stackUntil;
        // slim is true only for class_742 instances whose method_3121 returns "slim"; every other
        // entity uses the wide textures.
        boolean slim = entity instanceof class_742 player && "slim".equals(player.method_3121());
        // The face mark needs both the choso flag and the config switch.
        if (body.choso && BloodModule.CONFIG.bloodFaceMark) {
            modelRenderer.method_4038().method_2828(vertex,
                    vcp.getBuffer(class_1921.method_23580(BloodDraw.MARK)), light,
                    class_4608.field_21444, 1, 1, 1, 1);
            BloodFx.faceMarkFrames++;
        }
        if (stacking) {
            modelRenderer.method_4038().method_2828(vertex,
                    vcp.getBuffer(class_1921.method_23580(slim ? FIST_SLIM : FIST_WIDE)), light,
                    class_4608.field_21444, 1, 1, 1, 1);
        }
        if (body.scale || stacking) {
            float pulse = heartbeat(t, stacking);
            // sinceStart counts from the later of scaleAt and stackAt, so a stack starting during
            // scale restarts the fade-in boost.
            double sinceStart = t - Math.max(body.scaleAt, body.stackAt);
            // Example: unstacked at a beat peak right at start gives 0.32 + 0.5 + 0.6 = 1.42,
            // capped to 1.2. Stacked between beats, 10 or more after start, gives 0.55.
            float alpha = Math.min(1.2f,
                    (stacking ? 0.55f : 0.32f) + pulse * (stacking ? 0.55f : 0.5f)
                            + (sinceStart < 10 ? (float) (1 - sinceStart / 10) * 0.6f : 0));
            var tex = stacking
                    ? (slim ? BloodDraw.STACK_SLIM : BloodDraw.STACK_WIDE)
                    : (slim ? BloodDraw.VEINS_SLIM : BloodDraw.VEINS_WIDE);
            // Drawn with fixed light 0xF000F0 instead of the passed light, and colour (alpha,
            // 0.85·alpha, 0.85·alpha), so it shifts toward red as it brightens.
            modelRenderer.method_4038().method_2828(vertex,
                    vcp.getBuffer(class_1921.method_23026(tex)), 0xF000F0,
                    class_4608.field_21444, alpha, alpha * 0.85f, alpha * 0.85f, 1);
            BloodFx.veinFrames++;
        }
    }

    @Environment(EnvType.CLIENT)
    record Slash(class_243 at, class_243 dir, double born) {}

    /**
     * Filled by slash, pruned by tick and read by render.
     */
    static final List<Slash> SLASHES = new ArrayList<>();

    static void slash(class_1297 victim, class_243 normal, double t) {
        // Centres the arc on a point taken from the victim's method_5829, with the given normal,
        // stamped with time t.
        SLASHES.add(new Slash(victim.method_5829().method_1005(), normal, t));
    }

    /**
     * 体外の血の描画 -- 周回する血の球、右手から伸びる血刃、斬撃の弧。
     */
    static void render(class_310 mc, class_4587 matrices, class_4184 camera, class_243 cp, double t, float tickDelta) {
        // Every position below has cp subtracted before it is passed with this matrix.
        Matrix4f matrix = matrices.method_23760().method_23761();
        if (!BloodFx.BODIES.isEmpty()) {
            // vc is begun lazily by the first orb or blade and shared by both, so one LIQUID batch
            // holds them all and end runs only if begin did.
            class_287 vc = null;
            // Blades are collected in this pass and drawn after all orbs, first as liquid strips
            // and then as glow cores.
            var tails = new ArrayList<Object[]>(); // {hand, dir, progress, selfFirstPerson}
            for (var entry : BloodFx.BODIES.entrySet()) {
                var entity = mc.field_1687.method_8469(entry.getKey());
                if (!(entity instanceof class_1309) || !entity.method_5805()) continue;
                var body = entry.getValue();
                boolean firstPersonSelf = BloodAnchors.firstPersonSelf(entity);
                // 体の周りを回る血の球
                // 自身一人称では描かない
                if (body.orbs > 0 && !firstPersonSelf) {
                    if (vc == null) vc = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
                    var center = entity.method_30950(tickDelta);
                    for (int i = 0; i < body.orbs; i++) {
                        // Orbs are evenly spaced and turn together: 3 orbs sit 120 degrees apart
                        // at radius 0.62, the ring turning 0.05 rad per time unit, each bobbing
                        // ±0.06 around 47% of height.
                        double ang = Math.PI * 2 * i / body.orbs + t * 0.05;
                        var orbit = center.method_1031(Math.cos(ang) * 0.62,
                                entity.method_17682() * 0.47 + Math.sin(t * 0.12 + i) * 0.06, Math.sin(ang) * 0.62);
                        BloodDraw.drop(vc, matrix, orbit.method_1020(cp), new class_243(-Math.sin(ang), 0, Math.cos(ang)).method_1021(0.02),
                                0.07f, 1.0f, body.choso ? 0.12f : 0.06f, 1);
                    }
                    BloodFx.externalOrbFrames++;
                }
                if (t < body.edgeUntil) {
                    // 自身一人称では三人称アンカーを使わず、ビュー空間の位置を根にする
                    class_243 hand, dir;
                    if (firstPersonSelf) {
                        // In first person the root and a point further ahead are both
                        // camera-relative, and their difference is normalized into dir.
                        hand = BloodAnchors.view(camera, 0.30f, -0.30f, -0.55f);
                        dir = BloodAnchors.view(camera, 0.24f, -0.18f, -1.1f).method_1020(hand).method_1029();
                    } else {
                        BloodAnchors.A a = BloodAnchors.get(entity);
                        hand = a != null ? a.rHand : BloodFx.handGuess(entity, tickDelta, 1);
                        dir = a != null ? a.rArm : ((class_1309) entity).method_5828(tickDelta);
                    }
                    // The blade grows over 5 after edgeAt and is eased by a cubic curve on the
                    // next line; halfway gives 1 - 0.5³ = 0.875.
                    double progress = class_3532.method_15350((t - body.edgeAt) / 5, 0, 1);
                    tails.add(new Object[]{hand, dir, 1 - Math.pow(1 - progress, 3), firstPersonSelf});
                    BloodFx.edgeFrames++;
                }
            }
            if (vc == null && !tails.isEmpty()) vc = BloodDraw.begin(BloodDraw.Kind.LIQUID, Draw.Blend.ALPHA, true);
            for (var tail : tails) {
                var hand = (class_243) tail[0];
                var dir = (class_243) tail[1];
                double tp = (double) tail[2];
                double reach = (boolean) tail[3] ? 0.42 : 0.62; // 自身一人称では短く
                var pts = new ArrayList<class_243>();
                // Seven points run from 0.04 behind the hand to reach·tp ahead. The seven widths
                // below must stay in step with this loop count; they taper to 0 at the tip.
                for (int i = 0; i <= 6; i++)
                    pts.add(hand.method_1019(dir.method_1021(-0.04 + reach * tp * i / 6)).method_1020(cp));
                BloodDraw.strip(vc, matrix, pts, new double[]{0.14, 0.2, 0.19, 0.17, 0.13, 0.07, 0},
                        BloodDraw.fill(pts.size(), 1), 2.5f, true, 0.22f, (float) ((t * 0.45) % 1), 0);
            }
            if (vc != null) BloodDraw.end();
            if (!tails.isEmpty()) {
                // 血刃の芯: 細い発光線 + 明滅するalpha
                var vcL = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
                for (var tail : tails) {
                    var hand = (class_243) tail[0];
                    var dir = (class_243) tail[1];
                    double tp = (double) tail[2];
                    double reach = (boolean) tail[3] ? 0.42 : 0.62;
                    // The core line runs from 0.05 ahead of the hand to the blade tip.
                    var pts = java.util.List.of(hand.method_1019(dir.method_1021(0.05)).method_1020(cp),
                            hand.method_1019(dir.method_1021(reach * tp)).method_1020(cp));
                    // flick swings between 0.4 and 1.0 and scales both end alphas.
                    float flick = 0.7f + 0.3f * (float) Math.sin(t * 3.1);
                    BloodDraw.strip(vcL, matrix, pts, new double[]{0.035, 0.01}, new double[]{0.85 * flick, 1.0 * flick}, 2.0f, false, 0, 0, 0xFF9A80);
                }
                Draw.end();
            }
        }
        // The slash pass does not depend on BODIES and opens its own glow batch only when slashes
        // exist.
        if (SLASHES.isEmpty()) return;
        var vc = Draw.glow(Draw.LINE, Draw.Blend.ADD, true);
        for (var s : SLASHES) {
            double age = t - s.born;
            // Slashes aged between 5 and 6 are skipped here until tick removes them.
            if (age > 5) continue;
            // k fades linearly with age; age 2 gives 0.6.
            float k = (float) (1 - age / 5);
            // Near-zero normals fall back to (0, 0, 1) so a zero vector is never normalized.
            var n = s.dir.method_1027() < 1e-6 ? new class_243(0, 0, 1) : s.dir.method_1029();
            var right = BloodDraw.perp(n);
            var up = n.method_1036(right);
            var pts = new ArrayList<class_243>();
            for (int i = 0; i <= 10; i++) { // 弧状の斬撃
                // The angle sweeps -1.1 to 1.1 over 11 points. The middle point sits 0.25 along
                // up, and the ends sit about 0.004 along up and ±0.53 along right.
                double a = -1.1 + 2.2 * i / 10;
                pts.add(s.at.method_1019(right.method_1021(Math.sin(a) * 0.6))
                        .method_1019(up.method_1021(Math.cos(a) * 0.45 - 0.2)).method_1020(cp));
            }
            var half = new double[pts.size()];
            var a = new double[pts.size()];
            for (int i = 0; i < half.length; i++) {
                double e = (double) i / (half.length - 1);
                // Width and alpha both follow a half-sine that is zero at both ends and full at
                // the middle point; alpha is also scaled by k.
                half[i] = 0.09 * Math.sin(e * Math.PI);
                a[i] = k * Math.sin(e * Math.PI);
            }
            BloodDraw.strip(vc, matrix, pts, half, a, 2.0f, false, 0, 0, 0xFF5A40);
        }
        Draw.end();
    }
}
