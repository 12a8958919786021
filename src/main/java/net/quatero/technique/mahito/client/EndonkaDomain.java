package net.quatero.technique.mahito.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.quatero.client.ClientDomain;
import net.quatero.client.ClientState;
import net.quatero.client.render.DomainSky;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * The client side of Endonka. The server runs the domain; the client does nothing per tick and
 * only plays visuals for the events it receives, drawn through {@link EndonkaView}.
 */
@Environment(EnvType.CLIENT)
final class EndonkaDomain extends ClientDomain {
	/** Cast parameters sent by the server. */
	final int ticks, pulseStart, pulseEvery;
	final int ageAtEnter;

	/**
	 * endAt stays -1 until the end event stamps the client clock, and endLen keeps 12 until that
	 * event supplies a length.
	 */
	double endAt = -1;
	int endLen = 12;

	/** Pulses received, counted across all Endonka domains. */
	static int pulsesSeen;

	EndonkaDomain(int id, UUID owner, class_243 center, float radius, class_2540 br) {
		super(id, owner, center, radius);
		// These four varints are read in the order the server writes them, so changing the order
		// shifts every field.
		this.ticks = br.method_10816();
		this.ageAtEnter = br.method_10816();
		this.pulseStart = br.method_10816();
		this.pulseEvery = br.method_10816();
		// Remaining lifetime of the domain plus a margin for the view to fade out.
		int blackFor = ticks - ageAtEnter + 40;
		// With ticks 200 and ageAtEnter 50, the view stays black for 190 ticks.
		EndonkaView.open(center, radius, blackFor, -1);
		// This is set after open because open resets closedDomain to false.
		EndonkaView.FULL.closedDomain = true;
	}

	/** The whole realm simulation lives on the server. */
	@Override
	public void tick() {}

	/** Server events: 0 is a pulse over a list of targets, 2 is the domain ending. */
	@Override
	public void onEvent(int op, class_2540 br) {
		class_310 mc = class_310.method_1551();
		switch (op) {
			case 0 -> {
				pulsesSeen++;
				EndonkaView.FULL.beat = ClientState.now();
				int n = br.method_10816();
				for (int i = 0; i < n; i++) {
					int tid = br.method_10816();
					boolean fin = br.readByte() != 0;
					class_1297 te = mc.field_1687 == null ? null : mc.field_1687.method_8469(tid);
					// Both fields of an entry are read before an unknown or unloaded target is
					// skipped, so later entries stay aligned.
					if (te == null) continue;
					class_243 tp = te.method_19538().method_1031(0, te.method_17682() * 0.6, 0);
					MhFx.shell(tid, fin ? 1.2 : 0.9, tp, 16);
					MhFx.motes(tp, class_243.field_1353, 6, 0.8f);
					if (fin) MhFx.WARP.put(tid, new double[]{ClientState.now(), 18, 1, tid * 31 + 7});
				}
			}
			case 2 -> {
				// The first varint is not used here but must be consumed before endLen.
				br.method_10816();
				endLen = br.method_10816();
				endAt = ClientState.now();
				// Start the view's fade-out now rather than at its scheduled end.
				EndonkaView.FULL.end = Math.min(EndonkaView.FULL.end, ClientState.now());
			}
			default -> {}
		}
	}

	/** A flat void-coloured sky. */
	@Override public void renderSky(WorldRenderContext context) {
		DomainSky.gradient(context, 0x06060A, 0x06060A, 0x06060A, 1f);
	}

	/** Near-black fog. */
	@Override public class_243 fogColor() { return new class_243(0.02, 0.02, 0.04); }

	/** Music stays quiet inside this domain. */
	@Override public boolean quietMusic() { return true; }
}
