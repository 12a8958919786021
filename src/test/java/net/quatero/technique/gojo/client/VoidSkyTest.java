package net.quatero.technique.gojo.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.server.MinecraftServer;
import net.quatero.client.ClientState;
import org.junit.jupiter.api.Test;

/** Inside limitless's domain the client's world renderer asks the domain dimension's sky renderer, which draws the void sky. */
class VoidSkyTest {
    @Test
    @SuppressWarnings("unchecked")
    void theDomainSkyDrawsTheVoid() throws Exception {
        Path dir = Files.createTempDirectory("quatero-void-sky-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Run as host.Launch runs the client side, in its loader.
        float[][] time = ((Callable<float[][]>) Launch.loader(true).loadClass(Domain.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertArrayEquals(time[0], time[1]);
    }

    /** The void sky's time uniform after a frame in the domain, and the client's time at that frame. */
    public static final class Domain implements Callable<float[][]> {
        @Override
        public float[][] call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("jjk technique set @s quatero:limitless");
            host.run("jjk ce @s 1000");
            host.run("key key.quatero.fight_mode");
            host.tick();
            host.run("key key.quatero.domain 40");
            for (int i = 0; i < 45; i++) host.tick();
            // Each frame is drawn at a tick delta of 1.
            float[][] time = {VoidView.SKY.method_34582("Time").getValues(), {(float) ClientState.time(1f)}};
            host.stop();
            return time;
        }
    }
}
