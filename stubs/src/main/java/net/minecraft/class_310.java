// Stand-in for Minecraft's MinecraftClient (net.minecraft.client.MinecraftClient), for the build and the start example: the client's state (world, player, options, keys, screen, HUD, sound, particles, camera, renderers) and the tick the host drives; opens a hidden window (class_1041) for its GL context and draws nothing.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;

public class class_310 implements Executor {
    private static class_310 instance;
    public static final boolean field_1703 = System.getProperty("os.name", "").toLowerCase().contains("mac");

    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773;
    public final class_329 field_1705;
    public final class_702 field_1713;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_636 field_1761;
    public class_437 field_1755;
    public class_239 field_1765;
    public class_1297 field_1692;
    public final class_312 field_1729 = new class_312(this);

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_3300 resourceManager = new class_3300.ClassPath(class_3264.field_14188, class_310.class.getClassLoader());
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_1092 bakedModelManager = new class_1092();
    private final class_918 itemRenderer = new class_918(bakedModelManager);
    private final class_776 blockRenderManager = new class_776(new class_773(textureManager));
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_759 heldItemRenderer;
    private final class_761 worldRenderer;
    private final class_4599 bufferBuilders = new class_4599();
    private final class_634 networkHandler = new class_634(this);
    private final class_1142 musicTracker = new class_1142();
    private int attackCooldown;
    private class_1297 cameraEntity;
    private float tickDelta;
    private float lastFrameDuration = 1f;
    private boolean paused;
    private boolean started;
    /** Ticks before holding the use key uses again. */
    private int itemUseCooldown;
    /** The texts the HUD and the open screen drew in the last frame. */
    private java.util.List<class_332.Drawn> hudTexts = java.util.List.of(), screenTexts = java.util.List.of();

    public class_310(int width, int height) {
        instance = this;
        this.window = new class_1041(width, height);
        this.framebuffer = new class_6367(width, height, true, field_1703);
        this.field_1705 = new class_329(this);
        this.field_1713 = new class_702(this);
        this.field_1761 = new class_636(this);
        this.heldItemRenderer = new class_759(this, entityRenderDispatcher, itemRenderer);
        this.worldRenderer = new class_761(this, entityRenderDispatcher);
        this.field_1773 = new class_757(this, heldItemRenderer, worldRenderer);
        textureManager.method_4616(class_1059.field_5275, new class_1059(class_1059.field_5275));
        entityRenderDispatcher.reload(new class_5617.class_5618(entityRenderDispatcher, itemRenderer, blockRenderManager, heldItemRenderer, field_1772));
    }

    public static class_310 method_1551() { return instance; }

    /** After the mods' client initializers: loads GeckoLib's models and the core shaders (so mods add theirs) and reports the client started. */
    public void start() {
        if (started) return;
        started = true;
        software.bernie.geckolib.cache.GeckoLibCache.reload(resourceManager);
        try {
            CoreShaderRegistrationCallback.EVENT.invoker().registerShaders((id, format, loaded) -> loaded.accept(new class_5944(id.toString(), format)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
    }

    /** One client tick: screen, HUD, world, particles and sounds, between the tick events. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        runTasks();
        if (attackCooldown > 0) attackCooldown--;
        paused = field_1755 != null && field_1755.method_25421();
        if (field_1755 != null) field_1755.method_25393();
        if (itemUseCooldown > 0) itemUseCooldown--;
        field_1705.tick();
        if (field_1687 != null && !paused) {
            if (field_1724 != null) field_1761.method_2927();
            if (field_1724 != null) field_1724.tickInput();
            field_1687.tick();
            field_1713.tick();
            updateCrosshairTarget();
            if (field_1755 == null && field_1724 != null) handleInputEvents();
            field_1773.tick();
        }
        if (!paused) musicTracker.method_18669();
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Starts a frame: keeps the partial tick and places the camera at the camera entity. */
    public void beginFrame(float tickDelta, float lastFrameDuration) {
        this.tickDelta = tickDelta;
        this.lastFrameDuration = lastFrameDuration;
        class_1297 focus = method_1560();
        class_4184 camera = field_1773.method_19418();
        if (focus != null) camera.method_19321(field_1687, focus, !field_1690.method_31044().method_31034(), field_1690.method_31044() == class_5498.THIRD_PERSON_FRONT, tickDelta);
        entityRenderDispatcher.configure(field_1687, camera);
    }

    /**
     * One frame: the world from the camera (with the world render events), then the HUD (with
     * the HUD callback) and the open screen, keeping the texts each of the two drew.
     */
    public void render(float tickDelta, int mouseX, int mouseY) {
        window.makeCurrent();
        beginFrame(tickDelta, lastFrameDuration);
        class_4184 camera = field_1773.method_19418();
        if (field_1687 != null && camera.method_19332()) field_1773.method_3188(tickDelta, 0L, new class_4587());
        class_332 context = createDrawContext();
        if (field_1687 != null && !field_1690.field_1842) field_1705.method_1753(context, tickDelta);
        hudTexts = java.util.List.copyOf(context.texts());
        context.texts().clear();
        if (field_1755 != null) field_1755.method_25394(context, mouseX, mouseY, tickDelta);
        screenTexts = java.util.List.copyOf(context.texts());
        context.method_51452();
    }

    /** Enters a world as its player, as on joining a server. */
    public void joinWorld(class_638 world, class_746 player) {
        this.field_1687 = world;
        this.field_1724 = player;
        world.addEntity(player);
        networkHandler.addPlayer(player.method_7334());
        method_1507(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, ClientPlayNetworking.getSender(), this);
    }

    /** Leaves the world, as on disconnecting. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        method_1507(null);
        field_1713.clearParticles();
        soundManager.stopAll();
        field_1687 = null;
        field_1724 = null;
        cameraEntity = null;
    }

    /** Stops the client, as on quitting the game: its window and GL context close. */
    public void stop() {
        window.close();
    }

    /** A draw context for this frame's GUI, writing into the shared entity buffers. */
    public class_332 createDrawContext() {
        return new class_332(this, bufferBuilders.method_23000());
    }

    /**
     * The bindings' presses this tick, as the game handles them (with no screen open): the
     * perspective key moves the camera to the next perspective; a hotbar key selects its slot; the
     * inventory key opens the inventory; then the attack key's presses attack and the use key's use
     * (held, it uses every 4 ticks). While an item is in use, the attack and use presses are dropped
     * and letting the use key go stops the use.
     */
    private void handleInputEvents() {
        while (field_1690.field_1824.method_1436()) field_1690.setPerspective(field_1690.method_31044().next());
        for (int i = 0; i < 9; i++) {
            if (!field_1690.field_1852[i].method_1436() || field_1724.method_7325()) continue;
            field_1724.method_31548().field_7545 = i;
        }
        // The inventory key opens the player's inventory screen.
        while (field_1690.field_1822.method_1436()) method_1507(new class_490(field_1724));
        if (field_1724.method_6115()) {
            if (!field_1690.field_1904.method_1434()) field_1761.method_2897(field_1724);
            while (field_1690.field_1886.method_1436()) { }
            while (field_1690.field_1904.method_1436()) { }
        } else {
            while (field_1690.field_1886.method_1436()) method_1536();
            while (field_1690.field_1904.method_1436()) method_1583();
        }
        if (field_1690.field_1904.method_1434() && itemUseCooldown == 0 && !field_1724.method_6115()) method_1583();
    }

    /**
     * One attack press, false when it breaks no block: the entity under the crosshair is
     * attacked; a miss (or air) starts the cooldown outside creative; the hand swings. A block
     * under the crosshair would start breaking, which the stand-in does not do.
     */
    private boolean method_1536() {
        boolean limited = field_1761.getCurrentGameMode() != class_1934.field_9220;
        if (attackCooldown > 0 || field_1724.method_3144()) return false;
        if (field_1765 == null) {
            if (limited) attackCooldown = 10;
            return false;
        }
        if (field_1765 instanceof class_3966 hit) {
            field_1761.method_2918(field_1724, hit.method_17782());
        } else if (!(field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                && !field_1687.method_8320(hit.method_17777()).method_26215())) {
            if (limited) attackCooldown = 10;
            field_1724.resetLastAttackedTicks();
        }
        field_1724.method_6104(class_1268.field_5808);
        return false;
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Runs the task now on the client thread; from another thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** What the camera entity looks at within reach: the nearest entity hit, else the block hit. */
    private void updateCrosshairTarget() {
        class_1297 cam = method_1560();
        if (cam == null || field_1687 == null) return;
        double reach = field_1761.getCurrentGameMode() == class_1934.field_9220 ? 5.0 : 4.5;
        class_243 eye = cam.method_5836(1f);
        class_243 end = eye.method_1019(cam.method_5828(1f).method_1021(reach));
        class_239 hit = field_1687.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, cam));
        double best = hit.method_17784().method_1025(eye);
        class_1297 target = null;
        class_243 targetPos = null;
        class_238 sweep = cam.method_5829().method_18804(end.method_1020(eye)).method_1014(1.0);
        for (class_1297 e : field_1687.method_8333(cam, sweep, e -> !e.method_7325() && e.method_5863())) {
            java.util.Optional<class_243> at = e.method_5829().method_992(eye, end);
            if (at.isPresent() && at.get().method_1025(eye) < best) {
                best = at.get().method_1025(eye);
                target = e;
                targetPos = at.get();
            }
        }
        field_1692 = target;
        field_1765 = target != null ? new class_3966(target, targetPos) : hit;
    }

    /** The texts the HUD drew in the last frame, in drawing order. */
    public java.util.List<class_332.Drawn> hudTexts() { return hudTexts; }

    /** The texts the open screen drew in the last frame, in drawing order. */
    public java.util.List<class_332.Drawn> screenTexts() { return screenTexts; }

    /**
     * Uses what is under the crosshair, else the held item (doItemUse), each hand in turn until one
     * use takes: an entity (at the point hit, then as a whole), a block, then the item itself.
     */
    private void method_1583() {
        itemUseCooldown = 4;
        if (field_1724.method_5765()) return;
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = field_1724.method_5998(hand);
            if (field_1765 instanceof class_3966 hit) {
                class_1297 entity = hit.method_17782();
                if (!field_1687.method_8621().method_11952(entity.method_24515())) return;
                class_1269 result = field_1761.method_2917(field_1724, entity, hit, hand);
                if (!result.method_23665()) result = field_1761.method_2905(field_1724, entity, hand);
                if (result.method_23665()) {
                    if (result == class_1269.field_5812) field_1724.method_6104(hand);
                    return;
                }
            } else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
                class_1269 result = field_1761.method_2896(field_1724, hand, hit);
                if (result.method_23665()) {
                    if (result == class_1269.field_5812) field_1724.method_6104(hand);
                    return;
                }
                if (result == class_1269.field_5814) return;
            }
            if (stack.method_7960()) continue;
            class_1269 result = field_1761.method_2919(field_1724, hand);
            if (result.method_23665()) {
                if (result == class_1269.field_5812) field_1724.method_6104(hand);
                return;
            }
        }
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.removed();
        field_1755 = screen;
        // A screen opening lets go of every key, as the game's does (its release goes to the screen).
        if (screen != null) { class_304.unpressAll(); screen.init(this, window.method_4486(), window.method_4502()); }
    }

    public class_1297 method_1560() { return cameraEntity != null ? cameraEntity : field_1724; }

    public void setCameraEntity(class_1297 entity) { this.cameraEntity = entity; }

    public boolean method_1493() { return paused; }

    public float method_1488() { return tickDelta; }

    public float method_1534() { return lastFrameDuration; }

    public class_1041 method_22683() { return window; }

    public class_761 worldRenderer() { return worldRenderer; }

    public class_276 method_1522() { return framebuffer; }

    public class_3300 method_1478() { return resourceManager; }

    public class_1060 method_1531() { return textureManager; }

    public class_1144 method_1483() { return soundManager; }

    public class_1092 method_1554() { return bakedModelManager; }

    public class_918 method_1480() { return itemRenderer; }

    public class_776 method_1541() { return blockRenderManager; }

    public class_898 method_1561() { return entityRenderDispatcher; }

    public class_4599 method_22940() { return bufferBuilders; }

    public class_634 method_1562() { return networkHandler; }

    public Function<class_2960, class_1058> method_1549(class_2960 atlasId) {
        return ((class_1059) textureManager.method_4619(atlasId))::getSprite;
    }
}
