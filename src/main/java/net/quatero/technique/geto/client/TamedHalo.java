/*
 * Draws halos over tamed spirits each frame. render walks the world's entity list and classifies
 * each entity with who as 1 (own), 2 (party) or 0 (skip). It drops any entity beyond RANGE of the
 * camera. For the rest it appends two tori and three beads to one Mesh, created lazily and using
 * camera-relative coordinates. Mesh.draw then submits the batch with additive blending, and render
 * stores per-frame counts in the public static counters.
 */
package net.quatero.technique.geto.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.survival.client.PartyClient;

/**
 * Draws a glowing halo over tamed spirits: the player's own spirits in one colour,
 * party members' spirits in another, depending on the tamed-marker setting.
 */
@Environment(EnvType.CLIENT)
public final class TamedHalo {
    private TamedHalo() {}

    /**
     * Packed as ARGB, matching the shifts that unpack it in Mesh.v.
     */
    private static final int OWN = 0xC8A77BFF;
    private static final int PARTY = 0xC06CE0D0;
    /**
     * Compared squared against squared distance, so the limit is 2304 and no square root is
     * needed.
     */
    private static final double RANGE = 48.0;

    /**
     * Written only by render; frames grows only on frames where a mesh was actually drawn.
     */
    public static int frames, lastOwn, lastParty, lastQuads;

    /**
     * Runs the entity checks before the owner lookup and the setting. With csmTamedMarker at 1,
     * only spirits owned by me return 1; with 2 or more, party-owned spirits return 2 as well. A
     * party member's spirit under setting 1 returns 0.
     */
    public static int who(net.minecraft.class_1297 e, java.util.UUID me) {
        if (!(e instanceof net.minecraft.class_1309 living) || !living.method_5805() || living.method_5767())
            return 0;
        if (living.method_5782())
            return 0;
        java.util.UUID owner = net.quatero.jujutsu.Spirits.ownerOf(living);
        if (owner == null) return 0;
        int sense = Quatero.CONFIG.csmTamedMarker;
        if (sense <= 0) return 0;
        // Checked before the party scan, so your own spirit counts as 1 even while you are in a
        // party.
        if (owner.equals(me)) return 1;
        // Linear scan of the member list, done once per owned spirit per frame.
        if (sense >= 2 && PartyClient.inParty())
            for (PartyClient.Member m : PartyClient.members)
                if (m.id().equals(owner)) return 2;
        return 0;
    }

    static void render(net.minecraft.class_4587 ms, net.minecraft.class_4184 cam, float td) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Both the level and the player must exist; the player's UUID is read next.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (Quatero.CONFIG.csmTamedMarker <= 0 || ClientState.cine) return;
        java.util.UUID me = mc.field_1724.method_5667();
        net.minecraft.class_243 c0 = cam.method_19326();
        Mesh mesh = null;
        boolean firstPass = true;
        int own = 0, party = 0;
        // One time value drives the pulse, bob, tilt and bead orbit, so they stay in step within a
        // frame.
        double t = ClientState.time(td);
        for (net.minecraft.class_1297 e : mc.field_1687.method_18112()) {
            int kind = who(e, me);
            if (kind == 0) continue;
            net.minecraft.class_243 p = e.method_30950(td);
            if (p.method_1025(c0) > RANGE * RANGE) continue;
            // Creating the mesh on first match means no buffer is begun on frames with no
            // qualifying spirit.
            if (mesh == null) {
                mesh = new Mesh(ms, firstPass);
                // Slow, shallow brightness pulse.
                mesh.glow = 0.9f + 0.1f * net.minecraft.class_3532.method_15374((float) (t * 0.08));
            }
            // The halo sits over the spirit's own girth, with a floor so it reads on
            // the smallest mob and a ceiling so it does not swallow a giant.
            float r = net.minecraft.class_3532.method_15363(e.method_17681() * 0.45f, 0.28f, 1.1f);
            // Places the halo above the top of the bounding box. For height 2, 2 × 0.08 = 0.16 is
            // raised to the 0.18 floor, so the centre is 2.18 above the feet. For width 0.6, r =
            // 0.27 is raised to 0.28.
            double cy = p.field_1351 + e.method_17682() + net.minecraft.class_3532.method_15363(e.method_17682() * 0.08f, 0.18f, 0.45f);
            // Gentle vertical bob, phase-offset per entity.
            float bob = 0.04f * net.minecraft.class_3532.method_15374((float) (t * 0.09 + e.method_5628() * 1.7));
            // Camera-relative offsets keep the float vertex values small, and the pose matrix is
            // applied without adding the camera translation again.
            net.minecraft.class_243 off = new net.minecraft.class_243(
                    p.field_1352 - c0.field_1352, cy + bob - c0.field_1351, p.field_1350 - c0.field_1350);
            int color = kind == 1 ? OWN : PARTY;
            // The ring axis wobbles slightly around vertical.
            float tilt = 0.12f * net.minecraft.class_3532.method_15374((float) (t * 0.05 + e.method_5628()));
            org.joml.Vector3f axis = new org.joml.Vector3f(tilt, 1f, tilt * 0.6f).normalize();
            // Tube thickness scales with the radius but has a floor: r = 0.28 gives 0.0196, which
            // is raised to 0.022.
            float tier = Math.max(0.022f, r * 0.070f);
            // Main ring plus a thinner, fainter inner ring.
            mesh.torus(off, axis, r, tier, 36, 6, color);
            // Keeps the ring's RGB and replaces its alpha with 0x60.
            mesh.torus(off, axis, r * 0.82f, tier * 0.45f, 32, 5, (color & 0x00FFFFFF) | 0x60000000);
            // u and w span the ring plane. The axis's unnormalized y component is 1, so it never
            // lies along x and the cross product is never zero.
            org.joml.Vector3f u = new org.joml.Vector3f(1f, 0f, 0f).cross(axis).normalize();
            org.joml.Vector3f w = new org.joml.Vector3f(axis).cross(u).normalize();
            for (int k = 0; k < 3; k++) {
                // Three beads 120° apart, with a phase shifted by e.method_5628() so neighbouring
                // spirits' beads are not aligned; OR-ing 0xFF000000 forces full alpha.
                double a = t * 0.06 + k * Math.PI * 2 / 3 + e.method_5628();
                org.joml.Vector3f d = new org.joml.Vector3f(u).mul((float) Math.cos(a) * r)
                        .add(new org.joml.Vector3f(w).mul((float) Math.sin(a) * r));
                // Three opaque beads orbiting along the ring.
                mesh.sphere(off.method_1031(d.x, d.y, d.z), tier * 1.9f, 5, 8, color | 0xFF000000);
            }
            if (kind == 1) own++;
            else party++;
        }
        // Updated even when nothing qualified, so stale counts from a previous frame are cleared.
        lastOwn = own;
        lastParty = party;
        // With no mesh there is nothing to draw, and frames is not incremented.
        if (mesh == null) { lastQuads = 0; return; }
        mesh.draw(t);
        lastQuads = mesh.quads;
        frames++;
    }

    /** One translucent quad batch, built and drawn once per frame. */
    @Environment(EnvType.CLIENT)
    private static final class Mesh {
        /**
         * The matrices are captured once from the stack's current entry, so every vertex in the
         * batch shares that pose.
         */
        final org.joml.Matrix4f pm; final org.joml.Matrix3f nm; int quads;
        final boolean pack; final net.minecraft.class_287 bb;
        /**
         * Begins a quad-mode buffer whose vertex format depends on pack; v must write exactly the
         * elements of that format.
         */
        Mesh(net.minecraft.class_4587 ms, boolean first) {
            this.pm = ms.method_23760().method_23761();
            this.nm = ms.method_23760().method_23762();
            this.pack = first;
            this.bb = net.minecraft.class_289.method_1348().method_1349();
            this.bb.method_1328(net.minecraft.class_293.class_5596.field_27382,
                    pack ? net.minecraft.class_290.field_1576
                         : net.minecraft.class_290.field_29337);
        }
        void v(double x, double y, double z, float nx, float ny, float nz, int argb) {
            int a = argb >>> 24, rr = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, bb2 = argb & 0xFF;
            if (pack) {
                double len = Math.sqrt(x * x + y * y + z * z);
                // Shading baked into the vertex colour: surfaces seen edge-on from
                // the camera are brighter and more opaque than those facing it.
                float facing = len < 1.0E-4 ? 1f
                        : (float) Math.abs((x * nx + y * ny + z * nz) / len);
                // Edge-on (facing 0) gives core 1: colour × 1.65 × glow and alpha × 1.0. Face-on
                // (facing 1) gives core 0: colour × 0.45 × glow and alpha × 0.35.
                float core = (1f - facing) * (1f - facing);
                // Brightening can exceed 255, hence the Math.min clamps on each channel.
                float same = (0.45f + 1.20f * core) * glow;
                bb.method_22918(pm, (float) x, (float) y, (float) z)
                        .method_1336(Math.min(255, (int)(rr * same)), Math.min(255, (int)(gg * same)),
                                Math.min(255, (int)(bb2 * same)),
                                (int)(a * (0.35f + 0.65f * core))).method_1344();
            } else {
                bb.method_22918(pm, (float) x, (float) y, (float) z)
                        .method_1336(rr, gg, bb2, a).method_23763(nm, nx, ny, nz).method_1344();
            }
        }
        /**
         * Builds lat × lon quads whose normals equal their unit offsets; each bead is 5 × 8 = 40
         * quads.
         */
        void sphere(net.minecraft.class_243 c, float r, int lat, int lon, int argb) {
            for (int i = 0; i < lat; i++)
                for (int j = 0; j < lon; j++) {
                    float[][] q = {sph(i,j,lat,lon), sph(i+1,j,lat,lon), sph(i+1,j+1,lat,lon), sph(i,j+1,lat,lon)};
                    for (float[] n : q) v(c.field_1352 + n[0]*r, c.field_1351 + n[1]*r, c.field_1350 + n[2]*r, n[0], n[1], n[2], argb);
                    quads++;
                }
        }
        private static float[] sph(int i, int j, int lat, int lon) {
            // th runs from 0 to π from pole to pole and ph around the full circle, with y as the
            // polar axis.
            double th = Math.PI * i / lat, ph = Math.PI * 2 * j / lon;
            return new float[]{(float)(Math.sin(th)*Math.cos(ph)), (float)Math.cos(th), (float)(Math.sin(th)*Math.sin(ph))};
        }
        /**
         * Builds seg × sides quads. Per spirit this gives 216 for the main ring, 160 for the inner
         * ring and 120 for the beads, 496 in all.
         */
        void torus(net.minecraft.class_243 c, org.joml.Vector3f axis, float major, float tube,
                   int seg, int sides, int argb) {
            // Crosses the axis with y, or with x when the axis is within about 26° of y, so the
            // helper is never nearly parallel to the axis.
            org.joml.Vector3f u = new org.joml.Vector3f(Math.abs(axis.y) < 0.9f ? 0 : 1,
                    Math.abs(axis.y) < 0.9f ? 1 : 0, 0).cross(axis).normalize();
            org.joml.Vector3f w = new org.joml.Vector3f(axis).cross(u).normalize();
            for (int i = 0; i < seg; i++)
                for (int j = 0; j < sides; j++) {
                    // Index seg or sides lands at angle 2π, the same as 0, so the tube closes
                    // without a modulo.
                    int[][] q = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                    for (int[] g : q) {
                        double a = Math.PI * 2 * g[0] / seg, b = Math.PI * 2 * g[1] / sides;
                        org.joml.Vector3f ring = new org.joml.Vector3f(u).mul((float) Math.cos(a))
                                .add(new org.joml.Vector3f(w).mul((float) Math.sin(a)));
                        org.joml.Vector3f out = new org.joml.Vector3f(ring).mul((float) Math.cos(b))
                                .add(new org.joml.Vector3f(axis).mul((float) Math.sin(b)));
                        // Each point lies on the centre circle, pushed out by the tube radius
                        // along out, which is also its normal.
                        org.joml.Vector3f p = new org.joml.Vector3f(ring).mul(major)
                                .add(new org.joml.Vector3f(out).mul(tube));
                        v(c.field_1352 + p.x, c.field_1351 + p.y, c.field_1350 + p.z,
                                out.x, out.y, out.z, argb);
                    }
                    quads++;
                }
        }
        void draw(double th) {
            net.minecraft.class_5944 sh = com.mojang.blaze3d.systems.RenderSystem.getShader();
            // Additive blending for the draw; the previous blend state and shader
            // are restored afterwards.
            boolean was = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.blendFunc(
                    com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                    com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            // Depth testing stays on so terrain still hides halos, but depth writes are off so
            // overlapping translucent halos do not cut each other.
            com.mojang.blaze3d.systems.RenderSystem.depthMask(false);
            // Culling is off because the quads' winding is not made consistent, so both sides must
            // draw.
            com.mojang.blaze3d.systems.RenderSystem.disableCull();
            com.mojang.blaze3d.systems.RenderSystem.setShader(
                    net.minecraft.class_757::method_34540);
            // Submits every quad gathered this frame in one draw call.
            net.minecraft.class_286.method_43433(bb.method_1326());
            com.mojang.blaze3d.systems.RenderSystem.enableCull();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            if (!was) com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            if (sh != null)
                com.mojang.blaze3d.systems.RenderSystem.setShader(() -> sh);
        }
        /**
         * Set once by render before any vertex is written; it scales only the shaded colours.
         */
        float glow = 1f;
    }
}
