// Stand-in for Minecraft's World (net.minecraft.world.World), for the build and the start example: entities by id and UUID, block states as the generated ground (flat layers from the bottom of the world, air above) with the changed blocks in a map keyed by packed position, time, random, game rules and registries; sounds, particles and entity statuses are accepted and do nothing.
package net.minecraft;

import java.util.*;
import java.util.function.*;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "the_end"));

    public final class_5819 field_9229 = class_5819.method_43047();
    public final boolean field_9236;

    private final class_5321<class_1937> registryKey;
    private final class_2874 dimension;
    private final class_6880<class_1959> biome;
    private final class_5455 registryManager;
    private final class_1928 gameRules;
    private final class_2784 border = new class_2784();
    private class_8109 damageSources;

    protected final Map<Integer, class_1297> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, class_1297> entitiesByUuid = new HashMap<>();
    private final Long2ObjectOpenHashMap<class_2680> blocks = new Long2ObjectOpenHashMap<>();
    /** Non-air blocks per 16-cube section that the changed blocks add to (or take from) the generated ground, keyed by the section's packed position. */
    private final Long2IntOpenHashMap sectionCounts = new Long2IntOpenHashMap();
    /** The generated ground: the state of each layer from the bottom of the world up (air above the last), as the dimension's generator gives it. */
    private class_2680[] ground = new class_2680[0];
    /** Whether the changed blocks changed since they were last written. */
    private boolean blocksDirty;
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    protected long time;
    protected long timeOfDay;
    protected boolean raining;
    protected class_2338 spawnPos;

    /** A block to tick at a world time. */
    protected record ScheduledTick(class_2338 pos, class_2248 block, long triggerTime) { }

    protected class_1937(class_5321<class_1937> registryKey, class_2874 dimension, class_6880<class_1959> biome,
                         class_5455 registryManager, class_1928 gameRules, boolean isClient) {
        this.registryKey = registryKey;
        this.dimension = dimension;
        this.biome = biome;
        this.registryManager = registryManager;
        this.gameRules = gameRules;
        this.field_9236 = isClient;
        dimension.getFixedTime().ifPresent(t -> timeOfDay = t);
    }

    // ---- identity, registries, rules

    public class_5321<class_1937> method_27983() { return registryKey; }

    @Override public class_2874 method_8597() { return dimension; }

    @Override public class_5455 method_30349() { return registryManager; }

    public class_1928 method_8450() { return gameRules; }

    @Override public boolean method_8608() { return field_9236; }

    @Override public class_5819 method_8409() { return field_9229; }

    @Override public class_2784 method_8621() { return border; }

    @Override public class_6880<class_1959> method_23753(class_2338 pos) { return biome; }

    public class_8109 method_48963() {
        if (damageSources == null) damageSources = new class_8109(registryManager);
        return damageSources;
    }

    // ---- heights

    @Override public int getHeight() { return dimension.height(); }

    @Override public int method_31607() { return dimension.minY(); }

    // ---- time and weather

    public long method_8510() { return time; }

    public long method_8532() { return timeOfDay; }

    public void setTimeOfDay(long timeOfDay) { this.timeOfDay = timeOfDay; }

    @Override public long getLunarTime() { return timeOfDay; }

    @Override public long getTimeOfDayForDifficulty() { return timeOfDay; }

    /** Darkness of the sky from 0 (noon) to 11 (night), following the sun's height. */
    @Override public int getAmbientDarkness() {
        double sunHeight = Math.cos(method_30274(1.0F) * Math.PI * 2.0);
        double light = Math.max(0.0, Math.min(1.0, sunHeight * 2.0 + 0.5));
        return (int) ((1.0 - light) * 11.0);
    }

    /** Day while the sun is up: the first 12000 ticks of each 24000-tick day, which starts at sunrise; never in a dimension with a fixed time. */
    public boolean method_8530() {
        if (dimension.method_29960()) return false;
        return Math.floorMod(timeOfDay, 24000L) < 12000L;
    }

    public float method_8442(float tickDelta) { return method_30274(tickDelta) * (float) (Math.PI * 2); }

    public boolean method_8419() { return raining; }

    public void setRaining(boolean raining) { this.raining = raining; }

    public float method_8430(float tickDelta) { return raining ? 1.0F : 0.0F; }

    public boolean method_8520(class_2338 pos) {
        return raining && method_8311(pos) && method_8598(class_2902.class_2903.field_13197, pos).method_10264() <= pos.method_10264();
    }

    public class_2338 method_43126() {
        if (spawnPos == null) {
            class_2338 top = method_8598(class_2902.class_2903.field_13197, class_2338.field_10980);
            return top.method_10264() > method_31607() ? top : new class_2338(0, Math.max(method_31607(), Math.min(64, method_31600() - 1)), 0);
        }
        return spawnPos;
    }

    public void setSpawnPos(class_2338 pos) { this.spawnPos = pos; }

    // ---- blocks

    /** The generated ground's layers, from the bottom of the world up. */
    public class_2680[] getGround() { return ground; }

    /** Sets the generated ground's layers, from the bottom of the world up; done before any block is changed. */
    public void setGround(class_2680[] layers) { this.ground = layers.clone(); }

    /** The generated state at that height: its ground layer, else air. */
    private class_2680 generated(int y) {
        int i = y - method_31607();
        return i >= 0 && i < ground.length ? ground[i] : class_2246.field_10124.method_9564();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos.method_10063());
        return state == null ? generated(pos.method_10264()) : state;
    }

    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    /** Stores the state (the generated one clears the entry) and lets the new block react; false outside the height limit or when nothing changed. */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (isOutOfHeightLimit(pos.method_10264())) return false;
        pos = pos.method_10062();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        put(pos, old, state);
        if ((flags & 2) != 0 && (!field_9236 || (flags & 4) == 0)) method_8413(pos, old, state, flags);
        if (!field_9236) state.method_26204().method_9615(state, this, pos, old, (flags & 64) != 0);
        return true;
    }

    /** A block changed that listeners (the renderer, the mobs' paths) should know of. */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { }

    @Override
    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, method_8316(pos).method_15759(), 3 | (move ? 64 : 0));
    }

    /** Stores the state in place of old (the generated one clears the entry) and counts it in its section. */
    private void put(class_2338 pos, class_2680 old, class_2680 state) {
        long key = pos.method_10063();
        if (state == generated(pos.method_10264())) blocks.remove(key);
        else blocks.put(key, state);
        blocksDirty = true;
        long section = sectionKey(pos.method_10263() >> 4, pos.method_10264() >> 4, pos.method_10260() >> 4);
        int delta = (state.method_26215() ? 0 : 1) - (old.method_26215() ? 0 : 1);
        if (delta != 0) {
            int n = sectionCounts.get(section) + delta;
            if (n == 0) sectionCounts.remove(section);
            else sectionCounts.put(section, n);
        }
    }

    private static long sectionKey(int x, int y, int z) { return class_2338.method_10064(x, y, z); }

    /** How many non-air blocks the 16-cube section at those section coordinates holds. */
    public int countBlocksInSection(int sectionX, int sectionY, int sectionZ) {
        int n = 0;
        for (int y = sectionY << 4; y < (sectionY << 4) + 16; y++) if (!generated(y).method_26215()) n += 256;
        return n + sectionCounts.get(sectionKey(sectionX, sectionY, sectionZ));
    }

    /** One above the highest block of the column that the heightmap counts, else the bottom of the world; sections without a block are passed over. */
    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            if ((y & 15) == 15 && countBlocksInSection(x >> 4, y >> 4, z >> 4) == 0) { y -= 15; continue; }
            if (heightmap.counts(method_8320(new class_2338(x, y, z)))) return y + 1;
        }
        return method_31607();
    }

    /** The changed blocks as a palette of states and, per block, x, y, z and palette index. */
    public class_2487 writeBlocks(class_2487 nbt) {
        Map<class_2680, Integer> palette = new LinkedHashMap<>();
        int[] data = new int[blocks.size() * 4];
        int i = 0;
        for (Long2ObjectMap.Entry<class_2680> e : blocks.long2ObjectEntrySet()) {
            class_2338 pos = class_2338.method_10092(e.getLongKey());
            data[i++] = pos.method_10263(); data[i++] = pos.method_10264(); data[i++] = pos.method_10260();
            data[i++] = palette.computeIfAbsent(e.getValue(), s -> palette.size());
        }
        class_2499 list = new class_2499();
        for (class_2680 state : palette.keySet()) {
            class_2487 entry = new class_2487();
            entry.method_10582("Name", String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
            class_2487 props = new class_2487();
            for (Map.Entry<class_2769<?>, Comparable<?>> p : state.getEntries().entrySet()) props.method_10582(p.getKey().getName(), nameOf(p.getKey(), p.getValue()));
            if (!props.method_10541().isEmpty()) entry.method_10566("Properties", props);
            list.add(entry);
        }
        nbt.method_10566("Palette", list);
        nbt.method_10539("Blocks", data);
        return nbt;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(class_2769 property, Comparable value) { return property.name(value); }

    /** Puts back the changed blocks writeBlocks wrote, as a chunk's load does: no block reacts; a block unknown by name becomes air. */
    public void readBlocks(class_2487 nbt) {
        class_2499 list = nbt.method_10554("Palette", 10);
        class_2680[] palette = new class_2680[list.size()];
        for (int i = 0; i < palette.length; i++) palette[i] = class_3499.readState(list.method_10602(i));
        int[] data = nbt.method_10561("Blocks");
        for (int i = 0; i + 3 < data.length; i += 4) {
            class_2338 pos = new class_2338(data[i], data[i + 1], data[i + 2]);
            if (!isOutOfHeightLimit(pos.method_10264())) put(pos, method_8320(pos), palette[data[i + 3]]);
        }
        blocksDirty = false;
    }

    /** Whether the changed blocks changed since they were last written or read; clears the mark. */
    public boolean takeBlocksDirty() {
        boolean dirty = blocksDirty;
        blocksDirty = false;
        return dirty;
    }

    @Override
    public class_2791 getChunk(int chunkX, int chunkZ) { return method_8497(chunkX, chunkZ); }

    public class_2818 method_8497(int chunkX, int chunkZ) { return new class_2818(this, new class_1923(chunkX, chunkZ)); }

    public boolean method_39425(long chunkPos) { return true; }

    @Override
    public void method_39279(class_2338 pos, class_2248 block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.method_10062(), block, time + delay));
    }

    // ---- entities

    public class_1297 method_8469(int id) {
        class_1297 e = entitiesById.get(id);
        return e != null && isHere(e) ? e : null;
    }

    /** An entity counts as in this world while it is not removed and still names this world as its own. */
    protected boolean isHere(class_1297 entity) { return !entity.method_31481() && entity.method_37908() == this; }

    /** Entities of this world, for iteration. */
    public Iterable<class_1297> entities() {
        List<class_1297> list = new ArrayList<>();
        for (class_1297 e : entitiesById.values()) if (isHere(e)) list.add(e);
        return list;
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481() || entitiesByUuid.containsKey(entity.method_5667()) && isHere(entitiesByUuid.get(entity.method_5667()))) return false;
        if (entity.method_37908() != this) entity.setWorld(this);
        entitiesById.put(entity.method_5628(), entity);
        entitiesByUuid.put(entity.method_5667(), entity);
        onEntityAdded(entity);
        return true;
    }

    protected void onEntityAdded(class_1297 entity) { }

    protected void onEntityRemoved(class_1297 entity) { }

    /** Drops the entities that were removed or moved to another world. */
    protected void purgeEntities() {
        Iterator<class_1297> it = entitiesById.values().iterator();
        while (it.hasNext()) {
            class_1297 e = it.next();
            if (isHere(e)) continue;
            it.remove();
            if (entitiesByUuid.get(e.method_5667()) == e) entitiesByUuid.remove(e.method_5667());
            onEntityRemoved(e);
        }
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entitiesById.values()) {
            if (e == except || !isHere(e) || !e.method_5829().method_994(box)) continue;
            if (predicate == null || predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entitiesById.values()) {
            if (!isHere(e) || !e.method_5829().method_994(box)) continue;
            T t = filter.method_31796(e);
            if (t != null && (predicate == null || predicate.test(t))) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends class_1657> method_18456() {
        List<class_1657> out = new ArrayList<>();
        for (class_1297 e : entitiesById.values()) if (e instanceof class_1657 p && isHere(e)) out.add(p);
        return out;
    }

    @Override
    public List<class_265> method_20743(class_1297 entity, class_238 box) { return List.of(); }

    // ---- sounds, particles and statuses: accepted, nothing is played or shown

    public void method_8421(class_1297 entity, byte status) { }

    /** Tells the clients that the entity took damage from the source (sendEntityDamage). */
    public void method_48760(class_1297 entity, class_1282 damageSource) { }

    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch, boolean useDistance) { }

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) { }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + registryKey.method_29177() + "]"; }
}
