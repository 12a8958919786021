/*
 * Client side of the Gojo technique. initClient registers entity renderers, two core shaders,
 * tick, connection and unload hooks, and the FX packet receiver. Each host callback (tick, world
 * render, HUD layers, pre-post pass, block dust, first-person hands) is then fanned out to the
 * effect classes in a fixed order. FX packets are split: their type and entity id are read on the
 * network thread, and the rest of the buffer is handled on the client thread by onFx. Shared state
 * lives in GojoClientState and in the effect classes' statics, which are emptied on disconnect and
 * per entity on unload.
 */
package net.quatero.technique.gojo.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientDomain;
import net.quatero.client.ImbueLook;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.DomainExterior;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.technique.gojo.GojoModule;
import net.quatero.technique.gojo.GojoNet;
import net.quatero.technique.gojo.GojoTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_6344;
import net.minecraft.class_746;

/**
 * Lado cliente da técnica do Gojo: renderers, efeitos, HUD e pacotes FX.
 */
@Environment(EnvType.CLIENT)
public final class GojoClientModule implements TechniqueClientModule {

    /**
     * Only increments the shared GojoDraw.gen counter when the world changes; the full reset of
     * effect state happens on disconnect instead.
     */
    @Override public void worldChanged(class_310 mc) { GojoDraw.gen++; }

    /** Ganchos de teste dos efeitos de chão: cada efeito desenha em volta do ponto dado. */
    private static void registerGroundProbes() {
        // Each callback has its own try/catch on Throwable, so a failing effect only logs a
        // warning instead of escaping into GroundFx. probe draws every effect once with false,
        // spread around the given point. It also queues a ripple on the local player when one
        // exists.
        GroundFx.probe("gojo", at -> {
            try {
                BlueFx.groundProbe(at, false);
                RedFx.groundProbe(at.method_1031(-3, 0, 0), false);
                PurpleFx.groundProbe(at.method_1031(0, 0, -3), false);
                UnlimitedFx.trace(at.method_1031(0, 3, 6), 5f);
                VoidFx.groundProbe(at);
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) Fx.add(new PushFx.Ripple(mc.field_1724.method_5628(), 4f), false);
            } catch (Throwable e) { Quatero.LOG.warn("groundfx probe gojo", e); }
        });
        // linger repeats the Blue, Red and Purple probes with true, plus the Unlimited trace, but
        // leaves out VoidFx and the ripple.
        GroundFx.linger("gojo", at -> {
            try {
                BlueFx.groundProbe(at, true);
                RedFx.groundProbe(at.method_1031(-3, 0, 0), true);
                PurpleFx.groundProbe(at.method_1031(0, 0, -3), true);
                UnlimitedFx.trace(at.method_1031(0, 3, 6), 5f);
            } catch (Throwable e) { Quatero.LOG.warn("groundfx linger gojo", e); }
        });
    }

    @Override public void initClient() {
        registerGroundProbes();
        ImbueLook.registerQuiet(GojoTechnique.ID);
        // entidades que carregam os orbes/o roxo — renderizadas vazias
        EntityRendererRegistry.register(GojoModule.BLUE_ORB, c -> new class_6344<>(c));
        EntityRendererRegistry.register(GojoModule.RED_ORB, c -> new class_6344<>(c));
        EntityRendererRegistry.register(GojoModule.PURPLE, c -> new class_6344<>(c));
        // âncora de cena do domínio: desenhada pelo exterior do domínio
        EntityRendererRegistry.register(GojoModule.VOID_ANCHOR, DomainExterior::new);
        DomainExterior.accent(GojoTechnique.ID, 0xD8E6F6); // ciano branco gojo
        // corpo do Gojo
        EntityRendererRegistry.register(GojoModule.GOJO, GojoEntityRenderer::new);
        // shaders do domínio: o fundo do céu + o marcador do Blue
        CoreShaderRegistrationCallback.EVENT.register(ctx -> {
            // Each callback stores the loaded program in a static field, so VoidView.SKY and
            // BlueAimView.SHADER stay unset until core shaders are loaded. The two programs use
            // different vertex formats.
            ctx.register(Quatero.id("void_sky"),
                    class_290.field_1592, p -> VoidView.SKY = p);
            ctx.register(Quatero.id("blue_marker"),
                    class_290.field_29337, p -> BlueAimView.SHADER = p);
        });

        // VoidFx.inputTick runs at the start of every client tick, separately from the host-driven
        // tick method below.
        ClientTickEvents.START_CLIENT_TICK.register(VoidFx::inputTick);
        // pré-carrega as texturas ao entrar no servidor
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((h, s, c) -> c.execute(GojoFx::preloadTextures));
        // Disconnect clears GojoClientState and every listed effect's static state, so nothing
        // from one server carries into the next. GojoDraw is only scheduled with clearLater rather
        // than cleared here.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> { GojoClientState.clear(); GojoFx.clear(); BlueFx.clear(); BlueAimView.clear(); RedFx.clear(); PushFx.clear(); PurpleFx.clear(); UnlimitedFx.clear(); GojoDraw.clearLater(); GojoHands.clear(); VoidFx.clear(); VoidHud.clear(); SightFx.clear(); GojoPost.clear(); });
        // esquece o que estava preso ao id da entidade descarregada
        ClientEntityEvents.ENTITY_UNLOAD.register((e, w) -> {
            // Per-id entries are dropped so a reused entity id does not inherit old Infinity,
            // sight or purple state. Hands are cleared only when the unloaded entity is the local
            // player.
            GojoClientState.INF_STATE.remove(e.method_5628());
            SightFx.forget(e.method_5628());
            PurpleFx.forget(e.method_5628());
            if (e == class_310.method_1551().field_1724) GojoHands.clear();
        });
        // Only the two varints (effect type, then entity id) are read on the network thread. The
        // remaining bytes are copied because Fabric releases the original buffer after the handler
        // returns, and onFx consumes the copy later on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(GojoNet.FX,
                (c, h, b, s) -> { int t = b.method_10816(); int id = b.method_10816();
                    class_2540 cp = PacketByteBufs.copy(b); c.execute(() -> onFx(t, id, cp)); });
        SightFx.register();
        net.quatero.client.ClientState.dev.init("gojo");
    }

    /**
     * Drops the packet when no world is loaded. e can be null if the id is not loaded on this
     * client, and FX_INF hands it on unchanged. Unknown types hit default and are ignored without
     * reading the buffer.
     */
    private static void onFx(int t, int id, class_2540 b) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_1297 e = mc.field_1687.method_8469(id);
        switch (t) {
            case GojoNet.FX_INF -> { // [atacante, posição, força, estágio, tipo?]
                int attacker = b.method_10816();
                class_243 p = new class_243(b.readDouble(), b.readDouble(), b.readDouble());
                float pmul = b.readFloat();
                byte stage = b.readByte();
                byte kind = b.isReadable() ? b.readByte() : 0; // sem o byte de tipo: 0
                // Counters change only when the target is the local player. For example, a stage 2
                // hit on self sets lastInfStage to 2 and adds one to infSeen.
                if (mc.field_1724 != null && id == mc.field_1724.method_5628()) {
                    GojoClientState.infSeen++; GojoClientState.lastInfStage = stage;
                    GojoClientState.lastInfAttacker = attacker; GojoClientState.lastInfKind = kind;
                }
                GojoFx.inf(e, attacker, p, pmul, stage, kind); }
            case GojoNet.FX_INF_STATE -> // estado do infinity por id
                GojoClientState.INF_STATE.put(id, (int) b.readByte());
            case GojoNet.FX_BLUE -> BlueFx.onFx(id, b);
            case GojoNet.FX_RED -> RedFx.onFx(id, b);
            case GojoNet.FX_CHANT -> PurpleFx.onChant(id, b);
            case GojoNet.FX_PURPLE -> PurpleFx.onFx(id, b);
            case GojoNet.FX_UNLIMITED -> UnlimitedFx.onFx(id, b);
            case GojoNet.FX_PUSH -> PushFx.onFx(id, b);
            case GojoNet.FX_VOID -> VoidFx.onVoid(id, b);
            case GojoNet.FX_PARALYZE -> VoidFx.onParalyze(b);
            case GojoNet.FX_REPAIR -> VoidFx.onRepair(id, b);
            case GojoNet.FX_SIGHT -> SightFx.onSight(b);
            case GojoNet.FX_BLINDFOLD -> SightFx.onBlindfold(id, b);
            case GojoNet.FX_PULL -> { // empurrão aplicado só no jogador local
                double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
                // The three doubles are always consumed, but they are applied through method_5762
                // only when the packet targets the local player.
                if (mc.field_1724 != null && id == mc.field_1724.method_5628()) mc.field_1724.method_5762(x, y, z);
            }
            default -> {}
        }
    }

    public static boolean selfFrozenForFov() { return VoidFx.selfFrozen(); }

    /**
     * Reading happens now and assignment is deferred to whoever runs the returned Runnable.
     * Exactly 13 varints are read, in field order, only for Gojo's id. For any other id nothing is
     * read, and the Runnable writes zero into all thirteen fields.
     */
    @Override public Runnable readSync(class_2960 technique, class_2540 b) {
        int[] v = new int[13];
        if (GojoTechnique.ID.equals(technique))
            for (int i = 0; i < v.length; i++) v[i] = b.method_10816();
        return () -> {
            GojoClientState.flags = v[0]; GojoClientState.load = v[1]; GojoClientState.breakLeft = v[2];
            GojoClientState.orbs = v[3]; GojoClientState.maxBlue = v[4]; GojoClientState.purple = v[5];
            GojoClientState.maxBlueWait = v[6]; GojoClientState.redChantWait = v[7];
            GojoClientState.pushWait = v[8]; GojoClientState.voidLeft = v[9];
            GojoClientState.daily = v[10]; GojoClientState.dailyBack = v[11]; GojoClientState.repair = v[12]; };
    }

    /**
     * Advances every effect once per client tick, then GojoDraw's deferred work, which includes
     * the clearLater request made on disconnect.
     */
    @Override public void tick(class_310 mc) {
        GojoFx.tick(); BlueFx.tick(); BlueAimView.tick(mc); RedFx.tick(); PushFx.tick();
        PurpleFx.tick(); UnlimitedFx.tick(); VoidFx.tick();
        SightFx.tick();
        GojoDraw.tickLater();
    }

    @Override public ClientDomain openDomain(class_2960 technique, int eid, UUID caster, class_243 center,
                                              float radius, class_2540 extra) {
        // Returns null for any other technique. Otherwise it passes all arguments, including the
        // unread extra buffer, to a new VoidView.
        return GojoTechnique.ID.equals(technique) ? new VoidView(eid, caster, center, radius, extra) : null;
    }

    /**
     * Both return what the delegate reports: whether the scroll was taken by the Blue aim, and
     * whether the void effect wants the vanilla HUD hidden.
     */
    @Override public boolean scroll(double amt) { return BlueAimView.scroll(amt); }
    @Override public boolean hideVanillaHud() { return VoidFx.hideHud(); }

    @Override public void renderWorld(WorldRenderContext ctx) {
        // Every frame, all seven world effects share this matrix stack, camera and tick delta and
        // are drawn in this order.
        class_4587 ms = ctx.matrixStack();
        BlueFx.render(ms, ctx.camera(), ctx.tickDelta());
        BlueAimView.render(ms, ctx.camera(), ctx.tickDelta());
        RedFx.render(ms, ctx.camera(), ctx.tickDelta());
        PurpleFx.render(ms, ctx.camera(), ctx.tickDelta());
        UnlimitedFx.render(ms, ctx.camera(), ctx.tickDelta());
        VoidFx.render(ms, ctx.camera(), ctx.tickDelta());
        SightFx.render(ms, ctx.camera(), ctx.tickDelta());
    }

    @Override public void hudUnder(class_332 ctx, float td) {
        // GojoPost's HUD pass runs before the other under-layers, in this fixed order.
        GojoPost.hud(ctx, td);
        GojoHud.under(ctx, td); VoidHud.under(ctx, td); SightFx.under(ctx, td);
    }

    @Override public void hudTop(class_332 ctx, float td) {
        GojoHud.top(ctx, td); VoidHud.top(ctx, td);
    }

    @Override public boolean blockDust(int style, long[] pos, int[] states) {
        // Maps style codes 1 to 4 onto the Gojo dust effects, with 4 being Red's bore dust. Any
        // other style returns false to report it was not handled.
        switch (style) {
            case 1 -> BlueFx.dust(pos, states);
            case 2 -> RedFx.dust(pos, states);
            case 3 -> PurpleFx.dust(pos, states);
            case 4 -> RedFx.boreDust(pos, states);
            default -> { return false; }
        }
        return true;
    }

    @Override public boolean firstPerson(float td, class_4587 ms, class_4597.class_4598 vcp,
                                          class_746 player, int light) {
        // Returns whatever GojoHands.render reports, passing the first-person arguments through
        // unchanged.
        return GojoHands.render(td, ms, vcp, player, light);
    }

    @Override public void hud(class_332 ctx, float td) {
        // Owner HUD, Blue aim HUD and sight HUD are drawn in that order on the main HUD layer.
        GojoHud.owner(ctx, td); BlueAimView.hud(ctx, td); SightFx.hud(ctx, td);
    }

    @Override public void beforePost(float td) {
        // Skipped entirely without a local player. Otherwise GojoPost is reset first, so each
        // frame's effects contribute to a fresh post state.
        if(class_310.method_1551().field_1724 == null) return;

        GojoPost.reset();
        GojoFx.beforePost(td); BlueFx.beforePost(td); RedFx.beforePost(td);
        PushFx.beforePost(td); PurpleFx.beforePost(td); UnlimitedFx.beforePost(td);
        VoidFx.beforePost(td);
    }
}
