/*
 * Runs one mission per arena inside Launch's loader and compares the step labels that Run gathers
 * against a fixed list. check points the config and world folders at a temp directory, loads Run
 * by name through that loader and calls it. Run sets up the player by command, waits for the
 * mission to run in the plot world, and then walks either the regular arena (keidai) or a major
 * arena. Finally it waits for the pay. A step whose condition fails leaves its label out, so the
 * lists differ.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.Bank;
import net.quatero.survival.mission.ArenaPause;
import net.quatero.survival.mission.BossCine;
import net.quatero.survival.mission.DrainPump;
import net.quatero.survival.mission.Hydrant;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Plots;
import net.quatero.survival.mission.Stage;
import org.junit.jupiter.api.Test;

/** Special-grade and land god missions started from the command join their arenas (in Launch's loader): the regular arena's
 *  approach, lamps and phases, and each major arena's entrance (boss frozen), gimmick, health phases and ending, then the pay. */
class ArenaMissionTest {
    /**
     * The arena id, the grade for the player and the mission, and the mission seed; "joined" is
     * only recorded when the seed's mission lands in the named arena.
     */
    @Test void keidaiRegularArena() throws Exception { check("keidai", 5, 1); }
    @Test void jogoFireArena() throws Exception { check("jogo", 6, 6); }
    @Test void dagonTideArena() throws Exception { check("dagon", 6, 13); }
    @Test void getoParadeArena() throws Exception { check("geto", 6, 3); }
    @Test void naoyaEstateArena() throws Exception { check("naoya", 6, 2); }

    @SuppressWarnings("unchecked")
    static void check(String arena, int grade, long seed) throws Exception {
        Path dir = Files.createTempDirectory("quatero-arena-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Run is loaded by name so that it and every game class it touches come from Launch's
        // loader; Callable and List are platform classes, so the result can cross back.
        List<String> got = ((Callable<List<String>>) Launch.loader(true).loadClass(Run.class.getName())
                .getDeclaredConstructor(String.class, int.class, long.class).newInstance(arena, grade, seed)).call();
        // Keidai expects five labels and the major arenas six; an extra "camera still" also breaks
        // the match.
        assertEquals(arena.equals("keidai") ? List.of("joined keidai", "boss, lamps", "approach", "phases", "success, paid")
                : List.of("joined " + arena, "entrance, boss paused", "phase", "gimmick", "ending", "success, paid"), got);
    }

    /** Walks one mission through its arena and names each step that held. */
    public static final class Run implements Callable<List<String>> {
        final String arena; final int grade; final long seed;
        ServerHost host;

        public Run(String arena, int grade, long seed) { this.arena = arena; this.grade = grade; this.seed = seed; }

        /**
         * Ticks at most the given count, stopping early once done holds, and reports done; with a
         * supplier that is always false it simply waits that many ticks.
         */
        boolean until(int ticks, BooleanSupplier done) {
            for (int i = 0; i < ticks && !done.getAsBoolean(); i++) host.tick();
            return done.getAsBoolean();
        }

        @Override
        public List<String> call() {
            List<String> out = new ArrayList<>();
            host = ServerHost.start("Tester", arena.equals("jogo"));
            host.run("jjk awaken @s");
            host.run("jjk grade set @s " + grade);
            host.run("gamemode creative");
            host.run("jjk mission start @s exorcise " + grade + " " + seed);
            Mission m = Missions.memberOf(host.player().method_5667());
            // The outcome is not checked here; a mission that never starts fails through the
            // labels that follow.
            until(600, () -> m.phase == Mission.Phase.RUN && m.plot.arenaReady && host.player().method_51469().method_27983() == Plots.WORLD);
            class_3222 p = host.player();
            class_3218 w = p.method_51469();
            if (m.stage instanceof Stage.Composite c && c.arena.id().equals(arena)) out.add("joined " + arena);
            // Throws if the stage is not a Composite, which fails the test.
            Stage.Composite c = (Stage.Composite) m.stage;
            // into the arena, at its reveal point; with the client, walking there from the entry, which faces the site's gate
            class_2338 at = c.arenaBlock(m.plot, 32, 1, 56);
            if (host.client != null) host.run("key key.forward 250");
            else p.method_14251(w, at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0f, 0f);
            // The balance is taken before the arena steps, so only a rise during them counts as
            // pay.
            long before = Bank.balance(host.server, p.method_5667());
            if (arena.equals("keidai")) keidai(out, m, c, p, w);
            else major(out, m, c, p, w);
            until(1200, () -> Bank.balance(host.server, p.method_5667()) > before);
            // Both the SUCCESS result and a higher balance are needed.
            if (m.result == Mission.Result.SUCCESS && Bank.balance(host.server, p.method_5667()) > before) out.add("success, paid");
            host.stop();
            return out;
        }

        /**
         * Null when there is no objective or its entity is not in this world.
         */
        class_1309 boss(Mission m, class_3218 w) { return m.objective == null ? null : (class_1309) w.method_14190(m.objective); }

        /** The land god stands in the arena once the player is in its box; walking in cuts the approach behind, its hurt stage breaks the lamps and collapses the floor. */
        void keidai(List<String> out, Mission m, Stage.Composite c, class_3222 p, class_3218 w) {
            class_2338 lamp = c.arenaBlock(m.plot, 24, 1, 10);
            // The lamp is read before the boss is awaited and must start as a lantern.
            boolean lit = id(w, lamp).equals("minecraft:lantern");
            if (until(100, () -> boss(m, w) != null) && lit) out.add("boss, lamps");
            // Sixteen teleports from z 54 to 24, 2 blocks apart with 10 ticks each, walk the
            // player in across the approach.
            for (int z = 54; z >= 24; z -= 2) {
                class_2338 to = c.arenaBlock(m.plot, 32, 1, z);
                p.method_14251(w, to.method_10263() + 0.5, to.method_10264(), to.method_10260() + 0.5, 0f, 0f);
                until(10, () -> false);
            }
            if (m.approachIdx > 0 && id(w, m.arena.approach().get(0)).equals("minecraft:air")) out.add("approach");
            class_1309 god = boss(m, w);
            // Deals 60% of the god's current health as player damage to reach its hurt stage.
            god.method_5643(p.method_48923().method_48802(p), god.method_6032() * 0.6f);
            // Within 40 ticks arenaDone must reach 3, and both the lamp and the floor block at
            // (22, 0, 32) must be air.
            if (until(40, () -> m.arenaDone == 3) && id(w, lamp).equals("minecraft:air")
                    && id(w, c.arenaBlock(m.plot, 22, 0, 32)).equals("minecraft:air")) out.add("phases");
            host.run("kill @e[type=quatero:land_god]");
        }

        /** The entrance plays as the player steps in (the boss frozen meanwhile), the gimmick acts, a health phase plays its scene, and the kill its ending. */
        void major(List<String> out, Mission m, Stage.Composite c, class_3222 p, class_3218 w) {
            BossCine cine = BossCine.get(m.id);
            // The boss must be paused while the entrance plays.
            if (until(300, () -> cine.playing().equals("entrance") && boss(m, w) != null) && ArenaPause.paused(boss(m, w))) out.add("entrance, boss paused");
            if (host.client != null) {
                // the client's camera leaves the player for the arena's cams and moves from one shot to the next
                until(15, () -> false);
                class_243 eye = host.client.client.field_1773.method_19418().method_19326();
                until(40, () -> false);
                class_243 next = host.client.client.field_1773.method_19418().method_19326();
                // The eye must stay at least 3 blocks from the player's and move at least 1
                // between the two samples 40 ticks apart.
                if (eye.method_1022(p.method_33571()) < 3 || eye.method_1022(next) < 1) out.add("camera still");
            }
            until(200, () -> cine.entranceDone() && cine.playing().isEmpty());
            class_1309 boss = boss(m, w);
            // && binds before ||: with no tide this is true; otherwise the tide must show 0 and
            // (20, 1, 20) must hold water.
            boolean laid = cine.tide() == null || cine.tide().shown() == 0 && id(w, c.arenaBlock(m.plot, 20, 1, 20)).equals("minecraft:water");
            // Setting health to 60% of the maximum is what starts the phase1 scene.
            boss.method_6033(boss.method_6063() * 0.6f);
            if (until(20, () -> cine.playing().equals("phase1")) && until(100, () -> cine.playing().isEmpty())) out.add("phase");
            boolean acts = switch (arena) {
                case "jogo" -> {
                    for (Hydrant h : w.method_8390(Hydrant.class, m.plot.area(), e -> true)) h.method_5643(p.method_48923().method_48802(p), 10f);
                    yield until(300, () -> cine.fire().cooledVents > 0 && cine.fire().erupted > 0);
                }
                case "dagon" -> {
                    // Read before the pumps are hit, so it checks that the tide rose on its own.
                    boolean risen = cine.tide().shown() == 1;
                    for (DrainPump d : cine.tide().pumps(w)) d.method_5643(p.method_48923().method_48802(p), 1f);
                    yield laid && risen && until(200, () -> cine.tide().pumpLowers > 0 && cine.tide().shown() == -1);
                }
                case "geto" -> until(400, () -> cine.parade().waves > 0);
                // The estate is checked at once, with no waiting.
                default -> cine.estate().reveals > 0 && cine.estate().haoris > 0
                        && id(w, c.arenaBlock(m.plot, 16, 2, 6)).equals("minecraft:spruce_planks");
            };
            if (acts) out.add("gimmick");
            for (int i = 0; i < 400 && !cine.playing().equals("ending"); i++) {
                // The boss is only hit while no scene plays, and 10000 damage kills it in one
                // blow.
                if (cine.playing().isEmpty() && boss.method_5805()) boss.method_5643(p.method_48923().method_48802(p), 10000f);
                host.tick();
            }
            // the estate's lanterns topple in the second phase, on the way down
            if (cine.playing().equals("ending") && (cine.estate() == null || cine.estate().topples > 0)) out.add("ending");
        }

        static String id(class_3218 w, class_2338 b) {
            // The block's registry id, such as "minecraft:air".
            return class_7923.field_41175.method_10221(w.method_8320(b).method_26204()).toString();
        }
    }
}
