/*
 * Receives the land-god network packets on the client and keeps per-entity mark state, the local
 * player's rooted timer and the rooted-fence cages for the effect and render code to read. Packet
 * fields are decoded inside each receiver, and the state change plus its LandGodFx call then run
 * through mc.execute on the client thread. Each start-of-tick prunes expired marks and cages.
 * While the player is frozen, the tick also swaps the player's input for a Rooted wrapper that
 * drops movement. A disconnect clears all of this state.
 */
package net.quatero.survival.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.quatero.client.ClientState;
import net.quatero.survival.curse.CurseNet;
import net.quatero.survival.curse.tech.RootFence;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/** 토지신의 상태 네트워크 수신과 표식· 인계 FX 재생 */
@Environment(EnvType.CLIENT)
public final class LandGodClient {
    private LandGodClient() {
    }

    /**
     * 표식 상태 — 개수, 받은 시각, 남은 시간, 전체 시간.
     */
    @Environment(EnvType.CLIENT)
    record Mark(
            int count,
            double at,
            int left,
            int total
    ) {
        /**
         * 사슬이 아직 견디는 시간 — 서버가 보낸 값에서 받은 뒤 흐른 시간만 뺀다
         */
        double leftNow(double now) {
            // Example: left 10 received at 100, now 103 gives 7; from 110 on it stays at 0.
            return Math.max(0.0, this.left - (now - this.at));
        }
    }

    /**
     * Last mark state per entity id; written only inside mc.execute tasks and the client tick, and
     * pruned 40 time units after a mark runs out.
     */
    static final Map<Integer, Mark> MARKS = new HashMap<>();
    /**
     * 표식 개수가 늘어난 시각.
     */
    static final Map<Integer, Double> TIGHTEN = new HashMap<>();
    /**
     * Time the local player's rooting ends; -1 is written to switch rooting off.
     */
    private static double rootedUntil = -1;
    /**
     * 발 묶임 진행의 기준 시각 — k 보간이 시작되는 시점
     */
    private static double rootedAt = -1;
    private static int rootedTotal;
    /**
     * Count of client ticks the local player spent frozen.
     */
    public static int rootedInputTicks;
    /**
     * Per-kind counts of applied packets; the fence-open case has no counter.
     */
    public static int markPackets;
    public static int fallPackets;
    public static int purifyPackets;
    public static int fencePackets;
    public static int eatPackets;

    public static void init() {
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.LAND, (mc, handler, buf, sender) -> {
            // The first byte selects the case; an unknown op falls to the empty default and the
            // rest of the packet is not read.
            byte op = buf.readByte();
            switch (op) {
                case CurseNet.LAND_MARK -> {
                    // Fields are read here in the handler, in send order, and only the decoded
                    // values are captured by the task passed to mc.execute.
                    int e = buf.method_10816();
                    byte count = buf.readByte();
                    int left = buf.method_10816();
                    int total = buf.method_10816();
                    mc.execute(() -> {
                        markPackets++;
                        Mark old = MARKS.get(e);
                        // Only a first mark or a higher count stamps TIGHTEN and plays markAdded;
                        // a resend with the same or lower count just replaces the timer data, e.g.
                        // 2 then 3 plays the effect, 3 then 3 does not.
                        boolean grew = old == null || old.count < count;
                        if (grew) TIGHTEN.put(e, ClientState.now());
                        MARKS.put(e, new Mark(count, ClientState.now(), left, total));
                        if (grew) LandGodFx.markAdded(mc, e, count);
                    });
                }
                case CurseNet.LAND_FALL -> {
                    int e = buf.method_10816();
                    byte px = buf.readByte();
                    mc.execute(() -> {
                        fallPackets++;
                        // The mark is removed before the effect runs, so marks(e) already reads 0
                        // during it.
                        MARKS.remove(e);
                        LandGodFx.fall(mc, e, px);
                    });
                }
                case CurseNet.LAND_PURIFY -> {
                    int e = buf.method_10816();
                    byte px = buf.readByte();
                    mc.execute(() -> {
                        purifyPackets++;
                        MARKS.remove(e);
                        LandGodFx.purify(mc, e, px);
                    });
                }
                case CurseNet.LAND_FENCE -> {
                    int id = buf.method_10816();
                    class_243 cc = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    float r = buf.readFloat();
                    int life = buf.method_10816();
                    mc.execute(() -> {
                        fencePackets++;
                        // Keyed by id, so a repeated id replaces the old cage; its life is then
                        // counted down in tick.
                        RootFence.CLIENT.put(id, new RootFence.Cage(cc, r, life));
                        LandGodFx.fenceUp(mc, cc, r);
                    });
                }
                case CurseNet.LAND_FENCE_OPEN -> {
                    int id2 = buf.method_10816();
                    // Only drops the cage; no effect plays and no counter moves.
                    mc.execute(() -> RootFence.CLIENT.remove(id2));
                }
                case CurseNet.LAND_EAT -> {
                    int gid = buf.method_10816();
                    int veh = buf.method_10816();
                    byte px = buf.readByte();
                    mc.execute(() -> {
                        eatPackets++;
                        LandGodFx.eat(mc, gid, veh, px);
                    });
                }
                default -> {
                }
            }
        });
        ClientPlayNetworking.registerGlobalReceiver(CurseNet.ROOTED, (mc, handler, buf, sender) -> {
            int seconds = buf.method_10816();
            mc.execute(() -> {
                // Zero or negative seconds ends rooting at once; otherwise start, end and length
                // are all reset, so a new packet restarts k from 0.
                if (seconds <= 0) {
                    rootedUntil = -1;
                } else {
                    rootedAt = ClientState.now();
                    rootedUntil = rootedAt + seconds;
                    rootedTotal = seconds;
                }
            });
        });
        ClientTickEvents.START_CLIENT_TICK.register(LandGodClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // Marks, tighten times, cages and rooting are all dropped so none carry into the next
            // connection.
            MARKS.clear();
            TIGHTEN.clear();
            RootFence.CLIENT.clear();
            rootedUntil = -1;
        });
    }

    public static int marks(int entityId) {
        Mark m = MARKS.get(entityId);
        // 0 when the entity has no mark.
        return m == null ? 0 : m.count;
    }

    /** 표식 진행 조회 */
    @Nullable
    static Mark mark(int entityId) {
        return MARKS.get(entityId);
    }

    public static boolean selfRooted() {
        return rootedUntil > ClientState.now();
    }

    /**
     * 발 묶임 진행 k(0→1). 꺼짐이면 -1.
     */
    static double rootedK() {
        // Elapsed time over total length, with the divisor kept at least 1; e.g. rooted for 4 with
        // 1 elapsed gives 0.25.
        return selfRooted() ? (ClientState.now() - rootedAt) / Math.max(1, rootedTotal) : -1;
    }

    private static void tick(class_310 mc) {
        double now = ClientState.now();
        // A mark is dropped once it is 40 units past its remaining time: left 10 received at 100
        // goes at now 150.
        MARKS.values().removeIf(m -> m.left - (now - m.at) <= -40.0);
        // Each cage loses 1 per tick and is dropped once it falls below -5, so a cage at 0 stays
        // for six more ticks.
        RootFence.CLIENT.entrySet().removeIf(en -> --en.getValue().left < -5);
        class_746 p = mc.field_1724;
        if (p == null) return;
        // Freezing needs active rooting and neither method_7325 nor method_7337 true for the
        // player.
        boolean frozen = selfRooted() && !p.method_7325() && !p.method_7337();
        // The instanceof checks wrap only once and unwrap back to the stored inner input, so
        // repeated ticks never stack wrappers.
        if (frozen && !(p.field_3913 instanceof Rooted)) {
            p.field_3913 = new Rooted(p.field_3913);
        } else if (!frozen && p.field_3913 instanceof Rooted r) {
            p.field_3913 = r.inner;
        }
        if (frozen) rootedInputTicks++;
    }

    /**
     * 발 묶임 동안 이동·점프 입력만 버린다. 회전은 마우스 이벤트라 그대로 — “한자리에 묶였다”가 된다
     */
    @Environment(EnvType.CLIENT)
    static final class Rooted extends class_744 {
        final class_744 inner;

        Rooted(class_744 inner) {
            this.inner = inner;
        }

        @Override
        public void method_3129(boolean slow, float factor) {
            // The wrapped input updates first so its own state stays current; the two movement
            // values and five flags are then zeroed on this wrapper, and field_3903 is copied from
            // the inner input unchanged.
            inner.method_3129(slow, factor);
            this.field_3907 = 0;
            this.field_3905 = 0;
            this.field_3906 = false;
            this.field_3908 = false;
            this.field_3909 = false;
            this.field_3910 = false;
            this.field_3904 = false;
            this.field_3903 = inner.field_3903;
        }
    }

    /** 클라이언트 월드에서 id로 엔티티를 찾는다. 월드가 없으면 null */
    @Nullable
    static class_1297 entity(class_310 mc, int id) {
        return mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
    }

}
