/*
 * Turns a mission clear into reward stacks and hands them to a player. grant seeds a generator
 * from the mission and the default recipient, and roll builds the stacks from the grade and
 * mission kind. If a recipient is online, give inserts each stack and sends one chat line listing
 * them. Otherwise the list is stored as owed in ToolState, and onJoin later passes it to give with
 * a different message key. toolsGiven and materialsGiven are raised only inside give, so owed loot
 * is counted when it is delivered, not when it is rolled.
 */
package net.quatero.survival.tool;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.survival.mission.Grade;
import net.quatero.survival.mission.MissionSpec;
import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Mission-clear rewards: materials by grade, object shards, and a
 * chance at a tool. Rewards for a player who is offline are owed
 * and handed over when they join.
 */
public final class ToolRewards {

    private ToolRewards() {
    }

    /** Cumulative grants. */
    public static int toolsGiven = 0;
    public static int materialsGiven = 0;

    /**
     * Per-(mission, player) roll seed: the same player on the same
     * mission always rolls the same rewards.
     */
    static long seed(UUID mission, UUID player) {
        // Each UUID's halves are mixed with a different multiplier and then XORed, so swapping
        // mission and player usually changes the seed. Long overflow simply wraps.
        return (mission.getMostSignificantBits() * 31
                + mission.getLeastSignificantBits())
                ^ (player.getMostSignificantBits() * 17
                + player.getLeastSignificantBits());
    }

    /**
     * What a mission clear delivers. Stacks only — nothing in the
     * world changes.
     */
    public static List<class_1799> roll(class_5819 r, int grade,
                                        MissionSpec.Kind kind) {
        List<class_1799> out = new ArrayList<>();
        // An empty list here is what grant reads as nothing to deliver, so a disabled config sends
        // no message and owes nothing.
        if (!ToolConfig.C.enabled) return out;
        // Bare and LEARN missions pay no loot.
        if (kind == MissionSpec.Kind.BARE
                || kind == MissionSpec.Kind.LEARN) return out;
        // Everything below uses the clamped grade, so the switch, the shard thresholds and the
        // tool chance all agree.
        grade = Grade.clamp(grade);
        class_1792 a = Tools.RESIDUE;
        class_1792 b = Tools.CORE_SHARD;
        class_1792 c = Tools.DENSE_CORE;
        // Each grade pays a fixed base plus a 0 or 1 bonus. Grade 0 gives 1–2 RESIDUE, grade 3
        // gives 1–2 CORE_SHARD, grade 5 gives 1–2 DENSE_CORE, and any grade the default case
        // reaches gives 2–3 DENSE_CORE.
        switch (grade) {
            case 0 -> add(out, a, 1 + r.method_43048(2));
            case 1 -> add(out, a, 2 + r.method_43048(2));
            case 2 -> {
                add(out, b, 1);
                add(out, a, 1);
            }
            case 3 -> add(out, b, 1 + r.method_43048(2));
            case 4 -> {
                add(out, c, 1);
                add(out, b, 1);
            }
            case 5 -> add(out, c, 1 + r.method_43048(2));
            default -> add(out, c, 2 + r.method_43048(2));
        }
        // RETRIEVE missions always carry shards; other kinds only
        // have a chance at them from grade 4 up.
        if (kind == MissionSpec.Kind.RETRIEVE) {
            // A negative retrieveShards is floored at 0. For example, retrieveShards 2 at grade 5
            // gives 3 shards; a total of 0 is skipped by add.
            add(out, Tools.OBJECT_SHARD,
                    Math.max(0, ToolConfig.C.retrieveShards)
                            + (grade >= 5 ? 1 : 0));
        } else if (grade >= 4 && r.method_43057()
                < ToolConfig.C.shardChanceHigh) {
            add(out, Tools.OBJECT_SHARD, 1);
        }
        float chance = Grade.at(ToolConfig.C.missionToolChance,
                grade, 0.05f);
        // The tool stack draws its own rolls from the same r, so the tool is reproducible per seed
        // too. A null pick just means no tool.
        if (!ToolBreak.on("reward") && r.method_43057() < chance) {
            ToolDef d = ToolCatalogue.pick(r, grade,
                    ToolDef.Source.MISSION);
            if (d != null) out.add(ToolStack.create(d.id(), r, "mission", 0f));
        }
        return out;
    }

    /**
     * Non-positive counts are skipped, so no zero-sized stack ever reaches the list.
     */
    static void add(List<class_1799> out, class_1792 it, int n) {
        if (n > 0) out.add(new class_1799(it, n));
    }

    /** Rolls and delivers, or owes it to a player who is offline. */
    public static void grant(MinecraftServer srv, UUID mission,
                             UUID defaultRecipient, int grade,
                             MissionSpec.Kind kind,
                             @Nullable class_3222 recipient) {
        // The seed uses defaultRecipient rather than the online recipient, so the roll is
        // identical whether the loot is given now or owed.
        class_5819 r = class_5819.method_43049(seed(mission, defaultRecipient));
        List<class_1799> loot = roll(r, grade, kind);
        if (loot.isEmpty()) return;
        if (recipient == null) {
            // The owed list is keyed by the UUID string and read back in onJoin through
            // ToolState.take.
            ToolState.get(srv).owe(defaultRecipient.toString(), loot);
        } else {
            give(recipient, loot, "msg.quatero.tool.reward");
        }
    }

    /**
     * Builds one text line with entries separated by a grey dot, a rank suffix on tools and a
     * count when above one.
     */
    static void give(class_3222 sp, List<class_1799> loot, String key) {
        class_5250 list = class_2561.method_43473();
        boolean first = true;
        for (class_1799 s : loot) {
            if (!first) list.method_10852(class_2561.method_43470("・").method_27692(class_124.field_1080));
            first = false;
            class_5250 name = s.method_7964().method_27661();
            // A tool adds 1 to toolsGiven per stack; any other stack adds its full count to
            // materialsGiven.
            if (ToolStack.isTool(s)) {
                String sr = "tool.quatero.rank_short." + ToolStack.rank(s);
                name = name.method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43471(sr).method_27692(class_124.field_1065));
                toolsGiven++;
            } else {
                materialsGiven += s.method_7947();
            }
            list.method_10852(name);
            if (s.method_7947() > 1) list.method_10852(class_2561.method_43470(" ×" + s.method_7947()));
            // A copy is inserted so the loot entry keeps its count for the message. If insertion
            // reports failure, the copy is dropped instead.
            class_1799 give = s.method_7972();
            if (!sp.method_31548().method_7394(give)) sp.method_7328(give, false);
        }
        sp.method_7353(class_2561.method_43469(key, list), false);
        Quatero.LOG.info("{} に任務の報酬の物：{}",
                sp.method_5477().getString(), list.getString());
    }

    static void onJoin(class_3222 sp) {
        // Without a server there is no ToolState to read, so owed loot stays where it is.
        if (sp.method_5682() == null) return;
        ToolState s = ToolState.get(sp.method_5682());
        List<class_1799> owed = s.take(sp.method_5845());
        if (!owed.isEmpty()) give(sp, owed, "msg.quatero.tool.reward_owed");
    }
}
