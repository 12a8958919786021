package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.ServerHost;
import java.io.IOException;
import java.nio.file.Files;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.GenericSkills;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class PlayerSavedTest {
    // The player's data is written when the server stops and read when it joins the next server on the same world.
    @Test
    void techniqueEnergyAndSkillOutliveARestart() throws IOException, CommandSyntaxException {
        // The mod initialises once a process, with Started's config; the two servers here share a world folder of their own.
        Started.player();
        String was = System.getProperty(MinecraftServer.WORLD_DIR_PROPERTY);
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, Files.createTempDirectory("quatero-restart").resolve("world").toString());
        try {
            ServerHost first = ServerHost.start("Keeper");
            for (String line : new String[] {"jjk technique set @s quatero:limitless", "jjk ce @s 123", "jjk skill grant @s rct"})
                first.server.getCommandManager().getDispatcher().execute(line, first.source());
            float ce = Techniques.data(first.player()).ce;
            first.stop();
            ServerHost second = ServerHost.start("Keeper");
            assertEquals(Quatero.id("limitless"), Techniques.of(second.player()).id());
            assertEquals(ce, Techniques.data(second.player()).ce);
            assertTrue(GenericSkills.data(second.player()).rct);
            second.stop();
        } finally {
            System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, was);
        }
    }
}
