/*
 * Marks items dropped during a mission with an owner, a mission id and an optional return point,
 * and moves mission loot between worlds. onDeath tags the fresh item drops that fresh() finds and,
 * when the death happens inside the mission's domain, carries the items and orbs to the plot
 * world. dropAll empties a living player's inventory into the plot world with the same kind of
 * tag. landing() picks the standing spot that both of these use. onLift later finds tagged items
 * in the plot area, strips the tag and sends each item to its owner's return point, unless the
 * MISSION_ITEM_LOSS rule is on.
 */
package net.quatero.survival.mission;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * 任務中に落ちた物に持ち主・任務・戻り先を {@link #TAG} として刻み、区画へ移したり
 * 持ち主の戻り先へ返したりする。
 */
public final class Drops {
    private Drops() {}

    /** 落とし物の刻印: 持ち主の UUID 文字列・任務 ID・戻り先 */
    public record Tag(String owner, String mission, Optional<DomainManager.Return> ret) {
        /**
         * owner and mission decode to empty strings when absent, and ret stays an Optional, so
         * data without these fields decodes instead of failing.
         */
        public static final Codec<Tag> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("owner", "").forGetter(Tag::owner),
                Codec.STRING.optionalFieldOf("mission", "").forGetter(Tag::mission),
                DomainManager.Return.CODEC.optionalFieldOf("ret").forGetter(Tag::ret)
        ).apply(i, Tag::new));
    }

    /** 落とし物に付ける永続アタッチメント */
    public static final AttachmentType<Tag> TAG = AttachmentRegistry.createPersistent(
            Quatero.id("msn_drop"), Tag.CODEC);

    /**
     * The body is empty; calling it forces this class to initialize, which registers TAG.
     */
    public static void init() {
    }

    /** pos の周りで落ちたばかりの未刻印アイテムと経験値オーブ */
    static List<class_1297> fresh(class_3218 level, class_243 pos) {
        // Expanding a zero-size box by 3 on each axis gives a 6-block cube centred on pos.
        class_238 box = new class_238(pos, pos).method_1009(3, 3, 3);
        // && binds tighter than ||, so the untagged check applies to items only. Orbs match on
        // field_6012 alone, and each kind must report at most 1 to count.
        return level.method_8390(class_1297.class, box, e ->
                e instanceof class_1542 item && item.method_6985() <= 1 && item.getAttached(TAG) == null
                        || e instanceof class_1303 orb && orb.field_6012 <= 1);
    }

    /**
     * 死亡時に落ちたアイテムへ刻印を入れ、任務中の領域で倒れたなら落とし物を区画の歩行面へ移す。
     * @param player 死んだプレイヤー
     * @param mission 参加中の任務
     * @return 見つかった落とし物(経験値オーブを含む)の数
     */
    static int onDeath(class_3222 player, Mission mission) {
        class_3218 level = player.method_51469();
        Mission.Member m = mission.member(player.method_5667());
        // A player who is not listed as a member still gets a tag, with an empty ret.
        net.quatero.domain.DomainManager.Return r = m == null ? null : m.ret;
        Tag tag = new Tag(player.method_5845(), mission.id.toString(), Optional.ofNullable(r));
        List<class_1297> drops = fresh(level, player.method_19538());
        for (class_1297 e : drops) {
            // Only item entities get the tag; orbs are moved below but stay untagged, so onLift
            // never returns them.
            if (e instanceof class_1542) {
                e.setAttached(TAG, tag);
            }
        }
        // 任務中の領域で倒れたなら、落とし物を区画の歩行面へ移す
        if (level.method_27983() == net.quatero.domain.DomainManager.WORLD
                && Missions.inDomainOf(player, mission)) {
            net.quatero.domain.DomainManager.Domain domain = net.quatero.domain.DomainManager.of(player);
            class_3218 plots = player.method_5682().method_3847(net.quatero.survival.mission.Plots.WORLD);
            if (domain != null && plots != null) {
                // Everything lands around the walkable spot nearest the domain centre, each drop
                // with its own random horizontal offset in [-0.3, 0.3) and 0.3 above it.
                class_243 pos = landing(plots, mission, domain.center);
                for (class_1297 e : drops) {
                    net.quatero.survival.mission.Plots.teleport(e, plots,
                            pos.method_1031((plots.field_9229.method_43058() - 0.5) * 0.6, 0.3,
                                    (plots.field_9229.method_43058() - 0.5) * 0.6), 0f, 0f);
                }
                Quatero.LOG.info("{}：{} が任務の中の領域で倒れた。落とし物 {} 個をすぐ区画へ移した",
                        mission, player.method_5477().getString(), drops.size());
            }
        }
        // The count includes orbs and is the same whether or not the move happened.
        return drops.size();
    }

    /**
     * インベントリの中身を刻印付きで区画に落とす。Terminal.ITEM は残し、消滅の呪い付きは落とさず消す。
     * keepInventory が有効なら何もしない。
     * @return 落とした数
     */
    static int dropAll(class_3222 player, Mission m) {
        net.minecraft.server.MinecraftServer server = player.method_5682();
        class_3218 plots = server == null ? null : server.method_3847(net.quatero.survival.mission.Plots.WORLD);
        // Returns 0 without touching the inventory when the plot world is absent or the
        // field_19389 rule is on.
        if (plots == null || server.method_3767().method_8355(class_1928.field_19389)) {
            return 0;
        }
        // 開いている画面を閉じ、カーソル上などの物をインベントリへ戻す
        player.field_7512.method_7595(player);
        if (player.field_7512 != player.field_7498) {
            player.field_7498.method_7595(player);
        }
        // 歩行面が区画の外なら入口へ落とす
        class_243 spot = landing(plots, m, player.method_19538());
        // landing() can return the player's own coordinates when it finds no walkable cell, so any
        // spot outside the plot falls back to entryPos().
        if (!m.plot.contains(spot)) {
            spot = m.entryPos();
        }
        Mission.Member mem = m.member(player.method_5667());
        Tag into = new Tag(player.method_5845(), m.id.toString(), Optional.ofNullable(mem == null ? null : mem.ret));
        int left = 0;
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (s.method_7960() || s.method_31574(Terminal.ITEM)) {
                continue;
            }
            // The slot is cleared before the curse check, so cursed stacks leave the inventory as
            // well, even though they are not dropped.
            inv.method_5447(i, class_1799.field_8037);
            if (class_1890.method_8221(s)) {
                continue; // 消滅の呪い付きは落とさない
            }
            // Each stack spawns at spot with its own random horizontal offset in [-0.3, 0.3) and
            // 0.3 above it.
            class_1542 drop = new class_1542(plots, spot.field_1352 + (plots.field_9229.method_43058() - 0.5) * 0.6,
                    spot.field_1351 + 0.3, spot.field_1350 + (plots.field_9229.method_43058() - 0.5) * 0.6, s);
            drop.method_6988();
            drop.setAttached(TAG, into);
            plots.method_8649(drop);
            left++;
        }
        return left;
    }

    /** 区画で物を置く歩行面の位置。Walkable が無いか見つからなければ near のまま */
    static class_243 landing(class_3218 plots, Mission m, class_243 near) {
        // When a block is found, standAt turns it into a standing position in the plot world.
        Walkable pass = m.plot.walk;
        if (pass != null) {
            class_2338 b = pass.nearest(near);
            if (b != null) {
                return Walkable.standAt(plots, b);
            }
        }
        return near;
    }

    /**
     * {@code jjkMissionItemLoss} が false のとき、区画内にあるこの任務の刻印付き落とし物から刻印を外し、
     * 持ち主の戻り先へ返す。
     * @return 返した数
     */
    static int onLift(net.minecraft.server.MinecraftServer server, class_3218 level, Mission sub) {
        // The rule being on means items are lost, so nothing is returned.
        if (server.method_3767().method_8355(net.quatero.survival.SurvivalModule.MISSION_ITEM_LOSS)) {
            return 0;
        }
        int n = 0;
        // Items are matched by the mission id string stored in their tag, so items tagged by other
        // missions in the same area are left alone.
        for (class_1542 item : level.method_8390(class_1542.class, sub.plot.area(), e -> {
            Tag t = e.getAttached(TAG);
            return t != null && t.mission().equals(sub.id.toString());
        })) {
            Tag tag = item.getAttached(TAG);
            // 戻り先のディメンション。無いか使えなければ主世界
            class_3218 home = tag.ret().map(r -> net.quatero.survival.mission.Plots.world(server, r.dim())).orElse(null);
            // A return world that Plots.outside rejects is replaced by method_30002's world, but
            // target below still uses ret's coordinates when ret is present.
            if (home == null || !net.quatero.survival.mission.Plots.outside(home)) {
                home = server.method_30002();
            }
            // 戻り先の座標。無ければ主世界のスポーン地点
            class_243 target = tag.ret().map(r -> new class_243(r.x(), r.y() + 0.2d, r.z()))
                    .orElse(class_243.method_24955(server.method_30002().method_43126()));
            // The tag is removed before teleporting, so an item that has been returned no longer
            // matches the filter in a later onLift.
            item.removeAttached(TAG);
            // A negative returnSafeRadius is clamped to 0.
            class_243 safe = net.quatero.survival.mission.Plots.safeNear(home, item, target,
                    Math.max(0, Missions.CONFIG.returnSafeRadius));
            // 安全な位置が無ければスポーン地点へ
            if (safe == null) {
                net.quatero.survival.mission.Plots.Target to = net.quatero.survival.mission.Plots.spawnTarget(server, item);
                home = to.world();
                safe = to.pos();
            }
            net.quatero.survival.mission.Plots.teleport(item, home, safe, 0f, 0f);
            n++;
        }
        if (n > 0) {
            Quatero.LOG.info("{}：jjkMissionItemLoss が false なので、落とし物 {} 個を持ち主の入った所へ返した", sub, n);
        }
        return n;
    }
}
