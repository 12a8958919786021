/*
 * Wires the Deadly Sentencing technique into the game. Static fields register the gavel and NPC
 * entity types and the spawn egg, and init loads the config and then hooks sounds, the technique,
 * penalties, deeds and networking into shared technique hooks and server events. Damage is
 * filtered in two places: damage from the NPC is scaled by a config multiplier, and the
 * allow-damage event cancels hits while a court keeps the peace, shoving the attacker back through
 * stopShort, or else records the hit as a deed. A server tick loop drives penalties and a periodic
 * network sweep, and server stop clears the module-wide stores. The /jjk higuruma command tree at
 * permission level 2 lets operators add and list deeds, open, end and steer courts, and apply
 * penalties directly.
 */
package net.quatero.technique.higuruma;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.QuateroConfig;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.quatero.technique.gojo.Infinity;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * Deadly Sentencing module: registers the gavel, the Higuruma NPC and its spawn egg, hooks the damage, gate,
 * tick, entity load and shutdown events, and adds the /jjk higuruma admin commands.
 */
public final class HigurumaModule implements TechniqueModule {
    /**
     * Starts as a default instance and is replaced in init by the loaded config; the lambdas and
     * BLOCK_RULE read this field on each call, so after init they see the loaded values.
     */
    public static SentencingConfig CONFIG = new SentencingConfig();

    /**
     * Gavel type: a 0.6 cube tracked within 8 chunks with an update every tick and forced velocity
     * updates, which the client needs to move it along its velocity; it is neither saved nor
     * summonable by command.
     */
    public static final class_1299<GavelEntity> GAVEL = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("higuruma_gavel"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, GavelEntity::new)
                    .dimensions(class_4048.method_18385(0.6f, 0.6f)).trackRangeChunks(8).trackedUpdateRate(1)
                    .forceTrackedVelocityUpdates(true).disableSaving().disableSummon().build());

    /**
     * NPC type, 0.6 wide and 1.8 tall, tracked within 10 chunks.
     */
    public static final class_1299<HigurumaEntity> HIGURUMA = class_2378.method_10230(class_7923.field_41177,
            Quatero.id("higuruma"),
            FabricEntityTypeBuilder.create(class_1311.field_6302, HigurumaEntity::new)
                    .dimensions(class_4048.method_18384(0.6f, 1.8f)).trackRangeChunks(10).build());

    /**
     * Spawn egg for the NPC type with fixed base and spot colours.
     */
    public static final class_1792 HIGURUMA_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178,
            Quatero.id("higuruma_spawn_egg"),
            new class_1826(HIGURUMA, 0x1B1D24, 0xC9A048,
                    new class_1792.class_1793()));

    /// Toggle for Higuruma's block damage, exposed through the shared block rule.
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkHigurumaBlockDamage",
            () -> CONFIG.higurumaBlockDamage, v -> CONFIG.higurumaBlockDamage = v);

    @Override
    public void init() {
        // Loaded first in init, before any hook below is registered.
        CONFIG = QuateroConfig.load("deadly_sentencing", SentencingConfig.class);
        FabricDefaultAttributeRegistry.register(HIGURUMA, HigurumaEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> e.method_45421(HIGURUMA_SPAWN_EGG));
        // Applies only when the source entity is a Higuruma NPC; for example, 8 damage with a
        // multiplier of 0.5 becomes 4.
        Techniques.incomingDamageProvider((v, src, amount) -> src.method_5529() instanceof HigurumaEntity
                ? amount * CONFIG.higurumaNpcDamageMul : amount);

        HigurumaSounds.init();
        SentencingTechnique.init();
        // chain the penalty seal onto the existing Infinity sealer
        var chain = Infinity.SEALER;
        // The previous sealer is captured in chain before the field is replaced, so both checks
        // apply; reading Infinity.SEALER inside the lambda would instead call the new lambda
        // itself.
        Infinity.SEALER = e -> chain.test(e) || Penalties.seals(e);
        Deeds.init();
        HigurumaNet.init();

        // Any slot is locked while Penalties gives a lock reason; a null reason means unlocked.
        Techniques.gateProvider(new Techniques.GateProvider() {
            @Override
            public @Nullable class_2561 locked(class_1309 p, Technique.Slot s, boolean alt) {
                return Penalties.locked(p);
            }

            @Override
            public void denied(class_1309 p, Technique.Slot s, boolean alt, class_2561 why) {
                // Penalty feedback runs only while a penalty lock is active for this entity, not
                // for denials with no such lock.
                if (Penalties.locked(p) != null) Penalties.denied(p);
            }
        });
        // The court decides input locks per entity, slot and alt flag.
        Techniques.inputLock((p, s, alt) -> Court.inputLocked(p, s, alt));
        // while a court keeps the peace for victim or attacker, damage is stopped unless its type bypasses it
        var dmg = ServerLivingEntityEvents.ALLOW_DAMAGE;
        // Returning false cancels the damage. Damage whose type carries the bypass tag always
        // passes; otherwise the court check covers both the victim and the source entity.
        dmg.register((v, src, amount) -> {
            if (!src.method_48789(class_8103.field_42242)
                    && (Court.peace(v) || Court.peace(src.method_5529()))) {
                stopShort(v, src);
                return false;
            }
            // Deeds only sees damage that got past the court check.
            Deeds.onHurt(v, src, amount);
            return true;
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            Penalties.tick(s);
            // Network sweep once every 40 server ticks.
            if (s.method_3780() % 40 == 0) HigurumaNet.sweep(s);
        });
        // Penalties is told of each entity as it loads, so it can act on entities already under a
        // penalty.
        ServerEntityEvents.ENTITY_LOAD.register((ent, w) -> Penalties.loaded(ent));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            // Static stores are emptied on server stop, so no deeds, penalties, technique state,
            // looks or NPCs carry over into a later server in the same process.
            Deeds.clear();
            Penalties.clear();
            SentencingTechnique.clear();
            HigurumaNet.LOOKS.clear();
            net.quatero.technique.higuruma.HigurumaEntity.clearAll();
        });
        commands();
    }

    /// Counts a blocked hit and, for a direct attacker within 6 blocks, shoves the attacker back with sound and effect.
    static void stopShort(class_1309 v, class_1282 src) {
        // Counted for every blocked hit, even when no shove follows.
        Court.blocked++;
        // 36.0 is a squared distance, so the shove reaches attackers up to 6 blocks away.
        if (src.method_5529() == null || src.method_5526() != src.method_5529() // no attacker or an indirect hit
                || src.method_5529().method_5858(v) > 36.0) return;
        // Horizontal vector from victim to attacker, with y zeroed.
        var shove = src.method_5529().method_19538().method_1020(v.method_19538()).method_18805(1, 0, 1);
        // attacker straight above or below: no horizontal direction to shove along
        if (shove.method_1027() < 1e-4) return;
        // For example, an attacker 3 blocks east gives (3, 0, 0), normalised and scaled to (0.55,
        // 0, 0), then pushed with a lift of 0.12.
        shove = shove.method_1029().method_1021(0.55);
        src.method_5529().method_5762(shove.field_1352, 0.12, shove.field_1350);
        src.method_5529().field_6037 = true;
        HigurumaSounds.play(v, HigurumaSounds.STOP, 0.9f, 1.0f);
        // The effect direction is the shove reversed, so it points from the attacker toward the
        // victim.
        if (v.method_37908() instanceof class_3218 sw)
            HigurumaNet.fxAt(sw, v.method_19538().method_1031(0, v.method_17682() * 0.6, 0), HigurumaNet.FX_STOP, 0, shove.method_1021(-1.0));
    }

    // ===== /jjk higuruma — admin commands (permission level 2) =====
    static final String[] TYPES = Arrays.stream(Deeds.Type.values()).map(Deeds.Type::key).toArray(String[]::new);

    /**
     * Registered on each command registration event. Each executes returns 1 on success and 0 when
     * a target is not living, no court applies or the input is rejected.
     */
    private static void commands() {
        CommandRegistrationCallback.EVENT.register((d, access, env) -> d.register(
                class_2170.method_9247("jjk").then(class_2170.method_9247("higuruma").requires(s -> s.method_9259(2))
                        .then(class_2170.method_9247("deed").then(class_2170
                                .method_9244("target", class_2186.method_9309())
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .suggests((c, b) -> class_2172.method_9253(TYPES, b))
                                        .executes(c -> deed(c.getSource(),
                                                class_2186.method_9313(c, "target"),
                                                StringArgumentType.getString(c, "type"), true, true))
                                        .then(class_2170.method_9244("witness", BoolArgumentType.bool())
                                                .then(class_2170.method_9244("result", BoolArgumentType.bool())
                                                        .executes(c -> deed(c.getSource(),
                                                                class_2186.method_9313(c, "target"),
                                                                StringArgumentType.getString(c, "type"),
                                                                BoolArgumentType.getBool(c, "witness"),
                                                                BoolArgumentType.getBool(c, "result"))))))))
                        .then(class_2170.method_9247("deeds").then(class_2170
                                .method_9244("target", class_2186.method_9309())
                                .executes(c -> {
                                    // Lists each record as its type key, then +w if witnessed, +r
                                    // if it had a result, then x and the count; a witnessed record
                                    // with a count of 2 prints as the key followed by +wx2.
                                    var e = class_2186.method_9313(c, "target");
                                    var sb = new StringBuilder("deeds " + e.method_5477().getString() + ":");
                                    for (var df : Deeds.of(e.method_5667()))
                                        sb.append(' ').append(df.type.key()).append(df.witness ? "+w" : "")
                                                .append(df.result ? "+r" : "").append('x').append(df.count);
                                    c.getSource().method_9226(() -> class_2561.method_43470(sb.toString()), false);
                                    // The command result is the number of records, fetched from
                                    // Deeds a second time.
                                    return Deeds.of(e.method_5667()).size();
                                })))
                        .then(class_2170.method_9247("court").then(class_2170
                                .method_9244("prosecutor", class_2186.method_9309())
                                .then(class_2170.method_9244("defendant", class_2186.method_9309())
                                        .executes(c -> {
                                            // Both entities must be living; the result is 1 only
                                            // if Court.open produced a court.
                                            if (class_2186.method_9313(c, "prosecutor") instanceof class_1309 p
                                                    && class_2186.method_9313(c, "defendant") instanceof class_1309 df)
                                                return Court.open(p, df) != null ? 1 : 0;
                                            return 0;
                                        }))))
                        // abort the player's court, whether the player owns it or is in it
                        .then(class_2170.method_9247("end").then(class_2170
                                .method_9244("player", class_2186.method_9305())
                                .executes(c -> {
                                    var player = class_2186.method_9315(c, "player");
                                    // not the owner: fall back to the court the player is in
                                    var crt = Court.owned(player.method_5667());
                                    if (crt == null) crt = Court.of(player);
                                    // A finished court is left alone; otherwise the command
                                    // source's entity is passed to abort.
                                    if (crt == null || crt.finished) return 0;
                                    crt.abort(c.getSource().method_9211());
                                    return 1;
                                })))
                        // make a choice for the player in the current phase of their court
                        .then(class_2170.method_9247("choose").then(class_2170
                                .method_9244("player", class_2186.method_9305())
                                .then(class_2170.method_9244("n", IntegerArgumentType.integer(0, 9))
                                        .executes(c -> {
                                            var player = class_2186.method_9315(c, "player");
                                            var court = Court.of(player);
                                            // The choice is tied to the court's current phase
                                            // ordinal, and n is limited to 0 to 9 by the argument.
                                            return court != null
                                                    && court.choose(player, court.phase.ordinal(),
                                                            IntegerArgumentType.getInteger(c, "n")) ? 1 : 0;
                                        }))))
                        // rigging: force the statement, the retrial or the charge
                        .then(class_2170.method_9247("force")
                                .then(class_2170.method_9247("statement").then(class_2170
                                        .method_9244("n", IntegerArgumentType.integer(0, 3))
                                        .executes(c -> {
                                            // The 0 to 3 argument picks a Statement by ordinal,
                                            // and the result is stored as a static override on
                                            // Court.
                                            Court.forcedStatement = Verdicts.Statement.values()[IntegerArgumentType.getInteger(c, "n")];
                                            return 1;
                                        })))
                                .then(class_2170.method_9247("retrial").then(class_2170
                                        .method_9244("yes", BoolArgumentType.bool())
                                        .executes(c -> {
                                            // Stores whether Court should force a retrial.
                                            Court.forcedRetrial = BoolArgumentType.getBool(c, "yes");
                                            return 1;
                                        })))
                                .then(class_2170.method_9247("charge").then(class_2170
                                        .method_9244("type", StringArgumentType.word())
                                        .suggests((c, b) -> class_2172.method_9253(TYPES, b))
                                        .executes(c -> {
                                            try {
                                                // The word is upper-cased with the root locale,
                                                // which avoids locale-specific case rules, and
                                                // matched to an enum constant name; an unknown name
                                                // returns 0 instead of failing the command.
                                                Court.forcedCharge = Deeds.Type.valueOf(StringArgumentType.getString(c, "type").toUpperCase(Locale.ROOT));
                                                return 1;
                                            } catch (IllegalArgumentException ex) {
                                                return 0;
                                            }
                                        }))))
                        // give the target the sword for a number of ticks
                        .then(class_2170.method_9247("sword").then(class_2170
                                .method_9244("target", class_2186.method_9309())
                                .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(0, 72000))
                                        .executes(c -> {
                                            if (class_2186.method_9313(c, "target") instanceof class_1309 lv) {
                                                // No source entity is passed, and ticks may be 0
                                                // here, while confiscate needs at least 1.
                                                Penalties.giveSword(lv, null, IntegerArgumentType.getInteger(c, "ticks"));
                                                return 1;
                                            }
                                            return 0;
                                        }))))
                        // confiscate from the target for a number of ticks and report what was taken
                        .then(class_2170.method_9247("confiscate").then(class_2170
                                .method_9244("target", class_2186.method_9309())
                                .then(class_2170.method_9244("ticks", IntegerArgumentType.integer(1, 72000))
                                        .executes(c -> {
                                            if (class_2186.method_9313(c, "target") instanceof class_1309 lv) {
                                                // confiscate reports what it took, and its constant
                                                // name is lower-cased for the feedback line.
                                                var t = Penalties.confiscate(lv, IntegerArgumentType.getInteger(c, "ticks"));
                                                c.getSource().method_9226(() -> class_2561.method_43470("confiscated " + t.name().toLowerCase(Locale.ROOT)), false);
                                                return 1;
                                            }
                                            return 0;
                                        }))))
                        .then(class_2170.method_9247("big").then(class_2170
                                .method_9244("target", class_2186.method_9309())
                                .then(class_2170.method_9244("on", BoolArgumentType.bool())
                                        .executes(c -> {
                                            if (class_2186.method_9313(c, "target") instanceof class_1309 lv) {
                                                // Sets the big flag directly in the target's
                                                // sentencing state.
                                                SentencingTechnique.state(lv).big = BoolArgumentType.getBool(c, "on");
                                                return 1;
                                            }
                                            return 0;
                                        })))))));
    }

    /**
     * Shared by both deed command forms, and the short form passes true for witness and result. It
     * returns 0 for a non-living target or an unknown type name, and 1 after the deed is added.
     */
    static int deed(class_2168 src, class_1297 e, String type, boolean witness, boolean result) {
        if (!(e instanceof class_1309 lv)) return 0;
        Deeds.Type t;
        try {
            t = Deeds.Type.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        Deeds.add(lv, t, witness, result);
        return 1;
    }
}
