/*
 * Draws the client particles for a trait hit: onFx finds the victim and attacker by id in the
 * client world and takes a point at 55% of the victim's height. It then dispatches by kind to
 * rasp, seal or shock; a rasp seal plays both the dust burst and the ring, and an unknown kind
 * draws nothing.
 */
package net.quatero.trait.client;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.QuateroParticle;
import net.quatero.trait.TraitNet;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** 特性の瞬発エフェクト（TraitNet.FX）を受けて粒子を出す。 */
@Environment(EnvType.CLIENT)
public final class TraitFx {

    private TraitFx() {
    }

    private static final Random R = new Random();

    static final int RASP = 0x9A8F84, SEAL = 0x7E5BD6, SEAL_DK = 0x2A1850, SHOCK = 0xCFE8FF, SHOCK_DK = 0x3A6AD0;

    /** kind は TraitNet の種類、victim は受けた側、attacker は打った側の実体 id。 */
    static void onFx(byte kind, int victim, int attacker) {
        var w = class_310.method_1551().field_1687;
        if (w == null) return;
        class_1297 v = w.method_8469(victim);
        // The victim may already be out of range; then there is nothing to draw on.
        if (v == null) return;
        // Height 1.8 puts the point 0.99 above the feet; the attacker's point is taken the same
        // way, so the direction runs between matching heights.
        class_243 at = v.method_19538().method_1031(0, v.method_17682() * 0.55, 0);
        class_1297 a = w.method_8469(attacker);
        // Sparks fly away from the attacker, or straight up when it is unknown.
        class_243 away = a == null ? new class_243(0, 1, 0)
                : at.method_1020(a.method_19538().method_1031(0, a.method_17682() * 0.55, 0)).method_1029();
        switch (kind) {
            case TraitNet.RASP_HIT -> rasp(at, away, 6);
            case TraitNet.RASP_SEAL -> {
                rasp(at, away, 10);
                seal(at, v.method_17681());
            }
            case TraitNet.SHOCK -> shock(at, v.method_17681(), v.method_17682());
            default -> {
            }
        }
    }

    /** やすり：削れた粉が打撃方向へ散る。 */
    static void rasp(class_243 at, class_243 away, int n) {
        for (int i = 0; i < n; i++) {
            // Speed along away is 0.12 to 0.22, plus a small Gaussian sideways spread and a lift
            // of 0.04 to 0.09.
            class_243 vel = away.method_1021(0.12 + R.nextDouble() * 0.1)
                    .method_1031(R.nextGaussian() * 0.05, 0.04 + R.nextDouble() * 0.05, R.nextGaussian() * 0.05);
            QuateroParticle.spawnBudget("shard", at, vel, 10 + R.nextInt(6))
                    .size(0.06f, 0.02f).color(RASP).spin(0.4f).gravity(0.6f).drag(0.9f).lit();
        }
    }

    /** 封印：胴回りを巡る紫の輪。 */
    static void seal(class_243 at, float width) {
        // The ring widens with the body: width 0.6 gives radius 0.78.
        double r = width * 0.8 + 0.3;
        for (int i = 0; i < 16; i++) {
            // 16 points 22.5 degrees apart, each drifting along the ring.
            double ang = i * Math.PI * 2 / 16;
            class_243 p = at.method_1031(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            // (-sin, cos) is the circle's tangent at ang, so each glint moves round the ring at
            // 0.04 while rising slightly.
            class_243 vel = new class_243(-Math.sin(ang) * 0.04, 0.01, Math.cos(ang) * 0.04);
            QuateroParticle.spawnBudget("glint", p, vel, 16).glow().size(0.12f, 0.04f).color(SEAL, SEAL_DK);
        }
    }

    /** 電撃：体の周りに短い火花が走る。 */
    static void shock(class_243 at, float width, float height) {
        for (int i = 0; i < 12; i++) {
            // The spread scales with body size: sigma is 40% of width sideways and 25% of height
            // upward.
            class_243 p = at.method_1031(R.nextGaussian() * width * 0.4, R.nextGaussian() * height * 0.25,
                    R.nextGaussian() * width * 0.4);
            class_243 vel = new class_243(R.nextGaussian() * 0.15, R.nextGaussian() * 0.15, R.nextGaussian() * 0.15);
            QuateroParticle.spawnBudget("spark", p, vel, 4 + R.nextInt(4))
                    .glow().size(0.08f, 0.01f).color(SHOCK, SHOCK_DK).stretch(2f).drag(0.7f);
        }
    }
}
