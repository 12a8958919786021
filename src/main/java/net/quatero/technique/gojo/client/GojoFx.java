package net.quatero.technique.gojo.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.PostFx;
import net.minecraft.class_1060;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;

// Client visuals for Infinity stops: a ring billboard in the world, a screen-space lens and glitch over it, and short screen flashes.
@Environment(EnvType.CLIENT)
public final class GojoFx {
    private GojoFx() {}

    static final class_2960 RING_THIN = Draw.tex("fx/ring_thin");

    // Technique textures loaded up front.
    private static final String[] PRELOAD = {
        "fx/blue_arc", "fx/blue_flat", "fx/blue_ring", "fx/chant_ring_gojo", "fx/crosshair", "fx/flare", "fx/flare8",
        "fx/purple_groove", "fx/purple_nebula", "fx/red_ribbon", "fx/ring_thin", "fx/scorch_ring", "fx/swirl_decal",
        "fx/ink_noise", "fx/orb_disc", "fx/orb_rim", "fx/orb_swirl",
        "ui/iris", "ui/logo_muryokusho", "ui/ryouiki_tenkai", "ui/shell_mark", "ui/sky_crack", "ui/void_touch",
        "ui/cap_kuko", "ui/cap_henko", "ui/cap_karasu", "ui/cap_hyori", "ui/cap_isou", "ui/cap_haramita", "ui/cap_hikari",
        "model/blindfold"
    };
    // The ring fills 7/8 of its texture, so the quad is scaled up to match the intended radius.
    private static final float RING_BOARD = 1.1428572F;
    private static final int LENS_PRIORITY = 1;

    static void preloadTextures() {
        class_1060 tm = class_310.method_1551().method_1531();
        for (String id : PRELOAD) {
            try { tm.method_4619(Draw.tex(id)); }
            catch (RuntimeException ignored) {} // skip textures that fail to load
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Stop implements Fx.Effect {
        // kind 1 is an anchor lens on the center; other kinds draw the ring at pos.
        final class_243 pos, center; final int stage, kind, life; final double born; int age;
        Stop(class_243 pos, class_243 center, int stage, int kind) {
            this.pos = pos; this.center = center; this.stage = stage; this.kind = kind;
            // Anchor lenses last 10 ticks; rings last 6 with quality on and no shader pack, otherwise 4.
            this.life = kind == 1 ? 10 : (Q.q() != 0 && !PostFx.shaderPack() ? 6 : 4);
            this.born = ClientState.now();
        }
        @Override public boolean tick() { return ++age < life; }
        @Override public void render(class_4587 poseStack, class_4184 cam, class_243 co, float pt) {
            // Clamped because age + partial ticks passes life on the last frame.
            double t = Math.min(1, (age + pt) / life);
            boolean close = stage == 4 || stage == 5;
            float r = (float) (close ? 0.5 - 0.4 * Easing.inCubic(t)   // shrink to 0.1
                                     : 0.12 + 0.36 * Easing.outQuint(t)); // grow out to 0.48
            int rgb = close ? 0xD8F4FF : 0xFFFFFF;
            float a = (float) Easing.life(t, 0.05, 0.4) * (PostFx.quality() == 0 ? 0.9f : 0.55f);
            class_287 buf = Draw.glow(RING_THIN, Draw.Blend.ALPHA, true);
            // Diameter scaled by 8/7 to undo the texture margin; r = 0.48 gives a quad about 1.097
            // wide.
            float s = 2f * r * RING_BOARD;
            Draw.billboard(buf, poseStack, cam, pos.method_1020(co), s, s, 0, 0, 0, 1, 1, Draw.argb(a, rgb));
            // The wider ring at 1.55 times the size is drawn only for stage 1, and only on quality
            // 0 or with a shader pack.
            if (stage == 1 && (Q.q() == 0 || PostFx.shaderPack())) Draw.billboard(buf, poseStack, cam, pos.method_1020(co), s * 1.55f, s * 1.55f, 0, 0, 0, 1, 1, Draw.argb(a * 0.8f, 0xE9F0F7)); // wider second ring
            Draw.end();
        }
    }

    // Active stops, kept for the screen-space lens pass.
    private static final List<Stop> LIVE = new ArrayList<>();
    private static int flashStep; // ticks left in the black-then-white flash

    static void inf(class_1297 owner, int anchorId, class_243 c, float s, int stage, int kind) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // freeze the attacker's animation for 3 ticks
        if (anchorId >= 0) Anim.freeze(anchorId, 3);
        // Without an owner the lens centers on the hit point itself.
        var center = owner != null ? owner.method_5829().method_1005() : c;
        var stop = new Stop(c, center, stage, kind);
        // Each stop lives in two lists: Fx ends it by its own age count, LIVE ends it by clock
        // time in tick().
        LIVE.add(stop);
        Fx.add(stop, false);
        // Squared distance against 24 * 24 = 576, so the flash and shake apply within 24 blocks.
        boolean near = mc.field_1724.method_19538().method_1025(c) < 24 * 24;
        // Setting 2 gives one black frame, then one white frame on the next tick.
        if (near && (stage == 2 || stage == 3)) flashStep = 2;
        if (near && stage == 2) PostFx.shake(0.3f, 4);
    }

    static void tick() {
        double now = ClientState.now();
        // born and now share the ClientState clock, so a stop leaves the lens pass once life ticks
        // have passed.
        LIVE.removeIf(s -> now - s.born >= s.life);
        // black frame, then white frame
        if (flashStep == 2)      PostFx.flash(0x000000, 0.85f, 1);
        else if (flashStep == 1) PostFx.flash(0xFFFFFF, 0.6f, 1);
        if (flashStep > 0) flashStep--;
    }

    // Screen-space lens and glitch pass, run before post-processing.
    static void beforePost(float pt) {
        if (LIVE.isEmpty()) return;
        long tick = ClientState.ticks;
        double now = ClientState.time(pt); // sub-tick clock: the lens eases per frame
        for (Stop p : LIVE) {
            // Clamped to 0..1 so a frame before born or after life cannot overshoot the easing.
            double t = Math.min(1, Math.max(0, (now - p.born) / p.life));
            if (p.kind == 1) { // anchor lens that decays over the stop
                var s = Fx.project(p.center);
                var h = Fx.project(p.center.method_1031(0, 1.2, 0));
                // Screen radius comes from projecting a point 1.2 above the center; the negative
                // strength of -0.35 decays to 0 by the end of the stop.
                if (s != null && h != null) PostFx.lens(s[0], s[1], Math.abs(h[1] - s[1]), (float) (-0.35 * (1 - t)), LENS_PRIORITY);
                continue;
            }
            var s = Fx.project(p.pos);
            var h = Fx.project(p.pos.method_1031(0, 0.4, 0));
            if (s == null || h == null) continue;
            float r = Math.abs(h[1] - s[1]);
            // Radius grows from 0.6 to 1.2 times the projected 0.4-block height while strength
            // falls from 0.25 to 0.
            PostFx.lens(s[0], s[1], r * (float) (0.6 + 0.6 * t), (float) (0.25 * (1 - t)), LENS_PRIORITY);
            // Glitch burst over the ring for stages 1-3, on quality-dependent ticks.
            boolean open = p.stage == 1 || p.stage == 2 || p.stage == 3;
            int k = (int) Math.floor(now - p.born);
            // k counts whole ticks since born: quality 2+ glitches on ticks 0, 1, 3 and 4, quality
            // 1 only on 0 and 3, lower quality never.
            boolean hit = Q.q() >= 2 ? (k != 2 && k < 5) : (Q.q() == 1 && (k == 0 || k == 3));
            if (open && hit && t < 0.85) {
                // Shared slots are overwritten, so the last qualifying stop in LIVE wins this
                // frame.
                PostFx.glitch[0] = s[0];
                PostFx.glitch[1] = s[1];
                PostFx.glitch[2] = r * 2.2f;
                PostFx.glitch[3] = p.stage == 1 ? 0.6f : 0.9f;
            }
        }
    }

    static void clear() { LIVE.clear(); flashStep = 0; }
}
