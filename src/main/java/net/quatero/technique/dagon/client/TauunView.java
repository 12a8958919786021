/*
 * Draws a client-side beach-and-sea domain and reacts to the events it receives. The constructor
 * reads the opening state from a buffer. tick() and onEvent() update the shared fields
 * (deathSwarm, swarmAt, endAt, the sures list), and the sky and stage renderers read those fields
 * each frame. renderStage draws the opaque beach first, then caustics, then the translucent sea,
 * then props, lunging fish and the swarm river into one shared buffer that it flushes last. The
 * stage-local geometry helpers (shoreX, seaHeight, sandAt, sandMesh) feed both the drawing and the
 * world queries seaSurfaceY, inSea and visibleFloor, so the water and floor the player is tested
 * against match what is drawn.
 */
package net.quatero.technique.dagon.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.Quatero;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.SureHitView;
import net.quatero.client.render.DomainSky;
import net.quatero.client.render.Draw;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.dagon.TideBreak;
import net.quatero.technique.dagon.TideNet;
import net.quatero.technique.dagon.TideSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/** Client view of the Tauun domain. The sea, beach, sky, fog, props and fish are
 *  rendered locally from the replicated state and the domain's events. */
@Environment(EnvType.CLIENT)
public final class TauunView extends ClientDomain {
    /**
     * Returned unchanged by fogColor() every call.
     */
    static final class_243 FOG = new class_243(0.62, 0.9, 0.97);
    /**
     * Bound for the beach mesh, whose UVs are world x and z divided by 4, so the sand repeats
     * every 4 blocks and stays fixed to the world as the camera moves.
     */
    static final class_2960 SAND = Draw.tex("fx/tide_sand");

    /**
     * Domain length in ticks, read from the opening buffer; left() counts down from it.
     */
    final int total;
    final float biteStart;
    final float biteEnd;
    final boolean rest;
    /**
     * The three role flags are set once in the constructor and at most one of them is true: viewer
     * requires not mine, and victim requires neither mine nor viewer and also rest to be false.
     */
    final boolean mine;
    final boolean viewer;
    final boolean victim;
    /**
     * Age the domain already had when this view opened; age() adds it so a late joiner sees the
     * same timeline as everyone else.
     */
    private final double ageOffset;
    /**
     * Set from the opening buffer or by event 1. It gates swarm(), the river fish, the water
     * columns and loop, tick splashes, and it raises wave amplitude by 1.6 in seaHeight.
     */
    boolean deathSwarm;
    /**
     * Entity id the swarm centres on; event 1 compares it with the local player's id to tell the
     * HUD whether the player is the focus.
     */
    int focusId = -1;
    /**
     * Start tick of the swarm. The default lies far in the past, but swarm() returns 0 anyway
     * until deathSwarm is set.
     */
    double swarmAt = -100;
    /**
     * Negative until event 4 arrives; from then on left() returns 0 and end() ramps from 0 to 1.
     */
    double endAt = -1;
    double endingAt = -1;
    /**
     * Time of the latest bite event, stamped when event 0 is handled.
     */
    double lastBite = -100;
    float biteFrac;
    /** Eased weight of the victim's swarm overlay. */
    float overlayK = 1f;
    /**
     * Length of the end ramp in ticks. Event 4 replaces it with a value of at least 1, so end()
     * never divides by zero.
     */
    int collapseTicks = 12;
    int endReason = -1;

    /** A fish lunging at a bitten entity, offset from it.
     *  {@code kind}: 0 green · 1 purple · 2 angler · 3 shark. */
    @Environment(EnvType.CLIENT)
    record Sure(int victim, class_243 off, double at, int kind, float yaw) {}

    /**
     * Filled by event 0, pruned in tick() after 8 ticks, and drawn by sureFish only during the 0
     * to 6 tick window after each entry's at time.
     */
    final List<Sure> sures = new ArrayList<>();

    /**
     * Each loop gets a condition bound to this view being the active domain; the river's condition
     * also requires the swarm to be running and no end to have started.
     */
    private Sfx.Loop beach;
    private Sfx.Loop river;
    /** False while the "skylock" break is on. */
    public static boolean skyWorldFixed;

    /**
     * The buffer fields are read in a fixed order: total, ageOffset, two floats, two booleans,
     * then focusId. The writer must emit them in the same order, or every later field is misread.
     */
    TauunView(int id, UUID owner, class_243 stage, float radius, class_2540 buf) {
        super(id, owner, stage, radius);
        total = buf.method_10816();
        ageOffset = buf.method_10816();
        biteStart = buf.readFloat();
        biteEnd = buf.readFloat();
        rest = buf.readBoolean();
        deathSwarm = buf.readBoolean();
        focusId = buf.method_10816();
        // Moving swarmAt 30 ticks back puts swarm() past its 20-tick ease (30/20 clamps to 1) and
        // the river's reveal at full. The break-through columns in sea() still show for the last
        // 10 of their 40 ticks.
        if (deathSwarm) {
            swarmAt = ClientState.now() - 30; // opened mid-swarm: already formed
        }
        class_310 c = class_310.method_1551();
        // Compares the local player's UUID with the domain owner; if there is no player, all three
        // role flags stay false.
        mine = c.field_1724 != null && c.field_1724.method_5667().equals(owner);
        viewer = !mine && c.field_1724 != null && c.field_1724.method_7325();
        victim = !mine && !viewer && !rest;
        ClientState.transitionColor = 0xFF2AB0F0;
        TideHud.domainOpened(this);
        preloadSky();
        Sfx.ui(TideSounds.DOMAIN_OPEN, 1f, 1f);
        // The beach ambience is louder when rest is set, 0.9 against 0.6.
        beach = Sfx.loop(TideSounds.BEACH, rest ? 0.9f : 0.6f, () -> ClientState.domain == this);
    }

    /** Domain age in ticks, including the age it already had when this view opened. */
    double age() {
        // Example: a view opened at now=100 with ageOffset 40 reports an age of 90 at now=150.
        return ClientState.now() - enter + ageOffset;
    }

    int left() {
        // The countdown stops 12 ticks short of total and is clamped at 0. Example: total 200 at
        // age 90 gives 98. Once the end event has arrived it always returns 0.
        return endAt >= 0 ? 0 : Math.max(0, (int) (total - 12 - age()));
    }

    float end() {
        // Linear progress of the end ramp. With collapseTicks 12, six ticks after endAt gives 0.5;
        // before endAt is set it returns 0.
        return endAt >= 0
            ? (float) class_3532.method_15350((ClientState.now() - endAt)
                / (double) collapseTicks, 0, 1)
            : 0f;
    }

    float swarm(double now) {
        // Eases in over 20 ticks from swarmAt, then multiplies by 1 - end(), so the swarm fades
        // out together with the collapse and reaches 0 at end()=1.
        return deathSwarm
            ? (float) Easing.outCubic(class_3532.method_15350((now - swarmAt) / 20, 0, 1)) * (1f - end())
            : 0f;
    }

    @Override
    public void tick() {
        // Nothing spawns without a loaded world.
        if (class_310.method_1551().field_1687 == null) {
            return;
        }
        double now = ClientState.now();
        // sureFish draws an entry only up to 6 ticks after its start, so entries older than 8
        // ticks can no longer show and are dropped.
        sures.removeIf(x -> now - x.at > 8);
        // Drifting coast spray, soft and intermittent, along the shoreline.
        if (TideFx.f() < 0.25f) {
            // The spray starts 0.3 past the shoreline at this z. The sea lies at x above shoreX,
            // and the velocity points toward -x, back over the sand.
            double z = (TideFx.f() - 0.5) * 30;
            TideFx.spray(stage.method_1031(shoreX(z) + 0.3, 0.38, z), new class_243(-0.03, 0.04, 0.0), 1, 0.05f);
        }
        // While the death swarm runs, splashes along its loop.
        if (deathSwarm && endAt < 0) {
            // Each splash takes a point on the swarm loop, lifts it up to 3 blocks, and sends it
            // along the loop's tangent so the drops trail the swimming direction.
            for (int i = 0; i < TideDraw.q(3, 2, 1); i++) {
                double u = TideFx.f();
                class_243 p = loop(u).method_1031(0, 0.5 + TideFx.f() * 2.5, 0);
                Drops.burst(p, tangent(u).method_1021(0.3).method_1031(0, 0.05, 0), 2, 0.1f, 1.2f);
            }
        }
    }

    @Override
    public void onEvent(int type, class_2540 buf) {
        class_310 c = class_310.method_1551();
        double now = ClientState.now();
        switch (type) {
            case 0 -> {
                // Bite payload: the bite fraction, a count, then one entity id and one damage
                // float per target.
                biteFrac = buf.readFloat();
                int n = buf.method_10816();
                lastBite = now;
                for (int i = 0; i < n; i++) {
                    int target = buf.method_10816();
                    float dmg = buf.readFloat();
                    class_1297 e = c.field_1687 == null ? null : c.field_1687.method_8469(target);
                    // A target missing from the client world gets no fish, hit effect or sound,
                    // but its entry has already been read, so the buffer stays aligned.
                    if (e == null) {
                        continue;
                    }
                    // In the death swarm several fish bite, a beat apart.
                    int bites = deathSwarm ? TideDraw.q(3, 2, 1) : 1;
                    for (int b = 0; b < bites; b++) {
                        // Offset relative to the target, resolved against its position each frame.
                        double a = TideFx.f() * Math.PI * 2;
                        // The ring radius is half the entity's width plus 0.7, so an entity 0.6
                        // wide gets fish starting 1.0 from its centre line.
                        class_243 off = new class_243(Math.cos(a) * (e.method_17681() * 0.5 + 0.7),
                            e.method_17682() * (0.2 + 0.65 * TideFx.f()),
                            Math.sin(a) * (e.method_17681() * 0.5 + 0.7));
                        // Each comparison makes a new draw, so the shark test runs only after the
                        // angler test has failed. If both fail, nextInt(2) picks kind 0 or 1.
                        int kind = TideFx.f() < 0.12f ? 2
                            : TideFx.f() < 0.15f ? 3
                            : TideFx.R.nextInt(2);
                        // With three bites the starts fall at now, now+1.5 and now+3. The yaw is
                        // the heading of the offset, from atan2(x, -z).
                        sures.add(new Sure(target, off, now + b * 1.5, kind,
                            (float) Math.toDegrees(Math.atan2(off.field_1352, -off.field_1350))));
                        TideClientState.sureFishShown++;
                    }
                    // The hit effect is placed at the target's mid-height, pushed 0.6 along
                    // TideFx.dir().
                    TideHit.onHit(target, TideNet.HIT_SURE, dmg, e.method_19538()
                        .method_1031(0, e.method_17682() * 0.5, 0).method_1019(TideFx.dir().method_1021(0.6)));
                    SureHitView.audit(e.method_23317(), e.method_23318() + 0.1, e.method_23321(), 1);
                    // The bite sound plays for the local player at 0.9 volume, and for other
                    // targets only if they pass the distance check against the player, at 0.45.
                    if (e == c.field_1724 || c.field_1724 != null && c.field_1724.method_5858(e) < 64) {
                        Sfx.ui(TideSounds.SURE_BITE, e == c.field_1724 ? 0.9f : 0.45f,
                            0.9f + TideFx.f() * 0.25f);
                    }
                }
                // A shielded victim gets no bite feedback.
                boolean shield = victim && SureHitView.selfShielded();
                if (shield) {
                    SureHitView.selfSkipped++;
                }
                // The HUD always gets the bite fraction; the flag asks for victim feedback only
                // when the victim is unshielded.
                TideHud.bite(biteFrac, victim && !shield);
            }
            case 1 -> {
                // Payload: the focus entity id. Setting swarmAt to now starts the 20-tick ease in
                // swarm() and the 40-tick column animation in sea().
                focusId = buf.method_10816();
                deathSwarm = true;
                swarmAt = now;
                // This is the same point the break-through columns in sea() are centred around
                // (stage x + 14).
                class_243 mid = stage.method_1031(14, 0.4, 0);
                // Splash crowns where the swarm breaks through.
                for (int i = 0; i < 6; i++) {
                    TideFx.crown(mid.method_1031(TideFx.g() * 2, 0, TideFx.g() * 2),
                        4f + TideFx.f() * 2f, 16);
                }
                TideFx.spray(mid.method_1031(0, 1, 0), new class_243(0, 0.5, 0),
                    TideDraw.q(40, 24, 12), 0.6f);
                // The river loop's condition turns false once the end event sets endAt or when
                // this view stops being the domain.
                river = Sfx.loop(TideSounds.RIVER, 0.9f,
                    () -> ClientState.domain == this && deathSwarm && endAt < 0);
                // The owner and shielded players get no screen shake.
                if (!mine && !SureHitView.selfShielded()) {
                    PostFx.shake(0.35f, 16);
                }
                TideHud.deathSwarm(c.field_1724 != null && c.field_1724.method_5628() == focusId);
            }
            case 2 -> {
                // Payload: the id of the swatted entity. The effect needs the entity to be loaded;
                // the HUD cue fires when it matches the local player.
                int swat = buf.method_10816();
                class_1297 e = c.field_1687 == null ? null : c.field_1687.method_8469(swat);
                if (e != null) {
                    SwarmFx.swat(e,
                        e.method_19538().method_1031(0, e.method_17682() * 0.6, 0), 4);
                }
                if (e == c.field_1724) {
                    TideHud.swat();
                }
            }
            // Only records the time; no effect is tied to it here.
            case 3 -> endingAt = now;
            case 4 -> {
                // After this, end() ramps over collapseTicks, tick stops the swarm splashes,
                // swarm() fades by 1 - end(), and left() reports 0.
                endReason = buf.method_10816();
                collapseTicks = Math.max(1, buf.method_10816());
                endAt = now;
                ClientState.transitionColor = 0xFFFFFFFF;
                Sfx.ui(TideSounds.DOMAIN_END, 1.1f, 1f);
            }
            default -> {
            }
        }
    }

    /** Loads the sky texture ahead of the first sky frame. */
    static void preloadSky() {
        // Uses the same quality threshold as renderSky, so the texture preloaded is the one the
        // sky will bind.
        try {
            class_310.method_1551().method_1531()
                .method_4619(PostFx.quality() >= 2 ? TideDraw.SKY_4K : TideDraw.SKY_2K);
        } catch (RuntimeException ignored) {
            // A failed preload never stops entry; the texture loads when first drawn.
        }
    }

    @Override
    public void renderSky(WorldRenderContext ctx) {
        // Falls back to a flat gradient when the sky shader is missing or a shader pack is active,
        // skipping the sphere and the skyWorldFixed update.
        class_5944 shader = TideDraw.SKY;
        if (shader == null || PostFx.shaderPack()) {
            // No sky shader, or a shader pack owns the sky: draw a plain gradient.
            DomainSky.gradient(ctx, 0x154DEE, 0x31D8F7, 0x08449A, 1f);
            return;
        }
        TideClientState.skyFrames++;
        // Time includes the partial tick so the animation is smooth between ticks; the Time
        // uniform is in seconds (ticks / 20).
        double now = ClientState.time(ctx.tickDelta());
        Shaders.set(shader, "Time", (float) (now / 20));
        Shaders.set(shader, "Glitter",
            PostFx.quality() >= 1 && !Quatero.CONFIG.reduceMotion ? 1f : 0f);
        // The sky darkens with the swarm, up to 0.8, and Drip follows the end ramp.
        Shaders.set(shader, "Shade", swarm(now) * 0.8f);
        Shaders.set(shader, "Drip", end());
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderTexture(0,
            PostFx.quality() >= 2 ? TideDraw.SKY_4K : TideDraw.SKY_2K);
        // Depth writes are off so the sky sphere never hides world geometry drawn later.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        class_287 buf = class_289.method_1348().method_1349();
        buf.method_1328(class_293.class_5596.field_27382, class_290.field_1592);
        // With the skylock break, the pose matrix is applied to each vertex and the model-view
        // stack is pushed unchanged. Otherwise the pose is multiplied onto the stack and the
        // vertices go in raw.
        boolean locked = TideBreak.on("skylock");
        Matrix4f mat = ctx.matrixStack().method_23760().method_23761();
        class_4587 rp = RenderSystem.getModelViewStack();
        rp.method_22903();
        if (!locked) {
            rp.method_34425(mat);
        }
        RenderSystem.applyModelViewMatrix();
        // 48 longitude slices by 24 latitude bands give 1152 quads (4608 vertices) on a sphere of
        // radius 100 around the camera.
        int LO = 48, LA = 24;
        float s = 100f;
        for (int i = 0; i < LO; i++) {
            for (int j = 0; j < LA; j++) {
                float[][] vs = {sph(i, j, LO, LA), sph(i, j + 1, LO, LA),
                    sph(i + 1, j + 1, LO, LA), sph(i + 1, j, LO, LA)};
                for (float[] v : vs) {
                    if (locked) {
                        buf.method_22918(mat, v[0] * s, v[1] * s, v[2] * s).method_1344();
                    } else {
                        buf.method_22912(v[0] * s, v[1] * s, v[2] * s).method_1344();
                    }
                }
            }
        }
        class_286.method_43433(buf.method_1326());
        // Restore the model-view stack for the passes that follow.
        rp.method_22909();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Written only here, so it reflects the most recently drawn sky frame.
        skyWorldFixed = !locked;
    }

    /**
     * Maps a grid index to a point on the unit sphere. i = LO gives phi 2π, the same as i = 0, so
     * the seam closes. Example: j=12 of 24 gives th = π/2, the equator at y=0.
     */
    private static float[] sph(int i, int j, int LO, int LA) {
        double phi = Math.PI * 2 * i / LO;
        double th = Math.PI * j / LA; // 0 = +Y pole, π = -Y pole
        return new float[]{(float) (Math.sin(th) * Math.cos(phi)),
            (float) Math.cos(th), (float) (Math.sin(th) * Math.sin(phi))};
    }

    @Override
    public class_243 fogColor() {
        return FOG;
    }

    @Override
    @Nullable
    public class_243 skyColor() {
        return new class_243(0.19, 0.85, 0.97);
    }

    @Override
    public boolean quietMusic() {
        return true;
    }

    // ─── Stage geometry ──────────────────────────────────────────────
    // All shape lives in STAGE-LOCAL (x, z) and is rendered from the
    // replicated stage centre.

    /** Stage-local x of the shoreline at stage-local z. */
    static double shoreX(double z) {
        // A base of 4.5 plus two sines of amplitude 1.3 and 2.4 keeps the shoreline between 0.8
        // and 8.2. Example: z=0 gives 4.5 + 0 + 2.4·sin(1.3) ≈ 6.81.
        return 4.5 + Math.sin(z * 0.23) * 1.3 + Math.sin(z * 0.071 + 1.3) * 2.4;
    }

    /** A slow 0..1 swell with a seven-second period. */
    static double surge(double now) {
        // now is in ticks, so now/20 is seconds. Example: now=35 ticks is 1.75 s, a quarter of the
        // 7 s period, so the swell is at 1.0.
        return 0.5 + 0.5 * Math.sin(now / 20 * Math.PI * 2 / 7.0);
    }

    /** The swarm's closed loop around the stage, for u in [0, 1). */
    class_243 loop(double u) {
        // An ellipse centred 1.5 blocks toward +x, with half-axes 11.5 in x and 9 in z and a
        // three-lobed ±1.2 wobble in z. Example: u=0 gives stage + (13, 0, 0); u=0.25 gives stage
        // + (1.5, 0, 7.8).
        double a = u * Math.PI * 2;
        return stage.method_1031(1.5 + Math.cos(a) * 11.5, 0, Math.sin(a) * 9.0 + Math.sin(a * 3) * 1.2);
    }

    class_243 tangent(double u) {
        // Central difference over ±0.002 of u, normalised, with +x as a fallback when the
        // difference is too short to normalise.
        class_243 t = loop(u + 0.002).method_1020(loop(u - 0.002));
        return t.method_1027() < 1e-9 ? new class_243(1, 0, 0) : t.method_1029();
    }

    /**
     * Draws the opaque beach first, then caustics and the sea, so the translucent water blends
     * over finished sand. Props, fish and the river share one buffer that is flushed once at the
     * end.
     */
    void renderStage(class_4587 m, class_4184 cam, float tickDelta) {
        class_310 c = class_310.method_1551();
        class_243 cp = cam.method_19326();
        double now = ClientState.time(tickDelta);
        float end = end();
        // end() pushes every shoreline test up to 40 blocks toward +x, so the sand becomes exposed
        // as the sea drains.
        double retreat = Easing.inCubic(end) * 40; // the beach withdraws
        Matrix4f pose = m.method_23760().method_23761();
        // Stage position relative to the camera; every vertex below is camera-relative.
        class_243 O = stage.method_1020(cp);
        double seaY = O.field_1351 - 0.02;
        TideClientState.stageFrames++;
        double[] zs = rows();
        double[] xs = cols();

        // One opaque beach mesh.
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, SAND);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend(); // opaque — the sea composites after, on top
        class_287 b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        for (int j = 0; j < zs.length - 1; j++) {
            for (int i = 0; i < xs.length - 1; i++) {
                for (double[] p : new double[][]{{xs[i], zs[j]}, {xs[i + 1], zs[j]},
                    {xs[i + 1], zs[j + 1]}, {xs[i], zs[j + 1]}}) {
                    // The sand sinks 0.06 per block past the shoreline, reaching its 2.5 cap at
                    // about 41.7 blocks, plus a 0.18 step at the waterline. Example: 10 blocks out
                    // sits 0.78 below seaY. sandAt uses the same formula for physics.
                    double breakAt = shoreX(p[1]) + retreat;
                    double over = Math.max(0.0, p[0] - breakAt);
                    double yy = seaY - Math.min(2.5, over * 0.06) - (over > 0.0 ? 0.18 : 0.0);
                    // Sand under the water tints with depth; a band by the shore stays wet.
                    boolean wet = over > 0;
                    boolean crest = p[0] > breakAt - 2.2;
                    // The submerged tint reaches its deep colour 30 blocks past the shore; a dry
                    // band 2.2 blocks wide next to the water gets its own tint.
                    int tint = wet ? lerp(0xE8E2B8, 0x7FB8C8, (float) Math.min(1, over / 30))
                        : crest ? 0xE3DCB2 : 0xFFFFFF;
                    // UVs use world coordinates, not camera-relative ones, so the texture stays
                    // fixed while the camera moves.
                    b.method_22918(pose, (float) (O.field_1352 + p[0]), (float) yy, (float) (O.field_1350 + p[1]))
                        .method_22913((float) ((stage.field_1352 + p[0]) / 4), (float) ((stage.field_1350 + p[1]) / 4))
                        .method_1336(tint >> 16 & 0xFF, tint >> 8 & 0xFF, tint & 0xFF, 255).method_1344();
                }
            }
        }
        class_286.method_43433(b.method_1326());

        // Caustic light on the wet sand, gated to the area under water and
        // fading toward the dry beach.
        if (TideDraw.q() >= 1) {
            class_287 cb = TideDraw.caustic(tickDelta);
            for (int j = 0; j < zs.length - 1; j++) {
                for (int i = 0; i < xs.length - 1; i++) {
                    // Cells whose first corner lies more than 60 blocks out in x or z get no
                    // caustics.
                    if (xs[i] > 60 || Math.abs(zs[j]) > 60) {
                        continue;
                    }
                    double[][] p = {{xs[i], zs[j]}, {xs[i + 1], zs[j]}, {xs[i + 1], zs[j + 1]}, {xs[i], zs[j + 1]}};
                    // A cell is drawn if any corner is under water, so cells crossing the
                    // shoreline are included and their dry corners get alpha 0.
                    boolean wet = false;
                    for (double[] v : p) {
                        wet |= v[0] > shoreX(v[1]) + retreat;
                    }
                    if (!wet) {
                        continue;
                    }
                    for (double[] v : p) {
                        double over = Math.max(0, v[0] - shoreX(v[1]) - retreat);
                        // 0.17 instead of the sand's 0.18 lifts this layer 0.01 above the sand
                        // surface.
                        double yy = seaY - Math.min(2.5, over * 0.06) - (over > 0 ? 0.17 : 0);
                        // Alpha ramps in over the first 2 blocks of water and fades to zero at 45.
                        // Example: 1 block out gives t ≈ 0.489, so alpha ≈ 68.
                        double t = over <= 0 ? 0 : Math.min(1, over / 2.0) * Math.max(0, 1 - over / 45.0);
                        // UVs are unscaled world coordinates, so the caustic pattern repeats every
                        // block.
                        cb.method_22918(pose, (float) (O.field_1352 + v[0]), (float) yy, (float) (O.field_1350 + v[1]))
                            .method_22913((float) (stage.field_1352 + v[0]), (float) (stage.field_1350 + v[1]))
                            .method_1336(0xCF, 0xF6, 0xFF, (int) (255 * ((float) t * 0.55f))).method_1344();
                    }
                }
            }
            TideDraw.end(cb);
            TideClientState.causticFrames++;
        }

        sea(m, cam, tickDelta, now, O, seaY, retreat, end);

        // Props, lunge fish and the river all write into this one buffer, and the final call draws
        // it.
        class_4597.class_4598 imm = c.method_22940().method_23000();
        props(m, cp, now, imm);
        sureFish(m, cp, now, imm);
        if (deathSwarm) {
            river(m, cp, now, imm, cam);
        }
        imm.method_22993();
    }

    // ─── The sea: displaced water ────────────────────────────────────

    /** Wave trains: direction x, direction z, wavelength, amplitude, speed. */
    static final double[][] WAVES = {
        {-1.00, 0.18, 13.0, 0.160, 1.00}, {-0.92, -0.38, 8.5, 0.090, 1.25},
        {-0.70, 0.71, 5.2, 0.050, 1.60}, {-0.98, 0.10, 3.1, 0.025, 2.10},
    };

    /** Minimum sea-over-sand depth at which seaDepth writes depth. */
    static final double DEPTH_WRITE_MIN = 0.9;
    static final boolean SEA_DEPTH = false;

    /** Sea height at stage-local (wx, wz) for the given shoreline; when drift is
     *  given, it receives the horizontal displacement of the surface. */
    double seaHeight(double wx, double wz, double now, double shore, double[] drift) {
        double d = wx - shore;
        double ramp = class_3532.method_15350(d / 4.0, 0.0, 1.0);
        double swell = class_3532.method_15350(d / 10.0, 0.15, 1.0);
        double body = 0.37 * ramp * ramp * (3.0 - 2.0 * ramp) - 0.05;
        double dx = 0;
        double dz = 0;
        double nu = now / 20.0;
        for (double[] w : WAVES) {
            double k = Math.hypot(w[0], w[1]);
            double ux = w[0] / k;
            double uz = w[1] / k;
            // The spatial term projects the point onto the wave direction per wavelength. The time
            // term moves the crest by speed × 2.2 radians per second.
            double phase = Math.PI * 2.0 / w[2] * (ux * wx + uz * wz) - w[4] * nu * 2.2;
            double a = w[3] * swell * (deathSwarm ? 1.6 : 1.0);
            body += a * Math.sin(phase);
            // The horizontal drift is 0.6 of the amplitude along the wave direction, in quadrature
            // with the height, so crests bunch up like Gerstner waves.
            dx += 0.6 * a * ux * Math.cos(phase);
            dz += 0.6 * a * uz * Math.cos(phase);
        }
        if (drift != null) {
            drift[0] = dx;
            drift[1] = dz;
        }
        return body;
    }

    /** Sand height below the stage at stage-local x for the given shoreline. */
    static double sandHeight(double lx, double breakAt) {
        // The same profile as sandAt, but relative to the stage and with the break line passed in
        // directly.
        double over = Math.max(0, lx - breakAt);
        return -0.02 - Math.min(2.5, over * 0.06) - (over > 0 ? 0.18 : 0);
    }

    static double[][] seaAxes() {
        // The grid is fine (step 0.75, 1 or 2 by quality) over x -2..30 and z -34..34, then coarse
        // rings out to 175. Example: step 1 gives 42 x values and 83 z values.
        int level = TideDraw.q();
        double step = level >= 2 ? 0.75 : level == 1 ? 1.0 : 2.0;
        List<Double> x = new ArrayList<>();
        List<Double> z = new ArrayList<>();
        for (double value = -2; value <= 30; value += step) {
            x.add(value);
        }
        for (double value : new double[]{34, 40, 48, 58, 72, 90, 115, 145,
            175}) {
            x.add(value);
        }
        for (double value : new double[]{-175, -140, -110, -85, -65, -50, -40}) {
            z.add(value);
        }
        for (double value = -34; value <= 34; value += step) {
            z.add(value);
        }
        for (double value : new double[]{40, 50, 65, 85, 110, 140, 175}) {
            z.add(value);
        }
        return new double[][]{x.stream().mapToDouble(Double::doubleValue).toArray(),
            z.stream().mapToDouble(Double::doubleValue).toArray()};
    }

    @Override
    public double visibleFloor(double x, double z) {
        // Dry sand sits at -0.02, above the -0.035 cut, so it reports +∞; only submerged sand
        // gives a finite floor. Example: 1 block out gives stage y - 0.26.
        double y = sandMesh(x - stage.field_1352, z - stage.field_1350, Easing.inCubic(end()) * 40);
        return Double.isNaN(y) || y > -0.035 ? Double.POSITIVE_INFINITY : stage.field_1351 + y;
    }

    /** Sand height at stage-local (lx, lz) with the shoreline pushed out by recede. */
    static double sandAt(double lx, double lz, double recede) {
        double over = Math.max(0, lx - (shoreX(lz) + recede));
        return -0.02 - Math.min(2.5, over * 0.06) - (over > 0 ? 0.18 : 0);
    }

    /** Height of the drawn sand mesh at stage-local (lx, lz), or NaN outside it. */
    double sandMesh(double lx, double lz, double recede) {
        // Uses the same rows and columns as renderStage at the current quality, so the height
        // matches the mesh the player actually sees.
        double[] xs = cols();
        double[] zs = rows();
        int ci = cell(xs, lx);
        int cj = cell(zs, lz);
        if (ci < 0 || cj < 0) {
            return Double.NaN;
        }
        double x0 = xs[ci];
        double x1 = xs[ci + 1];
        double z0 = zs[cj];
        double z1 = zs[cj + 1];
        double fx = (lx - x0) / (x1 - x0);
        double fz = (lz - z0) / (z1 - z0);
        double h00 = sandAt(x0, z0, recede);
        double h10 = sandAt(x1, z0, recede);
        double h11 = sandAt(x1, z1, recede);
        double h01 = sandAt(x0, z1, recede);
        // The quad splits along its diagonal; interpolate within the triangle holding the point.
        return fx >= fz ? h00 + (h10 - h00) * fx + (h11 - h10) * fz
            : h00 + (h01 - h00) * fz + (h11 - h01) * fx;
    }

    /** Index of the axis cell holding v, or -1 outside the axis. */
    private static int cell(double[] a, double v) {
        // A value exactly on a boundary belongs to the lower cell; the final return covers a value
        // equal to the last entry.
        if (v < a[0] || v > a[a.length - 1]) {
            return -1;
        }
        for (int i = 0; i < a.length - 1; i++) {
            if (v <= a[i + 1]) {
                return i;
            }
        }
        return a.length - 2;
    }

    /** Sea surface height at world x, z, or NaN where there is no water. */
    double seaSurfaceY(double x, double z) {
        double lx = x - stage.field_1352;
        double lz = z - stage.field_1350;
        double now = ClientState.now();
        double retreat = Easing.inCubic(end()) * 40;
        // At full surge the waterline moves 1.4 blocks toward the land, so a point's answer can
        // change with the swell.
        double line = shoreX(lz) + retreat - 1.4 * surge(now);
        // A point needs to be at least 0.6 past the line and within 175 of the stage; the same 175
        // bound closes the sea grid.
        if (lx - line < 0.6 || lx > 175 || Math.abs(lz) > 175) {
            return Double.NaN; // on the sand: nothing carries you
        }
        double h = seaHeight(lx, lz, now, line, null);
        double floor = sandMesh(lx, lz, retreat);
        // Water thinner than 0.05 over the drawn floor counts as no water.
        if (!Double.isNaN(floor) && h - floor < 0.05) {
            return Double.NaN;
        }
        double y = stage.field_1351 - 0.02 + h;
        // Applies the same drain as sea(), up to 0.6 down at end()=1, and lifts the result 0.04.
        return y - Easing.inCubic(end()) * 0.6 + 0.04; // tracks the drain
    }

    /** Whether world x, z lies in the active Tauun sea. */
    public static boolean inSea(double x, double z) {
        // Static, so callers without a view can ask; false whenever the active domain is not this
        // kind.
        return ClientState.domain instanceof TauunView v
            && !Double.isNaN(v.seaSurfaceY(x, z));
    }

    /** Writes the deep part of the sea surface into the depth buffer only
     *  (colour masked off), with the same grid and displacement as sea(). */
    void seaDepth(class_4587 m, class_4184 cam,
                  double now, double seaY, double retreat, float end) {
        class_243 cp = cam.method_19326();
        Matrix4f pose = m.method_23760().method_23761();
        double surge = surge(now);
        double drain = Easing.inCubic(end) * 0.6;
        double[][] axes = seaAxes(); double[] xAxis = axes[0]; double[] zAxis = axes[1];
        int width = xAxis.length; int depth = zAxis.length;
        float[][] x = new float[width][depth]; float[][] y = new float[width][depth];
        float[][] z = new float[width][depth]; boolean[][] use = new boolean[width][depth];
        double[] gradient = new double[2];
        for (int zi = 0; zi < depth; zi++) {
            double wz = zAxis[zi];
            double line = shoreX(wz) + retreat - 1.4 * surge;
            for (int xi = 0; xi < width; xi++) {
                double wx = xAxis[xi];
                double height = seaHeight(wx, wz, now, line, gradient);
                double tx = wx + gradient[0];
                double tz = wz + gradient[1];
                // Positions use the wave-displaced x, z and height, as in sea(), so the depth
                // surface lines up with the visible water.
                x[xi][zi] = (float) (stage.field_1352 + tx - cp.field_1352);
                y[xi][zi] = (float) (seaY + height - drain);
                z[xi][zi] = (float) (stage.field_1350 + tz - cp.field_1350);
                double m01 = class_3532.method_15350((wx - line) / 4.0, 0.0, 1.0);
                double surf = 0.37 * m01 * m01 * (3.0 - 2.0 * m01) - 0.05;
                use[xi][zi] = surf - sandHeight(wx, shoreX(wz) + retreat) >= DEPTH_WRITE_MIN
                    && wx - line > 1.0;
            }
        }
        RenderSystem.setShader(class_757::method_34539);
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        class_287 b = class_289.method_1348().method_1349();
        b.method_1328(class_293.class_5596.field_27382, class_290.field_1592);
        int quads = 0;
        for (int zi = 0; zi < depth - 1; zi++) {
            for (int xi = 0; xi < width - 1; xi++) {
                if (!use[xi][zi] || !use[xi + 1][zi] || !use[xi + 1][zi + 1] || !use[xi][zi + 1]) {
                    continue;
                }
                b.method_22918(pose, x[xi][zi], y[xi][zi], z[xi][zi]).method_1344();
                b.method_22918(pose, x[xi + 1][zi], y[xi + 1][zi], z[xi + 1][zi]).method_1344();
                b.method_22918(pose, x[xi + 1][zi + 1], y[xi + 1][zi + 1], z[xi + 1][zi + 1]).method_1344();
                b.method_22918(pose, x[xi][zi + 1], y[xi][zi + 1], z[xi][zi + 1]).method_1344();
                quads++;
            }
        }
        if (quads == 0) {
            // One degenerate quad so the draw call never gets an empty buffer.
            for (int i = 0; i < 4; i++) {
                b.method_22918(pose, 0.0f, -1000.0f, 0.0f).method_1344();
            }
        }
        class_286.method_43433(b.method_1326());
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableCull();
        TideClientState.seaDepthQuads = quads;
    }

    /**
     * Each vertex of the sea grid gets its displaced position, a water thickness, foam and alpha.
     * Then, during the swarm, the break-through columns and the loop tube are drawn into a second
     * water buffer.
     */
    void sea(class_4587 m, class_4184 cam, float td,
             double now, class_243 O, double seaY, double retreat, float end) {
        class_243 cp = cam.method_19326();
        Matrix4f pose = m.method_23760().method_23761();
        Matrix3f nrm = m.method_23760().method_23762();
        double surge = surge(now);
        double[][] axes = seaAxes(); double[] xAxis = axes[0]; double[] zAxis = axes[1];
        WaterGl.sky(cam, td);
        WaterGl.tint(swarm(now) * 0.45f); // the swarm darkens the water
        class_287 buf = WaterGl.begin(0, 0.5f, 1f, td, pose, 0, true);
        double drain = Easing.inCubic(end) * 0.6; // the drain pulls the sea DOWN
        // The callback writes the drift into this array before reading it, so reusing it across
        // vertices is correct as long as the grid calls back one vertex at a time.
        double[] gradient = new double[2]; // reused drift scratch
        WaterMesh.grid(buf, pose, nrm, cp, xAxis.length - 1, zAxis.length - 1, (i, j, v) -> {
            double wz = zAxis[j];
            double line = shoreX(wz) + retreat - 1.4 * surge;
            double wx = xAxis[i];
            double height = seaHeight(wx, wz, now, line, gradient);
            double tx = wx + gradient[0]; // horizontal displacement
            double tz = wz + gradient[1];
            // Thickness is the water height over the sand at the displaced x, clamped to 0.02..4.
            double t = height - sandHeight(tx, shoreX(wz) + retreat);
            double d = tx - line;
            // seaY is camera-relative, so adding the camera y gives a world y, like the world x
            // and z.
            v.set(stage.field_1352 + tx, seaY + cp.field_1351 + height - drain, stage.field_1350 + tz);
            v.u = (float) (stage.field_1352 + tx); v.v = (float) (stage.field_1350 + tz);
            v.shape = 0f;
            v.thick = (float) class_3532.method_15350(t, 0.02, 4);
            // Foam at the shoreline and on the crests, stronger near the shore.
            double peak = 0.37 * class_3532.method_15350(d / 4.0, 0.0, 1.0);
            double surf = class_3532.method_15350((height - peak) / 0.12, 0.0, 1.0);
            v.foam = (float) class_3532.method_15350((d < 1 ? 1 - d : 0)
                + (d < 9 ? surf * 0.55 : surf * 0.15), 0.0, 1.0);
            // Fades in just past the shoreline.
            v.a = (float) class_3532.method_15350((d + 0.25) / 0.6, 0.0, 1.0);
        }, false);
        WaterGl.end(buf);
        TideClientState.seaFrames++;

        // Death swarm: water columns where it broke through, and the loop it swims along.
        if (deathSwarm) {
            float sw = swarm(now);
            class_287 tube = WaterGl.begin(0, 4f, 1f, td, pose, 0, false);
            // Ticks since the swarm started; the columns show only during the first 40.
            double u0 = now - swarmAt;
            if (u0 < 40) {
                for (int f = 0; f < 6; f++) {
                    // Adding the domain id varies the column layout between domains.
                    double phase = f * 1.7 + id;
                    class_243 centre = stage.method_1031(14 + Math.cos(phase) * 2.5, -0.10, Math.sin(phase) * 3.5);
                    // Rise over 12 ticks, then sink over 28.
                    double form = u0 < 12 ? Easing.outCubic(u0 / 12)
                        : 1 - Easing.inCubic(class_3532.method_15350((u0 - 12) / 28.0, 0, 1));
                    // r is the column height (point i sits at r·t up): 4, 5.5 or 7 by f % 3,
                    // scaled by the rise or sink factor.
                    double r = (4.0 + (f % 3) * 1.5) * form;
                    if (r < 0.2) {
                        continue;
                    }
                    List<class_243> arr = new ArrayList<>();
                    int seg = 10;
                    float[] w = new float[seg + 1];
                    float[] a = new float[seg + 1];
                    float[] bright = new float[seg + 1];
                    for (int i = 0; i <= seg; i++) {
                        double t = (double) i / seg;
                        arr.add(centre.method_1031(Math.sin(t * 3 + now * 0.3 + f) * 0.3 * (t),
                            r * t, Math.cos(t * 2.5 + now * 0.25 + f) * 0.3 * t));
                        w[i] = (float) ((0.9 - 0.55 * t) * (0.6 + 0.4 * form));
                        a[i] = (float) (0.12 + 0.45 * t * t);
                        bright[i] = 0.85f;
                    }
                    WaterMesh.tube(tube, pose, nrm, cp, arr, w, a, bright, null, TideDraw.q(16, 12, 8), f, (i2, sidesI, t, vv) -> 1.0 + 0.12 * Math.sin(sidesI * 4 + t * 3 - vv * 3), now / 20.0 * 6.0);
                }
            }
            // The death loop: a ring of water around the stage that the river follows.
            if (sw > 0.02f) {
                // loop(1) equals loop(0), and the height and width sines are zero at both ends, so
                // the tube's ends meet without a seam.
                int segments = TideDraw.q(72, 48, 28);
                List<class_243> points = new ArrayList<>();
                float[] widths = new float[segments + 1];
                float[] alphas = new float[segments + 1];
                float[] brightness = new float[segments + 1];
                float[] intensity = new float[segments + 1];
                for (int i = 0; i <= segments; i++) {
                    double u = (double) i / segments;
                    points.add(loop(u).method_1031(0, 1.9 + Math.sin(u * Math.PI * 6 + now * 0.08) * 0.4, 0));
                    widths[i] = (float) (1.55 + 0.25 * Math.sin(u * Math.PI * 10 + now * 0.1));
                    alphas[i] = 0.32f;
                    // Brightness follows the swarm weight, so the ring dims as the swarm fades.
                    brightness[i] = 0.32f * sw;
                    intensity[i] = 0.35f;
                }
                WaterMesh.tube(tube, pose, nrm, cp, points, widths, alphas, brightness,
                    intensity, TideDraw.q(18, 12, 8), (float) (-now * 0.4),
                    (i, sidesI, t, vv) -> 1.0 + 0.08 * Math.sin(sidesI * 3 + t * 0.8 - vv * 2),
                    now / 20.0 * 6.0);
                TideClientState.tubeFrames++;
            }
            WaterGl.end(tube);
        }
    }

    /**
     * Rows are symmetric and densest around z = 0; below quality 1 a sparser set is used. Each
     * call returns a fresh array.
     */
    double[] rows() {
        int q = TideDraw.q();
        double[] r = {-170, -110, -70, -45, -30, -22, -16, -12, -9, -6, -3, 0, 3, 6, 9, 12, 16, 22, 30, 45, 70, 110, 170};
        if (q >= 1) {
            return r;
        }
        return new double[]{-170, -70, -30, -16, -9, -3, 3, 9, 16, 30, 70, 170};
    }

    /**
     * Columns are densest between 0 and 13, where the shoreline (0.8..8.2) and the near water lie.
     */
    double[] cols() {
        if (TideDraw.q() >= 1) {
            return new double[]{-170, -110, -70, -45, -30, -22, -16, -12, -9, -6, -3, 0, 2, 3.5, 5, 6.5, 8, 10, 13, 17, 22, 30, 45, 70, 110, 170};
        }
        return new double[]{-170, -70, -30, -16, -9, -3, 0, 3, 5, 7, 10, 16, 30, 70, 170};
    }

    /**
     * Clamps t to 0..1 before blending, so callers may pass overshooting fractions.
     */
    static int lerp(int a, int b, float t) {
        return QuateroParticle.lerpRgb(a, b, class_3532.method_15363(t, 0f, 1f));
    }

    /** Palms around the beach, and a parasol with two chairs turned toward it. */
    void props(class_4587 m, class_243 cp, double now, class_4597 sources) {
        // Each model that fails to load skips only its own group of props.
        BakedGeoModel palm = FishDraw.model("tide_palm");
        BakedGeoModel card = FishDraw.model("tide_parasol");
        BakedGeoModel chair = FishDraw.model("tide_chair");
        int fl = 15728880; // full bright
        if (palm != null) {
            int n = TideDraw.q(14, 9, 5);
            class_4588 vc = sources.getBuffer(class_1921.method_23578(FishDraw.tex("tide_palm")));
            for (int i = 0; i < n; i++) {
                // Palms spread over 118° to 242° with ±6° jitter, where cos is negative, so they
                // stand on the land side. Distance is 19 to 35. Example: n=14 spaces them about
                // 9.5° apart.
                double a = Math.toRadians(118 + i * (124.0 / Math.max(1, n - 1)) + Math.sin(i * 7.1) * 6);
                double dist = 19 + i % 3 * 5 + Math.abs(Math.sin(i * 3.3)) * 6;
                class_243 p = stage.method_1031(Math.cos(a) * dist, -0.05, Math.sin(a) * dist);
                // Scale 1.15 ± 0.2, so between 0.95 and 1.35.
                float s = 1.0f + (float) (Math.sin(i * 5.7) * 0.20 + 0.15);
                double sw = Math.sin(now * 0.05 + i) * 4;
                m.method_22903();
                m.method_22904(p.field_1352 - cp.field_1352, p.field_1351 - cp.field_1351, p.field_1350 - cp.field_1350);
                m.method_22907(class_7833.field_40716.rotationDegrees(i * 47 % 360));
                m.method_22905(s, s, s);
                float lean = (float) sw;
                final int tree = i;
                FishDraw.model(m, vc, palm, new FishDraw.Poser() {
                    @Override
                    public void pose(String bone, float[] rot, float[] position) {
                        if (bone.startsWith("frond_")) {
                            // The digit after "frond_" picks the frond's direction, clamped to the
                            // eight FROND_DIR entries. The sway is split between x and z rotation
                            // so each frond bends along its own heading.
                            int f = bone.charAt(6) - '0';
                            double d = Math.toRadians(FROND_DIR[Math.max(0, Math.min(7, f))]);
                            float a0 = (float) (Math.sin(now * 0.07 + f * 0.9 + tree) * 3.5 + lean * 0.4);
                            rot[0] = (float) (-a0 * Math.sin(d));
                            rot[2] = (float) (a0 * Math.cos(d));
                        } else if (bone.startsWith("trunk_")) {
                            rot[2] = lean * 0.12f;
                        }
                    }
                }, fl, -1);
                m.method_22909();
                TideClientState.palmDrawn++;
            }
        }
        // The parasol and chairs stand at x = -7, on the land side of the shoreline.
        class_243 nest = stage.method_1031(-7, 0, 3.5);
        if (card != null) {
            m.method_22903();
            m.method_22904(nest.field_1352 - cp.field_1352, nest.field_1351 - cp.field_1351, nest.field_1350 - cp.field_1350);
            m.method_22907(class_7833.field_40716.rotationDegrees(20f));
            FishDraw.model(m, sources.getBuffer(class_1921.method_23578(FishDraw.tex("tide_parasol"))), card, FishDraw.REST, fl, -1);
            m.method_22909();
        }
        if (chair != null) {
            class_4588 vc = sources.getBuffer(class_1921.method_23578(FishDraw.tex("tide_chair")));
            for (int i = 0; i < 2; i++) {
                class_243 p = nest.method_1031(-0.8 + i * 1.7, 0, -1.6 - i * 0.3);
                m.method_22903();
                m.method_22904(p.field_1352 - cp.field_1352, p.field_1351 - cp.field_1351, p.field_1350 - cp.field_1350);
                m.method_22907(class_7833.field_40716.rotationDegrees(-70 + i * 12));
                FishDraw.model(m, vc, chair, FishDraw.REST, fl, -1);
                m.method_22909();
            }
        }
    }

    /** Horizontal angle (degrees) of each palm frond bone, by index. */
    static final double[] FROND_DIR = {4.7, 58.4, 102.9, 139.1, 184.7, 232.6, 282.0, 331.4};

    /** Textures and models of the lunging fish, by Sure kind. */
    static final String[] SURE_TEX = {"tide_fish_green", "tide_fish_purple", "tide_angler", "tide_shark"};
    static final String[] SURE_GEO = {"tide_fish", "tide_fish", "tide_angler", "tide_shark"};

    /** Textures and models of the river fish; index 5 is the shark. */
    static final String[] RIVER_TEX = {"tide_fish_green", "tide_fish_purple",
        "tide_fish_green", "tide_fish_purple", "tide_angler", "tide_shark",
        "tide_lamprey", "tide_cone"};
    static final String[] RIVER_GEO = {"tide_fish", "tide_fish", "tide_fish",
        "tide_fish", "tide_angler", "tide_shark", "tide_lamprey", "tide_cone"};

    /**
     * Draws each lunge fish only while 0 ≤ u ≤ 6 ticks since its start, so staggered entries stay
     * hidden until their turn.
     */
    void sureFish(class_4587 m, class_243 cp, double now, class_4597 sources) {
        if (sures.isEmpty()) {
            return;
        }
        class_310 c = class_310.method_1551();
        int fl = 15728880;
        for (Sure sure : sures) {
            double u = now - sure.at;
            if (u < 0 || u > 6) {
                continue;
            }
            class_1297 target = c.field_1687.method_8469(sure.victim);
            if (target == null) {
                continue;
            }
            BakedGeoModel model = FishDraw.model(SURE_GEO[sure.kind]);
            if (model == null) {
                continue;
            }
            // Lunge in over the first two ticks, then shrink away over the last three.
            double k = Easing.outCubic(class_3532.method_15350(u / 2.0, 0, 1));
            double after = class_3532.method_15350((u - 3.0) / 3.0, 0, 1);
            class_243 anchor = target.method_19538().method_1031(0, 0, 0);
            // The fish starts at the full offset and closes to 25% of it. Example: a 1.0 offset
            // ends 0.25 from the target. lead keeps the offset's height, so the fish faces the
            // target horizontally.
            class_243 pos = anchor.method_1019(sure.off.method_1021(1.0 - 0.75 * k));
            class_243 lead = anchor.method_1031(0, sure.off.field_1351, 0); // face the target
            class_243 face = lead.method_1020(pos);
            class_243 dir = face.method_1027() < 1e-6 ? new class_243(0, 0, 1) : face.method_1029();
            // Sharks are drawn at 0.55. Every fish grows from 0.6 to full size over the first half
            // tick and shrinks to 0.3 between ticks 3 and 6. Example: u=4.5 gives 0.65.
            float scale = (float) ((sure.kind == 3 ? 0.55 : 1.0) * (1.0 - 0.7 * after) * (0.6 + 0.4 * Math.min(1, u * 2)));
            if (pos.method_1025(cp) < 0.6) {
                continue; // too close to the camera
            }
            // The spray fires in frames inside the window [3, 3.1), when the fish starts to
            // withdraw.
            if (u >= 3.0 && u - 0.05 < 3.05) {
                TideFx.spray(pos, new class_243(0, 0.04, 0), 2, 0.10f);
            }
            m.method_22903();
            m.method_22904(pos.field_1352 - cp.field_1352, pos.field_1351 - cp.field_1351, pos.field_1350 - cp.field_1350);
            FishDraw.face(m, dir);
            m.method_22905(scale, scale, scale);
            // The jaw is wide open during the lunge and nearly closed after.
            float jaw = u < 2.0 ? 35 : 3;
            // The shark kind uses a different render layer from the other fish.
            FishDraw.model(m, sources.getBuffer(sure.kind == 3 ? class_1921.method_23689(FishDraw.tex(SURE_TEX[sure.kind])) : class_1921.method_23578(FishDraw.tex(SURE_TEX[sure.kind]))), model, new FishDraw.Poser() {
                @Override
                public void pose(String bone, float[] rot, float[] position) {
                    if (bone.equals("jaw")) {
                        rot[0] = -jaw;
                    }
                    if (bone.equals("tail") || bone.equals("tail_1") || bone.equals("tail_2")) {
                        rot[1] = (float) Math.sin(now * 2.0 + sure.yaw) * 30f;
                    }
                }
            }, fl, -1);
            m.method_22909();
        }
    }

    /**
     * Fish index f belongs to kind f mod 8, so looping by kind needs only one buffer per texture.
     * The fish count scales with the swarm weight.
     */
    void river(class_4587 m, class_243 cp, double now, class_4597 sources, class_4184 cam) {
        float sw = swarm(now);
        if (sw <= 0.01f) {
            return;
        }
        int total = (int) (TideDraw.q(200, 140, 80) * sw);
        int fl = 15728880;
        // Fish arrive over the first 20 ticks of the swarm.
        double reveal = class_3532.method_15350((now - swarmAt) / 20.0, 0, 1);
        int drawn = 0;
        boolean any = SureHitView.any();
        for (int kind = 0; kind < RIVER_GEO.length; kind++) {
            BakedGeoModel model = FishDraw.model(RIVER_GEO[kind]);
            if (model == null) {
                continue;
            }
            class_4588 buf = sources.getBuffer(kind == 5
                ? class_1921.method_23689(FishDraw.tex(RIVER_TEX[kind]))
                : class_1921.method_23578(FishDraw.tex(RIVER_TEX[kind])));
            for (int f = kind; f < total; f += RIVER_GEO.length) {
                // Seeds depend only on the domain id and the fish index, so each fish keeps its
                // lane, depth and speed from frame to frame.
                float seed = TideRenderers.rnd(id, f, 11);
                float seed1 = TideRenderers.rnd(id, f, 12);
                float seed2 = TideRenderers.rnd(id, f, 13);
                float seed3 = TideRenderers.rnd(id, f, 14);
                // Speed is 0.006 plus 0.004·seed1 loops per tick; at 0.006 one lap takes about 167
                // ticks.
                double u = seed + (now - swarmAt) * (0.006 + 0.004 * seed1);
                // Fish appear in order of their seed as reveal rises over 20 ticks.
                if (seed > reveal) {
                    continue; // not arrived yet
                }
                double lu = u - Math.floor(u);
                class_243 p = loop(lu);
                class_243 tan = tangent(lu);
                // A horizontal vector perpendicular to the tangent, used to spread fish across the
                // width of the loop.
                class_243 side = new class_243(tan.field_1350, 0, -tan.field_1352);
                double depth = 0.30 + seed2 * 3.40 + Math.sin(now * 0.12 + f) * 0.25;
                class_243 at = p.method_1019(side.method_1021((seed3 - 0.5) * 3.2)).method_1031(0, depth, 0);
                if (at.method_1025(cp) < 1.2) {
                    continue; // too close to the camera
                }
                // Sharks are drawn at 0.7, the last two kinds at 0.9, and the other fish at 0.9
                // plus up to 0.4 by seed.
                float base = kind == 5 ? 0.70f : kind >= 6 ? 0.9f : 0.9f + seed1 * 0.4f;
                // When SureHitView reports anything, each fish's scale is multiplied by its
                // visibility, and nearly invisible fish are counted as culled.
                if (any) {
                    float vis = SureHitView.visible(at);
                    if (vis <= 0.02f) {
                        SureHitView.culled++;
                        continue;
                    }
                    base *= vis;
                }
                SureHitView.audit(at.field_1352, at.field_1351, at.field_1350, 1);
                double phase = seed * 40f;
                m.method_22903();
                m.method_22904(at.field_1352 - cp.field_1352, at.field_1351 - cp.field_1351, at.field_1350 - cp.field_1350);
                FishDraw.face(m, tan.method_1031(0, Math.sin(now * 0.20 + phase) * 0.10, 0).method_1029());
                m.method_22905(base, base, base);
                float tail = (float) Math.sin(now * 1.9 + phase) * 32f;
                FishDraw.model(m, buf, model, new FishDraw.Poser() {
                    @Override
                    public void pose(String bone, float[] rot, float[] position) {
                        if (bone.equals("tail") || bone.equals("tail_1") || bone.equals("tail_2")) {
                            rot[1] = tail;
                        } else if (bone.equals("jaw")) {
                            rot[0] = -12f;
                        } else if (bone.startsWith("seg_")) {
                            // The character after "seg_" offsets the phase, so the segments sway
                            // out of step.
                            rot[1] = (float) Math.sin(now * 1.2 + phase + bone.charAt(4)) * 14f;
                        }
                    }
                }, fl, -1);
                m.method_22909();
                drawn++;
            }
        }
        // The victim also sees the swarm overlay, eased in while unshielded.
        overlayK += ((victim && endAt < 0 && !SureHitView.selfShielded() ? 1f : 0f) - overlayK) * 0.2f;
        if (victim && endAt < 0 && overlayK > 0.02f) {
            drawn += SwarmOverlay.render(this, m, cam, now, sources, sw * overlayK);
        }
        // Keeps the largest number of fish drawn in any frame, overlay fish included.
        TideClientState.riverFishMax = Math.max(TideClientState.riverFishMax, drawn);
    }
}
