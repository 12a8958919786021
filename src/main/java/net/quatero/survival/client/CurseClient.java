/*
 * Registers client renderers for the curse entity types, a reload listener that clears cached
 * curse textures, a tooltip line for one item and a model predicate for another, then installs a
 * CurseEntity.ClientHook that sends each curse's tick, phase change, hurt and cue events into the
 * static FX methods below. Those methods first let the Mahito, Jogo and Dagon handlers claim an
 * entity and stop. Otherwise, curses in the families named by usesOwnFx get only their family's
 * FX, and the rest get the shared wisps and rings. Once a curse is dying, tick switches to dust:
 * model pieces queued in the entity's DustState through dustState become chips, and the fallback
 * is chips spread over the hitbox. The FIELD and DUST collections are weakly keyed by entity and
 * are emptied by worldChanged.
 */
package net.quatero.survival.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.quatero.Quatero;
import net.quatero.client.Easing;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.PostFx;
import net.quatero.jujutsu.GroundSnap;
import net.quatero.survival.curse.BigMouth;
import net.quatero.survival.curse.CurseEntity;
import net.quatero.survival.curse.CursedWomb;
import net.quatero.survival.curse.Curses;
import net.quatero.survival.curse.Curses2;
import net.quatero.survival.curse.Daruma;
import net.quatero.survival.curse.EyeLord;
import net.quatero.survival.curse.FingerBearer;
import net.quatero.survival.curse.Insectoid;
import net.quatero.survival.curse.Kuchisake;
import net.quatero.survival.curse.LandGod;
import net.quatero.survival.curse.LandGodProp;
import net.quatero.survival.curse.LandGodRoot;
import net.quatero.survival.curse.LureAngler;
import net.quatero.survival.curse.PerchTick;
import net.quatero.survival.curse.PossessedDoll;
import net.quatero.survival.curse.SpiderLegs;
import net.quatero.survival.curse.SukunaFinger;
import net.quatero.survival.curse.TeethPack;
import net.quatero.technique.mahito.client.MahitoEntityRenderer;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5272;
import net.minecraft.class_6344;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Client wiring for the curses: entity renderers, the shared tick/phase/hurt/death FX, the bekko ame
 * tooltip and the Sukuna finger husk predicate.
 */
@Environment(EnvType.CLIENT)
public final class CurseClient {
	/**
	 * Packed 0xRRGGBB colours shared by the curse FX; mixRgb splits them into channels by shifting
	 * 16 and 8 bits, and the particle colour calls take them in the same form.
	 */
	public static final int INK = 919828;
	public static final int CE_DEEP = 2757440;
	public static final int CE = 7024552;
	public static final int CE_HI = 13214463;
	public static final int ASH = 1446428;
	public static final int ASH_EDGE = 3813192;
	public static final int WHITE = 16777215;

	private CurseClient() {
	}

	/**
	 * One shared generator for every random offset, velocity, lifetime and chance in the FX below.
	 */
	private static final Random R = new Random();

	/**
	 * Assigns CurseEntity.CLIENT along with registering renderers and listeners, so until this has
	 * run the curse events below are not routed here at all.
	 */
	public static void init() {
		// Registered against client resources, so every resource reload drops the cached curse
		// textures and stale ones are not kept past a pack change.
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override
			public class_2960 getFabricId() {
				return Quatero.id("curse_dust_stages");
			}

			@Override
			public void method_14491(class_3300 manager) {
				// Drop cached textures on resource reload.
				CurseModels.clearTextures();
			}
		});

		// Each curse model entry passes a model name, a texture name and two floats; Daruma is the
		// only entry given 2 as its first float, which matches the 2 that modelScale applies to
		// its FX points.
		EntityRendererRegistry.register(Curses.CRAWLING_EYE, ctx -> new CurseRenderer<>(ctx, "crawling_eye", "crawling_eye", 1f, 0.45f));
		EntityRendererRegistry.register(Curses.EYE_LORD, ctx -> new CurseRenderer<>(ctx, "eye_lord", "eye_lord", 1f, 0.8f));
		EntityRendererRegistry.register(Curses.TEETH_PACK, ctx -> new CurseRenderer<>(ctx, "teeth_pack", "teeth_pack", 1f, 0.4f));
		EntityRendererRegistry.register(Curses.FLY_HEAD, ctx -> new CurseRenderer<>(ctx, "fly_head", "fly_head", 1f, 0.2f));
		EntityRendererRegistry.register(Curses.BIG_MOUTH, ctx -> new CurseRenderer<>(ctx, "big_mouth", "big_mouth", 1f, 0.6f));
		EntityRendererRegistry.register(Curses.POSSESSED_DOLL, ctx -> new CurseRenderer<>(ctx, "possessed_doll", "possessed_doll", 1f, 0.4f));
		EntityRendererRegistry.register(Curses.SPIDER_LEGS, ctx -> new CurseRenderer<>(ctx, "spider_legs", "spider_legs", 1f, 0.7f));
		EntityRendererRegistry.register(Curses.PERCH_TICK, ctx -> new CurseRenderer<>(ctx, "perch_tick", "perch_tick", 1f, 0.8f));
		EntityRendererRegistry.register(Curses.INSECTOID, ctx -> new CurseRenderer<>(ctx, "insectoid", "insectoid", 1f, 0.55f));
		EntityRendererRegistry.register(Curses.KUCHISAKE, ctx -> new CurseRenderer<>(ctx, "kuchisake", "kuchisake", 1f, 0.5f));
		EntityRendererRegistry.register(Curses.KUCHI_SCISSOR, KuchiScissorRenderer::new);
		EntityRendererRegistry.register(Curses.LAND_GOD, ctx -> new CurseRenderer<>(ctx, "land_god", "land_god", 1f, 0.9f));
		EntityRendererRegistry.register(Curses.LAND_GOD_SHRINE, ctx -> new CurseRenderer<>(ctx, "land_god_shrine", "land_god_shrine", 1f, 1.0f));
		EntityRendererRegistry.register(Curses.LAND_GOD_OFFERING, ctx -> new CurseRenderer<>(ctx, "land_god_offering", "land_god_offering", 1f, 0.4f));
		EntityRendererRegistry.register(Curses.LAND_GOD_STAKE, StakeRenderer::new);
		// The branch reuses the shrine's model and texture names but passes 0.5 as its first float
		// instead of 1.
		EntityRendererRegistry.register(Curses.LAND_GOD_BRANCH, ctx -> new CurseRenderer<>(ctx, "land_god_shrine", "land_god_shrine", 0.5f, 0.55f));
		EntityRendererRegistry.register(Curses.LAND_GOD_ROOT, ctx -> new CurseRenderer<>(ctx, "land_god_root", "land_god_root", 1f, 0.45f));
		EntityRendererRegistry.register(Curses.LAND_GOD_ROOT_PILLAR, ctx -> new CurseRenderer<>(ctx, "land_god_root_pillar", "land_god_root_pillar", 1f, 0.5f));
		EntityRendererRegistry.register(Curses.CURSED_WOMB, ctx -> new CurseRenderer<>(ctx, "cursed_womb", "cursed_womb", 1f, 0.9f));
		EntityRendererRegistry.register(Curses.FINGER_BEARER, ctx -> new CurseRenderer<>(ctx, "finger_bearer", "finger_bearer", 1f, 0.55f));
		EntityRendererRegistry.register(Curses.FINGER_BULLET, FingerBulletRenderer::new);
		EntityRendererRegistry.register(Curses2.FISH_SCHOOL, ctx -> new CurseRenderer<>(ctx, "fish_school", "fish_school", 1f, 0.15f));
		EntityRendererRegistry.register(Curses2.FACE_GRUB, ctx -> new CurseRenderer<>(ctx, "face_grub", "face_grub", 1f, 0.3f));
		EntityRendererRegistry.register(Curses2.HOSTAGE_TAKER, ctx -> new CurseRenderer<>(ctx, "hostage_taker", "hostage_taker", 1f, 0.55f));
		EntityRendererRegistry.register(Curses2.SKY_RAY, ctx -> new CurseRenderer<>(ctx, "sky_ray", "sky_ray", 1f, 1.1f));
		EntityRendererRegistry.register(Curses2.KISS_TOWER, ctx -> new CurseRenderer<>(ctx, "kiss_tower", "kiss_tower", 1f, 0.7f));
		EntityRendererRegistry.register(Curses2.DARUMA, ctx -> new CurseRenderer<>(ctx, "daruma", "daruma", 2f, 1.8f));
		EntityRendererRegistry.register(Curses2.BRIDGE_MOLE, ctx -> new CurseRenderer<>(ctx, "bridge_mole", "bridge_mole", 1f, 0.45f));
		EntityRendererRegistry.register(Curses2.MOLE_HOLE, ctx -> new CurseRenderer<>(ctx, "bridge_mole_hole", "bridge_mole_hole", 1f, 0.0f));
		EntityRendererRegistry.register(Curses2.LIGHT_MONK, ctx -> new CurseRenderer<>(ctx, "light_monk", "light_monk", 1f, 0.5f));
		EntityRendererRegistry.register(Curses2.LURE_ANGLER, ctx -> new CurseRenderer<>(ctx, "lure_angler", "lure_angler", 1f, 1.2f));
		// The lure, the ink shot and the ink splat use the game's class_6344 renderer rather than
		// a named curse model.
		EntityRendererRegistry.register(Curses2.ANGLER_LURE, class_6344::new);
		EntityRendererRegistry.register(Curses2.SHELL_BRUTE, ctx -> new CurseRenderer<>(ctx, "shell_brute", "shell_brute", 1f, 1.2f));
		EntityRendererRegistry.register(Curses2.INK_SQUID, ctx -> new CurseRenderer<>(ctx, "ink_squid", "ink_squid", 1f, 0.45f));
		EntityRendererRegistry.register(Curses2.RAINBOW_DRAGON, RainbowDragonRenderer::new);
		EntityRendererRegistry.register(Curses2.INK_SHOT, class_6344::new);
		EntityRendererRegistry.register(Curses2.INK_SPLAT, class_6344::new);
		Curses2Fx.init();
		EntityRendererRegistry.register(Curses2.LIGHT_PILLAR, LightPillarRenderer::new);
		KuchisakeScreen.register();
		KuchisakeFx.init();

		// Only stacks of the bekko ame get the extra translated description line, styled with one
		// formatting constant; every other stack's tooltip is left as it was.
		ItemTooltipCallback.EVENT.register((stack, ctx, lines) -> {
			if (stack.method_31574(Curses.BEKKO_AME)) {
				lines.add(class_2561.method_43471("item.quatero.bekko_ame.desc").method_27692(class_124.field_1080));
			}
		});

		JogoClient.init();
		DagonClient.init();

		// tick, phase and hurt forward to the static methods of this class, while cue goes
		// straight to family FX with no shared fallback.
		CurseEntity.CLIENT = new CurseEntity.ClientHook() {
			@Override
			public void tick(CurseEntity e) {
				CurseClient.tick(e);
			}

			@Override
			public void phase(CurseEntity e, byte from, byte to) {
				CurseClient.phase(e, from, to);
			}

			@Override
			public void hurt(CurseEntity e) {
				CurseClient.hurt(e);
			}

			@Override
			public void cue(CurseEntity e, int kind, int ticks) {
				// The three type checks are independent, so a curse matching none of them gets no
				// cue effect at all.
				if (e instanceof EyeLord lord) {
					EyeLordFx.cue(lord, kind, ticks);
				}
				if (e instanceof LandGod god) {
					LandGodFx.cue(god, kind, ticks);
				}
				if (e instanceof FingerBearer bearer) {
					FingerFx.cue(bearer, kind, ticks);
				}
			}
		};
		EyeLordClient.init();
		BossCardHud.init();
		LandGodClient.init();
		FingerClient.init();

		// The husk predicate reads 1 when SukunaFinger.husk reports true for the stack and 0
		// otherwise, so the finger's item model can switch on it.
		class_5272.method_27879(Curses.SUKUNA_FINGER, Quatero.id("husk"),
				(stack, level, entity, seed) -> SukunaFinger.husk(stack) ? 1f : 0f);
	}

	// =================================================================== //
	//  Geometry shared by the client effects
	// =================================================================== //

	/** Uniform scale applied to the baked geometry: 2 for Daruma, 1 for everything else. */
	static float modelScale(CurseEntity e) {
		// Has to agree with the first float Daruma's renderer is registered with, or cores, rings
		// and dust land away from the drawn model.
		return e instanceof Daruma ? 2f : 1f;
	}

	/** A model-space point to its world position, rotated by the entity's yaw and scaled by {@link #modelScale}. */
	static class_243 modelToWorld(CurseEntity e, float x, float y, float z) {
		// With yaw 90 degrees, cos is 0 and sin is 1, so a model point (1, 0, 0) lands at offset
		// (0, 0, 1) times the scale; for Daruma a point (0, 1, 0) lands 2 blocks above its
		// position.
		float s = modelScale(e);
		// Clinging spider legs render upside-down; flip the point to match.
		if (e instanceof SpiderLegs sl && sl.clinging()) {
			// For a clinging spider, Y is mirrored within the hitbox height, which is converted
			// into model units by dividing by the scale, so y = 0 maps to the top of the box;
			// negating Z as well makes the flip a half turn about the X axis.
			y = e.method_17682() / s - y;
			z = -z;
		}
		double r = Math.toRadians(e.method_43078());
		double cos = Math.cos(r), sin = Math.sin(r);
		return e.method_19538().method_1031((x * cos - z * sin) * s, y * s, (x * sin + z * cos) * s);
	}

	/** World position of the core; without model info, a point ahead of the hitbox centre. */
	static class_243 core(CurseEntity e) {
		// Without model info the fallback sits at half the height, 0.32 blocks ahead for every 0.8
		// of width; a width of 1.6 puts it 0.64 ahead.
		CurseModels.Info info = CurseModels.get(e);
		if (info != null) {
			return modelToWorld(e, info.core().x, info.core().y, info.core().z);
		}
		class_243 fwd = class_243.method_1030(0, e.method_43078());
		return e.method_19538().method_1019(fwd.method_1021(0.32 * e.method_17681() / 0.8)).method_1031(0, e.method_17682() * 0.5, 0);
	}

	/** A random point within the bounding box - for motes that should look like they come out of the body. */
	static class_243 inBody(CurseEntity e) {
		// X and Z are spread from minus half to plus half the width around the position, Y from
		// the feet up to the full height.
		return e.method_19538().method_1031((R.nextDouble() - 0.5) * e.method_17681(), R.nextDouble() * e.method_17682(), (R.nextDouble() - 0.5) * e.method_17681());
	}

	/** Whether the camera entity is within the given distance of the entity. */
	static boolean near(class_1297 e, double blocks) {
		// Compares the squared distance against blocks squared, so no square root is taken; with
		// no camera entity the answer is false, which means the screen shakes are skipped.
		class_1297 player = class_310.method_1551().method_1560();
		return player != null && player.method_5858(e) <= blocks * blocks;
	}

	/** Ground field shared by the omen rings. */
	static final GroundSnap.Field OMEN = new GroundSnap.Field(0.25, 6, 6.0, GroundSnap.Fluid.STOP);

	/** Terrain top of {@code OMEN} at a point. */
	static double omenY(double x, double yRef, double z) {
		// SlamWarn reads a NaN from here as having no ground and draws nothing for that frame.
		return GroundFx.y(OMEN, x, yRef, z);
	}

	/** Ground under the entity within the given depth, or null if there is none. */
	@Nullable
	static class_243 groundOf(class_1297 e, double probe) {
		return GroundFx.at(e.method_19538(), probe);
	}

	/** A flat floor ring wherever the point has ground, a 3D ring where it does not. */
	static void landRing(class_243 at, @Nullable class_243 ground, int rgb, float r0, float r1, int life, boolean add) {
		// Callers pass the result of groundOf, so a curse with no ground within the probe depth
		// still gets its ring, drawn at the air point.
		if (ground != null) {
			Fx.ring3d(ground, rgb, r0, r1, life, add);
		} else {
			Fx.burstRing3d(at, rgb, r0, r1, life, add);
		}
	}

	/** Mark the centre of the field cell holding the point, at the given Y, while the ground audit is on. */
	static void markCell(String kind, GroundSnap.Field grid, double x, double y, double z) {
		if (!GroundSnap.Audit.on) {
			return;
		}
		// X and Z snap to the centre of their cell: with a cell of 0.25, x = 1.1 gives floor(4.4)
		// = 4, plus 0.5, times 0.25 = 1.125. Y is kept as given.
		GroundFx.mark(kind, (Math.floor(x / grid.cell) + 0.5) * grid.cell, y,
				(Math.floor(z / grid.cell) + 0.5) * grid.cell);
	}

	// =================================================================== //
	//  Shared FX
	// =================================================================== //

	/** Every tell a curse has, by phase, plus the generic ambient motes. */
	static void tick(CurseEntity e) {
		// Any of the three handlers returning true claims the whole tick, including death dust, so
		// the order of these checks decides which handler wins.
		if (MahitoEntityRenderer.tick(e)) return;
		if (JogoClient.tick(e)) return;
		if (DagonClient.tick(e)) return;
		// While the death counter is positive the curse produces only dust, and none of the live
		// tells below run.
		if (e.field_6213 > 0) {
			dust(e);
			return;
		}
		/* A lurking angler shows nothing. */
		if (e instanceof LureAngler la && la.lurking()) return;
		// VariantFx runs before the method_5767 check, so it keeps running in the cases where that
		// check stops everything after it.
		VariantFx.tick(e);
		if (e.method_5767()) return;
		byte phase = e.phase();
		// a is field_6012 minus clientPhaseAge, the phase-relative time handed to each family tick
		// and tested against counts such as 16 below.
		float a = e.field_6012 - e.clientPhaseAge;
		boolean lord = e instanceof EyeLord;
		if (e instanceof EyeLord el) EyeLordFx.tick(el, phase, a);

		// Families with their own FX paint themselves and skip the shared effects below.
		if (usesOwnFx(e)) {
			// The family checks are independent, and the return after them means these curses
			// never get the scream, trail or ambient wisps.
			if (e instanceof Kuchisake ku) KuchisakeFx.tick(ku, phase, a);
			if (e instanceof LandGod lg) LandGodFx.tickGod(lg, phase, a);
			if (e instanceof LandGodRoot r) LandGodFx.tickRoot(r);
			if (e instanceof CursedWomb w) {
				// FIELD.add is true only the first time a womb shows up, so its field effect is
				// added once per womb until worldChanged empties the set.
				if (FIELD.add(w)) Fx.add(new C4C5Fx.WombField(w), true);
				C4C5Fx.tickWomb(w, phase, a);
			}
			if (e instanceof FingerBearer fb) C4C5Fx.tickFinger(fb, phase, a);
			return;
		}

		// Early in phase 7: wisps bursting out of the core.
		if (phase == CurseEntity.SCREAM && a < 16 && e.field_6012 % 2 == 0) {
			class_243 c = core(e);
			for (int i = 0; i < 4; i++) {
				// The random Y is never negative, so the normalised direction never points
				// downward; its length is then scaled to 0.25.
				class_243 start = new class_243(R.nextGaussian(), R.nextDouble() * 0.5, R.nextGaussian()).method_1029().method_1021(0.25);
				QuateroParticle.spawn("curse_wisp", c, start, 16)
						.size(0.25f, 0.9f).color(CE, INK).alpha(0.75f).drag(0.88f);
			}
		}
		// Big Mouth in phase 5: wisps drifting out in front of the core.
		if (e instanceof BigMouth && phase == CurseEntity.RECOVER && e.field_6012 % 2 == 0) {
			class_243 c = core(e);
			class_243 fwd = class_243.method_1030(0, e.method_43078());
			QuateroParticle.spawn("curse_wisp", c.method_1019(fwd.method_1021(0.2)), fwd.method_1021(0.05).method_1031(0, 0.02, 0), 16)
					.size(0.14f, 0.5f).color(CE_DEEP, INK).alpha(0.75f);
		}
		// None of these family calls return early, so dolls, spiders, ticks and insectoids still
		// get the trail and ambient wisps below.
		if (e instanceof PossessedDoll pd) DollSpiderFx.tickDoll(pd, phase, a);
		if (e instanceof SpiderLegs sl) DollSpiderFx.tickSpider(sl, phase, a);
		if (e instanceof PerchTick pt) TickInsectFx.tickTick(pt, phase, a);
		if (e instanceof Insectoid id) TickInsectFx.tickInsect(id, phase, a);
		// Phases 11 and 3, or a moving Teeth Pack in phase 1: a trail opposite the motion.
		if (phase == CurseEntity.CHARGE || phase == CurseEntity.LUNGE || (e instanceof TeethPack && phase == CurseEntity.STALK && e.method_18798().method_37268() > 0.01))
			QuateroParticle.spawn("curse_wisp", inBody(e), e.method_18798().method_1021(-0.2).method_1031(0, 0.02, 0), 12)
					.size(0.2f, 0.45f).color(CE_DEEP, INK).alpha(0.55f);

		// Ambient wisps rising off the upper body.
		if (e instanceof TeethPack ? e.field_6012 % 3 == 0 : e.field_6012 % 11 == 0)
			QuateroParticle.spawn("curse_wisp", e.method_19538().method_1031((R.nextDouble() - 0.5) * e.method_17681() * 0.8, e.method_17682() * (0.55 + R.nextDouble() * 0.35), (R.nextDouble() - 0.5) * e.method_17681() * 0.8),
					new class_243(R.nextGaussian() * 0.005, 0.015 + R.nextDouble() * 0.01, R.nextGaussian() * 0.005),
					22).size(0.12f, 0.4f).color(CE_DEEP, INK).alpha(e instanceof TeethPack ? 0.5f : 0.3f);
	}

	/** Curses whose tick and phase FX are painted by their own family instead of the shared effects. */
	static boolean usesOwnFx(CurseEntity e) {
		// tick and phase both return right after their family calls when this is true; props and
		// roots get no phase FX from this class.
		return e instanceof Kuchisake || e instanceof LandGod || e instanceof LandGodProp || e instanceof LandGodRoot
				|| e instanceof CursedWomb || e instanceof FingerBearer;
	}

	/** Wombs whose field effect has already been added. */
	private static final Set<CurseEntity> FIELD = Collections.newSetFromMap(new WeakHashMap<>());

	/**
	 * Empties both weak collections so wombs and pending dust from the previous world do not carry
	 * over; a womb that shows up again afterwards gets a fresh field effect.
	 */
	static void worldChanged() {
		FIELD.clear();
		DUST.clear();
	}

	/** Client FX for a phase change. */
	static void phase(CurseEntity e, byte from, byte to) {
		// Mirrors the order in tick: the three claiming handlers, then the own-FX families, then
		// the shared path.
		if (MahitoEntityRenderer.phase(e)) return;
		if (JogoClient.phase(e, from, to)) return;
		if (DagonClient.phase(e, from, to)) return;
		if (usesOwnFx(e)) {
			if (e instanceof Kuchisake ku) KuchisakeFx.phase(ku, from, to);
			if (e instanceof LandGod lg) LandGodFx.phaseGod(lg, from, to);
			if (e instanceof CursedWomb cw) C4C5Fx.phaseWomb(cw, from, to);
			if (e instanceof FingerBearer fb) C4C5Fx.phaseFinger(fb, from, to);
			return;
		}
		// Curses2Fx.phase runs for every curse that reaches this point, and the shared rings in
		// the switch still follow it.
		Curses2Fx.phase(e, from, to);
		if (e instanceof PossessedDoll pd) DollSpiderFx.phaseDoll(pd, from, to);
		if (e instanceof SpiderLegs sl) DollSpiderFx.phaseSpider(sl, from, to);
		if (e instanceof PerchTick pt) TickInsectFx.phaseTick(pt, from, to);
		if (e instanceof Insectoid id) TickInsectFx.phaseInsect(id, from, to);
		boolean lord = e instanceof EyeLord;
		if (e instanceof EyeLord el) EyeLordFx.phase(el, from, to);
		// Shared rings sit 0.06 above the entity's position.
		class_243 at = e.method_19538().method_1031(0, 0.06, 0);
		switch (to) {
			case CurseEntity.LUNGE -> {
				if (!(e instanceof TeethPack)) Fx.airRing3d(core(e), CE, 0.1f, 0.9f, 6, true);
			}
			// A small ring at the core, gold for the Eye Lord.
			case CurseEntity.BITE -> Fx.airRing3d(core(e), lord ? 14725184 : CE_HI, 0.05f, 0.6f, 5, true);
			case CurseEntity.RECOVER -> {
				// The slam rings follow only a heavy leap; reaching RECOVER from any other phase
				// draws nothing here.
				if (from != CurseEntity.HEAVY_LEAP) break;
				// The rings scale with the configured slam radius: with a radius of 4, the bright
				// ring reaches 4.4 and the dark one reaches 6.4.
				float radius = Curses.CONFIG.lord.slamRadius;
				class_243 floor = groundOf(e, 3);
				landRing(at, floor, CE, 0.3f, radius * 1.1f, 12, true);
				landRing(at, floor, INK, 0.2f, radius * 1.6f, 18, false);
				// The loop condition fails at once when no ground lies within 3 blocks, so the 24
				// floor wisps, 15 degrees apart, need ground under the curse.
				for (int i = 0; floor != null && i < 24; i++) {
					double a = i / 24.0 * Math.PI * 2;
					class_243 out = new class_243(Math.cos(a), 0, Math.sin(a));
					QuateroParticle.spawn("curse_wisp", floor.method_1031(0, 0.05, 0).method_1019(out.method_1021(0.6)), out.method_1021(0.22).method_1031(0, 0.03, 0), 20)
							.size(0.3f, 0.9f).color(CE_DEEP, INK).alpha(0.7f).drag(0.85f);
				}
				if (near(e, 12)) PostFx.shake(0.6f, 8);
			}
			case CurseEntity.SCREAM -> {
				// Three stacked rings 0.25 apart reach 7, 10 and 13 and live 16, 21 and 26 ticks;
				// only the middle one is additive and uses the brighter colour.
				for (int i = 0; i < 3; i++)
					Fx.ring3d(at.method_1031(0, i * 0.25, 0), i == 1 ? CE : CE_DEEP, 0.5f, 7f + i * 3, 16 + i * 5, i == 1);
				if (near(e, 16)) PostFx.shake(0.35f, 12);
			}
			case CurseEntity.FLINCH -> {
				for (int i = 0; i < 6; i++)
					QuateroParticle.spawn("curse_wisp", inBody(e), new class_243(0, 0.04, 0), 14)
							.size(0.15f, 0.35f).color(CE_DEEP, INK).alpha(0.5f);
			}
			default -> {
			}
		}
	}

	/**
	 * Seven wisps start two velocity lengths out from a point at 55% of the height and keep moving
	 * outward; the random Y of 0.2 to 0.8 before normalising always tilts them upward.
	 */
	static void hurt(CurseEntity e) {
		if (MahitoEntityRenderer.hurt(e)) return;
		if (JogoClient.hurt(e)) return;
		if (DagonClient.hurt(e)) return;
		class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.55, 0);
		for (int i = 0; i < 7; i++) {
			class_243 v = new class_243(R.nextGaussian(), R.nextDouble() * 0.6 + 0.2, R.nextGaussian()).method_1029().method_1021(0.08 + R.nextDouble() * 0.06);
			QuateroParticle.spawn("curse_wisp", c.method_1019(v.method_1021(2)), v, 14 + R.nextInt(8))
					.size(0.18f, 0.55f).color(CE, INK).alpha(0.8f).drag(0.86f);
			hurtWisps++;
		}
		// A short glow at the same centre, given class_243.field_1353 as its motion.
		QuateroParticle.spawn("curse_core", c, class_243.field_1353, 5)
				.glow().size(0.5f, 0.2f).color(CE_HI, CE).alpha(0.6f);
	}

	// =================================================================== //
	//  Death dust
	// =================================================================== //

	public static int dustSpawned, dustFromModel, hurtWisps, telegraphMotes, slamWarns;

	/**
	 * Called from tick on each death tick. Tick 1 adds the burst rings and starburst. Every tick
	 * up to dustTicks then either turns the pieces queued since the last call into chips, or falls
	 * back to box dust when nothing was queued.
	 */
	static void dust(CurseEntity e) {
		int t = e.field_6213;
		// A broken offering notifies its family on the first death tick.
		if (t == 1 && e instanceof LandGodProp lp && lp.isOffering()) C4C5Fx.offeringBroken(lp);
		class_243 core = core(e);
		if (t == 1) {
			QuateroParticle.spawn("curse_core", core, class_243.field_1353, 7)
					.glow().size(0.2f, 0.55f * e.method_17681()).color(0xFFFFFF, CE);
			Fx.airRing3d(core, CE_HI, 0.1f, 1.4f * e.method_17681() + 0.6f, 10, true);
			class_243 floor = GroundFx.ground(e.method_19538(), 2.5);
			if (floor != null) Fx.ring3d(floor, INK, 0.2f, 1.8f * e.method_17681() + 0.5f, 18, false);
			// A radial starburst from the core.
			for (int i = 0; i < 10; i++) {
				class_243 burst = new class_243(R.nextGaussian(), R.nextGaussian(), R.nextGaussian()).method_1029().method_1021(0.18);
				QuateroParticle.spawn("curse_core", core, burst, 6 + R.nextInt(4))
						.glow().size(0.12f, 0.02f).color(0xFFFFFF, CE_HI).drag(0.8f);
			}
		}
		// total is at least 1, so a dustTicks of zero still gives one tick of dust; after total
		// ticks no more dust is made.
		int total = Math.max(1, e.dustTicks());
		if (t > total) return;

		class_243 wind = new class_243(0.035, 0, 0.012);
		DustState shape = DUST.get(e);
		// seen is cleared after every model spawn, so pieces must be queued again before each tick
		// for model dust to continue.
		if (shape == null || !shape.seen) {
			boxDust(e, t, total, wind);
			return;
		}

		// Chips fly out from the hitbox centre at half height, not from the model core.
		class_243 c = e.method_19538().method_1031(0, e.method_17682() * 0.5, 0);
		int n = shape.n;
		for (int f = 0; f < n; f++) {
			class_243 origin = new class_243(shape.pts[f * 4], shape.pts[f * 4 + 1], shape.pts[f * 4 + 2]);
			float area = shape.pts[f * 4 + 3];
			int color = shape.rgb[f];
			dustFromModel++;
			// Direction out from the body centre.
			class_243 off = origin.method_1020(c);
			// An offset too close to the centre to normalise falls back to field_1353.
			class_243 out = off.method_1027() > 1e-6 ? off.method_1029() : class_243.field_1353;
			// Bigger pieces break into more chips, spread wider.
			int cracks = Math.min(6, 1 + (int) (area / 48f));
			double tear = Math.min(0.30, Math.sqrt(area) / 16.0 * 0.35);
			for (int burst = 0; burst < cracks; burst++) {
				class_243 at = origin.method_1031(R.nextGaussian() * tear, R.nextGaussian() * tear, R.nextGaussian() * tear);
				boolean tumble = R.nextFloat() < 0.6f; // flung outward and falling, the rest drift on the wind
				class_243 v = tumble
						? out.method_1021(0.06 + R.nextDouble() * 0.05).method_1031(R.nextGaussian() * 0.03, 0.08 + R.nextDouble() * 0.08, R.nextGaussian() * 0.03)
						: wind.method_1019(out.method_1021(0.03)).method_1031(R.nextGaussian() * 0.02, 0.03 + R.nextDouble() * 0.04, R.nextGaussian() * 0.02);
				// Tumbling chips live 18 to 33 ticks and fall with gravity 0.04, while drifting
				// ones live 30 to 45 ticks and rise slightly with a small negative gravity.
				QuateroParticle.spawn("curse_chip", at, v, (tumble ? 18 : 30) + R.nextInt(16))
						.size(0.11f + R.nextFloat() * 0.06f, 0.08f)
						.drag(tumble ? 0.98f : 0.965f)
						.gravity(tumble ? 0.04f : -0.0015f)
						// The piece's colour, fading towards ash.
						.color(mixRgb(color, ASH, 0.2f), mixRgb(color, ASH, 0.75f))
						.alpha(1f).fade(0, 0.35f).lit();
				dustSpawned++;
			}
			// Roughly three pieces in ten also shed a glowing ember that rides the wind.
			if (R.nextFloat() < 0.3f) {
				QuateroParticle.spawn("curse_chip", origin, wind.method_1021(1.2).method_1019(out.method_1021(0.05)).method_1031(0, 0.05, 0), 18 + R.nextInt(14))
						.glow().size(0.08f, 0.03f).drag(0.95f).gravity(-0.002f).color(CE_HI, CE).alpha(0.9f);
				dustSpawned++;
			}
		}
		// Resetting n reuses the arrays for the next batch; done is not cleared here, so it keeps
		// its recorded cubes across ticks.
		shape.n = 0; // pending pieces are spent
		shape.seen = false;

		if (t % 3 == 0) // a wisp every third tick
			QuateroParticle.spawn("curse_wisp", inBody(e), wind.method_1031(0, 0.02, 0), 30).size(0.3f, 1f).color(CE_DEEP, INK).alpha(0.45f);
	}

	/** Dust spawned across the hitbox, for when no model pieces are pending. */
	private static void boxDust(CurseEntity e, int t, int total, class_243 wind) {
		// prog runs from 1/total to 1, and the bottom of the spawn band rises with it: at prog 0.5
		// chips start between 30% and 100% of the height.
		double prog = t / (double) total;
		// Chip count grows with the hitbox.
		int n = (int) Math.ceil(3 + e.method_17681() * e.method_17682() * 6);
		for (int i = 0; i < n; i++) {
			class_243 at = e.method_19538().method_1031(
					(R.nextDouble() - 0.5) * e.method_17681() * 1.1,
					e.method_17682() * (prog * 0.6 + R.nextDouble() * (1 - prog * 0.6)), // the spawn band rises as the dust goes on
					(R.nextDouble() - 0.5) * e.method_17681() * 1.1);
			class_243 v = wind.method_1031(R.nextGaussian() * 0.02, 0.03 + R.nextDouble() * 0.04, R.nextGaussian() * 0.02);
			// About one chip in five is a hot ember.
			boolean hot = R.nextFloat() < 0.2f;
			// Hot chips have a fixed size of 0.08; the others range from 0.11 to 0.17.
			QuateroParticle p = QuateroParticle.spawn("curse_chip", at, v, 26 + R.nextInt(22))
					.size(hot ? 0.08f : 0.11f + R.nextFloat() * 0.06f, 0.06f).drag(0.965f).gravity(-0.0015f);
			if (hot) {
				p.glow().color(CE_HI, CE).alpha(0.9f);
			} else {
				p.color(ASH_EDGE, ASH).alpha(1f).fade(0, 0.4f).lit();
			}
			dustSpawned++;
		}
		if (t % 3 == 0) // a wisp every third tick
			QuateroParticle.spawn("curse_wisp", inBody(e), wind.method_1031(0, 0.02, 0), 30).size(0.3f, 1f).color(CE_DEEP, INK).alpha(0.45f);
	}

	/** Linearly mix two packed RGB colours. */
	static int mixRgb(int a, int b, float t) {
		// Each 8-bit channel is blended on its own and rounded; t = 0 gives a and t = 1 gives b.
		// For 0xFF0000 against 0x0000FF at t = 0.25, red is round(191.25) = 191 and blue is
		// round(63.75) = 64.
		int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
		int gr = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
		int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
		return (r << 16) | (gr << 8) | bl;
	}

	/** Model pieces captured for a dying curse, waiting to be turned into dust. */
	@Environment(EnvType.CLIENT)
	static final class DustState {
		/** Cubes already recorded. */
		final Set<GeoCube> done = Collections.newSetFromMap(new IdentityHashMap<>());
		/** Pending pieces, packed x, y, z, area. */
		float[] pts = new float[64 * 4];
		/** Colour of each pending piece. */
		int[] rgb = new int[64];
		/**
		 * Count of pending pieces; pts holds four floats and rgb one int per piece, so both arrays
		 * are indexed through n.
		 */
		int n;
		/** Pieces were captured since the last spawn. */
		boolean seen;

		/**
		 * Grows both arrays together when full, so pts stays four times rgb's length; the first
		 * growth takes capacity from 64 pieces to 128.
		 */
		void add(float x, float y, float z, float area, int color) {
			if (n >= rgb.length) {
				pts = Arrays.copyOf(pts, pts.length * 2);
				rgb = Arrays.copyOf(rgb, rgb.length * 2);
			}
			pts[n * 4] = x;
			pts[n * 4 + 1] = y;
			pts[n * 4 + 2] = z;
			pts[n * 4 + 3] = area;
			rgb[n] = color;
			n++;
		}
	}

	/** Keyed weakly by the entity, so dead curses drop out on their own. */
	private static final WeakHashMap<CurseEntity, DustState> DUST = new WeakHashMap<>();

	/**
	 * Creates the state on first use; the same instance then stays until the entity is collected
	 * or worldChanged empties the map.
	 */
	static DustState dustState(CurseEntity e) {
		return DUST.computeIfAbsent(e, id -> new DustState());
	}

	/** A ground ring growing out to the slam radius while the curse stays in phase 8. */
	@Environment(EnvType.CLIENT)
	static final class SlamWarn implements Fx.Effect {
		final CurseEntity e;
		final float r;
		final int len;
		int age;

		/**
		 * Each construction adds one to the public slamWarns counter.
		 */
		SlamWarn(CurseEntity e, float r, int len) {
			this.e = e;
			this.r = r;
			this.len = len;
			slamWarns++;
		}

		@Override
		public boolean tick() {
			// The ring lives while age stays under len + 4, method_31481 is false and the curse is
			// still in HEAVY_WINDUP, so leaving the windup ends it early.
			return ++age < len + 4 && !e.method_31481() && e.phase() == CurseEntity.HEAVY_WINDUP;
		}

		@Override
		public void render(class_4587 ms, class_4184 cam, class_243 cp, float td) {
			// prog reaches 1 at age len and can pass it during the four extra ticks tick allows.
			double prog = (age + td) / len;
			float grow = (float) (r * Easing.outCubic(prog));
			// The pulse swings between 0.55 and 1.0 and scales only the growing ring's alpha.
			float pulse = (float) (0.55 + 0.45 * Math.sin((age + td) * 1.2));
			// Uses the interpolated position for the frame's partial tick, so the ring follows the
			// curse smoothly between ticks.
			class_243 at = e.method_30950(td);
			// Snapped to the omen ground; nothing is drawn without one.
			double y = omenY(at.field_1352, at.field_1351, at.field_1350);
			if (Double.isNaN(y)) return;
			class_243 at2 = new class_243(at.field_1352, y, at.field_1350);
			// The additive ring grows out to the full diameter, while the dark alpha ring below is
			// always drawn at r * 2; each draw is closed with Draw.end before the next starts.
			GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ADD, true), ms, at2, cp, grow * 2, 0, Draw.argb(0.55 * pulse, CE), "curse.slamwarn");
			Draw.end();
			GroundFx.flat(Draw.glow(Fx.RING, Draw.Blend.ALPHA, true), ms, at2, cp, r * 2, 0, Draw.argb(0.35, INK), "curse.slamwarn");
			Draw.end();
			// Depth testing is switched back on once both rings are drawn.
			RenderSystem.enableDepthTest();
		}
	}
}
