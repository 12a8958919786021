/*
 * Sprays particles around a curse each tick according to its variant byte, with a colour, motion
 * and particle type per variant. The render quality setting picks how often particles spawn and
 * how many, and motes counts every iteration of the spawn loop.
 */
package net.quatero.survival.client;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_243;

/** 呪霊の変異種ごとに周囲へ粒子を散らす。変異 0 と 6 は何も出さない。 */
@Environment(EnvType.CLIENT)
final class VariantFx {
    private VariantFx() {}
    private static final Random R = new Random();
    /** 散布した粒子の累計 */
    static int motes;

    static void tick(CurseEntity e) {
        byte v = e.variant();
        if (v == 0 || v == 6) return;
        // # 描画品質に応じて散布の間隔と数を変える
        int q = PostFx.quality(); int div = q == 0 ? 6 : q == 1 ? 3 : 2;
        // Quality 0: one particle every 6 ticks. Quality 1: 1 or 2 every 3 ticks, alternating with
        // age parity. Higher: 2 every 2 ticks, or 3 when age is a multiple of 3 (age 6 gives 3).
        int n = q == 0 ? 1 : q == 1 ? 1 + (e.field_6012 & 1) : 2 + (e.field_6012 % 3 == 0 ? 1 : 0);
        if (e.field_6012 % div != 0) return;
        float h = e.method_17682(), w = e.method_17681();
        for (int i = 0; i < n; i++) {
            // Points are spread over a box 1.2× the entity's width, centred on it, and over its
            // full height.
            class_243 at = e.method_19538().method_1031((R.nextDouble() - .5) * w * 1.2, R.nextDouble() * h, (R.nextDouble() - .5) * w * 1.2);
            switch (v) {
                case 1 -> QuateroParticle.spawn("glow_mote", at, new class_243(0, 0.01, 0), 14)
                        .size(0.06f, 0.02f).color(0xD8E8FF, 0xA0B0D0).alpha(0.25f);
                case 2 -> QuateroParticle.spawn("curse_wisp", at, new class_243(0, 0.02, 0), 16).glow()
                        .size(0.12f, 0.03f).color(0x7CFF9A, 0x2A8A4A).alpha(0.70f);
                case 3 -> QuateroParticle.spawn("curse_chip", at,                         // 落ちる欠片
                        new class_243((R.nextDouble() - .5) * 0.03, -0.02, (R.nextDouble() - .5) * 0.03), 18)
                        .size(0.08f, 0.05f).color(0x9A968E, 0x4A4640).gravity(0.4f).alpha(0.90f);
                case 4 -> QuateroParticle.spawn("spark", at, new class_243(0, 0.03, 0), 10).glow()
                        .size(0.07f, 0.02f).color(0xFF5A3A, 0x8A1010).alpha(0.85f);
                case 5 -> QuateroParticle.spawn("glow_mote", at, e.method_18798().method_1021(-2), 8).glow()   // 移動の逆向きに尾を引く
                        .size(0.09f, 0.02f).color(0x7AE8FF, 0x2A6AA8).stretch(2.5f).alpha(0.70f);
                // Unlisted variants spawn nothing here but are still counted in motes.
                default -> { }
            }
            motes++;
        }
    }
}
