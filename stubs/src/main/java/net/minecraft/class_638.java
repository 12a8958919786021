// Stand-in for Minecraft's ClientWorld (net.minecraft.client.world.ClientWorld), for the build and the start example: the client's copy of a world; its particles go to the client's particle manager.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    private final class_310 client;
    private class_1267 difficulty = class_1267.field_5802;

    public class_638(class_310 client, class_5321<class_1937> registryKey, class_2874 dimension, class_6880<class_1959> biome, class_5455 registryManager, class_1928 gameRules) {
        super(registryKey, dimension, biome, registryManager, gameRules, true);
        this.client = client;
    }

    @Override
    public MinecraftServer method_8503() { return null; }

    @Override
    public class_1267 method_8407() { return difficulty; }

    public void setDifficulty(class_1267 difficulty) { this.difficulty = difficulty; }

    public Iterable<class_1297> method_18112() { return entities(); }

    /** The players in this world, as the client sees them. */
    @Override
    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 e : entities()) if (e instanceof class_742 p) players.add(p);
        return players;
    }

    /** Adds or replaces the client copy of an entity. */
    public void addEntity(class_1297 entity) {
        method_8649(entity);
    }

    public void removeEntity(class_1297 entity) {
        if (entitiesById.remove(entity.method_5628()) != null) onEntityRemoved(entity);
        entitiesByUuid.remove(entity.method_5667());
    }

    @Override
    protected void onEntityAdded(class_1297 entity) {
        ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    @Override
    protected void onEntityRemoved(class_1297 entity) {
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
    }

    /** Advances time and ticks the entities not riding, as the client does each tick. */
    public void tick() {
        time++;
        if (!method_8597().method_29960()) timeOfDay++;
        for (class_1297 e : entities()) if (!e.method_31481() && !e.method_5765()) method_18646(e);
        purgeEntities();
    }

    /** One entity's tick, then its passengers'. */
    public void method_18646(class_1297 entity) {
        entity.method_5773();
        for (class_1297 passenger : new ArrayList<>(entity.method_5685())) method_18646(passenger);
    }

    /** A block changed here; the world renderer would rebuild its section (the stand-in builds none). */
    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { }

    @Override
    public void method_8406(class_2394 particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        if (client.field_1713 != null) client.field_1713.addParticle(particle, x, y, z, velocityX, velocityY, velocityZ);
    }

    /** How bright the sky is, 0.2 at night to 1 at noon. */
    public float method_23783(float tickDelta) {
        float sun = (float) Math.cos(method_8442(tickDelta));
        return 0.2f + 0.8f * Math.max(0f, Math.min(1f, sun * 2f + 0.5f));
    }

    /** A day-sky blue dimmed by the sky brightness. */
    public class_243 method_23777(class_243 cameraPos, float tickDelta) {
        float k = method_23783(tickDelta);
        return new class_243(0.47 * k, 0.65 * k, 1.0 * k);
    }
}
