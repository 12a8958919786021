/*
 * Wires the technique into the client: initClient registers entity renderers, a ball-impact hook,
 * lifecycle listeners and two packet receivers, and the other overrides are per-frame, render and
 * HUD callbacks that delegate to helper classes. Receivers decode their leading integers on
 * arrival, then queue the rest on the client thread, where sign and round records live in
 * QuateroClientState maps keyed by entity id. FX packets open and close rounds and start the round
 * theme through ensureMusic, while tick ages those records out and restarts stopped loops every 10
 * ticks. beforePost first lets Glass snapshot a pending shatter, then sets PostFx tone values from
 * the domain phase and the local player's round.
 */
package net.quatero.technique.quatero.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.anim.Anim;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.Arms;
import net.quatero.client.render.DomainExterior;
import net.quatero.client.render.PostFx;
import net.quatero.technique.quatero.QuateroModule;
import net.quatero.technique.quatero.QuateroNet;
import net.quatero.technique.quatero.QuateroTechnique;
import net.quatero.technique.quatero.PachinkoBallEntity;
import net.quatero.technique.quatero.Spin;
import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_746;

/** Client-side wiring for the Quatero technique: renderers, network receivers, round music, HUD and post-processing hooks. */
@Environment(EnvType.CLIENT)
public final class QuateroClientModule implements TechniqueClientModule {

    // Dev arm poses for firstPerson: two vectors per arm (right arm first). Enabled with -Dhakari.armTest=true; variant via -Dhakari.armVariant=0..2.
    private static final float[][] SIGN_ARMS = {
        { .30f, .08f, -.70f,-.30f, 1.0f, -.10f, .02f,-.24f, -.56f, 1f, .08f,-.35f },   // 0
        { .30f, .08f, -.70f,-.30f, 1.0f, -.10f,-.10f,-.30f, -.58f, 1f, 0f,  -.30f  },   // 1
        { .40f, -.02f,-.80f,-.15f, 1.0f, -.25f, 0f,  -.38f, -.66f, 1f, .10f,-.60f  },   // 2
    };

    @Override
    public void initClient() {
        // barrier shell renderer
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(QuateroModule.BARRIER, DomainExterior::new);
        // Quatero's accent tint for the barrier shell (gold)
        DomainExterior.accent(QuateroTechnique.ID, 0xFFC94A);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(QuateroModule.SHUTTER, ShutterRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(QuateroModule.BALL, BallRenderer::new);
        net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry.register(QuateroModule.QUATERO, QuateroEntityRenderer::new);
        // Every ballImpact call made through QuateroModule.CLIENT reaches QuateroFx.ballImpact
        // with the same ball and hit flag.
        QuateroModule.CLIENT = new QuateroModule.ClientHook() {
            @Override public void ballImpact(PachinkoBallEntity ball, boolean hitEntity) { net.quatero.technique.quatero.client.QuateroFx.ballImpact(ball, hitEntity); }
        };
        // reset client-side Quatero state on disconnect
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> QuateroClientState.reset());
        // drop the round of a non-player entity when it unloads; its round-theme loop stops with it
        ClientEntityEvents.ENTITY_UNLOAD.register((ent, world) -> { if (!(ent instanceof class_1657)) QuateroClientState.ROUNDS.remove(ent.method_5628()); });
        // network readers
        ClientPlayNetworking.registerGlobalReceiver(QuateroNet.HANDSIGN, (c, h, b, s) -> {
            // Both varints are read before the hand-off, so the queued task captures only plain
            // ints; started is 0 for a new sign, 1 for completion, and any other value means
            // cancellation.
            int who = b.method_10816(); int started = b.method_10816();
            c.execute(() -> {
                // The timestamp is taken when the task runs on the client thread, not when the
                // packet arrived.
                double now = ClientState.now();
                if (started == 0) {
                    // A start packet always replaces any earlier record for the same entity, so a
                    // repeated sign restarts its timers.
                    QuateroClientState.Sign sg = new QuateroClientState.Sign(); sg.start = now; QuateroClientState.SIGNS.put(who, sg);
                    Anim.play(who, "quatero:sign", -1, "");   // sign pose, held until released or stopped
                } else {
                    // Completion or cancel for an entity with no record, never started or already
                    // pruned by tick, is ignored and its animation is left untouched.
                    QuateroClientState.Sign sg = QuateroClientState.SIGNS.get(who); if (sg == null) return;
                    // The done and cancel stamps drive expiry in tick: a record goes 40 ticks
                    // after done or 5 ticks after cancel.
                    if (started == 1) { sg.done = now; Anim.release(who, "quatero:sign"); }   // sign completed
                    else { sg.cancel = now; Anim.stop(who, "quatero:sign"); }
                }
            });
        });
        // FX packets start with an effect kind and a source entity id, followed by a kind-specific
        // payload.
        ClientPlayNetworking.registerGlobalReceiver(QuateroNet.FX, (c, h, b, s) -> {
            int kind = b.method_10816(); int eid = b.method_10816();
            // The remaining bytes are copied into a fresh buffer so onFx can read them later on
            // the client thread; b itself is not read after this point.
            var payload = PacketByteBufs.copy(b);
            c.execute(() -> onFx(kind, eid, payload));
        });

        ClientState.dev.init("quatero");

        // ---- groundfx dev-probe: fire the quatero ground/impact FX around a point ----
        net.quatero.client.render.GroundFx.probe("quatero", pos -> { try {
            // The probe fires four ring effects around pos: the hit ring at pos, the trap ring 2.5
            // blocks toward +x with a fixed colour, surge rings toward -x and the round-start ring
            // toward +z; any failure is logged rather than rethrown.
            net.quatero.technique.quatero.client.QuateroFx.hitRing(pos);
            net.quatero.technique.quatero.client.QuateroFx.trapRing(pos.method_1031(2.5, 0, 0), 0x1E9E5A);
            net.quatero.technique.quatero.client.QuateroFx.surgeRings(pos.method_1031(-2.5, 0, 0));
            net.quatero.technique.quatero.client.QuateroFx.roundStartRing(pos.method_1031(0, 0, 2.5));
        } catch (Throwable t) { net.quatero.Quatero.LOG.warn("groundfx probe quatero", t); } });
    }

    @Override public void worldChanged(class_310 mc) {}

    // ---- FX packets: kind selects the effect, eid is the source entity ----
    private static void onFx(int kind, int eid, net.minecraft.class_2540 b) {
        // With no world loaded the packet is dropped unread; ent can still be null when the id is
        // not loaded, and each case then updates state but skips its visual.
        class_310 mc = class_310.method_1551(); if (mc.field_1687 == null) return;
        var ent = mc.field_1687.method_8469(eid);
        double now = ClientState.now();
        switch (kind) {
            // The surge stamp and animation need a known round, while the visual plays whenever
            // the entity is loaded.
            case QuateroNet.FX_SURGE -> { QuateroClientState.Round rr = QuateroClientState.ROUNDS.get(eid); if (rr != null) { rr.lastSurge = now; Anim.play(eid, "quatero:surge"); } if (ent != null) net.quatero.technique.quatero.client.QuateroFx.surge(ent); }  // surge
            case QuateroNet.FX_RCT -> { QuateroClientState.Round rr = QuateroClientState.ROUNDS.get(eid); if (rr != null) rr.lastRct = now; if (ent != null) net.quatero.technique.quatero.client.QuateroFx.rct(ent); }   // rct
            // The speed flag is read only if bytes remain, so a payload ending after nn reads as
            // false. A new Round is made when none exists, the current one has ended, or its
            // number differs; a repeat packet for the same live round keeps the record and only
            // ensures music. The burst plays only for new rounds with total above 4900 or speed
            // set, e.g. total 5000 plays it, 4000 without speed does not.
            case QuateroNet.FX_ROUND_START -> { int total = b.method_10816(); int nn = b.method_10816(); boolean speed = b.isReadable() && b.readBoolean(); QuateroClientState.Round rr = QuateroClientState.ROUNDS.get(eid); if (rr == null || rr.end >= 0 || rr.no != nn) { rr = new QuateroClientState.Round(); rr.start = now; rr.total = total; rr.no = nn; QuateroClientState.ROUNDS.put(eid, rr); if (ent != null && (total > 49 * 100 || speed)) net.quatero.technique.quatero.client.QuateroFx.roundStart(ent); } ensureMusic(eid, rr, ent); }   // round start
            // Setting end makes the music condition false and lets tick drop the record 60 ticks
            // later; the end sound plays at the entity's position with volume 2.
            case QuateroNet.FX_ROUND_END -> { QuateroClientState.Round rr = QuateroClientState.ROUNDS.get(eid); if (rr != null) rr.end = now; if (ent != null) net.quatero.technique.quatero.client.QuateroFx.roundEnd(ent); if (ent != null) mc.field_1687.method_8486(ent.method_23317(), ent.method_23318(), ent.method_23321(), net.quatero.technique.quatero.QuateroSounds.ROUND_END, class_3419.field_15248, 2f, 1f, false); }   // round end
            case QuateroNet.FX_SIGN_DONE -> { if (ent != null) net.quatero.technique.quatero.client.QuateroFx.signDone(ent); }   // sign done
            // The payload holds a shutter entity id; its colour is passed only if that id resolves
            // to a ShutterEntity, otherwise null.
            case QuateroNet.FX_TRAP -> { var shutterEnt = mc.field_1687.method_8469(b.method_10816()); if (ent != null) net.quatero.technique.quatero.client.QuateroFx.trap(ent, shutterEnt instanceof net.quatero.technique.quatero.ShutterEntity sh ? sh.color() : null); }   // trap
            case QuateroNet.FX_DETOX -> { if (ent != null) net.quatero.technique.quatero.client.QuateroFx.detox(ent); }   // detox
            // The payload holds the attacker's id then a success flag; att is null when the
            // attacker is not loaded.
            case QuateroNet.FX_ROUGH_HIT -> { var att = mc.field_1687.method_8469(b.method_10816()); boolean suc = b.readBoolean(); if (ent != null) net.quatero.technique.quatero.client.QuateroFx.roughHit(ent, att, suc); }   // hit
            // Unknown kinds do nothing and leave the payload unread.
            default -> {}
        }
    }

    // ---- round theme music ----
    /** True while inside a domain that wants the music quiet. */
    private static boolean inQuietDomain() { var d = ClientState.domain; return d != null && d.quietMusic(); }
    /** Start the round theme for a live round unless its loop is already playing or a quiet domain is active; the loop stops once the round ends, is replaced, or a quiet domain takes over. */
    private static void ensureMusic(int eid, QuateroClientState.Round rs, class_1297 ent) {
        // No music for an unloaded entity, an ended round or while a quiet domain is active.
        if (ent == null || rs.end >= 0 || inQuietDomain()) return;
        // A loop that is still playing is kept, so repeated round-start packets and the tick sweep
        // never stack loops.
        if (rs.music instanceof Sfx.Loop lp && !lp.stopped()) return;
        // The condition is true only while the round is live, is still the exact object stored for
        // eid (an identity check, so a replacement round ends the old loop), and no quiet domain
        // is active.
        Sfx.Loop body = Sfx.follow(net.quatero.technique.quatero.QuateroSounds.ROUND_THEME, 3f, ent, () -> rs.end < 0 && QuateroClientState.ROUNDS.get(eid) == rs && !inQuietDomain());
        // Gain is remaining ticks over 40, clamped to 0..1: with total 3000 and 2980 ticks elapsed
        // it is (3000 - 2980) / 40 = 0.5, and it stays 1 until the last 40 ticks; rounds of 5020
        // or more keep full gain.
        if (rs.total < 5020) body.gain(() -> class_3532.method_15350((rs.total - (ClientState.now() - rs.start)) / 40.0, 0, 1));   // short rounds fade out over their last 40 ticks
        rs.music = body;
    }

    // ---- registry readers ----
    @Override
    public Runnable readSync(class_2960 id, net.minecraft.class_2540 b) {
        // Only the Quatero id reads five varints, in fixed order: machine ordinal, jackpots,
        // spins, rph and round number; any other id reads nothing and syncs defaults. Values are
        // decoded now and applied later by the returned Runnable.
        boolean hk = QuateroTechnique.ID.equals(id);
        Spin.Machine machine = hk ? Spin.Machine.values()[b.method_10816()] : Spin.Machine.NORMAL;
        int jackpots = hk ? b.method_10816() : 0; int spins = hk ? b.method_10816() : 0;
        int rph = hk ? b.method_10816() : 0; int round = hk ? b.method_10816() : 0;
        return () -> {
            QuateroClientState.machine = machine; QuateroClientState.jitan = jackpots; QuateroClientState.spins = spins;
            QuateroClientState.round = rph; QuateroClientState.roundNo = round;
            // Any positive rph marks CE as infinite; zero turns it back off.
            ClientState.ceInfinite = rph > 0;   // a round is running — CE counts as infinite
        };
    }
    @Override
    public ClientDomain openDomain(class_2960 technique, int theme, UUID owner, class_243 pos, float range, net.minecraft.class_2540 record) {
        // Only the Quatero technique opens a DomainView, with the record's first varint selecting
        // the machine by ordinal; any other technique gets null.
        return QuateroTechnique.ID.equals(technique) ? new DomainView(theme, owner, pos, range, Spin.Machine.values()[record.method_10816()]) : null;
    }
    // per-frame
    @Override public void tick(class_310 mc) {
        QuateroFx.tick(); BallRenderer.tickTrails();
        double now = ClientState.now();
        // Signs expire 5 ticks after cancel, 40 ticks after completion, or 200 ticks after start
        // whatever their state.
        QuateroClientState.SIGNS.values().removeIf(sg -> (sg.cancel >= 0 && now - sg.cancel > 5) || (sg.done >= 0 && now - sg.done > 40) || now - sg.start > 10 * 20);
        // Live rounds (end < 0) are never removed here; only the unload listener clears them, and
        // only for non-player entities.
        QuateroClientState.ROUNDS.values().removeIf(rs -> rs.end >= 0 && now - rs.end > 3 * 20);   // drop ended rounds after 3s
        // every 10 ticks, restart the round theme for live rounds whose loop has stopped — skipped inside a quiet domain
        if (ClientState.ticks % 10 == 0 && mc.field_1687 != null) {
            // Returning here skips the whole sweep; nothing else in tick follows it.
            if (inQuietDomain()) return;
            for (var e : QuateroClientState.ROUNDS.entrySet()) {
                var rs = e.getValue();
                if (rs.end >= 0) continue;   // the round's over
                // A null entity lookup makes ensureMusic do nothing, so the entity is retried on
                // the next 10-tick sweep.
                if (!(rs.music instanceof Sfx.Loop lp) || lp.stopped()) ensureMusic(e.getKey(), rs, mc.field_1687.method_8469(e.getKey()));
            }
        }
    }
    @Override public void renderWorldBack(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
        // The stage is drawn only while the client world is the domain dimension.
        var mc = class_310.method_1551(); if (mc.field_1687 != null && mc.field_1687.method_27983() == net.quatero.domain.DomainManager.WORLD) Stage.render(ctx);
    }
    @Override public void renderWorld(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
        QuateroFx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
        ClientState.dev.renderWorld(ctx);
    }
    /**
     * GambleHud draws in two layers, under and over the regular HUD.
     */
    @Override public void hudUnder(class_332 ctx, float td) { GambleHud.under(ctx, td); }
    @Override public void hud(class_332 ctx, float td) { GambleHud.over(ctx, td); }
    @Override public void beforePost(float td) {
        // captureIfPending clears its own flag, so each shatter request copies exactly one frame.
        Glass.captureIfPending();   // snapshot the frame for a pending shatter before post-processing
        // live tone accents driven by the domain's phase and the local player's round
        var mc = class_310.method_1551(); if (mc.field_1724 == null) return;
        double t = ClientState.time(td); DomainView dv = DomainView.current();
        if (dv != null) {
            // While a reach is unresolved, the vignette is 0.55 times Easing.prog over the
            // reach-time window from resolve - 70 to resolve - 10; with resolve 200 that window
            // runs from 130 to 190.
            if (dv.phase == DomainView.Phase.REACH && dv.reach != null && dv.resolveTime < 0) PostFx.toneVignette = (float) (0.55 * Easing.prog(dv.reachT(t), dv.reach.resolve - 70, dv.reach.resolve - 10));
            if (dv.phase == DomainView.Phase.JACKPOT) PostFx.toneSaturation = 1.35f;
        }
        QuateroClientState.Round rh = QuateroClientState.ROUNDS.get(mc.field_1724.method_5628());
        // Math.max keeps the 1.35 jackpot value when it was set this frame and otherwise lifts
        // saturation to at least 1.12; neither tone value is reset in this method.
        if (rh != null && rh.end < 0) PostFx.toneSaturation = Math.max(PostFx.toneSaturation, 1.12f);   // round's live: push the world a touch
    }

    // ---- first-person arms: dev-only pose tester, active while -Dhakari.armTest=true ----
    @Override public boolean firstPerson(float td, net.minecraft.class_4587 matrices, net.minecraft.class_4597.class_4598 vertexConsumers, class_746 player, int light) {
        // When the system property quatero.armTest is off, the hook returns false and draws
        // nothing.
        if (!Boolean.getBoolean("quatero.armTest")) return false;
        int sv = java.lang.Integer.getInteger("quatero.armVariant", 0);
        // The variant is clamped to 0..2, so an out-of-range property picks the nearest row.
        float[] A = SIGN_ARMS[class_3532.method_15340(sv, 0, SIGN_ARMS.length - 1)];
        var pr = (class_1007) class_310.method_1551().method_1561().method_3953(player);
        RenderSystem.setShaderTexture(0, player.method_3117());   // bind the player's skin
        // The right arm (true) takes the first six floats of the row and the left arm the last
        // six, each as two vectors.
        Arms.firstPerson(matrices, vertexConsumers, light, player, pr, true,  new org.joml.Vector3f(A[0], A[1], A[2]), new org.joml.Vector3f(A[3], A[4], A[5]));
        Arms.firstPerson(matrices, vertexConsumers, light, player, pr, false, new org.joml.Vector3f(A[6], A[7], A[8]), new org.joml.Vector3f(A[9], A[10], A[11]));
        vertexConsumers.method_22993();   // flush the arm batch now
        return true;
    }

    /** Hide the vanilla HUD while a scene is showing. */
    @Override public boolean hideVanillaHud() { return Scenes.showing(); }
    /**
     * Hiding and ghosting decisions for entities are delegated to Scenes.
     */
    @Override public boolean hideEntity(class_1297 e) { return Scenes.hides(e); }
    @Override public boolean ghostEntity(class_1297 e) { return Scenes.ghosts(e); }
}
