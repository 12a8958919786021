package net.quatero.technique.kenjaku;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_124;
import net.minecraft.class_1309;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5250;

/**
 * The brain: techniques kept from earlier bodies can be banded in and used. Spending CE
 * while one is banded pays the extra brainCostMul share; when that can't be paid the
 * brain burns out and is locked for brainBurnLock ticks.
 */
final class Brain {

    private Brain() {}

    static TransplantConfig cfg() {
        return KenjakuModule.CONFIG;
    }

    static int bands;
    static int returns;
    static int burns;
    static int forgot;
    static float surcharged;

    static void band(class_1309 player, TransplantTechnique.St s, KenjakuData d) {
        class_2561 lock = Techniques.featureLocked(player,
                "quatero:transplant#band");
        if (lock != null) {
            TransplantTechnique.tell(player, "refuse.band_grade", lock);
            return;
        }
        if (d.brain.isEmpty()) {
            TransplantTechnique.tell(player, "brain_empty");
            return;
        }
        var jj = Techniques.data(player);
        if (jj == null || jj.burnout > 0) {
            TransplantTechnique.tell(player, "refuse.burnout");
            return;
        }
        long now = TransplantTechnique.now(player);
        // Cycles -1 (the body), 0, 1 … last, then back to the body through back(). With two kept
        // techniques: -1, 0, 1, -1.
        int next = d.selected + 1;
        if (next >= d.brain.size()) next = -1;
        // Inside your own Womb the burn lock doesn't apply.
        if (next >= 0) {
            boolean own = Womb.inOwn(player);
            // The burn lock only blocks banding in from the body. Cycling between kept techniques
            // while already banded skips it.
            if (d.selected < 0 && now < s.brainLock && !own) {
                TransplantTechnique.tell(player, "brain_wait", Hop.clock((int) (s.brainLock - now)));
                return;
            }
            // bandCost is paid on every step onto a kept technique, including each step of the
            // cycle.
            if (!jj.tryPay(KenjakuModule.CONFIG.bandCost)) {
                TransplantTechnique.tell(player, "refuse.ce");
                return;
            }
        } else { back(player, s, d, false); return; }
        d.selected = next;
        bands++;
        // With the mark reset, the next tick only records CE and charges no surcharge for the
        // switch itself.
        s.ceMark = -1f;
        Net.anim(player, "kj:band", 0, false, "");
        player.method_37908().method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                KenjakuSounds.BAND, class_3419.field_15248, 1f, 1f);
        TransplantTechnique.applyBody(player, d, jj);
        if (player instanceof class_3222 p) {
            var id = class_2960.method_12829(d.brain.get(d.selected).technique());
            p.method_7353(class_2561.method_43469("message.quatero.kenjaku.band",
                    class_2561.method_43471("technique.quatero."
                            + (id == null ? "" : id.method_12832()))), true);
        }
    }

    /** Return to the borrowed body — by choice, or by burnout (true = locked for a while). */
    static void back(class_1309 player, TransplantTechnique.St s, KenjakuData d, boolean burned) {
        // Already in the body: nothing changes, so burns and returns only count real transitions.
        if (d.selected < 0) return;
        d.selected = -1;
        long now = TransplantTechnique.now(player);
        // Zero clears an earlier burn lock on a voluntary return.
        s.brainLock = burned ? now + KenjakuModule.CONFIG.brainBurnLock : 0;
        s.ceMark = -1f;
        if (burned) burns++; else returns++;
        TransplantTechnique.applyBody(player, d, Techniques.data(player));
        if (player instanceof class_3222 p) {
            p.method_7353(class_2561.method_43471(burned
                    ? "message.quatero.kenjaku.brain_burn" : "message.quatero.kenjaku.brain_back"), true);
        }
        Net.anim(player, "kj:band", 0, false, "");
        player.method_37908().method_43128(null, player.method_23317(), player.method_23320(), player.method_23321(),
                KenjakuSounds.BAND, class_3419.field_15248, burned ? 1f : 0.8f, burned ? 0.6f : 0.85f);
    }

    /** Server tick: CE surcharge for the banded technique, burnout when it can't be paid, card timeout. */
    static void tick(class_1309 player, TransplantTechnique.St s, KenjakuData d, JujutsuData j) {
        tickForget(player, s, d);
        if (d.selected < 0 || d.selected >= d.brain.size()) {
            if (d.selected >= d.brain.size()) d.selected = -1; // the selected entry no longer exists
            s.ceMark = -1f;
            return;
        }
        // Inside your own Womb the banded technique pays no surcharge.
        boolean own = Womb.inOwn(player) && !KenjakuBreak.on("brainfree");
        if (s.ceMark >= 0 && !own && !KenjakuBreak.on("braince")) {
            // Expected passive regen since last tick, with the domain and combat modifiers.
            boolean infield = DomainManager.inAny(player)
                    && !DomainManager.viewing(player);
            float passive = j.regen(infield)
                    * Combat.regenMul(player, infield)
                    * Techniques.regenScale(player);
            // CE spent since last tick (beyond what regen would have restored) pays the extra share.
            float refilled = Math.min(s.ceMark + passive, j.max()) - j.ce;
            // Differences up to 0.5 CE are ignored, so small drift costs nothing.
            if (refilled > 0.5f) {
                float fee = refilled * (cfg().brainCostMul - 1f);
                if (j.ce >= fee) { j.ce -= fee; surcharged += fee; }
                else {
                    // Can't pay: CE drops to 0 and the brain burns out.
                    j.ce = 0f;
                    back(player, s, d, true);
                    return;
                }
            }
        }
        // The mark is taken after the fee, so the fee is not charged again next tick.
        s.ceMark = j.ce;
    }

    /** Show the forget card and start its timer; each kept technique is a clickable entry. */
    static void offerForget(class_1309 player, TransplantTechnique.St s, KenjakuData d, int lane) {
        // lane is the brain room. The card closes on its own once the brain shrinks to that size.
        s.forgetRoom = lane;
        s.forgetUntil = TransplantTechnique.now(player) + cfg().forgetCardTicks;
        if (!(player instanceof class_3222 p)) return;
        class_5250 card = class_2561.method_43471("message.quatero.kenjaku.forget_card")
                .method_27692(class_124.field_1080);
        for (int i = 0; i < d.brain.size(); i++) {
            var id = class_2960.method_12829(d.brain.get(i).technique());
            var n = class_2561.method_43471("technique.quatero."
                    + (id == null ? "" : id.method_12832()));
            // Copy for the click lambda, since the loop variable is not effectively final.
            int idx = i;
            card.method_10852(class_2561.method_43470(" "))
                    .method_10852(class_2561.method_43470("[").method_10852(n).method_27693("]")
                            .method_27694(st -> st.method_10977(class_124.field_1065)
                                    .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                            "/jjkkenjaku forget " + idx))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                            class_2561.method_43471(
                                                    "message.quatero.kenjaku.forget_hover")))));
        }
        p.method_7353(card, false);
    }

    /** When the card runs out, the first kept technique is forgotten. */
    static void tickForget(class_1309 player, TransplantTechnique.St s, KenjakuData d) {
        if (s.forgetUntil <= 0) return;
        if (d.brain.size() <= s.forgetRoom) { s.forgetUntil = 0; return; } // room freed up already
        if (TransplantTechnique.now(player) < s.forgetUntil) return;
        // After the timeout this drops the oldest entry. forgetUntil stays in the past while still
        // over room, so each later tick drops another until within room.
        forget(player, s, d, 0);
    }

    /** Forget the kept technique at {@code lane} while the card is open. */
    static boolean forget(class_1309 player, TransplantTechnique.St s, KenjakuData d, int lane) {
        // Refused when no card is open (forgetUntil 0) or the lane is out of range.
        if (s.forgetUntil <= 0 || lane < 0 || lane >= d.brain.size()) return false;
        var gone = d.brain.remove(lane);
        if (d.selected >= 0) back(player, s, d, false); // indices shifted
        forgot++;
        if (d.brain.size() <= s.forgetRoom) s.forgetUntil = 0; // back in budget
        if (player instanceof class_3222 p) {
            var id = class_2960.method_12829(gone.technique());
            p.method_7353(class_2561.method_43469("message.quatero.kenjaku.forgot",
                    class_2561.method_43471("technique.quatero."
                            + (id == null ? "" : id.method_12832())))
                    .method_27692(class_124.field_1080), false);
        }
        return true;
    }
}
