/*
 * Gives curses spawned for a mission an optional random trait, keeps the mission's trait counters,
 * and turns a dying split variant into two weaker children. maybe is the entry point: it asks
 * eligible whether this spawn may get a trait, draws one with roll, stamps it with apply and bumps
 * Mission.variants. onDeath later adds to Mission.variantKills for counting traits and, for SPLIT,
 * spawns children that are registered in Mission.curses. Chance, cap, minimum grade, speed bonus
 * and child health all come from Missions.CONFIG.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import net.quatero.Quatero;
import net.quatero.survival.boss.BossCurse;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.Curses;
import net.minecraft.class_1299;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_5134;

public final class Variants {
    private Variants() {}

    /**
     * Each code is stored on the entity through setVariantRaw and also indexes IDS, so the codes
     * and IDS must stay in step.
     */
    public static final byte NONE = 0;
    public static final byte INVISIBLE = 1;
    public static final byte SPLIT = 2;
    public static final byte HARD = 3;
    public static final byte ARMED = 4;
    public static final byte FAST = 5;
    public static final byte SPLIT_CHILD = 6;

    /**
     * The pool roll draws from; NONE and SPLIT_CHILD are left out, so a child only comes from a
     * split death.
     */
    public static final byte[] TRAITS = {
        INVISIBLE, SPLIT, HARD, ARMED, FAST
    };

    public static final String[] IDS = {"", "invisible", "split", "hard", "armed", "fast", "child"};

    /**
     * Codes out of range, negatives included, map to the same empty id as NONE.
     */
    public static String id(byte v) {
        return v >= 0 && v < IDS.length ? IDS[v] : "";
    }

    /**
     * Fixed UUIDs let apply look the modifier up first, so applying the same trait twice adds no
     * second modifier.
     */
    static final UUID FAST_ID = UUID.fromString("3f7d2a10-5c4e-4b8a-9e21-7a6b5c4d3e21");
    static final UUID CHILD_HP = UUID.fromString("8e2b1c44-0d3a-4f5e-8a77-1c2d3e4f5a66");

    /**
     * Objective spawns, TEETH_PACK types and bosses never get traits, and only board kinds or EXAM
     * qualify. A negative variantMax is clamped to 0, which blocks every roll.
     */
    public static boolean eligible(Mission m, CurseEntity e, boolean objective) {
        if (objective || e.method_5864() == Curses.TEETH_PACK || e instanceof BossCurse) return false;
        if (!m.spec.kind.board() && m.spec.kind != MissionSpec.Kind.EXAM) return false;
        return m.spec.grade >= Missions.CONFIG.variantMinGrade
            && m.variants < Math.max(0, Missions.CONFIG.variantMax);
    }

    public static byte roll(RandomGenerator r) {
        // A draw at or above variantChance gives NONE, so a chance of 0.15 yields a trait about
        // 15% of the time, each of the five equally likely; a chance of 0 or less never yields
        // one.
        if (r.nextFloat() >= Math.max(0F, Missions.CONFIG.variantChance)) return NONE;
        return TRAITS[r.nextInt(TRAITS.length)];
    }

    static void maybe(class_3218 w, Mission m, CurseEntity e, boolean objective) {
        if (!eligible(m, e, objective)) return;
        byte v = roll(ThreadLocalRandom.current());
        if (v == NONE) return;
        apply(e, v);
        // Counted only once a trait is really applied, so the cap in eligible counts real
        // variants.
        m.variants++;
        Quatero.LOG.info("{}：{} が変わり種（{}）で出た", m, e.method_5864().method_35050(), Variants.id(v));
    }

    public static void apply(CurseEntity e, byte v) {
        // The raw code is stored even for NONE, which then returns without renaming or touching
        // attributes.
        e.setVariantRaw(v);
        if (v == NONE) return;
        e.method_5665(class_2561.method_43469("curse.quatero.variant.name",
            new Object[] { class_2561.method_43471("curse.quatero.variant." + id(v)), e.method_5864().method_5897() }));
        e.method_5880(v != INVISIBLE);
        if (v == FAST) {
            class_1324 attr = e.method_5996(class_5134.field_23719);
            if (attr != null && attr.method_6199(FAST_ID) == null)
                attr.method_26837(new class_1322(FAST_ID, "quatero:variant_fast",
                    Math.max(0F, Missions.CONFIG.variantFastSpeed), class_1322.class_1323.field_6331));
        }
        if (v == SPLIT_CHILD) {
            class_1324 attr = e.method_5996(class_5134.field_23716);
            if (attr != null && attr.method_6199(CHILD_HP) == null)
                attr.method_26837(new class_1322(CHILD_HP, "quatero:variant_child",
                    Math.max(0.05F, Missions.CONFIG.variantSplitHp) - 1F, class_1322.class_1323.field_6331));
            // Runs after the modifier is added, so the value passed already reflects it.
            e.method_6033(e.method_6063());
        }
    }

    /**
     * Children are excluded so only the parent's kill adds to variantKills.
     */
    public static boolean counts(byte v) {
        return v != NONE && v != SPLIT_CHILD;
    }

    static List<CurseEntity> onDeath(Mission m, CurseEntity c) {
        List<CurseEntity> out = new ArrayList<>();
        byte v = c.variant();
        if (counts(v)) m.variantKills++;
        // Anything but a SPLIT dying in a class_3218 world returns the empty list.
        if (v != SPLIT || !(c.method_37908() instanceof class_3218 w)) return out;
        class_1299<?> type = c.method_5864();
        for (int i = 0; i < 2; i++) {
            CurseEntity child = (CurseEntity) type.method_5883(w);
            // A null from method_5883 skips that slot, so fewer than two children may come back.
            if (child == null) continue;
            // s is +0.7 then −0.7: the first child goes to x+0.7, z−0.7 and the second to x−0.7,
            // z+0.7, mirrored around the parent.
            double s = (i == 0 ? 1 : -1) * 0.7;
            child.method_5808(c.method_23317() + s, c.method_23318(), c.method_23321() - s, c.method_36454(), 0F);
            child.setMission(m.id);
            child.method_5971();
            // Children get SPLIT_CHILD directly instead of a roll, so they never split again and
            // are not counted by counts.
            apply(child, SPLIT_CHILD);
            w.method_8649(child);
            // Registered with the mission so it tracks the children like its other curses.
            m.curses.put(child.method_5667(), 0);
            out.add(child);
        }
        Quatero.LOG.info("{}：分裂の変わり種が {} 体に分かれた", m, out.size());
        return out;
    }
}
