// Stand-in for Minecraft's StatusEffects (net.minecraft.entity.effect.StatusEffects), for the build and the start example: the game's effects that the files use, registered under their ids.
package net.minecraft;

public class class_1294 {
    private static final class_4081 GOOD = class_4081.field_18271, BAD = class_4081.field_18272;

    public static final class_1291 field_5904 = register("speed", new class_1291(GOOD, 0x7CAFC6)
            .method_5566(class_5134.field_23719, "6d2d3b8e-5a0f-4f4e-9a4b-3f1c2b7e8d10", 0.2, class_1322.class_1323.field_6331));
    public static final class_1291 field_5909 = register("slowness", new class_1291(BAD, 0x5A6C81)
            .method_5566(class_5134.field_23719, "17e86b9e-c4c6-47f4-a2c0-b32e2652c2e5", -0.15, class_1322.class_1323.field_6331));
    public static final class_1291 field_5901 = register("mining_fatigue", new class_1291(BAD, 0x4A4217)
            .method_5566(class_5134.field_23723, "58366d85-93d0-4f01-8262-6bcb40bd4c34", -0.1, class_1322.class_1323.field_6331));
    public static final class_1291 field_5910 = register("strength", new class_1291(GOOD, 0x932423)
            .method_5566(class_5134.field_23721, "b69d6d63-34bf-4933-a58c-94a870ec144c", 3.0, class_1322.class_1323.field_6328));
    public static final class_1291 field_5913 = register("jump_boost", new class_1291(GOOD, 0x22FF4C));
    public static final class_1291 field_5916 = register("nausea", new class_1291(BAD, 0x551D4A));
    public static final class_1291 field_5918 = register("fire_resistance", new class_1291(GOOD, 0xE49A3A));
    public static final class_1291 field_5905 = register("invisibility", new class_1291(GOOD, 0x7F8392));
    public static final class_1291 field_5919 = register("blindness", new class_1291(BAD, 0x1F1F23));
    /**
     * Hunger has no tick effect here; in Minecraft it adds 0.005 × (amplifier + 1) exhaustion to a
     * player every tick.
     */
    public static final class_1291 field_5903 = register("hunger", new class_1291(BAD, 0x587653));
    public static final class_1291 field_5911 = register("weakness", new class_1291(BAD, 0x484D48)
            .method_5566(class_5134.field_23721, "5488e736-91a7-4d4c-81d7-2aa501af26d6", -4.0, class_1322.class_1323.field_6328));
    public static final class_1291 field_5899 = register("poison", new Damaging(0x4E9331, 25));
    public static final class_1291 field_5920 = register("wither", new Damaging(0x352A27, 40));
    public static final class_1291 field_5906 = register("slow_falling", new class_1291(GOOD, 0xFFEFD1));
    public static final class_1291 field_5927 = register("conduit_power", new class_1291(GOOD, 0x1DC2D1));
    public static final class_1291 field_5900 = register("dolphins_grace", new class_1291(GOOD, 0x88A3BE));
    public static final class_1291 field_38092 = register("darkness", new class_1291(BAD, 0x292721));

    private static class_1291 register(String id, class_1291 effect) {
        return class_2378.method_10230(class_7923.field_41174, new class_2960(id), effect);
    }

    /** Poison and wither: one point of damage every interval (halved per amplifier level); poison stops at one health. */
    private static final class Damaging extends class_1291 {
        private final int interval;

        Damaging(int color, int interval) {
            super(class_4081.field_18272, color);
            this.interval = interval;
        }

        @Override public boolean method_5552(int duration, int amplifier) {
            int k = interval >> amplifier;
            return k == 0 || duration % k == 0;
        }

        @Override public void applyUpdateEffect(class_1309 entity, int amplifier) {
            // Poison and wither take the same damage source here; in Minecraft poison deals magic
            // damage and wither its own wither damage.
            if (this == field_5920 || entity.method_6032() > 1f) entity.method_5643(entity.method_48923().method_48831(), 1f);
        }
    }
}
