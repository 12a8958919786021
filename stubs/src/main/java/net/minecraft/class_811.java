// Stand-in for Minecraft's ModelTransformationMode (net.minecraft.client.render.model.json.ModelTransformationMode), for the build and the start example: where an item is being shown (field_4320/field_4323 third-person hands, field_4322 first-person right hand, field_4317 GUI, field_4318 ground, field_4319 item frame).
package net.minecraft;

public enum class_811 {
    NONE(false), field_4323(false), field_4320(false), FIRST_PERSON_LEFT_HAND(true), field_4322(true), HEAD(false),
    field_4317(false), field_4318(false), field_4319(false);

    private final boolean firstPerson;

    class_811(boolean firstPerson) { this.firstPerson = firstPerson; }

    public boolean method_29998() { return firstPerson; }
}
