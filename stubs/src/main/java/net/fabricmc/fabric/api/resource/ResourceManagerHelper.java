// Stand-in for Fabric API's ResourceManagerHelper (net.fabricmc.fabric.api.resource.ResourceManagerHelper): the reload listeners of client resources or server data.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static synchronized ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    /** For the stand-in that loads resources: runs every synchronous listener, in registration order, on manager. */
    public synchronized void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener l : listeners) {
            if (l instanceof class_4013 sync) sync.method_14491(manager);
        }
    }
}
