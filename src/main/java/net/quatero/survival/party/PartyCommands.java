/*
 * Builds the player-facing party command tree and an operator-only listing, turning each
 * subcommand into one call on Parties or PartyCall. Most branches resolve the caller with me(),
 * run a Parties operation and hand its Result to done(). done() sends the failure text and turns
 * success into 1 and failure into 0. Name arguments are matched against the caller's pending
 * invites or own-party members, and the same lookups feed tab completion. The bare command and
 * list print a roster with live status, plus accept and decline buttons for each pending invite.
 */
package net.quatero.survival.party;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.quatero.survival.mission.PartyCall;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * /jujutsu party … と /jjk party … のコマンドツリー。
 *
 *   /jujutsu party                     自パーティーの一覧と、届いている招待
 *   /jujutsu party invite <player>     招待を送る
 *   /jujutsu party accept [名前]       招待を受ける
 *   /jujutsu party decline [名前]      招待を断る
 *   /jujutsu party leave               パーティーを抜ける
 *   /jujutsu party kick <名前>         メンバーを外す
 *   /jujutsu party promote <名前>      リーダーを譲る
 *   /jujutsu party disband             解散
 *   /jujutsu party chat <message>      パーティーチャット
 *   /jujutsu party mission open|decline|go|cancel   招集への応答
 *   /jjk party list    （OP）          全パーティーの列挙
 */
public final class PartyCommands {
    private PartyCommands() {}

    public static LiteralArgumentBuilder<class_2168> jujutsu() {
        // The root party node and its list child both run list(). accept and decline work in two
        // forms: bare, which passes a null inviter to Parties, and with a name, which goes through
        // inviter(). kick and promote always need a name.
        return class_2170.method_9247("party")
            .executes(c -> list(c))
            .then(class_2170.method_9247("list").executes(c -> list(c)))
            // ── 招待 ──
            .then(class_2170.method_9247("invite")
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .executes(c -> done(c, Parties.invite(me(c), class_2186.method_9315(c, "player"))))))
            // ── 応答 ──
            .then(class_2170.method_9247("accept")
                .executes(c -> done(c, Parties.accept(me(c), null)))
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .suggests((c, b) -> {
                        // Completion offers the sender name of every invite currently addressed to
                        // the caller, so only pending inviters are proposed.
                        for (var i : Parties.invitesTo(me(c).method_5667())) b.suggest(i.fromName());
                        return b.buildFuture();
                    })
                    .executes(c -> done(c, Parties.accept(me(c), inviter(c))))))
            .then(class_2170.method_9247("decline")
                .executes(c -> done(c, Parties.decline(me(c), null)))
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .suggests((c, b) -> {
                        for (var i : Parties.invitesTo(me(c).method_5667())) b.suggest(i.fromName());
                        return b.buildFuture();
                    })
                    .executes(c -> done(c, Parties.decline(me(c), inviter(c))))))
            // ── 離脱 ──
            .then(class_2170.method_9247("leave")
                .executes(c -> done(c, Parties.leave(me(c)))))
            // ── メンバー操作 ── 名前が引けなければ NOT_MEMBER
            .then(class_2170.method_9247("kick")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .suggests(PartyCommands::memberSuggest)
                    .executes(c -> {
                        // If the caller has no party, or the name matches no member of it, the
                        // result is NOT_MEMBER and Parties.kick is never reached.
                        var t = member(c);
                        return done(c, t == null ? Parties.Result.NOT_MEMBER : Parties.kick(me(c), t));
                    })))
            .then(class_2170.method_9247("promote")
                .then(class_2170.method_9244("name", StringArgumentType.word())
                    .suggests(PartyCommands::memberSuggest)
                    .executes(c -> {
                        var t = member(c);
                        return done(c, t == null ? Parties.Result.NOT_MEMBER : Parties.promote(me(c), t));
                    })))
            .then(class_2170.method_9247("disband")
                .executes(c -> done(c, Parties.disband(me(c)))))
            // ── パーティーチャット ──
            .then(class_2170.method_9247("chat")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                    .executes(c -> done(c, Parties.chat(me(c), StringArgumentType.getString(c, "message"))))))
            // ── 招集への応答 ──
            .then(class_2170.method_9247("mission")
                .then(class_2170.method_9247("open")
                    .executes(c -> { PartyCall.reopen(me(c)); return 1; }))
                .then(class_2170.method_9247("decline")
                    .executes(c -> { PartyCall.answer(me(c), false); return 1; }))
                .then(class_2170.method_9247("go")
                    .executes(c -> {
                        // go and cancel return 1 even when PartyCall reports nothing to act on.
                        // The none message is the only sign that nothing happened.
                        if (!PartyCall.go(me(c))) c.getSource().method_9226(() ->
                            class_2561.method_43471("msg.quatero.party.call.none")
                                .method_27692(class_124.field_1080), false);
                        return 1;
                    }))
                .then(class_2170.method_9247("cancel")
                    .executes(c -> {
                        if (!PartyCall.cancel(me(c))) c.getSource().method_9226(() ->
                            class_2561.method_43471("msg.quatero.party.call.none")
                                .method_27692(class_124.field_1080), false);
                        return 1;
                    })));
    }

    /** OP 用。全パーティーの一覧だけ。 */
    public static LiteralArgumentBuilder<class_2168> jjk() {
        // The same requires predicate with level 2 guards both the party node and its list child,
        // so neither is reachable without it.
        return class_2170.method_9247("party").requires(s -> s.method_9259(2))
            .then(class_2170.method_9247("list").requires(s -> s.method_9259(2))
                .executes(c -> {
                    var s = c.getSource();
                    s.method_9211();
                    if (Parties.all().isEmpty())
                        s.method_9226(() -> class_2561.method_43471("msg.quatero.party.adminNone"), false);
                    // Prints one line per party: the first 8 characters of its id, then the
                    // members with the leader first. The leader is prefixed with ★ and away
                    // members get (away) appended. Names are separated by spaces, and trim drops
                    // the trailing one.
                    for (var p : Parties.all()) {
                        var sb = new StringBuilder();
                        for (var m : p.members())
                            sb.append(p.isLeader(m) ? "★" : "").append(p.name(m))
                              .append(p.away(m) ? "(away)" : "").append(' ');
                        s.method_9226(() -> class_2561.method_43470(p.id.toString().substring(0, 8)
                            + "  " + sb.toString().trim()), false);
                    }
                    // The command result is the number of parties, which is 0 when none exist and
                    // only the adminNone line was printed.
                    return Parties.all().size();
                }));
    }

    // ── 引数取り出し・提示 ──

    static class_3222 me(CommandContext<class_2168> c) throws CommandSyntaxException {
        // Declared to throw CommandSyntaxException, which propagates out of every command and
        // suggestion provider that calls it.
        return c.getSource().method_9207();
    }

    /** 失敗ならその文を返す、を全コマンドで一箇所に。 */
    static int done(CommandContext<class_2168> c, Parties.Result r) {
        // Success prints nothing here. The returned 1 or 0 becomes the command's result.
        if (!r.ok()) c.getSource().method_9213(r.text());
        return r.ok() ? 1 : 0;
    }

    /** 招待をくれた相手を name（大文字小文字を問わない）で引く。
     *  一致しなければ、どの招待にも当たらない UUID を返す。 */
    @Nullable
    static UUID inviter(CommandContext<class_2168> c) throws CommandSyntaxException {
        // Compares the word case-insensitively with each pending invite's sender name and returns
        // the first hit. If two inviters share a name, the earlier one in invitesTo order wins.
        // With no match it returns a fixed non-null UUID, so a mistyped name is never treated like
        // the bare form, which passes null.
        var want = StringArgumentType.getString(c, "name");
        for (var i : Parties.invitesTo(me(c).method_5667()))
            if (i.fromName().equalsIgnoreCase(want)) return i.from();
        return new java.util.UUID(0, 1); // どの招待にも当たらない ID
    }

    /** name を自パーティーのメンバーから引く。 */
    @Nullable
    static UUID member(CommandContext<class_2168> c) throws CommandSyntaxException {
        // Gives null when the caller has no party. A null from memberByName also reaches the
        // callers as null, and both cases become NOT_MEMBER.
        var p = Parties.of(me(c).method_5667());
        return p == null ? null : Parties.memberByName(p, StringArgumentType.getString(c, "name"));
    }

    /** 補完は自パーティーのメンバー名のみ。自分は候補から外す。 */
    static CompletableFuture<Suggestions> memberSuggest(
        CommandContext<class_2168> c, SuggestionsBuilder b) {
        // The player is checked for null here, so a source without one simply gets no suggestions.
        var me = c.getSource().method_44023();
        if (me != null)
            for (var n : Parties.memberNames(Parties.of(me.method_5667())))
                if (!n.equals(me.method_5477().getString())) b.suggest(n);
        return b.buildFuture();
    }

    /**
     * /jujutsu party（引数なし）— 自パーティーのメンバーと、
     * 届いている招待を入る／断るボタン付きで出す。
     */
    static int list(CommandContext<class_2168> c) throws CommandSyntaxException {
        var me = me(c);
        MinecraftServer srv = me.method_5682();
        // The header carries the current party size and Parties.max() as its two arguments.
        var party = Parties.of(me.method_5667());
        if (party == null) {
            c.getSource().method_9226(() -> class_2561.method_43471("msg.quatero.party.list.none")
                .method_27692(class_124.field_1080), false);
        } else {
            c.getSource().method_9226(() -> class_2561.method_43469("msg.quatero.party.list.head",
                party.size(), Parties.max()).method_27692(class_124.field_1065), false);
            for (var u : party.members()) {
                // A null from this lookup is treated as an away member. The row then shows the
                // away label and uses the grade stored in the party instead of a live one.
                var p = srv.method_3760().method_14602(u);
                class_5250 row = class_2561.method_43470(party.isLeader(u) ? "★ " : "・ ")
                    .method_27692(party.isLeader(u) ? class_124.field_1065 : class_124.field_1080)
                    .method_10852(class_2561.method_43470(party.name(u)).method_27692(class_124.field_1068))
                    .method_27693("  ")
                    .method_10852(Parties.gradeText(p != null ? Parties.gradeOf(p) : party.grade(u))
                        .method_27661().method_27692(class_124.field_1054))
                    .method_27693("  ");
                // The status column shows away when the lookup found nobody, and down when
                // method_5805 is false. Otherwise it shows two rounded values and a heart, e.g.
                // 13.5 and 20.0 print as 14/20 ♥.
                if (p == null) {
                    row.method_10852(class_2561.method_43471("hud.quatero.party.away").method_27692(class_124.field_1063));
                } else if (!p.method_5805()) {
                    row.method_10852(class_2561.method_43471("hud.quatero.party.down").method_27692(class_124.field_1061));
                } else {
                    row.method_10852(class_2561.method_43470(
                            Math.round(p.method_6032()) + "/" + Math.round(p.method_6063()) + " ♥")
                        .method_27692(class_124.field_1061));
                }
                // row is never reassigned, so the lambda can capture it.
                c.getSource().method_9226(() -> row, false);
            }
        }
        // 届いている招待（入る／断る）
        for (var i : Parties.invitesTo(me.method_5667())) {
            // Invites are listed whether or not the caller already has a party. The remaining
            // seconds come from srv.method_3780(), and each button's command embeds the sender
            // name, which inviter() later matches case-insensitively.
            c.getSource().method_9226(() -> class_2561.method_43469("msg.quatero.party.list.invite",
                    i.fromName(), i.secondsLeft(srv.method_3780()))
                .method_27692(class_124.field_1065)
                .method_27693(" ").method_10852(Parties.button("msg.quatero.party.btn.join",
                    "/jujutsu party accept " + i.fromName(), class_124.field_1060,
                    "msg.quatero.party.btn.join.tip"))
                .method_27693(" ").method_10852(Parties.button("msg.quatero.party.btn.decline",
                    "/jujutsu party decline " + i.fromName(), class_124.field_1061,
                    "msg.quatero.party.btn.decline.tip")), false);
        }
        c.getSource().method_9226(() -> class_2561.method_43471("msg.quatero.party.list.help")
            .method_27692(class_124.field_1063), false);
        // Returns 1 whether or not anything was listed.
        return 1;
    }
}
