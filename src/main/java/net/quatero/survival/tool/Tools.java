/*
 * Registers the tool module's items, projectile entity types and damage type keys as static
 * fields, so they are all created when the class is first initialized, and wires the tools into
 * the rest of the mod through init. init loads the tool config and registers the first catalogue
 * batch through register, which stores each ToolDef in ToolCatalogue, registers its CursedToolItem
 * and binds the two. It then installs function hooks into Combat, FightMode and Infinity and
 * subscribes to server tick, damage, join, stop and item-group events. Tool behaviour comes from
 * effect, which caches one ToolEffect per tool id.
 */
package net.quatero.survival.tool;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.TraitHooks;
import net.quatero.technique.gojo.Infinity;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_3218;
import net.minecraft.class_4048;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/// 呪具・素材・型紙・飛翔体・ダメージ型の登録と、サーバー側フックの接続。
public final class Tools {
    private Tools() {
    }

    // 素材
    public static final class_1792 RESIDUE = mat("curse_residue", class_1814.field_8906, 64);
    /**
     * Static fields initialize in source order on first use of the class, so every material,
     * pattern, entity type and key here is registered the moment any member of Tools is touched.
     */
    public static final class_1792 CORE_SHARD = mat("curse_core_shard", class_1814.field_8906, 64);
    public static final class_1792 DENSE_CORE = mat("dense_core", class_1814.field_8907, 64);
    public static final class_1792 OBJECT_SHARD = mat("cursed_object_shard", class_1814.field_8907, 64);

    /**
     * The nail is made like the other materials but is left out of basics and bossParts; init puts
     * it in the same item group as the cursed tools instead.
     */
    public static final class_1792 NAIL_ITEM = mat("nail", class_1814.field_8906, 64);
    /**
     * Boss parts use other rarities than the basic materials and stack to 16 instead of 64.
     */
    public static final class_1792 EYE_LORD_EYE = mat("eye_lord_eye", class_1814.field_8903, 16);
    public static final class_1792 KUCHISAKE_BLADE = mat("kuchisake_blade", class_1814.field_8903, 16);
    public static final class_1792 LAND_GOD_ROPE = mat("land_god_rope", class_1814.field_8903, 16);
    public static final class_1792 FINGER_MEMBRANE = mat("finger_membrane", class_1814.field_8904, 16);
    public static final class_1792 JOGO_EMBER = mat("jogo_ember", class_1814.field_8904, 16);
    public static final class_1792 DAGON_SCALE = mat("dagon_scale", class_1814.field_8904, 16);

    // 型紙3
    public static final class_1792 PATTERN_1 = class_2378.method_10230(class_7923.field_41178, Quatero.id("cursed_pattern_1"),
            new CursedPatternItem(1));
    /**
     * Each pattern item carries its number, 1 to 3, into CursedPatternItem.
     */
    public static final class_1792 PATTERN_2 = class_2378.method_10230(class_7923.field_41178, Quatero.id("cursed_pattern_2"),
            new CursedPatternItem(2));
    public static final class_1792 PATTERN_3 = class_2378.method_10230(class_7923.field_41178, Quatero.id("cursed_pattern_3"),
            new CursedPatternItem(3));

    /**
     * Each call returns a new array, so callers may change it without affecting the registered
     * items.
     */
    public static class_1792[] basics() {
        return new class_1792[]{RESIDUE, CORE_SHARD, DENSE_CORE, OBJECT_SHARD};
    }

    public static class_1792[] bossParts() {
        return new class_1792[]{EYE_LORD_EYE, KUCHISAKE_BLADE, LAND_GOD_ROPE,
                FINGER_MEMBRANE, JOGO_EMBER, DAGON_SCALE};
    }

    public static class_1792[] patterns() {
        return new class_1792[]{PATTERN_1, PATTERN_2, PATTERN_3};
    }

    /**
     * Registers a MaterialItem under the mod namespace with the given rarity and stack limit, and
     * returns the registered value so it can be kept in a static field.
     */
    private static class_1792 mat(String id, class_1814 rarity, int max) {
        return class_2378.method_10230(class_7923.field_41178, Quatero.id(id),
                new MaterialItem(id, new class_1792.class_1793().method_7894(rarity).method_7889(max)));
    }

    // ---- エンティティ ----

    /// 呪釘の飛翔体。
    public static final class_1299<CursedNailEntity> NAIL_ENTITY = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("cursed_nail"), FabricEntityTypeBuilder
                    .<CursedNailEntity>create(class_1311.field_17715, CursedNailEntity::new)
                    .dimensions(class_4048.method_18385(0.2f, 0.2f))
                    .trackRangeChunks(6).trackedUpdateRate(1)
                    .disableSaving().disableSummon().build());

    /// 鎖の鉤。
    public static final class_1299<ChainHookEntity> CHAIN_ENTITY = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("chain_hook"), FabricEntityTypeBuilder
                    .<ChainHookEntity>create(class_1311.field_17715, ChainHookEntity::new)
                    .dimensions(class_4048.method_18385(0.35f, 0.35f))
                    .trackRangeChunks(10).trackedUpdateRate(1)
                    .disableSaving().disableSummon().build());

    // ---- ダメージ型 ----

    public static final class_5321<class_8110> NAIL = key("tool_nail");
    /**
     * These are only registry keys; the damage types themselves are looked up from the world each
     * time source is called.
     */
    public static final class_5321<class_8110> CHAIN_DMG = key("tool_chain");
    public static final class_5321<class_8110> JET = key("tool_jet");
    public static final class_5321<class_8110> LASH = key("tool_lash");

    private static class_5321<class_8110> key(String id) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(id));
    }

    /// 指定したダメージ型の DamageSource を作る。
    public static class_1282 source(class_3218 w, class_5321<class_8110> type,
                                    @Nullable class_1297 direct, @Nullable class_1297 attacker) {
        // Resolves the key against the given world's registries on every call. direct and attacker
        // may be null, e.g. for damage with no responsible entity.
        return new class_1282(w.method_30349().method_30530(class_7924.field_42534).method_40290(type),
                direct, attacker);
    }

    // ---- 効果 ----

    private static final Map<String, ToolEffect> EFFECTS = new HashMap<>();

    /// 呪具の効果振る舞い（null なら何もしない既定の効果）。
    public static ToolEffect effect(@Nullable ToolDef d) {
        // A null def gets a new, empty anonymous effect each time, so it relies entirely on
        // ToolEffect's default methods and is never cached.
        if (d == null) return new ToolEffect() {};
        // The first lookup for an id builds the effect with ToolEffects.forId and caches it; later
        // lookups return the same instance, unless register has already stored an explicit effect
        // for that id.
        return EFFECTS.computeIfAbsent(d.id(), ToolEffects::forId);
    }

    /// id に対応する呪具アイテム（ToolCatalogue への委譲）。
    @Nullable
    public static class_1792 item(String id) {
        return ToolCatalogue.item(id);
    }

    // ---- 呪具 ----

    /// 1 本の呪具を登録して返す（fx があればその効果を結び付ける）。
    public static CursedToolItem register(ToolDef d, @Nullable ToolEffect fx) {
        // The def is entered in the catalogue before the item is built, and bind runs only after
        // registration, so the catalogue can map the def to the registered item.
        ToolCatalogue.register(d);
        CursedToolItem item = class_2378.method_10230(class_7923.field_41178, Quatero.id(d.id()),
                new CursedToolItem(d, CursedToolItem.material(d.tier()), new class_1792.class_1793()));
        ToolCatalogue.bind(d, item);
        // An explicit effect replaces any entry effect() may have cached earlier for the same id.
        if (fx != null) EFFECTS.put(d.id(), fx);
        return item;
    }

    /**
     * Set before any registration, so a second call to init returns at once instead of registering
     * items twice.
     */
    private static boolean inited;

    /// 呪具一式を登録し、戦闘・術式・各イベントへ繋ぐ（二度目以降は何もしない）。
    public static void init() {
        if (inited) return;
        inited = true;
        // The config is loaded first, before any tool is registered or any hook is installed.
        ToolConfig.C = QuateroConfig.load("tools", ToolConfig.class);
        // The first batch is registered with no explicit effect, so each tool's behaviour is built
        // lazily through ToolEffects.forId.
        for (ToolDef d : ToolCatalogue.BATCH1) register(d, null);
        ToolLoot.register();
        ToolNet.init();
        TraitHooks.register(new ToolHooks.Provider());
        // These assignments replace whatever functions Combat, FightMode and Infinity held before,
        // so the tool logic becomes their weapon, display and Infinity hooks.
        Combat.WEAPON = ToolFight::weapon;
        Combat.NO_CE_WEAPON = ToolFight::noCeWeapon;
        FightMode.toolShow(ToolFight::shown);
        FightMode.ENTER.add(ToolFight::onEnter);
        FightMode.EXIT.add(ToolFight::onExit);
        Infinity.NEUTRALIZER = ToolHooks::neutralizes;
        Infinity.SEALER = ToolHooks::sealed;
        Quatero.LOG.debug("呪具の地形の壊しの強さ {}（1.23.0：ゲームルールは BlockRule.GLOBAL の 1 つ）",
                ToolTerrain.RULE.name);
        // Runs once per server tick, in the order hooks, skills, then terrain.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            ToolHooks.tick(s);
            ToolSkills.tick(s);
            ToolTerrain.tick(s);
        });
        // Returning false cancels the damage, so an entity that ToolHooks reports as
        // fall-protected takes none from that source.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) ->
                !ToolHooks.fallProtected(e, src));
        ServerPlayConnectionEvents.JOIN.register((h, sender, server) ->
                ToolRewards.onJoin(h.field_14140));
        // Clears the static tool state when the server stops, so it does not carry over into the
        // next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            ToolHooks.clear();
            ToolSkills.clear();
            ToolFight.clear();
            ToolTerrain.clear();
        });
        // Every catalogued tool plus the nail item is appended to one item group; the basic
        // materials, boss parts and patterns go to a second group in that order.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(e -> {
            for (CursedToolItem item : ToolCatalogue.items()) e.method_45421(item);
            e.method_45421(NAIL_ITEM);
        });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(e -> {
            for (class_1792 part : basics()) e.method_45421(part);
            for (class_1792 part : bossParts()) e.method_45421(part);
            for (class_1792 part : patterns()) e.method_45421(part);
        });
        Quatero.LOG.info("呪具と素材：呪具 {} 本・素材 10・型紙 3（1.12.0）", ToolCatalogue.items().size());
    }
}
