/*
 * Registers the Limitless entity types, the Gojo NPC type and its egg item as static fields, so
 * they enter the registries when this class initialises, before init runs. init then swaps in the
 * loaded config, initialises sounds and the technique, hooks the imbue colour and domain callback,
 * gives the NPC its attributes and adds the egg to an item group. BLOCK_RULE reads and writes
 * CONFIG through lambdas, so it follows whichever GojoConfig CONFIG holds at the moment of each
 * call.
 */
package net.quatero.technique.gojo;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.domain.Imbue;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.TechniqueModule;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/**
 * Gojo's technique module: registers the Limitless entities, the Gojo NPC and
 * its spawn egg, and loads the Limitless config.
 */
public final class GojoModule implements TechniqueModule {

    /**
     * Starts as a default instance and is replaced in init; anything reading it before init sees
     * only defaults, and any code that kept a reference to the old object keeps its values.
     */
    public static GojoConfig CONFIG = new GojoConfig();

    /**
     * The four technique entities are not saved with the world and cannot be summoned; only their
     * sizes, tracking range and update interval differ.
     */
    public static final class_1299<BlueOrbEntity> BLUE_ORB = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("blue_orb"),
            FabricEntityTypeBuilder
                    .<BlueOrbEntity>create(class_1311.field_17715, BlueOrbEntity::new)
                    .dimensions(class_4048.method_18385(0.5F, 0.5F))
                    .trackRangeChunks(8)
                    .trackedUpdateRate(20)
                    .disableSaving()
                    .disableSummon()
                    .fireImmune()
                    .build());

    public static final class_1299<RedOrbEntity> RED_ORB = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("red_orb"),
            FabricEntityTypeBuilder
                    .<RedOrbEntity>create(class_1311.field_17715, RedOrbEntity::new)
                    .dimensions(class_4048.method_18385(0.6F, 0.6F))
                    .trackRangeChunks(8)
                    .trackedUpdateRate(10)
                    .disableSaving()
                    .disableSummon()
                    .fireImmune()
                    .build());

    /**
     * Purple sends tracking updates every 3 ticks, against 20 for Blue and the anchor and 10 for
     * Red, and is tracked over 16 chunks like the anchor.
     */
    public static final class_1299<PurpleEntity> PURPLE = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("purple"),
            FabricEntityTypeBuilder
                    .<PurpleEntity>create(class_1311.field_17715, PurpleEntity::new)
                    .dimensions(class_4048.method_18385(0.5F, 0.5F))
                    .trackRangeChunks(16)
                    .trackedUpdateRate(3)
                    .disableSaving()
                    .disableSummon()
                    .fireImmune()
                    .build());

    public static final class_1299<VoidAnchorEntity> VOID_ANCHOR = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("void_anchor"),
            FabricEntityTypeBuilder
                    .<VoidAnchorEntity>create(class_1311.field_17715, VoidAnchorEntity::new)
                    .dimensions(class_4048.method_18385(1.0F, 1.0F))
                    .trackRangeChunks(16)
                    .trackedUpdateRate(20)
                    .disableSaving()
                    .disableSummon()
                    .fireImmune()
                    .build());

    public static final BlockRule BLOCK_RULE = new BlockRule("jjkGojoBlockDamage", () -> CONFIG.gojoBlockDamage, v -> CONFIG.gojoBlockDamage = v);

    public static final class_1299<GojoEntity> GOJO = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("gojo"),
            FabricEntityTypeBuilder
                    .<GojoEntity>create(class_1311.field_6302, GojoEntity::new)
                    .dimensions(class_4048.method_18384(0.6F, 1.8F))
                    .trackRangeChunks(10)
                    .build());

    public static final class_1792 GOJO_SPAWN_EGG = class_2378.method_10230(
            class_7923.field_41178,
            Quatero.id("gojo_spawn_egg"),
            new class_1826(GOJO, 0x1F1B2E, 0xF2F1F6, new class_1792.class_1793()));

    @Override
    public void init() {
        // Must stay first, so every later step that reads CONFIG sees the loaded values rather
        // than the defaults.
        CONFIG = QuateroConfig.load("limitless", GojoConfig.class);
        Quatero.particles("chip", "glass", "glow_mote", "ray");
        GojoSounds.init();
        GojoTechnique.init();
        Imbue.register(GojoTechnique.ID, 0x6F86FF, VoidDomain::imbued);
        BlueAim.init();
        // A living entity type needs a default attribute set registered before any instance
        // spawns.
        FabricDefaultAttributeRegistry.register(GOJO, GojoEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
                .register(entries -> entries.method_45421(GOJO_SPAWN_EGG));
    }
}
