package net.quatero.combat.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;
import net.quatero.client.ClientState;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.tool.ToolHooks;
import org.junit.jupiter.api.Test;

/** key.attack as the window reports it, in Launch's loader (the mixins). */
class AttackPressTest {
    private static double[] got;

    @SuppressWarnings("unchecked")
    private static synchronized double[] press() throws Exception {
        if (got != null) return got;
        Path dir = Files.createTempDirectory("quatero-attack-press-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        return got = ((Callable<double[]>) Launch.loader(true).loadClass(Press.class.getName())
                .getDeclaredConstructor().newInstance()).call();
    }

    // MouseMixin: the attack button's press stamps when the combo's timing starts.
    @Test
    void theAttackPressStampsTheComboTiming() throws Exception {
        assertEquals(press()[1], press()[0]);
    }

    // Outside fight mode the press attacks the possessed doll under the crosshair: its health drops by the player's
    // attack damage (Split Soul's, whose on-hit soul-wounds it).
    @Test
    void anAttackOutsideFightModeHitsWithTheAttackDamage() throws Exception {
        assertEquals(press()[3], press()[2], 1e-4);
        assertEquals(1.0, press()[4]);
    }

    /**
     * The press stamp right after key.attack goes down (before any tick handles the click), and the client's time
     * then; then, holding Split Soul, the health a doll in front lost to key.attack, the attack damage and the wound.
     */
    public static final class Press implements Callable<double[]> {
        @Override
        public double[] call() {
            ServerHost host = ServerHost.start("Tester", true);
            for (int i = 0; i < 3; i++) host.tick();
            host.run("key key.attack");
            double[] got = {CombatClient.pressAt, ClientState.now(), 0, 0, 0};
            host.tick();
            // Curses take full hits from those with cursed energy.
            host.run("jjk technique set @s quatero:limitless");
            host.run("give @s quatero:split_soul_katana");
            host.run("summon quatero:possessed_doll ~ ~ ~2.5");
            for (int i = 0; i < 30; i++) host.tick();
            class_1309 doll = null;
            for (class_1297 e : host.player().method_51469().entities()) if (e.method_5864() == Curses.POSSESSED_DOLL) doll = (class_1309) e;
            float health = doll.method_6032();
            got[3] = host.player().method_26825(class_5134.field_23721);
            host.run("key key.attack");
            for (int i = 0; i < 3; i++) host.tick();
            got[2] = health - doll.method_6032();
            got[4] = ToolHooks.wounded(doll) ? 1 : 0;
            host.stop();
            return got;
        }
    }
}
