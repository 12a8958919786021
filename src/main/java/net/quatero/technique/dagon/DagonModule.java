/*
 * Registers the tide technique's content at class load: three entity types (swarm, eel, crab) with
 * saving and summoning disabled, a block-damage rule bound to the config, and the dagon core item.
 * init() then loads the config and wires crab attributes, spirit reading, particles, sounds,
 * technique setup, the imbue, per-tick waves, a swing hook and the core kind. CONFIG is shared by
 * every class that reads it.
 */
package net.quatero.technique.dagon;

import net.quatero.jujutsu.TechniqueModule;

public final class DagonModule implements TechniqueModule {
    /**
     * Holds defaults until init replaces it; code that reads CONFIG on each use sees the loaded
     * object after that.
     */
    public static net.quatero.technique.dagon.TideConfig CONFIG = new net.quatero.technique.dagon.TideConfig();

    public static final net.minecraft.class_1299<SwarmEntity> SWARM = net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41177,
            net.quatero.Quatero.id("tide_swarm"),
            net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder
                    .<SwarmEntity>create(net.minecraft.class_1311.field_17715, SwarmEntity::new)
                    .dimensions(net.minecraft.class_4048.method_18385(1.1f, 1.0f))
                    .trackRangeChunks(6).trackedUpdateRate(1).disableSaving().disableSummon()
                    .build());

    public static final net.minecraft.class_1299<EelEntity> EEL = net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41177,
            net.quatero.Quatero.id("tide_eel"),
            net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder
                    .<EelEntity>create(net.minecraft.class_1311.field_17715, EelEntity::new)
                    .dimensions(net.minecraft.class_4048.method_18385(0.7f, 0.7f))
                    .trackRangeChunks(6).trackedUpdateRate(1).disableSaving().disableSummon()
                    .build());

    /**
     * The crab is tracked over 8 chunks and updated every 2 ticks, unlike the swarm and eel (6
     * chunks, every tick).
     */
    public static final net.minecraft.class_1299<CrabEntity> CRAB = net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41177,
            net.quatero.Quatero.id("tide_crab"),
            net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder
                    .create(net.minecraft.class_1311.field_17715, CrabEntity::new)
                    .dimensions(net.minecraft.class_4048.method_18385(1.4f, 1.1f))
                    .trackRangeChunks(8).trackedUpdateRate(2).disableSaving().disableSummon()
                    .build());

    /**
     * The getter and setter read CONFIG on every call, so they act on whichever config object is
     * current, including the one loaded in init.
     */
    public static final net.quatero.jujutsu.BlockRule BLOCK_RULE = new net.quatero.jujutsu.BlockRule("jjkDagonBlockDamage",
            () -> CONFIG.dagonBlockDamage, v -> CONFIG.dagonBlockDamage = v);

    public static final net.minecraft.class_1792 DAGON_CORE = net.minecraft.class_2378.method_10230(net.minecraft.class_7923.field_41178,
            net.quatero.Quatero.id("dagon_core"),
            new net.quatero.jujutsu.CoreItem(new net.minecraft.class_1792.class_1793().method_7889(1).method_24359()
                    .method_7894(net.minecraft.class_1814.field_8904), 0xB03D3D));

    public static net.quatero.jujutsu.Cores.Kind CORE_KIND;

    @Override
    public void init() {
        // Must run before the attribute registration below, because createAttributes copies the
        // config's crab values when it is called.
        CONFIG = net.quatero.QuateroConfig.load("tide", net.quatero.technique.dagon.TideConfig.class);
        net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(CRAB, CrabEntity.createAttributes());
        net.quatero.jujutsu.Spirits.read(CRAB, new net.quatero.jujutsu.Spirits.Read("shikigami", null, TideTechnique.ID));

        net.quatero.Quatero.particles("tide_spray", "tide_drop", "tide_bubble", "tide_foam", "tide_blood");
        TideSounds.init();
        TideTechnique.init();
        net.quatero.domain.Imbue.register(TideTechnique.ID, 0x2FB8B0, TauunHeisen::imbued);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(Wave::tick);
        // Only ATTACK moves are passed on, and only to an entity whose current domain uses
        // TauunHeisen rules.
        net.quatero.combat.Combat.moveHook((e, move) -> {
            if (move != net.quatero.combat.Combat.Move.ATTACK) return;
            var domain = net.quatero.domain.DomainManager.of(e);
            if (domain != null && domain.rules instanceof TauunHeisen th) th.onSwing(e);
        });

        // TideBreak flags can swap the kind's second identifier to dagon_none and its technique to
        // volcano instead of the tide technique.
        CORE_KIND = net.quatero.jujutsu.Cores.register(new net.quatero.jujutsu.Cores.Kind(
                net.quatero.Quatero.id("dagon"),
                TideBreak.on("corenpc") ? net.quatero.Quatero.id("dagon_none") : net.quatero.Quatero.id("dagon"),
                TideBreak.on("core") ? net.quatero.Quatero.id("volcano") : TideTechnique.ID,
                DAGON_CORE, 0xB03D3D, "item.quatero.dagon_core"));
        net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents.modifyEntriesEvent(net.minecraft.class_7706.field_40202)
                .register(entries -> entries.method_45421(DAGON_CORE));
    }
}
