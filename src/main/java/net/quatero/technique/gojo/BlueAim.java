package net.quatero.technique.gojo;

import net.quatero.Quatero;

/** Удержание Blue игроком: точка зоны по взгляду и дистанция, которую присылает клиент. */
public final class BlueAim {
    private BlueAim() {
    }

    /**
     * Channel on which the client sends the hold distance.
     */
    public static final net.minecraft.class_2960 DIST = Quatero.id("gojo_blue_dist");

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    /** Удержание доступно только игрокам и если оно включено в конфиге. */
    static boolean holds(net.minecraft.class_1309 caster) {
        return caster instanceof net.minecraft.class_3222 && cfg().blueHoldEnabled;
    }

    public static double clampDist(double dist) {
        GojoConfig cfg = cfg();
        // The max() keeps the range valid if the config has blueHoldMax below blueHoldMin. With
        // min 3 and max 2, the result is always 3.
        return net.minecraft.class_3532.method_15350(dist, cfg.blueHoldMin, Math.max(cfg.blueHoldMin, cfg.blueHoldMax));
    }

    /** Точка зоны на заданной дистанции по взгляду; если на пути блок — за блок до него
     *  (для максимума точка ещё поднимается через MaxBlue.lift). */
    public static net.minecraft.class_243 holdPoint(net.minecraft.class_1937 world, net.minecraft.class_1297 holder,
                                                    net.minecraft.class_243 eye, net.minecraft.class_243 dir,
                                                    double requested, boolean wall) {
        net.minecraft.class_243 want = eye.method_1019(dir.method_1021(clampDist(requested)));
        net.minecraft.class_3965 blocked = world.method_17742(new net.minecraft.class_3959(eye, want,
                net.minecraft.class_3959.class_3960.field_17558, net.minecraft.class_3959.class_242.field_1348, holder));
        if (blocked.method_17783() == net.minecraft.class_239.class_240.field_1333) return want;
        // Back off 1 block before the hit block, but stay at least 1 block from the eye.
        net.minecraft.class_243 safe = eye.method_1019(dir.method_1021(Math.max(1.0, eye.method_1022(blocked.method_17784()) - 1.0)));
        // Only the max variant with a living holder is lifted, by up to 3.
        if (wall && holder instanceof net.minecraft.class_1309 l) safe = MaxBlue.lift(world, safe, 3.0, l);
        return safe;
    }

    static net.minecraft.class_243 holdPoint(net.minecraft.class_1309 cast, double requested, boolean wall) {
        // Uses the raw look vector, not Techniques.aimDir as aim does.
        return holdPoint(cast.method_37908(), cast, cast.method_33571(), cast.method_5720(), requested, wall);
    }

    static void init() {
        // клиент присылает дистанцию удержания; некорректные значения отбрасываются
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.registerGlobalReceiver(DIST, (server, player, handler, buf, sender) -> {
            float dist = buf.readFloat();
            // Non-finite values are dropped. Others are clamped and stored on the server thread
            // even when no hold is active, and the next beginHold picks them up.
            if (!Float.isFinite(dist)) return;
            server.execute(() -> GojoTechnique.state(player).holdDist = clampDist(dist));
        });
    }
}
