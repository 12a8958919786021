package net.quatero.survival.mission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.domain.DomainManager;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.SurvivalState;
import net.quatero.survival.curse.Curses;
import net.minecraft.class_1267;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1738;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_2480;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * 任務を「受ける」ための関所。受ける前に必ず警告を出し、
 * トークン一致・最短表示時間・長押し・確認・開いたあとで枠の中身が変わっていないことを、すべて満たすまで受理しない。
 */
public final class Offer {
	private Offer() {}

	/** 受理できない理由。1 件以上あれば受理しない。 */
	public enum Reason {
		OFF, NOT_AWAKENED, PEACEFUL, MODE, HURT, TARGETED, BURNING, FALLING, VEHICLE, DOMAIN, MISSION, DEAD,
		BUSY, STALE, TOKEN, EARLY, HOLD, CONFIRM, NO_SITE, FOOTING, GRADE;
		/**
		 * For example, NOT_AWAKENED becomes "msn.quatero.refuse.not_awakened".
		 */
		public String key() { return "msn.quatero.refuse." + name().toLowerCase(Locale.ROOT); }
		public class_2561 text() { return class_2561.method_43471(key()); }
	}

	/** 開いている警告。プレイヤーごとに 1 つだけ存在する。 */
	static final class Pending {
		final long token;
		final int slot;
		final long seed;
		final long day;
		final long openTick;
		final MissionSpec spec;
		final boolean confirm;
		final float payMul;
		final @Nullable UUID call;  // 集合枚なら招集の id、単独の枚なら null
		/**
		 * -1 means no hold is in progress.
		 */
		long holdStart = -1L;
		/** 誓い（0 無し）。集合枚には付かない。 */
		int vows = 0;
		Pending(long token, int slot, long seed, long day, long openTick, MissionSpec spec, boolean confirm, float payMul) {
			this(token, slot, seed, day, openTick, spec, confirm, payMul, null);
		}
		Pending(long token, int slot, long seed, long day, long openTick, MissionSpec spec, boolean confirm, float payMul, @Nullable UUID call) {
			this.token = token; this.slot = slot; this.seed = seed; this.day = day; this.openTick = openTick;
			this.spec = spec; this.confirm = confirm; this.payMul = payMul; this.call = call;
		}
	}

	/**
	 * One warning per player. Opening another replaces the entry, and the old token stops
	 * matching.
	 */
	private static final Map<UUID, Pending> OPEN = new HashMap<>();

	/** 開いている警告を捨てる。 */
	public static void forget(UUID player) { OPEN.remove(player); }

	public static void clear() { OPEN.clear(); }

	public static long token(UUID player) {
		Pending p = OPEN.get(player);
		return p == null ? 0L : p.token;
	}

	static void tick(MinecraftServer server) {
		// The sweep runs once every 20 ticks. With offerExpireSec 60, warnings older than 1200
		// ticks are dropped.
		if (OPEN.isEmpty() || server.method_3780() % 20 != 0) return;
		long now = server.method_3780();
		long expire = Math.round(Missions.CONFIG.offerExpireSec * 20f);
		var it = OPEN.values().iterator();
		while (it.hasNext()) if (now - it.next().openTick > expire) it.remove();  // 開いたまま放置された警告は期限切れで捨てる
	}

	// ---- 可否 -----------------------------------------------------------------

	/** いま受けられない理由を集める。空なら受けられる。 */
	public static List<Reason> reasons(class_3222 p) {
		List<Reason> r = new ArrayList<>();
		var server = p.method_5682();
		if (!Missions.active(server)) { r.add(Reason.OFF); return r; }
		Progress pr = Terminal.progress(p);
		if (pr == null || !Terminal.awakened(p, pr)) r.add(Reason.NOT_AWAKENED);
		if (!p.method_5805()) r.add(Reason.DEAD);
		if (p.method_37908().method_8407() == class_1267.field_5801) r.add(Reason.PEACEFUL);
		if (p.method_7337() || p.method_7325()) r.add(Reason.MODE);
		Long hurtAt = Missions.LAST_HURT.get(p.method_5667());
		// With acceptHurtCooldownSec 5, damage within the last 100 ticks blocks acceptance.
		if (hurtAt != null && server.method_3780() - hurtAt < Math.round(Missions.CONFIG.acceptHurtCooldownSec * 20f)) r.add(Reason.HURT);
		if (targeted(p)) r.add(Reason.TARGETED);
		if (p.method_5809()) r.add(Reason.BURNING);
		// 落下中：落下距離が大きいか、接地も水中でも飛行中でもなく下向きに速い。
		if (p.field_6017 > 2.0f || (!p.method_24828() && !p.method_5799() && !p.method_31549().field_7479 && p.method_18798().field_1351 < -0.5)) r.add(Reason.FALLING);
		// 足場が安全でなければ受けない。
		if (!Plots.isSafe(p.method_51469(), p, p.method_19538())) r.add(Reason.FOOTING);
		if (p.method_5765()) r.add(Reason.VEHICLE);
		// 領域の中、または領域のワールドにいる間は受けられない。
		if (DomainManager.of(p) != null || p.method_51469().method_27983() == DomainManager.WORLD) r.add(Reason.DOMAIN);
		// 既に任務の参加者か、任務のワールドにいる間は受けられない。
		if (Missions.memberOf(p.method_5667()) != null || p.method_51469().method_27983() == Plots.WORLD) r.add(Reason.MISSION);
		// 同時に進む任務の本数の上限。
		if (Missions.active().size() >= Missions.maxActive(server)) r.add(Reason.BUSY);
		return r;
	}

	/** 32 ブロック以内に自分を狙っている Mob がいるか。 */
	static boolean targeted(class_3222 p) {
		return !p.method_51469().method_8390(class_1308.class, p.method_5829().method_1014(32.0),
				e -> e.method_5805() && e.method_5968() == p).isEmpty();
	}

	/** 任務中の所持品の扱い：0 失う、1 keepInventory で残る、2 持ち物喪失ルールが切られていて戻る。 */
	public static int lossVariant(MinecraftServer s) {
		// keepInventory wins over the mission item-loss rule when both are on.
		if (s.method_3767().method_8355(class_1928.field_19389)) return 1;
		if (!s.method_3767().method_8355(SurvivalModule.MISSION_ITEM_LOSS)) return 2;
		return 0;
	}

	// ---- 警告の文面 -------------------------------------------------------------

	/** 警告画面に並べる行。 */
	public static List<class_2561> warnLines(class_3222 p, MissionSpec s) {
		var server = p.method_5682();
		List<class_2561> r = new ArrayList<>();
		int lv = lossVariant(server);
		r.add(class_2561.method_43471(lv == 1 ? "msn.quatero.warn.keep" : lv == 2 ? "msn.quatero.warn.return" : "msn.quatero.warn.loss"));
		r.add(class_2561.method_43471("msn.quatero.warn.safe"));
		r.add(class_2561.method_43471("msn.quatero.warn.retreat"));
		// Minutes are truncated: 7199 ticks shows as 5.
		r.add(class_2561.method_43469("msn.quatero.warn.time", s.timeTicks / 20 / 60));
		// The pause wording appears only on a server that is not dedicated and only for the player
		// who passes the host check. Everyone else gets the disconnect wording.
		boolean pause = !server.method_3816() && server.method_19466(p.method_7334());
		r.add(class_2561.method_43471(pause ? "msn.quatero.warn.pause" : "msn.quatero.warn.disconnect"));
		if (s.story()) r.add(class_2561.method_43471("msn.quatero.warn.story"));
		if (s.kind == MissionSpec.Kind.EXAM) r.add(class_2561.method_43469("msn.quatero.warn.exam", Grade.name(s.grade)));
		if (s.kind == MissionSpec.Kind.RESCUE) r.add(class_2561.method_43469("msn.quatero.warn.rescue", s.civilians));
		if (s.trap) r.add(class_2561.method_43469("msn.quatero.warn.trap", s.civilians));
		if (s.kind == MissionSpec.Kind.RETRIEVE) r.add(class_2561.method_43471("msn.quatero.warn.retrieve"));
		if (s.kind == MissionSpec.Kind.LEARN) r.add(class_2561.method_43471("msn.quatero.warn.learn"));
		if (s.kind == MissionSpec.Kind.TRAIT) r.add(class_2561.method_43469("msn.quatero.warn.trait", Grade.name(s.grade)));
		return r;
	}

	/** 赤字で出す警告（ハードコアのみ）。 */
	public static List<class_2561> redLines(class_3222 p) { return redLines(p.method_5682().method_3754()); }

	public static List<class_2561> redLines(boolean hardcore) {
		List<class_2561> r = new ArrayList<>();
		if (hardcore) r.add(class_2561.method_43471("msn.quatero.warn.hardcore"));
		return r;
	}

	// ---- 受けると失うかもしれないもの ---------------------------------------------

	public record Loss(List<class_1799> shown, int more) {}

	/** 任務中に失う所持品の上位 6 スタック＋残りの数。 */
	public static Loss loss(class_3222 p) {
		List<class_1799> armor = new ArrayList<>();
		List<class_1799> main = new ArrayList<>();
		for (var slot : new class_1304[]{class_1304.field_6173, class_1304.field_6171, class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
			class_1799 s = p.method_6118(slot);
			if (!s.method_7960() && !s.method_31574(Terminal.ITEM)) armor.add(s);  // 端末は数えない
		}
		var inv = p.method_31548();
		for (int i = 0; i < inv.field_7547.size(); i++) {
			class_1799 s = inv.field_7547.get(i);
			if (s.method_7960() || s.method_31574(Terminal.ITEM) || i == inv.field_7545) continue;  // 選択中のスロットは装備側で数えた
			main.add(s);
		}
		main.sort(Comparator.comparingInt(Offer::worth).reversed());
		List<class_1799> shown = new ArrayList<>();
		int total = armor.size() + main.size();
		// Equipment is always listed first. Main-inventory stacks join only while there is room
		// and their worth is above 0. Example: 4 equipped and 10 main stacks give 6 shown and more
		// = 8.
		for (var s : armor) if (shown.size() < 6) shown.add(s.method_7972());
		for (var s : main) if (shown.size() < 6 && worth(s) > 0) shown.add(s.method_7972());
		return new Loss(shown, Math.max(0, total - shown.size()));
	}

	/** 失ったら困る度合いの概算（レア度＋光沢＋素材＋補正）。 */
	static int worth(class_1799 s) {
		String id = class_7923.field_41178.method_10221(s.method_7909()).method_12832();
		// The rarity ordinal is the base, so higher rarities start with a larger worth.
		int w = s.method_7932().ordinal();
		if (s.method_7942()) w += 3;
		// netherite is tested before diamond and iron, so each item gets only one material bonus.
		// Armor of another material gets 1.
		if (id.contains("netherite")) w += 4; else if (id.contains("diamond")) w += 3;
		else if (id.contains("iron") || s.method_7909() instanceof class_1738) w += 1;
		if (s.method_31573(Curses.CURSED_TOOLS)) w += 3;
		if (s.method_7909() instanceof class_1747 bi && bi.method_7711() instanceof class_2480) w += 2;  // シュルカーボックス
		return w;
	}

	// ---- 受理 -----------------------------------------------------------------

	/** 枠を選ぶ＝警告を開く。理由があれば断りの表示を返す。 */
	public static void open(class_3222 p, int slot) {
		var server = p.method_5682();
		List<Reason> bad = reasons(p);
		Progress pr = Terminal.progress(p);
		Board.Entry to = pr == null ? null : Board.entry(p, pr, slot);
		// When OFF is present, reasons() returned early and a missing entry is expected, so STALE
		// is added only otherwise.
		if (to == null && !bad.contains(Reason.OFF)) bad.add(Reason.STALE);
		if (!bad.isEmpty()) { MissionNet.refuse(p, bad); return; }

		// ストーリー・試験・実戦、初めての任務、まだ見ていない系統では確認を求める。
		boolean confirm = to.spec().story() || to.spec().kind == MissionSpec.Kind.EXAM || to.spec().kind == MissionSpec.Kind.TRAIT || pr.runs == 0 || !pr.seen.contains(to.spec().kind.id());
		// Negative slots are not indexes into pr.board, so their seed comes from the spec.
		long seed = slot < 0 ? to.spec().seed : pr.board.get(slot);
		// The random value is ORed with 1 so a real token is never 0. Both token() and check() use
		// 0 to mean no warning is open.
		Pending pd = new Pending(server.method_30002().method_8409().method_43055() | 1L, slot, seed, Board.day(server), server.method_3780(), to.spec(), confirm, to.payMul());
		OPEN.put(p.method_5667(), pd);
		MissionNet.warn(p, pd.token, to, confirm, Math.round(Missions.CONFIG.warnMinOpenSec * 20f), Math.round(Missions.CONFIG.warnHoldSec * 20f), PartyCall.leaderLines(p, to.spec()), null);
	}

	/**
	 * 集合の招集を受けた参加者に警告を開く。受けられない理由があればそれを返し、開いたら空を返す。
	 */
	static List<Reason> openCall(class_3222 p, PartyCall pc) {
		var server = p.method_5682();
		List<Reason> bad = callReasons(p, pc.offer.spec);
		if (!bad.isEmpty()) return bad;
		Progress pr = Terminal.progress(p);
		boolean confirm = pr == null || pr.runs == 0 || !pr.seen.contains(pc.offer.spec.kind.id());
		// A player without progress is treated as grade 0 for the pay multiplier.
		float mul = PartyCall.memberPayMul(pr == null ? 0 : Board.grade(pr), pc.offer.spec.grade);
		// Slot -4 marks a call entry. The seed and day come from the call's offer, not from this
		// player's board.
		var pd = new Pending(server.method_30002().method_8409().method_43055() | 1L, -4, pc.offer.spec.seed, pc.offer.day, server.method_3780(), pc.offer.spec, confirm, mul, pc.id);
		OPEN.put(p.method_5667(), pd);
		var bg = new Board.Entry(-4, pc.offer.spec, false, mul < 1.0f, mul);
		MissionNet.warn(p, pd.token, bg, confirm, Math.round(Missions.CONFIG.warnMinOpenSec * 20f), Math.round(Missions.CONFIG.warnHoldSec * 20f), pc.memberLines(server), pc);
		return List.of();
	}

	/** 集合枚を開いていいか。自分の等級より上すぎる任務には参加できない。 */
	static List<Reason> callReasons(class_3222 p, MissionSpec s) {
		var bad = reasons(p);
		var pr = Terminal.progress(p);
		// A negative partyGradeAbove counts as 0. With own grade 2 and partyGradeAbove 1, grades
		// up to 3 may join.
		if (pr != null && s.grade > Board.grade(pr) + Math.max(0, Missions.CONFIG.partyGradeAbove) && !bad.contains(Reason.OFF)) bad.add(Reason.GRADE);
		return bad;
	}

	/** 長押しの開始／解除。押している時間が足りるまで受けられない。 */
	public static void hold(class_3222 p, long token, boolean held) {
		Pending pd = OPEN.get(p.method_5667());
		if (pd == null || pd.token != token) return;
		long now = p.method_5682().method_3780();
		if (!held) { pd.holdStart = -1L; return; }
		// A press before the minimum open time leaves holdStart at -1. The client has to send held
		// again after that time for the hold to start.
		if (now - pd.openTick < Math.round(Missions.CONFIG.warnMinOpenSec * 20f)) return;  // 開いた直後の長押しは数えない
		if (pd.holdStart < 0) pd.holdStart = now;
	}

	public static boolean accept(class_3222 p, long token, boolean confirmed) { return accept(p, token, confirmed, 0); }

	/** 返り値は受理できたかどうか。 */
	public static boolean accept(class_3222 p, long token, boolean confirmed, int vows) {
		List<Reason> blockers = check(p, token, confirmed);
		if (!blockers.isEmpty()) {
			MissionNet.refuse(p, blockers);
			Quatero.LOG.info("{} の受けるを断った：{}", p.method_5477().getString(), blockers);
			return false;
		}
		// The warning is removed before starting. A repeated accept with the same token then fails
		// on TOKEN instead of starting twice.
		Pending pd = OPEN.remove(p.method_5667());
		var server = p.method_5682();
		// 誓いは単独の枚で、誓える任務のときだけ付ける。
		pd.vows = (pd.call == null && Vows.allowed(pd.spec)) ? Vows.clean(vows) : 0;
		if (pd.call != null) {  // 集合枚の承認＝招集への回答
			MissionNet.accepted(p, pd.call);
			PartyCall.answer(p, true);
			return true;
		}
		if (PartyCall.wantsCall(p, pd.spec)) {
			var call = PartyCall.begin(p, pd);
			if (call != null) { MissionNet.accepted(p, call.id); return true; }
			// 招集を始められなければ単独で始める
		}
		Progress pr = Terminal.progress(p);
		// The story flag is set only for a player who has not been admitted yet.
		boolean story = pd.spec.story() && pr != null && !pr.admitted;
		var r = Missions.start(server, List.of(p), pd.spec, Map.of(p.method_5667(), new Missions.Accept(pd.slot, pd.seed, pd.day, story, pd.payMul, pd.vows)));
		if (r.mission() == null) {
			MissionNet.refuse(p, List.of(r.refuse() == Missions.Refuse.TOO_MANY ? Reason.BUSY : r.refuse() == Missions.Refuse.UNKNOWN_TYPE ? Reason.NO_SITE : Reason.STALE));
			return false;
		}
		booked(p, pd, r.mission());
		MissionNet.accepted(p, r.mission());
		Quatero.LOG.info("{} が任務を受けた（{}）", p.method_5477().getString(), pd.spec);
		return true;
	}

	/** 受けた枠を空にし、進行中の任務として記録する。 */
	static void booked(class_3222 p, Pending pd, Mission m) {
		Progress pr = Terminal.progress(p);
		if (pr == null) return;
		// Only real board indexes are cleared. Negative special slots leave the board untouched.
		if (pd.slot >= 0 && pd.slot < pr.board.size()) pr.board.set(pd.slot, 0L);
		if (pd.slot == -6) {  // 実戦の枠：その日の支払い済みを記録する
			// At least 1 is passed even when paidKeep is configured as 0 or below.
			SurvivalState.get(p.method_5682()).addSlotPaid(Board.traitDayKey(p.method_5667(), pd.day), Math.max(1, Missions.CONFIG.paidKeep));
		}
		pr.cur = m.id.toString();
		pr.curSlot = pd.slot;
		pr.curSeed = pd.seed;
		pr.curDay = pd.day;
	}

	/** 集合の参加者として任務に入ったことを記録する。 */
	static void bookedMember(class_3222 p, Mission m) {
		Progress pr = Terminal.progress(p);
		if (pr == null) return;
		pr.cur = m.id.toString();
		// -1 marks a call member, so this player has no own slot, seed or day to record.
		pr.curSlot = -1;
	}

	/**
	 * Integer.MIN_VALUE means nothing is open, because real slots can be negative (-4 for a call
	 * entry, -6 for the trait slot).
	 */
	public static int openSlot(UUID uid) { Pending p = OPEN.get(uid); return p == null ? Integer.MIN_VALUE : p.slot; }

	/** 開いている警告が集合枚か。 */
	public static boolean openIsCall(UUID uid) { Pending p = OPEN.get(uid); return p != null && p.call != null; }

	/** 受理できない理由を集める。空なら受理できる。 */
	public static List<Reason> check(class_3222 p, long token, boolean confirmed) {
		List<Reason> bad = new ArrayList<>();
		Pending pd = OPEN.get(p.method_5667());
		long now = p.method_5682().method_3780();
		// One missing, mismatched or zero token is enough to refuse. No other check runs, because
		// every later check depends on the open warning.
		if (pd == null || pd.token != token || token == 0L) { bad.add(Reason.TOKEN); return bad; }
		if (now - pd.openTick < Math.round(Missions.CONFIG.warnMinOpenSec * 20f)) bad.add(Reason.EARLY);
		int holdTicks = Math.round(Missions.CONFIG.warnHoldSec * 20f);
		// A hold counts only while holdStart is set and has lasted one tick less than required.
		// With warnHoldSec 1.5, holdTicks is 30, so 29 held ticks pass.
		if (holdTicks > 0 && (pd.holdStart < 0 || now - pd.holdStart < holdTicks - 1)) bad.add(Reason.HOLD);  // -1: 1 tick の揺れを許す
		if (pd.confirm && !confirmed) bad.add(Reason.CONFIRM);
		if (pd.call != null) {  // 集合枚
			bad.addAll(callReasons(p, pd.spec));
			// Call entries return here, skipping the board and day checks. Their validity is
			// whether the call is still waiting for this player.
			if (!PartyCall.waiting(pd.call, p.method_5667())) bad.add(Reason.STALE);  // 招集がもう回答を待っていない
			return bad;
		}
		bad.addAll(reasons(p));
		Progress pr = Terminal.progress(p);
		Board.Entry cur = pr == null ? null : Board.entry(p, pr, pd.slot);
		// STALE fires if the board slot now holds a different seed or the board day has rolled
		// over since the warning opened.
		if (cur == null || cur.spec().seed != pd.spec.seed || Board.day(p.method_5682()) != pd.day) bad.add(Reason.STALE);
		return bad;
	}

	/** テスト用：開いた時刻と長押しの開始時刻を書き換える。 */
	public static void debugShift(UUID uid, long openTick, long holdStart) {
		Pending pd = OPEN.get(uid);
		if (pd == null) return;
		// openTick is final, so the entry is rebuilt. Keeping the same token means the client's
		// open warning stays valid.
		var n = new Pending(pd.token, pd.slot, pd.seed, pd.day, openTick, pd.spec, pd.confirm, pd.payMul, pd.call);
		OPEN.put(uid, n);
		n.holdStart = holdStart;
	}

	/** 開いている警告の任務。 */
	public static @Nullable MissionSpec openSpec(UUID uid) { Pending p = OPEN.get(uid); return p == null ? null : p.spec; }
}
