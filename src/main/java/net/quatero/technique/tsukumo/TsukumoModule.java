package net.quatero.technique.tsukumo;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_4048;
import net.minecraft.class_6862;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Star Rage module: registers Garuda, the black hole, the Tsukumo NPC and its spawn egg, the
 * saved star data and the interceptable tag, loads the "star_rage" config and wires the hooks the
 * technique does not register itself.
 */
public final class TsukumoModule implements TechniqueModule {

    /**
     * Defaults until init() swaps in the loaded file. Everything reads CONFIG at use time, so it
     * follows that swap.
     */
    public static StarRageConfig CONFIG = new StarRageConfig();

    /**
     * Never saved and never summoned: the owner's state spawns and dismisses Garuda. Updated every
     * tick, since it flies scripted paths.
     */
    public static final class_1299<GarudaEntity> GARUDA = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("garuda"),
            FabricEntityTypeBuilder.<GarudaEntity>create(class_1311.field_17715, GarudaEntity::new)
                    .dimensions(class_4048.method_18385(0.6f, 0.6f))
                    .trackRangeChunks(8).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /** Tracked far, since its pull and burst reach well past the usual range. */
    public static final class_1299<BlackHoleEntity> BLACK_HOLE = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("black_hole"),
            FabricEntityTypeBuilder.<BlackHoleEntity>create(class_1311.field_17715, BlackHoleEntity::new)
                    .dimensions(class_4048.method_18385(1f, 1f))
                    .trackRangeChunks(16).trackedUpdateRate(20).disableSaving().disableSummon().fireImmune().build());

    public static final class_1299<TsukumoEntity> TSUKUMO = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("tsukumo"),
            FabricEntityTypeBuilder.<TsukumoEntity>create(class_1311.field_6302, TsukumoEntity::new)
                    .dimensions(class_4048.method_18384(0.6f, 1.8f)).trackRangeChunks(10).build());

    /**
     * Must stay below TSUKUMO. Static fields initialise in order, and above it the egg would get a
     * null entity type.
     */
    public static final class_1792 TSUKUMO_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("tsukumo_spawn_egg"),
            new class_1826(TSUKUMO, 0x2A2430, 0xF7E3AE, new class_1792.class_1793()));

    /**
     * Getter and setter go through CONFIG on every use, so they follow the instance loaded in init().
     */
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkStarBlockDamage",
            () -> CONFIG.starBlockDamage, v -> CONFIG.starBlockDamage = v);

    /** Persistent and copied on death; the first access builds an empty StarData. */
    public static final AttachmentType<StarData> STAR = AttachmentRegistry.<StarData>builder()
            .persistent(StarData.CODEC).copyOnDeath().initializer(StarData::new)
            .buildAndRegister(Quatero.id("star_rage"));

    /** Datapack tag: non-projectile entities Garuda may intercept. */
    public static final class_6862<class_1299<?>> INTERCEPTABLE =
            class_6862.method_40092(class_7924.field_41266, Quatero.id("garuda_interceptable"));

    @Override
    public void init() {
        // Must come first: attribute registration below reads CONFIG.
        CONFIG = QuateroConfig.load("star_rage", StarRageConfig.class);
        // Forces StarSounds to load, which creates all of its sounds now.
        StarSounds.init();
        StarRageTechnique.init();
        FabricDefaultAttributeRegistry.register(GARUDA, GarudaEntity.createAttributes());
        Spirits.read(GARUDA, new Spirits.Read("shikigami", null, StarRageTechnique.ID));
        FabricDefaultAttributeRegistry.register(TSUKUMO, TsukumoEntity.createAttributes());
        // Only hits whose attacker is a Tsukumo NPC are scaled; every other hit passes unchanged.
        Techniques.incomingDamageProvider((v, src, amount) -> src.method_5529() instanceof TsukumoEntity
                ? amount * CONFIG.tsukumoNpcDamageMul : amount);
        // A standing ward takes hits on its durability before they reach the caster.
        Techniques.incomingDamageProvider(Ward::absorb);
        // The caster's own move types belong to this technique; SELF and LAST are left out.
        Techniques.claimDamageTypes(StarRageTechnique.ID, StarDamage.OWN.stream().map(k -> k.method_29177().toString()).toList());
        // A dodge counts toward breaking out of Garuda's bind.
        Combat.moveHook((e, m) -> { if (m == Combat.Move.DODGE) Bind.onDodge(e); });
        // A dead target is no longer remembered by anyone's reveal.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> Reveal.forget(e));
        // Static per-server state is dropped on stop, so a later server in the same process starts empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> TsukumoEntity.clearAll());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> e.method_45421(TSUKUMO_SPAWN_EGG));
    }
}
