/*
 * Client side of the cursed tools: init registers item and entity renderers, receivers for the FX
 * and list packets, world-render and tick hooks, a disconnect reset and the HUD weapon slot. Each
 * client tick, tick turns the tool key or a fresh right click into a skill signal. It sends DOWN,
 * then while the input stays held it raises the nail charge step and finally sends UP or CANCEL
 * with that step. The state of one hold (holding, holdRmb, holdTicks, holdStep) lives in static
 * fields shared by tick, endHold and the disconnect handler. ToolUi keeps the last tool list the
 * server sent and sends list requests and actions.
 */
package net.quatero.survival.tool.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.anim.Anim;
import net.quatero.client.ClientBreak;
import net.quatero.client.ClientState;
import net.quatero.client.QuateroClient;
import net.quatero.client.ui.KeyText;
import net.quatero.client.ui.Ui;
import net.quatero.combat.Combat;
import net.quatero.combat.Fb1232Break;
import net.quatero.combat.FightMode;
import net.quatero.combat.client.FightModeClient;
import net.quatero.survival.tool.CursedToolItem;
import net.quatero.survival.tool.ToolCatalogue;
import net.quatero.survival.tool.ToolDef;
import net.quatero.survival.tool.ToolNet;
import net.quatero.survival.tool.ToolStack;
import net.quatero.survival.tool.Tools;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/// 呪具のクライアント面──アイテムとエンティティの描画・FX・縄・技キーと溜め・一覧 UI。
@Environment(EnvType.CLIENT)
public final class ToolClient {
    private ToolClient() {
    }

    /// 送った技の合図の回数。
    public static int skillSent;

    public static void init() {
        // Renderers are registered only for tools already in ToolCatalogue, so this must run after
        // the tools have been registered; a tool added later would get no renderer.
        for (CursedToolItem item : ToolCatalogue.items())
            BuiltinItemRendererRegistry.INSTANCE.register(item, new ToolItemRenderer(item.def));
        // 釘アイテムの描画
        BuiltinItemRendererRegistry.INSTANCE.register(Tools.NAIL_ITEM,
                new ToolItemRenderer("nail_item", 0xD8DCE6, true));
        // 詳細表示はシフト押下で切り替える
        CursedToolItem.DETAILS = class_437::method_25442;
        // 呪具を持つときの握り方
        Anim.GRIP = st -> st.method_7909() instanceof CursedToolItem ? ToolItemRenderer.gripRest(st) : null;
        EntityRendererRegistry.register(Tools.NAIL_ENTITY, ToolEntityRenderers.Nail::new);
        EntityRendererRegistry.register(Tools.CHAIN_ENTITY, ToolEntityRenderers.Chain::new);

        // The reading order must match the server's writer: kind and variant, three doubles of
        // position, three floats of velocity, then count and life. The packet is parsed here and
        // the FX is added later on the client thread through execute.
        ClientPlayNetworking.registerGlobalReceiver(ToolNet.FX, (c, h, b, s) -> {
            int kind = b.method_10816(), variant = b.method_10816();
            class_243 pos = new class_243(b.readDouble(), b.readDouble(), b.readDouble());
            class_243 vel = new class_243(b.readFloat(), b.readFloat(), b.readFloat());
            int count = b.method_10816(), life = b.method_10816();
            c.execute(() -> ToolFx.add(kind, variant, pos, vel, count, life));
        });
        // The list is parsed at once, and only the assignment to ToolUi.data is handed to the
        // client thread.
        ClientPlayNetworking.registerGlobalReceiver(ToolNet.LIST, (c, h, b, s) -> {
            ToolUi.Data data = ToolUi.read(b);
            c.execute(() -> ToolUi.data = data);
        });

        // The rope is updated and the FX frame is started at the start of world rendering; the FX
        // are drawn after entities.
        WorldRenderEvents.START.register(ctx -> {
            ToolRope.frame();
            ToolFx.begin(ctx);
        });
        WorldRenderEvents.AFTER_ENTITIES.register(ToolFx::render);
        ClientTickEvents.END_CLIENT_TICK.register(ToolClient::tick);
        // Drops all tool visuals and the last list, and ends any hold without sending a packet,
        // since the connection is gone.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            ToolFx.clear();
            ToolRope.clear();
            ToolUi.data = null;
            holding = false;
            holdStep = 0;
        });

        // HUD の武器枠に戦闘モード中の呪具を載せる。
        Ui.WEAPON = new Ui.WeaponSlot() {
            @Override
            public class_1799 weapon(class_310 mc) {
                // The HUD slot shows a tool only while there is a player and fight mode is active.
                if (mc.field_1724 == null || !FightModeClient.active()) return class_1799.field_8037;
                class_1799 held = FightMode.clientTool;
                // It reads the fight-mode tool rather than the hand, and shows an empty stack when
                // that stack is not a tool.
                return ToolStack.isTool(held) ? held : class_1799.field_8037;
            }

            @Override
            public boolean hasSkill(class_1799 s) {
                return ToolStack.def(s) != null && ToolStack.def(s).hasSkill();
            }

            @Override
            public float cooldown(class_310 mc, class_1799 s, float td) {
                // Returns the item's cooldown progress for this frame's tick delta, or 0 when
                // there is no player.
                return mc.field_1724 == null ? 0f : mc.field_1724.method_7357().method_7905(s.method_7909(), td);
            }

            @Override
            public String skillGlyph() {
                return KeyText.shortName("tool");
            }

            @Override
            public boolean worn(class_1799 s) {
                return ToolStack.worn(s);
            }
        };
    }

    // ---- 技キー・溜め ----

    /// 技キー（または右クリック）を押し続けている最中か。
    private static boolean holding;
    /// 右クリックで始めた押し込みか。
    private static boolean holdRmb;
    /**
     * Ticks counted since charging began; it grows only while holdStep is above 0, and a new hold
     * resets it to 0.
     */
    private static int holdTicks;
    /// 釘の溜め段（0＝溜めない、1〜3）。
    public static int holdStep;
    /// 前 tick の右クリック状態（押し始めの検出用）。
    private static boolean rmbWas;

    /**
     * Rope swings update every tick, even before the tool key has been created.
     */
    static void tick(class_310 mc) {
        ToolRope.tickSwings(mc);
        if (QuateroClient.TOOL_KEY == null) return;
        // Right click counts only with a player present and field_1755 null.
        boolean rmb = mc.field_1724 != null && mc.field_1755 == null && mc.field_1690.field_1904.method_1434();
        boolean armed = mc.field_1724 != null && FightModeClient.active() && Combat.weaponOf(mc.field_1724) != null;
        boolean pressed = false;
        boolean fromRmb = false;
        // 右クリックの押し始めも技の合図にする（スニーク中・任務対象の照準中は除く）
        if (rmb && !rmbWas && armed && !mc.field_1690.field_1832.method_1434() && !FightModeClient.missionTarget()
                && !ClientBreak.on("rmbguard")) {
            pressed = true;
            fromRmb = true;
        }
        // Updated before the hold branch returns, so the edge check stays correct across a whole
        // hold.
        rmbWas = rmb;
        // Drains every queued tool-key press so none is left to fire later. While unarmed, a press
        // with a tool in the main hand shows a hint instead.
        while (QuateroClient.TOOL_KEY.method_1436()) {
            if (mc.field_1724 != null && mc.field_1755 == null) {
                if (armed) {
                    pressed = true;
                    continue;
                }
                if (ToolStack.isTool(mc.field_1724.method_6047()) && mc.field_1705 != null)
                    mc.field_1705.method_1758(class_2561.method_43471("msg.quatero.tool.key_hint"), false);
            }
        }
        // During a hold the release is read from the input that began it. Releasing sends UP, and
        // losing the player, the armed state or the null field_1755 sends CANCEL.
        if (holding) {
            boolean down = holdRmb ? rmb : QuateroClient.TOOL_KEY.method_1434();
            if (mc.field_1724 != null && mc.field_1755 == null && armed) {
                if (!down) {
                    endHold(mc, ToolFightModes.UP);
                } else if (holdStep > 0) {
                    holdTicks++;
                    // 8 tick ごとに 1 段、手持ちの釘の数と 3 段が上限
                    int step = Math.min(Math.min(3, nailsHeld(mc)), 1 + holdTicks / 8);
                    // Each new step plays its ready animation and a higher sound: pitch 1.85 at
                    // step 2 and 2.0 at step 3.
                    if (step > holdStep) {
                        holdStep = step;
                        Anim.play(mc.field_1724.method_5628(), "combat:tool_nail_ready_" + holdStep, -1, "");
                        mc.method_1483().method_4873(
                                class_1109.method_4757(class_3417.field_14674, 1.55f + 0.15f * holdStep, 0.32f));
                    }
                }
            } else {
                endHold(mc, ToolFightModes.CANCEL);
            }
            // No new hold can start until this one has ended.
            return;
        }
        if (!pressed) return;
        // DOWN always carries step 0; the charge step is reported only when the hold ends.
        send(ToolFightModes.DOWN, 0);
        skillSent++;
        holding = true;
        holdRmb = fromRmb;
        holdTicks = 0;
        // Charging starts only when chargeable allows it; otherwise the hold still runs and waits
        // for the release.
        holdStep = chargeable(mc) ? 1 : 0;
        if (holdStep > 0)
            Anim.play(mc.field_1724.method_5628(), "combat:tool_nail_ready_1", -1, "");
    }

    /// 技パケットの mode 値。
    @Environment(EnvType.CLIENT)
    static final class ToolFightModes {
        /**
         * Each mode is written as one byte in the skill packet.
         */
        static final int DOWN = 1;
        static final int UP = 0;
        /// 溜めを取り消す。
        static final int CANCEL = 2;
    }

    /// 技の合図（mode と溜め段）をサーバーへ送る。
    static void send(int mode, int shown) {
        // Packet layout: one byte of mode, then one byte of charge step.
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(mode);
        buf.writeByte(shown);
        ClientPlayNetworking.send(ToolNet.SKILL, buf);
    }

    /**
     * The current step is sent before it is reset, so the server receives the step reached during
     * this hold.
     */
    static void endHold(class_310 mc, int mode) {
        send(mode, holdStep);
        holding = false;
        if (holdStep > 0 && mc.field_1724 != null)
            Anim.release(mc.field_1724.method_5628(), "combat:tool_nail_ready");
        holdStep = 0;
    }

    /// 釘の溜めができる状態か（効果に溜めがあり、クールダウン中でも摩耗中でもなく、釘を持っている）。
    static boolean chargeable(class_310 mc) {
        // Charging depends on the fight-mode tool, not on the item in hand.
        class_1799 weapon = FightMode.clientTool;
        ToolDef def = ToolStack.def(weapon);
        // A tool whose effect has no positive chargeMax can never be charged.
        if (def == null || Tools.effect(def).chargeMax() <= 0 || mc.field_1724 == null) return false;
        return !mc.field_1724.method_7357().method_7904(weapon.method_7909())
                && !ToolStack.worn(weapon)
                && nailsHeld(mc) > 0;
    }

    /// 手持ちの釘の本数（クリエイティブは 3 扱い）。
    static int nailsHeld(class_310 mc) {
        if (mc.field_1724 == null) return 0;
        // Creative players count as holding 3 nails, the same as the step cap, so they can always
        // reach step 3.
        if (mc.field_1724.method_31549().field_7477) return 3;
        // When Fb1232Break reports "nugget" as on, a vanilla item from class_1802 is counted
        // instead of the nail item.
        return mc.field_1724.method_31548().method_18861(Fb1232Break.on("nugget")
                ? class_1802.field_8675 : Tools.NAIL_ITEM);
    }

    @Environment(EnvType.CLIENT)
    public static final class ToolUi {
        private ToolUi() {
        }

        @Environment(EnvType.CLIENT)
        public record Entry(int slot, class_1799 stack, long care, long reroll, long repair,
                            int lock, long nails) {
        }

        @Environment(EnvType.CLIENT)
        public record Data(long balance, int grade, int shards, String result, String what,
                           List<Entry> entries, double at) {
        }

        /**
         * Null until the first list packet arrives, and set back to null on disconnect.
         */
        public static Data data;

        /**
         * Fields are read in the server's write order; at records the client time when the list
         * arrived.
         */
        static Data read(class_2540 b) {
            long balance = b.readLong();
            int grade = b.method_10816(), shards = b.method_10816();
            String result = b.method_19772(), what = b.method_19772();
            int count = b.method_10816();
            List<Entry> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Java evaluates arguments left to right, so each entry's values are read in the
                // order slot, stack, care, reroll, repair, lock, nails.
                list.add(new Entry(b.method_10816(), b.method_10819(),
                        b.readLong(), b.readLong(), b.readLong(), b.method_10816(), b.readLong()));
            }
            return new Data(balance, grade, shards, result, what, list, ClientState.now());
        }

        public static void request() {
            // Sends an empty request; the answer comes back through the list receiver registered
            // in init.
            ClientPlayNetworking.send(ToolNet.LIST_REQ, PacketByteBufs.empty());
        }

        public static void act(String what, int slot, long uid) {
            // Writes the action name, the slot and the uid in that order.
            class_2540 buf = PacketByteBufs.create();
            buf.method_10814(what);
            buf.method_10804(slot);
            buf.writeLong(uid);
            ClientPlayNetworking.send(ToolNet.ACT, buf);
        }
    }
}
