package net.quatero.survival.curse;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1408;
import net.minecraft.class_1410;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Face grub — leaps at a target's face, clings there, chews and blinds it. Only shaking it
 * off (sneaking) or taking a hit dislodges it.
 */
public class FaceGrub extends TraitCurse {

  /**
   * Tracked flag so clients share the wall-contact state behind climbing. Registered false in
   * method_5693.
   */
  private static final class_2940<Boolean> WALL = class_2945.method_12791(FaceGrub.class, class_2943.field_13323);

  /**
   * Starts at 10 so a freshly spawned grub can't leap in its first ten trait ticks.
   */
  private int leapCd = 10, shakes;
  private boolean wasSneaking;
  @Nullable private class_1309 latched;

  /**
   * Running tallies only. Blinded counts blindness refreshes, not distinct victims.
   */
  public int chews, latchLongest, shakenOff, blinded;

  public FaceGrub(class_1299<? extends FaceGrub> type, class_1937 world) { super(type, world, "face_grub"); }

  static CurseConfig.Grub c() { return cfg().grub; }
  @Override protected Stats stats() { return c(); }
  public static class_5132.class_5133 attributes() { return TraitCurse.attributes(c()); }

  @Override protected void method_5693() {
    super.method_5693();
    field_6011.method_12784(WALL, false);
  }
  @Override protected class_1408 method_5965(class_1937 world) { return new class_1410(this, world); }
  /** Climbs walls it bumps into, but not while latched. */
  @Override public boolean method_6101() { return field_6011.method_12789(WALL) && phase() != LATCH; }
  @Override public void method_5773() {
    super.method_5773();
    // Only the server writes the flag, copying this tick's horizontal collision. Clients read it
    // through tracked data.
    if (!method_37908().field_9236) field_6011.method_12778(WALL, field_5976);
  }

  /** True while clamped to a face. */
  public boolean latchedNow() { return phase() == LATCH; }
  /**
   * Same latch gate as the two overrides below.
   */
  @Override public boolean method_5810() { return !latchedNow() && super.method_5810(); }
  /** While latched nothing pushes it and it pushes nothing. */
  @Override protected void method_6087(class_1297 e) { if (!latchedNow()) super.method_6087(e); }
  @Override public void method_5697(class_1297 e) { if (!latchedNow()) super.method_5697(e); }
  /**
   * Always false, so landing from a leap or a knock-off deals it no fall damage.
   */
  @Override public boolean method_5747(float dist, float mul, class_1282 src) { return false; }
  @Override protected boolean meleeReady(class_1309 t) { return leapCd > 0; }

  @Override protected boolean trait(class_1309 t, int pt) {
    CurseConfig.Grub g = c();
    // The cooldown ticks down in every phase, latched and stunned included.
    if (leapCd > 0) leapCd--;
    switch (phase()) {
      // airborne: arc up at the face; grapple only once within reach.
      case LUNGE -> {
        method_5988().method_6226(t, 90, 90);
        // 0.64 is 0.8 squared: it grabs once within 0.8 blocks of the target's eye position, or on
        // 0.3-inflated box contact.
        if (touching(t, 0.3) || method_5707(t.method_33571()) < 0.6400000000000001) { latch(t); return true; }
        // The leap ends after leapMaxTicks, or on landing after at least 4 ticks. The grace keeps
        // the take-off tick, still on the ground, from cancelling it.
        if (pt >= g.leapMaxTicks || (pt >= 4 && method_24828())) { leapCd = g.leapCooldown; setPhase(STALK); }
        return true;
      }
      // latched: glued to their head, chews + blinds. Only shaking or a hit pops it.
      case LATCH -> {
        class_1309 h = latched;
        // A dead, removed or swapped target leaves nothing to hold, so it drops off.
        if (h == null || !h.method_5805() || h.method_31481() || h != t) { knockOff(false); return true; }
        if (newHurt()) { knockOff(false); return true; }   // a hit buffets it loose
        if (h instanceof class_1657 p) {
          boolean snk = p.method_5715();
          // Counts only the press edge. Holding sneak counts once, so each shake is a separate
          // tap.
          if (snk && !wasSneaking) shakes++;
          wasSneaking = snk;
          // Floored at 1, so a zero or negative config still needs a shake instead of releasing at
          // once.
          if (shakes >= Math.max(1, g.shakeSneaks)) { knockOff(true); return true; }
        }
        glue(h);
        latchLongest = Math.max(latchLongest, pt);
        // Reapplied every 10 ticks, starting on tick 1. A blindTicks under 10 leaves gaps in the
        // blindness.
        if ((pt % 10) == 1) { h.method_37222(new class_1293(class_1294.field_5919, g.blindTicks, 0, false, false, true), this); blinded++; }
        if (h instanceof class_1308 m) m.method_5942().method_6340();                  // planted on the face: frozen
        // pt > 0 skips the latch tick. chewEvery is floored at 1 so the modulo never divides by
        // zero.
        if (pt > 0 && (pt % Math.max(1, g.chewEvery)) == 0
            && !CurseBreak.on("strike") && strike(h, g.chew, 0)) chews++;
        // Hard cap: even an unshaken, unhit grub lets go after latchMaxTicks.
        if (pt >= g.latchMaxTicks) knockOff(false);
        return true;
      }
      // Stunned: navigation is halted every tick until offStunTicks pass, then back to phase 1.
      case FLIPPED -> { method_5942().method_6340(); if (pt >= g.offStunTicks) setPhase(STALK); return true; }
      default -> { }
    }
    double dist = method_5739(t);
    // A leap needs the cooldown spent, distance inside [leapFrom, leapTo] and line of sight. Phase
    // 2 is the windup.
    if ((phase() == STALK || phase() == IDLE) && leapCd <= 0 && dist >= g.leapFrom && dist <= g.leapTo && method_6057(t)) {
      setPhase(WINDUP); return true;
    }
    if (phase() == WINDUP && pt >= startup(4) && leapCd <= 0) {
      // If already in contact after the windup, it latches directly instead of leaping.
      if (touching(t, 0.3)) latch(t); else leap(t);                   // grapple only within reach
      return true;
    }
    return false;
  }

  // launch along the horizontal run toward where the target is heading
  private void leap(class_1309 t) {
    // Aim point is the target's eyes plus three ticks of its horizontal velocity (y dropped),
    // relative to the grub.
    class_243 to = t.method_33571().method_1019(t.method_18798().method_18805(3.0, 0.0, 3.0)).method_1020(method_19538());
    double h = Math.sqrt(to.field_1352 * to.field_1352 + to.field_1350 * to.field_1350);
    // Scales with horizontal run: 2.5 blocks gives 0.5, and clamping makes anything under 1.75 get
    // 0.35 and 5+ blocks full power.
    double power = class_3532.method_15350(h / 5.0, 0.35, 1.0);
    // With no horizontal run, normalizing would divide by ~0, so it falls back to its own facing.
    class_243 horiz = h < 1.0e-3 ? class_243.method_1030(0, method_36454()) : new class_243(to.field_1352 / h, 0, to.field_1350 / h);
    face(t);
    // Lift is 0.32 plus 0.09 per block of height gap, capped at +0.25. For example, 2 blocks up
    // gives 0.50. Targets below add nothing.
    method_18800(horiz.field_1352 * 0.95 * power, 0.32 + class_3532.method_15350(to.field_1351 * 0.09, 0.0, 0.25), horiz.field_1350 * 0.95 * power);
    // Flags the velocity change so it is sent to clients.
    field_6037 = true;
    setPhase(LUNGE);
  }

  // seat it on their head until knocked off / shaken off / hurt off
  private void latch(class_1309 t) {
    latched = t;
    shakes = 0;
    // Seeded with the current sneak state, so a player already sneaking at the grab isn't counted
    // a shake.
    wasSneaking = t instanceof class_1657 p && p.method_5715();
    traitUses++;
    // Gravity is off while latched, so it doesn't sag between glue calls. knockOff restores it.
    method_5875(true);
    setAim(t);
    method_5942().method_6340();
    glue(t);
    setPhase(LATCH);
  }

  /** While latched it sits across the face: pinned just below their eyes and riding their head yaw. */
  private void glue(class_1309 h) {
    class_243 face = new class_243(h.method_23317(), h.method_23320() - 0.25, h.method_23321());
    // Snapped 0.25 below eye height with pitch 0 and the victim's head yaw.
    method_5808(face.field_1352, face.field_1351, face.field_1350, h.method_5791(), 0);
    method_5636(h.method_5791());
    method_5847(h.method_5791());
    // Zeroed so no leftover leap velocity carries it off between ticks.
    method_18799(class_243.field_1353);
  }

  // slide off / be shaken off: flung sideways, then stunned until it can come again.
  private void knockOff(boolean shaken) {
    class_1309 h = latched;
    // Cleared before anything else, so phase 83's null check drops any stale hold.
    latched = null;
    method_5875(false);
    setAim(null);
    if (shaken) shakenOff++;
    if (h != null) {
      // Flung 0.35 to a random side of the victim's head facing, plus 0.25 up.
      class_243 out = class_243.method_1030(0, h.method_5791() + (field_5974.method_43056() ? 90 : -90)).method_1021(0.35);
      method_18800(out.field_1352, 0.25, out.field_1350);
      field_6037 = true;
    }
    // The cooldown restarts on every release, so it can't re-leap straight out of the stun.
    leapCd = c().leapCooldown;
    setPhase(FLIPPED);
  }

  @Override protected void disengage() {
    if (latchedNow()) knockOff(false);
  }

  @Override @Nullable protected class_3414 attackSound() { return Curses2.S_GRUB_CHEW; }
  @Override @Nullable protected class_3414 traitSound(byte from, byte to) {
    return to == LUNGE ? Curses2.S_GRUB_LEAP : to == LATCH ? Curses2.S_GRUB_LATCH : null;
  }
  @Override @Nullable protected class_3414 method_5994() { return latchedNow() ? Curses2.S_GRUB_CHEW : Curses2.S_GRUB_IDLE; }

  @Override @Nullable protected RawAnimation traitAnim(byte p) {
    return switch (p) {
      case LUNGE -> clip("leap", false);
      case LATCH -> clip("latch", true);
      case FLIPPED -> clip("stun", true);
      default -> null;
    };
  }
}
