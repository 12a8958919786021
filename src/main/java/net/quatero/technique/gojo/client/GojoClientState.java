/*
 * Static, never-instantiated holder of Gojo client state, fed by the technique sync and FX
 * packets. It keeps the thirteen synced values for the local player, data on the last Infinity
 * hit, and a per-entity Infinity map. It also holds effect timestamps, where -1 means never
 * happened, plus seen-counters and trail and trench statistics. clear() puts the fields it covers
 * back to those sentinels or zero.
 */
package net.quatero.technique.gojo.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * Estado do Gojo no cliente — alimentado pelo sync da técnica e pelos pacotes
 * dos efeitos. Lido pela mão/HUD/post dos outros efeitos.
 */
@Environment(EnvType.CLIENT)
public final class GojoClientState {
    private GojoClientState() {}

    // jogador local (sync da técnica)
    public static int flags, load, breakLeft, orbs, maxBlue, purple,
            maxBlueWait, redChantWait, pushWait, voidLeft, daily, dailyBack, repair;
    public static int blueChantLine, infSeen;

    // infinity: último impacto no jogador local e estado de cada entidade por id
    public static int lastInfStage = -1, lastInfAttacker = -1;
    /** tipo do último impacto recebido */
    public static int lastInfKind = -1;
    /**
     * Keyed by entity id, with the Infinity state byte from FX_INF_STATE as the value. Entries are
     * removed on entity unload, and all at once by clear().
     */
    public static final Map<Integer, Integer> INF_STATE = new HashMap<>();

    // marcos dos efeitos (-1 = nunca)
    public static long blueRingAt = -1, blueRingMeAt = -1, blueLiveAt = -1, blueCollapseAt = -1,
            dashAt = -1, redAimAt = -1, redAimMeAt = -1, redFireAt = -1, redHitAt = -1,
            redZeroAt = -1, redZeroMeAt = -1, pushAt = -1;
    public static int redZeroSeen;
    public static class_243 redHitPos;
    public static long blueMaxRingAt = -1, blueMaxRingMeAt = -1, blueMaxLiveAt = -1,
            blueMaxCollapseAt = -1, blueMaxRemnantAt = -1;
    public static long purpleUnveilAt = -1, purpleAimAt = -1, purpleAimMeAt = -1,
            purpleLockAt = -1, purpleLockMeAt = -1, purpleFireAt = -1, purpleFireMeAt = -1,
            purpleHitAt = -1, purpleEndAt = -1, purpleCancelAt = -1;
    public static long unlFuseAt = -1, unlBoomAt = -1, blueMaxChargeAt = -1;
    public static long purpleFlickAt = -1;
    public static int chantSeen, lastChantLine, lastPurpleEnd = -1,
            purpleFireSeen, purpleHitSeen, unlBoomSeen;
    // void, paralisia e reparo
    public static long voidSignAt = -1, voidCueAt = -1, voidPaidAt = -1,
            voidOpenAt = -1, voidWaveAt = -1, voidEndAt = -1,
            flashSignAt = -1, flashCueAt = -1, discAt = -1, limitAt = -1,
            paralyzedAt = -1, paralyzeFreeAt = -1, capSeenAt = -1,
            repairStartAt = -1, repairPushAt = -1, repairDoneAt = -1;
    public static int paralyzeSeen;
    public static long blindfoldAt = -1, sightAt = -1;
    public static int blindfoldSeen;
    /** venda do jogador local */
    public static int myBlindfold = -1;
    public static int myEyes, sightCount;
    public static int sightSeen;
    public static boolean noInputFreeze;
    // estatísticas do rastro (-1e9 = sem frente)
    public static final double[] trailFront = {-1e9, -1e9, -1e9};
    public static final int[] trailFrames = new int[3], trailAheadFrames = new int[3];

    /**
     * Zeroes all four trench glow counters in one chained assignment.
     */
    public static void clearTrenchStats() { trenchGlowGaveUp = trenchGlowWaits = trenchGlowSpots = trenchGlowShots = 0; }

    public static void clearTrailStats() {
        // The arrays are final and reset in place, so code holding a reference to them sees the
        // reset values.
        Arrays.fill(trailFront, -1e9);
        Arrays.fill(trailFrames, 0);
        Arrays.fill(trailAheadFrames, 0); }

    // estatísticas do brilho das trincheiras
    public static int trenchGlowShots, trenchGlowSpots, trenchGlowWaits, trenchGlowGaveUp;

    /**
     * Called on disconnect. Trail and trench stats are reset first. Event markers return to -1,
     * seen-counters and sync values to 0, and myBlindfold and the lastInf fields to -1.
     */
    public static void clear() {
        clearTrailStats();
        clearTrenchStats();

        pushAt = redZeroMeAt = redZeroAt = redHitAt = redFireAt = redAimMeAt = redAimAt = -1;
        dashAt = blueCollapseAt = blueLiveAt = blueRingMeAt = blueRingAt = -1;
        redZeroSeen = 0;
        blueMaxRemnantAt = blueMaxCollapseAt = blueMaxLiveAt = blueMaxRingMeAt = blueMaxRingAt = -1;
        purpleCancelAt = purpleEndAt = purpleHitAt = purpleFireMeAt = purpleFireAt = -1;
        purpleLockMeAt = purpleLockAt = purpleAimMeAt = purpleAimAt = purpleUnveilAt = -1;
        unlBoomAt = unlFuseAt = purpleFlickAt = blueMaxChargeAt = -1;
        lastChantLine = chantSeen = 0;
        lastPurpleEnd = -1;
        unlBoomSeen = purpleHitSeen = purpleFireSeen = 0;
        limitAt = discAt = flashCueAt = flashSignAt = -1;
        voidEndAt = voidWaveAt = voidOpenAt = voidPaidAt = voidCueAt = voidSignAt = -1;
        repairDoneAt = repairPushAt = repairStartAt = capSeenAt = paralyzeFreeAt = paralyzedAt = -1;
        paralyzeSeen = 0;
        sightAt = blindfoldAt = -1;
        myEyes = sightSeen = sightCount = blindfoldSeen = 0;
        myBlindfold = -1;
        noInputFreeze = false;
        // Zeroing the thirteen sync values matches what readSync writes when the technique is not
        // Gojo's.
        repair = dailyBack = daily = voidLeft = pushWait = redChantWait =
                maxBlueWait = purple = maxBlue = orbs = breakLeft = load = flags =
                infSeen = 0;
        // -1 means no Infinity hit on the local player has been seen since the last clear.
        lastInfKind = lastInfAttacker = lastInfStage = -1;
        INF_STATE.clear();
    }

}
