package net.quatero;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import net.quatero.survival.Bank;
import net.quatero.survival.mission.Mission;
import net.quatero.survival.mission.Missions;
import net.quatero.survival.mission.Plots;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

/** A mission on the shipped haikyo stage, as host.Launch runs it (entering takes the mod's PlayerShoulderInvoker). */
class MissionStageTest {
    @Test
    @SuppressWarnings("unchecked")
    void exorciseOnHaikyoStage() throws Exception {
        Path dir = Files.createTempDirectory("quatero-stage-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Mixin starts once a process: the client side too (it applies the common mixins), as a client test after this one needs.
        Object[] got = ((Callable<Object[]>) Launch.loader(true).loadClass(Enter.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        // in the mission world, standing on the stage's floor template, every curse at a curse:4:a marker, paid on success
        assertArrayEquals(new Object[] {true, "minecraft:coarse_dirt", true, true}, got);
    }

    /** Starts exorcise 2 (haikyo, the default site), ticks until the player is inside, then stops it as a success. */
    public static final class Enter implements Callable<Object[]> {
        @Override
        public Object[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk awaken @s");
            host.run("jjk grade set @s 2");
            host.run("jjk mission start @s exorcise 2");
            for (int i = 0; i < 600 && host.player().method_51469().method_27983() != Plots.WORLD; i++) host.tick();
            class_3222 p = host.player();
            class_3218 w = p.method_51469();
            Mission m = Missions.memberOf(p.method_5667());
            String floor = class_7923.field_41175.method_10221(w.method_8320(p.method_24515().method_10074()).method_26204()).toString();
            List<class_2338> marks = m.stage.markers(m.plot, "curse:4:a");
            boolean atMarkers = !m.curses.isEmpty();
            // packs stand apart by up to 1.2 blocks around their marker
            for (var id : m.curses.keySet()) {
                class_1297 c = w.method_14190(id);
                atMarkers &= c != null && marks.stream().anyMatch(b -> Math.abs(c.method_23317() - b.method_10263() - 0.5) <= 1.5 && Math.abs(c.method_23321() - b.method_10260() - 0.5) <= 1.5);
            }
            boolean inside = w.method_27983() == Plots.WORLD;
            host.run("jjk mission stop @s success");
            // paid when the curtain lifts, 15 s after the end
            for (int i = 0; i < 600 && Bank.balance(host.server, p.method_5667()) == 0; i++) host.tick();
            boolean paid = Bank.balance(host.server, p.method_5667()) > 0;
            host.stop();
            return new Object[] {inside, floor, atMarkers, paid};
        }
    }
}
