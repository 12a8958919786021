/*
 * Connects the Tsukumo client to the game. At start-up it registers two core shaders, three entity
 * renderers, a per-frame world-start hook, two packet receivers and a disconnect cleanup. It then
 * answers the tick, render, HUD and per-entity hook calls by delegating to StarFx, StarHit,
 * BodyPull, StarAnchors and StarHud. Order matters within a frame: the world-start hook must set
 * the frame number and base matrix before afterLivingModel captures anchors. Received packets are
 * copied and then handled on the client thread through execute.
 */
package net.quatero.technique.tsukumo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.technique.tsukumo.StarBreak;
import net.quatero.technique.tsukumo.StarNet;
import net.quatero.technique.tsukumo.TsukumoModule;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_6344;
import net.minecraft.class_922;

/** Tsukumo client hooks: shaders, renderers, networking, HUD and entity rendering. */
@Environment(EnvType.CLIENT)
public final class StarClientModule implements TechniqueClientModule {

    @Override
    public void initClient() {
        // Register the two core shaders
        CoreShaderRegistrationCallback.EVENT.register(ctx -> {
            // Each registration passes a vertex format and a setter that stores the loaded program
            // into StarGl.FX or StarVolume.PROGRAM.
            ctx.register(Quatero.id("star_fx"), class_290.field_1577, p -> StarGl.FX = p);
            ctx.register(Quatero.id("star_bh"), class_290.field_1592, p -> StarVolume.PROGRAM = p);
        });
        EntityRendererRegistry.register(TsukumoModule.GARUDA, GarudaRenderer::new);
        EntityRendererRegistry.register(TsukumoModule.BLACK_HOLE, class_6344::new);
        EntityRendererRegistry.register(TsukumoModule.TSUKUMO, TsukumoEntityRenderer::new);
        // Per-frame setup before the world renders
        WorldRenderEvents.START.register(ctx -> {
            // This runs before any entity renders. It bumps the frame counter and inverts this
            // frame's base matrix, which capture uses to turn posed part points into world points.
            // StarAnchors.get rejects anchors stamped more than one frame earlier.
            StarAnchors.frame(ctx.matrixStack(), ctx.camera());
            StarGl.frame(
                ctx.matrixStack().method_23760().method_23761(), ctx.camera(), ctx.tickDelta()
            );
            // Advance Garuda animation once per frame
            GarudaRenderer.nextFrame();
        });
        ClientPlayNetworking.registerGlobalReceiver(StarNet.FX, (client, handler, buf, sender) -> {
            // The two varints are read here, on the networking thread. The copy keeps the rest of
            // the payload so StarFx.onFx can read it later on the client thread.
            int id = buf.method_10816();
            int sub = buf.method_10816();
            class_2540 copy = PacketByteBufs.copy(buf);
            // When the "fx" break switch is on, the packet is dropped after its header is read,
            // and no effect is queued.
            if (StarBreak.on("fx")) {
                return;
            }
            client.execute(() -> StarFx.onFx(id, sub, copy));
        });
        ClientPlayNetworking.registerGlobalReceiver(StarNet.STATE, (client, handler, buf, sender) -> {
            // The whole state payload is read later by StarClientState.read, stamped with the
            // client time at which it is processed.
            class_2540 copy = PacketByteBufs.copy(buf);
            client.execute(() -> StarClientState.read(copy, ClientState.now()));
        });
        // On disconnect: clear FX, held hits, captured anchors, HUD state and Garuda spines
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            StarFx.clear();
            StarHit.clear();
            StarAnchors.clear();
            StarClientState.clear();
            GarudaSpine.clear();
        });
        ClientState.dev.init("star");
    }

    @Override
    public void tick(class_310 mc) {
        StarFx.tick();
    }

    @Override
    public void worldChanged(class_310 mc) {
        // A world change clears effects and ground memory only. Anchors, held hits, HUD state and
        // spines are cleared only on disconnect.
        StarFx.clear();
        StarGround.forget();
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        StarFx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
    }

    @Override
    public void hud(class_332 ctx, float td) {
        StarHud.owner(ctx, td);
    }

    @Override
    public void hudTop(class_332 ctx, float td) {
        StarHud.top(ctx, td);
    }

    @Override public boolean holdEntityTick(class_1297 e) {
        return StarHit.tickHeld(e);
    }
    @Override public boolean holdEntityRender(class_1297 e) {
        return StarHit.renderHeld(e);
    }
    @Override public boolean entityLook(class_1297 e) {
        // Checking the PULLED set for emptiness first skips the per-entity BodyPull.active lookup
        // when nothing is being pulled.
        return StarHit.touches(e) || (!BodyPull.PULLED.isEmpty() && BodyPull.active(e));
    }

    @Override
    public void beforeEntity(class_1297 e, class_243 rel, float td, class_4587 ms) {
        StarHit.beforeEntity(e, rel, td, ms);
        if (!BodyPull.PULLED.isEmpty() && BodyPull.active(e)) {
            BodyPull.apply(e, rel, td, ms);
        }
    }
    @Override public boolean noHurtTint(class_1297 e) {
        return StarHit.touches(e);
    }
    @Override public boolean hideDeathParticles(class_1297 e) {
        return StarFx.deathBurst(e);
    }

    @Override
    public boolean hideEntity(class_1297 e) {
        // Collapsed bodies stay hidden unless body-pull is drawing them
        return !StarFx.COLLAPSED.isEmpty() && StarFx.COLLAPSED.contains(e.method_5628()) && !BodyPull.active(e);
    }
    @Override public void afterLivingModel(
        class_1309 e, class_922<?, ?> r, class_4587 ms, class_4597 vcp, int light, float td
    ) {
        // This runs after the model is drawn, while ms still holds the entity's part transforms.
        // capture returns early for non-biped models and for entities it does not want.
        StarAnchors.capture(e, r, ms);
    }
    @Override public boolean blockDust(int b, long[] xs, int[] ys) {
        // Codes 30 and 31 both go to StarFx.blockDust and return true. Any other code returns
        // false.
        if (b == 30) { StarFx.blockDust(b, xs, ys); return true; }
        if (b == 31) { StarFx.blockDust(b, xs, ys); return true; }
        return false;
    }
}
