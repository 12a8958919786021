// Stand-in for Minecraft's Style (net.minecraft.text.Style), for the build and the start example: a text's colour, weight and events, kept and not drawn.
package net.minecraft;

/**
 * Immutable style with only colour, bold and click and hover events; each setter returns a changed
 * copy.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);

    final Integer color;
    final Boolean bold;
    final class_2558 clickEvent;
    final class_2568 hoverEvent;

    class_2583(Integer color, Boolean bold, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color; this.bold = bold; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent;
    }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold, clickEvent, hoverEvent); }
    /**
     * Only the colour is taken from a formatting here, whereas Minecraft's Style also applies bold
     * and other modifiers.
     */
    public class_2583 method_10977(class_124 formatting) { return formatting == null ? this : method_36139(formatting.rgb); }
    public class_2583 method_10982(Boolean bold) { return new class_2583(color, bold, clickEvent, hoverEvent); }
    public class_2583 method_10958(class_2558 event) { return new class_2583(color, bold, event, hoverEvent); }
    public class_2583 method_10949(class_2568 event) { return new class_2583(color, bold, clickEvent, event); }

    @Override public boolean equals(Object o) {
        return o instanceof class_2583 s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(clickEvent, s.clickEvent) && java.util.Objects.equals(hoverEvent, s.hoverEvent);
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, clickEvent, hoverEvent); }
    @Override public String toString() {
        return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", bold=" + bold
                + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
