package net.quatero.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import net.minecraft.class_1792;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.SurvivalModule;
import net.quatero.technique.jogo.JogoModule;
import org.junit.jupiter.api.Test;

/**
 * The core and the grade talisman of the mod's creative tab, used with key.use; run as host.Launch starts the
 * client, since the awakening caption and the grade card they bring place themselves by the chat (ChatHudAccess).
 */
class TabItemsMixinTest {
    @SuppressWarnings("unchecked")
    private static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-tab-items-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        return ((Callable<T>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
    }

    private static void ticks(ServerHost host, int n) { for (int i = 0; i < n; i++) host.tick(); }

    private static boolean has(class_3222 p, class_1792 item) {
        for (int i = 0; i < p.method_31548().method_5439(); i++) if (p.method_31548().method_5438(i).method_31574(item)) return true;
        return false;
    }

    // A player born without a technique who holds use on Jogo's core for its use time awakens to its technique; the core is used up.
    @Test
    void aCoreHeldInUseAwakensItsTechnique() throws Exception {
        assertEquals(List.of("quatero:volcano", "false"), inLaunch(Core.class));
    }

    /** The technique after holding use on the core, and whether the core is still carried. */
    public static final class Core implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("give @s quatero:jogo_core");
            host.run("key key.hotbar.1");
            ticks(host, 2);
            host.run("key key.use 65");
            ticks(host, 70);
            class_3222 p = host.player();
            List<String> got = List.of(String.valueOf(Techniques.of(p) == null ? null : Techniques.of(p).id()), String.valueOf(has(p, JogoModule.JOGO_CORE)));
            host.stop();
            return got;
        }
    }

    // In creative, key.use with the grade talisman opens its screen; clicking a grade's button sets that grade.
    @Test
    void theGradeTalismansScreenSetsThePickedGrade() throws Exception {
        assertEquals(List.of("screen: CreativeToolScreen", "3"), inLaunch(Grade.class));
    }

    /** The screen key.use opened, and the grade after a click on the middle of "Grade 2" (grade 3). */
    public static final class Grade implements Callable<List<String>> {
        @Override
        public List<String> call() {
            ServerHost host = ServerHost.start("Tester", true);
            host.run("jjk technique set @s quatero:shrine");
            host.run("gamemode creative");
            host.run("give @s quatero:grade_talisman");
            host.run("key key.hotbar.1");
            ticks(host, 2);
            host.run("key key.use");
            ticks(host, 2);
            List<String> screen = host.run("screen");
            String name = class_2561.method_43471("grade.quatero.3").getString();
            String label = screen.stream().filter(l -> l.strip().startsWith(name + "  @")).findFirst().orElseThrow().strip();
            String[] at = label.substring(label.indexOf('@') + 1).split(",");
            int x = Integer.parseInt(at[0]) + host.client.client.field_1772.method_1727(name) / 2, y = Integer.parseInt(at[1]) + 4;
            host.run("screen click " + x + " " + y);
            ticks(host, 3);
            List<String> got = List.of(screen.get(0), String.valueOf(host.player().getAttached(SurvivalModule.PROGRESS).grade));
            host.stop();
            return got;
        }
    }
}
