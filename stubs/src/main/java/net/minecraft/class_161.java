// Stand-in for Minecraft's Advancement (net.minecraft.advancement.Advancement), for the build and the start example: an advancement's id, the names of its criteria and its display (title, description, frame, whether it is announced to chat).
package net.minecraft;

import java.util.*;

public class class_161 {
    private final class_2960 id;
    private final Set<String> criteria;
    private final Display display;

    /** The display's parts the game's announcement reads (AdvancementDisplay): frame is task, goal or challenge. */
    public record Display(class_2561 title, class_2561 description, String frame, boolean announceToChat) {}

    public class_161(class_2960 id, Collection<String> criteria, Display display) {
        this.id = id;
        this.criteria = Collections.unmodifiableSet(new LinkedHashSet<>(criteria));
        this.display = display;
    }

    public class_2960 getId() { return id; }

    public Set<String> getCriteria() { return criteria; }

    /** Null for an advancement without a display. */
    public Display getDisplay() { return display; }

    /** The title in square brackets (toHoverableText; the hover with the description is not drawn here). */
    public class_2561 toHoverableText() {
        return class_2561.method_43470("[").method_10852(display == null ? class_2561.method_43470(id.toString()) : display.title().method_27661()).method_27693("]");
    }

    @Override
    public String toString() { return "Advancement{" + id + "}"; }
}
