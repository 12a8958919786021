/*
 * Client mirror of the server's Unseen flag: each SYNC packet carries one boolean, applied on the
 * client thread. Disconnect clears it, and SurvivalClientModule.hideEntity asks hides whether to
 * skip drawing a curse.
 */
package net.quatero.survival.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.survival.curse.Unseen;
import net.minecraft.class_1297;

/** {@link Unseen} の状態のクライアント側ミラー。切断時に解除する。 */
@Environment(EnvType.CLIENT)
public final class UnseenClient {
    private UnseenClient() {}

    /**
     * volatile, since it is written from the packet's execute task and from the disconnect
     * handler.
     */
    public static volatile boolean on;

    static void init() {
        ClientPlayNetworking.registerGlobalReceiver(Unseen.SYNC,
                (mc, h, buf, s) -> {
                    boolean v = buf.readBoolean();
                    mc.execute(() -> on = v);
                });
        ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> on = false);
    }

    /** 有効中は呪霊を描画しない */
    public static boolean hides(class_1297 e) {
        return on && Unseen.isCurse(e);
    }
}
