/*
 * Turns this ability's network messages into client visuals and short-lived shared state. onFx and
 * onChantWord add, update or drop Aim records in AIMS, keeping at most one per caster. tick()
 * expires those records and recomputes the target cue, the screen tint and a short position trail
 * for each orb entity. render() draws the reticles, charge orbs and orb trails from that state,
 * and blast() spawns one-shot impact effects and sets the smear that beforePost later hands to
 * PostFx. All fields are static and persist until clear() is called.
 */
package net.quatero.technique.gojo.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.gojo.GojoSounds;
import net.quatero.technique.gojo.RedOrbEntity;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.joml.Vector3f;
import net.quatero.technique.gojo.GojoNet;

/**
 * Client-side visuals for Red.
 */
@Environment(EnvType.CLIENT)
final class RedFx {
  private RedFx() {}

  static final class_2960 RIBBON = Draw.tex("fx/red_ribbon");
  static final class_2960 CROSS = Draw.tex("fx/crosshair");
  static final class_2960 FLARE = Draw.tex("fx/flare");
  static final class_2960 SCORCH = Draw.tex("fx/scorch_ring");
  static final class_2960 THIN = Draw.tex("fx/ring_thin");
  static final int RED = 0xDE0545;
  static final int MAIN = 0xE41131;
  static final int CORE = 0xFFFFFF;
  static final int PINK = 0xF9D6DB;
  static final int SHADE = 0x6B081B;
  static final int RIBBON_C = 0xED8895;
  static final int HALO = 0xF1A2A7;
  static final int SAND = 0xEED7CD;

  // ---- state ----
  @Environment(EnvType.CLIENT)
  private static final class Aim {
    /**
     * One charge in progress: the caster, an optional target id (negative when there is none, as
     * blast and renderReticle check), the aimed point, whether it is the zero or chanted form, and
     * its creation time on the ClientState clock.
     */
    final int caster, target;
    final class_243 point;
    final boolean zero, chant;
    final double born;
    /**
     * Set by RED_WHITE; adds 0.15 to chargeRadius and turns on the white core billboard in
     * renderCharge.
     */
    boolean white;
    /**
     * Highest chant word seen, from 0 to 3; a chanted aim starts at 1 and onChantWord only ever
     * raises it.
     */
    int words;
    /**
     * Hard expiry on the ClientState clock; it stays at MAX_VALUE until RED_FIRE lowers it.
     */
    double end = Double.MAX_VALUE;
    Aim(int c, int t, class_243 p, boolean z, boolean ch) {
      caster = c; target = t; point = p; zero = z; chant = ch;
      born = ClientState.now();
      words = ch ? 1 : 0;
    }
    /**
     * Lifetime in ClientState time units; tick() drops the aim after born + life(). Chant wins
     * over zero, so the result is 44 for chant, 14 for zero and 16 otherwise.
     */
    double life() { return chant ? 44 : zero ? 14 : 16; }
  }

  private static final class_2960 CHANT_RING =
      Draw.tex("fx/chant_ring_gojo");
  /**
   * Indexed by chant word minus one, so words 1 to 3 map to its three entries.
   */
  private static final String[] CAPTION =
      {"isou", "haramita", "hikari"};

  private static final List<Aim> AIMS = new ArrayList<>();
  /**
   * Recent centre positions for each orb entity id, newest first and capped at 9, rebuilt every
   * tick and used by renderOrb as the trail path.
   */
  private static final Map<Integer, ArrayDeque<class_243>> TRAILS =
      new HashMap<>();
  /**
   * Ticks of screen smear still left after a blast; beforePost divides it by smearMax to get the
   * fade.
   */
  private static int smearLeft;
  private static float smearAngle;
  private static int smearMax = 4;
  /**
   * The local player's cue from the last tick; if several aims target the player, the last one in
   * AIMS wins.
   */
  static float cueStrength;
  static class_243 cueFrom = class_243.field_1353;
  static boolean cueZero;
  private static float tint;
  static boolean noTint;

  /**
   * Resets per-session state. smearMax, smearAngle, cueFrom, cueZero, noTint and lastCenter keep
   * their values, which is harmless while smearLeft and cueStrength are zero.
   */
  static void clear() {
    AIMS.clear();
    TRAILS.clear();
    smearLeft = 0;
    cueStrength = 0;
    tint = 0;
  }

  // ---- packets ----

  static void onFx(int caster, class_2540 b) {
    // Fields are read in a fixed order before the world check, so the whole message is consumed
    // even when it is then ignored. Only bit 0 of the chant byte counts.
    int kind = b.readByte();
    int target = b.method_10816();
    class_243 pt = GojoDraw.readVec(b);
    boolean chant = (b.readByte() & 1) != 0;
    int styleTag = b.readByte();
    var w = class_310.method_1551().field_1687;
    var me = class_310.method_1551().field_1724;
    if (w == null || me == null) return;
    double now = ClientState.now();
    class_1297 ce = w.method_8469(caster);
    switch (kind) {
      case GojoNet.RED_AIM, GojoNet.RED_ZERO -> {
        boolean zero = kind == GojoNet.RED_ZERO;
        // The zero form can never be chanted, even if the chant bit is set.
        boolean ch = chant && !zero;
        boolean mine = target == me.method_5628();
        if (zero) {
          GojoClientState.redZeroAt = ClientState.ticks;
          GojoClientState.redZeroSeen++;
          if (mine) GojoClientState.redZeroMeAt = ClientState.ticks;
        } else {
          GojoClientState.redAimAt = ClientState.ticks;
          if (mine) GojoClientState.redAimMeAt = ClientState.ticks;
        }
        if (caster == me.method_5628()) {
          if (ch) GojoHands.set("red_sign", null, 400, 400);
          else GojoHands.set("red_sign", "red_point",
              zero ? 5 : 14, 16);
        }
        // Replacing the caster's earlier aim keeps AIMS at one entry per caster.
        AIMS.removeIf(a -> a.caster == caster);
        AIMS.add(new Aim(caster, target, pt, zero, ch));
        // Ring frame 0 marks the first chant word; onChantWord adds frames 1 and 2 later.
        if (ch && ce != null && OmenView.own(caster))
          Fx.add(new RedRing(ce.method_19538().method_1031(0, 0.04, 0), 0), true);
        // cue when the charge is aimed at me
        if (target == me.method_5628() && ce != null
            && OmenView.targetCue())
          GojoDraw.soundToward(GojoSounds.RED_CHARGE,
              ce.method_33571(), zero ? 1.1f : 1f,
              zero ? 1.15f : ch ? 0.85f : 1f);
      }
      case GojoNet.RED_WHITE -> {
        for (Aim a : AIMS)
          if (a.caster == caster) a.white = true;
      }
      case GojoNet.RED_FIRE -> {
        GojoClientState.redFireAt = ClientState.ticks;
        for (Aim a : AIMS)
          if (a.caster == caster) a.end = Math.min(a.end, now + 2);
        if (caster == me.method_5628()) GojoHands.set("red_point",
            null, 7, 7);
      }
      case GojoNet.RED_HIT -> {
        GojoClientState.redHitAt = ClientState.ticks;
        GojoClientState.redHitPos = pt;
        AIMS.removeIf(a -> a.caster == caster);
        // The aim is removed at once rather than left to expire, so the charge orb disappears when
        // the blast appears.
        blast(pt, chant, styleTag, false, caster, target);
      }
      case GojoNet.RED_ZERO_HIT -> {
        GojoClientState.redHitAt = ClientState.ticks;
        AIMS.removeIf(a -> a.caster == caster);
        // The zero hit always uses a non-chant, style-0 blast; blast's zero flag then overrides
        // both its radius and its scorch decision.
        blast(pt, false, 0, true, caster, target);
      }
      case GojoNet.RED_CANCEL -> {
        AIMS.removeIf(a -> a.caster == caster);
        Anim.release(caster, "gojo:red");
        if (caster == me.method_5628()) GojoHands.release();
      }
      default -> {}
    }
  }

  static void onChantWord(int caster, int word) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.field_1724 == null) return;
    // Words outside 1 to 3 are ignored, which also keeps the CAPTION index in range.
    if (word < 1 || word > 3) return;
    GojoClientState.chantSeen++;
    GojoClientState.lastChantLine = word;
    class_1297 ce = mc.field_1687.method_8469(caster);
    for (Aim a : AIMS)
      if (a.caster == caster) a.words = Math.max(a.words, word);
    // caption only when the caster is unknown or nearby
    if (ce == null || ce.method_19538().method_1022(
        mc.field_1724.method_19538()) <= 48)
      GojoHud.caption(CAPTION[word - 1], 30);
    // Word 1 adds no ring here because onFx already placed frame 0 when the chant began; words 2
    // and 3 add frames 1 and 2.
    if (ce != null && word > 1 && OmenView.own(caster))
      Fx.add(new RedRing(ce.method_19538().method_1031(0, 0.04, 0), word - 1), true);
  }

  // ---- ticking ----

  static void tick() {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.field_1724 == null) return;
    double now = ClientState.now();
    // Either limit ends an aim: its natural life, or the earlier cutoff set by RED_FIRE.
    AIMS.removeIf(a -> now > a.born + a.life()
        || now > a.end);
    if (smearLeft > 0) smearLeft--;
    float cue = 0, want = 0;
    boolean zero = false;
    class_243 from = class_243.field_1353;
    for (Aim a : AIMS) {
      class_1297 c = mc.field_1687.method_8469(a.caster);
      // target cue for the local player
      if (a.target == mc.field_1724.method_5628() && c != null
          && OmenView.targetCue()) {
        cue = 1; zero = a.zero; from = c.method_33571();
      }
      if (c != null) {
        double d = c.method_5739(mc.field_1724);
        // Chant progress bonus: for words = 3 it is 0.10 * (3 - 1) = 0.2. The caster's own tint
        // becomes 0.15 + 0.2 = 0.35, and a nearby watcher within 8 blocks gets 0.30 + 0.1 = 0.40.
        float p = a.chant ? 0.10f * (Math.max(1, a.words) - 1) : 0;
        if (c == mc.field_1724) want = Math.max(want, 0.15f + p);
        else if (d <= 8 && OmenView.own(a.caster))
          want = Math.max(want, 0.30f + 0.5f * p);
        // About one aim in two spawns a mote near the hand point each tick.
        if (R.method_43048(2) == 0)
          QuateroParticle.spawnBudget("glow_mote",
                  tip(c, 1f).method_1031(R.method_43059() * 0.12, R.method_43059() * 0.12,
                      R.method_43059() * 0.12),
                  class_243.field_1353, 10)
              .glow().size(0.14f, 0.03f).color(HALO)
              .fade(0.1f, 0.5f);
      }
    }
    cueStrength = cue; cueFrom = from; cueZero = zero;
    // noTint forces the value to zero every tick; otherwise the strongest want from all aims is
    // kept.
    tint = noTint ? 0 : want;
    // trails for every tracked orb entity
    Set<Integer> live = new HashSet<>();
    for (class_1297 e : mc.field_1687.method_18112())
      if (e instanceof RedOrbEntity o) {
        live.add(e.method_5628());
        ArrayDeque<class_243> tr = TRAILS.computeIfAbsent(e.method_5628(),
            k -> new ArrayDeque<>());
        class_243 pos = o.method_5829().method_1005();
        tr.addFirst(pos);
        while (tr.size() > 9) tr.removeLast();
        // motes come from the visual sphere surface
        class_243 vc = o.method_30950(0)
            .method_1031(0, o.method_17682() / 2f, 0);
        class_243 radial = pos.method_1020(vc);
        // Steps from the visual centre toward the bounding-box centre by hitHalf, so motes start
        // on the sphere surface. When the two centres coincide, the direction is undefined and the
        // centre is used instead.
        class_243 ms = radial.method_1027() > 1e-6
            ? vc.method_1020(radial.method_1029().method_1021(o.hitHalf()))
            : vc;
        // Motes are skipped when the orb is within 2 blocks of the camera (squared distance 4),
        // where they would crowd the view.
        if (pos.method_1025(mc.field_1773.method_19418().method_19326()) > 4)
          QuateroParticle.spawnBudget("glow_mote", ms.method_1031(
                  R.method_43059() * 0.08, R.method_43059() * 0.08,
                  R.method_43059() * 0.08),
              o.method_18798().method_1021(-0.04), 8).glow().size(0.2f, 0.03f).color(MAIN)
              .fade(0.05f, 0.5f);
      }
    // Drops trails of orbs that were not seen this tick, so TRAILS cannot grow past the live orb
    // count.
    TRAILS.keySet().retainAll(live);
  }

  /**
   * World point a little in front of, beside and below an entity's eye, used as the hand or charge
   * position. It moves 0.6 along the look, 0.22 along a horizontal side vector and 0.3 down.
   */
  static class_243 tip(class_1297 c, float td) {
    class_243 look = c.method_5828(td);
    // Horizontal vector at a right angle to the look direction. Looking straight up or down makes
    // it near zero, which is why the fallback below uses a fixed axis.
    class_243 right = new class_243(-look.field_1350, 0, look.field_1352);
    class_243 up = right.method_1027() < 1e-6
        ? new class_243(1, 0, 0) : right.method_1029();
    // Non-living entities have no eye point, so their position is used.
    class_243 eye = c instanceof class_1309 le
        ? le.method_5836(td)
        : c.method_19538();
    return eye.method_1019(look.method_1021(0.6))
        .method_1019(up.method_1021(0.22)).method_1031(0, -0.3, 0);
  }

  // ---- burst ----

  private static class_243 lastCenter = class_243.field_1353;

  private static void blast(class_243 pt, boolean chant, int style,
                            boolean zero, int caster, int target) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.field_1724 == null) return;
    lastCenter = pt;
    // Blast radius: 2.0 for zero, 4.5 for chant and 3.0 otherwise; zero takes priority over chant.
    double r = zero ? 2.0 : chant ? 4.5 : 3.0;
    double d = mc.field_1724.method_19538().method_1022(pt);
    // flash, rays and rings
    Fx.add(new Burst(pt, (float) (r * 1.8), zero ? 4 : 3), true);
    Fx.add(new Rays(pt, (float) r, Q.scale(chant ? 22 : 16)), false);
    Fx.ring(pt, new Vector3f(0, 1, 0),
        HALO, 0.4f, (float) (r * 1.6), 10, true);
    Fx.ring(pt, new Vector3f(0, 0.2f, 1).normalize(),
        PINK, 0.3f, (float) (r * 1.1), 7, true);
    // directional smear if the blast is on screen
    float[] proj = Fx.project(pt);
    int want = Q.pick(0, 2, 4);
    // Smear needs the point to project on screen, to be within 30 blocks and to have a nonzero
    // pick. It restarts at full strength and picks one of two opposite angles at random.
    if (proj != null && d < 30 && want > 0) {
      smearMax = want;
      smearLeft = want;
      smearAngle = (float) (R.method_43056() ? 0 : Math.PI);
    }
    if (d < 12) PostFx.flash(PINK, zero ? 0.55f : 0.42f, zero ? 3 : 2);
    // Shake falls linearly from 0.6 at the centre; at d = 11 it is 0.6 * (1 - 0.35) = 0.39, and it
    // reaches 0.18 at the 22-block edge.
    if (d < 22) PostFx.shake(0.6f * (float) (1 - d / 22 * 0.7), 6);
    // brief hit-stop
    if (mc.field_1687.method_8469(caster) != null)
      Anim.freeze(caster, zero ? 5 : 3);
    if (target >= 0) Anim.freeze(target, zero ? 5 : 3);
    if (zero && caster == mc.field_1724.method_5628())
      PostFx.kickFov(0.08f, 2, 9);
    // smoke puffs
    {
      int puffs = Q.scale(chant ? 26 : zero ? 8 : 14);
      for (int i = 0; i < puffs; i++) {
      // Random direction flattened toward the ground plane, with the vertical part kept upward by
      // abs. Puffs start inside a quarter of the radius.
      class_243 dir = new class_243(R.method_43059(),
          Math.abs(R.method_43059()) * 0.4, R.method_43059())
          .method_1029();
      QuateroParticle.spawn("smoke",
              pt.method_1019(dir.method_1021(r * 0.25 * R.method_43058())),
              dir.method_1021(0.05 + 0.1 * R.method_43058())
                  .method_1031(0, 0.02, 0), 40 + R.method_43048(30))
          .size(0.7f, (float) (r * (0.8 + 0.6 * R.method_43058())))
          .color(SAND, 0xB9A99F).alpha(0.5f)
          .drag(0.94f).soft();
    }
    }
    // impact debris
    {
      int chips = Q.scale(chant ? 16 : 9);
      for (int i = 0; i < chips; i++) {
        // Normalised random direction that always points upward, since y is at least 0.3, then
        // scaled to a speed of 0.25 to 0.55.
        class_243 v = new class_243(R.method_43059(),
            0.3 + 0.5 * R.method_43058(), R.method_43059())
            .method_1029().method_1021(0.25 + 0.3 * R.method_43058());
        QuateroParticle.spawn("chip", pt, v,
                26 + R.method_43048(18))
            .size(0.3f, 0.1f)
            .color(GojoDraw.blockColor(
                pt.method_1031(0, -0.6, 0), 0xB9A99F, 0.4f))
            .gravity(0.03f).drag(0.95f).spin(0.3f).fade(0.05f, 0.6f);
      }
    }
    // Only style 0 non-zero blasts leave a scorch decal, and only when Q.high() passes.
    if (style == 0 && !zero && Q.high()) scorch(pt, r);
  }

  static void scorch(class_243 pt, double r) {
    // The decal size is r * 2.2, so a normal blast of r = 3.0 leaves a 6.6-wide scorch lasting 60
    // with a 2.5 ground search.
    GojoDraw.GroundDecal.place(pt, 2.5, SCORCH,
        (float) (r * 2.2), 0xFFFFFF, 0.6f, 60, "gojo.redscorch");
  }

  static void groundProbe(class_243 at, boolean linger) {
    if (!linger)
      Fx.add(new RedRing(at.method_1031(0, 0.04, 0), 1), true);
    // The scorch is placed at a fixed offset from the probe point, whether or not a ring was
    // added.
    scorch(at.method_1031(2, 0.9, 0), 3);
  }

  // ---- dust streaming off bored blocks ----
  static void boreDust(long[] positions, int[] stateIds) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || positions.length == 0) return;
    // nearest orb anchors the streams; its velocity orients them
    int stride = Math.max(1, positions.length / 40);
    class_243 sample = class_243.method_24953(class_2338.method_10092(positions[0]));
    RedOrbEntity best = null;
    // Only orbs within 8 blocks of the first position count (squared distance 64); the nearest
    // wins.
    double bd = 64;
    for (class_1297 e : mc.field_1687.method_18112())
      if (e instanceof RedOrbEntity o
          && o.method_5829().method_1005().method_1025(sample)
             < bd) {
        best = o;
        bd = o.method_5829().method_1005().method_1025(sample);
      }
    // Unit velocity of the chosen orb, or zero when it is missing or nearly still.
    class_243 vel = best != null && best.method_18798().method_1027() > 1e-4
        ? best.method_18798().method_1029() : class_243.field_1353;
    class_243 anchor = best != null
        ? best.method_5829().method_1005() : sample;
    for (int i = 0; i < positions.length; i += stride) {
      class_2338 bp = class_2338.method_10092(positions[i]);
      class_243 p = class_243.method_24953(bp);
      int fc = class_2248.method_9531(stateIds[i])
          .method_26205(mc.field_1687, bp).field_16011;
      // A zero map colour gets the same grey-brown fallback the blast debris uses.
      if (fc == 0) fc = 0xB9A99F;
      // stream away from the orb's path
      class_243 core = p.method_1020(anchor);
      // Removes the part of the offset that runs along the orb's path, leaving the sideways
      // component. With zero velocity the full offset is kept.
      class_243 side = core.method_1020(vel.method_1021(core.method_1026(vel)));
      // A block lying on the path line has no sideways part, so a random upward-leaning direction
      // is used instead.
      class_243 dir = side.method_1027() < 1e-4
          ? new class_243(R.method_43059(), 0.4, R.method_43059()).method_1029()
          : side.method_1029();
      // Velocity mixes 0.16 to 0.38 along the orb's heading, 0.10 to 0.24 sideways and a 0.05
      // lift.
      class_243 v = vel.method_1021(0.16 + 0.22 * R.method_43058())
          .method_1019(dir.method_1021(0.1 + 0.14 * R.method_43058()))
          .method_1031(0, 0.05, 0);
      QuateroParticle.spawn("chip", p, v, 22 + R.method_43048(14))
          .size(0.28f, 0.1f).color(fc).gravity(0.03f).drag(0.93f)
          .spin(0.3f).fade(0.05f, 0.6f);
      // About one block in three also emits a glow mote at 0.4 of the chip's speed.
      if (R.method_43048(3) == 0)
        QuateroParticle.spawn("glow_mote", p, v.method_1021(0.4),
                12 + R.method_43048(6))
            .glow().size(0.2f, 0.03f)
            .color(R.method_43056() ? HALO : MAIN).fade(0.05f, 0.5f);
    }
  }

  // ---- debris flung away from the last blast ----
  static void dust(long[] positions, int[] stateIds) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null) return;
    // Same sampling stride as boreDust. An empty array gives stride 1 and no iterations.
    int stride = Math.max(1, positions.length / 40);
    for (int i = 0; i < positions.length; i += stride) {
      class_2338 bp = class_2338.method_10092(positions[i]);
      class_243 p = class_243.method_24953(bp);
      int fc = class_2248.method_9531(stateIds[i])
          .method_26205(mc.field_1687, bp).field_16011;
      if (fc == 0) fc = 0xB9A99F;
      class_243 out = p.method_1020(lastCenter);
      // A block at the blast centre itself has no outward direction, so it is thrown straight up.
      class_243 v = (out.method_1027() < 1e-4
          ? new class_243(0, 1, 0) : out.method_1029())
          .method_1021(0.25 + 0.35 * R.method_43058()).method_1031(0, 0.2, 0);
      QuateroParticle.spawn("chip", p, v, 30 + R.method_43048(20))
          .size(0.34f, 0.12f).color(fc).gravity(0.035f).drag(0.95f)
          .spin(0.3f).fade(0.05f, 0.6f);
    }
  }

  /**
   * Shared random source for all spawn jitter here and for the effect classes below.
   */
  private static final class_5819 R = class_5819.method_43047();

  // ---- render ----

  private static final float THIN_BOARD = 2f / 7f * 4f;

  static void render(class_4587 ms, class_4184 cam, float td) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.field_1724 == null) return;
    // Nothing is drawn until the glow shader exists.
    if (Shaders.GLOW == null) return;
    class_243 cp = cam.method_19326();
    double now = ClientState.time(td);
    for (Aim a : AIMS) {
      if (OmenView.own(a.caster)) renderReticle(ms, cam, cp, a, now, td);
      renderCharge(ms, cam, cp, a, now, td);
    }
    // Orbs are drawn only within 128 blocks of the camera, compared as squared distance 16384.
    for (class_1297 e : mc.field_1687.method_18112())
      if (e instanceof RedOrbEntity o
          && e.method_5707(cp) < 16384)
        renderOrb(ms, cam, cp, o, td);
  }

  private static void renderReticle(class_4587 ms, class_4184 cam,
                                    class_243 cp, Aim a, double now,
                                    float td) {
    class_310 mc = class_310.method_1551();
    // With no target the reticle sits at the aimed point; otherwise it follows the target at 62%
    // of its height.
    class_1297 tgt = a.target >= 0
        ? mc.field_1687.method_8469(a.target) : null;
    // Skipped when the target is the camera entity and the perspective option check passes, the
    // same check renderCharge uses to halve its own orb.
    if (tgt != null && tgt == mc.method_1560()
        && mc.field_1690.method_31044().method_31034()) return;
    class_243 at = tgt != null
        ? tgt.method_30950(td).method_1031(0, tgt.method_17682() * 0.62, 0)
        : a.point;
    double age = now - a.born;
    // The reticle closes in over 6 (zero), 30 (chant) or 8 time units. A plain aim shrinks from
    // 1.6 to 1.6 - 1.05 = 0.55, then wobbles by 0.03 after that period.
    double t = Easing.outCubic(
        age / (a.zero ? 6 : a.chant ? 30 : 8));
    float r = (float) ((a.chant ? 2.4 : 1.6) - (a.chant ? 1.85 : 1.05) * t)
        + (float) (age > (a.chant ? 30 : 8) ? 0.03 * Math.sin(age * 1.6) : 0);
    // The zero form alternates between full and 0.7 alpha about every 0.67 time units.
    boolean wink = a.zero && (int) (age * 1.5) % 2 == 0;
    float al = (float) Easing.life(age / a.life(), 0.05, 0.85)
        * (a.zero && !wink ? 0.7f : 1f);
    class_243 rt = GojoDraw.camRight(cam);
    class_243 upv = GojoDraw.camUp(cam);
    float len = a.zero ? 0.30f : a.chant ? 0.55f : 0.42f;
    float wThick = a.zero ? 0.16f : a.chant ? 0.11f : 0.085f;
    float wCore = a.zero ? 0.06f : a.chant ? 0.04f : 0.03f;
    // Chanted aims gain two spokes per word after the first, so words = 3 gives 4 + 4 = 8 spokes;
    // other aims have 4.
    int spokes = a.chant ? 4 + 2 * Math.max(0, a.words - 1) : 4;
    for (int i = 0; i < spokes; i++) {
      double ang = i * Math.PI * 2 / spokes + Math.PI / 4;
      class_243 d = rt.method_1021(Math.cos(ang))
          .method_1019(upv.method_1021(Math.sin(ang)));
      // Each spoke runs outward from radius r to r + len along a camera-facing direction, offset
      // by 45 degrees so four spokes form an X.
      class_243 s0 = at.method_1019(d.method_1021(r));
      class_243 s1 = at.method_1019(d.method_1021(r + len));
      GojoDraw.line(ms, cp, s0, s1, wThick,
          Draw.argb(0.85 * al, RED), false);
      // inner core line
      GojoDraw.line(ms, cp, s0, s1, wCore,
          Draw.argb(al, CORE), false);
    }
    float s = (float) (0.62 - 0.22 * t);
    Draw.billboard(Draw.glow(CROSS, Draw.Blend.ALPHA, false),
        ms, cam, at.method_1020(cp), s, s, (float) (age * 0.05),
        0, 0, 1, 1, Draw.argb(0.9 * al, CORE));
    Draw.end();
  }

  private static void renderCharge(class_4587 ms, class_4184 cam,
                                   class_243 cp, Aim a, double now,
                                   float td) {
    class_310 mc = class_310.method_1551();
    class_1297 ce = mc.field_1687.method_8469(a.caster);
    if (ce == null) return;
    // True when the caster is the local player and the perspective check passes; it halves this
    // orb through chargeRadius and k.
    boolean own = ce == mc.field_1724
        && mc.field_1690.method_31044().method_31034();
    double age = now - a.born;
    class_243 g = tip(ce, td).method_1020(cp);
    float g0 = (float) Easing.outCubic(age / (a.chant ? 12 : 6));
    // For chanted aims the halo grows by 12% per word, so words = 2 scales it by 1.24.
    float k = (own ? 0.5f : 1f) * (a.chant ? 1f + 0.12f * a.words : 1f);
    float pop = a.white ? 1f : 0f;
    // heartbeat pulse
    float beat = 1f + 0.06f * class_3532.method_15374((float) (age * 1.7));
    if (!own && OmenView.own(a.caster)) {
      // ribbons spiralling around the caster
      int f = Math.floorMod((int) (age * 0.7), 16);
      float v0 = f / 16f, v1 = (f + 1) / 16f;
      class_243 body = ce.method_30950(td).method_1020(cp);
      float base = 0.55f + 0.1f * g0;
      // Ring count depends on Q.pick; chanted aims multiply by the word count, counting at least
      // 1.
      int rings = a.chant ? Q.pick(0, 1, 0) + Q.pick(1, 1, 2) * Math.max(1, a.words) : Q.pick(1, 2, 4);
      for (int i = 0; i < rings; i++) {
        List<class_243> ring = new ArrayList<>();
        double rot = age * 0.25 + i * Math.PI * 2 / rings;
        // Nine points form a partial helix of 1.4 pi radians, rising from 0.25 to 1.6 above the
        // body at radius base.
        for (int j = 0; j < 9; j++) {
          double tt = j / 8.0;
          double rr = rot + tt * Math.PI * 1.4;
          ring.add(body.method_1031(Math.cos(rr) * base,
              0.25 + tt * 1.35, Math.sin(rr) * base));
        }
        GojoDraw.ribbon(Draw.glow(RIBBON, Draw.Blend.ADD, true),
            ms.method_23760().method_23761(), ring, 0.32f,
            0.85f, v0, v1, Draw.argb(0.55 * g0, RIBBON_C));
        Draw.end();
      }
    }
    // charge orb
    float rad = chargeRadius(a, age, own) * beat;
    GojoDraw.orb(ms, cam, g, rad, 1f,
        (float) (age * 0.35), LOOK, Q.q() >= 1 && !own, false);
    var blob = Draw.glow(Draw.BLOB, Draw.Blend.ADD, false);
    if (pop > 0)
      Draw.billboard(blob, ms, cam, g,
          rad * 1.3f, rad * 1.3f, 0, 0, 0, 1, 1,
          Draw.argb(1, CORE));
    Draw.billboard(blob, ms, cam, g,
        0.85f * g0 * k * beat, 0.85f * g0 * k * beat, 0, 0, 0, 1, 1,
        Draw.argb(0.3, HALO));
    Draw.end();
  }

  /**
   * Shared colour and strength table for both the charge orb and flying orbs, built from the
   * palette constants above.
   */
  static final GojoDraw.OrbLook LOOK = new GojoDraw.OrbLook(
      HALO, 0.42f, 3.2f,
      SHADE, 0.95f,
      MAIN, 0.75f, MAIN, 0.65f, 1.3f,
      CORE, 1.0f, 0.55f,
      PINK, 1.0f);

  private static void renderOrb(class_4587 ms, class_4184 cam,
                                class_243 cp, RedOrbEntity o, float td) {
    class_243 c = o.method_30950(td)
        .method_1031(0, o.method_17682() / 2f, 0);
    class_243 rel = c.method_1020(cp);
    float hr = (float) o.hitHalf();
    double t = o.field_6012 + td;
    // trail only once tracked
    ArrayDeque<class_243> trail = TRAILS.get(o.method_5628());
    // At least two samples are needed for a path, so a newly seen orb gets no trail until its
    // second tick.
    if (trail != null && trail.size() > 1) {
      float wTop = hr * 1.6f;
      float wBot = hr * 0.45f;  // far thinner than the blob
      double maxLen = 24;
      var top = GojoDraw.trailPath(c, trail, null,
          GojoDraw.trailHead(hr, wTop), hr, maxLen);
      var bot = GojoDraw.trailPath(c, trail, null,
          GojoDraw.trailHead(hr, wBot), hr, maxLen);
      // Both trail paths are registered together, along with the head position and the span from
      // newest to oldest sample.
      GojoDraw.noteTrail(0, c,
          trail.getFirst().method_1020(trail.getLast()), hr,
          GojoDraw.concat(top, bot));
      GojoDraw.trailFade(ms, cp, top,
          wTop, MAIN, 0.5, true);
      GojoDraw.trailFade(ms, cp, bot,
          wBot, PINK, 0.9, true);
    }
    // nearFade is checked only after the trail, so the trail still draws when the orb itself is
    // faded out near the camera.
    float fade = GojoDraw.nearFade(rel.method_1033(), hr);
    if (fade <= 0.01f) return;
    float pulse = 1f
        + 0.04f * class_3532.method_15374((float) (t * 1.7));
    GojoDraw.orb(ms, cam, rel, hr * pulse, fade,
        (float) (t * 0.35), LOOK, Q.q() >= 1, true);
  }

  static float chargeRadius(Aim a, double age, boolean own) {
    // For a plain aim the radius grows from 0.12 to 0.30 over 6 time units, and white adds 0.15 to
    // reach 0.45.
    float r = (0.12f + 0.18f * (float) Easing.outCubic(age / (a.chant ? 12 : 6))
        + (a.white ? 0.15f : 0));
    // The chant scale is applied after the white bonus; words = 2 turns 0.30 into 0.39.
    if (a.chant) r *= 1f + 0.15f * a.words;
    // The caster's own view uses 45% of the size, so 0.45 becomes about 0.20.
    return own ? r * 0.45f : r;
  }

  // ---- post ----

  static void beforePost(float td) {
    class_310 mc = class_310.method_1551();
    if (mc.field_1724 == null) return;
    // Math.max lets a stronger grade set elsewhere this frame win.
    if (tint > 0) PostFx.grade = Math.max(PostFx.grade, tint);
    if (smearLeft > 0) {
      // The smear fades with partial ticks; with smearLeft 4, td 0.5 and smearMax 4, f = 0.875 and
      // the strength becomes 0.55 * 0.875, about 0.48.
      float f = (smearLeft - td) / smearMax;
      PostFx.smear[0] = Math.max(PostFx.smear[0],
          0.55f * class_3532.method_15363(f, 0f, 1f));
      PostFx.smear[1] = smearAngle;
    }
  }

  @Environment(EnvType.CLIENT)
  private static final class RedRing implements Fx.Effect {
    /**
     * frame selects one quarter of the ring texture; base is the ground found within 2.5 of pos,
     * or null when there is none.
     */
    final class_243 pos, base; final int frame;
    final double rot0 = R.method_43058() * 6.28;
    int age; static final int LIFE = 50;
    RedRing(class_243 p, int f) {
      pos = p; frame = f; base = GroundFx.ground(p, 2.5);
    }
    public boolean tick() { return ++age < LIFE; }
    public void render(class_4587 ms, class_4184 cam, class_243 cp,
                       float td) {
      double t = (age + td) / LIFE;
      // The ring reaches full size in the first quarter of its 50-tick life, growing from 0.7 to
      // 1.0 of 3.2.
      float size = 3.2f * (float) (0.7 + 0.3 * Easing.outCubic(
          Math.min(1, t * 4)));
      float al = (float) Easing.life(t, 0.06, 0.6);
      // rises as it expands
      double y = (base == null ? 0.02 : 0)
          + 0.5 * Easing.inOutSine(t);
      double rot = rot0 + (age + td) * 0.03;
      // right and down are two horizontal half-size axes at right angles, rotating slowly from a
      // random start angle.
      class_243 right = new class_243(Math.cos(rot) * size / 2, 0,
          Math.sin(rot) * size / 2);
      class_243 down = new class_243(-Math.sin(rot) * size / 2, 0,
          Math.cos(rot) * size / 2);
      GojoDraw.chantPlane(Draw.glow(CHANT_RING, Draw.Blend.ALPHA, true),
          ms, cp, pos, base, y, right, down, Draw.frameU(frame, 4),
          0, Draw.frameU(frame, 4) + 0.25f, 1,
          Draw.argb(0.9 * al, RED),
          "gojo.redchant");
      Draw.end();
    }
  }

  @Environment(EnvType.CLIENT)
  private static final class Burst implements Fx.Effect {
    final class_243 pos; final float size; final int life; int age;
    Burst(class_243 p, float s, int l) { pos = p; size = s; life = l; }
    public boolean tick() { return ++age < life; }
    public void render(class_4587 ms, class_4184 cam, class_243 cp,
                       float td) {
      double t = (age + td) / life;
      // The flash shrinks to 40% of its size over its life while its alpha drops by an ease-in
      // curve.
      float s = size * (float) (1 - 0.6 * Easing.outCubic(t));
      // hard flash then afterglow
      Draw.billboard(Draw.glow(FLARE, Draw.Blend.ADD, false), ms,
          cam, pos.method_1020(cp), s, s, 0, 0, 0, 1, 1,
          Draw.argb(1 - Easing.inCubic(t), PINK));
      Draw.end();
      Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, false), ms,
          cam, pos.method_1020(cp), s * 0.7f, s * 0.7f, 0, 0, 0,
          1, 1, Draw.argb(0.8 * (1 - Easing.inCubic(t)), CORE));
      Draw.end();
    }
  }

  @Environment(EnvType.CLIENT)
  private static final class Rays implements Fx.Effect {
    final class_243 pos; final class_243[] dirs; final float[] len;
    final int life; int age;
    Rays(class_243 p, float r, int n) {
      // Each ray gets a random direction squashed to 0.7 vertically and a length between 0.9r and
      // 1.8r.
      pos = p; life = 8; dirs = new class_243[n]; len = new float[n];
      for (int i = 0; i < n; i++) {
        dirs[i] = new class_243(R.method_43059(),
            R.method_43059() * 0.7, R.method_43059()).method_1029();
        len[i] = r * (0.9f + 0.9f * R.method_43057());
      }
    }
    public boolean tick() { return ++age < life; }
    public void render(class_4587 ms, class_4184 cam, class_243 cp,
                       float td) {
      // With a life of 8 ticks, age runs 0 to 7, so the clamp keeps the texture index among ray_0
      // to ray_7.
      int f = class_3532.method_15340(age, 0, 7);
      double t = (age + td) / life;
      class_2960 tex = Draw.tex("particle/ray_" + f);
      var buf = Draw.glow(tex, Draw.Blend.ADD, false);
      for (int i = 0; i < dirs.length; i++) {
        // Both ends move outward from 0.25 from the centre. The far end reaches the full length
        // while the near end stops at 20%, so each ray stretches as it travels.
        class_243 a = pos.method_1019(dirs[i].method_1021(
            0.25 + len[i] * 0.2 * Easing.outCubic(t)));
        class_243 b = pos.method_1019(dirs[i].method_1021(
            0.25 + len[i] * (0.35 + 0.65 * Easing.outCubic(t))));
        GojoDraw.ribbon(buf, ms.method_23760().method_23761(),
            java.util.List.of(a.method_1020(cp), b.method_1020(cp)), 0.34f,
            0f, 0f, 1f, Draw.argb(1 - Easing.inCubic(t), CORE));
      }
      Draw.end();
    }
  }
}
