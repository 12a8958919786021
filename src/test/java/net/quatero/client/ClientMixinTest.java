package net.quatero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.quatero.combat.Combat;
import net.quatero.combat.client.CombatClient;
import net.quatero.technique.blood.BloodModule;
import org.junit.jupiter.api.Test;

/** The client side as host.Launch starts it with --client, with Mixin applying the mod's client mixins. */
class ClientMixinTest {
    @SuppressWarnings("unchecked")
    private static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-client-mixin-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // The job runs in Launch's loader, where the mod's and the stand-ins' classes are the transformed ones.
        return ((Callable<T>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
    }

    @Test
    void attackKeyInFightModeLandsTheComboStep() throws Exception {
        assertEquals(List.of("1", "ATTACK"), inLaunch(Attack.class));
    }

    /** In fight mode, key.attack with a choso under the crosshair: the combo step taken, and the move the server got. */
    public static final class Attack implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester", true);
            List<String> seen = new ArrayList<>();
            class_3222 me = host.player();
            Combat.moveHook((e, m) -> { if (e == host.player()) seen.add(m.name()); });
            host.run("jjk technique set @s quatero:limitless");
            host.run("key key.quatero.fight_mode");
            // The stand-in world holds no blocks: both stay where they are put, the choso in front of the player's eyes.
            me.method_5875(true);
            me.method_5808(0.5, 64, 0.5, 0f, 0f);
            host.run("summon quatero:choso 0.5 64 2.5");
            for (class_1297 e : me.method_51469().entities()) {
                if (e.method_5864() == BloodModule.CHOSO) {
                    e.method_5875(true);
                    ((class_1308) e).method_5977(true);
                }
            }
            for (int i = 0; i < 3; i++) host.tick();
            host.run("key key.attack");
            host.tick();
            seen.add(0, String.valueOf(CombatClient.comboStep()));
            // The server takes the packet on its next tick.
            host.tick();
            host.stop();
            return seen;
        }
    }
}
