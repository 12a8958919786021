/*
 * Grants, revokes and applies per-player traits kept in a persistent TraitData attachment, while
 * the one six-eyes slot per world lives in the TraitState ledger. replace, grant and revoke change
 * the trait list and the ledger together, then call apply to push multipliers into JujutsuData and
 * sync to send the list to the client. onBirth and gain draw traits through birthPick and weighted
 * over candidates. tick re-applies multipliers on every call and, every 20th server tick, cleanses
 * effects and sends a sync only if something changed. On the client, active and sixOther read the
 * client fields instead of attachments.
 */
package net.quatero.trait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Fb1232Break;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1291;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** 特性の付与・剥奪と効果。 */
public final class Traits {
    private Traits() {}

    /**
     * cfg reads this field on each call, so assigning a new TraitConfig takes effect on the next
     * check.
     */
    public static TraitConfig CONFIG = new TraitConfig();
    public static TraitConfig cfg() { return CONFIG; }

    /** 無下限・血液操作の術式 id */
    public static final String LIMITLESS = "quatero:limitless";
    public static final String BLOOD     = "quatero:blood_manipulation";

    /**
     * copyOnDeath keeps the trait list across respawn. The initializer supplies an empty TraitData
     * for data(p).
     */
    public static final AttachmentType<TraitData> DATA =
            AttachmentRegistry.<TraitData>builder()
                    .persistent(TraitData.CODEC).copyOnDeath()
                    .initializer(TraitData::new)
                    .buildAndRegister(Quatero.id("traits"));

    private static final Random RNG = new Random();

    // ---- デバッグ ----
    public static int births, gains;
    /** 次の出生の特性。null＝通常の抽選 */
    @Nullable public static Trait forceBirth;
    public static boolean forceMission;
    /** 次の出生で、無下限以外の術式にも六眼を引かせる */
    public static boolean forceSixOther;

    /** クライアント側の自分の uuid */
    @Nullable public static volatile UUID clientSelf;

    /**
     * Creates the attachment when it is absent. has, held and count only read it and treat a
     * missing attachment as holding nothing.
     */
    public static TraitData data(class_3222 p) { return p.getAttachedOrCreate(DATA); }

    public static boolean has(class_1657 p, Trait t) {
        TraitData d = p.getAttached(DATA);
        return d != null && d.list.contains(t.id);
    }

    public static List<Trait> held(class_1657 p) {
        List<Trait> out = new ArrayList<>();
        TraitData d = p.getAttached(DATA);
        if (d == null) return out;
        for (String id : d.list) {
            Trait t = Trait.byId(id);
            // Ids that Trait.byId cannot resolve are skipped here, but count still includes them
            // in its size.
            if (t != null) out.add(t);
        }
        return out;
    }

    public static int count(class_1657 p) {
        TraitData d = p.getAttached(DATA);
        return d == null ? 0 : d.list.size();
    }

    /** 出自の術式 id。術式が無ければ null */
    @Nullable public static String home(class_1309 e) {
        Technique t = Techniques.body(e);
        return t == null ? null : t.id().toString();
    }

    public static List<String> ids(class_3222 p) { return new ArrayList<>(data(p).list); }

    // ============================================================
    // 付与・剥奪（/quatero trait とデバッグの共通入口）
    // ============================================================

    /** 特性の一覧を丸ごと差し替える。六眼は sixOffLedger でなければ台帳を通す。
     *  台帳が他の者で埋まっていれば六眼は外す。 */
    public static List<String> replace(class_3222 p, List<String> want, boolean sixOffLedger) {
        // Builds the new list in the order of want, dropping unknown ids and repeats, so
        // [SIX_EYES, SIX_EYES, unknown] yields one SIX_EYES. With sixOffLedger set, six eyes is
        // kept without reading or claiming the ledger.
        TraitData d = data(p);
        TraitState ts = TraitState.get(p.method_5682());
        String self = p.method_5845();
        boolean hadSix = d.list.contains(Trait.SIX_EYES.id);
        List<String> out = new ArrayList<>();
        for (String id : want) {
            Trait t = Trait.byId(id);
            if (t == null || out.contains(t.id)) continue;
            if (t == Trait.SIX_EYES && !sixOffLedger) {
                // The ledger is used unless it names someone else. In that case six eyes is
                // silently left out, while the other wanted traits still go through.
                if (!ts.sixEyesFree() && !ts.sixEyes.equals(self)) continue;
                ts.setSixEyes(self, p.method_5477().getString());
            }
            out.add(t.id);
        }
        // The ledger is released only when this player had six eyes, the new list drops it, and
        // the ledger still names them.
        if (hadSix && !out.contains(Trait.SIX_EYES.id) && ts.sixEyes.equals(self)) ts.setSixEyes("", "");
        d.list = out;
        apply(p);
        sync(p, true);
        return out;
    }

    /** 付与できるかを調べる。上限・出自・六眼の台帳を見る。
     *  六眼は台帳で世界にひとりだけ。 */
    public static Result check(class_3222 p, Trait t) { return check(p, t, false); }
    /** sixOther＝無下限以外の出自に六眼を授ける */
    static Result check(class_3222 p, Trait t, boolean sixOther) {
        // The checks run in order and the first failure wins: disabled, already held, cap reached,
        // six-eyes rules, then blood.
        if (!cfg().enabled) return Result.OFF;
        TraitData d = data(p);
        if (d.list.contains(t.id)) return Result.HAVE;
        // A negative maxTraits counts as 0, so every grant reports FULL unless
        // TraitBreak.on("cap") is set.
        if (d.list.size() >= Math.max(0, cfg().maxTraits) && !TraitBreak.on("cap")) return Result.FULL;
        if (t == Trait.SIX_EYES && !TraitBreak.on("sixeyes")) {
            // sixOther grants skip the limitless-home requirement.
            if (!sixOther && !LIMITLESS.equals(home(p))) return Result.NOT_LIMITLESS;
            TraitState ts = TraitState.get(p.method_5682());
            /* 台帳の保持者が他にいれば取れない */
            boolean owns = !sixOther || !Fb1232Break.on("sixledger");
            if (owns && !ts.sixEyesFree() && !ts.sixEyes.equals(p.method_5845()))
                return Result.SIX_TAKEN;
        }
        /* 死血領域は血の術式にだけ */
        if (t == Trait.DEATH_PAINTING && !t.fits(home(p)) && !TraitBreak.on("blood")) return Result.NOT_BLOOD;
        return Result.OK;
    }

    public static Result grant(class_3222 p, Trait t) { return grant(p, t, false); }

    /** sixOther は六眼を授けたときに記録する */
    static Result grant(class_3222 p, Trait t, boolean sixOther) {
        // Nothing changes unless check returns OK, so a failed grant leaves the list and the
        // ledger untouched.
        Result r = check(p, t, sixOther);
        if (r != Result.OK) return r;
        data(p).list.add(t.id);
        // The sixOther flag is written only for six eyes, so granting any other trait leaves it as
        // it was.
        if (t == Trait.SIX_EYES) data(p).sixOther = sixOther;
        if (t == Trait.SIX_EYES)
            TraitState.get(p.method_5682()).setSixEyes(p.method_5845(), p.method_5477().getString());
        apply(p);
        sync(p, true);
        return Result.OK;
    }

    public static boolean revoke(class_3222 p, Trait t) {
        TraitData d = data(p);
        if (!d.list.remove(t.id)) return false;
        // Losing the birth trait also clears innate, so infoLine then shows no birth trait.
        if (t.id.equals(d.innate)) d.innate = "";
        if (t == Trait.SIX_EYES) {
            d.sixOther = false;
            TraitState ts = TraitState.get(p.method_5682());
            // The ledger is freed only if it names this player, so revoking a six eyes given
            // off-ledger by replace leaves another holder in place.
            if (ts.sixEyes.equals(p.method_5845())) ts.setSixEyes("", "");
        }
        apply(p);
        sync(p, true);
        return true;
    }

    // ============================================================
    // 出生・覚醒
    // ============================================================

    /** 出生時に一度だけ。授けた特性を返す。 */
    @Nullable
    public static Trait onBirth(class_3222 p, @Nullable String home) {
        if (!cfg().enabled) return null;
        if (p.method_5682() == null) return null;
        TraitData d = data(p);
        if (d.born) return null;
        // born is set before the draw, so a draw of nothing or a failed grant still uses up the
        // player's only birth roll.
        d.born = true;
        births++;
        TraitState ts = TraitState.get(p.method_5682());
        // A ledger that already names this player counts as free, so their own six eyes can be
        // drawn again.
        boolean free = ts.sixEyesFree() || ts.sixEyes.equals(p.method_5845());
        Trait t = forceBirth != null ? forceBirth : birthPick(home, free, cfg(), RNG);
        // forceBirth is consumed by a single birth, whether or not the grant succeeds.
        forceBirth = null;
        /* 無下限以外の出自で六眼を引いた */
        boolean other = t == Trait.SIX_EYES && !LIMITLESS.equals(home);
        if (t != null && grant(p, t, other) == Result.OK) {
            // innate is recorded only after a successful grant.
            d.innate = t.id;
            announce(p, t, "message.quatero.trait.born");
            Quatero.LOG.info("{} の生まれの特性：{}", p.method_5477().getString(), t.id);
            return t;
        }
        return null;
    }

    /** 目覚めの候補が 1 つでもあるか */
    public static boolean canGain(class_3222 p) {
        if (!cfg().enabled) return false;
        // Repeats gain's cap test, but sends no message and makes no draw.
        if (count(p) >= Math.max(0, cfg().maxTraits) && !TraitBreak.on("cap")) return false;
        return !candidates(held(p), home(p), cfg()).isEmpty();
    }

    /** 目覚め：重み付きの抽選で特性を 1 つ授ける */
    @Nullable
    public static Trait gain(class_3222 p) {
        if (!cfg().enabled) return null;
        if (count(p) >= Math.max(0, cfg().maxTraits) && !TraitBreak.on("cap")) {
            p.method_7353(class_2561.method_43469("message.quatero.trait.full",
                    Math.max(0, cfg().maxTraits)).method_27692(class_124.field_1080), false);
            return null;
        }
        // Ordinary awakenings pass sixOther as false, so a six eyes drawn here must meet the
        // limitless-home and ledger rules in check.
        Trait t = weighted(candidates(held(p), home(p), cfg()), cfg(), RNG);
        if (t == null || grant(p, t) != Result.OK) return null;
        gains++;
        announce(p, t, "message.quatero.trait.awakened");
        Quatero.LOG.info("{} が特性に目覚めた：{}", p.method_5477().getString(), t.id);
        return t;
    }

    static void announce(class_3222 p, Trait t, String key) {
        // The message gets the trait's name in highlighted style and its description key as
        // arguments, and a sound is played to the player.
        p.method_7353(class_2561.method_43469(key,
                class_2561.method_43471(t.key()).method_27692(class_124.field_1076),
                class_2561.method_43471(t.key() + ".desc")), false);
        p.method_17356(class_3417.field_26980, class_3419.field_15248, 1.2f, 1.45f);
    }

    /* ---------- 純粋関数ここから ---------- */

    public static List<Trait> candidates(Collection<Trait> held, @Nullable String home, TraitConfig c) {
        List<Trait> out = new ArrayList<>();
        /* 生まれ専用・所持済み・重み 0・出自に合わないものは除く */
        for (Trait t : Trait.values()) {
            if (t.innateOnly()) continue;
            if (held.contains(t) || c.weight(t) <= 0) continue;
            // Death painting is admitted for any home when TraitBreak.on("blood") is set.
            // Everything else must fit the home.
            if (!(t.fits(home) || t == Trait.DEATH_PAINTING && TraitBreak.on("blood"))) continue;
            out.add(t);
        }
        return out;
    }

    @Nullable
    public static Trait weighted(List<Trait> cands, TraitConfig c, Random r) {
        // An empty list or a non-positive total returns null.
        if (cands.isEmpty()) return null;
        boolean flat = TraitBreak.on("weights");
        long total = 0;
        for (Trait t : cands) total += flat ? 1 : c.weight(t);
        if (total <= 0) return null;
        // roll is floor(nextDouble × total), which lies in [0, total). For weights A=1 and B=3,
        // total is 4: a roll of 0 picks A, and rolls 1 to 3 pick B. In flat mode every candidate
        // weighs 1.
        long roll = (long) (r.nextDouble() * total);
        for (Trait t : cands) {
            roll -= flat ? 1 : c.weight(t);
            if (roll < 0) return t;
        }
        // Used only if the loop ends without a pick.
        return cands.get(cands.size() - 1);
    }

    /** 出生の特性を抽選する。六眼は無下限なら設定で保証、
     *  別の出自には低い確率でだけ転がり込む。 */
    @Nullable
    public static Trait birthPick(@Nullable String home, boolean sixFree, TraitConfig c, Random r) {
        // The branches are tried in order: the sixeyes break as a coin flip, then a guaranteed six
        // eyes for a limitless home with a free ledger, then a chance for other homes.
        if (TraitBreak.on("sixeyes") && r.nextDouble() < 0.5) return Trait.SIX_EYES;
        if (c.sixEyesGuaranteed && LIMITLESS.equals(home) && sixFree) return Trait.SIX_EYES;
        /* 無下限以外の出自への六眼。台帳が空いているときだけ */
        if (home != null && !LIMITLESS.equals(home) && sixFree
                && !Fb1232Break.on("sixother")
                && (forceSixOther
                    || r.nextDouble() < Math.max(0f, c.sixEyesOtherChance)))
            return Trait.SIX_EYES;
        // With birthChance 0.25, a roll of 0.3 gives no trait. Otherwise one trait is drawn from
        // candidates as if nothing were held.
        double chance = TraitBreak.on("rate") ? 0.6 : c.birthChance;
        if (r.nextDouble() >= chance) return null;
        return weighted(candidates(List.of(), home, c), c, r);
    }

    public enum Result { OK, HAVE, FULL, SIX_TAKEN, NOT_LIMITLESS, NOT_BLOOD, OFF }

    // ============================================================
    // 効果
    // ============================================================

    /** 特性による呪力の上限・回復・費用の倍率を反映する */
    public static void apply(class_3222 p) {
        JujutsuData jj = p.getAttached(Quatero.JUJUTSU);
        // Players without JujutsuData are left unchanged.
        if (jj == null) return;
        boolean bottomless = active(p, Trait.BOTTOMLESS) && !TraitBreak.on("bottomless");
        // The cap multiplier is floored at 0.01, so the cap can never drop to zero. Regen may go
        // as low as 0.
        float cap = bottomless ? Math.max(0.01f, cfg().bottomlessCapMul) : 1f;
        float regen = bottomless ? Math.max(0f, cfg().bottomlessRegenMul) : 1f;
        /* 費用倍率は六眼で決まる */
        float costMul = TraitBreak.on("cost") ? 1f : sixCostMul(p);
        // Current ce is clamped to the new max only when the cap multiplier changes, so a lower
        // cap trims stored energy once.
        if (jj.capMul != cap) {
            jj.capMul = cap;
            jj.ce = Math.min(jj.ce, jj.max());
        }
        jj.regenMul = regen;
        jj.costMul = costMul;
    }

    /* 器が受け付けない状態異常 */
    static final class_1291[] VESSEL_BLOCKS = {
            class_1294.field_5899, class_1294.field_5920, class_1294.field_5903, class_1294.field_5916 };
    public static boolean vesselBlocks(class_1291 e) {
        // Effects are matched by reference against the fixed array.
        for (class_1291 b : VESSEL_BLOCKS) if (b == e) return true;
        return false;
    }

    /** 器の特性：受け付けない状態異常を取り除く */
    static void cleanse(class_3222 p) {
        // Removes every blocked effect the player has, once per call. tick calls this every 20
        // ticks.
        if (!active(p, Trait.VESSEL) || TraitBreak.on("vessel")) return;
        for (class_1291 e : VESSEL_BLOCKS)
            if (p.method_6059(e)) p.method_6016(e);
    }

    // ============================================================
    // 同期
    // ============================================================

    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /** 内容が前回と変わったときだけ送る。force なら常に送る */
    public static void sync(class_3222 p, boolean force) {
        // Players without a connection are skipped and do not get a SENT entry.
        if (p.field_13987 == null) return;
        List<Trait> held = held(p);
        int sig = 17;
        // Each held trait adds ordinal × 2 plus an active bit, so the same trait flipping active
        // or inactive changes the signature.
        for (Trait t : held) sig = sig * 31 + t.ordinal() * 2 + (active(p, t) ? 1 : 0);
        float cost = sixCostMul(p);
        boolean sixOther = data(p).sixOther;
        sig = sig * 31 + Float.floatToIntBits(cfg().blackSparkMul)
                + Float.floatToIntBits(cost) * 7 + (sixOther ? 1 : 0);
        Integer prev = SENT.get(p.method_5667());
        // Without force, a signature equal to the last one sent suppresses the packet.
        if (!force && prev != null && prev == sig) return;
        SENT.put(p.method_5667(), sig);
        // Payload order is count, then id and active flag per trait, then spark multiplier, cost
        // multiplier and the sixOther flag. A reader must consume them in the same order.
        Net.send(p, TraitNet.STATE, b -> {
            b.method_10804(held.size());
            for (Trait t : held) { b.method_10814(t.id); b.writeBoolean(active(p, t)); }
            b.writeFloat(cfg().blackSparkMul);
            b.writeFloat(cost);
            b.writeBoolean(sixOther);
        });
    }

    /**
     * Dropping the entry makes the next sync send regardless of the signature.
     */
    static void forget(UUID u) { SENT.remove(u); }

    public static void tick(MinecraftServer server) {
        // method_3780 modulo 20 is 0 on one server tick in twenty.
        boolean sec = server.method_3780() % 20 == 0;
        for (class_3222 p : server.method_3760().method_14571()) {
            apply(p);
            if (!sec) continue;
            cleanse(p);
            sync(p, false);
        }
    }

    // ============================================================
    // 表示
    // ============================================================

    /** 特性 1 行。発動中だけ強調し、括弧に説明を添える */
    public static class_5250 line(class_3222 p, Trait t) {
        // Active traits are highlighted. Inactive ones are greyed and take the ".inert" text
        // through textKey.
        boolean on = active(p, t);
        return class_2561.method_43471(t.key())
                .method_27692(on ? class_124.field_1076 : class_124.field_1080)
                .method_10852(class_2561.method_43470("（").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43471(textKey(t, on, data(p).sixOther))
                        .method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("）").method_27692(class_124.field_1080));
    }

    public static class_2561 describe(class_3222 p) {
        List<Trait> held = held(p);
        if (held.isEmpty()) return class_2561.method_43471("message.quatero.trait.me_none");
        class_5250 out = class_2561.method_43471("message.quatero.trait.me");
        for (int i = 0; i < held.size(); i++) {
            // Entries after the first are separated by "／".
            if (i > 0) out.method_10852(class_2561.method_43470("／"));
            out.method_10852(line(p, held.get(i)));
        }
        return out;
    }

    /**
     * Reports the raw ids, the birth trait, whether the birth roll has run, and the ledger
     * holder's saved name.
     */
    public static String infoLine(class_3222 p) {
        TraitData d = data(p);
        TraitState ts = TraitState.get(p.method_5682());
        return "特性: " + (d.list.isEmpty() ? "なし" : String.join(", ", d.list))
                + "（生まれ: " + (d.innate.isEmpty() ? "なし" : d.innate)
                + "／くじ: " + (d.born ? "済み" : "まだ")
                + "）／六眼の台帳: "
                + (ts.sixEyesFree() ? "空き" : ts.sixEyesName);
    }

    public static String textKey(Trait t, boolean active, boolean sixOther) {
        // For example, active six eyes with sixOther gives key() + ".desc_other", and any inactive
        // trait other than six eyes gives key() + ".inert".
        return t.key() + (active ? ".desc" : ".inert")
                + (t == Trait.SIX_EYES && sixOther ? "_other" : "");
    }

    /* ----- クライアント ----- */

    public static final Set<String> CLIENT_ACTIVE = ConcurrentHashMap.newKeySet();
    public static volatile float clientSparkMul = 2f;
    public static volatile float clientCostMul  = 1f;
    /** 無下限以外の出自で六眼を授かった（表示用） */
    public static volatile boolean clientSixOther = false;
    /** BLACK_SPARK の火花倍率。発動していなければ 1 */
    public static double blackSparkMul(class_1309 wielder) {
        // Gives 1 when the trait is inactive or TraitBreak.on("spark") is set. Otherwise the
        // client uses clientSparkMul and the server uses the config, with negative values clamped
        // to 0.
        if (!active(wielder, Trait.BLACK_SPARK) || TraitBreak.on("spark")) return 1.0;
        return Math.max(0f, wielder.method_37908().field_9236
                ? clientSparkMul : cfg().blackSparkMul);
    }

    /** 特性が発動しているか。持っていて、出自に合うときだけ。 */
    public static boolean active(class_1309 wielder, Trait t) {
        // Non-player entities never have an active trait.
        if (!(wielder instanceof class_1657 p)) return false;
        // On the client, only the local player, matched by clientSelf, can read as active, using
        // the ids in CLIENT_ACTIVE.
        if (wielder.method_37908().field_9236)
            return p.method_5667().equals(clientSelf) && CLIENT_ACTIVE.contains(t.id);
        if (!cfg().enabled || !has(p, t)) return false;
        // On the server, the trait must be enabled, held and fit the home. A six eyes gained from
        // another home is active whenever the player has any technique.
        return t.fits(home(wielder))
                /* 他の出自で授かった六眼は、術式があれば発動する */
                || t == Trait.SIX_EYES && sixOther(p) && home(wielder) != null;
    }

    /** 無下限以外の出自で六眼を授かったか */
    public static boolean sixOther(class_1657 p) {
        if (p.method_37908().field_9236)
            return p.method_5667().equals(clientSelf) && clientSixOther;
        TraitData d = p.getAttached(DATA);
        return d != null && d.sixOther;
    }

    /** 六眼の費用倍率。無下限以外の出自では別の倍率を使う */
    public static float sixCostMul(class_3222 p) {
        // Returns 1 when six eyes is inactive. Otherwise a non-limitless home uses the other-home
        // multiplier unless Fb1232Break.on("sixcost") is set, and either value is floored at 0.
        if (!active(p, Trait.SIX_EYES)) return 1f;
        boolean other = !LIMITLESS.equals(home(p)) && !Fb1232Break.on("sixcost");
        return Math.max(0f, other ? cfg().sixEyesOtherCostMul : cfg().sixEyesCostMul);
    }
}
