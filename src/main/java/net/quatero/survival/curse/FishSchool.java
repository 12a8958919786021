package net.quatero.survival.curse;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1266;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Fish school — a flock of small swimmers that circle their prey and take turns
 * darting in to bite.
 */
public class FishSchool extends TraitCurse {

  private int orbitDir = 1;              // ring directions differ so the school doesn't circle in lockstep
  private int spotT, dartCd = 20;
  private double orbitPh;
  private boolean bitten;
  @Nullable private class_243 home;
  @Nullable private class_243 spot;     // ring patrol point: x = radius, y = height above the target
  public int bites;

  /**
   * Gravity off from construction. Ring phase and direction are randomized per fish.
   */
  public FishSchool(class_1299<? extends FishSchool> type, class_1937 world) { super(type, world, "fish_school"); method_5875(true); orbitPh = field_5974.method_43058() * Math.PI * 2; orbitDir = field_5974.method_43056() ? 1 : -1; }

  static CurseConfig.Fish c() { return cfg().fish; }
  @Override protected Stats stats() { return c(); }
  public static class_5132.class_5133 attributes() {
    return TraitCurse.attributes(c()).method_26868(class_5134.field_23720, c().swimSpeed);
  }

  /** Always a free-floater. */
  @Override protected boolean flies() { return true; }
  @Override public boolean method_5740() { return true; }

  /** Whole schools spawn together: a spawn of this reason brings the rest of the school around it. */
  @Override @Nullable public class_1315 method_5943(class_5425 world,
      class_1266 diff, class_3730 reason,
      @Nullable class_1315 data, @Nullable class_2487 nbt) {
    class_1315 d = super.method_5943(world, diff, reason, data, nbt);
    // Only this reason spawns mates. They are initialized with a different reason, so they never
    // spawn schools of their own.
    if (reason == class_3730.field_16465) {
      class_3218 w = world.method_8410();
      // School of 5 adds 4 mates on a 0.9-block ring at 72-degree steps, at heights +0.45, +0.7,
      // +0.2, +0.45.
      int n = Math.max(1, c().school);
      for (int i = 1; i < n; i++) {
        FishSchool k = Curses2.FISH_SCHOOL.method_5883(w);
        // A failed creation just makes the school smaller.
        if (k == null) continue;
        double a = i * Math.PI * 2 / n;
        k.method_5808(method_23317() + Math.cos(a) * 0.9, method_23318() + 0.2 + (i % 3) * 0.25,
            method_23321() + Math.sin(a) * 0.9, field_5974.method_43057() * 360, 0);
        k.method_5943(world, diff, class_3730.field_16471, null, null);
        w.method_8649(k);
      }
    }
    return d;
  }

  /** Steer by blending the current velocity toward {@code want} (keeps turns smooth). */
  private void steer(class_243 want, double blend) {
    // Closes a fraction blend of the gap each tick: 0.3 covers 30% of the difference between
    // current and wanted velocity.
    method_18799(method_18798().method_1019(want.method_1020(method_18798()).method_1021(blend)));
    field_6037 = true;
    class_243 v = method_18798();
    // Yaw is only updated above 0.01 horizontal speed, so a near-stopped fish keeps its heading.
    if (v.method_37268() > 1.0e-4) {
      // atan2 angle converted to the game's yaw, which is offset by 90 degrees.
      float yaw = (float) (class_3532.method_15349(v.field_1350, v.field_1352) * 180.0 / Math.PI) - 90;
      method_36456(yaw);
      method_5636(yaw);
      method_5847(yaw);
    }
  }

  private void swimTo(class_243 target, double speed, double blend) {
    class_243 to = target.method_1020(method_19538());
    double dist = to.method_1033();
    // Already there: brake rather than divide by zero.
    if (dist < 1.0e-3) { steer(class_243.field_1353, blend); return; }
    // Speed is capped at 0.35 x distance, so it eases in: at 0.5 blocks away, at most 0.175.
    steer(to.method_1021(Math.min(speed, dist * 0.35) / dist), blend);
  }

  /** Live school mates on the same side within 16 blocks. */
  private List<FishSchool> mates() {
    return method_37908().method_8390(FishSchool.class, method_5829().method_1014(16),
        f -> f != this && f.method_5805() && f.sameSide(this));
  }

  /** Same side: both share the same spirit owner, or both have none. */
  private boolean sameSide(FishSchool o) {
    UUID a = spiritOwner(), b = o.spiritOwner();
    // Two unowned fish count as the same side.
    return a == null ? b == null : a.equals(b);
  }

  /** Is any mate mid-dart or mid-bite? Then wait before darting again. */
  private boolean schoolBusy() {
    // Phases 3 and 4 are dart and post-bite.
    for (FishSchool m : mates()) if (m.phase() == LUNGE || m.phase() == BITE) return true;
    return false;
  }

  @Override protected void method_5958() {
    super.method_5958();
    if (gripped() || !method_5805() || method_37908().field_9236) return;
    // Without a target: unowned fish drift around their home with the flock, owned ones circle their owner.
    boolean ally = owned();
    if (method_5968() == null && !ally) {
      // Home is fixed the first idle tick and never reset here.
      if (home == null) home = method_19538();
      orbitPh += 0.04 * orbitDir;                      // slow, lazy drift around home
      class_243 c = home;
      List<FishSchool> mates = mates();
      if (!mates.isEmpty()) {                          // hold formation: blend toward the flock
        class_243 s = class_243.field_1353;
        for (FishSchool m : mates) s = s.method_1019(m.method_19538());
        // Circle centre is half home, half the flock's average position.
        c = c.method_1021(0.5).method_1019(s.method_1021(0.5 / mates.size()));
      }
      // A 1.8-block circle bobbing 0.8 ± 0.4 above the centre.
      swimTo(c.method_1031(Math.cos(orbitPh) * 1.8, 0.8 + 0.4 * Math.sin(field_6012 * 0.06), Math.sin(orbitPh) * 1.8), 0.14, 0.12);
    } else if (method_5968() == null) {
      class_1309 lord = ownerEntity();
      if (lord != null) {                                // circle the owner
        orbitPh += 0.05 * orbitDir;
        swimTo(lord.method_19538().method_1031(Math.cos(orbitPh) * 1.6, lord.method_17682() * 0.7 + 0.3 * Math.sin(field_6012 * 0.1),
            Math.sin(orbitPh) * 1.6), 0.3, 0.2);
      }
    }
  }

  @Override public void method_5773() {
    super.method_5773();
    if (!method_37908().field_9236 && method_5805()) {
      // Each tick method_5799 holds, it adds 0.04 upward velocity.
      if (method_5799()) method_18799(method_18798().method_1031(0, 0.04, 0));
    }
  }

  @Override protected boolean trait(class_1309 t, int pt) {
    CurseConfig.Fish f = c();
    if (dartCd > 0) dartCd--;
    // Aims at 80% of the target's height.
    class_243 ahead = t.method_19538().method_1031(0, t.method_17682() * 0.8, 0);
    switch (phase()) {
      // windup: close in on the prey, then commit to the dart.
      case WINDUP -> {
        swimTo(ahead, f.swimSpeed, 0.3);
        if (pt >= startup(4)) {
          bitten = false;
          traitUses++;
          setPhase(LUNGE);
        }
      }
      // dart: rush the prey and bite once on contact.
      case LUNGE -> {
        swimTo(ahead, f.dartSpeed, 0.6);
        method_5988().method_6226(t, 90, 90);
        // bitten limits each dart to one bite attempt.
        if (!bitten && touching(t, 0.25)) {
          bitten = true;
          if (!CurseBreak.on("strike") && strike(t, f.damage, f.knock)) { bites++; swings++; }
          setPhase(BITE);
        } else if (pt >= f.dartMaxTicks) setPhase(RECOVER);   // missed: pull back
      }
      // after the bite: brake, then pull back.
      case BITE -> { steer(class_243.field_1353, 0.5); if (pt >= f.attackTicks) setPhase(RECOVER); }
      // recover: back out to the ring, then wait out a random dart cooldown.
      case RECOVER -> {
        class_243 away = method_19538().method_1020(ahead);
        // Backs out to ringMax along the line from the target, raised by hover. On top of the
        // target it falls back to +x.
        swimTo(ahead.method_1019((away.method_1027() < 1.0e-4 ? new class_243(1, 0, 0) : away.method_1029())
            .method_1021(f.ringMax)).method_1031(0, f.hover, 0), 0.4, 0.3);
        if (pt >= f.recoverTicks) {
          // Cooldown in [min, max] inclusive. The floor of 1 keeps the random bound valid when max
          // < min, which yields min.
          dartCd = f.dartCooldownMin + field_5974.method_43048(Math.max(1, f.dartCooldownMax - f.dartCooldownMin + 1));
          spot = null;
          setPhase(STALK);
        }
      }
      // circle the prey at a ring spot, then commit — unless a mate is still on its run.
      default -> {
        if (phase() != STALK) setPhase(STALK);
        orbitPh += 0.08 * orbitDir;
        // Short-circuit: spotT only counts down once a spot exists. A new spot is picked every
        // 20–39 ticks.
        if (spot == null || --spotT <= 0) {
          double rr = f.ringMin + field_5974.method_43058() * (f.ringMax - f.ringMin);
          // Height above the ring is hover x 0.3 to 1.3.
          spot = new class_243(rr, f.hover * (0.3 + field_5974.method_43058()), 0);
          spotT = 20 + field_5974.method_43048(20);
        }
        class_243 local = new class_243(
            Math.cos(orbitPh) * spot.field_1352, t.method_17682() * 0.75 + spot.field_1351, Math.sin(orbitPh) * spot.field_1352);
        swimTo(t.method_19538().method_1019(local), f.swimSpeed + 0.1, 0.25);
        method_5988().method_6226(t, 30, 30);
        // 64 is 8 blocks squared. dartChance is rolled every eligible tick, not once.
        if (dartCd <= 0 && field_5974.method_43057() < f.dartChance && method_5707(ahead) < 64 && method_6057(t)
            && !schoolBusy()) setPhase(WINDUP);                // only one fish of the school darts at a time
      }
    }
    // Always true, so this trait drives movement every tick the fish has a target.
    return true;
  }

  @Override protected void disengage() { bitten = false; }

  @Override @Nullable protected class_3414 attackSound() { return Curses2.S_FISH_BITE; }
  @Override @Nullable protected class_3414 traitSound(byte from, byte to) { return to == LUNGE ? Curses2.S_FISH_DART : null; }
  @Override protected float soundVolume(byte p) { return 0.6f; }
  @Override @Nullable protected class_3414 method_5994() { return Curses2.S_FISH_SWIM; }
  @Override public int method_5970() { return 80; }
  /**
   * Pitch spread 0.85–1.15.
   */
  @Override public float method_6017() { return 1f + (field_5974.method_43057() - 0.5f) * 0.3f; }

  @Override @Nullable protected RawAnimation traitAnim(byte p) {
    return switch (p) {
      case LUNGE -> clip("dart", false);
      case STALK, WINDUP, RECOVER -> clip("swim", true);
      default -> null;
    };
  }
  @Override protected RawAnimation animation(byte p, boolean moving) {
    // Trait clips take priority. Only phases they leave null fall through to attack, stun or idle.
    RawAnimation s = traitAnim(p);
    if (s != null) return s;
    return switch (p) {
      case BITE -> clip("attack", false);
      case STUN -> clip("stun", true);
      default -> moving ? clip("swim", true) : clip("idle", true);
    };
  }
}
