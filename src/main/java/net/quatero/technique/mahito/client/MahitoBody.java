package net.quatero.technique.mahito.client;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.render.Draw;
import net.quatero.technique.mahito.MahitoEntity;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

/**
 * Extra geometry drawn over the vanilla humanoid model for Mahito's body
 * changes: face and arm stitches, arm forms, spirit parts, horse legs, wings,
 * the soul-fusion lump, the arms out of the mouth and the drill arm.
 *
 * <p>It also owns {@link #SINCE} (per-body part onset times) and
 * {@link #forgetSince} (dropping onsets of parts that are gone).
 */
@Environment(EnvType.CLIENT)
final class MahitoBody {

  private MahitoBody() {}

  static final int SCAR = 0x8A5A5C;
  static final int SCAR_EDGE = 0xC09690;
  static final int THREAD = 0x3A3036;

  /** parts referenced per entity id (so their animation clocks persist) */
  static final Map<Integer, Map<String, MhPart>> PARTS = new HashMap<>();

  static MhPart part(int id, String name) {
    // One MhPart per entity id and model name, created on first use and reused each frame so its
    // animation clock keeps running; clear() drops them all.
    return PARTS.computeIfAbsent(id, k -> new HashMap<>()).computeIfAbsent(name, MhPart::new);
  }

  static void afterModel(class_1309 e, class_572<?> m, class_4587 ms, class_4597 vcp, int light,
      float tickDelta) {
    int id = e.method_5628();
    int flags = MhFx.flags(id);
    int form = MhFx.form(id);
    double now = MhFx.now();
    // 0..1 palm glow: 1 at the palm hit, fading to 0 over 12
    Double palmAt = MhFx.PALM.get(id);
    // For example, 6 after the palm hit gives 0.5. Clamped, so a stale entry gives 0.
    float palm =
        palmAt != null ? (float) class_3532.method_15350(1.0 - (now - palmAt) / 12.0, 0, 1) : 0f;
    boolean spirit = (flags & 2) != 0;
    // Bit 2 (spirit) suppresses stitches, arm form, legs and wings, but not the lump, mouth arms
    // or drill.
    if ((flags & 1) != 0 && !spirit) {
      stitches(m, ms, vcp, light, palm, e instanceof MahitoEntity ? HEAD_NPC : HEAD);
    }
    if (palm > 0.01f)
      SoulShell.draw(m, ms, vcp, palm * 1.1f, 0.03f, null,
          (float) (now - palmAt), new class_630[] {m.field_27433});
    if (form != 0 && !spirit) {
      armForm(id, form, m, ms, vcp, light, now);
    }
    if (spirit) {
      spiritParts(id, m, ms, vcp, light, now);
    }
    // horse legs / wings / fusion lump / mouth arms / drill arm
    if ((flags & 8) != 0 && !spirit) {
      legs(id, m, ms, vcp, light, now);
    }
    if ((flags & 0x10) != 0 && !spirit) {
      wings(id, m, ms, vcp, light, now);
    }
    if ((flags & 0x20) != 0) {
      fuseLump(e, m, ms, vcp, light, now);
    }
    if ((flags & 0x40) != 0) {
      mouthSign(m, ms, vcp, light, now);
    }
    if ((flags & 0x80) != 0) {
      drillArm(m, ms, vcp, light, now);
    }
  }

  /** When each part's flag first appeared on this entity (for its appear anim). */
  static final Map<Long, Double> SINCE = new HashMap<>();

  static double since(int id, int flag, double now) {
    // Key packs the entity id above the low 8 bits and the flag into them, so flags up to 128
    // never collide. The first call stores now and later calls return that stored onset.
    return SINCE.computeIfAbsent(((long) id << 8) | flag, k -> now);
  }

  static void forgetSince(int id, int flags) {
    // Only the part flags that use an appear anim are checked. Dropping an onset when its flag is
    // off makes the part replay "form" if the flag comes back.
    for (int f : new int[] {8, 16, 32, 64, 128}) {
      if ((flags & f) == 0)
        SINCE.remove(((long) id << 8) | f);
    }
  }

  // ---------------------------------------------------------------------
  // horse legs over both vanilla legs: form, then dash, then a looping idle
  static void legs(int id, class_572<?> m, class_4587 ms, class_4597 vcp, int light, double now) {
    double age = now - since(id, 8, now);
    // Only "idle" loops. "form" lasts 5 and "dash" runs up to 14.
    String anim = age < 5 ? "form" : age < 14 ? "dash" : "idle";
    for (boolean right : new boolean[] {true, false}) {
      MhPart p = part(id, right ? "mahito_horse_leg_r" : "mahito_horse_leg_l");
      // Uses the same onset as wings and lumps, via the entity's since() entry for flag 8.
      p.play(anim, "idle".equals(anim), false);
      ms.method_22903();
      (right ? m.field_3392 : m.field_3397).method_22703(ms);
      partFrame(ms);
      p.tint = 0xFFFFFF;
      p.render(ms, vcp, light, 1f);
      ms.method_22909();
    }
  }

  // ---------------------------------------------------------------------
  // wings on the body: form, then a looping flap, then glide
  static void wings(int id, class_572<?> m, class_4587 ms, class_4597 vcp, int light, double now) {
    double age = now - since(id, 16, now);
    // Only "flap" loops. After 20 the wings stay on "glide".
    String anim = age < 4 ? "form" : age < 20 ? "flap" : "glide";
    MhPart p = part(id, "mahito_wings");
    p.play(anim, "flap".equals(anim), false);
    ms.method_22903();
    m.field_3391.method_22703(ms);
    partFrame(ms);
    p.render(ms, vcp, light, 1f);
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // soul-fusion lump on the torso: its size grows with the fused count for
  // the local player (at least 2) and is fixed at 3 for others; it breathes,
  // has five lumps orbiting the core and an additive glow shell
  static void fuseLump(
      class_1309 e, class_572<?> m, class_4587 ms, class_4597 vcp, int light, double now) {
    float family =
        (e == class_310.method_1551().field_1724 ? Math.max(2, MahitoClientModule.fused) : 3);
    // For example, family 3 gives size 3.85, so g is about 1.93.
    float size = 2.2f + 0.55f * family;
    // breathe stays within 0.82 to 1.18.
    float breathe =
        1 + 0.12f * class_3532.method_15374((float) now * 1.4f)
            + 0.06f * class_3532.method_15374((float) now * 3.1f);
    ms.method_22903();
    m.field_3391.method_22703(ms);
    partFrame(ms);
    ms.method_22905(1 / 16f, 1 / 16f, 1 / 16f); // cube units -> blocks
    ms.method_22904(0, -7.5, 6.5); // offset from the body pivot
    ms.method_22905(breathe, breathe, breathe);
    class_4588 b = vcp.getBuffer(MhDraw.solid());
    float g = size / 2;
    // the core
    MhDraw.box(ms, b, -g, -g, -g, g, g, g, 0xA3343A, MhDraw.mix(0xA3343A, 0xFFFFFF, 0.15f),
        0x5A1418, 1, light);
    // five lumps orbiting the core at staggered heights, pulsing in size
    for (int i = 0; i < 5; i++) {
      // 72-degree steps spread the five lumps evenly around the circle.
      float ang = i * 72 + (float) now * 9f;
      float orbit = g * 0.85f;
      float sz = g * (0.42f + 0.1f * class_3532.method_15374((float) now * 2f + i));
      // 0.017453292 converts degrees to radians.
      float x = class_3532.method_15362(ang * 0.017453292f) * orbit;
      // Heights run from -0.7g to +0.7g, with i = 2 at the centre.
      float y = (i - 2) * g * 0.35f;
      float z = class_3532.method_15374(ang * 0.017453292f) * orbit;
      MhDraw.box(ms, b, x - sz, y - sz, z - sz, x + sz, y + sz, z + sz, i % 2 == 0 ? 0xC9585A : 0xA39A94,
          0xE6C9A8, 0x5A1418, 1, light);
    }
    // dark mouth band on the front
    MhDraw.box(ms, b, -g * 0.6f, -0.4f, g - 0.1f, g * 0.6f, 0.4f, g + 0.6f, 0x2A0E12, 0x2A0E12,
        0x2A0E12, 1, light);
    // four light teeth over the band
    for (int p = 0; p < 4; p++)
      MhDraw.box(ms, b, -g * 0.55f + p * g * 0.36f, 0.3f, g + 0.2f, -g * 0.55f + p * g * 0.36f + 0.5f,
          1, g + 0.7f, 0xE8E0D0, 1, light);
    // pulsing full-bright glow shell around the lump
    float pulse = 0.5f + 0.3f * class_3532.method_15374((float) now * 2.2f);
    // Drawn on a separate white-texture layer at full-bright light 0xF000F0, so it does not pick
    // up world light.
    MhDraw.box(ms, vcp.getBuffer(class_1921.method_23026(Draw.WHITE)),
        -g - 0.5f, -g - 0.5f, -g - 0.5f, g + 0.5f, g + 0.5f, g + 0.5f, scale(0x5E9CD6, pulse * 0.5f),
        scale(0xBFE6FF, pulse * 0.5f), scale(0x5E9CD6, pulse * 0.4f), 1,
        0xF000F0);
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // dark open mouth with two small arms reaching out of it, swaying
  static void mouthSign(
      class_572<?> m, class_4587 ms, class_4597 vcp, int light, double now) {
    ms.method_22903();
    m.field_3398.method_22703(ms);
    partFrame(ms);
    ms.method_22905(1 / 16f, 1 / 16f, 1 / 16f);
    class_4588 b = vcp.getBuffer(MhDraw.solid());
    MhDraw.box(ms, b, -1.6f, 0.6f, 3.9f, 1.6f, 2.0f, 4.15f, 0x2A0E12, 0x2A0E12, 0x2A0E12, 1, light);
    float sway = class_3532.method_15374((float) now * 0.9f) * 0.25f;
    for (int side = -1; side <= 1; side += 2) {
      ms.method_22903();
      ms.method_46416(side * 0.6f, 1.3f, 4.1f);
      ms.method_22907(class_7833.field_40714.rotationDegrees(-25));
      // The arms are mirrored by side. The sway of ±0.25 moves each arm's angle by ±5 degrees
      // around 12.
      ms.method_22907(class_7833.field_40718.rotationDegrees(side * (12 + sway * 20)));
      // forearm, hand and three fingers
      MhDraw.box(ms, b, -0.4f, -0.4f, 0f, 0.4f, 0.4f, 1.8f, 0xA39A94, 1, light);
      MhDraw.box(ms, b, -0.65f, -0.55f, 1.6f, 0.65f, 0.55f, 2.6f, 0xD9D2CC, 1, light);
      for (int f = 0; f < 3; f++) {
        MhDraw.box(ms, b, -0.6f + f * 0.45f, 0.5f, 2.2f, -0.3f + f * 0.45f, 1.1f, 2.5f, 0xD9D2CC, 1,
            light);
      }
      ms.method_22909();
    }
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // drill on the right arm: a spinning head with a smaller bit below it
  static void drillArm(
      class_572<?> m, class_4587 ms, class_4597 vcp, int light, double now) {
    ms.method_22903();
    m.field_3401.method_22703(ms);
    partFrame(ms);
    ms.method_22905(1 / 16f, 1 / 16f, 1 / 16f);
    class_4588 b = vcp.getBuffer(MhDraw.solid());
    ms.method_46416(-1.0f, -9.5f, 0.0f);
    // Spins 40 degrees per unit of now about the arm's long axis.
    ms.method_22907(class_7833.field_40716.rotationDegrees((float) now * 40));
    MhDraw.box(ms, b, -2.6f, -2.2f, -2.6f, 2.6f, 0.6f, 2.6f, 0xA3343A, 0xC9585A, 0x5A1418, 1, light);
    MhDraw.box(ms, b, -1.6f, -3.4f, -1.6f, 1.6f, -2.0f, 1.6f, 0x5A1418, 1, light);
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // SEAM / STITCH OVERLAYS. Coordinates are part-local pixels: a line from
  // (ax, ay) to (bx, by) on the plane given by `plane`; face 0 is a front/back
  // plane along Z, faces 1 and 2 are side planes along X.
  @Environment(EnvType.CLIENT)
  record Seam(float ax, float ay, float bx, float by, float plane, int face) {}

  /** A line across the face and a short one down the side of the head. */
  static final Seam[] HEAD = {
      new Seam(-3.4f, -2.6f, 3.4f, -2.6f, -4f, 0), new Seam(3.45f, -7.6f, 3.45f, -4.7f, -4f, 0)};
  /** Mahito entities: a line down the middle of the face plus the side one. */
  static final Seam[] HEAD_NPC = {
      new Seam(0f, -7.4f, 0f, -0.6f, -4f, 0), new Seam(3.45f, -7.6f, 3.45f, -4.7f, -4f, 0)};

  /** A line down the arm and one across the shoulder. */
  static final Seam[] ARM = {
      new Seam(-1f, 3.5f, -1f, 8.4f, -2f, 0),
      new Seam(-2.7f, 1f, 0.7f, 1f, -2f, 0)};

  static void stitches(class_572<?> m, class_4587 ms, class_4597 vcp, int light, float shell) {
    stitches(m, ms, vcp, light, shell, HEAD);
  }

  static int stitchDraws, fpDraws;

  static void stitches(class_572<?> m, class_4587 ms, class_4597 vcp, int light, float shell, Seam[] head) {
    class_4588 fill = vcp.getBuffer(MhDraw.solid());
    drawSeams(m.field_3398, head, false, 0, ms, fill, light, shell);
    // slim arms (narrower than 3.5) shift the arm seams by 0.5, read off the
    // live model
    float rw = width(m.field_3401), lw = width(m.field_27433);
    // The slim check uses each arm's own width, so the two arms can differ.
    drawSeams(m.field_3401, ARM, false, rw < 3.5f ? 0.5f : 0, ms, fill, light, shell);
    drawSeams(m.field_27433, ARM, true, lw < 3.5f ? 0.5f : 0, ms, fill, light, shell);
    // glow pass: redraw the stitches full bright while the palm glow lasts
    if (shell > 0.01f) {
      class_4588 chalk = vcp.getBuffer(class_1921.method_23026(Draw.WHITE));
      drawSeams(m.field_3398, head, false, 0, ms, chalk, 0xF000F0, -shell);
      drawSeams(m.field_3401, ARM, false, rw < 3.5f ? 0.5f : 0, ms, chalk, 0xF000F0, -shell);
      drawSeams(m.field_27433, ARM, true, lw < 3.5f ? 0.5f : 0, ms, chalk, 0xF000F0, -shell);
    }
    stitchDraws++;
  }

  /** Cube fill width for an arm model (4 = steve, 3 = slim); 4 if unreadable. */
  static float width(class_630 p) {
    try {
      // Builds a cube from the live part with a fixed seed so the read is repeatable. Any runtime
      // failure falls back to the steve width of 4.
      class_630.class_628 c = p.method_22700(class_5819.method_43049(0L));
      return c.field_3648 - c.field_3645;
    } catch (RuntimeException e) {
      return 4f;
    }
  }

  static void drawSeams(
      class_630 part,
      Seam[] seams,
      boolean mirror,
      float taper,
      class_4587 ms,
      class_4588 vc,
      int light,
      float shell) {
    // Hidden parts get no seams, and the matrix stack is left untouched.
    if (!part.field_3665) return;
    ms.method_22903();
    part.method_22703(ms);
    ms.method_22905(1 / 16f, 1 / 16f, 1 / 16f);
    // negative shell = glow pass: no scar band, bright thread
    boolean strike = shell < 0;
    float s = Math.abs(shell);
    int scar = strike ? scale(0xBFE6FF, s * 0.7f) : SCAR;
    // The normal pass blends the thread up to 60% toward blue while the palm glow lasts.
    int thread = strike ? scale(0xF4FBFF, s) : shell > 0 ? MhDraw.mix(THREAD, 0x5E9CD6, shell * 0.6f) : THREAD;
    for (Seam sm : seams) {
      float ax = sm.ax, bx = sm.bx;
      if (mirror) {
        ax = -ax;
        bx = -bx;
      }
      if (taper != 0) { // slim arms: shift the line
        float s2 = mirror ? -taper : taper;
        ax += s2;
        bx += s2;
      }
      int face = sm.face;
      float plane = sm.plane;
      if (face != 0) { // side faces: the plane is along X
        // Moves the plane one pixel toward the centre: -2 becomes -1 and 2 becomes 1.
        if (taper != 0) plane += plane < 0 ? 1f : -1f; // slim arms: move the plane in by one
        if (mirror) {
          plane = -plane;
          // Mirroring swaps which side face it is, so seam() turns the plane the opposite way.
          face = face == 1 ? 2 : 1;
        }
        // Side faces put the line on a plane along X, so the mirror and slim shift are carried by
        // plane and face instead. ax/bx are reset from the seam, undoing the changes made above.
        ax = sm.ax;
        bx = sm.bx;
      }
      seam(ms, vc, ax, sm.ay, bx, sm.by, plane, face, scar, thread, light, strike);
    }
    ms.method_22909();
  }

  /** Blends from black to c by k. */
  static int scale(int c, float k) {
    return MhDraw.mix(0, c, k);
  }

  /**
   * One seam: a scar band along the line (skipped in the glow pass) with
   * stitches spaced about 1.35 px apart across it.
   */
  static void seam(
      class_4587 ms,
      class_4588 vc,
      float ax,
      float ay,
      float bx,
      float by,
      float plane,
      int face,
      int scar,
      int thread,
      int light,
      boolean strike) {
    float dx = bx - ax, dy = by - ay;
    float len = class_3532.method_15355(dx * dx + dy * dy);
    // A near zero-length line has no usable angle from atan2, so nothing is drawn.
    if (len < 0.1f) return;
    float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
    ms.method_22903();
    if (face == 0) { // front/back plane
      ms.method_46416(0, 0, plane);
    } else if (face == 1) { // side plane, turned one way
      ms.method_46416(plane, 0, 0);
      ms.method_22907(class_7833.field_40716.rotationDegrees(90));
    } else { // side plane, turned the other way
      ms.method_46416(plane, 0, 0);
      ms.method_22907(class_7833.field_40716.rotationDegrees(-90));
    }
    ms.method_46416((ax + bx) / 2, (ay + by) / 2, 0);
    ms.method_22907(class_7833.field_40718.rotationDegrees(ang));
    float hl = len / 2, hs = 0.25f;
    if (!strike)
      MhDraw.box(
          ms,
          vc,
          -hl,
          -hs,
          -0.12f,
          hl,
          hs,
          0.02f,
          scar,
          MhDraw.mix(scar, SCAR_EDGE, 0.4f),
          scar,
          1,
          light);
    // Stitch count is len / 1.35 rounded, with at least one. For example, the head seam from -3.4
    // to 3.4 has len 6.8, giving 5 stitches about 1.36 apart, each centred in its slot.
    int n = Math.max(1, Math.round(len / 1.35f));
    for (int i = 0; i < n; i++) {
      float sx = -hl + (i + 0.5f) * len / n;
      MhDraw.box(
          ms,
          vc,
          sx - 0.25f,
          -0.8f,
          -0.32f,
          sx + 0.25f,
          0.8f,
          0.02f,
          thread,
          strike ? thread : MhDraw.mix(thread, 0x6E6070, 0.35f),
          thread,
          1,
          light);
    }
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // arm forms on the right arm: after a form change the model first shows as
  // a growing glow, then pops in with a slight overshoot

  /** The arm-form model per form id; 0 has none. */
  static final String[] FORM_MODEL = {"", "mahito_arm_blade", "mahito_arm_mace"};

  static void armForm(
      int id, int form, class_572<?> m, class_4587 ms, class_4597 vcp, int light, double now) {
    // Form ids outside FORM_MODEL, and 0, draw nothing.
    if (form <= 0 || form >= FORM_MODEL.length) return;
    double[] ch = MhFx.FORM_CHANGED.get(id);
    // With no recorded change the form shows fully at once. Otherwise grow goes from 0 to 1 over
    // 6.
    float grow = ch == null ? 1f : (float) class_3532.method_15350((now - ch[0]) / 6.0, 0, 1);
    MhPart p = part(id, FORM_MODEL[form]);
    p.play("idle", true, false);
    ms.method_22903();
    m.field_3401.method_22703(ms);
    partFrame(ms);
    // glow while the form grows in
    if (grow < 1f) {
      // The glow reaches full size when grow is 0.5 and fades out as grow nears 1.
      float gk = class_3532.method_15363(grow / 0.5f, 0, 1);
      p.tint = 0x9FD8FF;
      p.alpha = 1;
      renderGlow(p, ms, vcp, 0.35f + 0.65f * gk, 1 - grow);
    }
    // The model starts to appear at grow 0.3. For example, grow 0.65 gives sp 0.5.
    float sp = class_3532.method_15363((grow - 0.3f) / 0.7f, 0, 1);
    // easeOutBack(0) is 0 and easeOutBack(1) is 1, and sin(pi) is 0, so ps runs from 0 to exactly
    // 1 with an overshoot in between.
    float ps =
        sp <= 0
            ? 0
            : (float) (1 + 0.18 * Math.sin(sp * Math.PI) - 0.0) * easeOutBack(sp);
    // Very small scales are not drawn.
    if (ps > 0.02f) {
      p.tint = 0xFFFFFF;
      p.alpha = 1;
      ms.method_22903();
      ms.method_46416(-1 / 16f, -10 / 16f, 0); // scale about a point near the shoulder
      ms.method_22905(ps, ps, ps);
      ms.method_46416(1 / 16f, 10 / 16f, 0);
      p.render(ms, vcp, light, 1f);
      ms.method_22909();
    }
    ms.method_22909();
  }

  /** Frame for attached part models: 180° about X, then mirrored on X. */
  static void partFrame(class_4587 ms) {
    ms.method_22907(class_7833.field_40714.rotationDegrees(180));
    ms.method_22905(-1, 1, 1);
  }

  static float easeOutBack(float x) {
    float c = 1.70158f;
    // With c = 1.70158 the curve overshoots 1 by about 10% before settling.
    return 1 + (c + 1) * (float) Math.pow(x - 1, 3) + c * (float) Math.pow(x - 1, 2);
  }

  /**
   * Draws the part slightly enlarged and full bright, tinted from black toward
   * light blue by k.
   */
  static void renderGlow(
      MhPart p, class_4587 ms, class_4597 vcp, float scale, float alpha) {
    ms.method_22903();
    ms.method_46416(-1 / 16f, -10 / 16f, 0);
    ms.method_22905(scale * 1.06f, scale * 1.06f, scale * 1.06f);
    ms.method_46416(1 / 16f, 10 / 16f, 0);
    // Every layer request is routed to the part texture's layer from method_23026, whatever layer
    // the part asks for.
    class_4597 emissive =
        layer ->
            vcp.getBuffer(
                class_1921.method_23026(
                    p.texture));
    int tint = p.tint;
    // The tint is swapped only for this draw and restored, so the caller's tint survives.
    p.tint = MhDraw.mix(0, 0x8FCBFF, class_3532.method_15363(alpha, 0, 1));
    p.render(ms, emissive, 0xF000F0, 1f);
    p.tint = tint;
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // spirit parts on head, body and both arms; "form" plays for the first 10
  // after the spirit change, then "idle" loops
  static void spiritParts(
      int id,
      class_572<?> m,
      class_4587 ms,
      class_4597 vcp,
      int light,
      double now) {
    Double at = MhFx.SPIRIT_AT.get(id);
    // A missing onset means no "form" phase, so idle loops at once.
    boolean forming = at != null && now - at < 10;
    attach(id, "mahito_spirit_head", m.field_3398, ms, vcp, light, forming);
    attach(id, "mahito_spirit_body", m.field_3391, ms, vcp, light, forming);
    attach(id, "mahito_spirit_arm_r", m.field_3401, ms, vcp, light, forming);
    attach(id, "mahito_spirit_arm_l", m.field_27433, ms, vcp, light, forming);
  }

  static void attach(
      int id,
      String model,
      class_630 bone,
      class_4587 ms,
      class_4597 vcp,
      int light,
      boolean forming) {
    MhPart p = part(id, model);
    p.play(forming ? "form" : "idle", !forming, false);
    ms.method_22903();
    bone.method_22703(ms);
    partFrame(ms);
    p.tint = 0xFFFFFF;
    p.alpha = 1;
    p.render(ms, vcp, light, 1f);
    ms.method_22909();
  }

  // ---------------------------------------------------------------------
  // first-person arm: the spirit arm, or the arm form on the right arm
  static void firstPerson(
      class_742 p, class_630 arm, boolean right, class_4587 ms, class_4597 vcp, int light) {
    int id = p.method_5628();
    int flags = MhFx.flags(id);
    int form = MhFx.form(id);
    MhFx.now();
    String model = null;
    if ((flags & 2) != 0) model = right ? "mahito_spirit_arm_r" : "mahito_spirit_arm_l";
    else if (right && form > 0 && form < FORM_MODEL.length) {
      model = FORM_MODEL[form];
    }
    if (model == null) return;
    // Flipping bit 30 of the id gives first person its own MhPart, so its clock does not share
    // state with the third-person part of the same name.
    MhPart part = part(id ^ 0x40000000, model); // distinct slot from the third-person use
    part.play("idle", true, false);
    ms.method_22903();
    arm.method_22703(ms);
    partFrame(ms);
    part.tint = 0xFFFFFF;
    part.render(ms, vcp, light, 1f);
    ms.method_22909();
    fpDraws++;
  }

  static void clear() {
    PARTS.clear();
    SINCE.clear();
  }
}
