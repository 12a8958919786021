// Stand-in for Minecraft's ClickEvent (net.minecraft.text.ClickEvent), for the build and the start example: what clicking a text does, kept and not run.
package net.minecraft;

public class class_2558 {
    final class_2558.class_2559 action;
    final String value;

    public class_2558(class_2558.class_2559 action, String value) { this.action = action; this.value = value; }

    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum class_2559 {
        // run command
        field_11750;
    }
}
