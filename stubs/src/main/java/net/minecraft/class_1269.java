// Stand-in for Minecraft's ActionResult (net.minecraft.util.ActionResult), for the build and the start example: how an interaction ended.
package net.minecraft;

public enum class_1269 {
    // success, consume, consume partial, pass, fail
    field_5812, field_21466, field_21467, field_5811, field_5814;

    /** Whether the interaction took place (success or consume). */
    public boolean method_23665() { return this == field_5812 || this == field_21466 || this == field_21467; }
}
