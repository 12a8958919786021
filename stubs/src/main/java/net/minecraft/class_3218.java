// Stand-in for Minecraft's ServerWorld (net.minecraft.server.world.ServerWorld), for the build and the start example: a world of the server; its tick advances time, runs due block ticks and ticks its entities, it fires Fabric's entity load and unload events, and it saves its changed blocks to <its folder>/region/blocks.dat (where the game keeps its chunks) and its entities to <its folder>/entities/entities.dat, and reads them back.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.*;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final long seed;
    private final class_26 persistentStateManager;
    private final Path blocksFile;
    private final Path entitiesFile;
    /** The saved entities read at start, added on the world's first tick (the game's entity manager loads them after the start too). */
    private List<class_2487> savedEntities = List.of();
    private final class_3215 chunkManager = new class_3215(this);
    private final class_4153 pointOfInterestStorage = new class_4153();
    private final class_5138 structureAccessor = new class_5138();
    private final LongSet forcedChunks = new LongOpenHashSet();

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, class_2874 dimension, class_6880<class_1959> biome, long seed) {
        super(registryKey, dimension, biome, server.method_30611(), server.method_3767(), false);
        this.server = server;
        this.seed = seed;
        Path root = server.method_27050(class_5218.field_24188);
        this.persistentStateManager = new class_26(class_2874.method_12488(registryKey, root).resolve("data"));
        this.blocksFile = class_2874.method_12488(registryKey, root).resolve("region").resolve("blocks.dat");
        this.entitiesFile = class_2874.method_12488(registryKey, root).resolve("entities").resolve("entities.dat");
    }

    /** The game time and the day time level.dat saved; a dimension with a fixed time keeps its own. */
    public void setTimes(long time, long timeOfDay) {
        this.time = time;
        if (!method_8597().method_29960()) this.timeOfDay = timeOfDay;
    }

    /** Reads the entities saved in this world's folder, if any; they join the world on its first tick. */
    public void loadEntities() {
        if (!Files.exists(entitiesFile)) return;
        try {
            class_2499 list = class_2507.method_30613(entitiesFile.toFile()).method_10554("Entities", 10);
            List<class_2487> read = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) read.add(list.method_10602(i));
            savedEntities = read;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + entitiesFile, e);
        }
    }

    /** Writes this world's entities, but players and the types that are not saved, each with its type id (and those not yet loaded, as read). */
    public void saveEntities() {
        class_2499 list = new class_2499();
        for (class_2487 nbt : savedEntities) list.add(nbt);
        for (class_1297 e : entities()) {
            class_2487 nbt = new class_2487();
            if (!(e instanceof class_1657) && e.method_5864().isSaveable() && e.method_5662(nbt)) list.add(nbt);
        }
        if (list.isEmpty() && !Files.exists(entitiesFile)) return;
        class_2487 root = new class_2487();
        root.method_10566("Entities", list);
        write(root, entitiesFile);
    }

    /** Writes the data, with the data version, to the file (compressed NBT). */
    private static void write(class_2487 root, Path file) {
        root.method_10569("DataVersion", class_18.DATA_VERSION);
        class_2507.write(root, file);
    }

    /** Makes each saved entity from its type id and data and adds it (Fabric's ENTITY_LOAD fires); an unknown type is left out. */
    private void addSavedEntities() {
        List<class_2487> saved = savedEntities;
        savedEntities = List.of();
        for (class_2487 nbt : saved) {
            class_1299<?> type = class_7923.field_41177.method_10223(new class_2960(nbt.method_10558("id")));
            class_1297 e = type == null ? null : type.method_5883(this);
            if (e == null) continue;
            e.method_5651(nbt);
            method_8649(e);
        }
    }

    /** Reads the changed blocks saved in this world's folder, if any, over the generated ground. */
    public void loadBlocks() {
        if (!Files.exists(blocksFile)) return;
        try {
            readBlocks(class_2507.method_30613(blocksFile.toFile()).method_10562("data"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + blocksFile, e);
        }
    }

    /** Writes the changed blocks to this world's folder when they changed since the last write or read. */
    public void saveBlocks() {
        if (!takeBlocksDirty()) return;
        class_2487 root = new class_2487();
        root.method_10566("data", writeBlocks(new class_2487()));
        write(root, blocksFile);
    }

    @Override public MinecraftServer method_8503() { return server; }

    @Override public class_3218 method_8410() { return this; }

    @Override public long method_8412() { return seed; }

    @Override public class_1267 method_8407() { return server.method_27728().method_207(); }

    public class_26 method_17983() { return persistentStateManager; }

    public class_3215 method_14178() { return chunkManager; }

    public class_4153 method_19494() { return pointOfInterestStorage; }

    public class_5138 method_27056() { return structureAccessor; }

    public LongSet method_17984() { return forcedChunks; }

    /** Marks a chunk forced or not; true when that changed it. */
    public boolean method_17988(int chunkX, int chunkZ, boolean forced) {
        long pos = class_1923.method_8331(chunkX, chunkZ);
        return forced ? forcedChunks.add(pos) : forcedChunks.remove(pos);
    }

    /** Every chunk of the stand-in's worlds is loaded. */
    public boolean method_37116(long chunkPos) { return true; }

    public boolean method_37118(class_2338 pos) { return true; }

    // ---- entities and players

    public class_1297 method_14190(UUID uuid) {
        class_1297 e = entitiesByUuid.get(uuid);
        return e != null && isHere(e) ? e : null;
    }

    public Iterable<class_1297> method_27909() { return entities(); }

    @SuppressWarnings("unchecked")
    @Override
    public List<class_3222> method_18456() { return (List<class_3222>) (List<?>) super.method_18456(); }

    public List<class_3222> method_18766(Predicate<? super class_3222> predicate) {
        List<class_3222> out = new ArrayList<>();
        for (class_3222 p : method_18456()) if (predicate.test(p)) out.add(p);
        return out;
    }

    /** A player joining this world. */
    public void onPlayerConnected(class_3222 player) { method_8649(player); }

    @Override
    protected void onEntityAdded(class_1297 entity) { ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this); }

    @Override
    protected void onEntityRemoved(class_1297 entity) { ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this); }

    // ---- tick

    /** One game tick of this world: time, chunk tickets, due block ticks, each entity's despawn check, then every entity not riding another. */
    public void tick() {
        time++;
        if (!method_8597().method_29960()) timeOfDay++;
        chunkManager.tick();
        if (!savedEntities.isEmpty()) addSavedEntities();
        runScheduledTicks();
        purgeEntities();
        for (class_1297 entity : new ArrayList<>(entitiesById.values())) {
            if (!isHere(entity)) continue;
            entity.method_5982();
            if (!isHere(entity) || entity.method_5765()) continue;
            method_18762(entity);
        }
        purgeEntities();
    }

    /** Ticks the entity, then its passengers (tickEntity). */
    public void method_18762(class_1297 entity) {
        entity.method_5773();
        tickPassengers(entity);
    }

    private void tickPassengers(class_1297 entity) {
        for (class_1297 passenger : new ArrayList<>(entity.method_5685())) {
            if (!isHere(passenger)) continue;
            passenger.method_5773();
            tickPassengers(passenger);
        }
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.triggerTime() <= time) {
                due.add(t);
                it.remove();
            }
        }
        due.sort(Comparator.comparingLong(ScheduledTick::triggerTime));
        for (ScheduledTick t : due) {
            class_2680 state = method_8320(t.pos());
            if (state.method_27852(t.block())) t.block().method_9588(state, this, t.pos(), field_9229);
        }
    }
}
