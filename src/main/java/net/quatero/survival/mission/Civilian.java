/*
 * Civilian mob that a mission has the player guard and lead to safety. Its state (waiting,
 * following a leader, saved), skin variant and fear level live in synced tracked data, so the
 * client can read them. The AI goals flee from unowned curses and walk after the leader player,
 * and both of them read state(). Damage, death, interaction and client ticks are passed to
 * MissionTasks. The mission id, leader, state and skin are written to the save tag and checked
 * again on load.
 */
package net.quatero.survival.mission;

import java.util.EnumSet;
import java.util.UUID;

import net.quatero.survival.curse.CurseEntity;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1338;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1361;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * 民間人。主のいない呪霊からの命中ダメージは最大体力の一定割合に抑え、
 * それ以外の攻撃（無敵貫通を除く）は受けない。
 * 状態は3つで {@link #state()} にぶら下げる：
 * <ul>
 *   <li>{@link #WAIT} 待機。</li>
 *   <li>{@link #FOLLOW} 保護中。{@link #leader} のプレイヤーに追従する。</li>
 *   <li>{@link #SAVING} 救出済み。ダメージを受けず、その場に留まる。</li>
 * </ul>
 * 個体ごとに {@link #skin()} で見た目のバリエーションを持つ。
 */
public class Civilian extends class_1314 {

    /** 待機中。 */
    public static final byte WAIT = 0;
    /** 保護中。追従する。 */
    public static final byte FOLLOW = 1;
    /** 救出済み。 */
    public static final byte SAVING = 2;
    /** 見た目のバリエーション数。{@link #skin()} は 0〜SKINS-1。 */
    public static final int SKINS = 4;

    /**
     * Holds WAIT, FOLLOW or SAVING as a byte. Each key is registered on this class, so each one
     * gets its own slot in the tracked data.
     */
    private static final class_2940<Byte> STATE =
            class_2945.method_12791(Civilian.class, class_2943.field_13319);
    /**
     * Stored as a byte and reduced modulo SKINS both on write and on read.
     */
    private static final class_2940<Byte> SKIN =
            class_2945.method_12791(Civilian.class, class_2943.field_13319);
    /** 迫る呪霊への恐怖の段階。クライアントへ同期する。 */
    private static final class_2940<Byte> FEAR =
            class_2945.method_12791(Civilian.class, class_2943.field_13319);

    /** 属するミッションの id。 */
    @Nullable public UUID mission;
    /** 追従先のプレイヤー。 */
    @Nullable public UUID leader;
    public int savingTicks;
    /** クライアント側で救出済みになってからの経過 tick。 */
    public int savingAge;

    /** 民間人への右クリック回数（サーバー側）。 */
    public static int interacts;

    public Civilian(class_1299<? extends Civilian> type, class_1937 level) {
        super(type, level);
        method_5971();
        // The name comes from a translation key, so each client shows it in its own language.
        method_5665(class_2561.method_43471("entity.quatero.civilian.tag"));
        method_5880(true);
    }

    /**
     * Generic mob attributes with three base values overridden: 24, 0.32 and 32.
     */
    public static class_5132.class_5133 attributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 24.0)
                .method_26868(class_5134.field_23719, 0.32)
                .method_26868(class_5134.field_23717, 32.0);
    }

    /**
     * Every tracked key needs a default here before state(), skin() or fear() can read it; a new
     * civilian starts waiting, with skin 0 and fear 0.
     */
    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(STATE, WAIT);
        field_6011.method_12784(SKIN, (byte) 0);
        field_6011.method_12784(FEAR, (byte) 0);
    }

    public byte state() {
        return field_6011.method_12789(STATE);
    }

    public void setState(byte s) {
        field_6011.method_12778(STATE, s);
    }

    /** 0〜{@value #SKINS}-1 の見た目バリエーション。 */
    public int skin() {
        // floorMod keeps a negative byte in range, for example -3 becomes 1 and never a negative
        // index.
        return Math.floorMod(field_6011.method_12789(SKIN), SKINS);
    }

    public void setSkin(int s) {
        // Wraps any int into 0..SKINS-1, for example setSkin(6) stores 2 and setSkin(-1) stores 3.
        field_6011.method_12778(SKIN, (byte) Math.floorMod(s, SKINS));
    }

    /** 迫る呪霊への恐怖の段階。同期経由でクライアントからも読める。 */
    public byte fear() {
        return field_6011.method_12789(FEAR);
    }

    /**
     * Writes only when the value changes, so repeated calls with the same level don't dirty the
     * tracked data. It is package-private, so only mission code sets it.
     */
    void setFear(byte level) {
        if (fear() != level) {
            field_6011.method_12778(FEAR, level);
        }
    }

    /**
     * A lower number means higher priority. The flee goal (priority 1) pre-empts following (2),
     * and its predicate accepts only living unowned curses, and only while this civilian is not
     * SAVING.
     */
    @Override
    protected void method_5959() {
        field_6201.method_6277(0, new class_1347(this));
        // 救出済みの個体は逃げない。主のいない生きた呪霊だけを避ける。
        field_6201.method_6277(1, new class_1338<>(this, CurseEntity.class, 5f, 1.0, 1.3,
                e -> e instanceof CurseEntity cursed && !cursed.owned() && cursed.method_5805()
                        && state() != SAVING));
        field_6201.method_6277(2, new FollowGoal());
        field_6201.method_6277(5, new class_1361(this, class_1657.class, 8f));
    }

    /** 保護中に追従先のプレイヤーへ歩いて付いていく。 */
    final class FollowGoal extends class_1352 {
        FollowGoal() {
            // Claims two control flags, so while it runs, lower-priority goals that use the same
            // controls are paused.
            method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406));
        }

        @Nullable
        class_1657 lead() {
            // A leader UUID alone is not enough, because the state must also be FOLLOW; a waiting
            // or saved civilian never follows.
            if (leader == null || state() != FOLLOW) {
                return null;
            }
            class_1657 p = method_37908().method_18470(leader);
            // Only a player who is present in this world, alive and not excluded by method_7325
            // counts; otherwise the goal sees no leader.
            return p != null && p.method_5805() && !p.method_7325() ? p : null;
        }

        @Override
        public boolean method_6264() {
            class_1657 p = lead();
            // Distances are compared squared. With near() at 3, the goal starts only when the
            // player is more than 3 blocks away (distance squared above 9), and not while the
            // "follow" task is marked broken.
            return p != null && method_5858(p) > near() * near() && !MissionTasks.broken("follow");
        }

        @Override
        public boolean method_6266() {
            class_1657 p = lead();
            // Stops at 0.8 of the start radius, for example 2.4 blocks when near() is 3. The gap
            // between the two thresholds stops the goal from toggling every tick at the edge.
            return p != null && method_5858(p) > (near() * 0.8) * (near() * 0.8);
        }

        private float near() {
            // Floored at 1.5, so a zero or negative config value still leaves a usable radius.
            return Math.max(1.5f, Missions.CONFIG.civilianFollowNear);
        }

        @Override
        public void method_6268() {
            class_1657 p = lead();
            if (p == null) {
                return;
            }
            method_5988().method_6226(p, 30f, 30f);
            // The head turns every tick, but the path is recomputed only every fifth tick of age,
            // which keeps pathfinding cheap.
            if (field_6012 % 5 != 0) {
                return;
            }
            // 遠く離れたら小走りで追う。
            double far = Math.max(near() + 1, Missions.CONFIG.civilianFollowFar);
            method_5942().method_6335(p, method_5858(p) > far * far ? 1.35 : 1.0);
        }

        @Override
        public void method_6270() {
            // Clears the current path, so the civilian does not keep walking toward the player
            // after the goal ends.
            method_5942().method_6340();
        }
    }

    @Override
    public boolean method_5643(class_1282 src, float amt) {
        // Client-side calls and saved civilians take no damage at all.
        if (method_37908().field_9236 || state() == SAVING) {
            return false;
        }
        if (src.method_48789(class_8103.field_42242)) {
            return super.method_5643(src, amt);
        }
        if (src.method_5529() instanceof CurseEntity cursed && !cursed.owned()) {
            // Caps the hit at maxHealth times the cap fraction, with the fraction floored at 0.05
            // and the result at 1. With 24 health and cap 0.1, a hit of 10 becomes 2.4; with cap
            // 0.01 the fraction rises to 0.05, so the cap is 1.2.
            boolean hit = super.method_5643(src, Math.min(amt, Math.max(1f, method_6063()
                    * Math.max(0.05f, Missions.CONFIG.civilianHitCap))));
            if (hit) {
                // The mission is told only when the capped hit actually landed.
                MissionTasks.civilianHurt(this);
            }
            return hit;
        }
        return false;
    }

    @Override
    public void method_6078(class_1282 src) {
        // Runs the normal death handling first, then reports the death once, on the server only.
        super.method_6078(src);
        if (!method_37908().field_9236) {
            MissionTasks.onCivilianDeath(this, src);
        }
    }

    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Only one hand value is handled, and saved civilians ignore clicks.
        if (hand != class_1268.field_5808 || state() == SAVING) {
            return class_1269.field_5811;
        }
        if (method_37908().field_9236) {
            // The client returns its result without side effects, and the server does the real
            // work.
            return class_1269.field_5812;
        }
        // Counts every server-side click that gets this far, even from a player that is not a
        // server player.
        interacts++;
        return player instanceof class_3222 sp ? MissionTasks.useCivilian(this, sp)
                : class_1269.field_5811;
    }

    @Override
    public boolean method_5974(double dist) {
        return false;
    }

    @Override
    public boolean method_17326() {
        return true;
    }

    @Override
    public boolean method_5675() {
        return state() != SAVING;
    }

    @Override
    public boolean method_5747(float dist, float mul, class_1282 src) {
        // 落下ダメージは受けない。
        return false;
    }

    @Override
    public boolean method_18395(class_1309 target) {
        // 誰も狙わない。
        return false;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) {
            // Client-only counter: it rises by 1 each tick while SAVING and drops back to 0 in any
            // other state, so a later save starts counting from zero.
            savingAge = state() == SAVING ? savingAge + 1 : 0;
            MissionTasks.clientTick(this);
        }
    }

    @Override
    public void method_6007() {
        super.method_6007();
        if (state() == SAVING) {
            // 経路と水平方向の慣性を止め、その場に留める。
            method_5942().method_6340();
            // Multiplying by (0, 1, 0) zeroes the x and z velocity but keeps y, so a saved
            // civilian can still fall.
            method_18799(method_18798().method_18805(0, 1, 0));
        }
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        if (mission != null) {
            tag.method_25927("Mission", mission);
        }
        if (leader != null) {
            tag.method_25927("Leader", leader);
        }
        // SAVING is written as 1 (FOLLOW), so a saved civilian reloads as following its leader,
        // not as saved.
        tag.method_10567("State", state() == SAVING ? (byte) 1 : state());
        tag.method_10567("Skin", (byte) skin());
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        mission = tag.method_25928("Mission") ? tag.method_25926("Mission") : null;
        leader = tag.method_25928("Leader") ? tag.method_25926("Leader") : null;
        // 追従先が無ければ待機に戻す。
        setState(leader == null ? WAIT : tag.method_10571("State"));
        setSkin(tag.method_10571("Skin"));
    }
}
