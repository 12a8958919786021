package net.quatero.technique.naoya;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.naoya.mixin.DamageSourceInvoker;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2378;
import net.minecraft.class_4048;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

/**
 * Projection technique module: registers the Naoya NPC and its spawn egg, the Projection damage
 * types and block rule, and loads the "projection" config.
 */
public final class NaoyaModule implements TechniqueModule {

    /**
     * Defaults until init() replaces it with the loaded config. Read it through
     * NaoyaModule.CONFIG each time; a copy taken before init() keeps the defaults.
     */
    public static ProjectionConfig CONFIG = new ProjectionConfig();

    public static final class_1299<NaoyaEntity> NAOYA = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("naoya"),
            FabricEntityTypeBuilder
                    .<NaoyaEntity>create(class_1311.field_6302, NaoyaEntity::new)
                    .dimensions(class_4048.method_18384(0.6F, 1.8F))
                    .trackRangeChunks(10)
                    .build());

    /**
     * Must stay below NAOYA: static fields initialise in order, and above it the egg would get a
     * null entity type.
     */
    public static final class_1792 NAOYA_SPAWN_EGG = class_2378.method_10230(
            class_7923.field_41178, Quatero.id("naoya_spawn_egg"),
            new class_1826(NAOYA, 0x2B2A33, 0xE8C25A, new class_1792.class_1793()));

    /**
     * Both lambdas go through CONFIG on every call, so they follow the instance loaded in init().
     */
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkProjectionBlockDamage",
            () -> CONFIG.projectionBlockDamage, v -> CONFIG.projectionBlockDamage = v);

    /** Damage types: the Subsonic boom, the palm, the frame smash, the Flurry blows and the Subsonic hit. */
    public static final class_5321<class_8110> BOOM = type("projection_boom");
    public static final class_5321<class_8110> PALM = type("projection_palm");
    public static final class_5321<class_8110> SMASH = type("projection_smash");
    public static final class_5321<class_8110> STRIKE = type("projection_strike");
    public static final class_5321<class_8110> SUBSONIC = type("projection_subsonic");

    private static class_5321<class_8110> type(String path) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(path));
    }

    /**
     * A damage source of the given Projection type. Without a direct entity and with a position it
     * is placed at {@code pos}, so the blast reads as coming from there.
     */
    public static class_1282 source(class_1937 level, class_5321<class_8110> key,
            @Nullable class_1297 direct, @Nullable class_1297 attacker, @Nullable class_243 pos) {
        class_6880<class_8110> type = level.method_30349().method_30530(class_7924.field_42534).method_40290(key);
        if (pos != null && direct == null) return DamageSourceInvoker.quatero$createProjection(type, null, attacker, pos);
        return new class_1282(type, direct, attacker);
    }

    @Override
    public void init() {
        // Runs first, so every step below reads the loaded values.
        CONFIG = QuateroConfig.load("projection", ProjectionConfig.class);
        Quatero.particles("projection_cel", "projection_dust", "projection_spark");
        // Forces ProjectionSounds to load, which creates all of its sounds now.
        ProjectionSounds.init();
        ProjectionTechnique.init();
        FabricDefaultAttributeRegistry.register(NAOYA, NaoyaEntity.createAttributes());
        // Only damage whose attacker is a Naoya NPC is scaled; every other hit passes unchanged.
        Techniques.incomingDamageProvider((v, src, amount) -> src.method_5529() instanceof NaoyaEntity
                ? amount * CONFIG.naoyaNpcDamageMul : amount);
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
                .register(entries -> entries.method_45421(NAOYA_SPAWN_EGG));
    }
}
