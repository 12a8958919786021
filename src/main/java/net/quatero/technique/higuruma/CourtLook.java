package net.quatero.technique.higuruma;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Part names and layout constants for drawing the courtroom and the judgeman.
 */
public final class CourtLook {
    /**
     * Constants only; no instances.
     */
    private CourtLook() {}

    /** The judgeman's model parts. */
    static final List<String> JUDGEMAN = List.of(
        "drape", "wing_l", "wing_r", "face", "cord_l", "cord_r",
        "pan_l", "pan_r", "leg", "weight");

    /**
     * Humanoid body parts, including the "hand" that the "humanoid" break adds.
     */
    public static final Set<String> HUMANOID = Set.of("neck", "hand", "finger", "sleeve", "torso", "legs",
        "foot", "hat", "wig", "gavel", "chair", "collar", "hair");

    /** The judgeman's parts; the "humanoid" break adds a hand. */
    public static List<String> judgemanParts() {
        if (HgBreak.on("humanoid")) {
            // The list is copied first because `JUDGEMAN` is immutable and adding to it would
            // throw.
            List<String> broken = new ArrayList<>(JUDGEMAN);
            broken.add("hand");
            return broken;
        }
        return JUDGEMAN;
    }

    /** Guillotines drawn around the court; none when the "noguillotine" break is on. */
    public static int guillotines() {
        // With the break off, 40 guillotines are drawn on the `GUILLOTINE_R` ring.
        return HgBreak.on("noguillotine") ? 0 : 40;
    }

    /** Pillar count and ring radii. */
    public static final int PILLARS = 20;
    /**
     * The guillotine ring (19.0) sits inside the pillar ring (20.4); `OUTER_R` bounds both.
     */
    public static final double PILLAR_R = 20.4, GUILLOTINE_R = 19.0, OUTER_R = 24.0;

    /** The defendant's stand, relative to the stage. */
    public static final double STAND_X = 5.0, STAND_Z = 0.0;
    /** The judgeman's x offset from the stage. */
    public static final double JUDGEMAN_X = -6.6;
}
