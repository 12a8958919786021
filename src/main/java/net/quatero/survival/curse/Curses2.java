/*
 * Registers the second curse roster with the game once, when the class is first loaded. It creates
 * twelve mob types through mob() or inline builders, five helper entity types, one egg item per
 * mob and a set of sound constants, all as static finals initialized top to bottom. init() then
 * wires those registered objects into the rest of the mod: spirit roles and the sky ray mount, a
 * damage provider, a disconnect hook, default attributes, the creative item group, natural spawner
 * entries and mission pools. The id strings used at registration are repeated by hand in init(),
 * so renaming one means changing every copy.
 */
package net.quatero.survival.curse;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.quatero.Quatero;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.mission.MissionGen;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1792;
import net.minecraft.class_1826;
import net.minecraft.class_2378;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

/** Registration for the second curse roster: entity types, spawn eggs, sounds,
 *  spawner entries and mission pools.
 */
public final class Curses2 {

    /**
     * Everything here is static, so the class has no instances.
     */
    private Curses2() {}

    /**
     * Registers a curse type under Quatero.id(id) with the spawn group every roster mob shares. It
     * sets no tracked update rate, so types that need one (DARUMA, RAINBOW_DRAGON) are built
     * inline instead. The track range is in chunks: 8 chunks is 128 blocks and 10 is 160.
     */
    private static <T extends CurseEntity> class_1299<T> mob(String id,
        class_1299.class_4049<T> f, float w, float h, int track) {
        // method_10230 registers the built type in field_41177 and returns that same object, which
        // lets each static field below be assigned straight from this call.
        return class_2378.method_10230(class_7923.field_41177, Quatero.id(id),
            FabricEntityTypeBuilder.create(class_1311.field_6302, f)
                .dimensions(class_4048.method_18385(w, h))
                .trackRangeChunks(track).build());
    }

    // --- Entity types ---
    public static final class_1299<FishSchool> FISH_SCHOOL = mob(
        "fish_school", FishSchool::new, 0.6f, 0.35f, 8);
    public static final class_1299<FaceGrub> FACE_GRUB = mob(
        "face_grub", FaceGrub::new, 0.6f, 0.4f, 8);
    public static final class_1299<HostageTaker> HOSTAGE_TAKER = mob(
        "hostage_taker", HostageTaker::new, 0.9f, 1.5f, 8);
    /**
     * The flat 2.4 by 0.6 box is unlike any other roster mob, and sky_ray is also the one id that
     * init() passes to Spirits.mount.
     */
    public static final class_1299<SkyRay> SKY_RAY = mob(
        "sky_ray", SkyRay::new, 2.4f, 0.6f, 10);
    public static final class_1299<KissTower> KISS_TOWER = mob(
        "kiss_tower", KissTower::new, 1.2f, 2.8f, 8);
    /**
     * At 3.1 wide by 5.1 tall this is the largest box in the roster, and it uses the same 10-chunk
     * range as the other large mobs.
     */
    public static final class_1299<Daruma> DARUMA = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("daruma"),
        FabricEntityTypeBuilder.create(class_1311.field_6302, Daruma::new)
            .dimensions(class_4048.method_18385(3.1f, 5.1f))
            .trackRangeChunks(10).trackedUpdateRate(1).build());
    /**
     * BRIDGE_MOLE is the last roster mob on the 8-chunk range, which it shares with fish_school,
     * face_grub, hostage_taker and kiss_tower; every mob after it uses 10.
     */
    public static final class_1299<BridgeMole> BRIDGE_MOLE = mob(
        "bridge_mole", BridgeMole::new, 0.9f, 1.7f, 8);
    public static final class_1299<LightMonk> LIGHT_MONK = mob(
        "light_monk", LightMonk::new, 1.0f, 1.6f, 10);
    public static final class_1299<LureAngler> LURE_ANGLER = mob(
        "lure_angler", LureAngler::new, 2.2f, 2.4f, 10);
    public static final class_1299<ShellBrute> SHELL_BRUTE = mob(
        "shell_brute", ShellBrute::new, 2.4f, 2.3f, 10);
    public static final class_1299<InkSquid> INK_SQUID = mob(
        "ink_squid", InkSquid::new, 1.1f, 2.1f, 10);
    /**
     * init() gives this type no CurseSpawner entry. It is named there as the SHIELD role, as a
     * damage provider source and in the rare upgrade pool.
     */
    public static final class_1299<RainbowDragon> RAINBOW_DRAGON = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("rainbow_dragon"),
        FabricEntityTypeBuilder.create(class_1311.field_6302, RainbowDragon::new)
            .dimensions(class_4048.method_18385(2.0f, 2.2f))
            .trackRangeChunks(10).trackedUpdateRate(1).build());

    /**
     * The five helper types from here on use spawn group field_17715 instead of the roster's
     * field_6302. They all call disableSaving and disableSummon, so Fabric neither writes them to
     * disk nor lets the summon command create them.
     */
    public static final class_1299<InkShot> INK_SHOT = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("ink_shot"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, InkShot::new)
            .dimensions(class_4048.method_18385(0.45f, 0.45f))
            .trackRangeChunks(8).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /**
     * Update rate 20 and a 6-chunk range (96 blocks) give this the loosest tracking in the file,
     * against a rate of 1 for the shot above.
     */
    public static final class_1299<InkSplat> INK_SPLAT = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("ink_splat"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, InkSplat::new)
            .dimensions(class_4048.method_18385(0.2f, 0.1f))
            .trackRangeChunks(6).trackedUpdateRate(20).disableSaving().disableSummon().build());

    /**
     * This is registered as bridge_mole_hole rather than mole_hole, and it has no
     * trackedUpdateRate call, so the builder's default rate applies.
     */
    public static final class_1299<MoleHole> MOLE_HOLE = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("bridge_mole_hole"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, MoleHole::new)
            .dimensions(class_4048.method_18385(1.0f, 0.35f))
            .trackRangeChunks(8).disableSaving().disableSummon().build());

    /**
     * Along with MOLE_HOLE, this is one of the two helper types that init() gives default
     * attributes; INK_SHOT, INK_SPLAT and LIGHT_PILLAR get none.
     */
    public static final class_1299<AnglerLure> ANGLER_LURE = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("angler_lure"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, AnglerLure::new)
            .dimensions(class_4048.method_18385(0.7f, 1.8f))
            .trackRangeChunks(8).trackedUpdateRate(1).disableSaving().disableSummon().build());

    /**
     * Rate 2 sits between the per-tick helpers and INK_SPLAT's 20.
     */
    public static final class_1299<LightPillar> LIGHT_PILLAR = class_2378.method_10230(
        class_7923.field_41177, Quatero.id("light_pillar"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, LightPillar::new)
            .dimensions(class_4048.method_18385(1.0f, 1.0f))
            .trackRangeChunks(10).trackedUpdateRate(2).disableSaving().disableSummon().build());

    /**
     * Builds a fresh array on each call, in the same order as the egg fields, holding one egg per
     * roster mob and none for the helper types. It reads egg fields declared further down, so it
     * must not run during static initialization before they are set. Its one caller here, the item
     * group listener in init(), runs after class loading, when all twelve fields are filled.
     */
    public static class_1792[] eggs() {
        return new class_1792[] {FISH_SCHOOL_EGG, FACE_GRUB_EGG, HOSTAGE_TAKER_EGG, SKY_RAY_EGG,
            KISS_TOWER_EGG, DARUMA_EGG, BRIDGE_MOLE_EGG, LIGHT_MONK_EGG,
            LURE_ANGLER_EGG, SHELL_BRUTE_EGG, INK_SQUID_EGG, RAINBOW_DRAGON_EGG};
    }

    /**
     * Appends _spawn_egg to the id, so "fish_school" is registered in field_41178 as
     * Quatero.id("fish_school_spawn_egg"). base and spot are passed to class_1826 in that order,
     * together with a new class_1793.
     */
    private static class_1792 egg(String id, class_1299<? extends CurseEntity> t, int base, int spot) {
        return class_2378.method_10230(class_7923.field_41178, Quatero.id(id + "_spawn_egg"),
            new class_1826(t, base, spot, new class_1792.class_1793()));
    }

    // --- Spawn eggs ---
    public static final class_1792 FISH_SCHOOL_EGG = egg("fish_school", FISH_SCHOOL, 0x1B1C22, 0xF3F3EE);
    /**
     * Each egg must stay below its entity type field, because static fields initialize top to
     * bottom and egg() would otherwise receive a null type.
     */
    public static final class_1792 FACE_GRUB_EGG = egg("face_grub", FACE_GRUB, 0xE8D9B5, 0x17120D);
    public static final class_1792 HOSTAGE_TAKER_EGG = egg("hostage_taker", HOSTAGE_TAKER, 0xC98C7E, 0xE6E2A8);
    public static final class_1792 SKY_RAY_EGG = egg("sky_ray", SKY_RAY, 0xEE9A94, 0xFFFFFF);
    public static final class_1792 KISS_TOWER_EGG = egg("kiss_tower", KISS_TOWER, 0xE88AAA, 0x8E5BB0);
    public static final class_1792 DARUMA_EGG = egg("daruma", DARUMA, 0x3D7FD0, 0xE5C74A);
    public static final class_1792 BRIDGE_MOLE_EGG = egg("bridge_mole", BRIDGE_MOLE, 0xB87438, 0x2A1A10);
    public static final class_1792 LIGHT_MONK_EGG = egg("light_monk", LIGHT_MONK, 0x8EC8C6, 0xD62F2A);
    public static final class_1792 LURE_ANGLER_EGG = egg("lure_angler", LURE_ANGLER, 0x2D3F5E, 0xF2F4F7);
    public static final class_1792 SHELL_BRUTE_EGG = egg("shell_brute", SHELL_BRUTE, 0x9B4A34, 0x4F7C5C);
    public static final class_1792 INK_SQUID_EGG = egg("ink_squid", INK_SQUID, 0x9C8FB0, 0x120A1C);
    public static final class_1792 RAINBOW_DRAGON_EGG = egg("rainbow_dragon", RAINBOW_DRAGON, 0xEDEAF2, 0xB78CF0);

    // --- Sounds ---
    public static final class_3414 S_FISH_SWIM = Quatero.sound("curse_fish_swim");
    /**
     * Each field name drops the curse_ prefix of its sound id, and each value comes from
     * Quatero.sound at class load. The constants are grouped by mob, except that the two extra
     * DARUMA sounds come after the brute group.
     */
    public static final class_3414 S_FISH_DART = Quatero.sound("curse_fish_dart");
    public static final class_3414 S_FISH_BITE = Quatero.sound("curse_fish_bite");
    public static final class_3414 S_GRUB_IDLE = Quatero.sound("curse_grub_idle");
    public static final class_3414 S_GRUB_LEAP = Quatero.sound("curse_grub_leap");
    public static final class_3414 S_GRUB_LATCH = Quatero.sound("curse_grub_latch");
    public static final class_3414 S_GRUB_CHEW = Quatero.sound("curse_grub_chew");
    public static final class_3414 S_HOSTAGE_IDLE = Quatero.sound("curse_hostage_idle");
    public static final class_3414 S_HOSTAGE_GRAB = Quatero.sound("curse_hostage_grab");
    public static final class_3414 S_HOSTAGE_CLAW = Quatero.sound("curse_hostage_claw");
    public static final class_3414 S_HOSTAGE_FLEE = Quatero.sound("curse_hostage_flee");
    public static final class_3414 S_RAY_IDLE = Quatero.sound("curse_ray_idle");
    public static final class_3414 S_RAY_SWOOP = Quatero.sound("curse_ray_swoop");
    public static final class_3414 S_RAY_HIT = Quatero.sound("curse_ray_hit");
    public static final class_3414 S_KISS_IDLE = Quatero.sound("curse_kiss_idle");
    public static final class_3414 S_KISS_STRETCH = Quatero.sound("curse_kiss_stretch");
    public static final class_3414 S_KISS_LICK = Quatero.sound("curse_kiss_lick");
    public static final class_3414 S_KISS_BITE = Quatero.sound("curse_kiss_bite");
    public static final class_3414 S_DARUMA_IDLE = Quatero.sound("curse_daruma_idle");
    public static final class_3414 S_DARUMA_TOPPLE = Quatero.sound("curse_daruma_topple");
    public static final class_3414 S_DARUMA_RISE = Quatero.sound("curse_daruma_rise");
    public static final class_3414 S_DARUMA_BUMP = Quatero.sound("curse_daruma_bump");
    public static final class_3414 S_MOLE_POP = Quatero.sound("curse_mole_pop");
    public static final class_3414 S_MOLE_DIVE = Quatero.sound("curse_mole_dive");
    public static final class_3414 S_MOLE_SCREAM = Quatero.sound("curse_mole_scream");
    public static final class_3414 S_MOLE_HOLE = Quatero.sound("curse_mole_hole");
    public static final class_3414 S_MONK_IDLE = Quatero.sound("curse_monk_idle");
    public static final class_3414 S_MONK_CAST = Quatero.sound("curse_monk_cast");
    public static final class_3414 S_MONK_PILLAR = Quatero.sound("curse_monk_pillar");
    public static final class_3414 S_MONK_SWAT = Quatero.sound("curse_monk_swat");
    public static final class_3414 S_ANGLER_IDLE = Quatero.sound("curse_angler_idle");
    public static final class_3414 S_ANGLER_LURE = Quatero.sound("curse_angler_lure");
    public static final class_3414 S_ANGLER_GULP = Quatero.sound("curse_angler_gulp");
    public static final class_3414 S_ANGLER_CUT = Quatero.sound("curse_angler_cut");
    public static final class_3414 S_BRUTE_IDLE = Quatero.sound("curse_brute_idle");
    public static final class_3414 S_BRUTE_STEP = Quatero.sound("curse_brute_step");
    public static final class_3414 S_BRUTE_SWEEP = Quatero.sound("curse_brute_sweep");
    public static final class_3414 S_BRUTE_CHARGE = Quatero.sound("curse_brute_charge");
    public static final class_3414 S_DARUMA_LAUNCH = Quatero.sound("curse_daruma_launch");
    public static final class_3414 S_DARUMA_CRASH = Quatero.sound("curse_daruma_crash");
    public static final class_3414 S_SQUID_IDLE = Quatero.sound("curse_squid_idle");
    public static final class_3414 S_SQUID_SPIT = Quatero.sound("curse_squid_spit");
    public static final class_3414 S_SQUID_INK_HIT = Quatero.sound("curse_squid_ink_hit");
    public static final class_3414 S_SQUID_BIND = Quatero.sound("curse_squid_bind");
    public static final class_3414 S_DRAGON_IDLE = Quatero.sound("curse_dragon_idle");
    public static final class_3414 S_DRAGON_ROAR = Quatero.sound("curse_dragon_roar");
    public static final class_3414 S_DRAGON_BITE = Quatero.sound("curse_dragon_bite");
    public static final class_3414 S_DRAGON_COIL = Quatero.sound("curse_dragon_coil");
    public static final class_3414 S_DRAGON_CHARGE = Quatero.sound("curse_dragon_charge");
    public static final class_3414 S_DRAGON_HIT = Quatero.sound("curse_dragon_hit");

    /**
     * Calling this method first triggers class initialization, so every type, egg and sound above
     * already exists before its first statement runs.
     */
    static void init() {
        // These ids must equal the ids passed to Quatero.id during registration, or the role is
        // attached to nothing.
        Spirits.role(Quatero.id("ink_squid"), Spirits.Role.RANGED);
        Spirits.role(Quatero.id("light_monk"), Spirits.Role.RANGED);
        Spirits.role(Quatero.id("rainbow_dragon"), Spirits.Role.SHIELD);
        // Hands RainbowDragon::guardScale to Techniques as a method reference; this class keeps no
        // state for it.
        Techniques.incomingDamageProvider(RainbowDragon::guardScale);
        Spirits.mount(Quatero.id("sky_ray"));
        // On every player disconnect, the connection's field_14140 is passed to SkyRay.riderLeft;
        // the server argument s is ignored.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SkyRay.riderLeft(h.field_14140));

        // There are fourteen attribute sets: one for each of the twelve roster mobs, plus
        // MOLE_HOLE and ANGLER_LURE. All fourteen types are already non-null here because static
        // initialization has finished.
        FabricDefaultAttributeRegistry.register(FISH_SCHOOL, FishSchool.attributes());
        FabricDefaultAttributeRegistry.register(FACE_GRUB, FaceGrub.attributes());
        FabricDefaultAttributeRegistry.register(HOSTAGE_TAKER, HostageTaker.attributes());
        FabricDefaultAttributeRegistry.register(SKY_RAY, SkyRay.attributes());
        FabricDefaultAttributeRegistry.register(KISS_TOWER, KissTower.attributes());
        FabricDefaultAttributeRegistry.register(DARUMA, Daruma.attributes());
        FabricDefaultAttributeRegistry.register(BRIDGE_MOLE, BridgeMole.attributes());
        FabricDefaultAttributeRegistry.register(LIGHT_MONK, LightMonk.attributes());
        FabricDefaultAttributeRegistry.register(LURE_ANGLER, LureAngler.attributes());
        FabricDefaultAttributeRegistry.register(SHELL_BRUTE, ShellBrute.attributes());
        FabricDefaultAttributeRegistry.register(INK_SQUID, InkSquid.attributes());
        FabricDefaultAttributeRegistry.register(RAINBOW_DRAGON, RainbowDragon.attributes());
        FabricDefaultAttributeRegistry.register(MOLE_HOLE, MoleHole.attributes());
        FabricDefaultAttributeRegistry.register(ANGLER_LURE, AnglerLure.attributes());

        // The listener runs when the field_40205 group's entries are built, not during init(). It
        // appends the eggs in eggs() order, so reordering that array reorders them in the group.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40205)
            .register(e -> {
                for (var egg : eggs()) {
                    e.method_45421(egg);
                }
            });
        // Natural spawns.
        CurseSpawner.add(new CurseSpawner.Entry("fish_school", () -> FISH_SCHOOL, 0, 2, 1, 8, 4, 6));
        CurseSpawner.add(new CurseSpawner.Entry("face_grub", () -> FACE_GRUB, 1, 3, 2, 8, 1, 2));
        CurseSpawner.add(new CurseSpawner.Entry("hostage_taker", () -> HOSTAGE_TAKER, 1, 2, 17, 6, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("sky_ray", () -> SKY_RAY, 1, 2, 1, 4, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("kiss_tower", () -> KISS_TOWER, 2, 4, 2, 5, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("daruma", () -> DARUMA, 3, 4, 6, 4, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("bridge_mole", () -> BRIDGE_MOLE, 3, 4, 6, 4, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("light_monk", () -> LIGHT_MONK, 4, 5, 14, 3, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("lure_angler", () -> LURE_ANGLER, 4, 5, 10, 2, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("shell_brute", () -> SHELL_BRUTE, 4, 5, 14, 2, 1, 1));
        CurseSpawner.add(new CurseSpawner.Entry("ink_squid", () -> INK_SQUID, 3, 4, 34, 4, 1, 1));
        // Mission pools.
        MissionGen.addAlt(-1, "fish_school");
        MissionGen.addAlt(0, "face_grub");
        MissionGen.addAlt(1, "hostage_taker");
        MissionGen.addAlt(1, "sky_ray");
        MissionGen.addAlt(3, "daruma");
        MissionGen.addAlt(3, "bridge_mole");
        MissionGen.addAlt(3, "ink_squid");
        MissionGen.addAlt(4, "light_monk");
        MissionGen.addTarget(2, "kiss_tower");
        MissionGen.addUpgrade("lure_angler");
        MissionGen.addUpgrade("shell_brute");
        MissionGen.addRareUpgrade("rainbow_dragon");
    }
}
