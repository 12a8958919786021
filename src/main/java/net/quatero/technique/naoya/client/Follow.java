package net.quatero.technique.naoya.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.technique.naoya.NaoyaModule;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Movement control for Projection dashes: a tick-indexed draft path replayed
 * as velocity on the local player, with movement input frozen while the replay
 * runs or the player is frozen. When the replay ends without a stop, the last
 * velocity is damped instead of cancelled.
 */
@Environment(EnvType.CLIENT)
final class Follow
{
	@Nullable private static ProjectionClientState.Draft cur;
	private static double startTick;
	@Nullable private static class_744 saved;

	private Follow() {}

	static void start(ProjectionClientState.Draft d)
	{
		cur = d;
		// The replay clock starts after the lead. With ticks = 100 and lead = 3, startTick is 103,
		// and draft point 1 is first replayed at tick 103.
		startTick = ClientState.ticks + d.lead;
		// Reset so a new draft does not carry the previous draft's last replayed tick.
		lastK = -1;
	}

	/** Server disengaged: end movement control and zero the player's velocity. */
	static void stop()
	{
		cur = null;
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 != null) mc.field_1724.method_18799(class_243.field_1353);
	}

	static boolean following() { return cur != null; }

	/** Step height before the replay raised it; -1 when not overridden. */
	private static float savedStep = -1;

	/** Last replayed draft tick. */
	private static int lastK = -1;

	/** Per-tick: replay the draft path and freeze the local input while replaying or frozen. */
	static void inputTick(class_310 mc)
	{
		class_746 p = mc.field_1724;
		// Without a player the draft is dropped, so the replay does not resume when a player
		// appears again.
		if (p == null) { cur = null; return; }
		ProjectionClientState.Frozen fz = ProjectionClientState.FROZEN.get(p.method_5628());
		boolean frozen = fz != null && fz.active(ClientState.now());

		// Replay the draft by tick as velocity toward the next path point.
		boolean draft = false;
		class_243 settle = null;
		if (cur != null)
		{
			// Draft tick index, which is 1 at startTick and 0 or less during the lead.
			int k = (int) (ClientState.ticks - startTick) + 1;
			// Before the lead has passed the player is held in place.
			if (k <= 0) { settle = class_243.field_1353; draft = true; }
			else if (k <= cur.ticks() && cur.stopAt < 0)
			{
				settle = cur.pts.get(k).method_1020(p.method_19538());
				// Caps the step at 5 blocks per tick, since a squared length over 25 means a
				// distance over 5.
				if (settle.method_1027() > 25) settle = settle.method_1029().method_1021(5);
				draft = true;
				lastK = k;
				ProjectionClientState.followTicks++;
			}
			else
			{
				// An explicit stop ends at rest. A natural end keeps 15% of the current velocity
				// so the dash damps out.
				settle = cur.stopAt >= 0 ? class_243.field_1353
					: p.method_18798().method_1021(0.15);
				cur = null;
			}
		}

		if (frozen || draft)
		{
			// The original input is captured only once, so a second frozen tick does not save
			// Frozen0 over it.
			if (!(p.field_3913 instanceof Frozen0))
			{
				saved = p.field_3913;
				p.field_3913 = new Frozen0();
			}
			// Drain queued attack/use presses and release the keys.
			while (mc.field_1690.field_1886.method_1436()) {}
			while (mc.field_1690.field_1904.method_1436()) {}
			mc.field_1690.field_1886.method_23481(false);
			mc.field_1690.field_1904.method_23481(false);
			if (frozen)
			{
				p.method_18799(class_243.field_1353);
				ProjectionClientState.frozenInputTicks++;
			}
			// Release any item being used.
			if (p.method_6115() && mc.field_1761 != null)
				mc.field_1761.method_2897(p);
		}
		else
		{
			if (p.field_3913 instanceof Frozen0)
			{
				// Falls back to fresh keyboard input if no original input was captured.
				p.field_3913 = saved != null ? saved : new class_743(mc.field_1690);
				saved = null;
			}
		}

		// Raise the step height while replaying so the path can climb.
		if (draft)
		{
			// Captured only once per replay, so repeated raises never compound.
			if (savedStep < 0) savedStep = p.method_49476();
			p.method_49477(Math.max(savedStep, NaoyaModule.CONFIG.traceClimb + 0.1F));
			p.field_6017 = 0.0F;
		}
		else if (savedStep >= 0)
		{
			p.method_49477(savedStep);
			savedStep = -1;
		}

		// Apply the replay velocity unless frozen.
		if (settle != null && !frozen)
			p.method_18799(settle);
	}

	/** Drop control and restore vanilla input and step height. */
	static void clear()
	{
		cur = null;
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 != null && mc.field_1724.field_3913 instanceof Frozen0)
			mc.field_1724.field_3913 = saved != null ? saved : new class_743(mc.field_1690);
		if (mc.field_1724 != null && savedStep >= 0)
			mc.field_1724.method_49477(savedStep);
		// Cleared even with no player, so a later replay captures fresh values.
		saved = null;
		savedStep = -1;
	}

	/** A movement input that reports no movement, jumping or sneaking. */
	@Environment(EnvType.CLIENT)
	static final class Frozen0 extends class_744
	{
		@Override
		public void method_3129(boolean slow, float keepSpeed)
		{
			field_3907 = 0; field_3905 = 0;
			field_3906 = false; field_3908 = false;
			field_3909 = false; field_3910 = false;
			field_3903 = false; field_3904 = false;
		}
	}
}
