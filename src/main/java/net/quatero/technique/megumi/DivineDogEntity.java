/*
 * Runs a divine dog shikigami whose colour is kept in the tracked BLACK flag, which picks its
 * kind, texture and flank side. Each call to brain first counts down the bite cooldown, then
 * either follows the owner (no foe), backs away during a retreat, or closes in and bites. A bite
 * attempt always sets the cooldown and retreat counters from config and clears hopped, so the next
 * retreat gets exactly one hop.
 */
package net.quatero.technique.megumi;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/**
 * Divine dog shikigami: circles to the foe's flank, bites, then hops back out of reach for a while. The black and white dogs take opposite sides.
 */
public class DivineDogEntity extends ShikigamiEntity {

	private static final class_2940<Boolean> BLACK = class_2945.method_12791(DivineDogEntity.class, class_2943.field_13323);

	public static final int C_IDLE = 0, C_RUN = 1, C_BITE = 2, C_CROUCH = 3;
	private static final String[] CLIPS = { "idle", "run", "bite", "crouch" };

	public DivineDogEntity(class_1299<? extends class_1314> type, class_1937 world) {
		super(type, world);
	}

	public static class_5132.class_5133 createAttributes() {
		return class_1308.method_26828().method_26868(class_5134.field_23716, 20).method_26868(class_5134.field_23719, 0.42).method_26868(class_5134.field_23717, 32).method_26868(class_5134.field_23721, 4);
	}

	@Override
	protected void method_5693() {
		super.method_5693();
		// Registers BLACK with a default of false, so a dog is white until setBlack(true) is
		// called.
		this.field_6011.method_12784(BLACK, false);
	}

	public void setBlack(boolean b) {
		this.field_6011.method_12778(BLACK, b);
	}

	public boolean black() {
		return this.field_6011.method_12789(BLACK);
	}

	@Override
	public Shikigami kind() {
		return black() ? Shikigami.DOG_BLACK : Shikigami.DOG_WHITE;
	}

	@Override
	public String model() {
		return "divine_dog";
	}

	@Override
	public String texture() {
		return black() ? "divine_dog_black" : "divine_dog_white";
	}

	@Override
	protected String[] clips() {
		return CLIPS;
	}

	@Override
	protected double sideOffset() {
		return black() ? 1.5 : -1.5;
	}

	int biteCd, retreat;
	boolean hopped;

	@Override
	protected void brain(@Nullable class_1309 owner, @Nullable class_1309 foe) {
		if (this.biteCd > 0)
			this.biteCd--;
		if (foe == null) {
			if (owner != null)
				followOwner(owner, 1.0);
			return;
		}

		if (this.retreat > 0) {
			this.retreat--;
			// back off from the foe, hopping away once
			class_243 away = method_19538().method_1020(foe.method_19538()).method_18805(1, 0, 1);
			// When the dog stands on the foe's position the vector is near zero and cannot be
			// normalised, so the direction opposite the dog's own yaw is used.
			if (away.method_1027() < 1.0E-4)
				away = class_243.method_1030(0, method_36454() + 180);
			this.method_5942().method_6340();
			face(foe);
			// Hops only once per retreat and only from the ground: 0.6 horizontal speed away plus
			// 0.32 upward.
			if (!this.hopped && method_24828()) {
				this.hopped = true;
				class_243 leap = away.method_1029().method_1021(0.6);
				method_18800(leap.field_1352, 0.32, leap.field_1350);
				this.field_6007 = true;
			}
			return;
		}

		// slip around the flank, then bite
		float r = foe.method_36454() * ((float) Math.PI / 180);
		double side = black() ? 1.4 : -1.4; // different hound, other shoulder
		// Offsets the target 1.4 blocks from the foe along the cosine/sine of its yaw, positive
		// for black and negative for white, so the two dogs aim at opposite sides.
		class_243 flank = foe.method_19538().method_1031(class_3532.method_15362(r) * side, 0, class_3532.method_15374(r) * side);
		double dist = method_5739(foe);
		// Bite reach grows with the foe's width: a 0.6-wide foe gives 1.9 + 0.3 = 2.2 blocks.
		if (dist <= 1.9 + foe.method_17681() / 2 && this.biteCd <= 0) {
			face(foe);
			act(C_BITE);
			if (strike(foe, source(TenShadowsTechnique.DOG_BITE), cfg().tsDogBite)) {
				TenShadowsNet.hit(this, 0, foe.method_33571().method_1031(0, -0.3, 0), foe.method_33571(), foe);
				TenShadowsSounds.play(this, TenShadowsSounds.DOG_BITE, 0.9f, 0.95f + this.field_5974.method_43057() * 0.1f);
			}
			// Set whether or not the strike landed, so a miss still costs a full cooldown and
			// retreat.
			this.biteCd = cfg().tsDogBiteEvery;
			this.retreat = cfg().tsDogRetreatTicks;
			this.hopped = false;
			return;
		}
		// Beyond 4 blocks the dog heads for the flank point; closer in it runs straight at the
		// foe.
		moveTo(dist > 4 ? flank : foe.method_19538(), 1.0);
		this.method_5988().method_6226(foe, 30, 30);
	}
}
