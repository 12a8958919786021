/*
 * Sets up the copy technique. Its static fields register the entity types, the two items, the
 * persistent copy attachment and the status effect as soon as the class loads. `init` then loads
 * the config, registers attributes, hooks the technique and combat systems, ticks and clears
 * static state through server events, and adds the `jjkcopy` and `jjk copy` command trees.
 * `CONFIG` is shared mutable state that `init` replaces. The registered lambdas read `CONFIG` each
 * time they run, so they see the loaded values rather than the defaults.
 */
package net.quatero.technique.okkotsu;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.jujutsu.BlockRule;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.TechniqueModule;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1291;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_1826;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

public final class OkkotsuModule implements TechniqueModule {
    /**
     * Holds a default-constructed config until `init` swaps in the loaded one. Code that reads it
     * before then sees the defaults.
     */
    public static CopyConfig CONFIG = new CopyConfig();

    /**
     * Rika is built with saving and summoning disabled and a tracked update rate of 1. Remains
     * below uses 10, so Rika's state is synced far more often.
     */
    public static final class_1299<RikaEntity> RIKA = class_2378.method_10230(class_7923.field_41177, Quatero.id("rika"), FabricEntityTypeBuilder.<RikaEntity>create(class_1311.field_17715, RikaEntity::new).dimensions(class_4048.method_18385(1.6f, 3.6f)).trackRangeChunks(8).trackedUpdateRate(1).disableSaving().disableSummon().build());
    public static final class_1299<RemainsEntity> REMAINS = class_2378.method_10230(class_7923.field_41177, Quatero.id("remains"), FabricEntityTypeBuilder.<RemainsEntity>create(class_1311.field_17715, RemainsEntity::new).dimensions(class_4048.method_18385(0.8f, 0.4f)).trackRangeChunks(6).trackedUpdateRate(10).disableSaving().disableSummon().build());
    public static final class_1299<OkkotsuEntity> OKKOTSU = class_2378.method_10230(class_7923.field_41177, Quatero.id("okkotsu"), FabricEntityTypeBuilder.<OkkotsuEntity>create(class_1311.field_6302, OkkotsuEntity::new).dimensions(class_4048.method_18384(0.6f, 1.8f)).trackRangeChunks(10).build());
    public static final net.minecraft.class_1792 OKKOTSU_SPAWN_EGG = class_2378.method_10230(class_7923.field_41178, Quatero.id("okkotsu_spawn_egg"), new class_1826(OKKOTSU, 0xE9ECEF, 0xFF6FA3, new net.minecraft.class_1792.class_1793()));
    public static final net.minecraft.class_1792 KATANA = class_2378.method_10230(class_7923.field_41178, Quatero.id("okkotsu_katana"), new OkkotsuKatanaItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903).method_24359()));

    /**
     * The getter and setter read `CONFIG` when they are called instead of capturing it. They
     * therefore keep working after `init` replaces the config object.
     */
    public static final BlockRule BLOCK_RULE = new BlockRule("jjkCopyBlockDamage", () -> CONFIG.copyBlockDamage, v -> CONFIG.copyBlockDamage = v);

    /**
     * Copy data is stored on the entity through `CopyData.CODEC`, carried over on death and
     * created by `CopyData::new` when first needed.
     */
    public static final AttachmentType<CopyData> COPY = AttachmentRegistry.<CopyData>builder().persistent(CopyData.CODEC).copyOnDeath().initializer(CopyData::new).buildAndRegister(Quatero.id("copy"));
    public static final class_1291 MISSING_FINGER = class_2378.method_10230(class_7923.field_41174, Quatero.id("missing_finger"), new Feeding.MissingFinger());

    @Override
    public void init() {
        // Must come first in `init`. Everything registered below reads this field whenever it
        // runs.
        CONFIG = net.quatero.QuateroConfig.load("copy", CopyConfig.class);
        FabricDefaultAttributeRegistry.register(RIKA, RikaEntity.createAttributes());
        Spirits.read(RIKA, new Spirits.Read("curse", Spirits.Grade.SPECIAL, null));
        FabricDefaultAttributeRegistry.register(OKKOTSU, OkkotsuEntity.createAttributes());
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205).register(e -> e.method_45421(OKKOTSU_SPAWN_EGG));
        // Scales damage only when the source's `method_5529` result is an Okkotsu NPC. For
        // example, 10 damage with a multiplier of 0.5 becomes 5. All other damage passes through
        // unchanged.
        Techniques.incomingDamageProvider((v, src, amount) -> src.method_5529() instanceof OkkotsuEntity ? amount * CONFIG.okkotsuNpcDamageMul : amount);
        CopySounds.init();
        CopyTechnique.init();
        // Registers Jugon only if no technique is already registered under its id, so a second
        // registration is avoided.
        if (Techniques.get(Jugon.ID) == null) Techniques.register(Jugon.INSTANCE);
        // Claims every damage type key in `CopyDamage.HOME` for the copy technique, passing each
        // key's id as a string.
        Techniques.claimDamageTypes(CopyTechnique.ID, CopyDamage.HOME.stream().map(k -> k.method_29177().toString()).toList());
        // Entities whose home technique is the copy technique get `copyOutputMul` as their lend
        // scale. Every other entity gets 1.
        Techniques.lendScaleProvider(e -> Techniques.home(e) == CopyTechnique.INSTANCE ? CONFIG.copyOutputMul : 1f);
        net.quatero.combat.Combat.moveHook((e, m) -> { if (m == net.quatero.combat.Combat.Move.DODGE) RikaEntity.onDodge(e); });
        // Fight mode shows the katana stack only while the blade is shown, and the empty stack
        // constant otherwise.
        net.quatero.combat.FightMode.toolShow(p -> net.quatero.technique.okkotsu.CopyTechnique.bladeShown(p) ? Katana.stackOf(p) : net.minecraft.class_1799.field_8037);
        // Runs once per server tick: bleeds are advanced first, then pending copies.
        ServerTickEvents.END_SERVER_TICK.register(s -> { RikaEntity.tickBleeds(s); Copies.tickPending(s); });
        // Clears all static registries when the server stops, so no bleeds, copies, feeding state
        // or NPC records leak into the next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { RikaEntity.clearBleeds(); Copies.clear(); Feeding.clear(); OkkotsuEntity.clearAll(); });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40202).register(e -> e.method_45421(KATANA));
        commands();
    }

    private static void commands() {
        CommandRegistrationCallback.EVENT.register((d, access, env) -> {
            d.register(class_2170.method_9247("jjkcopy")
                .then(class_2170.method_9247("release").then(class_2170.method_9244("index", IntegerArgumentType.integer(0, 20)).executes(c -> Copies.releaseAt(c.getSource().method_9207(), IntegerArgumentType.getInteger(c, "index")) ? 1 : 0))));
            d.register(class_2170.method_9247("jjk")
                .then(class_2170.<class_2168>method_9247("copy")
                    .then(class_2170.<class_2168>method_9247("add").requires(s -> s.method_9259(2)).then(class_2170.method_9244("targets", class_2186.method_9306()).then(class_2170.method_9244("technique", class_2232.method_9441()).executes(c -> {
                        // `count` only goes up for living targets where `Copies.add` returns true.
                        // Non-living targets are skipped silently.
                        class_2960 technique = class_2232.method_9443(c, "technique"); int count = 0;
                        for (class_1297 e : class_2186.method_9317(c, "targets")) if (e instanceof class_1309 t && Copies.add(t, technique, "command")) count++;
                        // The feedback lambda can only capture an effectively final variable,
                        // hence the copy into `n`.
                        final int n = count;
                        c.getSource().method_9226(() -> class_2561.method_43470("copy add " + technique + " -> " + n), true);
                        return count;
                    }))))
                    .then(class_2170.<class_2168>method_9247("remove").requires(s -> s.method_9259(2)).then(class_2170.method_9244("targets", class_2186.method_9306()).then(class_2170.method_9244("technique", class_2232.method_9441()).executes(c -> {
                        class_2960 technique = class_2232.method_9443(c, "technique"); int count = 0;
                        for (class_1297 e : class_2186.method_9317(c, "targets")) if (e instanceof class_1309 t) {
                            // Stops after the first copy with a matching id, so each target loses
                            // at most one copy even if it holds duplicates. The return value
                            // counts targets, not copies.
                            CopyData cd = CopyTechnique.data(t); for (int i = 0; i < cd.copies.size(); i++) if (cd.copies.get(i).id().equals(technique)) { Copies.releaseAt(t, i); count++; break; }
                        }
                        return count;
                    }))))
                    .then(class_2170.<class_2168>method_9247("bites").requires(s -> s.method_9259(2)).then(class_2170.method_9244("targets", class_2186.method_9306()).then(class_2170.method_9244("technique", class_2232.method_9441()).then(class_2170.method_9244("n", IntegerArgumentType.integer(0, 9)).executes(c -> {
                        class_2960 technique = class_2232.method_9443(c, "technique"); int n = IntegerArgumentType.getInteger(c, "n");
                        // The argument range is 0..9, so `n <= 0` means exactly 0, which deletes
                        // the bite entry instead of storing a zero. The command returns 1 however
                        // many targets matched.
                        for (class_1297 e : class_2186.method_9317(c, "targets")) if (e instanceof class_1309 t) { if (n <= 0) CopyTechnique.data(t).bites.remove(technique.toString()); else CopyTechnique.data(t).bites.put(technique.toString(), n); }
                        return 1;
                    })))))
                    .then(class_2170.<class_2168>method_9247("list").requires(s -> s.method_9259(2)).then(class_2170.method_9244("target", class_2186.method_9309()).executes(c -> {
                        // A non-living target returns 0 without any feedback message.
                        if (!(class_2186.method_9313(c, "target") instanceof class_1309 t)) return 0;
                        CopyData cd = CopyTechnique.data(t); StringBuilder sb = new StringBuilder("copies:");
                        for (var x : cd.copies) sb.append(' ').append(x.id());
                        sb.append(" bites:").append(cd.bites).append(" selected:").append(cd.selected).append(" cracks:").append(cd.cracks).append(" rikaWait:").append(cd.rikaWait).append(" throat:").append(cd.throat);
                        // The built string is held in a final local so the feedback lambda can
                        // capture it. The command result is the number of copies.
                        String line = sb.toString(); c.getSource().method_9226(() -> class_2561.method_43470(line), false); return cd.copies.size();
                    })))
                    .then(class_2170.<class_2168>method_9247("rika").requires(s -> s.method_9259(2)).then(class_2170.method_9244("targets", class_2186.method_9306())
                        .then(class_2170.method_9247("summon").executes(c -> { int n = 0; for (class_1297 e : class_2186.method_9317(c, "targets")) if (e instanceof class_1309 t && CopyTechnique.has(t) && !CopyTechnique.full(t) && CopyTechnique.manifestForTest(t)) n++; return n; }))
                        .then(class_2170.method_9247("end").executes(c -> { for (class_1297 e : class_2186.method_9317(c, "targets")) if (e instanceof class_1309 t) CopyTechnique.endFullForTest(t, CopyTechnique.END_DISMISS); return 1; }))
                        .then(class_2170.method_9247("ready").executes(c -> { for (class_1297 e : class_2186.method_9317(c, "targets")) if (e instanceof class_1309 t) { CopyTechnique.data(t).rikaWait = 0; CopyTechnique.data(t).katanaWait = 0; } return 1; }))))));
        });
    }
}
