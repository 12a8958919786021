package net.quatero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.ServerHost;
import java.io.IOException;
import java.nio.file.Files;
import net.quatero.survival.Bank;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class SurvivalStateTest {
    // Survival's saved state: a bank balance set by /jjk money is written with the world and read back by the next server.
    @Test
    void theBalanceComesBackAfterARestart() throws IOException, CommandSyntaxException {
        // The mod initialises once a process, with Started's config; the two servers here share a world folder of their own.
        Started.player();
        String was = System.getProperty(MinecraftServer.WORLD_DIR_PROPERTY);
        System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, Files.createTempDirectory("quatero-restart").resolve("world").toString());
        try {
            ServerHost first = ServerHost.start("Saver");
            assertEquals(1, first.server.getCommandManager().getDispatcher().execute("jjk money Saver set 4321", first.source()));
            first.stop();
            ServerHost second = ServerHost.start("Saver");
            assertEquals(4321, Bank.balance(second.server, second.player().method_5667()));
            second.stop();
        } finally {
            System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, was);
        }
    }
}
