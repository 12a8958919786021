package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.blood.BloodModule;
import org.junit.jupiter.api.Test;

/**
 * The stand-in world: its ground, mobs standing and walking on it, falls, and changed blocks kept
 * over a restart. Each runs its own servers in host.Launch's loader, away from the other tests' server.
 */
class WorldTest {
    @SuppressWarnings("unchecked")
    private static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-world-test");
        String before = System.getProperty(MinecraftServer.WORLD_DIR_PROPERTY);
        if (System.getProperty("fabric.configDir") == null) System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        try {
            // Mixin starts once a process: the client side too (it applies the common mixins), as a client test after this one needs.
            return ((Callable<T>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
        } finally {
            if (before != null) System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, before);
        }
    }

    /** The entity of that type summoned last. */
    private static class_1297 last(ServerHost host, class_1299<?> type) {
        class_1297 last = null;
        for (class_1297 e : host.player().method_51469().entities()) if (e.method_5864() == type) last = e;
        return last;
    }

    @Test
    void eachWorldHasItsDimensionsGround() throws Exception {
        assertEquals("grass_block 63 air air", inLaunch(Ground.class));
    }

    /** The overworld's top block and spawn height; the mission dimension's file says void. */
    public static final class Ground implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            class_3218 overworld = host.server.method_30002();
            class_3218 mission = host.server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960("quatero", "mission")));
            String out = String.join(" ", String.valueOf(overworld.method_8320(new class_2338(5, 62, -7)).method_26204()).replaceAll(".*:|}", ""),
                    String.valueOf(overworld.method_43126().method_10264()),
                    mission.method_8320(new class_2338(0, 0, 0)).method_26215() ? "air" : "solid",
                    overworld.method_8320(new class_2338(5, 63, -7)).method_26215() ? "air" : "solid");
            host.stop();
            return out;
        }
    }

    @Test
    void mobStandsOnTheGroundAndWalksToItsFoe() throws Exception {
        double[] r = inLaunch(Walk.class);
        assertEquals(63.0, r[0]);
        assertEquals(1.0, r[1]);
        assertTrue(r[2] > 20 && r[3] < 3, r[2] + " -> " + r[3]);
    }

    /** A teeth pack summoned a block up lands at y 63; set on the player 24 blocks off, its goals walk it up to the player. */
    public static final class Walk implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = ServerHost.start("Tester");
            // Curses leave an unawakened player alone (Unseen): a technique awakens.
            host.run("jjk technique set @s quatero:limitless");
            host.run("summon quatero:teeth_pack 0.5 64 24.5");
            class_1297 mob = last(host, Curses.TEETH_PACK);
            for (int i = 0; i < 10; i++) host.tick();
            double y = mob.method_23318(), onGround = mob.method_24828() ? 1 : 0, from = mob.method_5739(host.player());
            host.run("jjk fight @e[type=quatero:teeth_pack] @s");
            for (int i = 0; i < 100; i++) host.tick();
            double to = mob.method_5739(host.player());
            host.stop();
            return new double[] {y, onGround, from, to};
        }
    }

    @Test
    void aFallOverThreeBlocksHurts() throws Exception {
        float[] r = inLaunch(Fall.class);
        assertEquals(0f, r[0]);
        // 17 blocks deal 14, less the choso's armor and the mod's defence.
        assertTrue(r[1] > 0f && r[1] <= 14f, String.valueOf(r[1]));
    }

    /** Health lost by a mob dropped 1 block and by one dropped 17 blocks onto the ground. */
    public static final class Fall implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("gamerule jjkCurseSpawning false"); // no wild curse for the chosos to fight
            host.run("summon quatero:choso 0.5 64 5");
            class_1309 low = (class_1309) last(host, BloodModule.CHOSO);
            host.run("summon quatero:choso 5.5 80 5");
            class_1309 high = (class_1309) last(host, BloodModule.CHOSO);
            float lowBefore = low.method_6032(), highBefore = high.method_6032();
            for (int i = 0; i < 60; i++) host.tick();
            float[] lost = {lowBefore - low.method_6032(), highBefore - high.method_6032()};
            host.stop();
            return lost;
        }
    }

    @Test
    void changedBlocksSurviveARestart() throws Exception {
        assertEquals("obsidian air", inLaunch(Restart.class));
    }

    /** A block set on the ground and one taken out of it, read back by a second start on the same world. */
    public static final class Restart implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = ServerHost.start("Tester");
            class_1937 world = host.server.method_30002();
            world.method_8501(new class_2338(3, 63, 3), class_2246.field_10540.method_9564());
            world.method_8501(new class_2338(4, 62, 3), class_2246.field_10124.method_9564());
            host.stop();
            host = ServerHost.start("Tester");
            world = host.server.method_30002();
            String out = String.valueOf(world.method_8320(new class_2338(3, 63, 3)).method_26204()).replaceAll(".*:|}", "")
                    + " " + (world.method_8320(new class_2338(4, 62, 3)).method_26215() ? "air" : "solid");
            host.stop();
            return out;
        }
    }
}
