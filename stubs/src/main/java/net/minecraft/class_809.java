// Stand-in for Minecraft's ModelTransformation (net.minecraft.client.render.model.json.ModelTransformation), for the build and the start example: a model's display transform per mode.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_809 {
    public static final class_809 NONE = new class_809(Map.of());
    private final Map<class_811, class_804> transforms = new EnumMap<>(class_811.class);

    public class_809(Map<class_811, class_804> transforms) {
        this.transforms.putAll(transforms);
    }

    public class_804 method_3503(class_811 mode) {
        return transforms.getOrDefault(mode, class_804.IDENTITY);
    }
}
