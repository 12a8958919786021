// Stand-in for Minecraft's TextureManager (net.minecraft.client.texture.TextureManager), for the build and the start example: the textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIdCounters = new HashMap<>();

    public class_1060() { }

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under the id; an unknown id gets an empty texture, as nothing is loaded from disk. */
    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, i -> i.method_12832().startsWith("textures/atlas/") ? new class_1059(i) : new class_1043(1, 1, false));
    }

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = dynamicIdCounters.merge(prefix, 1, Integer::sum);
        class_2960 id = new class_2960("minecraft", String.format(Locale.ROOT, "dynamic/%s_%d", prefix, n));
        method_4616(id, texture);
        return id;
    }

    public void method_4615(class_2960 id) {
        class_1044 t = textures.remove(id);
        if (t != null) t.close();
    }
}
