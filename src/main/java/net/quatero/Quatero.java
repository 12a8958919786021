/*
 * Entry point of the mod: onInitialize loads the config, registers particles, calls each
 * subsystem's init and every "quatero:technique" entrypoint module, then wires network receivers,
 * a server-tick handler, player, damage and lifecycle hooks, block-interaction blocks and the /jjk
 * command tree. Static fields register the attachments, the floor block, the barrier entity type
 * and a sound when the class is first loaded. Packet handlers parse and validate on the receiving
 * thread, then hand the work to server.execute so game state only changes on the server thread. A
 * small delay queue is filled by later(), drained once per server tick by runLater() and emptied
 * when the server stops.
 */
package net.quatero;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.fabricmc.loader.api.FabricLoader;
import net.quatero.combat.Balance;
import net.quatero.combat.Combat;
import net.quatero.combat.FightMode;
import net.quatero.domain.Clash;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.entity.JujutsuNpc;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.Cooldowns;
import net.quatero.jujutsu.CreativeTools;
import net.quatero.jujutsu.Duel;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Look;
import net.quatero.jujutsu.NoJump;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_4970;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_8103;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Quatero implements ModInitializer {

    /**
     * Namespace for every id() call and the logger name, so registry keys and translation keys
     * built from ids share it.
     */
    public static final String MOD_ID = "quatero";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /** 任意のトレースフック（未設定なら null）。 */
    public static BiConsumer<String, Object[]> trace;

    /** 主要チューニング値。起動時に読み込む。 */
    public static QuateroConfig CONFIG = new QuateroConfig();

    // ===== Attachments =====
    public static final AttachmentType<JujutsuData> JUJUTSU = AttachmentRegistry.<JujutsuData>builder()
            .persistent(JujutsuData.CODEC)
            .copyOnDeath()
            .initializer(JujutsuData::new)
            .buildAndRegister(id("jujutsu"));

    /** 領域からの戻り先。 */
    public static final AttachmentType<DomainManager.Return> DOMAIN_RETURN =
            AttachmentRegistry.<DomainManager.Return>createPersistent(id("domain_return"),
                    DomainManager.Return.CODEC);

    // ===== Content =====
    /** 領域の床。壊せず、何も落とさず、描画されず、モブも湧かない。 */
    public static final class_2248 FLOOR =
            class_2378.method_10230(class_7923.field_41175,
                    id("domain_floor"), new class_2248(
                            class_4970.class_2251.method_9637()
                                    .method_9629(-1.0F, 3_600_000.0F)
                                    .method_42327()
                                    .method_22488()
                                    .method_26235((s, w, p, t) -> false)) {
                        // The anonymous subclass overrides method_9604 to return one fixed
                        // constant for every state, ignoring the state argument.
                        @Override
                        public class_2464 method_9604(class_2680 state) {
                            return class_2464.field_11455;
                        }
                    });

    /** 領域の境界になるエンティティ。 */
    public static final class_1299<DomainBarrierEntity> DOMAIN_BARRIER =
            class_2378.method_10230(class_7923.field_41177,
                    id("domain_barrier"),
                    FabricEntityTypeBuilder.<DomainBarrierEntity>create(class_1311.field_17715,
                                    DomainBarrierEntity::new)
                            .dimensions(class_4048.method_18385(1.0F, 1.0F))
                            .trackRangeChunks(16).trackedUpdateRate(20)
                            .disableSaving().disableSummon().fireImmune()
                            .build());

    /** 焼き切れの効果音。 */
    public static final class_3414 BURNOUT = sound("burnout");

    /** 登録済みのパーティクルID。 */
    public static final List<String> PARTICLES = new ArrayList<>();

    /** パーティクルを登録する。 */
    public static void particles(final String... names) {
        // Each name is registered under the mod namespace and then appended to PARTICLES, so the
        // list keeps the order of the calls.
        for (final String n : names) {
            class_2378.method_10230(class_7923.field_41180,
                    id(n), FabricParticleTypes.simple(true));
            PARTICLES.add(n);
        }
    }

    /** 効果音を登録する。 */
    public static class_3414 sound(final String name) {
        // The registry key and the id handed to method_47908 come from the same id(name), so both
        // carry the same identifier.
        return class_2378.method_10230(class_7923.field_41172, id(name),
                class_3414.method_47908(id(name)));
    }

    /**
     * Every content id uses the mod namespace. For example, "spark" becomes quatero:spark.
     */
    public static class_2960 id(final String path) {
        return new class_2960(MOD_ID, path);
    }

    /**
     * Unlike HIDDEN_TECHNIQUE, this message is a literal string with the id appended rather than a
     * translation key.
     */
    private static final DynamicCommandExceptionType UNKNOWN_TECHNIQUE =
            new DynamicCommandExceptionType(
                    id -> class_2561.method_43470("不明な術式: " + id));

    /** 選択できない術式を指定したときのエラー。 */
    public static final DynamicCommandExceptionType HIDDEN_TECHNIQUE =
            new DynamicCommandExceptionType(
                    id -> class_2561.method_43469(
                            "commands.quatero.technique.hidden", String.valueOf(id)));

    /**
     * left is a one-element array so runLater can count it down in place, since a record's fields
     * cannot be reassigned.
     */
    private record Later(int[] left, Runnable r) {}

    /**
     * Pending delayed tasks in scheduling order; cleared on SERVER_STOPPED so no task carries over
     * into the next server run.
     */
    private static final List<Later> LATER = new ArrayList<>();

    @Override
    public void onInitialize() {
        // Replaces the default instance before any init call below, so only code running before
        // onInitialize sees the defaults.
        CONFIG = QuateroConfig.load();
        Balance.init();

        // ---- Particles ----
        particles("spark", "glint", "smoke", "shard");

        Combat.init();
        FightMode.init();
        Clash.init();
        // A technique is a content module discovered from its entrypoint, not a name in core code.
        for (TechniqueModule m
                : FabricLoader.getInstance().getEntrypoints("quatero:technique", TechniqueModule.class)) {
            // Modules initialize in the order the loader returns the entrypoints, after Combat,
            // FightMode and Clash and before BlockCutter and the rest.
            m.init();
        }
        BlockCutter.init();
        Duel.init();
        CreativeTools.init();
        QuateroTab.init();
        Look.init();

        // 術式キーの入力受信: index を技のスロットへ対応づける
        ServerPlayNetworking.registerGlobalReceiver(Net.INPUT, (server, player, handler, buf, responder) -> {
            // Packet layout is slot index, then two booleans; reads must follow the order the
            // client writes them.
            final int index = buf.method_10816();
            final boolean pressed = buf.readBoolean();
            final boolean held = buf.readBoolean();
            // Out-of-range indices are dropped before the array lookup, so a malformed packet
            // cannot throw; with four slots, index 4 or -1 is ignored.
            if (index < 0 || index >= Technique.Slot.values().length) return;
            final Technique.Slot slot = Technique.Slot.values()[index];
            // The receiver runs off the server thread, so the input is queued onto the server
            // thread instead of touching the player here.
            server.execute(() -> Techniques.playerInput(player, slot, pressed, held));
        });

        // 機能の施錠理由の問い合わせに答える（最大16件）
        ServerPlayNetworking.registerGlobalReceiver(Net.HELP_GATES_REQ,
                (server, player, handler, buf, responder) -> {
                    // The client-supplied count is capped at 16: a claim of 100 reads only 16
                    // strings, and a negative count reads none.
                    final int count = Math.min(buf.method_10816(), 16);
                    final List<String> queries = new ArrayList<>();
                    for (int i = 0; i < count; i++) queries.add(buf.method_10800(96));
                    server.execute(() -> {
                        // A LinkedHashMap keeps the query order in the reply; a repeated query
                        // string collapses into one entry.
                        final Map<String, class_2561> answers = new LinkedHashMap<>();
                        for (final String q : queries) {
                            final class_2561 reason = Techniques.featureLocked(player, q);
                            // Only queries with a non-null reason are answered, so an empty reply
                            // means none of the queried features is locked.
                            if (reason != null) answers.put(q, reason);
                        }
                        Net.send(player, Net.HELP_GATES, b -> {
                            // Reply layout is the entry count followed by string and text pairs,
                            // in the map's insertion order.
                            b.method_10804(answers.size());
                            answers.forEach((q, r) -> {
                                b.method_10814(q);
                                b.method_10805(r);
                            });
                        });
                    });
                });

        // 戦闘の操作の入力受信
        ServerPlayNetworking.registerGlobalReceiver(Net.COMBAT, (server, player, handler, buf, responder) -> {
            final int index = buf.method_10816();
            // seq is read as a signed byte, so it arrives in the range -128 to 127.
            final int seq = buf.readByte();
            final boolean held = buf.readBoolean();
            // Same bounds check as the technique input: an unknown move index is ignored before
            // any lookup.
            if (index < 0 || index >= Combat.Move.values().length) return;
            final Combat.Move move = Combat.Move.values()[index];
            server.execute(() -> Combat.playerInput(player, move, seq, held));
        });

        // ---- Server tick ----
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Order within a tick: domains, combat, techniques, then delayed tasks, so tasks see
            // the state after this tick's updates.
            DomainManager.tick(server);
            Combat.tick(server);
            Techniques.tick(server);
            runLater();
        });

        Cooldowns.init();

        // ---- Player lifecycle ----
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // All three calls receive the same connection field, in this order.
            DomainManager.rescueLater(handler.field_14140);
            DomainManager.onJoin(handler.field_14140);
            Techniques.sync(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> DomainManager.onDisconnect(handler.field_14140));

        // 領域の次元の外でリスポーンしたら、そのプレイヤーの領域の記録を忘れる
        ServerPlayerEvents.AFTER_RESPAWN.register(
                (oldPlayer, newPlayer, alive) -> {
                    // The world key is compared by reference against DomainManager.WORLD; only a
                    // respawn outside that world forgets the record, keyed by method_5667.
                    if (newPlayer.method_37908().method_27983() != DomainManager.WORLD) {
                        DomainManager.forget(newPlayer.method_5667());
                    }
                });

        // 領域を見ている側が関わる被害は、タグ付きの被害を除いて遮断する
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(
                (e, src, amount) -> src.method_48789(class_8103.field_42242)
                        || (!DomainManager.viewing(e) && !DomainManager.viewing(src.method_5529())));

        ServerEntityEvents.ENTITY_LOAD.register(
                DomainManager::onEntityLoad);

        ServerLifecycleEvents.SERVER_STARTED.register(server -> DomainManager.onStarted());
        ServerLifecycleEvents.SERVER_STOPPING.register(DomainManager::endAll);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Static state of each system is reset once the server stops, so a later server in the
            // same process starts empty.
            DomainManager.clear();
            Combat.clear();
            FightMode.clear();
            LATER.clear();
            NoJump.clear();
        });

        // ---- 領域の次元ではブロックを殴れず、使えない ----
        AttackBlockCallback.EVENT.register((player, world, hand, pos, dir) ->
                world.method_27983() == DomainManager.WORLD ? class_1269.field_5814 : class_1269.field_5811);
        // Inside DomainManager.WORLD both block callbacks return field_5814; in any other world
        // they return field_5811.
        UseBlockCallback.EVENT.register((player, world, hand, hit) ->
                world.method_27983() == DomainManager.WORLD ? class_1269.field_5814 : class_1269.field_5811);

        // ---- Commands: /jjk ----
        CommandRegistrationCallback.EVENT.register((dp, ctx, env) -> dp.register(class_2170.method_9247("jjk")
                .requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("technique")
                        .then(class_2170.method_9247("set")
                                .then(class_2170.method_9244("targets", class_2186.method_9306())
                                        .then(class_2170.method_9244("id", class_2232.method_9441())
                                                .suggests((c, b) -> class_2172.method_9270(
                                                        Techniques.selectableIds(), b))
                                                .executes(c -> {
                                                    final class_2960 id = class_2232.method_9443(c, "id");
                                                    // The existence check comes first, so an id that
                                                    // does not exist reports the unknown error rather
                                                    // than the hidden one.
                                                    if (Techniques.get(id) == null) throw UNKNOWN_TECHNIQUE.create(id);
                                                    if (!Techniques.selectable(id)) {
                                                        throw HIDDEN_TECHNIQUE.create(id);
                                                    }
                                                    return setTechnique(c.getSource(),
                                                            class_2186.method_9317(c, "targets"), id);
                                                }))))
                        .then(class_2170.method_9247("clear")
                                .then(class_2170.method_9244("targets", class_2186.method_9306())
                                        .executes(c -> setTechnique(c.getSource(),
                                                class_2186.method_9317(c, "targets"), null)))))
                .then(class_2170.method_9247("ce")
                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                .then(class_2170.method_9244("value", FloatArgumentType.floatArg(0))
                                        .executes(c -> {
                                            // Non-living targets are skipped and not counted, so
                                            // the feedback and return value count only class_1309
                                            // entities.
                                            int n = 0;
                                            for (class_1297 e : class_2186.method_9317(c, "targets")) {
                                                if (e instanceof class_1309 le) {
                                                    JujutsuData jd = le.getAttachedOrCreate(JUJUTSU);
                                                    // floatArg(0) already rejects negatives; the upper
                                                    // end is clamped per entity, e.g. value 500 with
                                                    // max() 200 stores 200.
                                                    jd.ce = Math.min(jd.max(), FloatArgumentType.getFloat(c, "value"));
                                                    jd.burnout = 0;
                                                    // Only class_3222 targets are synced after the
                                                    // change; burnout is reset for every counted target.
                                                    if (le instanceof class_3222 sp) Techniques.sync(sp);
                                                    n++;
                                                }
                                            }
                                            // A final copy of n is needed because the feedback
                                            // lambda cannot capture the mutated counter.
                                            final int count = n;
                                            c.getSource().method_9226(
                                                    () -> class_2561.method_43470("呪力を設定しました（" + count + "体）"), true);
                                            return count;
                                        }))))
                .then(class_2170.method_9247("fight")
                        .then(class_2170.method_9244("a", class_2186.method_9306())
                                .then(class_2170.method_9244("b", class_2186.method_9309())
                                        .executes(c -> {
                                            class_1297 target = class_2186.method_9313(c, "b");
                                            // If "b" is not a class_1309, the command returns 0
                                            // without sending any feedback.
                                            if (!(target instanceof class_1309 foe)) return 0;
                                            int n = 0;
                                            for (class_1297 e : class_2186.method_9317(c, "a")) {
                                                // The foe itself and non-living entities in "a" are
                                                // skipped and not counted.
                                                if (e == foe || !(e instanceof class_1309 le)) continue;
                                                // MOB は相手を狙い、相手が MOB なら最初の一体を狙い返す
                                                if (le instanceof class_1308 mob) {
                                                    JujutsuNpc.provoke(mob, foe);
                                                }
                                                // The foe is provoked only toward the first counted
                                                // attacker: with three mobs in "a" and a mob foe,
                                                // all three target the foe but it targets only the
                                                // first.
                                                if (n == 0 && foe instanceof class_1308 mobF) {
                                                    JujutsuNpc.provoke(mobF, le);
                                                }
                                                n++;
                                            }
                                            final int count = n;
                                            final String name = foe.method_5477().getString();
                                            c.getSource().method_9226(
                                                    () -> class_2561.method_43470(
                                                            count + "体を " + name + " と戦わせました"), true);
                                            return count;
                                        }))))
                .then(class_2170.method_9247("cast")
                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                .then(class_2170.method_9244("slot", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            for (Technique.Slot s : Technique.Slot.values()) {
                                                // Suggestions are the lowercased enum names; the "+"
                                                // suffix that cast accepts is never suggested.
                                                b.suggest(s.name().toLowerCase());
                                            }
                                            return b.buildFuture();
                                        })
                                        .executes(c -> cast(c, -1))
                                        .then(class_2170.method_9244("release", IntegerArgumentType.integer(0, 1200))
                                                .executes(c -> cast(c,
                                                        IntegerArgumentType.getInteger(c, "release")))))))));
    }

    /** スロットのキー入力を再現する。末尾の "+" は入力の第2フラグを立て、
     *  release を指定するとその tick 数の後に離す。 */
    private static int cast(final CommandContext<class_2168> c, final int release)
            throws CommandSyntaxException {
        // Parses the slot word, presses it on every living target, and optionally schedules a
        // matching release through the delay queue.
        String name = StringArgumentType.getString(c, "slot");
        // A trailing "+" is stripped and passed as the fourth argument on both press and release,
        // e.g. "skill_1+" gives SKILL_1 with the flag set.
        final boolean dominant = name.endsWith("+");
        if (dominant) name = name.substring(0, name.length() - 1);
        final Technique.Slot s;
        try {
            // valueOf needs the exact constant name, so the word is uppercased first; anything
            // else becomes UNKNOWN_SLOT.
            s = Technique.Slot.valueOf(name.toUpperCase());
        } catch (final IllegalArgumentException e) {
            throw UNKNOWN_SLOT.create(name);
        }
        int n = 0;
        for (final class_1297 e : class_2186.method_9317(c, "targets")) {
            if (!(e instanceof class_1309 le)) continue;
            Techniques.input(le, s, true, dominant);
            // Without a release argument the value is -1 and no release is scheduled; release 0
            // fires on the next runLater pass.
            if (release >= 0) later(release, () -> {
                // The release is skipped for an entity whose method_31481() is true when the task
                // runs.
                if (!le.method_31481()) Techniques.input(le, s, false, dominant);
            });
            n++;
        }
        final int count = n;
        c.getSource().method_9226(
                () -> class_2561.method_43470(s.name().toLowerCase() + " を入力しました（" + count + "体）"), true);
        // Returns the number of living targets that received the press.
        return n;
    }

    /** ticks 後にサーバーティック上で r を実行する。 */
    public static void later(final int ticks, final Runnable r) {
        // The counter starts at ticks; runLater runs the task on its (ticks+1)th pass, and zero or
        // negative ticks run on the first pass.
        LATER.add(new Later(new int[] {ticks}, r));
    }

    /**
     * Declared after cast, but as a static field it is initialized when the class loads, before
     * any command can run.
     */
    private static final DynamicCommandExceptionType UNKNOWN_SLOT =
            new DynamicCommandExceptionType(
                    s -> class_2561.method_43470("不明なスロット: " + s + "（domain / skill_1〜skill_4）"));

    private static void runLater() {
        // Iterates over a copy so tasks that call later() during the drain do not disturb the
        // loop; new tasks wait for the next pass.
        for (final Later later : new ArrayList<>(LATER)) {
            // Pre-decrement then test: later(2) goes 2→1, 1→0, then 0→-1 and runs on the third
            // pass.
            if (--later.left()[0] < 0) {
                // Removed before running, so a task that reschedules itself through later() adds a
                // fresh entry instead of staying in the queue.
                LATER.remove(later);
                later.r().run();
            }
        }
    }

    /**
     * Applies the technique id to every living target, where a null id comes from the clear
     * subcommand, and reports how many were changed.
     */
    private static int setTechnique(final class_2168 src,
                                    final Collection<? extends class_1297> targets, final class_2960 id) {
        int n = 0;
        for (final class_1297 e : targets) {
            if (e instanceof class_1309 le) {
                // Non-living entities in the selection are skipped and not counted.
                Techniques.set(le, id);
                n++;
            }
        }
        final int count = n;
        // The display name is the translation key "technique.<namespace>.<path>". For example,
        // quatero:sample becomes technique.quatero.sample.
        final class_5250 name = id == null
                ? class_2561.method_43470("なし")
                : class_2561.method_43471("technique." + id.method_12836() + "." + id.method_12832());
        // The feedback joins the literal count text with the technique's name, or with "なし" when
        // clearing.
        src.method_9226(() -> class_2561.method_43470("術式を設定しました（" + count + "体）: ").method_10852(name), true);
        return n;
    }
}
