// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer), for the build and the start example: its worlds (the overworld and each dimension the data files on the class path define, with the ground their generators give), players, commands, resources and registries; start, tick and stop fire Fabric's lifecycle and tick events.
package net.minecraft.server;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.*;
import java.util.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.*;

public class MinecraftServer {
    /** System property naming the save folder; without it the server saves to run/world under the working directory. */
    public static final String WORLD_DIR_PROPERTY = "minecraft.worldDir";
    /** Ticks between automatic saves of the worlds' persistent states. */
    private static final int AUTOSAVE_TICKS = 6000;

    private final Path saveDir;
    private final class_3300 resourceManager;
    private final class_5455.class_6890 registryManager;
    private final class_1928 gameRules = new class_1928();
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager = new class_2170(class_2170.class_5364.DEDICATED);
    private final class_3485 structureTemplateManager;
    private final class_2989 advancementLoader = new class_2989();
    private final class_60 lootManager = new class_60();
    private final Properties saveProperties = new Properties();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Map<class_5321<class_1937>, JsonObject> dimensionFiles = new LinkedHashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    /** The server.properties settings the mod reads: pvp and hardcore, with the game's defaults. */
    private final boolean pvp;
    private final boolean hardcore;
    /** The world's day time and game time as level.dat saved them, for the worlds made at start; null for a new world. */
    private class_2487 levelData;
    private int ticks;
    private boolean running;
    private GameProfile hostProfile;

    /**
     * Fills the static registries with the vanilla content the stand-in has (blocks, items, sounds,
     * particles, item groups, entity types, status effects), as the game does before mods initialize.
     */
    public static void bootstrap() {
        for (Class<?> c : new Class<?>[] {class_2246.class, class_1802.class, class_3417.class, class_2398.class, class_7706.class,
                class_1893.class, class_1299.class, class_1294.class}) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads the data on the class path, builds the registries, and registers the commands (Fabric's CommandRegistrationCallback). */
    public MinecraftServer() {
        bootstrap();
        this.saveDir = Paths.get(System.getProperty(WORLD_DIR_PROPERTY, Paths.get("run", "world").toString())).toAbsolutePath().normalize();
        java.util.Properties settings = readSettings(saveDir.getParent().resolve("server.properties"));
        this.pvp = Boolean.parseBoolean(settings.getProperty("pvp", "true"));
        this.hardcore = Boolean.parseBoolean(settings.getProperty("hardcore", "false"));
        readLevel();
        ClassLoader loader = MinecraftServer.class.getClassLoader();
        this.resourceManager = new class_3300.ClassPath(class_3264.field_14190, loader);
        this.registryManager = buildRegistries();
        this.structureTemplateManager = new class_3485(resourceManager);
        this.advancementLoader.load(resourceManager);
        this.lootManager.load(resourceManager);
        ResourceManagerHelper.get(class_3264.field_14190).reload(resourceManager);
        CommandRegistrationCallback.EVENT.invoker().register(commandManager.getDispatcher(), new class_7157(registryManager), commandManager.getEnvironment());
    }

    /** The run folder's server.properties (the world folder's parent, as a dedicated server keeps it); empty when there is none. */
    private static java.util.Properties readSettings(Path file) {
        java.util.Properties settings = new java.util.Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        return settings;
    }

    // ---- level data: <world>/level.dat holds the game rules, the difficulty and its lock, the day time and the game time

    /** Reads level.dat, if the world has one: the rules and difficulty now, the times for the worlds made at start. */
    private void readLevel() {
        File file = method_27050(class_5218.field_24184).toFile();
        if (!file.isFile()) return;
        try {
            levelData = class_2507.method_30613(file).method_10562("Data");
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
        gameRules.load(levelData.method_10562("GameRules"));
        saveProperties.difficulty = class_1267.byId(levelData.method_10571("Difficulty"));
        saveProperties.difficultyLocked = levelData.method_10577("DifficultyLocked");
    }

    /** Writes level.dat: the rules, the difficulty and the overworld's times. */
    private void saveLevel() {
        class_3218 overworld = method_30002();
        class_2487 data = new class_2487();
        data.method_10566("GameRules", gameRules.toNbt());
        data.method_10567("Difficulty", (byte) saveProperties.difficulty.method_5461());
        data.method_10556("DifficultyLocked", saveProperties.difficultyLocked);
        data.method_10544("Time", overworld.method_8510());
        data.method_10544("DayTime", overworld.method_8532());
        class_2487 root = new class_2487();
        root.method_10566("Data", data);
        class_2507.write(root, method_27050(class_5218.field_24184));
    }

    // ---- registries from data files

    private class_5455.class_6890 buildRegistries() {
        class_2370<class_8110> damageTypes = new class_2370<>(class_7924.field_42534);
        for (Map.Entry<class_2960, JsonObject> e : readJson("damage_type").entrySet()) {
            JsonObject json = e.getValue();
            class_2378.method_10230(damageTypes, e.getKey(), new class_8110(json.get("message_id").getAsString(),
                    json.has("scaling") ? json.get("scaling").getAsString() : "when_caused_by_living_non_player",
                    json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
        }
        // The vanilla damage types the code names by key, where no data file defines them.
        for (Field f : class_8111.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != class_5321.class) continue;
            try {
                class_2960 id = ((class_5321<?>) f.get(null)).method_29177();
                if (!damageTypes.method_10250(id)) class_2378.method_10230(damageTypes, id, class_8111.vanilla(id.method_12832()));
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }

        class_2370<class_2874> dimensionTypes = new class_2370<>(DIMENSION_TYPE);
        class_2378.method_10230(dimensionTypes, new class_2960("minecraft", "overworld"), class_2874.OVERWORLD);
        class_2378.method_10230(dimensionTypes, new class_2960("minecraft", "the_nether"), class_2874.THE_NETHER);
        class_2378.method_10230(dimensionTypes, new class_2960("minecraft", "the_end"), class_2874.THE_END);
        class_2378.method_10230(dimensionTypes, new class_2960("minecraft", "overworld_caves"), class_2874.OVERWORLD_CAVES);
        for (Map.Entry<class_2960, JsonObject> e : readJson("dimension_type").entrySet()) {
            if (!dimensionTypes.method_10250(e.getKey())) class_2378.method_10230(dimensionTypes, e.getKey(), class_2874.fromJson(e.getValue()));
        }

        class_2370<class_1959> biomes = new class_2370<>(BIOME);
        class_2378.method_10230(biomes, class_1972.PLAINS.method_29177(), new class_1959());
        for (class_2960 id : readJson("worldgen/biome").keySet()) {
            if (!biomes.method_10250(id)) class_2378.method_10230(biomes, id, new class_1959());
        }
        for (Map.Entry<class_2960, JsonObject> e : readJson("dimension").entrySet()) {
            dimensionFiles.put(class_5321.method_29179(class_7924.field_41223, e.getKey()), e.getValue());
            class_2960 biome = biomeOf(e.getValue());
            if (!biomes.method_10250(biome)) class_2378.method_10230(biomes, biome, new class_1959());
        }

        return class_5455.of(List.of(damageTypes, dimensionTypes, biomes,
                new class_2370<>(class_7924.field_41247), new class_2370<>(class_7924.field_41246)));
    }

    private static final class_5321<class_2378<class_2874>> DIMENSION_TYPE = class_5321.method_29180(new class_2960("minecraft", "dimension_type"));
    private static final class_5321<class_2378<class_1959>> BIOME = class_5321.method_29180(new class_2960("minecraft", "worldgen/biome"));

    /** The JSON files under data/<namespace>/<folder>/, by id (namespace:path without folder and .json). */
    private Map<class_2960, JsonObject> readJson(String folder) {
        Map<class_2960, JsonObject> out = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> e : resourceManager.method_14488(folder, id -> id.method_12832().endsWith(".json")).entrySet()) {
            String path = e.getKey().method_12832();
            class_2960 id = new class_2960(e.getKey().method_12836(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = e.getValue().method_43039()) {
                out.put(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("Could not read " + e.getKey(), ex);
            }
        }
        return out;
    }

    /** The single biome a dimension file's generator names (a fixed biome source or flat settings), else plains. */
    private static class_2960 biomeOf(JsonObject dimension) {
        JsonObject generator = dimension.has("generator") ? dimension.getAsJsonObject("generator") : new JsonObject();
        if (generator.has("biome_source") && generator.getAsJsonObject("biome_source").has("biome"))
            return new class_2960(generator.getAsJsonObject("biome_source").get("biome").getAsString());
        if (generator.has("settings") && generator.get("settings").isJsonObject() && generator.getAsJsonObject("settings").has("biome"))
            return new class_2960(generator.getAsJsonObject("settings").get("biome").getAsString());
        return class_1972.PLAINS.method_29177();
    }

    // ---- lifecycle

    /** SERVER_STARTING, then the worlds are made, then SERVER_STARTED. */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        class_2378<class_2874> dimensionTypes = registryManager.method_30530(DIMENSION_TYPE);
        class_2378<class_1959> biomes = registryManager.method_30530(BIOME);
        createWorld(class_1937.field_25179, dimensionTypes.method_10223(new class_2960("minecraft", "overworld")),
                biomes.method_40290(class_1972.PLAINS), null);
        for (Map.Entry<class_5321<class_1937>, JsonObject> e : dimensionFiles.entrySet()) {
            if (worlds.containsKey(e.getKey())) continue;
            JsonObject json = e.getValue();
            class_2960 typeId = new class_2960(json.has("type") ? json.get("type").getAsString() : "minecraft:overworld");
            class_2874 type = dimensionTypes.method_10223(typeId);
            if (type == null) throw new IllegalStateException("Dimension " + e.getKey().method_29177() + " names unknown type " + typeId);
            createWorld(e.getKey(), type, biomes.method_40290(class_5321.method_29179(BIOME, biomeOf(json))), json);
        }
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** A world with the ground its dimension file's generator gives (the overworld's has none), and the changed blocks saved in its folder. */
    private void createWorld(class_5321<class_1937> key, class_2874 type, class_6880<class_1959> biome, JsonObject dimension) {
        class_3218 world = new class_3218(this, key, type, biome, 0L);
        world.setGround(groundOf(dimension, type));
        world.loadBlocks();
        world.loadEntities();
        if (levelData != null) world.setTimes(levelData.method_10537("Time"), levelData.method_10537("DayTime"));
        worlds.put(key, world);
    }

    /**
     * The generated ground's layers from the bottom of the world up: a flat generator's layers
     * (none for the void), else a plain flat ground of dirt topped by grass at y 62, so the world
     * spawn stands at y 63.
     */
    private static class_2680[] groundOf(JsonObject dimension, class_2874 type) {
        JsonObject generator = dimension != null && dimension.has("generator") ? dimension.getAsJsonObject("generator") : new JsonObject();
        List<class_2680> layers = new ArrayList<>();
        if (generator.has("type") && generator.get("type").getAsString().replaceFirst("^minecraft:", "").equals("flat")) {
            JsonObject settings = generator.has("settings") ? generator.getAsJsonObject("settings") : new JsonObject();
            if (settings.has("layers")) for (var layer : settings.getAsJsonArray("layers")) {
                JsonObject l = layer.getAsJsonObject();
                class_2248 block = class_7923.field_41175.method_10223(new class_2960(l.get("block").getAsString()));
                if (block == null) throw new IllegalStateException("Unknown block in flat layers: " + l.get("block"));
                for (int i = l.has("height") ? l.get("height").getAsInt() : 1; i > 0; i--) layers.add(block.method_9564());
            }
        } else {
            for (int y = type.minY(); y < 62; y++) layers.add(class_2246.field_10566.method_9564());
            layers.add(class_2246.field_10219.method_9564());
        }
        return layers.subList(0, Math.min(layers.size(), type.height())).toArray(new class_2680[0]);
    }

    /** One tick: START_SERVER_TICK, queued tasks, each world (START_WORLD_TICK and its tick), then END_SERVER_TICK. */
    public void tick() {
        ticks++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runTasks();
        for (class_3218 world : new ArrayList<>(worlds.values())) {
            ServerTickEvents.START_WORLD_TICK.invoker().onStartTick(world);
            world.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        if (ticks % AUTOSAVE_TICKS == 0) saveAll();
    }

    private void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.pollFirst();
            if (task == null) break;
            task.run();
        }
    }

    /** SERVER_STOPPING, players leave, persistent states and changed blocks are saved, then SERVER_STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        running = false;
        playerManager.disconnectAllPlayers();
        saveAll();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** Writes every connected player's data, the level data, and every dirty persistent state, the changed blocks and the entities of every world. */
    public void saveAll() {
        playerManager.method_14617();
        saveLevel();
        for (class_3218 world : worlds.values()) {
            world.method_17983().save();
            world.saveBlocks();
            world.saveEntities();
        }
    }

    public boolean isRunning() { return running; }

    /** Queues the task; queued tasks run at the start of the next tick. */
    public void execute(Runnable task) { tasks.addLast(task); }

    public void method_18858(class_3738 task) { execute(task); }

    public int method_3780() { return ticks; }

    // ---- worlds

    public Iterable<class_3218> method_3738() { return Collections.unmodifiableCollection(worlds.values()); }

    public Set<class_5321<class_1937>> getWorldRegistryKeys() { return Collections.unmodifiableSet(worlds.keySet()); }

    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }

    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }

    public Path method_27050(class_5218 savePath) { return saveDir.resolve(savePath.method_27423()).normalize(); }

    // ---- players, commands, data

    public class_3324 method_3760() { return playerManager; }

    public class_2170 getCommandManager() { return commandManager; }

    /** The console's command source: permission level 4, feedback printed to standard output. */
    public class_2168 getCommandSource() {
        class_3218 overworld = method_30002();
        class_243 spawn = overworld == null ? class_243.field_1353 : class_243.method_24954(overworld.method_43126());
        return new class_2168(class_2165.CONSOLE, spawn, overworld, 4, "Server", class_2561.method_43470("Server"), this, null, false);
    }

    public class_1928 method_3767() { return gameRules; }

    public class_5455.class_6890 method_30611() { return registryManager; }

    public class_3300 method_34864() { return resourceManager; }

    public class_3485 method_27727() { return structureTemplateManager; }

    public class_2989 method_3851() { return advancementLoader; }
    public class_60 getLootManager() { return lootManager; }

    public class_5219 method_27728() { return saveProperties; }

    /** Sets the save's difficulty (setDifficulty), unless it is locked and not forced. */
    public void method_3776(class_1267 difficulty, boolean forceUpdate) {
        if (forceUpdate || !saveProperties.method_197()) saveProperties.difficulty = difficulty;
    }

    /** Hardcore, as server.properties says (isHardcore). */
    public boolean method_3754() { return hardcore; }

    /** Makes this the integrated server of the client playing the host profile (single player), not a dedicated one. */
    public void setHostProfile(GameProfile profile) { this.hostProfile = profile; }

    /** Dedicated unless a client's player hosts it. */
    public boolean method_3816() { return hostProfile == null; }

    /** Whether the profile is the host's; a dedicated server has no host player. */
    public boolean method_19466(GameProfile profile) { return hostProfile != null && hostProfile.getName().equalsIgnoreCase(profile.getName()); }

    /** PvP, as server.properties says (isPvpEnabled). */
    public boolean method_3852() { return pvp; }

    /** The save's difficulty (easy, as a new dedicated server's) and its lock. */
    static final class Properties implements class_5219, class_5268 {
        class_1267 difficulty = class_1267.field_5805;
        boolean difficultyLocked;

        @Override public boolean method_197() { return difficultyLocked; }

        @Override public class_1267 method_207() { return difficulty; }

        @Override public class_5268 method_27859() { return this; }
    }
}
