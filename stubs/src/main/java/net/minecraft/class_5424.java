// Stand-in for Minecraft's LunarWorldView (net.minecraft.world.LunarWorldView), for the build and the start example: the sky angle and moon phase from the time of day.
package net.minecraft;

public interface class_5424 {
    long getLunarTime();

    /** Fraction of the day the sun has turned through since noon (time 6000): 0 at noon, 0.5 at midnight; it turns evenly. */
    default float method_30274(float tickDelta) {
        double d = (getLunarTime() + tickDelta) / 24000.0 - 0.25;
        return (float) (d - Math.floor(d));
    }

    default int getMoonPhase() { return (int) Math.floorMod(Math.floorDiv(getLunarTime(), 24000L), 8L); }
}
