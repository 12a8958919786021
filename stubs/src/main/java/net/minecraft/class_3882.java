// Stand-in for Minecraft's ModelWithHead (net.minecraft.client.render.entity.model.ModelWithHead), for the build and the start example: a model that has a head part.
package net.minecraft;

public interface class_3882 {
    class_630 method_2838();
}
