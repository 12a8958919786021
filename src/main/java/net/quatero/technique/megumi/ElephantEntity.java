/*
 * Runs the Max Elephant shikigami on both sides. On the server, drop starts a fall that tick
 * watches until landing, when crash hurts and throws back living things around the landing point.
 * While not falling, brain counts down the spray cooldown and either keeps spraying one foe each
 * tick, starts a spray when the foe is in range and passes the visibility check, or keeps position
 * near the owner. startSpray and stopSpray each send a water effect message, the first with the
 * target id and duration, the second with -1 and 0. On the client, a seen fall action sets
 * clientFell, which drops the emerge and shake shadow clips.
 */
package net.quatero.technique.megumi;

import java.util.Set;

import net.quatero.Net;
import net.quatero.jujutsu.Omens;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

/**
 * Max Elephant shikigami: drops from above and crushes what it lands on, follows its owner, and sprays water at foes in range, pushing them
 * back and soaking them.
 */
public class ElephantEntity extends ShikigamiEntity {

	public static final int C_IDLE = 0, C_WALK = 1, C_FALL = 2, C_SPRAY = 3;
	private static final String[] CLIPS = { "idle", "walk", "fall", "spray" };

	public ElephantEntity(class_1299<? extends class_1314> type, class_1937 world) {
		super(type, world);
	}

	public static class_5132.class_5133 createAttributes() {
		return class_1308.method_26828().method_26868(class_5134.field_23716, 80).method_26868(class_5134.field_23719, 0.2).method_26868(class_5134.field_23717, 24).method_26868(class_5134.field_23718, 1).method_26868(class_5134.field_23724, 4);
	}

	@Override
	public Shikigami kind() {
		return Shikigami.ELEPHANT;
	}

	@Override
	public String model() {
		return "max_elephant";
	}

	@Override
	protected String[] clips() {
		return CLIPS;
	}

	@Override
	protected boolean fallImmune() {
		return true;
	}

	// set while dropping from above, cleared on landing
	boolean falling;

	/**
	 * Must be called with the landing point: it sets falling, gives a 0.6 downward speed and plays
	 * the fall clip and sound. tick later turns the fall into a crash.
	 */
	public void drop(class_243 ground) {
		this.falling = true;
		method_18800(0, -0.6, 0);
		act(C_FALL);
		TenShadowsSounds.play(this, TenShadowsSounds.ELEPHANT_FALL, 1.2f, 1.0f);
		if (!Omens.broken && method_37908() instanceof class_3218 level) {
			// show the landing wave to nearby players, except the owner
			Set<class_3222> near = Net.near(level, ground, 64);
			// The owner is removed from the recipient set, so only other players within 64 blocks
			// of the ground point get the landing wave.
			if (owner() instanceof class_3222 p)
				near.remove(p);
			float radius = (float) cfg().tsElephantRadius;
			TenShadowsNet.fxTo(near, TenShadowsNet.FX_TELE, this.method_5628(), b -> {
				b.writeByte(4);
				TenShadowsNet.pos(b, ground);
				b.writeFloat(radius);
				b.method_10804(0);
			});
		}
	}

	/**
	 * Ticks of spray left; brain counts it down, and it drives the sound and damage intervals in
	 * sprayTick.
	 */
	int spray;

	int sprayCd;

	int sprayId = -1;

	public class_243 clientNozzle;
	public class_243 clientNozzleDir;
	public double clientNozzleAt = -1.0;

	public boolean spraying() {
		return this.spray > 0;
	}

	@Override
	public void method_5674(class_2940<?> data) {
		super.method_5674(data);
		// The low byte of the raw action is the clip index; seeing C_FALL in phase 0 marks the
		// fall on the client.
		if (phase() == 0 && (actionRaw() & 0xFF) == C_FALL)
			this.clientFell = true;
	}

	// Set on the client once the fall action has been seen; from then on the emerge and shake clips are skipped.
	public boolean clientFell;

	@Override
	@Nullable
	public String shadowClip() {
		String upstream = super.shadowClip();
		return this.clientFell && ("emerge".equals(upstream) || "shake".equals(upstream)) ? null : upstream;
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (method_37908().field_9236)
			return;
		if (this.falling) {
			// The 60 phase tick limit ends a fall that never reaches ground or water, so crash
			// always runs.
			if (method_24828() || method_5799() || phaseTicks() > 60) {
				this.falling = false;
				crash();
			}
			return;
		}
	}

	private void crash() {
		class_243 p = method_19538();
		TenShadowsSounds.play(this, TenShadowsSounds.ELEPHANT_CRASH, 1.6f, 1.0f);
		TenShadowsNet.fxNear((class_3218) method_37908(), p, 64, TenShadowsNet.FX_HIT, this.method_5628(), b -> {
			b.writeByte(4);
			TenShadowsNet.pos(b, p);
			TenShadowsNet.pos(b, p);
		});
		double splash = cfg().tsElephantRadius;
		// The box is widened by the splash radius, then each entity is checked against a
		// horizontal radius that includes half the elephant's width: with radius 4 and width 2,
		// things up to 5 blocks out are hit, if within 3 blocks vertically.
		for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(splash), this::canSplash)) {
			class_243 off = e.method_19538().method_1020(p).method_18805(1, 0, 1);
			if (off.method_1033() - method_17681() / 2 > splash)
				continue;
			if (Math.abs(e.method_23318() - p.field_1351) > 3)
				continue;
			if (e.method_5643(sourceAt(TenShadowsTechnique.ELEPHANT_CRUSH, p, e), scaled(cfg().tsElephantDrop))) {
				// Things pushed outward at 0.9 with 0.35 lift; one standing exactly at the centre
				// has no direction, so it gets a fixed 0.5 push along x.
				class_243 s = off.method_1027() < 1.0E-4 ? new class_243(0.5, 0, 0) : off.method_1029().method_1021(0.9);
				e.method_5762(s.field_1352, 0.35, s.field_1350);
				e.field_6037 = true;
			}
		}
		act(C_IDLE);
	}

	@Override
	protected void brain(@Nullable class_1309 owner, @Nullable class_1309 foe) {
		// Returning here also pauses the spray cooldown until the landing.
		if (this.falling)
			return; // no control while dropping
		if (this.sprayCd > 0)
			this.sprayCd--;
		if (this.spray > 0) {
			this.spray--;
			// The foe is lost or the counter ran out, so stopSpray sets a fixed 100 tick cooldown.
			if (foe != null && this.spray > 0) {
				face(foe);
				this.method_5942().method_6340(); // rooted to spray
				sprayTick(foe);
				return;
			}
			stopSpray();
			return;
		}
		// Compares squared distances, so the range check needs no square root.
		if (foe != null && this.sprayCd <= 0 && this.method_5858(foe) <= cfg().tsElephantSprayRange * cfg().tsElephantSprayRange && this.method_6057(foe)) {
			startSpray(foe);
			return;
		}
		if (owner != null) {
			// The owner's yaw direction gives a point 3 blocks in front; the elephant walks there
			// only when more than 2.5 blocks away, otherwise it stops.
			class_243 anchor = owner.method_19538().method_1019(class_243.method_1030(0, owner.method_36454()).method_1021(3));
			if (this.method_5707(anchor) > 2.5 * 2.5)
				moveTo(anchor, 1.0);
			else
				this.method_5942().method_6340();
			if (foe != null)
				this.method_5988().method_6226(foe, 20, 20);
		} else if (foe != null)
			moveTo(foe.method_19538(), 1.0);
	}

	void startSpray(class_1309 foe) {
		this.spray = cfg().tsElephantWaterTicks;
		this.sprayId = foe.method_5628();
		act(C_SPRAY);
		TenShadowsSounds.play(this, TenShadowsSounds.ELEPHANT_CALL, 1.3f, 1.0f);
		TenShadowsSounds.play(this, TenShadowsSounds.ELEPHANT_SPOUT, 1.4f, 1.0f);
		TenShadowsSounds.play(this, TenShadowsSounds.ELEPHANT_WATER, 1.2f, 1.0f);
		// Copied into locals so the effect writer gets the values at the moment of sending.
		int tid = foe.method_5628();
		int dur = this.spray;
		TenShadowsNet.fx(this, TenShadowsNet.FX_WATER, b -> {
			b.method_10804(tid);
			b.method_10804(dur);
		});
	}

	private void stopSpray() {
		this.spray = 0;
		this.sprayCd = 100;
		act(C_IDLE);
		TenShadowsNet.fx(this, TenShadowsNet.FX_WATER, b -> {
			b.method_10804(-1);
			b.method_10804(0);
		});
	}

	private void sprayTick(class_1309 foe) {
		if (this.spray % 40 == 0)
			TenShadowsSounds.play(this, TenShadowsSounds.ELEPHANT_WATER, 1.2f, 1.0f);
		// splash sound at the foe
		if (this.spray % 8 == 3)
			TenShadowsSounds.play(method_37908(), foe.method_19538().method_1031(0, foe.method_17682() * 0.5, 0), TenShadowsSounds.ELEPHANT_SPLASH, 0.9f, 0.9f + this.field_5974.method_43057() * 0.2f);
		// water jet from the nose, pushing enemies backward
		class_243 muzzle = method_19538().method_1019(class_243.method_1030(0, method_36454()).method_1021(method_17681() * 0.6)).method_1031(0, method_17682() * 0.55, 0);
		// Aim runs from the nose muzzle (forward 0.6 of width, up 0.55 of height) to the foe's
		// mid-height.
		class_243 aim = foe.method_19538().method_1031(0, foe.method_17682() * 0.5, 0).method_1020(muzzle).method_1029();
		double range = cfg().tsElephantSprayRange;
		// Only things within 20 degrees of the aim line are hit: the dot product of their unit
		// direction with aim must be at least about 0.94.
		double cos = Math.cos(Math.toRadians(20));
		for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(range), this::canSplash)) {
			class_243 rel = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0).method_1020(muzzle);
			double dist = rel.method_1033();
			if (dist > range || dist < 1.0E-3)
				continue;
			if (rel.method_1021(1.0 / dist).method_1026(aim) < cos)
				continue;
			// Push falls linearly with distance: with range 10, a target at 5 blocks gets 0.75 of
			// the configured push, and one at the edge gets half. The vertical part is reduced to
			// 0.2 before normalising and is never negative.
			class_243 s = aim.method_18805(1, 0.2, 1).method_1029().method_1021(cfg().tsElephantPush * (1 - 0.5 * dist / range));
			e.method_5762(s.field_1352, Math.max(0, s.field_1351), s.field_1350);
			e.field_6037 = true;
			e.method_5646();
			TenShadowsTechnique.wet(e, cfg().tsWetTicks);
			// Damage lands every fifth tick, while push and wetting apply every tick.
			if (this.spray % 5 == 0) {
				e.field_6008 = 0; // clear the hurt cooldown so the periodic hit lands
				strike(e, source(TenShadowsTechnique.ELEPHANT_WATER), cfg().tsElephantWaterDamage);
			}
		}
	}
}
