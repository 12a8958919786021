package net.quatero.technique.okkotsu;

import java.util.ArrayList;
import java.util.List;

import net.quatero.combat.Combat;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Technique lending: a copied or bitten technique is picked from the band and
 * lent to the caster, with its extra cost and bind uses charged while it is lent.
 */
public final class Lend {
    private Lend() {}

    static CopyConfig cfg() { return OkkotsuModule.CONFIG; }

    /**
     * One choice in the selection band: oneself (kind 0), a copied technique
     * (kind 2) or a bitten technique that is not copied (kind 3).
     */
    public record Card(@Nullable class_2960 id, int kind, int bites, int weight) {
        /** Null for the self card. */
        @Nullable public class_2960 id() { return id; }
    }

    /** Ticks the band waits after a tap before the selection commits. */
    static final int BAND_SETTLE = 6;
    /** CE spend that uses up one bind use of a bitten technique. */
    static final int BIND_SPEND = 20;

    /** Counters of this pillar. */
    public static int weaves, returns, burns, bindSpent;

    /**
     * The band: self, then every loaded copied technique, then bitten techniques
     * that are not copied. Unloaded or excluded ids are left out.
     */
    public static List<Card> band(class_1309 caster) {
        CopyData cd = CopyTechnique.data(caster);
        List<Card> out = new ArrayList<>();
        // The self card is always at index 0, so a band of size 1 has nothing to lend.
        out.add(new Card(null, 0, 0, 0));
        for (CopyData.Entry e : cd.copies)
            if (Techniques.get(e.id()) != null && !Copies.excluded(e.id()))
                out.add(new Card(e.id(), 2, 0, Copies.weight(e.id())));
        for (var e : cd.bites.entrySet()) {
            // Bite keys are strings. Unparseable keys are skipped, and so are copied ids, so a
            // copied technique never gets a second card.
            class_2960 bid = class_2960.method_12829(e.getKey());
            if (bid == null || cd.has(bid)) continue;
            if (Techniques.get(bid) == null || Copies.excluded(bid)) continue;
            if (e.getValue() > 0)
                out.add(new Card(bid, 3, e.getValue(), Copies.weight(bid)));
        }
        return out;
    }

    /** Index of the card whose id==selected (or the self card for ""). */
    static int indexOf(List<Card> band, String selected) {
        for (int i = 0; i < band.size(); i++) {
            Card c = band.get(i);
            if (c.id() == null ? selected.isEmpty() : c.id().toString().equals(selected))
                return i;
        }
        // An unknown selection falls back to the self card, so the next tap moves to index 1.
        return 0;
    }

    // ── SELECTION ────────────────────────────────────────────────────────────

    static void bandTap(class_1309 casterEntity, CopyTechnique.State st) {
        CopyData cd = CopyTechnique.data(casterEntity);
        List<Card> band = band(casterEntity);
        // Setting bandIdle to -1 cancels any pending commit.
        if (band.size() <= 1) {
            st.bandIdle = -1;
            CopyTechnique.deny(casterEntity, "copy_none");
            return;
        }
        if (Techniques.featureLocked(casterEntity, CopyTechnique.ID + "#copy") != null) {
            CopyTechnique.deny(casterEntity, "copy_grade");
            return;
        }
        // ready[CD_BURN] is the lend lock that burn sets.
        if (st.full() && CopyTechnique.now(casterEntity) < st.ready[CopyTechnique.CD_BURN]) {
            CopyTechnique.deny(casterEntity, "copy_burn");
            return;
        }
        // The index wraps around. In a band of 3 with index 2 selected, (2 + 1) % 3 = 0, which is
        // the self card.
        int i = (indexOf(band, cd.selected) + 1) % band.size();
        Card pick = band.get(i);
        cd.selected = pick.id() == null ? "" : pick.id().toString();
        st.bandAt = i;
        // only a full hold waits for the band to settle before committing;
        // otherwise the selection is final right away
        st.bandIdle = st.full() ? 0 : -1;

        if (casterEntity instanceof class_3222 sp) {
            class_5250 name = pick.id() == null
                    ? class_2561.method_43471("hud.quatero.copy.self")
                    : class_2561.method_43471("technique." + pick.id().method_12836() + "." + pick.id().method_12832());
            if (!st.full())
                sp.method_7353(class_2561.method_43469(pick.id() == null ? "message.quatero.copy.band_pick_none"
                        : "message.quatero.copy.band_pick", name), true);
            else
                sp.method_7353(pick.kind() == 3
                        ? class_2561.method_43469("message.quatero.copy.band_bind", name, pick.bites() * cfg().bindUsesPerBite)
                        : class_2561.method_43469("message.quatero.copy.band", name), true);
        }
    }

    // ── PER-TICK MAINTENANCE ─────────────────────────────────────────────────

    static void tick(class_1309 caster, JujutsuData j, CopyTechnique.State st, CopyData cd) {
        // commit the band selection once the stick settles on a card
        if (st.bandIdle >= 0 && ++st.bandIdle >= BAND_SETTLE && st.cast == null) {
            st.bandIdle = -1;
            class_2960 want = cd.selected.isEmpty() ? null : class_2960.method_12829(cd.selected);
            class_2960 lent = Techniques.data(caster).lent;
            // An empty selection returns to oneself. A different technique is woven in only while
            // full. Picking the technique already lent does nothing.
            if (want == null) {
                if (lent != null) back(caster, st);
            } else if (!want.equals(lent) && st.full()) {
                startWeave(caster, st, want);
            }
        }

        // A ceMark of -1 means there is no baseline; mount sets a new one.
        if (!Techniques.lent(caster)) { st.ceMark = -1f; return; }

        // the lend ends once the technique is no longer free outside a drawn or
        // full state, or on burnout
        if (st.drawn == null && !st.full() && !ShinganSoai.free(caster, j.lent)) { end(caster, st, true); return; }
        if (j.burnout > 0 && !CopyBreak.on("burnout")) { end(caster, st, true); return; }

        // CE spent since the last tick: the expected regen minus the actual CE
        if (st.ceMark >= 0f) {
            boolean dom = DomainManager.inAny(caster) && !DomainManager.viewing(caster);
            float gain = j.regen(dom) * Combat.regenMul(caster, dom) * Techniques.regenScale(caster);
            // The expected CE is capped at max, so regen that a full pool could not take is not
            // counted as spend. For example, mark 50, gain 2, max 100 and ce 40 give 52 − 40 = 12
            // spent.
            float headroom = Math.min(j.max(), st.ceMark + gain) - j.ce;
            // Differences of 0.5 or less are ignored.
            if (headroom > 0.5f) charged(caster, st, cd, j, headroom);
        }
        st.ceMark = j.ce;
    }

    /** CE spent while a technique is lent: charge its extra cost and use up bind uses. */
    private static void charged(class_1309 caster, CopyTechnique.State st, CopyData cd, JujutsuData j, float spent) {
        class_2960 id = j.lent;
        if (id == null) return;
        float mul = Copies.costMul(id);

        // the lent technique's cost multiplier taxes the spent CE; running dry burns the lend
        if (!CopyBreak.on("cost") && mul > 1f) {
            // For example, a multiplier of 1.5 on 12 spent CE charges 6 extra.
            float extra = spent * (mul - 1f);
            // If the caster cannot pay (with a 1e-3 tolerance), CE drops to 0 and the lend burns.
            // Returning here means no bind use is charged as well.
            if (j.ce + 1e-3f < extra) { j.ce = 0f; burn(caster, st); return; }
            j.ce -= extra;
        }

        // a bitten technique is finite: each large enough spend uses one bind use
        if (st.bindId != null && id.equals(st.bindId) && spent >= BIND_SPEND && !CopyBreak.on("bind")
                && !ShinganSoai.free(caster, id)) {
            st.bindUses--; bindSpent++;
            if (st.bindUses <= 0) {
                // Removing the bites entry also removes that technique's card from the band.
                cd.bites.remove(id.toString());
                if (caster instanceof class_3222 sp)
                    sp.method_7353(class_2561.method_43471("message.quatero.copy.bind_used"), true);
                end(caster, st, true);
            }
        }
    }

    /** The lent technique's extra cost ran the caster dry: lock lending for a while and end the lend. */
    static void burn(class_1309 caster, CopyTechnique.State st) {
        burns++;
        // Index 14 is the same lock that bandTap and canLend check.
        CopyTechnique.cooldown(caster, st, CopyTechnique.CD_BURN, cfg().copyBurnTicks);
        CopyNet.fx(caster, CopyNet.FX_WEAVE, b -> { b.writeByte(3); b.method_10814(""); });
        if (caster instanceof class_3222 sp)
            sp.method_7353(class_2561.method_43471("message.quatero.copy.burn"), true);
        end(caster, st, true);
    }

    // ── WEAVE / UNWEAVE ──────────────────────────────────────────────────────

    static void startWeave(class_1309 caster, CopyTechnique.State st, class_2960 id) {
        if (!canLend(caster, st, id, true)) return;
        st.weaveTo = id;
        CopyTechnique.begin(caster, st, CopyTechnique.Cast.WEAVE, false, 0);
        CopyTechnique.anim(caster, "copy:weave");
        CopyNet.fx(caster, CopyNet.FX_WEAVE, b -> { b.writeByte(0); b.method_10814(id.toString()); });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                CopySounds.WEAVE, class_3419.field_15248, 1.0f, 1.0f);
        RikaEntity r = CopyTechnique.rika(caster);
        if (r != null) r.weaveTo(caster);
    }

    static void tickWeave(class_1309 caster, CopyTechnique.State st) {
        // The weave completes after weaveTicks. weaveTo is cleared first, so the mount happens
        // only once.
        if (st.t < cfg().weaveTicks) return;
        class_2960 id = st.weaveTo;
        st.weaveTo = null;
        CopyTechnique.finish(caster, st);
        if (id != null) mount(caster, st, id, false);
    }

    /** The lendable gate: not burnt, a loaded technique that is copied or bitten, and no burnout. */
    static boolean canLend(class_1309 caster, CopyTechnique.State st, class_2960 id, boolean tell) {
        CopyData cd = CopyTechnique.data(caster);
        // The checks run in a fixed order, so the burn-lock message wins over the others.
        if (CopyTechnique.now(caster) < st.ready[CopyTechnique.CD_BURN]) { if (tell) CopyTechnique.deny(caster, "copy_burn"); return false; }
        if (Techniques.get(id) == null || Copies.excluded(id)) { if (tell) CopyTechnique.deny(caster, "copy_cannot"); return false; }
        boolean have = cd.has(id) || cd.bites(id) > 0;
        if (!have) { if (tell) CopyTechnique.deny(caster, "copy_cannot"); return false; }
        if (Techniques.data(caster).burnout > 0 && !CopyBreak.on("burnout")) { if (tell) CopyTechnique.deny(caster, "copy_burnout"); return false; }
        return true;
    }

    /** Install the lend. A technique that is not copied is bound to its bites unless one-shot. */
    static boolean mount(class_1309 caster, CopyTechnique.State st, class_2960 id, boolean oneShot) {
        return mount(caster, st, id, oneShot, false);
    }

    /** Install the lend; {@code imbued} only changes the message sent to the caster. */
    static boolean mount(class_1309 caster, CopyTechnique.State st, class_2960 id, boolean oneShot, boolean imbued) {
        CopyData cd = CopyTechnique.data(caster);
        // If lending fails, no counters or lend state change.
        if (!Techniques.lend(caster, id)) return false;
        weaves++; st.weaves++;
        // A copied technique is never bound, even if it also has bites.
        boolean bound = !oneShot && !cd.has(id);
        st.bindId = bound ? id : null;
        st.bindUses = bound ? cd.bites(id) * cfg().bindUsesPerBite : 0;
        // The CE baseline starts at mount, so the first tick counts only spend made after the
        // lend.
        st.ceMark = Techniques.data(caster).ce;
        CopyNet.fx(caster, CopyNet.FX_WEAVE, b -> { b.writeByte(1); b.method_10814(id.toString()); });
        if (caster instanceof class_3222 sp) {
            class_5250 name = class_2561.method_43471("technique." + id.method_12836() + "." + id.method_12832());
            sp.method_7353(imbued ? class_2561.method_43469("message.quatero.copy.imbued_lent", name)
                    : bound
                    ? class_2561.method_43469("message.quatero.copy.lent_bind", name, st.bindUses)
                    : class_2561.method_43469("message.quatero.copy.lent", name), true);
        }
        return true;
    }

    /** Return to oneself: clear the selection and end the lend with a message. */
    static void back(class_1309 caster, CopyTechnique.State st) {
        // The "back" switch blocks the return entirely and keeps the current selection.
        if (CopyBreak.on("back")) return;
        CopyTechnique.data(caster).selected = "";
        st.bandIdle = -1;
        end(caster, st, false);
    }

    /** Shared teardown: unlend and clear the lend state. */
    static void end(class_1309 caster, CopyTechnique.State st, boolean quiet) {
        // This does nothing when no technique is lent, so burn and the bind and burnout paths can
        // all call it safely.
        if (!Techniques.lent(caster)) return;
        // a free technique is returned with the quiet effect
        boolean held = ShinganSoai.free(caster, Techniques.data(caster).lent);
        Techniques.unlend(caster);
        returns++;
        // The reset means the next lend starts with no bind and no CE baseline.
        st.bindId = null; st.bindUses = 0; st.ceMark = -1f;
        CopyNet.fx(caster, CopyNet.FX_WEAVE, b -> { b.writeByte(2); b.method_10814(held ? "quiet" : ""); });
        caster.method_37908().method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                CopySounds.UNWEAVE, class_3419.field_15248, 0.8f, 1f);
        CopyTechnique.anim(caster, "copy:unweave");
        if (!quiet && caster instanceof class_3222 sp)
            sp.method_7353(class_2561.method_43471("message.quatero.copy.returned"), true);
    }

    // ── ACCESSORS ────────────────────────────────────────────────────────────

    /** Cost multiplier of the lent technique; 1 when nothing is lent. */
    public static float shade(class_1309 caster) {
        JujutsuData d = Techniques.data(caster);
        // Null data counts as nothing lent.
        return d == null || d.lent == null ? 1f : Copies.costMul(d.lent);
    }

    /** The technique currently lent this caster, for effectiveness readers. */
    @Nullable
    public static Technique lentTechnique(class_1309 caster) {
        return Techniques.lent(caster) ? Techniques.of(caster) : null;
    }
}
