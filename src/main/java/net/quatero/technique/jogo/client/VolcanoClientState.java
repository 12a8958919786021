/*
 * Holds the client-side state of the volcano technique in static fields: a bit set of status
 * flags, wait and stage counters, per-entity maps for soot, flames and rage, effect anchors with
 * their times, and FX counters. Flame entries are float arrays made by flame(), re-aimed by
 * flameTurn() and read through flameDir(). clear() resets the skill state but leaves the times and
 * counters it does not name.
 */
package net.quatero.technique.jogo.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** 화산 기술 클라이언트 상태 — 상태 비트, 대기값, FX 카운터. */
@Environment(EnvType.CLIENT)
public final class VolcanoClientState {

    private VolcanoClientState() {}

    /**
     * True only when the client's field_1724 entity exists and its id equals owner; a null entity
     * gives false.
     */
    public static boolean aimView(int owner) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        return mc.field_1724 != null && mc.field_1724.method_5628() == owner;
    }

    // 상태 플래그
    public static int flags;
    /**
     * Each accessor tests one bit of flags: 1 burnt, 2 own domain, 4 raging, 8 winded, so flags 6
     * reports in-domain and raging.
     */
    public static boolean burnt()         { return (flags & 1) != 0; }
    public static boolean inOwnDomain()  { return (flags & 2) != 0; }
    public static boolean raging()        { return (flags & 4) != 0; }
    public static boolean winded()        { return (flags & 8) != 0; }
    public static int bugs;
    public static int palmWait, crossWait, lavaWait, rageWait, meteorStage, meteorR10, rageLeft;
    public static int domainLeft;
    public static int domainHeat;

    // 그을음, 불길+회전(전개벡터)
    public static final Map<Integer, Double> SOOT = new HashMap<>();
    public static final Map<Integer, float[]> FLAMES = new HashMap<>();

    /** flame(id)=new float[]{ox,oy,t0,end,0, yaw1,pitch1,t1} — IDX 5~7 회전. */
    public static float[] flame(float ox, float oy, double now, boolean end) {
        // The target (slots 0, 1) and the turn start (slots 5, 6) hold the same yaw and pitch, so
        // flameDir gives a fixed direction until flameTurn sets a new target.
        return new float[]{ox, oy, (float) now, end ? 1f : 0f, 0f, ox, oy, (float) now};
    }

    /** 회전 갱신 — 현재 전개방향에서 1초 단위 동안 (yaw,pitch)로 회전. */
    public static void flameTurn(float[] f, float yaw, float pitch, double now) {
        // The currently shown direction becomes the new start, so re-aiming mid-turn continues
        // from it; y is clamped to [-1, 1] before asin.
        net.minecraft.class_243 d = flameDir(f, now);
        f[5] = (float) Math.toDegrees(Math.atan2(-d.field_1352, d.field_1350));
        f[6] = (float) -Math.toDegrees(Math.asin(net.minecraft.class_3532.method_15350(
                d.field_1351, -1, 1)));
        // Slot 2 keeps the creation time; only the target and turn start time change.
        f[0] = yaw; f[1] = pitch; f[7] = (float) now;
    }

    /** 지금 전개방향 — 구형식(8미만)은 고정 yaw/pitch. */
    public static net.minecraft.class_243 flameDir(float[] f, double now) {
        // Arrays shorter than eight slots have no turn data and use slot 1 as pitch and slot 0 as
        // yaw.
        if (f.length < 8) return net.minecraft.class_243.method_1030(f[1], f[0]);
        // With f[5]=10, f[0]=50 and now half a unit past f[7], yaw is 10 + 40*0.5 = 30; after one
        // unit it stays at 50.
        float t = (float) net.minecraft.class_3532.method_15350(now - f[7], 0, 1);
        float yaw = f[5] + net.minecraft.class_3532.method_15393(f[0] - f[5]) * t;
        return net.minecraft.class_243.method_1030(
                net.minecraft.class_3532.method_16439(t, f[6], f[1]), yaw);
    }
    // 레이지(엔티티 id별), 용암상승(베이스+시작t)
    public static final Map<Integer, Double> RAGING = new HashMap<>();
    public static double riseBase = Double.NaN, riseAt;
    // 벌레/팜 시작 위치와 시각
    public static net.minecraft.class_243 bugFrom = null, palmFrom = null;
    public static double bugAt = -100, palmAt = -100;
    // 경직 시작t
    public static double stuckAt = -100;
    // 용암링(중심/반경/시각/지속/시전자), 경고 프레임 카운터
    public static net.minecraft.class_243 lavaRing;
    public static float lavaRingR;
    public static double lavaRingAt = -100;
    public static int lavaRingDur;
    public static int lavaRingOwner = -1;
    public static int ventWarnFrames, lavaWarnFrames, ownWarnSkipped;
    // 표식 위치/반경/시각
    public static net.minecraft.class_243 signAt;
    public static float signR;
    public static double signTime = -100, openAt = -100;
    // FX 프레임/카운터
    public static int flameFrames, pillarFrames, crossFrames, meteorFrames, lavaFrames, skyFrames;
    public static int spearCount, bugFrames, impactFx, sootFx;
    public static final Set<Integer> SEEN_VENTS = new HashSet<>();
    // 메테오 그림자 카운터
    public static int meteorShadow;

    /**
     * Timestamps such as bugAt, palmAt, lavaRingAt and the FX counters are not reset here.
     */
    static void clear() { FLAMES.clear(); bugs = palmWait = crossWait = lavaWait = rageWait = meteorStage = meteorR10 = rageLeft = domainLeft = domainHeat = 0; bugFrom = palmFrom = null; SOOT.clear(); RAGING.clear(); riseBase = Double.NaN; lavaRing = null; flags = 0;
        signAt = null; signTime = -100; SEEN_VENTS.clear(); }
}
