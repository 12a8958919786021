package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.Bank;
import net.quatero.survival.SurvivalState;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.mission.Board;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Offer;
import net.quatero.survival.mission.Terminal;
import net.quatero.technique.blood.BloodModule;
import org.junit.jupiter.api.Test;

/** Missions with another player joined, as host.Launch starts the mod (entering the stage goes through PlayerShoulderInvoker). */
class PartyMissionTest {
    @SuppressWarnings("unchecked")
    private static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-party-mission-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Mixin starts once a process, so every test asks for the client side, which applies the common mixins too.
        return ((Callable<T>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
    }

    private static int count(class_3222 p, net.minecraft.class_1792 item) {
        int n = 0;
        for (int i = 0; i < p.method_31548().method_5439(); i++)
            if (p.method_31548().method_5438(i).method_31574(item)) n += p.method_31548().method_5438(i).method_7947();
        return n;
    }

    // Bob, hurt inside his mission, disconnects: his items go into custody; joining again he has them back and is told.
    @Test
    void aMemberWhoDisconnectsInAFightHasHisItemsKept() throws Exception {
        assertEquals(List.of("1", "0", "3", "true"), inLaunch(Custody.class));
    }

    /** Custody records while Bob is away, the packs left in his inventory as he left, his packs after joining again, and whether he was told. */
    public static final class Custody implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("join Bob");
            host.run("jjk technique set Bob quatero:shrine");
            host.run("give Bob quatero:blood_pack_empty 3");
            host.run("jjk mission start Bob dojo 0 1");
            class_3222 bob = host.server.method_3760().getPlayer("Bob");
            Mission m = Missions.memberOf(bob.method_5667());
            for (int i = 0; i < 800 && !(m.phase == Mission.Phase.RUN && m.member(bob.method_5667()).inside); i++) host.tick();
            bob.method_5643(bob.method_48923().method_48831(), 1f);
            host.run("leave Bob");
            int kept = SurvivalState.get(host.server).custody.size();
            // Taken from the inventory before it was saved.
            int saved = count(bob, BloodModule.PACK_EMPTY);
            List<String> out = host.run("join Bob");
            bob = host.server.method_3760().getPlayer("Bob");
            String told = class_2561.method_43471("msg.quatero.msn.custodyBack").getString();
            List<String> got = List.of(String.valueOf(kept), String.valueOf(saved), String.valueOf(count(bob, BloodModule.PACK_EMPTY)),
                    String.valueOf(out.stream().anyMatch(l -> l.equals("[Bob] " + told))));
            host.stop();
            return got;
        }
    }

    // A party mission called by the leader and won together pays Bob, who fought in it, his share of the pool.
    @Test
    void aMemberWhoHelpedIsPaidHisShare() throws Exception {
        List<String> got = inLaunch(Share.class);
        assertEquals(List.of("1", "2", "true"), got.subList(0, 3));
        // Both at the mission's grade, each payee gets the same share.
        assertTrue(Long.parseLong(got.get(3)) > 0, "paid " + got.get(3));
        assertEquals(got.get(4), got.get(3));
    }

    /** Success, the payees, whether Bob was told his share, and what Bob and the leader were paid. */
    public static final class Share implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester");
            // No wild curse hunts the awakened pair at the board (the warning's accept refuses a hunted player).
            host.run("gamerule jjkCurseSpawning false");
            host.run("join Bob");
            host.run("jujutsu party invite Bob");
            host.run("as Bob jujutsu party accept");
            for (String who : new String[] {"@s", "Bob"}) {
                host.run("jjk awaken " + who + " quatero:shrine");
                host.run("jjk grade set " + who + " 0");
            }
            class_3222 me = host.player(), bob = host.server.method_3760().getPlayer("Bob");
            long before = Bank.balance(host.server, bob.method_5667()), mine = Bank.balance(host.server, me.method_5667());
            // The leader takes a mission from the board and Bob answers the call, as their clients' accept does.
            int slot = Board.entries(me, Terminal.progress(me)).stream().filter(e -> e.slot() >= 0 && !e.spec().soloOnly()).findFirst().orElseThrow().slot();
            Offer.open(me, slot);
            for (int i = 0; i < 41; i++) host.tick();
            Offer.accept(me, Offer.token(me.method_5667()), true);
            for (int i = 0; i < 41; i++) host.tick();
            Offer.accept(bob, Offer.token(bob.method_5667()), true);
            Mission m = Missions.memberOf(bob.method_5667());
            boolean told = false;
            String share = class_2561.method_43469("msg.quatero.party.share", 2, 2, "", "").getString();
            share = share.substring(0, share.indexOf(':'));
            // Once the curses are out, each strikes one (their part in the fight); the mission is then called a success.
            boolean hit = false;
            for (int i = 0; i < 400 && !hit; i++) {
                host.tick();
                if (m.phase != Mission.Phase.RUN) continue;
                for (class_1297 e : bob.method_51469().entities())
                    if (!hit && e instanceof CurseEntity c && c.method_5805()) {
                        hit = c.method_5643(bob.method_48923().method_48802(bob), 1f);
                        c.field_6008 = 0;
                        hit &= c.method_5643(me.method_48923().method_48802(me), 1f);
                    }
            }
            host.run("jjk mission stop @s success");
            for (int i = 0; i < 800 && m.phase != Mission.Phase.DONE; i++)
                for (String l : host.tick()) told |= l.startsWith("[Bob] " + share);
            List<String> got = List.of(m.result == Mission.Result.SUCCESS ? "1" : String.valueOf(m.result), String.valueOf(m.payees.size()),
                    String.valueOf(told), String.valueOf(Bank.balance(host.server, bob.method_5667()) - before),
                    String.valueOf(Bank.balance(host.server, me.method_5667()) - mine));
            host.stop();
            return got;
        }
    }

    // With the client side, the leader takes a party mission from the terminal; Bob's own client shows the call and he accepts: both are in the mission.
    @Test
    void aCalledMemberAcceptsFromHisTerminal() throws Exception {
        assertEquals(List.of("screen: WarningScreen", "true", "2"), inLaunch(CallAccepted.class));
    }

    /** Bob's screen as his client plays him, whether the leader and Bob are in one mission after he accepted the call, and its roster's size. */
    public static final class CallAccepted implements Callable<List<String>> {
        private ServerHost host;

        /** Runs the line, then lets the ticks pass. */
        private List<String> run(String line, int ticks) {
            List<String> out = host.run(line);
            for (int i = 0; i < ticks; i++) host.tick();
            return out;
        }

        @Override
        public List<String> call() {
            host = ServerHost.start("Tester", true);
            run("gamerule jjkCurseSpawning false", 0);
            run("join Bob", 0);
            run("jujutsu party invite Bob", 0);
            run("as Bob jujutsu party accept", 0);
            for (String who : new String[] {"@s", "Bob"}) {
                run("jjk awaken " + who + " quatero:shrine", 0);
                run("jjk grade set " + who + " 0", 0);
                run("jjk terminal give " + who, 1);
            }
            run("key key.quatero.terminal", 3);
            // The board's warning: accepted once its lock has passed, then confirmed; the call goes out.
            run("screen key ENTER", 42);
            run("screen key ENTER", 10);
            run("screen key ENTER", 3);
            // The call's warning, sent to Bob when the leader called, shows as the client moves over to him; accepted once its lock has passed.
            run("as Bob key key.quatero.terminal", 42);
            String screen = run("as Bob screen", 0).get(0);
            run("as Bob screen key ENTER", 10);
            run("as Bob screen key ENTER", 3);
            Mission m = Missions.memberOf(host.player().method_5667());
            List<String> got = List.of(screen, String.valueOf(m != null && m == Missions.memberOf(host.server.method_3760().getPlayer("Bob").method_5667())),
                    String.valueOf(m == null ? 0 : m.roster.size()));
            host.stop();
            return got;
        }
    }
}
