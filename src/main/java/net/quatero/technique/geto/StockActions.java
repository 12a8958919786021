/*
 * Handles the stock panel on the server. init registers the receiver that decodes a panel action
 * and replays it on the server thread through playerAct, which gates opening on FightMode and then
 * calls act. act looks up the caster's State and Stock and applies one action: open, select, lock,
 * release, recall, sort or keep. It then reports any refusal and pushes a fresh StockView plus a
 * technique sync. release and recallOne move orbs out of the stock or back from the field, and
 * both refuse while inCombat reports a recent hit.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.quatero.Net;
import net.quatero.combat.FbBreak;
import net.quatero.combat.FightMode;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/* 服务端库存面板动作：收包、分派动作、放生与召回。 */
public final class StockActions {
	private StockActions() {
	}

	static GetoConfig cfg() {
		return GetoModule.CONFIG;
	}

	/** 注册 GetoNet.STOCK_ACT 的服务端收包：byte act，再按 act 追加 serial / 种 id / 排序档。 */
	static void init() {
		// After the act byte the payload holds a long serial for acts 2, 3, 4 and 6, a string of
		// at most 256 chars for act 1, a sort byte for act 5, and nothing otherwise. The receiver
		// runs on the network thread, so the buffer is read here and the action itself is handed
		// to server.execute.
		ServerPlayNetworking.registerGlobalReceiver(GetoNet.STOCK_ACT, (server, player, handler, buf, rs) -> {
			byte act0 = buf.readByte();
			long serial = act0 == 2 || act0 == 6 || act0 == 3 || act0 == 4 ? buf.readLong() : 0L; // 2=锁 6=留存 3=放生 4=召回
			String kind = act0 == 1 ? buf.method_10800(256) : ""; // 选中的种 id
			byte sort = act0 == 5 ? buf.readByte() : 0; // 面板排序档
			int act = act0;
			server.execute(() -> playerAct(player, act, serial, kind, sort));
		});
	}

	/** 玩家发起的动作；开面板（act 0）需先处于战斗形态。 */
	public static SpiritTechnique.Refuse playerAct(class_3222 p, int act, long serial, String kind, int sort) {
		// Only opening needs fight mode. A refusal here returns null rather than a Refuse value
		// and skips the panel update.
		if (act == 0 && !FightMode.armed(p)) {
			FightMode.refuse(p);
			return null;
		}
		return act(p, act, serial, kind, sort);
	}

	/** 最近一次受伤未超过 screenCombatTicks 即视为战斗中。 */
	public static boolean inCombat(class_1309 self) {
		// The window is in ticks: with lastHurt 1000, now 1150 and a 200-tick window, 150 < 200,
		// so the caster is in combat. A window of 0 or less disables the check, and a caster
		// without State is never in combat.
		int win = FbBreak.on("csm") ? 200 : cfg().screenCombatTicks;
		if (win <= 0) {
			return false;
		}
		SpiritTechnique.State st = SpiritTechnique.peek(self);
		return st != null && SpiritTechnique.now(self) - st.lastHurt < win;
	}

	/** 在服务端执行面板动作，返回拒绝原因；失败时提示拒绝，其余动作后刷新面板并同步。 */
	public static SpiritTechnique.Refuse act(class_3222 p, int act, long serial, String kind, int sort) {
		// Casters who have another technique or are dead get NOT_CURSE, with no refusal message
		// and no resync.
		if (Techniques.of(p) != SpiritTechnique.INSTANCE || !p.method_5805()) {
			return SpiritTechnique.Refuse.NOT_CURSE;
		}
		SpiritTechnique.State st = SpiritTechnique.state(p);
		Stock stock = SpiritTechnique.stock(p);
		SpiritTechnique.Refuse fail = SpiritTechnique.Refuse.NONE;
		switch (act) {
			// A successful open returns early, so send(p, true) is its only update. A COMBAT
			// refusal goes on to the common path below.
			case 0 -> {
				if (inCombat(p)) {
					fail = SpiritTechnique.Refuse.COMBAT;
				} else {
					st.screenOpens++;
					send(p, true);
					SpiritTechnique.play(p, GetoModule.S_UI_OPEN, 0.7f, 1f);
					return fail;
				}
			}
			case 1 -> {
				// An unparsable id gives null and counts as EMPTY, as does a kind that is not
				// currently selectable.
				class_2960 want = class_2960.method_12829(kind);
				if (want != null && stock.kindsSelectable().contains(want)) {
					stock.selected = want;
				} else {
					fail = SpiritTechnique.Refuse.EMPTY;
				}
			}
			case 2 -> {
				Stock.Orb o = stock.bySerial(serial);
				if (o != null) {
					// Toggles the lock; the sound pitch tells the two states apart.
					o.locked = !o.locked;
					SpiritTechnique.play(p, GetoModule.S_UI_LOCK, 0.6f, o.locked ? 0.9f : 1.2f);
				} else {
					fail = SpiritTechnique.Refuse.EMPTY;
				}
			}
			case 3 -> fail = release(p, st, stock, serial);
			case 4 -> fail = recallOne(p, st, stock, serial);
			// 面板排序档
			case 5 -> stock.sort = sort == 1 ? 1 : 0;
			// 切换留存
			case 6 -> {
				Stock.Orb o = stock.bySerial(serial);
				if (o == null) {
					fail = SpiritTechnique.Refuse.EMPTY;
				} else {
					o.kept = !o.kept;
					// Keeping an orb can make its kind unselectable, so the selection is repaired
					// right away.
					stock.fixSelection();
					SpiritTechnique.play(p, GetoModule.S_UI_LOCK, 0.6f, o.kept ? 0.75f : 1.35f);
				}
			}
			// Unknown act codes are refused as BUSY.
			default -> fail = SpiritTechnique.Refuse.BUSY;
		}
		if (fail != SpiritTechnique.Refuse.NONE) {
			SpiritTechnique.refuse(p, st, fail, null);
		}
		// Reached by every action except a successful open. The panel is resent with open=false
		// and the technique state is synced, even after a refusal.
		send(p, false);
		Techniques.sync(p); // 立刻同步术式状态
		return fail;
	}

	public static void send(class_3222 p, boolean open) {
		Stock s = SpiritTechnique.stock(p);
		// Repairs the selection before snapshotting, so the panel never shows a kind that is no
		// longer selectable.
		s.fixSelection();
		Net.send(p, GetoNet.STOCK, b -> StockView.write(b, open, s, s.weight(), SpiritTechnique.capacity(p),
				s.outCount(), SpiritTechnique.maxOut(p), cfg().releaseHoldTicks));
	}

	/** 放生：把球移出库存，并在施术者面前生成对应的实体。 */
	static SpiritTechnique.Refuse release(class_1309 self, SpiritTechnique.State st, Stock stock, long serial) {
		// Checks run in this order: missing (EMPTY), out (BUSY), in combat (COMBAT). The orb is
		// removed before spawning, so an unresolved kind or a non-server world drops it with no
		// entity.
		Stock.Orb o = stock.bySerial(serial);
		if (o == null) {
			return SpiritTechnique.Refuse.EMPTY;
		}
		if (o.out) {
			return SpiritTechnique.Refuse.BUSY;
		}
		if (inCombat(self)) {
			return SpiritTechnique.Refuse.COMBAT;
		}
		stock.orbs.remove(o);
		stock.fixSelection();
		st.released++;
		Spirits.Kind k = o.spec();
		if (k != null && self.method_37908() instanceof class_3218 sw) {
			// The spawn point is 2.5 blocks ahead along the caster's yaw, snapped by
			// SpiritTechnique.ground.
			class_243 fwd = class_243.method_1030(0, self.method_36454()).method_1021(2.5);
			class_243 base = class_243.method_24955(SpiritTechnique.ground(self,
					class_2338.method_49637(self.method_23317() + fwd.field_1352, self.method_23318(),
							self.method_23321() + fwd.field_1350)));
			for (int i = 0; i < Math.max(1, o.count); i++) {
				class_1297 e = k.type().method_5883(sw);
				if (e instanceof class_1308 m) {
					// The first mob stands on the base. Each later mob i sits 0.6 blocks out at an
					// angle of i*2.4 radians and 0.3 higher; for example, i=1 lands at about
					// (-0.44, 0.3, 0.41). Every mob's yaw is turned 180 degrees from the caster's.
					m.method_5808(base.field_1352 + (i == 0 ? 0 : Math.cos(i * 2.4) * 0.6), base.field_1351 + (i == 0 ? 0 : 0.3),
							base.field_1350 + (i == 0 ? 0 : Math.sin(i * 2.4) * 0.6), self.method_36454() + 180, 0);
					// Health scales with the orb's hp and is never below 1: max health 20 and hp
					// 0.3 give 6.
					m.method_6033(Math.max(1f, m.method_6063() * o.hp));
					sw.method_8649(m);
					// When Techniques.canAffect allows it, the freed mob is given the caster as
					// its target.
					if (Techniques.canAffect(m, self, false)) {
						m.method_5980(self);
					}
				} else if (e != null) {
					// Entities that are not mobs are discarded instead of being added to the
					// world.
					e.method_31472();
				}
			}
			GetoNet.fx(self, GetoNet.FX_RELEASED, b -> {
				GetoNet.pos(b, base);
				b.method_10814(k.id().toString());
			});
			sw.method_43128(null, base.field_1352, base.field_1351, base.field_1350, GetoModule.S_RELEASE, class_3419.field_15248, 1f, 1f);
			SpiritTechnique.actionbar(self, class_2561.method_43469("msg.quatero.csm.released", class_2561.method_43471(k.type().method_5882())));
		}
		return SpiritTechnique.Refuse.NONE;
	}

	/** 召回一只在场（非游行）的式神；战斗中拒绝。存活个体的平均 hp 写回球，已死的个体从只数中扣除。 */
	static SpiritTechnique.Refuse recallOne(class_1309 self, SpiritTechnique.State st, Stock stock, long serial) {
		Stock.Orb o = stock.bySerial(serial);
		// Parade orbs, and orbs that are not out, are refused as EMPTY.
		if (o == null || !o.out || o.parade) {
			return SpiritTechnique.Refuse.EMPTY;
		}
		if (inCombat(self)) {
			return SpiritTechnique.Refuse.COMBAT;
		}
		List<class_1308> list = st.out.remove(serial);
		float hp = 0;
		int n = 0;
		if (list != null) {
			// Iterates a copy of the list while discarding. Live mobs add their health fraction
			// and are removed with a recall effect. Dead ones lower count. Mobs that are alive but
			// already removed add nothing. Three mobs with one dead and two at 0.6 and 0.8 leave
			// count 2 and hp 0.7.
			for (class_1308 m : new ArrayList<>(list)) {
				if (m.method_5805() && !m.method_31481()) {
					hp += m.method_6032() / Math.max(1f, m.method_6063());
					n++;
					class_243 pos = m.method_5829().method_1005();
					GetoNet.fx(self, GetoNet.FX_RECALL, b -> GetoNet.pos(b, pos));
					m.method_31472();
				} else if (!m.method_5805()) {
					o.count--;
				}
			}
		}
		// With no live mob the previous hp stays; otherwise the new hp is floored at 0.05.
		if (n > 0) {
			o.hp = Math.max(0.05f, hp / n);
		}
		o.out = false;
		SpiritTechnique.returned(self, o);
		o.free = false;
		// An orb whose mobs all died leaves the stock.
		if (o.count <= 0) {
			stock.orbs.remove(o);
		}
		SpiritTechnique.play(self, GetoModule.S_RECALL, 0.8f, 1.1f);
		return SpiritTechnique.Refuse.NONE;
	}

	/** State.out 中当前在场的球序号列表。 */
	public static List<Long> outSerials(SpiritTechnique.State st) {
		// Returns serials in the map's iteration order, whether or not the stock still has a
		// matching orb.
		List<Long> ids = new ArrayList<>();
		for (Map.Entry<Long, List<class_1308>> e : st.out.entrySet()) {
			ids.add(e.getKey());
		}
		return ids;
	}

}
