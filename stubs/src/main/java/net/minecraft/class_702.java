// Stand-in for Minecraft's ParticleManager (net.minecraft.client.particle.ParticleManager), for the build and the start example: the live particles by sheet, made by the registered factories, ticked each client tick; their quads go to buffers that show nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;

public class class_702 {
    private static final int MAX_PER_SHEET = 16384;
    /** The sheets, in draw order. */
    private static List<class_3999> field_17820 = List.of(class_3999.OPAQUE, class_3999.field_17829, class_3999.NO_RENDER);
    private final class_310 client;
    private final Map<class_3999, List<class_703>> particles = new LinkedHashMap<>();
    private final Map<class_2396<?>, class_707<?>> factories = new IdentityHashMap<>();

    public class_702(class_310 client) {
        this.client = client;
    }

    public void method_3058(class_703 particle) {
        List<class_703> list = particles.computeIfAbsent(particle.method_18122(), s -> new ArrayList<>());
        if (list.size() >= MAX_PER_SHEET) list.remove(0);
        list.add(particle);
    }

    /** Makes a particle for the effect with its type's registered factory and adds it; null when the type has none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public class_703 addParticle(class_2394 effect, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
        class_707 factory = factories.computeIfAbsent(effect.getType(), type -> {
            ParticleFactoryRegistry.PendingParticleFactory pending = ParticleFactoryRegistry.getInstance().get((class_2396) type);
            return pending == null ? null : pending.create(new SpriteSet(class_7923.field_41180.method_10221((class_2396) type)));
        });
        if (factory == null || client.field_1687 == null) return null;
        class_703 particle = factory.method_3090(effect, client.field_1687, x, y, z, velocityX, velocityY, velocityZ);
        if (particle != null) method_3058(particle);
        return particle;
    }

    public void tick() {
        for (List<class_703> list : particles.values()) {
            for (class_703 p : new ArrayList<>(list)) p.method_3070();
            list.removeIf(p -> !p.method_3086());
        }
    }

    /** Writes every live particle into the shared buffer, sheet by sheet; nothing reaches a screen. */
    public void renderParticles(class_4184 camera, float tickDelta) {
        class_289 tessellator = class_289.method_1348();
        for (class_3999 sheet : field_17820) {
            List<class_703> list = particles.get(sheet);
            if (list == null || list.isEmpty() || sheet == class_3999.NO_RENDER) continue;
            class_287 buffer = tessellator.method_1349();
            sheet.method_18130(buffer, client.method_1531());
            for (class_703 p : list) p.method_3074(buffer, camera, tickDelta);
            sheet.method_18131(tessellator);
        }
    }

    public int count() {
        int n = 0;
        for (List<class_703> list : particles.values()) n += list.size();
        return n;
    }

    public void clearParticles() { particles.clear(); }

    /** The sprites of one particle type; no sprite sheets are loaded, so the set is empty. */
    static final class SpriteSet implements FabricSpriteProvider {
        private final class_2960 id;
        private final List<class_1058> sprites = new ArrayList<>();

        SpriteSet(class_2960 id) { this.id = id; }

        @Override
        public List<class_1058> getSprites() { return Collections.unmodifiableList(sprites); }

        @Override
        public String toString() { return "Sprites[" + id + "]"; }
    }
}
