/*
 * Draws the client-side screen effects for a domain: cast cues, title slams, the victim's
 * held-domain readout, freeze overlays, noise, repair static and a shatter burst. Event methods
 * such as cue, opened, shatter and repair stamp ClientState.now() into static fields shared by the
 * whole class. Each frame, top and under subtract those stamps from the current time and draw each
 * effect only while its elapsed time is inside that effect's window. The value -100 marks an
 * effect as idle, and clear puts the timestamps back to it. Inside top the effects are drawn in a
 * fixed order, so later ones paint over earlier ones.
 */
package net.quatero.technique.gojo.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Hud;
import net.quatero.client.render.OmenView;
import net.quatero.client.ui.PixelText;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/** Domain HUD: cast cues, slams, the held-domain readout and full-screen effects. */
@Environment(EnvType.CLIENT)
public final class VoidHud {
  private VoidHud() {}

  private static final class_2960 IRIS = Hud.ui("iris");
  private static final class_2960 LOGO = Hud.ui("logo_muryokusho");
  private static final class_2960 RYOUIKI = Hud.ui("ryouiki_tenkai");
  private static final class_2960 TOUCH = Hud.ui("void_touch");
  private static final class_2960 SHELL = Hud.ui("shell_mark");
  private static final class_2960 CRACK = Hud.ui("sky_crack");

  // cues & slams — time stamps from ClientState.now()
  private static boolean cueFlash;
  private static class_243 cueAt = class_243.field_1353;
  /**
   * -100 acts as "not running": now minus -100 exceeds the short windows tested in top and victim,
   * so those checks fail until an event restamps the field.
   */
  private static double cueBorn = -100;
  private static double logoAt = -100;
  private static double ryouikiAt = -100;
  private static double noiseAt = -100;
  private static double crackAt = -100;
  private static double shatterAt = -100;
  private static double eyeAt = -100;
  /**
   * The cue stays fully visible for this many time units; top keeps drawing it up to cueLife + 2
   * so it can fade out.
   */
  private static int cueLife = 20;
  private static int shatterLen = 8;

  // repair presentation
  private static boolean repairing;
  /**
   * Kept back-dated by the progress already made, so now - repairStart equals the current
   * progress.
   */
  private static double repairStart = -100;
  private static double pushAt = -100;
  private static int repairT, repairTotal = 60;

  /**
   * repairStart is not reset here; it has no effect because repairing is false and repairStatic is
   * only drawn while it is true.
   */
  static void clear() {
    repairing = false;
    cueBorn = logoAt = ryouikiAt = noiseAt = crackAt = shatterAt = eyeAt = pushAt = -100;
  }

  // --- cues -------------------------------------------------------------------

  static void cue(boolean flash, class_243 at, float strength, int ticks) {
    cueFlash = flash;
    cueAt = at;
    cueBorn = ClientState.now();
    cueLife = ticks;
  }

  static void cancelCue() {
    cueBorn = -100;
  }

  static void ryouiki() {
    ryouikiAt = ClientState.now();
  }

  static void logo() {
    logoAt = ClientState.now();
  }

  // --- domain events ----------------------------------------------------------

  static void opened(VoidView v) {
    // The logo is stamped 2.0 ahead of now, so the elapsed time passed to Hud.slam stays negative
    // for that long. Any running cue is also cancelled, and the eye darkening starts only for a
    // victim.
    logoAt = ClientState.now() + 2.0;
    cueBorn = -100;
    if (v.victim) eyeAt = ClientState.now();
  }

  static void shatter(int phase, int len) {
    shatterAt = ClientState.now();
    // Clamped to at least 1 because shards divides the elapsed time by this length.
    shatterLen = Math.max(1, len);
  }

  static void limitNoise() {
    noiseAt = ClientState.now();
  }

  static void flashFrozen() {
    crackAt = ClientState.now();
  }

  // --- repair presentation --------------------------------------------------

  static void repair(int progress, int total) {
    repairing = true;
    // Back-dating by progress lets repairStatic work out progress as now - repairStart without
    // storing it.
    repairStart = ClientState.now() - progress;
    repairTotal = Math.max(1, total);
  }

  static void repairPushed(int progress, int total) {
    repairStart = ClientState.now() - progress;
    repairTotal = Math.max(1, total);
    // Starts the 8-unit blink that repairStatic checks with now - pushAt.
    pushAt = ClientState.now();
  }

  static void repairDone() {
    repairing = false;
  }

  static void repairCancel() {
    repairing = false;
  }

  /** Beat reign: a faint cool overlay over the whole screen while frozen. */
  static void under(class_332 g, float partialTick) {
    // Only drawn while the local player is frozen with paraKind 1; victim treats paraKind 0 as the
    // other frozen state.
    if (!VoidFx.selfFrozen() || VoidFx.paraKind != 1) return;
    // Opacity follows the remaining freeze time, capped at 4: with selfLeft 2, k = 0.5 and the
    // alpha byte is (int)(0.5 * 0.32 * 255) = 40 on colour 0x576686.
    float k = (float) Math.min(1.0, VoidFx.selfLeft() / 4.0);
    int a = (int) (k * 0.32f * 255);
    g.method_25294(0, 0, g.method_51421(), g.method_51443(), a << 24 | 0x576686);
  }

  static void top(class_332 g, float partialTick) {
    class_310 mc = class_310.method_1551();
    // Nothing is drawn without a local player or while mc.field_1842 is set.
    if (mc.field_1724 == null || mc.field_1690.field_1842) return;
    double now = ClientState.time(partialTick);
    int sw = g.method_51421(), sh = g.method_51443();
    class_327 font = mc.field_1772;

    // ---- the cast cue: edge ring or centre light ----
    double ct = now - cueBorn;
    // The window runs from the cue stamp to cueLife + 2. life is the fade-in over the first 2
    // units multiplied by the inverse of the fade-out from cueLife - 1 to cueLife + 2.
    if (ct >= 0 && ct < cueLife + 2) {
      double in = Easing.outCubic(Easing.prog(ct, 0, 2));
      double out = Easing.inCubic(Easing.prog(ct, cueLife - 1, cueLife + 2));
      float life = (float) (in * (1 - out));
      if (cueFlash) {
        edgeRing(g, sw, sh, ct, life);
      } else {
        centerLight(g, sw, sh, ct, life);
      }
      // the [引寄] glyph below screen centre
      float mx = sw / 2f, my = sh * 0.62f;
      // On a 1920x1080 screen this gives 97.2, which touchMark rounds to 97; that is at least 28,
      // so the glyph also gets its text label.
      float size = Math.min(sw, sh) * 0.09f;
      // The sine term makes the glyph's opacity swing between 0.5 and 1.0 of life.
      touchMark(g, mx, my, size, 0, life * (0.75f + 0.25f * class_3532.method_15374((float) ct * 1.3f)));
    }

    // ---- slams ----
    Hud.slam(g, RYOUIKI, now - ryouikiAt, 24, sw / 2f, sh * 0.11f, sw * 0.30f, 4);
    Hud.slam(g, LOGO, now - logoAt, 44, sw / 2f, sh * 0.30f, sw * 0.50f, 4);

    // ---- the held domain ----
    if (ClientState.domain instanceof VoidView v && v.victim) {
      victim(g, font, v, now, sw, sh);
    }

    // ---- beat reign break flash — stacked just above GojoGui's two bars ----
    if (VoidFx.selfFrozen() && VoidFx.paraKind == 1) {
      // cp is the crack flash's rise over 3 units, scaled by the same remaining-freeze fraction
      // that under uses.
      float cp = (float) (Easing.outCubic(Easing.prog(now - crackAt, 0, 3))
          * Math.min(1.0, VoidFx.selfLeft() / 4.0));
      Hud.img(g, CRACK, sw / 2f, sh * 0.16f, sw * 1.05f, 2f, cp * 0.95f, 0f);
      // The countdown sits 14 above the GojoGui bars but never lower than 64 from the bottom.
      int left = Math.min(sh - 64, GojoGui.barsTop(sh) - 14);
      // Dividing by 20 shows the remaining ticks as seconds to one decimal (37 gives "1.9").
      // Locale.ROOT keeps the decimal separator a dot.
      Hud.text(g, font,
          class_2561.method_43469("hud.quatero.flash.left", String.format(Locale.ROOT, "%.1f", VoidFx.selfLeft() / 20f)).getString(),
          sw / 2f, left, 1f, argb(cp, 0xE0E5EF));
    }

    // ---- limit noise: static around the centre ----
    double nt = now - noiseAt;
    if (nt >= 0 && nt < 4) {
      // Opacity falls linearly from 1 to 0 over the 4-unit window. The seed changes three times
      // per unit, so the static pattern flickers at that rate.
      noise(g, sw / 2, sh / 2, (int) (sw * 0.30f), (int) (sh * 0.18f), (float) (1 - nt / 4), (long) (now * 3));
    }

    // ---- repair static at the rim ----
    if (repairing) repairStatic(g, now, sw, sh);

    // ---- space shatter ----
    double st = now - shatterAt;
    // The window runs 6 past len, but shards already fades to nothing by len + 4 and returns early
    // once alpha drops to 0.01.
    if (st >= 0 && st < shatterLen + 6) shards(g, sw, sh, st, shatterLen);
  }

  // --- held-domain widgets --------------------------------------------------

  private static void victim(class_332 g, class_327 font, VoidView v, double now, int sw, int sh) {
    double eyet = now - eyeAt;
    // The screen darkens over 2 units, holds until 8 and clears by 12. At full strength the
    // overlay reaches alpha 0.85 of colour 0x06121C, and the iris grows from 1.05 to 1.13 times
    // the larger screen side.
    if (eyet >= 0 && eyet < 12) {
      double in = Easing.outCubic(Easing.prog(eyet, 0, 2));
      double out = Easing.inCubic(Easing.prog(eyet, 8, 12));
      float dark = (float) (in * (1 - out));
      g.method_25294(0, 0, sw, sh, (int) (dark * 0.85f * 255) << 24 | 0x06121C);
      Hud.img(g, IRIS, sw / 2f, sh / 2f,
          Math.max(sw, sh) * (float) (1.05 + 0.08 * Easing.outCubic(eyet / 12.0)),
          1, dark, (float) (eyet * 0.01));
    }
    // Once endAt is set, the domain is ending and only the eye effect above is still drawn.
    if (v.endAt >= 0) return;

    // ==================== STEADY ==================================

    boolean frozen = VoidFx.selfFrozen() && VoidFx.paraKind == 0;
    class_1297 o = class_310.method_1551().field_1687 == null ? null : findOwner(v);
    // Contact means the local player's bounding box, widened by 0.3, overlaps the owner entity's
    // box. This is false whenever no owner entity is found.
    boolean touching = o != null
        && class_310.method_1551().field_1724.method_5829().method_1014(0.3).method_994(o.method_5829());
    int left = v.left();
    int nextWave = v.nextWaveIn();
    String tri = class_2561.method_43469("hud.quatero.void.left", String.format(Locale.ROOT, "%.1f", left / 20f)).getString();
    // The next-wave countdown is appended only when a wave is scheduled (nextWave >= 0) and
    // OmenView.targetCue() allows it.
    if (nextWave >= 0 && OmenView.targetCue()) {
      tri += "   " + class_2561.method_43469("hud.quatero.void.next", String.format(Locale.ROOT, "%.1f", nextWave / 20f)).getString();
    }
    int y = GojoGui.barsTop(sh) - 12;
    Hud.text(g, font, tri, sw / 2f, y, 1f, frozen ? 0xFFECA9EB : 0xFFE9F0F7);

    // status line above
    String status = "";
    int scol = 0xFFE9F0F7;
    // Priority is touching, then frozen, then "free" once age reaches 10. Before age 10, with
    // neither of the first two, no status line is drawn.
    if (touching) {
      status = class_2561.method_43471("hud.quatero.void.touching").getString();
      scol = 0xFFCCF9FE;
    } else if (frozen) {
      status = class_2561.method_43471("hud.quatero.void.frozen").getString();
      scol = 0xFFBF60B1;
    } else if (v.age() >= 10) {
      status = class_2561.method_43471("hud.quatero.void.free").getString();
      scol = 0xFFE9F0F7;
    }
    if (!status.isEmpty()) Hud.text(g, font, status, sw / 2f, y - 11, 1f, scol);

    // the [引寄] glyph left of the timer while in contact with the owner
    if (touching) {
      // The glyph's centre is 14 pixels left of the timer text's left edge, which is half the text
      // width from screen centre; it uses frame 1.
      touchMark(g, sw / 2f - font.method_1727(tri) / 2f - 14, y + 3, 18, 1, 0.95f);
    }

    // frozen with no para cap: the shell mark right of the timer
    if (frozen && VoidFx.paraCap == 0) {
      RenderSystem.enableBlend();
      // Draws the whole 64x64 texture scaled to 14x14 just right of the timer text.
      g.method_25293(SHELL, (int) (sw / 2f + font.method_1727(tri) / 2f + 4), y - 3, 14, 14, 0, 0, 64, 64, 64, 64);
    }
  }

  /**
   * Looks the owner up as a player by UUID first, then scans every loaded entity for the same
   * UUID; returns null when neither finds it.
   */
  private static class_1297 findOwner(VoidView v) {
    class_638 w = class_310.method_1551().field_1687;
    if (w == null) return null;
    class_1657 p = w.method_18470(v.owner);
    if (p != null) return p;
    for (class_1297 e : w.method_18112()) if (e.method_5667().equals(v.owner)) return e;
    return null;
  }

  // --- primitives -------------------------------------------------------------

  private static int argb(float a, int rgb) {
    // Alpha is clamped, so 1.2 gives 306, which is stored as 255. The colour is masked to 24 bits
    // so stray high bits cannot reach the alpha byte.
    return class_3532.method_15340((int) (a * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
  }

  // The [引寄] glyph — frame 0 for the cast cue, frame 1 while touching; labelled when large.
  private static void touchMark(class_332 g, float cx, float cy, float size, int frame, float a) {
    if (a <= 0.01f) return;
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShaderColor(1, 1, 1, class_3532.method_15363(a, 0, 1));
    int s = Math.round(size);
    // The texture is a 256x128 sheet holding two 128x128 frames side by side; frame * 128 selects
    // the u offset.
    g.method_25293(TOUCH, Math.round(cx - s / 2f), Math.round(cy - s / 2f), s, s,
        frame * 128, 0, 128, 128, 256, 128);
    // The shader colour is reset so later HUD draws are not tinted by this glyph's alpha.
    RenderSystem.setShaderColor(1, 1, 1, 1);
    if (s >= 28) {
      PixelText.centered(g, class_310.method_1551().field_1772,
          class_2561.method_43471(frame == 0 ? "hud.quatero.void.touch" : "hud.quatero.void.touching"),
          cx, cy + s * 0.3125f, 1,
          PixelText.alpha(-1, class_3532.method_15363(a, 0, 1)), 0);
    }
  }

  // Pulsing light at screen centre.
  private static void centerLight(class_332 g, int sw, int sh, double t, float a) {
    float pulse = 0.80f + 0.20f * class_3532.method_15374((float) t * 0.9f);
    // The large blob grows from 18% to 22% of the shorter screen side over 12 units, and the pulse
    // scales its alpha between 0.6 and 1.0.
    float base = Math.min(sw, sh) * (0.18f + 0.04f * (float) Easing.outCubic(Easing.prog(t, 0, 12)));
    Hud.img(g, Draw.BLOB, sw / 2f, sh / 2f, base, 1, a * 0.55f * pulse, 0);
    Hud.img(g, Draw.BLOB, sw / 2f, sh / 2f, base * 0.35f, 1, a * 0.80f * pulse, 0);
  }

  // Border flash closing in from the screen edges.
  private static void edgeRing(class_332 g, int sw, int sh, double t, float a) {
    float grow = (float) Easing.inOutSine(Easing.prog(t, 0, 16));
    // The inset moves from 2% to 18% of each side: at width 1920 it goes from 38 to 345 pixels.
    // Until t = 12 the ring is drawn at 0.7 strength.
    int inset = (int) (sw * 0.02f + sw * 0.16f * grow);
    int insetY = (int) (sh * 0.02f + sh * 0.16f * grow);
    float fade = t < 12 ? 0.7f : 1f;
    int main = argb(a * fade, 0xFFFFFF);
    int glow = argb(a * 0.35f * fade, 0xBACCDE);
    int l = inset, t0 = insetY, r = sw - inset, b = sh - insetY;
    // The first four fills make a 3-pixel glow band around each side. The last four draw the
    // 1-pixel main line on top of it.
    g.method_25294(l - 2, t0 - 2, r + 2, t0 + 1, glow);
    g.method_25294(l - 2, b - 1, r + 2, b + 2, glow);
    g.method_25294(l - 2, t0, l + 1, b, glow);
    g.method_25294(r - 1, t0, r + 2, b, glow);
    g.method_25294(l, t0, r, t0 + 1, main);
    g.method_25294(l, b - 1, r, b, main);
    g.method_25294(l, t0, l + 1, b, main);
    g.method_25294(r - 1, t0, r, b, main);
  }

  private static void noise(class_332 g, int cx, int cy, int w, int h, float a, long seed) {
    // A fixed seed per call repeats the same pattern until the seed changes.
    Random r = new Random(seed);
    g.method_51741(() -> {
           for (int y = cy - h / 2; y < cy + h / 2; y += 3) {
             for (int x = cx - w / 2; x < cx + w / 2; x += 3) {
               // edge is 1 at the centre and 0 at the rectangle border. The factor Math.min(1,
               // edge * 3) fades only the outer third, and values under 0.45 leave about 45% of
               // the 3x3 cells empty.
               float edge = 1 - Math.max(Math.abs(x - cx) / (w / 2f),
                   Math.abs(y - cy) / (h / 2f));
               float n = r.nextFloat();
               if (n < 0.45f) continue;
               g.method_25294(x, y, x + 3, y + 3, argb(a * n * Math.min(1, edge * 3), 0xFFFFFF));
             }
           }
         });
  }

  // static along the screen rim while repairing, blinking after a push
  private static void repairStatic(class_332 g, double now, int sw, int sh) {
    // Example: 30 into a total of 60 gives p = 0.5, alpha 0.70 * 0.7 = 0.49 and a band 16% of the
    // shorter side deep.
    float p = (float) class_3532.method_15350((now - repairStart) / repairTotal, 0, 1);
    // For 8 units after a push, alpha drops to 0.35 on alternate half-units, which makes the
    // static blink.
    boolean redFlash = now - pushAt < 8 && ((int) (now * 2)) % 2 == 0;
    float a = (redFlash ? 0.35f : 0.70f) * (0.4f + 0.6f * p);
    int band = (int) (Math.min(sw, sh) * (0.05f + 0.22f * p));
    Random r = new Random((long) (now * 2));
    g.method_51741(() -> {
           for (int i = 0; i < 900; i++) {
             int side = r.nextInt(4);
             // Raising a 0..1 value to the power 1.8 pulls most specks toward the screen edge;
             // their alpha also fades with depth.
             int depth = (int) (band * Math.pow(r.nextFloat(), 1.8));
             int x, y;
             switch (side) {
               case 0 -> {
                 x = depth;
                 y = r.nextInt(sh);
               }
               case 1 -> {
                 x = sw - 1 - depth;
                 y = r.nextInt(sh);
               }
               case 2 -> {
                 x = r.nextInt(sw);
                 y = depth;
               }
               default -> {
                 x = r.nextInt(sw);
                 y = sh - 1 - depth;
               }
             }
             float n = r.nextFloat();
             g.method_25294(x, y, x + 2, y + 2, argb(a * n * (1 - (float) depth / Math.max(1, band)),
                 n > 0.8f ? 0xCCF9FE : 0xFFFFFF));
           }
         });
  }

  // space shatter
  private static void shards(class_332 g, int sw, int sh, double t, int len) {
    // p may reach 1.5, but flight clamps it to 1 while spin keeps growing with the full value.
    float p = (float) class_3532.method_15350(t / len, 0, 1.5);
    float a = (float) (Easing.outCubic(Easing.prog(t, 0, 2))
        * (1 - Easing.inCubic(Easing.prog(t, len * 0.6, len + 4))));
    if (a <= 0.01f) return;
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShader(class_757::method_34540);
    class_287 b = class_289.method_1348().method_1349();
    b.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
    Matrix4f m = g.method_51448().method_23760().method_23761();
    // The fixed seed gives the same jitter, speed, spin and shade every frame, so the shards move
    // smoothly. Changing the number or order of random calls per triangle reshuffles every shard.
    Random r = new Random(7);
    // A 7x4 grid of cells, each split into two triangles, gives 56 triangles and 168 vertices.
    int cols = 7, rows = 4;
    float cw = (float) sw / cols, ch = (float) sh / rows;
    for (int cx = 0; cx < cols; cx++) for (int cy = 0; cy < rows; cy++) {
      // two jittered triangles per cell
      for (int half = 0; half < 2; half++) {
        float ox = cx * cw, oy = cy * ch;
        float[][] tri = half == 0
            ? new float[][] {{ox, oy}, {ox + cw, oy}, {ox, oy + ch}}
            : new float[][] {{ox + cw, oy}, {ox + cw, oy + ch}, {ox, oy + ch}};
        // jitter vertices for irregularity
        for (float[] vv : tri) {
          // Each vertex moves by up to ±15% of the cell size independently, so neighbouring
          // triangles no longer share edges exactly.
          vv[0] += (r.nextFloat() - 0.5f) * cw * 0.30f;
          vv[1] += (r.nextFloat() - 0.5f) * ch * 0.30f;
        }
        float cxm = (tri[0][0] + tri[1][0] + tri[2][0]) / 3;
        float cym = (tri[0][1] + tri[1][1] + tri[2][1]) / 3;
        // burst outward from centre + flight + spin
        float fx = cxm - sw / 2f, fy = cym - sh / 2f;
        // The distance is kept at least 1, so a centroid at screen centre does not divide by zero.
        float fd = Math.max(1, (float) Math.hypot(fx, fy));
        // Each shard flies up to half the screen width, scaled by a random factor between 0.6 and
        // 1.4.
        float flight = (float) Easing.inCubic(Math.min(1, p)) * (sw * 0.5f) * (0.6f + r.nextFloat() * 0.8f);
        float spin = (r.nextFloat() - 0.5f) * 1.6f * p;
        float cs = class_3532.method_15362(spin), sn = class_3532.method_15374(spin);
        int shade = r.nextInt(3);
        int c = argb(a * (0.88f + 0.10f * r.nextFloat()),
            switch (shade) {
              case 0 -> 0x05060E;
              case 1 -> 0x0B1020;
              default -> 0x141C30;
            });
        for (float[] v0 : tri) {
          float dx = v0[0] - cxm, dy = v0[1] - cym;
          // Each vertex is rotated about its triangle's centroid, then the whole triangle is
          // pushed along the unit vector from screen centre.
          float rx = dx * cs - dy * sn + cxm + fx / fd * flight;
          float ry = dx * sn + dy * cs + cym + fy / fd * flight;
          // The packed ARGB colour is split into its four bytes for the vertex.
          b.method_22918(m, rx, ry, 0).method_1336((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24).method_1344();
        }
      }
    }
    class_286.method_43433(b.method_1326());
    RenderSystem.disableBlend();
  }
}
