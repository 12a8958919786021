/*
 * Turns effect events passed to onFx into live effect objects kept in LIVE, which render redraws
 * every frame until an object's own render returns false or tick trims it. Ongoing per-entity
 * states (charge, Love charge, healing flow, weave band, seal, stop) live in id-keyed maps that
 * renderHeld draws around each entity instead. OWNER tags each live object with an {entity id,
 * kind} pair, and render calls CopyFp.set with that tag before drawing the object; objects spawned
 * while another is drawing inherit its tag. tick prunes expired map entries, caps LIVE and trims
 * stale tags, and clear resets everything. Haze pockets queued while drawing are cleared at the
 * start of render, so beforePost has to run after render for them to reach PostFx.
 */
package net.quatero.technique.okkotsu.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.client.ClientState;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.technique.okkotsu.CopyNet;
import net.quatero.technique.okkotsu.Katana;
import net.minecraft.class_1163;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side effects for Okkotsu's copy technique. Network events become live effect objects
 * that draw themselves until they expire; per-entity state drives the effects held in the hands.
 */
@Environment(EnvType.CLIENT)
public final class CopyFx {
	/**
	 * All state is static, so the class is never instantiated.
	 */
	private CopyFx() {}

	/**
	 * Shared random source for spawn jitter. Cracks and BurnCracks draw one seed from it and then
	 * rebuild a seeded source each frame, so their shapes stay stable.
	 */
	static final class_5819 RNG = class_5819.method_43047();

	/**
	 * render rebuilds this list from the survivors each frame. Objects appended while a render
	 * pass is running are not part of that pass's snapshot, so they are first drawn on the next
	 * frame.
	 */
	static final List<E> LIVE = new ArrayList<>();
	/** Which entity (and event kind) spawned each live object. */
	static final Map<E, int[]> OWNER = new IdentityHashMap<>();
	/** entity -> start, charge */
	static final Map<Integer, double[]> CHARGE = new HashMap<>();
	/** entity -> start, charge, full */
	static final Map<Integer, double[]> LOVE = new HashMap<>();
	/** entity -> start, target */
	static final Map<Integer, double[]> RCT = new HashMap<>();
	/** entity -> theme color */
	static final Map<Integer, Integer> BAND = new HashMap<>();
	/** First-person orb position, its scale and when it was last drawn. */
	@Nullable static class_243 fpOrb;

	/**
	 * loveOrb writes fpOrbK and fpOrbAt together with fpOrb each time it places the orb for the
	 * first-person owner.
	 */
	static float fpOrbK = 1f;
	/**
	 * Starting value before loveOrb has placed a first-person orb.
	 */
	static double fpOrbAt = -100;
	/** entity -> time the seal started */
	static final Map<Integer, Double> SEAL = new HashMap<>();
	/** entity -> stopped until */
	static final Map<Integer, Double> STOPPED = new HashMap<>();

	/**
	 * True when the entity has any state that renderHeld draws through its anchors. STOPPED is
	 * checked separately in renderHeld because stopped glyphs are drawn even when the entity has
	 * no anchors.
	 */
	static boolean active(int id) {
		return CHARGE.containsKey(id) || LOVE.containsKey(id) || RCT.containsKey(id) || BAND.containsKey(id) || SEAL.containsKey(id);
	}

	// Debug counters
	public static int events, slashes, waves, quakes, beams, rctFx, speeches, weaves, shards, debris;
	/**
	 * Optional callback that runs at the start of every render call, before HAZE is cleared. When
	 * it is null, nothing runs.
	 */
	public static Runnable FRAME_HOOK;

	/**
	 * Timestamp for spawned effects. render ages objects against ClientState.time(pt) instead, so
	 * every t0 stored from now() is compared with that value.
	 */
	static double now() {
		return ClientState.now();
	}

	/**
	 * Looks up an entity id through field_1687. The result is null when field_1687 is null or when
	 * method_8469 finds nothing. Effects call this every frame, so they follow their entity or end
	 * once it is gone.
	 */
	@Nullable
	static class_1297 ent(int id) {
		class_310 c = class_310.method_1551();
		return c.field_1687 == null ? null : c.field_1687.method_8469(id);
	}

	/** Accent color per technique id. */
	static int theme(String id) {
		// Maps a technique id string to a packed 0xRRGGBB accent color. Any id not listed falls
		// through to the default. Weave uses the result as its strand color, and BAND stores it
		// for the blade aura.
		return switch (id) {
			case "quatero:cursed_spirit_manipulation" -> 0x8A55D6;
			case "quatero:ten_shadows" -> 0x4F55C8;
			case "quatero:cursed_speech" -> 0xC98BFF;
			case "quatero:projection" -> 0xE8C25A;
			case "quatero:tide" -> 0x2AB0F0;
			case "quatero:blood_manipulation" -> 0xC0141E;
			case "quatero:shrine" -> 0xD8263A;
			case "quatero:volcano" -> 0xFF7A2A;
			case "quatero:star_rage" -> 0xF7E3AE;
			case "quatero:limitless" -> 0x59A8FF;
			default -> 0xFF6FA3;
		};
	}

	/**
	 * Unpacks 0xRRGGBB into floats from 0 to 1. For example, 0x804000 gives about {0.502, 0.251,
	 * 0}.
	 */
	static float[] rgb(int c) {
		return new float[] {(c >> 16 & 0xff) / 255f, (c >> 8 & 0xff) / 255f, (c & 0xff) / 255f};
	}

	/**
	 * Moves each channel toward 1 by the fraction t: t 0 keeps the color and t 1 gives white. For
	 * example, a channel of 0.5 at t 0.2 becomes 0.6.
	 */
	static float[] lighten(float[] c, float t) {
		return new float[] {c[0] + (1 - c[0]) * t, c[1] + (1 - c[1]) * t, c[2] + (1 - c[2]) * t};
	}

	/**
	 * Handles one effect event. Objects it spawns are tagged with the caster id and kind,
	 * unless the handler already tagged them itself.
	 */
	static void onFx(int type, int id, class_2540 b) {
		// The list size before dispatch marks where this event's new objects begin. Everything
		// appended after it belongs to this event.
		int from = LIVE.size();
		// A mutable {id, kind} pair that handlers may rewrite before tagging happens. Love fire
		// sets kind 2, and hits swap in the swing id and pick kind 2 or 6, so the tags use the
		// final values.
		int[] caster = {id, 1};
		onFx0(type, id, b, caster);
		// If a handler removed entries, Math.min makes the loop start at the new end and nothing
		// is tagged. putIfAbsent keeps any tag a handler already set, such as kind 5 on waves,
		// words and release slashes.
		for (int i = Math.min(from, LIVE.size()); i < LIVE.size(); i++) {
			OWNER.putIfAbsent(LIVE.get(i), new int[] {caster[0], caster[1]});
		}
	}

	/**
	 * Reads the rest of the payload according to type. Branches that give up on a missing entity
	 * do so only after reading their fields. Each branch records per-entity state keyed by id or
	 * appends objects to LIVE.
	 */
	private static void onFx0(int type, int id, class_2540 b, int[] caster) {
		events++;
		// e may be null when the entity is not loaded here. Several branches still act on
		// positions read from the buffer.
		class_1297 e = ent(id);
		double t = now();
		switch (type) {
			case CopyNet.FX_SLASH -> {
				// Steps 0 to 2 spawn a combo slash. Step 3 opens a CHARGE entry {start, 0}, step 4
				// writes range into that entry's charge slot if one exists, step 5 drops the
				// charge and spawns the big slash, and step 6 only drops it.
				int step = b.readByte();
				float range = b.readFloat();
				class_243 aim = CopyNet.readDir(b);
				if (e == null) {
					return;
				}
				switch (step) {
					case 0, 1, 2 -> {
						// Starting at t + 2.5 schedules the slash ahead of time. Slash.render
						// keeps it alive but does not draw it while its age is negative.
						LIVE.add(new Slash(id, e.method_19538(), aim, step, t + 3 - 0.5, 1f, false));
						slashes++;
					}
					case 3-> CHARGE.put(id, new double[] {t, 0});
					case 4-> {
						double[] c = CHARGE.get(id);
						if (c != null) {
							c[1] = range;
						}
					}
					case 5-> {
						CHARGE.remove(id);
						// The release slash starts at once with scale 1.25 + 0.6 × range. For
						// example, range 1 gives 1.85. Slash caps this at 1.6 for the radius but
						// uses the full value for thickness.
						Slash s = new Slash(id, e.method_19538(), aim, 3, t, 1.25f + range * 0.6f, true);
						LIVE.add(s);
						// Tagged with kind 5 here, so onFx's putIfAbsent leaves this tag alone.
						OWNER.put(s, new int[] {id, 5});
						slashes++;
					}
					case 6-> CHARGE.remove(id);
					default -> {
					}
				}
			}
			case CopyNet.FX_WAVE -> {
				// Act 0 creates a wave with serial sn. Any other act stops every live wave with
				// that serial at the point read from the buffer, so waves that share a serial stop
				// together.
				int act = b.readByte();
				int sn = b.method_10816();
				if (act == 0) {
					class_243 from = CopyNet.readPos(b), dir = CopyNet.readDir(b);
					float wide = b.readFloat(), high = b.readFloat(), speed = b.readFloat(), range = b.readFloat();
					Wave w = new Wave(sn, from, dir, wide, high, speed, range, t);
					LIVE.add(w);
					OWNER.put(w, new int[] {id, 5});
					waves++;
				} else {
					class_243 at = CopyNet.readPos(b);
					for (E x : LIVE) {
						if (x instanceof Wave w && w.serial == sn) {
							w.stop(at, t);
						}
					}
				}
			}
			case CopyNet.FX_PLUNGE -> {
				// Act 0 places a glowing marked crack ring found up to 6 below the point, with
				// life 14. Act 2 plays the landing burst, and act 3 removes marked cracks. Act 1
				// reads its fields and does nothing else.
				int act = b.readByte();
				class_243 at = CopyNet.readPos(b);
				float r = b.readFloat();
				if (act == 0) {
					// Cracks.at returns null when there is no ground, and addIf then skips it.
					addIf(Cracks.at(at, 6.0, r, t, 14, true));
				} else if (act == 2) {
					plungeLand(at, r, t);
					quakes++;
				} else if (act == 3) {
					// Removes every marked Cracks in LIVE, whichever entity placed it. Its OWNER
					// tag stays until tick trims it.
					LIVE.removeIf(p -> p instanceof Cracks c && c.mark);
				}
			}
			case CopyNet.FX_ARM -> {
				int act = b.readByte(), other = b.method_10816();
				class_243 at = CopyNet.readPos(b);
				// RikaView receives every arm act. Acts 4 and 7 also spawn effects here.
				RikaView.armEvent(id, act, other, at, t);
				if (act == 4) {
					// The slam position comes from the other entity's current position in the
					// world, not from the buffer. If that entity is not loaded, no slam is
					// spawned.
					class_1297 v = ent(other);
					if (v != null) {
						armSlam(v.method_19538(), t);
						quakes++;
					}
				}
				if (act == 7) {
					LIVE.add(new Burn(at, t));
				}
			}
			// Rika and bite events are passed to RikaView with the buffer unread, so RikaView
			// consumes the payload itself.
			case CopyNet.FX_RIKA -> RikaView.rikaEvent(id, b, t);
			case CopyNet.FX_BITE -> RikaView.biteEvent(id, b, t);
			case CopyNet.FX_RCT -> {
				// part is used as the entity id of the one being healed, by the RCT entry, by
				// HealRings and by BurnCracks.
				int act = b.readByte(), part = b.method_10816();
				rctFx++;
				switch (act) {
					// Acts 0 and 1 both store a new start time, so an update also restarts the
					// flow's grow-in.
					case 0, 1 -> RCT.put(id, new double[] {t, part});
					case 2 -> {
						RCT.remove(id);
						// Act 2 ends the flow with rising rings, act 3 ends it with burn cracks,
						// act 4 adds rings and keeps the flow, and any other act ends the flow
						// silently.
						LIVE.add(new HealRings(part, t));
					}
					case 3 -> {
						RCT.remove(id);
						LIVE.add(new BurnCracks(part, t));
					}
					case 4 -> LIVE.add(new HealRings(part, t));
					default -> RCT.remove(id);
				}
			}
			case CopyNet.FX_LOVE -> {
				int act = b.readByte();
				// q is read for every act, but only act 1 stores it, as the charge.
				float q = b.readFloat();
				switch (act) {
					case 0 -> {
						// The entry holds {start, charge, full}. Act 4 sets the full flag to 1.
						LOVE.put(id, new double[] {t, 0, 0});
						// The FOV kick runs only when the caster is the entity returned by
						// method_1560.
						if (e != null && e == class_310.method_1551().method_1560()) {
							PostFx.kickFov(0.10f, 34, 10);
						}
					}
					case 1 -> {
						double[] c = LOVE.get(id);
						if (c != null) {
							c[1] = q;
						}
					}
					case 2 -> {
						class_243 from = CopyNet.readPos(b), dir = CopyNet.readDir(b);
						float range = b.readFloat(), width = b.readFloat();
						boolean full = b.readByte() == 1;
						LOVE.remove(id);
						// Switching the kind to 2 makes the objects loveFire leaves untagged get
						// kind 2 like the beam. These are the scorch and everything spawned inside
						// the Scorch and Muzzle constructors.
						caster[1] = 2;
						loveFire(id, e, from, dir, range, width, full, t);
						if (e != null && e == class_310.method_1551().method_1560()) {
							PostFx.kickFov(-0.14f, 2, 12);
							// A full charge shakes harder: 0.9 instead of 0.55.
							PostFx.shake(full ? 0.9f : 0.55f, 12);
						}
						beams++;
					}
					case 4 -> {
						double[] c = LOVE.get(id);
						if (c != null) {
							c[2] = 1;
						}
					}
					// Any other act, including 3, cancels the charge without firing.
					default -> LOVE.remove(id);
				}
			}
			case CopyNet.FX_SPEECH -> {
				// Phase 0 starts a seal on the speaker. Any other phase ends the seal and spawns
				// the Word with its target list.
				int mode = b.readByte(), phase = b.readByte();
				class_243 eye = CopyNet.readDir(b);
				// span varint target ids follow. A span of 0 gives an empty list, and Word then
				// draws no target marks.
				int span = b.method_10816();
				List<Integer> ids = new ArrayList<>();
				for (int i = 0; i < span; i++) {
					ids.add(b.method_10816());
				}
				speeches++;
				if (phase == 0) {
					SEAL.put(id, t);
				} else {
					SEAL.remove(id);
					Word w = new Word(id, mode, eye, ids, t);
					LIVE.add(w);
					OWNER.put(w, new int[] {id, 5});
					// Modes 0, 4 and 2 stop each target until t + 30, t + 60 and t + 10. A later
					// word overwrites an earlier end time even when the new one is sooner.
					if (mode == 0 || mode == 4 || mode == 2) {
						for (int i : ids) {
							STOPPED.put(i, t + (mode == 4 ? 60 : mode == 2 ? 10 : 30));
						}
					}
				}
			}
			case CopyNet.FX_WEAVE -> {
				int act = b.readByte();
				// d is a technique id string and is only used through theme.
				String d = b.method_19772();
				switch (act) {
					case 0 -> {
						// Act 0 plays the strand weave, act 1 sets the band color used by the
						// blade aura, and acts 2 and 3 clear the band. Act 3 also leaves a burn
						// 1.2 above the entity's position.
						LIVE.add(new Weave(id, theme(d), t));
						weaves++;
					}
					case 1 -> BAND.put(id, theme(d));
					case 2, 3 -> {
						BAND.remove(id);
						if (act == 3 && e != null) {
							LIVE.add(new Burn(e.method_19538().method_1031(0, 1.2, 0), t));
						}
					}
					default -> {
					}
				}
			}
			case CopyNet.FX_KATANA -> {
				int act = b.readByte();
				// Read only to advance the buffer; the value is not used.
				b.method_10816();
				if (e == null) {
					return;
				}
				// Use the drawn blade when it was seen recently, else a line from the chest along the look.
				CopyAnchors.A a = CopyAnchors.get(e);
				class_243 base = a != null && a.blade && a.bladeRecent()
						? a.bladeBase : e.method_19538().method_1031(0, 1, 0);
				class_243 tip = a != null && a.blade && a.bladeRecent()
						? a.bladeTip : base.method_1019(e.method_5720());
				// Act 1 breaks the whole segment into 7 shards. Act 0 builds 2 shards on the part
				// from 60% of the way along to the tip, and Shards keeps only the outer part of
				// that segment for so few pieces.
				if (act == 1) {
					LIVE.add(new Shards(base, tip, t, 7));
					shards++;
				} else if (act == 0) {
					LIVE.add(new Shards(base.method_35590(tip, 0.6), tip, t, 2));
				}
			}
			case CopyNet.FX_SIGN -> {
				// Act 0 adds a ring and act 2 removes this caster's rings. Other acts read their
				// fields and do nothing.
				int act = b.readByte();
				class_243 foot = CopyNet.readPos(b);
				float r = b.readFloat();
				if (act == 0) {
					LIVE.add(new SignRing(id, foot, r, t));
				} else if (act == 2) {
					LIVE.removeIf(p -> p instanceof SignRing g && g.owner == id);
				}
			}
			case CopyNet.FX_HIT -> {
				int tier = b.readByte();
				float power = b.readFloat();
				class_243 from = CopyNet.readPos(b);
				// The swing id is optional at the end of the payload. When present, the tag uses
				// it instead of the hit entity's id.
				int swing = b.isReadable() ? b.method_10816() : -1;
				if (swing >= 0) {
					caster[0] = swing;
				}
				// Tiers 6 and 7 tag their objects as kind 2; every other tier uses kind 6.
				caster[1] = (tier == 6 || tier == 7) ? 2 : 6;
				// CopyHit runs only for class_1309 instances, while the ring and burst run for any
				// loaded entity.
				if (e instanceof class_1309 live) {
					CopyHit.hit(live, tier, power, from);
				}
				if (e != null) {
					hitFx(e.method_19538(), e.method_17682(), from, tier, t);
				}
			}
			case CopyNet.FX_REMAINS -> {
				if (e != null) {
					// 18 blood drops spawn at the entity's position; nothing is shown when it is
					// not loaded.
					LIVE.add(new Blood(e.method_19538(), t, 18));
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Lets ground-dependent factories return null when they find no ground.
	 */
	static void addIf(@Nullable E x) {
		if (x != null) {
			LIVE.add(x);
		}
	}

	/** Ground effects of a plunge landing. */
	static void plungeLand(class_243 at, float r, double t) {
		// The quake ring uses radius r and the cracks use r × 1.15 with life 70, searched within
		// 1.5. Both vanish without ground, but the CopyImpact burst always spawns.
		addIf(Quake.at(at, r, t));
		addIf(Cracks.at(at, 1.5, r * 1.15f, t, 70, false));
		CopyImpact.spawn(at, 3f, true, null, false);
	}

	/** Ground slam where an arm hits, falling back to an airborne impact when there is no ground. */
	static void armSlam(class_243 feet, double t) {
		// Ground is searched within 2.5 of the feet. With ground found, a quake is added and the
		// burst is grounded at that point; otherwise only an airborne burst at the feet spawns.
		class_243 g = CopyGround.ground(feet, 2.5);
		if (g != null) {
			addIf(Quake.at(g, 1.8f, t));
		}
		CopyImpact.spawn(g != null ? g : feet, 2.6f, g != null, null, false);
	}

	/** Impact ring, burst and sound on a hit entity. */
	static void hitFx(class_243 feet, float h, class_243 from, int tier, double t) {
		// The ring sits at 55% of the entity height above the feet. For example, height 1.8 puts
		// it 0.99 up.
		class_243 at = feet.method_1031(0, h * 0.55, 0);
		LIVE.add(new Impact(at, from, tier, t));
		// The tier is clamped into the table, so negative tiers use entry 0 and tiers above 11 use
		// the last entry.
		float size = HIT_SIZE[Math.max(0, Math.min(HIT_SIZE.length - 1, tier))];
		// Big hits close to the ground burst from the feet on the ground instead of the body.
		double ground = size >= 2f ? groundY(feet) : Double.NaN;
		// down holds only when the feet are less than 0.6 above the ground. groundY is queried
		// only for sizes of 2 or more, so smaller hits never count as down.
		boolean down = !Double.isNaN(ground) && feet.field_1351 - ground < 0.6;
		// Tier 8 spawns no CopyImpact burst. Its size of 1.0 is also below the sound threshold, so
		// it gets only the ring.
		if (tier != 8) {
			CopyImpact.spawn(down ? feet : at, size, down, at.method_1020(from), false);
		}
		// Volume and pitch follow size. For example, size 2.0 gives volume 0.9 and pitch 0.99.
		if (size >= 1.8f) {
			CopyAudio.at(at, CopyAudio.IMPACT, 0.6f + 0.15f * size, 1.15f - 0.08f * size);
		}
	}

	/** Spawns the beam, its scorch, the muzzle flash and the delayed impact at the far end. */
	static void loveFire(int id, @Nullable class_1297 e, class_243 from, class_243 dir, float len, float r,
			boolean allOut, double t) {
		Beam beam = new Beam(from, dir, len, r, allOut, t);
		LIVE.add(new Scorch(from, dir, len, r, t));
		LIVE.add(beam);
		OWNER.put(beam, new int[] {id, 2});
		// d is the normalized direction, and the far end is from + d × len.
		class_243 d = dir.method_1029();
		class_243 end = from.method_1019(d.method_1021(len));
		// Without the caster entity, the feet are estimated 0.9 behind the emitter and 1.27 below
		// it. Muzzle digs its crater from that point.
		class_243 feet = e != null ? e.method_19538()
				: from.method_1020(d.method_1021(0.9)).method_1031(0, -1.27, 0);
		// The muzzle gets the beam's core radius: 1.7 when all-out, else 0.35 + 0.5 × r.
		Muzzle muzzle = new Muzzle(from, d, beam.coreR(), allOut, t, feet);
		LIVE.add(muzzle);
		OWNER.put(muzzle, new int[] {id, 2});
		// If the far end is inside a solid, outOfSolid supplies a point outside it. When it
		// returns null, the end is used as is.
		class_243 free = CopyGround.outOfSolid(end, d);
		if (free == null) {
			free = end;
		}
		// Ground within 2.5 below decides whether the impact is grounded and gets a crater.
		// Otherwise it happens in the air at the free point.
		class_243 g = CopyGround.ground(free, 2.5);
		boolean onGround = g != null;
		class_243 hit = onGround ? g : free;
		// The impact fires 2 units of time after the beam, when render reaches the Delayed.
		// Crater.at uses now() at that moment, so the crater's age starts from the landing.
		Delayed land = new Delayed(t + 2, () -> {
			CopyImpact.spawn(hit, allOut ? 5f : 4f, onGround, d, false);
			if (onGround) {
				addIf(Crater.at(hit, allOut ? 3.6f : 2.6f, now(), 1.5));
			}
			CopyAudio.at(hit, CopyAudio.LOVE_IMPACT, allOut ? 3.5f : 2.5f, allOut ? 0.8f : 1f);
		});
		LIVE.add(land);
		// Tagged kind 2, so objects the callback appends to LIVE inherit {id, 2} through render's
		// tag propagation.
		OWNER.put(land, new int[] {id, 2});
	}

	/** Debris chunks tinted by each broken block's map color. */
	static void blockDust(long[] pos, int[] states) {
		// pos[i] and states[i] are decoded with method_10092 and method_9531 and paired by index,
		// so states must be at least as long as pos. Nothing spawns while field_1687 is null.
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) {
			return;
		}
		double t = now();
		// Each block gives 3, 2 or 1 chunks for CopyGl.q() values 2, 1 and anything else.
		int per = CopyGl.q() == 2 ? 3 : CopyGl.q() == 1 ? 2 : 1;
		for (int i = 0; i < pos.length; i++) {
			class_2338 bp = class_2338.method_10092(pos[i]);
			int col = class_2248.method_9531(states[i]).method_26205(mc.field_1687, bp).field_16011;
			for (int j = 0; j < per; j++) {
				class_243 p = class_243.method_24953(bp)
						.method_1031(RNG.method_43059() * 0.25, RNG.method_43059() * 0.25, RNG.method_43059() * 0.25);
				class_243 v = new class_243(RNG.method_43059() * 0.12, 0.15 + RNG.method_43057() * 0.2,
						RNG.method_43059() * 0.12);
				// A map color of 0 falls back to a fixed default color, the same one groundCol
				// uses. Chunks live 30 units of time.
				LIVE.add(new Chunk(p, v, col == 0 ? 0x7A6E5E : col, 0.08f + RNG.method_43057() * 0.1f, t, 30, false));
				debris++;
			}
		}
	}

	static void tick() {
		// While field_1687 is null nothing is pruned. Resets go through clear instead.
		if (class_310.method_1551().field_1687 == null) {
			return;
		}
		double t = now();
		// Stop entries last until their end time passes. Seals older than 12 are dropped even if
		// the end event never arrives.
		STOPPED.values().removeIf(v -> v < t);
		SEAL.values().removeIf(v -> t - v > 12);
		// Charge states lose entries whose entity is gone. RCT entries also expire 16 after they
		// started.
		CHARGE.keySet().removeIf(k -> ent(k) == null);
		LOVE.keySet().removeIf(k -> ent(k) == null);
		RCT.entrySet().removeIf(en -> ent(en.getKey()) == null || t - en.getValue()[0] > 16);
		// Keeps the newest 1400 objects by dropping from the front of the list. For example, 1500
		// entries lose the first 100.
		if (LIVE.size() > 1400) {
			LIVE.subList(0, LIVE.size() - 1400).clear();
		}
		// Objects dropped by the cap or by removeIf never reach render's OWNER.remove. The map is
		// rebuilt only once it exceeds LIVE by 64, using an identity set to match the
		// IdentityHashMap keys.
		if (OWNER.size() > LIVE.size() + 64) {
			Set<E> alive = Collections.newSetFromMap(new IdentityHashMap<>());
			alive.addAll(LIVE);
			OWNER.keySet().retainAll(alive);
		}
		CopyLight.tick();
	}

	/** Drops every effect that is tied to the ground. */
	static void forgetGround() {
		// Keeps entity-bound effects such as slashes, beams, muzzles, words, rings, sparks and
		// impacts. Because Delayed is removed as well, a pending beam impact never fires. Tags of
		// removed objects remain until tick trims them.
		LIVE.removeIf(x -> x instanceof Crater || x instanceof Scorch || x instanceof Cracks || x instanceof Quake
				|| x instanceof Wave || x instanceof Chunk || x instanceof Shards || x instanceof Blood
				|| x instanceof Dust || x instanceof Delayed || x instanceof SignRing || x instanceof Probe
				|| x instanceof CopyImpact.Dome || x instanceof CopyImpact.Smoke);
	}

	static void clear() {
		// Resets shared state, including HAZE and CopyLight. The counters, hazeUsed and the fpOrb
		// fields keep their values.
		LIVE.clear();
		OWNER.clear();
		CHARGE.clear();
		LOVE.clear();
		RCT.clear();
		BAND.clear();
		SEAL.clear();
		STOPPED.clear();
		HAZE.clear();
		CopyLight.clear();
	}

	/** Impact size per hit tier. */
	static final float[] HIT_SIZE = {1.0f, 1.6f, 1.5f, 2.0f, 1.8f, 1.3f, 2.2f, 3.0f, 1.0f, 1.2f, 1.5f, 1.8f};
	/**
	 * Each entry is {u, v, radius, strength, leash}. haze fills the list while drawing, render
	 * clears it, and beforePost reads it.
	 */
	static final List<float[]> HAZE = new ArrayList<>();
	/**
	 * The most slots filled by a single beforePost call so far. It is never lowered here.
	 */
	public static int hazeUsed;

	/** Queues a screen-space heat haze pocket at a world point, if it is near and on screen. */
	static void haze(class_243 world, float strength, float bodyPx, float leash) {
		// Pockets more than 56 from CopyGl.cam(), or any pocket while CopyGl.q() is 0, are
		// skipped.
		double dist = world.method_1022(CopyGl.cam());
		if (dist > 56 || CopyGl.q() == 0) {
			return;
		}
		float[] uv = Fx.project(world);
		// Skipped when projection fails or the point lies more than 0.2 outside the 0 to 1 screen
		// range.
		if (uv == null || uv[0] < -0.2f || uv[0] > 1.2f || uv[1] < -0.2f || uv[1] > 1.2f) {
			return;
		}
		// The radius shrinks with distance and is clamped to 0.05 to 0.6. For example, bodyPx 2 at
		// distance 10 gives 0.18.
		float radius = (float) class_3532.method_15350(bodyPx / Math.max(1, dist) * 0.9, 0.05, 0.6);
		// Strength falls linearly with distance, with a floor of 20%. For example, at distance 28
		// it is halved.
		HAZE.add(new float[] {uv[0], uv[1], radius, strength * (float) class_3532.method_15350(1 - dist / 56, 0.2, 1), leash});
	}

	/** Copies the strongest queued haze pockets into the free post-effect slots. */
	static void beforePost() {
		if (HAZE.isEmpty()) {
			return;
		}
		// Sorting on index 3, strongest first, lets the strongest pockets take the free slots.
		HAZE.sort((a, b) -> Float.compare(b[3], a[3]));
		int put = 0, reading = 0;
		// Only the four PostFx.haze slots are considered. A slot whose strength is above 0.001
		// already holds a pocket and is skipped without using up a pocket from the list.
		for (int i = 0; i < 4 && reading < HAZE.size(); i++) {
			float[] slot = PostFx.haze[i];
			if (slot[3] > 0.001f) {
				continue;
			}
			// reading advances only when a slot is filled. For example, 6 queued pockets and 1
			// busy slot put the three strongest into the three free slots.
			float[] h = HAZE.get(reading++);
			slot[0] = h[0];
			slot[1] = h[1];
			slot[2] = h[2];
			slot[3] = h[3];
			PostFx.hazeTall[i] = h[4];
			put++;
		}
		hazeUsed = Math.max(hazeUsed, put);
	}

	static void render(class_4587 ms, class_4184 cam, float pt) {
		if (FRAME_HOOK != null) {
			FRAME_HOOK.run();
		}
		// Cleared before anything draws, so beforePost sees only pockets queued during this frame.
		HAZE.clear();
		double now = ClientState.time(pt);
		// Held effects draw first, each under its entity's own tag, and then the live objects.
		renderHeld(cam, pt, now);
		// Working from a copy lets render methods append to LIVE while it is being walked.
		List<E> due = new ArrayList<>(LIVE);
		LIVE.clear();
		for (E x : due) {
			int[] o = OWNER.get(x);
			// Objects without an owner draw with no first-person owner.
			CopyFp.set(o == null ? -1 : o[0], o == null ? 0 : o[1]);
			// Everything this object appends while drawing is tagged with its owner pair, unless
			// it already has a tag.
			int before = LIVE.size();
			boolean alive = x.render(now, pt);
			if (o != null) {
				for (int i = before; i < LIVE.size(); i++) {
					OWNER.putIfAbsent(LIVE.get(i), o);
				}
			}
			// Survivors go back in their old order. An object that returns false is dropped along
			// with its tag.
			if (alive) {
				LIVE.add(x);
			} else {
				OWNER.remove(x);
			}
		}
		// Cleared so that drawing after this pass carries no owner tag.
		CopyFp.clear();
	}

	/** Effects held by living entities: blade aura, RCT flow, the Love orb, seals and stopped glyphs. */
	static void renderHeld(class_4184 cam, float pt, double now) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) {
			return;
		}
		for (class_1297 raw : mc.field_1687.method_18112()) {
			// Only class_1309 entities are considered, and only those that hold the katana, have
			// any state in the maps, or are stopped.
			if (!(raw instanceof class_1309 e) || !(Katana.inHand(e) || active(raw.method_5628()) || STOPPED.containsKey(raw.method_5628()))) {
				continue;
			}
			// When CopyAnchors.firstPersonSelf holds, anchors come from the camera; otherwise from
			// CopyAnchors.get. Either may be null.
			CopyAnchors.A h = CopyAnchors.firstPersonSelf(raw) ? CopyAnchors.firstPerson(cam) : CopyAnchors.get(raw);
			CopyFp.clear();
			// Stopped glyphs use the entity's own position and size, so they are drawn before the
			// null check on the anchors.
			if (STOPPED.containsKey(raw.method_5628())) {
				stoppedGlyphs(e, now, pt);
			}
			if (h == null) {
				continue;
			}
			int aid = raw.method_5628();
			// Kind 1 covers the entity's held effects; the Love orb switches to kind 2 and back.
			CopyFp.set(aid, 1);
			// The blade aura needs the blade anchor, the katana in hand and h.bladeShown(), and it
			// is skipped for firstPersonSelf entities.
			if (h.blade && Katana.inHand(e) && !CopyAnchors.firstPersonSelf(raw) && h.bladeShown()) {
				shell(aid, h, now);
			}
			double[] r = RCT.get(aid);
			if (r != null) {
				// r[1] holds the target entity id stored as a double, and the age is measured from
				// the flow's start.
				rctFlow(h, (int) r[1], (float) (now - r[0]), now, pt);
			}
			double[] lo = LOVE.get(aid);
			if (lo != null) {
				CopyFp.set(aid, 2);
				loveOrb(e, h, (float) lo[1], lo[2] > 0, (float) (now - lo[0]), now, cam);
				CopyFp.set(aid, 1);
			}
			Double mute = SEAL.get(aid);
			if (mute != null) {
				seal(h, (float) (now - mute));
			}
		}
		CopyFp.clear();
	}

	/** Aura around the held blade, using the current charge and domain band. */
	static void shell(int id, CopyAnchors.A h, double now) {
		double[] c = CHARGE.get(id);
		Integer band = BAND.get(id);
		KatanaFx.aura(id, h, c == null ? -1 : (float) c[1], c == null ? 0 : (float) (now - c[0]), band, now);
	}

	/** Gold glow between the palms, plus a thin thread toward whoever is being healed. */
	static void rctFlow(CopyAnchors.A h, int target, float age, double now, float pt) {
		class_243 at = h.palms();
		CopyMesh m = CopyGl.begin(2, true, CopyGl.GOLD_CORE, CopyGl.GOLD, at);
		// The palm spheres grow in over 4 units of time.
		float grow = class_3532.method_15363(age / 4, 0, 1);
		m.param(1, 0, 0, 0.9f);
		m.sphere(at, 0.09f * grow, 5, 8, 0.25f, (float) now * 0.1f);
		m.param(0, 0, 0, 0.55f);
		m.ico(at, 0.18f * grow);
		m.param(0, 0, 0, 0.3f);
		m.sphere(at, 0.28f * grow, 6, 10, 0.18f, (float) now * 0.13f);
		class_1297 e = ent(target);
		// The ribbon appears only after age 1, and reach extends it to the target over the next 5.
		if (e != null && age > 1) {
			// wavy ribbon toward the target's center
			class_243 to = e.method_5829().method_1005();
			int n = 14;
			class_243[] p = new class_243[n];
			float[] r = new float[n];
			class_243 d = to.method_1020(at);
			// basis needs a nonzero axis, so zero distance falls back to +Z.
			class_243[] bd = CopyMesh.basis(d.method_1027() < 1e-6 ? new class_243(0, 0, 1) : d.method_1029());
			float reach = class_3532.method_15363((age - 1) / 5, 0, 1);
			for (int i = 0; i < n; i++) {
				float s = (float) i / (n - 1) * reach;
				// s runs from 0 to reach along the full palm-to-target vector. The sin(PI × s)
				// factor pins the wobble to zero at the palms and, once reach is 1, at the target.
				double warp = Math.sin(s * 9 - now * 0.6) * 0.07 * Math.sin(Math.PI * s);
				p[i] = at.method_1019(d.method_1021(s)).method_1019(bd[0].method_1021(warp))
						.method_1019(bd[1].method_1021(Math.cos(s * 7 + now * 0.5) * 0.05 * Math.sin(Math.PI * s)));
				// The ribbon radius oscillates between 0.012 and 0.048 along its length.
				r[i] = 0.03f + 0.018f * (float) Math.sin(s * 20 - now * 1.2);
			}
			m.param(1, 0, 0, 0.8f);
			m.tube(p, r, 6, false);
			// wider soft tube around the ribbon
			float[] ro = new float[n];
			for (int i = 0; i < n; i++) {
				ro[i] = r[i] * 2.6f;
			}
			m.param(0, 0, 0, 0.5f);
			m.tube(p, ro, 8, false);
			for (int i = 0; i < 4; i++) {
				// Four nodes a quarter of a loop apart travel along the drawn part, wrapping back
				// to the palms through % 1.
				double f = ((now * 0.09 + i / 4.0) % 1) * reach;
				class_243 pt2 = at.method_1019(d.method_1021(f)).method_1019(bd[0].method_1021(Math.sin(f * 9 - now * 0.6) * 0.07 * Math.sin(Math.PI * f)));
				// nodes travelling along the ribbon
				m.param(0.4f, 0, 0, 0.85f);
				m.ico(pt2, 0.06f + 0.03f * (float) Math.sin(now * 0.7 + i));
			}
		}
		CopyGl.end(m);
	}

	/** Glowing crack line growing along the ground in the aim direction. */
	static void aimCrack(class_243 feet0, class_243 look, float q, float age, int seedId) {
		// The crack starts growing at age 10 and reaches 48 at age 28. For example, age 19 gives
		// 24.
		float reach = 48 * class_3532.method_15363((age - 10) / 18f, 0, 1);
		class_243 flat = new class_243(look.field_1352, 0, look.field_1350);
		// A straight-up or straight-down look has no horizontal part. The negated test also
		// rejects NaN.
		if (!(flat.method_1027() > 1e-4)) {
			return;
		}
		class_243 dir = flat.method_1029();
		class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
		List<class_243> spine = new ArrayList<>();
		// The spine starts 1.2 ahead of the feet, with a point every 1.5 and a sideways wobble of
		// at most 0.12.
		class_243 o0 = feet0, p = o0.method_1019(dir.method_1021(1.2));
		for (float s = 0; s <= reach; s += 1.5f) {
			spine.add(p.method_1019(dir.method_1021(s)).method_1019(side.method_1021(Math.sin(s * 1.7) * 0.12)));
		}
		// CopyGround.walk turns the spine into runs, and each run is drawn as its own scar and
		// trace.
		List<class_243[]> arms = CopyGround.walk(spine, feet0.field_1351, CopyGround.NEAR, 0.4, 6);
		int c = 0;
		for (class_243[] arm : arms) {
			var m = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, p)
					.snap(CopyGround.NEAR, "okkotsu.aim");
			m.scar(arm, 0.22f + 0.12f * q, 0.12f,
					groundCol(arm[0]), soilCol(arm[0]), 0x1A1012, 1, seedId * 13L + c);
			CopyGl.end(m);
			// glowing trace along the crack
			var trace = CopyGl.begin(1, true, CopyGl.PINK_CORE, CopyGl.PINK, p);
			trace.param(1, 0, 0, 0.5f + 0.4f * q);
			for (int i = 0; i < arm.length - 1; i++) {
				class_243 a = arm[i].method_1031(0, -0.07, 0), b = arm[i + 1].method_1031(0, -0.07, 0);
				class_243 seg = b.method_1020(a);
				if (seg.method_1027() < 1e-6) {
					continue;
				}
				trace.box(a.method_35590(b, 0.5), seg.method_1029(), new class_243(0, 1, 0),
						new class_243(-seg.field_1350, 0, seg.field_1352).method_1029(),
						seg.method_1033() * 0.5, 0.025, 0.035 + 0.025 * q);
			}
			CopyGl.end(trace);
			for (int i = 0; i < arm.length; i++, c++) {
				// A light goes on every 8th point, offset by 4, counting across all runs.
				if (c % 8 == 4) {
					CopyLight.add(arm[i].method_1031(0, 0.4, 0), 2.2f, 0.35f + 0.3f * q, 0xFF6FA3);
				}
			}
		}
	}

	/** Two small rings pinned at the corners of the mouth. */
	static void seal(CopyAnchors.A h, float age) {
		// The rings fade in over 3 units of time.
		float grow = class_3532.method_15363(age / 3, 0, 1);
		class_243 f = h.headFwd, side = new class_243(-f.field_1350, 0, f.field_1352).method_1029();
		var m = CopyGl.begin(0, true, new float[] {1, 0.86f, 1}, rgb(0xC98BFF), h.face);
		m.param(1, 0, 0, 0.9f * grow);
		// s = -1 and s = 1 place the two rings 0.13 to either side of the mouth, 0.05 up and 0.03
		// forward.
		for (int s = -1; s <= 1; s += 2) {
			class_243 pin = h.mouth.method_1019(side.method_1021(s * 0.13)).method_1031(0, 0.05, 0).method_1019(f.method_1021(0.03));
			m.torus(pin, f, 0.035f, 0.009f, 10, 4);
			m.box(pin.method_1031(0, -0.05, 0), side, new class_243(0, 1, 0), f, 0.008, 0.03, 0.008);
		}
		CopyGl.end(m);
	}

	/** Three glyphs circling a stopped entity. */
	static void stoppedGlyphs(class_1309 e, double now, float pt) {
		// The glyphs circle at 60% of the entity height, using the position from method_30950(pt).
		class_243 base = e.method_30950(pt).method_1031(0, e.method_17682() * 0.6, 0);
		var m = CopyGl.begin(0, true, new float[] {1, 0.86f, 1}, rgb(0xC98BFF), base);
		m.param(1, 0, 0, 0.85f);
		// The orbit radius grows with entity width. For example, width 0.6 gives 0.84.
		float r = e.method_17681() * 0.9f + 0.3f;
		for (int i = 0; i < 3; i++) {
			// Three glyphs sit 120 degrees apart and turn together with time, each bobbing up to
			// 0.15.
			double a = now * 0.12 + i * Math.PI * 2 / 3;
			class_243 p = base.method_1031(Math.cos(a) * r, Math.sin(now * 0.2 + i) * 0.15, Math.sin(a) * r);
			class_243 face = p.method_1020(base).method_1029();
			m.torus(p, face, 0.09f, 0.018f, 12, 4);
			m.box(p.method_1031(0, -0.1, 0), new class_243(-face.field_1350, 0, face.field_1352), new class_243(0, 1, 0), face, 0.015, 0.06, 0.015);
		}
		CopyGl.end(m);
	}

	/** The charging Love orb in front of the palms. */
	static void loveOrb(class_1309 e, CopyAnchors.A h, float q, boolean full, float age, double now, class_4184 cam) {
		class_243 towardHead = e.method_5720().method_1029();
		// The orb sits 0.3 along towardHead from the palms.
		class_243 at = h.palms().method_1019(towardHead.method_1021(0.3));
		// Size grows with charge q and by 0.5 when full. For example, q 0.5 without full gives
		// 0.775. grow reaches 1 at age 6.
		float size = 0.45f + 0.65f * q + (full ? 0.5f : 0f), grow = class_3532.method_15363(age / 6, 0, 1);
		// The orb throbs between 0.8 and 1.0 of its size, faster at higher charge.
		float throb = 0.9f + 0.1f * (float) Math.sin(now * (0.6 + q * 0.9));
		CopyLight.add(at, 3.5f + 5 * q + (full ? 3 : 0), (0.55f + 0.75f * q) * grow, 0xFF6FA3);
		// In first person the orb is placed and scaled for the camera.
		float fpK = 1;
		// When CopyFp.mine holds for this entity, CopyFp moves and scales the orb for the camera,
		// and the result is stored in fpOrb, fpOrbK and fpOrbAt.
		if (CopyFp.mine(e.method_5628())) {
			RikaView.Points pts = RikaView.points(e);
			// Midpoint of both palms from RikaView, or null when either palm is missing.
			class_243 palms = pts != null && pts.palmR != null && pts.palmL != null
					? pts.palmR.method_35590(pts.palmL, 0.5) : null;
			class_243 fpAt = CopyFp.orbAt(cam, palms);
			fpK = CopyFp.orbScale(cam, fpAt, size);
			at = fpAt;
			fpOrb = at;
			fpOrbK = fpK;
			fpOrbAt = now;
		}
		// Saves the current kind. While fpK < 1, the core and shell draw under kind 1, and the
		// saved kind is restored before the corona.
		int FP = CopyFp.kind;
		if (fpK < 1) { CopyFp.set(CopyFp.owner, 1); }
		// core
		var m = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.62f), CopyGl.PINK, at);
		m.param(1, 0, 0, 1);
		m.sphere(at, size * fpK * 0.42f * grow * throb, 8, 12, 0.22f, (float) now * 0.12f);
		m.param(0, 0, 0, 0.75f);
		m.sphere(at, size * fpK * 0.7f * grow * throb, 9, 14, 0.16f, (float) now * 0.09f + 3);
		CopyGl.end(m);
		// outer shell
		var abs = CopyGl.begin(1, true, CopyGl.PINK, CopyGl.PURPLE, at);
		abs.param(0, 0, 0, 0.5f);
		abs.sphere(at, size * fpK * grow * throb, 9, 14, 0.12f, (float) now * 0.07f + 7);
		CopyGl.end(abs);
		CopyFp.set(CopyFp.owner, FP);
		// corona shells shrinking inward
		var cor = CopyGl.begin(1, true, CopyGl.PINK, CopyGl.PURPLE, at);
		int wisps = CopyGl.q() == 0 ? 1 : 3;
		for (int i = 0; i < wisps; i++) {
			// Each wisp loops p from 0 to 1. Its radius shrinks quadratically from size + 3.6 + 2q
			// toward size while its alpha rises with p, so the shells close in and brighten.
			float p = (float) ((now * (0.07 + 0.05 * q) + (double) i / wisps) % 1);
			float rr = (size + (3.6f + 2 * q) * (1 - p) * (1 - p)) * fpK;
			cor.param(0.35f, 0, 0, 0.32f * p * grow * CopyFp.volume(at, rr));
			cor.sphere(at, rr, 8, 14, 0.05f, (float) now * 0.05f + i);
		}
		CopyGl.end(cor);
		// curving rays spiralling into the orb
		var ner = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.1f), CopyGl.PINK, at);
		// 10 rays when CopyGl.q() is at least 1, otherwise 5.
		int rays = CopyGl.q() >= 1 ? 10 : 5;
		class_243[] bd = CopyMesh.basis(towardHead);
		for (int r = 0; r < rays; r++) {
			int n = 14;
			class_243[] p = new class_243[n];
			float[] rad = new float[n];
			double base = r * Math.PI * 2 / rays + now * 0.18;
			float reach = 2.6f + 1.4f * q;
			for (int i = 0; i < n; i++) {
				float f = (float) i / (n - 1);
				// lean goes from reach at the outer end (f 0) to 0.4 × size at the orb (f 1), so
				// each ray spirals inward.
				double lean = (reach - (reach - size * 0.4) * f) * grow * (0.85 + 0.15 * Math.sin(now * 0.3 + r)) * fpK;
				double spin = base + f * 3.2;
				p[i] = at.method_1019(bd[0].method_1021(Math.cos(spin) * lean))
						.method_1019(bd[1].method_1021(Math.sin(spin) * lean))
						.method_1019(towardHead.method_1021((1 - f) * (1.2 + 0.6 * Math.sin(r * 1.7)) * fpK));
				// Rays thicken toward the orb. In first person the radius keeps at least half its
				// size even when fpK is smaller.
				rad[i] = (0.005f + (0.028f + 0.03f * q) * f * f) * Math.max(0.5f, fpK);
			}
			ner.param(1, 0, 0, 0.35f + 0.3f * q);
			ner.tube(p, rad, 5, false);
		}
		// motes drawn in toward the orb
		int shimmer = CopyGl.q() == 2 ? 14 : CopyGl.q() == 1 ? 8 : 4;
		for (int i = 0; i < shimmer; i++) {
			double f = (now * 0.06 + (double) i / shimmer) % 1;
			// A step of 2.39996 radians, the golden angle, spreads the motes around the orb
			// without lining up.
			double ang = i * 2.39996 + f * 4;
			double dist = ((3.2 + q) * (1 - f) * (1 - f) + size * 0.3) * fpK;
			class_243 pt = at.method_1019(bd[0].method_1021(Math.cos(ang) * dist))
					.method_1019(bd[1].method_1021(Math.sin(ang) * dist))
					.method_1019(towardHead.method_1021((1 - f) * 0.8 * fpK));
			ner.param(1, 0, 0, 0.9f * (float) f);
			ner.ico(pt, (0.035f + 0.04f * (float) f) * Math.max(0.5f, fpK));
		}
		CopyGl.end(ner);
		// In first person the haze is weaker and smaller, so it does not cover the view.
		haze(at, (0.25f + 0.35f * q) * (fpK < 1 ? 0.6f : 1f), (1.6f + 2 * q) * fpK * (fpK < 1 ? 0.5f : 1f), 0);
		// From age 10 on, and only when OmenView.own holds for this entity, the ground crack in
		// the aim direction is drawn.
		if (age >= 10 && OmenView.own(e.method_5628())) {
			aimCrack(e.method_19538(), towardHead, q, age, e.method_5628());
		}
	}

	/**
	 * Contract for live objects: render draws the object for this frame and returns false once it
	 * is finished. It may append new objects to LIVE, and render tags those with its owner.
	 */
	@Environment(EnvType.CLIENT)
	interface E {
		boolean render(double now, float pt);
	}

	/** Crescent sword slash in front of the owner. */
	@Environment(EnvType.CLIENT)
	static final class Slash implements E {
		final int owner;
		final class_243 at, dir;
		final int step;
		final double t0;
		final float scale;
		final boolean big;
		/**
		 * Set once the edge sparks have spawned, so the burst happens on one frame only.
		 */
		boolean sparked;
		Slash(int owner, class_243 at, class_243 dir, int step, double t0, float scale, boolean big) {
			this.owner = owner;
			this.at = at;
			this.dir = dir;
			this.step = step;
			this.t0 = t0;
			this.scale = scale;
			this.big = big;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 11) {
				return false;
			}
			// A negative age means the slash is scheduled for later; it is kept but not drawn.
			if (age < 0) {
				return true;
			}
			class_1297 e = ent(owner);
			// The slash follows the owner's position from method_30950(pt) and falls back to its
			// spawn point once the owner is gone.
			class_243 pos = e != null ? e.method_30950(pt) : at;
			// Only the horizontal part of the aim is used. A vertical aim falls back to +Z.
			class_243 flat = new class_243(dir.field_1352, 0, dir.field_1350);
			if (flat.method_1027() < 1e-4) {
				flat = new class_243(0, 0, 1);
			}
			class_243 fwd = flat.method_1029();
			class_243 side = new class_243(-fwd.field_1350, 0, fwd.field_1352);
			// Step 0 tilts the arc up 40 degrees, step 1 tilts it down 35, and the big slash stays
			// flat.
			double tilt = switch (step) {
				case 0 -> Math.toRadians(40);
				case 1 -> Math.toRadians(-35);
				default -> 0;
			};
			class_243 up = side.method_1021(Math.cos(tilt)).method_1019(new class_243(0, 1, 0).method_1021(Math.sin(tilt)));
			class_243 c = pos.method_1031(0, 1.1, 0).method_1019(fwd.method_1021(0.1));
			float grow = class_3532.method_15363(age / 2, 0, 1);
			float fade = 1 - class_3532.method_15363((age - 2) / 9, 0, 1);
			float eased = 1 - (1 - grow) * (1 - grow);
			float arc = big ? 1.55f : 1.25f;
			float sign = step == 1 ? -1 : 1;
			float a0 = -sign * arc;
			// The sweep runs from -arc to +arc, or the reverse for step 1, as eased reaches 1. For
			// example, a big slash sweeps 3.1 radians in total.
			float a1 = a0 + sign * 2 * arc * eased;
			// The radius uses the scale capped at 1.6, while the crescent thickness uses the
			// uncapped scale.
			float k = Math.min(scale, 1.6f);
			float radius = (big ? 2.9f : 2.35f) * k;
			int segs = CopyGl.q() == 2 ? 22 : CopyGl.q() == 1 ? 14 : 9;
			// Thickness tapers to 60% as the slash fades.
			float thin = 0.6f + 0.4f * fade;
			var m = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.2f), CopyGl.PINK, c);
			m.param(1, 0, 0, 0.75f * fade);
			m.crescent(c, fwd, up, radius, a0, a1, 0.42f * scale * thin, 0.16f * scale * thin, segs, 0.55f);
			if (grow > 0.05f) {
				// thin edge line along the outside of the arc
				int n = segs + 1;
				class_243[] p = new class_243[n];
				float[] r = new float[n];
				for (int i = 0; i < n; i++) {
					float f = (float) i / segs;
					double a = a0 + (a1 - a0) * f;
					// The edge line runs 0.24 × scale outside the radius. Its radius is zero at
					// the start of the sweep and near zero at the end.
					p[i] = c.method_1019(fwd.method_1021(Math.cos(a)).method_1019(up.method_1021(Math.sin(a))).method_1021(radius + 0.24f * scale));
					r[i] = 0.05f * scale * thin * (float) Math.pow(f, 0.7) * (float) Math.sin(Math.PI
							* class_3532.method_15363(f * 0.92f + 0.04f, 0, 1));
				}
				m.tube(p, r, 6, false);
			}
			CopyGl.end(m);
			var glow = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, c);
			glow.param(1, 0, 0, 0.9f * fade);
			glow.crescent(c, fwd, up, radius, a0, a1, 0.85f * scale * thin, 0.36f * scale * thin, segs, 0.5f);
			glow.param(0.75f, 0, 0, 0.55f * fade);
			glow.crescent(c, fwd, up, radius * 1.02f, a0, a1, 1.35f * scale, 0.62f * scale, CopyGl.q() == 0 ? 9 : 14, 0.4f);
			if (CopyGl.q() >= 1) {
				glow.param(0.45f, 0, 0, 0.32f * fade);
				glow.crescent(c, fwd, up, radius * 1.05f, a0, a1, 1.9f * scale, 0.95f * scale, 12, 0.3f);
				// trailing echoes
				for (int i = 1; i <= 2; i++) {
					// The two echoes lag the main sweep by 1.2 and 2.4 units of time and grow over
					// 2 units each.
					float g = class_3532.method_15363((age - i * 1.2f) / 2, 0, 1);
					if (g <= 0) {
						continue;
					}
					float end = a0 + sign * 2 * arc * (1 - (1 - g) * (1 - g));
					glow.param(0.6f, 0, 0, 0.28f * fade / i);
					glow.crescent(c, fwd, up, radius * (1 - 0.1f * i), a0, end, (1.1f - 0.2f * i) * scale, (0.5f - 0.1f * i) * scale, 10, 0.7f);
				}
			}
			CopyGl.end(glow);
			// The light and sparks sit at the leading edge of the sweep.
			double a = a1;
			class_243 edge = c.method_1019(fwd.method_1021(Math.cos(a)).method_1019(up.method_1021(Math.sin(a))).method_1021(radius));
			CopyLight.add(edge, 3.2f + (big ? 1.5f : 0), 0.9f * fade, 0xFF6FA3);
			if (!sparked && age >= 1) {
				sparked = true;
				int n = CopyGl.q() == 0 ? 3 : big ? 10 : 6;
				// The tangent is flipped by sign, so sparks fly in the direction of the swing.
				class_243 tangent = fwd.method_1021(-Math.sin(a)).method_1019(up.method_1021(Math.cos(a))).method_1021(sign);
				for (int i = 0; i < n; i++) {
					LIVE.add(new Spark(edge, tangent.method_1021(0.25 + RNG.method_43057() * 0.2)
							.method_1031(RNG.method_43059() * 0.06, 0.05 + RNG.method_43057() * 0.1, RNG.method_43059() * 0.06),
							now, CopyGl.PINK_CORE, CopyGl.PINK));
				}
			}
			// For the first 3 units of time, a big slash throws a soil chunk 0.8 ahead on about
			// 70% of frames.
			if (big && age < 3 && RNG.method_43057() < 0.7f) {
				LIVE.add(new Chunk(pos.method_1019(fwd.method_1021(0.8)),
						new class_243(RNG.method_43059() * 0.08, 0.2, RNG.method_43059() * 0.08),
						soilCol(pos), 0.08f, now, 24, false));
			}
			return true;
		}
	}

	/** Ground-travelling wave that leaves a scar behind it. */
	@Environment(EnvType.CLIENT)
	static final class Wave implements E {
		final int serial;
		final class_243 from, dir;
		final float w, h, speed, range;
		final double t0;
		/**
		 * -1 means not stopped; stop sets this and stopPos together.
		 */
		double stopAt = -1;
		class_243 stopPos;
		Wave(int serial, class_243 from, class_243 dir, float w, float h, float speed, float range, double t0) {
			this.serial = serial;
			this.from = from;
			this.dir = dir.method_1029();
			this.w = w;
			this.h = h;
			this.speed = speed;
			this.range = range;
			this.t0 = t0;
		}

		void stop(class_243 at, double t) {
			stopAt = t;
			stopPos = at;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			// Time the head needs to cover the full range. For example, range 20 at speed 0.5
			// gives 40.
			float travel = range / speed;
			float reach = Math.min(range, age * speed);
			if (stopAt >= 0) {
				// A stop clips reach to the stop point's distance along dir.
				reach = (float) Math.min(reach, stopPos.method_1020(from).method_1026(dir));
			}
			// after counts from the stop when there is one, otherwise from when the head would
			// reach full range. The wave is removed 14 later.
			float after = stopAt >= 0 ? (float) (now - stopAt) : age - travel;
			if (after > 14) {
				return false;
			}
			float fade = after > 0 ? 1 - after / 14 : 1;
			class_243 head = from.method_1019(dir.method_1021(reach));
			class_243 side = new class_243(-dir.field_1350, 0, dir.field_1352);
			float back = w * 0.75f;
			// Ground is searched from 0.9 below the start point, and the scar line is sampled
			// every 1 unit.
			double floor = from.field_1351 - 0.9;
			List<class_243> line = new ArrayList<>();
			for (float s = 0; s <= reach; s += 1) {
				line.add(from.method_1019(dir.method_1021(s)));
			}
			double gy = CopyGround.y(CopyGround.CUT, from.field_1352, floor, from.field_1350);
			// The scar is drawn only when ground exists under the start and lies less than 2.5
			// below that search height.
			if (line.size() >= 2 && !Double.isNaN(gy) && floor - gy < 2.5) {
				class_243 g = new class_243(from.field_1352, gy, from.field_1350);
				float glow = 1 - class_3532.method_15363(age / 26, 0, 1);
				for (class_243[] run : CopyGround.walk(line, floor, CopyGround.CUT, 0.4, 2.5)) {
					var m = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, g)
							.snap(CopyGround.CUT, "okkotsu.wave");
					m.scar(run, 0.42f + w * 0.05f, 0.14f, groundCol(g), soilCol(g),
							scale(soilCol(g), 0.55f), fade, serial * 31L);
					CopyGl.end(m);
					if (glow > 0) {
						var trace = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, g);
						trace.param(1, 0, 0, 0.75f * glow * fade);
						for (int i = 0; i < run.length - 1; i++) {
							class_243 a = run[i].method_1031(0, -0.12, 0), b = run[i + 1].method_1031(0, -0.12, 0);
							class_243 seg = b.method_1020(a);
							if (seg.method_1027() < 1e-6) {
								continue;
							}
							trace.box(a.method_35590(b, 0.5), seg.method_1029(), new class_243(0, 1, 0),
									new class_243(-seg.field_1350, 0, seg.field_1352).method_1029(),
									seg.method_1033() * 0.5, 0.025, 0.05);
						}
						CopyGl.end(trace);
					}
				}
			}
			// Once the head has stopped or run its course, only the fading scar keeps drawing.
			if (after > 0) {
				return true;
			}
			float grow = class_3532.method_15363(age / 2, 0, 1);
			CopyLight.add(head.method_1031(0, 0.5, 0), 4.5f + w * 0.4f, 1.0f * grow, 0xFF6FA3);
			haze(head.method_1031(0, h * 0.4, 0), 0.35f, w * 1.2f, 0.6f);
			var body = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.15f), CopyGl.PINK, head);
			body.param(1, 0, 0, 0.55f * grow);
			body.crescent(head.method_1020(dir.method_1021(back)), dir, side, back, -1.05f, 1.05f, 0.42f, h * 0.92f,
					CopyGl.q() == 2 ? 16 : 10, 0);
			CopyGl.end(body);
			var crest = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, head);
			for (int i = 0; i < (CopyGl.q() == 0 ? 2 : 5); i++) {
				class_243 c = head.method_1020(dir.method_1021(back + i * 0.6f));
				crest.param(i == 0 ? 1 : 0.65f, 0, 0, (i == 0 ? 0.7f : 0.4f / i) * grow);
				crest.crescent(c, dir, side, back * (1 - i * 0.04f), -1.05f, 1.05f, 0.85f + i * 0.18f,
						h * (1.05f - i * 0.14f), CopyGl.q() == 2 ? 16 : 10, 0);
			}
			CopyGl.end(crest);
			// When CopyGl.q() is at least 1, about half the frames throw a chunk from a random
			// spot across the front. The chunk spawns only if ground lies within 2.5 below.
			if (CopyGl.q() >= 1 && RNG.method_43057() < 0.5f) {
				class_243 c = head.method_1019(side.method_1021((RNG.method_43057() - 0.5) * w)).method_1020(dir.method_1021(0.5));
				double cy = CopyGround.y(CopyGround.CUT, c.field_1352, from.field_1351 - 0.9, c.field_1350);
				if (!Double.isNaN(cy) && from.field_1351 - 0.9 - cy < 2.5) {
					LIVE.add(new Chunk(new class_243(c.field_1352, cy + 0.1, c.field_1350),
							dir.method_1021(0.1).method_1019(side.method_1021(RNG.method_43059() * 0.06)).method_1031(0, 0.16, 0),
							0x5E4E40, 0.06f, now, 22, false));
				}
			}
			return true;
		}
	}

	/** Radial ground cracks; a mark is a glowing, non-fading version. */
	@Environment(EnvType.CLIENT)
	static final class Cracks implements E {
		final class_243 at;
		final float r;
		final double t0;
		final int life;
		/**
		 * A mark grows over 10 instead of 3, never fades, and its glow pulses. It stays until its
		 * life ends or the plunge act 3 removes it.
		 */
		final boolean mark;
		final long seed;
		Cracks(class_243 at, float r, double t0, int life, boolean mark) {
			this.at = at;
			this.r = r;
			this.t0 = t0;
			this.life = life;
			this.mark = mark;
			// Fixed at construction, so every frame rebuilds the same arms.
			seed = RNG.method_43055();
		}

		@Nullable
		static Cracks at(class_243 p, double gap, float r, double t0, int life, boolean mark) {
			// Ground is searched within gap of the point; without ground no crack is made.
			class_243 g = CopyGround.ground(p, gap);
			return g == null ? null : new Cracks(g, r, t0, life, mark);
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			CopyFp.lasting(age, 6, 24);
			if (age > life) {
				return false;
			}
			float grow = mark ? class_3532.method_15363(age / 10, 0, 1) : class_3532.method_15363(age / 3, 0, 1);
			// Normal cracks start fading at 60% of their life. For example, life 70 fades from 42
			// to 70.
			float fade = mark ? 1 : 1 - class_3532.method_15363((age - life * 0.6f) / (life * 0.4f), 0, 1);
			// Rebuilt from the seed every frame. The order of rnd calls must stay fixed, or arms,
			// branches and slabs change shape between frames.
			class_5819 rnd = class_5819.method_43049(seed);
			double gy = CopyGround.y(CopyGround.NEAR, at.field_1352, at.field_1351, at.field_1350);
			if (Double.isNaN(gy)) {
				// With no ground found right now, the cracks are kept but skip drawing this frame.
				return true;
			}
			double y = gy + 0.01;
			int ground = groundCol(at);
			int soil = soilCol(at);
			int deep = scale(soil, 0.45f);
			var m = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, at).snap(CopyGround.NEAR, "okkotsu.cracks");
			List<class_243[]> lines = new ArrayList<>();
			int arms = 7;
			for (int i = 0; i < arms; i++) {
				double a0 = Math.PI * 2 * i / arms + (rnd.method_43057() - 0.5) * 0.5;
				double len = r * (0.65 + 0.45 * rnd.method_43057()) * grow;
				int n = 6;
				class_243[] p = new class_243[n + 1];
				double a = a0;
				for (int j = 0; j <= n; j++) {
					double d = len * j / n;
					// The angle takes a random turn at every point, so each arm bends.
					a += (rnd.method_43057() - 0.5) * 0.55;
					p[j] = new class_243(at.field_1352 + Math.cos(a) * d, y, at.field_1350 + Math.sin(a) * d);
				}
				int k = 0;
				for (class_243[] run : CopyGround.walk(Arrays.asList(p), gy, CopyGround.NEAR, 0.4,
						CopyGround.NEAR.maxDepth)) {
					lines.add(run);
					// The seed differs per arm and per run, so arms split by walk get distinct
					// scar detail.
					m.scar(run, 0.26f, 0.12f, ground, soil, deep, fade, seed + i + 1000L * k++);
				}
				// occasional side branch from the middle of the arm
				if (rnd.method_43057() < 0.6f) {
					class_243 from = p[3];
					double b = a + (rnd.method_43056() ? 0.8 : -0.8);
					class_243[] branch = new class_243[4];
					for (int j = 0; j < 4; j++) {
						double c = b + (rnd.method_43057() - 0.5) * 0.4;
						branch[j] = new class_243(from.field_1352 + Math.cos(c) * len * 0.12 * j, y,
								from.field_1350 + Math.sin(c) * len * 0.12 * j);
					}
					for (class_243[] run : CopyGround.walk(Arrays.asList(branch), gy, CopyGround.NEAR, 0.4,
							CopyGround.NEAR.maxDepth)) {
						lines.add(run);
						m.scar(run, 0.14f, 0.07f, ground, soil, deep, fade, seed + 100L + i);
					}
				}
			}
			if (!mark) {
				// tilted slabs around the center, sinking as the cracks age, and a pit in the middle
				float sink = class_3532.method_15363((age - life * 0.5f) / (life * 0.5f), 0, 1);
				int n = CopyGl.q() == 0 ? 4 : 7;
				for (int i = 0; i < n; i++) {
					double a = Math.PI * 2 * (i + rnd.method_43057() * 0.6) / n;
					double d = r * (0.18 + 0.16 * rnd.method_43057());
					double tilt = (0.35 + 0.35 * rnd.method_43057()) * grow;
					double sx = 0.22 + 0.14 * rnd.method_43057();
					double sz = 0.16 + 0.1 * rnd.method_43057();
					double px = at.field_1352 + Math.cos(a) * d;
					double pz = at.field_1350 + Math.sin(a) * d;
					double py = CopyGround.y(CopyGround.NEAR, px, gy + 0.4, pz);
					// Slabs are skipped where the ground is missing or more than 0.6 away from the
					// center's height.
					if (Double.isNaN(py) || Math.abs(py - gy) > 0.6) {
						continue;
					}
					class_243 c = new class_243(px, py + 0.01 + 0.05 - sink * 0.2, pz);
					m.rgb(ground, fade);
					m.boxRot(c.method_1031(0, 0.06, 0), sx, 0.05, sz, -a + Math.PI / 2, 0, tilt);
					m.rgb(soil, fade);
					m.boxRot(c.method_1031(0, -0.04, 0), sx * 0.92, 0.07, sz * 0.92, -a + Math.PI / 2, 0, tilt);
					m.markGround(px, py + 0.015, pz);
				}
				m.rgb(deep, fade);
				m.cylinder(new class_243(at.field_1352, y - 0.18, at.field_1350),
						new class_243(at.field_1352, y + 0.005, at.field_1350), r * 0.12f, r * 0.17f, 10, 1, true);
			}
			CopyGl.end(m);
			// A mark's glow pulses between 0.3 and 0.9. Normal cracks start at 0.8 and reach 0 at
			// age 16.
			float glow = mark ? 0.6f + 0.3f * (float) Math.sin(now * 0.8)
					: 0.8f * (1 - class_3532.method_15363(age / 16, 0, 1));
			if (glow > 0.01f) {
				var g = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, at);
				g.param(1, 0, 0, glow);
				for (class_243[] run : lines) {
					for (int j = 0; j < run.length - 1; j++) {
						class_243 seg = run[j + 1].method_1020(run[j]);
						if (seg.method_1027() < 1e-6) {
							continue;
						}
						g.box(run[j].method_35590(run[j + 1], 0.5).method_1031(0, -0.08, 0),
								seg.method_1029(), new class_243(0, 1, 0),
								new class_243(-seg.field_1350, 0, seg.field_1352).method_1029(),
								seg.method_1033() * 0.5, 0.02, 0.025);
					}
				}
				CopyGl.end(g);
			}
			return true;
		}
	}

	/** Expanding ground ring with thrown chunks and dust. */
	@Environment(EnvType.CLIENT)
	static final class Quake implements E {
		final class_243 at;
		final float r;
		final double t0;
		/**
		 * The first render spawns the chunks and dust, once only.
		 */
		boolean spawned;
		Quake(class_243 at, float r, double t0) {
			this.at = at;
			this.r = r;
			this.t0 = t0;
		}

		@Nullable
		static Quake at(class_243 p, float r, double t0) {
			// Ground is searched within 2.5 of the point; without ground no quake is made.
			class_243 g = CopyGround.ground(p, 2.5);
			return g == null ? null : new Quake(g, r, t0);
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (!spawned) {
				spawned = true;
				int n = CopyGl.q() == 2 ? 24 : CopyGl.q() == 1 ? 12 : 6;
				for (int i = 0; i < n; i++) {
					double a = RNG.method_43057() * Math.PI * 2;
					class_243 v = new class_243(Math.cos(a) * (0.12 + RNG.method_43057() * 0.15),
							0.25 + RNG.method_43057() * 0.25,
							Math.sin(a) * (0.12 + RNG.method_43057() * 0.15));
					// Roughly one chunk in three uses the ground color; the rest use the soil
					// color.
					LIVE.add(new Chunk(at.method_1031(Math.cos(a) * 0.6, 0.15, Math.sin(a) * 0.6), v,
							RNG.method_43048(3) == 0 ? groundCol(at) : soilCol(at),
							0.07f + RNG.method_43057() * 0.09f, now, 34, false));
				}
				int puffs = CopyGl.q() == 2 ? 12 : CopyGl.q() == 1 ? 6 : 3;
				for (int i = 0; i < puffs; i++) {
					double a = RNG.method_43057() * Math.PI * 2;
					LIVE.add(new Dust(at.method_1031(Math.cos(a) * r * 0.45, 0.25, Math.sin(a) * r * 0.45),
							new class_243(Math.cos(a) * 0.09, 0.02, Math.sin(a) * 0.09), now, groundCol(at)));
				}
			}
			if (age > 8) {
				return false;
			}
			float p = age / 8;
			var m = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, at)
					.snap(CopyGround.NEAR, "okkotsu.quake");
			m.param(1, 0, 0, 0.8f * (1 - p));
			// Over 8 units of time the ring widens from 0.3 to 0.3 + r while its alpha and
			// thickness shrink.
			m.groundRing(at, 0.3f + r * p, 0.12f, 0.1f + 0.12f * (1 - p), 32, 6, at.field_1351);
			CopyGl.end(m);
			return true;
		}
	}

	/** A tumbling debris block that falls, bounces and comes to rest on the ground. */
	@Environment(EnvType.CLIENT)
	static final class Chunk implements E {
		class_243 p, v;
		final int color;
		final float size;
		final double t0;
		final int life;
		final boolean glow;
		final float spinA, spinB;
		Chunk(class_243 p, class_243 v, int color, float size, double t0, int life, boolean glow) {
			this.p = p;
			this.v = v;
			this.color = color;
			this.size = size;
			this.t0 = t0;
			this.life = life;
			this.glow = glow;
			spinA = RNG.method_43057() * 6;
			spinB = (RNG.method_43057() - 0.5f) * 0.6f;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > life) {
				return false;
			}
			// last starts at -1, so the first frame steps with dt 0.
			if (last < 0) { last = now; }
			double dt = now - last; last = now;
			// A resting chunk rechecks its ground every 6 units of time.
			if (rest && now - restCheck >= 6) {
				// resting chunks fall again if the ground under them is gone
				restCheck = now;
				double top = CopyGround.y(CopyGround.DEBRIS, p.field_1352, p.field_1351 - size, p.field_1350);
				// If the ground top is no more than 0.05 below the chunk's bottom, the chunk stays
				// at rest and is lifted onto the top if the ground rose more than 0.05. Otherwise
				// it falls again from zero velocity.
				if (!Double.isNaN(top) && !(top < p.field_1351 - size - 0.05)) {
					if (top > p.field_1351 - size + 0.05) { p = new class_243(p.field_1352, top + size, p.field_1350); }
				} else { rest = false; v = class_243.field_1353; }
				if (rest) {
					CopyGround.mark(kind, CopyGround.DEBRIS, p.field_1352, p.field_1351 - size + 0.015, p.field_1350);
				}
			}
			// Integrates in steps of at most 1 unit of time. For example, dt 2.5 runs steps of 1,
			// 1 and 0.5.
			for (double t = 0; t < dt && !rest; t += 1) {
				double h = Math.min(1, dt - t);
				// Gravity is 0.04 per unit of time, with drag 0.98 raised to the step length.
				v = v.method_1031(0, -0.04 * h, 0);
				v = v.method_1021(Math.pow(0.98, h));
				class_243 np = p.method_1019(v.method_1021(h));
				// Bounce off the ground below the higher of the old and new positions.
				double ground = CopyGround.y(CopyGround.DEBRIS, np.field_1352,
						Math.max(np.field_1351, p.field_1351) - size, np.field_1350);
				if (!Double.isNaN(ground) && np.field_1351 - size < ground && v.field_1351 < 0) {
					np = new class_243(np.field_1352, ground + size, np.field_1350);
					// A bounce keeps 55% of the horizontal speed and reverses the vertical speed
					// at 35%.
					v = new class_243(v.field_1352 * 0.55, -v.field_1351 * 0.35, v.field_1350 * 0.55);
					// The chunk comes to rest once its squared speed is below 0.0009, that is, a
					// speed under 0.03.
					if (v.method_1027() < 0.0009) { rest = true; restCheck = now; v = class_243.field_1353; }
				}
				p = np;
			}
			// The chunk fades over the last 8 units of its life and shrinks to 60% of its size.
			float fade = 1 - class_3532.method_15363((age - life + 8) / 8, 0, 1);
			var m = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, p);
			m.rgb(color, fade);
			float s = size * (0.6f + 0.4f * fade);
			m.boxRot(p, s, s * 0.8, s * 0.9, spinA + age * spinB, age * spinB * 0.7, spinA * 0.5);
			CopyGl.end(m);
			return true;
		}
		/**
		 * Declared after render. kind is the label passed to CopyGround.mark, and Blood overrides
		 * it for its drops.
		 */
		double last = -1, restCheck;
		boolean rest;
		String kind = "okkotsu.chunk";
	}

	/** A soft dust puff that drifts, rises and fades. */
	@Environment(EnvType.CLIENT)
	static final class Dust implements E {
		final class_243 p, v;
		final double t0;
		final float r0;
		final int col;
		final int life;
		final float seed;
		Dust(class_243 p, class_243 v, double t0, int col) {
			// The default radius is random between 0.32 and 0.57.
			this(p, v, t0, col, 0.32f + RNG.method_43057() * 0.25f);
		}

		Dust(class_243 p, class_243 v, double t0, int col, float r0) {
			this.p = p;
			this.v = v;
			this.t0 = t0;
			// The given color is blended 55% toward a fixed color.
			this.col = mix(col, 0xB9AE9C, 0.55f);
			this.r0 = r0;
			// Life grows with radius. For example, r0 0.5 gives a life between 42 and 57.
			life = 30 + (int) (r0 * 24) + RNG.method_43048(16);
			seed = RNG.method_43057() * 10;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > life) {
				return false;
			}
			float k = age / life;
			// Drift eases out toward 9 × v, while the puff rises 0.012 per unit of time.
			float drift = (float) (1 - Math.exp(-age / 9.0)) * 9;
			class_243 c = p.method_1019(v.method_1021(drift)).method_1031(0, age * 0.012, 0);
			// The radius grows up to 2.7 times its start, quickly at first.
			float rad = r0 * (1 + 1.7f * (float) Math.sqrt(k));
			float alpha = 0.62f * (float) Math.pow(1 - k, 1.4) * CopyFp.volume(c, rad);
			var m = CopyGl.begin(7, false, CopyGl.WHITE, CopyGl.WHITE, c);
			int rings = CopyGl.q() == 0 ? 4 : 6;
			int segs = CopyGl.q() == 0 ? 7 : 10;
			m.rgb(col, alpha);
			m.ellipsoid(c, rad, rad * 0.78f, rad, rings, segs, 0.35f, seed + age * 0.03f);
			m.rgb(scale(col, 0.82f), alpha * 0.8f);
			m.ellipsoid(c.method_1031(rad * 0.35, -rad * 0.15, -rad * 0.2), rad * 0.62f, rad * 0.5f, rad * 0.62f, rings,
					segs, 0.4f, seed + 3 + age * 0.04f);
			CopyGl.end(m);
			return true;
		}
	}

	/** Small ember with a rising puff of smoke. */
	@Environment(EnvType.CLIENT)
	static final class Burn implements E {
		final class_243 at;
		final double t0;
		Burn(class_243 at, double t0) {
			this.at = at;
			this.t0 = t0;
		}

		@Override
		public boolean render(double now, float pt) {
			// Ember and smoke both fade linearly over 20 units of time, and the smoke rises and
			// swells.
			float age = (float) (now - t0);
			if (age > 20) {
				return false;
			}
			var m = CopyGl.begin(0, true, CopyGl.PINK_CORE, new float[] {1, 0.55f, 0.3f}, at);
			m.param(1, 0, 0, 0.8f * (1 - age / 20));
			m.sphere(at, 0.12f + age * 0.012f, 5, 8, 0.3f, (float) now * 0.2f);
			CopyGl.end(m);
			var smoke = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, at);
			smoke.rgb(0x1A1616, 0.5f * (1 - age / 20));
			smoke.sphere(at.method_1031(0, age * 0.04, 0), 0.1f + age * 0.02f, 4, 6, 0.4f, (float) t0);
			CopyGl.end(smoke);
			return true;
		}
	}

	/** Gold rings rising over a healed entity, with motes spiralling up. */
	@Environment(EnvType.CLIENT)
	static final class HealRings implements E {
		final int target;
		final double t0;
		HealRings(int target, double t0) {
			this.target = target;
			this.t0 = t0;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 24) {
				return false;
			}
			class_1297 e = ent(target);
			if (e == null) {
				// The rings end early once the target is gone.
				return false;
			}
			class_243 pos = e.method_30950(pt);
			float r = e.method_17681() * 0.75f + 0.25f;
			var m = CopyGl.begin(2, true, CopyGl.GOLD_CORE, CopyGl.GOLD, pos);
			int rings = CopyGl.q() == 2 ? 3 : CopyGl.q() == 1 ? 2 : 1;
			for (int i = 0; i < rings; i++) {
				// Rings start 4 apart and each rises over 16 units of time. Rings outside the
				// range 0 to 1 are skipped rather than drawn at the ends.
				float k = class_3532.method_15363((age - i * 4) / 16, 0, 1);
				if (k <= 0 || k >= 1) {
					continue;
				}
				m.param(1, 0, 0, 0.85f * (1 - k));
				m.torus(pos.method_1031(0, e.method_17682() * k, 0), new class_243(0, 1, 0), r * (1 - 0.2f * k), 0.05f, 24, 5);
			}
			int motes = CopyGl.q() == 2 ? 14 : CopyGl.q() == 1 ? 9 : 5;
			for (int i = 0; i < motes; i++) {
				// Motes loop upward to 1.15 × height and pull inward as they rise.
				double f = (age * 0.045 + (double) i / motes) % 1;
				double a = i * 2.39996 + age * 0.12;
				class_243 p = pos.method_1031(Math.cos(a) * r * (1 - 0.3 * f), e.method_17682() * 1.15 * f,
						Math.sin(a) * r * (1 - 0.3 * f));
				m.param(0.6f, 0, 0, 0.85f * (float) (1 - f) * (1 - age / 24));
				m.ico(p, 0.045f + 0.03f * (float) (1 - f));
			}
			CopyGl.end(m);
			return true;
		}
	}

	/** Gold cracks on an entity's sides with a burst of sparks. */
	@Environment(EnvType.CLIENT)
	static final class BurnCracks implements E {
		final int target;
		final double t0;
		/**
		 * Fixed at construction, so each frame places the same cracks.
		 */
		final long seed = RNG.method_43055();
		boolean burst;
		BurnCracks(int target, double t0) {
			this.target = target;
			this.t0 = t0;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 22) {
				return false;
			}
			class_1297 e = ent(target);
			class_243 pos = e != null ? e.method_30950(pt) : null;
			if (pos == null) {
				return false;
			}
			float half = e.method_17681() * 0.5f;
			float h = e.method_17682();
			// One spark burst after age 4.
			if (!burst && age > 4) {
				burst = true;
				for (int i = 0; i < (CopyGl.q() == 0 ? 4 : 10); i++) {
					LIVE.add(new Spark(pos.method_1031(0, h * 0.5, 0),
							new class_243(RNG.method_43059() * 0.15, 0.1 + RNG.method_43057() * 0.2, RNG.method_43059() * 0.15),
							now, CopyGl.GOLD_CORE, CopyGl.GOLD));
				}
			}
			// Reseeded every frame so the ten cracks stay on the same faces and spots.
			class_5819 rnd = class_5819.method_43049(seed);
			var m = CopyGl.begin(2, true, CopyGl.GOLD_CORE, CopyGl.GOLD, pos);
			m.param(1, 0, 0, 0.9f * (1 - age / 22));
			float grow = class_3532.method_15363(age / 6, 0, 1);
			for (int i = 0; i < 10; i++) {
				// Each crack is placed on one of the four horizontal sides of the entity's box.
				int face = rnd.method_43048(4);
				class_243 n = face == 0 ? new class_243(1, 0, 0)
						: face == 1 ? new class_243(-1, 0, 0)
						: face == 2 ? new class_243(0, 0, 1) : new class_243(0, 0, -1);
				class_243 side = new class_243(-n.field_1350, 0, n.field_1352);
				class_243 c = pos.method_1019(n.method_1021(half + 0.02))
						.method_1019(side.method_1021((rnd.method_43057() - 0.5) * half * 1.6))
						.method_1031(0, h * (0.15 + 0.7 * rnd.method_43057()), 0);
				double a = rnd.method_43057() * Math.PI;
				class_243 along = side.method_1021(Math.cos(a)).method_1031(0, Math.sin(a), 0);
				m.box(c, along, n, along.method_1036(n).method_1029(), 0.18 * grow, 0.012, 0.012);
			}
			CopyGl.end(m);
			return true;
		}
	}

	/**
	 * Position is computed directly from age rather than stepped, so the spark follows the same
	 * arc at any frame rate. It dies at age 16, when its size is down to 20%.
	 */
	@Environment(EnvType.CLIENT)
	static final class Spark implements E {
		class_243 p, v;
		final double t0;
		final float[] a, b;
		Spark(class_243 p, class_243 v, double t0, float[] a, float[] b) {
			this.p = p;
			this.v = v;
			this.t0 = t0;
			this.a = a;
			this.b = b;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 16) {
				return false;
			}
			class_243 pos = p.method_1019(v.method_1021(age)).method_1031(0, -0.01 * age * age, 0);
			var m = CopyGl.begin(2, true, a, b, pos);
			m.param(1, 0, 0, 1 - age / 16);
			m.ico(pos, 0.05f * (1 - age / 20));
			CopyGl.end(m);
			return true;
		}
	}

	/**
	 * The Love beam: layered tubes from the emitter to the tip, spiralling flame ribbons,
	 * expanding rings and a glowing head. In first person it starts at the held orb.
	 */
	@Environment(EnvType.CLIENT)
	static final class Beam implements E {
		final class_243 from, dir;
		final float len, r;
		final boolean allOut;
		final double t0;
		Beam(class_243 from, class_243 dir, float len, float r, boolean allOut, double t0) {
			this.from = from;
			this.dir = dir.method_1029();
			this.len = len;
			this.r = r;
			this.allOut = allOut;
			this.t0 = t0;
		}

		/**
		 * All-out beams use a fixed core of 1.7; otherwise the core is 0.35 + 0.5 × r.
		 */
		float coreR() {
			return allOut ? 1.7f : 0.35f + r * 0.5f;
		}

		/** Distance over which the first-person beam widens to full size. */
		static final float FP_TAPER = 7f;

		/** 1 outside first person; in first person grows smoothly from k0 at the emitter to 1 at FP_TAPER. */
		static float taper(float s, boolean fp, float k0) {
			if (!fp) {
				return 1;
			}
			float t = class_3532.method_15363(s / FP_TAPER, 0, 1);
			// A smoothstep from k0 to 1. For example, k0 0.2 at s 3.5 gives 0.6.
			return k0 + (1 - k0) * t * t * (3 - 2 * t);
		}

		/**
		 * Outside first person, or for very short spans, one cylinder is drawn. In first person
		 * the first FP_TAPER units are tapered and the rest is drawn at full width. Both pieces
		 * use radius rn at the split, so they meet without a step.
		 */
		static void tube(CopyMesh m, class_243 f, class_243 t, float r0, float r1, int sides, boolean end, boolean fp, float k0) {
			double len = f.method_1022(t);
			if (!fp || len <= 0.05) {
				// At least 4 segments, plus one segment per 2 units of length.
				m.cylinder(f, t, r0, r1, sides, Math.max(4, (int) (len / 2)), end);
				return;
			}
			// tapered first stretch, then the rest at full width
			float near = (float) Math.min(len, FP_TAPER);
			float rn = r0 + (r1 - r0) * (float) (near / len);
			class_243 mid = f.method_35590(t, near / len);
			m.cylinder(f, mid, r0 * k0, rn * taper(near, true, k0), sides, 6, end);
			if (len - near > 0.05) {
				m.cylinder(mid, t, rn, r1, sides, Math.max(4, (int) ((len - near) / 2)), end);
			}
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 20) {
				return false;
			}
			float grow = class_3532.method_15363(age / 2, 0, 1);
			float eased = 1 - (1 - grow) * (1 - grow);
			// The beam holds full strength for 12 units of time, then fades over 8. While fading,
			// breathe shrinks the core to 25% at the end.
			float fade = age < 12 ? 1 : 1 - (age - 12) / 8;
			float breathe = age < 12 ? 1 + 0.08f * (float) Math.sin(age * 2.1) : 0.25f + 0.75f * fade;
			// The beam extends to full length over 2 units of time, with ease-out.
			float ext = len * eased;
			class_243 tip = from.method_1019(dir.method_1021(ext));
			int sides = CopyGl.q() == 2 ? 18 : 12;
			float core = coreR() * breathe;
			float peak = (allOut ? 1.5f : 1.2f) * fade;
			// Lights are spaced every 4.5 along the drawn length.
			for (float t = 1.5f; t < ext; t += 4.5f) {
				CopyLight.add(from.method_1019(dir.method_1021(t)), 4 + core * 3, peak, 0xFF6FA3);
			}
			CopyLight.add(from, 6 + core * 3, 1.5f * fade, 0xFFB0CC);
			boolean fp = CopyFp.on();
			// First person: the beam starts at the held orb.
			class_243 hide = from, hideTip = tip;
			float k0 = 1, fieldK = 1, airK = 1;
			if (fp) {
				class_4184 cam = class_310.method_1551().field_1773.method_19418();
				class_1297 oe = ent(CopyFp.owner);
				RikaView.Points pts = oe == null ? null : RikaView.points(oe);
				hide = CopyFp.orbAt(cam, pts == null || pts.palmR == null || pts.palmL == null
						? null : pts.palmR.method_35590(pts.palmL, 0.5));
				// The first-person start scale is clamped to between 0.08 and 1.
				k0 = class_3532.method_15363(CopyFp.orbScale(cam, hide, core * 1.4f), 0.08f, 1f);
				fieldK = 0.45f;
				airK = 0.3f;
			} else {
				// Haze is drawn only in third person, at 15%, 50% and 85% of the drawn length.
				for (int i = 0; i < 3; i++) {
					double t = ext * (0.15 + 0.35 * i);
					haze(from.method_1019(dir.method_1021(t)), 0.55f * fade, core * 5, 0.2f);
				}
			}
			class_243 span = hideTip.method_1020(hide);
			float alen = (float) span.method_1033();
			// With no length to draw, the beam is kept alive but skips this frame.
			if (alen < 0.05f) {
				return true;
			}
			class_243 ax = span.method_1021(1 / alen);
			class_243[] bd = CopyMesh.basis(ax);
			var air = CopyGl.begin(7, false, CopyGl.WHITE, CopyGl.WHITE, from);
			air.rgb(0x2A0A26, 0.38f * fade * airK);
			// In third person the dark outer shell starts 0.3 behind the emitter.
			tube(air, fp ? hide : from.method_1019(dir.method_1021(-0.3)), hideTip, core * 2.9f, core * 3.3f, sides, false, fp, k0);
			CopyGl.end(air);
			var pipe = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.5f), CopyGl.PINK, from);
			pipe.param(1, 0, 0, 0.8f * fade);
			tube(pipe, hide, hideTip, core * 0.45f, core * 0.5f, sides, true, fp, k0);
			CopyGl.end(pipe);
			var drill = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.15f), CopyGl.PINK, from);
			drill.param(1, 0, 0, 0.55f * fade);
			tube(drill, hide, hideTip, core * 0.95f, core, sides, true, fp, k0);
			drill.param(0.02f, 0, 0, 0.45f * fade * (fp ? 0.7f : 1f));
			tube(drill, hide, hideTip, core * 1.4f, core * 1.55f, sides, false, fp, k0);
			CopyGl.end(drill);
			var flame = CopyGl.begin(1, true, CopyGl.PINK, CopyGl.PURPLE, from);
			flame.param(0.02f, 0, 0, 0.34f * fade * fieldK);
			tube(flame, hide, hideTip, core * 1.95f, core * 2.2f, sides, false, fp, k0);
			if (CopyGl.q() >= 1) {
				flame.param(0.02f, 0, 0, 0.22f * fade * fieldK);
				tube(flame, hide, hideTip, core * 2.5f, core * 2.85f, sides, false, fp, k0);
			}
			// helical flame ribbons around the core
			int rings = CopyGl.q() == 0 ? 1 : 3;
			for (int i = 0; i < rings; i++) {
				// The ribbons use about 1.6 points per unit of length, with at least 10 points.
				int n = Math.max(10, (int) (alen * 1.6));
				class_243[] p = new class_243[n];
				float[] r = new float[n];
				for (int j = 0; j < n; j++) {
					float f = (float) j / (n - 1);
					float s = alen * f;
					float t = taper(s, fp, k0);
					double spin = f * alen * 0.9 - now * 1.1 + i * Math.PI * 2 / rings;
					double wraith = core * (1.7 + 0.25 * Math.sin(f * 12 + i)) * t;
					p[j] = hide.method_1019(ax.method_1021(alen * f))
							.method_1019(bd[0].method_1021(Math.cos(spin) * wraith))
							.method_1019(bd[1].method_1021(Math.sin(spin) * wraith));
					// The ribbon radius keeps at least 35% of its size inside the first-person
					// taper.
					r[j] = (0.07f + 0.03f * core) * breathe * (allOut ? 1.6f : 1f) * Math.max(0.35f, t);
				}
				flame.param(1, 0, 0, 0.6f * fade);
				flame.tube(p, r, 5, false);
			}
			CopyGl.end(flame);
			var hot = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, from);
			int rays = CopyGl.q() == 2 ? 5 : CopyGl.q() == 1 ? 3 : 2;
			// rings travelling down the beam
			for (int i = 0; i < rays; i++) {
				// Rings start 2.5 apart and each travels over 8 units of time. Their position is
				// capped at the drawn length.
				float t0 = class_3532.method_15363((age - i * 2.5f) / 8, 0, 1);
				if (t0 <= 0 || t0 >= 1) {
					continue;
				}
				hot.param(0.7f, 0, 0, 0.65f * (1 - t0) * fade * (fp ? fieldK : 1));
				float here = Math.min(alen, len * t0 * 0.9f);
				float rim = taper(here, fp, k0);
				hot.torus(hide.method_1019(ax.method_1021(here)), ax,
						core * (2.2f + 1.6f * t0) * rim, (0.14f + 0.12f * t0) * (allOut ? 1.8f : 1f) * Math.max(0.6f, core) * Math.max(0.35f, rim), 28, 8);
			}
			hot.param(1, 0, 0, 0.85f * fade);
			hot.sphere(tip, core * 2.4f * (0.85f + 0.15f * (float) Math.sin(now)), 8, 12, 0.3f, (float) now * 0.2f);
			CopyGl.end(hot);
			// Sparks spawn along the beam on about 80% of frames while it is at full strength,
			// when CopyGl.q() is at least 1.
			if (age < 12 && CopyGl.q() >= 1 && RNG.method_43057() < 0.8f) {
				class_243 p = hide.method_1019(ax.method_1021(alen * RNG.method_43057()));
				LIVE.add(new Spark(p, bd[0].method_1021(RNG.method_43059() * 0.25).method_1019(bd[1].method_1021(RNG.method_43059() * 0.25)), now, CopyGl.PINK_CORE, CopyGl.PINK));
			}
			return true;
		}
	}

	/**
	 * Release flash at the emitter: a glow, a cone and two rings. On creation it also digs a crater
	 * with dust at the caster's feet. In first person it is drawn at the held orb.
	 */
	@Environment(EnvType.CLIENT)
	static final class Muzzle implements E {
		final class_243 at, dir;
		final float core;
		final boolean allOut;
		final double t0;

		Muzzle(class_243 at, class_243 dir, float core, boolean allOut, double t0, class_243 origin) {
			this.at = at;
			this.dir = dir;
			this.core = core;
			this.allOut = allOut;
			this.t0 = t0;
			// crater slightly behind the caster's feet, against the firing direction
			class_243 f = new class_243(dir.field_1352, 0, dir.field_1350).method_1021(0.6);
			class_243 g = CopyGround.ground(origin.method_1020(f), 1.5);
			// Crater.at can still return null when GroundFx finds no anchor, so both checks are
			// needed.
			Crater pit = g == null ? null : Crater.at(g, allOut ? 2.4f : 1.6f, t0, 1.5);
			if (g != null && pit != null) {
				LIVE.add(pit);
				int soil = groundCol(g);
				int puffs = CopyGl.q() == 2 ? 10 : CopyGl.q() == 1 ? 6 : 3;
				for (int i = 0; i < puffs; i++) {
					double a = Math.PI * 2 * i / puffs;
					class_243 v = new class_243(Math.cos(a) * 0.09, 0.02, Math.sin(a) * 0.09)
							.method_1020(new class_243(dir.field_1352, 0, dir.field_1350).method_1021(0.05));
					LIVE.add(new Dust(g.method_1031(Math.cos(a) * 0.8, 0.25, Math.sin(a) * 0.8), v, t0, soil, allOut ? 0.75f : 0.5f));
				}
			}
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 12) {
				return false;
			}
			// The flash fades quadratically over 12 units of time.
			float q = age / 12;
			float life = (1 - q) * (1 - q);
			class_243 base = at;
			float k0 = 1;
			if (CopyFp.on()) {
				class_4184 cam = class_310.method_1551().field_1773.method_19418();
				class_1297 oe = ent(CopyFp.owner);
				RikaView.Points pts = oe == null ? null : RikaView.points(oe);
				base = CopyFp.orbAt(cam, pts == null || pts.palmR == null || pts.palmL == null
						? null : pts.palmR.method_35590(pts.palmL, 0.5));
				// In first person the flash is drawn at the held orb and scaled by CopyFp for a
				// size of 2.8 × core.
				k0 = CopyFp.orbScale(cam, base, core * 2.8f);
			}
			var m = CopyGl.begin(1, true, lighten(CopyGl.PINK, 0.4f), CopyGl.PINK, base);
			m.param(1, 0, 0, 0.75f * life);
			m.sphere(base, core * (1.6f + 1.2f * q) * k0, 8, 12, 0.2f, (float) now * 0.3f);
			CopyGl.end(m);
			var burst = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, base);
			burst.param(1, 0, 0, 0.8f * life);
			// The cone lengthens from 2.5 to 8.5, times the first-person scale, over the flash's
			// life.
			burst.coneShell(base.method_1020(dir.method_1021(0.4 * k0)), dir, (2.5f + 6.0f * q) * k0, (float) Math.toRadians(32), 20, 4, 0.12f);
			for (int i = 0; i < 2; i++) {
				float r = class_3532.method_15363((age - i * 2) / 10, 0, 1);
				burst.param(0.8f, 0, 0, 0.7f * (1 - r));
				burst.torus(base.method_1019(dir.method_1021((0.5 + r * 2) * k0)), dir, core * (1.8f + 4.5f * r) * k0, (0.1f + 0.08f * core) * Math.max(0.4f, k0), 32, 6);
			}
			CopyGl.end(burst);
			return true;
		}
	}

	/** A draw callback wrapped as a live effect. */
	@Environment(EnvType.CLIENT)
	static final class Probe implements E {
		final double t0;
		final float life;
		final DoubleConsumer draw;
		Probe(double t0, float life, DoubleConsumer draw) {
			this.t0 = t0;
			this.life = life;
			this.draw = draw;
		}

		@Override
		public boolean render(double now, float pt) {
			// The callback receives the age and runs every frame until the age passes life.
			double age = now - t0;
			if (age > life) {
				return false;
			}
			draw.accept(age);
			return true;
		}
	}

	/** Runs its action once when the given time is reached. */
	@Environment(EnvType.CLIENT)
	static final class Delayed implements E {
		final double at;
		final Runnable r;
		Delayed(double at, Runnable r) {
			this.at = at;
			this.r = r;
		}

		@Override
		public boolean render(double now, float pt) {
			// Stays pending until now reaches the time, then runs once and removes itself. If
			// forgetGround or the LIVE cap removes it first, the action never runs.
			if (now < at) {
				return true;
			}
			r.run();
			return false;
		}
	}

	/** Scorched pit anchored to the ground, with a rim of raised debris and a fading glow. */
	@Environment(EnvType.CLIENT)
	static final class Crater implements E {

		/**
		 * A one-element holder that CopyGround.tickOnce reads and writes along with the anchor,
		 * starting at Long.MIN_VALUE.
		 */
		final long[] tk = {Long.MIN_VALUE};
		final GroundSnap.Anchor an;
		final float r;
		final double t0;
		final int ground, soil;

		@Nullable
		static Crater at(class_243 p, float r, double t0, double cut) {
			// No crater when there is no ground to anchor to.
			GroundSnap.Anchor v = GroundFx.anchor(p, cut, 18, GroundSnap.Fluid.REJECT);
			return v == null ? null : new Crater(v, r, t0);
		}

		/**
		 * Only at creates craters, so every crater has an anchor.
		 */
		private Crater(GroundSnap.Anchor v, float r, double t0) {
			this.an = v;
			this.r = r;
			this.t0 = t0;
			class_243 c = new class_243(v.x, v.y, v.z);
			// Colors are sampled once, 0.5 above the anchor. The chips spawn with the crater, so
			// they are thrown even on frames when the crater itself is not drawn.
			ground = groundCol(c.method_1031(0, 0.5, 0));
			soil = soilCol(c.method_1031(0, 0.5, 0));
			int chips = CopyGl.q() == 2 ? 18 : CopyGl.q() == 1 ? 10 : 5;
			for (int i = 0; i < chips; i++) {
				double a = RNG.method_43057() * Math.PI * 2;
				class_243 pr = c.method_1031(Math.cos(a) * r * 0.7, 0.2, Math.sin(a) * r * 0.7);
				LIVE.add(new Chunk(pr, new class_243(Math.cos(a) * 0.14, 0.22 + RNG.method_43057() * 0.2, Math.sin(a) * 0.14), i % 3 == 0 ? soil : ground, 0.07f + RNG.method_43057()
						* 0.1f, t0, 40, false));
			}
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 200) {
				return false;
			}
			CopyFp.lasting(age, 6, 24);
			// When tickOnce yields 0.01 or less, the crater is kept but not drawn, and the value
			// also scales the fade and glow.
			float aim = CopyGround.tickOnce(an, tk);
			if (aim <= 0.01f) {
				return true;
			}
			// Fades from age 160 to its removal at 200.
			float fade = (1 - class_3532.method_15363((age - 160) / 40, 0, 1)) * aim;
			float grow = class_3532.method_15363(age / 3, 0, 1);
			class_243 c = new class_243(an.x, an.y, an.z);
			double top = an.y + 0.4;
			var m = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, c)
					.snap(CopyGround.CUT, "okkotsu.crater");
			int u = CopyGl.q() == 0 ? 12 : 20;
			// dark pit, soil lining, then a rim of ground-colored debris
			m.rgb(0x1C1412, fade);
			// Seeds come from t0, so each crater keeps its shape across frames.
			m.groundDisc(c, r * grow, r * grow, 4, u, t -> 0.012 + 0.06 * (1 - t * t), top, 0.12f, (long) (t0 * 13));
			m.rgb(scale(soil, 0.7f), fade);
			m.groundDisc(c, r * 0.75f * grow, r * 0.75f * grow, 3, u - 4, t -> 0.025 + 0.065 * (1 - t * t), top, 0.15f, (long) (t0 * 13) + 2);
			m.rgb(ground, fade);
			int rim = 16;
			for (int i = 0; i < rim; i++) {
				// Offsetting by t0 % 7 turns each crater's rim pattern differently.
				double a = i * Math.PI * 2 / rim + (t0 % 7);
				double j = r * (1.02 + 0.08 * Math.sin(i * 2.3)) * grow;
				double px = an.x + Math.cos(a) * j, pz = an.z + Math.sin(a) * j;
				// Rim stones are skipped where the column has no ground.
				double ry = CopyGround.y(CopyGround.CUT, px, top, pz);
				if (Double.isNaN(ry)) {
					continue;
				}
				class_243 bp = new class_243(px, ry + 0.08, pz);
				class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
				m.box(bp, out, new class_243(0, 1, 0), new class_243(-out.field_1350, 0, out.field_1352), 0.28 * grow * (0.6 + 0.2 * r), 0.18 + 0.1 * Math.abs(Math.sin(i * 1.7)),
						0.4 * grow * (0.6 + 0.2 * r));
				m.markGround(px, ry + 0.015, pz);
			}
			CopyGl.end(m);
			// inner glow that fades over the first 60 ticks
			float tear = (1 - class_3532.method_15363(age / 60, 0, 1)) * aim;
			if (tear > 0) {
				var cr = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, c)
					.snap(CopyGround.CUT, "okkotsu.crater");
				cr.param(1, 0, 0, 0.8f * tear);
				long cs = (long) (t0 * 13) + 5;
				cr.groundDisc(c, r * 0.62f * grow, r * 0.62f * grow, 3, 18,
						t -> 0.095 + 0.012 * (1 - t * t), top, 0.2f, cs);
				CopyGl.end(cr);
				CopyLight.add(c.method_1031(0, 0.5, 0), r * 1.6f, 0.5f * tear, 0xFF7FA8);
			}
			return true;
		}
	}

	/**
	 * Burn scar along the beam's ground track, with embers and smoke. The track is split into
	 * runs wherever the ground is missing, too far below, or jumps in height.
	 */
	@Environment(EnvType.CLIENT)
	static final class Scorch implements E {
		final List<class_243> beam = new ArrayList<>();
		final double t0;
		final float w, reach;

		Scorch(class_243 from, class_243 dir, float len, float r, double t0) {
			this.t0 = t0;
			// The scar width is capped at 2.6. reach is the greatest height above ground at which
			// a beam sample still scars.
			w = Math.min(2.6f, r * 1.2f);
			reach = r + 1.4f;
			// Samples start 1 from the emitter and repeat every 1.2 units along the beam.
			for (float t = 1; t <= len; t += 1.2f) {
				beam.add(from.method_1019(dir.method_1021(t)));
			}
			List<class_243> anchor = new ArrayList<>();
			// Runs are computed here only to place embers and smoke; render recomputes them every
			// frame, so the scar follows ground changes.
			for (class_243[] arm : runs()) {
				Collections.addAll(anchor, arm);
			}
			// glowing embers scattered along the scar
			int grains = CopyGl.q() == 2 ? 30 : CopyGl.q() == 1 ? 16 : 6;
			// No embers spawn when there are no runs.
			for (int i = 0; i < grains && !anchor.isEmpty(); i++) {
				class_243 s = anchor.get(RNG.method_43048(anchor.size()));
				LIVE.add(new Chunk(s.method_1031(RNG.method_43059() * w * 0.4, 0.15, RNG.method_43059() * w * 0.4), new class_243(RNG.method_43059() * 0.04, 0.12, RNG.method_43059() * 0.04), 0xFF8FB0, 0.04f,
						t0, 50, true));
			}
			// smoke puffs spread along the scar
			int puffs = CopyGl.q() == 2 ? 8 : CopyGl.q() == 1 ? 5 : 2;
			// Smoke needs more than 2 points. Puff i sits at (i + 0.5) / puffs of the way through
			// the points. For example, 5 puffs over 20 points use indices 2, 6, 10, 14 and 18.
			// Each puff starts 6 + 2i after the beam.
			for (int i = 0; i < puffs && anchor.size() > 2; i++) {
				class_243 s = anchor.get((int) ((i + 0.5f) / puffs * anchor.size()));
				LIVE.add(new CopyImpact.Smoke(s.method_1031(RNG.method_43059() * w * 0.3, 0.5, RNG.method_43059() * w * 0.3), t0 + 6 + i * 2, 0.5f + w * 0.25f, 80 + RNG.method_43048(30)));
			}
		}

		List<class_243[]> runs() {
			List<class_243[]> out = new ArrayList<>();
			List<class_243> arm = new ArrayList<>();
			for (class_243 p : beam) {
				double gy = CopyGround.y(CopyGround.CUT, p.field_1352, p.field_1351, p.field_1350);
				// Each sample needs ground within reach below it.
				boolean ok = !Double.isNaN(gy) && p.field_1351 - gy <= reach;
				// a large height jump from the previous sample starts a new run
				if (ok && !arm.isEmpty() && Math.abs(gy + 0.01 - arm.get(arm.size() - 1).field_1351) > 0.6) {
					ok = false;
				}
				if (!ok) {
					if (arm.size() >= 2) {
						out.add(arm.toArray(new class_243[0]));
					}
					arm.clear();
					// After a run closes, a sample that failed only on the height jump starts the
					// next run. Samples with no ground, or ground too far below, are dropped. Runs
					// with fewer than 2 points are discarded.
					if (Double.isNaN(gy) || p.field_1351 - gy > reach) {
						continue;
					}
				}
				arm.add(new class_243(p.field_1352, gy + 0.01, p.field_1350));
			}
			if (arm.size() >= 2) {
				out.add(arm.toArray(new class_243[0]));
			}
			return out;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			CopyFp.lasting(age, 6, 24);
			// Removed at age 100, or at once when the beam gave fewer than 2 samples.
			if (age > 100 || beam.size() < 2) {
				return false;
			}
			// The scar fades from age 60 to 100; the glowing seam shows only before age 40.
			float fade = 1 - class_3532.method_15363((age - 60) / 40, 0, 1);
			int i = 0;
			for (class_243[] arm : runs()) {
				var m = CopyGl.begin(6, false, CopyGl.PINK, CopyGl.PINK, arm[0])
						.snap(CopyGround.CUT, "okkotsu.scorch");
				int dust = CopyFx.mix(groundCol(arm[0]), 0x2A2018, 0.55f);
				m.scar(arm, w, 0.2f, dust, 0x241A16, 0x120C0C, fade, (long) (t0 * 7) + i++);
				CopyGl.end(m);
				// glowing seam while the scar is fresh
				if (age < 40) {
					var burn = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, arm[0]);
					burn.param(1, 0, 0, 0.7f * (1 - age / 40));
					for (int j = 0; j < arm.length - 1; j++) {
						class_243 a = arm[j].method_1031(0, -0.12, 0), b = arm[j + 1].method_1031(0, -0.12, 0);
						class_243 seg = b.method_1020(a);
						if (seg.method_1027() < 1e-6) {
							continue;
						}
						burn.box(a.method_35590(b, 0.5), seg.method_1029(), new class_243(0, 1, 0),
								new class_243(-seg.field_1350, 0, seg.field_1352).method_1029(),
								seg.method_1033() * 0.5, 0.03, w * 0.18);
					}
					CopyGl.end(burn);
				}
			}
			return true;
		}
	}

	/** Cursed speech: a cone, halo or burst from the speaker, and marks on the affected targets. */
	@Environment(EnvType.CLIENT)
	static final class Word implements E {
		final int owner, word;
		final class_243 dir;
		final List<Integer> ids;
		final double t0;
		Word(int owner, int word, class_243 dir, List<Integer> ids, double t0) {
			this.owner = owner;
			this.word = word;
			this.dir = dir.method_1029();
			this.ids = ids;
			this.t0 = t0;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 10) {
				return false;
			}
			class_1297 e = ent(owner);
			if (e == null) {
				return false;
			}
			CopyAnchors.A h = CopyAnchors.get(e);
			// Without anchors, the mouth is taken 0.15 below method_33571().
			class_243 mouth = h != null ? h.mouth : e.method_33571().method_1023(0, 0.15, 0);
			float bloom = class_3532.method_15363(age / 5, 0, 1);
			float life = 1 - class_3532.method_15363((age - 3) / 7, 0, 1);
			int layers = CopyGl.q() == 2 ? 3 : CopyGl.q() == 1 ? 2 : 1;
			var glow = CopyGl.begin(0, true, new float[] {1, 0.9f, 1}, CopyFx.rgb(0xC98BFF), mouth);
			switch (word) {
				// Words 0, 4 and 5 spread a cone from the mouth, with a 25 degree half-angle for
				// word 0 and 12 for the others. Extra layers trail slightly behind.
				case 0, 4, 5 -> {
					for (int i = 0; i < layers; i++) {
						float f = class_3532.method_15363(bloom - i * 0.15f, 0, 1);
						glow.param(1, 0, 0, 0.75f * life * (1 - i * 0.25f));
						double half = Math.toRadians(word == 0 ? 25 : 12);
						glow.coneShell(mouth, dir, 1 + 11 * f, (float) half, 20, 4, 0.06f);
					}
				}
				// a halo around the speaker instead of a cone
				case 1 -> {
					for (int i = 0; i < layers; i++) {
						glow.param(1, 0, 0, 0.6f * life * (1 - i * 0.25f));
						glow.sphere(e.method_30950(pt).method_1031(0, 1, 0), 0.5f + 5.5f * class_3532.method_15363(bloom - i * 0.12f, 0, 1), 10, 16, 0.05f, (float) now * 0.1f);
					}
				}
				// wide cone from the chest
				case 6 -> {
					RikaView.Points ap = RikaView.points(e);
					class_243 torso = ap != null && ap.chest != null ? ap.chest : mouth;
					for (int i = 0; i < layers; i++) {
						glow.param(1, 0, 0, 0.8f * life * (1 - i * 0.2f));
						double half = Math.toRadians(70);
						glow.coneShell(torso, dir, 2 + 18 * class_3532.method_15363(bloom - i * 0.12f, 0, 1), (float) half, 28, 5, 0.1f);
					}
				}
				default -> {
				}
			}
			// Only words 2 and 3 mark their targets. Targets that are not loaded are skipped.
			for (int i : ids) {
				class_1297 t = ent(i);
				if (t == null) {
					continue;
				}
				class_243 p = t.method_30950(pt).method_1031(0, t.method_17682() * 0.6, 0);
				if (word == 2) {
					glow.param(1, 0, 0, 0.9f * life);
					glow.sphere(p, 0.4f + 2.2f * bloom, 8, 12, 0.2f, (float) now * 0.3f);
				}
				if (word == 3) {
					// downward cone descending onto the target
					glow.param(1, 0, 0, 0.9f * life);
					glow.coneShell(p.method_1031(0, 3 - 2.5 * bloom, 0), new class_243(0, -1, 0), 1.2f, (float) Math.toRadians(35), 16, 3, 0.06f);
				}
			}
			CopyGl.end(glow);
			return true;
		}
	}

	/** Three strands running from the back of the shoulder and winding around the right forearm. */
	@Environment(EnvType.CLIENT)
	static final class Weave implements E {
		final int owner;
		final int color;
		final double t0;
		Weave(int owner, int color, double t0) {
			this.owner = owner;
			this.color = color;
			this.t0 = t0;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 8) {
				return false;
			}
			class_1297 e = ent(owner);
			if (e == null) {
				return false;
			}
			// For a firstPersonSelf owner the weave is kept but not drawn.
			if (CopyAnchors.firstPersonSelf(e)) {
				return true;
			}
			CopyAnchors.A h = CopyAnchors.get(e);
			if (h == null) {
				return true;
			}
			class_243 anchor = h.rForearm;
			class_243 axis = h.rHand.method_1020(h.rForearm);
			// A zero-length forearm gives no axis for the spiral; that frame is skipped.
			if (axis.method_1027() < 1e-6) {
				return true;
			}
			class_243[] fr = CopyMesh.basis(axis.method_1029());
			class_243 upper = h.rShoulderBack;
			float tie = class_3532.method_15363(age / 4, 0, 1);
			var m = CopyGl.begin(3, false, CopyGl.BLACK, CopyGl.PURPLE, anchor);
			for (int s = 0; s < 3; s++) {
				int n = 16;
				class_243[] p = new class_243[n];
				float[] r = new float[n];
				for (int i = 0; i < n; i++) {
					float f = (float) i / (n - 1);
					class_243 v;
					// The first 35% of each strand runs from the back of the shoulder to the
					// forearm. The rest spirals up to two full turns around the forearm, and tie
					// extends it to the hand over 4 units of time.
					if (f < 0.35f) {
						// from the shoulder down to the forearm
						v = upper.method_35590(anchor, f / 0.35f).method_1031(0, Math.sin(f * 9 + s) * 0.05, 0);
					} else {
						// spiral around the forearm, growing toward the hand
						float u = (f - 0.35f) / 0.65f * tie;
						double ang = u * Math.PI * 4 + s * Math.PI * 2 / 3;
						v = anchor.method_1019(axis.method_1021(u)).method_1019(fr[0].method_1021(Math.cos(ang) * 0.17)).method_1019(fr[1].method_1021(Math.sin(ang) * 0.17));
					}
					p[i] = v;
					r[i] = 0.022f;
				}
				m.param(1, 1, 1, 1);
				m.tube(p, r, 4, false);
			}
			CopyGl.end(m);
			return true;
		}
	}

	/** Fragments of a broken blade that tumble, fall and settle on the ground. */
	@Environment(EnvType.CLIENT)
	static final class Shards implements E {
		@Environment(EnvType.CLIENT)
		static final class P {
			class_243 p, v;
			final float f0, f1, spinA, spinB;

			/**
			 * Each piece spins at its own random rates around its start axis and edge.
			 */
			P(class_243 p, class_243 v, float f0, float f1, class_243 axis0, class_243 edge0) {
				this.p = p;
				this.v = v;
				this.f0 = f0;
				this.f1 = f1;
				this.axis0 = axis0;
				this.edge0 = edge0;
				spinA = (RNG.method_43057() - 0.5f) * 0.9f;
				spinB = (RNG.method_43057() - 0.5f) * 0.7f;
			}

			final class_243 axis0, edge0;
			boolean rest;
		}

		final List<P> p = new ArrayList<>();
		final double t0;
		/** Blade model scale matching the broken blade's length. */
		final float k;
		Shards(class_243 base, class_243 tip, double t0, int n) {
			this.t0 = t0;
			class_243 span = tip.method_1020(base);
			// k scales the blade model, whose full length is 13.9, to the segment's length, which
			// is treated as at least 0.3.
			k = (float) (Math.max(0.3, span.method_1033()) / 13.9f);
			class_243 axis = span.method_1029();
			class_243 edge = CopyMesh.basis(axis)[0];
			// Few pieces come only from the outer part of the blade.
			float lo = n <= 2 ? 0.55f : 0.08f;
			for (int i = 0; i < n; i++) {
				// The part is split evenly. For example, 7 pieces from 8% give slices about 0.131
				// wide, each starting at the middle of its slice.
				float f0 = lo + (1 - lo) * i / n, f1 = lo + (1 - lo) * (i + 1) / n;
				class_243 c = base.method_1019(span.method_1021((f0 + f1) * 0.5));
				p.add(new P(c, new class_243(RNG.method_43059() * 0.09, 0.12 + RNG.method_43057() * 0.14, RNG.method_43059() * 0.09), f0, f1, axis, edge));
			}
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 60) {
				return false;
			}
			if (last < 0) { last = now; }
			double dt = now - last; last = now;
			float fade = 1 - class_3532.method_15363((age - 50) / 10, 0, 1);
			var m = CopyGl.begin(4, false, CopyGl.STEEL_C, CopyGl.STEEL_C,
					p.isEmpty() ? class_243.field_1353 : p.get(0).p);
			// One shared timer: every 6 units of time all resting fragments recheck their ground.
			boolean check = now - restCheck >= 6;
			if (check) { restCheck = now; }
			for (P q : p) {
				if (q.rest && check) {
					// resting fragments fall again if the ground under them is gone
					double top = CopyGround.y(CopyGround.DEBRIS, q.p.field_1352, q.p.field_1351 - 0.03, q.p.field_1350);
					// Same rule as Chunk: the fragment is lifted onto risen ground or released
					// when the ground is gone. Its bottom sits 0.03 below its position.
					if (!Double.isNaN(top) && !(top < q.p.field_1351 - 0.08)) {
						if (top > q.p.field_1351 - 0.03 + 0.05) { q.p = new class_243(q.p.field_1352, top + 0.03, q.p.field_1350); }
						CopyGround.mark("okkotsu.shard", CopyGround.DEBRIS, q.p.field_1352, q.p.field_1351 - 0.03 + 0.015, q.p.field_1350);
					} else { q.rest = false; q.v = class_243.field_1353; }
				}
				for (double t = 0; t < dt && !q.rest; t += 1) {
					double h = Math.min(1, dt - t);
					q.v = q.v.method_1031(0, -0.045 * h, 0);
					q.v = q.v.method_1021(Math.pow(0.98, h));
					class_243 np = q.p.method_1019(q.v.method_1021(h));
					double ground = CopyGround.y(CopyGround.DEBRIS, np.field_1352,
							Math.max(np.field_1351, q.p.field_1351) - 0.03, np.field_1350);
					if (!Double.isNaN(ground) && np.field_1351 - 0.03 < ground && q.v.field_1351 < 0) {
						np = new class_243(np.field_1352, ground + 0.03, np.field_1350);
						q.v = new class_243(q.v.field_1352 * 0.45, -q.v.field_1351 * 0.3, q.v.field_1350 * 0.45);
						// A fragment comes to rest below a squared speed of 0.0004, that is, a
						// speed of 0.02. The bounce keeps 45% of its horizontal speed and 30% of
						// its vertical speed.
						if (q.v.method_1027() < 0.0004) { q.rest = true; q.v = class_243.field_1353; }
					}
					q.p = np;
				}
				// Falling fragments tumble; resting ones lie almost flat along their original axis.
				float spin = q.rest ? 0 : age;
				class_243 a = CopyMesh.rotZ(CopyMesh.rotX(q.axis0, q.spinA * spin), q.spinB * spin);
				if (q.rest) {
					// A resting fragment lies along its start axis flattened to a slight upward
					// tilt. A vertical axis falls back to +X.
					a = new class_243(q.axis0.field_1352, 0, q.axis0.field_1350).method_1027() < 1e-4 ? new class_243(1, 0, 0) : new class_243(q.axis0.field_1352, 0.05, q.axis0.field_1350).method_1029();
				}
				class_243 edge = CopyMesh.rotZ(CopyMesh.rotX(q.edge0, q.spinA * spin), q.spinB * spin);
				// offset so the fragment's own section of the blade sits at its position
				float center = 5.2f + 13.9f * (q.f0 + q.f1) * 0.5f;
				class_243 at = q.p.method_1020(a.method_1029().method_1021(center * k));
				// Fragments are not drawn at all once fade is 0.05 or less.
				if (fade > 0.05f) {
					KatanaModel.Frame f = KatanaModel.Frame.of(at, a, edge, k);
					m.katana(f, 1, 1, 0x15111A, q.f0, q.f1, true);
				}
			}
			CopyGl.end(m);
			if (age < 10) {
				var core = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, p.isEmpty() ? class_243.field_1353 : p.get(0).p);
				core.param(1, 0, 0, 0.6f * (1 - age / 10));
				for (P q : p) {
					// The glow spheres grow with k: 0.09 + 0.8 × k.
					core.sphere(q.p, 0.09f + 0.05f * k * 16, 4, 6, 0, 0);
				}
				CopyGl.end(core);
			}
			return true;
		}
		double last = -1, restCheck;
	}

	/** A ring of blades planted in the ground, with rings expanding out to it. */
	@Environment(EnvType.CLIENT)
	static final class SignRing implements E {
		final int owner;
		final class_243 at;
		final float r;
		final double t0, ref;

		SignRing(int owner, class_243 at, float r, double t0) {
			this.owner = owner;
			this.at = at;
			this.r = r;
			this.t0 = t0;
			class_243 g = CopyGround.ground(at, 6);
			// The reference height is the ground within 6 of the point, less 0.015, or the point's
			// own height when none is found.
			ref = g == null ? at.field_1351 : g.field_1351 - 0.015;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 26) {
				return false;
			}
			float grow = class_3532.method_15363(age / 20, 0, 1);
			// Blade count depends on CopyGl.q(): 72, 48 or 28.
			int n = CopyGl.q() == 2 ? 72 : CopyGl.q() == 1 ? 48 : 28;
			var swords = CopyGl.begin(4, false, CopyGl.STEEL_C, CopyGl.STEEL_C, at);
			swords.param(1, 1, 1, 1);
			for (int i = 0; i < n; i++) {
				double a = Math.PI * 2 * i / n;
				class_243 root = new class_243(at.field_1352 + Math.cos(a) * r, 0, at.field_1350 + Math.sin(a) * r);
				// Each blade's ground is searched from 2 above the reference height; columns with
				// no ground get no blade.
				double rootY = CopyGround.y(CopyGround.WIDE, root.field_1352, ref + 2, root.field_1350);
				if (Double.isNaN(rootY)) {
					continue;
				}
				// planted slightly below the ground, leaning outward
				class_243 gp = new class_243(root.field_1352, rootY - 0.3, root.field_1350);
				class_243 up = new class_243(Math.cos(a) * 0.15, 1, Math.sin(a) * 0.15).method_1029();
				class_243 edge = new class_243(Math.cos(a), 0, Math.sin(a));
				// Blades rise from 0.4 to as much as 1.5 over 20 units of time, with heights
				// varied per index.
				float upper = 0.4f + 1.1f * grow * (0.7f + 0.3f * (float) Math.sin(i * 1.7));
				swords.blade(gp, up, edge, upper, 0.10f, 0.025f);
				CopyGround.mark("okkotsu.signblade", CopyGround.WIDE, root.field_1352, rootY + 0.015, root.field_1350);
			}
			CopyGl.end(swords);
			// an expanding ring travelling out to the blades, and the ring under them
			var streaks = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, at)
					.snap(CopyGround.WIDE, "okkotsu.sign");
			float expand = class_3532.method_15363(age / 14, 0, 1);
			// The travelling ring eases out from radius 0.6 to r over 14 units of time.
			float reachS = 0.6f + (r - 0.6f) * (1 - (1 - expand) * (1 - expand));
			streaks.param(1, 0, 0, 0.8f * (1 - expand * 0.6f));
			// Rings wider than 12 use a reference height 2 higher.
			streaks.groundRing(at, reachS, 0.06f, 0.09f, 64, 5, reachS > 12 ? ref + 2 : ref);
			streaks.param(1, 0, 0, 0.55f * grow);
			streaks.groundRing(at, r, 0.06f, 0.12f, 72, 5, r > 12 ? ref + 2 : ref);
			CopyGl.end(streaks);
			// small rings at the center
			var flat = CopyGl.begin(0, true, CopyGl.PINK_CORE, CopyGl.PINK, at)
					.snap(CopyGround.NEAR, "okkotsu.sign");
			flat.param(1, 0, 0, 0.5f * (1 - grow * 0.5f));
			flat.groundRing(at, 1.2f, 0.06f, 0.07f, 40, 4, ref);
			flat.groundRing(at, 1.6f, 0.06f, 0.04f, 44, 4, ref);
			CopyGl.end(flat);
			return true;
		}
	}

	/** Expanding hit ring at the victim, facing along the blow. */
	@Environment(EnvType.CLIENT)
	static final class Impact implements E {
		final class_243 at, from;
		final int tier;
		final double t0;
		Impact(class_243 at, class_243 from, int tier, double t0) {
			this.at = at;
			this.from = from;
			this.tier = tier;
			this.t0 = t0;
		}

		@Override
		public boolean render(double now, float pt) {
			float age = (float) (now - t0);
			if (age > 6) {
				return false;
			}
			class_243 d = at.method_1020(from);
			if (d.method_1027() < 1e-6) {
				d = new class_243(0, 0, 1);
			}
			// Tier 8 draws gold. Tiers 6, 7 and 9 use the flash style with the first param set to
			// 0; the rest use the default style.
			boolean impale = tier == 8;
			boolean flash = tier == 6 || tier == 7 || tier == 9;
			var m = CopyGl.begin(impale ? 2 : flash ? 1 : 0,
					true, impale ? CopyGl.GOLD_CORE : CopyGl.PINK_CORE, impale ? CopyGl.GOLD : CopyGl.PINK, at);
			m.param(flash ? 0 : 1, 0, 0, 0.8f * (1 - age / 6));
			// The ring faces from the source to the hit point. Equal points fall back to +Z. Its
			// radius grows 0.15 per unit of time over 6.
			m.torus(at, d.method_1029(), 0.25f + age * 0.15f, 0.04f, 18, 4);
			CopyGl.end(m);
			return true;
		}
	}

	/** Blood drops that fall and rest like debris chunks. */
	@Environment(EnvType.CLIENT)
	static final class Blood implements E {
		/**
		 * The drops are stepped here and never added to LIVE. Blood ends once every drop's render
		 * returns false.
		 */
		final List<Chunk> p = new ArrayList<>();
		Blood(class_243 at, double t0, int n) {
			for (int i = 0; i < n; i++) {
				class_243 v = new class_243(RNG.method_43059() * 0.1, 0.12 + RNG.method_43057() * 0.18, RNG.method_43059() * 0.1);
				Chunk c = new Chunk(at.method_1031(0, 0.4, 0), v, 0x8A0D14, 0.03f + RNG.method_43057() * 0.03f, t0, 28, false);
				// Drops use their own label when they mark resting spots on the ground.
				c.kind = "okkotsu.drop";
				p.add(c);
			}
		}

		@Override
		public boolean render(double now, float pt) {
			boolean live = false;
			for (Chunk c : p) {
				live |= c.render(now, pt);
			}
			return live;
		}
	}

	/** Color of the ground block under a point. */
	static int groundCol(class_243 p) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1687 == null) {
			// A fixed fallback color is used while field_1687 is null; the same color stands in
			// for map color 0 below.
			return 0x7A6E5E;
		}
		// Inside a SoaiView domain the ground always gets one fixed color.
		if (ClientState.domain instanceof SoaiView) {
			return 0x9C978E;
		}
		// The block sampled is 0.5 below the ground height under the point, or 0.5 below the point
		// itself when there is no ground.
		class_2338 bp = class_2338.method_49637(p.field_1352, groundYOr(p, p.field_1351) - 0.5, p.field_1350);
		class_2680 bs = mc.field_1687.method_8320(bp);
		// grass uses the biome tint
		if (bs.method_27852(class_2246.field_10219)) {
			// Grass uses the method_4962 tint darkened to 72%; other blocks use their map color at
			// 85%.
			return scale(class_1163.method_4962(mc.field_1687, bp), 0.72f);
		}
		int col = bs.method_26205(mc.field_1687, bp).field_16011;
		return col == 0 ? 0x7A6E5E : scale(col, 0.85f);
	}

	/** Darker soil color under the ground surface. */
	static int soilCol(class_243 p) {
		if (ClientState.domain instanceof SoaiView) {
			return 0x5E5A54;
		}
		// The soil color is the ground color blended 75% toward a fixed color.
		return mix(groundCol(p), 0x5C4330, 0.75f);
	}

	/** Brightness multiply with a per-channel cap. */
	static int scale(int c, float f) {
		// Multiplies each channel, capped at 255. For example, 0x804020 at 0.5 gives 0x402010.
		return Math.min(255, (int) ((c >> 16 & 0xFF) * f)) << 16
				| Math.min(255, (int) ((c >> 8 & 0xFF) * f)) << 8
				| Math.min(255, (int) ((c & 0xFF) * f));
	}

	/**
	 * Blends per channel: t 0 gives a and t 1 gives b, truncating toward zero. For example,
	 * 0x000000 and 0xFF0000 at 0.5 give 0x7F0000.
	 */
	static int mix(int a, int b, float t) {
		int r = (int) ((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
		int g = (int) ((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
		int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
		return r << 16 | g << 8 | bl;
	}

	/** Ground height under a point, or NaN when there is none. */
	static double groundY(class_243 p) {
		// Searches with a depth of 14 and returns NaN when no ground is found.
		return CopyGround.yNow(p, 14);
	}

	/**
	 * Returns the fallback when groundY is NaN.
	 */
	static double groundYOr(class_243 p, double fb) {
		double gy = groundY(p);
		return Double.isNaN(gy) ? fb : gy;
	}
}
