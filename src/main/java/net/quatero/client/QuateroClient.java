/*
 * Sets up the client side of the mod: key bindings, particle factories, render and HUD hooks, and
 * packet receivers that read server state on the network thread and apply it on the client thread
 * through client.execute. Technique client modules found through the "quatero:technique_client"
 * entrypoint take part at each stage. They init after the core systems, draw in the world and post
 * passes, read their own tail of the SYNC packet, open domains and take block dust. At the end of
 * each client tick, tick() drains queued key presses and reconciles held slots against static hold
 * flags. Every change goes out through send() as one INPUT packet.
 */
package net.quatero.client;

import java.util.UUID;

import ladysnake.satin.api.event.ShaderEffectRenderCallback;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteProvider;
import net.fabricmc.fabric.api.client.particle.v1.ParticleFactoryRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.anim.Anim;
import net.quatero.client.look.LookClient;
import net.quatero.client.render.CombatFx;
import net.quatero.client.render.DomainAir;
import net.quatero.client.render.DomainExterior;
import net.quatero.client.render.DomainSky;
import net.quatero.client.render.DomainWall;
import net.quatero.client.render.Draw;
import net.quatero.client.render.EarlyClouds;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.Hud;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.client.ui.CreativeToolScreen;
import net.quatero.client.ui.MoveNameHud;
import net.quatero.client.ui.TechniqueHelpScreen;
import net.quatero.client.ui.Ui;
import net.quatero.combat.client.CombatClient;
import net.quatero.combat.client.FightModeClient;
import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.Cooldowns;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.skill.SkillBreak;
import net.quatero.technique.quatero.client.DomainView;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_7923;

import org.lwjgl.glfw.GLFW;

/**
 * Client entrypoint: key bindings, render hooks and the packet
 * receivers for technique, domain and effect state.
 */
@Environment(EnvType.CLIENT)
public class QuateroClient implements ClientModInitializer {

    /**
     * These fields are assigned in onInitializeClient and stay null until then; tick() and offKeys
     * read them every tick.
     */
    public static class_304 DOMAIN, BALL, SHUTTER, PSEUDO, RULES,
            RCT_KEY, WARD_KEY, TOOL_KEY;
    public static class_304 HELP;

    /** Key-down packets sent so far, per slot. */
    public static final int[] sentDown = new int[Technique.Slot.values().length];

    /**
     * Registers a binding named "key.quatero.<name>" in the shared category; this must run during
     * client init, before the options file is loaded.
     */
    private static class_304 key(String name, int code) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                "key.quatero." + name, class_3675.class_307.field_1668, code,
                "key.categories.quatero"));
    }

    @Override
    public void onInitializeClient() {
        // Each "quatero:dev" entrypoint overwrites ClientState.dev, so with several the last one
        // listed wins; with none, ClientState.dev keeps its existing value, which is then called
        // at three init stages below.
        for (DevHooks devHooks :
                FabricLoader.getInstance().getEntrypoints("quatero:dev", DevHooks.class)) {
            ClientState.dev = devHooks;
        }
        Shaders.register();
        DomainSky.register();
        EntityRendererRegistry.register(Quatero.DOMAIN_BARRIER,
                DomainExterior::new);
        ClientState.dev.init("client.early");

        // These are only default codes; the player can rebind them, so the rest of the code asks
        // the bindings, never these codes.
        DOMAIN  = key("domain", GLFW.GLFW_KEY_Z);
        BALL    = key("ball", GLFW.GLFW_KEY_R);
        SHUTTER = key("shutter", GLFW.GLFW_KEY_G);
        PSEUDO  = key("pseudo", GLFW.GLFW_KEY_V);
        RULES   = key("rules", GLFW.GLFW_KEY_H);
        CombatClient.DODGE = key("dodge", GLFW.GLFW_KEY_LEFT_ALT);
        FightModeClient.TOGGLE =
                key("fight_mode", GLFW.GLFW_KEY_B);
        // The SKILL_BREAK "keys" layout moves the RCT and ward defaults.
        boolean on = SkillBreak.on("keys");
        // With the "keys" layout on, RCT and ward default to Z and R, the same defaults as DOMAIN
        // and BALL; otherwise they use N and K.
        RCT_KEY = key("rct",
                on ? GLFW.GLFW_KEY_Z : GLFW.GLFW_KEY_N);
        WARD_KEY = key("ward",
                on ? GLFW.GLFW_KEY_R : GLFW.GLFW_KEY_K);
        TOOL_KEY = key("tool_skill", GLFW.GLFW_KEY_J);
        HELP = key("technique_help", GLFW.GLFW_KEY_I);

        // Core client systems initialize before any technique module, so modules find them ready
        // in initClient.
        Ui.initClient();
        MoveNameHud.initClient();
        Anim.init();
        CombatClient.init();
        FightModeClient.init();
        CreativeToolScreen.register();
        ClientState.dev.init("client");
        CoreClient.init();
        LookClient.init();
        // Modules are appended to the shared ALL list in entrypoint order; that order decides
        // render and tick order, SYNC read order, and which module wins in openDomain and
        // blockDust.
        TechniqueClientModule.ALL.addAll(FabricLoader.getInstance()
                .getEntrypoints("quatero:technique_client", TechniqueClientModule.class));
        for (var m : TechniqueClientModule.ALL) m.initClient();

        // One factory per particle name; its sprite provider is kept by name.
        for (String color : Quatero.PARTICLES) {
            // Looks up the particle type registered under the mod id for this name and casts it to
            // class_2400, so each name in Quatero.PARTICLES must be registered as that type.
            var type = (class_2400) class_7923.field_41180
                    .method_10223(Quatero.id(color));
            ParticleFactoryRegistry.getInstance().register(type,
                    (FabricSpriteProvider p) -> {
                        // The sprite provider is stored under the particle name when the factory
                        // is built, so QuateroParticle can look it up by that name.
                        QuateroParticle.SPRITES.put(color, p);
                        // Every spawned particle ignores the parameter and world arguments and
                        // passes its position, its velocity and the fixed value 20 to
                        // QuateroParticle.create under this loop's name.
                        return (param, world, x, y, z, vx, vy,
                                vz) -> QuateroParticle.create(color,
                                new class_243(x, y, z),
                                new class_243(vx, vy, vz), 20);
                    });
        }

        // DomainAir gets the frame's partial tick at the start of world rendering, before anything
        // else in the world is drawn.
        WorldRenderEvents.START.register(
                (WorldRenderContext ctx) ->
                        DomainAir.frame(ctx.tickDelta()));
        EarlyClouds.init();

        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> {
            // Shaders get this frame's interpolated client time first, so the module passes and Fx
            // below draw against it; module back passes run before Fx, front passes after it, and
            // the domain wall is drawn last.
            Shaders.frame(ClientState.time(ctx.tickDelta()));
            for (var m : TechniqueClientModule.ALL) {
                m.renderWorldBack(ctx);
            }
            Fx.render(ctx.matrixStack(), ctx.camera(), ctx.tickDelta());
            for (var m : TechniqueClientModule.ALL) {
                m.renderWorld(ctx);
            }
            DomainWall.render(ctx);
        });

        ShaderEffectRenderCallback.EVENT.register(tickDelta -> {
            // Tone values are reset to neutral each frame (vignette 0, saturation 1), so a module
            // that stops setting them leaves nothing behind; modules and CombatFx then adjust them
            // before PostFx.render.
            PostFx.toneVignette = 0f;
            PostFx.toneSaturation = 1f;
            PostFx.resetFrame();
            for (var m : TechniqueClientModule.ALL) {
                m.beforePost(tickDelta);
            }
            CombatFx.beforePost(tickDelta);
            PostFx.render(tickDelta);
        });

        HudRenderCallback.EVENT.register(Hud::render);
        ClashHud.init();

        // Textures are set up once the client has started, not during this init method.
        ClientLifecycleEvents.CLIENT_STARTED.register(c -> Draw.initTextures());
        ClientState.dev.init("client.late");
        // Clear client-side state when the connection closes.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> {
                    // Clears client state, effects, the clash view and both domain renderers so
                    // nothing carries over into the next connection.
                    ClientState.reset();
                    Fx.clear();
                    ClashHud.view = null;
                    DomainExterior.clear();
                    DomainWall.clear();
                });

        // Keys: handle queued presses tick by tick, then
        // reconcile hold state.
        ClientTickEvents.END_CLIENT_TICK.register(QuateroClient::tick);

        // Server-side cooldown switch for this client.
        ClientPlayNetworking.registerGlobalReceiver(Cooldowns.STATE, (client, handler, buf, rs) -> {
            // The flag is read on the network thread and applied on the client thread, like every
            // receiver here.
            boolean off = buf.readBoolean();
            client.execute(() -> Cooldowns.clientOff = off);
        });
        // A second disconnect handler turns client cooldowns back on, so a switch from one server
        // does not carry over.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> Cooldowns.clientOff = false);

        // The field order must match the server's writer: optional technique id, optional home id,
        // CE, cap, burnout, five slot views, five pairs of optional label and alt text, then each
        // module's own fields.
        ClientPlayNetworking.registerGlobalReceiver(Net.SYNC, (client, handler, buf, rs) -> {
            // Each optional id is a boolean presence flag, followed by the id only when the flag
            // is true.
            class_2960 tech = buf.readBoolean()
                    ? buf.method_10810() : null;
            class_2960 home = buf.readBoolean()
                    ? buf.method_10810() : null;
            float ce = buf.readFloat();
            float cap = buf.readFloat();
            int burnout = buf.method_10816();
            // The slot count of five is fixed here and in the arraycopy calls below, so the
            // ClientState slot arrays need at least five entries.
            int[] views = new int[5];
            for (int i = 0; i < 5; i++) views[i] = buf.method_10816();
            class_2561[] labels =
                    new class_2561[5];
            class_2561[] alts =
                    new class_2561[5];
            for (int i = 0; i < 5; i++) {
                labels[i] = buf.readBoolean()
                        ? buf.method_10808() : null;
                alts[i] = buf.readBoolean()
                        ? buf.method_10808() : null;
            }
            // Modules read their fields from the same buffer in ALL order before the task is
            // queued, so their order must match the server's; each returns an action to apply
            // later, or null when it has nothing.
            java.util.List<Runnable> ours = new java.util.ArrayList<>();
            for (var m : TechniqueClientModule.ALL) {
                Runnable r = m.readSync(tech, buf);
                if (r != null) ours.add(r);
            }
            // One client-thread task applies the technique, resource values and slot arrays
            // together, then runs the module actions in the same task, so no tick sees half an
            // update.
            client.execute(() -> {
                ClientState.technique = tech;
                ClientState.home = home;
                ClientState.ce = ce;
                ClientState.ceMax = cap;
                ClientState.burnout = burnout;
                System.arraycopy(views, 0, ClientState.slotViews, 0, 5);
                System.arraycopy(labels, 0, ClientState.slotLock, 0, 5);
                System.arraycopy(alts, 0, ClientState.slotLockAlt, 0, 5);
                ours.forEach(Runnable::run);
            });
        });

        // Reads a count, then that many pairs of a string of at most 96 characters and a text;
        // LinkedHashMap keeps the server's order for the help screen.
        ClientPlayNetworking.registerGlobalReceiver(Net.HELP_GATES, (client, handler, buf, rs) -> {
            int n = buf.method_10816();
            java.util.Map<String, class_2561> gates =
                    new java.util.LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                gates.put(buf.method_10800(96),
                        buf.method_10808());
            }
            client.execute(() ->
                    TechniqueHelpScreen.gatesReply(gates));
        });

        // The bytes after the technique id are copied into extra so the chosen module's openDomain
        // can read them later on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(Net.DOMAIN_ENTER, (client, handler, buf, rs) -> {
            int id = buf.method_10816();
            UUID owner = buf.method_10790();
            class_243 center = new class_243(
                    buf.readDouble(), buf.readDouble(), buf.readDouble());
            float radius = buf.readFloat();
            class_2960 techId = buf.method_10810();
            class_2540 extra = PacketByteBufs.copy(buf);
            // DomainWall learns of every domain entered, whatever its technique. The first module
            // to return a non-null domain from openDomain wins, and later modules are not asked.
            // If none claims the technique, ClientState.domain becomes null, replacing any
            // previous domain.
            client.execute(() -> {
                DomainWall.enter(id, center, radius);
                ClientDomain next = null;
                for (var m : TechniqueClientModule.ALL) {
                    if (next == null) next = m.openDomain(techId, id, owner, center, radius, extra);
                }
                ClientState.domain = next;
                Fx.clear();
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(Net.DOMAIN_EVENT, (client, handler, buf, rs) -> {
            int id = buf.method_10816();
            int type = buf.method_10816();
            class_2540 payload = PacketByteBufs.copy(buf);
            client.execute(() -> {
                ClientDomain d = ClientState.domain;
                // Events are dropped when no domain is held or the id differs, so a late event
                // from a closed domain never reaches a newer one.
                if (d != null && d.id == id) d.onEvent(type, payload);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(Net.DOMAIN_LEAVE, (client, handler, buf, rs) -> {
            int id = buf.method_10816();
            client.execute(() -> {
                // The wall always forgets the id; the local domain, rules view and effects are
                // cleared only when the id matches, starting a transition that lasts until now()
                // plus 40.
                DomainWall.leave(id);
                if (ClientState.domain != null
                        && ClientState.domain.id == id) {
                    ClientState.domain = null;
                    ClientState.transitionUntil =
                            ClientState.now() + 40.0;
                    Hud.rulesOpen = false;
                    Fx.clear();
                }
            });
        });

        // Kinds: 0 shows burnout on the entity, 1 starts a transition of now() plus 80 in color
        // 0xFF000000, 2 forwards an animation, 3 an impact, 4 changed blocks; any other kind does
        // nothing.
        ClientPlayNetworking.registerGlobalReceiver(Net.FX, (client, handler, buf, rs) -> {
            int kind = buf.method_10816();
            int entityId = buf.method_10816();
            class_2540 payload = PacketByteBufs.copy(buf);
            client.execute(() -> {
                class_310 mc = class_310.method_1551();
                // When field_1687 is null the packet is dropped before any entity lookup.
                if (mc.field_1687 == null) return;
                class_1297 e = mc.field_1687.method_8469(entityId);
                switch (kind) {
                    case 0 -> {
                        if (e != null) Fx.burnout(e);
                    }
                    case 1 -> {
                        ClientState.transitionUntil =
                                ClientState.now() + 80;
                        ClientState.transitionColor = 0xFF000000;
                    }
                    // Payload fields are read in parameter order. The entity may be null here,
                    // since no check guards this kind.
                    case 2 -> CombatClient.onAnim(
                            e, payload.method_19772(),
                            payload.method_10816(), payload.readBoolean(),
                            payload.method_19772());
                    case 3 -> {
                        int atkId = payload.method_10816();
                        int srcId = payload.method_10816();
                        float radius = payload.readFloat();
                        byte band = payload.readByte();
                        String label = payload.method_19772();
                        int heat = payload.method_10816();
                        int fatigue = payload.method_10816();
                        // A negative source id passes null as the source. When the target entity
                        // is missing the impact is skipped, though its fields were already read.
                        if (e != null) CombatClient.onImpact(
                                e, atkId,
                                srcId < 0 ? null
                                        : mc.field_1687.method_8469(srcId),
                                radius, band, label, heat, fatigue);
                    }
                    case 4 -> {
                        byte shape = payload.readByte();
                        int n = payload.method_10816();
                        // Each entry is a packed block position as a long plus a varint id. After
                        // all entries are read, modules are offered the whole batch in ALL order
                        // until one returns true.
                        long[] cells = new long[n];
                        int[] ids = new int[n];
                        for (int i = 0; i < n; i++) {
                            cells[i] = payload.readLong();
                            ids[i] = payload.method_10816();
                            // Tell GroundSnap each changed block.
                            GroundSnap.touch(class_2338.method_10092(cells[i]));
                        }
                        for (var m : TechniqueClientModule.ALL) {
                            if (m.blockDust(shape, cells, ids)) break;
                        }
                    }
                }
            });
        });
    }

    /**
     * These hold flags mirror the last down or up sent for each slot; worldHeld tracks SKILL_4.
     */
    private static boolean domainHeld, worldHeld;
    private static boolean skill1Held, skill2Held, skill3Held;

    /**
     * Runs at the end of every client tick in this order: counters and the dev hook, the help key,
     * domain expiry and tick, subsystem ticks, then input. The input part returns early under a
     * screen or a lock and outside fight mode.
     */
    private static void tick(class_310 mc) {
        ClientState.ticks++;
        ClientState.dev.tick(mc);
        if (mc.field_1724 == null) return;
        // HELP presses are drained even while field_1755 is set, so they don't pile up; the help
        // screen opens only when it is null.
        if (drain(HELP) > 0 && mc.field_1755 == null) {
            mc.method_1507(new TechniqueHelpScreen());
        }
        // Outside the domain world, a domain still held locally
        // expires on its own after a grace period.
        if (ClientState.domain != null && !ClientState.auditKeepDomain
                && mc.field_1687.method_27983() != DomainManager.WORLD
                && ClientState.now() > ClientState.domain.enter + 60.0) {
            // ClientState.auditKeepDomain suspends this expiry, so the domain is kept past its
            // enter time plus 60.
            ClientState.domain = null;
        }
        if (ClientState.domain != null) ClientState.domain.tick();
        Ui.tick(mc);
        GroundFx.worldTick(mc);
        Fx.tick();
        for (var m : TechniqueClientModule.ALL) m.tick(mc);
        FightModeClient.tick(mc);
        CombatClient.tick(mc);
        // While input is locked, queued technique presses are
        // dropped, not replayed once the lock ends.
        boolean inputLocked = FightModeClient.inputLocked();
        if (mc.field_1755 == null && inputLocked) {
            for (class_304 k : new class_304[] {
                    DOMAIN, BALL, SHUTTER, PSEUDO, RULES}) {
                while (k.method_1436()) { /* dropped, do not fire */ }
            }
        }
        // Sending ups here means the server never sees a slot stuck down while keys can't reach
        // it. With only a screen open and no lock, queued presses stay queued, because the drain
        // above runs only under a lock.
        if (mc.field_1755 != null || inputLocked) {
            // Release any hold still open under a screen or a lock.
            if (domainHeld) {
                send(Technique.Slot.DOMAIN, false, false);
                domainHeld = false;
            }
            if (worldHeld) {
                send(Technique.Slot.SKILL_4, false, false);
                worldHeld = false;
            }
            if (skill1Held) {
                send(Technique.Slot.SKILL_1, false, false);
                skill1Held = false;
            }
            if (skill2Held) {
                send(Technique.Slot.SKILL_2, false, false);
                skill2Held = false;
            }
            if (skill3Held) {
                send(Technique.Slot.SKILL_3, false, false);
                skill3Held = false;
            }
            return;
        }
        boolean hasEquip = ClientState.technique != null;
        boolean shift = mc.field_1724.method_5715();
        var eq = Techniques.get(ClientState.technique);
        // Techniques that hold slot 4 chord it with the rules key.
        boolean sneakOnly = eq != null && eq.holdsSkill4();
        // With a technique equipped but outside fight mode, holding any technique key, or RULES
        // while no domain is held, calls armForScript, which requests fight mode only when the dev
        // hooks ask for auto-fight.
        if (hasEquip && !FightModeClient.allows()
                && (DOMAIN.method_1434() || BALL.method_1434()
                || SHUTTER.method_1434() || PSEUDO.method_1434()
                || (RULES.method_1434()
                && ClientState.domain == null))) {
            armForScript();
        }
        if (!FightModeClient.allows()) {
            offKeys(hasEquip, sneakOnly, shift);
            return;
        }
        // Domain presses are driven by the held state below, so the
        // queued edges are discarded.
        while (DOMAIN.method_1436()) { /* drained, dropped */ }
        // In fight mode, take(1) to take(5) and down(mc, 1..5) feed DOMAIN through SKILL_4 in
        // array order, and only with a technique; take(0) counts punches, each replayed as one
        // CombatClient.punch. Otherwise the arrays stay zero and false.
        int[] vanilla = new int[5];
        boolean[] vanillaHeld = new boolean[5];
        if (FightModeClient.active()) {
            if (hasEquip) {
                for (int i = 0; i < vanilla.length; i++) {
                    vanilla[i] = FightModeClient.take(i + 1);
                    vanillaHeld[i] = FightModeClient.down(mc, i + 1);
                }
            }
            for (int n = FightModeClient.take(0); n > 0; n--) CombatClient.punch();
        }
        if (hasEquip) {
            // DOMAIN's queued presses were discarded above, so a tap counts only through
            // vanilla[0]. A change is sent once per transition: held sends one down, staying held
            // sends nothing, and release sends one up.
            boolean h0 = DOMAIN.method_1434() || vanillaHeld[0] || vanilla[0] > 0;
            if (h0 != domainHeld) { send(Technique.Slot.DOMAIN, h0, shift); }
            domainHeld = h0;
            // Each skill slot adds keyboard presses to fight-mode presses, and holdKey returns the
            // new held flag to store.
            skill1Held = holdKey(drain(BALL)    + vanilla[1], BALL.method_1434()    || vanillaHeld[1], Technique.Slot.SKILL_1, eq != null && eq.holdsSkill1(), skill1Held, shift);
            skill2Held = holdKey(drain(SHUTTER) + vanilla[2], SHUTTER.method_1434() || vanillaHeld[2], Technique.Slot.SKILL_2, eq != null && eq.holdsSkill2(), skill2Held, shift);
            skill3Held = holdKey(drain(PSEUDO)  + vanilla[3], PSEUDO.method_1434()  || vanillaHeld[3], Technique.Slot.SKILL_3, eq != null && eq.holdsSkill3(), skill3Held, shift);
        }
        // Each RULES press toggles the rules view, which can open only while a DomainView domain
        // is held and otherwise closes. For techniques without a slot-4 hold, each press also
        // sends one SKILL_4 down. For slot-4 hold techniques, only sneaking presses count.
        for (int n = drain(RULES) + vanilla[4]; n > 0; n--) {
            if (!sneakOnly || shift) {
                Hud.rulesOpen = !Hud.rulesOpen && rulesDomain();
                if (hasEquip && !sneakOnly) {
                    send(Technique.Slot.SKILL_4, true, shift);
                }
            }
        }
        // Slot 4 hold starts only without sneak, but stays held once started.
        boolean h4 = sneakOnly && (RULES.method_1434() || vanillaHeld[4])
                && (worldHeld || !shift);
        if (h4 != worldHeld) {
            send(Technique.Slot.SKILL_4, h4, false);
        }
        worldHeld = h4;
    }

    /**
     * Keys outside fight mode: drains every queued press; the rules
     * key may still toggle the rules view, and any other press shows
     * the fight-mode hint.
     */
    private static void offKeys(boolean hasEquip, boolean sneakOnly,
                                boolean shift) {
        // Every queued press is drained so none fires later once fight mode turns on.
        int presses = drain(DOMAIN) + drain(BALL) + drain(SHUTTER)
                + drain(PSEUDO);
        for (int n = drain(RULES); n > 0; n--) {
            // A press toggles rules when a DomainView domain is held, unless a slot-4 hold
            // technique isn't sneaking. Every other press counts toward the hint, except a
            // sneaking press for a slot-4 hold technique.
            if (rulesDomain() && (!sneakOnly || shift)) {
                Hud.rulesOpen = !Hud.rulesOpen;
            } else if (!sneakOnly || !shift) {
                presses++;
            }
        }
        // The hint shows only with a technique equipped.
        if (presses > 0 && hasEquip) FightModeClient.hint();
    }

    private static boolean rulesDomain() {
        // Only a DomainView domain has a rules view; a null domain yields false, since instanceof
        // is false for null.
        return ClientState.domain instanceof DomainView;
    }

    /** Forgets all held slot keys without sending releases. */
    public static void dropHolds() {
        skill3Held = skill2Held = skill1Held = false;
        worldHeld = domainHeld = false;
    }

    /** Requests fight mode when the dev hooks ask for auto-fight. */
    private static void armForScript() {
        // Called both when technique keys are held outside fight mode and on every down sent
        // outside it.
        if (ClientState.dev.autoFight()) FightModeClient.request(true);
    }

    /** Whether the given slot is currently held down. */
    public static boolean holding(Technique.Slot s) {
        // The switch covers all five slots, and SKILL_4 maps to worldHeld.
        return switch (s) {
            case DOMAIN  -> domainHeld;
            case SKILL_1 -> skill1Held;
            case SKILL_2 -> skill2Held;
            case SKILL_3 -> skill3Held;
            case SKILL_4 -> worldHeld;
        };
    }

    /**
     * Counts queued presses by calling method_1436 until it returns false, which empties the
     * queue; a binding pressed three times since the last drain returns 3.
     */
    private static int drain(class_304 k) {
        int presses = 0;
        while (k.method_1436()) { presses++; }
        return presses;
    }

    /**
     * Sends presses for a slot. Non-hold slots get one down per
     * press; hold slots send down on press and up on release.
     */
    private static boolean holdKey(int presses, boolean pressed,
                                   Technique.Slot s, boolean hold,
                                   boolean was, boolean shift) {
        // Non-hold slots first release a flag left over from when the slot held, then send one
        // down per press and never stay held. Example: presses 2 sends two downs and returns
        // false.
        if (!hold) {
            if (was) send(s, false, shift);
            for (int n = 0; n < presses; n++) send(s, true, shift);
            return false;
        }
        // Example: presses 1, pressed false, was true sends an up, then now true differs from was
        // false, so a down follows and it returns true. A tap inside one tick sends a down now and
        // an up on the next tick.
        boolean now = presses > 0 || pressed;
        // A fresh press while an old hold was never released:
        // release the old one first so the new press is sent again.
        if (presses > 0 && was && !pressed) {
            send(s, false, shift);
            was = false;
        }
        if (now != was) send(s, now, shift);
        return now;
    }

    /** The single client → server technique input packet. */
    public static void send(Technique.Slot s, boolean down, boolean shift) {
        // Only downs bump the per-slot counter, show UI press feedback and break the combat chain;
        // releases skip all three.
        if (down) sentDown[s.ordinal()]++;
        if (down && !FightModeClient.allows()) {
            armForScript();
        }
        if (down) Ui.pressed(s);
        if (down) CombatClient.breakChain();
        // The fields go out as slot ordinal, down flag, then shift flag, and the server must read
        // them in that order. Because the ordinal is sent, changing the declaration order of
        // Technique.Slot changes the packet's meaning.
        var buf = PacketByteBufs.create();
        buf.method_10804(s.ordinal());
        buf.writeBoolean(down);
        buf.writeBoolean(shift);
        ClientPlayNetworking.send(Net.INPUT, buf);
    }
}
