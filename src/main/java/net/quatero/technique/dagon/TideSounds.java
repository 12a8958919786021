/*
 * Creates each tide sound event once, as a static final built by Quatero.sound from a
 * "tide_"-prefixed name, and offers an empty init method whose call forces the class to load.
 */
package net.quatero.technique.dagon;

import net.quatero.Quatero;
import net.minecraft.class_3414;

/**
 * Sound events of the tide technique.
 */
public final class TideSounds {
    private TideSounds() {
    }

    /**
     * All events share one declaration, so a new sound goes before the closing semicolon; the
     * initializers run in the order listed when the class is initialized.
     */
    public static final class_3414 SWARM           = Quatero.sound("tide_swarm"),
        SWARM_BURST        = Quatero.sound("tide_swarm_burst"),
        BITE               = Quatero.sound("tide_bite"),
        SWAT               = Quatero.sound("tide_swat"),
        EEL_OUT            = Quatero.sound("tide_eel_out"),
        EEL_BITE           = Quatero.sound("tide_eel_bite"),
        CRAB_EMERGE        = Quatero.sound("tide_crab_emerge"),
        CRAB_WALK          = Quatero.sound("tide_crab_walk"),
        CRAB_PINCH         = Quatero.sound("tide_crab_pinch"),
        CRAB_BREAK         = Quatero.sound("tide_crab_break"),
        FLOAT              = Quatero.sound("tide_float"),
        ORB                = Quatero.sound("tide_orb"),
        TORRENT            = Quatero.sound("tide_torrent"),
        SHIELD_UP          = Quatero.sound("tide_shield_up"),
        SHIELD             = Quatero.sound("tide_shield"),
        SHIELD_HIT         = Quatero.sound("tide_shield_hit"),
        SHIELD_BREAK       = Quatero.sound("tide_shield_break"),
        BURST              = Quatero.sound("tide_burst"),
        WAVE_GROW          = Quatero.sound("tide_wave_grow"),
        WAVE_RELEASE       = Quatero.sound("tide_wave_release"),
        WAVE_CRASH         = Quatero.sound("tide_wave_crash"),
        BACKWASH           = Quatero.sound("tide_backwash"),
        SPLASH             = Quatero.sound("tide_splash"),
        DRIP               = Quatero.sound("tide_drip"),
        SIGN               = Quatero.sound("tide_sign"),
        BELLY              = Quatero.sound("tide_belly"),
        DOMAIN_OPEN        = Quatero.sound("tide_domain_open"),
        BEACH              = Quatero.sound("tide_beach"),
        SURE_BITE          = Quatero.sound("tide_sure_bite"),
        DEATH_SWARM        = Quatero.sound("tide_death_swarm"),
        RIVER              = Quatero.sound("tide_river"),
        DOMAIN_END         = Quatero.sound("tide_domain_end");

    /**
     * Calling any static method initializes the class, so this creates every field above at the
     * moment the caller chooses instead of at the first use of a sound.
     */
    static void init() {
        // loading the class runs the initializers above
    }
}
