package net.quatero.technique.dagon.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.dagon.TideTechnique;
import net.minecraft.class_243;

/** What the Tide client knows: the synced flag bits, swarm count and timers
    feeding the HUD, plus per-frame render counters. */
@Environment(EnvType.CLIENT)
public final class TideClientState {
    private TideClientState() {}

    /** Synced technique flag bits. */
    public static int flags;
    /** Synced swarm count. */
    public static int swarms;
    /** Cooldowns remaining, and time left on each timed effect,
        mirrored from the server so the HUD can show the real numbers. */
    public static int eelWait, crabWait, floatWait, shieldWait, waveWait;
    public static int floatLeft, shieldLeft;
    /** Shield health in 1000ths, and the wave's charge. */
    public static int shieldHp1000, waveCharge;
    /** Time left on the belly window, and on the domain. */
    public static int bellyLeft, domainLeft;
    /**
     * Time left on the crab, synced as the last of the 14 values.
     */
    public static int crabLeft;

    /**
     * The flag bits follow the order of the accessors below: bit 0 burnt, bit 1 own domain, 4
     * floating, 8 shield, 0x10 wet, 0x20 at sea, 0x40 belly window, 0x80 death swarm, 0x100 rest.
     * They must match the bits packed into the first synced value.
     */
    public static boolean burnt() { return (flags & 1) != 0; }
    /** Whether you stand in your own domain. */
    public static boolean inOwnDomain() { return (flags & 2) != 0; }
    public static boolean floating() { return (flags & 4) != 0; }
    public static boolean shield() { return (flags & 8) != 0; }
    public static boolean wet() { return (flags & 0x10) != 0; }
    public static boolean atSea() { return (flags & 0x20) != 0; }
    public static boolean bellyWindow() { return (flags & 0x40) != 0; }
    public static boolean deathSwarm() { return (flags & 0x80) != 0; }
    public static boolean rest() { return (flags & 0x100) != 0; }

    /** Height the levitation holds around; NaN when not levitating. */
    public static double floatBase = Double.NaN;
    /**
     * Starting at -100 means the lapse check in the levitation step passes until a float time is
     * set.
     */
    public static double floatAt = -100;

    public static boolean mine() { return TideTechnique.ID.equals(ClientState.technique); }

    /**
     * This resets the synced values and the float base. It leaves floatAt, floatHeight and the
     * render counters as they are.
     */
    static void clear() {
        flags = swarms = 0; floatBase = Double.NaN;
        eelWait = crabWait = floatWait = shieldWait = waveWait =
        floatLeft = shieldLeft = shieldHp1000 = waveCharge =
        bellyLeft = domainLeft = crabLeft = 0;
    }

    // --- per-frame render counters -----------------------------------------
    // each pass bumps a counter as it runs, so what was drawn can be read
    // back later.

    public static float floatHeight = 3f;
    /**
     * These are counts of passes and pieces drawn, reset together by resetCounts.
     */
    public static int torrentFrames, torrentMaxSegs;
    public static int shieldFrames;
    public static int waveFrames, waveMaxCols;
    public static int orbFrames;
    public static int puddleFrames, causticFrames;
    public static int swarmFishDrawn, swarmFishMax;
    public static int eelSegDrawn;
    public static int wingFrames, scaleFrames, slitFrames, bellyFrames;
    public static int sureFishShown, riverFishMax, skyFrames, stageFrames;
    public static int palmDrawn, overlayFrames;
    public static int splashes, rings, wetDrips;
    /** Anchor bookkeeping: drops placed at a found tip versus a guessed one. */
    public static int anchorCaptures;
    public static int tipAnchored, tipGuessed;
    /** The same for the palm. */
    public static int palmAnchored, palmGuessed;
    public static int dropsDrawn;
    public static int tubeFrames;
    public static int seaFrames;
    public static int seaDepthQuads;
    /**
     * The last orb position drawn, or null before any orb has been drawn.
     */
    public static class_243 lastOrb;

    /** Resets the per-frame counters. */
    public static void resetCounts() {
        // This leaves lastOrb and seaDepthQuads, and every synced value, untouched.
        swarmFishDrawn = swarmFishMax = eelSegDrawn = 0;
        torrentFrames = torrentMaxSegs = shieldFrames = waveFrames = waveMaxCols = orbFrames =
        puddleFrames = causticFrames = overlayFrames = skyFrames = 0;
        wingFrames = scaleFrames = slitFrames = bellyFrames = 0;
        sureFishShown = riverFishMax = stageFrames = palmDrawn = 0;
        splashes = rings = wetDrips = dropsDrawn = 0;
        anchorCaptures = tipAnchored = tipGuessed = 0;
        palmAnchored = palmGuessed = 0;
        tubeFrames = seaFrames = 0;
    }
}
