package net.quatero.technique.okkotsu;

import java.util.Set;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.domain.DomainBarrierEntity;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/**
 * Domain sign: the held cast that pays, raises a closed barrier and opens the
 * domain on it.
 */
public final class SoaiSign {
    private SoaiSign() {
    }

    static CopyConfig cfg() {
        return OkkotsuModule.CONFIG;
    }

    public static int signs;
    public static int paid;
    public static int cancels;
    public static int opened;

    /** Where the dome centers: one block above the caster's feet. */
    static class_243 anchorPos(class_1309 caster) {
        return caster.method_19538().method_1031(0, 1.0, 0);
    }

    /**
     * True when the caster already owns a domain or a domain can't be opened
     * at the anchor.
     */
    static boolean blocked(class_1309 caster) {
        double radius = cfg().copyDomainRadius;
        // Owning a domain blocks the sign whatever the clash setting.
        if (DomainManager.owned(caster.method_5667()) != null) return true; // already owns one
        // clashes off: being inside any domain, in the domain world, or
        // overlapping another domain blocks the sign
        if (!Quatero.CONFIG.clashEnabled) {
            return DomainManager.inAny(caster)
                    || caster.method_37908().method_27983() == DomainManager.WORLD
                    || DomainManager.overlaps(caster.method_37908(), anchorPos(caster), radius);
        }
        return DomainManager.canOpen(caster, DomainManager.Kind.CLOSED,
                anchorPos(caster), radius).denied();
    }

    /** Sends the sign stage to nearby players; the first stage goes through the omen filter. */
    static void send(class_1309 caster, int stage, class_243 aim) {
        if (!(caster.method_37908() instanceof class_3218 sw)) return;
        float r = cfg().copyDomainRadius;
        Set<class_3222> seers = Net.near(sw, aim, r + 24.0f);
        // Only the opening stage is filtered. Later stages reach every player within radius + 24.
        if (stage == 0) seers = Omens.casterOnly(caster, seers);
        CopyNet.to(seers, CopyNet.FX_SIGN, caster.method_5628(), buf -> {
            // Stages are 0 for started, 1 for paid, 2 for closed or failed and 3 for opened.
            buf.writeByte(stage);
            CopyNet.pos(buf, aim);
            buf.writeFloat(r);
        });
    }

    /** Starts the sign after the burnout, grade, domain and CE checks. */
    static void tryStart(class_1309 caster, CopyTechnique.State s, JujutsuData data) {
        if (data.burnout > 0) {
            CopyTechnique.deny(caster, "copy_burnout");
            return;
        }
        if (Techniques.featureLocked(caster, CopyTechnique.ID + "#domain") != null) {
            CopyTechnique.deny(caster, "copy_domain_grade");
            return;
        }
        if (blocked(caster)) {
            CopyTechnique.deny(caster, "domain");
            return;
        }
        if (data.ce < cfg().copyDomainCost) {
            CopyTechnique.deny(caster, "ce");
            return;
        }
        // an active lend ends before the sign unless a blade is drawn
        if (Techniques.lent(caster) && s.drawn == null) Lend.end(caster, s, true);
        CopyTechnique.begin(caster, s, CopyTechnique.Cast.SIGN, false, -0.6);
        DomainManager.signed(caster);
        s.aim = caster.method_19538();
        s.barrier = null;
        s.signs++;
        signs++;
        CopyTechnique.anim(caster, "copy:sign", 0, false, "copy:sign_hold");
        send(caster, 0, caster.method_19538());
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(),
                caster.method_23321(), CopySounds.SOAI_SIGN, class_3419.field_15248, 1.6f, 1.0f);
    }

    static void tick(class_1309 caster, JujutsuData data, CopyTechnique.State s) {
        int t = s.t;
        // Tick 12 pays, 16 raises the barrier and 20 opens. A cancel before 12 costs nothing.
        if (t == CopyTechnique.SIGN_PAY) {
            // re-check before the cost is paid
            if (blocked(caster)) {
                abort(caster, s);
                CopyTechnique.deny(caster, "domain");
                return;
            }
            if (!CopyTechnique.pay(caster, s, cfg().copyDomainCost)) {
                abort(caster, s);
                CopyTechnique.deny(caster, "ce");
                return;
            }
            paid++;
            send(caster, 1, s.aim != null ? s.aim : caster.method_19538());
        }
        // Off a server world no barrier is raised, so open() takes the failure path.
        if (t == CopyTechnique.SIGN_ANCHOR && caster.method_37908() instanceof class_3218) {
            // raise the closed barrier the domain will open on
            s.barrier = DomainBarrierEntity.spawn(caster, cfg().copyDomainRadius);
        }
        // The >= lets the open still run if tick 20 itself is passed over; open() finishes the
        // cast.
        if (t >= CopyTechnique.SIGN_DONE) {
            open(caster, s);
        }
    }

    private static void open(class_1309 caster, CopyTechnique.State s) {
        // A barrier already removed counts as missing.
        DomainBarrierEntity barrier = (s.barrier != null && !s.barrier.method_31481())
                ? s.barrier : null;
        // Cleared before create, so a later closeFx cannot dissolve the barrier the domain now
        // stands on.
        s.barrier = null;
        class_243 aim = barrier != null ? barrier.method_19538() : anchorPos(caster);
        CopyTechnique.anim(caster, "copy:sign_end");
        CopyTechnique.finish(caster, s);
        boolean made = barrier != null
                && ShinganSoai.create(caster, barrier) != null;
        if (!made) {
            if (barrier != null) barrier.dissolve();
            send(caster, 2, aim);
            // the cost is already spent: a failed open also burns out
            Techniques.burnout(caster);
            return;
        }
        opened++;
        send(caster, 3, aim);
    }

    /** Drops the sign when the re-check or payment fails: no burnout. */
    private static void abort(class_1309 caster, CopyTechnique.State s) {
        closeFx(caster, s);
        CopyTechnique.finish(caster, s);
    }

    /** Cancelled sign: closes it, with burnout once it reached the paying tick. */
    static void cancel(class_1309 caster, CopyTechnique.State s) {
        cancels++;
        // A cancel from the paying tick onward burns out, and tryStart refuses to sign while
        // burnout is above zero.
        boolean erupted = s.t >= CopyTechnique.SIGN_PAY;
        closeFx(caster, s);
        if (erupted) {
            Techniques.burnout(caster);
        }
    }

    private static void closeFx(class_1309 caster, CopyTechnique.State s) {
        send(caster, 2, s.aim != null ? s.aim : caster.method_19538());
        // A barrier already removed is left alone.
        if (s.barrier != null && !s.barrier.method_31481()) s.barrier.dissolve();
        s.barrier = null;
        CopyTechnique.anim(caster, "copy:sign_end");
        if (caster instanceof class_3222 spe) Techniques.sync(spe);
    }
}
