/*
 * Holds one entity's transplant state: the worn body, a list of stored brain techniques with a
 * selected index, a hop wait counter, a history and leftover traits. It is saved through codecs in
 * which every field is optional with a default, so partial or older saved data still decodes. Both
 * copy() and the decoder give the instance its own mutable lists.
 */
package net.quatero.technique.kenjaku;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/** Transplant state, stored as a persistent attachment. */
public final class KenjakuData {
    /** The body currently worn. */
    public record Body(String kind, String name, String skin, boolean slim, String technique, float ceMax, List<String> traits, long at) {
        /**
         * Absent fields decode to defaults: kind "npc", empty strings, slim false, ceMax -1, no
         * traits and at 0, so an empty object yields an NPC body with nothing filled in.
         */
        public static final Codec<Body> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("kind", "npc").forGetter(Body::kind),
            Codec.STRING.optionalFieldOf("name", "").forGetter(Body::name),
            Codec.STRING.optionalFieldOf("skin", "").forGetter(Body::skin),
            Codec.BOOL.optionalFieldOf("slim", false).forGetter(Body::slim),
            Codec.STRING.optionalFieldOf("technique", "").forGetter(Body::technique),
            Codec.FLOAT.optionalFieldOf("ceMax", -1f).forGetter(Body::ceMax),
            Codec.STRING.listOf().optionalFieldOf("traits", List.of()).forGetter(Body::traits),
            Codec.LONG.optionalFieldOf("at", 0L).forGetter(Body::at)
        // traits are decoded into a mutable copy
        ).apply(i, (k, n, s, sl, t, c, tr, at) -> new Body(k, n, s, sl, t, c, new ArrayList<>(tr), at)));

        /**
         * True only for the exact string "npc", which is also what a body saved without a kind
         * decodes to.
         */
        public boolean npc() {
            return "npc".equals(kind);
        }
    }

    /**
     * One stored technique with where it came from and when; missing fields decode as empty
     * strings and 0.
     */
    public record Brain(String technique, String from, long at) {
        public static final Codec<Brain> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("technique", "").forGetter(Brain::technique),
            Codec.STRING.optionalFieldOf("from", "").forGetter(Brain::from),
            Codec.LONG.optionalFieldOf("at", 0L).forGetter(Brain::at)
        ).apply(i, Brain::new));
    }

    /**
     * Null means no body is worn; the status command reports this as "self".
     */
    public @Nullable Body body;
    public List<Brain> brain = new ArrayList<>();
    /** Index into brain, -1 for none. */
    public int selected = -1;
    /**
     * Never negative after decoding; the cooldown command sets it straight to 0.
     */
    public int hopWait;
    public List<String> history = new ArrayList<>();
    public List<String> leftTraits = new ArrayList<>();

    /**
     * The lists are copied so that changes to either instance's lists do not affect the other, but
     * the Body record is shared, including its traits list.
     */
    public KenjakuData copy() {
        var n = new KenjakuData();
        n.body = body;
        n.brain = new ArrayList<>(brain);
        n.selected = selected;
        n.hopWait = hopWait;
        n.history = new ArrayList<>(history);
        n.leftTraits = new ArrayList<>(leftTraits);
        return n;
    }

    /**
     * Body is written only when present and the "save" break is off; otherwise it is left out and
     * decodes back to a null body.
     */
    public static final Codec<KenjakuData> CODEC = RecordCodecBuilder.create(i -> i.group(
        // The "save" break leaves the body out of the saved data.
        Body.CODEC.optionalFieldOf("body").forGetter(d -> KenjakuBreak.on("save") ? Optional.empty() : Optional.ofNullable(d.body)),
        Brain.CODEC.listOf().optionalFieldOf("brain", List.of()).forGetter(d -> d.brain),
        Codec.INT.optionalFieldOf("selected", -1).forGetter(d -> d.selected),
        Codec.INT.optionalFieldOf("hopWait", 0).forGetter(d -> d.hopWait),
        Codec.STRING.listOf().optionalFieldOf("history", List.of()).forGetter(d -> d.history),
        Codec.STRING.listOf().optionalFieldOf("leftTraits", List.of()).forGetter(d -> d.leftTraits)
    ).apply(i, (b, br, sel, hop, hist, left) -> {
        // Decoded lists may be the immutable List.of() defaults, so each one is copied into an
        // ArrayList before callers add to it.
        var d = new KenjakuData();
        d.body = b.orElse(null);
        d.brain = new ArrayList<>(br);
        d.selected = sel;
        // A negative saved wait is clamped to zero.
        d.hopWait = Math.max(0, hop);
        d.history = new ArrayList<>(hist);
        d.leftTraits = new ArrayList<>(left);
        return d;
    }));
}
