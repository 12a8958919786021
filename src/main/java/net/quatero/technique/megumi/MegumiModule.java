/*
 * Registers the Ten Shadows content at class load: a persistent per-entity shadow attachment, ten
 * entity types, two items and the storage screen type. The init hook then loads the config, hooks
 * a sure-hit damage override, registers particles, sounds and the technique, and attaches default
 * attributes, creative-tab entries and the operator commands. The static fields are created when
 * the class loads, so every registry entry exists before init runs. The tame and heal commands
 * edit the per-entity data returned by TenShadowsTechnique.data and resync players who have a
 * technique.
 */
package net.quatero.technique.megumi;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Wet;
import net.quatero.domain.SureHit;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1277;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Ten Shadows technique module: shikigami entity types, items, the shadow storage screen and the
 * {@code /jjk shadows tame|untame|heal} commands.
 */
public final class MegumiModule implements TechniqueModule {

    /** Tunables, loaded in {@link #init()}. */
    public static TenShadowsConfig CONFIG = new TenShadowsConfig();

    /** Shadow storage and ritual state; persistent and kept on death. */
    public static final AttachmentType<ShadowData> SHADOWS = AttachmentRegistry.<ShadowData>builder()
            .persistent(ShadowData.CODEC).copyOnDeath().initializer(ShadowData::new)
            .buildAndRegister(Quatero.id("ten_shadows"));

    /**
     * Every type built here is in the misc spawn group and has saving and summoning turned off, so
     * these entities never persist in the world or appear as command-summon ids. For example,
     * DIVINE_DOG gets a 0.8-wide, 0.95-tall box and an 8-chunk tracking range.
     */
    private static <T extends class_1297> class_1299<T> shiki(String name, class_1299.class_4049<T> factory,
                                                              float w, float h, int track) {
        return class_2378.method_10230(class_7923.field_41177, Quatero.id(name),
                FabricEntityTypeBuilder.create(class_1311.field_17715, factory).dimensions(class_4048.method_18385(w, h))
                        .trackRangeChunks(track).disableSaving().disableSummon().build());
    }

    public static final class_1299<DivineDogEntity> DIVINE_DOG = shiki("divine_dog", DivineDogEntity::new, 0.8f, 0.95f, 8);
    public static final class_1299<TotalityEntity> TOTALITY = shiki("totality", TotalityEntity::new, 0.9f, 2.3f, 8);
    public static final class_1299<NueEntity> NUE = shiki("nue", NueEntity::new, 1.2f, 1.0f, 10);
    public static final class_1299<ToadEntity> TOAD = shiki("toad", ToadEntity::new, 1.2f, 1.3f, 8);
    public static final class_1299<SerpentEntity> SERPENT = shiki("serpent", SerpentEntity::new, 1.4f, 4.4f, 8);
    public static final class_1299<ElephantEntity> ELEPHANT = shiki("max_elephant", ElephantEntity::new, 2.8f, 3.2f, 10);
    public static final class_1299<RabbitEntity> RABBIT = shiki("rabbit", RabbitEntity::new, 0.45f, 0.5f, 8);
    public static final class_1299<ShadowCloneEntity> SHADOW_CLONE =
            shiki("shadow_clone", ShadowCloneEntity::new, 0.6f, 1.8f, 8);
    public static final class_1299<GardenAnchorEntity> GARDEN_ANCHOR =
            shiki("garden_anchor", GardenAnchorEntity::new, 0.5f, 0.5f, 10);

    /**
     * Unlike the shikigami types, Mahoraga is built in the monster group without disableSaving or
     * disableSummon, so it persists and can be summoned, and it is the only one given a spawn egg.
     */
    public static final class_1299<MahoragaEntity> MAHORAGA = class_2378.method_10230(class_7923.field_41177, Quatero.id("mahoraga"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, MahoragaEntity::new).dimensions(class_4048.method_18385(1.3f, 3.4f)).trackRangeChunks(10).build());
    public static final class_1792 MAHORAGA_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178, Quatero.id("mahoraga_spawn_egg"),
            new class_1826(MAHORAGA, 0xC9C4BC, 0xE8D9A8, new class_1792.class_1793()));
    public static final class_1792 MEGUMI_HAIR = class_2378.method_10230(class_7923.field_41178, Quatero.id("megumi_hair"),
            new MegumiHairItem(new class_1792.class_1793().method_7889(1)));

    /** Shadow storage screen; the inventory size is read from the opening buffer and clamped to 0..54. */
    public static final class_3917<ShadowStorageHandler> STORAGE_SCREEN =
            class_2378.method_10230(class_7923.field_41187, Quatero.id("shadow_storage"), new ExtendedScreenHandlerType<>(
                    (syncId, inv, buf) -> new ShadowStorageHandler(syncId, inv, new class_1277(Math.max(0, Math.min(54, buf.method_10816()))))));

    /** Construct a shikigami entity by kind; null for Mahoraga. */
    @Nullable
    public static ShikigamiEntity create(Shikigami kind, class_3218 world) {
        // The switch covers every Shikigami constant, and both dog kinds map to the one DIVINE_DOG
        // type. SHADOW_CLONE and GARDEN_ANCHOR have no case here, so they can only come from other
        // code.
        return switch (kind) {
            case DOG_WHITE, DOG_BLACK -> new DivineDogEntity(DIVINE_DOG, world);
            case TOTALITY -> new TotalityEntity(TOTALITY, world);
            case NUE -> new NueEntity(NUE, world);
            case TOAD -> new ToadEntity(TOAD, world);
            case SERPENT -> new SerpentEntity(SERPENT, world);
            case ELEPHANT -> new ElephantEntity(ELEPHANT, world);
            case RABBIT -> new RabbitEntity(RABBIT, world);
            case MAHORAGA -> null;
        };
    }

    /**
     * CONFIG is swapped for the loaded instance here; until init runs, the field holds a
     * default-constructed config.
     */
    @Override public void init() {
        CONFIG = QuateroConfig.load("ten_shadows", TenShadowsConfig.class);
        Wet.init();
        // swarm, blade and pressure sure-hits deal nothing to a target covered by a Shadow Garden
        SureHit.register((target, kind, src) -> {
            if (kind == SureHit.Kind.SWARM
                    || kind == SureHit.Kind.BLADE
                    || kind == SureHit.Kind.PRESSURE)
                return ShadowGarden.covers(target) ? 0f : Float.NaN;
            // Kinds other than the three, and uncovered targets, return NaN rather than a number,
            // so only the covered case produces a damage value, 0.
            return Float.NaN;
        });
        Quatero.particles("ts_splash", "ts_shard", "ts_spark", "ts_blood");
        Quatero.particles("ts_wdrop", "ts_wspray");
        Quatero.particles("ts_drop_ink", "ts_mote");
        Quatero.particles("ts_zap", "ts_dust", "ts_droplet");
        TenShadowsSounds.init();
        TenShadowsTechnique.init();
        ShadowStorage.init();
        // Eight types are marked as shikigami of this technique; SHADOW_CLONE and GARDEN_ANCHOR
        // are left out.
        for (var spirit : List.of(DIVINE_DOG, TOTALITY, NUE, TOAD, SERPENT, ELEPHANT, RABBIT, MAHORAGA))
            Spirits.read(spirit, new Spirits.Read("shikigami", null, TenShadowsTechnique.ID));

        // Nine types receive default attributes; GARDEN_ANCHOR is the only registered entity type
        // without an entry here.
        FabricDefaultAttributeRegistry.register(DIVINE_DOG, DivineDogEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(TOTALITY, TotalityEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(NUE, NueEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(TOAD, ToadEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(SERPENT, SerpentEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(ELEPHANT, ElephantEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(RABBIT, RabbitEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(SHADOW_CLONE, ShadowCloneEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(MAHORAGA, MahoragaEntity.createAttributes());

        // Two creative tabs gain entries: one gets the spawn egg, the other the hair item.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> entries.method_45421(MAHORAGA_SPAWN_EGG));
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(entries -> entries.method_45421(MEGUMI_HAIR));

        // The whole /jjk tree needs permission level 2. tame and untame share one handler and
        // differ only in the boolean, while heal takes targets alone and no shikigami name.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
                class_2170.method_9247("jjk").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("shadows")
                                .then(class_2170.method_9247("tame").then(class_2170.method_9244("targets", class_2186.method_9306())
                                        .then(class_2170.method_9244("shikigami", StringArgumentType.word()).suggests((c, b) -> class_2172.method_9265(kindNames(), b))
                                                .executes(c -> tame(c.getSource(), class_2186.method_9317(c, "targets"), StringArgumentType.getString(c, "shikigami"), true)))))
                                .then(class_2170.method_9247("untame").then(class_2170.method_9244("targets", class_2186.method_9306())
                                        .then(class_2170.method_9244("shikigami", StringArgumentType.word()).suggests((c, b) -> class_2172.method_9265(kindNames(), b))
                                                .executes(c -> tame(c.getSource(), class_2186.method_9317(c, "targets"), StringArgumentType.getString(c, "shikigami"), false)))))
                                .then(class_2170.method_9247("heal").then(class_2170.method_9244("targets", class_2186.method_9306())
                                        .executes(c -> heal(c.getSource(), class_2186.method_9317(c, "targets"))))))));
    }

    /**
     * The list is rebuilt on each suggestion request: "all" comes first, then the key of every
     * tameable kind in enum order.
     */
    private static List<String> kindNames() {
        var out = new ArrayList<String>();
        out.add("all");
        for (var k : Shikigami.values()) if (k.tameable) out.add(k.key);
        return out;
    }

    /**
     * An unknown or untameable name sends an error and returns 0 before any target is touched.
     * Otherwise each living target's tamed mask gets the bits set (tame) or cleared (untame). For
     * example, with tamed = 0b0110 and bits = 0b0010, tame leaves 0b0110 and untame gives 0b0100.
     * Non-living targets are skipped and not counted, and the returned count becomes the command
     * result.
     */
    private static int tame(class_2168 src, Collection<? extends class_1297> targets,
                            String which, boolean on) {
        int bits = 0;
        if (which.equals("all")) {
            for (var k : Shikigami.values()) if (k.tameable) bits |= k.bit();
        } else {
            var k = Shikigami.byKey(which);
            if (k == null || !k.tameable) {
                src.method_9213(class_2561.method_43470("不明な式神: " + which));
                return 0;
            }
            bits = k.bit();
        }
        int n = 0;
        for (var e : targets) {
            if (e instanceof class_1309 living) {
                var d = TenShadowsTechnique.data(living);
                d.tamed = on ? (d.tamed | bits) : (d.tamed & ~bits);
                if (living instanceof class_3222 sp && Techniques.of(sp) != null) Techniques.sync(sp);
                n++;
            }
        }
        // The lambda needs an effectively final copy of n. The true flag also sends the feedback
        // to other operators.
        final int count = n;
        src.method_9226(() -> class_2561.method_43470((on ? "調伏済みにしました（" : "未調伏に戻しました（") + which + "、" + count + "体）"), true);
        return n;
    }

    /**
     * For each living target this resets the lost count, every broken entry to 0L, every hp slot
     * to 1f, and both ready times to 0L. The tamed mask is left alone. Players are resynced the
     * same way as in tame.
     */
    private static int heal(class_2168 src, Collection<? extends class_1297> targets) {
        int n = 0;
        for (var e : targets) {
            if (e instanceof class_1309 living) {
                var d = TenShadowsTechnique.data(living);
                d.lost = 0;
                Arrays.fill(d.broken, 0L);
                Arrays.fill(d.hp, 1f);
                d.ritualReady = 0L; d.tameReady = 0L;
                if (living instanceof class_3222 sp && Techniques.of(sp) != null) Techniques.sync(sp);
                n++;
            }
        }
        final int count = n;
        src.method_9226(() -> class_2561.method_43470("式神を全部戻しました（" + count + "体）"), true);
        return n;
    }
}
