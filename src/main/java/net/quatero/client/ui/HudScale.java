/*
 * Turns the configured HUD scale into a drawing factor that is a whole multiple of the GUI scale,
 * and applies it around HUD drawing. begin() computes the factor and pushes a scaled matrix, and
 * end() pops it. In between, factor() returns the stored value; elsewhere it recomputes.
 */
package net.quatero.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** HUDスケール: 設定値をGUIスケールの整数倍に丸めた描画倍率。 */
@Environment(EnvType.CLIENT)
public final class HudScale {
    private HudScale() {}
    private static float active = 1.0f;

    public static float factor() {return active != 1.0f ? active : compute(class_310.method_1551());}

    public static float active() {return active;}

    static float compute(class_310 mc) {
        if (mc == null || mc.method_22683() == null || Quatero.CONFIG == null) return 1.0f;
        // Clamped to 0.5–1.5, then snapped to whole GUI-scale steps; e.g. GUI scale 3 and target
        // 1.2 rounds 3.6 to 4, giving 4/3 ≈ 1.333.
        float target = Math.max(0.5f, Math.min(1.5f, Quatero.CONFIG.hudScale));
        if (target == 1.0f) return 1.0f; // 既定: スケールなし
        double gs = mc.method_22683().method_4495();
        return (float) (Math.max(1, Math.round(gs * target)) / gs);
    }

    /** 倍率が1以外ならMatrixStackをpushしてスケールを掛ける。 */
    public static void begin(class_332 ctx) {
        float f = compute(class_310.method_1551());
        if (f == 1.0f) return;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(f, f, 1.0f);
        active = f;
    }

    /** beginでpushしていればpopする。 */
    public static void end(class_332 ctx) {
        // Only pops when begin() stored a factor, so calls must be paired with begin() on the same
        // context.
        if (active == 1.0f) return;
        ctx.method_51448().method_22909();
        active = 1.0f;
    }
}
