/*
 * Client-side snapshot of a court trial. `read` decodes one packet into a fresh state, and `apply`
 * then sets its timing from the previous `CURRENT`, installs it and calls `maybeOpen`, which opens
 * or closes a `TrialScreen` for the player's pending choice. `CURRENT`, `received` and `screens`
 * are shared static state. Phase timing is kept on the local clock, so `left()` and `progress()`
 * keep counting between packets.
 */
package net.quatero.technique.higuruma.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class CourtState {
    @Nullable
    public static CourtState CURRENT;
    /** How many court states have been applied. */
    public static int received;
    /**
     * Counts the `TrialScreen`s that `maybeOpen` has opened.
     */
    public static int screens;

    /**
     * Phase numbers; STATEMENT, REBUTTAL and RETRIAL double as the `TrialScreen` modes returned by
     * `myChoice`.
     */
    public static final int OPENING = 0;
    public static final int STATEMENT = 1;
    public static final int REBUTTAL = 2;
    public static final int VERDICT = 3;
    public static final int RETRIAL = 4;
    public static final int CLOSING = 5;

    /**
     * Role numbers, which `myChoice` also compares with `retrialFor`.
     */
    public static final int VIEWER = 0;
    public static final int DEFENDANT = 1;
    public static final int PROSECUTOR = 2;

    public int domainId;
    public int phase;
    public int phaseLen;
    public int trialNo;
    public int trialMax;
    public int defendantId;
    public int prosecutorId;
    public int role;

    public boolean hasCharge;
    public class_2561 crime = class_2561.method_43473();
    public class_2561 when = class_2561.method_43473();
    public class_2561 where = class_2561.method_43473();
    public int severity;

    /**
     * A value of -1 means none; `read` uses signed bytes, so the packet can carry -1 directly.
     */
    public int statement = -1;
    public List<Ev> evidence = new ArrayList<>();
    public int presentedKind = -1;
    public class_2561 presented = class_2561.method_43473();
    public int outcome = -1;
    public class_2561 penalty = class_2561.method_43473();
    public int retrialFor;
    public boolean confessed;

    /** Phase timing on the local clock. */
    public double phaseEnd;
    public double phaseStart;
    public double enteredAt;
    /** Local time at which the verdict phase began, or -1 when there is none. */
    public double verdictAt = -1;

    @Environment(EnvType.CLIENT)
    public record Ev(int kind, class_2561 text) {
    }

    /** The phase the player has already answered in, or -1; reset whenever the phase changes. */
    public int sentFor = -1;

    /**
     * Remaining phase time as received; `apply` only uses it to derive `phaseEnd`.
     */
    int left;

    /**
     * Fields must be read in exactly the order they were written. The crime, presented and penalty
     * texts are present only when `hasCharge` is set, `presentedKind` is at least 0 or `outcome`
     * is at least 0, respectively.
     */
    static CourtState read(class_2540 buf) {
        CourtState s = new CourtState();
        s.domainId = buf.method_10816();
        s.phase = buf.readByte();
        s.left = buf.method_10816();
        s.phaseLen = buf.method_10816();
        s.trialNo = buf.readByte();
        s.trialMax = buf.readByte();
        s.defendantId = buf.method_10816();
        s.prosecutorId = buf.method_10816();
        s.role = buf.readByte();

        s.hasCharge = buf.readBoolean();
        if (s.hasCharge) {
            s.crime = buf.method_10808();
            s.when = buf.method_10808();
            s.where = buf.method_10808();
            s.severity = buf.readByte();
        }

        s.statement = buf.readByte();
        int n = buf.method_10816();
        for (int i = 0; i < n; i++) s.evidence.add(new Ev(buf.readByte(), buf.method_10808()));

        s.presentedKind = buf.readByte();
        if (s.presentedKind >= 0) s.presented = buf.method_10808();

        s.outcome = buf.readByte();
        if (s.outcome >= 0) s.penalty = buf.method_10808();
        s.retrialFor = buf.readByte();
        s.confessed = buf.readBoolean();
        return s;
    }

    static void apply(CourtState next) {
        CourtState prev = CURRENT;
        int left = next.left;
        double now = ClientState.now();
        // Anchoring the end on the local clock lets `left()` count down without further packets.
        next.phaseEnd = now + left;

        boolean sameTrial = prev != null && prev.domainId == next.domainId;
        next.enteredAt = sameTrial ? prev.enteredAt : now;

        boolean samePhase = sameTrial && prev.phase == next.phase && prev.trialNo == next.trialNo;
        // A new phase back-dates its start by the part already elapsed: with `phaseLen` 200,
        // `left` 150 and `now` 1000, `phaseStart` is 950 and `phaseEnd` is 1150.
        next.phaseStart = samePhase ? prev.phaseStart : now - (next.phaseLen - left);
        // Keeping `sentFor` within a phase stops a repeated packet from reopening a choice that
        // was already answered.
        next.sentFor = samePhase ? prev.sentFor : -1;

        if (next.phase == VERDICT) {
            // `verdictAt` is carried through RETRIAL and CLOSING of the same trial; all other
            // phases keep the default -1.
            next.verdictAt = sameTrial && prev.phase == VERDICT && prev.trialNo == next.trialNo
                    ? prev.verdictAt : now - (next.phaseLen - left);
        } else if (next.phase == RETRIAL || next.phase == CLOSING) {
            next.verdictAt = sameTrial ? prev.verdictAt : -1;
        }

        received++;
        CURRENT = next;
        next.maybeOpen();
    }

    /**
     * The screen mode for the choice the player still has to make in this phase (the
     * statement, the evidence or the retrial), or -1 when there is none.
     */
    public int myChoice() {
        // Once the player has answered in this phase, no screen is wanted.
        if (sentFor == phase) return -1;
        if (phase == STATEMENT && role == DEFENDANT && statement < 0) return STATEMENT;
        if (phase == REBUTTAL && role == PROSECUTOR && presentedKind < 0 && !evidence.isEmpty()) return REBUTTAL;
        // Because VIEWER is 0, the role test stops a viewer from matching a `retrialFor` of 0.
        if (phase == RETRIAL && role != VIEWER && role == retrialFor) return RETRIAL;
        return -1;
    }

    void maybeOpen() {
        class_310 c = class_310.method_1551();
        int act = myChoice();

        // A preview, or a trial screen already showing the pending choice, stays open;
        // any other trial screen is closed.
        if (c.field_1755 instanceof TrialScreen cur) {
            // A preview is never replaced by a trial update.
            if (cur.preview) return;
            if (act >= 0 && cur.mode == act) return;
            c.method_1507(null);
        }

        // A trial screen opens only when nothing else is on screen, so other screens are never
        // pushed aside.
        if (act >= 0 && c.field_1755 == null) {
            c.method_1507(new TrialScreen(act, false));
            screens++;
        }
    }

    public double left() {
        return Math.max(0, phaseEnd - ClientState.now());
    }

    public float progress() {
        // Returns the fraction still remaining, from 1 at the start down to 0 at the end; a
        // `phaseLen` of 0 or less gives 0 instead of dividing by zero.
        return phaseLen <= 0 ? 0f : (float) Math.max(0, Math.min(1, left() / phaseLen));
    }
}
