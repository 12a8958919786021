// Stand-in for Minecraft's DamageType (net.minecraft.entity.damage.DamageType), for the build and the start example: one entry of the damage_type registry read from data files.
package net.minecraft;

/** scaling is the data file's "scaling": "never", "always" or "when_caused_by_living_non_player". */
public record class_8110(String msgId, String scaling, float exhaustion) {
    public class_8110(String msgId, float exhaustion) {
        this(msgId, "when_caused_by_living_non_player", exhaustion);
    }
}
