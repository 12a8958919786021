/*
 * Holds one party's state, all keyed by player UUID: a leader, the members in join order, and the
 * remembered name, grade and away time of each member. The fields are package-private, so only
 * code in this package can change them, and every public method here only reads them.
 */
package net.quatero.survival.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public final class Party {
    public final UUID id = UUID.randomUUID();
    UUID leader;
    final LinkedHashSet<UUID> members = new LinkedHashSet<>();
    final Map<UUID, String> names = new HashMap<>();
    final Map<UUID, Integer> grades = new HashMap<>();
    /** 離籍中のメンバーと、離籍した時刻。 */
    final Map<UUID, Long> awaySince = new HashMap<>();

    Party(UUID leader, String name) {
        this.leader = leader;
        members.add(leader);
        names.put(leader, name);
    }

    public UUID leader() { return leader; }
    public boolean isLeader(UUID u) { return leader.equals(u); }
    public boolean has(UUID u) { return members.contains(u); }
    public int size() { return members.size(); }

    /** リーダーを先頭に、残りは加入順。 */
    public List<UUID> members() {
        // Builds a fresh list on each call. The leader goes first, then the rest of the set in
        // insertion order. The leader is skipped in the loop so it is not listed twice.
        List<UUID> out = new ArrayList<>();
        out.add(leader);
        for (var u : members) if (!u.equals(leader)) out.add(u);
        return out;
    }

    public String name(UUID u) {
        var n = names.get(u);
        // With no stored name, it falls back to the first 8 characters of the UUID text, the same
        // short form toString uses for the party id.
        return n != null ? n : u.toString().substring(0, 8);
    }

    /**
     * A member with no recorded grade gets -2. PartyNet adds 2 before writing a grade, so this
     * value goes over the wire as 0.
     */
    public int grade(UUID u) { return grades.getOrDefault(u, -2); }
    public boolean away(UUID u) { return awaySince.containsKey(u); }

    /** 離籍した時刻。離籍中でなければ null。 */
    public @Nullable Long awaySince(UUID u) { return awaySince.get(u); }

    @Override
    public String toString() {
        return "パーティー " + id.toString().substring(0, 8) + "（リーダー "
               + name(leader) + "・" + size() + " 人）";
    }
}
