package net.quatero.survival.mission;

import java.util.Locale;
import java.util.UUID;

import net.quatero.Quatero;
import net.quatero.skill.SkillBreak;
import net.quatero.survival.Bank;
import net.quatero.survival.Birth;
import net.quatero.survival.Grades;
import net.quatero.survival.Progress;
import net.quatero.survival.SurvivalModule;
import net.quatero.survival.SurvivalState;
import net.quatero.survival.curse.SukunaFinger;
import net.quatero.survival.party.Parties;
import net.quatero.survival.tool.ToolRewards;
import net.quatero.trait.TraitBreak;
import net.quatero.trait.TraitState;
import net.quatero.trait.Traits;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Mission rewards: turns a finished mission into merit, {@link Bank yen}
 * and advancements ({@link #settle} + {@link #apply} + {@link #deposit}).
 * <p>
 * Members who are offline at settlement get their share booked as owed
 * and delivered in {@link #onJoin}. A current mission that no longer
 * exists when its player joins is closed there as ABORT.
 */
public final class Rewards {
	private Rewards() {}

	public enum Outcome { SUCCESS, FAIL, ABORT }

	/** Granted on any finished mission. */
	public static final class_2960 ADV_FIRST = Quatero.id("survival/mission_first");
	/** Granted on the first story success. */
	public static final class_2960 ADV_ADMISSION = Quatero.id("survival/mission_admission");
	/** A SUCCESS right after a FAIL. */
	public static final class_2960 ADV_COMEBACK = Quatero.id("survival/mission_comeback");

	/** Snapshot at mission end: what HUD and report show. */
	public record Report(String result, int kills, int seconds, long yen,
						 int merit, boolean story, boolean admitted, float cleared,
						 long balance) {}

	/** YEN payout for one mission: contract pay × personal rate × story
	 *  premium × (1 + bonus) × global pay rate, never negative. */
	public static long yenFor(long pay, float payMul, boolean firstContract, float bonus) {
		// Example: pay 1000, rate 1.2, story premium 1.5, bonus 0.25 and global 1.0 give 2250. The
		// 9E18 cap keeps Math.round below Long.MAX_VALUE.
		MissionConfig rules = Missions.CONFIG;
		double rate = Math.max(0.0F, payMul);
		double full = Math.min((double) pay * rate
				* (firstContract ? rules.storyPayMul : 1.0F) * (1.0 + bonus) * Math.max(0.0F, rules.payMul), 9E18);
		return Math.max(0L, Math.round(full));
	}

	/** The contract-kind part of the pay rate: the flat exam rate for
	 *  exams; otherwise the solo rate, and unless "pay" is broken the
	 *  rescue, retrieve and trap rates on top. */
	public static float kindPayMul(MissionSpec spec) {
		if (spec.kind == MissionSpec.Kind.EXAM) {
			return Math.max(0.0F, Missions.CONFIG.examPayMul);
		}
		float factor = spec.solo() ? Math.max(0.0F, Missions.CONFIG.soloMul) : 1.0F;
		// With "pay" broken only the solo factor remains. Otherwise the multipliers stack: solo
		// 1.5, rescue 2 and trap 1.2 give 3.6.
		if (MissionTasks.broken("pay")) {
			return factor;
		}
		if (spec.kind == MissionSpec.Kind.RESCUE) {
			factor *= Math.max(0.0F, Missions.CONFIG.rescueMul);
		}
		if (spec.kind == MissionSpec.Kind.RETRIEVE) {
			factor *= Math.max(0.0F, Missions.CONFIG.retrieveMul);
		}
		if (spec.trap) {
			factor *= Math.max(0.0F, Missions.CONFIG.trapMul);
		}
		return factor;
	}

	/** The pay one payee of this mission gets. */
	public static long sharePay(Mission mission) {
		// Without fixed payees, in a solo run, or with party pay broken, each payee gets the full
		// contract pay.
		if (!mission.payeesFixed || mission.partySize <= 1 || Parties.broken("pay")) {
			return mission.spec.pay;
		}
		// pool grows with each extra party member and is split across the payees
		double pool = (double) mission.spec.pay
				* (1.0D + Math.max(0.0F, Missions.CONFIG.partyPoolPerExtra) * (mission.partySize - 1));
		// Example: pay 1000, 0.5 per extra member, party of 3 and 2 payees give a pool of 2000 and
		// a share of 1000. Math.max(1, …) guards an empty payee set.
		return Math.max(0L, Math.round(pool / Math.max(1, mission.payees.size())));
	}

	/** The variant kills' merit rate: ×(1 + variantMeritFrac ·
	 *  kills). Floor 0 — a wrong parameter can never take credit back. */
	public static float variantMeritMul(Mission mission) {
		// Example: a frac of 0.1 and 3 variant kills give 1.3.
		return 1.0F + Math.max(0.0F, Missions.CONFIG.variantMeritFrac) * Math.max(0, mission.variantKills);
	}

	/** Exam ledger key: per player × per grade. */
	public static String examKey(UUID player, int grade) {
		return "exam/" + player + "/" + grade;
	}

	/**
	 * Settles one member once: merit, yen, ledger marks and rewards.
	 * Returns null if the member was already settled.
	 */
	@Nullable
	static Report settle(MinecraftServer server, Mission mission, Mission.Member member, Outcome outcome) {
		if (member.settled) {
			return null;
		}
		// The member is marked settled before any booking, so a repeat call returns null even if a
		// later step throws.
		member.settled = true;

		boolean free = mission.spec.kind == MissionSpec.Kind.BARE;
		MissionConfig config = Missions.CONFIG;
		float fraction = mission.cleared();
		// payees stays 1, so the divisions below never split merit.
		int payees = 1;
		int merit = 0;
		long payment = 0L;
		if (!free) {
			float kindMerit = mission.spec.merit * Math.max(0.0F, member.payMul);
			// This branch must come before the general SUCCESS branch. Members outside the fixed
			// payees get only the fail-share merit and no yen.
			if (outcome == Outcome.SUCCESS && mission.payeesFixed && !mission.payees.contains(member.id)) {
				// Not among the fixed payees: only the fail share of merit, no yen.
				merit = Math.round(kindMerit * fraction * config.failMeritFrac / payees);
			} else if (outcome == Outcome.SUCCESS) {
				// merit × vow rate × variant rate; the bonuses (full clear +
				// civilian bonus) are capped and only raise the pay.
				float rewardMul = Vows.rewardMul(mission);
				merit = Math.round(kindMerit * rewardMul * variantMeritMul(mission) / payees);
				float fullClear = mission.totalPts > 0 && mission.killedPts >= mission.totalPts
						? config.bonusFullClear : 0.0F;
				float bonuses = fullClear + MissionTasks.civilianBonus(mission);
				// Example: full clear 0.5 plus civilian 0.3 with a cap of 0.6 gives 0.6. A
				// negative cap gives 0.
				float bonus = Math.min(Math.max(0.0F, config.bonusCap), bonuses);
				payment = yenFor(sharePay(mission), member.payMul * kindPayMul(mission.spec) * rewardMul,
						member.storyFirst, bonus);
			} else if (outcome == Outcome.FAIL) {
				// Example: merit 100, rate 1, half cleared and a failMeritFrac of 0.4 give 20.
				// ABORT earns nothing.
				merit = Math.round(kindMerit * fraction * config.failMeritFrac / payees);
			}
		}
		boolean story = mission.spec.story();
		String result = outcome == Outcome.SUCCESS ? "success"
				: outcome == Outcome.ABORT ? "abort"
				: mission.left.containsKey(member.id) ? mission.left.get(member.id).name().toLowerCase(java.util.Locale.ROOT)
				: mission.result == null ? "fail" : mission.result.id();
		// Ticks to seconds at 20 per second: 1200 elapsed ticks give 60.
		int seconds = Math.max(0, (mission.timeTotal - mission.timeLeft) / 20);

		// A member of a bare mission without a board slot is not paid
		// and leaves no ledger mark.
		boolean paying = !free || member.slot >= 0;
		long yen = payment;
		class_3222 onlinePlayer = server.method_3760().method_14602(member.id);
		int proofFile = mission.spec.kind == MissionSpec.Kind.EXAM ? mission.spec.grade : -1;

		if (paying && outcome == Outcome.SUCCESS) {
			markPaid(server, member);
		}
		if (paying && outcome == Outcome.SUCCESS && proofFile >= 0) {
			// Ledger proof of the passed exam grade.
			SurvivalState.get(server).addSlotPaid(examKey(member.id, proofFile), Math.max(1, Missions.CONFIG.paidKeep));
		}
		if (paying && outcome == Outcome.SUCCESS
				&& mission.spec.kind == MissionSpec.Kind.LEARN && !SkillBreak.on("learn")) {
			SurvivalState.get(server).addSlotPaid(LearnTrial.ledgerKey(member.id), Math.max(1, Missions.CONFIG.paidKeep));
			if (onlinePlayer != null) {
				LearnTrial.grant(onlinePlayer);
			}
		}
		if (paying && outcome == Outcome.SUCCESS
				&& mission.spec.kind == MissionSpec.Kind.TRAIT && !TraitBreak.on("mission")) {
			if (onlinePlayer != null) {
				Traits.gain(onlinePlayer);
			} else {
				// Offline: the trait is owed and granted later.
				TraitState.get(server).owe(member.id.toString(), 1);
			}
		}
		// Tool rewards skip BARE missions and members outside fixed payees.
		if (paying && outcome == Outcome.SUCCESS && !free && (!mission.payeesFixed || mission.payees.contains(member.id))) {
			ToolRewards.grant(server, mission.id, member.id, mission.spec.grade, mission.spec.kind,
					onlinePlayer);
		}

		if (paying) {
			long paidYen = yen;
			// Online, the yen goes through apply and deposit, and the booked amount replaces yen.
			// Offline, the full yen is owed and saved at once when positive, so a restart keeps
			// it.
			if (onlinePlayer != null) {
				paidYen = Math.max(0L, apply(onlinePlayer, mission.id.toString(), outcome, merit, yen,
						story && !free, proofFile));
			} else {
				SurvivalState store = SurvivalState.get(server);
				store.addOwed(new SurvivalState.Owed(member.id.toString(), mission.id.toString(),
						outcome.name(), merit, yen, story && !free, outcome == Outcome.ABORT));
				if (yen > 0L) {
					store.saveNow(server);
				}
			}
			mission.paidYen += paidYen;
			Quatero.LOG.info("{}：{} の払い {}（実績 +{}・円 {}・祓った割合 {}）",
					mission, member.id.toString().substring(0, 8), result, merit, paidYen,
					String.format("%.2f", fraction));
			// The report and party message show the booked amount, not the computed one.
			yen = paidYen;
		}
		if (onlinePlayer != null && !free && outcome == Outcome.SUCCESS && mission.vows != 0) {
			// Vow outcome plus rate.
			onlinePlayer.method_7353(mission.vowsBroken
					? class_2561.method_43469("msg.quatero.vow.lost", Vows.names(mission.vows))
					: class_2561.method_43469("msg.quatero.vow.kept", Vows.names(mission.vows), Vows.mulText(mission.vows)),
					false);
		}
		if (onlinePlayer != null && !free && outcome == Outcome.SUCCESS && mission.variantKills > 0) {
			onlinePlayer.method_7353(
					class_2561.method_43469("msg.quatero.variant.merit", mission.variantKills), false);
		}
		Report report = new Report(result, mission.kills, seconds, yen, merit,
				story, story && outcome == Outcome.SUCCESS, fraction,
				paying ? Bank.balance(server, member.id) : 0L);

		if (onlinePlayer != null && !free && outcome == Outcome.SUCCESS && mission.payeesFixed) {
			// Party split: share and merit, or why there was none.
			onlinePlayer.method_7353(mission.payees.contains(member.id)
					? class_2561.method_43469("msg.quatero.party.share",
							mission.partySize, mission.payees.size(), Grade.yenText(yen), merit)
					: class_2561.method_43469("msg.quatero.party.noShare",
							Math.round(Missions.CONFIG.payContributionSec / 60.0F)), false);
		}

		return report;
	}

	/** Marks the paid board slot of this run and the member's story payout. */
	static void markPaid(MinecraftServer server, Mission.Member member) {
		SurvivalState store = SurvivalState.get(server);
		// A negative slot or day means no board run, so there is no slot key to mark.
		if (member.slot >= 0 && member.day >= 0L) {
			store.addSlotPaid(Board.slotKey(member.id, member.day, member.slot, member.seed),
					Math.max(1, Missions.CONFIG.paidKeep));
		}
		if (member.storyFirst) {
			store.addStoryPaid(member.id.toString());
		}
	}

	/** Books merit, advancements and yen for an online player,
	 *  without an exam grade. */
	public static long apply(class_3222 player, String missionId, Outcome outcome, int merit,
							 long payment, boolean story) {
		return apply(player, missionId, outcome, merit, payment, story, -1);
	}

	/** Full booking; a non-negative {@code proofFile} is the exam grade. */
	public static long apply(class_3222 player, String missionId, Outcome outcome, int merit,
							 long payment, boolean story, int proofFile) {
		var progress = Terminal.progress(player);
		// Without progress only the yen is deposited. Merit, advancements and board steps are
		// skipped.
		if (progress == null) {
			return Math.max(0L, deposit(player, payment, missionId));
		}
		long today = Board.day(player.method_5682());
		int meritBefore = progress.merit;
		// Negative merit is ignored; merit never drops here.
		progress.merit += Math.max(0, merit);

		if (outcome == Outcome.ABORT) {
			// An aborted run gives today's board slot back.
			if (missionId.equals(progress.cur) && progress.curSlot >= 0
					&& progress.curDay == today && progress.curSlot < progress.board.size()
					&& progress.board.get(progress.curSlot) == 0L) {
				progress.board.set(progress.curSlot, progress.curSeed);
			}
		} else {
			Birth.grant(player, ADV_FIRST);
			if (story) {
				if (outcome == Outcome.SUCCESS) {
					// resolved is true only on the first admission, so the refresh, advancement
					// and message happen once.
					boolean resolved = !progress.admitted;
					progress.admitted = true;
					if (resolved) {
						Board.refresh(player, progress, true); // refresh the board after the admission
						Birth.grant(player, ADV_ADMISSION);
						player.method_7353(class_2561.method_43471("msg.quatero.msn.admitted"), false);
						// A grade below 0 means none yet; the first admission lifts it to 0.
						if (progress.grade < 0) {
							Grades.promote(player, progress, 0);
						}
					}
				} else {
					progress.sfail = today;
				}
			}
			if (proofFile >= 0) {
				// A passed exam promotes to its grade; a failed one
				// remembers the day.
				if (outcome == Outcome.SUCCESS) {
					Grades.promote(player, progress, proofFile);
				} else {
					progress.efail = today;
				}
			}
			if (outcome == Outcome.SUCCESS && progress.lf) {
				Birth.grant(player, ADV_COMEBACK);
			}
			// ABORT never reaches this line, so FAIL, then ABORT, then SUCCESS still grants the
			// comeback.
			progress.lf = outcome == Outcome.FAIL;
		}
		// The current mission is cleared for every outcome, but only when the ids match.
		if (missionId.equals(progress.cur)) {
			progress.cur = null;
			progress.curSlot = -1;
		}
		// This runs after any promotion, with the merit from before this booking.
		Grades.meritChanged(player, progress, meritBefore);
		return Math.max(0L, deposit(player, payment, missionId));
	}

	/** Books YEN once per {@code missionId} through the bank. */
	public static long deposit(class_3222 player, long payment, String missionId) {
		if (payment <= 0L) {
			return 0L; // nothing to book
		}
		MinecraftServer server = player.method_5682();
		if (server == null) {
			return 0L;
		}
		Mission found = null;
		// A malformed id only loses the kind label; payOnce still uses the raw missionId.
		try { found = Missions.get(java.util.UUID.fromString(missionId)); } catch (IllegalArgumentException ignored) {}
		String kind = found != null ? found.spec.kind.id() : "";
		return Bank.payOnce(server, player.method_5667(), missionId, payment, "mission:" + kind);
	}

	/** Hands the mission's finger to the player, once. */
	static void giveFinger(MinecraftServer server, Mission mission, class_3222 player) {
		if (mission.fingerBy == null || mission.fingerGiven) {
			return;
		}
		// The finger belongs to fingerBy while they are online and a member.
		if (!player.method_5667().equals(mission.fingerBy)
				&& server.method_3760().method_14602(mission.fingerBy) != null
				&& mission.member(mission.fingerBy) != null) {
			return;
		}
		// The finger is marked given before the stack is handed out, so a later call returns
		// early.
		mission.fingerGiven = true;
		class_1799 finger = SukunaFinger.stack(0, false);
		if (!player.method_31548().method_7394(finger)) {
			player.method_7328(finger, false);
		}
		player.method_7353(class_2561.method_43471("msg.quatero.finger.delivered"), false);
		Quatero.LOG.info("{}：宿儺の指を {} に渡した（成功の報告）", mission, player.method_5477().getString());
	}

	/** Counts the run and records the mission kind as seen. */
	static void entered(class_3222 player, Mission mission) {
		Progress progress = Terminal.progress(player);
		if (progress == null) {
			return;
		}
		progress.runs++;
		if (!progress.seen.contains(mission.spec.kind.id())) {
			progress.seen.add(mission.spec.kind.id());
		}
	}

	/** On join: delivers owed payouts, reconciles board and grade, and
	 *  closes a current mission that no longer exists as ABORT. */
	public static void onJoin(class_3222 player) {
		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}
		SurvivalState store = SurvivalState.get(server);
		// Owed entries are taken before booking. An unknown result name counts as FAIL. These are
		// applied without an exam grade, so an owed exam success does not promote.
		for (SurvivalState.Owed owed : store.takeOwed(player.method_5845())) {
			Outcome outcome;
			try {
				outcome = Outcome.valueOf(owed.result());
			} catch (IllegalArgumentException broken) {
				outcome = Outcome.FAIL;
			}
			long yen = apply(player, owed.mission(), outcome, owed.merit(), owed.yen(), owed.story());
			player.method_7353(class_2561.method_43469("msg.quatero.msn.owed",
					class_2561.method_43471("msn.quatero.result." + outcome.name().toLowerCase(java.util.Locale.ROOT)),
					owed.merit(), Grade.yenText(Math.max(0L, yen))), false);
		}

		// The attachment is read directly here, not through Terminal.progress.
		Progress progress = player.getAttached(net.quatero.survival.SurvivalModule.PROGRESS);
		if (progress != null) {
			Board.reconcile(player, progress);
		}

		if (progress != null) {
			Grades.reconcile(player, progress);
		}

		// The current mission is gone and has no active record left
		// (e.g. after a crash): close it as ABORT.
		if (progress != null && progress.cur != null) {
			java.util.UUID remembered;
			try {
				remembered = java.util.UUID.fromString(progress.cur);
			} catch (IllegalArgumentException corrupted) {
				// A corrupt id is cleared and onJoin stops; the reconcile steps above have already
				// run.
				progress.cur = null;
				return;
			}
			// A mission still live, or still in the store's active records, stays current.
			if (Missions.get(remembered) != null) {
				return;
			}
			if (store.active.stream().anyMatch(r -> r.id().equals(remembered.toString()))) {
				return;
			}
			// This is ABORT with zero merit and yen: it can only give the board slot back and
			// clear cur.
			apply(player, progress.cur, Outcome.ABORT, 0, 0L, false);
			player.method_7353(class_2561.method_43471("msg.quatero.msn.crashAbort"), false);
			Quatero.LOG.info("{} の任務 {} は落ちた後の中断として閉じた（数えない）", player.method_5477().getString(), remembered);
		}
	}
}
