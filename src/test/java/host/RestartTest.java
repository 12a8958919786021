package host;

import static host.GroundJobsTest.inLaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.quatero.domain.Clash;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Offer;
import net.quatero.survival.mission.Plots;
import org.junit.jupiter.api.Test;

/** What the world and the run folder keep for the next start: level data, entities and server.properties. Each job runs its own servers in host.Launch's loader. */
class RestartTest {
    @Test
    void rulesTimeDifficultyAndAMissionsCursesOutliveRestarts() throws Exception {
        assertEquals(List.of("Gamerule jjkNoCooldown is currently set to: true", "true", "true", "field_5801", "aborted"), inLaunch(Missions4.class, null));
    }

    /**
     * A mission runs, the server stops: after a start on the same world the rule, the time and the
     * curses (as entities of the mission) are there; peaceful, set while it is suspended, is kept
     * over the next restart, where the mission aborts instead of resuming.
     */
    public static final class Missions4 implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester");
            for (String l : new String[] {"gamerule jjkNoCooldown true", "time set 18000", "jjk awaken @s", "jjk grade set @s 2", "gamemode creative",
                    "jjk mission start @s exorcise 2"}) host.run(l);
            Mission m = Missions.memberOf(host.player().method_5667());
            for (int i = 0; i < 600 && m.phase != Mission.Phase.RUN; i++) host.tick();
            long time = host.server.method_30002().method_8532();
            host.stop();
            host = ServerHost.start("Tester");
            String rule = host.run("gamerule jjkNoCooldown").get(0), timeKept = String.valueOf(time == host.server.method_30002().method_8532());
            host.tick();
            m = Missions.memberOf(host.player().method_5667());
            int curses = 0;
            for (class_1297 e : host.server.method_3847(Plots.WORLD).entities()) if (e instanceof CurseEntity c && m.id.equals(c.mission())) curses++;
            String count = String.valueOf(curses > 0 && curses == m.curses.size());
            host.stop();
            // Set while the mission waits suspended (before the first tick), as a lower difficulty is refused while it runs.
            host = ServerHost.start("Tester");
            host.run("difficulty peaceful");
            host.stop();
            host = ServerHost.start("Tester");
            String peaceful = host.server.method_27728().method_207().name();
            for (int i = 0; i < 40 && Missions.memberOf(host.player().method_5667()) != null; i++) host.tick();
            String after = Missions.memberOf(host.player().method_5667()) == null ? "aborted" : "still on";
            host.stop();
            return List.of(rule, timeKept, count, peaceful, after);
        }
    }

    @Test
    void aConfiscatedStrengthIsBackAfterARestart() throws Exception {
        assertEquals(List.of("confiscated strength", "true", "false"), inLaunch(Confiscated.class, null));
    }

    /** The court halves an unawakened player's attack, the server stops before it lapses: gives {the command's feedback, modifier before the stop, after the next start}. */
    public static final class Confiscated implements Callable<List<String>> {
        @Override
        public List<String> call() {
            UUID attack = UUID.fromString("5e1c2a90-7d3b-4f6e-9a21-1220c0de0a77");
            ServerHost host = ServerHost.start("Tester");
            List<String> said = host.run("jjk higuruma confiscate @s 200");
            String before = String.valueOf(host.player().method_5996(class_5134.field_23721).method_6199(attack) != null);
            host.stop();
            host = ServerHost.start("Tester");
            String after = String.valueOf(host.player().method_5996(class_5134.field_23721).method_6199(attack) != null);
            host.stop();
            return List.of(said.get(said.size() - 1), before, after);
        }
    }

    @Test
    void serverPropertiesTurnPvpOffAndHardcoreOn() throws Exception {
        assertEquals(List.of(1, 1, 0), inLaunch(Properties.class, "pvp=false\nhardcore=true\n"));
    }

    /** With PvP off, Bob's hit on Tester inside their domains' clash is a clash touch and hurts nothing; hardcore adds the board's red line. Gives {touches, red lines, health lost}. */
    public static final class Properties implements Callable<List<Integer>> {
        @Override
        public List<Integer> call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("join Bob");
            for (String l : new String[] {"jjk technique set @a quatero:tide", "jjk ce @a 100000", "tp Bob ~ ~ ~3", "jjk cast Bob domain 40"}) host.run(l);
            for (int i = 0; i < 25; i++) host.tick();
            host.run("jjk cast Tester domain 40");
            for (int i = 0; i < 20; i++) host.tick();
            class_3222 tester = host.player(), bob = host.server.method_3760().getPlayer("Bob");
            Clash clash = Clash.of(tester.method_5667());
            float health = tester.method_6032();
            class_1282 hit = bob.method_48923().method_48802(bob);
            tester.method_5643(hit, 2f);
            List<Integer> got = List.of(clash.touches, Offer.redLines(tester).size(), (int) (health - tester.method_6032()));
            host.stop();
            return got;
        }
    }
}
