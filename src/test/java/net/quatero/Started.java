package net.quatero;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import host.ServerHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The mod started once for all tests, as host.ServerHost's main starts it, with config and world in a temp folder. */
final class Started {
    static final ServerHost HOST = start();

    private Started() {}

    private static ServerHost start() {
        try {
            Path dir = Files.createTempDirectory("quatero-test");
            System.setProperty("fabric.configDir", dir.resolve("config").toString());
            System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ServerHost.start("Tester");
    }

    static class_3222 player() { return HOST.player(); }

    /** Runs the line as the player's command through the dispatcher. */
    static int run(String line) throws CommandSyntaxException {
        return HOST.server.getCommandManager().getDispatcher().execute(line, HOST.source());
    }

    /** The error the line's command fails with. */
    static CommandSyntaxException fails(String line) {
        return assertThrows(CommandSyntaxException.class, () -> run(line));
    }
}
