/*
 * Creates and registers the curse spirits' entity types, spawn eggs, two extra items, tag keys and
 * sounds as static fields, then connects them to the game through init(). The static fields run
 * their registry calls in declaration order the first time the class loads, so by the time init()
 * body runs every type, item and sound already exists. init() loads the config, gives each living
 * type its default attributes, fills three creative tabs, and hooks curse logic into damage,
 * summon, absorb, warp and reveal callbacks. It then starts the technique modules and the other
 * curse modules. CONFIG is shared mutable state: it starts as a default instance and is replaced
 * by the loaded one.
 */
package net.quatero.survival.curse;

import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.curse.tech.AskBinding;
import net.quatero.survival.curse.tech.GazeFreeze;
import net.quatero.survival.curse.tech.RootBind;
import net.quatero.survival.curse.tech.RootFence;
import net.quatero.survival.curse.tech.Sanctum;
import net.quatero.survival.curse.tech.TatariMark;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_4174;
import net.minecraft.class_6862;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/**
 * Curse spirits: registers their entity types, spawn eggs, items, sounds and event hooks.
 */
public final class Curses {

    /**
     * The class holds only static members, so the private constructor keeps anyone from creating
     * an instance.
     */
    private Curses() {
    }

    /**
     * Not final because init() swaps in the result of QuateroConfig.load; anything that reads it
     * before init() runs sees the values of a freshly constructed CurseConfig.
     */
    public static CurseConfig CONFIG = new CurseConfig();
    /**
     * The getter and setter lambdas read CONFIG each time they run instead of capturing an
     * instance. After init() replaces CONFIG, the rule therefore reads and writes the loaded
     * config, not the default one made at class load.
     */
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkCurseBlockDamage", () -> CONFIG.curseBlockDamage, v -> CONFIG.curseBlockDamage = v);

    /**
     * Only the key is created here under the mod's "curses" id; which entity types belong to the
     * tag is not decided in this class.
     */
    public static final class_6862<class_1299<?>> CURSES = class_6862.method_40092(class_7924.field_41266, Quatero.id("curses"));

    // Damage types and entity types whose hits count as cursed energy.
    public static final class_6862<class_8110> CURSED_ENERGY = class_6862.method_40092(class_7924.field_42534,
            Quatero.id("cursed_energy"));
    /**
     * Shares the id "cursed_energy" with the damage-type tag above but sits in a different
     * registry, so the two keys do not collide.
     */
    public static final class_6862<class_1299<?>> CURSED_ENERGY_ENTITY = class_6862.method_40092(class_7924.field_41266,
            Quatero.id("cursed_energy"));
    /**
     * Item tag key for cursed tools; like the other keys, it is only declared here and nothing in
     * this class adds members.
     */
    public static final class_6862<class_1792> CURSED_TOOLS = class_6862.method_40092(class_7924.field_41197, Quatero.id("cursed_tools"));

    /**
     * Each entity type below is registered as soon as Curses loads. FabricEntityTypeBuilder gets a
     * spawn group, the constructor reference, the hitbox floats and a tracking range in chunks:
     * 0.9 and 0.7 here, tracked out to 8 chunks.
     */
    public static final class_1299<CrawlingEye> CRAWLING_EYE = class_2378.method_10230(class_7923.field_41177, Quatero.id("crawling_eye"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, CrawlingEye::new)
                    .dimensions(class_4048.method_18385(0.9F, 0.7F))
                    .trackRangeChunks(8)
                    .build());
    /**
     * The larger curses (this one, Insectoid, Kuchisake, LandGod, CursedWomb and FingerBearer)
     * track out to 10 chunks instead of 8, so clients keep receiving them from farther away.
     */
    public static final class_1299<EyeLord> EYE_LORD = class_2378.method_10230(class_7923.field_41177, Quatero.id("eye_lord"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, EyeLord::new)
                    .dimensions(class_4048.method_18385(1.5F, 1.15F))
                    .trackRangeChunks(10)
                    .build());
    public static final class_1299<TeethPack> TEETH_PACK = class_2378.method_10230(class_7923.field_41177, Quatero.id("teeth_pack"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, TeethPack::new)
                    .dimensions(class_4048.method_18385(0.8F, 0.85F))
                    .trackRangeChunks(8)
                    .build());
    public static final class_1299<FlyHead> FLY_HEAD = class_2378.method_10230(class_7923.field_41177, Quatero.id("fly_head"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, FlyHead::new)
                    .dimensions(class_4048.method_18385(0.5F, 0.45F))
                    .trackRangeChunks(8)
                    .build());
    public static final class_1299<BigMouth> BIG_MOUTH = class_2378.method_10230(class_7923.field_41177, Quatero.id("big_mouth"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, BigMouth::new)
                    .dimensions(class_4048.method_18385(1.2F, 1.15F))
                    .trackRangeChunks(8)
                    .build());
    /**
     * The doll uses the same builder pattern, with a tall, narrow hitbox (0.6 by 1.9).
     */
    public static final class_1299<PossessedDoll> POSSESSED_DOLL = class_2378.method_10230(class_7923.field_41177, Quatero.id("possessed_doll"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, PossessedDoll::new)
                    .dimensions(class_4048.method_18385(0.6F, 1.9F))
                    .trackRangeChunks(8)
                    .build());
    public static final class_1299<SpiderLegs> SPIDER_LEGS = class_2378.method_10230(class_7923.field_41177, Quatero.id("spider_legs"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, SpiderLegs::new)
                    .dimensions(class_4048.method_18385(1.3F, 0.8F))
                    .trackRangeChunks(8)
                    .build());
    public static final class_1299<PerchTick> PERCH_TICK = class_2378.method_10230(class_7923.field_41177, Quatero.id("perch_tick"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, PerchTick::new)
                    .dimensions(class_4048.method_18385(1.4F, 0.95F))
                    .trackRangeChunks(8)
                    .build());
    public static final class_1299<Insectoid> INSECTOID = class_2378.method_10230(class_7923.field_41177, Quatero.id("insectoid"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, Insectoid::new)
                    .dimensions(class_4048.method_18385(0.8F, 2.3F))
                    .trackRangeChunks(10)
                    .build());
    /**
     * The Kuchisake type is also named by the summon terms and the ALLOW_DAMAGE hook in init().
     */
    public static final class_1299<Kuchisake> KUCHISAKE = class_2378.method_10230(class_7923.field_41177, Quatero.id("kuchisake"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, Kuchisake::new)
                    .dimensions(class_4048.method_18385(0.7F, 2.5F))
                    .trackRangeChunks(10)
                    .build());
    /** Projectile: not saved with the world and not summonable by command. */
    public static final class_1299<KuchiScissor> KUCHI_SCISSOR = class_2378.method_10230(class_7923.field_41177, Quatero.id("kuchi_scissor"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, KuchiScissor::new)
                    .dimensions(class_4048.method_18385(0.4F, 0.4F))
                    .trackRangeChunks(6).trackedUpdateRate(1).disableSaving().disableSummon()
                    .build());
    /**
     * Land God is the tallest hitbox here (1.4 by 3.2); its props and roots below use spawn group
     * field_17715 instead of field_6302.
     */
    public static final class_1299<LandGod> LAND_GOD = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, LandGod::new)
                    .dimensions(class_4048.method_18385(1.4F, 3.2F))
                    .trackRangeChunks(10)
                    .build());
    /**
     * Shrine, offering, stake and branch all use LandGodProp::new and differ here only in id and
     * hitbox. init() gives the offering attributes(true) and the other three attributes(false), so
     * the entity type is the only thing that tells them apart.
     */
    public static final class_1299<LandGodProp> LAND_GOD_SHRINE = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god_shrine"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, LandGodProp::new)
                    .dimensions(class_4048.method_18385(1.8F, 2.6F))
                    .trackRangeChunks(10)
                    .build());
    public static final class_1299<LandGodProp> LAND_GOD_OFFERING = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god_offering"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, LandGodProp::new)
                    .dimensions(class_4048.method_18385(0.7F, 0.9F))
                    .trackRangeChunks(10)
                    .build());
    public static final class_1299<LandGodProp> LAND_GOD_STAKE = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god_stake"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, LandGodProp::new)
                    .dimensions(class_4048.method_18385(0.5F, 1.75F))
                    .trackRangeChunks(10)
                    .build());
    public static final class_1299<LandGodProp> LAND_GOD_BRANCH = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god_branch"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, LandGodProp::new)
                    .dimensions(class_4048.method_18385(0.9F, 1.3F))
                    .trackRangeChunks(10)
                    .build());
    /** Roots are not saved with the world. */
    public static final class_1299<LandGodRoot> LAND_GOD_ROOT = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god_root"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, LandGodRoot::new)
                    .dimensions(class_4048.method_18385(0.9F, 1.2F))
                    .trackRangeChunks(8)
                    .disableSaving()
                    .build());
    /**
     * Shares LandGodRoot with LAND_GOD_ROOT, with a taller hitbox (2.8 instead of 1.2). It is
     * likewise not saved, so pillars are gone after the chunk or world is reloaded.
     */
    public static final class_1299<LandGodRoot> LAND_GOD_ROOT_PILLAR = class_2378.method_10230(class_7923.field_41177, Quatero.id("land_god_root_pillar"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, LandGodRoot::new)
                    .dimensions(class_4048.method_18385(0.9F, 2.8F))
                    .trackRangeChunks(8)
                    .disableSaving()
                    .build());
    /**
     * The womb uses the standard living-curse setup, with a square 1.6 by 1.6 hitbox and a
     * 10-chunk tracking range.
     */
    public static final class_1299<CursedWomb> CURSED_WOMB = class_2378.method_10230(class_7923.field_41177, Quatero.id("cursed_womb"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, CursedWomb::new)
                    .dimensions(class_4048.method_18385(1.6F, 1.6F))
                    .trackRangeChunks(10)
                    .build());
    /**
     * FingerBearer also gets summon terms, an absorb listener that drops its finger, and a spawn
     * egg in init().
     */
    public static final class_1299<FingerBearer> FINGER_BEARER = class_2378.method_10230(class_7923.field_41177, Quatero.id("finger_bearer"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, FingerBearer::new)
                    .dimensions(class_4048.method_18385(0.8F, 2.5F))
                    .trackRangeChunks(10)
                    .build());
    /** Projectile: not saved with the world and not summonable by command. */
    public static final class_1299<FingerBullet> FINGER_BULLET = class_2378.method_10230(class_7923.field_41177, Quatero.id("finger_bullet"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, FingerBullet::new)
                    .dimensions(class_4048.method_18385(0.5F, 0.5F))
                    .trackRangeChunks(8).trackedUpdateRate(1).disableSaving().disableSummon()
                    .build());

    /**
     * Each spawn egg reads the entity type field declared above it. Static fields initialise top
     * to bottom, so the entity types must stay declared before the eggs; otherwise the egg would
     * receive null. The two hex ints are the egg's colours.
     */
    public static final class_1792 CRAWLING_EYE_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("crawling_eye_spawn_egg"),
            new class_1826(CRAWLING_EYE, 0x6E6258, 0xB0242A, new class_1792.class_1793()));
    public static final class_1792 EYE_LORD_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("eye_lord_spawn_egg"),
            new class_1826(EYE_LORD, 0x3A2E2C, 0xD9B64A, new class_1792.class_1793()));
    public static final class_1792 TEETH_PACK_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("teeth_pack_spawn_egg"),
            new class_1826(TEETH_PACK, 0x141018, 0xE6DCC8, new class_1792.class_1793()));
    public static final class_1792 FLY_HEAD_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("fly_head_spawn_egg"),
            new class_1826(FLY_HEAD, 0x4A4650, 0x9AA0AA, new class_1792.class_1793()));
    public static final class_1792 BIG_MOUTH_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("big_mouth_spawn_egg"),
            new class_1826(BIG_MOUTH, 0x7A6E62, 0xB0242A, new class_1792.class_1793()));
    public static final class_1792 POSSESSED_DOLL_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("possessed_doll_spawn_egg"),
            new class_1826(POSSESSED_DOLL, 0xE8E2D6, 0x1A1418, new class_1792.class_1793()));
    public static final class_1792 SPIDER_LEGS_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("spider_legs_spawn_egg"),
            new class_1826(SPIDER_LEGS, 0x5C5048, 0xD8C8B0, new class_1792.class_1793()));
    public static final class_1792 PERCH_TICK_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("perch_tick_spawn_egg"),
            new class_1826(PERCH_TICK, 0x5E4A3A, 0xC9B48A, new class_1792.class_1793()));
    public static final class_1792 INSECTOID_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("insectoid_spawn_egg"),
            new class_1826(INSECTOID, 0x3E4A2E, 0x9A5A2A, new class_1792.class_1793()));

    /**
     * An egg field only appears in the spawn egg tab if it is also listed in eggs(); registering
     * it here alone is not enough.
     */
    public static final class_1792 KUCHISAKE_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("kuchisake_spawn_egg"),
            new class_1826(KUCHISAKE, 0x8E1E24, 0x141414, new class_1792.class_1793()));
    /** Bekko ame: a small snack food that can always be eaten. */
    public static final class_1792 BEKKO_AME = class_2378.method_10230(class_7923.field_41178, Quatero.id("bekko_ame"),
            new class_1792(new class_1792.class_1793().method_19265(new class_4174.class_4175()
                    .method_19238(2).method_19237(0.3F).method_19241().method_19240().method_19242())));
    /**
     * Only living curses get eggs: there are none for the Land God props, the roots or the two
     * projectiles.
     */
    public static final class_1792 LAND_GOD_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("land_god_spawn_egg"),
            new class_1826(LAND_GOD, 0x4E5A3A, 0xD4B060, new class_1792.class_1793()));
    public static final class_1792 CURSED_WOMB_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("cursed_womb_spawn_egg"),
            new class_1826(CURSED_WOMB, 0x1E1418, 0xA0262E, new class_1792.class_1793()));
    /**
     * FINGER_BEARER_EGG is the last entry in eggs(), so it is shown last in the tab.
     */
    public static final class_1792 FINGER_BEARER_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("finger_bearer_spawn_egg"),
            new class_1826(FINGER_BEARER, 0xE8E4DC, 0x1A1A1E, new class_1792.class_1793()));

    /** Sukuna's finger: a single-stack, fireproof item. */
    public static final class_1792 SUKUNA_FINGER = class_2378.method_10230(class_7923.field_41178, Quatero.id("sukuna_finger"),
            new SukunaFinger(new class_1792.class_1793().method_7889(1).method_24359().method_7894(class_1814.field_8904)));

    /** All curse spawn eggs, for the creative tab. */
    public static class_1792[] eggs() {
        // A new array is built on every call, so callers may change it freely. The order here is
        // the order in which the thirteen eggs are added to the tab by the listener in init().
        return new class_1792[] {
                CRAWLING_EYE_EGG, EYE_LORD_EGG, TEETH_PACK_EGG, FLY_HEAD_EGG, BIG_MOUTH_EGG,
                POSSESSED_DOLL_EGG, SPIDER_LEGS_EGG, PERCH_TICK_EGG, INSECTOID_EGG, KUCHISAKE_EGG,
                LAND_GOD_EGG, CURSED_WOMB_EGG, FINGER_BEARER_EGG };
    }

    // Sounds, grouped by curse kind.

    public static final class_3414 S_EYE_IDLE = Quatero.sound("curse_eye_idle");
    /**
     * Every sound is created through Quatero.sound when the class loads. The field name can change
     * freely, but the string is the id handed to Quatero.sound. Of the eye and lord sounds, only
     * S_EYE_WINDUP and S_LORD_WINDUP are in WARN_SOUNDS.
     */
    public static final class_3414 S_EYE_WINDUP = Quatero.sound("curse_eye_windup");
    public static final class_3414 S_EYE_LUNGE = Quatero.sound("curse_eye_lunge");
    public static final class_3414 S_BITE = Quatero.sound("curse_bite");
    /**
     * S_BITE_WINDUP is listed in WARN_SOUNDS, so this shared id counts as an attack warning for
     * bites.
     */
    public static final class_3414 S_BITE_WINDUP = Quatero.sound("curse_lord_growl"); // reuses the lord's growl
    public static final class_3414 S_HURT = Quatero.sound("curse_hurt");
    public static final class_3414 S_DUST = Quatero.sound("curse_dust");
    public static final class_3414 S_LORD_SCREAM = Quatero.sound("curse_lord_scream");
    public static final class_3414 S_LORD_WINDUP = Quatero.sound("curse_lord_windup");
    public static final class_3414 S_LORD_SLAM = Quatero.sound("curse_lord_slam");
    public static final class_3414 S_LORD_GAZE = Quatero.sound("curse_lord_gaze");
    public static final class_3414 S_LORD_FREEZE = Quatero.sound("curse_lord_freeze");
    public static final class_3414 S_LORD_BIRTH = Quatero.sound("curse_lord_birth");
    public static final class_3414 S_LORD_FOUND = Quatero.sound("curse_lord_found");
    public static final class_3414 S_LORD_AWAKEN = Quatero.sound("curse_lord_awaken");
    public static final class_3414 S_LORD_BLINDED = Quatero.sound("curse_lord_blinded");

    /**
     * From the teeth and fly group, only S_FLY_WINDUP is a warning sound; the howl and charge are
     * not in WARN_SOUNDS.
     */
    public static final class_3414 S_TEETH_HOWL = Quatero.sound("curse_teeth_howl");
    public static final class_3414 S_TEETH_CHARGE = Quatero.sound("curse_teeth_charge");
    public static final class_3414 S_TEETH_IDLE = Quatero.sound("curse_teeth_idle");
    public static final class_3414 S_FLY_BUZZ = Quatero.sound("curse_fly_buzz");
    public static final class_3414 S_FLY_WINDUP = Quatero.sound("curse_fly_windup");
    public static final class_3414 S_FLY_DART = Quatero.sound("curse_fly_dart");

    /**
     * For the mouth curse, S_MOUTH_WINDUP alone is in WARN_SOUNDS; the lunge, chomp and gasp are
     * not.
     */
    public static final class_3414 S_MOUTH_IDLE = Quatero.sound("curse_mouth_idle");
    public static final class_3414 S_MOUTH_WINDUP = Quatero.sound("curse_mouth_windup");
    public static final class_3414 S_MOUTH_LUNGE = Quatero.sound("curse_mouth_lunge");
    public static final class_3414 S_MOUTH_CHOMP = Quatero.sound("curse_mouth_chomp");
    public static final class_3414 S_MOUTH_GASP = Quatero.sound("curse_mouth_gasp");

    /**
     * For the doll, only S_DOLL_WINDUP warns; creak, skitter and the other doll sounds are left
     * out of WARN_SOUNDS.
     */
    public static final class_3414 S_DOLL_IDLE = Quatero.sound("curse_doll_idle");
    public static final class_3414 S_DOLL_CREAK = Quatero.sound("curse_doll_creak");
    public static final class_3414 S_DOLL_WINDUP = Quatero.sound("curse_doll_windup");
    public static final class_3414 S_DOLL_STRIKE = Quatero.sound("curse_doll_strike");
    public static final class_3414 S_DOLL_SHATTER = Quatero.sound("curse_doll_shatter");
    public static final class_3414 S_DOLL_SKITTER = Quatero.sound("curse_doll_skitter");
    public static final class_3414 S_DOLL_BITE = Quatero.sound("curse_doll_bite");

    /**
     * For the spider, both S_SPIDER_CURL and S_SPIDER_WINDUP are warning sounds, so the curl
     * counts as an attack tell as well.
     */
    public static final class_3414 S_SPIDER_IDLE = Quatero.sound("curse_spider_idle");
    public static final class_3414 S_SPIDER_CURL = Quatero.sound("curse_spider_curl");
    public static final class_3414 S_SPIDER_DROP = Quatero.sound("curse_spider_drop");
    public static final class_3414 S_SPIDER_FLIP = Quatero.sound("curse_spider_flip");
    public static final class_3414 S_SPIDER_WINDUP = Quatero.sound("curse_spider_windup");
    public static final class_3414 S_SPIDER_CLAW = Quatero.sound("curse_spider_claw");

    /**
     * For the tick, S_TICK_CURL and S_TICK_WINDUP are warnings; the leap, slam and flip are not.
     */
    public static final class_3414 S_TICK_IDLE = Quatero.sound("curse_tick_idle");
    public static final class_3414 S_TICK_CURL = Quatero.sound("curse_tick_curl");
    public static final class_3414 S_TICK_LEAP = Quatero.sound("curse_tick_leap");
    public static final class_3414 S_TICK_SLAM = Quatero.sound("curse_tick_slam");
    public static final class_3414 S_TICK_FLIP = Quatero.sound("curse_tick_flip");
    public static final class_3414 S_TICK_WINDUP = Quatero.sound("curse_tick_windup");

    /**
     * For the insectoid, S_INSECT_CROUCH and S_INSECT_WINDUP are in WARN_SOUNDS, so the crouch
     * counts as a tell too.
     */
    public static final class_3414 S_INSECT_IDLE = Quatero.sound("curse_insect_idle");
    public static final class_3414 S_INSECT_CROUCH = Quatero.sound("curse_insect_crouch");
    public static final class_3414 S_INSECT_LEAP = Quatero.sound("curse_insect_leap");
    public static final class_3414 S_INSECT_LAND = Quatero.sound("curse_insect_land");
    public static final class_3414 S_INSECT_WINDUP = Quatero.sound("curse_insect_windup");
    public static final class_3414 S_INSECT_CLAW = Quatero.sound("curse_insect_claw");
    public static final class_3414 S_INSECT_BOAST = Quatero.sound("curse_insect_boast");

    /**
     * Of these fourteen Kuchisake sounds, only S_KUCHI_SNIP_WINDUP is in WARN_SOUNDS.
     */
    public static final class_3414 S_KUCHI_IDLE = Quatero.sound("curse_kuchi_idle");
    public static final class_3414 S_KUCHI_RING = Quatero.sound("curse_kuchi_ring");
    public static final class_3414 S_KUCHI_ASK = Quatero.sound("curse_kuchi_ask");
    public static final class_3414 S_KUCHI_CRACK = Quatero.sound("curse_kuchi_crack");
    public static final class_3414 S_KUCHI_SNIP_WINDUP = Quatero.sound("curse_kuchi_snip_windup");
    public static final class_3414 S_KUCHI_SNIP = Quatero.sound("curse_kuchi_snip");
    public static final class_3414 S_KUCHI_RAGE = Quatero.sound("curse_kuchi_rage");
    public static final class_3414 S_KUCHI_SLASH = Quatero.sound("curse_kuchi_slash");
    public static final class_3414 S_KUCHI_CAGE = Quatero.sound("curse_kuchi_cage");
    public static final class_3414 S_KUCHI_THROW = Quatero.sound("curse_kuchi_throw");
    public static final class_3414 S_KUCHI_CHASE = Quatero.sound("curse_kuchi_chase");
    public static final class_3414 S_KUCHI_SLIT = Quatero.sound("curse_kuchi_slit");
    public static final class_3414 S_KUCHI_SOSO = Quatero.sound("curse_kuchi_soso");
    public static final class_3414 S_KUCHI_UNMASK = Quatero.sound("curse_kuchi_unmask");

    /**
     * For the Land God, S_LANDGOD_STOMP_WINDUP and S_LANDGOD_TATARI are warnings, even though the
     * tatari sound has no windup in its name.
     */
    public static final class_3414 S_LANDGOD_IDLE = Quatero.sound("curse_landgod_idle");
    public static final class_3414 S_LANDGOD_STOMP_WINDUP = Quatero.sound("curse_landgod_stomp_windup");
    public static final class_3414 S_LANDGOD_STOMP = Quatero.sound("curse_landgod_stomp");
    public static final class_3414 S_LANDGOD_WHIP = Quatero.sound("curse_landgod_whip");
    public static final class_3414 S_LANDGOD_TATARI = Quatero.sound("curse_landgod_tatari");
    public static final class_3414 S_LANDGOD_TATARI_HIT = Quatero.sound("curse_landgod_tatari_hit");
    public static final class_3414 S_LANDGOD_OFFERING_BREAK = Quatero.sound("curse_landgod_offering_break");
    public static final class_3414 S_LANDGOD_MASK = Quatero.sound("curse_landgod_mask");
    public static final class_3414 S_LANDGOD_BELL = Quatero.sound("curse_landgod_bell");
    public static final class_3414 S_LANDGOD_KANE = Quatero.sound("curse_landgod_kane");
    public static final class_3414 S_LANDGOD_ROOT = Quatero.sound("curse_landgod_root");
    public static final class_3414 S_LANDGOD_KODAMA = Quatero.sound("curse_landgod_kodama");
    public static final class_3414 S_LANDGOD_EAT = Quatero.sound("curse_landgod_eat");
    public static final class_3414 S_LANDGOD_PURIFY = Quatero.sound("curse_landgod_purify");

    /**
     * For the womb, only S_WOMB_WARP is a warning sound.
     */
    public static final class_3414 S_WOMB_IDLE = Quatero.sound("curse_womb_idle");
    public static final class_3414 S_WOMB_BIRTH = Quatero.sound("curse_womb_birth");
    public static final class_3414 S_WOMB_HATCH = Quatero.sound("curse_womb_hatch");
    public static final class_3414 S_WOMB_WARP = Quatero.sound("curse_womb_warp");

    /**
     * For the finger bearer, S_FINGER_SPEAR_WINDUP and S_FINGER_BURST_WINDUP are warnings; the
     * shield, door, bullet and other sounds are not.
     */
    public static final class_3414 S_FINGER_IDLE = Quatero.sound("curse_finger_idle");
    public static final class_3414 S_FINGER_SPEAR_WINDUP = Quatero.sound("curse_finger_spear_windup");
    public static final class_3414 S_FINGER_SPEAR = Quatero.sound("curse_finger_spear");
    public static final class_3414 S_FINGER_BURST_WINDUP = Quatero.sound("curse_finger_burst_windup");
    public static final class_3414 S_FINGER_BURST = Quatero.sound("curse_finger_burst");
    public static final class_3414 S_FINGER_SHIELD = Quatero.sound("curse_finger_shield");
    public static final class_3414 S_FINGER_SHIELD_BREAK = Quatero.sound("curse_finger_shield_break");
    public static final class_3414 S_FINGER_DOOR = Quatero.sound("curse_finger_door");
    public static final class_3414 S_FINGER_REWIRE = Quatero.sound("curse_finger_rewire");
    public static final class_3414 S_FINGER_EXIT_GONE = Quatero.sound("curse_finger_exit_gone");
    public static final class_3414 S_FINGER_EXIT_APPEAR = Quatero.sound("curse_finger_exit_appear");
    public static final class_3414 S_FINGER_PULSE = Quatero.sound("curse_finger_pulse");
    public static final class_3414 S_FINGER_STITCH = Quatero.sound("curse_finger_stitch");
    public static final class_3414 S_FINGER_DROP = Quatero.sound("curse_finger_drop");
    public static final class_3414 S_FINGER_BULLET = Quatero.sound("curse_finger_bullet");
    public static final class_3414 S_FINGER_BULLET_HIT = Quatero.sound("curse_finger_bullet_hit");
    /**
     * WARN_SOUNDS below is built from these fields during class initialisation, so each sound it
     * names must be declared above it. Set.of rejects null and duplicate elements, so a repeated
     * entry, or a field that is still null at that point, would make the class fail to load.
     */
    public static final class_3414 S_FINGER_SWEEP = Quatero.sound("curse_finger_sweep");

    /** Wind-up sounds that warn of an incoming attack. */
    public static final Set<class_3414> WARN_SOUNDS = Set.of(
            S_EYE_WINDUP, S_BITE_WINDUP, S_LORD_WINDUP, S_FLY_WINDUP, S_MOUTH_WINDUP, S_DOLL_WINDUP,
            S_SPIDER_CURL, S_SPIDER_WINDUP, S_TICK_CURL, S_TICK_WINDUP, S_INSECT_CROUCH, S_INSECT_WINDUP,
            S_KUCHI_SNIP_WINDUP, S_LANDGOD_STOMP_WINDUP, S_LANDGOD_TATARI, S_WOMB_WARP,
            S_FINGER_SPEAR_WINDUP, S_FINGER_BURST_WINDUP);

    /**
     * Loading the class to run this method performs every static registration above first. The
     * body then sets up config, attributes, tabs and hooks, in an order that matters where noted.
     */
    public static void init() {
        // The config is loaded first so that everything started afterwards, and BLOCK_RULE through
        // its lambdas, sees the loaded values rather than the defaults.
        CONFIG = QuateroConfig.load("curses", CurseConfig.class);
        Unseen.init();
        // Particle names are registered in groups: general curse particles, then Kuchisake hair,
        // Land God ink and clods, and finger ink, shards and threads.
        Quatero.particles("curse_ash", "curse_wisp", "curse_core", "curse_chip");
        Quatero.particles("kuchi_hair");
        Quatero.particles("land_ink", "land_clod");
        Quatero.particles("finger_ink", "finger_shard", "finger_thread");
        // Registers the object held in AskBinding.SLIT_MOUTH under the id slit_mouth in registry
        // field_41174. This happens when init() runs, not at class load like the fields above.
        class_2378.method_10230(class_7923.field_41174, Quatero.id("slit_mouth"), AskBinding.SLIT_MOUTH);

        // Every living type declared above gets a default attribute set here; KUCHI_SCISSOR and
        // FINGER_BULLET are the only two of the twenty-one types left out.
        FabricDefaultAttributeRegistry.register(CRAWLING_EYE, CrawlingEye.attributes());
        FabricDefaultAttributeRegistry.register(EYE_LORD, EyeLord.attributes());
        FabricDefaultAttributeRegistry.register(TEETH_PACK, TeethPack.attributes());
        FabricDefaultAttributeRegistry.register(FLY_HEAD, FlyHead.attributes());
        FabricDefaultAttributeRegistry.register(BIG_MOUTH, BigMouth.attributes());
        FabricDefaultAttributeRegistry.register(POSSESSED_DOLL, PossessedDoll.attributes());
        FabricDefaultAttributeRegistry.register(SPIDER_LEGS, SpiderLegs.attributes());
        FabricDefaultAttributeRegistry.register(PERCH_TICK, PerchTick.attributes());
        FabricDefaultAttributeRegistry.register(INSECTOID, Insectoid.attributes());
        FabricDefaultAttributeRegistry.register(KUCHISAKE, Kuchisake.attributes());
        FabricDefaultAttributeRegistry.register(LAND_GOD, LandGod.attributes());
        // All four props share LandGodProp, but the flag passed to attributes() differs: true only
        // for the offering.
        FabricDefaultAttributeRegistry.register(LAND_GOD_SHRINE, LandGodProp.attributes(false));
        FabricDefaultAttributeRegistry.register(LAND_GOD_OFFERING, LandGodProp.attributes(true));
        FabricDefaultAttributeRegistry.register(LAND_GOD_STAKE, LandGodProp.attributes(false));
        FabricDefaultAttributeRegistry.register(LAND_GOD_BRANCH, LandGodProp.attributes(false));
        // Both root types take the same LandGodRoot.attributes(), matching their shared class.
        FabricDefaultAttributeRegistry.register(LAND_GOD_ROOT, LandGodRoot.attributes());
        FabricDefaultAttributeRegistry.register(LAND_GOD_ROOT_PILLAR, LandGodRoot.attributes());
        FabricDefaultAttributeRegistry.register(CURSED_WOMB, CursedWomb.attributes());
        FabricDefaultAttributeRegistry.register(FINGER_BEARER, FingerBearer.attributes());

        // The listener iterates a fresh eggs() array each time the tab's entries are built, so the
        // tab shows exactly the eggs listed in eggs(), in that order.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> {
            for (class_1792 egg : Curses.eggs()) {
                e.method_45421(egg);
            }
        });

        // Passes CurseDamage::modify to Techniques as a provider of incoming-damage changes; when
        // and how it is applied is decided in Techniques.
        Techniques.incomingDamageProvider(CurseDamage::modify);

        // Fabric's ALLOW_DAMAGE cancels the hit as soon as one listener returns false, and later
        // listeners are then not called. Because this hook is registered before
        // LandGod.watchDamage, a hit that Kuchisake.allowDamage refuses never reaches the Land God
        // hook. The damage amount is ignored.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amount) -> Kuchisake.allowDamage(e, src));
        CurseNet.init();
        AskBinding.init();

        // Bekko ame goes in the food and drink tab.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41061)
                .register(e -> e.method_45421(BEKKO_AME));

        // Summon terms are keyed by the CurseKind id string. Kuchisake, Land God and Finger Bearer
        // are the three kinds given terms here, each with its own float and int pair.
        net.quatero.jujutsu.Spirits.summonTerms(CurseKind.KUCHISAKE.id(),
                new net.quatero.jujutsu.Spirits.SummonTerms(0.0F, 1200));

        // Technique modules install their own hooks; each is started exactly once from this point.
        GazeFreeze.init();
        TatariMark.init();
        RootBind.init();
        RootFence.init();
        Sanctum.init();
        // Registered after the Kuchisake hook, so it only sees hits that Kuchisake.allowDamage let
        // through. Its result also decides whether the damage goes ahead.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((e, src, amt) -> LandGod.watchDamage(e, src));
        net.quatero.jujutsu.Spirits.summonTerms(CurseKind.LAND_GOD.id(),
                new net.quatero.jujutsu.Spirits.SummonTerms(0.0F, 2400));
        net.quatero.jujutsu.Spirits.summonTerms(CurseKind.FINGER_BEARER.id(),
                new net.quatero.jujutsu.Spirits.SummonTerms(0.3F, 3600));
        // An absorbed Finger Bearer drops its finger.
        net.quatero.jujutsu.Spirits.absorbListener((curse, by) -> {
            // Only a FingerBearer reacts to being absorbed; any other curse passes through the
            // listener unchanged. The absorbing entity is passed on to dropFinger.
            if (curse instanceof net.quatero.survival.curse.FingerBearer bearer) bearer.dropFinger(by);
        });
        // InnateWarp is initialised before its uzuField is handed to Spirits as the warp fielder;
        // the lambda forwards the two arguments unchanged.
        net.quatero.survival.curse.tech.InnateWarp.init();
        net.quatero.jujutsu.Spirits.warpFielder(
                (by, at) -> net.quatero.survival.curse.tech.InnateWarp.uzuField(by, at));
        // Sukuna's finger goes in the ingredients tab.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(e -> e.method_45421(SUKUNA_FINGER));

        // Clear static state when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // The EyeLord and ThousandEyes data and the LandGod.ALLIES collection are static, so
            // they outlive a server. Clearing them when the server stops keeps a later server in
            // the same process from inheriting entries from the previous world.
            net.quatero.survival.curse.tech.ThousandEyes.clearAll();
            net.quatero.survival.curse.EyeLord.clearAll();
            net.quatero.survival.curse.LandGod.ALLIES.clear();
        });
        // Spirits asks EyeLord.revealedFor through this method reference; the reveal rule itself
        // lives in EyeLord.
        net.quatero.jujutsu.Spirits.revealer(net.quatero.survival.curse.EyeLord::revealedFor);

        // The boss module, Curses2, CurseKind registration and the spawner start last, after every
        // hook above is in place.
        net.quatero.survival.boss.Bosses.init();
        net.quatero.survival.curse.Curses2.init();
        net.quatero.survival.curse.CurseKind.registerAll();
        net.quatero.survival.curse.CurseSpawner.init();
    }
}
