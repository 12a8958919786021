package net.quatero.domain;

/**
 * Registry of per-technique imbued strikes, keyed by technique id. Each technique is one
 * {@link Effect} added via {@link #register}.
 */
public final class Imbue {

    private Imbue() {}

    /** One strike tick as handed to an {@link Effect}. */
    public record Pulse(net.minecraft.class_1309 caster, net.minecraft.class_1297 anchor,
                        int every, int age, float progress, float power, float control) {}

    public interface Effect {
        /** One strike; returns whether it landed. */
        boolean hit(Pulse pulse, net.minecraft.class_1309 target);
    }

    public record Entry(net.minecraft.class_2960 technique, Effect effect, int tint) {}

    /**
     * Plain HashMap, one entry per technique.
     */
    private static final java.util.Map<net.minecraft.class_2960, Entry> MAP = new java.util.HashMap<>();

    /**
     * Register a technique's imbued strike. {@code tint} is an RGB colour; only its low 24 bits
     * are kept.
     */
    public static void register(net.minecraft.class_2960 technique, int tint, Effect effect) {
        // Registering a technique again replaces its entry. Example tint: 0xFF3366CC is kept as
        // 0x3366CC.
        MAP.put(technique, new Entry(technique, effect, tint & 0xFFFFFF));
    }

    /** The imbued strike for a technique, or {@code null} if the technique is null or has none. */
    @org.jetbrains.annotations.Nullable
    public static Entry of(@org.jetbrains.annotations.Nullable net.minecraft.class_2960 technique) {
        // A null technique returns null without a lookup.
        return technique == null ? null : MAP.get(technique);
    }

    public static int size() { return MAP.size(); }
}
