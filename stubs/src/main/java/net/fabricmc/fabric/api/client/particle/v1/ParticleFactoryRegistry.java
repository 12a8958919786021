// Stand-in for Fabric API's ParticleFactoryRegistry (net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry): how the client makes each mod particle type, from its sprites.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_707;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ParticleFactoryRegistry {
    private static final ParticleFactoryRegistry INSTANCE = new ParticleFactoryRegistry();

    private final Map<class_2396<?>, PendingParticleFactory<?>> factories = new ConcurrentHashMap<>();

    private ParticleFactoryRegistry() {
    }

    public static ParticleFactoryRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends class_2394> void register(class_2396<T> type, PendingParticleFactory<T> constructor) {
        factories.put(type, constructor);
    }

    /** For the client stand-in: the pending factory registered for type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends class_2394> PendingParticleFactory<T> get(class_2396<T> type) {
        return (PendingParticleFactory<T>) factories.get(type);
    }

    @FunctionalInterface
    public interface PendingParticleFactory<T extends class_2394> {
        class_707<T> create(FabricSpriteProvider provider);
    }
}
