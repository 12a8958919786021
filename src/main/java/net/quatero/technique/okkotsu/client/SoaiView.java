/*
 * Draws one domain on the client. The constructor and onEvent read its packets, and on the first
 * renderStage call build bakes the ground sheet, crosses, small and giant blades, two ropes and
 * clouds into vertex buffers. Each frame renderStage then draws those buffers with transforms
 * driven by the open and end fractions. Events append Rise entries, which renderRises animates and
 * then drops once they age out. The single heightfield function hgt feeds the ground mesh, where
 * every object is placed, the rise positions and visibleFloor, so the floor the player stands on
 * matches the drawn terrain. close releases the baked buffers and nulls the fields, after which
 * the draw helpers skip them.
 */
package net.quatero.technique.okkotsu.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.ImbueLook;
import net.quatero.client.SureHitView;
import net.quatero.client.render.DomainSky;
import net.quatero.client.render.Draw;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.combat.Fb1230Break;
import net.quatero.technique.okkotsu.CopyNet;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_291;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_5944;
import net.minecraft.class_757;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client side of the domain: the baked stage geometry, its sky dome and the
 * blades that rise under struck targets.
 */
@Environment(EnvType.CLIENT)
public final class SoaiView extends ClientDomain {

    /**
     * Unit light direction. It goes to the sky shader as is, and drawVb and drawSmoke rotate a
     * copy of it into each draw's matrix space.
     */
    static final Vector3f SUN = new Vector3f(0.42f, 0.12f, 0.90f).normalize();
    /**
     * RGB triples in the 0 to 1 range, passed component by component to the sky shader's colour
     * uniforms.
     */
    static final float[] HORIZON = {1.00f, 0.40f, 0.14f}, MID = {0.28f, 0.045f, 0.08f}, ZENITH = {0.025f, 0.020f, 0.050f}, SUN_C = {1.00f, 0.42f, 0.16f};

    final int total;
    /**
     * Added to the locally measured time in age(), so a nonzero offset makes both fade-ins start
     * partway through.
     */
    final double ageOffset;
    final String flavor;
    /**
     * A value of -1 means the matching event has not arrived yet; end() returns 0 while endAt is
     * still negative.
     */
    double endAt = -1, endingAt = -1;
    /**
     * Length of the closing ramp in the units of ClientState.now(). It defaults to 12 and event 4
     * overwrites it.
     */
    int collapse = 12;

    /**
     * onEvent appends to this list, and renderRises replaces its contents every frame with only
     * the entries still alive.
     */
    final List<Rise> rises = new ArrayList<>();

    /**
     * Each buffer is null until build bakes it and again after close; drawVb and drawSmoke return
     * early on null.
     */
    @Nullable
    private class_291 ground, crosses, forest, rope, cloudVb;
    @Nullable private class_291 wallRope;
    /**
     * Set at the start of build, so renderStage bakes only once.
     */
    private boolean built;

    /**
     * The constructor reads two integers, a string and then a float that it throws away. The reads
     * must stay in this order so the buffer position lines up with what the sender wrote.
     */
    SoaiView(int id, UUID ownerId, class_243 st, float r, class_2540 b) {
        super(id, ownerId, st, r);
        total = b.method_10816();
        ageOffset = b.method_10816();
        flavor = b.method_19772();
        b.readFloat();
    }

    /**
     * Elapsed domain time, for example now 100, enter 90 and ageOffset 5 give 15.
     */
    double age() { return ClientState.now() - enter + ageOffset; }

    /**
     * Returns a new array on each call; drawVb sends it as the SkyC uniform.
     */
    float[] skyCol() { return new float[]{0.34f, 0.12f, 0.12f}; }

    @Override
    public void tick() {
    }

    @Override
    public void onEvent(int t, class_2540 b) {
        double now = ClientState.now();
        switch (t) {
            // This case reads a sure-hit batch: an art string, a count n, then n pairs of entity
            // id and position. Each hit is counted and audited. A living entity that ImbueLook.hit
            // accepts is only counted. Every other hit gets a Rise and, unless the theme is quiet,
            // an impact.
            case 0 -> {
                String art = b.method_19772();
                int n = b.method_10816();
                // An empty art string becomes a null theme instead of being parsed as an
                // identifier, and it also picks the fixed pink 0xFF6FA3 for the Rise below.
                class_2960 theme = art.isEmpty()
                        ? null
                        : class_2960.method_12829(art);
                for (int i = 0; i < n; i++) {
                    int id = b.method_10816();
                    class_243 at = CopyNet.readPos(b);
                    sureSeen++;
                    SureHitView.audit(at.field_1352, at.field_1351 + 0.1, at.field_1350,
                            1.0);
                    // Both conditions must hold; an entity that is missing or not living goes to
                    // the else branch with no ImbueLook check.
                    if (CopyFx.ent(id) instanceof class_1309 le
                            && ImbueLook
                            .hit(theme, le, (int) now)) imbuedSeen++;
                    else {
                        // Storing now as t0 is what renderRises measures the rise's age from.
                        rises.add(new Rise(at, now,
                                art.isEmpty() ? 0xFF6FA3 : CopyFx.theme(art),
                                false));
                        if (ImbueLook.quiet(theme))
                            quietSeen++;
                        else CopyImpact.spawn(at, 1.6f, true, null, false);
                    }
                }
            }
            // This case reads an entity id and an art string, then places a short pull Rise just
            // in front of the entity along its flattened look direction. drawsSeen counts the
            // event even when the entity cannot be found.
            case 1 -> {
                int id = b.method_10816();
                String art = b.method_19772();
                class_1297 e = CopyFx.ent(id);
                if (e != null) {
                    // Flattening keeps only the horizontal part of the look vector. Looking
                    // straight up or down leaves a squared length under 1e-4, so the constant
                    // vector is used instead of normalising a near-zero one; otherwise the offset
                    // is 0.6 blocks forward.
                    class_243 dir = e.method_5720().method_18805(1, 0, 1);
                    class_243 lift = dir.method_1027() < 1e-4
                            ? class_243.field_1353 : dir.method_1029().method_1021(0.6);
                    rises.add(new Rise(e.method_19538().method_1019(lift), now,
                            CopyFx.theme(art), true));
                }
                drawsSeen++;
            }
            // This case spawns a burst of 6 shards starting one block above the entity's position
            // and reaching one look-vector length further along.
            case 2 -> {
                class_1297 e = CopyFx.ent(b.method_10816());
                if (e != null) CopyFx.LIVE.add(new CopyFx.Shards(
                        e.method_19538().method_1031(0, 1, 0), e.method_19538().method_1031(0, 1, 0)
                                .method_1019(e.method_5720()), now, 6));
            }
            // Only records the time; end() is driven by endAt, which event 4 sets.
            case 3 -> endingAt = now;
            // The first integer is read and discarded so that the collapse length that follows is
            // read from the right place.
            case 4 -> {
                b.method_10816();
                collapse = b.method_10816();
                endAt = now;
            }
            // Unknown event types leave their payload unread.
            default -> { }
        }
    }

    /**
     * Closing fraction. It is 0 before event 4, then rises linearly to 1 over collapse units; for
     * example, 6 units after the event with collapse 12 gives 0.5.
     */
    float end() {
        return endAt < 0 ? 0
                : (float) class_3532.method_15350((ClientState.now() - endAt)
                / Math.max(1, collapse), 0, 1);
    }

    /**
     * Opening fraction that reaches 1 after 8 units of age(); renderSky uses its own 6-unit ramp
     * instead.
     */
    float open() { return (float) class_3532.method_15350(age() / 8.0, 0, 1); }

    /**
     * A single shared value that fogColor returns on every call.
     */
    static final class_243 FOG = new class_243(0.20, 0.07, 0.09);

    @Override
    public class_243 fogColor() {
        return FOG;
    }

    @Override
    @Nullable
    public class_243 skyColor() {
        // Builds a new vector on each call.
        return new class_243(0.16, 0.05, 0.08);
    }

    /** Mutes the background music while the domain is up. */
    @Override
    public boolean quietMusic() { return true; }

    /** Confine the player to the pasture: descend the heightfield. */
    @Override
    public double visibleFloor(double px, double pz) {
        // Works in stage-relative x and z. It returns positive infinity inside the flat 18-block
        // core, NaN outside the baked grid, and otherwise the stage height plus the terrain height
        // interpolated at that point.
        double dx = px - stage.field_1352, dz = pz - stage.field_1350;
        if (dx * dx + dz * dz < 18 * 18) return Double.POSITIVE_INFINITY;
        // These must match R and STEP in the ground mesh built in build, or the floor and the
        // drawn sheet would disagree.
        final int R = 96, STEP = 4;
        // Snaps to the cell's low corner. For example, dx = -5 gives floor(-1.25) * 4 = -8, so fx
        // = (-5 + 8) / 4 = 0.75.
        double gx = Math.floor(dx / STEP) * STEP, gz = Math.floor(dz / STEP)
                * STEP;
        // Cells outside the square of half-width 96 or beyond the 104-block disc were never baked,
        // so no floor is reported there.
        if (gx < -R || gx >= R || gz < -R || gz >= R
                || gx * gx + gz * gz > (R + 8) * (R + 8)) return Double.NaN;
        double fx = (dx - gx) / STEP, fz = (dz - gz) / STEP;
        double h00 = hgt(gx, gz), h10 = hgt(gx + STEP, gz);
        double h11 = hgt(gx + STEP, gz + STEP), h01 = hgt(gx, gz + STEP);
        // The cell is split into two triangles along the diagonal from its low corner to its high
        // corner. At (fx, fz) = (0, 1) the formula gives h01 and at (1, 1) it gives h11, so each
        // triangle passes exactly through its corner heights.
        double h = fz >= fx ? h00 + fz * (h01 - h00) + fx * (h11 - h01)
                : h00 + fx * (h10 - h00) + fz * (h11 - h10);
        return stage.field_1351 + h;
    }

    /**
     * Paints the domain's own sky dome with the sky shader, or a plain
     * gradient when the shader is missing or a shader pack is active.
     */
    @Override
    public void renderSky(WorldRenderContext ctx) {
        // Without the sky shader, or while a shader pack is active, only the plain gradient is
        // painted and none of the uniforms below are set.
        class_5944 sh = CopyGl.SKY;
        if (sh == null || PostFx.shaderPack()) {
            DomainSky.gradient(ctx, 0x07060E,
                    0xD0581E, 0x0C0808, 1);
            return;
        }
        // Counts only the frames that take the shader path.
        skyFrames++;
        Shaders.set(sh, "Time", CopyGl.time(ctx.tickDelta()));
        // Fade is 1 minus whichever is larger, the closing fraction or how far the dome is from
        // fully open. For example, age 3 gives open 0.5 and Fade 0.5; later, with end at 0.8, Fade
        // drops to 0.2.
        float open = (float) class_3532.method_15350(age() / 6.0, 0, 1);
        Shaders.set(sh, "Fade", 1.0F - Math.max(end(), 1.0F - open));
        Shaders.set(sh, "Horizon", HORIZON[0], HORIZON[1], HORIZON[2]);
        Shaders.set(sh, "Mid", MID[0], MID[1], MID[2]);
        Shaders.set(sh, "Zenith", ZENITH[0], ZENITH[1], ZENITH[2]);
        Shaders.set(sh, "SunDir", SUN.x, SUN.y, SUN.z);
        Shaders.set(sh, "SunCol", SUN_C[0], SUN_C[1], SUN_C[2]);
        // The shader is bound only after all the uniforms above are set.
        RenderSystem.setShader(() -> sh);
        // Depth writes are turned off so the dome never hides world geometry, and culling is off
        // so its inward-facing quads still draw.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // Starts a quad batch; each vertex below supplies only a position, so colour comes
        // entirely from the shader.
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382,
                class_290.field_1592);
        // The model-view stack is pushed and multiplied by the world context's matrix, then popped
        // after the draw. This keeps the stack balanced for whatever renders next.
        class_4587 pose = RenderSystem.getModelViewStack();
        pose.method_22903();
        pose.method_34425(ctx.matrixStack().method_23760().method_23761());
        RenderSystem.applyModelViewMatrix();
        // 48 rings by 24 segments gives 1152 quads on a sphere of radius 100. Each quad takes its
        // four corners from CopyMesh.sph for neighbouring grid indices.
        final int RINGS = 48, SEGS = 24;
        final float R = 100F;
        for (int i = 0; i < RINGS; i++) for (int j = 0; j < SEGS; j++) {
            class_243[] q = {CopyMesh.sph(j, i, SEGS, RINGS),
                    CopyMesh.sph(j + 1, i, SEGS, RINGS),
                    CopyMesh.sph(j + 1, i + 1, SEGS, RINGS),
                    CopyMesh.sph(j, i + 1, SEGS, RINGS)};
            for (class_243 v : q) buf.method_22912((float) v.field_1352 * R, (float) v.field_1351 * R,
                    (float) v.field_1350 * R).method_1344();
        }
        // The finished batch is drawn while the pushed matrix is still applied.
        class_286.method_43433(buf.method_1326());
        pose.method_22909();
        RenderSystem.applyModelViewMatrix();
        // Depth writes and culling are restored; blending stays off as it was set above.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    // =====================================================================
    // Stage render
    // =====================================================================

    void renderStage(class_4587 ms, class_4184 cam, float pt) {
        // The meshes are baked lazily on the first stage frame. After that, build is skipped
        // because it sets built.
        if (!built) build();
        stageFrames++;
        double t = ClientState.time(pt);
        float open = open(), e = end();
        // The meshes are baked around the origin, so the offset from the camera to the stage turns
        // them into camera-relative geometry.
        class_243 p = stage.method_1020(cam.method_19326());

        // terrain
        Matrix4f terr = new Matrix4f(ms.method_23760().method_23761())
                .translate((float) p.field_1352, (float) p.field_1351, (float) p.field_1350);
        drawVb(ground, 5, terr);

        // the crosses grow up out of the ground as the domain opens
        Matrix4f grow = new Matrix4f(terr).scale(1, Math.max(0.02f,
                open * (1 - e * 0.95f)), 1);
        drawVb(crosses, 5, grow);

        // The small blades sit 1.2 blocks low while closed and sink a further 1.5 as the domain
        // ends, so they rest at 0 only when fully open and not ending.
        Matrix4f grass = new Matrix4f(terr)
                .translate(0, -1.2f * (1 - open) - 1.5f * e, 0);
        drawVb(forest, 4, grass);

        // the rope hangs above
        Matrix4f rp = new Matrix4f(terr).translate(0, 34 - 40 * e * e, 0)
                .rotateZ((float) Math.toRadians(8)).rotateY((float) (t * 0.0018));
        drawVb(rope, 6, rp);

        // the wall rope rings the park, sinking as the domain opens or ends
        if (wallRope != null && !Fb1230Break.on("rope")) {
            drawVb(wallRope, 6,
                    new Matrix4f(terr).translate(0,
                            -2.4f * (1 - open) - 3.0f * e, 0));
            wallRopeFrames++;
        }

        // Clouds are drawn after the opaque buffers because drawSmoke blends and leaves depth
        // writes off.
        drawSmoke(cloudVb, new Matrix4f(terr).rotateY(
                (float) (t * 0.00025)));

        renderRises(t, pt);
    }

    // =====================================================================
    // GPU plumbing
    // =====================================================================

    /** Shared-shader draw with the diorama's palette level, or the
     *  vertex-color fallback when packs are active. */
    void drawVb(@Nullable class_291 vb, int mode, Matrix4f mat) {
        // With the effect shader unusable, this falls back to class_757's built-in shader and sets
        // no custom uniforms.
        if (vb == null) return;
        class_5944 sh = CopyGl.usable() ? CopyGl.FX : class_757.method_34549();
        if (sh == null) return;
        if (CopyGl.usable()) {
            // SUN and the up vector are copied before transforming because JOML's
            // transformDirection writes into its argument. Using the draw's own matrix puts SunV
            // and UpV in the same space as the vertices.
            Vector3f sv = new Matrix4f(mat).transformDirection(new Vector3f(SUN)).normalize();
            Shaders.set(sh, "Mode", mode);
            Shaders.set(sh, "Light", 1f);
            Shaders.set(sh, "Dusk", 1f);
            Shaders.set(sh, "Time", (float) (ClientState.now() / 20.0));
            Shaders.set(sh, "Detail", 1f);
            Shaders.set(sh, "SunV", sv.x, sv.y, sv.z);
            Shaders.set(sh, "ColA", CopyGl.STEEL_C[0], CopyGl.STEEL_C[1], CopyGl.STEEL_C[2]);
            Shaders.set(sh, "ColB", 1f, 0.44f, 0.64f);
            Vector3f uv = new Matrix4f(mat).transformDirection(new Vector3f(0, 1, 0)).normalize();
            Shaders.set(sh, "UpV", uv.x, uv.y, uv.z);
            float[] sc = skyCol();
            Shaders.set(sh, "SkyC", sc[0], sc[1], sc[2]);
        }
        // Binding the white texture means sampling leaves the baked vertex colours unchanged.
        RenderSystem.setShaderTexture(0, Draw.WHITE);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // The buffer is bound, drawn with this matrix and the current projection, then unbound
        // again.
        vb.method_1353();
        vb.method_34427(mat, RenderSystem.getProjectionMatrix(), sh);
        class_291.method_1354();
        RenderSystem.enableCull();
    }

    @Environment(EnvType.CLIENT)
    interface Builder {
        void build(CopyMesh m);
    }

    /** Shared body geometry, built once, baked per quality. */
    void build() {
        bakeClouds();
        built = true;
        // Quality level 0, 1 or 2 selects the counts and tube sides used below.
        int q = CopyGl.q();
        class_5819 rng = class_5819.method_43049(owner.getLeastSignificantBits() ^ 0x50A1L);
        // The park: one continuous sheet over the heightfield, its colour
        // shifting slowly across the ground.
        ground = bake(m -> {
            m.rgb(0x2C2426, 1f);
            final int R = 96, STEP = 4;
            for (int x = -R; x < R; x += STEP) for (int z = -R; z < R; z += STEP) {
                if (x * x + z * z > (R + 8) * (R + 8)) continue;
                double h00 = hgt(x, z), h10 = hgt(x + STEP, z);
                double h11 = hgt(x + STEP, z + STEP), h01 = hgt(x, z + STEP);
                // lum stays between 0.7 and 1.0 and maps to a blend factor from 0 to 1. For
                // example, at x = z = 0 the sine is 0, lum is 0.85 and the colour is halfway
                // between the two.
                float lum = (float) (0.85 + 0.15 * Math.sin(x * 0.37 + z * 0.21));
                m.rgb(lerpCol(0x281F22, 0x3C3033, (lum - 0.7f) / 0.3f), 1f);
                m.flat(new class_243(x, h00, z), new class_243(x, h01, z + STEP),
                        new class_243(x + STEP, h11, z + STEP), new class_243(x + STEP, h10, z),
                        0, 0, 1, 1);
            }
        });
        // Crosses: a leaning upright with a crossbar on its upper part.
        int crossN = q == 2 ? 110 : q == 1 ? 70 : 40;
        ArrayList<double[]> xhair = new ArrayList<>();
        crosses = bake(m -> {
            for (int i = 0; i < crossN; i++) {
                double ang = rng.method_43058() * Math.PI * 2;
                // Raising a uniform value in [0, 1] to the power 0.7 pushes it upward, so crosses
                // lean toward the outer part of the 5 to 85 block band.
                double rad = 5 + Math.pow(rng.method_43058(), 0.7) * 80;
                double px = Math.cos(ang) * rad, pz = Math.sin(ang) * rad;
                double len = 2.5 + rng.method_43058() * 8.5;
                double w = len * 0.12;
                double yaw = rng.method_43058() * Math.PI;
                class_243[] ax = CopyMesh.axes(yaw, (rng.method_43058() - 0.5) * 0.12,
                        (rng.method_43058() - 0.5) * 0.10);
                class_243 base = new class_243(px, hgt(px, pz) - 0.3, pz);
                m.rgb(lerpCol(0xBDB7AE, 0xA8A196, (float) rng.method_43058()), 1f);
                // The upright is placed at half its length up its own axis and the crossbar at 0.7
                // of that length, with the bar's long half-extent at 0.28 of the length.
                m.box(base.method_1019(ax[1].method_1021(len / 2)), ax[0], ax[1], ax[2],
                        w / 2, len / 2, w / 2);
                m.box(base.method_1019(ax[1].method_1021(len * 0.7)), ax[0], ax[1], ax[2],
                        len * 0.28, w * 0.45, w * 0.45);
                // Records x, z, length and width for the forest step, which attaches every ninth
                // blade to one of these crosses.
                xhair.add(new double[]{px, pz, len, w, yaw});
            }
            crossCount = crossN;
        });
        // Blades stuck in the ground at every angle; every ninth one juts
        // out of a cross instead.
        int n = q == 2 ? 8000 : q == 1 ? 3000 : 1000;
        forest = bake(m -> {
            for (int i = 0; i < n; i++) {
                class_243 base, up;
                float h;
                // For indices 0, 9, 18 and so on, while any cross exists, a blade juts out of a
                // random cross. Its base sits 0.2 to 0.9 of the cross length above the ground,
                // offset by 0.4 of the cross width along the blade's own direction. With 1000
                // blades this happens 112 times.
                if (i % 9 == 0 && !xhair.isEmpty()) {
                    double[] pr = xhair.get(rng.method_43048(xhair.size()));
                    double along = pr[2] * (0.2 + 0.7 * rng.method_43058());
                    double ea = rng.method_43058() * Math.PI * 2;
                    class_243 la = new class_243(Math.cos(ea), (rng.method_43058()-0.5)*0.6, Math.sin(ea)).method_1029();
                    base = new class_243(pr[0], hgt(pr[0], pr[1]) + along, pr[1])
                            .method_1019(la.method_1021(pr[3] * 0.4));
                    h = 0.65f + rng.method_43057() * 0.45f;
                    up = la;
                } else {
                    double ang = rng.method_43058() * Math.PI * 2;
                    // Ground blades fall between 2.5 and 90.5 blocks out and lean up to about 0.35
                    // sideways before normalising.
                    double rad = 2.5 + Math.pow(rng.method_43058(), 0.6) * 88;
                    double px = Math.cos(ang) * rad, pz = Math.sin(ang) * rad;
                    base = new class_243(px, hgt(px, pz) - 0.15, pz);
                    up = new class_243((rng.method_43058() - 0.5) * 0.7, 1,
                            (rng.method_43058() - 0.5) * 0.7).method_1029();
                    h = 0.65f + rng.method_43057() * 0.45f;
                }
                class_243 bias = new class_243(rng.method_43058() - 0.5, 0, rng.method_43058() - 0.5);
                // A near-zero horizontal bias cannot give a usable side direction, so it is
                // replaced with the x axis.
                if (bias.method_1027() < 1e-4) bias = new class_243(1, 0, 0);
                float s = h * 1.25f * 1.0852273f;
                // The blade is positioned from a point 0.62 of its scaled size along its direction
                // from the base.
                class_243 tip = base.method_1019(up.method_1021(s * 0.62));
                m.katana(KatanaModel.Frame.of(tip, up.method_22882(), bias, s / 19.1f),
                        2, 1f,
                        HILTS[rng.method_43048(HILTS.length)],
                        0f, 1f, false);
            }
            bladeCount = n;
            // The giant blades are written into the same forest buffer, after the small ones.
            giantCount = giants(m, q);
        });
        // Baked before the hanging rope; it draws no values from the generator used above.
        wallRope = bake(m -> wallRope(m, q));
        // The rope: three twisted strands looped around the park, with a
        // swag and a pair of tassels hanging at eight points along it.
        rope = bake(m -> {
            // Sides drop to 4 at the lowest quality; segment count is 360, 240 or 160.
            int segs = q == 2 ? 360 : q == 1 ? 240 : 160, sides = q == 0 ? 4 : 6;
            int[] cols = {0xC8203A, 0xF5F2EA, 0xD9B45A};
            float R = 70, rad = 0.45f;
            for (int s = 0; s < 3; s++) {
                class_243[] pts = new class_243[segs + 1];
                float[] rr = new float[segs + 1];
                for (int i = 0; i <= segs; i++) {
                    double a = Math.PI * 2 * i / segs;
                    class_243 c = new class_243(Math.cos(a) * R, 0, Math.sin(a) * R);
                    class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
                    double shift = a * 60 + s * Math.PI * 2 / 3;
                    pts[i] = c.method_1019(out.method_1021(Math.cos(shift) * rad * 0.42))
                            .method_1031(0, Math.sin(shift) * rad * 0.42, 0);
                    rr[i] = rad * 0.30f;
                }
                m.rgb(cols[s], 1f);
                m.tube(pts, rr, sides, false);
                ropeQuads += segs * sides;
            }
            // swags hanging off the line
            for (int s = 0; s < 8; s++) {
                double a = Math.PI * 2 * s / 8;
                class_243 c = new class_243(Math.cos(a) * R, 0, Math.sin(a) * R);
                class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
                class_243 tg = new class_243(-Math.sin(a), 0, Math.cos(a));
                for (int st = 0; st < 3; st++) {
                    int steps = 40;
                    class_243[] pts = new class_243[steps];
                    float[] rr = new float[steps];
                    for (int i = 0; i < steps; i++) {
                        // f runs from 0 to exactly 2π because of steps - 1, so each swag starts
                        // and ends at the same point. Each strand hangs 0.12 lower and sits 0.15
                        // further out than the one before.
                        double f = Math.PI * 2 * i / (steps - 1);
                        double along = Math.sin(f) * 1.6;
                        double drop = Math.sin(f * 2) * 0.9 - 0.4 - st * 0.12;
                        pts[i] = c.method_1019(tg.method_1021(along)).method_1031(0, drop, 0)
                                .method_1019(out.method_1021(0.15 * st));
                        rr[i] = 0.13f;
                    }
                    m.rgb(cols[st], 1f);
                    m.tube(pts, rr, sides, false);
                }
                // and tassels hanging beneath
                for (int f = -1; f <= 1; f += 2) {
                    class_243[] q2 = {
                            c.method_1019(tg.method_1021(f * 0.6)).method_1031(0, -0.8, 0),
                            c.method_1019(tg.method_1021(f * 1.0)).method_1031(0, -2.6, 0),
                            c.method_1019(tg.method_1021(f * 1.1)).method_1031(0, -4.2, 0)};
                    m.rgb(cols[(s + f + 3) % 3], 1f);
                    m.tube(q2, new float[]{0.12f, 0.12f,
                            0.08f}, sides, true);
                }
            }
        });
    }

    /** Hilt colours for the small blades. */
    static final int[] HILTS = {0x2B2420, 0x3A2A22, 0x1E2230, 0x4A3B2A,
            0x5A1E22, 0x2E3A2C, 0xD7CFC0};

    /**
     * Giant blades driven into the ground around the park, the first six
     * spread over a fixed arc, each with a cord trailing from its guard.
     */
    int giants(CopyMesh m, int q) {
        // 26, 18 or 10 giants by quality, drawn from their own generator so they do not shift the
        // cross or forest layout.
        int n = q == 2 ? 26 : q == 1 ? 18 : 10;
        class_5819 rng = class_5819
                .method_43049(owner.getLeastSignificantBits() ^ 0x6A11L);
        for (int k = 0; k < n; k++) {
            double ang, rad;
            // The first six blades fan across an arc from 35 degrees to about 157 degrees, between
            // 18 and 34 blocks out. The rest scatter anywhere between 24 and 76 blocks out.
            if (k < 6) {
                ang = Math.toRadians(35 + k * 22 + rng.method_43058() * 12);
                rad = 18 + rng.method_43058() * 16;
            } else {
                ang = rng.method_43058() * Math.PI * 2;
                rad = 24 + Math.pow(rng.method_43058(), 0.8) * 52;
            }
            double px = Math.cos(ang) * rad, pz = Math.sin(ang) * rad;
            float len = 8 + rng.method_43057() * 7;
            float w = len * 0.07f;
            float th = len * 0.016f;
            double cant = Math.toRadians(4 + rng.method_43058() * 22);
            double az = rng.method_43058() * Math.PI * 2;
            // The direction points mostly down, tilted 4 to 26 degrees from vertical toward a
            // random heading.
            class_243 dir = new class_243(Math.sin(cant) * Math.cos(az), -Math.cos(cant),
                    Math.sin(cant) * Math.sin(az));
            // fraction of the blade's length sunk below the ground
            double f = 0.32 + rng.method_43058() * 0.18;
            class_243 ground = new class_243(px, hgt(px, pz), pz);
            // Since the direction points down, subtracting it moves up: snap sits (1 - f) of the
            // length above the ground along the blade's axis.
            class_243 snap = ground.method_1020(dir.method_1021(len * (1 - f)));
            double az2 = rng.method_43058() * Math.PI * 2;
            class_243 seed = new class_243(Math.cos(az2), 0, Math.sin(az2));
            class_243 edge = dir.method_22882();
            class_243[] fr = CopyMesh.basis(edge);
            float s = len * 1.0852273f * 19.1f / 13.900001f / 19.1f;
            m.katana(KatanaModel.Frame.of(
                    snap.method_1019(edge.method_1021(5.2f * s)), dir, seed, s),
                    1, 0.25f, 0x15111A, 0, 1, false);
            float gh = 4.2f * s;
            class_243 g = snap.method_1019(edge.method_1021(0.5999999f * s));
            class_243 face = new class_243(fr[0].field_1352, 0, fr[0].field_1350);
            // A near-vertical first axis leaves no horizontal part, so the x axis is used for the
            // cord's sideways direction.
            class_243 across = face.method_1027() < 1e-4 ? new class_243(1, 0, 0)
                    : face.method_1029();
            // a cord trailing off the guard, kept just above the ground
            class_243 gc = g.method_1019(edge.method_1021(gh * 0.1)).method_1019(across.method_1021(w * 0.2));
            // Each point after the first on the cord drops by a fraction of the blade length but
            // is clamped to 0.15 above the ground point.
            double floor = ground.field_1351 + 0.15;
            class_243 c1 = gc.method_1019(across.method_1021(w * 1.4)).method_1031(0, -0.5, 0);
            class_243 c2 = new class_243(c1.field_1352 + across.field_1352 * 0.3,
                    Math.max(floor, c1.field_1351 - len * 0.22), c1.field_1350 + across.field_1350 * 0.3);
            class_243 c3 = new class_243(c2.field_1352 + across.field_1352 * 0.15,
                    Math.max(floor, c2.field_1351 - len * 0.14), c2.field_1350 + across.field_1350 * 0.15);
            m.rgb(0xB01830, 0.2f);
            float gw = Math.max(0.05f, w * 0.06f);
            m.tube(new class_243[]{gc, c1, c2, c3},
                    new float[]{gw, gw, gw, gw * 0.8f}, 5, true);
        }
        return n;
    }

    /**
     * The rope round the park's edge: posts at even spacing, three twisted
     * strands sagging between them, and swags and tassels at each post.
     */
    void wallRope(CopyMesh m, int q) {
        // just outside the domain radius
        final float R = radius + 0.35f, rad = 0.17f, sag = 0.21f;
        wallRopeR = R;
        wallRopeThick = 2 * (sag + rad);
        // Sixteen posts at 22.5-degree steps; each adds two boxes, counted as 12 quads.
        final int posts = 16, sides = q == 0 ? 5 : 7;
        int[] cols = {0xC8203A, 0xF5F2EA, 0xD9B45A};
        int quads = 0;
        for (int i = 0; i < posts; i++) {
            double a = Math.PI * 2 * i / posts;
            class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
            class_243 post = new class_243(Math.cos(a) * R, hgt(Math.cos(a) * R,
                    Math.sin(a) * R), Math.sin(a) * R);
            // the post, standing up out of the grass
            m.rgb(0x4A3426, 1f);
            m.box(post.method_1031(0, 1.05, 0), out, new class_243(0, 1, 0),
                    out.method_1036(new class_243(0, 1, 0)), 0.18, 1.05, 0.18);
            m.rgb(0x2E2018, 1f);
            m.box(post.method_1031(0, 2.13, 0), 0.22, 0.05, 0.22); // cap
            quads += 12;
        }
        // three twisted strands, sagging between the posts
        int per = q == 2 ? 40 : q == 1 ? 28 : 18;
        // Segments per span times 16 posts, for example 40 × 16 = 640 at the highest quality.
        int segs = per * posts;
        for (int s = 0; s < 3; s++) {
            class_243[] pts = new class_243[segs + 1];
            float[] rr = new float[segs + 1];
            for (int i = 0; i <= segs; i++) {
                double a = Math.PI * 2 * i / segs, within = (i % per);
                // within / per runs from 0 to 1 between posts, so the line sits 1.65 above the
                // ground at a post and dips to 1.20 halfway to the next.
                double saglift = 1.65 - 0.45 * Math.sin(Math.PI * (within / per));
                class_243 c = new class_243(Math.cos(a) * R,
                        hgt(Math.cos(a) * R, Math.sin(a) * R) + saglift,
                        Math.sin(a) * R);
                class_243 og = new class_243(Math.cos(a), 0, Math.sin(a));
                // Scaling the angle by R makes the phase grow by 2.4 radians per block of arc, so
                // the twist is equally tight whatever the domain radius.
                double sh = a * R * 2.4 + s * Math.PI * 2 / 3;
                pts[i] = c.method_1019(og.method_1021(Math.cos(sh) * sag))
                        .method_1031(0, Math.sin(sh) * sag, 0);
                rr[i] = rad;
            }
            m.rgb(cols[s], 1f);
            m.tube(pts, rr, sides, false);
            quads += segs * sides;
        }
        // swags and tassels hanging from every post
        for (int i = 0; i < posts; i++) {
            double a = Math.PI * 2 * i / posts;
            class_243 og = new class_243(Math.cos(a), 0, Math.sin(a));
            class_243 tg = new class_243(-Math.sin(a), 0, Math.cos(a));
            // The knot sits 0.25 inside the ring and 1.55 up, just under the 1.65 the line reaches
            // at each post.
            class_243 knot = new class_243(Math.cos(a) * (R - 0.25), hgt(Math.cos(a) * R,
                    Math.sin(a) * R) + 1.55, Math.sin(a) * (R - 0.25));
            for (int st = 0; st < 3; st++) {
                int n = 28;
                class_243[] pts = new class_243[n];
                float[] rr = new float[n];
                for (int k = 0; k < n; k++) {
                    double f = Math.PI * 2 * k / (n - 1);
                    pts[k] = knot.method_1019(tg.method_1021(Math.sin(f) * 0.55))
                            .method_1031(0, Math.sin(f * 2) * 0.30 - 0.15 - st * 0.05, 0)
                            .method_1019(og.method_1021(-0.06 * st));
                    rr[k] = 0.075f;
                }
                m.rgb(cols[st], 1f);
                m.tube(pts, rr, sides, false);
                quads += n * sides;
            }
            for (int f = -1; f <= 1; f += 2) {
                class_243[] q2 = {
                        knot.method_1019(tg.method_1021(f * 0.22)).method_1031(0, -0.30, 0),
                        knot.method_1019(tg.method_1021(f * 0.32)).method_1031(0, -0.85, 0),
                        knot.method_1019(tg.method_1021(f * 0.36)).method_1031(0, -1.25, 0)};
                m.rgb(cols[(i + f + 3) % 3], 1f);
                m.tube(q2, new float[]{0.07f, 0.07f, 0.05f},
                        sides, true);
                quads += 3 * sides;
            }
        }
        wallRopeQuads = quads;
    }

    /** Rolling heightfield around the stage, flat within 18 blocks. */
    static double hgt(double x, double z) {
        double d = Math.sqrt(x * x + z * z);
        if (d < 18) return 0;
        double k = Math.min(1, (d - 18) / 30.0);
        return k * (Math.sin(x * 0.11) * Math.cos(z * 0.09) * 0.8
                + Math.sin(x * 0.31 + z * 0.17) * 0.25);
    }

    /** Debug counters. */
    public static int stageFrames, skyFrames, sureSeen, crossCount, bladeCount,
            ropeQuads, giantCount, imbuedSeen, drawsSeen, quietSeen,
            wallRopeFrames, wallRopeQuads;
    /** Wall-rope placement, recorded when it is built. */
    public static float wallRopeR, wallRopeThick;

    /**
     * Clamps t to [0, 1], blends each 8-bit channel and truncates; alpha is dropped. For example,
     * 0x28 and 0x3C at t = 0.5 give 50, which is 0x32.
     */
    static int lerpCol(int a, int b, float t) {
        float k = class_3532.method_15363(t, 0, 1);
        return (int) ((a >> 16 & 255) * (1 - k) + (b >> 16 & 255) * k) << 16
                | (int) ((a >> 8 & 255) * (1 - k) + (b >> 8 & 255) * k) << 8
                | (int) ((a & 255) * (1 - k) + (b & 255) * k);
    }

    /**
     * Runs the builder into a CPU quad buffer, then uploads it into a new vertex buffer. The
     * caller owns the returned buffer, and close releases the ones stored on this object.
     */
    class_291 bake(Builder b) {
        class_287 cpu = new class_287(65536);
        cpu.method_1328(class_293.class_5596.field_27382,
                class_290.field_1577);
        b.build(new CopyMesh(cpu, new Matrix4f(),
                new Matrix3f(), class_243.field_1353, 6, !CopyGl.usable(),
                CopyGl.STEEL_C, CopyGl.PINK, false));
        class_291 vb = new class_291(class_291.class_8555.field_44793);
        vb.method_1353();
        vb.method_1352(cpu.method_1326());
        class_291.method_1354();
        return vb;
    }

    /** Clouds: clusters of flattened ellipsoids high above the park. */
    void bakeClouds() {
        // Cloud count is 30, 20 or 12 by quality, seeded from the owner's high bits so clouds do
        // not disturb the other layouts. Ellipsoid resolution also drops at quality 0.
        int n = CopyGl.q() == 2 ? 30 : CopyGl.q() == 1 ? 20 : 12;
        class_5819 rng = class_5819.method_43049(owner.getMostSignificantBits());
        int ec = CopyGl.q() == 0 ? 5 : 7, eb = CopyGl.q() == 0 ? 8 : 12;
        cloudVb = bake(m -> {
            for (int i = 0; i < n; i++) {
                double a = rng.method_43058() * Math.PI * 2;
                double d = 45 + rng.method_43058() * 65;
                // Cluster centres fall 45 to 110 blocks out and 44 to 64 blocks up.
                class_243 c = new class_243(Math.cos(a) * d, 44 + rng.method_43058() * 20, Math.sin(a) * d);
                float size = 5 + rng.method_43057() * 7;
                // Each cluster gets 4 to 6 puffs; the final ellipsoid argument i * 3 + k differs
                // for each puff within a cloud.
                int puffs = 4 + rng.method_43048(3);
                for (int k = 0; k < puffs; k++) {
                    class_243 off = new class_243((rng.method_43058() - 0.5) * size * 1.8,
                            (rng.method_43058() - 0.2) * size * 0.25,
                            (rng.method_43058() - 0.5) * size * 0.9);
                    float rr = size * (0.45f + rng.method_43057() * 0.4f);
                    // the first puff is lighter than the rest
                    m.rgb(k == 0 ? 0xF2B8A0 : 0xC898A8, 0.8f);
                    m.ellipsoid(c.method_1019(off), rr, rr * 0.42f, rr * 0.8f, ec, eb, 0.25f, i * 3 + k);
                }
            }
        });
    }

    /**
     * Draws the cloud buffer with the effect shader, blended and without
     * depth writes. Skipped when the shader is unusable.
     */
    void drawSmoke(@Nullable class_291 vb, Matrix4f mat) {
        // Unlike drawVb there is no fallback shader, so clouds vanish entirely when the effect
        // shader is unusable.
        if (vb == null || !CopyGl.usable()) return;
        class_5944 sh = CopyGl.FX;
        Vector3f sv = new Matrix4f(mat).transformDirection(new Vector3f(SUN)).normalize();
        Shaders.set(sh, "Mode", 7.0f);
        Shaders.set(sh, "Light", 1f);
        Shaders.set(sh, "Dusk", 1f);
        Vector3f uv = new Matrix4f(mat).transformDirection(new Vector3f(0, 1, 0)).normalize();
        Shaders.set(sh, "UpV", uv.x, uv.y, uv.z);
        Shaders.set(sh, "Time", (float) (ClientState.now() / 20.0));
        Shaders.set(sh, "Detail", 1f);
        Shaders.set(sh, "SunV", sv.x, sv.y, sv.z);
        RenderSystem.setShaderTexture(0, Draw.WHITE);
        RenderSystem.enableDepthTest();
        // Depth is still tested, so terrain hides the clouds, but writes are off so overlapping
        // puffs do not cut each other out.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        vb.method_1353();
        // Blending is enabled only around this draw and switched off again straight after.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        vb.method_34427(mat, RenderSystem.getProjectionMatrix(), sh);
        class_291.method_1354();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    /** Emits a sphere scaled to rx horizontally and ry vertically. */
    static void flatBlob(CopyMesh m, class_243 c, float rx, float ry) {
        // 4 by 8 cells gives 32 quads. The horizontal radius scales x and z, and the vertical
        // radius scales y.
        final int rr = 4, ss = 8;
        for (int ri = 0; ri < rr; ri++) for (int si = 0; si < ss; si++) {
            class_243[] q = {
                    CopyMesh.sph(ri, si, rr, ss), CopyMesh.sph(ri, si + 1, rr, ss),
                    CopyMesh.sph(ri + 1, si + 1, rr, ss), CopyMesh.sph(ri + 1, si, rr, ss)};
            class_243[] p = new class_243[4];
            for (int v = 0; v < 4; v++)
                p[v] = c.method_1031(q[v].field_1352 * rx, q[v].field_1351 * ry, q[v].field_1350 * rx);
            m.flat(p[0], p[1], p[2], p[3], 0, 0, 1, 1);
        }
    }

    @Environment(EnvType.CLIENT)
    record Rise(class_243 at, double t0, int color, boolean pull) { }

    /**
     * A blade rises out of the ground at each recorded spot, holds, then
     * sinks back; entries older than 16 ticks are dropped.
     */
    void renderRises(double now, float pt) {
        // Survivors are gathered into a second list, so nothing is removed from rises while it is
        // being iterated.
        List<Rise> keep = new ArrayList<>();
        for (Rise r : rises) {
            float age = (float) (now - r.t0());
            if (age > 16) continue;
            keep.add(r);
            float rise = class_3532.method_15363(age / 4f, 0, 1);
            float fall = class_3532.method_15363((age - 10f) / 6f, 0, 1);
            // The height comes from hgt at the stage-relative position, so the blade emerges from
            // the drawn terrain whatever height the event reported.
            class_243 base = new class_243(r.at().field_1352,
                    stage.field_1351 + hgt(r.at().field_1352 - stage.field_1352, r.at().field_1350 - stage.field_1350),
                    r.at().field_1350);
            float len = r.pull() ? 1.1f : 2.2f;
            class_243 up = new class_243(0, 1, 0);
            // At age 0 the bottom sits one full length down, so the tip just reaches the ground;
            // at age 4 the blade stands fully out.
            class_243 tail = base.method_1031(0, -len * (1 - rise) - fall * len, 0);
            CopyMesh sw = CopyGl.begin(4, false, CopyGl.STEEL_C,
                    CopyGl.STEEL_C, base);
            float s = len * 1.0852273f * 19.1f / 13.900001f;
            sw.katana(KatanaModel.Frame.of(tail.method_1019(up.method_1021(len))
                    .method_1020(up.method_1021(s)), up, new class_243(1, 0, 0.3),
                    s / 19.1f), 1, 1f, 0x15111A, 0, 1, false);
            CopyGl.end(sw);
            // The light fades in step with the sink.
            CopyLight.add(base.method_1031(0, 1, 0), 3.5f,
                    0.90f * (1 - fall), r.color());
            // a glowing column along the blade, and a crescent for hits
            float[] tc = CopyFx.rgb(r.color());
            CopyMesh sl = CopyGl.begin(0, true, CopyFx.lighten(tc, 0.6f),
                    tc, base);
            sl.param(1, 0, 0, 0.8f * (1 - fall));
            sl.cylinder(tail, tail.method_1019(up.method_1021(len)), 0.18f, 0.10f, 8,
                    3, true);
            // Only hit rises show the crescent, from age 4 to 9, with alpha falling from 0.9 to 0
            // over those 5 units.
            if (!r.pull() && age >= 4 && age < 9) {
                sl.param(1, 0, 0, 0.9f * (1 - (age - 4) / 5f));
                sl.crescent(base.method_1031(0, 1.2, 0),new class_243(0, 1, 0),
                        new class_243(1, 0, 0),
                        1.1f, -1.2f, 1.2f, 0.3f, 0.12f, 12, 0.3f);
            }
            CopyGl.end(sl);
            // a chip of stone climbs with it and crumbles
            if (age < 1.5 && CopyFx.RNG.method_43057() < 0.6f)
                CopyFx.LIVE.add(new CopyFx.Chunk(base.method_1031(0, 0.1, 0),
                        new class_243(CopyFx.RNG.method_43059() * 0.1, 0.22,
                                CopyFx.RNG.method_43059() * 0.1),
                        0x6F6B66, 0.08f, now, 24, false));
        }
        // The same list instance is kept and only its contents are swapped.
        rises.clear();
        rises.addAll(keep);
    }

    void close() {
        // Each buffer is closed if present, then the fields are nulled so later draws skip them.
        for (class_291 v : new class_291[]{ground, crosses, forest, rope, cloudVb, wallRope})
            if (v != null) v.close();
        wallRope = null;
        cloudVb = rope = forest = crosses = ground = null;
    }
}
