// Stand-in for Fabric API's WorldRenderContext (net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext): what a world render event gets; the client stand-in supplies it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import org.joml.Matrix4f;

public interface WorldRenderContext {
    class_761 worldRenderer();

    class_4587 matrixStack();

    float tickDelta();

    class_4184 camera();

    Matrix4f projectionMatrix();

    /** May be null, as in Fabric during some phases. */
    class_4597 consumers();

    class_4604 frustum();
}
