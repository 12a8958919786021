package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.Launch;
import host.ServerHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class PlayerSavedTest {
    // The player's data is written when the server stops and read when it joins the next server on the same world.
    @Test
    void techniqueEnergyAndSkillOutliveARestart() throws Exception {
        List<String> got = inLaunch(Restart.class);
        assertEquals(Quatero.id("limitless").toString(), got.get(0));
        assertEquals(got.get(1), got.get(2));
        assertEquals("true", got.get(3));
    }

    /**
     * The job in Launch's loader, whose static state no other server of the tests shares (a server's stop clears the mod's
     * static state, which Started's server would lose); its two servers share a world folder of their own.
     */
    @SuppressWarnings("unchecked")
    static <T> T inLaunch(Class<? extends Callable<T>> job) throws Exception {
        Path dir = Files.createTempDirectory("quatero-restart");
        String was = System.getProperty(MinecraftServer.WORLD_DIR_PROPERTY);
        if (System.getProperty("fabric.configDir") == null) System.setProperty("fabric.configDir", dir.resolve("config").toString());
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        try {
            // Mixin starts once a process: the client side too (it applies the common mixins), as a client test after this one needs.
            return ((Callable<T>) Launch.loader(true).loadClass(job.getName()).getDeclaredConstructor().newInstance()).call();
        } finally {
            if (was != null) System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, was);
        }
    }

    /** The technique, the energy before the stop, after the restart, and whether the skill is still granted. */
    public static final class Restart implements Callable<List<String>> {
        @Override
        public List<String> call() throws CommandSyntaxException {
            ServerHost first = ServerHost.start("Keeper");
            for (String line : new String[] {"jjk technique set @s quatero:limitless", "jjk ce @s 123", "jjk skill grant @s rct"})
                first.server.getCommandManager().getDispatcher().execute(line, first.source());
            float ce = Techniques.data(first.player()).ce;
            first.stop();
            ServerHost second = ServerHost.start("Keeper");
            List<String> got = List.of(String.valueOf(Techniques.of(second.player()).id()), String.valueOf(ce),
                    String.valueOf(Techniques.data(second.player()).ce), String.valueOf(GenericSkills.data(second.player()).rct));
            second.stop();
            return got;
        }
    }
}
