/*
 * Registers Quatero's core shaders through Fabric's core-shader callback and stores each loaded
 * program in a static field, including DomainExterior.SHADER. set() writes a uniform by value
 * count, frame() pushes the time to BARRIER and HOLO, and Layers.holo builds one cached hologram
 * layer per texture. Each field stays null until the callback delivers its program, which is why
 * set ignores a null program.
 */
package net.quatero.client.render;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;
import net.minecraft.class_5944;

/**
 * Quatero の自作コアシェーダー群と、それを使う描画レイヤー。
 */
@Environment(EnvType.CLIENT)
public final class Shaders {
    private Shaders() {}

    public static class_5944 BARRIER;
    public static class_5944 GLOW;
    public static class_5944 CARD;
    public static class_5944 FLOOR;
    public static class_5944 SKY;
    public static class_5944 HOLO;

    /**
     * Each setter lambda runs whenever the callback hands over a loaded program, so the static
     * fields hold whatever was loaded last.
     */
    public static void register() {
        net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback.EVENT
            .register(ctx -> {
                ctx.register(Quatero.id("barrier"),
                    class_290.field_1577, s -> BARRIER = s);
                ctx.register(Quatero.id("holo"),
                    class_290.field_1580, s -> HOLO = s);
                ctx.register(Quatero.id("glow"),
                    class_290.field_1575, s -> GLOW = s);
                ctx.register(Quatero.id("card"),
                    class_290.field_1575, s -> CARD = s);
                ctx.register(Quatero.id("floor"),
                    class_290.field_1575, s -> FLOOR = s);
                ctx.register(Quatero.id("sky"),
                    class_290.field_1592, s -> SKY = s);
                ctx.register(Quatero.id("domain_exterior"),
                    class_290.field_1577, s -> DomainExterior.SHADER = s);
            });
    }

    /** uniform を値の個数に応じて設定する（シェーダーや uniform が無ければ何もしない）。 */
    public static void set(class_5944 p, String name, float... v) {
        if (p == null) return;
        var u = p.method_34582(name);
        if (u == null) return;
        // The value count picks the setter. Any count other than 1 to 3 falls to the default
        // branch, which reads exactly v[0] through v[3], so four values are expected there and any
        // beyond four are ignored.
        switch (v.length) {
            case 1 -> u.method_1251(v[0]);
            case 2 -> u.method_1255(v[0], v[1]);
            case 3 -> u.method_1249(v[0], v[1], v[2]);
            default -> u.method_35657(v[0], v[1], v[2], v[3]);
        }
    }

    /** 毎フレームの時刻を Time uniform へ渡す。 */
    public static void frame(double t) {
        set(BARRIER, "Time", (float) t);
        set(HOLO, "Time", (float) t);
    }

    /** 自作描画レイヤーの置き場（RenderLayer の保護メンバーに触れるための継承）。 */
    @Environment(EnvType.CLIENT)
    public static final class Layers extends class_1921 {
        /**
         * The private constructor exists only to satisfy the superclass; the class is never
         * instantiated and is used just for static access to protected members.
         */
        private Layers() { super("quatero", class_290.field_1592,
                class_293.class_5596.field_27382, 0, false, false,
                () -> {}, () -> {}); }

        /**
         * Keyed by texture id; entries are never removed.
         */
        private static final Map<class_2960, class_1921> HOLO_LAYERS = new HashMap<>();

        /** テクスチャごとのホログラム描画レイヤー（一度作ったら使い回す）。 */
        public static class_1921 holo(class_2960 tex) {
            // The shader supplier reads Shaders.HOLO when the layer draws, not when it is built,
            // so a cached layer picks up a reloaded program. The buffer size argument is 256 * 6 =
            // 1536.
            return HOLO_LAYERS.computeIfAbsent(tex, t -> method_24049("quatero_holo",
                class_290.field_1580, class_293.class_5596.field_27382, 256 * 6, true, true,
                class_1921.class_4688.method_23598()
                    .method_34578(new class_4668.class_5942(
                        () -> Shaders.HOLO))
                    .method_34577(new class_4668.class_4683(t, false, false))
                    .method_23615(field_21370)
                    .method_23603(field_21345)
                    .method_23616(field_21349)
                    .method_23617(false)));
        }
    }
}
