package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.server.MinecraftServer;
import net.quatero.technique.blood.BloodModule;
import org.junit.jupiter.api.Test;

/** The mod started as host.Launch starts it, with Mixin applying its mixins: a cast through the DamageSourceAccess invoker. */
class MixinPathTest {
    @Test
    @SuppressWarnings("unchecked")
    void castThroughSourceAtLowersHealth() throws Exception {
        Path dir = Files.createTempDirectory("quatero-mixin-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Cast runs in Launch's loader, where the mod's and the stand-ins' classes are the transformed ones. Mixin
        // starts once a process, so every test asks for the client side, which applies the common mixins too.
        float[] health = ((Callable<float[]>) Launch.loader(true).loadClass(Cast.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertTrue(health[1] < health[0], health[0] + " -> " + health[1]);
    }

    /** Blood's piercing blood (skill_1, released after a tick) at a mob fighting the player; its hit goes through Balance.sourceAt. */
    public static final class Cast implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:blood_manipulation");
            host.run("jjk ce @s 1000");
            // The stand-in world holds no blocks, so the mob falls: it starts above the line of fire.
            host.run("summon quatero:choso 0.5 65.5 3");
            host.run("jjk fight @e[type=quatero:choso] @s");
            class_1309 mob = null;
            for (class_1297 e : host.player().method_51469().entities())
                if (e.method_5864() == BloodModule.CHOSO) mob = (class_1309) e;
            float before = mob.method_6032();
            host.run("jjk cast @s skill_1 1");
            for (int i = 0; i < 8; i++) host.tick();
            float after = mob.method_6032();
            host.stop();
            return new float[] {before, after};
        }
    }
}
