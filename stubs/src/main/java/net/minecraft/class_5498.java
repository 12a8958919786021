// Stand-in for Minecraft's Perspective (net.minecraft.client.option.Perspective), for the build and the start example: field_26664 is first person.
package net.minecraft;

public enum class_5498 {
    field_26664(true), THIRD_PERSON_BACK(false), THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    class_5498(boolean firstPerson) { this.firstPerson = firstPerson; }

    public boolean method_31034() { return firstPerson; }

    /** The perspective after this one, back to first person after the last (next). */
    public class_5498 next() { return values()[(ordinal() + 1) % values().length]; }
}
