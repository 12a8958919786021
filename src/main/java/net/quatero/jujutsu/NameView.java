package net.quatero.jujutsu;

import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/** Stack of providers that may change the name a player is shown under.
 *  First non-null answer wins; null means "leave it to the next provider". */
public final class NameView {
    private NameView() {}

    public interface Provider {
        @Nullable class_2561 name(class_1657 viewed, class_2561 real);
    }

    /**
     * Copy-on-write, so a provider registered while decorate is walking the list does not break
     * that walk.
     */
    private static final java.util.List<Provider> PROVIDERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Re-entry guard: a provider that asks for a name again gets the passed-in
     *  name unchanged. */
    private static final ThreadLocal<Boolean> IN = ThreadLocal.withInitial(() -> false);

    public static void provider(Provider p) { PROVIDERS.add(p); }

    /** The name this player is shown under; {@code real} when no provider answers. */
    public static class_2561 decorate(class_1657 viewed, class_2561 real) {
        // While a provider is running on this thread, nested calls return real unchanged instead
        // of recursing into the providers.
        if (PROVIDERS.isEmpty() || IN.get()) return real;
        IN.set(true);
        // finally clears the guard even if a provider throws, or later calls on this thread would
        // always skip providers.
        try {
            for (Provider p : PROVIDERS) {
                class_2561 c = p.name(viewed, real);
                if (c != null) return c;
            }
            return real;
        } finally { IN.set(false); }
    }

    /** The decorated name, or null when no provider changed it. */
    @Nullable
    public static class_2561 listName(class_1657 p) {
        if (PROVIDERS.isEmpty() || IN.get()) return null;
        class_2561 real = p.method_5477();
        class_2561 out = decorate(p, real);
        // This is a reference check, so a provider that returns a new but equal text still counts
        // as a change.
        return out == real ? null : out;
    }
}
