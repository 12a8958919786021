/*
 * Holds one player's saved progress as plain mutable fields, with `migrate()` to bring old saves
 * up to `VERSION`, `copy()` for an independent duplicate, and `CODEC` for persistence. Encoding
 * hands the same instance to three map codecs (BASE, MISSION, MAPS) whose keys land in one flat
 * map. Decoding builds a separate `Progress` per family, merges mission fields and site lists into
 * the BASE instance, and always finishes with `migrate()`. `copyMissionFrom` is shared by `copy()`
 * and the decoder, so a new mission field added there is picked up by both.
 */
package net.quatero.survival;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1799;

import org.jetbrains.annotations.Nullable;

/** 1 プレイヤー分の進行状態（保存対象）。 */
public final class Progress {

    /** 現行のスキーマ版。旧版は migrate() で引き上げる。 */
    public static final int VERSION = 2;

    /** src の値。 */
    public static final String SRC_ROLL = "roll", SRC_COMMAND = "command";
    public static final String NONE = "none";

    /** スキーマ版。migrate() で {@link #VERSION} へ引き上げる。 */
    public int ver = VERSION;

    /** 覚醒の結果。null は未設定。 */
    @Nullable public String innate;
    /** 覚醒の出所（"roll"/"command"）。null は未設定。 */
    @Nullable public String src;
    /** 覚醒済みか。 */
    public boolean awakened;
    public float pts;
    public long pday;
    public int merit;
    public long mday;
    /**
     * The decoder wraps the stored map in a new `HashMap`, so this stays mutable even when the
     * absent-key default `Map.of()` is used.
     */
    public Map<String, Integer> mcount = new HashMap<>();
    public long awakenedAt;
    /** 資格ランク（-1..6）。-1=未発行。 */
    public int grade = -1;
    public long efail = -1;
    /** 0 以上に保たれる。 */
    public int odm;
    public long oday = -1;
    public boolean term;
    /** 承認済みか。false の間は引き直しできない。 */
    public boolean admitted;
    /** 掲示板。 */
    public List<Long> board = new ArrayList<>();
    public long bday = -1;
    /** 今日の引き直し回数。 */
    public int rr;
    /** 受諾中のミッション id（null=未受諾）。 */
    @Nullable public String cur;
    /** 受諾したミッションの掲示板の行番号。-1=未受諾。 */
    public int curSlot = -1;
    public long curSeed;
    public long curDay = -1;
    /**
     * `copyMissionFrom` passes each element through `method_7972` into a new list, and `migrate()`
     * drops null entries and entries for which `method_7960` is true.
     */
    public List<class_1799> keep = new ArrayList<>();
    public List<String> seen = new ArrayList<>();
    public long sfail = -1;
    public long tday = -1;
    public int runs;
    public boolean lf;
    public List<String> bsite = new ArrayList<>();
    public List<String> rsite = new ArrayList<>();

    /** src が "roll" か。 */
    public boolean roll() { return SRC_ROLL.equals(src); }
    /** src が "command" か。 */
    public boolean command() { return SRC_COMMAND.equals(src); }

    // ---- 旧データの引き上げ ----------------------------------

    /** v2 への移行で使うメリットの下限と上限。 */
    public static final int MIGRATE_MIN = 100;
    public static final int MIGRATE_CAP = 300;

    /** 旧版のデータを現行版へ引き上げ、欠けたリストを補う。
     * v2 への移行では roll で覚醒済みなら、メリットを 5 倍して上下限で挟み、資格ランクを 1 以上にする。 */
    public Progress migrate() {
        if (ver < 1) ver = 1;                      // ver 無し（既定値 0）の旧データ → v1 相当
        // Only roll-sourced, awakened players are rescaled; command-sourced or unawakened ones
        // keep merit and grade. For example, merit 10 becomes 50 and is raised to 100, 40 becomes
        // 200, and 80 becomes 400 and is capped at 300.
        if (ver < 2) {
            if (roll() && awakened) {
                merit = Math.max(MIGRATE_MIN, Math.min(MIGRATE_CAP, merit * 5));
                grade = Math.max(grade, 1);
            }
            // `ver` is set to 2 even when no rescale happened, so calling `migrate()` again never
            // repeats the multiplication.
            ver = 2;
        }
        // Replaces any null collection with an empty mutable one; `copy()` and the `removeIf`
        // below would throw on null.
        if (mcount == null) mcount = new HashMap<>();
        if (board == null) board = new ArrayList<>();
        if (keep == null) keep = new ArrayList<>();
        if (seen == null) seen = new ArrayList<>();
        if (bsite == null) bsite = new ArrayList<>();
        if (rsite == null) rsite = new ArrayList<>();
        keep.removeIf(s -> s == null || s.method_7960());  // 空スタックを取り除く

        // The codec does not clamp `rr` the way it clamps `grade` and `odm`, so a negative stored
        // count is fixed here.
        if (rr < 0) rr = 0;

        // Returns the receiver so the `CODEC` decoder can hand back `p.migrate()` directly.
        return this;
    }

    /** 全フィールドの深いコピー。新しい状態フィールドはここにも足すこと。 */
    public Progress copy() {
        // Collections get fresh containers, so changing the copy's lists or map never touches the
        // original; the strings are immutable and are shared.
        Progress c = new Progress();
        c.ver = ver; c.innate = innate; c.src = src; c.awakened = awakened;
        c.pts = pts; c.pday = pday; c.merit = merit; c.mday = mday;
        c.mcount = new HashMap<>(mcount); c.awakenedAt = awakenedAt;
        c.grade = grade; c.efail = efail; c.odm = odm; c.oday = oday;
        // Mission fields, `keep`, `bsite` and `rsite` go through the same helper the decoder uses.
        c.copyMissionFrom(this);
        return c;
    }

    /** ミッション状態と bsite/rsite を深くコピーする。 */
    private void copyMissionFrom(Progress o) {
        // Overwrites only mission fields and the two site lists on the receiver; BASE fields are
        // left as they are, which the `CODEC` merge depends on.
        term = o.term; admitted = o.admitted; board = new ArrayList<>(o.board);
        bday = o.bday; rr = o.rr; cur = o.cur; curSlot = o.curSlot; curSeed = o.curSeed; curDay = o.curDay;
        sfail = o.sfail; tday = o.tday; runs = o.runs; lf = o.lf; seen = new ArrayList<>(o.seen);
        bsite = new ArrayList<>(o.bsite); rsite = new ArrayList<>(o.rsite);
        keep = new ArrayList<>();
        for (class_1799 s : o.keep) keep.add(s.method_7972());
    }

    // ---- 永続の形式 ---------------------------------------------------------
    // 保存対象は 3 ファミリに分かれる。
    //
    // BASE        innate/src/awakened/pts/pday/merit/mday/mcount/awakenedAt/grade/efail/odm/oday
    // MISSION     term/admitted/board/bday/rr/cur/curSlot/curSeed/curDay/keep/seen/sfail/tday/runs/lf
    // MAPS        bsite/rsite
    //
    // 読み込み後は migrate() を通す。

    // --- BASE ---
    private static final MapCodec<Progress> BASE = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("ver", VERSION).forGetter(p -> p.ver),
            Codec.STRING.optionalFieldOf("innate").forGetter(p -> Optional.ofNullable(p.innate)),
            Codec.STRING.optionalFieldOf("src").forGetter(p -> Optional.ofNullable(p.src)),
            Codec.BOOL.optionalFieldOf("awakened", false).forGetter(p -> p.awakened),
            Codec.FLOAT.optionalFieldOf("pts", 0F).forGetter(p -> p.pts),
            Codec.LONG.optionalFieldOf("pday", 0L).forGetter(p -> p.pday),
            Codec.INT.optionalFieldOf("merit", 0).forGetter(p -> p.merit),
            Codec.LONG.optionalFieldOf("mday", 0L).forGetter(p -> p.mday),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("mcount", Map.of())
                    .forGetter(p -> p.mcount),
            Codec.LONG.optionalFieldOf("awakenedAt", 0L).forGetter(p -> p.awakenedAt),
            Codec.INT.optionalFieldOf("grade", -1).forGetter(p -> p.grade),
            Codec.LONG.optionalFieldOf("efail", -1L).forGetter(p -> p.efail),
            Codec.INT.optionalFieldOf("odm", 0).forGetter(p -> p.odm),
            Codec.LONG.optionalFieldOf("oday", -1L).forGetter(p -> p.oday))
            .apply(i, (ver, innate, src, awakened, pts, pday, merit, mday, mcount, awakenedAt,
                       grade, efail, odm, oday) -> {
                // This instance carries only BASE fields; its mission and site fields stay at
                // constructor defaults until `CODEC` merges them in.
                Progress p = new Progress();
                p.ver = ver;
                p.innate = innate.orElse(null);
                p.src = src.orElse(null);
                p.awakened = awakened;
                p.pts = pts;
                p.pday = pday;
                p.merit = merit;
                p.mday = mday;
                // Copied because the decoded map, or the `Map.of()` default, may be immutable.
                p.mcount = new HashMap<>(mcount);
                p.awakenedAt = awakenedAt;
                // Clamps to the documented -1..6 range: a stored 9 becomes 6, and -5 becomes -1.
                p.grade = Math.max(-1, Math.min(6, grade));
                p.efail = efail;
                // Enforces the field's "0 or more" rule on load; a stored -3 becomes 0.
                p.odm = Math.max(0, odm);
                p.oday = oday;
                return p;
            }));

    // --- MISSION ---
    private static final MapCodec<Progress> MISSION = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("term", false).forGetter(p -> p.term),
            Codec.BOOL.optionalFieldOf("admitted", false).forGetter(p -> p.admitted),
            Codec.LONG.listOf().optionalFieldOf("board", List.of()).forGetter(p -> p.board),
            Codec.LONG.optionalFieldOf("bday", -1L).forGetter(p -> p.bday),
            Codec.INT.optionalFieldOf("rr", 0).forGetter(p -> p.rr),
            Codec.STRING.optionalFieldOf("cur").forGetter(p -> Optional.ofNullable(p.cur)),
            Codec.INT.optionalFieldOf("curSlot", -1).forGetter(p -> p.curSlot),
            Codec.LONG.optionalFieldOf("curSeed", 0L).forGetter(p -> p.curSeed),
            Codec.LONG.optionalFieldOf("curDay", -1L).forGetter(p -> p.curDay),
            class_1799.field_24671.listOf().optionalFieldOf("keep", List.of())
                    .forGetter(p -> p.keep),
            Codec.STRING.listOf().optionalFieldOf("seen", List.of()).forGetter(p -> p.seen),
            Codec.LONG.optionalFieldOf("sfail", -1L).forGetter(p -> p.sfail),
            Codec.LONG.optionalFieldOf("tday", -1L).forGetter(p -> p.tday),
            Codec.INT.optionalFieldOf("runs", 0).forGetter(p -> p.runs),
            Codec.BOOL.optionalFieldOf("lf", false).forGetter(p -> p.lf))
            .apply(i, (term, admitted, board, bday, rr, cur, curSlot, curSeed, curDay,
                       keep, seen, sfail, tday, runs, lf) -> {
                // A temporary holder whose mission fields are copied onto the BASE instance by
                // `copyMissionFrom`.
                Progress p = new Progress();
                p.term = term;
                p.admitted = admitted;
                p.board = new ArrayList<>(board);
                p.bday = bday;
                p.rr = rr;
                p.cur = cur.orElse(null);
                p.curSlot = curSlot;
                p.curSeed = curSeed;
                p.curDay = curDay;
                // Wrapped in an `ArrayList` so the later `keep.removeIf` in `migrate()` can modify
                // it.
                p.keep = new ArrayList<>(keep);
                p.seen = new ArrayList<>(seen);
                p.sfail = sfail;
                p.tday = tday;
                p.runs = runs;
                p.lf = lf;
                return p;
            }));

    // --- MAPS ---
    private static final MapCodec<Progress> MAPS = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("bsite", List.of()).forGetter(p -> p.bsite),
            Codec.STRING.listOf().optionalFieldOf("rsite", List.of()).forGetter(p -> p.rsite))
            .apply(i, (bsite, rsite) -> {
                // Only the two site lists are read from this instance; the rest is discarded.
                Progress p = new Progress();
                p.bsite = new ArrayList<>(bsite);
                p.rsite = new ArrayList<>(rsite);
                return p;
            }));

    /**
     * `mapPair` writes all three families into one flat map, so field names must stay unique
     * across BASE, MISSION and MAPS. On encode, each sub-codec reads its getters from the same
     * instance.
     */
    public static final Codec<Progress> CODEC = Codec.mapPair(
            Codec.mapPair(BASE, MISSION), MAPS).xmap(
            pair -> {
                Progress p = pair.getFirst().getFirst();
                // The MISSION instance's own `bsite` and `rsite` are empty defaults, so the next
                // two lines overwrite them with the MAPS values.
                p.copyMissionFrom(pair.getFirst().getSecond());
                p.bsite = new ArrayList<>(pair.getSecond().bsite);
                p.rsite = new ArrayList<>(pair.getSecond().rsite);
                // Runs after the merge so the version bump sees the full state, including `src`
                // and `keep`.
                return p.migrate();                               // 旧版の引き上げ
            },
            p -> Pair.of(Pair.of(p, p), p)).codec();
}
