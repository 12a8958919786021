// Stand-in for Minecraft's ModelPartData (net.minecraft.client.model.ModelPartData), for the build and the start example: one node of a model definition with named children.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_5610 {
    private final class_5606 builder;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(class_5606 builder, class_5603 transform) {
        this.builder = builder;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(builder, transform);
        // Reusing a name drops the old child here; the game moves that child's children onto the
        // new one.
        children.put(name, child);
        return child;
    }

    public class_630 createPart(int textureWidth, int textureHeight) {
        Map<String, class_630> parts = new HashMap<>();
        children.forEach((name, child) -> parts.put(name, child.createPart(textureWidth, textureHeight)));
        class_630 part = new class_630(builder.build(textureWidth, textureHeight), parts);
        part.setDefaultTransform(transform);
        return part;
    }
}
