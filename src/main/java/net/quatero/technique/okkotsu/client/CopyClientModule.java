/*
 * Connects the Okkotsu technique to the client. initClient registers shader programs into static
 * fields, item and entity renderers, per-frame camera capture, two packet receivers, a disconnect
 * reset and two ground-effect probes. Packet payloads are copied off the network buffer and run on
 * the client thread, where CopyFx and CopyClientState consume them. The remaining overrides are
 * tick, render, HUD and per-entity hooks that delegate to the static stores CopyFx, RikaView,
 * CopyHit, CopyAnchors, CopyLight and CopyHud. probe writes effect payloads locally and feeds them
 * through the same CopyFx.onFx entry point that network effects use.
 */
package net.quatero.technique.okkotsu.client;

import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.DomainExterior;
import net.quatero.client.render.GroundFx;
import net.quatero.technique.okkotsu.CopyBreak;
import net.quatero.technique.okkotsu.CopyNet;
import net.quatero.technique.okkotsu.CopyTechnique;
import net.quatero.technique.okkotsu.OkkotsuModule;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

/** Okkotsu client hooks: shaders, renderers, networking, render and HUD hooks. */
@Environment(EnvType.CLIENT)
public final class CopyClientModule implements TechniqueClientModule {

    @Override
    public void initClient() {
        // Each loaded program is stored into a static field that the matching renderer reads, so a
        // renderer only sees its shader after this callback has run.
        CoreShaderRegistrationCallback.EVENT.register(ctx -> {
            ctx.register(Quatero.id("copy_fx"), class_290.field_1577, s -> CopyGl.FX = s);
            ctx.register(Quatero.id("copy_sky"), class_290.field_1592, s -> CopyGl.SKY = s);
            ctx.register(Quatero.id("katana_sheen"), class_290.field_1580, s -> KatanaItemRenderer.SHEEN = s);
            ctx.register(Quatero.id("rika_fp"), class_290.field_1580, s -> CopyFp.RIKA = s);
        });

        BuiltinItemRendererRegistry.INSTANCE.register(OkkotsuModule.KATANA, new KatanaItemRenderer());
        EntityRendererRegistry.register(OkkotsuModule.RIKA, RikaRenderer::new);
        EntityRendererRegistry.register(OkkotsuModule.REMAINS, RemainsRenderer::new);
        EntityRendererRegistry.register(OkkotsuModule.OKKOTSU, OkkotsuEntityRenderer::new);

        // capture the camera matrices at the start of each world frame
        WorldRenderEvents.START.register(ctx -> {
            // Both captures happen before anything is drawn this frame, so later render hooks and
            // afterLivingModel work against this frame's camera.
            CopyAnchors.frame(ctx.matrixStack(), ctx.camera());
            CopyGl.frame(ctx.matrixStack().method_23760().method_23761(), ctx.camera(), ctx.tickDelta());
        });
        // Pairs with the START capture so CopyAnchors can close out the frame's per-entity data.
        WorldRenderEvents.END.register(ctx -> CopyAnchors.worldEnd());

        // id and owner are read on the network thread and the rest of the payload is copied,
        // because the incoming buffer is not kept after the handler returns while the deferred
        // task still needs it.
        ClientPlayNetworking.registerGlobalReceiver(CopyNet.FX, (client, h, buf, s) -> {
            int id = buf.method_10816();
            int owner = buf.method_10816();
            class_2540 b = PacketByteBufs.copy(buf);
            // With the "fx" break switch on, the packet is dropped after its two leading values
            // are read, and nothing reaches CopyFx.
            if (CopyBreak.on("fx")) return;
            // onFx runs on the client thread, where CopyFx's live lists are also ticked and
            // rendered, so the effect state is only touched from that thread.
            client.execute(() -> CopyFx.onFx(id, owner, b));
        });
        ClientPlayNetworking.registerGlobalReceiver(CopyNet.STATE, (client, h, buf, s) -> {
            class_2540 b = PacketByteBufs.copy(buf);
            // ClientState.now() is read when the task runs on the client thread, not when the
            // packet arrives, so CopyClientState.at marks the time the new values became visible.
            client.execute(() -> CopyClientState.read(b, ClientState.now()));
        });

        // Every static store written during play is reset here, so effects, held entities, anchors
        // and resources from one server do not carry into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> {
            CopyFx.clear();
            RikaView.clear();
            CopyHit.clear();
            CopyHud.clear();
            CopyAnchors.clear();
            CopyClientState.clear();
        });
        DomainExterior.accent(CopyTechnique.ID, 0xFF6FA3);

        ClientState.dev.init("copy");
        // probe passes remains true and plays the full sample; linger passes false. Both catch and
        // log any Throwable, so a failing effect never propagates into GroundFx.
        GroundFx.probe("okkotsu", at -> {
            try {
                probe(at, true);
            } catch (Throwable t) {
                Quatero.LOG.warn("okkotsu groundfx probe failed", t);
            }
        });
        GroundFx.linger("okkotsu", at -> {
            try {
                probe(at, false);
            } catch (Throwable t) {
                Quatero.LOG.warn("okkotsu groundfx linger failed", t);
            }
        });
    }

    /**
     * id and owner go straight to onFx, and w writes only the remainder, so w must produce the
     * same layout that follows the two leading values in an FX packet.
     */
    private static void fx(int id, int owner, Consumer<class_2540> w) {
        var b = PacketByteBufs.create();
        w.accept(b);
        CopyFx.onFx(id, owner, b);
    }

    /** Plays a local sample of the technique's effects at a point; with remains false only the first two play. */
    static void probe(class_243 at, boolean remains) {
        // now is read once, so every effect in the sample shares one start time.
        double now = ClientState.now();
        // An owner of -1 matches no entity: CopyFp.mine rejects ids below zero, so none of these
        // effects take the first-person path.
        int none = -1;
        float R1 = OkkotsuModule.CONFIG.plungeRadius;
        fx(2, none, b -> {
            b.writeByte(2);
            CopyNet.pos(b, at);
            b.writeFloat(R1);
        });
        // The reach is computed at half strength. For example, loveRadius 6 and loveRadiusPerQ 4
        // give 6 + 4 × 0.5 = 8.
        float reach = OkkotsuModule.CONFIG.loveRadius + OkkotsuModule.CONFIG.loveRadiusPerQ * 0.5f;
        class_243 dir = new class_243(1, 0, 0);
        class_243 url = at.method_1031(0, 1.27, 0).method_1019(dir.method_1021(0.9));
        fx(7, none, b -> {
            b.writeByte(2);
            b.writeFloat(0.5f);
            CopyNet.pos(b, url);
            CopyNet.dir(b, dir);
            b.writeFloat(8f);
            b.writeFloat(reach);
            b.writeByte(0);
        });
        // The linger call ends here, after the two effects of type 2 and type 7.
        if (!remains) return;
        fx(2, none, b -> {
            b.writeByte(0);
            CopyNet.pos(b, at.method_1031(0, 0, 2));
            b.writeFloat(R1);
        });
        fx(11, none, b -> {
            b.writeByte(0);
            CopyNet.pos(b, at);
            b.writeFloat(OkkotsuModule.CONFIG.copyDomainRadius);
        });
        var look = new class_243(0, 0, 1);
        class_243 strike = at.method_1031(0, 0.9, 0).method_1019(look.method_1021(1.2));
        fx(1, none, b -> {
            b.writeByte(0);
            b.method_10804(900001);
            CopyNet.pos(b, strike);
            CopyNet.dir(b, look);
            b.writeFloat(4f);
            b.writeFloat(1.6f);
            b.writeFloat(OkkotsuModule.CONFIG.waveSpeed);
            b.writeFloat(10f);
        });
        // From here on, effects are placed straight into the live lists instead of going through
        // onFx.
        CopyFx.armSlam(at, now);
        CopyFx.hitFx(at, 1.8f, at.method_1031(-2, 1, 0), 3, now);
        CopyFx.LIVE.add(new CopyFx.Shards(at.method_1031(0, 1, 0), at.method_1031(0.9, 1.1, 0.2), now, 7));
        CopyFx.LIVE.add(new CopyFx.Blood(at.method_1031(0, 0.9, 0), now, 18));
        class_243 rika = at.method_1031(1.5, 0.2, -1.5);
        RikaView.LIVE.add(new RikaView.Column(rika, now, false, 1.8f));
        // The Column and the Eruption share the point and the start time, so they play as one Rika
        // sample.
        RikaView.LIVE.add(new RikaView.Eruption(none, rika, now, false, 1.8f));
        {
            var a = new class_243(-1, 0, 0);
            // Each Probe entry holds a callback that receives the entry's age, so aimCrack and the
            // remains draw below run every frame with a fresh age.
            CopyFx.LIVE.add(new CopyFx.Probe(now, 30f,
                    age -> CopyFx.aimCrack(at, a, 0.5f, 16f, 7)));
        }
        {
            class_243 skirt = at.method_1031(-1.5, 0, 1.5);
            CopyFx.LIVE.add(new CopyFx.Probe(now, 40f,
                    age -> RemainsRenderer.draw(skirt, 7, 24301L, 0.2f, 40f + (float) age)));
        }
    }

    @Override
    public void worldChanged(class_310 mc) {
        // Cached ground data from the previous world would be wrong in the new one, so both stores
        // drop it.
        CopyFx.forgetGround();
        RikaView.forgetGround();
    }

    @Override
    public ClientDomain openDomain(class_2960 technique, int id, UUID owner, class_243 stage, float radius,
                                   class_2540 b) {
        // Returns null for any technique other than CopyTechnique.ID. Otherwise it builds a
        // SoaiView from the payload and tells CopyHud before handing the view back.
        if (!CopyTechnique.ID.equals(technique)) return null;
        var v = new SoaiView(id, owner, stage, radius, b);
        CopyHud.domainOpened(v);
        return v;
    }

    /** Most recent domain view, closed once no SoaiView domain is active. */
    private static SoaiView lastView;

    @Override
    public void tick(class_310 mc) {
        CopyFx.tick();
        RikaView.tick();
        // When the active domain stops being a SoaiView, the remembered view is closed and
        // forgotten once, on that tick.
        if (!(ClientState.domain instanceof SoaiView)) {
            if (lastView != null) {
                lastView.close();
                lastView = null;
            }
        }
        // The current SoaiView is remembered after the check, so it can be closed on the first
        // tick it is no longer active.
        if (ClientState.domain instanceof SoaiView v) lastView = v;
    }

    @Override
    public void renderWorldBack(WorldRenderContext ctx) {
        if (ClientState.domain instanceof SoaiView st) {
            st.renderStage(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
        }
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        // CopyLight.endFrame must come last, after every draw in this pass that reads this frame's
        // light data.
        var ms = ctx.matrixStack();
        CopyLight.renderGround(ms, ctx.camera());
        RemainsRenderer.renderAll(ctx.tickDelta());
        RikaView.render(ms, ctx.camera(), ctx.tickDelta());
        CopyFx.render(ms, ctx.camera(), ctx.tickDelta());
        CopyLight.endFrame();
    }

    @Override
    public void beforePost(float td) {
        CopyFx.beforePost();
    }

    @Override
    public int entityBlockLight(class_1297 e, int light) {
        return CopyLight.entityLevel(e, light);
    }

    @Override
    public void hud(class_332 ctx, float td) {
        CopyHud.owner(ctx, td);
    }

    @Override
    public void hudTop(class_332 ctx, float td) {
        CopyHud.top(ctx, td);
    }

    @Override
    public boolean holdEntityTick(class_1297 e) {
        return CopyHit.tickHeld(e);
    }

    @Override
    public boolean holdEntityRender(class_1297 e) {
        return CopyHit.renderHeld(e);
    }

    @Override
    public boolean entityLook(class_1297 e) {
        // entityLook and noHurtTint both answer with CopyHit.touches, so an entity it touches gets
        // both hooks applied.
        return CopyHit.touches(e);
    }

    @Override
    public void beforeEntity(class_1297 e, class_243 camRel, float td, class_4587 ms) {
        CopyHit.beforeEntity(e, camRel, td, ms);
    }

    @Override
    public boolean noHurtTint(class_1297 e) {
        return CopyHit.touches(e);
    }

    @Override
    public void livingRenderStart(class_1309 e) {
        CopyAnchors.renderStart(e);
    }

    @Override
    public void afterLivingModel(class_1309 e, class_922<?, ?> r,
                                 class_4587 ms, class_4597 vcp, int light, float td) {
        CopyAnchors.capture(e, r, ms);
    }

    @Override
    public boolean blockDust(int style, long[] poses, int[] stateIds) {
        // Only dust style 20 is handled; returning true reports the dust as consumed, and any
        // other style returns false.
        if (style != 20) return false;
        CopyFx.blockDust(poses, stateIds);
        return true;
    }
}
