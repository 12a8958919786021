// Stand-in for Minecraft's WorldAccess (net.minecraft.world.WorldAccess), for the build and the start example: a world's server, difficulty, random and scheduled block ticks; sounds and particles are accepted and do nothing.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_1920, class_1924, class_1941, class_1945, class_4538, class_5424 {
    MinecraftServer method_8503();

    class_1267 method_8407();

    class_5819 method_8409();

    long getTimeOfDayForDifficulty();

    void method_39279(class_2338 pos, class_2248 block, int delay);

    @Override
    default java.util.List<class_265> method_20743(class_1297 entity, class_238 box) { return class_1924.super.method_20743(entity, box); }

    default void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) { }

    default class_1266 method_8404(class_2338 pos) {
        return new class_1266(method_8407(), getTimeOfDayForDifficulty());
    }

    default void method_8406(class_2394 particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ) { }
}
