package net.quatero.client;

import host.ServerHost;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.quatero.combat.FightMode;
import net.minecraft.class_2338;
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
        // No wild curse walks in on a test (one hunting or hurting the player shuts missions); tests summon their mobs.
        host.run("gamerule jjkCurseSpawning false");
        return host;
    }

    static class_3222 player() { return HOST.player(); }

    /** Runs the line (a command, or a key or screen line), then lets the ticks pass; gives the line's own output. */
    static List<String> run(String line, int ticks) {
        List<String> out = HOST.run(line);
        for (int i = 0; i < ticks; i++) HOST.tick();
        return out;
    }

    /** Puts the player back at the world spawn, looking south, as a teleport does (earlier tests may have moved it). */
    static void toSpawn() {
        class_2338 spawn = player().method_51469().method_43126();
        player().field_13987.method_14363(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0f, 0f);
        HOST.tick();
    }

    /** Turns fight mode on with its key, if it is off. */
    static void fightMode() {
        if (!FightMode.on(player())) run("key key.quatero.fight_mode", 3);
    }
}
