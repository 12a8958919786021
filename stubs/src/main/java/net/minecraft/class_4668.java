// Stand-in for Minecraft's RenderPhase (net.minecraft.client.render.RenderPhase), for the build and the start example: a named piece of render state; its GL actions are kept and never run, since nothing is drawn.
package net.minecraft;

import java.util.function.Supplier;

public abstract class class_4668 {
    protected final String name;
    protected final Runnable beginAction;
    protected final Runnable endAction;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        this.name = name;
        this.beginAction = beginAction;
        this.endAction = endAction;
    }

    @Override
    public String toString() { return name; }

    public static final class_4668.class_4671 field_21344 = new class_4671(true);
    public static final class_4668.class_4671 field_21345 = new class_4671(false);
    public static final class_4668.class_4686 field_21349 = new class_4686(true, true);
    public static final class_4668.class_4686 field_21350 = new class_4686(true, false);
    /**
     * Every transparency phase here gets empty actions, while the game's enable blending and set
     * the blend functions, except that no-transparency disables blending.
     */
    public static final class_4668.class_4685 field_21364 = new class_4685("no_transparency", () -> { }, () -> { });
    public static final class_4668.class_4685 field_21366 = new class_4685("additive_transparency", () -> { }, () -> { });
    public static final class_4668.class_4685 field_21367 = new class_4685("lightning_transparency", () -> { }, () -> { });
    public static final class_4668.class_4685 field_21370 = new class_4685("translucent_transparency", () -> { }, () -> { });
    public static final class_4668.class_4676 field_21383 = new class_4676(true);
    public static final class_4668.class_4679 field_21385 = new class_4679(true);
    public static final class_4668.class_4675 field_22241 = new class_4675("view_offset_z_layering", () -> { }, () -> { });
    /**
     * The supplier is stored but never applied, whereas the game's shader phase sets it as the
     * active shader on begin.
     */
    public static final class_4668.class_5942 field_29414 = new class_5942(() -> class_757.program("rendertype_eyes"));
    public static final class_4668.class_5942 field_38344 = new class_5942(() -> class_757.program("rendertype_entity_translucent_emissive"));

    /** Face culling on or off. */
    public static class class_4671 extends class_4668 {
        public final boolean cull;

        public class_4671(boolean cull) {
            super("cull", () -> { }, () -> { });
            this.cull = cull;
        }
    }

    public static class class_4672 extends class_4668 {
        public final int depthFunction;

        public class_4672(String name, int depthFunction) {
            // The name argument is dropped, unlike the game, which keeps it and shows it in this
            // phase's toString.
            super("depth_test", () -> { }, () -> { });
            this.depthFunction = depthFunction;
        }
    }

    /** Layering (polygon offset and similar). */
    public static class class_4675 extends class_4668 {
        public class_4675(String name, Runnable beginAction, Runnable endAction) { super(name, beginAction, endAction); }
    }

    /** Lightmap on or off. */
    public static class class_4676 extends class_4668 {
        public final boolean lightmap;

        public class_4676(boolean lightmap) {
            super("lightmap", () -> { }, () -> { });
            this.lightmap = lightmap;
        }
    }

    /** Overlay colour on or off. */
    public static class class_4679 extends class_4668 {
        public final boolean overlayColor;

        public class_4679(boolean overlayColor) {
            super("overlay", () -> { }, () -> { });
            this.overlayColor = overlayColor;
        }
    }

    public static class class_4683 extends class_4668.class_5939 {
        public final class_2960 id;
        public final boolean blur;
        public final boolean mipmap;

        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            // The id is stored but never bound, whereas the game's texture phase binds it as the
            // shader texture, with the blur and mipmap settings, when it begins.
            super(() -> { }, () -> { });
            this.id = id;
            this.blur = blur;
            this.mipmap = mipmap;
        }
    }

    public static class class_4684 extends class_4668 {
        public class_4684(String name, Runnable beginAction, Runnable endAction) { super(name, beginAction, endAction); }
    }

    /** Blending. */
    public static class class_4685 extends class_4668 {
        public class_4685(String name, Runnable beginAction, Runnable endAction) { super(name, beginAction, endAction); }
    }

    /** Which of colour and depth are written. */
    public static class class_4686 extends class_4668 {
        public final boolean color;
        public final boolean depth;

        public class_4686(boolean color, boolean depth) {
            super("write_mask_state", () -> { }, () -> { });
            this.color = color;
            this.depth = depth;
        }
    }

    /** Texture binding. */
    public static class class_5939 extends class_4668 {
        public class_5939(Runnable apply, Runnable unapply) { super("texture", apply, unapply); }
    }

    public static class class_5942 extends class_4668 {
        public final Supplier<class_5944> supplier;

        public class_5942(Supplier<class_5944> supplier) {
            super("shader", () -> { }, () -> { });
            this.supplier = supplier;
        }
    }
}
