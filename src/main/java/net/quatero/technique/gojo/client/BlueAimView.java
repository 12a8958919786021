package net.quatero.technique.gojo.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientState;
import net.quatero.client.QuateroClient;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.jujutsu.Technique;
import net.quatero.skill.SkillBreak;
import net.quatero.technique.gojo.BlueAim;
import net.quatero.technique.gojo.GojoModule;
import net.quatero.technique.gojo.GojoTechnique;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client presentation of the blue aim hold: while the skill key is held, a marker is drawn at the hold distance along
 * the view ray, scrolling changes that distance (sent to the server), and the HUD shows the current value.
 */
@Environment(EnvType.CLIENT)
public final class BlueAimView {
  /** Custom marker shader; may be null. */
  public static class_5944 SHADER;

  private static int mode;
  private static double since;
  private static float radius;

  private BlueAimView() {
  }

  private static double dist = -1;
  public static int frames;
  public static int lastQuads;
  public static class_243 lastPoint;
  public static double lastDist;

  static double clamp(double d) {
    return BlueAim.clampDist(d);
  }

  static void begin(boolean max, float r) {
    mode = max ? 2 : 1;
    since = ClientState.now();
    radius = r;
    // A negative dist means it was never set, so only the first hold seeds it from blueHoldStart;
    // later holds start from the last scrolled distance.
    if (dist < 0) {
      dist = clamp(GojoModule.CONFIG.blueHoldStart);
    }
    // The distance is sent at every hold start, even when it has not changed since the previous
    // hold.
    send();
  }

  static void end() {
    mode = 0;
  }

  /** Hides the aim marker. */
  public static void clear() {
    mode = 0;
  }

  private static Technique.Slot slot() {
    return Technique.Slot.SKILL_1;
  }

  private static boolean held() {
    return QuateroClient.holding(slot());
  }

  public static boolean visible() {
    // Marker and HUD stay hidden for the first blueTapTicks of a hold, so a short tap shows
    // nothing.
    return mode != 0 && held() && ClientState.now() - since >= GojoModule.CONFIG.blueTapTicks;
  }

  /** Ends the preview when the key is released, the hold runs too long, or the player/technique is gone. */
  static void tick(class_310 mc) {
    if (mode == 0) {
      return;
    }
    if (mc.field_1724 == null || !GojoTechnique.ID.equals(ClientState.technique)) {
      mode = 0;
      return;
    }
    double el = ClientState.now() - since;
    // Read as (el > 2 && !held()) || el > cap: a release only ends the preview after 2 ticks, and
    // the second test ends it 10 ticks past blueHoldMaxTicks even while the key is still held.
    if (el > 2 && !held() || el > GojoModule.CONFIG.blueHoldMaxTicks + 10) {// hard cap
      mode = 0;
    }
  }

  /**
   * Scroll adjusts the hold distance; the new value is sent to the server when it changes.
   */
  public static boolean scroll(double amount) {
    if (mode == 0 || !held()) {
      return false;
    }
    double before = dist;
    // Each scroll moves at least 1 in the scroll direction: 0.5 becomes 1, -3 moves 3 closer, then
    // the result is clamped. A zero amount leaves dist unchanged.
    dist = clamp(dist + Math.signum(amount) * Math.max(1, Math.abs(amount)));
    // Exact comparison on purpose: a step that the clamp holds at a bound leaves dist equal, so
    // nothing is sent.
    if (dist != before) {
      send();
    }
    return true;
  }

  private static void send() {
    class_2540 b = PacketByteBufs.create();
    b.writeFloat((float) dist);
    ClientPlayNetworking.send(BlueAim.DIST, b);
  }

  static void render(class_4587 ms, class_4184 cam, float td) {
    class_310 mc = class_310.method_1551();
    class_746 p = mc.field_1724;
    if (!visible() || p == null || mc.field_1687 == null) {
      return;
    }

    class_243 eye = p.method_5836(td);
    class_243 dir = p.method_5828(td);
    boolean max = mode == 2;
    class_243 pt = BlueAim.holdPoint(mc.field_1687, p, eye, dir, dist, max);
    lastPoint = pt;
    lastDist = dist;
    double t = ClientState.time(td);

    // the core breathes slightly
    float pulse = 1 + 0.06F * class_3532.method_15374((float) (t * 0.35));

    // Geometry is built relative to the camera, which keeps vertex floats small far from the world
    // origin.
    class_243 c = pt.method_1020(cam.method_19326());
    // legacy look: custom shader unless a shader pack is active or the shader is missing
    boolean oldGfx = SkillBreak.on("oldblue") || SkillBreak.on("oldmarker")
        || SkillBreak.on("oldshader");
    boolean usePack = !oldGfx || PostFx.shaderPack() || SHADER == null;

    var m = new Mesh(ms, cam.method_19326(), pt, usePack);
    // With the pulse the core radius swings by at most 6%, e.g. 0.32 gives about 0.30 to 0.34.
    float br = (max ? 0.55F : 0.32F) * pulse;// core radius
    m.sphere(c, br, 10, 16, 0xE0C8E4FF);
    float spin = (float) (t * 0.08);
    if (oldGfx) {
      // two tilted rings spinning around the core
      Vector3f axisA = new Vector3f((float) Math.cos(spin), 0.35F, (float) Math.sin(spin)).normalize();
      Vector3f axisB = new Vector3f((float) -Math.sin(spin * 0.7F), 1.0F,
          (float) Math.cos(spin * 0.7F) * 0.4F).normalize();
      m.torus(c, axisA, br * 2.3F, br * 0.13F, 40, 8, 0xD04FA8FF);
      m.torus(c, axisB, br * 2.9F, br * 0.09F, 44, 8, 0xA07BC4FF);
    } else {
      // orbiting satellite orbs
      m.sphere(c.method_1031(Math.cos(spin) * br * 2.3, Math.sin(spin * 0.5) * br * 0.8,
          Math.sin(spin) * br * 2.3), br * 0.32F, 6, 10, 0xD04FA8FF);
    }
    if (!oldGfx) {
      m.sphere(c.method_1031(-Math.sin(spin * 0.7) * br * 2.9, Math.cos(spin * 0.7) * br * 1.1,
          Math.cos(spin * 0.7) * br * 1.2), br * 0.26F, 6, 10, 0xA07BC4FF);
    }
    // faint shell showing the interaction radius
    m.sphere(c, radius, 16, 28, 0x302A6CFF);
    // drop line and ground disc when there is a floor noticeably below the point
    class_3965 below = mc.field_1687.method_17742(new class_3959(pt, pt.method_1031(0, -32, 0),
        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
    // Needs a block hit within 32 below and a floor more than 1.2 core radii down, e.g. 0.384 for
    // br 0.32, so the line is not drawn when the core rests near the ground.
    if (below.method_17783() != class_239.class_240.field_1333
        && pt.field_1351 - below.method_17784().field_1351 > br * 1.2) {
      class_243 b = below.method_17784().method_1020(cam.method_19326());
      // The line runs from just above the floor to the bottom of the core sphere.
      m.cylinder(b.method_1031(0, 0.02, 0), c.method_1031(0, -br, 0), 0.04F, 8, 0x904FA8FF);// drop line
      m.ellipsoid(b.method_1031(0, 0.05, 0), 0.45F, 0.07F, 8, 16, 0xB04FA8FF);// flattened ground disc
    }
    m.draw(t);
    lastQuads = m.quads;
    frames++;
  }

  /** Quad accumulator that batches the marker geometry into a single draw call. */
  @Environment(EnvType.CLIENT)
  private static final class Mesh {
    final Matrix4f pm;
    final Matrix3f nm;
    final class_243 camPos;
    final boolean pack;
    final class_287 bb;
    int quads;

    Mesh(class_4587 ms, class_243 camPos, class_243 at, boolean pack) {
      pm = ms.method_23760().method_23761();
      nm = ms.method_23760().method_23762();
      this.camPos = camPos;
      this.pack = pack;
      bb = class_289.method_1348().method_1349();
      // The vertex format must match v(): position and colour on the pack route, plus a normal
      // only when pack is false.
      bb.method_1328(class_293.class_5596.field_27382, pack ? class_290.field_1576 : class_290.field_29337);// the custom
                                                                           // shader also needs normals
    }

    /**
     * Emits one vertex. On the pack route the colour and alpha are shaded by the view angle (brighter towards the
     * silhouette); otherwise the normal is passed on for the custom shader.
     */
    void v(double x, double y, double z, float nx, float ny, float nz, int argb) {
      // Alpha uses an unsigned shift so a top byte of 0x80 or more does not turn negative.
      int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
      if (pack) {
        double len = Math.sqrt(x * x + y * y + z * z);
        // Vertices are camera-relative, so the position is also the view ray; ndotv is the
        // absolute cosine to the normal, with a guard for a vertex at the eye.
        float ndotv = len < 1.0E-4 ? 1 : (float) Math.abs((x * nx + y * ny + z * nz) / len);
        float f = (1 - ndotv) * (1 - ndotv);// grows towards the silhouette
        // Brightness runs from 0.35 facing the viewer to 1.75 at the edge, capped at 255 per
        // channel; alpha runs from 25% to 100%.
        float k = 0.35f + 1.4f * f;
        bb.method_22918(pm, (float) x, (float) y, (float) z).method_1336(
            Math.min(255, (int) (r * k)), Math.min(255, (int) (g * k)), Math.min(255, (int) (b * k)),
            (int) (a * (0.25f + 0.75f * f))).method_1344();
      } else {
        bb.method_22918(pm, (float) x, (float) y, (float) z).method_1336(r, g, b, a).method_23763(nm, nx, ny, nz).method_1344();
      }
    }

    /** UV sphere of radius r centred at c. */
    void sphere(class_243 c, float r, int seg, int rings, int argb) {
      for (int i = 0; i < seg; i++) {
        for (int j = 0; j < rings; j++) {
          float[][] q = {sph(i, j, seg, rings), sph(i + 1, j, seg, rings), sph(i + 1, j + 1, seg, rings), sph(i, j + 1, seg, rings)};
          for (var n : q) {
            v(c.field_1352 + n[0] * r, c.field_1351 + n[1] * r, c.field_1350 + n[2] * r, n[0], n[1], n[2], argb);
          }
          quads++;
        }
      }
    }

    /** Flattened ellipsoid with horizontal radius r and vertical radius h. */
    void ellipsoid(class_243 c, float r, float h, int seg, int rings, int argb) {
      for (int i = 0; i < seg; i++) {
        for (int j = 0; j < rings; j++) {
          float[][] q = {sph(i, j, seg, rings), sph(i + 1, j, seg, rings), sph(i + 1, j + 1, seg, rings), sph(i, j + 1, seg, rings)};
          for (var n : q) {
            v(c.field_1352 + n[0] * r, c.field_1351 + n[1] * h, c.field_1350 + n[2] * r, n[0], n[1], n[2], argb);
          }
          quads++;
        }
      }
    }

    private static float[] sph(int i, int j, int seg, int rings) {
      // th spans pole to pole over 0..π and ph the full circle; the result is a unit vector, used
      // both as the normal and, scaled by r, as the offset.
      double th = Math.PI * i / seg, ph = 2 * Math.PI * j / rings;
      return new float[]{(float) (Math.sin(th) * Math.cos(ph)), (float) Math.cos(th), (float) (Math.sin(th) * Math.sin(ph))};
    }

    /**
     * Torus around the given axis with ring radius R and tube radius tube.
     */
    void torus(class_243 c, Vector3f axis, float R, float tube, int maj, int min, int argb) {
      // The helper axis is chosen away from the torus axis, so the cross product is never near
      // zero; ux and uy then span the ring plane.
      var ux = new Vector3f(Math.abs(axis.y) < 0.9f ? 0 : 1, Math.abs(axis.y) < 0.9f ? 1 : 0, 0).cross(axis).normalize();
      var uy = new Vector3f(axis).cross(ux).normalize();
      for (int i = 0; i < maj; i++) {
        for (int j = 0; j < min; j++) {
          int[][] uv = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
          for (var e : uv) {
            double a = 2 * Math.PI * e[0] / maj, b = 2 * Math.PI * e[1] / min;
            var ring = new Vector3f(ux).mul((float) Math.cos(a)).add(new Vector3f(uy).mul((float) Math.sin(a)));
            var nrm = new Vector3f(ring).mul((float) Math.cos(b)).add(new Vector3f(axis).mul((float) Math.sin(b)));
            var p = new Vector3f(ring).mul(R).add(new Vector3f(nrm).mul(tube));
            v(c.field_1352 + p.x, c.field_1351 + p.y, c.field_1350 + p.z, nrm.x, nrm.y, nrm.z, argb);
          }
          quads++;
        }
      }
    }

    /** Thin open cylinder from a to b. */
    void cylinder(class_243 a, class_243 b, float r, int seg, int argb) {
      Vector3f axisV = new Vector3f((float) (b.field_1352 - a.field_1352), (float) (b.field_1351 - a.field_1351), (float) (b.field_1350 - a.field_1350));
      // A zero-length segment cannot be normalized, so nothing is emitted.
      if (axisV.lengthSquared() < 1.0E-6) {
        return;// degenerate segment
      }
      axisV.normalize();
      Vector3f ux = new Vector3f(Math.abs(axisV.y) < 0.9f ? 0 : 1, Math.abs(axisV.y) < 0.9f ? 1 : 0, 0).cross(axisV).normalize();
      Vector3f uy = new Vector3f(axisV).cross(ux).normalize();
      for (int i = 0; i < seg; i++) {
        double b0 = 2 * Math.PI * i / seg, b1 = 2 * Math.PI * (i + 1) / seg;
        Vector3f n0 = new Vector3f(ux).mul((float) Math.cos(b0)).add(new Vector3f(uy).mul((float) Math.sin(b0)));
        Vector3f n1 = new Vector3f(ux).mul((float) Math.cos(b1)).add(new Vector3f(uy).mul((float) Math.sin(b1)));
        v(a.field_1352 + n0.x * r, a.field_1351 + n0.y * r, a.field_1350 + n0.z * r, n0.x, n0.y, n0.z, argb);
        v(b.field_1352 + n0.x * r, b.field_1351 + n0.y * r, b.field_1350 + n0.z * r, n0.x, n0.y, n0.z, argb);
        v(b.field_1352 + n1.x * r, b.field_1351 + n1.y * r, b.field_1350 + n1.z * r, n1.x, n1.y, n1.z, argb);
        v(a.field_1352 + n1.x * r, a.field_1351 + n1.y * r, a.field_1350 + n1.z * r, n1.x, n1.y, n1.z, argb);
        quads++;
      }
    }

    void draw(double t) {
      RenderSystem.enableBlend();
      // Depth is tested but not written and culling is off, so overlapping translucent shells and
      // their back faces all stay visible.
      RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);// additive
      RenderSystem.enableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      if (pack) {
        RenderSystem.setShader(class_757::method_34540);
      } else {
        Shaders.set(BlueAimView.SHADER, "Time", (float) t);
        RenderSystem.setShader(() -> BlueAimView.SHADER);
      }
      // Everything accumulated in this Mesh goes out in this single draw call.
      class_286.method_43433(bb.method_1326());
      RenderSystem.enableCull();
      RenderSystem.depthMask(true);
      RenderSystem.defaultBlendFunc();
      if (!SkillBreak.on("oldblue") && !SkillBreak.on("oldmarker")) {
        RenderSystem.disableBlend();
      }
    }
  }

  /**
   * HUD line below the crosshair showing the current hold distance.
   */
  static void hud(class_332 g, float td) {
    if (!visible()) {
      return;
    }

    class_327 font = class_310.method_1551().field_1772;
    int gw = g.method_51421(), gh = g.method_51443();
    // The distance is shown rounded to a whole number.
    String txt = class_2561.method_43469("hud.quatero.blue.hold", new Object[]{(int) Math.round(dist)}).getString();
    g.method_25303(font, txt, gw / 2 - font.method_1727(txt) / 2, gh / 2 + 14, 0xFF9CC8FF);
  }
}
