/*
 * Declares the survival bosses and wires them in. Four entity types, two spawn eggs and the boss
 * sound events are created in static field initializers, in source order, when the class is first
 * loaded. Calling init() loads the class first, so these registrations are done before its body
 * runs. init() then loads tuning into CONFIG, adds particles and default attributes, sets up
 * drops, puts the eggs in the creative tab, and records summon terms from the loaded config. A
 * guard flag makes init() run only once.
 */
package net.quatero.survival.boss;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.jujutsu.Spirits;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/** Every survival boss: entity types, spawn eggs, sounds and summon terms. */
public final class Bosses {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Bosses() {}

    /** Boss tuning, loaded from the "bosses" config in {@link #init()}. */
    public static BossConfig CONFIG = new BossConfig();

    // -------------------------------------------------------------------------
    // Jogo.
    // -------------------------------------------------------------------------

    public static final class_1299<Jogo> JOGO = class_2378.method_10230(class_7923.field_41177, Quatero.id("jogo"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, Jogo::new)
                    .dimensions(class_4048.method_18385(0.7F, 1.6F))
                    .trackRangeChunks(10)
                    .fireImmune()
                    .build());

    /**
     * Static initializers run top to bottom, so this egg must stay below the JOGO field it wraps.
     * The two hex integers are the egg's colors.
     */
    public static final class_1792 JOGO_EGG = class_2378.method_10230(class_7923.field_41178, Quatero.id("jogo_spawn_egg"),
            new class_1826(JOGO, 0x5A5550, 0xE06A20, new class_1792.class_1793()));

    // -------------------------------------------------------------------------
    // Dagon.
    // -------------------------------------------------------------------------

    public static final class_1299<Dagon> DAGON = class_2378.method_10230(class_7923.field_41177, Quatero.id("dagon"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, Dagon::new)
                    .dimensions(class_4048.method_18385(1.1F, 2.7F))
                    .trackRangeChunks(10)
                    .build());

    /**
     * Built from DAGON, so it must likewise stay after that field. Only Jogo and Dagon get spawn
     * eggs; Geto and Naoya have none here and are left out of the creative tab.
     */
    public static final class_1792 DAGON_EGG = class_2378.method_10230(class_7923.field_41178, Quatero.id("dagon_spawn_egg"),
            new class_1826(DAGON, 0x8A3A2E, 0x2E5A8A, new class_1792.class_1793()));

    // -------------------------------------------------------------------------
    // Geto and Naoya.
    // -------------------------------------------------------------------------

    public static final class_1299<GetoBoss> GETO_BOSS = class_2378.method_10230(class_7923.field_41177, Quatero.id("geto_boss"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, GetoBoss::new)
                    .dimensions(class_4048.method_18385(0.6F, 1.8F))
                    .trackRangeChunks(10)
                    .build());

    /**
     * Unlike the other three types, this one is sized with method_18384 rather than method_18385.
     * Neither this type nor GETO_BOSS is marked fire immune, as JOGO is.
     */
    public static final class_1299<NaoyaBoss> NAOYA_BOSS = class_2378.method_10230(class_7923.field_41177, Quatero.id("naoya_boss"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, NaoyaBoss::new)
                    .dimensions(class_4048.method_18384(0.6F, 1.8F))
                    .trackRangeChunks(10)
                    .build());

    // Jogo sounds.
    public static final class_3414 S_IDLE = Quatero.sound("jogo_idle");
    /**
     * Each sound constant is made once at class load from its key string. Renaming a key changes
     * which sound entry the constant resolves to, while the field name stays the same.
     */
    public static final class_3414 S_HOP = Quatero.sound("jogo_hop");
    public static final class_3414 S_BUZZ = Quatero.sound("jogo_buzz");
    public static final class_3414 S_BUG_POP = Quatero.sound("jogo_bug_pop");
    public static final class_3414 S_FLAME_WINDUP = Quatero.sound("jogo_flame_windup");
    public static final class_3414 S_FLAME = Quatero.sound("jogo_flame");
    public static final class_3414 S_ERUPT_CRACK = Quatero.sound("jogo_erupt_crack");
    public static final class_3414 S_ERUPT = Quatero.sound("jogo_erupt");
    public static final class_3414 S_LAVA = Quatero.sound("jogo_lava");
    public static final class_3414 S_COOL = Quatero.sound("jogo_cool");
    public static final class_3414 S_RAGE = Quatero.sound("jogo_rage");
    public static final class_3414 S_FIST = Quatero.sound("jogo_fist");
    public static final class_3414 S_SIGN = Quatero.sound("jogo_sign");
    public static final class_3414 S_SIGN_BREAK = Quatero.sound("jogo_sign_break");
    public static final class_3414 S_DOMAIN = Quatero.sound("jogo_domain");
    public static final class_3414 S_HEAT = Quatero.sound("jogo_heat");
    public static final class_3414 S_METEOR_RISE = Quatero.sound("jogo_meteor_rise");
    public static final class_3414 S_METEOR_FALL = Quatero.sound("jogo_meteor_fall");
    public static final class_3414 S_METEOR_IMPACT = Quatero.sound("jogo_meteor_impact");
    public static final class_3414 S_HURT = Quatero.sound("jogo_hurt");
    public static final class_3414 S_STAGE = Quatero.sound("jogo_stage");
    public static final class_3414 S_DEATH = Quatero.sound("jogo_death");

    // Dagon sounds.
    public static final class_3414 S_DAGON_IDLE = Quatero.sound("dagon_idle");
    /**
     * Dagon's sound keys share the "dagon_" prefix, as Jogo's share "jogo_".
     */
    public static final class_3414 S_DAGON_HURT = Quatero.sound("dagon_hurt");
    public static final class_3414 S_DAGON_ROAR = Quatero.sound("dagon_roar");
    public static final class_3414 S_DAGON_SWING = Quatero.sound("dagon_swing");
    public static final class_3414 S_DAGON_DEATH = Quatero.sound("dagon_death");
    public static final class_3414 S_DAGON_ASH = Quatero.sound("dagon_ash");

    // Estate sounds.
    public static final class_3414 S_SHOJI_TEAR = Quatero.sound("estate_shoji_tear");
    /**
     * These keys use an "estate_" prefix rather than a boss name.
     */
    public static final class_3414 S_HALL_BURST = Quatero.sound("estate_hall_burst");
    public static final class_3414 S_LANTERN_TOPPLE = Quatero.sound("estate_lantern_topple");
    public static final class_3414 S_FILM_FREEZE = Quatero.sound("estate_film_freeze");
    public static final class_3414 S_FRAME_SKIP = Quatero.sound("estate_frame_skip");

    // Naoya's stinger.
    public static final class_3414 S_NAOYA_STINGER = Quatero.sound("naoya_stinger");

    /** Guards {@link #init()} against running more than once. */
    private static boolean inited;

    /**
     * The order of steps matters. The config is loaded before the summon terms are built, because
     * they read from it.
     */
    public static void init() {
        // A second call returns at once, so nothing below is registered twice.
        if (inited) return;
        inited = true;

        // Replaces the default BossConfig made in the field initializer. Any code that reads
        // CONFIG before init() runs sees the default values.
        CONFIG = QuateroConfig.load("bosses", BossConfig.class);

        // Both particle names use the "jogo_" prefix; no particles are added here for the other
        // bosses.
        Quatero.particles("jogo_flame", "jogo_rock");

        // Each of the four entity types gets its default attributes. Jogo and Dagon use
        // attributes(), while Geto and Naoya use bossAttributes().
        FabricDefaultAttributeRegistry.register(JOGO, Jogo.attributes());
        FabricDefaultAttributeRegistry.register(DAGON, Dagon.attributes());
        FabricDefaultAttributeRegistry.register(GETO_BOSS, GetoBoss.bossAttributes());
        FabricDefaultAttributeRegistry.register(NAOYA_BOSS, NaoyaBoss.bossAttributes());

        // Drop setup is handed to BossDrops once the entity types and attributes are in place.
        BossDrops.init();

        // Spawn eggs in the creative Spawn Eggs tab.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(entries -> {
            // The listener runs whenever the Spawn Eggs tab's entries are built, not at
            // registration time.
            entries.method_45421(JOGO_EGG);
            // Order in the tab follows the order of these calls: Jogo's egg, then Dagon's.
            entries.method_45421(DAGON_EGG);
        });

        // Summon terms: the CE fraction and cooldown for summoning each boss.
        Spirits.summonTerms(Quatero.id("jogo"), new Spirits.SummonTerms(
                CONFIG.jogo.summonCeFraction, CONFIG.jogo.summonCooldown));
        // The "summon" debug break forces a quarter CE fraction for Dagon.
        Spirits.summonTerms(Quatero.id("dagon"), new Spirits.SummonTerms(
                DagonBreak.on("summon") ? 0.25f : CONFIG.dagon.summonCeFraction, CONFIG.dagon.summonCooldown));
    }
}
