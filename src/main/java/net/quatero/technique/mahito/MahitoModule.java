/*
 * Registers Mahito's transfiguration technique: the transfigured body, the Mahito NPC, three
 * projectile types, a spawn egg, the soul wound effect and a per-entity data attachment are all
 * registered in static field initializers, so they exist as soon as the class loads, before init
 * runs. init then loads the config, registers attributes, imbue and spirit hooks and the damage
 * scaling, and starts the sound, technique and network helpers. It also adds a server-tick handler
 * that drives Humans each tick and sweeps stale soul and look state every 20 ticks, and a
 * server-stopped handler that empties the static caches. The jjk mahito command tree calls
 * straight into Humans, TransfigTechnique, Soul, Moves and Endonka for debugging.
 */
package net.quatero.technique.mahito;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.combat.Combat;
import net.quatero.domain.Imbue;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.boss.Bosses;
import net.minecraft.class_1291;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2277;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/** Mahito's transfiguration technique: entity types (including the drill / flick / repel
 * projectiles), the soul wound effect, per-entity data, tick hooks and debug commands. */
public final class MahitoModule implements TechniqueModule {
    /**
     * Holds defaults until init replaces it with the loaded file; anything that reads CONFIG
     * earlier, or keeps the old reference, sees the defaults.
     */
    public static TransfigConfig CONFIG = new TransfigConfig();

    /**
     * Body left behind by transfiguration: tracked within 8 chunks and updated every 2 ticks; init
     * adds its attributes and maps it to the transfiguration technique id through Spirits.read.
     */
    public static final class_1299<TransfiguredEntity> TRANSFIGURED = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("transfigured"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, TransfiguredEntity::new)
                    .dimensions(class_4048.method_18384(0.9f, 1.9f))
                    .trackRangeChunks(8).trackedUpdateRate(2).build());

    /**
     * Drill projectile: updated every tick, never saved with the world and not summonable by
     * command, so each one lasts only as long as the running server.
     */
    public static final class_1299<DrillEntity> DRILL = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("mahito_drill"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, DrillEntity::new)
                    .dimensions(class_4048.method_18385(0.5f, 0.5f))
                    .trackRangeChunks(8).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /**
     * Flick projectile: smallest hitbox of the three, with velocity updates forced every tick.
     */
    public static final class_1299<FlickEntity> FLICK = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("mahito_flick"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, FlickEntity::new)
                    .dimensions(class_4048.method_18385(0.3f, 0.3f))
                    .trackRangeChunks(8).trackedUpdateRate(1).forceTrackedVelocityUpdates(true)
                    .disableSaving().disableSummon().build());

    /**
     * Repel projectile: largest hitbox of the three but updated only every 10 ticks; like the
     * other projectiles it is neither saved nor summonable.
     */
    public static final class_1299<RepelEntity> REPEL = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("mahito_repel"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, RepelEntity::new)
                    .dimensions(class_4048.method_18385(1.0f, 1.0f))
                    .trackRangeChunks(8).trackedUpdateRate(10).disableSaving().disableSummon().build());

    /** Test/debug tap: refused instant counter. */
    public static int refusedInstants() { return Moves.refusedInstants; }

    /**
     * The Mahito NPC, tracked within 10 chunks; its attributes are registered in init and the
     * damage it deals is scaled there.
     */
    public static final class_1299<MahitoEntity> MAHITO = class_2378.method_10230(
            class_7923.field_41177, Quatero.id("mahito"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, MahitoEntity::new)
                    .dimensions(class_4048.method_18384(0.6f, 1.9f))
                    .trackRangeChunks(10).build());
    /**
     * Spawn egg for the NPC with its two egg colours; init adds it to an item group.
     */
    public static final class_1792 MAHITO_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("mahito_spawn_egg"), new class_1826(MAHITO, 0x7A8EA0, 0x2E2A30,
                    new class_1792.class_1793()));

    /**
     * Soul wound status effect, backed by Soul.Wound.
     */
    public static final class_1291 SOUL_WOUND =
            class_2378.method_10230(class_7923.field_41174, Quatero.id("soul_wound"), new Soul.Wound());

    /**
     * Per-entity Mahito data, written through MahitoData.CODEC, carried across death and created
     * with MahitoData::new when none is present yet.
     */
    public static final AttachmentType<MahitoData> DATA = AttachmentRegistry.<MahitoData>builder()
            .persistent(MahitoData.CODEC).copyOnDeath().initializer(MahitoData::new)
            .buildAndRegister(Quatero.id("mahito"));

    @Override
    public void init() {
        // Replaces the default config with the file loaded under the name idle_transfiguration,
        // before any of the hooks below can read it.
        CONFIG = QuateroConfig.load("idle_transfiguration", TransfigConfig.class);
        FabricDefaultAttributeRegistry.register(TRANSFIGURED, TransfiguredEntity.createAttributes());
        // Links the transfiguration technique id to an imbue colour and to Endonka.imbued as its
        // handler.
        Imbue.register(TransfigTechnique.ID, 0x8FC4D8, Endonka::imbued);
        Spirits.read(TRANSFIGURED, new Spirits.Read("transfigured", null, TransfigTechnique.ID));
        FabricDefaultAttributeRegistry.register(MAHITO, MahitoEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> e.method_45421(MAHITO_SPAWN_EGG));
        // Summon terms for the mahito id take their CE fraction and cooldown from
        // Bosses.CONFIG.jogo.
        Spirits.summonTerms(Quatero.id("mahito"), new Spirits.SummonTerms(
                Bosses.CONFIG.jogo.summonCeFraction,
                Bosses.CONFIG.jogo.summonCooldown));
        // damage dealt by the Mahito NPC is scaled by mahitoNpcDamageMul
        Techniques.incomingDamageProvider((v, src, amt) ->
                src.method_5529() instanceof MahitoEntity ? amt * CONFIG.mahitoNpcDamageMul : amt);
        // Helper initialisation; MahitoNet.init registers the listeners that resend cached looks
        // to new watchers.
        MahitoSounds.init();
        TransfigTechnique.init();
        MahitoNet.init();

        // Humans.tick runs every server tick, while the two sweeps run only when the tick counter
        // is a multiple of 20: at tick 40 they run, at tick 41 they do not.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            Humans.tick(s);
            if (s.method_3780() % 20 == 0) {
                // Soul.sweep receives the current tick count; MahitoNet.sweep drops look entries
                // whose entity is no longer alive.
                Soul.sweep(s.method_3780());
                MahitoNet.sweep(s);
            }
        });
        // These static caches outlive a server; clearing them on stop keeps entries keyed by
        // entity from one server out of the next one started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            TransfigTechnique.clear();
            Reshape.clear();
            Soul.clear();
            Humans.clear();
            MahitoNet.LOOKS.clear();
            MahitoEntity.clearAll();
        });

        commands();
    }

    private static void commands() {
        // Every subcommand sits under /jjk mahito behind one requires predicate with level 2, so
        // the check is made once for the whole subtree.
        CommandRegistrationCallback.EVENT.register((d, a, e) -> d.register(class_2170.method_9247("jjk")
                .then(class_2170.method_9247("mahito").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("status")
                                .then(class_2170.method_9244("target", class_2186.method_9309())
                                        .executes(c -> {
                                            // status takes any entity and only reports data when
                                            // it is living; otherwise it sends "mahito: not
                                            // living".
                                            var who = class_2186.method_9313(c, "target");
                                            String msg = who instanceof class_1309 lv
                                                    ? "mahito stock=" + Humans.data(lv).stock
                                                    + " active=" + Humans.active(lv).size() + " cap=" + Humans.cap(lv)
                                                    + " form=" + TransfigTechnique.form(lv)
                                                    + " distort=" + Soul.distortion(lv) + " wound=" + Soul.woundLevel(lv)
                                                    + " hp=" + lv.method_6032() + "/" + lv.method_6063()
                                                    : "mahito: not living";
                                            // Sends the status line back to the command source as
                                            // feedback; the command returns 1 in both cases.
                                            c.getSource().method_9226(() -> class_2561.method_43470(msg), false);
                                            return 1;
                                        })))
                        .then(class_2170.method_9247("stock")
                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                        .then(class_2170.method_9244("n", IntegerArgumentType.integer(0, 64))
                                                .executes(c -> {
                                                    // stock replaces the target's whole stock rather
                                                    // than adding to it.
                                                    var d_ = Humans.data(class_2186.method_9315(c, "target"));
                                                    d_.stock.clear();
                                                    // The argument is limited to 0..64 and is then
                                                    // capped by mhStockMax: n=5 with mhStockMax=4 gives
                                                    // 4 entries; n=0 leaves the stock empty.
                                                    int n_ = Math.min(IntegerArgumentType.getInteger(c, "n"), CONFIG.mhStockMax);
                                                    // Entries cycle 0,1,2,0,… so 4 entries are
                                                    // [0,1,2,0]; the command returns the count actually
                                                    // added.
                                                    for (int i = 0; i < n_; i++) d_.stock.add(i % 3);
                                                    return n_;
                                                }))))
                        .then(class_2170.method_9247("summon")
                                .then(class_2170.method_9244("owner", class_2186.method_9305())
                                        .then(class_2170.method_9244("variant", StringArgumentType.word())
                                                .suggests((c, b) -> class_2172.method_9253(
                                                        new String[]{"brute", "crawler", "lanky"}, b))
                                                .then(class_2170.method_9244("pos", class_2277.method_9737())
                                                        .then(class_2170.method_9244("yaw", FloatArgumentType.floatArg())
                                                                .executes(c -> summon(c, false))
                                                                .then(class_2170.method_9244("frozen", BoolArgumentType.bool())
                                                                        .executes(c -> summon(c, BoolArgumentType.getBool(c, "frozen")))))))))
                        .then(class_2170.method_9247("form")
                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                        .then(class_2170.method_9244("form", StringArgumentType.word())
                                                .suggests((c, b) -> class_2172.method_9253(
                                                        new String[]{"hand", "blade", "mace"}, b))
                                                .executes(c -> {
                                                    // The suggestions are hand, blade and mace, but any
                                                    // word is accepted; it is upper-cased and passed to
                                                    // Form.valueOf.
                                                    try {
                                                        TransfigTechnique.setForm(class_2186.method_9315(c, "target"),
                                                                TransfigTechnique.Form.valueOf(StringArgumentType.getString(c, "form").toUpperCase(Locale.ROOT)));
                                                    } catch (IllegalArgumentException ex) {
                                                        // An unknown name makes valueOf throw
                                                        // IllegalArgumentException, so the form stays as it
                                                        // was and the command returns 0.
                                                        return 0;
                                                    }
                                                    return 1;
                                                }))))
                        .then(class_2170.method_9247("zone")
                                .then(class_2170.method_9244("target", class_2186.method_9305()).executes(c -> {
                                    var p = class_2186.method_9315(c, "target");
                                    // Opens the zone by setting zoneUntil to the current server
                                    // tick plus zoneTicks: at tick 1000 with zoneTicks=200 it
                                    // lasts until tick 1200.
                                    Combat.state(p).zoneUntil =
                                            p.method_5682().method_3780() + Quatero.CONFIG.zoneTicks;
                                    return 1;
                                })))
                        // Test: force spirit form on (skipping the ready-up) or end it.
                        .then(class_2170.method_9247("spirit")
                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                        .then(class_2170.method_9244("on", BoolArgumentType.bool()).executes(c -> {
                                            var p = class_2186.method_9315(c, "target");
                                            var st = TransfigTechnique.state(p);
                                            if (BoolArgumentType.getBool(c, "on")) {
                                                // Opens the zone the same way as the zone
                                                // subcommand, before spirit form is attempted.
                                                Combat.state(p).zoneUntil =
                                                        p.method_5682().method_3780() + Quatero.CONFIG.zoneTicks;
                                                st.spiritReady = 0;                 // ready-up ignored for tests
                                                // Returns 1 only when Moves.spirit reports that
                                                // spirit form started, and 0 otherwise.
                                                return Moves.spirit(p, st, TransfigTechnique.now(p)) ? 1 : 0;
                                            }
                                            // With on=false the form is ended through endSpirit
                                            // with false, and the command always returns 1.
                                            Moves.endSpirit(p, st, false);
                                            return 1;
                                        }))))
                        // Test: force the domain open.
                        .then(class_2170.method_9247("domain")
                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                        .executes(c -> Endonka.openNow(
                                                class_2186.method_9315(c, "target")) ? 1 : 0))))));
    }

    /**
     * Shared by both summon forms; the shorter form, without the frozen argument, passes
     * frozen=false.
     */
    private static int summon(CommandContext<class_2168> c,
                              boolean frozen) throws CommandSyntaxException {
        var owner = class_2186.method_9315(c, "owner");
        // Matches case-insensitively and also accepts "1" and "2"; any other word, including
        // "brute" and misspellings, gives BRUTE.
        var variant = switch (StringArgumentType.getString(c, "variant").toUpperCase(Locale.ROOT)) {
            case "CRAWLER", "1" -> TransfiguredEntity.Variant.CRAWLER;
            case "LANKY", "2" -> TransfiguredEntity.Variant.LANKY;
            default -> TransfiguredEntity.Variant.BRUTE;
        };
        var pos = class_2277.method_9736(c, "pos");
        // Spawns in the owner's world at the given position and yaw, then sets frozen on the
        // returned body.
        Humans.spawn((class_3218) owner.method_37908(), owner, variant, pos,
                FloatArgumentType.getFloat(c, "yaw")).frozen = frozen;
        return 1;
    }
}
