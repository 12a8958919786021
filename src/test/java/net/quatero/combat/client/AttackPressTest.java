package net.quatero.combat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.server.MinecraftServer;
import net.quatero.client.ClientState;
import org.junit.jupiter.api.Test;

/** MouseMixin: the attack button's press, as the window reports it, stamps when the combo's timing starts. */
class AttackPressTest {
    @Test
    @SuppressWarnings("unchecked")
    void theAttackPressStampsTheComboTiming() throws Exception {
        Path dir = Files.createTempDirectory("quatero-attack-press-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        double[] got = ((Callable<double[]>) Launch.loader(true).loadClass(Press.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertEquals(got[1], got[0]);
    }

    /** The press stamp right after key.attack goes down (before any tick handles the click), and the client's time then. */
    public static final class Press implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = ServerHost.start("Tester", true);
            for (int i = 0; i < 3; i++) host.tick();
            host.run("key key.attack");
            double[] got = {CombatClient.pressAt, ClientState.now()};
            host.tick();
            host.stop();
            return got;
        }
    }
}
