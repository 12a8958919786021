// Stand-in for the host (Fabric Loader starting the mod, and a dedicated server with its console), the start example: the main entrypoints, then the server stand-in with one operator player (and others who join and leave by typed lines), ticked 20 times a second, running typed lines as that player's commands; with --client, the client side beside it (ClientHost) and the server is the integrated one.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

public final class ServerHost {
    /** Nanoseconds per tick: 20 ticks a second. */
    private static final long TICK_NANOS = 50_000_000L;
    /** Put on the line queue at the end of standard input. */
    private static final String END = new String("");
    private static boolean initialized;

    public final MinecraftServer server;
    /** The client side playing the player, or null without it. */
    public final ClientHost client;
    private final UUID playerId;
    /** How many of each player's messages are printed already. */
    private final Map<UUID, Integer> printed = new HashMap<>();

    private ServerHost(MinecraftServer server, ClientHost client, UUID playerId) {
        this.server = server;
        this.client = client;
        this.playerId = playerId;
    }

    /**
     * Calls every main entrypoint (once a process), makes the server with the summon command and
     * starts it, and joins the named player at the world spawn with operator permission.
     */
    public static ServerHost start(String playerName) {
        return start(playerName, false);
    }

    /** As start(playerName), with the client side joining as the player when withClient says so. */
    public static synchronized ServerHost start(String playerName, boolean withClient) {
        if (!initialized) {
            initialized = true;
            for (ModInitializer m : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) m.onInitialize();
        }
        MinecraftServer server = new MinecraftServer();
        registerSummon(server.getCommandManager().getDispatcher());
        GameCommands.register(server.getCommandManager().getDispatcher(), server);
        GameProfile profile = profile(playerName);
        if (withClient) server.setHostProfile(profile);
        server.start();
        UUID id = profile.getId();
        class_3222 player = new class_3222(server, server.method_30002(), profile);
        player.permissionLevel = 4;
        ClientHost client = withClient ? ClientHost.join(player) : null;
        server.method_3760().onPlayerConnect(player);
        ServerHost host = new ServerHost(server, client, id);
        host.print();
        return host;
    }

    /** An offline player's profile: the name, and the id the game makes from it. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** The joined player (a new entity after a respawn). */
    public class_3222 player() { return server.method_3760().method_14602(playerId); }

    /** The player's command source: feedback and errors go to the player, as a message. */
    public class_2168 source() { return source(player()); }

    /** That player's command source. */
    private class_2168 source(class_3222 p) {
        return new class_2168(p, p.method_19538(), p.method_51469(), p.permissionLevel, p.method_5477().getString(),
                p.method_5476(), server, p, false);
    }

    /**
     * Runs the line as the player's command (a leading '/' is optional), or with the client side
     * as its key, screen or hud line; "join <name>", "leave <name>" and "as <name> <line>" bring
     * another player in, take one out, or run a command (or, with the client side, a key, screen
     * or hud line on that player's client) as one; gives the lines printed.
     */
    public List<String> run(String line) {
        // Plain client lines are the first player's; "as <name>" ones run on that player's client.
        List<String> lines = client == null ? null : player() == null ? client.run(line) : client.run(player(), line);
        if (lines != null) return lines;
        String[] words = line.strip().split("\\s+", 3);
        if (words.length == 2 && words[0].equals("join")) return join(words[1]);
        if (words.length == 2 && words[0].equals("leave")) return leave(words[1]);
        if (words.length == 3 && words[0].equals("as")) {
            class_3222 p = server.method_3760().getPlayer(words[1]);
            if (p == null) return say("No player named " + words[1] + " is connected");
            lines = client == null ? null : client.run(p, words[2]);
            if (lines != null) return lines;
            server.getCommandManager().executeWithPrefix(source(p), words[2]);
            return print();
        }
        server.getCommandManager().executeWithPrefix(source(), line);
        return print();
    }

    /** Another player connects and joins at the world spawn as an operator, through the player manager (the join events fire). */
    private List<String> join(String name) {
        if (server.method_3760().getPlayer(name) != null) return say(name + " is already connected");
        List<String> lines = say(name + " joined the game");
        server.method_3760().connect(profile(name)).permissionLevel = 4;
        lines.addAll(print());
        return lines;
    }

    /** A player other than the first disconnects, through the player manager (the disconnect events fire). */
    private List<String> leave(String name) {
        class_3222 p = server.method_3760().getPlayer(name);
        if (p == null) return say("No player named " + name + " is connected");
        if (p.method_5667().equals(playerId)) return say(name + " is the console's player; type stop to end");
        List<String> lines = say(name + " left the game");
        // The client playing the leaving player goes back to the first player.
        if (client != null && p.method_5667().equals(client.playerId()) && player() != null) client.playAs(player());
        server.method_3760().remove(p);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.forget(p);
        printed.remove(p.method_5667());
        lines.addAll(print());
        return lines;
    }

    private static List<String> say(String line) {
        System.out.println(line);
        return new ArrayList<>(List.of(line));
    }

    /** One server tick (a dead player respawns after it), then one client tick and frame; gives the lines printed. */
    public List<String> tick() {
        server.tick();
        // A dead player respawns at once, as the client's respawn button would have it.
        if (player() != null && player().method_29504()) server.method_3760().method_14556(player(), false);
        if (client != null) client.tick();
        return print();
    }

    /** The client leaves; fires the stopping and stopped events. */
    public void stop() {
        if (client != null) client.leave();
        server.stop();
        print();
    }

    /** Prints each message sent to a player since the last call; with several players, each after the player's name. */
    private List<String> print() {
        List<String> lines = new ArrayList<>();
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 p : players) {
            List<class_2561> messages = p.getMessages();
            int from = printed.getOrDefault(p.method_5667(), 0);
            String name = players.size() > 1 ? "[" + p.method_5477().getString() + "] " : "";
            for (class_2561 m : messages.subList(Math.min(from, messages.size()), messages.size())) lines.add(name + m.getString());
            printed.put(p.method_5667(), messages.size());
        }
        if (client != null) {
            class_3222 first = server.method_3760().method_14602(client.playerId());
            String name = players.size() > 1 && first != null ? "[" + first.method_5477().getString() + "] " : "";
            for (String m : client.messages()) lines.add(name + m);
        }
        for (String l : lines) System.out.println(l);
        return lines;
    }

    // ---- the game's summon command: summon <entity type> [x y z]

    private static final DynamicCommandExceptionType UNKNOWN_ENTITY =
            new DynamicCommandExceptionType(id -> class_2561.method_43470("Unknown entity: " + id));
    private static final DynamicCommandExceptionType NOT_SUMMONABLE =
            new DynamicCommandExceptionType(id -> class_2561.method_43470("Can't summon entity of type " + id));
    private static final SimpleCommandExceptionType FAILED =
            new SimpleCommandExceptionType(class_2561.method_43470("Unable to summon entity"));

    private static void registerSummon(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("summon").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("entity", class_2232.method_9441())
                        .executes(c -> summon(c.getSource(), class_2232.method_9443(c, "entity"), c.getSource().getPosition()))
                        .then(class_2170.method_9244("pos", class_2277.method_9737())
                                .executes(c -> summon(c.getSource(), class_2232.method_9443(c, "entity"), class_2277.method_9736(c, "pos"))))));
    }

    private static int summon(class_2168 source, class_2960 id, class_243 pos) throws CommandSyntaxException {
        class_1299<?> type = class_7923.field_41177.method_10223(id);
        if (type == null) throw UNKNOWN_ENTITY.create(id);
        if (!type.method_5896()) throw NOT_SUMMONABLE.create(id);
        class_1297 entity = type.method_5883(source.getWorld());
        if (entity == null) throw FAILED.create();
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, entity.method_36454(), entity.method_36455());
        if (!source.getWorld().method_8649(entity)) throw FAILED.create();
        source.method_9226(() -> class_2561.method_43470("Summoned new ").method_10852(entity.method_5476()), true);
        return 1;
    }

    // ---- the console

    /**
     * Starts the server with the player --player names (default Player), and with --client the
     * client side, then ticks them 20 times a second, running the lines typed on standard input in
     * between; "stop" or the end of input stops it. Config and world go under run/ unless
     * fabric.configDir and minecraft.worldDir say.
     */
    public static void main(String[] args) throws InterruptedException {
        String name = "Player";
        boolean withClient = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--player") && i + 1 < args.length) name = args[i + 1];
            if (args[i].equals("--client")) withClient = true;
        }
        if (System.getProperty("fabric.configDir") == null) System.setProperty("fabric.configDir", "run/config");
        if (System.getProperty(MinecraftServer.WORLD_DIR_PROPERTY) == null) System.setProperty(MinecraftServer.WORLD_DIR_PROPERTY, "run/world");
        ServerHost host = start(name, withClient);
        System.out.println(withClient ? "Server and client started; " + name + " joined. Type commands, key <binding> [ticks], screen, hud, join/leave/as <name>, or stop."
                : "Server started; " + name + " joined. Type commands, join/leave/as <name>, or stop.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        boolean stopping = false;
        while (!stopping) {
            // While a key is held down, the next key line or screen click waits a tick (so keys can
            // be held together, or through a click) and any other line, stop too, waits for the
            // keys (and a held click) to be let go.
            boolean keyRan = false;
            for (String line; !stopping && (line = lines.peek()) != null; ) {
                String command = line.strip();
                boolean key = command.startsWith("key ") || command.startsWith("screen click ") && host.client != null && !host.client.clicking();
                if (host.client != null && host.client.holding() && (!key || keyRan)) break;
                lines.poll();
                stopping = line == END || command.equals("stop") || command.equals("/stop");
                if (!stopping && !command.isEmpty()) host.run(command);
                keyRan |= key;
            }
            if (stopping) break;
            host.tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        host.stop();
        System.out.println("Server stopped.");
        System.exit(0);
    }
}
