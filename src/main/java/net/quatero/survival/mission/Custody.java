/*
 * Holds the belongings of a player who leaves mid-mission in persistent custody. take copies the
 * non-Terminal stacks into a CustodyRec in SurvivalState, saves, and then empties those slots.
 * onJoin gives the stored copies back on reconnect, or only sends a message if the record was
 * marked lost. lose drops the stored stacks in the mission plot with an owner tag, and replaces
 * the record with an empty one marked lost. Each of these paths calls saveNow after changing
 * custody.
 */
package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.quatero.Quatero;
import net.quatero.survival.SurvivalState;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1928;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * 戦いの最中に切断したプレイヤーの持ち物の預かり。
 * <ul>
 *   <li>{@link #take}——切断時に持ち物（端末を除く）を {@link SurvivalState} へ移す。
 *       {@code keepInventory} 下では何もしない。</li>
 *   <li>{@link #onJoin}——再接続時に預かりを返す。失われていれば知らせるだけ。</li>
 *   <li>{@link #lose}——戻らなかった場合、持ち物を区画に落として失われた扱いにする。</li>
 * </ul>
 */
public final class Custody {

    private Custody() {
    }

    /**
     * Returns the indexes of every non-empty slot except those matching Terminal.ITEM, so the
     * terminal stays with the player.
     */
    private static List<Integer> slots(class_1661 inv) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (!s.method_7960() && !s.method_31574(Terminal.ITEM)) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * プレイヤーの持ち物を預かりへ移す。移したら true。
     */
    static boolean take(MinecraftServer server, Mission m, class_3222 player) {
        // With this game rule on, nothing is taken and the method returns false.
        if (server.method_3767().method_8355(class_1928.field_19389)) {
            return false;
        }
        // 開いている画面を閉じてから持ち物を移す。
        player.field_7512.method_7595(player);
        // Closes the player's own inventory screen too when a different screen was open, so both
        // get closed before the slots are read.
        if (player.field_7512 != player.field_7498) {
            player.field_7498.method_7595(player);
        }
        class_1661 inv = player.method_31548();
        List<Integer> slots = slots(inv);
        // No eligible items means no record is written and the result is false.
        if (slots.isEmpty()) {
            return false;
        }
        List<class_1799> items = new ArrayList<>();
        for (int i : slots) {
            // Copies are stored, so the record does not share stack objects with the inventory
            // that gets cleared below.
            items.add(inv.method_5438(i).method_7972());
        }
        SurvivalState state = SurvivalState.get(server);
        state.putCustody(new SurvivalState.CustodyRec(
                player.method_5845(), m.id.toString(), player.method_51469().method_27983().method_29177().toString(),
                player.method_23317(), player.method_23318(), player.method_23321(), items, false));
        state.saveNow(server); // 持ち物を消す前に保存する
        // The slots are emptied only after the save that comes before, and the same index list is
        // used, so exactly the recorded slots are cleared.
        for (int i : slots) {
            inv.method_5447(i, class_1799.field_8037);
        }
        Quatero.LOG.info("{}：戦いの最中に切断した {} の持ち物 {} 枠を預かりへ移した",
                m, player.method_5477().getString(), items.size());
        return true;
    }

    /**
     * 再接続時に預かりを返す。
     */
    public static void onJoin(class_3222 player) {
        MinecraftServer server = player.method_5682();
        // A player with no server has nothing to give back.
        if (server == null) {
            return;
        }
        SurvivalState state = SurvivalState.get(server);
        List<SurvivalState.CustodyRec> mine = state.takeCustody(player.method_5845());
        if (mine.isEmpty()) {
            return;
        }
        for (SurvivalState.CustodyRec rec : mine) {
            // A lost record carries an empty item list, so it only triggers a message.
            if (rec.lost()) {
                // 持ち物は区画に落とされた後なので、知らせるだけ。
                player.method_7353(class_2561.method_43471("msg.quatero.msn.custodyLost"), false);
                continue;
            }
            for (class_1799 stack : rec.items()) {
                // Each stored stack goes back as a fresh copy.
                player.method_31548().method_7398(stack.method_7972());
            }
            player.method_7353(class_2561.method_43471("msg.quatero.msn.custodyBack"), false);
            Quatero.LOG.info("{} の預かり {} 枠を返した", player.method_5477().getString(), rec.items().size());
        }
        // Saves once, after all records are handled, so the persisted custody reflects what
        // takeCustody changed.
        state.saveNow(server);
    }

    /**
     * 切断したまま戻らなかったメンバーの預かりを区画に落とし、失われた扱いにする。
     * 落とした品があれば true。
     */
    static boolean lose(MinecraftServer server, Mission m, Mission.Member member) {
        SurvivalState state = SurvivalState.get(server);
        SurvivalState.CustodyRec rec = state.custodyOf(member.id.toString(), m.id.toString());
        class_3218 world = server.method_3847(Plots.WORLD);
        // No record, a record already marked lost, or a missing world means nothing is dropped.
        if (rec == null || rec.lost() || world == null) {
            return false;
        }
        class_243 at;
        // The disconnect position is used only if it was in the plot world; otherwise the landing
        // spot near the entry is used, and anything outside the plot falls back to the entry.
        if (rec.dim().equals(Plots.WORLD.method_29177().toString())) {
            // 切断した場所が同じワールドならその足元。
            at = new class_243(rec.x(), rec.y() + 0.3, rec.z());
        } else {
            // それ以外は入口付近の着地点。
            at = Drops.landing(world, m, m.entryPos()).method_1031(0, 0.3, 0);
        }
        // 区画の外なら入口へ。
        if (!m.plot.contains(at)) {
            at = m.entryPos().method_1031(0, 0.3, 0);
        }
        // Every drop carries the member, mission and optional return info, so later code can tell
        // whose drop it is.
        Drops.Tag owner = new Drops.Tag(member.id.toString(), m.id.toString(), Optional.ofNullable(member.ret));
        int n = 0;
        for (class_1799 stack : rec.items()) {
            if (stack.method_7960() || class_1890.method_8221(stack)) {
                continue; // 縛り装備は落とさない
            }
            // Each stack lands at a random offset of -0.3..0.3 on x and z, because (random - 0.5)
            // * 0.6 spans that range, so the items don't stack on one point.
            class_1542 e = new class_1542(world,
                    at.field_1352 + (world.field_9229.method_43058() - 0.5) * 0.6, at.field_1351,
                    at.field_1350 + (world.field_9229.method_43058() - 0.5) * 0.6,
                    stack.method_7972());
            e.setAttached(Drops.TAG, owner);
            world.method_8649(e);
            n++;
        }
        // The replacement record keeps the position but has no items and is marked lost, so a
        // second call returns false and onJoin only sends the message.
        state.putCustody(new SurvivalState.CustodyRec(
                rec.uuid(), rec.mission(), rec.dim(), rec.x(), rec.y(), rec.z(), List.of(), true));
        state.saveNow(server);
        Quatero.LOG.info("{}：{} は戦いの最中に切断して戻らなかった（倒れたのと同じ。持ち物 {} 個を区画に落とした）",
                m, member.id, n);
        // True only if at least one stack was actually dropped; an all-skipped record still
        // becomes lost.
        return n > 0;
    }
}
