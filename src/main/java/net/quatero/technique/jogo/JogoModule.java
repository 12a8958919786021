/*
 * Registers the volcano technique's content in static fields, so the four entity types, the magma
 * block, the core and head items and the block-damage rule all exist once the class loads; each
 * entity type is built without saving or summoning and as fire-immune. init() then loads the
 * volcano config in place of the defaults, declares particles, starts sounds and the technique,
 * registers the imbue colour and the core kind, and adds both items to a creative tab. CONFIG is
 * read through the field each time, so reads after init see loaded values and earlier reads see
 * defaults.
 */
package net.quatero.technique.jogo;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.domain.Imbue;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.CoreItem;
import net.quatero.jujutsu.Cores;
import net.quatero.jujutsu.TechniqueModule;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4048;
import net.minecraft.class_4970;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class JogoModule implements TechniqueModule {

    /**
     * Starts as a default object and is replaced in init(); it is not final, so callers must read
     * the field rather than keep a copy.
     */
    public static VolcanoConfig CONFIG = new VolcanoConfig();

    /**
     * Rates and ranges differ per type: bug and meteor send updates every tick, vent and shell
     * every 20 ticks, and meteor and shell track out to 16 chunks against 8 for the vent and 6 for
     * the bug.
     */
    public static final class_1299<BugEntity> BUG = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("volcano_bug"),
            FabricEntityTypeBuilder.<BugEntity>create(class_1311.field_17715, BugEntity::new)
                    .dimensions(class_4048.method_18385(0.4f, 0.4f))
                    .trackRangeChunks(6).trackedUpdateRate(1)
                    .disableSaving().disableSummon().fireImmune().build());

    public static final class_1299<VentEntity> VENT = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("volcano_vent"),
            FabricEntityTypeBuilder.<VentEntity>create(class_1311.field_17715, VentEntity::new)
                    .dimensions(class_4048.method_18385(0.5f, 0.5f))
                    .trackRangeChunks(8).trackedUpdateRate(20)
                    .disableSaving().disableSummon().fireImmune().build());

    public static final class_1299<MeteorEntity> METEOR = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("volcano_meteor"),
            FabricEntityTypeBuilder.<MeteorEntity>create(class_1311.field_17715, MeteorEntity::new)
                    .dimensions(class_4048.method_18385(1f, 1f))
                    .trackRangeChunks(16).trackedUpdateRate(1)
                    .disableSaving().disableSummon().fireImmune().build());

    public static final class_1299<MountainShellEntity> SHELL = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("volcano_shell"),
            FabricEntityTypeBuilder.<MountainShellEntity>create(class_1311.field_17715, MountainShellEntity::new)
                    .dimensions(class_4048.method_18385(1f, 1f))
                    .trackRangeChunks(16).trackedUpdateRate(20)
                    .disableSaving().disableSummon().fireImmune().build());

    /**
     * Light comes from LIGHT indexed by the COOL property, so stage 0 gives 15 and stage 3 gives
     * 3; the four- and three-argument predicates return false, and the last one holds only for
     * stages 0 and 1.
     */
    public static final class_2248 MAGMA = class_2378.method_10230(class_7923.field_41175, Quatero.id("jogo_magma"),
            new MagmaBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15987)
                    .method_9629(1.5f, 6.0f)
                    .method_42327().method_22488()
                    .method_9631(state -> MagmaBlock.LIGHT[state.method_11654(MagmaBlock.COOL)])
                    .method_50012(class_3619.field_15972)
                    .method_9626(class_2498.field_22143)
                    .method_26235((s, w, p, t) -> false).method_26236((s, w, p) -> false)
                    .method_26249((s, w, p) -> s.method_11654(MagmaBlock.COOL) <= 1)));
    /**
     * The getter and setter lambdas dereference CONFIG on every call, so the rule keeps following
     * the config after init() swaps the object.
     */
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkJogoBlockDamage",
            () -> CONFIG.jogoBlockDamage, value -> CONFIG.jogoBlockDamage = value);

    public static final class_1792 JOGO_CORE = class_2378.method_10230(
            class_7923.field_41178, Quatero.id("jogo_core"),
            new CoreItem(
                    new class_1792.class_1793().method_7889(1).method_24359()
                            .method_7894(class_1814.field_8904), 0xF06018));

    /**
     * Null until init() registers the kind, which reuses JOGO_CORE and its colour 0xF06018.
     */
    public static Cores.Kind CORE_KIND;

    public static final class_1792 JOGO_HEAD = class_2378.method_10230(
            class_7923.field_41178, Quatero.id("jogo_head"),
            new JogoHeadItem(new class_1792.class_1793().method_7889(1).method_24359()));

    @Override
    public void init() {
        // Replaces the default object; anything that kept the old instance keeps the default
        // values.
        CONFIG = QuateroConfig.load("volcano", VolcanoConfig.class);
        Quatero.particles("jogo_ember", "jogo_ash", "jogo_spark", "jogo_steam",
                "jogo_smoke", "jogo_soot", "jogo_chunk");
        VolcanoSounds.init();
        VolcanoTechnique.init();
        Imbue.register(VolcanoTechnique.ID, 0xFF6A1C, IronMountain::imbued);

        CORE_KIND = Cores.register(new Cores.Kind(Quatero.id("jogo"), Quatero.id("jogo"),
                VolcanoTechnique.ID, JOGO_CORE, 0xF06018, "item.quatero.jogo_core"));
        // Registers a listener that adds both items whenever that tab's entries are built, not at
        // this moment.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(entries -> {
            entries.method_45421(JOGO_CORE);
            entries.method_45421(JOGO_HEAD);
        });
    }
}
