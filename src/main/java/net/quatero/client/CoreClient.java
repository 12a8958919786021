/*
 * Handles the client side of the core exchange with the server and draws the core's visual
 * effects. `init` registers receivers for the confirm and FX packets. Each receiver reads its
 * payload on the spot and defers the real work to the client thread. `confirm` either replies at
 * once through `autoAnswer` or opens a yes/no screen, and both paths end in `answer` sending the
 * core string and the choice back. `useTick` is installed as the item's per-tick hook to draw
 * charge particles at the hand. `awakened` plays the ring, spark and flash burst for one entity.
 */
package net.quatero.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.render.Fx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.CoreItem;
import net.quatero.jujutsu.Cores;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_5250;
import net.minecraft.class_5819;

/**
 * Client side of the core handshake: shows a confirm screen when the server asks whether a core should replace
 * the current technique, sends the answer back, and plays the use-charge and awakening effects.
 */
@Environment(EnvType.CLIENT)
public final class CoreClient {
    private CoreClient() {
    }

    /**
     * Shared random source for the jitter in both `useTick` and `awakened`.
     */
    private static final class_5819 R = class_5819.method_43047();

    /** Number of confirm requests received. */
    public static int confirms;

    /** Number of awakening effects played. */
    public static int fxCount;

    /** When set, confirm requests are answered with this value instead of showing the screen. */
    public static Boolean autoAnswer;

    /**
     * Must run before the server sends either packet, or those packets have no receiver here; it
     * also hooks `useTick` into `CoreItem`.
     */
    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(Cores.CONFIRM, (client, handler, buf, responseSender) -> {
            // Both strings are read in the order the sender wrote them, each capped at 64
            // characters, before `execute` hands them off.
            String coreName = buf.method_10800(64);
            String curName = buf.method_10800(64);
            // Opening a screen has to happen on the client thread, so only the already-read values
            // go into the task.
            client.execute(() -> confirm(coreName, curName));
        });
        ClientPlayNetworking.registerGlobalReceiver(Cores.FX, (client, handler, buf, responseSender) -> {
            int entityId = buf.method_10816();
            int color = buf.readInt();
            boolean done = buf.readBoolean();
            client.execute(() -> awakened(entityId, color, done));
        });
        CoreItem.CLIENT_USE = CoreClient::useTick;
    }

    private static void confirm(String core, String cur) {
        class_310 client = class_310.method_1551();
        // The count goes up before validation, so it includes requests dropped by the check below.
        confirms++;
        // Parsing can yield null for a malformed string; the null checks below drop such requests.
        class_2960 coreId = class_2960.method_12829(core);
        class_2960 curId = class_2960.method_12829(cur);
        Cores.Kind kind = Cores.byId(coreId);
        if (kind == null || curId == null) {
            return; // Unknown core or unparsable technique id: nothing to ask about.
        }
        // When `autoAnswer` is set, the reply goes out with no UI, using the raw string the server
        // sent.
        if (autoAnswer != null) {
            answer(core, autoAnswer);
            return;
        }
        // The translation key is built from the id's namespace and path, so an id like "mod:fire"
        // becomes "technique.mod.fire".
        class_5250 curText = class_2561.method_43471("technique." + curId.method_12836() + "." + curId.method_12832());
        class_5250 kindText = class_2561.method_43471(
                "technique." + kind.technique().method_12836() + "." + kind.technique().method_12832());
        // Both buttons send the answer first and then clear the screen with null, so either choice
        // closes the dialog.
        client.method_1507(new class_410(yes -> {
            answer(core, yes);
            client.method_1507(null);
        }, class_2561.method_43469("screen.quatero.core.title", class_2561.method_43471(kind.nameKey())),
                class_2561.method_43469("screen.quatero.core.body", curText, kindText),
                class_2561.method_43471("screen.quatero.core.yes"), class_2561.method_43471("screen.quatero.core.no")));
    }

    /**
     * Echoes the unparsed core string, so the server gets back exactly the text it sent, followed
     * by the boolean.
     */
    static void answer(String core, boolean yes) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814(core);
        buf.writeBoolean(yes);
        ClientPlayNetworking.send(Cores.ANSWER, buf);
    }

    // ---- Use-charge FX: glints drawn in toward the hand, growing denser over the first 60 ticks, plus a spark
    // every 4 ticks. ----

    private static void useTick(class_1309 user, int color, int t) {
        // `t` is ticks of use, and `min` ramps from 0 to 1 over 60 ticks. At t=0 one glint spawns
        // per tick, at t=30 two, and from t=60 four.
        class_243 origin = handPos(user);
        float min = Math.min(1f, t / 60f);
        for (int i = 0; i < 1 + (int) (min * 3); i++) {
            // Each glint starts at a Gaussian offset around the hand. Its velocity is 0.18 of the
            // vector back to the hand, so it drifts inward.
            class_243 point = origin.method_1031(R.method_43059() * 0.5, R.method_43059() * 0.5, R.method_43059() * 0.5);
            QuateroParticle.spawnBudget("glint", point, origin.method_1020(point).method_1021(0.18), 8)
                    .glow().size(0.12f, 0.03f).color(0xFFFFFF, color);
        }
        // Every fourth tick a spark rises slowly, growing from size 0.3 to 0.8 as `min` reaches 1.
        if (t % 4 == 0) {
            QuateroParticle.spawnBudget("spark", origin, new class_243(0, 0.02, 0), 6)
                    .glow().size(0.3f + 0.5f * min, 0.1f).color(color);
        }
    }

    private static class_243 handPos(class_1309 e) {
        // The angle is negated and the sideways offset mirrored by `side`, so the point lands 0.35
        // out on the side of the main arm. It sits at 55% of entity height and is pushed 0.45
        // along the look vector.
        float rad = (float) Math.toRadians(-e.method_43078());
        int side = e.method_6068() == class_1306.field_6183 ? -1 : 1;
        return e.method_19538()
                .method_1031(Math.cos(rad) * side * 0.35, e.method_17682() * 0.55, Math.sin(rad) * side * 0.35)
                .method_1019(e.method_5720().method_1021(0.45));
    }

    // ---- Awakening FX: a double ring, a burst of sparks, and a screen flash for the awakened player. ----

    private static void awakened(int id, int color, boolean done) {
        class_310 client = class_310.method_1551();
        // Without a loaded world, or with an id the world does not know, the packet is dropped and
        // `fxCount` stays unchanged.
        if (client.field_1687 == null) {
            return;
        }
        class_1297 entity = client.field_1687.method_8469(id);
        if (entity == null) {
            return;
        }
        fxCount++;
        // Two rings sit 0.1 above the entity's position: a wider one in the core colour and a
        // smaller white one.
        Fx.ring(entity.method_19538().method_1031(0, 0.1, 0), color, 0.5f, 4.5f, 24, true);
        Fx.ring(entity.method_19538().method_1031(0, 0.1, 0), 0xFFFFFF, 0.3f, 2.5f, 14, true);
        // Sixty sparks burst from mid-height with upward speed 0.1 to 0.4 and lifetimes of 20 to
        // 39 ticks.
        for (int i = 0; i < 60; i++) {
            class_243 vel = new class_243(R.method_43059() * 0.15, 0.1 + R.method_43058() * 0.3, R.method_43059() * 0.15);
            QuateroParticle.spawn("spark", entity.method_19538().method_1031(0, entity.method_17682() * 0.5, 0), vel, 20 + R.method_43048(20))
                    .glow().size(0.25f, 0.05f).color(0xFFFFFF, color).gravity(0.01f);
        }
        // The id is compared with the local player's, so other nearby players see the burst
        // without the flash.
        if (client.field_1724 != null && id == client.field_1724.method_5628()) {
            PostFx.flash(color, 0.35f, 10); // Only the awakened player gets the flash.
        }
    }
}
