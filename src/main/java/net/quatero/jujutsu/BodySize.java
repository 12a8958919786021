package net.quatero.jujutsu;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_1297;

/**
 * An entity's body-size scale: the product of all registered providers.
 */
public final class BodySize {
    private BodySize() {}

    // Copy-on-write so reads never see a half-finished registration.
    private static final List<ToDoubleFunction<class_1297>> PROVIDERS
            = new CopyOnWriteArrayList<>();

    /** Register a size provider. Values {@code <= 0} or NaN are ignored. */
    public static void provider(ToDoubleFunction<class_1297> p) {
        PROVIDERS.add(p);
    }

    /** The resolved scale: the product of all valid provider values (1 if none). */
    public static float scale(class_1297 e) {
        double s = 1;
        for (var p : PROVIDERS) {
            double f = p.applyAsDouble(e);
            // f == f is false only for NaN. Providers of 2 and 0.5 give a scale of 1.
            if (f > 0 && f == f) s *= f; // <=0 or NaN: a buggy provider no-ops
        }
        return (float) s;
    }
}
