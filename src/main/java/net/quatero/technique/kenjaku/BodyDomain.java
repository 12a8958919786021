package net.quatero.technique.kenjaku;

import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/** Domain of the borrowed body: bodyZ techniques get the domain key passed straight through, others open after a hold. */
final class BodyDomain {

    private BodyDomain() {}

    static TransplantConfig cfg() {
        return KenjakuModule.CONFIG;
    }

    /** Times the body's domain has been opened by the player. */
    static int opened;

    /** The lent body's technique, or {@code null} when there is none or it is the transplant technique itself. */
    @Nullable
    static Technique active(class_1309 player) {
        Technique mine = Techniques.lent(player) ? Techniques.of(player) : null;
        // The transplant technique never counts as the body's technique, so the domain key then
        // reports no_body.
        return mine == TransplantTechnique.INSTANCE ? null : mine;
    }

    /** A domain key is down. */
    static boolean held(TransplantTechnique.St s) {
        // altDown is -1 when no timed hold is running (see drop), so a press on tick zero still
        // counts as held.
        return s.altDown >= 0 || s.altPass != null;
    }

    /**
     * Domain-key DOWN edge. Techniques listed in bodyZ get the DOMAIN slot passed
     * straight through; any other opens once the key has been held for hopHoldTicks,
     * while a tap does nothing.
     */
    static void press(class_1309 player, TransplantTechnique.St s) {
        // Clears any hold left from a missed UP edge so each press starts clean.
        drop(s);
        Technique tech = active(player);
        if (tech == null) {
            TransplantTechnique.tell(player, "no_body");
            return;
        }
        if (KenjakuModule.CONFIG.bodyZ.contains(tech.id().toString())) {
            // The technique handles the DOMAIN slot itself.
            s.altPass = tech;
            tech.onInput(player, Technique.Slot.DOMAIN, true, false);
            return;
        }
        s.altDown = TransplantTechnique.now(player);
        s.altLong = false;
        s.altTech = tech;
    }

    /** Auto-open each tick while a domain key is held past hopHoldTicks. */
    static void tick(class_1309 player, TransplantTechnique.St s) {
        // altLong is set before open, so a hold tries to open at most once, even when open
        // refuses.
        if (s.altDown < 0 || s.altLong) return;
        if (TransplantTechnique.now(player) - s.altDown >= KenjakuModule.CONFIG.hopHoldTicks) {
            s.altLong = true;
            open(player, s);
        }
    }

    /** Open the body's domain right now through the technique's own input, so its CE cost applies. */
    static void open(class_1309 player, TransplantTechnique.St s) {
        Technique tech = active(player);
        // If the body changed during the hold, nothing opens, so a different technique's domain is
        // never opened by this hold.
        if (tech == null || tech != s.altTech) return;
        if (KenjakuBreak.on("bodydomain")) {
            TransplantTechnique.tell(player, "body_z");
            return;
        }
        class_2561 lock = Techniques.featureLocked(player,
                "quatero:transplant#domain");
        if (lock != null) {
            TransplantTechnique.tell(player, "refuse.body_domain_grade", lock);
            return;
        }
        // In BRAIN lend mode the open needs CE for the domain cost times brainCostMul,
        // unless inside your own Womb or burned out.
        JujutsuData d = Techniques.data(player);
        if (d != null && Techniques.lendMode(player) == Techniques.LendMode.BRAIN
                && !Womb.inOwn(player) && d.burnout <= 0
                && d.ce < d.cost(tech.cost(Technique.Slot.DOMAIN)) * KenjakuModule.CONFIG.brainCostMul) {
            TransplantTechnique.tell(player, "refuse.ce");
            return;
        }
        s.altOpened = true;
        opened++;
        tech.onInput(player, Technique.Slot.DOMAIN, true, false);
    }

    /** Domain-key UP edge: close whichever domain this hold is responsible for. */
    static void release(class_1309 player, TransplantTechnique.St s) {
        // Copy the hold state first, because drop below resets it.
        Technique pass = s.altPass;
        Technique tech = s.altTech;
        boolean opened = s.altLong;
        boolean wasOpened = s.altOpened;
        drop(s);
        Technique current = active(player);
        if (pass != null) {
            if (pass == current) pass.onInput(player, Technique.Slot.DOMAIN, false, false);
            return;
        }
        if (wasOpened) {
            // Release the domain this hold opened.
            if (tech == current) tech.onInput(player, Technique.Slot.DOMAIN, false, false);
            return;
        }
        // Only a hold that never reached hopHoldTicks shows the hint. A hold that opened but was
        // refused stays silent.
        if (!opened && current != null) TransplantTechnique.tell(player, "body_z_hold");
    }

    static void drop(TransplantTechnique.St s) {
        s.altDown = -1;
        s.altLong = false;
        s.altOpened = false;
        s.altTech = null;
        s.altPass = null;
    }
}
