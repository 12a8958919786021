package host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import net.quatero.survival.mission.Terminal;
import net.quatero.technique.blood.BloodModule;
import net.quatero.trait.TraitHits;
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

    // LivingEntityMixin hands the landed hit to TraitHooks: rasp slows and seals the choso, lightning slows and shocks it.
    @Test
    @SuppressWarnings("unchecked")
    void raspAndLightningActOnTheHit() throws Exception {
        Path dir = Files.createTempDirectory("quatero-mixin-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Mixin starts once a process: the client side too (it applies the common mixins), as a client test after this one needs.
        float[] got = ((Callable<float[]>) Launch.loader(true).loadClass(TraitCast.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertTrue(got[0] > 0 && got[1] > 0, "sealed " + got[0] + " for " + got[1] + " ticks");
        assertTrue(got[2] < 1f, "slowed to " + got[2]);
        assertTrue(got[3] > 0, "shocks " + got[3]);
    }

    /** The same cast by a rasp and lightning holder; gives the seals, the seal's ticks left, the slow and the shocks on the first tick that seals. */
    public static final class TraitCast implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:blood_manipulation");
            host.run("jjk trait grant @s rasp");
            host.run("jjk trait grant @s lightning");
            host.run("jjk ce @s 1000");
            host.run("summon quatero:choso 0.5 65.5 3");
            host.run("jjk fight @e[type=quatero:choso] @s");
            class_1309 mob = null;
            for (class_1297 e : host.player().method_51469().entities())
                if (e.method_5864() == BloodModule.CHOSO) mob = (class_1309) e;
            int seals = TraitHits.seals, shocks = TraitHits.shocks;
            host.run("jjk cast @s skill_1 1");
            for (int i = 0; i < 20 && TraitHits.seals == seals; i++) host.tick();
            float[] got = {TraitHits.seals - seals, TraitHits.sealLeft(mob), TraitHits.slowMul(mob), TraitHits.shocks - shocks};
            host.stop();
            return got;
        }
    }

    // TerminalKeepMixin on vanishCursedItems: a dying player's mission terminal does not drop, and the respawned player has it back.
    @Test
    @SuppressWarnings("unchecked")
    void theTerminalOutlivesADeath() throws Exception {
        Path dir = Files.createTempDirectory("quatero-mixin-test");
        System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        // Mixin starts once a process: the client side too (it applies the common mixins), as a client test after this one needs.
        int[] got = ((Callable<int[]>) Launch.loader(true).loadClass(TerminalDeath.class.getName())
                .getDeclaredConstructor().newInstance()).call();
        assertArrayEquals(new int[] {1, 0, 1}, got);
    }

    /** Terminals held before the death, dropped in the world, and held after the respawn. */
    public static final class TerminalDeath implements Callable<int[]> {
        @Override
        public int[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:limitless");
            // The mod hands an awakened player the terminal on its once-a-second check.
            for (int i = 0; i < 20; i++) host.tick();
            class_3222 old = host.player();
            int before = old.method_31548().method_18861(Terminal.ITEM);
            old.method_5768();
            int dropped = 0;
            for (class_1297 e : old.method_51469().entities())
                if (e instanceof class_1542 item && item.method_6983().method_31574(Terminal.ITEM)) dropped++;
            host.tick();
            int after = host.player().method_31548().method_18861(Terminal.ITEM);
            host.stop();
            return new int[] {before, dropped, after};
        }
    }

    /** Blood's piercing blood (skill_1, released after a tick) at a mob fighting the player; its hit goes through Balance.sourceAt. */
    public static final class Cast implements Callable<float[]> {
        @Override
        public float[] call() {
            ServerHost host = ServerHost.start("Tester");
            host.run("jjk technique set @s quatero:blood_manipulation");
            host.run("jjk ce @s 1000");
            // The mob stands on the ground (y 63), in the line of fire from the player's eyes.
            host.run("summon quatero:choso 0.5 63 3");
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
