// Stand-in for Minecraft's SpriteAtlasTexture (net.minecraft.client.texture.SpriteAtlasTexture), for the build and the start example: an atlas whose sprites are made on request; nothing is stitched, so each sprite spans the whole atlas.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = new class_2960("minecraft", "textures/atlas/blocks.png");
    private final class_2960 id;
    private final Map<class_2960, class_1058> sprites = new HashMap<>();

    public class_1059(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() { return id; }

    public class_1058 getSprite(class_2960 spriteId) {
        return sprites.computeIfAbsent(spriteId, s -> new class_1058(id, s, 0f, 1f, 0f, 1f));
    }
}
