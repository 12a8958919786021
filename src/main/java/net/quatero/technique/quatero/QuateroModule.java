/*
 * Registers the technique's game objects and commands. The entity types and the spawn egg register
 * as static initializers. init loads the config, runs the sound and technique setup, adds default
 * attributes for QUATERO, puts the egg in an item group, hooks player join and server stop, and
 * builds the /quatero command tree. Commands that act on a caster go through caster(), which
 * requires a living source that holds this technique. The debug subcommands record forced outcomes
 * in GambleDomain.FORCE and FORCE_COLOR, keyed by the caster's UUID, and the server-stop hook
 * clears both maps.
 */
package net.quatero.technique.quatero;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import java.util.Arrays;

/**
 * 秤の術式（パチンコ領域展開）のモジュール。
 * 設定・エンティティ・スポーンエッグ・コマンドを登録する。
 */
public final class QuateroModule implements TechniqueModule {

    /** init で QuateroConfig から読み込まれる設定 */
    public static final class Config {
        public double jackpotNormal = 0.24;
        public double jackpotHigh   = 0.55;
        public int ceilingSpins     = 30;
        public float costDomain     = 500f;
        public float costBall       = 20f;
        public float costShutter    = 60f;
        public float costPseudo     = 150f;
        public int domainMaxTicks   = 6000;
        public double barrierRadius = 14;
        public float gambleRefinement = 1.1f;
        public double stageRadius   = 30;
        public float roughBonusDamage     = 2f;
        public float handSignInterruptDamage = 6f;
        public int   noviceRoundSec = 60;
        public boolean noviceRoundBurnout = true;
    }
    /**
     * Defaults only. init swaps CONFIG for the object QuateroConfig.load returns for
     * "idle_death_gamble", so code that reads CONFIG before init sees these values.
     */
    public static Config CONFIG = new Config();
    /**
     * True in a development run or when the gametest system property is set to any value; it is
     * read by the debug branch's requires check each time a source is tested.
     */
    public static boolean DEBUG_COMMANDS = FabricLoader.getInstance().isDevelopmentEnvironment()
            || System.getProperty("fabric-api.gametest") != null;

    // 旧形式の永続データ。参加時に QuateroData.migrate で移行する。
    public static final AttachmentType<QuateroData> LEGACY_DATA = AttachmentRegistry.createPersistent(
            Quatero.id("data"), QuateroData.CODEC);

    /**
     * The barrier and shutter types disable saving, while the ball type is saved and keeps its
     * color through PachinkoBallEntity's nbt methods.
     */
    public static final class_1299<BarrierEntity> BARRIER = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("barrier"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, BarrierEntity::new)
                    .dimensions(class_4048.method_18385(1, 1)).trackRangeChunks(16).trackedUpdateRate(20)
                    .disableSaving().fireImmune().build());
    public static final class_1299<ShutterEntity> SHUTTER = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("shutter"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, ShutterEntity::new)
                    .dimensions(class_4048.method_18385(0.5f, 0.5f)).trackRangeChunks(8).trackedUpdateRate(2)
                    .disableSaving().fireImmune().build());
    /**
     * Tracked update rate 1, compared with 2 for shutters and 20 for barriers.
     */
    public static final class_1299<PachinkoBallEntity> BALL = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("pachinko_ball"),
            FabricEntityTypeBuilder.<PachinkoBallEntity>create(class_1311.field_17715, PachinkoBallEntity::new)
                    .dimensions(class_4048.method_18385(0.25f, 0.25f)).trackRangeChunks(8).trackedUpdateRate(1).build());
    /**
     * QUATERO is the only type here in creature spawn group field_6302; init registers its default
     * attributes from QuateroEntity.createAttributes.
     */
    public static final class_1299<QuateroEntity> QUATERO = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("quatero"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, QuateroEntity::new)
                    .dimensions(class_4048.method_18384(0.6f, 1.8f)).trackRangeChunks(10).build());
    /**
     * The egg uses QUATERO directly, so QUATERO must stay declared above it. Static fields
     * initialize in order, and a field declared later would still be null here.
     */
    public static final class_1792 QUATERO_SPAWN_EGG = class_2378.method_10230(
            class_7923.field_41178, Quatero.id("quatero_spawn_egg"),
            new class_1826(QUATERO, 0x2A2628, 0xF2D48A, new class_1792.class_1793()));

    /**
     * The default ballImpact does nothing; PachinkoBallEntity.method_5711 calls it for hit and
     * bounce statuses, and CLIENT is a public non-final field that other code can replace.
     */
    public interface ClientHook { default void ballImpact(PachinkoBallEntity b, boolean hit) {} }
    public static ClientHook CLIENT = new ClientHook() {};

    /**
     * One message shared by every caster() failure.
     */
    private static final SimpleCommandExceptionType NOT_QUATERO = new SimpleCommandExceptionType(
            class_2561.method_43470("秤の術式を持つ生き物として実行してください（/quatero grant、または execute as <秤NPC>）"));

    @Override
    public void init() {
        CONFIG = QuateroConfig.load("idle_death_gamble", Config.class);
        Quatero.particles("grain", "note", "paper", "heart");
        QuateroSounds.init();
        QuateroTechnique.init();
        // Registered during init, before any QUATERO entity can be created with its attributes.
        FabricDefaultAttributeRegistry.register(QUATERO, QuateroEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> e.method_45421(QUATERO_SPAWN_EGG));

        // 参加時に旧データを移行する
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> QuateroData.migrate(handler.field_14140));
        // Forced outcomes exist only in memory, so clearing them on stop keeps one server run's
        // forcing from carrying into a later run in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            GambleDomain.FORCE.clear();
            GambleDomain.FORCE_COLOR.clear();
        });

        // The whole tree requires permission level 2, and the debug branch also requires
        // DEBUG_COMMANDS.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) -> dispatcher.register(
                class_2170.method_9247("quatero").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("grant").then(class_2170.method_9244("targets", class_2186.method_9308()).executes(c -> {
                            // Runs once for each selected player; the player selector throws
                            // before this loop when nothing matches.
                            for (class_3222 p : class_2186.method_9312(c, "targets"))
                                Techniques.set(p, QuateroTechnique.ID);
                            // Feedback is also broadcast to operators, and the command returns 1
                            // however many players were changed.
                            c.getSource().method_9226(() -> class_2561.method_43470("付与しました"), true); return 1;
                        })))
                        .then(class_2170.method_9247("revoke").then(class_2170.method_9244("targets", class_2186.method_9308()).executes(c -> {
                            for (class_3222 p : class_2186.method_9312(c, "targets"))
                                Techniques.set(p, null);
                            c.getSource().method_9226(() -> class_2561.method_43470("剥奪しました"), true); return 1;
                        })))
                        .then(class_2170.method_9247("state").then(class_2170.method_9244("mode", StringArgumentType.word())
                                .suggests((c, b) -> { for (Spin.Machine m : Spin.Machine.values()) b.suggest(m.name().toLowerCase()); return b.buildFuture(); })
                                .executes(c -> setState(c, 70))
                                .then(class_2170.method_9244("spins", IntegerArgumentType.integer(0, 999)).executes(c -> setState(c, IntegerArgumentType.getInteger(c, "spins"))))))
                        .then(class_2170.method_9247("debug").requires(s -> DEBUG_COMMANDS)
                                .then(class_2170.method_9247("reach").then(class_2170.method_9244("type", StringArgumentType.word())
                                        .then(class_2170.method_9244("result", StringArgumentType.word())
                                                .executes(c -> forceReach(c, 0))
                                                .then(class_2170.method_9244("flags", IntegerArgumentType.integer(0, 255))
                                                        .executes(c -> forceReach(c, IntegerArgumentType.getInteger(c, "flags")))))))
                                .then(class_2170.method_9247("round").executes(c -> { QuateroTechnique.startRound(caster(c)); return 1; }))
                                .then(class_2170.method_9247("reset").executes(c -> { QuateroTechnique.debugReset(caster(c)); return 1; }))
                                .then(class_2170.method_9247("surge").executes(c -> { QuateroTechnique.debugSurge(caster(c)); return 1; }))
                                .then(class_2170.method_9247("color").then(class_2170.method_9244("color", StringArgumentType.word())
                                        .executes(c -> { try { GambleDomain.FORCE_COLOR.put(caster(c).method_5667(),
                                                Spin.Color.valueOf(c.getArgument("color", String.class).toUpperCase())); }
                                                catch (IllegalArgumentException e) { c.getSource().method_45068(class_2561.method_43470(Arrays.toString(Spin.Color.values()).toLowerCase())); return 0; } return 1; }))))
                        .then(class_2170.method_9247("ce").then(class_2170.method_9244("value", FloatArgumentType.floatArg(0)).executes(c -> {
                            // The new value is capped only at d.max(), since floatArg(0) already
                            // rejects negatives; for example, 9999 with a max of 500 stores 500,
                            // and burnout is reset before sync.
                            var e = caster(c); var d = Techniques.data(e); d.ce = Math.min(d.max(), FloatArgumentType.getFloat(c, "value")); d.burnout = 0;
                            QuateroTechnique.sync(e); return 1;
                        })))));
    }

    /**
     * The source must be a living entity whose technique is QuateroTechnique.INSTANCE. The console,
     * or an entity with any other technique, gets NOT_QUATERO.
     */
    private static class_1309 caster(CommandContext<class_2168> c) throws CommandSyntaxException {
        if (c.getSource().method_9229() instanceof class_1309 p
                && Techniques.of(p) == QuateroTechnique.INSTANCE) return p;
        throw NOT_QUATERO.create();
    }
    private static int forceReach(CommandContext<class_2168> c, int flags) throws CommandSyntaxException {
        Spin.Reach reach;
        // The reach type is parsed before caster runs, so an unknown type lists the Reach names
        // and returns 0 even for a console source.
        try { reach = Spin.Reach.valueOf(c.getArgument("type", String.class).toUpperCase()); }
        catch (IllegalArgumentException e) { c.getSource().method_45068(class_2561.method_43470(Arrays.toString(Spin.Reach.values()).toLowerCase())); return 0; }
        // The result is matched exactly and case-sensitively: "win" gives 1, "revival" gives 2,
        // and anything else, including "Win", gives 0.
        int res = switch (c.getArgument("result", String.class)) { case "win" -> 1; case "revival" -> 2; default -> 0; };
        // Stores {reach ordinal, result code, flags} under the caster's UUID.
        GambleDomain.FORCE.put(caster(c).method_5667(), new int[]{reach.ordinal(), res, flags});
        return 1;
    }
    private static int setState(CommandContext<class_2168> cm, int spins) throws CommandSyntaxException {
        // caster runs first, so a wrong source fails before the mode is parsed.
        var p = caster(cm); var st = QuateroTechnique.state(p);
        try { st.machine = Spin.Machine.valueOf(cm.getArgument("mode", String.class).toUpperCase()); }
        catch (IllegalArgumentException e) { cm.getSource().method_45068(class_2561.method_43470("normal / kakuhen / jitan / senpuku")); return 0; }
        // Only machines whose fast() is true keep the spin count; for example, spins 50 stores 50
        // for a fast machine and 0 for any other.
        st.jitanLeft = st.machine.fast() ? spins : 0; QuateroTechnique.sync(p);
        cm.getSource().method_45068(class_2561.method_43470("台の状態: " + st.machine.name()));
        return 1;
    }
}
