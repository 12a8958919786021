// Stand-in for Minecraft's LocalDifficulty (net.minecraft.world.LocalDifficulty), for the build and the start example: the difficulty at a place (the stand-in does not scale it by time).
package net.minecraft;

public class class_1266 {
    private final class_1267 globalDifficulty;
    private final long timeOfDay;

    public class_1266(class_1267 difficulty, long timeOfDay) {
        this.globalDifficulty = difficulty;
        this.timeOfDay = timeOfDay;
    }

    public class_1267 getGlobalDifficulty() { return globalDifficulty; }

    public long getTimeOfDay() { return timeOfDay; }

    public float getLocalDifficulty() { return globalDifficulty.method_5461(); }
}
