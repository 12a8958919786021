/*
 * Defines the mission terminal item and the rules for handing it out during an active mission.
 * progress() finds or creates the player's Progress, and awakened() gates issuing on the player
 * holding a technique. check() gives the first terminal once, guarded by Progress.term, and
 * reissue() gives at most one replacement per Board day. On death keep() moves terminals from the
 * inventory into Progress.keep, and afterRespawn() puts them back before running check().
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.quatero.Quatero;
import net.quatero.jujutsu.Techniques;
import net.quatero.survival.Birth;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * 任務の端末。任務中、覚醒した術式持ちのプレイヤーに配る。使うと端末の画面を開く。
 * 死んでも失わないよう預かり、リスポーン後に戻す。
 */
public final class Terminal {
    private Terminal() {}

    /**
     * Registered under the id "terminal" in class_7923.field_41178 when this class is first
     * loaded; has() and keep() compare stacks against this instance.
     */
    public static final class_1792 ITEM = class_2378.method_10230(class_7923.field_41178, Quatero.id("terminal"),
            new TerminalItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907)));
    public static final class_3414 S_OPEN = Quatero.sound("terminal_open");
    public static final class_3414 S_SELECT = Quatero.sound("terminal_select");
    public static final class_3414 S_ACCEPT = Quatero.sound("terminal_accept");
    public static final class_3414 S_REFUSE = Quatero.sound("terminal_refuse");
    public static final class_3414 S_RECEIVE = Quatero.sound("terminal_receive");

    /** クリエイティブタブにも並べる。 */
    public static void init() {
        // Adds ITEM to the item group class_7706.field_41060 through a Fabric event listener.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(e -> e.method_45421(ITEM));
    }

    public static final class TerminalItem extends class_1792 {
        public TerminalItem(class_1792.class_1793 s) { super(s);}
        /**
         * The terminal opens through MissionNet only when world.field_9236 is false and the user
         * is a class_3222; the returned result carries the stack and that same flag.
         */
        @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
            var stack = user.method_5998(hand);
            if (!world.field_9236 && user instanceof class_3222 sp) MissionNet.openTerminal(sp);
            return class_1271.method_29237(stack, world.field_9236);
        }

        @Override
        public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip,
                                  class_1836 context) {
            // Adds two translated tooltip lines, each with its own formatting.
            tooltip.add(class_2561.method_43471("item.quatero.terminal.tip").method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43471("item.quatero.terminal.tip2").method_27692(class_124.field_1063));
        }
    }

    /** プレイヤーの進度。無ければ、任務中で術式を持つなら「command」由来の覚醒済み進度を作って付ける。 */
    public static @Nullable Progress progress(class_3222 player) {
        // Birth.ensure takes priority; everything below is a fallback used only when it returns
        // null.
        var p = Birth.ensure(player);
        if (p != null) return p;
        if (!Missions.active(player.method_5682())) return null;
        var existing = player.getAttached(SurvivalModule.PROGRESS);
        if (existing != null) return existing;
        var technique = Techniques.of(player);
        if (technique == null) return null;
        // The synthesized progress is marked as coming from "command", is already awakened, and
        // records the current technique id as innate.
        var p2 = new Progress();
        p2.src = "command";
        p2.awakened = true;
        p2.innate = technique.id().toString();
        player.setAttached(SurvivalModule.PROGRESS, p2);
        return p2;
    }

    /** 覚醒済みか（進度があり、術式を実際に持っていること）。 */
    public static boolean awakened(class_3222 p, @Nullable Progress pr) {
        // Returns true only when pr is non-null and Techniques.of finds a technique for the player
        // now; the awakened flag alone never decides the result.
        return pr != null && (pr.awakened || Techniques.of(p) != null) && Techniques.of(p) != null;
    }

    /** 端末をインベントリのどこかに持っているか。 */
    public static boolean has(class_1657 player) {
        var inv = player.method_31548();
        // Scans every slot of the inventory, not only the hotbar.
        for (int i = 0; i < inv.method_5439(); i++) if (inv.method_5438(i).method_31574(ITEM)) return true;
        return false;
    }

    /**
     * 任務中に生きていて観戦者でなく、覚醒済みでまだ端末を受け取っていなければ交付する
     * （交付済み旗があるので何度呼んでもよい）。
     */
    public static void check(class_3222 player) {
        if (!Missions.active(player.method_5682()) || !player.method_5805() || player.method_7325()) return;
        var pr = progress(player);
        // The term flag makes issuing happen once; reissue and afterRespawn both rely on it to
        // avoid duplicates.
        if (pr == null || pr.term || !awakened(player, pr)) return;
        // The flag is set before the item is handed over, so a nested or repeated check cannot
        // issue twice.
        pr.term = true;
        give(player);
        player.method_7353(class_2561.method_43471("msg.quatero.msn.terminal.given"), false);
        player.method_7353(class_2561.method_43471("msg.quatero.msn.terminal.gojo"), false);
        player.method_17356(S_RECEIVE, class_3419.field_15248, 0.8f, 1.0f);
        Quatero.LOG.info("{} \u306b\u7aef\u672b\u3092\u6e21\u3057\u305f", player.method_5477().getString());
    }

    /** 端末を手渡す（入らなければ足元に落とす）。 */
    static void give(class_3222 player) {
        var terminal = new class_1799(ITEM);
        player.method_31548().method_7398(terminal);
    }

    /**
     * 再交付。任務中で覚醒済み、端末を持っておらず、今日まだ再交付していないときだけ渡す。
     *
     * @param reason 拒否時にクライアントへ返す理由
     * @return 渡したら true
     */
    public static boolean reissue(class_3222 player, List<class_2561> reason) {
        // Conditions are tested in a fixed order and the first failure adds exactly one reason;
        // for example, a player who already holds a terminal is refused with "have" even if
        // today's reissue was used.
        if (!Missions.active(player.method_5682())) {
            reason.add(class_2561.method_43471("msn.quatero.refuse.off")); return false;
        }
        var pr = progress(player);
        if (pr == null || !awakened(player, pr)) {
            reason.add(class_2561.method_43471("msn.quatero.refuse.not_awakened")); return false;
        }
        if (has(player)) {
            reason.add(class_2561.method_43471("msg.quatero.msn.terminal.have")); return false;
        }
        // If tday is 12 and the current day is 12, the request is refused; on day 13 the terminal
        // is given and tday becomes 13.
        long now = Board.day(player.method_5682());
        if (pr.tday == now) {
            reason.add(class_2561.method_43471("msg.quatero.msn.terminal.today")); return false;
        }
        pr.tday = now;
        // Setting term here also stops a later check() from handing over a second terminal.
        pr.term = true;
        give(player);
        return true;
    }

    /** 端末をインベントリから抜いて進度に預ける（死んでも失わないように）。 */
    public static void keep(class_1657 player) {
        // Does nothing for a player that is not a class_3222 or has no server.
        if (!(player instanceof class_3222 sp) || sp.method_5682() == null) return;
        var inv = sp.method_31548();
        var moved = new ArrayList<class_1799>();
        for (int i = 0; i < inv.method_5439(); i++) {
            var stack = inv.method_5438(i);
            if (!stack.method_31574(ITEM)) continue;
            moved.add(stack.method_7972());
            // The slot is set to class_1799.field_8037 only after method_7972 of its stack has
            // been collected.
            inv.method_5447(i, class_1799.field_8037);
        }
        if (moved.isEmpty()) return;
        var pr = sp.getAttached(SurvivalModule.PROGRESS);
        // A Progress is created if none is attached, so even a player without progress keeps the
        // terminal.
        if (pr == null) sp.setAttached(SurvivalModule.PROGRESS, pr = new Progress());
        // Stacks are appended, so several keep calls before a respawn add up in pr.keep.
        pr.keep.addAll(moved);
        Quatero.LOG.info("{} \u306e\u7aef\u672b\u3092\u9810\u3051\u305f\uff08\u6b7b\u3093\u3067\u3082\u5931\u308f\u306a\u3044\uff09", sp.method_5477().getString());
    }

    /** リスポーン後：預かった端末を戻し、{@link #check} で未交付なら交付する。 */
    public static void afterRespawn(class_3222 player) {
        var pr = player.getAttached(SurvivalModule.PROGRESS);
        if (pr != null && !pr.keep.isEmpty()) {
            // The list is snapshotted and emptied before the stacks are inserted, so each held
            // terminal is handed back once.
            var toGive = new ArrayList<class_1799>(pr.keep);
            pr.keep.clear();
            for (var stack : toGive) player.method_31548().method_7398(stack);
        }
        // Runs after the return step; because term is usually already set, check issues nothing
        // new, and it only gives a first terminal to a player who never received one.
        check(player);
    }
}
