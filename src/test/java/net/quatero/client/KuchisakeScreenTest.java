package net.quatero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.curse.Kuchisake;
import org.junit.jupiter.api.Test;

/** The kuchisake's question screen taking the answer key; run as host.Launch starts the client, since her boss bar places itself by the game's (InGameHudAccess). */
class KuchisakeScreenTest {
    // The kuchisake fighting the player asks her question: the screen opens, and key 2 answers "not pretty", which she hears.
    @Test
    @SuppressWarnings("unchecked")
    void keyTwoAnswersNotPretty() throws Exception {
        Path dir = Files.createTempDirectory("quatero-kuchisake-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        List<String> got = ((Callable<List<String>>) Launch.loader(true).loadClass(Ask.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertEquals(List.of("screen: KuchisakeScreen", "1", "screen: none"), got);
    }

    /** The screen when she asks, her count of "not pretty" answers after key 2, and the screen then. */
    public static final class Ask implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("jjk technique set @s quatero:shrine");
            host.run("summon quatero:kuchisake 0.5 63 5.5");
            host.run("jjk fight @e[type=quatero:kuchisake] @s");
            Kuchisake her = null;
            for (class_1297 e : host.player().method_51469().entities()) if (e instanceof Kuchisake k) her = k;
            for (int i = 0; i < 200 && host.client.client.field_1755 == null; i++) host.tick();
            String asked = host.run("screen").get(0);
            host.run("screen key 2");
            for (int i = 0; i < 3; i++) host.tick();
            List<String> got = List.of(asked, String.valueOf(her.answers[1]), host.run("screen").get(0));
            host.stop();
            return got;
        }
    }
}
