/*
 * A mutable settings object for the transplant technique: public fields with defaults, grouped by
 * the hop steps, vessel NPCs, the brain, the womb and the Kenjaku NPC. At runtime it is read
 * through TransplantTechnique.cfg(), which returns KenjakuModule.CONFIG. migrate edits the saved
 * JSON file directly rather than this object, so its change only takes effect if it runs before
 * that file is loaded. npcBodies holds a body template for each id, built by defaultBodies in a
 * fixed order.
 */
package net.quatero.technique.kenjaku;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.quatero.Quatero;
import net.quatero.QuateroConfig;

/** 羂索の術式の設定。手順・器 NPC・預脳・胎宮・羂索 NPC の数値をまとめて保持する */
public final class TransplantConfig {
    // ===== 手順 =========================================================
    public int kenjakuBlockDamage = 1;
    /** Z をこの tick 以上押し続けると長押しになる */
    public int hopHoldTicks = 6;
    /** 器へ移るのにかかる tick */
    public int hopTicks = 40;
    /** DOMAIN 枠の CE 消費 */
    public float hopCost = 150f;
    /** 移った後のクールダウン (tick) */
    public int hopCooldown = 1200;
    /** 器を狙える最大距離 */
    public double hopRange = 3.0;
    /** 移っている途中にこれ以上のダメージを受けると中断する */
    public float hopInterruptDamage = 6f;
    /** 移っている途中に受けるダメージの倍率 */
    public float hopDamageTakenMul = 1.5f;
    /** 起き上がりの長さ (tick) */
    public int riseTicks = 20;

    // ===== 器 NPC =======================================================
    public int vesselNpcTicks = 1200;
    /** 器を探す半径 */
    public double vesselRange = 32.0;
    /** 抜け殻の寿命 (tick) */
    public int shellTicks = 1200;
    /** 預脳の枠の段階別数 */
    public int[] brainSlots = {1, 1, 2, 2, 2, 2, 3};
    /** 預脳に預けられない術式 */
    public List<String> excluded = new ArrayList<>(List.of("quatero:copy", "quatero:transplant", "quatero:cursed_speech"));
    /** 設定ファイルの版。{@link #migrate} がこれを見て古い設定を直す */
    public int configVersion = 2;
    /** configVersion が 2 未満の設定ファイルから excluded の quatero:idle_death_gamble を外し、版を 2 にして書き戻す */
    static void migrate(Path path) {
        // Any IOException or runtime failure is logged as a warning instead of being thrown. That
        // includes an unreadable file, a top level that is not an object, or a failed write.
        try {
            // A missing file has nothing to migrate; the defaults in this class already carry
            // version 2.
            if (!Files.exists(path)) {
                return;
            }
            // getAsJsonObject throws when the top level is not a JSON object, and that lands in
            // the catch below.
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            JsonElement ver = root.get("configVersion");
            // Only a numeric configVersion of 2 or more counts as current. A missing field, 1, or
            // a string such as "2" all go on to migration.
            if (ver != null && ver.isJsonPrimitive() && ver.getAsJsonPrimitive().isNumber()
                    && ver.getAsInt() >= 2) {
                return;
            }
            // 旧既定に含まれていた項目を外す
            JsonElement excluded = root.get("excluded");
            // If excluded is missing or is not an array, it is left alone and only the version is
            // raised.
            if (excluded != null && excluded.isJsonArray()) {
                JsonArray kept = new JsonArray();
                for (JsonElement element : excluded.getAsJsonArray()) {
                    // Drops every string entry equal to quatero:idle_death_gamble and keeps all
                    // other entries in their order, including non-primitive ones.
                    if (element.isJsonPrimitive() && "quatero:idle_death_gamble".equals(element.getAsString())) {
                        continue;
                    }
                    kept.add(element);
                }
                root.add("excluded", kept);
            }
            // The version is written even when nothing was removed, so the next run returns early
            // at the version check.
            root.addProperty("configVersion", 2);
            // Rewrites the whole file with pretty printing, in the key order of the parsed tree.
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (IOException | RuntimeException e) {
            Quatero.LOG.warn("{} の版の直しができなかった", path, e);
        }
    }

    public List<String> bodyZ = new ArrayList<>(List.of("quatero:cursed_spirit_manipulation",
            "quatero:blood_manipulation", "quatero:star_rage"));

    /** 器 NPC の資質の定型 */
    public static final class NpcBody {
        public String skin = "";
        public boolean slim;
        /**
         * Trait ids of the body, such as six_eyes or vessel in the defaults; the list is empty by
         * default.
         */
        public List<String> traits = new ArrayList<>();
        /** 反転術式を持つか */
        public boolean rct;
        /** 守りを持つか */
        public boolean ward;
        /** 結末後にだけ出る体か */
        public boolean afterEnding;

        /**
         * Leaves every default in place: empty skin, no traits and all flags false.
         */
        public NpcBody() {}

        /**
         * Copies traits into a new ArrayList, so the immutable List.of values from defaultBodies
         * never end up in the mutable field. afterEnding is not a parameter and is set separately
         * where it is needed.
         */
        NpcBody(String skin, boolean slim, List<String> traits, boolean rct, boolean ward) {
            this.skin = skin;
            this.slim = slim;
            this.traits = new ArrayList<>(traits);
            this.rct = rct;
            this.ward = ward;
        }
    }

    /** 器 NPC の定型、id ごと */
    public Map<String, NpcBody> npcBodies = defaultBodies();

    /**
     * Builds a new map on each call, so each config instance owns its own mutable map.
     * LinkedHashMap keeps the order of the puts below.
     */
    static Map<String, NpcBody> defaultBodies() {
        Map<String, NpcBody> out = new LinkedHashMap<>();
        out.put("quatero:gojo", new NpcBody("quatero:textures/entity/gojo.png", false,
                List.of("six_eyes"), true, false));
        out.put("quatero:geto", new NpcBody("quatero:textures/entity/geto.png", false, List.of(), false, true));
        out.put("quatero:naoya", new NpcBody("quatero:textures/entity/naoya.png", false, List.of(), false, true));
        out.put("quatero:sukuna", new NpcBody("quatero:textures/entity/sukuna.png", false,
                List.of("vessel"), true, false));
        // The two boss entries reuse the geto and naoya skins and flags but set afterEnding, which
        // the constructor cannot set.
        NpcBody getoBoss = new NpcBody("quatero:textures/entity/geto.png", false, List.of(), false, true);
        getoBoss.afterEnding = true;
        out.put("quatero:geto_boss", getoBoss);
        NpcBody naoyaBoss = new NpcBody("quatero:textures/entity/naoya.png", false, List.of(), false, true);
        naoyaBoss.afterEnding = true;
        out.put("quatero:naoya_boss", naoyaBoss);
        out.put("quatero:quatero", new NpcBody("quatero:textures/entity/quatero.png", false, List.of(), false, false));
        out.put("quatero:higuruma", new NpcBody("quatero:textures/entity/higuruma.png", false, List.of(), false, false));
        out.put("quatero:tsukumo", new NpcBody("quatero:textures/entity/tsukumo.png", false, List.of(), true, true));
        out.put("quatero:choso", new NpcBody("quatero:textures/entity/choso.png", false,
                List.of("death_painting"), false, false));
        return out;
    }

    // ===== 預脳 ====================================================
    /** 焼き付けの拘束 (tick) */
    public int brainBurnLock = 60;
    /** 忘れたカードの待機 (tick) */
    public int forgetCardTicks = 200;
    /** 預脳の起動コスト */
    public float bandCost = 20f;
    /** 預脳で使う術式の出力倍率 */
    public float brainOutputMul = 0.9f;
    /** 預脳で使う術式の消費倍率 */
    public float brainCostMul = 1.2f;

    // ===== 胎宮 =======================================================
    /** 胎宮の半径 */
    public double wombRadius = 24.0;
    public double wombBelow = 6.0;
    /** 胎宮の持続 (tick) */
    public int wombTicks = 400;
    public int wombFrontTicks = 20;
    /** 必中の始まり (tick) */
    public int wombSureStart = 20;
    /** 必中の間隔 (tick) */
    public int wombSureEvery = 20;
    /** 重みの上限 */
    public int wombWeightMax = 5;
    /** 契印の結びにかかる tick */
    public int wombSignTicks = 16;
    public int wombWeightDecayTicks = 40;
    public int wombCrushPinTicks = 20;
    /** 鳴動の間隔 (tick) */
    public int wombDroneEvery = 80;
    /** 胎宮の CE 消費 */
    public float wombCost = 800f;
    /** 必中の与量 (始め) */
    public float wombSureFrom = 0.03f;
    /** 必中の与量 (終わり) */
    public float wombSureTo = 0.05f;
    public float wombWeightSlow = 0.08f;
    public float wombCrushFrac = 0.08f;
    public float wombWardErodeMul = 3.0f;
    public float wombBreakFrac = 0.5f;
    public float wombRefinement = 1.05f;
    /** 契印の結びの途中にこれ以上のダメージを受けると中断する */
    public float wombSignInterruptDamage = 6f;
    /** 必中の最小与量 */
    public float wombSureMin = 3f;
    /** 圧潰の最小与量 */
    public float wombCrushMin = 6f;
    public int wombShellTicks = 3;

    // ===== 羂索 NPC =======================================================
    /** 羂索 NPC の戦闘能力 */
    public QuateroConfig.CombatProfile kenjakuNpcStats = new QuateroConfig.CombatProfile(
            600.0F, 9.0F, 8.0F, 4.0F, 0.6F, 0.33F, 0.42F, 0.55F, 0.85F, 0.15F, 0.3F);
    /** 羂索 NPC の CE 上限 */
    public float kenjakuNpcCeMax = 2000.0F;
    public float kenjakuNpcAggro = 0.3F;
    public float kenjakuNpcDamageMul = 1.0F;
    /**
     * A zero-length array by default rather than null.
     */
    public String[] kenjakuNpcStock = new String[0];
    public int kenjakuNpcMaxOut = 3;
    /** 羂索 NPC が預脳で使う術式 */
    public List<String> kenjakuNpcBrain = new ArrayList<>(List.of("quatero:shrine"));
    public double kenjakuNpcBrainNear = 4.0;
    /** 預脳の間隔 (tick) */
    public int kenjakuNpcBrainGap = 200;
    /** 預脳の使用回数 */
    public int kenjakuNpcBrainUses = 3;
    /** 預脳の持続 (tick) */
    public int kenjakuNpcBrainTicks = 140;
    /** 羂索 NPC が胎宮を使うか */
    public boolean kenjakuNpcWomb = true;
    public double kenjakuNpcWombRange = 16.0;
    /** 胎宮を使えるようになるまでの tick */
    public int kenjakuNpcWombAfter = 200;
    /** 胎宮を使う HP 割合 */
    public float kenjakuNpcWombHp = 0.6f;
    /** 強い体とみなす HP の下限 */
    public float kenjakuNpcStrongHp = 150f;
    /** 羂索 NPC が器へ移るか */
    public boolean kenjakuNpcHop = true;
    public double kenjakuNpcHopRange = 16.0;
    public double kenjakuNpcHopSafe = 6.0;
    public int kenjakuNpcHopMax = 1;
    /** 羂索 NPC が台詞を出すか */
    public boolean kenjakuNpcLines = true;
}
