/*
 * An entity that stays in place and can either burst, spraying water for a while, or melt, tied to
 * a mission by id. Damage goes through method_5643: fire-tagged, named or BossCurse hits build up
 * toward melt, other hits build up toward burst, and either outcome moves the synced STATE once
 * away from INTACT. A burst also loads the synced WATER counter, which the server-side tick counts
 * down. State, water and mission id are written to and read back from the entity tag, and the
 * bursts and melts counters are shared by all hydrants.
 */
package net.quatero.survival.mission;

import java.util.UUID;

import net.quatero.survival.boss.BossCurse;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

public class Hydrant extends class_1309 {

    public static final byte INTACT = 0;
    public static final byte BURST  = 1;
    public static final byte MELTED = 2;

    /**
     * Tracked entries let clients see the state byte and the remaining water; method_5693 starts
     * them at INTACT and 0.
     */
    private static final class_2940<Byte> STATE =
            class_2945.method_12791(Hydrant.class, class_2943.field_13319);
    private static final class_2940<Integer> WATER =
            class_2945.method_12791(Hydrant.class, class_2943.field_13327);
    private static final class_2371<class_1799> NO_ARMOR = class_2371.method_10213(4, class_1799.field_8037);

    /** 所属するミッションの ID。*/
    @Nullable public UUID mission;

    /** 吹き上がる時間（tick）。 */
    public static final int WATER_TICKS = 400;

    /** 殴られた回数。二発目で破裂する。*/
    int hits;

    /** 燃やされた分だけ、割れるのではなく溶け落ちる。*/
    float fire;

    /** 破裂・溶解の累計。*/
    public static int bursts;
    /**
     * Static totals across all hydrants; each hydrant adds at most one to either, since burst and
     * melt both return unless STATE is still INTACT.
     */
    public static int melts;

    public Hydrant(class_1299<? extends Hydrant> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    public static class_5132.class_5133 attributes() {
        return class_1309.method_26827()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23718, 1.0);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(STATE, INTACT);
        field_6011.method_12784(WATER, 0);
    }

    public byte broken() { return field_6011.method_12789(STATE); }
    public int water()  { return field_6011.method_12789(WATER); }

    // --- ダメージの扱い ---

    @Override
    public boolean method_5643(class_1282 src, float amt) {
        // Only the server applies hits, and removed hydrants ignore them; damage in the tag
        // checked next goes to the normal living-entity handling even after breaking.
        if (method_37908().field_9236 || method_31481()) return false;
        if (src.method_48789(class_8103.field_42242)) return super.method_5643(src, amt);
        // Past this point a hydrant that is already broken, or a hit of zero or less, is refused
        // with false.
        if (broken() != INTACT || amt <= 0) return false;

        // 火・溶岩系と呪霊の攻撃は溶かす側に数える。
        if (src.method_48789(class_8103.field_42246)
                || src.method_5525().contains("jogo") || src.method_5525().contains("volcano")
                || src.method_5529() instanceof BossCurse) {
            // Fire damage adds up across hits, so 3.5 then 3 gives 6.5 and melts; it never counts
            // toward hits.
            fire += amt;
            if (fire >= 6f) melt();
            return true;
        }

        hits++;
        // 強い一撃なら一発で破裂する。
        boolean crowbar = amt >= 6f;
        // Ordinary hits count to two: a hit of 4 only plays a sound and a following 3 bursts,
        // while a single hit of 6 or more bursts at once.
        if (hits < 2 && !crowbar) {
            method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                    class_3417.field_14833, class_3419.field_15245, 0.5f, 1.6f);
            return true;
        }
        burst();
        return true;
    }

    /** 水が噴き上がる。*/
    public void burst() {
        // The guard means repeated calls, or a call on a melted hydrant, change nothing;
        // WATER_TICKS loads 400 ticks of spray.
        if (broken() != INTACT) return;
        field_6011.method_12778(STATE, BURST);
        field_6011.method_12778(WATER, WATER_TICKS);
        bursts++;
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                class_3417.field_14542, class_3419.field_15245, 1f, 0.8f);
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                class_3417.field_14737, class_3419.field_15245, 2f, 0.7f);
    }

    public void melt() {
        // Same one-way guard as burst; melting sets no water, so a melted hydrant never sprays.
        if (broken() != INTACT) return;
        field_6011.method_12778(STATE, MELTED);
        melts++;
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                class_3417.field_19198, class_3419.field_15245, 1.2f, 0.6f);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Motion is cleared every tick on both sides, which keeps the hydrant in place.
        method_18799(class_243.field_1353);
        if (method_37908().field_9236) return;
        int w = water();
        if (w > 0) {
            field_6011.method_12778(WATER, w - 1);
            // The value is checked before the decrement, so starting from 400 the sound plays at
            // 400, 380 … 20, twenty times.
            if (w % 20 == 0) // 一秒ごとに水音。
                method_37908().method_43128(null, method_23317(), method_23318() + 2, method_23321(),
                        class_3417.field_14946, class_3419.field_15245, 1.4f, 0.6f);
        }
    }

    // --- 生命体としての扱いを剥がす ---
    public boolean method_5810() { return false; }
    protected void method_6087(class_1297 e) { /* 押し返さない */ }
    public boolean method_30948() { return false; }
    public boolean method_5863() { return !method_31481(); }
    public boolean method_6086() { return false; }
    public boolean method_33190() { return true; }
    @Override public boolean method_5753() { return true; }
    @Override public void method_5639(int seconds) {}
    @Override public void method_6005(double a, double x, double z) {}
    public boolean method_49108() { return true; }
    @Override public Iterable<class_1799> method_5661() { return NO_ARMOR; }
    @Override public class_1799 method_6118(class_1304 s) { return class_1799.field_8037; }
    public void method_5673(class_1304 s, class_1799 stack) {}
    @Override public class_1306 method_6068() { return class_1306.field_6183; }
    public boolean method_5733() { return false; }
    protected void method_16077(class_1282 src, boolean causedByPlayer) {}
    public int method_6110() { return 0; } // 経験値を落とさない
    /**
     * Only STATE, WATER and the mission id are saved; hits and fire start again at zero after
     * loading.
     */
    @Override public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10567("HydrantState", broken());
        tag.method_10569("HydrantWater", water());
        if (mission != null) tag.method_25927("Mission", mission);
    }
    @Override public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        field_6011.method_12778(STATE, tag.method_10571("HydrantState"));
        field_6011.method_12778(WATER, tag.method_10550("HydrantWater"));
        // A tag without a Mission entry leaves mission null.
        mission = tag.method_25928("Mission") ? tag.method_25926("Mission") : null;
    }
}
