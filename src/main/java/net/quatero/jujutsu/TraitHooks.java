package net.quatero.jujutsu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1309;

import org.jetbrains.annotations.Nullable;

/** Trait hooks: many providers register, the combat code asks them all. */
public final class TraitHooks {

    private TraitHooks() {}

    /** Every method defaults to "no effect". */
    public interface Provider {
        default boolean blocksEffect(class_1309 e, class_1293 fx) { return false; }
        default boolean poisonImmune(class_1309 e) { return false; }
        /** Fraction of armor a hit ignores; the highest answer wins, capped at 1,
         *  NaN is ignored. */
        default float armorBypass(class_1309 victim, class_1282 src) { return 0f; }
        /** Damage multiplier; answers are multiplied together, NaN and
         *  negatives are ignored. */
        default float outgoingMul(class_1309 victim, class_1282 src) { return 1f; }
        /** Called after a hit on the victim, server side only. */
        default void afterHit(class_1309 victim, class_1282 src, float amount) {}
        /** Whether the caster is sealed (server side only). */
        default boolean sealed(class_1309 caster) { return false; }
        /** Whether the entity has the named feature (server side only). */
        default boolean grants(class_1309 e, String feature) { return false; }
        /** Whether the viewer sees hidden entities. */
        default boolean seesHidden(class_1309 viewer) { return false; }
    }

    /**
     * Copy-on-write, so registering during a query is allowed; the query walks a snapshot.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void register(Provider p) { PROVIDERS.add(p); }

    public static boolean blocksEffect(class_1309 e, class_1293 fx) {
        // The first provider that says yes stops the walk; later providers are not asked.
        for (Provider p : PROVIDERS) if (p.blocksEffect(e, fx)) return true;
        return false;
    }

    public static boolean poisonImmune(class_1309 e) {
        for (Provider p : PROVIDERS) if (p.poisonImmune(e)) return true;
        return false;
    }

    public static float armorBypass(class_1309 victim, class_1282 src) {
        float best = 0f;
        for (Provider p : PROVIDERS) {
            float b = p.armorBypass(victim, src);
            // Answers above 1 clamp to 1, and negatives lose to the starting 0. Answers 0.3, 1.5
            // and NaN give 1.0.
            if (b == b) best = Math.max(best, Math.min(1f, b)); // b == b skips NaN
        }
        return best;
    }

    public static float outgoingMul(class_1309 victim, class_1282 src) {
        float m = 1f;
        // Answers 1.5 and 0.5 give 0.75; a 0 answer zeroes the result, while NaN and -1 are
        // skipped.
        for (Provider p : PROVIDERS) { float x = p.outgoingMul(victim, src); if (x == x && x >= 0f) m *= x; }
        return m;
    }

    /** Server side only; nothing to do without providers. */
    public static void afterHit(class_1309 victim, class_1282 src, float amount) {
        // The client side and an empty provider list both return before any provider is called.
        if (PROVIDERS.isEmpty() || victim.method_37908().field_9236) return;
        for (Provider p : PROVIDERS) p.afterHit(victim, src, amount);
    }

    public static boolean sealed(class_1309 caster) {
        if (PROVIDERS.isEmpty() || caster.method_37908().field_9236) return false;
        for (Provider p : PROVIDERS) if (p.sealed(caster)) return true;
        return false;
    }

    public static boolean grants(class_1309 e, String feature) {
        // This runs providers on the server only; unlike sealed there is no empty-list shortcut,
        // but the result is the same.
        if (e.method_37908().field_9236) return false;
        for (Provider p : PROVIDERS) if (p.grants(e, feature)) return true;
        return false;
    }

    /** Whether any provider lets this viewer see hidden entities; false for null. */
    public static boolean seesHidden(@Nullable class_1309 viewer) {
        // No side check here, so this answers on client and server alike.
        if (viewer == null) return false;
        for (Provider p : PROVIDERS) if (p.seesHidden(viewer)) return true;
        return false;
    }
}
