/*
 * Tracks each player's progress toward awakening cursed energy and picks their innate technique by
 * weighted lottery. The ensure method lazily creates the attached Progress record, and every other
 * entry point goes through it first, so it returns null whenever the survival module is inactive
 * for the server. Points come from two sources: daily ticks on Peaceful difficulty, and melee
 * kills routed through onDeath, killer and onKill. Once points reach the configured threshold,
 * addPoints calls awaken. Awaken records the result, sets the technique, broadcasts it, grants
 * advancements and syncs.
 */
package net.quatero.survival;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.FbBreak;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.trait.Traits;
import net.minecraft.class_1267;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

/**
 * 呪力の目覚めと、生まれ持ちの術式の抽選
 */
public final class Birth {
    private Birth() {
    }

    /**
     * Reads the shared config on every call instead of caching a copy.
     */
    private static SurvivalConfig c() {
        return SurvivalModule.CONFIG;
    }

    /**
     * 既定の抽選重み。各術式は一律 100
     */
    public static final Map<String, Integer> DEFAULT_WEIGHTS = Collections.unmodifiableMap(new LinkedHashMap<>(Map.of() ) {
        {
            // Insertion order matters because roll scans entries in iteration order. The system
            // properties are checked once, when the class is initialised.
            put("quatero:idle_death_gamble", 100);
            put("quatero:limitless", 100);
            put("quatero:shrine", 100);
            put("quatero:ten_shadows", 100);
            put("quatero:cursed_spirit_manipulation", 100);
            put("quatero:volcano", 100);
            put("quatero:projection", 100);
            // 以下はシステムプロパティに all か lottery を含むと抽選から外す
            if (!System.getProperty("quatero.bloodBreak", "").matches(".*(all|lottery).*"))
                put("quatero:blood_manipulation", 100);
            if (!System.getProperty("quatero.copyBreak", "").matches(".*(all|lottery).*"))
                put("quatero:copy", 100);
            if (!System.getProperty("quatero.starBreak", "").matches(".*(all|lottery).*"))
                put("quatero:star_rage", 100);
            if (!System.getProperty("quatero.kjBreak", "").matches(".*(all|lottery).*"))
                put("quatero:transplant", 100);
            if (!System.getProperty("quatero.mahitoBreak", "").matches(".*(all|lottery).*"))
                put("quatero:idle_transfiguration", 100);
            if (!System.getProperty("quatero.hgBreak", "").matches(".*(all|lottery).*"))
                put("quatero:deadly_sentencing", 100);
        }
    });
    /**
     * One shared generator, used by awaken whenever no technique is forced.
     */
    private static final Random RNG = new Random();

    @Nullable
    public static Progress ensure(class_3222 p) {
        // Returns null when the module is inactive, so callers must treat null as "do nothing".
        if (!SurvivalModule.active(p.method_5682()))
            return null;
        Progress pg = p.getAttached(SurvivalModule.PROGRESS);
        var current = Techniques.of(p);
        if (pg == null) {
            pg = new Progress();
            if (current != null) {
                // 既に術式を持つ者は目覚め済みとして扱う
                pg.src = "command";
                pg.awakened = true;
                pg.innate = current.id().toString();
            } else {
                pg.src = "roll";
            }
            // Day index is world time divided by 24000 ticks, so time 50000 gives day 2. Later
            // days are compared against this value.
            pg.pday = p.method_37908().method_8510() / 24000L;
            p.setAttached(SurvivalModule.PROGRESS, pg);
            // The root advancement is granted only when the record is first created here. onJoin
            // and awaken grant it again separately.
            grant(p, SurvivalModule.ADV_ROOT);
        } else if (pg.roll() && !pg.awakened && current != null) {
            // 目覚める前に術式を得た者も目覚め済みにする
            pg.src = "command";
            pg.awakened = true;
            pg.innate = current.id().toString();
        }
        return pg;
    }

    /**
     * 参加時。root 進捗を付与し、未覚醒なら残り経験値を表示する
     */
    public static void onJoin(class_3222 p) {
        var pg = ensure(p);
        if (pg == null)
            return;
        // Granted on every join because grant returns early once the advancement is complete.
        grant(p, SurvivalModule.ADV_ROOT);
        if (pg.roll() && !pg.awakened)
            stir(p, pg);
        Grades.onJoin(p, pg);
    }

    /**
     * 等級の能力値を反映し、未覚醒者には平和難易度で一日ごとに経験値を加算する
     */
    public static void tick(class_3222 p) {
        var pg = ensure(p);
        if (pg != null)
            Grades.applyStats(p, pg);
        if (pg == null || !pg.roll() || pg.awakened || Techniques.of(p) != null)
            return;
        var world = p.method_37908();
        var day = world.method_8510() / 24000L;
        if (world.method_8407() != class_1267.field_5801) {
            // Off Peaceful, the stored day keeps following the clock. Switching to Peaceful later
            // therefore pays only for days that pass from then on, not the missed ones.
            pg.pday = day;
            return;
        }
        var per = c().awakenPeacefulPerDay;
        if (per <= 0)
            return;
        if (p.method_7337() || p.method_7325())
            return;
        // At most one payout per new day index, however many ticks run within that day.
        if (day > pg.pday) {
            pg.pday = day;
            addPoints(p, pg, per);
        }
    }

    /**
     * 討伐として数えるか。最大HPが閾値以上の敵対 mob で、任務の対象でないもの
     */
    public static boolean countable(class_1309 e) {
        // Mobs inside a mission never count. A CurseEntity must also report countsAsKill.
        return e instanceof class_1569 && e.method_6063() >= c().awakenMinMobHp
                && !CurseEntity.inMission(e)
                && (!(e instanceof CurseEntity ce) || ce.countsAsKill());
    }

    /**
     * 死亡時の共通口。倒したプレイヤーが分かれば討伐として処理する
     */
    public static void onDeath(class_1309 e, class_1282 src) {
        // Skips the client side, so points change only on the server.
        if (e.method_37908().field_9236 || !countable(e))
            return;
        class_3222 p = killer(e, src);
        if (p == null)
            return;
        onKill(p, e, src);
    }

    /**
     * 直接攻撃者のプレイヤーを優先し、無ければ直近に攻撃したプレイヤーを返す
     */
    @Nullable
    public static class_3222 killer(class_1309 e, class_1282 src) {
        if (src.method_5529() instanceof class_3222 p)
            return p;
        // Converts seconds to ticks and clamps the result to 0..100. For example, 10 seconds gives
        // 200 ticks, which is capped to 100.
        int window = Math.min(100, Math.max(0, c().meritKillWindowSec * 20));
        // Falls back to the last recorded attacker, but only if the gap between the two tick
        // counters is within the window.
        return e.method_6065() instanceof class_3222 p && e.field_6012 - e.method_6117() <= window ? p : null;
    }

    /** プレイヤー自身による直接の近接攻撃か */
    public static boolean melee(class_3222 p, class_1282 src) {
        // Requires the damage type to match and both the attacker and the direct source to be the
        // player, so projectiles and pets do not qualify.
        return src.method_49708(class_8111.field_42320) && src.method_5529() == p && src.method_5526() == p;
    }

    /** 瀕死（最大HPに対する残HP率が閾値以下）か */
    public static boolean nearDeath(class_3222 p) {
        // With max health 20 and nearDeathHp 0.25, health 5 or less counts as near death.
        return p.method_6032() <= p.method_6063() * c().nearDeathHp;
    }

    /**
     * 討伐時の経験値加算。覚醒済みの者は Merit へ、未覚醒の者は近接の討伐だけを数える
     */
    public static boolean onKill(class_3222 p, class_1309 e, class_1282 src) {
        if (!countable(e) || !p.method_5805() || p.method_7337() || p.method_7325())
            return false;
        Progress pg = ensure(p);
        if (pg == null || !pg.roll())
            return false;
        if (pg.awakened)
            return Merit.onKill(p, pg, e);
        if (Techniques.of(p) != null || !melee(p, src))
            return false;
        // When the "fmawaken" switch is on, kills count only in fight mode.
        if (FbBreak.on("fmawaken") && !FightMode.on(p))
            return false;
        float pts = bareHanded(p) ? c().awakenKill : c().awakenWeaponKill;
        // For example, awakenKill 2 with multiplier 1.5 gives 3 points at near death.
        if (nearDeath(p))
            pts *= c().awakenNearDeathMul;
        // A zero or negative config value disables points from kills.
        if (pts <= 0)
            return false;
        addPoints(p, pg, pts);
        return true;
    }

    /**
     * 素手か。主手の道具に攻撃力の修正が無ければ素手扱い
     */
    static boolean bareHanded(class_3222 p) {
        class_1799 it = p.method_6047();
        // A held item counts as bare-handed when it has no attack-damage modifier in the main-hand
        // slot, or when FightMode reports bare hands.
        return FightMode.bareHanded(p) || it.method_7926(class_1304.field_6173).get(class_5134.field_23721).isEmpty();
    }

    private static void addPoints(class_3222 p, Progress pg, float pts) {
        pg.pts += pts;
        // The small epsilon absorbs float drift, since repeated fractional additions can land just
        // under the threshold. Awaken is passed null, so the technique is drawn by lottery.
        if (pg.pts + 0.0001f >= c().awakenPoints)
            awaken(p, null);
        else
            stir(p, pg);
    }

    /** 目覚めまでの残り経験値 */
    public static float remaining(Progress pg) {
        // Clamped at zero because points may exceed the threshold.
        return Math.max(0f, c().awakenPoints - pg.pts);
    }

    /** 残り経験値付きの通知 */
    public static void stir(class_3222 p, Progress pg) {
        p.method_7353(class_2561.method_43469("msg.quatero.sv.stir", fmt(remaining(pg))), true);
    }

    public static String fmt(float f) {
        // Values within 0.001 of an integer print without decimals, so 3.0004 gives "3" and 2.5
        // gives "2.5". Locale.ROOT keeps the decimal separator a dot.
        return Math.abs(f - Math.round(f)) < 0.001 ? String.valueOf(Math.round(f)) : String.format(Locale.ROOT, "%.1f", f);
    }

    /** 抽選重み。設定に使える重みが無ければ {@link #DEFAULT_WEIGHTS}。"none"=術式なし */
    public static Map<String, Integer> weights(SurvivalConfig cfg) {
        Map<String, Integer> w = usable(cfg.rollWeights);
        // The defaults are also passed through usable, so techniques that are not selectable drop
        // out of either source.
        return w.isEmpty() ? usable(DEFAULT_WEIGHTS) : w;
    }

    /**
     * 正の重みで、"none" か選択可能な術式のものだけ残す
     */
    public static Map<String, Integer> usable(@Nullable Map<String, Integer> w) {
        // Returns a fresh ordered map. A null input yields an empty map, which weights treats as
        // "use the defaults".
        Map<String, Integer> usable = new LinkedHashMap<>();
        if (w == null)
            return usable;
        for (var e : w.entrySet())
            if (e.getValue() != null && e.getValue() > 0
                    && e.getKey() != null
                    && ("none".equals(e.getKey())
                    || Techniques.selectable(class_2960.method_12829(e.getKey())) ))
                usable.put(e.getKey(), e.getValue());
        return usable;
    }

    public static String roll(Map<String, Integer> weights, Random rng) {
        long total = 0;
        for (int w : weights.values())
            total += Math.max(0, w);
        // Returns "none" when no positive weight exists.
        if (total <= 0)
            return "none";
        // Picks a point in [0,total) and subtracts weights in order. With a=100 and b=50, a point
        // of 120 leaves 20 after a, then -30 after b, so b is chosen.
        long r = (long) (rng.nextDouble() * total);
        for (var e : weights.entrySet()) {
            r -= Math.max(0, e.getValue());
            if (r < 0)
                return e.getKey();
        }
        return "none";
    }

    /** 覚醒。forced が無ければ重み付き抽選で術式を決める */
    public static boolean awaken(class_3222 p, @Nullable class_2960 forced) {
        Progress pg = ensure(p);
        if (pg == null)
            return false;
        // A forced technique bypasses the already-awakened check and can replace an existing birth
        // technique.
        if (pg.awakened && forced == null)
            return false;
        String res = forced != null ? forced.toString() : roll(weights(c()), RNG);
        // The raw result is stored even when it later turns out to be unregistered.
        pg.innate = res;
        var data = p.getAttachedOrCreate(Quatero.JUJUTSU);
        if (pg.roll()) {
            pg.awakened = true;
            Grades.applyStats(p, pg);
        }
        class_2960 sel = "none".equals(res) ? null : class_2960.method_12829(res);
        // Unknown ids are downgraded to no technique rather than failing.
        if (sel != null && Techniques.get(sel) == null) {
            // 登録に無い術式は術式なしとして扱う
            Quatero.LOG.warn("目覚めの生まれ {} は登録に無い術式なので、術式なしとして目覚める", res);
            sel = null;
        }
        // Set is called only when the technique actually differs from the current one.
        if (sel != null && !sel.equals(data.technique))
            Techniques.set(p, sel);
        pg.awakened = true;
        pg.awakenedAt = p.method_37908().method_8510();
        // Raises the points to at least the threshold, so remaining reports zero afterwards.
        pg.pts = Math.max(pg.pts, c().awakenPoints);
        final class_2960 selFinal = sel;
        Net.around(p, SurvivalModule.AWAKEN, b -> {
            b.method_10804(p.method_5628());
            // Sends the entity id plus the technique id, or an empty string for no technique.
            b.method_10814(selFinal == null ? "" : selFinal.toString());
        });
        grant(p, SurvivalModule.ADV_ROOT);
        grant(p, SurvivalModule.ADV_AWAKEN);
        Techniques.sync(p);
        if (pg.roll())
            Traits.onBirth(p, selFinal == null ? null : selFinal.toString());
        return true;
    }

    /** 進捗の付与。未達成の条件をすべて満たす。既に達成済みなら何もしない */
    public static void grant(class_3222 p, class_2960 id) {
        var server = p.method_5682();
        if (server == null)
            return;
        var adv = server.method_3851().method_12896(id);
        if (adv == null)
            return;
        var plr = p.method_14236();
        var ap = plr.method_12882(adv);
        // Returns early when the advancement is already complete, so repeated calls are harmless.
        if (ap.method_740())
            return;
        // 付与中に元の集合が変わらないよう写してから回す
        List<String> t = new ArrayList<>();
        // The criteria names are copied first because granting each one changes the progress being
        // iterated.
        ap.method_731().forEach(cr -> t.add(cr));
        for (var n : t)
            plr.method_12878(adv, n);
    }

    /** エンティティ種別のレジストリ id を文字列で返す */
    public static String typeKey(class_1309 e) {
        // Wrapped in String.valueOf, so a null id becomes the text "null" instead of throwing.
        return String.valueOf(class_7923.field_41177.method_10221(e.method_5864()));
    }

}
