/*
 * Runs the hand-sign cast that opens Iron Mountain. start begins a SIGN cast and records the aim.
 * tick, driven by the cast's tick counter, checks and pays at 12, spawns the shell at 16 and calls
 * open from 20 on. The aim and shell live in the shared VolcanoTechnique.State. The failure paths
 * go through closeFx, which sends stage 2 to nearby clients, sets a live shell to state 3, clears
 * it and ends the animation.
 */
package net.quatero.technique.jogo;

import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/** Hand-sign and opening sequence for Iron Mountain. */
final class IronSign {
    static int signs;

    static int paid;

    static int cancels;

    static int opened;

    private IronSign() {}

    static VolcanoConfig cfg() {
        return JogoModule.CONFIG;
    }

    static class_243 anchorPos(class_1309 c) {
        return c.method_19538().method_1031(0, 1, 0);
    }

    /**
     * Refuses a caster that already owns a domain. With clashes off, it also refuses one inside
     * any domain, one already in the domain world, or an anchor whose radius overlaps an existing
     * domain. With clashes on, the decision goes to DomainManager.canOpen for a CLOSED domain.
     */
    static boolean blocked(class_1309 c) {
        double r = cfg().jogoDomainRadius;
        if (DomainManager.owned(c.method_5667()) != null) return true;
        if (!Quatero.CONFIG.clashEnabled) return DomainManager.inAny(c)
                || c.method_37908().method_27983() == DomainManager.WORLD
                || DomainManager.overlaps(c.method_37908(), anchorPos(c), r);
        return DomainManager.canOpen(c, DomainManager.Kind.CLOSED, anchorPos(c), r).denied();
    }

    /**
     * Only server worlds send. Clients within radius + 16 of at get the stage byte, the position
     * and the radius.
     */
    static void send(class_1309 c, int stage, class_243 at) {
        if (!(c.method_37908() instanceof class_3218 sw)) return;
        float r = cfg().jogoDomainRadius;
        VolcanoNet.near(sw, at, r + 16, VolcanoNet.FX_SIGN, c.method_5628(), b -> {
            b.writeByte(stage);
            VolcanoNet.pos(b, at);
            b.writeFloat(r);
        });
    }

    /**
     * The shell is cleared so a shell left from an earlier cast cannot be opened by this one.
     */
    static void start(class_1309 c, VolcanoTechnique.State s) {
        VolcanoTechnique.begin(c, s, VolcanoTechnique.Cast.SIGN, false, -0.6);
        DomainManager.signed(c);
        s.aim = c.method_19538();
        s.shell = null;
        signs++;
        Net.anim(c, "jogo:sign", -1, false, "");
        send(c, 0, c.method_19538());
        c.method_37908().method_43128(null, c.method_23317(), c.method_23318(), c.method_23321(), VolcanoSounds.SIGN_RUMBLE, class_3419.field_15248, 2f, 1f);
    }

    /** Tick 12 checks and pays, tick 16 raises the shell, tick 20 opens the domain. */
    static void tick(class_1309 c, JujutsuData j, VolcanoTechnique.State s) {
        int t = s.t;
        // The block check runs before payment, so a refused cast costs nothing. Either failure
        // ends the cast without burnout.
        if (t == 12) {
            if (blocked(c)) { abort(c, s); VolcanoTechnique.deny(c, "domain"); return; }
            if (!VolcanoTechnique.pay(c, s, cfg().jogoDomainCost)) {
                abort(c, s); VolcanoTechnique.deny(c, "ce"); return;
            }
            paid++;
            send(c, 1, s.aim != null ? s.aim : c.method_19538());
        }
        // The shell is spawned only in a server world; otherwise s.shell stays null and open takes
        // the failure path.
        if (t == 16 && c.method_37908() instanceof class_3218 sw) {
            MountainShellEntity m = new MountainShellEntity(sw, anchorPos(c), cfg().jogoDomainRadius);
            sw.method_8649(m); s.shell = m;
        }
        if (t >= 20) open(c, s);
    }

    private static void open(class_1309 c, VolcanoTechnique.State s) {
        // Only a shell that still exists is kept. The state's reference is cleared before the cast
        // finishes.
        MountainShellEntity keep = s.shell != null && !s.shell.method_31481() ? s.shell : null;
        s.shell = null;
        class_243 shellAt = keep != null ? keep.method_19538() : anchorPos(c);
        Net.anim(c, "jogo:sign", 1, false, "");
        VolcanoTechnique.finish(c, s);
        // With no shell, or a domain that DomainManager refuses, the shell is retired, stage 2 is
        // sent and the caster burns out.
        if (keep == null || IronMountain.create(c, keep) == null) {
            if (keep != null) keep.setState(3);
            send(c, 2, shellAt); Techniques.burnout(c); return;
        }
        opened++;
        if (keep.method_37908() instanceof class_3218 sw) {
            float r = cfg().jogoDomainRadius;
            // The open effect reaches radius + 32, wider than the sign stages, and is keyed to the
            // shell's entity id.
            VolcanoNet.near(sw, shellAt, r + 32, VolcanoNet.FX_SIGN, keep.method_5628(), b -> {
                b.writeByte(VolcanoNet.SIGN_OPEN); VolcanoNet.pos(b, shellAt); b.writeFloat(r); });
        }
    }

    private static void abort(class_1309 c, VolcanoTechnique.State s) {
        closeFx(c, s);
        VolcanoTechnique.finish(c, s);
    }

    /**
     * Burnout applies only once the cast has reached tick 12, where the cost is paid; earlier
     * cancels just close the effects.
     */
    static void cancel(class_1309 c, VolcanoTechnique.State s) {
        cancels++;
        boolean burns = s.t >= 12;
        closeFx(c, s);
        if (burns) Techniques.burnout(c);
    }

    private static void closeFx(class_1309 c, VolcanoTechnique.State s) {
        send(c, 2, s.aim != null ? s.aim : c.method_19538());
        if (s.shell != null && !s.shell.method_31481()) s.shell.setState(3);
        s.shell = null;
        Net.anim(c, "jogo:sign", 1, false, "");
        // Only server players are re-synced after the effects close.
        if (c instanceof class_3222 sp) Techniques.sync(sp);
    }
}
