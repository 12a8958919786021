/*
 * Keeps a client-side copy of the local player's party and draws it as a badge at the top left of
 * the HUD. The three receivers registered by init parse STATE, PEOPLE and RESULT packets off the
 * client thread, then hand the values to client.execute, which stores them in the shared static
 * fields that hud reads each frame. act sends the player's choices back as ACT packets. A
 * disconnect calls reset, which clears the party state. Nothing is received until init has run.
 */
package net.quatero.survival.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.Sfx;
import net.quatero.client.ui.ChatLayout;
import net.quatero.client.ui.HudLayout;
import net.quatero.client.ui.PixelUi;
import net.quatero.survival.mission.Terminal;
import net.quatero.survival.party.PartyNet;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side view of the player's party, filled from the server's party packets, plus the party HUD badge.
 */
@Environment(EnvType.CLIENT)
public final class PartyClient {

    private PartyClient() {}

    @Environment(EnvType.CLIENT)
    public record Member(UUID id, String name, int grade, float hp, float max, int status, boolean sameWorld, float dist) {
        public boolean online() { return status != 1; }
        public boolean alive() { return status == 0; }
    }

    @Environment(EnvType.CLIENT)
    public record Invite(UUID who, String name, int secs, double at) {
        /**
         * One unit of secs passes per 20 units of ClientState.now() since the packet arrived, and
         * the result never drops below 0. For example, secs 30 with 50 elapsed gives floor(2.5) =
         * 2, so 28 is left.
         */
        public int left() { return Math.max(0, secs - (int) Math.floor((ClientState.now() - at) / 20.0)); }
    }

    @Environment(EnvType.CLIENT)
    public record Call(String leaderName, int secs, boolean answered, boolean leader, int yes, int asked, double at) {
        public int left() { return Math.max(0, secs - (int) Math.floor((ClientState.now() - at) / 20.0)); }
    }

    @Environment(EnvType.CLIENT)
    public record Person(UUID id, String name, int grade, float dist, int rel) {}

    /**
     * A null leader means no party; inParty and amLeader depend on this.
     */
    @Nullable public static UUID leader;
    /**
     * Each STATE packet overwrites max, and a packet with no party sets it to 4. reset leaves it
     * as it is.
     */
    public static int max = 4;
    public static List<Member> members = List.of();
    public static List<Invite> invitesIn = List.of();
    public static List<Invite> invitesOut = List.of();
    @Nullable public static Call call;
    public static List<Person> people = List.of();
    /**
     * -1000 marks a moment long past, so an age check against now() treats it as stale.
     */
    public static double peopleAt = -1000;
    /** Result of the last applied action: verb, success, message. */
    public static String resultAct = "";
    public static boolean resultOk;
    public static class_2561 resultText = class_2561.method_43473();
    public static double resultAt = -1000;
    /** Moment of the last notice (new invite or incoming call) — the badge blinks over it. */
    static double noticeAt = -1000;
    /**
     * Holds the senders of incoming invites that have already raised a notice. It is pruned to the
     * current invites on every STATE packet.
     */
    private static final Set<UUID> SEEN = new HashSet<>();
    /** Number of state packets received. */
    public static int received;

    public static boolean inParty() { return leader != null; }

    /**
     * Returns false while there is no local player entity, even if a leader is known.
     */
    public static boolean amLeader() {
        class_310 mc = class_310.method_1551();
        return leader != null && mc.field_1724 != null && leader.equals(mc.field_1724.method_5667());
    }

    // === networking ===

    static void init() {
        // The STATE layout is: a flag, then leader, capacity and up to 16 members if the flag is
        // set; then incoming invites, outgoing invites, and an optional call. Everything is read
        // here on the network thread.
        ClientPlayNetworking.registerGlobalReceiver(PartyNet.STATE, (client, handler, buf, sender) -> {
            UUID l = null;
            int cap = 4;
            List<Member> ms = new ArrayList<>();
            if (buf.readBoolean()) {
                l = buf.method_10790();
                cap = buf.method_10816();
                int n = Math.min(16, buf.method_10816());
                for (int i = 0; i < n; i++) {
                    // Each member has a UUID, a name, grade+2 as a varint, hp, max, a status byte,
                    // a same-world flag and a distance. A wire value of 5 gives grade 3.
                    ms.add(new Member(buf.method_10790(), buf.method_19772(), buf.method_10816() - 2,
                            buf.readFloat(), buf.readFloat(), buf.readByte(), buf.readBoolean(), buf.readFloat()));
                }
            }
            // The invites and the call share one arrival time, so all their countdowns start when
            // this packet arrived.
            double at = ClientState.now();
            List<Invite> inc = readInvites(buf, at);
            List<Invite> out = readInvites(buf, at);
            Call call = null;
            if (buf.readBoolean()) {
                call = new Call(buf.method_19772(), buf.method_10816(), buf.readBoolean(), buf.readBoolean(),
                        buf.method_10816(), buf.method_10816(), at);
            }
            // These copies are effectively final so the lambda below can capture them.
            UUID l2 = l;
            int cap2 = cap;
            Call c2 = call;
            // State is replaced on the client thread so it never changes while hud is drawing.
            client.execute(() -> {
                leader = l2;
                max = cap2;
                members = List.copyOf(ms);
                boolean notice = false;
                // Any inviter not yet in SEEN raises a notice. Repeat packets with the same
                // invites add nothing and stay quiet.
                for (Invite inv : inc) if (SEEN.add(inv.who())) notice = true;
                // Dropping senders whose invite is gone means a later invite from the same player
                // raises a notice again.
                SEEN.removeIf(id -> inc.stream().noneMatch(inv -> inv.who().equals(id)));
                invitesIn = List.copyOf(inc);
                invitesOut = List.copyOf(out);
                // A call raises a notice only if it is unanswered, was not started locally, and
                // the previous call was absent or answered. Repeat packets for the same pending
                // call therefore stay quiet.
                if (c2 != null && !c2.answered() && !c2.leader()
                        && (PartyClient.call == null || PartyClient.call.answered())) notice = true;
                PartyClient.call = c2;
                received++;
                // noticeAt drives the blink in hud.
                if (notice) { noticeAt = ClientState.now(); Sfx.ui(Terminal.S_RECEIVE, 0.6f, 1.25f); }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(PartyNet.PEOPLE, (client, handler, buf, sender) -> {
            // The list holds at most 64 entries. Each entry has a UUID, a name, grade+2, a
            // distance and a relation byte.
            int n = Math.min(64, buf.method_10816());
            List<Person> ps = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                ps.add(new Person(buf.method_10790(), buf.method_19772(), buf.method_10816() - 2, buf.readFloat(), buf.readByte()));
            }
            client.execute(() -> { people = List.copyOf(ps); peopleAt = ClientState.now(); });
        });
        ClientPlayNetworking.registerGlobalReceiver(PartyNet.RESULT, (client, handler, buf, sender) -> {
            String act = buf.method_19772();
            boolean ok = buf.readBoolean();
            class_2561 msg = buf.method_10808();
            // resultAt records when the result arrived, so readers can tell how old it is.
            client.execute(() -> { resultAct = act; resultOk = ok; resultText = msg; resultAt = ClientState.now(); });
        });
        // On disconnect the party view is cleared so nothing carries over to the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
    }

    static List<Invite> readInvites(class_2540 buf, double at) {
        // Each invite has a UUID, a name and a varint of seconds. A list holds at most 16 entries,
        // and every entry is stamped with the same arrival time.
        int n = Math.min(16, buf.method_10816());
        List<Invite> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new Invite(buf.method_10790(), buf.method_19772(), buf.method_10816(), at));
        return out;
    }

    /**
     * reset leaves max, received and the result verb, flag and text as they are. It also clears
     * SEEN, so invites in the next session notify again.
     */
    static void reset() {
        leader = null;
        members = List.of();
        invitesIn = invitesOut = List.of();
        call = null;
        people = List.of();
        noticeAt = resultAt = peopleAt = -1000;
        SEEN.clear();
    }

    // === act ===

    /** Sends an action to the server; a null {@code target} is sent as {@link PartyNet#NONE}. */
    public static void act(String act, @Nullable UUID target) {
        // Without a connection the action is silently dropped.
        if (class_310.method_1551().method_1562() == null) return;
        class_2540 b = PacketByteBufs.create();
        b.method_10814(act);
        // The packet always carries a UUID, so NONE fills the slot when there is no target.
        b.method_10797(target == null ? PartyNet.NONE : target);
        ClientPlayNetworking.send(PartyNet.ACT, b);
    }

    @Nullable
    public static Member member(UUID id) {
        for (Member m : members) if (m.id().equals(id)) return m;
        return null;
    }

    /** Last box drawn by the badge ({@code [x0,y0,x1,y1]} or zeros). */
    public static final int[] lastBox = new int[4];
    public static boolean lastFaded;

    static void hud(class_332 ctx, float td) {
        // lastBox is zeroed first, so every early return below leaves it all zeros.
        java.util.Arrays.fill(lastBox, 0);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // The badge is hidden when the config turns it off, when the options field is set, or
        // during ClientState.cine.
        if (!Quatero.CONFIG.partyHud || mc.field_1690.field_1866 || ClientState.cine) return;

        class_327 font = mc.field_1772;
        // Members other than the local player.
        List<Member> others = new ArrayList<>();
        for (Member m : members) {
            if (!m.id().equals(mc.field_1724.method_5667())) others.add(m);
        }
        List<Invite> inc = invitesIn;
        Call call = PartyClient.call;
        // Each invite and the call take two lines each; with no other members and nothing pending,
        // nothing is drawn.
        if (others.size() + inc.size() * 2 + (call != null ? 2 : 0) == 0) return;

        // Width = widest line, within the limits that don't cover the whole screen.
        int w = W_MIN;
        for (Member m : others) {
            // The 4 + 40 adds room past the starred name for the right-hand status tag.
            w = Math.max(w, font.method_1727("★" + m.name()) + 4 + 40);
        }
        for (Invite inv : inc) {
            // Widths are measured with the number 60 rather than the live countdown, so the
            // measured width stays the same from frame to frame.
            w = Math.max(w, font.method_1727(class_2561.method_43469("hud.quatero.party.invite", inv.name(), 60).getString()));
        }
        if (call != null) w = Math.max(w, font.method_1727(class_2561.method_43469("hud.quatero.party.call", call.leaderName(), 60).getString()));
        // The width is capped by a limit of a third of the screen, clamped to between W_MIN and
        // W_MAX. A 480-wide screen gives 160, capped to 140. A 240-wide screen gives 80, raised to
        // 96. bw is then the smaller of w and that limit.
        int bw = Math.min(w, Math.min(W_MAX, Math.max(W_MIN, ctx.method_51421() / 3)));

        int x = 7, y = 7;
        // For example, two other members and one invite with no call give 2*13 + 2*10 + 1 = 47.
        int inner = others.size() * ROW + (inc.size() * 2 + (call != null ? 2 : 0)) * 10 + 1;
        int bx0 = x - 3, bx1 = x + bw + 3, by0 = y - 3, by1 = y + inner;

        // Fade out where the badge overlaps the chat box.
        float fade = 1f;
        int[] chatBox = ChatLayout.enabled ? ChatLayout.chatRectHud(mc) : null;
        // This is a rectangle overlap test against the chat box ([x0,y0,x1,y1]); any overlap dims
        // everything to a quarter of its alpha.
        if (chatBox != null && bx0 < chatBox[2] && bx1 > chatBox[0] && by0 < chatBox[3] && by1 > chatBox[1]) fade = 0.25f;
        lastFaded = fade < 1f;
        System.arraycopy(new int[]{bx0, by0, bx1, by1}, 0, lastBox, 0, 4);
        if (fade < 1f) {
            // When faded, a plain fill with scaled alpha replaces PixelUi.panel.
            ctx.method_25294(bx0, by0, bx1, by1, PixelUi.withAlpha(0x90080A0F, fade));
        } else {
            PixelUi.panel(ctx, bx0, by0, bx1, by1, 0x90080A0F);
        }
        // The badge's rectangle is registered under "party" with HudLayout.
        HudLayout.claim("party", bx0, by0, bx1, by1, true);

        int yy = y;
        for (Member m : others) {
            boolean isLeader = m.id().equals(leader);
            // Offline members are grey, down members red, and all others near-white.
            int col = !m.online() ? 0xFF6A7080 : !m.alive() ? 0xFFFF5A5A : 0xFFE8ECF4;
            String star = isLeader ? "★" : "";
            if (isLeader) ctx.method_25303(font, star, x, yy, PixelUi.withAlpha(0xFFE9C46A, fade));
            int nx = x + (isLeader ? font.method_1727(star) + 1 : 0);
            String tag = !m.online() ? class_2561.method_43471("hud.quatero.party.away").getString()
                    : !m.alive() ? class_2561.method_43471("hud.quatero.party.down").getString()
                    : !m.sameWorld() ? class_2561.method_43471("hud.quatero.party.elsewhere").getString() : "";
            // The tag takes its width plus a 3-pixel gap, and the name is clipped to whatever
            // width remains after the star.
            int tw = tag.isEmpty() ? 0 : font.method_1727(tag) + 3;
            ctx.method_25303(font, TerminalScreen.clip(font, m.name(), bw - (nx - x) - tw), nx, yy,
                    PixelUi.withAlpha(col, fade));
            if (!tag.isEmpty()) {
                ctx.method_25303(font, tag, x + bw - font.method_1727(tag), yy, PixelUi.withAlpha(0xFF8A93A8, fade));
            }
            if (m.online() && m.max() > 0) {
                // A down member shows an empty bar. For example, hp 6 of max 20 gives 0.3: above
                // 0.25 but not above 0.5, so the bar is yellow.
                float pct = m.alive() ? Math.max(0, Math.min(1f, m.hp() / m.max())) : 0;
                PixelUi.meter(ctx, x, yy + 9, bw, 3, pct,
                        PixelUi.withAlpha(pct > 0.5f ? 0xFF5BD06A : pct > 0.25f ? 0xFFE9C46A : 0xFFFF5A5A, fade),
                        PixelUi.withAlpha(0xD0101214, fade));
            }
            // This step matches ROW, which the height calculation uses.
            yy += 13;
        }
        // A new invite or call blinks for a short while after it arrives.
        boolean flash = ClientState.now() - noticeAt < 60 && ((int) ((ClientState.now() - noticeAt) / 6)) % 2 == 0;
        for (Invite inv : inc) {
            ctx.method_25303(font, TerminalScreen.clip(font,
                            class_2561.method_43469("hud.quatero.party.invite", inv.name(), inv.left()).getString(), bw),
                    x, yy + 1, PixelUi.withAlpha(flash ? 0xFFFFF1C8 : 0xFFE9C46A, fade));
            yy += 10;
            ctx.method_25303(font, TerminalScreen.clip(font, class_2561.method_43471("hud.quatero.party.inviteHint").getString(), bw),
                    x, yy + 1, PixelUi.withAlpha(0xFF8A93A8, fade));
            yy += 10;
        }
        if (call != null) {
            // The call line has three forms: the leader sees yes/asked and the time left, a member
            // who answered sees a confirmation, and anyone else sees the call itself.
            String line = call.leader()
                    ? class_2561.method_43469("hud.quatero.party.callWait", call.yes(), call.asked(), call.left()).getString()
                    : call.answered()
                    ? class_2561.method_43469("hud.quatero.party.callYes", call.leaderName(), call.left()).getString()
                    : class_2561.method_43469("hud.quatero.party.call", call.leaderName(), call.left()).getString();
            ctx.method_25303(font, TerminalScreen.clip(font, line, bw), x, yy + 1,
                    PixelUi.withAlpha(call.answered() ? 0xFFB8BFD0 : 0xFFFF8A7A, fade));
            yy += 10;
            // The shorter second hint is used once there is nothing to answer, that is, when the
            // call was started locally or has been answered.
            ctx.method_25303(font, TerminalScreen.clip(font,
                            class_2561.method_43471(call.leader() || call.answered()
                                    ? "hud.quatero.party.callHint2" : "hud.quatero.party.callHint").getString(), bw),
                    x, yy + 1, PixelUi.withAlpha(0xFF8A93A8, fade));
        }
    }

    /**
     * W_MIN and W_MAX bound the badge width; ROW is the height of one member row in pixels.
     */
    static final int W_MIN = 96;
    static final int W_MAX = 140;
    static final int ROW = 13;
}
