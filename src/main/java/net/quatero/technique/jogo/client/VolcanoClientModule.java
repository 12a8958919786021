/*
 * Wires the client side of the technique into the host: at startup it registers renderers,
 * shaders, an effect packet receiver and entity load and unload tracking. It also adds disconnect
 * cleanup and GroundFx probe and linger scenes. At runtime the host calls its overrides: readSync
 * turns sync packets into deferred state updates, tick advances every effect class, and
 * renderWorld collects light sources before drawing. The remaining hooks forward to JogoHit,
 * JogoLight, VolcanoHud, VolcanoFx or the SOOT map. Effect registries are static, so the
 * disconnect, worldChanged and resetFx methods each clear their own subset.
 */
package net.quatero.technique.jogo.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientDomain;
import net.quatero.client.TechniqueClientModule;
import net.quatero.technique.jogo.JogoModule;
import net.quatero.technique.jogo.MagmaBlock;
import net.quatero.technique.jogo.MeteorEntity;
import net.quatero.technique.jogo.VentEntity;
import net.quatero.technique.jogo.VolcanoNet;
import net.quatero.technique.jogo.VolcanoTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_6344;
import net.minecraft.class_746;

/** Клиентский модуль техники «Джого»: эффекты и рендер. */
@Environment(EnvType.CLIENT)
public final class VolcanoClientModule implements TechniqueClientModule {
    /** Проба зоны: id заведомо вне обычного счётчика. */
    private static final int PROBE_ID = -2147456401;

    /**
     * Runs once on the client and only registers callbacks; the effect classes are driven later by
     * the tick and render overrides.
     */
    @Override
    public void initClient() {
        EntityRendererRegistry.register(JogoModule.BUG, BugRenderer::new);
        net.quatero.client.ImbueLook.register(VolcanoTechnique.ID, JogoHit::imbuedLook);
        EntityRendererRegistry.register(JogoModule.VENT, class_6344::new);
        EntityRendererRegistry.register(JogoModule.METEOR, class_6344::new);
        EntityRendererRegistry.register(JogoModule.SHELL, net.quatero.client.render.DomainExterior::new);
        net.quatero.client.render.DomainExterior.accent(VolcanoTechnique.ID, 0xf06018);

        // Шейдеры Джого.
        net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback.EVENT.register((net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback) ctx -> {
            // Each callback stores the loaded program in a static field, so those fields stay
            // unset until shader loading reaches this registration.
            ctx.register(Quatero.id("jogo_flame"), class_290.field_1575, p -> JogoDraw.FLAME = p);
            ctx.register(Quatero.id("jogo_magma"), class_290.field_1575, p -> JogoDraw.MAGMA = p);
            ctx.register(Quatero.id("jogo_sky"), class_290.field_1592, p -> JogoDraw.SKY = p);
            ctx.register(Quatero.id("jogo_pyro"), class_290.field_20888, p -> Pyro.SHADER = p);
            ctx.register(Quatero.id("jogo_light"), class_290.field_1576, p -> JogoLight.SHADER = p);
        });
        // The predicate is true only for the local player while the client's current technique is
        // this one.
        MagmaBlock.CLIENT_IMMUNE = e -> e == net.minecraft.class_310.method_1551().field_1724
                && VolcanoTechnique.ID.equals(net.quatero.client.ClientState.technique);
        // Пакеты эффектов Джого.
        ClientPlayNetworking.registerGlobalReceiver(VolcanoNet.FX,
                (client, handler, buf, responseSender) -> {
                    // Type and caster are read on the network thread before the copy.
                    // client.execute then runs onFx later on the client thread, which is why the
                    // copy is needed.
                    int type = buf.method_10816(), caster = buf.method_10816();
                    // Потребитель читает буфер позже — копию берём здесь,
                    // оригинал Fabric возвращает в пул сразу после ресивера.
                    class_2540 copy = PacketByteBufs.copy(buf);
                    client.execute(() -> VolcanoFx.onFx(type, caster, copy));
                });

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents.ENTITY_LOAD
                .register((entity, world) -> {
                    // Only vent and meteor ids go into their sets; other entities are ignored on
                    // load.
                    if (entity instanceof VentEntity) VentFx.IDS.add(entity.method_5628());
                    if (entity instanceof MeteorEntity) MeteorFx.IDS.add(entity.method_5628());
                });
        // Выгруженная сущность уходит из всех реестров эффектов.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents.ENTITY_UNLOAD
                .register((entity, world) -> {
                    // Every unloaded entity id is removed from all four registries, whatever its
                    // type. Removing an id that was never added does nothing.
                    VentFx.IDS.remove(entity.method_5628());
                    MeteorFx.IDS.remove(entity.method_5628());
                    VolcanoClientState.FLAMES.remove(entity.method_5628());
                    VolcanoClientState.RAGING.remove(entity.method_5628());
                });
        // Текстуры готовим при входе в мир.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) ->
                        client.execute(net.quatero.technique.jogo.client.JogoDraw::prepareTextures));
        // On disconnect every effect registry and the synced state are emptied, so no sign, light
        // or effect outlives the session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            VolcanoClientState.clear();
            VolcanoFx.clear();
            VentFx.clear();
            MagmaView.clear();
            MeteorFx.clear();
            ShellFx.clear();
            VolcanoHud.clear();
            Pyro.clear();
            Debris.clear();
            net.quatero.technique.jogo.client.JogoLight.clear();
            JogoHit.clear();
        });

        VolcanoHeadLayer.register();
        net.quatero.client.ClientState.dev.init("jogo");

        // GroundFx: проба собирает все наземные эффекты Джого разом.
        net.quatero.client.render.GroundFx.probe("jogo", at -> {
            try {
                class_310 mc = class_310.method_1551();
                double now = net.quatero.client.ClientState.now();
                // Ожоги: на земле и на соседнем блоке.
                VolcanoFx.onFx(VolcanoNet.FX_SCORCH, -1, scorchBuf(at.method_1031(0, 0.02, 0),
                        0f, 1f, 0f, 1.6f, 200));
                // The point is built from the block containing (x+1.5, y−0.5, z) and raised 0.51,
                // so the second scorch lands on the neighbouring block rather than the ground.
                net.minecraft.class_243 ledge = net.minecraft.class_243
                        .method_24953(net.minecraft.class_2338.method_49637(
                                at.field_1352 + 1.5, at.field_1351 - 0.5, at.field_1350))
                        .method_1031(0, 0.51, 0);
                VolcanoFx.onFx(VolcanoNet.FX_SCORCH, -1, scorchBuf(ledge, 0f, 1f, 0f, 1.8f, 400));
                VolcanoFx.pop(at.method_1031(-1.2, 0.4, 0.8), 1.0f, true);
                VolcanoFx.groundRing(at, 0xFF9A40, 0.5f, 3.6f, 10, 0.26f);
                net.quatero.technique.jogo.client.JogoNpcFx
                        .land(at.method_1031(0, 0, -2), 2.5f);
                VolcanoFx.add(new net.quatero.technique.jogo.client.JogoNpcFx
                        .CrushShadow(at.method_1031(0, 0, 2), 2.5f, 30));
                MagmaView.RINGS.add(new MagmaView.Ring(at, 4f, now, 40));
                MagmaView.POOLS.add(new MagmaView.Pool(
                        at.method_1031(3, 0, 0), 3f, now, 200));
                // The same id is used for the rising meteor and the shell sign; they live in
                // separate maps, so the keys do not clash.
                int id = PROBE_ID;
                MeteorFx.RISING.put(id, new double[]{at.field_1352, at.field_1351,
                        at.field_1350, 8, 16, now});
                MeteorFx.IMPACTS.add(new MeteorFx.Impact(at, 8f, 0, false, 7));
                // Сигнал купола — кольцо, тень, стена, трещины.
                ShellFx.SIGNS.put(id, new double[]{at.field_1352, at.field_1351,
                        at.field_1350, 14, now, now});
                // Swell and RageBurst need a player to attach to, so they are added only when
                // field_1724 is set.
                if (mc.field_1724 != null) {
                    VolcanoFx.add(new VolcanoFx.Swell(mc.field_1724, 4f));
                    VolcanoFx.add(new VolcanoFx.RageBurst(mc.field_1724, 4f));
                }
                VentFx.probe(at.method_1031(-3, 0, 3), null);
                VentFx.probe(at.method_1031(2.8, 0, 2.8), at);
                Debris.burst(at.method_1031(0, 1, 0), 6, 0.3, 0.15f, 0.3f, 0.6, 80);
            } catch (Throwable e) {
                net.quatero.Quatero.LOG.warn("groundfx probe jogo", e);
            }
        });

        // Затяжные следы для той же проверки.
        net.quatero.client.render.GroundFx.linger("jogo", at -> {
            try {
                VolcanoFx.onFx(VolcanoNet.FX_SCORCH, -1, scorchBuf(at.method_1031(0, 0.02, 0),
                        0f, 1f, 0f, 1.6f, 400));
                VolcanoFx.groundScorch(at.method_1031(1.2, 0.4, -0.6), 2.2f, 360);
                MagmaView.POOLS.add(new MagmaView.Pool(
                        at.method_1031(-3, 0, 0), 3f, net.quatero.client.ClientState.now(), 300));
                MeteorFx.IMPACTS.add(new MeteorFx.Impact(at, 8f, 1, false, 11));
                Debris.burst(at.method_1031(0, 1, 0), 4, 0.25, 0.15f, 0.3f, 0.6, 200);
            } catch (Throwable e) {
                net.quatero.Quatero.LOG.warn("groundfx linger jogo", e);
            }
        });
    }

    /** Буфер события ожога: позиция, нормаль, размер, время жизни. */
    private static class_2540 scorchBuf(class_243 pos, float nx, float ny, float nz,
                                        float radius, int ttl) {
        // The write order must match what VolcanoFx.onFx reads for FX_SCORCH: position, three
        // normal floats, radius, then ttl as a varint. The probes pass the normal (0,1,0).
        class_2540 buf = PacketByteBufs.create();
        VolcanoNet.pos(buf, pos);
        buf.writeFloat(nx);
        buf.writeFloat(ny);
        buf.writeFloat(nz);
        buf.writeFloat(radius);
        buf.method_10804(ttl);
        return buf;
    }

    /**
     * A world change clears only world-positioned visuals and JogoGround's cached data. The synced
     * technique state and the VentFx and MeteorFx id sets are left in place.
     */
    @Override
    public void worldChanged(class_310 mc) {
        VolcanoFx.clear();
        MagmaView.clear();
        MeteorFx.IMPACTS.clear();
        MeteorFx.RISING.clear();
        ShellFx.clear();
        Debris.clear();
        VentFx.PROBES.clear();
        JogoGround.forget();
    }

    /** Сброс эффектов Джого. */
    static void resetFx() {
        VolcanoFx.clear();
        Pyro.clear();
        Debris.clear();
        JogoHit.clear();
        MeteorFx.IMPACTS.clear();
        MeteorFx.ashAt = -1000.0;
        MagmaView.SITES.clear();
    }

    /**
     * For this technique exactly 11 varints are read, in the order of the assignments below. For
     * any other technique nothing is consumed and all fields are set to 0 when the runnable runs.
     */
    @Override
    public Runnable readSync(class_2960 technique, class_2540 buf) {
        // Поля читаются только для своей техники, иначе остаются нулями.
        int[] values = new int[11];
        if (VolcanoTechnique.ID.equals(technique)) {
            for (int i = 0; i < values.length; i++) {
                values[i] = buf.method_10816();
            }
        }
        // Applying the values is deferred to the returned runnable, so the caller chooses when the
        // client state changes.
        return () -> {
            VolcanoClientState.flags = values[0];
            VolcanoClientState.bugs = values[1];
            VolcanoClientState.palmWait = values[2];
            VolcanoClientState.crossWait = values[3];
            VolcanoClientState.lavaWait = values[4];
            VolcanoClientState.rageWait = values[5];
            VolcanoClientState.meteorStage = values[6];
            VolcanoClientState.meteorR10 = values[7];
            VolcanoClientState.rageLeft = values[8];
            VolcanoClientState.domainLeft = values[9];
            VolcanoClientState.domainHeat = values[10];
        };
    }

    @Override
    public ClientDomain openDomain(class_2960 technique, int handle, UUID owner, class_243 origin, float radius, class_2540 extra) {
        // Returns null for other techniques, so the caller can try another module.
        return VolcanoTechnique.ID.equals(technique)
                ? new IronMountainView(handle, owner, origin, radius, extra) : null;
    }

    /**
     * Lights are ticked first and the levitation hold last.
     */
    @Override
    public void tick(class_310 mc) {
        net.quatero.technique.jogo.client.JogoLight.tick();
        Pyro.tick();
        Debris.tick();
        VolcanoFx.tick();
        FlameFx.tick();
        VentFx.tick();
        MagmaView.tick();
        MeteorFx.tick();
        VolcanoHeadLayer.tick(mc);
        levitate(mc);
    }

    /**
     * Клиентское удержание парения на 2.5 блока над точкой подъёма; снимается
     * при приземлении или по таймауту.
     */
    private static void levitate(class_310 mc) {
        // A NaN riseBase means no hold is active. The hold ends when more than 3 time units have
        // passed and method_5740 is false, or after 400 units regardless, because && binds tighter
        // than ||.
        class_746 me = mc.field_1724;
        if (me == null || Double.isNaN(VolcanoClientState.riseBase)) return;
        if (net.quatero.client.ClientState.now() - VolcanoClientState.riseAt > 3.0 && !me.method_5740()
                || net.quatero.client.ClientState.now() - VolcanoClientState.riseAt > 400) {
            VolcanoClientState.riseBase = Double.NaN;
            return;
        }
        // The vertical value is 0.25 times the gap to riseBase+2.5, clamped to ±0.2, and
        // horizontal motion is zeroed. At 0.5 above the base the raw value is 0.5 and is clamped
        // to 0.2; at 2.3 above it the value is 0.05.
        me.method_18800(0,
                Math.max(-0.2, Math.min(0.2,
                        (VolcanoClientState.riseBase + 2.5 - me.method_23318()) * 0.25)),
                0);
    }

    @Override
    public void renderWorldBack(WorldRenderContext ctx) {
        // The stage is drawn only while the active domain is an IronMountainView.
        if (net.quatero.client.ClientState.domain instanceof IronMountainView view)
            view.renderStage(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
    }

    @Override
    public void renderWorld(WorldRenderContext ctx) {
        class_4587 stack = ctx.matrixStack();
        float td = ctx.tickDelta();
        // Сначала собираем источники света, затем рисуем.
        net.quatero.technique.jogo.client.JogoLight.begin();
        FlameFx.lights(td);
        VentFx.lights(td);
        MeteorFx.lights(td);
        MagmaView.lights(td);
        ShellFx.lights(td);
        VolcanoFx.lights(td);
        net.quatero.technique.jogo.client.JogoLight.external(td);
        net.quatero.technique.jogo.client.JogoLight.renderGround(stack, ctx.camera());
        // The draw order below sets which effect lands on top, with Pyro drawn last.
        MagmaView.render(stack, ctx.camera(), td);
        ShellFx.render(stack, ctx.camera(), td);
        VentFx.render(stack, ctx.camera(), td);
        MeteorFx.render(stack, ctx.camera(), td);
        Debris.render(stack, ctx.camera(), td);
        FlameFx.renderCones(stack, ctx.camera(), td);
        VolcanoFx.render(stack, ctx.camera(), td);
        Pyro.render(stack, ctx.camera(), td);
    }

    /**
     * This hook and the next four delegate entity handling to JogoHit and JogoLight.
     */
    @Override
    public boolean holdEntityTick(class_1297 entity) {
        return JogoHit.tickHeld(entity);
    }

    @Override
    public boolean holdEntityRender(class_1297 entity) {
        return JogoHit.renderHeld(entity);
    }

    @Override
    public boolean entityLook(class_1297 entity) {
        return JogoHit.touches(entity);
    }

    @Override
    public void beforeEntity(class_1297 entity, class_243 pos, float td, class_4587 stack) {
        JogoHit.beforeEntity(entity, pos, td, stack);
    }

    @Override
    public int entityBlockLight(class_1297 entity, int base) {
        return net.quatero.technique.jogo.client.JogoLight.entityLevel(entity, base);
    }

    @Override
    public void domainAir(float tickDelta) {
        MeteorFx.air(tickDelta);
    }

    /**
     * Death particles are suppressed only for entities whose id is in SOOT.
     */
    @Override
    public boolean hideDeathParticles(class_1297 entity) {
        return VolcanoClientState.SOOT.containsKey(entity.method_5628());
    }

    @Override
    public void hud(class_332 ctx, float td) {
        VolcanoHud.owner(ctx, td);
    }

    @Override
    public void hudTop(class_332 ctx, float td) {
        VolcanoHud.top(ctx, td);
    }

    @Override
    public void beforePost(float td) {
        VolcanoFx.beforePost(td);
    }

    @Override
    public boolean hideEntity(class_1297 entity) {
        // Hiding needs all three conditions: the entity is living, method_29504 is true and its id
        // is in SOOT.
        return entity instanceof class_1309 living
                && (living.method_29504()
                && VolcanoClientState.SOOT.containsKey(entity.method_5628()));
    }

    @Override
    public boolean blockDust(int state, long[] poly, int[] colors) {
        // Only state 6 is replaced with molten dust and reported as handled with true; any other
        // state returns false.
        if (state != 6) return false;
        // Пыль блоков — расплавленная, а не цвета блока.
        VolcanoFx.moltenDust(poly, colors);
        return true;
    }
}
