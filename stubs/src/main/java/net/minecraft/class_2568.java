// Stand-in for Minecraft's HoverEvent (net.minecraft.text.HoverEvent), for the build and the start example: what hovering a text shows, kept and not drawn.
package net.minecraft;

public class class_2568 {
    final class_2568.class_5247<?> action;
    final Object contents;

    public <T> class_2568(class_2568.class_5247<T> action, T contents) { this.action = action; this.contents = contents; }

    @Override public String toString() { return "HoverEvent{action=" + action.name + ", contents=" + contents + "}"; }

    public static final class class_5247<T> {
        public static final class_2568.class_5247<class_2561> field_24342 = new class_5247<>("show_text");

        final String name;

        private class_5247(String name) { this.name = name; }
    }
}
