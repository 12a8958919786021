// Stand-in for Minecraft's EntityModelLayer (net.minecraft.client.render.entity.model.EntityModelLayer), for the build and the start example: the id of a registered model definition.
package net.minecraft;

public record class_5601(class_2960 id, String name) {
    @Override
    public String toString() { return id + "#" + name; }
}
