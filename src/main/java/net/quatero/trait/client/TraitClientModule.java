/*
 * Wires the trait client side: three packet receivers feed TraitClientState, SixEyesHud and
 * TraitFx, a disconnect hook wipes both state classes, and suppliers hand trait data to
 * CreativeToolScreen and Ui. tick, worldChanged and hud delegate to the same state classes.
 */
package net.quatero.trait.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.ui.CreativeToolScreen;
import net.quatero.client.ui.Ui;
import net.quatero.trait.TraitNet;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * 特性のクライアント側モジュール。保持状態の同期・六眼HUD・FXの受信・
 * Ui.COST_MUL の供給・CreativeToolScreen への特性一覧の登録を行う。
 */
@Environment(EnvType.CLIENT)
public final class TraitClientModule implements TechniqueClientModule {

    @Override
    public void initClient() {
        ClientPlayNetworking.registerGlobalReceiver(TraitNet.STATE,
                (c, h, buf, s) -> TraitClientState.read(PacketByteBufs.copy(buf)));
        ClientPlayNetworking.registerGlobalReceiver(TraitNet.READ,
                (c, h, buf, s) -> SixEyesHud.read(PacketByteBufs.copy(buf)));
        ClientPlayNetworking.registerGlobalReceiver(TraitNet.FX, (c, h, buf, s) -> {
            // The FX payload is decoded in the handler, and only the three decoded values cross
            // into the task passed to c.execute.
            byte kind = buf.readByte();
            int caster = buf.method_10816();
            int detail = buf.method_10816();
            c.execute(() -> TraitFx.onFx(kind, caster, detail));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            TraitClientState.clear();
            SixEyesHud.clear();
        });
        // CreativeToolScreen に全特性のIDと保持判定を渡す
        CreativeToolScreen.traitIds = () -> {
            java.util.List<String> ids = new java.util.ArrayList<>();
            // The list is built fresh on every call, in Trait.values() order.
            for (net.quatero.trait.Trait t : net.quatero.trait.Trait.values()) {
                ids.add(t.id);
            }
            return ids;
        };
        // has checks key presence only, so a held but inactive trait still counts.
        CreativeToolScreen.clientTrait = TraitClientState::has;
        // サーバから届いた消費倍率を消費表示へ反映させる
        Ui.COST_MUL = () -> net.quatero.trait.Traits.clientCostMul;
        ClientState.dev.init("traits");
    }

    @Override
    public void tick(class_310 mc) {
        // 保持が空のまま、最後に同期を受けたプレイヤーと今のプレイヤーが違えば状態を落とす
        if (mc.field_1724 != null && TraitClientState.HELD.isEmpty()
                && net.quatero.trait.Traits.clientSelf != null
                && !mc.field_1724.method_5667().equals(net.quatero.trait.Traits.clientSelf)) {
            TraitClientState.clear();
        }
    }

    @Override
    public void worldChanged(class_310 mc) {
        // Only the HUD is reset on a world change; held traits survive until disconnect or the
        // next STATE packet.
        SixEyesHud.clear();
    }

    @Override
    public void hud(class_332 ctx, float td) {
        SixEyesHud.hud(ctx, td);
    }

    static class_2540 copy(class_2540 buf) {
        return PacketByteBufs.copy(buf);
    }
}
