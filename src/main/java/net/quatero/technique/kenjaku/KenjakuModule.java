/*
 * Builds the technique's registry objects when the class loads: three misc entities, the Kenjaku
 * NPC, its spawn egg, a block rule, a game rule and the persistent data attachment. init() then
 * migrates and loads the config, adds any missing default NPC bodies, and registers providers with
 * Techniques that read the current CONFIG on each call. It also adds end-of-tick handlers for
 * wombs and HUD state, clears static state when the server stops, and adds the admin and player
 * commands.
 */
package net.quatero.technique.kenjaku;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleFactory;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleRegistry;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.NameView;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_1928;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/**
 * Curse Transplant Technique: registers its entities, spawn egg, game rules,
 * data attachment, technique hooks and commands.
 */
public final class KenjakuModule implements TechniqueModule {
    /**
     * Starts as defaults and is replaced in init(); lambdas such as BLOCK_RULE's getter read this
     * field on each call, so they see the loaded config rather than the defaults.
     */
    public static TransplantConfig CONFIG = new TransplantConfig();

    /**
     * 1.6 wide by 0.5 tall and cannot be summoned by command; unlike SHELL and WOMB_TREE it is not
     * marked disableSaving, so it is saved with the world.
     */
    public static final class_1299<VesselEntity> VESSEL = class_2378.method_10230(
        class_7923.field_41177,
        Quatero.id("vessel"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, VesselEntity::new)
            .dimensions(class_4048.method_18385(1.6f, 0.5f))
            .trackRangeChunks(8).trackedUpdateRate(2).disableSummon().build()
    );

    /**
     * Same size as VESSEL but never saved and synced only every 10 ticks.
     */
    public static final class_1299<ShellEntity> SHELL = class_2378.method_10230(
        class_7923.field_41177,
        Quatero.id("shell"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, ShellEntity::new)
            .dimensions(class_4048.method_18385(1.6f, 0.5f))
            .trackRangeChunks(8).trackedUpdateRate(10).disableSaving().disableSummon().build()
    );

    /**
     * A large 4 by 10 entity synced every tick, not saved and not summonable.
     */
    public static final class_1299<WombTreeEntity> WOMB_TREE = class_2378.method_10230(
        class_7923.field_41177,
        Quatero.id("womb_tree"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, WombTreeEntity::new)
            .dimensions(class_4048.method_18385(4.0f, 10.0f))
            .trackRangeChunks(10).trackedUpdateRate(1).disableSaving().disableSummon().build()
    );

    /**
     * The only type here that is summonable and saved by default; its attributes are registered in
     * init().
     */
    public static final class_1299<KenjakuEntity> KENJAKU = class_2378.method_10230(
        class_7923.field_41177,
        Quatero.id("kenjaku"),
        FabricEntityTypeBuilder.create(class_1311.field_6302, KenjakuEntity::new)
            .dimensions(class_4048.method_18384(0.6f, 1.8f))
            .trackRangeChunks(10).build()
    );

    /**
     * Added to a creative item group in init().
     */
    public static final class_1792 KENJAKU_SPAWN_EGG = class_2378.method_10230(
        class_7923.field_41178,
        Quatero.id("kenjaku_spawn_egg"),
        new class_1826(KENJAKU, 0x1E1B22, 0x7A3A38, new class_1792.class_1793())
    );

    /**
     * Reads and writes CONFIG.kenjakuBlockDamage through the supplied getter and setter, so
     * changes go straight into the loaded config.
     */
    public static final BlockRule BLOCK_RULE =
        new BlockRule("jjkKenjakuBlockDamage", () -> CONFIG.kenjakuBlockDamage, v -> CONFIG.kenjakuBlockDamage = v);

    /** Name display mode, 0 to 2. */
    public static final class_1928.class_4313<class_1928.class_4312> NAMETAG = GameRuleRegistry.register(
        "jjkKenjakuNametag", class_1928.class_5198.field_24094, GameRuleFactory.createIntRule(0, 0, 2)
    );

    /**
     * Exactly one branch runs and both register the same id. With the "ledger" break the
     * attachment lacks copyOnDeath, so the data is not carried to the respawned player; otherwise
     * the two builders are the same.
     */
    public static final AttachmentType<KenjakuData> DATA = KenjakuBreak.on("ledger") ?
        AttachmentRegistry.<KenjakuData>builder()
            .persistent(KenjakuData.CODEC)
            .initializer(KenjakuData::new)
            .buildAndRegister(Quatero.id("kenjaku")) :
        AttachmentRegistry.<KenjakuData>builder()
            .persistent(KenjakuData.CODEC)
            .copyOnDeath()
            .initializer(KenjakuData::new)
            .buildAndRegister(Quatero.id("kenjaku"));

    @Override
    public void init() {
        // Resolves quatero/transplant.json under the loader's config directory.
        var path = FabricLoader.getInstance().getConfigDir().resolve("quatero").resolve("transplant.json");
        // Runs on the transplant.json path before QuateroConfig.load reads the "transplant" config.
        TransplantConfig.migrate(path);
        CONFIG = QuateroConfig.load("transplant", TransplantConfig.class);
        // Add missing default NPC bodies; existing entries are kept.
        if (CONFIG.npcBodies != null) {
            // putIfAbsent leaves an existing entry alone, so a config that already lists
            // quatero:higuruma keeps its own values; all three additions are skipped when
            // npcBodies is null.
            CONFIG.npcBodies.putIfAbsent("quatero:higuruma", TransplantConfig.defaultBodies().get("quatero:higuruma"));
        }
        if (CONFIG.npcBodies != null) {
            CONFIG.npcBodies.putIfAbsent("quatero:tsukumo", TransplantConfig.defaultBodies().get("quatero:tsukumo"));
        }
        if (CONFIG.npcBodies != null) {
            CONFIG.npcBodies.putIfAbsent("quatero:choso", TransplantConfig.defaultBodies().get("quatero:choso"));
        }
        KenjakuSounds.init();
        FabricDefaultAttributeRegistry.register(KENJAKU, KenjakuEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
            .register(e -> e.method_45421(KENJAKU_SPAWN_EGG));
        // Scales only damage whose source entity is a KenjakuEntity, for example 10 damage with a
        // multiplier of 1.5 becomes 15; all other damage passes through unchanged.
        Techniques.incomingDamageProvider((v, src, amount) ->
            src.method_5529() instanceof KenjakuEntity ? amount * CONFIG.kenjakuNpcDamageMul : amount
        );

        // Runs after CONFIG has been loaded, so these initializers see the configured values.
        TransplantTechnique.init();
        Vessels.init();

        // Shown names come from the transplant on the server; the client gets none.
        NameView.provider((p, orig) -> p.method_37908().field_9236 ? null :
            TransplantTechnique.shownName(p, orig));
        // Lent brain techniques are scaled by brainOutputMul, except inside one's own womb.
        Techniques.lendScaleProvider(e -> Techniques.lendMode(e) == Techniques.LendMode.BRAIN
            && (!Womb.inOwn(e) || KenjakuBreak.on("brainfree")) && !KenjakuBreak.on("brainout") ? CONFIG.brainOutputMul : 1f);
        // The womb damage types belong to this technique.
        Techniques.claimDamageTypes(TransplantTechnique.ID, List.of(
            "quatero:womb_sure", "quatero:womb_crush"));
        // Reports the worn body's technique, or NO_BODY.
        Techniques.bodyProvider(e -> {
            // Returns null for any entity whose home technique is not the transplant one.
            if (Techniques.home(e) != TransplantTechnique.INSTANCE) return null;
            var d = e.getAttached(DATA);
            // A missing attachment, no worn body or an empty technique id all report NO_BODY.
            if (d == null || d.body == null || d.body.technique().isEmpty()) return Techniques.NO_BODY;
            // The stored string is parsed as an identifier; when parsing fails the result is null
            // and NO_BODY is returned instead.
            var body = class_2960.method_12829(d.body.technique());
            return body != null ? body : Techniques.NO_BODY;
        });

        // Both handlers run at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(Womb::tickAll);
        ServerTickEvents.END_SERVER_TICK.register(KenjakuNet::tickState);

        // These classes keep static state, so it is cleared when the server stops and a later
        // world in the same process starts empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            TransplantTechnique.clear();
            Womb.clear();
            KenjakuEntity.clearAll();
        });

        commands();
    }

    /**
     * Registers /jjk kenjaku status, reset, cooldown, womb and wombend, gated by a level-2
     * requires check, plus a separate /jjkkenjaku forget root that has no requires check.
     */
    private static void commands() {
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register(
            (d, access, env) -> d.register(class_2170.method_9247("jjk")
                .then(class_2170.method_9247("kenjaku")
                    .requires(s -> s.method_9259(2))
                    .then(class_2170.method_9247("status")
                        .then(class_2170.method_9244("target", class_2186.method_9309()).executes(ctx -> {
                            // Builds a one-line report, for example "kenjaku body=self brain=[]
                            // hopWait=0 history=[] lent=-" for a target without a body that is not
                            // a class_1309, where lent is "-".
                            var t = class_2186.method_9313(ctx, "target");
                            var data = t.getAttached(DATA);
                            var line = data == null ? "kenjaku: none" :
                                "kenjaku body=" + (data.body == null ? "self" : data.body.name() + "/" + data.body.technique() + "/ce" + data.body.ceMax())
                                + " brain=" + data.brain.stream().map(KenjakuData.Brain::technique).toList()
                                + " hopWait=" + data.hopWait + " history=" + data.history
                                + " lent=" + (t instanceof class_1309 l ? Techniques.lendMode(l) + ":" + (Techniques.data(l) == null ? null : Techniques.data(l).lent) : "-");
                            ctx.getSource().method_9226(() -> class_2561.method_43470(line), false);
                            return 1;
                        })))
                    .then(class_2170.method_9247("reset")
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                            .executes(ctx -> {
                                TransplantTechnique.resetBody(class_2186.method_9315(ctx, "target"));
                                return 1;
                            })))
                    .then(class_2170.method_9247("cooldown")
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                            .executes(ctx -> {
                                // getAttachedOrCreate lets the cooldown reset work on a target
                                // that has no data yet.
                                class_2186.method_9315(ctx, "target").getAttachedOrCreate(DATA).hopWait = 0;
                                return 1;
                            })))
                    .then(class_2170.method_9247("womb")
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                            .executes(ctx -> Womb.openNow(
                                class_2186.method_9315(ctx, "target")) ? 1 : 0)))
                    .then(class_2170.method_9247("wombend")
                        .executes(ctx -> {
                            // Iterate a copy, since ending a womb can change ACTIVE.
                            for (var w : new java.util.ArrayList<>(Womb.ACTIVE.values()))
                                w.end(ctx.getSource().method_9211(), false);
                            // Returns 1 even when no womb was active.
                            return 1;
                        }))
                )
            )
        );

        // Acts on the command source's own player and accepts indices 0 to 20.
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register(
            (d, access, env) -> d.register(class_2170.method_9247("jjkkenjaku")
                .then(class_2170.method_9247("forget")
                    .then(class_2170.method_9244("index", IntegerArgumentType.integer(0, 20)).executes(ctx -> {
                        var p = ctx.getSource().method_9207();
                        // Returns 0 when there is no state for the player or when Brain.forget
                        // reports failure.
                        var st = TransplantTechnique.peek(p);
                        return st != null && Brain.forget(p, st, TransplantTechnique.data(p),
                            IntegerArgumentType.getInteger(ctx, "index")) ? 1 : 0;
                    })))
            )
        );
    }
}
