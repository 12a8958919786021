/*
 * Holds a caster's captured spirits as a list of orbs, each a serial-numbered stack of one kind
 * with an average hp, plus the selected kind, the next serial to hand out and a panel sort
 * setting. Queries scan the list linearly and filter on the orb flags. out, parade and free are
 * runtime-only states, while locked, kept, count, hp and cooldown are saved through the codecs.
 * Kinds that Spirits.byId cannot resolve stay in the list but are skipped by selection, calling
 * and best, and they weigh zero points.
 */
package net.quatero.technique.geto;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.Spirits;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/* 咒灵库存：球列表、当前选中种、下一个序号与排序档。 */
public final class Stock {
	public final List<Orb> orbs = new ArrayList<>();
	/** 当前选中的种 id；为空表示没有可选的种。 */
	@Nullable
	public class_2960 selected;
	public long nextSerial = 1;

	// 面板排序档（0 或 1），随存档保存
	public int sort;

	/**
	 * Decoding normalises the sort value to 0 or 1. It sets nextSerial to the larger of the saved
	 * value and one past the highest orb serial, so a save with next=3 but an orb numbered 7
	 * resumes at 8, and new orbs never reuse a serial. The selected kind is restored as saved;
	 * GetoSync.write and StockActions.send run fixSelection before reading it.
	 */
	public static final Codec<Stock> CODEC = RecordCodecBuilder.create(i -> i.group(
			Orb.CODEC.listOf().optionalFieldOf("orbs", List.of()).forGetter(s -> s.orbs),
			class_2960.field_25139.optionalFieldOf("selected").forGetter(s -> Optional.ofNullable(s.selected)),
			Codec.LONG.optionalFieldOf("next", 1L).forGetter(s -> s.nextSerial),
			Codec.INT.optionalFieldOf("sort", 0).forGetter(s -> s.sort))
			.apply(i, (o, sel, n, s) -> {
				Stock st = new Stock();
				st.sort = s == 1 ? 1 : 0;
				st.orbs.addAll(o);
				st.selected = sel.orElse(null);
				long mx = 0;
				for (Orb v : o) {
					mx = Math.max(mx, v.serial);
				}
				st.nextSerial = Math.max(n, mx + 1);
				return st;
			}));

	/**
	 * Total points of every orb, whether out or not; unresolved kinds add 0. Each orb counts once,
	 * whatever its count field holds.
	 */
	public int weight() {
		int w = 0;
		for (Orb o : orbs) {
			w += o.points();
		}
		return w;
	}

	/** 在场只数（不含游行与即席召唤的球）。 */
	public int outCount() {
		int n = 0;
		for (Orb o : orbs) {
			if (o.out && !o.parade && !o.free) {
				n++;
			}
		}
		return n;
	}

	/** 在场点数合计（不含游行与即席召唤的球）。 */
	public int outWeight() {
		int w = 0;
		for (Orb o : orbs) {
			if (o.out && !o.parade && !o.free) {
				w += o.points();
			}
		}
		return w;
	}

	@Nullable
	public Orb bySerial(long serial) {
		for (Orb o : orbs) {
			if (o.serial == serial) {
				return o;
			}
		}
		return null;
	}

	/** 库存中（未在场）的已知种，不重复。 */
	public List<class_2960> kindsInStock() {
		List<class_2960> ids = new ArrayList<>();
		for (Orb o : orbs) {
			// ids.contains keeps the list free of duplicates, in first-seen order.
			if (!o.out && o.spec() != null && !ids.contains(o.kind)) {
				ids.add(o.kind);
			}
		}
		return ids;
	}

	/** 可召唤的种：未在场、未留存的已知种。 */
	public List<class_2960> kindsCallable() {
		List<class_2960> ids = new ArrayList<>();
		for (Orb o : orbs) {
			if (!o.out && !o.kept && o.spec() != null && !ids.contains(o.kind)) {
				ids.add(o.kind);
			}
		}
		return ids;
	}

	/** 可选中的种：未留存的已知种，未在场；在场的只有可骑乘的普通在场球例外。 */
	public List<class_2960> kindsSelectable() {
		List<class_2960> ids = new ArrayList<>();
		for (Orb o : orbs) {
			if (o.spec() == null || o.kept || ids.contains(o.kind)) {
				continue;
			}
			// An out orb stays selectable only as a normal summon (not parade, not free) of a
			// rideable kind, and only while the FbBreak flag rayselect is off.
			boolean mountCall = o.out && !o.parade && !o.free
					&& Spirits.rideable(o.kind) && !FbBreak.on("rayselect");
			if (!o.out || mountCall) {
				ids.add(o.kind);
			}
		}
		return ids;
	}

	/** 该种中未在场、未留存且 hp 最高的球。 */
	@Nullable
	public Orb best(@Nullable class_2960 kind) {
		// Strict > keeps the earliest orb on ties. A null kind never matches, so the result is
		// null.
		Orb b = null;
		for (Orb o : orbs) {
			if (!o.out && !o.kept && o.kind.equals(kind) && o.spec() != null && (b == null || o.hp > b.hp)) {
				b = o;
			}
		}
		return b;
	}

	/** 库存中（未在场）该种的只数合计。 */
	public int countInStock(@Nullable class_2960 kind) {
		int n = 0;
		for (Orb o : orbs) {
			// Adds the count field of each matching orb, so two orbs holding 3 and 2 give 5. A
			// null kind gives 0. Kept orbs are included.
			if (!o.out && o.kind.equals(kind)) {
				n += o.count;
			}
		}
		return n;
	}

	/** 选中的种不可选时落到首个可选种，没有则置空。 */
	public void fixSelection() {
		// Falls back to the first selectable kind in orb-list order, or to null when no kind is
		// selectable.
		List<class_2960> avail = kindsSelectable();
		if (selected == null || !avail.contains(selected)) {
			selected = avail.isEmpty() ? null : avail.get(0);
		}
	}

	public Orb add(Spirits.Kind k, float hp) {
		for (Orb o : orbs) {
			// Merges into the first orb of the kind that is not out and still has room under
			// perOrb, averaging hp by count: 2 at 0.8 plus one at 0.5 gives (1.6+0.5)/3 = 0.7.
			// Otherwise a new orb takes the next serial.
			if (!o.out && o.kind.equals(k.id()) && o.count < k.perOrb()) {
				o.hp = (o.hp * o.count + hp) / (o.count + 1);
				o.count++;
				return o;
			}
		}
		Orb o = new Orb(nextSerial++, k.id());
		o.hp = Math.max(0.05f, Math.min(1f, hp));
		orbs.add(o);
		if (selected == null) {
			selected = k.id();
		}
		return o;
	}

	/**
	 * Resets only the runtime flags; orbs, counts and hp are kept.
	 */
	public void clearOut() {
		for (Orb o : orbs) {
			o.out = false;
			o.parade = false;
			o.free = false;
		}
	}

	public int unknown() {
		int n = 0;
		for (Orb o : orbs) {
			if (o.spec() == null) {
				n++;
			}
		}
		return n;
	}

	/**
	 * One stack of a single kind. serial identifies the orb across packets and in State.out. out,
	 * parade and free are not part of CODEC, so they start false after loading.
	 */
	public static final class Orb {
		public long serial;
		public class_2960 kind;
		public float hp = 1f;
		public boolean locked;
		/** 留存：不参与选中与召唤。 */
		public boolean kept;
		/** 此球包含的只数。 */
		public int count = 1;
		/** 冷却截止的 tick。 */
		public long cdUntil;
		// --- 运行时状态，不持久化 ---
		public transient boolean out;
		public transient boolean parade;
		public transient boolean free; // 在场但不计入在场只数与点数

		public Orb(long serial, class_2960 kind) {
			this.serial = serial;
			this.kind = kind;
		}

		@Nullable
		public Spirits.Kind spec() {
			return Spirits.byId(kind);
		}

		public int points() {
			Spirits.Kind k = spec();
			return k == null ? 0 : k.points();
		}

		static final Codec<Orb> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.LONG.optionalFieldOf("serial", 0L).forGetter(o -> o.serial),
				class_2960.field_25139.optionalFieldOf("kind", new class_2960("quatero", "unknown"))
						.forGetter(o -> o.kind),
				Codec.FLOAT.optionalFieldOf("hp", 1f).forGetter(o -> o.hp),
				Codec.BOOL.optionalFieldOf("locked", false).forGetter(o -> o.locked),
				Codec.INT.optionalFieldOf("count", 1).forGetter(o -> o.count),
				Codec.LONG.optionalFieldOf("cd", 0L).forGetter(o -> o.cdUntil),
				Codec.BOOL.optionalFieldOf("kept", false).forGetter(o -> o.kept))
				.apply(i, (ser, kind, hp, lock, cnt, cd, keepb) -> {
					Orb o = new Orb(ser, kind);
					// Loaded values are clamped: hp to 0.05..1, count to at least 1 and cd to at
					// least 0. A missing kind becomes the quatero:unknown id.
					o.hp = Math.max(0.05f, Math.min(1f, hp));
					o.locked = lock;
					o.count = Math.max(1, cnt);
					o.cdUntil = Math.max(0L, cd);
					o.kept = keepb;
					return o;
				}));
	}
}
