/*
 * Makes a world-renderer call at the camera position in its own AFTER_ENTITIES phase, which runs
 * before the default listeners. Each START resets drawn, and a finished call sets it. skip() then
 * uses up that flag, so it answers true at most once per call. It answers false while the call is
 * running.
 */
package net.quatero.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.quatero.Quatero;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4063;

@Environment(EnvType.CLIENT)
public final class EarlyClouds {
    private EarlyClouds() {}

    public static void init() {
        // Own phase, ordered ahead of the default AFTER_ENTITIES listeners.
        class_2960 before = Quatero.id("early_clouds");
        WorldRenderEvents.AFTER_ENTITIES.addPhaseOrdering(before, Event.DEFAULT_PHASE);
        WorldRenderEvents.AFTER_ENTITIES.register(before, EarlyClouds::draw);
        WorldRenderEvents.START.register(context -> drawn = false);
    }

    private static boolean drawn;
    private static boolean inside;

    private static void draw(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1690.method_1632() == class_4063.field_18162) {
            return;
        }
        // The quatero.lateClouds system property or an active shader pack also turns off the early
        // call.
        if (Boolean.getBoolean("quatero.lateClouds") || PostFx.shaderPack()) {
            return;
        }

        class_243 cam = context.camera().method_19326();
        inside = true;
        try {
            context.worldRenderer().method_3259(context.matrixStack(), context.projectionMatrix(), context.tickDelta(), cam.field_1352, cam.field_1351, cam.field_1350);
        } finally {
            // Cleared in finally, so an exception cannot leave skip() returning false for good.
            inside = false;
        }
        // Reached only if the call returns normally, and frames counts these completed calls.
        drawn = true;
        frames++;
    }

    /** True once after an early cloud draw, when called outside that draw. */
    public static boolean skip() {
        if (inside || !drawn) {
            return false;
        }
        drawn = false;
        return true;
    }

    public static int frames;
}
