/*
 * Receives the server's mission packets on the client, decodes each into an immutable record, and
 * publishes it either as a screen (TerminalScreen, WarningScreen) or as static state that the HUD
 * and other client code read. init must run once to register the key binding, every receiver and
 * the disconnect hook. Each receiver reads its fields in a fixed wire order, caps list lengths,
 * then hands the result to the client thread through client.execute, so the static fields and
 * screens are only changed there. The outbound helpers build a buffer through send and post it on
 * a MissionNet channel, while tick, run from outside, turns key presses into open requests and
 * drops the HUD outside the mission worlds.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.client.ClientState;
import net.quatero.domain.DomainManager;
import net.quatero.survival.mission.MissionNet;
import net.quatero.survival.mission.Plots;
import net.quatero.survival.mission.Terminal;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.jetbrains.annotations.Nullable;

/** Client side of the terminal and the field HUD: inbound preview,
 *  outbound requests, latest HUD/outcome, and the open key. */
@Environment(EnvType.CLIENT)
public final class MissionUi {

    /**
     * Never instantiated; all state and handlers are static.
     */
    private MissionUi() {}

    /**
     * One offer on the board as decoded by readBoard, with fields in the same order as on the
     * wire; brief holds at most 24 lines, capped by texts.
     */
    @Environment(EnvType.CLIENT)
    public record Entry(int slot, String kind, int grade, boolean fixed, boolean below,
                        class_2561 place, class_2561 sup, int timeSec, long yen, int merit,
                        class_2561 objective, boolean solo, List<class_2561> brief) {}

    /**
     * The canonical form also carries nextTicks and at, the ClientState.now() value at decode
     * time, so nextLeft can count down without further packets.
     */
    @Environment(EnvType.CLIENT)
    public record Board(boolean admitted, class_2561 grade, int merit, int next, int from,
                        int nextGrade, boolean exam, List<Entry> entries, List<String> reasons, long nextTicks, double at) {
        public Board(boolean admitted, class_2561 grade, int merit, int next, int from,
                     int nextGrade, boolean exam, List<Entry> entries, List<String> reasons) {
            // Used when no cooldown is known: nextTicks -1 makes nextLeft return -1.
            this(admitted, grade, merit, next, from, nextGrade, exam, entries, reasons, -1L, ClientState.now());
        }
        /** Ticks left, counted from `at`. Negative is no cooldown. */
        public long nextLeft() {
            // Example: nextTicks 200 decoded at 1000.0 and read at 1050.7 gives floor(50.7) = 50,
            // so 150 are left; at 1300 the difference exceeds 200 and Math.max clamps the result
            // to 0, keeping a finished cooldown distinct from the -1 no-cooldown value.
            return nextTicks < 0 ? -1 : Math.max(0,
                nextTicks - (long) Math.floor(ClientState.now() - at));
        }
    }

    @Environment(EnvType.CLIENT)
    public record Mate(String name, boolean alive) {}

    /**
     * Built by mode 1 of the TERMINAL receiver, which reads at most 32 exits and 16 mates.
     */
    @Environment(EnvType.CLIENT)
    public record Inside(UUID id, class_2561 objective, int left, int total,
                         int remaining, int kills, List<class_2338> exits, List<Mate> mates) {}

    /**
     * The token is echoed back to the server by hold and accept when the player answers this
     * warning.
     */
    @Environment(EnvType.CLIENT)
    public record Warn(long token, int slot, List<class_2561> lines, List<class_2561> red,
                       int variant, boolean confirm, int lock, int hold,
                       List<class_1799> loss, int more, class_2561 place, class_2561 kind,
                       int grade, boolean party, String leader, int partySecs,
                       boolean vowsOk, int leaderVows) {
        // Default: no vows.
        public Warn(long token, int slot, List<class_2561> lines, List<class_2561> red,
                    int variant, boolean confirm, int lock, int hold, List<class_1799> loss,
                    int more, class_2561 place, class_2561 kind, int grade, boolean party,
                    String leader, int partySecs) {
            // The vow fields default to false and 0, the same values the WARN receiver produces
            // when the trailing bytes are absent.
            this(token, slot, lines, red, variant, confirm, lock, hold, loss, more,
                 place, kind, grade, party, leader, partySecs, false, 0);
        }
    }

    @Environment(EnvType.CLIENT)
    public record Hud(int left, int total, int remaining, int kills, boolean objSpawned,
                      float hp, float max, class_2561 objective, int phase, boolean frozen,
                      boolean bare, int vows, boolean vowsBroken, class_2561 sealed,
                      class_2561 task, int meterMode, float meter) {
        // Defaults: no task, no meter.
        public Hud(int left, int total, int remaining, int kills, boolean objSpawned,
                   float hp, float max, class_2561 objective, int phase, boolean frozen,
                   boolean bare, int vows, boolean vowsBroken, class_2561 sealed) {
            // class_2561.method_43473() for task, with meterMode 0 and meter 0f.
            this(left, total, remaining, kills, objSpawned, hp, max, objective, phase,
                 frozen, bare, vows, vowsBroken, sealed, class_2561.method_43473(), 0, 0f);
        }
        public Hud(int left, int total, int remaining, int kills, boolean objSpawned,
                   float hp, float max, class_2561 objective, int phase, boolean frozen,
                   boolean bare) {
            // Chains into the fourteen-argument constructor with vows 0, vowsBroken false and
            // class_2561.method_43473() for sealed, so task and meter get their defaults from
            // there too.
            this(left, total, remaining, kills, objSpawned, hp, max, objective, phase,
                 frozen, bare, 0, false, class_2561.method_43473());
        }

        /** Whether a task line is set. */
        public boolean hasTask() {
            // Tested on the string form rather than by identity, so any text whose string is empty
            // counts as no task.
            return !task.getString().isEmpty();
        }
    }

    /** One shelf line. */
    @Environment(EnvType.CLIENT)
    public record Good(String id, class_1799 stack, long price, int minGrade) {}

    /** One yen movement in the shop log. */
    @Environment(EnvType.CLIENT)
    public record LogLine(long day, long delta, long balance, String why) {}

    /**
     * Built whole by the SHOP receiver; at is the ClientState.now() value when the packet arrived.
     */
    @Environment(EnvType.CLIENT)
    public record Shop(long balance, List<LogLine> log, List<Good> goods,
                       long rerollPrice, int rr, int rerollState, int grade, String result,
                       String arg, double at) {}

    /** One 帳 line. */
    @Environment(EnvType.CLIENT)
    public record Report(String result, int kills, int seconds, long yen, int merit,
                         boolean story, boolean admitted, float cleared, long balance,
                         class_2561 objective, String kind, class_2561 note) {
        // Defaults: no kind, no note.
        public Report(String result, int kills, int seconds, long yen, int merit, boolean story,
                      boolean admitted, float cleared, long balance, class_2561 objective) {
            // kind defaults to "" and note to class_2561.method_43473(); hasNote tests only the
            // note's string form.
            this(result, kills, seconds, yen, merit, story, admitted, cleared, balance,
                 objective, "", class_2561.method_43473());
        }
        /** Whether the note has any text. */
        public boolean hasNote() { return !note.getString().isEmpty(); }
    }

    /**
     * One bestiary row; the BESTIARY receiver reads its id with a length limit of 64.
     */
    @Environment(EnvType.CLIENT) public record BeastRow(String id, int grade,
        boolean canon, boolean boss, int exorcised, int absorbed) {
        /**
         * A row counts as seen once either counter is positive; both at zero means the creature
         * was never met.
         */
        public boolean seen() { return exorcised > 0 || absorbed > 0; }
    }

    /** The field book. Empty until the server sends it. */
    public static List<BeastRow> bestiary = List.of();

    /**
     * Null when no mission HUD should show; cleared by onLeave, reset and tick.
     */
    @Nullable public static Hud hud;
    /**
     * When true, tick keeps the HUD even outside the plot and domain worlds.
     */
    public static boolean auditKeep;
    /** When the last HUD packet arrived. */
    public static double hudAt = -1000;
    /**
     * Last outcome result; onLeave compares against it so it does not repeat MissionHud.onOutcome
     * for the same result.
     */
    public static String outcome = "";
    public static double outcomeAt = -1000;
    /**
     * Set by onLeave and cleared by the ACCEPTED receiver and by reset.
     */
    @Nullable public static Report report;
    public static double reportAt = -1000;
    /**
     * Refusal lines from the last REFUSE packet; refusedAt records when they came.
     */
    public static List<class_2561> refused = List.of();
    public static double refusedAt = -1000;

    /**
     * Replaced whole on each SHOP packet; null before the first one and after reset.
     */
    @Nullable public static Shop shop;

    /**
     * Assigned in init; tick dereferences it, so tick must not run before init.
     */
    public static class_304 OPEN_KEY;

    /**
     * Meant to run once; each further call would register the key binding and every receiver
     * again.
     */
    static void init() {
        // Registers the key with code -1 under the mod's category; tick polls it.
        OPEN_KEY = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.quatero.terminal", class_3675.class_307.field_1668, -1,
            "key.categories.quatero"));

        // The first byte selects the payload: 1 is a view of the mission the player is inside, 0
        // is the board, and any other value opens a closed terminal showing one lead-in text.
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.TERMINAL, (client, h, b, s) -> {
            int mode = b.readByte();
            if (mode == 1) {
                UUID id = b.method_10790();
                class_2561 obj = b.method_10808();
                int left = b.method_10816(), total = b.method_10816(),
                    remaining = b.method_10816(), kills = b.method_10816();
                // At most 32 exits are read, whatever count the packet states.
                int ne = Math.min(32, b.method_10816());
                List<class_2338> exits = new ArrayList<>();
                for (int i = 0; i < ne; i++) exits.add(b.method_10811());
                int nm = Math.min(16, b.method_10816());
                List<Mate> mates = new ArrayList<>();
                for (int i = 0; i < nm; i++) mates.add(new Mate(b.method_19772(), b.readBoolean()));
                Inside in = new Inside(id, obj, left, total, remaining, kills, exits, mates);
                // Decoding runs in the receiver; opening the screen is deferred to the client
                // thread through execute.
                client.execute(() -> client.method_1507(TerminalScreen.inside(in)));
            } else if (mode == 0) {
                Board bd = readBoard(b);
                client.execute(() -> {
                    // An open board terminal is refreshed in place through update; otherwise a new
                    // board screen replaces whatever is shown.
                    if (client.field_1755 instanceof TerminalScreen t && t.board != null) t.update(bd);
                    else client.method_1507(TerminalScreen.board(bd));
                });
            } else {
                class_2561 lead = b.method_10808();
                client.execute(() -> client.method_1507(TerminalScreen.closed(lead)));
            }
        });
        // Reads the balance, up to 32 log lines, up to 64 goods, then the reroll and result
        // fields, all in this fixed order.
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.SHOP, (client, h, b, s) -> {
            long bal = b.method_10792();
            int nl = Math.min(32, b.method_10816());
            List<LogLine> lg = new ArrayList<>();
            for (int i = 0; i < nl; i++)
                lg.add(new LogLine(b.method_10792(), b.readLong(), b.method_10792(), b.method_19772()));
            int n = Math.min(64, b.method_10816());
            List<Good> goods = new ArrayList<>();
            for (int i = 0; i < n; i++)
                goods.add(new Good(b.method_19772(), b.method_10819(), b.method_10792(), b.method_10816()));
            long rp = b.method_10792();
            int rr = b.method_10816();
            int rs = b.readByte();
            int sg = b.method_10816();
            String res = b.method_19772(), arg = b.method_19772();
            Shop snap = new Shop(bal, lg, goods, rp, rr, rs, sg,
                res, arg, ClientState.now());
            // The snapshot is built in the receiver and only the reference swap runs on the client
            // thread.
            client.execute(() -> shop = snap);
        });
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.BESTIARY, (client, h, b, s) -> {
            int n = Math.min(64, b.method_10816());
            List<BeastRow> rows = new ArrayList<>();
            for (int i = 0; i < n; i++)
                rows.add(new BeastRow(b.method_10800(64), b.method_10816(), b.readBoolean(),
                    b.readBoolean(), b.method_10816(), b.method_10816()));
            // List.copyOf publishes an unmodifiable list, so readers cannot change the shared
            // field.
            client.execute(() -> bestiary = List.copyOf(rows));
        });
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.WARN, (client, h, b, s) -> {
            long token = b.readLong();
            int slot = b.method_10816();
            // texts caps the main lines at 16 and the red lines at 8.
            List<class_2561> lines = texts(b, 16), red = texts(b, 8);
            int variant = b.readByte();
            boolean confirm = b.readBoolean();
            int lock = b.method_10816(), hold = b.method_10816();
            int n = Math.min(12, b.method_10816());
            List<class_1799> loss = new ArrayList<>();
            for (int i = 0; i < n; i++) loss.add(b.method_10819());
            int more = b.method_10816();
            class_2561 place = b.method_10808(), kind = b.method_10808();
            int grade = b.method_10816();
            boolean party = b.readBoolean();
            // leader and partySecs are on the wire only when party is true; otherwise they default
            // to "" and 0.
            String leader = party ? b.method_19772() : "";
            int partySecs = party ? b.method_10816() : 0;
            // The vow fields are optional trailing data; absent means no vows.
            boolean vowsOk = b.isReadable() && b.readBoolean();
            // Checked separately, so a packet carrying vowsOk but not leaderVows still decodes,
            // with leaderVows 0.
            int leaderVows = b.isReadable() ? b.method_10816() : 0;
            Warn w = new Warn(token, slot, lines, red, variant, confirm, lock, hold,
                loss, more, place, kind, grade, party, leader, partySecs,
                vowsOk, leaderVows);
            client.execute(() -> client.method_1507(new WarningScreen(w)));
        });
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.REFUSE, (client, h, b, s) -> {
            int n = Math.min(24, b.method_10816());
            List<class_2561> lines = new ArrayList<>();
            // Each string is passed to class_2561.method_43471 to form the line.
            for (int i = 0; i < n; i++) lines.add(class_2561.method_43471(b.method_19772()));
            client.execute(() -> {
                // The list and its time are stored even when an open screen also receives the
                // lines.
                refused = List.copyOf(lines);
                refusedAt = ClientState.now();
                // Deliver the refusal to whatever is open now. If the player already
                // backed out of the warning screen, fall back to chat so it is not lost.
                if (client.field_1755 instanceof WarningScreen warn) warn.refused(lines);
                else if (client.field_1755 instanceof TerminalScreen terminal) terminal.refused(lines);
                else if (client.field_1724 != null) for (class_2561 line : lines) client.field_1724.method_7353(line, false);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.ACCEPTED, (client, h, b, s) -> {
            b.method_10790(); // mission id, not needed here
            client.execute(() -> {
                // Only the two mission screens are closed; any other open screen stays, while
                // report is cleared either way.
                if (client.field_1755 instanceof WarningScreen || client.field_1755 instanceof TerminalScreen)
                    client.method_1507(null);
                report = null;
            });
        });
        // Eleven fixed fields come first, and Java evaluates the arguments left to right, so the
        // parameter order is the wire order. Each later field is read only while bytes remain, so
        // shorter packets decode with vows 0, vowsBroken false, empty sealed and task texts,
        // meterMode 0 and meter 0f.
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.HUD, (client, h, b, s) -> {
            Hud v = new Hud(b.method_10816(), b.method_10816(), b.method_10816(), b.method_10816(),
                b.readBoolean(), b.readFloat(), b.readFloat(), b.method_10808(),
                b.readByte(), b.readBoolean(), b.readBoolean(),
                // Optional trailing fields, defaulted when absent.
                b.isReadable() ? b.method_10816() : 0,
                b.isReadable() && b.readBoolean(),
                b.isReadable() ? b.method_10808() : class_2561.method_43473(),
                b.isReadable() ? b.method_10808() : class_2561.method_43473(),
                b.isReadable() ? (int) b.readByte() : 0,
                b.isReadable() ? b.readFloat() : 0f);
            // The snapshot and its arrival time are set together.
            client.execute(() -> { hud = v; hudAt = ClientState.now(); });
        });
        ClientPlayNetworking.registerGlobalReceiver(MissionNet.OUTCOME, (client, h, b, s) -> {
            String r = b.method_19772();
            client.execute(() -> {
                outcome = r;
                outcomeAt = ClientState.now();
                // Every OUTCOME packet notifies MissionHud, unlike onLeave, which skips a recent
                // repeat.
                MissionHud.onOutcome(r);
            });
        });

        // Clears all received state on disconnect so nothing from one server carries into the next
        // session.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
    }

    /**
     * Besides the DISCONNECT hook, this may be called from elsewhere to drop all received mission
     * state at once.
     */
    static void reset() {
        hud = null;
        shop = null;
        bestiary = List.of();
        report = null;
        outcome = "";
        // These are plain timestamps. A new session clears them to the
        // "far in the past" default so no stale prompt survives a rejoin.
        outcomeAt = reportAt = refusedAt = hudAt = -1000;
        refused = List.of();
    }

    /**
     * The HUD is dropped on every call; a non-null summary becomes the report and may also raise
     * the outcome.
     */
    static void onLeave(String result, @Nullable Report summary) {
        double now = ClientState.now();
        hud = null;
        if (summary != null) {
            report = summary;
            reportAt = now;
            // Raises the outcome only if the result differs from the last one or the last one is
            // more than 600 old on the ClientState.now() clock. Example: outcome "win" stamped at
            // 1000 and a "win" summary at 1200 is skipped; at 1700 it fires again.
            if (!outcome.equals(summary.result()) || now - outcomeAt > 600) {
                outcome = summary.result();
                outcomeAt = now;
                MissionHud.onOutcome(summary.result());
            }
        }
    }

    /**
     * kind and note are optional trailing fields, each read only while bytes remain, so an older,
     * shorter packet still decodes.
     */
    static Report readReport(class_2540 b) {
        return new Report(b.method_19772(), b.method_10816(), b.method_10816(),
            b.method_10792(), b.method_10816(), b.readBoolean(), b.readBoolean(),
            b.readFloat(), b.method_10792(), b.method_10808(),
            // Optional trailing fields, defaulted when absent.
            b.isReadable() ? b.method_19772() : "",
            b.isReadable() ? b.method_10808() : class_2561.method_43473());
    }

    static Board readBoard(class_2540 b) {
        boolean admitted = b.readBoolean();
        class_2561 grade = b.method_10808();
        // The wire value is shifted down by one: 0 on the wire becomes -1, and 5 becomes 4.
        int merit = b.method_10816(), next = b.method_10816() - 1,
            from = b.method_10816(), nextGrade = b.method_10816();
        boolean exam = b.readBoolean();
        // At most 16 entries are read, and each entry's brief is capped at 24 lines by texts.
        int n = Math.min(16, b.method_10816());
        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < n; i++)
            entries.add(new Entry(b.method_10816(), b.method_19772(), b.method_10816(),
                b.readBoolean(), b.readBoolean(), b.method_10808(), b.method_10808(),
                b.method_10816(), b.method_10792(), b.method_10816(),
                b.method_10808(), b.readBoolean(), texts(b, 24)));
        int nr = Math.min(24, b.method_10816());
        List<String> reasons = new ArrayList<>();
        for (int i = 0; i < nr; i++) reasons.add(b.method_19772());
        // Optional trailing cooldown; -1 when absent (no cooldown).
        long nextTicks = b.isReadable() ? b.method_10792() : -1;
        // at is stamped at decode time, so Board.nextLeft counts from the moment the packet was
        // read.
        return new Board(admitted, grade, merit, next, from, nextGrade, exam,
            entries, reasons, nextTicks, ClientState.now());
    }

    /**
     * Reads a count, caps it at max, then reads that many texts; a count of 0 gives an empty
     * mutable list.
     */
    static List<class_2561> texts(class_2540 b, int max) {
        int n = Math.min(max, b.method_10816());
        List<class_2561> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(b.method_10808());
        return out;
    }

    /**
     * Creates a fresh buffer for each call, lets the writer fill it, then sends it on the channel
     * id.
     */
    static void send(class_2960 id, Consumer<class_2540> w) {
        var b = PacketByteBufs.create();
        w.accept(b);
        ClientPlayNetworking.send(id, b);
    }

    /**
     * OPEN and REROLL carry no payload; the empty writer leaves the buffer empty.
     */
    public static void requestOpen() { send(MissionNet.OPEN, b -> {}); }
    public static void offer(int slot) { send(MissionNet.OFFER, b -> b.method_10804(slot)); }
    public static void buy(String id) { send(MissionNet.BUY, b -> b.method_10814(id)); }
    public static void reroll() { send(MissionNet.REROLL, b -> {}); }
    /**
     * The token from the Warn being answered is written first, then the down flag.
     */
    public static void hold(long token, boolean down) {
        send(MissionNet.HOLD, b -> { b.writeLong(token); b.writeBoolean(down); });
    }
    /**
     * Accepts with vows 0.
     */
    public static void accept(long token, boolean confirmed) { accept(token, confirmed, 0); }
    public static void accept(long token, boolean confirmed, int vows) {
        send(MissionNet.ACCEPT, b -> { b.writeLong(token); b.writeBoolean(confirmed); b.method_10804(vows); });
    }

    /** Requests the terminal when its key is pressed while no screen is
     *  up and a terminal is in the inventory, and drops the HUD outside
     *  the mission worlds. */
    static void tick(class_310 mc) {
        // Drains every queued press in one tick, repeating the check once for each press.
        while (OPEN_KEY.method_1436()) {
            // Acts only with a player present and no screen open.
            if (mc.field_1724 != null && mc.field_1755 == null) {
                boolean held = false;
                // Scans every inventory slot for Terminal.ITEM; held stays true once any slot
                // matches, and the loop does not stop early.
                for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++)
                    if (mc.field_1724.method_31548().method_5438(i).method_31574(Terminal.ITEM))
                        held = true;
                if (held) requestOpen();
            }
        }
        // Outside the plot and domain worlds the HUD is dropped unless an audit keeps it.
        if (hud != null && !auditKeep && mc.field_1687 != null) {
            var dim = mc.field_1687.method_27983();
            // The dimension key is compared by reference against Plots.WORLD and
            // DomainManager.WORLD.
            if (dim != Plots.WORLD
                && dim != DomainManager.WORLD) hud = null;
        }
    }
}
