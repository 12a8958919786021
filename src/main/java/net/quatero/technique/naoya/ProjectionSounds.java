/*
 * Registers the Projection technique's sound events as static constants through Quatero.sound,
 * created when the class first loads. Palm uses two of them during a strike.
 */
package net.quatero.technique.naoya;

import net.quatero.Quatero;
import net.minecraft.class_3414;

public final class ProjectionSounds {

    private ProjectionSounds() {
    }

    /**
     * Each constant is built in the static initializer in declaration order, so all of them exist
     * once any field or init() is first touched. A sound added to this list loads together with
     * the others through init().
     */
    public static final class_3414 SHUTTER = Quatero.sound("projection_shutter");
    public static final class_3414 REEL = Quatero.sound("projection_reel");
    public static final class_3414 WHOOSH = Quatero.sound("projection_whoosh");
    public static final class_3414 PALM = Quatero.sound("projection_palm"); // the palm's wind-up
    public static final class_3414 TOUCH = Quatero.sound("projection_touch"); // where the palm lands
    public static final class_3414 BEAT = Quatero.sound("projection_beat");
    public static final class_3414 COUNTER = Quatero.sound("projection_counter");
    public static final class_3414 FREEZE = Quatero.sound("projection_freeze");
    public static final class_3414 FRAME_HUM = Quatero.sound("projection_frame_hum");
    public static final class_3414 SMASH = Quatero.sound("projection_smash");
    public static final class_3414 NG = Quatero.sound("projection_ng");
    public static final class_3414 SCREEN = Quatero.sound("projection_screen");
    public static final class_3414 CATCH = Quatero.sound("projection_catch");
    public static final class_3414 FLURRY = Quatero.sound("projection_flurry");
    public static final class_3414 SUBSONIC_WIND = Quatero.sound("projection_subsonic_wind");
    public static final class_3414 SUBSONIC = Quatero.sound("projection_subsonic");
    public static final class_3414 BOOM = Quatero.sound("projection_boom");
    public static final class_3414 GLASS = Quatero.sound("projection_glass");
    public static final class_3414 STORY = Quatero.sound("projection_story");

    /**
     * Forces class loading so the sounds above are created.
     */
    static void init() {
    }
}
