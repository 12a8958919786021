/*
 * Draws a compact trial readout in the top-left corner each frame from CourtState.CURRENT, but
 * only while the client's domain is the CourtDomain whose id matches the trial's domainId and no
 * TrialScreen is open. Rows stack downward from a running y: a title with trial number, phase name
 * and countdown, then the charge rows shared with TrialScreen, a status line, an optional scaled
 * verdict with penalty, and a bottom progress strip. Each element's rectangle is recorded in
 * BOXES.
 */
package net.quatero.technique.higuruma.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The trial's live readout in the top-left corner, drawn from {@link CourtState} while the
 * trial screen itself is not open.
 */
@Environment(EnvType.CLIENT)
public final class TrialHud {
    private TrialHud() {
    }

	/** Screen-space boxes of the elements drawn this frame, keyed by element name. Cleared per frame. */
	public static final Map<String, int[]> BOXES = new LinkedHashMap<>();
	/**
	 * Counts only frames that pass the visibility guard, so hidden frames don't add to it.
	 */
	public static int draws;

	public static void render(class_332 ctx, float td) {
		CourtState trial = CourtState.CURRENT;
		class_310 mc = class_310.method_1551();
		// When hidden, this returns before BOXES.clear(), so BOXES keeps the previous visible
		// frame's rectangles.
		if (trial == null || !(ClientState.domain instanceof CourtDomain cd) || cd.id != trial.domainId
			|| mc.field_1755 instanceof TrialScreen) return;
		class_327 f = mc.field_1772;
		// Half the screen width minus 40, clamped to 150..300: 640 gives 280, 1000 gives 460 and
		// is capped to 300.
		int w = Math.max(150, Math.min(300, ctx.method_51421() / 2 - 40));
		boolean verdict = trial.outcome >= 0 && trial.phase >= 3;
		// 78 pixels normally, 108 when the verdict block is shown.
		int h = 8 + 70 + (verdict ? 30 : 0);
		int x = 8, y = 8;
		BOXES.clear();
		draws++;
		TrialScreen.panel(ctx, x, y, w, h, verdict ? (trial.outcome == 0 ? -1512204 : -2074038) : -6310682);
		String title = class_2561.method_43471("court.quatero.title").getString() + "\u3000"
			+ class_2561.method_43469("court.quatero.trial", new Object[]{trial.trialNo, trial.trialMax}).getString() + "\u3000\u2500\u3000"
			+ class_2561.method_43471("court.quatero.phase." + trial.phase).getString();
		ctx.method_25303(f, TrialScreen.clip(f, title, w - 60), x + 10, y + 8, -1457046);
		// Remaining ticks shown as whole seconds, only in timed phases.
		String left = String.valueOf((int) Math.ceil(trial.left() / 20.0));
		if (trial.phase == 1 || trial.phase == 2 || trial.phase == 4) ctx.method_25303(f, left, x + w - 10 - f.method_1727(left), y + 8,
			trial.left() < 3 * 20 ? -2074038 : -7695448);
		ctx.method_25294(x + 6, y + 20, x + w - 6, y + 21, -11181958);
		BOXES.put("title", new int[]{x + 10, y + 8, x + 10 + f.method_1727(title), y + 17});
		int row = y + 26;
		// chargeRows always returns 36, so skipping 36 without a charge keeps the status line at
		// the same height.
		if (trial.hasCharge) row += TrialScreen.chargeRows(ctx, f, trial, x + 10, row, w - 20, BOXES);
		else row += 36;
		String status;
		if (trial.phase == 0) status = class_2561.method_43471("court.quatero.status.opening").getString();
		else if (trial.phase == 1)
			status = class_2561.method_43471(trial.role == 1 ? "court.quatero.status.choose"
				: "court.quatero.status.wait_statement").getString();
		else {
			// Starts empty when no statement was made, so any appended part then begins with the
			// separator.
			status = trial.statement >= 0
				? class_2561.method_43469("court.quatero.said",
					new Object[]{class_2561.method_43471("court.quatero.st." + trial.statement)}).getString() : "";
			if (trial.presentedKind >= 0)
				status += "\u3000" + class_2561.method_43469("court.quatero.shown", new Object[]{trial.presented}).getString();
			else if (trial.phase == 2)
				status += "\u3000" + class_2561.method_43471(trial.role == 2 ? "court.quatero.status.choose"
					: "court.quatero.status.wait_rebuttal").getString();
			else if (trial.confessed) status += "\u3000" + class_2561.method_43471("court.quatero.status.confessed").getString();
		}
		// Clipped only after every part is appended, so the ellipsis falls at the end of the whole
		// line.
		status = TrialScreen.clip(f, status, w - 20);
		ctx.method_25294(x + 6, row + 1, x + w - 6, row + 2, -14012352);
		ctx.method_25303(f, status, x + 10, row + 4, -3616544);
		BOXES.put("status", new int[]{x + 10, row + 4, x + 10 + f.method_1727(status), row + 13});
		row += 14;
		if (verdict) {
			String outcome = class_2561.method_43471("court.quatero.outcome." + trial.outcome).getString();
			int oc = trial.outcome == 0 ? -723201 : -2074038;
			// Verdict text scales in after the verdict is given.
			float t = (float) Math.min(1, Math.max(0, (ClientState.now() - Math.max(0, trial.verdictAt)) / 6.0));
			ctx.method_51448().method_22903();
			ctx.method_51448().method_46416(x + 10, row + 3, 0);
			// The text scale grows from 1.7 at t = 0 to 2.0 at t = 1.
			float s = 2f * (0.85f + 0.15f * t);
			ctx.method_51448().method_22905(s, s, 1);
			ctx.method_25303(f, outcome, 0, 0, oc);
			ctx.method_51448().method_22909();
			// Uses the scaled outcome width so the penalty starts 10 pixels past the enlarged
			// text.
			int penX = x + 10 + Math.round(f.method_1727(outcome) * s) + 10;
			String pen = TrialScreen.clip(f, trial.penalty.getString(), x + w - 10 - penX);
			ctx.method_25303(f, pen, penX, row + 9, -1512204);
			BOXES.put("verdict", new int[]{x + 10, row + 3, penX - 10, row + 3 + Math.round(9 * s)});
			BOXES.put("penalty", new int[]{penX, row + 9, penX + f.method_1727(pen), row + 18});
		}
		if (trial.phase == 1 || trial.phase == 2 || trial.phase == 4)
			ctx.method_25294(x, y + h - 2, x + Math.round(w * trial.progress()), y + h,
				trial.left() < 3 * 20 ? -2074038 : -1457046);
		BOXES.put("panel", new int[]{x, y, x + w, y + h});
    }
}
