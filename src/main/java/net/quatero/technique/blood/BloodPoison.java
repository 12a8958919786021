package net.quatero.technique.blood;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.quatero.jujutsu.TraitHooks;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Stacking blood poison.
 *
 * Each hit adds one stack, capped at {@code poisonMax}, and refreshes the duration to
 * {@code poisonTicks}. Every 20 ticks the target takes damage scaled by its stacks. Reaching
 * full stacks interrupts a busy technique, at most once per {@code poisonInterruptEvery}
 * ticks, and at {@code poisonBreathStacks} or more the target cannot keep sprinting.
 *
 * With {@code cfg().poisonKamoCursesOnly} set, casters other than Choso only poison curses.
 * Blood technique users are never affected.
 */
public final class BloodPoison {

    private BloodPoison() {
    }

    static BloodConfig cfg() {
        return BloodModule.CONFIG;
    }

    /**
     * Whether the caster's poison can take hold on the target.
     */
    public static boolean affects(class_1309 caster, class_1297 target) {
        // Non-living targets, the caster itself and targets failing method_5805 are never
        // poisoned; every other check assumes a living target.
        if (!(target instanceof class_1309 t) || target == caster || !t.method_5805()) {
            return false;
        }
        // The immunity tag stops counting while Blood.broken("mahoraga") holds.
        if (target.method_5752().contains("quatero_blood_immune") && !Blood.broken("mahoraga")) {
            return false;
        }
        if (TraitHooks.poisonImmune(t)) {
            return false;
        }
        // Blood technique users are immune to blood poison.
        if (Techniques.of(t) == BloodTechnique.INSTANCE) {
            return false;
        }
        // Optional rule: only Choso poisons anything, everyone else only poisons curses.
        if (!BloodTechnique.choso(caster)
            && cfg().poisonKamoCursesOnly && !BloodTechnique.curse(target) && !Blood.broken("poison")) {
            return false;
        }
        return true;
    }

    public static void apply(class_1309 caster, class_1309 t) {
        // apply checks affects itself, so callers need not. A caster with no server does nothing.
        if (!affects(caster, t) || caster.method_5682() == null) {
            return;
        }
        BloodConfig cfg = cfg();
        long now = caster.method_5682().method_3780();
        // One entry per target UUID. A repeat hit refreshes it, e.g. now 1000 and poisonTicks 100
        // give until 1100, and stacks stay at poisonMax once reached.
        Entry e = MAP.computeIfAbsent(t.method_5667(), k -> new Entry());
        int before = e.stacks;
        e.stacks = Math.min(cfg.poisonMax, e.stacks + 1);
        e.until = now + cfg.poisonTicks;
        // The last caster to hit is credited for every later damage tick.
        e.from = caster.method_5667();
        applied++;

        // The tag is added only while the target carries fewer than 1000 tags.
        if (t.method_5752().size() < 1000) {
            t.method_5780("quatero_blood_poisoned");
        }
        final int shown = e.stacks;
        BloodNet.fx(t, BloodNet.FX_POISON, b -> b.method_10804(shown));

        // Reaching full stacks interrupts whatever technique the target is busy with,
        // rate-limited per target. Nothing happens if no technique is busy.
        if (before < cfg.poisonMax && e.stacks >= cfg.poisonMax
            && now - e.lastInterrupt >= cfg.poisonInterruptEvery) {
            final Technique tech = Techniques.of(t);
            if (tech != null && tech.busy(t)) {
                Techniques.interrupt(t);
                // The rate limit is spent only when an interrupt actually happened.
                e.lastInterrupt = now;
                interrupts++;
            }
        }
    }

    public static final Map<UUID, Entry> MAP = new HashMap<>();
    public static int applied;
    public static int interrupts;

    public static int stacks(class_1309 e) {
        final Entry x = MAP.get(e.method_5667());
        return x == null ? 0 : x.stacks;
    }

    /**
     * Entries are dropped when the target is in no world, fails method_5805 or has expired.
     * Removal goes through the iterator, so the map can be edited mid-loop.
     */
    static void tick(MinecraftServer s) {
        if (MAP.isEmpty()) {
            return;
        }
        final long now = s.method_3780();
        final BloodConfig cfg = cfg();
        final Iterator<Map.Entry<UUID, Entry>> it = MAP.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Entry> me = it.next();
            final Entry e = me.getValue();
            final class_1309 t = find(s, me.getKey());
            if (t == null || !t.method_5805() || now >= e.until) {
                it.remove();
                if (t != null) {
                    t.method_5738("quatero_blood_poisoned");
                    BloodNet.fx(t, BloodNet.FX_POISON, b -> b.method_10804(0));
                }
                continue;
            }
            // ticks counts from entry creation and is not reset by refreshes, so damage lands on
            // the entry's 20th, 40th, ... tick.
            if (++e.ticks % 20 != 0) {
                continue;
            }
            // from is null when the caster is not found in any world.
            final class_1309 from = find(s, e.from);
            final float dmg = Blood.poison(e.stacks, cfg.poisonMax, cfg.poisonPerStack);
            if (dmg <= 0) {
                continue;
            }
            // Clear the invulnerability window so the tick lands, then restore it.
            final int wasInvuln = t.field_6008;
            t.field_6008 = 0;
            t.method_5643(BloodModule.source(t.method_37908(), BloodModule.POISON, null, from), dmg);
            // Keeping the smaller value stops a poison tick from lengthening the target's
            // invulnerability window.
            t.field_6008 = Math.min(wasInvuln, t.field_6008);
            // The sound plays on roughly one damage tick in three.
            if (t.method_37908() instanceof class_3218 w && w.field_9229.method_43048(3) == 0) {
                w.method_43128(null, t.method_23317(), t.method_23318() + 1, t.method_23321(),
                    BloodSounds.POISON, class_3419.field_15248, 0.4F, 1.0F);
            }
            if (e.stacks >= cfg.poisonBreathStacks && t.method_5624()) {
                t.method_5728(false);
            }
        }
    }

    /**
     * Searches every world and returns the first living match; a null id gives null.
     */
    static class_1309 find(MinecraftServer s, UUID id) {
        if (id == null) {
            return null;
        }
        for (class_3218 w : s.method_3738()) {
            if (w.method_14190(id) instanceof class_1309 l) {
                return l;
            }
        }
        return null;
    }

    static void forget(class_1309 e) {
        MAP.remove(e.method_5667());
    }

    static void clear() {
        MAP.clear();
        applied = 0;
        interrupts = 0;
    }

    public static final class Entry {
        public int stacks;
        public long until;
        /**
         * Starts far in the past so the first time a target reaches full stacks always passes the
         * rate limit.
         */
        public long lastInterrupt = -100000;
        public UUID from;
        public int ticks;
    }
}
