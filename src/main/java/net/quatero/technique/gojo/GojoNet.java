/*
 * Collects the integer codes that Limitless effects send over one shared channel id, FX, plus
 * three helpers that forward to Net with that id: one tied to an entity, one to players within a
 * radius of a point, and one to a given player collection. The top-level code picks the effect
 * family, and each family's sub-codes restart from 0 or 1, so a sub-code means something only
 * alongside its family code. All values are compile-time constants, so classes using them embed
 * the numbers and must be recompiled when one changes.
 */
package net.quatero.technique.gojo;

import java.util.Collection;
import java.util.function.Consumer;

import net.quatero.Quatero;
import net.quatero.Net;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Every Limitless network id and effect code, in one catalogue. */
public final class GojoNet {
    /**
     * Private and empty, so the catalogue is never instantiated.
     */
    private GojoNet() {
    }

    /** One multiplexed effect channel. */
    public static final class_2960 FX = Quatero.id("limitless_fx");

    // --- channel codes ---
    public static final int FX_INF = 1;
    /**
     * Family codes run 1 to 14 without gaps; each must stay distinct, since the one channel
     * carries them all.
     */
    public static final int FX_INF_STATE = 2;
    public static final int FX_BLUE = 3;
    public static final int FX_RED = 4;
    public static final int FX_CHANT = 5;
    public static final int FX_PURPLE = 6;
    public static final int FX_UNLIMITED = 7;
    public static final int FX_PUSH = 8;
    public static final int FX_VOID = 9;
    public static final int FX_PARALYZE = 10;
    public static final int FX_REPAIR = 11;
    public static final int FX_SIGHT = 12;
    public static final int FX_BLINDFOLD = 13;
    public static final int FX_PULL = 14;

    // --- infinity ---
    public static final int INF_RING = 0;
    public static final int INF_GLITCH = 1;
    public static final int INF_FLASH = 2;
    public static final int INF_BREAK = 3;
    public static final int INF_CONSUMED = 4;
    public static final int INF_CAPPED = 5;

    /**
     * A second infinity sub-code set that also starts at 0, sharing values with INF_RING to
     * INF_FLASH, so which set applies has to come from context the sender supplies.
     */
    public static final int INF_HIT = 0;
    public static final int INF_BLAST = 1;
    public static final int INF_SHOT = 2;

    // --- infinity state ---
    public static final int STATE_ON = 0;
    public static final int STATE_BROKEN = 1;
    public static final int STATE_STAGGER = 2;
    public static final int STATE_CE = 3;
    public static final int STATE_BURNOUT = 4;

    // --- blue ---
    public static final int BLUE_RING = 0;
    public static final int BLUE_LIVE = 1;
    public static final int BLUE_COLLAPSE = 2;
    public static final int BLUE_REMNANT = 3;
    public static final int BLUE_FUSE = 4;
    public static final int BLUE_GONE = 5;
    public static final int BLUE_DASH = 6;
    public static final int BLUE_FIST = 7;
    public static final int BLUE_HOLD = 8;
    public static final int BLUE_MAX_HAND = 9;

    // --- red ---
    public static final int RED_AIM = 0;
    public static final int RED_WHITE = 1;
    public static final int RED_FIRE = 2;
    public static final int RED_HIT = 3;
    public static final int RED_ZERO = 4;
    public static final int RED_CANCEL = 5;
    public static final int RED_ZERO_HIT = 6;

    // --- push ---
    public static final int PUSH_START = 0;
    public static final int PUSH_END = 1;
    public static final int PUSH_CRUSH = 2;

    // --- purple ---
    public static final int PURPLE_UNVEIL = 0;
    public static final int PURPLE_FORM = 1;
    public static final int PURPLE_FORMED = 2;
    public static final int PURPLE_FIRE = 3;
    public static final int PURPLE_END = 4;
    public static final int PURPLE_GUARD_BREAK = 5;
    public static final int PURPLE_HIT = 6;
    // PURPLE_END sub codes: ended at full range, or at an edge
    public static final int PURPLE_END_RANGE = 0;
    public static final int PURPLE_END_EDGE = 1;

    // --- chant ---
    public static final int CHANT_RED = 0;
    public static final int CHANT_PURPLE = 1;
    public static final int CHANT_BLUE = 2;
    public static final int CHANT_LOCK = 5;
    public static final int CHANT_CANCEL = 6;
    public static final int CHANT_AIM = 7;
    public static final int CHANT_FLICK = 8;

    // --- sub-codes ---
    public static final int UNL_FUSE = 0;
    public static final int UNL_BOOM = 1;

    public static final int VOID_SIGN = 0;
    public static final int VOID_PAID = 1;
    public static final int VOID_CANCEL = 2;
    public static final int VOID_FLASH_SIGN = 3;
    public static final int VOID_DISC = 4;
    public static final int VOID_LIMIT = 5;    // daily cap refusal
    public static final int VOID_OPEN = 6;

    // --- repair ---
    public static final int REPAIR_START = 0;
    public static final int REPAIR_PUSH = 1;
    public static final int REPAIR_DONE = 2;
    public static final int REPAIR_CANCEL = 3;

    public static final int BLIND_WORN = 0;
    public static final int BLIND_UP = 1;
    public static final int BLIND_DOWN = 2;
    public static final int BLIND_NONE = 3;

    // --- six eyes sight ---
    public static final int SIGHT_MOB = 0;
    public static final int SIGHT_PLAYER = 1;
    public static final int SIGHT_NPC = 2;

    // --- domain ---
    public static final int VOID_WAVE = 1;
    /**
     * VOID_WAVE, VOID_ENDING and VOID_END equal VOID_PAID, VOID_CANCEL and VOID_FLASH_SIGN in
     * value, so the number alone does not say which of the two sets it belongs to.
     */
    public static final int VOID_ENDING = 2;
    public static final int VOID_END = 3;

    /** Sends an effect on the shared Limitless channel. */
    public static void fx(final class_1297 e, final int code, final Consumer<class_2540> w) {
        // Only fixes the channel to FX; e, code and the payload writer w go to Net.fx as given.
        Net.fx(GojoNet.FX, e, code, w);
    }

    /** Same effect, sent to the players near {@code at}. */
    public static void fxNear(final class_3218 w, final class_243 at, final double r, final int code, final int vi,
            final Consumer<class_2540> ex) {
        // r is the radius around at; vi and the extra writer ex are forwarded untouched.
        Net.fxNear(GojoNet.FX, w, at, r, code, vi, ex);
    }

    /** Same effect, sent to the given players. */
    public static void fxTo(final Collection<class_3222> to, final int code, final int arg,
            final Consumer<class_2540> ex) {
        // Unlike fxNear, the recipients are chosen by the caller; arg and ex are forwarded as
        // given.
        Net.fxTo(GojoNet.FX, to, code, arg, ex);
    }
}
