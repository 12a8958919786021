/*
 * Client view of a domain: it reads its timing and heat values from the opening buffer, spawns
 * particles each tick, and each frame draws a shader sky and a magma floor with spears, cracks and
 * flame columns around the camera. Server events reach onEvent: kind 0 records a heat pulse and
 * adds a spear under each listed entity, kind 1 stamps endingAt, and kind 2 starts the collapse.
 * The spears and fountains lists are filled by onEvent and tick, pruned by age in tick, and read
 * by renderStage, all on the ClientState clock. The reduce-motion setting weakens the pulse,
 * freezes the floor and sky, and stops bolts and ambient embers.
 */
package net.quatero.technique.jogo.client;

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
import net.quatero.technique.jogo.VolcanoSounds;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Vue cliente du domaine de Jogo : sol de magma, lances de feu qui surgissent sous les cibles,
 *  gerbes de flammes ; le ciel vire au violet quand il reste 60 a 40 unites de temps. */
@Environment(EnvType.CLIENT)
public final class IronMountainView extends ClientDomain {
    // Brouillard et ciel : magma presque noir
    static final class_243 FOG = new class_243(0.10980392156862745, 0.03529411764705882, 0.023529411764705882);

    /**
     * Domain length in clock units, read first from the buffer; left() and violet() both work from
     * total - 10.
     */
    final int total;
    final float heatStart;
    final float heatEnd;
    // role du joueur local dans ce domaine, calcule cote client
    final boolean mine;
    /**
     * viewer needs a non-owner whose method_7325 flag is set, and victim covers everyone else, so
     * with no local player both mine and viewer are false and victim is true.
     */
    final boolean viewer;
    final boolean victim;

    /**
     * Added on every age() call, so the local count starts from the value the server sends instead
     * of from zero.
     */
    final private double ageOffset;

    /**
     * base sits at the target's x/z but at stage height, height is the target's height plus 0.8,
     * and seed holds the entity id, used both for jitter and to find the camera entity's spear.
     */
    @Environment(EnvType.CLIENT)
    record Spear(class_243 base, double at, float height,
            int seed) {
    }

    /**
     * t0 is the client time of creation; tick prunes a fountain after 40 units and renderStage
     * stops drawing its column after 18.
     */
    @Environment(EnvType.CLIENT)
    record Fountain(
            class_243 at, double t0) {
    }

    final List < Fountain > fountains = new ArrayList < >();

    /**
     * The reads must follow the server's write order: total, offset, heat start, heat end.
     */
    IronMountainView(int rid, UUID o, class_243 c, float r, class_2540 buf) {
        super(rid, o, c, r);
        total = buf.method_10816();
        ageOffset = buf.method_10816();
        heatStart = buf.readFloat();
        heatEnd = buf.readFloat();
        class_310 cl = class_310.method_1551();
        mine = cl.field_1724 != null && cl.field_1724.method_5667().equals(o);
        viewer = !mine && cl.field_1724 != null && cl.field_1724.method_7325();
        victim = !mine && !viewer;
        ClientState.transitionColor = 0xFFFFF0C0;
        VolcanoHud.domainOpened(this);
        preloadSky();
        Sfx.ui(VolcanoSounds.DOMAIN_OPEN, 1f, 1f);
    }

    /**
     * For example, 30 units after enter with an offset of 5, age() is 35.
     */
    double age() {
        return ClientState.now() - enter + ageOffset;
    }

    /**
     * endAt stays -1 until the kind 2 event; once it is set, left() returns 0, tick stops adding
     * fountains and ambient particles, and the sky and floor start to darken.
     */
    double endAt = -1;
    double endingAt = -1;
    int endReason = -1;
    /// Duree de l'effondrement par defaut ; remplacee par la valeur du serveur a la fin du domaine.
    int collapseTicks = 10;

    /**
     * Starts far in the past and with pulseStrength at 0, so pulse() yields 0 until the first kind
     * 0 event.
     */
    double lastPulse = -100;
    float pulseStrength;
    float heatFrac;
    final List < Spear > spears = new ArrayList < >();
    /**
     * flashAt starts 100 units in the past, which gives no flash; nextBolt starts at 0, so the
     * first bolt fires on the first eligible tick.
     */
    private double flashAt = -100;
    private double nextBolt;

    /**
     * For example, with total 300 and age 100, this returns 190; it is clamped at 0.
     */
    int left() {
        return endAt >= 0 ? 0 : Math.max(0, (int)(total - 10 - age()));
    }

    /// Teinte violette : monte de 0 a 1 sur 20 unites, a partir de 60 restantes.
    float violet() {
        // wn reaches 0 when age is total - 70, that is when left() is 60; with total 300 the tint
        // starts at age 230 and is full at 250.
        double wn = age() - (total - 10 - 60);
        return (float) class_3532.method_15350(wn / 20, 0, 1);
    }

    @Override
    public void tick() {
        class_310 cl = class_310.method_1551();
        // Nothing is spawned or pruned while there is no world.
        if (cl.field_1687 == null) return;
        double now = ClientState.now();

        // Fountains are only added before the collapse; each one sits on a ring outside the
        // radius, 0.2 below the stage.
        if (FlameFx.R.method_43057() < 1 / 60f && endAt < 0) {
            double a = FlameFx.R.method_43058() * Math.PI * 2,
                    d = radius + 6 + FlameFx.R.method_43058() * 30;
            fountains.add(new Fountain(stage.method_1031(Math.cos(a) * d, -0.2, Math.sin(a) * d), now));
        }
        // Both lifetimes outlast what renderStage draws: fountain columns end at 18, and spears
        // have fully sunk and their cracks faded by 20.
        fountains.removeIf(f -> now - f.t0 > 40);
        spears.removeIf(s -> now - s.at > 24);
        for (Fountain f : fountains) {
            // Fountain phases: embers and fire under 16 units (fire only at quality 1 or above),
            // sparse smoke until 30, then nothing until pruned.
            double a2 = now - f.t0;
            if (a2 < 16) {
                for (int i = 0; i < 2; i++)
                    QuateroParticle.spawnBudget("jogo_ember",
                            f.at.method_1031(FlameFx.R.method_43059() * 0.6, 0, FlameFx.R.method_43059() * 0.6),
                            new class_243(FlameFx.R.method_43059() * 0.08, 0.7 + FlameFx.R.method_43058() * 0.4, FlameFx.R.method_43059() * 0.08), 40)
                            .glow().size(0.5f, 0.2f).color(0xFFD678, 0xF06018).gravity(0.05f).stretch(1.4f);
                if (PostFx.quality() >= 1)
                    Pyro.fire(f.at.method_1031(FlameFx.R.method_43059() * 0.5, 0.2, FlameFx.R.method_43059() * 0.5),
                            new class_243(Pyro.g() * 0.05, 0.5 + Pyro.f() * 0.3, Pyro.g() * 0.05), 12 + FlameFx.R.method_43048(5))
                            .size(0.9f, 2.4f).heat(1.1f).fireEnd(0.7f).buoy(0.01f).drag(0.94f).emit();
            } else if (a2 < 30 && PostFx.quality() >= 1 && FlameFx.R.method_43057() < 0.4f)
                Pyro.smoke(f.at.method_1031(Pyro.g() * 0.5, 1 + Pyro.f() * 3, Pyro.g() * 0.5),
                        new class_243(0, 0.08, 0), 50).size(1.2f, 3.4f).heat(0.9f).alpha(0.7f).albedo(0x2A2220).emit();
        }

        for (Spear s : spears) {
            double a = now - s.at;
            // Fire climbs with the spear tip during the first 5 units, and rise reaches full
            // height at 4; embers burst during the first 1.5.
            if (a <= 5) {
                double rise = s.height * class_3532.method_15350(a / 4, 0, 1);
                // moins de particules sur la lance de l'entite suivie par la camera
                boolean me = cl.method_1560() != null && s.seed == cl.method_1560().method_5628();
                for (int i = 0; i < (me ? 1 : Pyro.q(4, 3, 1)); i++)
                    Pyro.fire(s.base.method_1031(Pyro.g() * 0.25, rise - 0.3, Pyro.g() * 0.25),
                            new class_243(Pyro.g() * 0.06, 0.22 + Pyro.f() * 0.15, Pyro.g() * 0.06), 9 + FlameFx.R.method_43048(4))
                            .size(0.4f, 1.4f).heat(1.2f).fireEnd(0.7f).buoy(0.012f).drag(0.88f).emit();
                if (a < 1.5) for (int i = 0; i < (me ? 2 : 6); i++)
                    QuateroParticle.spawnBudget("jogo_ember", s.base.method_1031(0, 0.1, 0),
                            Pyro.dir().method_1021(0.25).method_1031(0, 0.2, 0), 14).glow().size(0.14f, 0.04f).color(0xFFF6D8, 0xF06018).stretch(2).gravity(0.03f);
            }
            // From 8 to 14, while renderStage starts melting the spear, embers fall and smoke
            // rises along its height.
            if (a > 8 && a < 14) {
                QuateroParticle.spawnBudget("jogo_ember", s.base.method_1031(FlameFx.R.method_43059() * 0.4, s.height * FlameFx.R.method_43058(), FlameFx.R.method_43059() * 0.4),
                        new class_243(0, -0.05, 0), 20).glow().size(0.3f, 0.15f).color(0xF06018, 0x9A220C).gravity(0.05f);
                if (FlameFx.R.method_43057() < 0.5f)
                    Pyro.smoke(s.base.method_1031(Pyro.g() * 0.3, s.height * Pyro.f(), Pyro.g() * 0.3),
                            new class_243(0, 0.06, 0), 30).size(0.5f, 1.6f).heat(0.8f).alpha(0.6f).albedo(0x2A2220).emit();
            }
        }

        class_1297 pl = cl.method_1560();
        // Ambient embers and ash follow the camera entity and stop during the collapse or with
        // reduce motion on.
        if (pl != null && endAt < 0 && !reduce()) {
            if (FlameFx.R.method_43057() < 0.4f)
                QuateroParticle.spawnBudget("jogo_ember",
                        pl.method_19538().method_1031(Pyro.g() * 10, -1 + Pyro.f() * 4, Pyro.g() * 10),
                        new class_243(Pyro.g() * 0.005, 0.012 + Pyro.f() * 0.02, Pyro.g() * 0.005), 70)
                        .glow().size(0.07f, 0.03f).color(0xFFD678, 0x9A220C).drag(0.99f);
            if (PostFx.quality() >= 1 && FlameFx.R.method_43057() < 0.2f)
                QuateroParticle.spawnBudget("jogo_ash", pl.method_19538().method_1031(Pyro.g() * 8, 4 + Pyro.f() * 3, Pyro.g() * 8),
                        new class_243(Pyro.g() * 0.01, -0.02, Pyro.g() * 0.01), 90)
                        .size(0.09f, 0.07f).color(0x3A3434, 0x241E1C).spin(0.1f).drag(0.99f);
        }

        if (PostFx.quality() >= 2 && now >= nextBolt && !reduce()) {
            // Schedules the next bolt 40 units plus a draw from method_43048(80) ahead; renderSky
            // turns flashAt into its flash curve.
            nextBolt = now + 40 + FlameFx.R.method_43048(80);
            flashAt = now;
        }
    }

    @Override
    public void onEvent(int kind, class_2540 buf) {
        class_310 cl = class_310.method_1551();
        switch (kind) {
            case 0 -> {
                // Kind 0 layout: strength, heat fraction, id count, then that many ids; ids that
                // are not found are still read, so the buffer stays aligned.
                pulseStrength = buf.readFloat();
                heatFrac = buf.readFloat();
                int n = buf.method_10816();
                lastPulse = ClientState.now();
                for (int i = 0; i < n; i++) {
                    int id = buf.method_10816();
                    class_1297 t = cl.field_1687 == null ? null : cl.field_1687.method_8469(id);
                    if (t != null) {
                        // Spear time uses the current clock, so tick and renderStage age it from
                        // this event.
                        spears.add(new Spear(new class_243(t.method_23317(), stage.field_1351, t.method_23321()), ClientState.now(), t.method_17682() + 0.8f, id));
                        SureHitView.audit(t.method_23317(), t.method_23318() + 0.1, t.method_23321(), 1);
                        VolcanoClientState.spearCount++;
                        JogoHit.hold(t, 2);
                    }
                }
                // A shielded victim has the hit counted as skipped, and the HUD is told there was
                // no hit.
                boolean shieldSkip = victim && SureHitView.selfShielded();
                if (shieldSkip) SureHitView.selfSkipped++;
                // The hit flag uses n, the number of ids sent, not the number of entities found.
                VolcanoHud.heatPulse(pulseStrength, heatFrac, victim && n > 0 && !shieldSkip, shieldSkip);
            }
            case 1 -> endingAt = ClientState.now();
            case 2 -> {
                endReason = buf.method_10816();
                // Clamped to at least 1, because renderSky and renderStage divide by it.
                collapseTicks = Math.max(1, buf.method_10816());
                endAt = ClientState.now();
                ClientState.transitionColor = 0xFFFFFFFF;
                Sfx.ui(VolcanoSounds.DOMAIN_END, 1.2f, 1);
            }
            default -> {
            }
        }
    }

    /**
     * For example, with strength 1, 6 units after the pulse and reduce off: exp(-1) * 0.35 ≈
     * 0.129. A render time earlier than lastPulse gives 0.
     */
    float pulse(double t) {
        double since = t - lastPulse;
        return since < 0 ? 0 : (float) (pulseStrength * Math.exp(-since / 6)) * calmPulse();
    }

    /// Option "reduire les mouvements" : pulsation plus faible, sol et ciel immobiles, pas d'eclairs ni de particules ambiantes.

    static boolean reduce() {
        return Quatero.CONFIG.reduceMotion;
    }

    /**
     * calmPulse, floorFlow and skySpin are the values that reduce() switches between.
     */
    static float calmPulse() {
        return reduce() ? 0.12f : 0.35f;
    }

    static float floorFlow() {
        return reduce() ? 0f : 0.04f;
    }

    static float skySpin() {
        return reduce() ? 0f : 0.0001f;
    }

    /**
     * Loads the same texture that renderSky picks for the current quality; a RuntimeException is
     * ignored so the constructor still finishes.
     */
    static void preloadSky() {
        try {
            class_310.method_1551().method_1531()
                    .method_4619(PostFx.quality() >= 2 ? JogoDraw.SKY_4K : JogoDraw.SKY_2K);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void renderSky(WorldRenderContext ctx) {
        var sky = JogoDraw.SKY;
        // Without the sky shader, or when a shader pack is active, a plain gradient is drawn
        // instead.
        if (sky == null || PostFx.shaderPack()) {
            // repli sans shader : simple degrade
            DomainSky.gradient(ctx, 0x2A0E0A, 0x6A1E0E, 0x9A3A10, 1);
            return;
        }
        VolcanoClientState.skyFrames++;
        double t = ClientState.time(ctx.tickDelta());
        boolean hq = PostFx.quality() >= 2;
        // flashAt is tick time compared with render time; for example, fl = 6 gives 0.8 * (1 -
        // 0.5) = 0.4.
        double fl = t - flashAt;
        // eclair : flash plein, palier faible, puis second flash qui s'eteint
        float flash = fl < 0 ? 0 : (float)(fl < 2 ? 1 : fl < 5 ? 0.35 : fl < 7 ? 0.8 * (1 - (fl - 5) / 2) : 0);
        // la voute s'assombrit pendant l'effondrement
        float dark = endAt >= 0
                ? (float) class_3532.method_15350((ClientState.now() - endAt) / collapseTicks, 0, 1) : 0;
        Shaders.set(sky, "Spin", (float)(age() * skySpin()));
        Shaders.set(sky, "Flash", hq ? flash * 0.5f : 0);
        Shaders.set(sky, "Bolts", hq ? 1 : 0f);
        Shaders.set(sky, "Pulse", pulse(t));
        Shaders.set(sky, "Violet", violet() * 0.8f);
        float dim = 1 - dark * 0.5f;
        Shaders.set(sky, "ColorModulator", dim, dim, dim, 1f);
        RenderSystem.setShader(() -> sky);
        RenderSystem.setShaderTexture(0, hq ? JogoDraw.SKY_4K : JogoDraw.SKY_2K);
        // Depth writes and culling are off for the surrounding sphere and restored after it is
        // drawn.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        DomainSky.sphere(ctx.matrixStack().method_23760().method_23761(), 32, 16);
        // Resets the modulator so later uses of this shader are not dimmed.
        Shaders.set(sky, "ColorModulator", 1f, 1f, 1f, 1f);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
    }

    @Override
    public class_243 fogColor() {
        return FOG;
    }

    @Override
    public @Nullable class_243 skyColor() {
        return FOG;
    }

    @Override
    public boolean quietMusic() {
        return true;
    }

    /// Stage : sol de magma, plaques en relief, lances de feu, fissures au sol et gerbes.
    void renderStage(class_4587 ms, class_4184 cam, float tickDelta) {
        class_243 cp = cam.method_19326();
        double t = ClientState.time(tickDelta);
        float dark = endAt >= 0
                ? (float) class_3532.method_15350((ClientState.now() - endAt) / collapseTicks, 0, 1) : 0f;
        float viol = violet() * 0.9f;
        Matrix4f m = ms.method_23760().method_23761();

        // sol de magma : anneaux concentriques decoupes en quads
        var bb = JogoDraw.beginMagma(16f, pulse(t), viol, true);
        // Vertices are placed relative to the camera while texture coordinates use world x/z, so
        // the pattern stays fixed in the world.
        class_243 fl = stage.method_1020(cp);
        double y = fl.field_1351 - 0.02;
        // The floor brightens as the collapse advances.
        int magma = JogoDraw.magma(0.10f + 0.85f * dark, 0.55f, floorFlow(), 1f);
        // Ten rings times 48 spokes give 480 quads reaching 170 blocks out.
        double[] rings = {0, 4, 8, 12, 17, 24, 34, 48, 70, 110, 170};
        int spokes = 48;
        for (int i = 0; i < rings.length - 1; i++) {
            double r0 = rings[i], r1 = rings[i + 1];
            for (int s = 0; s < spokes; s++) {
                double a0 = s * Math.PI * 2 / spokes, a1 = (s + 1) * Math.PI * 2 / spokes;
                // Each quad goes inner, outer, outer, inner, from angle a0 to a1.
                for (double[] v : new double[][]{{Math.cos(a0) * r0, Math.sin(a0) * r0},
                        {Math.cos(a0) * r1, Math.sin(a0) * r1}, {Math.cos(a1) * r1, Math.sin(a1) * r1},
                        {Math.cos(a1) * r0, Math.sin(a1) * r0}})
                    bb.method_22918(m, (float)(fl.field_1352 + v[0]), (float) y, (float)(fl.field_1350 + v[1]))
                            .method_22913((float)(stage.field_1352 + v[0]), (float)(stage.field_1350 + v[1]))
                            .method_1336((magma >> 16) & 255, (magma >> 8) & 255, magma & 255, 255).method_1344();
            }
        }
        // plaques de magma en relief pres du bord
        for (int i = 0; i < 9; i++) {
            // Nine plates spaced 40 degrees apart, offset 0.4 rad; for i = 4, rr is radius - 2.5
            // and sz is 1.4. Each of the three layers steps 0.7 outward, turns 0.12 rad, and loses
            // a quarter of its height.
            double a = (double) i / 9 * Math.PI * 2 + 0.4, rr = radius - 1.5 - (i % 3);
            double sz = 1.4 + (i % 4) * 0.5;
            for (int layer = 0; layer < 3; layer++) {
                double rx = Math.cos(a + layer * 0.12) * (rr + layer * 0.7),
                        rz = Math.sin(a + layer * 0.12) * (rr + layer * 0.7);
                JogoDraw.magmaBox(bb, m, fl.method_1031(rx - sz / 2, -0.3, rz - sz / 2),
                        sz, sz * (1 - layer * 0.25), sz, stage.method_1031(rx, 0, rz),
                        JogoDraw.magma(0.9f, 0.5f, 0, 1f), JogoDraw.magma(0.95f, 0.5f, 0, 1f));
            }
        }
        // lances de feu : 5 segments qui montent, puis fondent et s'enfoncent
        for (Spear sp : spears) {
            double a = t - sp.at;
            float grow = (float) Easing.outCubic(class_3532.method_15350(a / 4, 0, 1)),
                    melt = (float) class_3532.method_15350((a - 8) / 12, 0, 1);
            int seg = 5;
            double h = sp.height / seg;
            // Segment i shows once grow reaches i/5, so the base appears at once and all five
            // appear when grow is 0.8.
            for (int i = 0; i < seg && ((double) i / seg) <= grow; i++) {
                double w = 0.75 - 0.1 * i;
                // The sink term melt^2 * 3 * (seg - i) lowers bottom segments most: at full melt
                // the base drops 15 and the top drops 3.
                class_243 p = sp.base.method_1020(cp).method_1031(-w / 2 + Math.sin(i + sp.seed) * 0.15, i * h - 0.5 - melt * melt * 3 * (seg - i), -w / 2 + Math.cos(i * 1.3 + sp.seed) * 0.15);
                // Emission falls from 0.95 at the base to 0.15 at i = 4, where the top is forced
                // to 0, then melt adds up to 0.5, capped at 1.
                float emis = Math.min(1f, (i == seg - 1 ? 0 : 0.95f - i * 0.2f) + melt * 0.5f);
                JogoDraw.magmaBox(bb, m, p, w, h * 1.05, w, sp.base.method_1031(i, i, 0),
                        JogoDraw.magma(emis, 1f, 0.3f, 1f), JogoDraw.magma(emis, 0.9f, 0.3f, 1f));
            }
        }
        JogoDraw.endMagma();
        // fissures lumineuses au sol sous chaque lance, qui s'estompent
        if (!spears.isEmpty()) {
            var gl = Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true);
            for (Spear sp : spears) {
                // Fades linearly over 20 units; b stays above 0.6, and so the colour stays the
                // brighter one, for the first 8.
                float b = (float) class_3532.method_15350(1 - (t - sp.at) / 20, 0, 1);
                if (b <= 0) continue;
                Draw.flat(gl, ms, sp.base.method_1020(cp).method_1031(0, 0.03, 0), 2.6f, (float) sp.seed * 0.9f,
                        Draw.argb(0.9 * b, b > 0.6f ? 0xFFD678 : 0xF06018));
            }
            Draw.end();
        }
        // gerbes : colonne de flammes qui monte puis retombe
        for (Fountain f : fountains) {
            double a = t - f.t0;
            if (a > 18) continue;
            // k is a sine arc over 18 units, peaking at 9, when the column is 6 tall.
            float k = (float) Math.sin(class_3532.method_15350(a / 18, 0, 1) * Math.PI);
            class_243 fa = f.at.method_1020(cp);
            FlameFx.pillar(ms, fa, fa.method_1031(0, 6 * k, 0), 1.6f, 2.6f, t, 0.95f, 1 - k,
                    (int)(f.t0 % 97), viol);
        }
        // lueur au sol pendant l'effondrement
        if (dark > 0) {
            // The glow spans three times the radius, with alpha equal to the collapse progress.
            Draw.flat(Draw.glow(JogoDraw.CRACK, Draw.Blend.ADD, true), ms, fl.method_1031(0, 0.02, 0),
                    radius * 3f, 0.7f, Draw.argb(dark, 0xFFF6D8));
            Draw.end();
        }
    }
}
