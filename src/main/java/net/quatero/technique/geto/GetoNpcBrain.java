/*
 * Holds the Geto NPC's decision rules as static functions over plain numbers, ids and lists; only
 * fillStock changes its argument. control() picks a mode from a system property, and tuning()
 * turns the configured aggro into a distance band and timings. wantSummon, together with pickKind
 * or pickTactical, decides when and what to summon. uzuStart and uzuRelease gate the Uzumaki
 * charge, pressed detects being cornered, and parseStock feeds fillStock to build a starting
 * stock.
 */
package net.quatero.technique.geto;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 夏油 NPC の判断規則。ワールドに触らない純粋な判定だけをまとめる。
 * <p>
 * 制御モード: {@code -Dhakari.getoNpcControl=REAL|FIST|KITE|IDLE}（既定 REAL）。
 */
public final class GetoNpcBrain {
    private GetoNpcBrain() {
    }

    // ---- 制御モード（JVM プロパティで切り替え）----
    public enum Control {
        REAL,
        FIST,
        KITE,
        IDLE;

        /** 空・未知の値は REAL。 */
        public static Control parse(@Nullable String s) {
            // Null or blank gives REAL; otherwise the value is trimmed and upper-cased in
            // Locale.ROOT, so " kite" gives KITE, and an unmatched name falls back to REAL instead
            // of throwing.
            if (s == null || s.isBlank()) return REAL;
            try {
                return Control.valueOf(s.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return REAL;
            }
        }

        /**
         * Lower-case form of the constant, e.g. FIST gives "fist".
         */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static final String CONTROL_PROPERTY = "quatero.getoNpcControl";

    /**
     * Reads the property on every call, so a change to it applies to the next decision without a
     * restart.
     */
    public static Control control() {
        return Control.parse(System.getProperty(CONTROL_PROPERTY));
    }

    // ---- aggro チューニング ----
    /**
     * aggro(0..1) から各種パラメータへの対応。
     * <ul>
     *   <li>rangeMin {@code 8→3} / rangeMax {@code 13→8} / stayTicks {@code 0→24}</li>
     *   <li>aggro ≥ 0.5 で pressStaggered</li>
     * </ul>
     */
    public static final class Tuning {
        public final float aggro;
        public final double rangeMin, rangeMax, meleeIn;
        public final boolean pressStaggered;
        public final int setTicks, stayTicks, backoffMax;

        public Tuning(float aggro) {
            // Aggro is clamped to 0..1 first, and every field below derives from the clamped
            // value.
            this.aggro = net.minecraft.class_3532.method_15363(aggro, 0f, 1f);
            double t = this.aggro;
            // Linear blend: aggro 0.5 gives rangeMin 5.5 and rangeMax 10.5, and higher aggro gives
            // lower bounds.
            this.rangeMin = net.minecraft.class_3532.method_16436(t, 8.0, 3.0); // 距離帯の内周
            this.rangeMax = net.minecraft.class_3532.method_16436(t, 13.0, 8.0); // 距離帯の外周
            this.meleeIn = 3.2;
            // The flag turns on at exactly 0.5, inclusive.
            this.pressStaggered = this.aggro >= 0.5f;
            this.setTicks = 16;
            // Rounded from the 0..24 blend, so aggro 0.5 gives 12 and 0.52 gives round(12.48) =
            // 12.
            this.stayTicks = Math.round(net.minecraft.class_3532.method_16439(this.aggro, 0f, 24f));
            this.backoffMax = 30;
        }

        /** 距離帯 [min,max] の内側か。 */
        public boolean inBand(double d) {
            // Both ends are inclusive: with rangeMin 5.5, a distance of exactly 5.5 is inside.
            return d >= rangeMin && d <= rangeMax;
        }
    }

    public static Tuning tuning() {
        // Builds a fresh Tuning from the current config on each call, so a replaced CONFIG takes
        // effect immediately.
        return new Tuning(net.quatero.technique.geto.GetoModule.CONFIG.getoNpcAggro);
    }

    // ---- 純粋判定 ----

    /**
     * 召喚するか。次の種の点数が正で、出力数が上限未満、出力重みが枠内、間隔が空き、呪力が足りる時だけ true。
     */
    public static boolean wantSummon(int outCount, int npcMax, int techMax, int outWeight, int nextPoints,
                                     int outShare, int sinceLast, int gap, float ce, float cost) {
        // The checks run in order, and the first failing one returns false. Example: npcMax 4 and
        // techMax 3 cap output at 3; with outWeight 6, nextPoints 3 and outShare 8, the weight
        // test fails since 9 > 8.
        if (nextPoints <= 0) return false;
        if (outCount >= Math.min(npcMax, techMax)) return false;
        if (outWeight + nextPoints > outShare) return false;
        if (sinceLast < gap) return false;
        return ce >= cost;
    }

    /** 前衛の出力が 2 体未満なら front→back、以上なら back→front の順で在庫にある最初の種を選ぶ。無ければ在庫の先頭。 */
    public static @Nullable net.minecraft.class_2960 pickKind(List<net.minecraft.class_2960> inStock, int frontOut,
                                                               String[] front, String[] back) {
        if (inStock.isEmpty()) return null;
        // With 0 or 1 front-line spirits out, the front list is tried first; from 2 up, the back
        // list is.
        String[][] order = frontOut < 2 ? new String[][]{front, back} : new String[][]{back, front};
        for (String[] group : order) {
            for (String s : group) {
                // Entries without a colon get the Quatero namespace; a match returns at once, so
                // array order is priority order.
                net.minecraft.class_2960 id = s.contains(":") ? new net.minecraft.class_2960(s) : net.quatero.Quatero.id(s);
                if (inStock.contains(id)) return id;
            }
        }
        // When no listed kind is held, the first stocked id wins, so the order of inStock matters
        // here.
        return inStock.get(0);
    }

    // ---- 戦術役目 ----
    /** 呪霊の戦術ロールを大雑把に分けたもの（{@link #pickTactical} が出力カテゴリ選択に使う）。 */
    public enum Tactic {WALL, FRONT, SWARM, RANGED, SKY, AMBUSH, SHIELD}

    /** 種ごとの既定戦術（ID のパスで引く）。 */
    static final Map<String, Tactic> TACTICS = Map.ofEntries(
            // 壁
            Map.entry("shell_brute", Tactic.WALL),
            Map.entry("big_mouth", Tactic.WALL),
            Map.entry("insectoid", Tactic.WALL),
            // 前衛
            Map.entry("teeth_pack", Tactic.FRONT),
            Map.entry("crawling_eye", Tactic.FRONT),
            Map.entry("spider_legs", Tactic.FRONT),
            Map.entry("possessed_doll", Tactic.FRONT),
            Map.entry("face_grub", Tactic.FRONT),
            Map.entry("hostage_taker", Tactic.FRONT),
            Map.entry("kuchisake", Tactic.FRONT),
            Map.entry("land_god", Tactic.FRONT),
            // 群れ
            Map.entry("fly_head", Tactic.SWARM),
            Map.entry("fish_school", Tactic.SWARM),
            // 遠距離
            Map.entry("ink_squid", Tactic.RANGED),
            Map.entry("light_monk", Tactic.RANGED),
            Map.entry("perch_tick", Tactic.RANGED),
            Map.entry("eye_lord", Tactic.RANGED),
            // 空
            Map.entry("daruma", Tactic.SKY),
            Map.entry("sky_ray", Tactic.SKY),
            // 待ち伏せ
            Map.entry("lure_angler", Tactic.AMBUSH),
            Map.entry("bridge_mole", Tactic.AMBUSH),
            Map.entry("kiss_tower", Tactic.AMBUSH),
            // 盾
            Map.entry("rainbow_dragon", Tactic.SHIELD));

    /**
     * 出力済みの戦術と標的との距離からカテゴリの優先順を組み、在庫にある種を選ぶ。
     * 同じカテゴリ内は {@code turn} でローテする。
     *
     * @param outByTactic
     *            カテゴリごとの出力済み体数
     * @param d
     *            標的との距離
     * @param turn
     *            ローテ用の回数
     * @return どのカテゴリにも該当する種がなければ在庫の先頭
     */
    public static @Nullable net.minecraft.class_2960 pickTactical(List<net.minecraft.class_2960> inStock,
                                                                    java.util.Map<Tactic, Integer> outByTactic,
                                                                    double d, int turn,
                                                                    String[] front, String[] back) {
        // An empty stock yields null before any ordering work.
        if (inStock.isEmpty()) return null;
        // 優先するカテゴリ順。
        java.util.List<Tactic> order = new java.util.ArrayList<>();
        int wall = outByTactic.getOrDefault(Tactic.WALL, 0);
        // FRONT and SWARM counts are summed, so either one being out suppresses both front steps.
        int frontish = outByTactic.getOrDefault(Tactic.FRONT, 0) + outByTactic.getOrDefault(Tactic.SWARM, 0);
        int ranged = outByTactic.getOrDefault(Tactic.RANGED, 0);
        // 近くて盾がいなければ盾を先に、さらに近くて壁がいなければ壁。
        if (d < 6.0 && outByTactic.getOrDefault(Tactic.SHIELD, 0) == 0) order.add(Tactic.SHIELD);
        if (d < 4.5 && wall == 0) order.add(Tactic.WALL);
        // 前線がいなければ turn の偶奇で前衛と群れを交互に先へ。
        if (frontish == 0) {
            order.add(turn % 2 == 0 ? Tactic.FRONT : Tactic.SWARM);
            order.add(turn % 2 == 0 ? Tactic.SWARM : Tactic.FRONT);
        }
        // 遠距離役がいなければ追加。
        if (ranged == 0) {
            order.add(Tactic.RANGED);
        }
        // 遠い（>9）時は turn の偶奇で SKY と AMBUSH を交互に、そうでなければ AMBUSH、WALL。
        if (d > 9.0) {
            order.add(turn % 2 == 0 ? Tactic.SKY : Tactic.AMBUSH);
            order.add(turn % 2 == 0 ? Tactic.AMBUSH : Tactic.SKY);
        } else {
            order.add(Tactic.AMBUSH);
            order.add(Tactic.WALL);
        }
        // Each tactic not yet listed is appended in enum order, so every category is checked.
        for (Tactic t : Tactic.values()) if (!order.contains(t)) order.add(t);

        // The first category with any stocked match decides the result.
        for (Tactic want : order) {
            java.util.List<net.minecraft.class_2960> matching = new java.util.ArrayList<>();
            for (net.minecraft.class_2960 id : inStock) {
                if (tactic(id, front, back) == want) matching.add(id);
            }
            if (matching.isEmpty()) continue;
            // 同一カテゴリ内は turn でローテする。
            return matching.get(Math.floorMod(turn, matching.size()));
        }
        return inStock.get(0);
    }

    /** テーブル → front/back 列 → 役割の順で種の戦術を決める。 */
    public static Tactic tactic(net.minecraft.class_2960 id, String[] front, String[] back) {
        // The table is keyed by the id's path only, so the namespace does not affect this lookup.
        Tactic t = TACTICS.get(id.method_12832());
        if (t != null) return t;
        // Listed front kinds count as FRONT and listed back kinds as RANGED. Anything else falls
        // to its Spirits role, with roles other than RANGED and SHIELD treated as FRONT.
        if (isFront(id, front)) return Tactic.FRONT;
        if (isFront(id, back)) return Tactic.RANGED;
        net.quatero.jujutsu.Spirits.Role role = net.quatero.jujutsu.Spirits.role(id);
        return role == net.quatero.jujutsu.Spirits.Role.RANGED ? Tactic.RANGED
                : role == net.quatero.jujutsu.Spirits.Role.SHIELD ? Tactic.SHIELD : Tactic.FRONT;
    }

    /**
     * A plain membership test used for both the front and back arrays, resolving bare names into
     * the Quatero namespace.
     */
    public static boolean isFront(net.minecraft.class_2960 id, String[] front) {
        for (String s : front) {
            net.minecraft.class_2960 f = s.contains(":") ? new net.minecraft.class_2960(s) : net.quatero.Quatero.id(s);
            if (f.equals(id)) return true;
        }
        return false;
    }

    // ---- 渦潮 ----
    /**
     * チャージ開始判定: 食わせられる点が足り、距離が帯の内、標的が見え、敵が近くになく、準備ができ、
     * 呪力が消費と予備の合計以上ある時。
     */
    public static boolean uzuStart(int feedable, int stockMin, double d, double dMin, double dMax,
                                     boolean see, boolean foeNear, boolean ready, float ce, float cost, float reserve) {
        // Every condition must hold. Example: feedable 12 with stockMin 10, d 7 inside 5..14,
        // target seen, no foe near, ready, and ce 50 against cost 30 plus reserve 15 starts a
        // charge, while ce 40 would not.
        return feedable >= stockMin && d >= dMin && d <= dMax
                && see && !foeNear && ready && ce >= cost + reserve;
    }

    /**
     * 離す判定: 目標点に届いた時、または最大チャージ後か敵が近い時に下限点を満たしていれば離す。
     */
    public static boolean uzuRelease(int points, int target, int chargeTicks, int maxCharge,
                                      boolean foeClose, int min) {
        // Reaching the target releases even when points are below min.
        if (points >= target) return true;
        // 最大チャージに達したら下限点で離す。
        if (chargeTicks >= maxCharge && points >= min) return true;
        // 敵が近い時も下限点で離す。
        return foeClose && points >= min;
    }

    /** 渦潮に食わせられる呪霊玉の点の合計。 */
    public static int feedable(Stock st) {
        int sum = 0;
        // Counts only the orbs Uzumaki.feedOrder yields, so what is feedable is decided there; an
        // empty order sums to 0.
        for (net.quatero.technique.geto.Stock.Orb o : net.quatero.technique.geto.Uzumaki.feedOrder(st)) {
            sum += o.points();
        }
        return sum;
    }

    // ---- 追い詰められ判定 ----
    /**
     * 体力割合が {@code paradeHp} 以下、直近の損失割合が {@code lossFrac} 以上、
     * または周囲の敵が {@code crowd} 以上なら true。
     */
    public static boolean pressed(float hpFrac, float paradeHp, float recentLossFrac, float lossFrac, int foesNear,
                                  int crowd) {
        // Any one condition is enough, and each threshold is inclusive, e.g. hpFrac 0.3 with
        // paradeHp 0.3 counts as pressed.
        return hpFrac <= paradeHp || recentLossFrac >= lossFrac || foesNear >= crowd;
    }

    // ---- 保有在庫 ----
    /**
     * "kind=N" 形式の行から在庫の種リストを組む（N は既定 1、0〜64 に丸める）。
     * N が数でない行と吸収できない種は飛ばす。
     */
    public static java.util.List<net.quatero.jujutsu.Spirits.Kind> parseStock(String[] lines) {
        java.util.List<net.quatero.jujutsu.Spirits.Kind> out = new java.util.ArrayList<>();
        if (lines == null) return out;
        for (String line : lines) {
            if (line == null) continue;
            // "teeth_pack=3" gives 3 entries, a bare name gives 1, and "teeth_pack=x" skips the
            // line; text after a second = is ignored.
            String[] kv = line.split("=");
            String name = kv[0].trim();
            int n = 1;
            if (kv.length > 1) {
                try {
                    n = Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException skip) {
                    continue;
                }
            }
            net.quatero.jujutsu.Spirits.Kind kind = net.quatero.jujutsu.Spirits.byId(
                    name.contains(":") ? new net.minecraft.class_2960(name) : net.quatero.Quatero.id(name));
            // Unknown or non-absorbable kinds are dropped without notice.
            if (kind == null || !kind.absorbable()) continue;
            // Counts are clamped per line: -2 adds nothing and 100 adds 64, each unit being a
            // separate list entry.
            for (int i = 0; i < Math.min(64, Math.max(0, n)); i++) out.add(kind);
        }
        return out;
    }

    /**
     * 在庫に種を詰める。同種の空きのある玉があれば重ね、なければ重みが {@code stockLimit} 以内の時だけ足す。
     *
     * @return 足した数
     */
    public static int fillStock(Stock st, java.util.List<net.quatero.jujutsu.Spirits.Kind> kinds,
                                 int stockLimit) {
        int added = 0;
        for (net.quatero.jujutsu.Spirits.Kind kind : kinds) {
            boolean merge = false;
            // A merge is possible when an orb that is not out holds the same kind below its perOrb
            // capacity.
            for (Stock.Orb o : st.orbs) {
                if (!o.out && o.kind.equals(kind.id()) && o.count < kind.perOrb()) {
                    merge = true;
                    break;
                }
            }
            // Merges skip the weight limit; a new orb needs weight plus points within stockLimit,
            // e.g. weight 18 plus 3 against a limit of 20 is skipped.
            if (!merge && st.weight() + kind.points() > stockLimit) continue; // 上限超えの新種は収めない
            st.add(kind, 1f);
            added++;
        }
        // Selection is fixed once after the loop, and the return counts merged and new additions
        // alike.
        st.fixSelection();
        return added;
    }
}
