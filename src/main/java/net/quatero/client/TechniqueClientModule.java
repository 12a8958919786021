package net.quatero.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side hooks a technique module can implement. Registered modules are
 * kept in [ALL]; the static helpers fan each hook out over them.
 */
@Environment(EnvType.CLIENT)
public interface TechniqueClientModule {

    /** All registered modules. */
    List<TechniqueClientModule> ALL = new ArrayList<>();

    /** Lets any module claim the scroll wheel; true when one did. */
    static boolean scrollAny(double scroll) {
        // Stops at the first module that claims the scroll; later modules never see it.
        for (TechniqueClientModule m : ALL) if (m.scroll(scroll)) return true;
        return false;
    }

    static boolean hideVanillaHudAny() {
        // Short-circuits, so modules after the first true are not asked.
        for (TechniqueClientModule m : ALL) if (m.hideVanillaHud()) return true;
        return false;
    }

    /** True when any module hides or ghosts the entity. */
    static boolean hiddenAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) {
            // hideEntity is asked first; ghostEntity is not called for a module that already hides
            // the entity.
            if (m.hideEntity(entity) || m.ghostEntity(entity)) return true;
        }
        return false;
    }

    /** True when any module hides the entity; ghosting is not counted. */
    static boolean hideAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.hideEntity(entity)) return true;
        return false;
    }

    static boolean ghostAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.ghostEntity(entity)) return true;
        return false;
    }

    static boolean burningAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.customBurning(entity)) return true;
        return false;
    }

    static boolean noHurtTintAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.noHurtTint(entity)) return true;
        return false;
    }

    static boolean holdTickAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.holdEntityTick(entity)) return true;
        return false;
    }

    static boolean entityLookAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.entityLook(entity)) return true;
        return false;
    }

    static boolean holdRenderAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.holdEntityRender(entity)) return true;
        return false;
    }

    /** The first module that changes the delta wins. */
    static float renderDeltaAll(net.minecraft.class_1297 entity, float dt) {
        for (TechniqueClientModule m : ALL) {
            float r = m.renderDelta(entity, dt);
            // An exact float compare: a module returning the delta unchanged passes it on, so it
            // can never win with that value.
            if (r != dt) return r;
        }
        return dt;
    }

    static void beforeEntityAll(net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float dt,
                                net.minecraft.class_4587 ms) {
        // Every module is called, in registration order, with no short-circuit.
        for (TechniqueClientModule m : ALL) m.beforeEntity(entity, camera, dt, ms);
    }

    /** First non-null sink wins; null means render normally. */
    static @org.jetbrains.annotations.Nullable net.minecraft.class_4597 entitySinkAny(
            net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float dt,
            net.minecraft.class_4587 ms, net.minecraft.class_4597 real) {
        for (TechniqueClientModule m : ALL) {
            net.minecraft.class_4597 s = m.entitySink(entity, camera, dt, ms, real);
            // Registration order decides which module's sink is used; the rest are not asked.
            if (s != null) return s;
        }
        return null;
    }

    static void afterFirstPersonArmAll(net.minecraft.class_742 player,
            net.minecraft.class_630 arm, boolean rightArm, net.minecraft.class_4587 ms,
            net.minecraft.class_4597 vcp, int light) {
        for (TechniqueClientModule m : ALL) m.afterFirstPersonArm(player, arm, rightArm, ms, vcp, light);
    }

    static void afterEntityAll(net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float dt,
                               net.minecraft.class_4587 ms, net.minecraft.class_4597 vcp) {
        for (TechniqueClientModule m : ALL) m.afterEntity(entity, camera, dt, ms, vcp);
    }

    static void livingRenderStartAll(net.minecraft.class_1309 living) {
        for (TechniqueClientModule m : ALL) m.livingRenderStart(living);
    }

    static void afterLivingModelAll(net.minecraft.class_1309 living,
            net.minecraft.class_922<?, ?> renderer, net.minecraft.class_4587 ms,
            net.minecraft.class_4597 vcp, int light, float dt) {
        for (TechniqueClientModule m : ALL) m.afterLivingModel(living, renderer, ms, vcp, light, dt);
    }

    static @org.jetbrains.annotations.Nullable net.minecraft.class_4597 featureSinkAny(
            net.minecraft.class_1309 living, net.minecraft.class_4597 real, float dt) {
        for (TechniqueClientModule m : ALL) {
            // First non-null feature sink wins; later modules are not asked.
            net.minecraft.class_4597 s = m.featureSink(living, real, dt);
            if (s != null) return s;
        }
        return null;
    }

    static void afterFeatureAll(net.minecraft.class_1309 living, net.minecraft.class_4597 real,
                                net.minecraft.class_4597 used) {
        for (TechniqueClientModule m : ALL) m.afterFeature(living, real, used);
    }

    static boolean hideDeathAny(net.minecraft.class_1297 entity) {
        for (TechniqueClientModule m : ALL) if (m.hideDeathParticles(entity)) return true;
        return false;
    }

    static int entityBlockLightAll(net.minecraft.class_1297 entity, int light) {
        // Chained: each module receives the previous module's result, so registration order
        // matters.
        for (TechniqueClientModule m : ALL) light = m.entityBlockLight(entity, light);
        return light;
    }

    /** Set up the module's client side. */
    void initClient();

    // ── network ──

    /** Return null to decline the sync. */
    @Nullable
    default java.lang.Runnable readSync(@Nullable net.minecraft.class_2960 technique, net.minecraft.class_2540 buf) {
        // The technique may be null. The default declines every sync.
        return null;
    }

    /** Build the client side of a domain a technique opened; null when this
     *  module doesn't handle the technique. */
    default @org.jetbrains.annotations.Nullable ClientDomain openDomain(net.minecraft.class_2960 technique,
                                       int id, java.util.UUID origin, net.minecraft.class_243 pos, float radius,
                                       net.minecraft.class_2540 buf) {
        // Returning null lets the next caller try other modules or drop the domain.
        return null;
    }

    // ── tick / render ──

    /** Called every client tick. */
    default void tick(net.minecraft.class_310 mc) {
    }

    /** World disconnect etc — reset any flag that would bleed between sessions. */
    default void worldChanged(net.minecraft.class_310 mc) {
    }

    /** Called each time the player scrolls. Return true to claim the scroll. */
    default boolean scroll(double scroll) {
        // Default never claims, so scrollAny() moves on to the next module.
        return false;
    }

    default void renderWorldBack(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
    }

    default void renderWorld(net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext ctx) {
    }

    default void hudUnder(net.minecraft.class_332 ctx, float tickDelta) {
    }

    default void hud(net.minecraft.class_332 ctx, float tickDelta) {
    }

    default void hudTop(net.minecraft.class_332 ctx, float tickDelta) {
    }

    default void beforePost(float tickDelta) {
    }

    // ── model pose / HUD takeover ──

    /** Return true when this module posed the model for the entity. */
    default boolean pose(net.minecraft.class_572<?> model, net.minecraft.class_1309 entity, double phys) {
        return false;
    }

    /** First-person render hook; return true when the module handled it. */
    default boolean firstPerson(float tickDelta, net.minecraft.class_4587 ms,
                                net.minecraft.class_4597.class_4598 vcp,
                                net.minecraft.class_746 player, int light) {
        return false;
    }

    /** Whether a module is in a state that should blank the vanilla HUD. */
    default boolean hideVanillaHud() {
        return false;
    }

    // ── entity filters ──

    /** Return true to suppress this entity from main-world rendering. */
    default boolean hideEntity(net.minecraft.class_1297 entity) {
        // The *Any helpers stop at the first true, so such checks must not depend on being called
        // for every module.
        return false;
    }

    /** Adjust the block light used when rendering this entity. */
    default int entityBlockLight(net.minecraft.class_1297 entity, int l) {
        // Default returns the value untouched, so entityBlockLightAll() passes it straight on.
        return l;
    }

    /** Return true to suppress vanilla's death particles for this entity. */
    default boolean hideDeathParticles(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Return true to skip vanilla's damage red-flash overlay on the entity. */
    default boolean noHurtTint(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Return true to treat the entity as a ghost. */
    default boolean ghostEntity(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Return true when the module handles this entity's burning look itself. */
    default boolean customBurning(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Return true to hold this entity's client tick. */
    default boolean holdEntityTick(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Return true when the module controls this entity's look. */
    default boolean entityLook(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Return true to hold this entity's VISUAL pose. */
    default boolean holdEntityRender(net.minecraft.class_1297 entity) {
        return false;
    }

    /** Override the render delta for this entity. The first module returning
     *  a value other than the given delta wins. */
    default float renderDelta(net.minecraft.class_1297 entity, float dt) {
        // Returning dt unchanged means "no override" to renderDeltaAll().
        return dt;
    }

    // ── entity rendering ──

    /** Called before an entity renders. */
    default void beforeEntity(net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float dt,
                              net.minecraft.class_4587 ms) {
    }

    /** Return a sink to render this entity into, or null to render normally. */
    default @org.jetbrains.annotations.Nullable net.minecraft.class_4597 entitySink(
            net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float dt,
            net.minecraft.class_4587 ms, net.minecraft.class_4597 real) {
        // Null falls through to the next module, and to normal rendering when every module returns
        // null.
        return null;
    }

    default void afterFirstPersonArm(net.minecraft.class_742 player, net.minecraft.class_630 arm,
                                     boolean rightArm, net.minecraft.class_4587 ms,
                                     net.minecraft.class_4597 vcp, int light) {
    }

    /** Called after an entity renders. */
    default void afterEntity(net.minecraft.class_1297 entity, net.minecraft.class_243 camera, float dt,
                             net.minecraft.class_4587 ms, net.minecraft.class_4597 vcp) {
    }

    default void afterLivingModel(net.minecraft.class_1309 living,
                                  net.minecraft.class_922<?, ?> renderer, net.minecraft.class_4587 ms,
                                  net.minecraft.class_4597 vcp, int light, float dt) {
    }

    default @org.jetbrains.annotations.Nullable net.minecraft.class_4597 featureSink(
            net.minecraft.class_1309 living, net.minecraft.class_4597 real, float dt) {
        // Null lets featureSinkAny() ask the next module.
        return null;
    }

    /** Called when a living entity starts rendering. */
    default void livingRenderStart(net.minecraft.class_1309 living) {
    }

    /** FeatureRenderer end. */
    default void afterFeature(net.minecraft.class_1309 living, net.minecraft.class_4597 real,
                              net.minecraft.class_4597 used) {
    }

    /** Return true when the module handled this block dust. */
    default boolean blockDust(int kind, long[] blocks, int[] count) {
        return false;
    }

    default void domainAir(float dt) {
    }
}
