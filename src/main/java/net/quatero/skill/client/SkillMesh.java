/*
 * Emits textured, coloured, lit quads into a vertex buffer for client-side skill effects. The
 * shape methods (sphere, prism, cube, tile) compute world-space corners and normals and pass each
 * corner to vert, which subtracts the camera position, applies the model and normal matrices and
 * closes the vertex. Colour is shared mutable state: param stores the current colour and, in
 * fallback mode, derives a substitute colour from the two palette colours, so it must be called
 * before the shapes it should tint. Every emitted quad increments the quads counter.
 */
package net.quatero.skill.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_3532;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** 術式ジオメトリ用のメッシュ発行ユーティリティ。 */
@Environment(EnvType.CLIENT)
public final class SkillMesh {
   final class_287 buf;
   final org.joml.Matrix4f model;
   final org.joml.Matrix3f normal;
   /**
    * Subtracted from every vertex, so callers pass world coordinates and the buffer receives
    * camera-relative ones.
    */
   final class_243 cam;
   final int mode;
   /**
    * When set, vert writes the derived fr..fa colour instead of pr..pa; mode 4 derives it by
    * copying the raw parameters, any other mode by blending the palette.
    */
   final boolean fallback;
   /**
    * Read at indices 0..2 as red, green, blue whenever fallback is on and mode is not 4, so each
    * array needs at least three entries.
    */
   final float[] colorA;
   final float[] colorB;
   /**
    * Chooses the fallback alpha scale: 1 keeps 0.6 of the requested alpha, any other value keeps
    * 0.5.
    */
   final int blend;
   /**
    * Incremented once per four vert calls, directly in quad, sphere and prism; cube and tile count
    * through quad.
    */
   int quads;
   /**
    * Requested colour as last given to param; it is clamped to 0..1 only when written to the
    * buffer.
    */
   float pr = 1.0F;
   float pg = 1.0F;
   float pb = 1.0F;
   float pa = 1.0F;
   /**
    * Fallback colour derived by param; it only changes while fallback is on.
    */
   private float fr = 1.0F;
   private float fg = 1.0F;
   private float fb = 1.0F;
   private float fa = 1.0F;

   SkillMesh(
      class_287 buf, org.joml.Matrix4f model, org.joml.Matrix3f normal, class_243 cam, int mode, boolean fallback, float[] colorA, float[] colorB, int blend
   ) {
      this.buf = buf;
      this.model = model;
      this.normal = normal;
      this.cam = cam;
      this.mode = mode;
      this.fallback = fallback;
      this.colorA = colorA;
      this.colorB = colorB;
      this.blend = blend;
      // Resets to opaque white, which in palette fallback mode gives t = 1 and so starts the
      // fallback colour at colorA with scaled alpha.
      this.param(1.0F, 1.0F, 1.0F, 1.0F);
   }

   /**
    * Returns this so a shape call can be chained. In palette fallback mode r is a blend weight,
    * clamped to 0..1, mixing colorB at 0 toward colorA at 1, while g and b are ignored; r = 0.25
    * gives 0.75·colorB + 0.25·colorA.
    */
   public SkillMesh param(float r, float g, float b, float a) {
      this.pr = r;
      this.pg = g;
      this.pb = b;
      this.pa = a;
      if (this.fallback) {
         if (this.mode == 4) {
            this.fr = r;
            this.fg = g;
            this.fb = b;
            this.fa = a;
         } else {
            float t = class_3532.method_15363(r, 0.0F, 1.0F);
            this.fr = this.colorB[0] * (1.0F - t) + this.colorA[0] * t;
            this.fg = this.colorB[1] * (1.0F - t) + this.colorA[1] * t;
            this.fb = this.colorB[2] * (1.0F - t) + this.colorA[2] * t;
            // For a = 1 this gives 0.6 with blend 1 and 0.5 otherwise; vert clamps it again before
            // writing.
            this.fa = a * (this.blend == 1 ? 0.6F : 0.5F);
         }
      }

      return this;
   }

   /**
    * Writes one whole vertex as position, texture coordinates, colour, normal, then ends it; the
    * buffer takes the elements in that order. Positions are narrowed to float only after the
    * camera subtraction, so far-off world coordinates keep their precision.
    */
   void vert(double x, double y, double z, float u, float v, double nx, double ny, double nz) {
      this.buf
         .method_22918(
            this.model,
            (float)(x - this.cam.field_1352),
            (float)(y - this.cam.field_1351),
            (float)(z - this.cam.field_1350)
         )
         .method_22913(u, v);
      if (this.fallback) {
         // Only alpha is clamped here; the fallback RGB values are written as param computed them.
         this.buf.method_22915(this.fr, this.fg, this.fb, class_3532.method_15363(this.fa, 0.0F, 1.0F));
      } else {
         this.buf
            .method_22915(
               class_3532.method_15363(this.pr, 0.0F, 1.0F),
               class_3532.method_15363(this.pg, 0.0F, 1.0F),
               class_3532.method_15363(this.pb, 0.0F, 1.0F),
               class_3532.method_15363(this.pa, 0.0F, 1.0F)
            );
      }

      // The normal goes through the normal matrix; the last call closes this vertex so the next
      // vert starts a fresh one.
      this.buf.method_23763(this.normal, (float)nx, (float)ny, (float)nz).method_1344();
   }

   /**
    * The colour set here stays in effect for later vert calls, because param stores it.
    */
   void vertP(double x, double y, double z, float u, float v, double nx, double ny, double nz, float r, float g, float b, float a) {
      this.param(r, g, b, a);
      this.vert(x, y, z, u, v, nx, ny, nz);
   }

   /**
    * Corners are emitted in the given order with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) and one
    * flat normal, so the caller's corner order decides the winding.
    */
   void quad(class_243 c0, class_243 c1, class_243 c2, class_243 c3, class_243 n, float u0, float v0, float u1, float v1) {
      this.vert(c0.field_1352, c0.field_1351, c0.field_1350, u0, v0, n.field_1352, n.field_1351, n.field_1350);
      this.vert(c1.field_1352, c1.field_1351, c1.field_1350, u1, v0, n.field_1352, n.field_1351, n.field_1350);
      this.vert(c2.field_1352, c2.field_1351, c2.field_1350, u1, v1, n.field_1352, n.field_1351, n.field_1350);
      this.vert(c3.field_1352, c3.field_1351, c3.field_1350, u0, v1, n.field_1352, n.field_1351, n.field_1350);
      this.quads++;
   }

   /**
    * Builds an ellipsoid of rings × seg quads, latitude from -π/2 to π/2 and longitude from 0 to
    * 2π. With rings = 2 and seg = 4 the latitudes are -π/2, 0, π/2 and longitude steps by π/2,
    * giving 8 quads whose polar corners meet at the poles. Zero rings or seg emits nothing.
    */
   public void sphere(class_243 c, double rx, double ry, double rz, int seg, int rings) {
      for (int i = 0; i < rings; i++) {
         double a0 = Math.PI * (double)i / (double)rings - Math.PI / 2;
         double a1 = Math.PI * (double)(i + 1) / (double)rings - Math.PI / 2;

         for (int s = 0; s < seg; s++) {
            double b0 = (Math.PI * 2) * (double)s / (double)seg;
            double b1 = (Math.PI * 2) * (double)(s + 1) / (double)seg;
            class_243[] p = new class_243[4];
            class_243[] n = new class_243[4];
            double[][] ang = new double[][]{{a0, b0}, {a0, b1}, {a1, b1}, {a1, b0}};

            for (int k = 0; k < 4; k++) {
               double ca = Math.cos(ang[k][0]);
               double sa = Math.sin(ang[k][0]);
               double cb = Math.cos(ang[k][1]);
               double sb = Math.sin(ang[k][1]);
               double nxx = ca * cb;
               double nyy = sa;
               double nzz = ca * sb;
               p[k] = new class_243(c.field_1352 + nxx * rx, c.field_1351 + nyy * ry, c.field_1350 + nzz * rz);
               // Dividing the unit direction by each radius and normalizing gives the ellipsoid's
               // surface normal; the 1e-4 floor avoids dividing by zero when a radius is flat.
               n[k] = new class_243(nxx / Math.max(rx, 1.0E-4), nyy / Math.max(ry, 1.0E-4), nzz / Math.max(rz, 1.0E-4)).method_1029();
            }

            // u follows longitude and v follows latitude, each spanning 0..1 over the whole
            // surface.
            float u0 = (float)s / (float)seg;
            float u1 = (float)(s + 1) / (float)seg;
            float v0 = (float)i / (float)rings;
            float v1 = (float)(i + 1) / (float)rings;
            this.vert(p[0].field_1352, p[0].field_1351, p[0].field_1350, u0, v0, n[0].field_1352, n[0].field_1351, n[0].field_1350);
            this.vert(p[1].field_1352, p[1].field_1351, p[1].field_1350, u1, v0, n[1].field_1352, n[1].field_1351, n[1].field_1350);
            this.vert(p[2].field_1352, p[2].field_1351, p[2].field_1350, u1, v1, n[2].field_1352, n[2].field_1351, n[2].field_1350);
            this.vert(p[3].field_1352, p[3].field_1351, p[3].field_1350, u0, v1, n[3].field_1352, n[3].field_1351, n[3].field_1350);
            this.quads++;
         }
      }
   }

   public void sphere(class_243 c, double r, int seg, int rings) {
      this.sphere(c, r, r, r, seg, rings);
   }

   /**
    * Builds only the side walls of a tapered prism, a cone when rTip is 0, from base to tip = base
    * + dir·len, with no end caps.
    */
   public void prism(class_243 base, class_243 dir, double len, double rBase, double rTip, int sides) {
      // Crossing dir with the X axis when it is nearly vertical (|y| > 0.9), otherwise with the Y
      // axis, keeps the cross product away from zero; side and up then form a unit basis around
      // the axis.
      class_243 side = dir.method_1036(Math.abs(dir.field_1351) > 0.9 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0)).method_1029();
      class_243 up = dir.method_1036(side).method_1029();
      class_243 tip = base.method_1019(dir.method_1021(len));

      for (int i = 0; i < sides; i++) {
         double a0 = (Math.PI * 2) * (double)i / (double)sides;
         double a1 = (Math.PI * 2) * (double)(i + 1) / (double)sides;
         class_243 r0 = side.method_1021(Math.cos(a0)).method_1019(up.method_1021(Math.sin(a0)));
         class_243 r1 = side.method_1021(Math.cos(a1)).method_1019(up.method_1021(Math.sin(a1)));
         // Normal at the middle of each face: the averaged radial direction tilted along dir by
         // the radius slope (rBase − rTip)/len, with len floored at 0.001. For rBase = 1, rTip =
         // 0, len = 1 and a unit dir, the tilt is 45° toward the tip.
         class_243 n = r0.method_1019(r1).method_1029().method_1019(dir.method_1021((rBase - rTip) / Math.max(len, 0.001))).method_1029();
         class_243 b0 = base.method_1019(r0.method_1021(rBase));
         class_243 b1 = base.method_1019(r1.method_1021(rBase));
         class_243 t1 = tip.method_1019(r1.method_1021(rTip));
         class_243 t0 = tip.method_1019(r0.method_1021(rTip));
         // u runs from 0 at the base to 1 at the tip; v runs around the sides from 0 to 1.
         float v0 = (float)i / (float)sides;
         float v1 = (float)(i + 1) / (float)sides;
         this.vert(b0.field_1352, b0.field_1351, b0.field_1350, 0.0F, v0, n.field_1352, n.field_1351, n.field_1350);
         this.vert(b1.field_1352, b1.field_1351, b1.field_1350, 0.0F, v1, n.field_1352, n.field_1351, n.field_1350);
         this.vert(t1.field_1352, t1.field_1351, t1.field_1350, 1.0F, v1, n.field_1352, n.field_1351, n.field_1350);
         this.vert(t0.field_1352, t0.field_1351, t0.field_1350, 1.0F, v0, n.field_1352, n.field_1351, n.field_1350);
         this.quads++;
      }
   }

   /**
    * Draws a cube of half-size h centred on c and rotated by yaw and pitch, as six faces through
    * quad. ax0 is the yaw direction in the horizontal plane, ax1 is unit length and perpendicular
    * to ax0 (their dot product cancels to zero), and ax2 completes the frame.
    */
   public void cube(class_243 c, double h, double yaw, double pitch) {
      double cy = Math.cos(yaw);
      double sy = Math.sin(yaw);
      double cp = Math.cos(pitch);
      double sp = Math.sin(pitch);
      class_243 ax0 = new class_243(cy, 0.0, sy);
      class_243 ax1 = new class_243(-sy * sp, cp, cy * sp);
      class_243 ax2 = ax0.method_1036(ax1).method_1029();
      class_243[] ax = new class_243[]{ax0, ax1, ax2};

      // Each face centre is c ± axis·h, its corners span the next two axes in cyclic order, and
      // its normal is the axis times the sign.
      for (int axis = 0; axis < 3; axis++) {
         for (int sign = -1; sign <= 1; sign += 2) {
            class_243 n = ax[axis].method_1021((double)sign);
            class_243 u = ax[(axis + 1) % 3];
            class_243 v = ax[(axis + 2) % 3];
            class_243 fc = c.method_1019(n.method_1021(h));
            class_243 p00 = fc.method_1020(u.method_1021(h)).method_1020(v.method_1021(h));
            class_243 p10 = fc.method_1019(u.method_1021(h)).method_1020(v.method_1021(h));
            class_243 p11 = fc.method_1019(u.method_1021(h)).method_1019(v.method_1021(h));
            class_243 p01 = fc.method_1020(u.method_1021(h)).method_1019(v.method_1021(h));
            this.quad(p00, p10, p11, p01, n, 0.0F, 0.0F, 1.0F, 1.0F);
         }
      }
   }

   /**
    * Thickens a flat quad into six quads: a front face facing n, a back face pushed thickness
    * along -n, and four edge strips joining them.
    */
   public void tile(class_243 c0, class_243 c1, class_243 c2, class_243 c3, class_243 n, double thickness) {
      class_243 back = n.method_1021(-thickness);
      class_243 d0 = c0.method_1019(back);
      class_243 d1 = c1.method_1019(back);
      class_243 d2 = c2.method_1019(back);
      class_243 d3 = c3.method_1019(back);
      this.quad(c0, c1, c2, c3, n, 0.0F, 0.0F, 1.0F, 1.0F);
      // The reversed corners with flipped v give each back corner the same UV as the front corner
      // in front of it; d0 gets (0,0) like c0.
      this.quad(d3, d2, d1, d0, n.method_1021(-1.0), 0.0F, 1.0F, 1.0F, 0.0F);
      class_243[] a = new class_243[]{c0, c1, c2, c3};
      class_243[] b = new class_243[]{d0, d1, d2, d3};

      for (int i = 0; i < 4; i++) {
         class_243 e0 = a[i];
         class_243 e1 = a[(i + 1) % 4];
         // The edge direction crossed with n gives the strip normal, so its outward sense depends
         // on the winding of c0..c3; the strips sample only a 0.02 band of the texture in v.
         class_243 ne = e1.method_1020(e0).method_1036(n).method_1029();
         this.quad(e0, e1, b[(i + 1) % 4], b[i], ne, 0.0F, 0.0F, 1.0F, 0.02F);
      }
   }
}
