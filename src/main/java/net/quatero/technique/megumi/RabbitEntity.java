package net.quatero.technique.megumi;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/** Rabbit shikigami. Wild, it keeps hopping away from the marked player; tamed, it circles
 *  its owner. Either way it confuses attackers around its target.
 *  <p>Tamed life is counted on the entity; at {@link TenShadowsConfig#tsRabbitTicks}
 *  it begins its recall. */
public class RabbitEntity extends ShikigamiEntity {

	/**
	 * Clip indices; each must match its position in CLIPS.
	 */
	public static final int C_IDLE = 0, C_HOP = 1;
	private static final String[] CLIPS = {"idle", "hop"};

	/** Ticks this rabbit has been running its brain. */
	int life;
	/** Blink cooldown while wild. */
	int blink = 40;

	public RabbitEntity(class_1299<? extends class_1314> type, class_1937 level) { super(type, level); }

	public static class_5132.class_5133 createAttributes() {
		return class_1308.method_26828()
				.method_26868(class_5134.field_23716, 4.0).method_26868(class_5134.field_23719, 0.38).method_26868(class_5134.field_23717, 16.0);
	}

	@Override public Shikigami kind() { return Shikigami.RABBIT; }
	@Override public String model() { return "rabbit"; }
	@Override public String texture() { return "rabbit_marked"; }
	@Override protected String[] clips() { return CLIPS; }

	@Override
	protected void brain(@Nullable class_1309 owner, @Nullable class_1309 foe) {
		// Counted before the wild check, so ticks spent wild also count toward the tamed limit
		// below.
		life++;
		if (wild()) {
			// hop away from the marked player in short, jittered bursts
			class_1309 mark = foePlayer();
			if (mark == null) return;
			if (--blink <= 0) {
				// Next burst comes 40 to 69 ticks later.
				blink = 40 + field_5974.method_43048(30);
				class_243 off = method_19538().method_1020(mark.method_19538()).method_18805(1, 0, 1);
				// Standing on the mark leaves no horizontal direction to normalize, so it falls
				// back to +x.
				if (off.method_1027() < 1e-4) off = new class_243(1, 0, 0);
				// Hop lands 3 to 5 blocks away, then Gaussian jitter scaled by 1.5 on x and z.
				class_243 to = method_19538().method_1019(off.method_1029().method_1021(3 + field_5974.method_43058() * 2))
						.method_1031(field_5974.method_43059() * 1.5, 0, field_5974.method_43059() * 1.5);
				moveTo(to, 1.4);
			} else if (method_5858(mark) < 16 && method_5942().method_6357()) {
				class_243 off = method_19538().method_1020(mark.method_19538()).method_18805(1, 0, 1);
				// Unlike a burst, no fallback direction: standing exactly on the mark skips this
				// move.
				if (off.method_1027() > 1e-4)
					moveTo(method_19538().method_1019(off.method_1029().method_1021(5)), 1.3);
			}
			// Confusion is applied every other tick while wild, but every tick while tamed.
			if (life % 2 == 0)
				TenShadowsTechnique.confuseAround(mark, method_19538(), cfg().tsRabbitRadius, cfg().tsRabbitLoseTicks);
			return;
		}
		if (owner == null) return;
		if (life >= cfg().tsRabbitTicks) { beginRecall(); return; }
		// A new point 1.5 to 3 blocks from the owner is picked when navigation is idle or the
		// owner is more than 4 blocks away (squared 16).
		if (method_5942().method_6357() || method_5858(owner) > 16) {
			double ang = field_5974.method_43058() * Math.PI * 2;
			double r = 1.5 + field_5974.method_43058() * 1.5;
			moveTo(owner.method_19538().method_1031(Math.cos(ang) * r, 0, Math.sin(ang) * r), 1.2);
		}
		TenShadowsTechnique.confuseAround(owner, owner.method_19538(), cfg().tsRabbitRadius, cfg().tsRabbitLoseTicks);
	}

	public int life() { return life; }
}
