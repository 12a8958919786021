package net.quatero.technique.dagon;

import net.quatero.Quatero;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/// The sign art (*Tauun*), shared by the sign cast and the belly cast: pay, raise the barrier, then open the domain.
public final class TauunSign {
    /**
     * Not instantiable; everything here is static.
     */
    private TauunSign() {
    }

    // Global counters of sign casts and their outcomes.
    public static int signs;
    public static int bellies;
    public static int paid;
    public static int cancels;
    public static int broken;
    public static int opened;


    static TideConfig cfg() {
        return DagonModule.CONFIG;
    }

    /// Where the domain is anchored: one block above the caster's feet.
    static class_243 anchorPos(class_1309 caster) {
        return caster.method_19538().method_1031(0.0, 1.0, 0.0);
    }

    // True when [caster] may not open a domain here: one is already owned, or the clash check (or, without clash, any overlap) says no.
    static boolean blocked(class_1309 caster) {
        double radius = cfg().tideDomainRadius;
        if (DomainManager.owned(caster.method_5667()) != null) return true;
        // Without clash, being inside any domain, standing in DomainManager.WORLD, or overlapping
        // a domain within the tide radius all block the cast.
        if (!Quatero.CONFIG.clashEnabled)
            return DomainManager.inAny(caster) || caster.method_37908().method_27983() == DomainManager.WORLD || DomainManager.overlaps(caster.method_37908(), anchorPos(caster), radius);
        // With clash on, the barrier is checked as a CLOSED domain at the anchor point, with the
        // tide radius.
        return DomainManager.canOpen(caster, DomainManager.Kind.CLOSED, anchorPos(caster), radius).denied();
    }

    /// Sends one sign stage to the clients near [at]; [extra] rides along as a var-int.
    static void send(class_1309 caster, int stage, class_243 at, int extra) {
        if (caster.method_37908() instanceof class_3218 world) {
            float radius = cfg().tideDomainRadius;
            // Clients within the barrier radius plus 24 blocks receive it: 18 + 24 = 42 blocks
            // with the default radius.
            TideNet.near(world, at, radius + 24.0F, TideNet.FX_SIGN, caster.method_5628(), b -> {
                // The write order (stage byte, position, radius float, extra) is the wire format,
                // so the reader must read in the same order.
                b.writeByte(stage);
                TideNet.pos(b, at);
                b.writeFloat(radius);
                b.method_10804(extra);
            });
        }
    }


    // Begins the sign cast.
    static void start(class_1309 caster, TideTechnique.State s) {
        TideTechnique.begin(caster, s, TideTechnique.Cast.SIGN, false, -0.6);
        DomainManager.signed(caster);
        // The aim is where the paid stage and the close effect are sent.
        s.aim = caster.method_19538();
        // Drops any earlier barrier reference, so open() only uses a barrier spawned by this cast.
        s.barrier = null;
        s.signs++;
        signs++;
        TideTechnique.anim(caster, "tide:sign", 0, false, "tide:sign_hold");
        // Stage 0 starts the sign; the belly cast sends stage 5 instead.
        send(caster, TideNet.SIGN_START, caster.method_19538(), 0);
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(), TideSounds.SIGN, class_3419.field_15248, 1.6F, 1.0F);
    }


    /// Begins the belly cast: the same gesture as the sign, paid higher and opened later.
    static void startBelly(class_1309 caster, TideTechnique.State s) {
        TideTechnique.begin(caster, s, TideTechnique.Cast.BELLY, true, -0.7);
        DomainManager.signed(caster);
        // Starting the belly cast clears any pending broken-sign window.
        s.signBrokenAt = -1L;
        s.aim = caster.method_19538();
        s.barrier = null;
        s.bellies++;
        bellies++;
        TideTechnique.anim(caster, "tide:belly", 0, false, "tide:belly_hold");
        send(caster, TideNet.BELLY_START, caster.method_19538(), 0);
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(), TideSounds.BELLY, class_3419.field_15248, 1.6F, 1.0F);
    }

    /**
     * Sign timeline: pay at tick 12, barrier at 16, open from 20, costing tideDomainCost (650 by
     * default).
     */
    static void tick(class_1309 caster, JujutsuData j, TideTechnique.State s) {
        step(caster, s, 12, 16, 20, cfg().tideDomainCost, TideNet.SIGN_PAID, "tide:sign");
    }

    /// Pays bellyExtra on top, anchors later and opens later than the sign.
    static void tickBelly(class_1309 caster, JujutsuData j, TideTechnique.State s) {
        // paidFx 6 marks the belly payment rather than the sign's.
        step(caster, s, 24, 28, 32, cfg().tideDomainCost + cfg().bellyExtra, TideNet.BELLY_PAID, "tide:belly");
    }

    // Shared timeline of both casts: pay at payAt (denied before any barrier rises), spawn the barrier at anchorAt,
    // and open the domain from doneAt on.
    private static void step(class_1309 caster, TideTechnique.State s, int payAt, int anchorAt, int doneAt, float cost, int paidFx, String clip) {
        int t = s.t;
        // Exact match, so the block check and the payment run on the pay tick alone.
        if (t == payAt) {
            // Checked before paying, so a blocked cast costs nothing.
            if (blocked(caster)) {
                abort(caster, s, clip);
                TideTechnique.deny(caster, "domain");
                return;
            }
            // Payment fails before anchorAt, so no barrier exists yet and abort has nothing to
            // dissolve.
            if (!TideTechnique.pay(caster, s, cost)) {
                abort(caster, s, clip);
                TideTechnique.deny(caster, "ce");
                return;
            }
            paid++;
            send(caster, paidFx, s.aim != null ? s.aim : caster.method_19538(), 0);
        }
        // Only a server world spawns a barrier; otherwise s.barrier stays null and open() burns
        // the caster out.
        if (t == anchorAt && caster.method_37908() instanceof class_3218)
            s.barrier = DomainBarrierEntity.spawn(caster, cfg().tideDomainRadius);
        if (t >= doneAt) open(caster, s, clip);
    }

    // Opens the domain on the barrier raised at anchorAt; without a live barrier or a created domain the cast fails and burns the caster out.
    private static void open(class_1309 caster, TideTechnique.State s, String clip) {
        // A removed barrier counts as no barrier.
        DomainBarrierEntity hill = s.barrier != null && !s.barrier.method_31481() ? s.barrier : null;
        // Cleared first, so a later closeFx on this state cannot dissolve a barrier handed to the
        // domain.
        s.barrier = null;
        // At the barrier if one survived, otherwise above the caster.
        class_243 at = hill != null ? hill.method_19538() : anchorPos(caster);
        TideTechnique.anim(caster, clip + "_end");
        TideTechnique.finish(caster, s);
        TauunHeisen dagon = hill == null ? null : TauunHeisen.create(caster, hill);
        if (dagon == null) {
            // No domain: drop the barrier and burn out.
            if (hill != null) hill.dissolve();
            // Stage 2, the same close effect that closeFx sends.
            send(caster, TideNet.SIGN_CANCEL, at, 0);
            Techniques.burnout(caster);
            return;
        }
        opened++;
        // Stage 3 carries 1 as extra when the domain reports rest(), otherwise 0.
        send(caster, TideNet.SIGN_OPEN, at, dagon.rest() ? 1 : 0);
    }

    /**
     * No burnout here: abort only runs on the pay tick, when the check or the payment fails.
     */
    private static void abort(class_1309 caster, TideTechnique.State s, String clip) {
        closeFx(caster, s, clip);
        TideTechnique.finish(caster, s);
    }

    // Cancels the cast. Once the payment point is reached the caster burns out; a sign (not a belly cast)
    // broken by a hit before that opens the belly window instead.
    static void cancel(class_1309 caster, TideTechnique.State s, boolean byHit) {
        cancels++;
        // This local shadows the static opened counter; it is true for a belly cast.
        boolean opened = s.cast == TideTechnique.Cast.BELLY;
        // These thresholds are the pay ticks of tickBelly (24) and tick (12) and must move with
        // them.
        boolean live = opened ? s.t >= 24 : s.t >= 12;
        closeFx(caster, s, opened ? "tide:belly" : "tide:sign");
        if (live) Techniques.burnout(caster);
        else if (!opened && byHit && !TideBreak.on("belly")) {
            // The belly cast clears this again when it starts.
            s.signBrokenAt = TideTechnique.now(caster);
            broken++;
            // Stage 4 tells the client the belly window is open and how long it lasts.
            send(caster, TideNet.SIGN_BROKEN, caster.method_19538(), cfg().bellyWindow);
            if (caster instanceof class_3222 player)
                player.method_7353(class_2561.method_43471("message.quatero.tide.belly_window"), true);
        }
    }

    private static void closeFx(class_1309 caster, TideTechnique.State s, String clip) {
        // Stage 2: the cast closed without a domain.
        send(caster, TideNet.SIGN_CANCEL, s.aim != null ? s.aim : caster.method_19538(), 0);
        // Only a live barrier is dissolved; the reference is cleared either way.
        if (s.barrier != null && !s.barrier.method_31481()) s.barrier.dissolve();
        s.barrier = null;
        TideTechnique.anim(caster, clip + "_end");
        // Resync the player's technique state now that the cast has ended.
        if (caster instanceof class_3222 p) Techniques.sync(p);
    }
}
