/*
 * Packs the curse-spirit technique's HUD snapshot into a packet buffer on the server and unpacks
 * it into Data on the client. write gathers values from the caster, the technique State and the
 * Stock: capacity and counts, the live out-summons, parade timers, the Uzumaki charge and the feed
 * totals. read consumes those values in exactly the same order and with the same widths, so any
 * field added, removed or reordered in one method must be mirrored in the other. grade(Data) turns
 * the received grade byte back into an enum value.
 */
package net.quatero.technique.geto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quatero.jujutsu.Spirits;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_3532;

/* 术式 HUD 同步：服务端 write 写包，客户端 read 读回 Data。 */
public final class GetoSync {
	private GetoSync() {
	}

	/**
	 * Calls fixSelection first so the selected kind, its stock count and its best hp all describe
	 * a kind that is still selectable. Health values are sent as whole percentages clamped to
	 * 0..100, e.g. an orb hp of 0.734 becomes 73.
	 */
	static void write(class_1309 caster, SpiritTechnique.State st, Stock stock, class_2540 buf) {
		stock.fixSelection();
		Spirits.Grade g = SpiritTechnique.grade(caster);
		buf.writeByte(g.ordinal());
		buf.method_10814(stock.selected == null ? "" : stock.selected.toString());
		buf.method_10804(stock.countInStock(stock.selected));
		Stock.Orb best = stock.best(stock.selected);
		buf.writeByte(best == null ? 0 : class_3532.method_15340(Math.round(best.hp * 100), 0, 100));
		buf.method_10804(stock.weight());
		buf.method_10804(SpiritTechnique.capacity(caster));
		buf.writeByte(stock.outCount());
		buf.writeByte(SpiritTechnique.maxOut(caster));
		buf.method_10804(stock.outWeight());
		buf.method_10804(SpiritTechnique.outShare(caster));
		// 在场式神，最多写 6 个
		List<Stock.Orb> outShown = new ArrayList<>();
		// Walks st.out in map order and skips serials that have no matching orb in the stock.
		// Additions stop after six, so at most six entries are written.
		for (Map.Entry<Long, List<class_1308>> e : st.out.entrySet()) {
			Stock.Orb o = stock.bySerial(e.getKey());
			if (o != null && outShown.size() < 6) {
				outShown.add(o);
			}
		}
		buf.writeByte(outShown.size());
		for (Stock.Orb o : outShown) {
			List<class_1308> list = st.out.get(o.serial);
			float hpSum = 0;
			int left = 0;
			if (list != null) {
				for (class_1308 m : list) {
					if (m.method_5805()) {
						// Each live mob adds its health fraction, with max health floored at 1 so
						// the division cannot be by zero. Mobs at 10/20 and 20/20 sum to 1.5,
						// which averages over left=2 to 0.75 and is sent as 75. With no live mobs
						// the orb's stored hp is sent instead.
						hpSum += m.method_6032() / Math.max(1f, m.method_6063());
						left++;
					}
				}
			}
			buf.method_10814(o.kind.toString());
			buf.writeByte(class_3532.method_15340(Math.round((left == 0 ? o.hp : hpSum / left) * 100), 0, 100));
			// Capped at 127 so the signed byte read back on the client stays non-negative.
			buf.writeByte(Math.min(127, left));
			buf.writeBoolean(o.parade);
		}
		buf.method_10804(Math.max(0, st.paradeLeft));
		// Remaining cooldown in ticks, floored at 0: a paradeReady of 1200 at now 1100 sends 100.
		buf.method_10804((int) Math.max(0, st.paradeReady - SpiritTechnique.now(caster)));
		buf.method_10804(st.paradeSignT);
		// -1 marks that there is no grip; otherwise the grip timer is sent.
		buf.method_10804(st.grip == null ? -1 : st.gripT);
		buf.method_10804(st.summonT);
		buf.writeByte(st.refuse.ordinal());
		// Ticks since the last refusal, capped at 255 before the int cast, so an age of 10000 is
		// sent as 255.
		buf.method_10804((int) Math.min(255, SpiritTechnique.now(caster) - st.refuseAt));
		buf.method_10804(stock.orbs.size());
		buf.method_10804(stock.kindsInStock().size());
		// 漩涡充能状态
		Uzumaki.Charge uz = st.uzu;
		buf.method_10804(uz.t);
		buf.method_10804(uz.releaseT);
		buf.method_10804(uz.fed.size());
		buf.method_10804(uz.points);
		buf.writeBoolean(uz.extract());
		buf.method_10804((int) Math.max(0, uz.ready - SpiritTechnique.now(caster)));
		// 可投喂的数量 / 点数合计，以及锁定的球数
		List<Stock.Orb> feed = Uzumaki.feedOrder(stock);
		int feedP = 0;
		int locked = 0;
		for (Stock.Orb o : feed) {
			feedP += o.points();
		}
		for (Stock.Orb o : stock.orbs) {
			if (o.locked) {
				locked++;
			}
		}
		buf.method_10804(feed.size());
		buf.method_10804(feedP);
		buf.method_10804(locked);
	}

	/**
	 * Client-side copy of one snapshot, filled by read in write's order. The -1 and 255 defaults
	 * only show on a Data that was never read into.
	 */
	public static final class Data {
		public int grade;
		public String selected = "";
		public int selCount;
		public int selHp;
		public int weight;
		public int cap;
		public int outCount;
		public int maxOut;
		public int outWeight;
		public int outShare;
		public final List<String> outKind = new ArrayList<>();
		public final List<Integer> outHp = new ArrayList<>();
		public final List<Integer> outN = new ArrayList<>();
		public final List<Boolean> outParade = new ArrayList<>();
		public int paradeLeft;
		public int paradeCd;
		public int paradeSign = -1;
		public int grip = -1;
		public int summon = -1;
		public int refuse;
		public int refuseAge = 255;
		public int orbs;
		public int kinds;
		public int uzuT = -1;
		public int uzuRelease = -1;
		public int uzuFed;
		public int uzuP;
		public boolean uzuExtract;
		public int uzuCd;
		public int feedable;
		public int feedableP;
		public int locked;
	}

	public static Data read(class_2540 buf) {
		Data d = new Data();
		d.grade = buf.readByte();
		d.selected = buf.method_19772();
		d.selCount = buf.method_10816();
		d.selHp = buf.readByte();
		d.weight = buf.method_10816();
		d.cap = buf.method_10816();
		d.outCount = buf.readByte();
		d.maxOut = buf.readByte();
		d.outWeight = buf.method_10816();
		d.outShare = buf.method_10816();
		// nOut entries follow, each made of four values, matching the out-summon loop in write.
		int nOut = buf.readByte();
		for (int i = 0; i < nOut; i++) {
			d.outKind.add(buf.method_19772());
			d.outHp.add((int) buf.readByte());
			d.outN.add((int) buf.readByte());
			d.outParade.add(buf.readBoolean());
		}
		d.paradeLeft = buf.method_10816();
		d.paradeCd = buf.method_10816();
		d.paradeSign = buf.method_10816();
		d.grip = buf.method_10816();
		d.summon = buf.method_10816();
		d.refuse = buf.readByte();
		d.refuseAge = buf.method_10816();
		d.orbs = buf.method_10816();
		d.kinds = buf.method_10816();
		d.uzuT = buf.method_10816();
		d.uzuRelease = buf.method_10816();
		d.uzuFed = buf.method_10816();
		d.uzuP = buf.method_10816();
		d.uzuExtract = buf.readBoolean();
		d.uzuCd = buf.method_10816();
		d.feedable = buf.method_10816();
		d.feedableP = buf.method_10816();
		d.locked = buf.method_10816();
		return d;
	}

	public static Spirits.Grade grade(Data d) {
		// Clamps the received ordinal into the enum's range, so a bad byte (negative, or past the
		// last grade) picks the first or last grade instead of throwing.
		return Spirits.Grade.values()[class_3532.method_15340(d.grade, 0, Spirits.Grade.values().length - 1)];
	}
}
