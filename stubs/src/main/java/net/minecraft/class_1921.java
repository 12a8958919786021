// Stand-in for Minecraft's RenderLayer (net.minecraft.client.render.RenderLayer), for the build and the start example: a layer's format, draw mode and phases; draw ends the buffer and shows nothing.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class class_1921 extends class_4668 {
    private static final Map<String, class_1921> CACHE = new ConcurrentHashMap<>();
    private final class_293 vertexFormat;
    private final class_293.class_5596 drawMode;
    private final int expectedBufferSize;
    private final boolean hasCrumbling;
    private final boolean translucent;

    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize, boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
        this.vertexFormat = vertexFormat;
        this.drawMode = drawMode;
        this.expectedBufferSize = expectedBufferSize;
        this.hasCrumbling = hasCrumbling;
        this.translucent = translucent;
    }

    public class_293 method_23031() { return vertexFormat; }

    public class_293.class_5596 drawMode() { return drawMode; }

    public int expectedBufferSize() { return expectedBufferSize; }

    /** Ends the buffer; the stand-in has no GPU, so nothing is shown and the phases' GL actions are not run. */
    public void draw(class_287 buffer) {
        if (buffer.isBuilding()) class_286.method_43433(buffer.method_1326());
    }

    /** An entity layer with the given texture, one per kind and texture. */
    private static class_1921 entity(String kind, class_2960 texture, boolean translucent, class_4668.class_4685 transparency) {
        // No layer here sets a shader program, unlike the game's entity layers, each of which
        // names one; these kinds differ only in the translucent flag and the transparency phase.
        return CACHE.computeIfAbsent(kind + "|" + texture, k -> method_24049(kind, class_290.field_1580, class_293.class_5596.field_27382,
                256, true, translucent, class_4688.method_23598().method_34577(new class_4668.class_4683(texture, false, false))
                        .method_23615(transparency).method_23608(field_21383).method_23611(field_21385).method_23617(true)));
    }

    public static class_1921 method_23572(class_2960 texture) { return entity("entity_solid", texture, false, field_21364); }

    public static class_1921 method_23576(class_2960 texture) { return entity("entity_cutout", texture, false, field_21364); }

    /**
     * No cull phase is set, so this layer does not turn culling off as the game's no-cull layer
     * does.
     */
    public static class_1921 method_23578(class_2960 texture) { return entity("entity_cutout_no_cull", texture, false, field_21364); }

    public static class_1921 method_23580(class_2960 texture) { return entity("entity_translucent", texture, true, field_21370); }

    public static class_1921 method_23689(class_2960 texture) { return entity("entity_translucent_cull", texture, true, field_21370); }

    public static class_1921 method_42600(class_2960 texture) { return entity("entity_translucent_emissive", texture, true, field_21370); }

    /**
     * Unlike the game's eyes layer, which has no crumbling, writes color only and uses no lightmap
     * or overlay, this one keeps crumbling, lightmap, overlay and outline.
     */
    public static class_1921 method_23026(class_2960 texture) { return entity("eyes", texture, true, field_21366); }

    public static class_1921 method_23593() {
        return CACHE.computeIfAbsent("lightning", k -> method_24049(k, class_290.field_1576, class_293.class_5596.field_27382, 256, false, true,
                class_4688.method_23598().method_23615(field_21367).method_23617(false)));
    }

    public static class_1921 method_51784() {
        return CACHE.computeIfAbsent("gui", k -> method_24049(k, class_290.field_1576, class_293.class_5596.field_27382, 256, false, false,
                class_4688.method_23598().method_23615(field_21370).method_23617(false)));
    }

    public static class_1921.class_4687 method_24049(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize, boolean hasCrumbling, boolean translucent, class_1921.class_4688 phases) {
        return new class_4687(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent, phases);
    }

    /** A layer made of a set of phases. */
    public static final class class_4687 extends class_1921 {
        public final class_1921.class_4688 phases;

        class_4687(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize, boolean hasCrumbling, boolean translucent, class_1921.class_4688 phases) {
            // The start and end actions are empty, whereas the game's multi-phase layer runs each
            // phase's setup and teardown through them.
            super(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent, () -> { }, () -> { });
            this.phases = phases;
        }
    }

    /** The phases of a layer; unset ones stay null. */
    public static final class class_4688 {
        public final class_4668.class_5939 texture;
        public final class_4668.class_5942 program;
        public final class_4668.class_4685 transparency;
        public final class_4668.class_4672 depthTest;
        public final class_4668.class_4671 cull;
        public final class_4668.class_4676 lightmap;
        public final class_4668.class_4679 overlay;
        public final class_4668.class_4675 layering;
        public final class_4668.class_4684 texturing;
        public final class_4668.class_4686 writeMaskState;
        public final boolean outline;

        private class_4688(class_4689 b, boolean outline) {
            texture = b.texture; program = b.program; transparency = b.transparency; depthTest = b.depthTest;
            cull = b.cull; lightmap = b.lightmap; overlay = b.overlay; layering = b.layering;
            texturing = b.texturing; writeMaskState = b.writeMaskState;
            this.outline = outline;
        }

        public static class_1921.class_4688.class_4689 method_23598() { return new class_4689(); }

        /**
         * Phases that are not set stay null, whereas the game's builder starts each one at a
         * default state.
         */
        public static final class class_4689 {
            private class_4668.class_5939 texture;
            private class_4668.class_5942 program;
            private class_4668.class_4685 transparency;
            private class_4668.class_4672 depthTest;
            private class_4668.class_4671 cull;
            private class_4668.class_4676 lightmap;
            private class_4668.class_4679 overlay;
            private class_4668.class_4675 layering;
            private class_4668.class_4684 texturing;
            private class_4668.class_4686 writeMaskState;

            class_4689() { }

            public class_4689 method_34577(class_4668.class_5939 texture) { this.texture = texture; return this; }
            public class_4689 method_34578(class_4668.class_5942 program) { this.program = program; return this; }
            public class_4689 method_23615(class_4668.class_4685 transparency) { this.transparency = transparency; return this; }
            public class_4689 method_23604(class_4668.class_4672 depthTest) { this.depthTest = depthTest; return this; }
            public class_4689 method_23603(class_4668.class_4671 cull) { this.cull = cull; return this; }
            public class_4689 method_23608(class_4668.class_4676 lightmap) { this.lightmap = lightmap; return this; }
            public class_4689 method_23611(class_4668.class_4679 overlay) { this.overlay = overlay; return this; }
            public class_4689 method_23607(class_4668.class_4675 layering) { this.layering = layering; return this; }
            public class_4689 method_23614(class_4668.class_4684 texturing) { this.texturing = texturing; return this; }
            public class_4689 method_23616(class_4668.class_4686 writeMaskState) { this.writeMaskState = writeMaskState; return this; }

            public class_1921.class_4688 method_23617(boolean outline) { return new class_4688(this, outline); }
        }
    }
}
