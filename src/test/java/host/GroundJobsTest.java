package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CurseSpawner;
import net.quatero.survival.curse.Curses;
import net.quatero.technique.megumi.MegumiModule;
import org.junit.jupiter.api.Test;

/**
 * The jobs that the ground brought back: shikigami, a dash, lava, the curse spawner and
 * a death by a mob. Each runs its server in host.Launch's loader, where the hits' damage sources
 * go through the DamageSourceAccess invoker.
 */
class GroundJobsTest {
    static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception { return inLaunch(job, null); }

    /** Runs the job in Launch's loader on a fresh world, with the run folder's server.properties when given. */
    @SuppressWarnings("unchecked")
    static <T> T inLaunch(Class<? extends Callable<T>> job, String properties) throws Exception {
        Path dir = Files.createTempDirectory("quatero-ground-test");
        if (properties != null) Files.writeString(dir.resolve("server.properties"), properties);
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

    /** A server whose player has the technique with full cursed energy; wild curses kept away unless spawning says so. */
    static ServerHost start(String technique, boolean spawning) {
        ServerHost host = ServerHost.start("Tester");
        if (!spawning) host.run("gamerule jjkCurseSpawning false");
        host.run("jjk technique set @s quatero:" + technique);
        host.run("jjk ce @s 100000");
        return host;
    }

    /** The entity of that type summoned last. */
    static class_1297 last(ServerHost host, class_1299<?> type) {
        class_1297 last = null;
        for (class_1297 e : host.player().method_51469().entities()) if (e.method_5864() == type) last = e;
        return last;
    }

    static void tick(ServerHost host, int n) { for (int i = 0; i < n; i++) host.tick(); }

    @Test
    void theDogsStandAndGoForTheMob() throws Exception {
        float[] r = inLaunch(Dogs.class);
        assertEquals(2f, r[0], "dogs on the ground");
        assertTrue(r[1] < r[2], "bitten: " + r[1] + " of " + r[2]);
    }

    /** Ten shadows' skill_1 with a mob 8 blocks ahead; gives the divine dogs standing at y 63, the mob's health and its most. */
    public static final class Dogs implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = start("ten_shadows", false);
            host.run("summon quatero:possessed_doll 0.5 63 8.5");
            class_1309 mob = (class_1309) last(host, Curses.POSSESSED_DOLL);
            host.run("jjk cast @s skill_1 1");
            tick(host, 10);
            float standing = 0;
            for (class_1297 e : host.player().method_51469().entities())
                if (e.method_5864() == MegumiModule.DIVINE_DOG && e.method_24828() && e.method_23318() == 63.0) standing++;
            tick(host, 50);
            float[] r = {standing, mob.method_6032(), mob.method_6063()};
            host.stop();
            return r;
        }
    }

    @Test
    void theDashRunsAlongTheGround() throws Exception {
        double[] r = inLaunch(Dash.class);
        assertEquals(63.0, r[0]);
        assertTrue(r[1] > 8, "dashed " + r[1] + " blocks");
    }

    /** Projection's skill_1 tapped: the traced dash; gives the player's height after it and the distance it went. */
    public static final class Dash implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = start("projection", false);
            class_3222 p = host.player();
            double z = p.method_23321(), x = p.method_23317();
            host.run("jjk cast @s skill_1 1");
            tick(host, 25);
            double[] r = {p.method_23318(), Math.hypot(p.method_23317() - x, p.method_23321() - z)};
            host.stop();
            return r;
        }
    }

    @Test
    void theLavaOpensUnderTheMob() throws Exception {
        assertEquals("quatero:jogo_magma hurt", inLaunch(Lava.class));
    }

    /** Volcano's skill_3+ aimed at a mob 6 blocks ahead; gives the block under it once the eruption is due, and whether it was hurt. */
    public static final class Lava implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = start("volcano", false);
            host.run("summon quatero:possessed_doll 0.5 63 6.5");
            class_1309 mob = (class_1309) last(host, Curses.POSSESSED_DOLL);
            host.run("jjk cast @s skill_3+ 1");
            tick(host, 25);
            String r = class_7923.field_41175.method_10221(host.player().method_51469().method_8320(new class_2338(0, 62, 6)).method_26204())
                    + (mob.method_6032() < mob.method_6063() ? " hurt" : " whole");
            host.stop();
            return r;
        }
    }

    @Test
    void theSpawnerBringsCursesNearAnAwakenedPlayerAtNightOnly() throws Exception {
        double[] r = inLaunch(Spawner.class);
        assertEquals(-1, r[2], "a curse at noon");
        assertTrue(r[0] < 3600, "no curse in three minutes");
        assertTrue(r[1] <= 48, "spawned " + r[1] + " blocks off");
    }

    /** Game rules as they come; gives the ticks until the first wild curse at midnight, its distance from the player, and any curse's in a minute at noon. */
    public static final class Spawner implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = start("limitless", true);
            host.run("time set 6000");
            int t = 0;
            double d = -1, noon = -1;
            for (; t < 1200; t++) {
                host.tick();
                for (class_1297 e : host.player().method_51469().entities()) if (e instanceof CurseEntity) noon = e.method_5739(host.player());
            }
            host.run("time set 18000");
            for (t = 0; t < 3600 && d < 0; t++) {
                host.tick();
                for (class_1297 e : host.player().method_51469().entities())
                    if (e instanceof CurseEntity c && CurseSpawner.isWild(c)) d = c.method_5739(host.player());
            }
            host.stop();
            return new double[] {t, d, noon};
        }
    }

    @Test
    void aPlayerKilledByAMobIsToldAndStandsAtTheSpawn() throws Exception {
        assertEquals("death.attack.mob by the pack 0.5 63.0 0.5 20.0", inLaunch(KilledByMob.class));
    }

    /** A teeth pack set on a player at 2 health; gives the dead player's last message, and where the respawned one stands and its health. */
    public static final class KilledByMob implements Callable<String> {
        @Override
        public String call() {
            ServerHost host = start("shrine", false);
            class_3222 old = host.player();
            old.method_5808(10.5, 63, 10.5, 0f, 0f);
            host.run("summon quatero:teeth_pack 10.5 63 14");
            host.run("jjk fight @e[type=quatero:teeth_pack] @s");
            old.method_6033(2f);
            for (int i = 0; i < 200 && host.player() == old; i++) host.tick();
            java.util.List<class_2561> said = old.getMessages();
            class_3222 now = host.player();
            class_2561 death = said.get(said.size() - 1);
            boolean byPack = death.equals(class_2561.method_43469("death.attack.mob", old.method_5476(), last(host, Curses.TEETH_PACK).method_5476()));
            String r = death.getString() + (byPack ? " by the pack " : " ") + now.method_23317() + " " + now.method_23318() + " " + now.method_23321() + " " + now.method_6032();
            host.stop();
            return r;
        }
    }
}
