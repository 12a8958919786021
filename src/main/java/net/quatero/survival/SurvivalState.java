/*
 * Keeps one world-wide persistent record of survival play: balances with their logs, paid-reward
 * and ledger keys, results owed to offline players, mission history, suspended missions, plots in
 * use, items held for disconnected players and a clean-shutdown flag. get hands out the instance
 * held by the overworld's state manager, and mutators change the public collections and mark the
 * state dirty so the next world save writes it. saveNow writes at once instead, through a temp
 * file replaced by an atomic move, and markRunning uses it so a crash leaves clean false on disk.
 * Before the world loads, repairFiles settles a leftover temp file and peekClean reads the flag
 * straight from the file. fromNbt and method_75, like missionRec and missionTag, must stay mirror
 * images key by key.
 */
package net.quatero.survival;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 世界に 1 つ：口座と出入りの記録、払い済みの台帳、預かりの結果、任務の記録、
 * 中断した任務、使っている区画、切断で預かった持ち物、きれいに止まった印。
 * overworld の data/quatero_survival.dat に保存する。
 */
public final class SurvivalState extends class_18 {
    /**
     * The state manager key and the base name of the data file, so get, file() and the saved .dat
     * all refer to the same record.
     */
    public static final String ID = "quatero_survival";

    /** 口座の出入り 1 件。delta は実際に動いた額、balance はその後の残高。 */
    public record LogRec(long day, long delta, long balance, String why) {}

    /** オフラインの間に締めた任務の払い。参加時に渡す。 */
    public record Owed(String uuid, String mission, String result, int merit, long yen, boolean story,
                       boolean aborted) {}

    /** 終わった任務 1 本の記録（統計用）。 */
    public record MissionLogRec(String id, long day, String kind, int grade, long seed, int people,
                                int seconds, String result, int deaths, long yen) {}

    /** 使っている区画。 */
    public record PlotRec(int slot, int size, int floorY, int ceilY) {}

    /** 中断した任務の時計。 */
    public record ClockRec(int timeLeft, int age, long suspendedDay, int vows, int variants, int task) {}

    /** まだ出ていない呪霊の群れ 1 件。 */
    public record PendingRec(String type, String group, int x, int y, int z, boolean objective, int cost,
                             int count) {}

    /** 中断した任務の戦績と残り。 */
    public record TallyRec(int killedPts, int kills, String spawned, Optional<String> objective,
                           float objectiveMax, Map<String, Integer> curses, List<PendingRec> queue) {}

    /** 中断した任務の名簿の 1 人。 */
    public record MemberRec(String uuid, boolean inside, String mode, Optional<DomainManager.Return> ret,
                            int slot, long seed, long day, boolean storyFirst, float payMul) {}

    /** 中断した任務 1 本。 */
    public record MissionRec(String id, String kind, int grade, long seed, String site, int slot,
                             ClockRec clock, TallyRec tally, List<MemberRec> members, Map<String, String> left) {}

    /** 戦いの最中に切断した人の持ち物。lost なら区画に落とした後。 */
    public record CustodyRec(String uuid, String mission, String dim, double x, double y, double z,
                             List<class_1799> items, boolean lost) {}

    /** uuid → 残高 */
    public final Map<String, Long> yen = new LinkedHashMap<>();
    /** uuid → 出入り（古い順） */
    public final Map<String, List<LogRec>> log = new LinkedHashMap<>();
    /** 払い済みの任務の報酬（任務/uuid）。 */
    public final Set<String> paid = new LinkedHashSet<>();
    /** 台帳：払い済みの枠・試験・習得・実戦の印。 */
    public final Set<String> slotsPaid = new LinkedHashSet<>();
    /** 見極めの払いを済ませた uuid。 */
    public final Set<String> storyPaid = new LinkedHashSet<>();
    /**
     * Filled by addOwed and drained per player by takeOwed; insertion order is kept, so a player
     * receives owed results oldest first.
     */
    public final List<Owed> owed = new ArrayList<>();
    /** 任務の記録（古い順）。 */
    public final List<MissionLogRec> missions = new ArrayList<>();
    /** 中断した任務。 */
    public final List<MissionRec> active = new ArrayList<>();
    /**
     * putPlot replaces an existing record for the same slot, so adds through it never duplicate a
     * slot.
     */
    public final List<PlotRec> plots = new ArrayList<>();
    /**
     * putCustody replaces any record for the same uuid and mission, which is why custodyOf can
     * stop at the first match.
     */
    public final List<CustodyRec> custody = new ArrayList<>();
    /** 前回きれいに止まったか。区画を使い始めると false にしてすぐ保存する。 */
    public boolean clean = true;

    /**
     * Loads through fromNbt when the world has a saved tag under ID, otherwise starts from the
     * empty constructor.
     */
    public static SurvivalState get(MinecraftServer server) {
        // Held by the overworld's state manager, like the other world-wide states.
        return server.method_30002().method_17983()
                .method_17924(SurvivalState::fromNbt, SurvivalState::new, ID);
    }

    // ---- 口座・台帳 ------------------------------------------------------------

    public void putYen(String id, long value) {
        // Overwrites the balance without adding a log row; callers that want history must also
        // call addLog.
        yen.put(id, value);
        method_80();
    }

    /** 記録を足し、古いものから捨てて keep 件に収める。 */
    public void addLog(String id, LogRec rec, int keep) {
        // A player's first row creates the list. Trimming drops from the front, so with keep 2 and
        // rows [r1, r2], adding r3 leaves [r2, r3]; keep 0 leaves an empty list under the id.
        List<LogRec> rows = log.computeIfAbsent(id, k -> new ArrayList<>());
        rows.add(rec);
        while (rows.size() > keep) rows.remove(0);
        method_80();
    }

    /**
     * Both ledgers go through add(), sharing its duplicate and oldest-first trimming rules.
     */
    public void addPaid(String key, int keep) { add(paid, key, keep); }

    public void addSlotPaid(String key, int keep) { add(slotsPaid, key, keep); }

    public void addStoryPaid(String uuid) {
        // Marked dirty only when the uuid was new; this set has no size cap.
        if (storyPaid.add(uuid)) method_80();
    }

    /** 新しい印を足し、古い印から捨てて keep 件に収める。既にある印は何も変えない。 */
    private void add(Set<String> set, String key, int keep) {
        // A duplicate key returns before any change and keeps its original position, so it is not
        // refreshed and is still evicted as one of the oldest.
        if (!set.add(key)) return;
        // The iterator is taken after the add and LinkedHashSet iterates in insertion order, so
        // removal starts at the oldest key: with keep 3 and {a, b, c}, adding d removes a and
        // leaves {b, c, d}.
        Iterator<String> it = set.iterator();
        while (set.size() > keep && it.hasNext()) {
            it.next();
            it.remove();
        }
        method_80();
    }

    /** その人の台帳の印（見極め・枠・試験・習得・実戦）を消す。口座には触らない。 */
    public void forgetLedger(UUID id) {
        String u = id.toString();
        // paid is left alone, so per-mission reward keys survive; only storyPaid and slotsPaid are
        // cleared, and the state is marked dirty only if either removed something.
        boolean changed = storyPaid.remove(u);
        // Every ledger key names the player's uuid somewhere in it.
        changed |= slotsPaid.removeIf(k -> k.contains(u));
        if (changed) method_80();
    }

    public void addOwed(Owed o) {
        owed.add(o);
        method_80();
    }

    /** その人への預かりの結果を取り出して消す。 */
    public List<Owed> takeOwed(String uuid) {
        // Matches are gathered first and removed in one removeAll, so nothing is removed from the
        // list while the for-each walks it.
        List<Owed> out = new ArrayList<>();
        for (Owed o : owed) if (o.uuid().equals(uuid)) out.add(o);
        // Nothing is marked dirty when the player had no owed results.
        if (!out.isEmpty()) {
            owed.removeAll(out);
            method_80();
        }
        return out;
    }

    // ---- 任務の記録・中断・区画 -----------------------------------------------

    public void addMission(MissionLogRec rec, int keep) {
        // Trimmed from the front like addLog, so the newest keep missions remain.
        missions.add(rec);
        while (missions.size() > keep) missions.remove(0);
        method_80();
    }

    /** 同じ id の記録は置き換える。 */
    public void putActive(MissionRec rec) {
        // The replacement is appended, so a mission put again moves to the end of the list.
        active.removeIf(r -> r.id().equals(rec.id()));
        active.add(rec);
        method_80();
    }

    public void removeActive(String id) {
        // Marked dirty only when a record with that id existed.
        if (active.removeIf(r -> r.id().equals(id))) method_80();
    }

    /** 同じ枠の記録は置き換える。 */
    public void putPlot(PlotRec rec) {
        // Same replace-then-append rule as putActive, keyed by slot.
        plots.removeIf(r -> r.slot() == rec.slot());
        plots.add(rec);
        method_80();
    }

    public void removePlot(int slot) {
        if (plots.removeIf(r -> r.slot() == slot)) method_80();
    }

    // ---- 預かり ---------------------------------------------------------------

    /** 同じ人・同じ任務の預かりは置き換える。 */
    public void putCustody(CustodyRec rec) {
        // Keyed by both uuid and mission, so one player may hold custody records for several
        // missions at once.
        custody.removeIf(r -> r.uuid().equals(rec.uuid()) && r.mission().equals(rec.mission()));
        custody.add(rec);
        method_80();
    }

    /** その人の預かりをすべて取り出して消す。 */
    public List<CustodyRec> takeCustody(String uuid) {
        // Same gather-then-removeAll pattern as takeOwed, returning records in list order.
        List<CustodyRec> out = new ArrayList<>();
        for (CustodyRec r : custody) if (r.uuid().equals(uuid)) out.add(r);
        if (!out.isEmpty()) {
            custody.removeAll(out);
            method_80();
        }
        return out;
    }

    public @Nullable CustodyRec custodyOf(String uuid, String mission) {
        // Linear scan returning the first match, or null when nothing is held for that player and
        // mission.
        for (CustodyRec r : custody) if (r.uuid().equals(uuid) && r.mission().equals(mission)) return r;
        return null;
    }

    // ---- きれいに止まった印と保存 ---------------------------------------------

    /** 区画を使い始めた。印が変わったときはすぐ保存するので、落ちても「止まらなかった」と残る。 */
    public void markRunning(MinecraftServer server) {
        // Only the clean-to-running transition writes; repeated calls while already running do
        // nothing.
        if (!clean) return;
        clean = false;
        // Written immediately rather than on the next world save, so a crash before then still
        // leaves clean false on disk for peekClean to find.
        saveNow(server);
    }

    /** 任務を全部止めた。止まる前の世界の保存で書かれる。 */
    public void markClean() {
        // Only marked dirty, leaving the write to the world save that comes before shutdown.
        clean = true;
        method_80();
    }

    /**
     * 今すぐ書く。一時ファイルに書いてから差し替えるので、書いている途中で落ちても前の中身は残る
     * （残った一時ファイルは次の起動で {@link #repairFiles} が片付ける）。
     */
    public void saveNow(MinecraftServer server) {
        // Built with the same file() and tmp() helpers as repairFiles and peekClean, so all three
        // touch the same pair of files.
        Path file = file(server.method_27050(class_5218.field_24188));
        Path tmp = tmp(file);
        // save(File) writes only a dirty state, and clears the flag once written.
        method_80();
        // The state goes to the temp file, never directly over the main one.
        method_17919(tmp.toFile());
        try {
            // Replaces the main file in one step; a filesystem that cannot move atomically throws
            // here and lands in the catch.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Quatero.LOG.error("任務の記録をすぐには保存できなかった（次の世界の保存で書く）: {}", file, e);
            try {
                // Removing the unmoved temp file keeps repairFiles from later promoting this copy
                // over a newer world save.
                Files.deleteIfExists(tmp);
            } catch (IOException d) {
                Quatero.LOG.error("任務の記録の一時ファイルを消せなかった: {}", tmp, d);
            }
            // The write cleared the dirty flag, so it is set again and the regular world save
            // still writes the state.
            method_80();
        }
    }

    static Path file(Path root) {
        // For example, a root of world gives world/data/quatero_survival.dat.
        return root.resolve("data").resolve(ID + ".dat");
    }

    static Path tmp(Path file) {
        // Same directory with .tmp appended, e.g. quatero_survival.dat.tmp; staying in one
        // directory keeps the move on one filesystem, where it can be atomic.
        return file.resolveSibling(file.getFileName() + ".tmp");
    }

    /** 読めなければ null。 */
    private static @Nullable class_2487 read(Path f) {
        try {
            // Any IOException or RuntimeException while reading becomes null, so a damaged file is
            // handled like an unusable one.
            return class_2507.method_30613(f.toFile());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * 世界を読む前に呼ぶ。差し替える前に落ちた一時ファイルが残っていれば、読めるなら書き終わった
     * 最新の中身なので本体と差し替え、読めなければ捨てる。
     */
    public static void repairFiles(Path root) {
        Path file = file(root);
        Path tmp = tmp(file);
        // No temp file means the last saveNow either finished its move or never ran.
        if (!Files.exists(tmp)) return;
        try {
            // A temp file that reads back whole was fully written before the stop, so it is newer
            // than the main file and replaces it.
            if (read(tmp) != null) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                Quatero.LOG.warn("保存の途中で止まった任務の記録を戻した: {}", file);
            } else {
                // An unreadable temp file was cut off mid-write, and the main file keeps the
                // previous contents.
                Files.delete(tmp);
                Quatero.LOG.warn("書きかけの任務の記録を捨てた: {}", tmp);
            }
        } catch (IOException e) {
            // After logging, both files stay as they were and the method returns normally.
            Quatero.LOG.error("任務の記録の一時ファイルを片付けられなかった: {}", tmp, e);
        }
    }

    /** 世界を読む前に、保存された「きれいに止まった印」だけを覗く。記録が無いか読めなければ null。 */
    public static @Nullable Boolean peekClean(Path root) {
        Path file = file(root);
        // A missing file gives null, so callers can tell no record apart from a stored false.
        if (!Files.isRegularFile(file)) return null;
        class_2487 n = read(file);
        if (n == null) return null;
        // In the file the state's tag sits under a data key, whereas fromNbt is handed that inner
        // tag directly.
        class_2487 data = n.method_10562("data");
        // Unlike fromNbt, a missing clean key yields null here rather than true.
        return data.method_10545("clean") ? data.method_10577("clean") : null;
    }

    // ---- NBT ------------------------------------------------------------------

    public static SurvivalState fromNbt(class_2487 n) {
        // Starts from an empty state and fills each collection in turn from its own key, mirroring
        // method_75.
        SurvivalState s = new SurvivalState();
        // A state saved before the mark existed counts as clean.
        s.clean = !n.method_10545("clean") || n.method_10577("clean");
        class_2487 yen = n.method_10562("yen");
        // Each key of the yen compound is a uuid string holding a long balance.
        for (String id : yen.method_10541()) s.yen.put(id, yen.method_10537(id));
        class_2487 log = n.method_10562("log");
        for (String id : log.method_10541()) {
            List<LogRec> rows = new ArrayList<>();
            // Each uuid's list of row compounds becomes LogRec entries in saved order, oldest
            // first.
            for (class_2487 t : compounds(log, id))
                rows.add(new LogRec(t.method_10537("day"), t.method_10537("delta"), t.method_10537("balance"), t.method_10558("why")));
            s.log.put(id, rows);
        }
        // The sets are LinkedHashSets filled in list order, so the oldest-first eviction order
        // used by add() carries across a reload.
        strings(n, "paid", s.paid);
        strings(n, "slotsPaid", s.slotsPaid);
        strings(n, "storyPaid", s.storyPaid);
        for (class_2487 t : compounds(n, "owed"))
            s.owed.add(new Owed(t.method_10558("uuid"), t.method_10558("mission"), t.method_10558("result"),
                    t.method_10550("merit"), t.method_10537("yen"), t.method_10577("story"), t.method_10577("aborted")));
        for (class_2487 t : compounds(n, "missions"))
            s.missions.add(new MissionLogRec(t.method_10558("id"), t.method_10537("day"), t.method_10558("kind"),
                    t.method_10550("grade"), t.method_10537("seed"), t.method_10550("people"), t.method_10550("seconds"),
                    t.method_10558("result"), t.method_10550("deaths"), t.method_10537("yen")));
        // Suspended missions go through missionRec, the inverse of missionTag.
        for (class_2487 t : compounds(n, "active")) s.active.add(missionRec(t));
        for (class_2487 t : compounds(n, "plots"))
            s.plots.add(new PlotRec(t.method_10550("slot"), t.method_10550("size"), t.method_10550("floorY"), t.method_10550("ceilY")));
        for (class_2487 t : compounds(n, "custody")) {
            List<class_1799> items = new ArrayList<>();
            for (class_2487 i : compounds(t, "items")) {
                class_1799 item = class_1799.method_7915(i);
                // Stacks that read back empty are dropped, so a loaded items list can be shorter
                // than the saved one.
                if (!item.method_7960()) items.add(item);
            }
            s.custody.add(new CustodyRec(t.method_10558("uuid"), t.method_10558("mission"), t.method_10558("dim"),
                    t.method_10574("x"), t.method_10574("y"), t.method_10574("z"), items, t.method_10577("lost")));
        }
        return s;
    }

    @Override
    public class_2487 method_75(class_2487 n) {
        // Written at the top level of the state's tag, where fromNbt reads it.
        n.method_10556("clean", clean);
        class_2487 yen = new class_2487();
        // LinkedHashMap iterates in insertion order, so balances are written in the order players
        // were first added.
        for (var e : this.yen.entrySet()) yen.method_10544(e.getKey(), e.getValue());
        n.method_10566("yen", yen);
        class_2487 log = new class_2487();
        for (var e : this.log.entrySet()) {
            class_2499 rows = new class_2499();
            for (LogRec r : e.getValue()) {
                class_2487 t = new class_2487();
                t.method_10544("day", r.day());
                t.method_10544("delta", r.delta());
                t.method_10544("balance", r.balance());
                t.method_10582("why", r.why());
                rows.add(t);
            }
            // One list of row compounds per uuid, keyed by the uuid string.
            log.method_10566(e.getKey(), rows);
        }
        n.method_10566("log", log);
        // Written oldest first, in set iteration order, by the strings(Set) helper.
        n.method_10566("paid", strings(paid));
        n.method_10566("slotsPaid", strings(slotsPaid));
        n.method_10566("storyPaid", strings(storyPaid));
        class_2499 owed = new class_2499();
        for (Owed o : this.owed) {
            class_2487 t = new class_2487();
            t.method_10582("uuid", o.uuid());
            t.method_10582("mission", o.mission());
            t.method_10582("result", o.result());
            t.method_10569("merit", o.merit());
            t.method_10544("yen", o.yen());
            t.method_10556("story", o.story());
            t.method_10556("aborted", o.aborted());
            owed.add(t);
        }
        n.method_10566("owed", owed);
        class_2499 missions = new class_2499();
        for (MissionLogRec r : this.missions) {
            class_2487 t = new class_2487();
            t.method_10582("id", r.id());
            t.method_10544("day", r.day());
            t.method_10582("kind", r.kind());
            t.method_10569("grade", r.grade());
            t.method_10544("seed", r.seed());
            t.method_10569("people", r.people());
            t.method_10569("seconds", r.seconds());
            t.method_10582("result", r.result());
            t.method_10569("deaths", r.deaths());
            t.method_10544("yen", r.yen());
            missions.add(t);
        }
        n.method_10566("missions", missions);
        class_2499 active = new class_2499();
        // Each suspended mission becomes one nested compound built by missionTag.
        for (MissionRec r : this.active) active.add(missionTag(r));
        n.method_10566("active", active);
        class_2499 plots = new class_2499();
        for (PlotRec r : this.plots) {
            class_2487 t = new class_2487();
            t.method_10569("slot", r.slot());
            t.method_10569("size", r.size());
            t.method_10569("floorY", r.floorY());
            t.method_10569("ceilY", r.ceilY());
            plots.add(t);
        }
        n.method_10566("plots", plots);
        class_2499 custody = new class_2499();
        for (CustodyRec r : this.custody) {
            class_2487 t = new class_2487();
            t.method_10582("uuid", r.uuid());
            t.method_10582("mission", r.mission());
            t.method_10582("dim", r.dim());
            t.method_10549("x", r.x());
            t.method_10549("y", r.y());
            t.method_10549("z", r.z());
            class_2499 items = new class_2499();
            // Each stack is written into its own fresh compound; fromNbt drops any that read back
            // empty.
            for (class_1799 item : r.items()) items.add(item.method_7953(new class_2487()));
            t.method_10566("items", items);
            t.method_10556("lost", r.lost());
            custody.add(t);
        }
        n.method_10566("custody", custody);
        return n;
    }

    /**
     * The inverse of missionRec: every key written here is read there under the same name, so a
     * field added to one must be added to the other.
     */
    private static class_2487 missionTag(MissionRec r) {
        class_2487 t = new class_2487();
        t.method_10582("id", r.id());
        t.method_10582("kind", r.kind());
        t.method_10569("grade", r.grade());
        t.method_10544("seed", r.seed());
        t.method_10582("site", r.site());
        t.method_10569("slot", r.slot());
        ClockRec c = r.clock();
        class_2487 clock = new class_2487();
        clock.method_10569("timeLeft", c.timeLeft());
        clock.method_10569("age", c.age());
        clock.method_10544("suspendedDay", c.suspendedDay());
        clock.method_10569("vows", c.vows());
        clock.method_10569("variants", c.variants());
        clock.method_10569("task", c.task());
        t.method_10566("clock", clock);
        TallyRec y = r.tally();
        class_2487 tally = new class_2487();
        tally.method_10569("killedPts", y.killedPts());
        tally.method_10569("kills", y.kills());
        tally.method_10582("spawned", y.spawned());
        // objective is written only when present, and missionRec checks for the key to restore an
        // empty Optional.
        y.objective().ifPresent(o -> tally.method_10582("objective", o));
        tally.method_10548("objectiveMax", y.objectiveMax());
        class_2487 curses = new class_2487();
        for (var e : y.curses().entrySet()) curses.method_10569(e.getKey(), e.getValue());
        tally.method_10566("curses", curses);
        class_2499 queue = new class_2499();
        for (PendingRec p : y.queue()) {
            class_2487 q = new class_2487();
            q.method_10582("type", p.type());
            q.method_10582("group", p.group());
            q.method_10569("x", p.x());
            q.method_10569("y", p.y());
            q.method_10569("z", p.z());
            q.method_10556("objective", p.objective());
            q.method_10569("cost", p.cost());
            q.method_10569("count", p.count());
            queue.add(q);
        }
        tally.method_10566("queue", queue);
        t.method_10566("tally", tally);
        class_2499 members = new class_2499();
        for (MemberRec m : r.members()) {
            class_2487 q = new class_2487();
            q.method_10582("uuid", m.uuid());
            q.method_10556("inside", m.inside());
            q.method_10582("mode", m.mode());
            // The return point is likewise written only when present and restored by a key check
            // in missionRec.
            m.ret().ifPresent(ret -> {
                class_2487 rt = new class_2487();
                rt.method_10582("dim", ret.dim());
                rt.method_10549("x", ret.x());
                rt.method_10549("y", ret.y());
                rt.method_10549("z", ret.z());
                q.method_10566("ret", rt);
            });
            q.method_10569("slot", m.slot());
            q.method_10544("seed", m.seed());
            q.method_10544("day", m.day());
            q.method_10556("storyFirst", m.storyFirst());
            q.method_10548("payMul", m.payMul());
            members.add(q);
        }
        t.method_10566("members", members);
        class_2487 left = new class_2487();
        // left maps string keys to string values, kept in insertion order on both write and read.
        for (var e : r.left().entrySet()) left.method_10582(e.getKey(), e.getValue());
        t.method_10566("left", left);
        return t;
    }

    /**
     * Rebuilds the nested records bottom up: clock, then tally with its curse counts and pending
     * queue, then members, then left.
     */
    private static MissionRec missionRec(class_2487 t) {
        class_2487 c = t.method_10562("clock");
        ClockRec clock = new ClockRec(c.method_10550("timeLeft"), c.method_10550("age"), c.method_10537("suspendedDay"),
                c.method_10550("vows"), c.method_10550("variants"), c.method_10550("task"));
        class_2487 y = t.method_10562("tally");
        Map<String, Integer> curses = new LinkedHashMap<>();
        class_2487 cs = y.method_10562("curses");
        for (String k : cs.method_10541()) curses.put(k, cs.method_10550(k));
        List<PendingRec> queue = new ArrayList<>();
        for (class_2487 q : compounds(y, "queue"))
            queue.add(new PendingRec(q.method_10558("type"), q.method_10558("group"), q.method_10550("x"),
                    q.method_10550("y"), q.method_10550("z"), q.method_10577("objective"), q.method_10550("cost"),
                    q.method_10550("count")));
        // The objective Optional depends on the key being present, matching missionTag, which
        // omits the key when empty.
        TallyRec tally = new TallyRec(y.method_10550("killedPts"), y.method_10550("kills"), y.method_10558("spawned"),
                y.method_10545("objective") ? Optional.of(y.method_10558("objective")) : Optional.empty(),
                y.method_10583("objectiveMax"), curses, queue);
        List<MemberRec> members = new ArrayList<>();
        for (class_2487 q : compounds(t, "members")) {
            Optional<DomainManager.Return> ret = Optional.empty();
            // A member with no stored ret gets Optional.empty().
            if (q.method_10545("ret")) {
                class_2487 rt = q.method_10562("ret");
                ret = Optional.of(new DomainManager.Return(rt.method_10558("dim"), rt.method_10574("x"),
                        rt.method_10574("y"), rt.method_10574("z")));
            }
            members.add(new MemberRec(q.method_10558("uuid"), q.method_10577("inside"), q.method_10558("mode"), ret,
                    q.method_10550("slot"), q.method_10537("seed"), q.method_10537("day"), q.method_10577("storyFirst"),
                    q.method_10583("payMul")));
        }
        Map<String, String> left = new LinkedHashMap<>();
        class_2487 l = t.method_10562("left");
        for (String k : l.method_10541()) left.put(k, l.method_10558(k));
        return new MissionRec(t.method_10558("id"), t.method_10558("kind"), t.method_10550("grade"),
                t.method_10537("seed"), t.method_10558("site"), t.method_10550("slot"), clock, tally, members, left);
    }

    /**
     * Copies the list's compounds into a Java list so callers can use a for-each loop.
     */
    private static List<class_2487> compounds(class_2487 n, String key) {
        // 10 = compound tags; a list of any other type reads as empty.
        class_2499 list = n.method_10554(key, 10);
        List<class_2487> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) out.add(list.method_10602(i));
        return out;
    }

    /**
     * Adds into the given set, so duplicate strings collapse and the set keeps list order.
     */
    private static void strings(class_2487 n, String key, Set<String> into) {
        class_2499 list = n.method_10554(key, 8); // 8 = string tags
        for (int i = 0; i < list.size(); i++) into.add(list.method_10608(i));
    }

    /**
     * Builds a string tag list in the set's iteration order, the same order strings(n, key, into)
     * reads back.
     */
    private static class_2499 strings(Set<String> set) {
        class_2499 list = new class_2499();
        for (String s : set) list.add(class_2519.method_23256(s));
        return list;
    }
}
