package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.Bank;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import org.junit.jupiter.api.Test;

/** A dojo mission from /jjk mission start to the pay-out, as host.Launch starts the mod (entering the plot goes through PlayerShoulderInvoker). */
class DojoMissionTest {
    @Test
    @SuppressWarnings("unchecked")
    void aClearedDojoMissionPaysOut() throws Exception {
        Path dir = Files.createTempDirectory("quatero-dojo-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Mixin starts once a process: the client side too (it applies the common mixins), as a client test after this one needs.
        long[] r = ((Callable<long[]>) Launch.loader(true).loadClass(Run.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertEquals(1, r[0], "success");
        assertTrue(r[2] > r[1], "paid: " + r[1] + " -> " + r[2]);
        assertEquals(1, r[3], "home again");
        assertEquals(1, r[4], "in the stats");
    }

    /** The player goes to each curse group's mark as it waits, and kills what came out, until the mission is done; gives {success, balance before, after, home, stats}. */
    public static final class Run implements Callable<long[]> {
        @Override
        public long[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:shrine");
            class_3222 p = host.player();
            long before = Bank.balance(host.server, p.method_5667());
            host.run("jjk mission start @s dojo 0 1");
            Mission m = Missions.memberOf(p.method_5667());
            for (int i = 0; i < 800 && m.phase != Mission.Phase.DONE; i++) {
                host.tick();
                if (m.phase != Mission.Phase.RUN) continue;
                for (class_1297 e : p.method_51469().entities())
                    if (e instanceof CurseEntity c && c.method_5805()) c.method_5643(p.method_48923().method_48802(p), 10000f);
                for (char g : m.groups.keySet())
                    if (!m.spawnedGroups.contains(g) && !m.groups.get(g).isEmpty()) {
                        class_2338 at = m.groups.get(g).get(0).pos();
                        p.method_14251(p.method_51469(), at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0f, 0f);
                        break;
                    }
            }
            long after = Bank.balance(host.server, p.method_5667());
            boolean home = host.player().method_51469().method_27983() == class_1937.field_25179;
            int stats;
            try {
                stats = host.server.getCommandManager().getDispatcher().execute("jjk mission stats", host.source());
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                throw new AssertionError(e);
            }
            host.stop();
            return new long[] {m.result == Mission.Result.SUCCESS ? 1 : 0, before, after, home ? 1 : 0, stats};
        }
    }
}
