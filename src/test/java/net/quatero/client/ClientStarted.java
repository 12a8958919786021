package net.quatero.client;

import host.ServerHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.quatero.combat.FightMode;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** The mod started once for the client tests, as host.ServerHost's main starts it with --client, with config and world in a temp folder. */
final class ClientStarted {
    static final ServerHost HOST = start();

    private ClientStarted() {}

    private static ServerHost start() {
        try {
            Path dir = Files.createTempDirectory("quatero-client-test");
            System.setProperty("fabric.configDir", dir.resolve("config").toString());
            System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, dir.resolve("world").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerHost host = ServerHost.start("ClientTester", true);
        // The client moves its own player, and the stand-in world holds no ground yet: a floor
        // under the spawn keeps the player (and mobs summoned near it) standing.
        class_3218 world = host.server.method_30002();
        class_2338 spawn = world.method_43126();
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
            world.method_8501(spawn.method_10069(x, -1, z), class_2246.field_10219.method_9564());
        return host;
    }

    static class_3222 player() { return HOST.player(); }

    /** Runs the line (a command, or a key or screen line), then lets the ticks pass; gives the line's own output. */
    static List<String> run(String line, int ticks) {
        List<String> out = HOST.run(line);
        for (int i = 0; i < ticks; i++) HOST.tick();
        return out;
    }

    /** Turns fight mode on with its key, if it is off. */
    static void fightMode() {
        if (!FightMode.on(player())) run("key key.quatero.fight_mode", 3);
    }
}
