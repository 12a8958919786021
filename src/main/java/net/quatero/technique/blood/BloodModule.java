/*
 * Registers the blood technique's shared pieces: a persistent per-entity data attachment, a
 * block-damage rule, seven damage-type keys, three entity types that are neither saved nor
 * summonable, the Choso mob with its spawn egg, and the empty and filled blood pack items. The
 * static fields register as soon as the class loads. init(), reached through TechniqueModule, then
 * loads the config and sets up sounds, the technique, creative-tab entries, Choso's attributes, a
 * damage multiplier and a server-stop cleanup. It also registers the admin /jjk blood commands and
 * the player /jujutsu blood kind command. Both kind commands end in BloodTechnique.setKind, but
 * the player path passes through switchKind's checks first.
 */
package net.quatero.technique.blood;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Balance;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_5321;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

public final class BloodModule implements TechniqueModule {
    /**
     * Not final because init() replaces this default instance with the values loaded from the
     * "blood" config. Code that reads it before init() sees the defaults, and code that reads it
     * afterwards sees the loaded values.
     */
    public static BloodConfig CONFIG = new BloodConfig();

    /**
     * Each entity's blood state. It is persisted through BloodData.CODEC, kept across death, and
     * built with BloodData's no-argument constructor on the first getAttachedOrCreate.
     */
    public static final AttachmentType<BloodData> DATA = AttachmentRegistry.<BloodData>builder()
            .persistent(BloodData.CODEC).copyOnDeath().initializer(BloodData::new)
            .buildAndRegister(Quatero.id("blood"));

    /**
     * The lambdas read and write whatever object CONFIG holds at call time rather than capturing
     * one. The rule therefore follows the replacement made in init().
     */
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkBloodBlockDamage",
            () -> CONFIG.bloodBlockDamage, v -> CONFIG.bloodBlockDamage = v);

    /**
     * Builds a key in the same registry that source() looks keys up in, under this mod's id
     * namespace.
     */
    private static class_5321<class_8110> type(String id) {
        return class_5321.method_29179(class_7924.field_42534, Quatero.id(id));
    }

    public static final class_5321<class_8110> PIERCE = type("blood_pierce");
    public static final class_5321<class_8110> METEORITE = type("blood_meteorite");
    public static final class_5321<class_8110> DISC = type("blood_disc");
    public static final class_5321<class_8110> BIND = type("blood_bind");
    public static final class_5321<class_8110> BURST = type("blood_burst");
    public static final class_5321<class_8110> EDGE = type("blood_edge");
    public static final class_5321<class_8110> POISON = type("blood_poison");

    /**
     * Resolves key against the world's registry manager and wraps the resulting entry with the
     * direct entity and the credited attacker, either of which may be null.
     */
    public static class_1282 source(class_1937 world, class_5321<class_8110> key,
                                      @Nullable class_1297 direct, @Nullable class_1297 attacker) {
        return new class_1282(world.method_30349().method_30530(class_7924.field_42534)
                .method_40290(key), direct, attacker);
    }

    /**
     * Position-based variant that takes a point instead of a direct entity; all of the work is
     * done by Balance.sourceAt.
     */
    public static class_1282 sourceAt(class_1937 world, class_5321<class_8110> key,
                                        class_1297 attacker, class_243 at) {
        return Balance.sourceAt(world, key, attacker, at);
    }

    /**
     * The three technique entity types share a spawn group, a six-chunk tracking range and
     * per-tick updates. Because saving and summoning are disabled, they exist only while loaded
     * and cannot be created with the summon command. The meteorite's size is 0.25 by 0.25.
     */
    public static final class_1299<BloodMeteoriteEntity> METEORITE_ENTITY = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("blood_meteorite"),
            FabricEntityTypeBuilder.<BloodMeteoriteEntity>create(class_1311.field_17715,
                            BloodMeteoriteEntity::new)
                    .dimensions(class_4048.method_18385(0.25F, 0.25F))
                    .trackRangeChunks(6).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /**
     * The disc is wide and flat, at 0.9 wide by 0.3 tall.
     */
    public static final class_1299<BloodDiscEntity> DISC_ENTITY = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("blood_disc"),
            FabricEntityTypeBuilder.<BloodDiscEntity>create(class_1311.field_17715,
                            BloodDiscEntity::new)
                    .dimensions(class_4048.method_18385(0.9F, 0.3F))
                    .trackRangeChunks(6).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /**
     * The blob's size is 0.4 by 0.4.
     */
    public static final class_1299<BloodBlobEntity> BLOB_ENTITY = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("blood_blob"),
            FabricEntityTypeBuilder.<BloodBlobEntity>create(class_1311.field_17715,
                            BloodBlobEntity::new)
                    .dimensions(class_4048.method_18385(0.4F, 0.4F))
                    .trackRangeChunks(6).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /**
     * Unlike the three types above, Choso is saved normally and tracked over ten chunks. Its size
     * is 0.6 by 1.8, and its attributes are registered in init().
     */
    public static final class_1299<ChosoEntity> CHOSO = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("choso"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, ChosoEntity::new)
                    .dimensions(class_4048.method_18384(0.6F, 1.8F)).trackRangeChunks(10).build());

    /**
     * The two hex ints are the egg's base and spot colours.
     */
    public static final class_1792 CHOSO_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("choso_spawn_egg"),
            new class_1826(CHOSO, 0x2B2730, 0x8E1018, new class_1792.class_1793()));

    /**
     * One BloodPackItem class serves both items, with the boolean selecting its behaviour. Empty
     * packs stack to 16 and filled packs to 4.
     */
    public static final class_1792 PACK_EMPTY = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("blood_pack_empty"),
            new BloodPackItem(new class_1792.class_1793().method_7889(16), false));

    public static final class_1792 PACK = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("blood_pack"),
            new BloodPackItem(new class_1792.class_1793().method_7889(4), true));

    @Override
    public void init() {
        // Registers a per-player cleanup with Techniques that removes the player's UUID entry from
        // BloodPoison.MAP.
        Techniques.cleanser(p -> BloodPoison.MAP.remove(p.method_5667()));
        // Loaded first, so every registration and lambda after this point reads the file values
        // rather than the defaults.
        CONFIG = QuateroConfig.load("blood", BloodConfig.class);
        BloodSounds.init();
        BloodTechnique.init();
        // The two pack items go to one creative tab; the spawn egg goes to another below.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(e -> {
            e.method_45421(PACK_EMPTY);
            e.method_45421(PACK);
        });

        // Gives CHOSO the default attribute set built by ChosoEntity.createAttributes().
        FabricDefaultAttributeRegistry.register(CHOSO, ChosoEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
                .register(e -> e.method_45421(CHOSO_SPAWN_EGG));
        // Scales incoming damage only when the credited attacker is a ChosoEntity; all other
        // damage passes through unchanged. The multiplier is read at hit time, so with
        // chosoNpcDamageMul 0.5 a 10-point hit becomes 5.
        Techniques.incomingDamageProvider((p, s, d) ->
                s.method_5529() instanceof ChosoEntity ? d * CONFIG.chosoNpcDamageMul : d);
        // Empties ChosoEntity's shared state when the server stops, so it does not carry into the
        // next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> ChosoEntity.clearAll());

        // /jjk requires permission level 2 and offers blood set, blood kind and blood stains
        // clear. /jujutsu has no permission requirement and only ever acts on the player who runs
        // it.
        CommandRegistrationCallback.EVENT.register((d, a, env) -> {
            d.register(class_2170.method_9247("jjk").requires(s -> s.method_9259(2))
                    .then(class_2170.method_9247("blood")
                            .then(class_2170.method_9247("set")
                                    .then(class_2170.method_9244("targets", class_2186.method_9306())
                                            .then(class_2170.method_9244("body", FloatArgumentType.floatArg(0, 100))
                                                    .then(class_2170.method_9244("external", FloatArgumentType.floatArg(0, 50))
                                                            .executes(c -> {
                                                                // Only living entities are counted. Other selected
                                                                // entities are skipped, so a selector that matches
                                                                // only non-living entities reports and returns 0.
                                                                int n = 0;
                                                                for (var e : class_2186
                                                                        .method_9317(c, "targets")) {
                                                                    if (!(e instanceof class_1309 lv))
                                                                        continue;
                                                                    // The float argument types have already rejected
                                                                    // out-of-range input (body 0 to 100, external 0 to
                                                                    // 50). The values are reread for each target but
                                                                    // stay the same.
                                                                    BloodTechnique.setBlood(lv,
                                                                            FloatArgumentType.getFloat(c, "body"),
                                                                            FloatArgumentType.getFloat(c, "external"));
                                                                    n++;
                                                                }
                                                                final int fn = n;
                                                                c.getSource().method_9226(() -> class_2561.method_43470(
                                                                        "血を設定しました（" + fn + "体）"), true);
                                                                return n;
                                                            })))))
                            .then(class_2170.method_9247("kind")
                                    .then(class_2170.method_9244("targets", class_2186.method_9306())
                                            .then(class_2170.method_9244("kind",
                                                            StringArgumentType.word())
                                                    .suggests((c, b) -> {
                                                        b.suggest("kamo");
                                                        b.suggest("choso");
                                                        return b.buildFuture();
                                                    })
                                                    .executes(c -> {
                                                        // Only the exact word "choso" maps to 1. Any other
                                                        // word, including a misspelling, selects kamo (0)
                                                        // instead of failing.
                                                        int k = "choso".equals(
                                                                StringArgumentType
                                                                        .getString(c, "kind"))
                                                                ? 1 : 0;
                                                        int n = 0;
                                                        for (var e : class_2186
                                                                .method_9317(c, "targets")) {
                                                            if (!(e instanceof class_1309 lv))
                                                                continue;
                                                            var data = lv.getAttachedOrCreate(DATA);
                                                            // switching is true only when an entity enters choso
                                                            // from another kind. Setting choso on an entity that
                                                            // is already choso, or setting kamo, passes false.
                                                            boolean switching = k == 1 && data.kind != 1;
                                                            // This admin path unlocks choso for the target
                                                            // directly and never calls the chosoAvailable check
                                                            // that switchKind applies.
                                                            if (k == 1) data.chosoUnlocked = true;
                                                            BloodTechnique.setKind(lv, k, switching);
                                                            n++;
                                                        }
                                                        final int fn = n;
                                                        c.getSource().method_9226(() -> class_2561.method_43470(
                                                                "型を設定しました（" + fn + "体）"), true);
                                                        return n;
                                                    }))))
                            .then(class_2170.method_9247("stains")
                                    .then(class_2170.method_9247("clear").executes(c -> {
                                        // Clears stains across the server taken from the command
                                        // source and returns 1 however many there were.
                                        Stains.clearAll(c.getSource().method_9211());
                                        c.getSource().method_9226(() -> class_2561
                                                .method_43470("血だまりを消しました"), true);
                                        return 1;
                                    }))))
            );
            d.register(class_2170.method_9247("jujutsu")
                    .then(class_2170.method_9247("blood")
                            .then(class_2170.method_9247("kind")
                                    .executes(c -> {
                                        var src = c.getSource();
                                        // With no argument the command toggles: choso (1) becomes
                                        // kamo (0), and anything else becomes choso. Non-player
                                        // sources, such as the console, get 0 and no message.
                                        if (src.method_9228() instanceof class_3222 p)
                                            return switchKind(p, p.getAttachedOrCreate(DATA).kind == 1 ? 0 : 1);
                                        return 0;
                                    })
                                    .then(class_2170.method_9244("kind", StringArgumentType.word())
                                            .suggests((c, b) -> {
                                                b.suggest("kamo");
                                                b.suggest("choso");
                                                return b.buildFuture();
                                            })
                                            .executes(c -> {
                                                var src = c.getSource();
                                                // Uses the same word mapping as the admin command,
                                                // so an unknown word requests kamo.
                                                if (src.method_9228() instanceof class_3222 p)
                                                    return switchKind(p,
                                                            "choso".equals(StringArgumentType
                                                                    .getString(c, "kind")) ? 1 : 0);
                                                return 0;
                                            })))
                    )
            );
        });
    }

    /**
     * Returns 1 on success and 0 on refusal, and both outcomes send the player a chat message. A
     * player whose technique is not blood is always refused. Choso is refused while
     * BloodTechnique.chosoAvailable reports it locked, but kamo is never checked for availability.
     */
    static int switchKind(class_3222 player, int kind) {
        if (Techniques.of(player) != BloodTechnique.INSTANCE) {
            player.method_7353(
                    class_2561.method_43471("message.quatero.deny.blood_not_blood"), false);
            return 0;
        }
        if (kind == 1 && !BloodTechnique.chosoAvailable(player)) {
            player.method_7353(
                    class_2561.method_43471("message.quatero.deny.blood_choso_locked"), false);
            return 0;
        }
        // The attachment is read while the arguments are evaluated, before setKind runs, so the
        // flag compares the request against the old kind, exactly as the admin command does.
        BloodTechnique.setKind(player, kind, kind == 1 && player.getAttachedOrCreate(DATA).kind != 1);
        player.method_7353(class_2561.method_43471(kind == 1
                ? "message.quatero.blood.kind_choso" : "message.quatero.blood.kind_kamo"), false);
        return 1;
    }
}
