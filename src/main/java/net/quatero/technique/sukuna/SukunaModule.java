/*
 * Registers the Sukuna technique's shared content and loads its tuning. The static fields register
 * four entity types built with FabricEntityTypeBuilder and then a spawn egg for SUKUNA, all during
 * class initialization and in textual order. init() then replaces CONFIG with values loaded from
 * the "shrine" config and runs the remaining registration steps: particles, sounds, the imbue
 * handler, the technique, Sukuna's default attributes and the spawn-egg tab entry. CLIENT is a
 * shared hook that common code calls; it does nothing until the client module swaps in its own
 * implementation.
 */
package net.quatero.technique.sukuna;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.domain.Imbue;
import net.quatero.jujutsu.TechniqueModule;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_3965;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/**
 * The technique's common entry point; init() is where the work happens, since the fields register
 * themselves when the class loads.
 */
public final class SukunaModule implements TechniqueModule {

    /**
     * Plain public fields with defaults, so QuateroConfig.load can fill an instance by field name;
     * any value missing from the file keeps the default shown here.
     */
    public static final class Config {
        /** Block damage dealt by each kind of cut. */
        public int slashBlockDamage = 1;
        /**
         * worldSlashBlockDamage, shrineBlockDamage and fugaBlockDamage each default to 2, twice
         * the single-slash value of 1.
         */
        public int worldSlashBlockDamage = 2;
        public int shrineBlockDamage = 2;
        public int fugaBlockDamage = 2;

        /**
         * Per-ability costs, from Kai at 40 up to Shrine at 700; the shown code does not spend
         * them, so their unit is set by whatever reads them.
         */
        public float costKai = 40f;
        public float costHachi = 80f;
        public float costFuga = 300f;
        public float costShrine = 700f;
        public float costWorldSlash = 600f;

        public float kaiDamage = 6f;
        public float hachiRatio = 0.3f;
        public double hachiReach = 3.0;
        public double hachiDomainRange = 24.0;

        public float fugaDamage = 32f;
        /** Fuga damage inside a domain. */
        public float fugaDomainDamage = 48f;
        public double fugaRadius = 7.0;

        /** Ticks between a Fuga prep closing and its detonation (15 s). */
        public int fugaPrepTicks = 300;

        public float worldSlashDamage = 40f;
        public double worldSlashLength = 64.0;
        public int worldSlashCooldown = 600;

        public double shrineRadius = 40.0;
        public double shrineNarrowRadius = 20.0;
        public float shrineRefinement = 1.0f;
        public int shrineTicks = 600;
        public float shrinePulseMin = 1.0f;
        public float shrinePulseMax = 3.0f;
        public int shrineRampTicks = 200;
        /** Damage that interrupts a hand sign. */
        public float handSignInterruptDamage = 6f;

        /** Non-player shrine strength: max-HP fraction and per-press strength lost. */
        public float npcShrineHp = 0.75f;
        public float npcPressedLoss = 0.12f;
    }

    /**
     * Not final because init() replaces the whole instance, so code that reads CONFIG before
     * init() runs, or keeps the old reference, sees only the defaults.
     */
    public static Config CONFIG = new Config();

    /** The shrine entity. */
    public static final class_1299<ShrineEntity> SHRINE = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("shrine"), FabricEntityTypeBuilder
                    .<ShrineEntity>create(class_1311.field_17715, ShrineEntity::new)
                    .dimensions(class_4048.method_18385(3.0f, 5.0f))
                    .trackRangeChunks(16).trackedUpdateRate(20).disableSaving().disableSummon()
                    .fireImmune().build());

    /** The slash entity. */
    public static final class_1299<SlashEntity> SLASH = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("slash"), FabricEntityTypeBuilder
                    .<SlashEntity>create(class_1311.field_17715, SlashEntity::new)
                    .dimensions(class_4048.method_18385(1.0f, 1.0f))
                    .trackRangeChunks(8).trackedUpdateRate(10).disableSaving().disableSummon()
                    .fireImmune().build());

    /** The flight body of Fuga. */
    public static final class_1299<FugaEntity> FUGA = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("fuga"), FabricEntityTypeBuilder
                    .<FugaEntity>create(class_1311.field_17715, FugaEntity::new)
                    .dimensions(class_4048.method_18385(0.5f, 0.5f))
                    .trackRangeChunks(8).trackedUpdateRate(10).disableSaving().disableSummon()
                    .fireImmune().build());

    /** The Sukuna mob. */
    public static final class_1299<SukunaEntity> SUKUNA = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("sukuna"), FabricEntityTypeBuilder
                    .<SukunaEntity>create(class_1311.field_6302, SukunaEntity::new)
                    .dimensions(class_4048.method_18384(0.6f, 1.8f))
                    .trackRangeChunks(10).build());

    /**
     * Must be declared after SUKUNA: static fields initialize top to bottom, so the egg gets the
     * already-registered entity type rather than null.
     */
    public static final class_1792 SUKUNA_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("sukuna_spawn_egg"),
            new class_1826(SUKUNA, 0x20222a, 0xf0a8a0, new class_1792.class_1793()));

    /**
     * Client-side call points the common module fires without importing a single client
     * class. A no-op by default; the client module replaces it.
     */
    public static ClientHook CLIENT = new ClientHook() {};

    /**
     * Every method has a default body, so the no-op anonymous instance above needs no overrides
     * and the client overrides only what it uses.
     */
    public interface ClientHook {
        /**
         * Receives the slash and the block hit result; the common default does nothing, so a
         * server without the client module still runs this call.
         */
        default void slashBlock(SlashEntity slash, class_3965 hit) {}
    }

    /**
     * CONFIG is loaded first, so every later step in this method already sees the tuned values
     * rather than the defaults.
     */
    @Override
    public void init() {
        // Tuning loaded from the "shrine" config.
        CONFIG = QuateroConfig.load("shrine", Config.class);
        Quatero.particles("cut", "dust", "ember", "mote");
        // The method body is empty; calling it only forces SukunaSounds to initialize, which runs
        // its static Quatero.sound registrations at this point.
        SukunaSounds.init();
        // The shrine is an imbued field.
        Imbue.register(SukunaTechnique.ID, 0xc0242e, ShrineEntity::imbued);
        SukunaTechnique.init();
        // Without this registration SUKUNA would have no default attributes;
        // SukunaEntity.createAttributes supplies them.
        FabricDefaultAttributeRegistry.register(SUKUNA, SukunaEntity.createAttributes());
        // The event callback adds the spawn egg to that item group's entries each time the group's
        // contents are built.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
                .register(c -> c.method_45421(SUKUNA_SPAWN_EGG));
    }
}
