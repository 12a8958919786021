package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8111;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Bridge mole: on first engagement it digs {@code holes} around the target, then dives underground
 * and pops back up at one of its holes near the target to bite. While under it ignores all but two
 * damage types. Once no holes are left it surfaces for good and fights as a plain {@link TraitCurse}.
 */
public class BridgeMole extends TraitCurse {

    /**
     * Holds UUIDs only; liveHoles() prunes entries whose hole is gone or dead.
     */
    private final java.util.List<UUID> holes = new java.util.ArrayList<>();
    @Nullable private UUID at; // the hole it last surfaced from — don't re-pop into it next time
    private int upFor, underFor;
    private boolean madeHoles, holesGone;

    public int popBites, holesMade, blockedUnder; // bites landed on popping up, holes carved, and hits ignored while underground

    public BridgeMole(class_1299<? extends BridgeMole> type, class_1937 level) { super(type, level, "bridge_mole"); }
    static CurseConfig.Mole c() { return cfg().mole; }
    @Override protected TraitCurse.Stats stats() { return c(); }
    public static class_5132.class_5133 attributes() { return TraitCurse.attributes(c()).method_26868(class_5134.field_23718, 0.8); }

    @Override protected boolean wanders() { return false; }

    /** Underground it can't be reached, and doesn't reach you either. */
    public boolean underground() { return phase() == UNDER; }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // On the client every hit takes the normal path. The underground filter applies only to
        // the server.
        if (!method_37908().field_9236 && underground()) {
            // only these two damage types reach it underground
            if (source.method_49708(class_8111.field_42347) || source.method_49708(class_8111.field_44869)) return super.method_5643(source, amount);
            blockedUnder++;
            return false;
        }
        return super.method_5643(source, amount);
    }
    @Override public boolean method_5863() { return !underground() && super.method_5863(); }
    @Override public boolean method_5810() { return !underground() && super.method_5810(); }
    @Override protected void method_6087(class_1297 e) { if (!underground()) super.method_6087(e); }

    // -- holes --

    public List<MoleHole> liveHoles() {
        List<MoleHole> out = new ArrayList<>();
        if (!(method_37908() instanceof class_3218 sl)) return out;
        // Pruning mutates holes. On a client world the list is returned empty and nothing is
        // pruned.
        holes.removeIf(u -> !(sl.method_14190(u) instanceof MoleHole h) || !h.method_5805());
        for (UUID u : holes) if (sl.method_14190(u) instanceof MoleHole h) out.add(h);
        return out;
    }

    private void makeHoles(class_1309 t) {
        if (!(method_37908() instanceof class_3218 sl)) return;
        CurseConfig.Mole c = c();
        madeHoles = true;
        // At least one hole is attempted even if holes is configured as zero or negative.
        int max = Math.max(1, c.holes);
        int made = 0;
        // Stops after max * 6 tries even if short; for example, 4 holes allow 24 tries, so fewer
        // holes may be placed.
        for (int i = 0; made < max && i < max * 6; i++) { // try several times — some spots fail
            double ang = field_5974.method_43058() * Math.PI * 2;
            double r = c.holeMin + field_5974.method_43058() * (c.holeMax - c.holeMin);
            // The search starts 2 blocks above the target's feet, so ground() reaches 4 below
            // them.
            class_2338 p = ground(sl, class_2338.method_49637(t.method_23317() + Math.cos(ang) * r, t.method_23318() + 2, t.method_23321() + Math.sin(ang) * r));
            if (p == null) continue;
            boolean clash = false;
            // Compares squared distance to 2.2 * 2.2 = 4.84. Holes placed earlier in this loop
            // count too.
            for (MoleHole h : liveHoles()) if (h.method_24515().method_10262(p) < 2.2 * 2.2) clash = true; // keep holes ~2.2 blocks apart
            if (clash) continue;
            MoleHole hole = Curses2.MOLE_HOLE.method_5883(sl);
            if (hole == null) continue;
            hole.method_5808(p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5, field_5974.method_43057() * 360f, 0f);
            hole.setOwner(this);
            adoptMinion(hole);
            sl.method_8649(hole);
            holes.add(hole.method_5667());
            holesMade++;
            made++;
        }
        // Plays even if no hole could be placed.
        method_5783(Curses2.S_MOLE_HOLE, 1f, 1f); // the holes being dug
    }

    /** First spot at or up to 6 blocks below {@code near} with two air blocks over a sturdy top face and no fluid. */
    @Nullable private static class_2338 ground(class_3218 w, class_2338 near) {
        class_2338.class_2339 m = near.method_25503();
        // Seven positions: near itself and each block down to 6 below.
        for (int i = 0; i < 7; i++) {
            class_2338 below = m.method_10074();
            if (w.method_8320(m).method_26215() && w.method_8320(m.method_10084()).method_26215()
                    && w.method_8320(below).method_26206(w, below, class_2350.field_11036) && w.method_8316(m).method_15769())
                return m.method_10062();
            m.method_10098(class_2350.field_11033);
        }
        return null;
    }

    /** One of the two nearest live holes, skipping the one it just left unless that's the only choice. */
    @Nullable private MoleHole pickHole(class_1309 t) {
        List<MoleHole> live = liveHoles();
        if (live.isEmpty()) return null;
        // Nearest to the target first.
        live.sort((a, b) -> Double.compare(a.method_5858(t), b.method_5858(t)));
        List<MoleHole> near = new ArrayList<>();
        // Takes up to two nearest holes other than the last one used. Example: if A is nearest but
        // was the last exit, it picks B or C.
        for (MoleHole h : live) if (!h.method_5667().equals(at) && near.size() < 2) near.add(h);
        // The last exit is reused only when it is the sole live hole.
        if (near.isEmpty()) near.add(live.get(0));
        return near.get(field_5974.method_43048(near.size()));
    }

    private void clearHoles() { for (MoleHole h : liveHoles()) h.method_31472(); holes.clear(); }
    /**
     * Server only; the holes die with the mole.
     */
    @Override public void method_6078(class_1282 src) { super.method_6078(src); if (!method_37908().field_9236) clearHoles(); } // no orphan holes

    // -- trait --

    /** Stands still watching the target while it still has holes; after that, stalks normally. */
    @Override
    protected void stalk(class_1309 t) {
        if (holesGone) { super.stalk(t); return; }
        method_5942().method_6340();
        face(t);
        method_5988().method_6226(t, 40f, 40f);
    }

    @Override
    protected boolean trait(class_1309 t, int ph) {
        CurseConfig.Mole c = c();
        // no holes left: just brawl on the ground from here on
        if (holesGone && phase() != FLIPPED) return false;

        // first engagement: dig the holes around the target
        if (!madeHoles) {
            // Holes are dug once, within engageRange. madeHoles is set even if none were placed,
            // and then the first surfacing finds none and goes to the stun.
            if (method_5739(t) > c.engageRange) return false;
            makeHoles(t);
            setPhase(DIVE);
            return true;
        }

        switch (phase()) {
            case DIVE -> { // dive into the ground
                method_5942().method_6340();
                if (ph >= c.diveTicks) {
                    method_5648(true);
                    // Stay-under time is drawn from underMin..underMax; Math.max keeps the bound
                    // positive if the range is inverted.
                    underFor = c.underMin + field_5974.method_43048(Math.max(1, c.underMax - c.underMin + 1));
                    setPhase(UNDER);
                }
                return true;
            }
            case UNDER -> { // underground, waiting to surface at a hole
                method_5942().method_6340();
                // Horizontal motion is zeroed and vertical is clamped to zero or below, so it can
                // sink but never rise.
                method_18800(0, Math.min(0, method_18798().field_1351), 0); // sink, no drifting
                if (ph < underFor) return true;
                MoleHole hole = pickHole(t);
                // holesGone is permanent: once the stun ends trait() returns false and stalk() falls
                // back to the base behaviour.
                if (hole == null) { method_5648(false); holesGone = true; setPhase(FLIPPED); return true; } // no holes left — surface for good
                at = hole.method_5667();
                method_5808(hole.method_23317(), hole.method_23318(), hole.method_23321(), method_36454(), 0f); // surface at the hole
                face(t);
                method_5648(false);
                // Counts surfacings only, not dives.
                traitUses++;
                setPhase(POP);
                return true;
            }
            case POP -> { // popped up: bite once if in reach
                method_5942().method_6340();
                face(t);
                // Bites only on the single tick where ph equals max(1, startup(4)), so each pop
                // gets at most one bite. The "strike" switch blocks it.
                if (ph == Math.max(1, startup(4)) && method_5739(t) <= reachTo(t) + 0.4 && method_6057(t)
                        && !CurseBreak.on("strike") && strike(t, c.damage, c.knock)) { popBites++; swings++; method_5783(Curses2.S_MOLE_SCREAM, 1f, 1f); }
                // The above-ground countdown restarts at upTicks each time it returns to phase 1.
                if (ph >= c.popTicks) { upFor = c.upTicks; setPhase(STALK); }
                return true;
            }
            case FLIPPED -> { // stunned after running out of holes
                method_5942().method_6340();
                if (ph >= c.noHolesStun) setPhase(STALK);
                return true;
            }
            default -> {
                // above ground: count down, then dive again
                if (phase() == WINDUP || phase() == BITE) return false;
                // Pre-decrement: with upTicks 60, the dive starts on the 60th counted tick.
                if (--upFor <= 0) { setPhase(DIVE); return true; }
                return false;
            }
        }
    }

    @Override
    protected void disengage() { if (underground()) method_5648(false); }

    @Override public void method_5773() {
        super.method_5773();
        // resurface if there's nobody to chase while underground
        if (!method_37908().field_9236 && method_5968() == null && underground() && phaseTicks() > 100) { method_5648(false); setPhase(IDLE); }
    }

    /**
     * Silent while underground.
     */
    @Override protected @Nullable class_3414 method_5994() { return underground() ? null : Curses2.S_MOLE_SCREAM; }
    @Override public int method_5970() { return 160; }
    @Override protected @Nullable class_3414 attackSound() { return Curses2.S_MOLE_SCREAM; }
    @Override protected @Nullable class_3414 traitSound(byte from, byte to) {
        return switch (to) {
            case DIVE -> Curses2.S_MOLE_DIVE;
            case POP -> Curses2.S_MOLE_POP;
            default -> null;
        };
    }

    @Override protected @Nullable RawAnimation traitAnim(byte p) {
        return switch (p) {
            case POP -> clip("pop", false);
            case UNDER, DIVE -> clip("dive", false); // holds into / under the ground
            case FLIPPED -> clip("stun", true);
            default -> null;
        };
    }
}
