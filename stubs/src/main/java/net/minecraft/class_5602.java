// Stand-in for Minecraft's EntityModelLayers (net.minecraft.client.render.entity.model.EntityModelLayers), for the build and the start example: the model layers the project asks for (field_27577 player, field_27581 slim player).
package net.minecraft;

public class class_5602 {
    private class_5602() { }

    public static final class_5601 field_27577 = new class_5601(new class_2960("minecraft", "player"), "main");
    public static final class_5601 field_27581 = new class_5601(new class_2960("minecraft", "player_slim"), "main");
}
