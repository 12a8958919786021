/*
 * Loads, saves and migrates the mod's JSON config files under the Fabric config directory, and
 * keeps their values in step with changing defaults. Every read of an existing file takes the same
 * path: migrateBalance rewrites values that still equal an old default listed in BALANCE,
 * migrateOnce flips ONCE rows by the file's version key, Gson builds the object, and any top-level
 * keys missing from the file are written back with their defaults. A missing file is created from
 * defaults, or seeded from quatero.json for per-file configs. When it is not seeded, its versioned
 * BALANCE rows are recorded in balance_once.json through readOnce and writeOnce, so they never run
 * on it. The load() entry point first copies the two block-cut limits from quatero/shrine.json
 * into quatero.json, and only then reads.
 */
package net.quatero;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.quatero.combat.Fb1232Break;

/**
 * Each public field is a JSON key in quatero.json. Renaming a field leaves the old key ignored, and
 * the new key is filled with its default.
 */
public class QuateroConfig {

    public float ceMax = 1000f;

    public float ceRegenPerTick = 2.0f;

    public float ceRegenInDomainPerTick = 1.0f;

    /**
     * 1200 ticks, which is 60 seconds at Minecraft's 20 ticks a second.
     */
    public int burnoutTicks = 20 * 60;

    public boolean npcInfiniteCe = true;

    /** 異能衝突を有効化 */
    public boolean clashEnabled = true;
    /** 素手NPCとの衝突を許可 */
    public boolean clashVsNpc = true;
    /** 1試合の最大tick */
    public int clashMaxTicks = 200;
    /** 引き分けになるまでのtick */
    public int clashTieTicks = 8;
    /** 先手の選択スタン（tick） */
    public int clashFirstStun = 10;
    /** 強制スタンを当てる間隔（tick） */
    public int clashShellEvery = 10;
    public float clashTieBand = 20f;
    public float clashFirstRope = 15f;
    public float clashDrift = 1.5f;
    /** NPCの通常追撃が刻みHPをこの値未満へ割り込ませない */
    public float clashHpFloor = 100f;
    public float clashHoldFrac = 0.5f;
    /** 基礎打撃の打点基準 */
    public float clashHitBase = 6f;
    /** 打点の溜め差スケール */
    public float clashHitScale = 60f;
    /** 基礎打撃の打点上限 */
    public float clashHitCap = 15f;
    public float clashBlackFlashMul = 2.0f;
    /** 強攻を「通す」相手優勢（ratio=atk/def）しきい値 */
    public float clashCrushRatio = 1.5f;
    /** 蓄えた凝縮の上限 */
    public float clashShellMax = 100f;
    /** 1発の殻削り */
    public float clashShellChip = 8f;
    /** NPC逆溜めAIの有効化 */
    public boolean clashNpcReact = true;
    public boolean clashTouch = true;
    public int clashTouchEvery = 10;
    /** NPCの防戦反撃間隔（tick） */
    public int clashNpcReactTicks = 6;

    public int fxQuality = 2;

    public int hudLevel = 0;

    public float quateroUiScale = 0.65f;

    public float hudScale = 1.0f;

    /** 重い演出を弱める */
    public boolean reduceMotion = false;

    public boolean partyHud = true;
    public int csmTamedMarker = 2;
    public boolean moveNameHud = true;

    /** 斬撃で壊す1tickのブロック数 */
    public int cutBlocksPerTick = 48;
    /** 1斬撃で予約するブロック総数の上限 */
    public int cutQueueMax = 20000;

    public int defaultBlockDamage = 0;

    /** 全プレイヤーに戦闘システムを使えるようにする */
    public boolean combatAllPlayers = true;

    public float ceReinforceFull = 300f;
    public float ceFistBonus = 5f;
    public float ceWeaponMul = 0.2f;
    /** プレイヤーへの被弾を呪力防御として肩代わりする効率（被HP→CE） */
    public float ceDefensePlayer = 0.35f;
    /** その他mobへのCE防御効率 */
    public float ceDefenseMob = 0.4f;
    /** 被HPあたりに吐き出すCE */
    public float ceDrainPerHp = 3.0f;
    /** 戦闘中の徒手打撃ごとの消費 */
    public float ceHitCost = 2f;
    /** 戦闘中(combatTicks以内に被撃)の自然回復倍率 */
    public float combatRegenMul = 0.5f;
    public int combatTicks = 100;

    /**
     * Gson replaces the whole array with the one in the file, so the length used at runtime
     * follows the file, not this default.
     */
    public float[] comboMul = {1.0f, 1.0f, 1.2f, 2.0f};
    public float comboReach = 2.8f;
    public float comboHalfAngle = 35f;
    public int comboChainTicks = 12;
    public float comboStepPlayer = 0.0f;
    public float comboStepNpc = 0.2f;
    public float[] comboKnockback = {0.04f, 0.04f, 0.04f, 1.2f};
    public int comboFlinchTicks = 8;
    public float comboFlinchSlow = 0.9f;

    /** 戦闘モード中はブロックを壊さない */
    public boolean fightModeNoBreak = true;
    /** 徒手の術式攻撃は/quatero fightモード中だけ */
    public boolean combatRequiresFightMode = true;

    public float dodgeImpulse = 0.9f;
    public float dodgeAirImpulse = 0.7f;
    public float dodgeUp = 0.12f;
    public float dodgeCost = 15f;
    public int dodgeIframes = 6;
    public int dodgeCooldown = 16;
    public int dodgeCooldownNoCe = 24;

    public float guardCut = 0.70f;
    public float guardCutNoCe = 0.40f;
    public float guardHalfAngle = 60f;
    public float guardHpBase = 20f;
    public float guardHpPerMaxHp = 0.4f;
    public int parryTicks = 4;
    public int parryLockout = 10;
    public int staggerTicks = 12;
    public int staggerTicksBig = 30;
    public int guardBreakTicks = 30;
    public int counterTicks = 10;
    public float counterMul = 1.5f;

    public float justDodgeCe = 20.0f;

    public float parryCe = 30.0f;

    public float blackFlashCe = 0.10f;

    /**
     * The default 2.0 matches the versioned BALANCE row that turns an old 2.5 into 2.0.
     */
    public float blackFlashMul = 2.0f;

    public float zoneDamage = 0.15f;

    public float zoneRegenMul = 1.5f;

    public float zoneTechniqueDamage = 0.2f;

    public float zoneMahitoInstantMul = 1.3f;

    public float zoneGojoInstantStunMul = 1.5f;

    public float zoneRctHealMul = 1.3f;
    public float zoneRctCostMul = 0.7f;

    public int blackFlashJustMs = 150;
    public int blackFlashWindowMs = 40;

    public int blackFlashZoneWindowMs = 70;

    public int zoneTicks = 200;

    public boolean blackFlashCue = true;
    /**
     * A file still holding 0.50 is walked through two BALANCE rows in one pass: 0.50 becomes 0.25,
     * and then the versioned row turns 0.25 into 0.18, if that row has not already been used.
     */
    public float blackFlashRate = 0.18f;
    /**
     * The default matches the versioned BALANCE row that raises an old 0.25 to 0.50.
     */
    public float blackFlashZoneBoost = 0.50f;

    /**
     * Each profile is stored as a nested JSON object under its field name, for example npcSukuna.
     */
    public static final class CombatProfile {
        public float hp;
        public float atk;

        public float armor;

        public float toughness;

        public float kb;

        public float speed;

        public float ceDef;

        public float parry;

        public float dodgeBoom;

        public float bfNormal;

        public float bfZone;

        /**
         * Gson builds profiles through this constructor. A profile object in JSON that lacks a key
         * therefore leaves that key at 0, because read back-fills only top-level keys.
         */
        public CombatProfile() {
        }

        /**
         * The argument order matches the field order above. The two NPC profiles below rely on it.
         */
        public CombatProfile(float hp, float atk, float armor, float toughness, float kb, float speed, float ceDef, float parry, float dodgeBoom, float bfNormal, float bfZone) {
            this.hp = hp;
            this.atk = atk;
            this.armor = armor;
            this.toughness = toughness;
            this.kb = kb;
            this.speed = speed;
            this.ceDef = ceDef;
            this.parry = parry;
            this.dodgeBoom = dodgeBoom;
            this.bfNormal = bfNormal;
            this.bfZone = bfZone;
        }

    }

    /**
     * In constructor order: hp 160, atk 8, armor 10, toughness 4, kb 0.6, speed 0.32, ceDef 0.4,
     * parry 0.5, dodgeBoom 0.8, bfNormal 0.12, bfZone 0.25.
     */
    public CombatProfile npcQuatero = new CombatProfile(160f, 8f, 10f, 4f, 0.6f, 0.32f, 0.4f, 0.5f, 0.8f, 0.12f, 0.25f);
    /**
     * hp 800 is the new value of the BALANCE row npcSukuna.hp, so a file that still holds 220
     * there is raised to 800 on read.
     */
    public CombatProfile npcSukuna = new CombatProfile(800f, 10f, 12f, 6f, 0.7f, 0.33f, 0.45f, 0.6f, 0.9f, 0.20f, 0.35f);

    public int npcRegenAfterTicks = 200;
    public float npcRegenPerSec = 1.0f;

    /** 術式NPCも相手がMOBの時に領域を展開する */
    public boolean npcDomainVsMobs = true;

    public float npcVsPlayerBareMul = 0.24f;
    public float npcVsPlayerArmorExp = 0.36f;

    public float quateroAggroHp = 0.6f;

    public float quateroCautiousHp = 0.3f;

    public float quateroFullSetChance = 0.35f;

    public int quateroBackoffTicks = 8;
    public int quateroHalfStepTicks = 5;

    public int quateroMaxOutTicks = 30;

    public float quateroDodgeOutCe = 400f;

    public static QuateroConfig load() {
        // This must run before read. Otherwise read would fill cutBlocksPerTick and cutQueueMax
        // with defaults, and nothing would be left to copy. On the very first run quatero.json does
        // not exist, so nothing is copied.
        migrateCutLimits(dir().resolve("quatero.json"));
        // No legacy path is passed. A missing quatero.json is therefore built from this class's
        // defaults and has its versioned rows marked as applied.
        return read(dir().resolve("quatero.json"), QuateroConfig.class, null);
    }

    /**
     * quatero.json に無いブロック破壊の上限 2 つだけを quatero/shrine.json から寄せる
     */
    private static void migrateCutLimits(Path main) {
        // shrine.json sits in config/quatero, while quatero.json sits directly in config.
        Path shrine = dir().resolve("quatero").resolve("shrine.json");
        try {
            // If either file is missing, nothing is copied.
            if (!Files.exists(main) || !Files.exists(shrine)) return;
            // A file whose top level is not a JSON object throws here, and the catch below handles
            // it.
            JsonObject gen = JsonParser.parseString(Files.readString(main)).getAsJsonObject();
            JsonObject shr = JsonParser.parseString(Files.readString(shrine)).getAsJsonObject();
            boolean dirty = false;
            for (String key : new String[]{"cutBlocksPerTick", "cutQueueMax"}) {
                // A value already in quatero.json wins, and a copied key is never copied again.
                if (!gen.has(key) && shr.has(key)) {
                    // The raw JSON element is copied as it stands, with no type check. Gson
                    // reports a bad value later, in read.
                    gen.add(key, shr.get(key));
                    dirty = true;
                }
            }
            // JsonObject keeps insertion order, so existing keys keep their places and the copied
            // ones come last.
            if (dirty) Files.writeString(main, new GsonBuilder().setPrettyPrinting().create().toJson(gen));
        } catch (IOException | RuntimeException e) {
            // The read that follows still runs, and any limit that was not copied falls back to
            // its field default when read fills in missing keys.
            Quatero.LOG.warn("ブロック破壊の上限を {} から写せなかった（既定値を使う）", shrine, e);
        }
    }

    /**
     * Serializes every public field of this instance over quatero.json. No migration runs on this
     * path.
     */
    public void save() {
        try {
            Path p = dir().resolve("quatero.json");
            Files.createDirectories(p.getParent());
            Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(this));
        } catch (IOException e) {
            // Failures are only logged, so the caller cannot tell whether the save took place.
            Quatero.LOG.error("{} を書けなかった", dir().resolve("quatero.json"), e);
        }
    }

    /**
     * Reads config/quatero/<name>.json. For example, name "curses" gives curses.json, which the
     * BALANCE rows for "curses.json" match, because rows match on file name only.
     */
    public static <T> T load(String name, Class<T> type) {
        // When this per-file config is created, it is seeded from quatero.json.
        return read(dir().resolve("quatero").resolve(name + ".json"), type, dir().resolve("quatero.json"));
    }

    private static Path dir() {
        // Every path in this class resolves under this directory.
        return FabricLoader.getInstance().getConfigDir();
    }

    // ── バランス釣り合い（既定値の変化） ────────────────────────────────
    // {ファイル, キー, 旧既定値, 新既定値[, 版]}。値が旧既定値そのものである時だけ新しい既定値へ直す。
    // 手で選んだ値は触らない。版の付いた行は一度だけ当てる。
    static final Object[][] BALANCE = {
        {"quatero.json", "blackFlashRate", 0.50, 0.25},
        {"ten_shadows.json", "tsShikigamiDamageMul", 1.3, 1.0},
        {"shrine.json", "fugaDamage", 20.0, 32.0},
        {"shrine.json", "fugaDomainDamage", 30.0, 48.0},
        {"shrine.json", "fugaRadius", 4.0, 7.0},
        {"volcano.json", "meteorCoreMin", 24.0, 50.0},
        {"volcano.json", "meteorCoreMax", 36.0, 80.0},
        {"quatero.json", "npcSukuna.hp", 220.0, 800.0},
        {"ten_shadows.json", "tsMahoragaHp", 300.0, 800.0},
        {"limitless.json", "gojoNpcStats.hp", 180.0, 700.0},
        {"curses.json", "eye.recoverTicks", 16.0, 10.0},
        {"curses.json", "curseStartupTicks", 4.0, 1.0},
        {"curses.json", "eye.cooldownMin", 30.0, 24.0},
        {"curses.json", "eye.cooldownMax", 50.0, 44.0},
        {"curses.json", "mouth.lungeTo", 6.5, 5.5},
        {"curses.json", "mouth.holdTicks", 10.0, 12.0},
        {"curses.json", "mouth.recoverTicks", 40.0, 12.0},
        {"curses.json", "mouth.cooldownMin", 20.0, 24.0},
        {"curses.json", "mouth.cooldownMax", 40.0, 44.0},
        {"curses.json", "fly.ringMin", 1.2, 1.4},
        {"curses.json", "fly.ringMax", 2.4, 3.2},
        {"curses.json", "fly.hoverUp", 1.5, 1.2},
        {"curses.json", "fly.dartMaxTicks", 12.0, 14.0},
        {"curses.json", "doll.speed", 0.22, 0.30},
        {"curses.json", "spider.recoverTicks", 14.0, 12.0},
        {"curses.json", "tick.recoverTicks", 20.0, 14.0},
        {"curses.json", "insect.recoverTicks", 16.0, 12.0},
        {"curses.json", "insect.leapFrom", 3.0, 1.5},
        {"curses.json", "lord.hp", 80.0, 120.0},
        {"curses.json", "lord.heavyTo", 8.0, 12.0},
        {"curses.json", "kuchi.hp", 120.0, 180.0},
        {"curses.json", "kuchi.speed", 0.27, 0.30},
        {"curses.json", "landGod.hp", 200.0, 280.0},
        {"curses.json", "finger.hp", 260.0, 380.0},
        {"curses.json", "womb.hp", 150.0, 200.0},
        {"projection.json", "traceSpeeds", new double[]{0.60, 0.80, 1.00, 1.25, 1.50}, new double[]{1.00, 1.40, 1.85, 2.35, 3.00}},
        {"projection.json", "traceMaxRange", 30.0, 40.0},
        {"projection.json", "subsonicSpeedMul", 2.0, 1.5},
        {"missions.json", "warnHoldSec", 1.5, 0.0},
        {"missions.json", "boardOwn", 2.0, 3.0},
        {"missions.json", "boardDayTicks", 24000.0, 12000.0},
        {"shrine.json", "costKai", 60.0, 40.0},
        {"curses.json", "landGod.shrineArmor", 8.0, 4.0},
        {"curses.json", "landGod.shrineRegen", 1.0, 0.5},
        {"curses.json", "landGod.offeringArmor", 2.0, 1.0},
        {"curses.json", "landGod.offeringRegen", 0.25, 0.15},
        {"projection.json", "naoyaNpcSubsonicSpeedMul", 2.0, 1.5},
        {"projection.json", "naoyaNpcCeRegen", 2.0, 3.0},
        {"star_rage.json", "whirlRadius", 8.0, 14.0},
        {"star_rage.json", "whirlHeight", 2.5, 3.5},
        {"star_rage.json", "kickRadius", 1.6, 3.6},
        {"star_rage.json", "whipWave", 6.0, 12.0},
        {"star_rage.json", "bhPullRadius", 24.0, 40.0},
        {"star_rage.json", "bhAccretion", 6.0, 9.0},
        {"star_rage.json", "bhBurstRadius", 10.0, 18.0},
        {"star_rage.json", "bhTerrainSoft", 4.0, 9.0},
        {"star_rage.json", "bhTerrainAll", 6.5, 12.0},
        {"star_rage.json", "bhActiveTicks", 100.0, 160.0},
        {"star_rage.json", "bhPullRadius", 40.0, 120.0},
        {"star_rage.json", "bhPullK", 2.2, 5.36},
        {"star_rage.json", "bhPullExp", 1.25, 0.80},
        {"star_rage.json", "bhPullMin", 0.04, 0.06},
        {"star_rage.json", "bhPullMax", 0.90, 1.20},
        {"star_rage.json", "bhPullStep", 0.08, 0.24},
        {"star_rage.json", "bhCriticalPull", 0.04, 0.08},
        {"star_rage.json", "bhHorizonStart", 0.6, 1.8},
        {"star_rage.json", "bhHorizonEnd", 1.6, 4.8},
        {"star_rage.json", "bhAccretion", 9.0, 27.0},
        {"star_rage.json", "bhBurstRadius", 18.0, 54.0},
        {"curses.json", "daruma.riseRadius", 2.2, 3.4},
        {"curses.json", "daruma.reach", 1.8, 2.6},
        {"curses.json", "landGod.bigTatariTicks", 30.0, 36.0},
        {"projection.json", "naoyaNpcSubsonicWind", 4.0, 8.0},
        {"cursed_spirit_manipulation.json", "screenCombatTicks", 200.0, 0.0},
        {"survival.json", "meritDailyPerType", 20.0, 0.0},
        {"survival.json", "outsideMeritDailyFrac", 0.5, 0.0},
        {"ten_shadows.json", "tsSlots", 3.0, 2.0},
        {"generic_skills.json", "wardRadius", 2.75, 4.0},
        {"generic_skills.json", "wardHeight", 2.5, 3.0},
        {"volcano.json", "meteorFall", 28.0, 36.0},
        {"idle_transfiguration.json", "mhReshapeCost", 25.0, 10.0},
        {"idle_transfiguration.json", "mhStockMax", 8.0, 20.0},
        {"idle_transfiguration.json", "mhIsomerCooldown", 200.0, 120.0},
        {"idle_transfiguration.json", "mhRepelCooldown", 400.0, 240.0},
        {"idle_transfiguration.json", "mhDomainRadius", 12.0, 15.0},
        {"idle_transfiguration.json", "mhStageRadius", 15.0, 18.0},
        {"limitless.json", "voidRadius", 14.0, 17.0},
        {"limitless.json", "voidStageRadius", 24.0, 27.0},
        {"volcano.json", "jogoDomainRadius", 14.0, 17.0},
        {"volcano.json", "jogoStageRadius", 17.0, 20.0},
        {"copy.json", "copyDomainRadius", 15.0, 18.0},
        {"copy.json", "copyStageRadius", 18.0, 21.0},
        {"deadly_sentencing.json", "hgDomainRadius", 12.0, 15.0},
        {"deadly_sentencing.json", "hgStageRadius", 15.0, 18.0},
        {"tide.json", "tideDomainRadius", 15.0, 18.0},
        {"tide.json", "tideStageRadius", 18.0, 21.0},
        {"shrine.json", "shrineBlockDamage", 0.0, 2.0, "1.23.1"},
        {"quatero.json", "blackFlashMul", 2.5, 2.0, "1.23.2"},
        {"quatero.json", "blackFlashRate", 0.25, 0.18, "1.23.2"},
        {"quatero.json", "blackFlashZoneBoost", 0.25, 0.50, "1.23.2"},
        {"copy.json", "rikaHp", 300.0, 600.0, "1.23.2"},
        {"deadly_sentencing.json", "hgDomainReopenTicks", 200.0, 1200.0, "1.23.2"},
        {"deadly_sentencing.json", "higurumaNpcDomainCooldown", 400.0, 1200.0, "1.23.2"},
        {"deadly_sentencing.json", "hgGavelCost", 20.0, 30.0, "1.23.4"},
        {"deadly_sentencing.json", "hgGavelBigDamage", 11.0, 8.0, "1.23.4"}};

    /** 版数で一度だけ当てる列 {ファイル, 版のキー, 版, キー, 旧値, 新値} */
    static final Object[][] ONCE = {
        {"traits.json", "configVersion", 1, "limitlessNeedsSixEyes", Boolean.TRUE, Boolean.FALSE},
    };

    /**
     * One marker file is kept per directory, as chosen by onceMarker.
     */
    static final String ONCE_FILE = "balance_once.json";

    /** 一度きり列を直す。ファイルの版が列の版より古ければ旧値を新値にし、版のキーを進める */
    public static String migrateOnce(Path p, String in) {
        // ver holds the version found in the file, and nowVer holds the highest row version
        // reached during this pass.
        try {
            JsonObject root = null;
            int nowVer = 0;
            int ver = 0;
            for (Object[] r : ONCE) {
                // Files are matched by name only, so the same rows apply to a file of that name in
                // any directory.
                if (!p.getFileName().toString().equals(r[0])) continue;
                // The text is parsed lazily, only when the file has at least one row. A missing or
                // non-numeric version key counts as 0, so such a file receives every row.
                if (root == null) {
                    root = JsonParser.parseString(in).getAsJsonObject();
                    JsonElement v = root.get((String) r[1]);
                    ver = v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsInt() : 0;
                    nowVer = ver;
                }
                int to = (Integer) r[2];
                // Rows at or below the file's version are already done.
                if (ver >= to) continue;
                // The version advances even when the value below is not the old one. A hand-set
                // value therefore never brings the row back.
                nowVer = Math.max(nowVer, to);
                // A dotted key such as eye.recoverTicks walks into the object "eye". A missing or
                // non-object step stops the walk, and the row is skipped.
                String[] key = ((String) r[3]).split("\\.");
                JsonObject o = root;
                for (int i = 0; i < key.length - 1 && o != null; i++)
                    o = o.has(key[i]) && o.get(key[i]).isJsonObject() ? o.getAsJsonObject(key[i]) : null;
                String k = key[key.length - 1];
                // Only a boolean equal to the old value flips. For example, traits.json with no
                // configVersion and limitlessNeedsSixEyes true has ver 0 < 1, so the flag becomes
                // false and configVersion is set to 1. On the next load, 1 >= 1 skips the row.
                if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()
                        || !o.get(k).getAsJsonPrimitive().isBoolean()
                        || o.get(k).getAsBoolean() != (Boolean) r[4]) continue;
                o.addProperty(k, (Boolean) r[5]);
                Quatero.LOG.info("{} の {} を {} から {} へ一度だけ直した（版 {} → {}。1.11.1：無下限は六眼が無くても無量空処を使える）", p, r[3], r[4], r[5], ver, to);
            }
            // The same string instance comes back when nothing changed, and read tests for that
            // with equals.
            if (root == null || nowVer == ver) return in;
            // The version key is taken from the first row for the file and is written at the top
            // level.
            for (Object[] r : ONCE)
                if (p.getFileName().toString().equals(r[0])) { root.addProperty((String) r[1], nowVer); break; }
            // The file is not written here. read writes the returned text.
            return new GsonBuilder().setPrettyPrinting().create().toJson(root);
        } catch (RuntimeException e) {
            Quatero.LOG.warn("{} の一度だけの直しができなかった（読んだまま使う）", p, e);
            // On a parse failure the text is used exactly as it was read.
            return in;
        }
    }

    /** 一度きり列の印帳（config/quatero/balance_once.json） */
    static Path onceMarker(Path p) {
        // toAbsolutePath keeps getParent from returning null for a bare relative file name.
        Path dir = p.toAbsolutePath().getParent(); // .../config または .../config/quatero
        // quatero.json sits in config while the other files sit in config/quatero. Both therefore
        // share config/quatero/balance_once.json. A path given to loadAt puts the marker beside
        // that file.
        return "quatero.json".equals(p.getFileName().toString())
                ? dir.resolve("quatero").resolve(ONCE_FILE)
                : dir.resolve(ONCE_FILE);
    }

    static String onceKey(Object[] r) { return r[0] + "|" + r[1] + "@" + r[4]; }

    /** 版の付いた一度きりの行か */
    static boolean onceRow(Object[] r) { return r.length > 4 && r[4] instanceof String && !Fb1232Break.on("once"); }

    /**
     * Returns an empty set when the marker is missing or unreadable, and every versioned row is
     * then checked again on that load.
     */
    static Set<String> readOnce(Path marker) {
        Set<String> done = new LinkedHashSet<>();
        try {
            if (!Files.exists(marker)) return done;
            JsonElement e = JsonParser.parseString(Files.readString(marker));
            // Anything other than an object holding an "applied" array gives an empty set. Only
            // primitive entries are kept, and the LinkedHashSet keeps their file order for the
            // next write.
            if (e.isJsonObject() && e.getAsJsonObject().has("applied") && e.getAsJsonObject().get("applied").isJsonArray())
                for (JsonElement x : e.getAsJsonObject().getAsJsonArray("applied"))
                    if (x.isJsonPrimitive()) done.add(x.getAsString());
        } catch (IOException | RuntimeException e) {
            Quatero.LOG.warn("{} を読めなかった（一度だけの直しの印は空として扱う）", marker, e);
        }
        return done;
    }

    static void writeOnce(Path marker, Set<String> done) {
        try {
            // The whole marker is rewritten from the set on each call, so the set passed in must
            // hold every key already recorded, not just new ones.
            JsonObject root = new JsonObject();
            root.addProperty("note", "quatero: one-shot balance migrations already applied (QuateroConfig.BALANCE rows with a version tag). Remove a key to apply it again.");
            JsonArray arr = new JsonArray();
            for (String k : done) arr.add(k);
            root.add("applied", arr);
            // Creates config/quatero when it does not exist yet.
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (IOException | RuntimeException e) {
            Quatero.LOG.warn("{} を書けなかった（一度だけの直しは次の読み込みでもう一度見る）", marker, e);
        }
    }

    /** 新しく既定値で作った config について、一度きりの行を当て済みとして印を付ける */
    static void markOnceFresh(Path p) {
        // A file built from current defaults already holds the new values. Marking its rows stops
        // them from later rewriting a value that the user sets back to an old default by hand, for
        // example a shrineBlockDamage typed as 0.0.
        Path marker = onceMarker(p);
        Set<String> done = readOnce(marker);
        boolean dirty = false;
        for (Object[] r : BALANCE)
            if (onceRow(r) && p.getFileName().toString().equals(r[0])) dirty |= done.add(onceKey(r));
        if (dirty) writeOnce(marker, done);
    }

    /** ファイル上の値が旧既定値そのものなら新既定値にする。変えたら書き直した内容を返し、触らなければ in をそのまま返す */
    public static String migrateBalance(Path p, String in) {
        try {
            JsonObject root = null;
            boolean dirty = false;
            boolean doneDirty = false;
            // The marker is located and read lazily, only when a versioned row for this file turns
            // up.
            Path marker = null; Set<String> done = null;
            for (Object[] r : BALANCE) {
                if (!p.getFileName().toString().equals(r[0])) continue;
                // The tree is parsed once, and every row then edits the same tree in table order.
                // A file at bhPullRadius 24 therefore becomes 40 and then 120 in the same pass.
                if (root == null) root = JsonParser.parseString(in).getAsJsonObject();
                // A row counts as versioned when it has a fifth element that is a String and
                // Fb1232Break.on("once") returns false. Otherwise it runs on every load like an
                // untagged row.
                boolean once = onceRow(r);
                if (once) { // 一度だけ：同じ直しを 2 度目に当てない
                    if (done == null) done = readOnce(marker = onceMarker(p));
                    // The key is recorded before the value is compared, so a versioned row is used
                    // up the first time it is seen, even when the file holds a hand-chosen value.
                    if (!done.add(onceKey(r))) continue;
                    // The marker is rewritten even if no value changes, so the row is not checked
                    // again.
                    doneDirty = true;
                }
                // Dotted keys such as gojoNpcStats.hp walk into nested objects in the same way
                // migrateOnce does.
                String[] key = ((String) r[1]).split("\\.");
                JsonObject o = root;
                for (int i = 0; i < key.length - 1 && o != null; i++)
                    o = o.has(key[i]) && o.get(key[i]).isJsonObject() ? o.getAsJsonObject(key[i]) : null;
                String k = key[key.length - 1];
                // An array row such as traceSpeeds changes only when the file's array has the same
                // length and every element lies within 1e-4 of the old table.
                if (r[2] instanceof double[] olds) { // 表の釣り合い：全要素が旧既定値そのもののときだけ
                    boolean all = o != null && o.has(k) && o.get(k).isJsonArray()
                            && o.getAsJsonArray(k).size() == olds.length;
                    JsonArray arr = all ? o.getAsJsonArray(k) : null;
                    for (int i = 0; all && i < olds.length; i++)
                        all = arr.get(i).isJsonPrimitive() && Math.abs(arr.get(i).getAsDouble() - olds[i]) < 1.0e-4;
                    if (!all) continue;
                    JsonArray na = new JsonArray();
                    // A fresh array is built from the new values, replacing the old one whole.
                    for (double v : (double[]) r[3]) na.add(v);
                    o.add(k, na);
                    dirty = true;
                    Quatero.LOG.info("{} の {} を前の既定値の表から新しい既定値の表へ直した", p, r[1]);
                    continue;
                }
                // A row whose old value is neither a double array nor a Double is skipped.
                if (!(r[2] instanceof Double ov)) continue;
                if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive()) continue;
                // An integer in JSON compares as a double. For example, a fugaRadius stored as 4
                // matches 4.0 and is rewritten as 7.0.
                if (Math.abs(o.get(k).getAsDouble() - ov) < 1.0e-6) {
                    o.addProperty(k, (Double) r[3]);
                    dirty = true;
                    Quatero.LOG.info("{} の {} を前の既定値 {} から新しい既定値 {} へ直した（釣り合いの見直し{}）",
                            p, r[1], r[2], r[3], once ? "・一度だけ " + r[4] : "");
                }
            }
            // The marker is saved before the config file, and it is saved even when no value
            // changed.
            if (doneDirty) writeOnce(marker, done);
            // An unchanged file is not rewritten, and the caller gets the original string back.
            if (!dirty) return in;
            String out = new GsonBuilder().setPrettyPrinting().create().toJson(root);
            // This method writes the migrated text itself. read then continues from the returned
            // text.
            Files.writeString(p, out);
            return out;
        } catch (IOException | RuntimeException e) {
            Quatero.LOG.warn("{} の釣り合いの直しができなかった（読んだまま使う）", p, e);
            // The original text is used. The marker may already have been written by then.
            return in;
        }
    }

    /** 任意ファイルを読む一般版：存在しなければ既定値のファイルを作る */
    public static <T> T loadAt(Path p, Class<T> type) { return read(p, type, null); }

    /**
     * Reads p into type and keeps the file current, or creates p when it is missing. legacy names
     * a file whose matching keys seed a new p. Any failure yields a plain default instance, and
     * the file is left as it was.
     */
    private static <T> T read(Path p, Class<T> type, Path legacy) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(p)) {
                String txt = migrateBalance(p, Files.readString(p)); // 旧既定値のままの値を新しい既定値へ
                String onced = migrateOnce(p, txt);                  // 版だけの一度きりの付け替え
                // migrateBalance has already saved its own changes, so only the changes from
                // migrateOnce need writing here.
                if (!onced.equals(txt)) {
                    Files.writeString(p, onced);
                    txt = onced;
                }
                // Keys absent from the text keep the values set by the no-argument constructor.
                T cfg = gson.fromJson(txt, type);
                // Only top-level keys are compared. A key missing inside a nested object such as
                // npcSukuna is not added.
                JsonObject have = JsonParser.parseString(txt).getAsJsonObject();
                boolean filled = false; // 足りない項目を既存の行を壊さず足す
                for (var en : gson.toJsonTree(cfg).getAsJsonObject().entrySet())
                    if (!have.has(en.getKey())) { have.add(en.getKey(), en.getValue()); filled = true; }
                if (filled) Files.writeString(p, gson.toJson(have));
                // The object parsed before the back-fill is returned. It already holds the
                // defaults that were just written.
                return cfg;
            }
            // When this file is new, load(name, type) seeds it from the fields of quatero.json that
            // share names with type. A seeded file is not marked, so its versioned rows can still
            // apply on a later load.
            boolean seeded = legacy != null && Files.exists(legacy);
            // The legacy text is neither migrated nor rewritten here. Only fields of type whose
            // names match keys in it take its values.
            T cfg = seeded
                    ? gson.fromJson(Files.readString(legacy), type)
                    : type.getDeclaredConstructor().newInstance(); // 既定値
            Files.createDirectories(p.getParent());
            // Writes every field, so a new file lists all keys with their values.
            Files.writeString(p, gson.toJson(cfg));
            // 既定値から作った新品なら一度きりの行は当て済みとして印を付ける
            if (!seeded) markOnceFresh(p);
            return cfg;
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            // Nothing is written on this path, so a broken file stays as it is and is tried again
            // on the next load.
            Quatero.LOG.error("{} を読めなかったので既定値を使う", p, e);
            // If type has no usable no-argument constructor, this throws IllegalStateException
            // instead of returning.
            try { return type.getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e2) { throw new IllegalStateException(e2); }
        }
    }
}
