/*
 * Receives InnateWarp field, door and pass packets, CurseNet finger effect packets and MissionNet
 * EDGES packets, and turns them into client state (FIELDS, DOORS, rift, MissionClient.inside) plus
 * FingerFx calls. Each receiver reads its whole payload in the callback and then hands one task to
 * mc.execute, so these receivers change the shared state only inside those tasks. tick prunes
 * expired fields and the rift, drops doors and the rift outside the folded world, and calls clear
 * when there is no world. hud draws the rift's direction and countdown from rift alone.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.ClientState;
import net.quatero.client.render.Hud;
import net.quatero.client.ui.PixelText;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.tech.InnateWarp;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * InnateWarp・指・EDGES の packet を受けて表示用の状態を溜める。演出は FingerFx。
 */
@Environment(EnvType.CLIENT)
public final class FingerClient {
    private FingerClient() {}

    /** effect id 1つぶんの表示盤。at は受信した client 時刻。 */
    @Environment(EnvType.CLIENT)
    public record FieldView(int id, int kind, class_243 center, float radius, float half, int left, double at) {
        /** left が負なら無期限、それ以外は受信から left+4 まで現存 */
        public boolean alive(double now) { return left < 0 || now - at < left + 4; }
    }

    /** 1枚の扉盤。 */
    @Environment(EnvType.CLIENT)
    public record DoorView(class_243 center, boolean alongX, float half, int partner, int id) {}

    /** bearer 単位の扉盤セット。at は同じ serial の間は最初の受信時刻のまま。 */
    @Environment(EnvType.CLIENT)
    public record DoorSet(UUID bearer, int serial, int ripple, List<DoorView> doors, double at) {}

    /** 抜け穴の位置と残り時間（tick）。 */
    @Environment(EnvType.CLIENT)
    public record Rift(class_2338 pos, int left, int total, double at) {
        public double leftNow(double now) { return Math.max(0, left - (now - at)); }
    }

    /**
     * Keyed by effect id. An entry leaves on a GONE packet, when tick finds alive false, or on
     * clear; e.g. left=20 received at 100 stays until now reaches 124.
     */
    public static final Map<Integer, FieldView> FIELDS = new HashMap<>();
    /**
     * One door set per bearer UUID; a newer DOORS packet for the same bearer replaces the whole
     * set.
     */
    public static final Map<UUID, DoorSet> DOORS = new HashMap<>();
    /**
     * Only an EDGES packet for the world MissionClient.inside names sets this; tick nulls it when
     * its time runs out or when inside is null.
     */
    public static @Nullable Rift rift;
    /**
     * Counters go up once per packet task on the client thread; edgePackets also counts EDGES
     * packets that are then ignored for naming another world.
     */
    public static int fieldPackets;
    public static int doorPackets;
    public static int passPackets;
    public static int edgePackets;

    /** HUD の証跡：描いたフレーム数と最後に描いた文言 */
    public static int edgeHudFrames;
    /**
     * Rewritten on every frame hud draws, with the resolved text of the edge line.
     */
    public static String lastEdgeHud = "";

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(InnateWarp.NET, (mc, handler, buf, sender) -> {
            // The first byte picks the message; an op with no matching case reads nothing more and
            // schedules no task.
            byte op = buf.readByte();
            switch (op) {
                case InnateWarp.NET_FIELD -> { // FIELD
                    int id = buf.method_10816();
                    byte kind = buf.readByte();
                    class_243 c = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    float radius = buf.readFloat();
                    float half = buf.readFloat();
                    int left = buf.method_10816();
                    // All fields are read before this point; the task runs later on the client
                    // thread and captures only the values already read.
                    mc.execute(() -> {
                        fieldPackets++;
                        // prev is looked up before put so fieldUp fires only for a new id; a
                        // repeat FIELD for the same id only refreshes left and the receipt time,
                        // which extends its life.
                        FieldView prev = FIELDS.get(id);
                        FIELDS.put(id, new FieldView(id, kind, c, radius, half, left, ClientState.now()));
                        if (prev == null) FingerFx.fieldUp(c, radius, kind);
                    });
                }
                case InnateWarp.NET_FIELD_END -> { // GONE
                    int id = buf.method_10816();
                    mc.execute(() -> {
                        // remove returns null when tick already expired the field or the id was
                        // never seen, and then no fieldDown effect plays.
                        FieldView f = FIELDS.remove(id);
                        if (f != null) FingerFx.fieldDown(f);
                    });
                }
                case InnateWarp.NET_DOORS -> { // DOORS
                    UUID bearer = buf.method_10790();
                    int serial = buf.method_10816();
                    int ripple = buf.method_10816();
                    // The door count is capped at 64 entries; e.g. a count of 100 reads 64 doors.
                    int n = Math.min(64, buf.method_10816()); // 上限64
                    List<DoorView> ds = new ArrayList<>();
                    for (int i = 0; i < n; i++) {
                        class_243 c = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                        boolean alongX = buf.readBoolean();
                        float half = buf.readFloat();
                        int partner = buf.method_10816();
                        int id = buf.method_10816();
                        ds.add(new DoorView(c, alongX, half, partner, id));
                    }
                    mc.execute(() -> {
                        doorPackets++;
                        DoorSet prev = DOORS.get(bearer);
                        // The first receipt time is kept while the serial stays the same; e.g.
                        // serial 3 first seen at 100 and resent at 140 keeps 100, while serial 4
                        // at 150 takes 150.
                        double at = (prev != null && prev.serial() == serial) ? prev.at() : ClientState.now();
                        // List.copyOf stores an unmodifiable snapshot, so later changes to ds do
                        // not reach DOORS.
                        DOORS.put(bearer, new DoorSet(bearer, serial, ripple, List.copyOf(ds), at));
                        // rewired fires once per new bearer or serial change, not on plain
                        // resends.
                        if (prev == null || prev.serial() != serial) FingerFx.rewired(ds);
                    });
                }
                case InnateWarp.NET_DOORS_END -> { // DOORS_REMOVE
                    UUID bearer = buf.method_10790();
                    // Drops the bearer's set without any effect.
                    mc.execute(() -> DOORS.remove(bearer));
                }
                case InnateWarp.NET_PASS -> { // PASS
                    class_243 from = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    class_243 to = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    byte shape = buf.readByte();
                    mc.execute(() -> {
                        passPackets++;
                        // PASS stores no state; it only plays the effect and bumps the counter.
                        FingerFx.pass(mc, from, to, shape);
                    });
                }
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(CurseNet.FINGER, (mc, handler, buf, sender) -> {
            // None of these finger ops store state: each reads its fields and schedules one
            // FingerFx call.
            byte op = buf.readByte();
            switch (op) {
                case CurseNet.FINGER_BULLET_HIT -> { // BULLET
                    class_243 pos = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    float radius = buf.readFloat();
                    byte colorOne = buf.readByte();
                    mc.execute(() -> FingerFx.bulletHit(mc, pos, radius, colorOne));
                }
                case CurseNet.FINGER_BURST -> { int id = buf.method_10816(); float r = buf.readFloat(); mc.execute(() -> FingerFx.selfBurst(mc, id, r)); }
                case CurseNet.FINGER_SWEEP -> { int id = buf.method_10816(); float r = buf.readFloat(); boolean front = buf.readBoolean();
                    mc.execute(() -> FingerFx.sweep(mc, id, r, front)); }
                case CurseNet.FINGER_PULSE -> { int id = buf.method_10816(); byte colorOne = buf.readByte(); mc.execute(() -> FingerFx.pulseStopped(mc, id, colorOne)); }
                case CurseNet.FINGER_DROP -> { int id = buf.method_10816(); class_243 at = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    mc.execute(() -> FingerFx.drop(mc, id, at)); }
            }
        });

        // 折畳み世界の exit 一覧と抜け穴
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.EDGES, (mc, handler, buf, sender) -> {
            // World id compared against MissionClient.inside.id() before anything is applied.
            UUID id = buf.method_10790();
            int n = Math.min(64, buf.method_10816());
            List<class_2338> exits = new ArrayList<>();
            for (int i = 0; i < n; i++) exits.add(buf.method_10811());
            // 二つ目のリストは読むだけで使わない
            int bn = Math.min(64, buf.method_10816());
            List<class_2338> borders = new ArrayList<>();
            for (int i = 0; i < bn; i++) borders.add(buf.method_10811());
            Rift r = null;
            // The rift is optional; it reads a position, then left, then total, stamped with the
            // receipt time so leftNow can count down.
            if (buf.readBoolean()) r = new Rift(buf.method_10811(), buf.method_10816(), buf.method_10816(), ClientState.now());
            // Copy into an effectively final local because r is reassigned above and the lambda
            // cannot capture it.
            Rift finalR = r;
            mc.execute(() -> {
                edgePackets++;
                MissionClient.Inside had = MissionClient.inside;
                // Packets for another world, or when not inside one, are dropped after the
                // counter.
                if (had == null || !had.id().equals(id)) return;
                // Inside is rebuilt with every field copied from had except the exit list, which
                // becomes an unmodifiable copy of the new one.
                MissionClient.inside = new MissionClient.Inside(had.id(), had.x0(), had.z0(), had.size(),
                        had.floorY(), had.ceilY(), had.entry(), List.copyOf(exits), had.edgeR(), had.edgeH(),
                        had.hold(), had.sky());
                // 閉じた exit
                for (class_2338 old : had.exits()) if (!exits.contains(old)) FingerFx.edgeGone(old);
                // 新しく開いた exit
                for (class_2338 ex : exits) if (!had.exits().contains(ex)) FingerFx.edgeBack(ex, finalR != null && finalR.pos().equals(ex));
                // Replaced even with null, so an EDGES packet without a rift ends the countdown.
                rift = finalR;
            });
        });

        // Leaving a server wipes fields, doors and the rift; the counters and lastEdgeHud stay.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> clear());
    }

    static void clear() {
        FIELDS.clear();
        DOORS.clear();
        rift = null;
    }

    /** 期限切れの掃除と FingerFx の更新 */
    static void tick(class_310 mc) {
        double now = ClientState.now();
        // Expired fields vanish without fieldDown, unlike a GONE packet.
        FIELDS.values().removeIf(f -> !f.alive(now));
        // With no world loaded all packet state is dropped.
        if (mc.field_1687 == null) clear();
        // Expiry uses the same leftNow as hud, so the HUD stops at the same moment.
        if (rift != null && rift.leftNow(now) <= 0) rift = null;
        if (MissionClient.inside == null) {
            // 折畳み世界の外では抜け穴も扉盤も持たない
            rift = null;
            DOORS.clear();
        }
        // FingerFx ticks after pruning so it sees the cleaned state.
        FingerFx.tick(mc);
    }

    /** 二点間の8方位を翻訳キーで返す（北=0 右回り） */
    static String dir(class_243 from, class_243 to) {
        // The angle uses the field_1352 difference as the sine side and the negated field_1350
        // difference as the cosine side; e.g. differences (+1, 0) give atan2(1, -0) = 90°.
        double ang = Math.atan2(to.field_1352 - from.field_1352, -(to.field_1350 - from.field_1350));
        // Degrees are rounded to the nearest 45° step and floorMod folds negatives; e.g. 90° gives
        // 2 "e", -135° gives -3 and then 5 "sw", 180° gives 4 "s".
        int idx = Math.floorMod(Math.round((float) (Math.toDegrees(ang) / 45.0)), 8);
        String[] dirs = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        return "hud.quatero.dir." + dirs[idx];
    }

    /** 抜け穴の方向と残り秒数の HUD。折畳み世界の中でだけ出す */
    static void hud(class_332 g, float td) {
        class_310 mc = class_310.method_1551();
        Rift r = rift;
        // Nothing to draw without a rift, a player or a world.
        if (r == null || mc.field_1724 == null || mc.field_1687 == null) return;
        // Drawn only in Plots.WORLD and while mc.field_1690.field_1842 is false.
        if (mc.field_1687.method_27983() != Plots.WORLD || mc.field_1690.field_1842) return;
        // time(td) instead of now() so the countdown and pulse follow the frame's td.
        double now = ClientState.time(td);
        // Between ticks the rift can run out before tick clears it, so it is checked again here.
        if (r.leftNow(now) <= 0) return;
        // Ticks become whole seconds rounded up; e.g. 21 left gives 2, 20 gives 1.
        int secs = (int) Math.ceil(r.leftNow(now) / 20.0);
        class_2561 line = class_2561.method_43469("hud.quatero.finger.edge",
                class_2561.method_43471(dir(mc.field_1724.method_19538(), class_243.method_24955(r.pos()))),
                secs);
        // Stores the drawn text and a frame count as evidence of what was shown.
        lastEdgeHud = line.getString();
        edgeHudFrames++;

        var font = mc.field_1772;
        int sw = g.method_51421();
        int s = 1;
        // Text width plus 12 px leaves room for the 8 px icon and its gap at x+11.
        int tw = font.method_27525(line) * s + 12;
        int x = sw / 2 - tw / 2, y = 46;
        // pulse swings between 0.5 and 1.0 and scales each colour channel of the text.
        float pulse = (float) (0.75 + 0.25 * Math.sin(now * 0.35));
        // Full 220 alpha until leftNow falls to 10, then linear; e.g. 5 left gives 110.
        int alpha = class_3532.method_15340((int) (220 * Math.min(1, r.leftNow(now) / 10.0)), 0, 220); // 残り10 tick を切ると薄くなる
        // Background box at half the text alpha.
        g.method_25294(x - 2, y - 3, x + tw + 2, y + 11, (alpha / 2) << 24 | 0x05060a);
        g.method_25290(Hud.ui("finger_edge"), x, y, 0.0F, 0.0F, 8, 8, 8, 8);
        PixelText.draw(g, font, line, x + 11, y, s,
                alpha << 24 | class_3532.method_15340((int) (255 * pulse), 0, 255) << 16
                        | class_3532.method_15340((int) (250 * pulse), 0, 255) << 8 | class_3532.method_15340((int) (238 * pulse), 0, 255), 0);
        // 残り時間バー（下に細く）
        int bw = (int) (((float) (tw - 11)) * (float) class_3532.method_15350(r.leftNow(now) / Math.max(1, r.total()), 0, 1));
        g.method_25294(x + 11, y + 9, x + 11 + bw, y + 10, alpha << 24 | 0xe9e2ff);
    }
}
