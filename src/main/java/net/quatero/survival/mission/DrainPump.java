/*
 * Models a stationary pump entity whose STATE and TIMER live in the tracked data store, so every
 * read goes through broken() and timer(). A friendly hit handled by method_5643 calls start(),
 * which moves the pump from IDLE to SPIN. method_5773 then counts TIMER down on each call and
 * moves SPIN to RUN, then RUN to SPENT. Hits from any other non-null cause add to wear until it
 * reaches cfg().pumpHp, when smash() sets BROKEN, and halt() and runNow() let other code force
 * SPENT or RUN directly. State, timer, wear and mission survive saving through the NBT pair, while
 * the static counters are shared by every pump and are not saved.
 */
package net.quatero.survival.mission;

import java.util.List;
import java.util.UUID;

import net.quatero.survival.boss.BossConfig;
import net.quatero.survival.boss.Bosses;
import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_6025;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * ドレインポンプ。味方(プレイヤー/持ち主のいる CurseEntity/持ち主のいるテイム動物)が叩くと起動し、
 * SPIN→RUN→SPENT と進む。それ以外の攻撃は摩耗として溜まり、pumpHp に達すると BROKEN になる。
 */
public class DrainPump extends class_1309 {
    /** 待機中(叩けば起動) */
    public static final byte IDLE = 0;
    /** スピンアップ中 */
    public static final byte SPIN = 1;
    /** 稼働中 */
    public static final byte RUN = 2;
    /** 停止または稼働満了 */
    public static final byte SPENT = 3;
    /** 壊れた(元に戻らない) */
    public static final byte BROKEN = 4;

    /**
     * STATE holds one of the five byte constants; TIMER holds the calls left in SPIN or RUN and is
     * set to 0 whenever the pump enters BROKEN or SPENT.
     */
    private static final class_2940<Byte> STATE = class_2945.method_12791(
            DrainPump.class, class_2943.field_13319);
    private static final class_2940<Integer> TIMER = class_2945.method_12791(
            DrainPump.class, class_2943.field_13327);
    /**
     * Fixed list of four empty stacks handed back by method_5661, so the pump reports no
     * equipment.
     */
    private static final class_2371<class_1799> NO_ARMOR =
            class_2371.method_10213(4, class_1799.field_8037);

    /**
     * Mission id attached to this pump; it is only saved and restored here, and it is null when
     * the saved data has no Mission key.
     */
    @Nullable
    public UUID mission;
    /**
     * Damage summed from non-friendly hits; nothing in this class lowers it, so it keeps counting
     * across IDLE, SPIN and RUN until smash() fires at cfg().pumpHp.
     */
    float wear;
    /** 集計: 起動回数/稼働満了回数/破壊回数 */
    public static int starts;
    public static int runs;
    public static int breaks;

    public DrainPump(class_1299<? extends DrainPump> type, class_1937 world) {
        super(type, world);
        method_5875(true); // 重力を無効化
    }

    public static class_5132.class_5133 attributes() {
        return class_1309.method_26827()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23718, 1.0);
    }

    /**
     * Timing and wear thresholds are read from this shared config on each use, so a change to it
     * affects pumps that are already mid-cycle.
     */
    static BossConfig.Dagon cfg() {
        return Bosses.CONFIG.dagon;
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Registers both entries so that a new pump starts IDLE with TIMER 0.
        field_6011.method_12784(STATE, IDLE);
        field_6011.method_12784(TIMER, 0);
    }

    /**
     * Returns the current STATE byte, one of IDLE through BROKEN; the predicates below each
     * compare it against a single constant.
     */
    public byte broken() {
        return field_6011.method_12789(STATE);
    }

    public int timer() {
        return field_6011.method_12789(TIMER);
    }

    /** 稼働中か */
    public boolean running() {
        return broken() == RUN;
    }

    /** スピンアップ中か */
    public boolean spinning() {
        return broken() == SPIN;
    }

    /** 起動できる(IDLE)か */
    public boolean usable() {
        return broken() == IDLE;
    }

    /** 味方判定: プレイヤー/持ち主のいる CurseEntity/持ち主のいるテイム動物 */
    static boolean friendly(@Nullable class_1297 attacker) {
        if (attacker instanceof class_1657) {
            return true;
        }
        if (attacker instanceof CurseEntity entity) {
            return entity.owned();
        }
        if (attacker instanceof class_6025 tamed) {
            return tamed.method_6139() != null;
        }
        return false;
    }

    /** 味方の攻撃は起動、それ以外の攻撃は摩耗として数え、HP は減らさない */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Nothing changes when the world's field_9236 flag is set, which matches method_5773
        // advancing state only without that flag, or once the pump is removed.
        if (method_37908().field_9236 || method_31481()) {
            return false;
        }
        if (source.method_48789(class_8103.field_42242)) {
            return super.method_5643(source, amount); // このタグのダメージだけ通常の処理に通す
        }
        // Zero or negative amounts neither start the pump nor add wear.
        if (amount <= 0) {
            return false;
        }
        class_1297 cause = source.method_5529();
        // Friendly hits report success even when the pump is not IDLE, so they never reach the
        // wear branch.
        if (friendly(cause)) {
            // IDLE なら起動、それ以外は音だけ鳴らす
            if (usable()) {
                start();
            } else {
                method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                        class_3417.field_15131, class_3419.field_15245, 0.6f, 1.4f);
            }
            return true;
        } else if (cause != null && broken() != BROKEN && broken() != SPENT) {
            wear += amount;
            method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                    class_3417.field_14833, class_3419.field_15245, 0.4f, 1.8f);
            // Example: with pumpHp 10, hits of 4, 4 and 3 give wear of 4, 8 and then 11, so the
            // third hit smashes the pump.
            if (wear >= cfg().pumpHp) {
                smash();
            }
            return true;
        }
        return false;
    }

    /** スピンアップを開始する(IDLE のときだけ) */
    public void start() {
        if (!usable()) {
            return;
        }
        field_6011.method_12778(STATE, SPIN);
        // Clamped to at least 1, so a zero or negative pumpSpinTicks still gives one call of SPIN
        // before method_5773 moves the pump to RUN.
        field_6011.method_12778(TIMER, Math.max(1, cfg().pumpSpinTicks));
        starts++;
        method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                class_3417.field_15134, class_3419.field_15245, 1.2f, 0.6f);
        method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                class_3417.field_14703, class_3419.field_15245, 1.0f, 1.6f);
    }

    /** 破壊する(BROKEN/SPENT なら何もしない) */
    public void smash() {
        // Because SPENT is skipped too, breaks counts only pumps broken from IDLE, SPIN or RUN.
        if (broken() == BROKEN || broken() == SPENT) {
            return;
        }
        field_6011.method_12778(STATE, BROKEN);
        field_6011.method_12778(TIMER, 0);
        breaks++;
        method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                class_3417.field_15075, class_3419.field_15245, 1.6f, 0.6f);
        method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                class_3417.field_14542, class_3419.field_15245, 1.0f, 0.7f);
    }

    /** SPIN/RUN を止めて SPENT にする */
    public void halt() {
        // IDLE and BROKEN pumps are left untouched, and halting does not increment runs.
        if (broken() == SPIN || broken() == RUN) {
            field_6011.method_12778(STATE, SPENT);
            field_6011.method_12778(TIMER, 0);
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Velocity is reset on every call, before the early return, so it applies whatever the
        // field_9236 flag says.
        method_18799(class_243.field_1353); // 常に静止させる
        if (method_37908().field_9236) {
            return;
        }
        // Both values are read once, so a transition written later in this call is not seen until
        // the next call.
        int timer = timer();
        byte broken = broken();
        // SPIN/RUN 中はタイマーを減らし、満了で次の段階へ進む
        if (broken == SPIN || broken == RUN) {
            // The timer is read before it is decremented. With pumpSpinTicks 40, the SPIN checks
            // see 40, 39 and so on down to 1, and the move to RUN happens on the 40th call.
            if (timer > 0) {
                field_6011.method_12778(TIMER, timer - 1);
            }
            if (broken == RUN && timer % 30 == 0) {
                method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                        class_3417.field_14650, class_3419.field_15245, 1.6f, 0.7f);
            }
            // Pitch rises as SPIN runs down: with pumpSpinTicks 40, timer 36 gives 0.5 + 0.5 * 0.1
            // = 0.55 and timer 6 gives 0.925.
            if (broken == SPIN && timer % 6 == 0) {
                method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                        class_3417.field_14784, class_3419.field_15245, 0.7f,
                        0.5f + 0.5f * (1f - (float) timer / Math.max(1, cfg().pumpSpinTicks)));
            }
            // Using <= 1 means a TIMER already at 0, for example one restored from NBT, still
            // advances instead of sticking.
            if (timer <= 1) {
                if (broken == SPIN) {
                    field_6011.method_12778(STATE, RUN);
                    field_6011.method_12778(TIMER, Math.max(1, cfg().pumpRunTicks));
                    method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                            class_3417.field_19196, class_3419.field_15245, 2.0f, 0.8f);
                } else {
                    // Only a RUN that counts down to its end increments runs; halt() reaches SPENT
                    // without counting.
                    field_6011.method_12778(STATE, SPENT);
                    field_6011.method_12778(TIMER, 0);
                    runs++;
                    method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                            class_3417.field_15102, class_3419.field_15245, 1.0f, 0.6f);
                    method_37908().method_43128(null, method_23317(), method_23318() + 1.0, method_23321(),
                            class_3417.field_19344, class_3419.field_15245, 1.0f, 0.7f);
                }
            }
        }
    }

    /** 指定 tick 数だけ即座に RUN にする */
    public void runNow(int ticks) {
        // Overwrites STATE from any state, including BROKEN and SPENT, and does not count toward
        // starts; ticks below 1 become 1.
        field_6011.method_12778(STATE, RUN);
        field_6011.method_12778(TIMER, Math.max(1, ticks));
    }

    // ── 動かない・押されない・装備もドロップも持たない ──
    public boolean method_5810() {
        return false;
    }

    protected void method_6087(class_1297 entity) {
    }

    public boolean method_30948() {
        return false;
    }

    public boolean method_5863() {
        return !method_31481();
    }

    public boolean method_6086() {
        return false;
    }

    @Override
    public boolean method_5753() {
        return true;
    }

    @Override
    public void method_5639(int seconds) {
    }

    @Override
    public void method_6005(double strength, double x, double z) {
    }

    public boolean method_6094() {
        return true;
    }

    public boolean method_5675() {
        return false;
    }

    @Override
    public Iterable<class_1799> method_5661() {
        return NO_ARMOR;
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return class_1799.field_8037;
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
    }

    @Override
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    public boolean method_5733() {
        return false;
    }

    /** ドロップなし */
    protected void method_16077(class_1282 source, boolean causedByPlayer) {
    }

    public int method_6110() {
        return 0;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // These keys must match the reads in method_5749; Mission is written only when set, so the
        // reader can test whether it is present.
        nbt.method_10567("PumpState", broken());
        nbt.method_10569("PumpTimer", timer());
        nbt.method_10548("PumpWear", wear);
        if (mission != null) {
            nbt.method_25927("Mission", mission);
        }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // Restores STATE and TIMER through the tracked-data setters, so the predicates and
        // method_5773 resume the saved cycle where it stopped.
        field_6011.method_12778(STATE, nbt.method_10571("PumpState"));
        field_6011.method_12778(TIMER, nbt.method_10550("PumpTimer"));
        wear = nbt.method_10583("PumpWear");
        // A missing Mission key yields null rather than a default id.
        mission = nbt.method_25928("Mission") ? nbt.method_25926("Mission") : null;
    }

    /** 範囲内の DrainPump 一覧 */
    static List<DrainPump> near(class_3218 world, class_238 box) {
        // Returns every pump in the box, whatever its state or mission.
        return world.method_8390(DrainPump.class, box, p -> true);
    }
}
