/*
 * Keeps client-side blindfold and sight state per entity and draws it in three places: a blindfold
 * prop on the head, glowing eyes and corner brackets in the world, and chevrons and a screen frame
 * on the HUD. The packet handlers onBlindfold and onSight fill the VEILS map and the sight id and
 * kind arrays. tick() eases each veil's shown value and rebuilds MARKS from the sight arrays for
 * as long as they are under 30 time units old. render, hud, markCount and outlineCount all read
 * that shared static state, and clear() empties it.
 */
package net.quatero.technique.gojo.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.quatero.Quatero;
import net.quatero.client.ClientState;
import net.quatero.client.TechniqueClientModule;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.Shaders;
import net.quatero.client.ui.Ui;
import net.quatero.technique.gojo.GojoEntity;
import net.quatero.technique.gojo.GojoModule;
import net.quatero.technique.gojo.GojoTechnique;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 目隠しの小道具と眼の光、視認した対象の輪郭線、画面端の矢印を描く。
 */
@Environment(EnvType.CLIENT)
final class SightFx {
	private SightFx() {
	}

	static final int EYE = 0x67D1E2;
	static final int EYE_LIGHT = 0xCCF9FE;
	static final int EYE_CORE = 0xEEF9FB;
	/**
	 * Caps how many HUD chevrons hud draws in one frame.
	 */
	static final int MAX_MARKS = 16;
	/**
	 * Caps the corner brackets drawn, and the value outlineCount reports.
	 */
	static final int MAX_OUTLINES = 8;

	/** 目隠しの状態と、その小道具モデル。 */
	@Environment(EnvType.CLIENT)
	static final class Veil {
		int state = 3;   // 1 上げ, 2 下げ, 3 なし
		int eyes;
		/**
		 * Eye level from the packet. shown eases toward target / 10, so a target of 13 reaches
		 * 1.3, the upper clamp used by renderEyes and under.
		 */
		int target;
		float shown;     // target / 10 へ寄っていく表示量
		/**
		 * Both timestamps start far in the past. changedAt moves on every set; stateAt moves only
		 * when the state actually changes.
		 */
		double changedAt = -100.0;
		double stateAt = -100.0;
		BlindfoldProp prop;

		/**
		 * State 3 returns before any prop exists, so a hidden veil keeps its last clip. A state
		 * other than 1, 2 or 3 picks its clip from the previous state: "on" after 1, "on_below"
		 * after 2, otherwise "worn".
		 */
		void set(int newState, int newEyes) {
			int prev = state;
			state = newState;
			target = newEyes;
			changedAt = ClientState.now();
			if (newState != prev) stateAt = changedAt;
			if (newState == 3) return;
			if (prop == null) prop = new BlindfoldProp();
			// 新しい状態と直前の状態から再生するクリップを選ぶ
			prop.play(newState == 1 ? "up"
					: newState == 2 ? "down"
					: prev == 1 ? "on"
					: prev == 2 ? "on_below" : "worn");
		}
	}

	/**
	 * Keyed by entity id. An entry is dropped by forget, by clear, or when onBlindfold receives
	 * state 3 with eyes 0.
	 */
	private static final Map<Integer, Veil> VEILS = new HashMap<>();
	@Environment(EnvType.CLIENT)
	private record Mark(int id, int kind, boolean seen) {
	}
	/**
	 * Rebuilt from sightIds on every tick while the sight data is fresh. It is cleared as soon as
	 * that data goes stale.
	 */
	private static final List<Mark> MARKS = new ArrayList<>();
	/**
	 * Parallel arrays of equal length, replaced as a pair by each sight packet.
	 */
	private static int[] sightIds = new int[0];
	private static int[] sightKinds = new int[0];
	/**
	 * Set far enough in the past that tick, render and hud treat the data as stale until the first
	 * sight packet arrives.
	 */
	private static double sightAt = -1000.0;

	static void clear() {
		VEILS.clear();
		MARKS.clear();
		sightIds = new int[0];
		sightKinds = new int[0];
		sightAt = -1000;
	}

	/** そのエンティティの目隠し状態を捨てる。 */
	static void forget(int id) {
		VEILS.remove(id);
	}

	static Veil veilOf(int entityId) {
		return VEILS.get(entityId);
	}

	/** エンティティの目隠し状態。記録が無ければ -1。 */
	static int stateOf(int entityId) {
		Veil v = VEILS.get(entityId);
		return v == null ? -1 : v.state;
	}

	/** 目標の眼段階。記録が無ければ 0。 */
	static int eyesOf(int entityId) {
		Veil v = VEILS.get(entityId);
		return v == null ? 0 : v.target;
	}

	/**
	 * Reads two bytes: the state, then the eye level. An unknown id carrying state 3 and eyes 0
	 * returns early without touching the counters. Any other update runs set first, and the local
	 * player's values are copied to GojoClientState before a 3/0 entry is finally removed.
	 */
	static void onBlindfold(int id, class_2540 b) {
		byte state = b.readByte();
		byte eyes = b.readByte();
		Veil live = VEILS.get(id);
		Veil v;
		if (live == null) {
			if (state == 3 && eyes == 0) return;   // 未登録で目隠しも眼も無ければ何もしない
			v = new Veil();
			VEILS.put(id, v);
			v.shown = 0f;
		} else {
			v = live;
		}
		v.set(state, eyes);
		GojoClientState.blindfoldAt = ClientState.ticks;
		GojoClientState.blindfoldSeen++;
		class_310 c = class_310.method_1551();
		if (c.field_1724 != null && id == c.field_1724.method_5628()) {
			GojoClientState.myBlindfold = state;
			GojoClientState.myEyes = eyes;
		}
		if (state == 3 && eyes == 0) VEILS.remove(id);
	}

	static void onSight(class_2540 b) {
		// The entry count is clamped to 0..64, so a negative varint reads no entries at all.
		int n = Math.max(0, Math.min(64, b.method_10816()));
		sightIds = new int[n];
		sightKinds = new int[n];
		for (int i = 0; i < n; i++) {
			sightIds[i] = b.method_10816();
			sightKinds[i] = b.readByte();
		}
		sightAt = ClientState.now();
		GojoClientState.sightAt = ClientState.ticks;
		GojoClientState.sightCount = n;
		GojoClientState.sightSeen++;
	}

	static void tick() {
		class_310 c = class_310.method_1551();
		if (c.field_1687 == null || c.field_1724 == null) return;
		for (Veil v : VEILS.values()) {
			// Moves 30% of the remaining gap each tick. With target 10 and shown 0, shown becomes
			// 0.3, then 0.51, then 0.657.
			v.shown += (v.target / 10.0f - v.shown) * 0.30f;
		}
		if (ClientState.now() - sightAt > 30) {
			if (!MARKS.isEmpty()) MARKS.clear();
			return;
		}
		MARKS.clear();
		class_243 cam = c.field_1773.method_19418().method_19326();
		// Marks are capped at 64, the same limit onSight uses.
		for (int i = 0; i < sightIds.length && MARKS.size() < 64; i++) {
			class_1297 e = c.field_1687.method_8469(sightIds[i]);
			if (e == null || e == c.field_1724) continue;
			class_243 at = e.method_5829().method_1005();
			// Casts a ray from the camera to the centre of the entity's box, passing the local
			// player as the context entity. The mark counts as seen only when the hit type equals
			// the one compared below and no technique hides the entity.
			class_3965 hit = c.field_1687.method_17742(new class_3959(cam, at,
					class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c.field_1724));
			boolean seen = hit.method_17783() == class_239.class_240.field_1333
					&& !TechniqueClientModule.hiddenAny(e);
			MARKS.add(new Mark(e.method_5628(), sightKinds[i], seen));
		}
	}

	static void register() {
		LivingEntityFeatureRendererRegistrationCallback.EVENT.register((type, renderer, helper, ctx) -> {
			// The layer casts the model to class_572 to reach its head part, so it is only
			// attached when this check passes.
			if (renderer.method_4038() instanceof class_572) {
				helper.register(new HeadLayer<>(renderer));
			}
		});
	}

	@Environment(EnvType.CLIENT)
	static final class HeadLayer<T extends class_1309, M extends net.minecraft.class_583<T>>
			extends class_3887<T, M> {
		HeadLayer(class_3883<T, M> ctx) {
			super(ctx);
		}

		@Override
		public void method_4199(class_4587 matrices, class_4597 consumers, int light,
						   T e, float limbSwing, float limbSwingAmount, float partialTick,
						   float ageInTicks, float netHeadYaw, float headPitch) {
			Veil v = VEILS.get(e.method_5628());
			// Nothing is drawn for an unknown entity, for state 3, or before set has created a
			// prop.
			if (v == null || v.state == 3 || v.prop == null) return;
			// Gojo 本体以外は設定で有効なときだけ描く
			if (!(e instanceof GojoEntity)
					&& !GojoModule.CONFIG.gojoBlindfold) return;
			class_310 c = class_310.method_1551();
			// 透明・観戦中は描かない
			if (e.method_5767() || e.method_7325()) return;
			if (!e.method_6118(class_1304.field_6169).method_7960()) return;   // 頭装備に負ける
			// 一人称の自分には描かない
			if (e == c.method_1560() && c.field_1690.method_31044().method_31034()) return;

			matrices.method_22903();
			((class_572<?>) method_17165()).field_3398.method_22703(matrices);
			matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
			matrices.method_46416(0.0f, -0.0375f, 0.0f);
			// 頭より少し大きく広げる
			matrices.method_46416(0.0f, 0.25f, 0.0f);
			matrices.method_22905(1.07f, 1.0f, 1.07f);
			matrices.method_46416(0.0f, -0.25f, 0.0f);
			v.prop.render(matrices, consumers, light);
			matrices.method_22909();
		}
	}

	/** 目隠しの GeckoLib モデル。 */
	@Environment(EnvType.CLIENT)
	static final class BlindfoldProp implements GeoAnimatable {
		private static final class_2960 TEX = Quatero.id("textures/model/blindfold.png");
		private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.blindfold.idle");
		private static final BModel MODEL = new BModel();
		private static final BRenderer RENDERER = new BRenderer();
		/**
		 * Static, so one render failure stops every blindfold prop from drawing for the rest of
		 * the session.
		 */
		private static boolean broken;

		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
		private String clip = "";
		private RawAnimation anim;
		private boolean reset;

		/**
		 * 指定のクリップを最初から再生して最後で止める。同じクリップなら再生し直さない。
		 */
		void play(String name) {
			// Calling set again with the same state leaves a running clip alone instead of
			// restarting it.
			if (name.equals(clip)) return;
			clip = name;
			anim = RawAnimation.begin().thenPlayAndHold("animation.blindfold." + name);
			reset = true;   // 次の更新でコントローラを巻き戻す
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			// This controller stops until play has chosen a clip. It consumes the reset flag once
			// so the new clip starts from its first frame, and it blends over 3 ticks. The idle
			// controller below loops alongside it.
			controllers.add(new AnimationController<>(this, "main", 3, s -> {
				if (anim == null) return PlayState.STOP;
				if (reset) {
					s.getController().forceAnimationReset();
					reset = false;
				}
				return s.setAndContinue(anim);
			}));
			controllers.add(new AnimationController<>(this, "idle", 0, s -> s.setAndContinue(IDLE)));
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public double getTick(Object object) {
			// Drives the animation from the client clock; BModel.handleAnimations feeds the same
			// value into the TICK data.
			return ClientState.now();
		}

		void render(class_4587 matrices, class_4597 consumers, int light) {
			if (broken) return;
			matrices.method_22903();
			// モデルの原点を頭の中心へ寄せる
			matrices.method_22904(-0.5, -0.51, -0.5);
			class_1921 layer = class_1921.method_23578(TEX);
			// On a runtime failure the pop below still runs, so the matrix stack stays balanced.
			try {
				RENDERER.render(matrices, this, consumers, layer, consumers.getBuffer(layer), light);
			} catch (RuntimeException x) {
				broken = true;
				Quatero.LOG.error("\u76ee\u96a0\u3057\u306e\u5c0f\u9053\u5177\u3092\u63cf\u3051\u306a\u3044", x);
			}
			matrices.method_22909();
		}

		@Environment(EnvType.CLIENT)
		static final class BModel extends GeoModel<BlindfoldProp> {
			@Override
			public class_2960 getModelResource(BlindfoldProp p) {
				return Quatero.id("geo/blindfold.geo.json");
			}

			@Override
			public class_2960 getTextureResource(BlindfoldProp p) {
				return TEX;
			}

			@Override
			public class_2960 getAnimationResource(BlindfoldProp p) {
				return Quatero.id("animations/blindfold.animation.json");
			}

			@Override
			public void handleAnimations(BlindfoldProp p, long instanceId, AnimationState<BlindfoldProp> state) {
				state.setData(DataTickets.TICK, ClientState.now());
				super.handleAnimations(p, instanceId, state);
			}
		}

		@Environment(EnvType.CLIENT)
		static final class BRenderer extends GeoObjectRenderer<BlindfoldProp> {
			BRenderer() {
				super(MODEL);
			}
		}
	}

	/**
	 * Skips veils whose shown is under 0.04, non-living or missing entities, invisible or
	 * spectating ones, the first-person camera entity, and anything whose squared distance exceeds
	 * 96 × 96. Brackets are drawn only when Q.high() is true and the sight data is under 30 units
	 * old.
	 */
	static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
		class_310 c = class_310.method_1551();
		if (c.field_1687 == null || c.field_1724 == null || Shaders.GLOW == null) return;
		class_243 cam = camera.method_19326();
		for (Map.Entry<Integer, Veil> en : VEILS.entrySet()) {
			Veil v = en.getValue();
			if (v.shown < 0.04f) continue;
			class_1297 e = c.field_1687.method_8469(en.getKey());
			if (!(e instanceof class_1309)) continue;
			if (e.method_5767() || e.method_7325()) continue;
			if (e == c.method_1560() && c.field_1690.method_31044().method_31034()) continue;
			if (e.method_5707(cam) > 96 * 96) continue;
			renderEyes(matrices, camera, cam, (class_1309) e, v, tickDelta);
		}
		if (Q.high() && ClientState.now() - sightAt < 30) renderBrackets(matrices, camera, cam, tickDelta);
	}

	private static void renderEyes(class_4587 matrices, class_4184 camera, class_243 cam, class_1309 e,
								   Veil v, float tickDelta) {
		float bodyYaw = class_3532.method_17821(tickDelta, e.field_6259, e.field_6241);
		class_243 look = class_243.method_1030(e.method_5695(tickDelta), bodyYaw);
		// Forms a horizontal vector perpendicular to the look direction. When the look is almost
		// vertical its horizontal part vanishes, so the x axis is used instead.
		class_243 left = new class_243(-look.field_1350, 0, look.field_1352);
		class_243 side = left.method_1027() < 1e-6 ? new class_243(1, 0, 0) : left.method_1029();
		class_243 head = e.method_30950(tickDelta).method_1031(0, e.method_18381(e.method_18376()), 0);
		// The clamp at 1.3 lets eyes grow past full size, but every alpha uses min(1, s) so
		// opacity stops rising at 1.
		float s = class_3532.method_15363(v.shown, 0f, 1.3f);
		double pulse = 1.0 + 0.06 * Math.sin(ClientState.time(tickDelta) * 0.5);
		class_287 buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
		for (int side2 = -1; side2 <= 1; side2 += 2) {
			// Places each eye 0.27 forward and 0.115 to one side of the eye-height head point,
			// relative to the camera. With s = 1 and pulse = 1, r is 0.2: a 0.44 halo at alpha 0.4
			// and a 0.2 core at alpha 0.95.
			class_243 p = head.method_1019(look.method_1021(0.27)).method_1019(side.method_1021(0.115 * side2)).method_1020(cam);
			float r = (float) (0.20 * s * pulse);
			Draw.billboard(buf, matrices, camera, p, r * 2.2f, r * 2.2f, 0, 0, 0, 1, 1,
					Draw.argb(0.4 * Math.min(1f, s), EYE));
			Draw.billboard(buf, matrices, camera, p, r, r, 0, 0, 0, 1, 1,
					Draw.argb(0.95 * Math.min(1f, s), EYE_CORE));
		}
		// 十分に開いたら頭の中心にも淡い光を足す
		if (s >= 1.1f && Q.high()) {
			class_243 p = head.method_1020(cam);
			// The radius grows from 0.55 at s = 1.1 to 1.1 at s = 1.3.
			float r = 1.1f * ((s - 0.9f) / 0.4f);
			Draw.billboard(buf, matrices, camera, p, r, r, 0, 0, 0, 1, 1,
					Draw.argb(0.16, EYE_LIGHT));
		}
		Draw.end();
	}

	private static void renderBrackets(class_4587 matrices, class_4184 camera, class_243 cam, float tickDelta) {
		class_310 c = class_310.method_1551();
		List<Mark> marks = new ArrayList<>();
		// Kind 1 marks get no brackets.
		for (Mark m : MARKS) if (m.kind != 1) marks.add(m);
		if (marks.isEmpty()) return;
		// 近い順に最大8人
		marks.sort(Comparator.comparingDouble(m -> {
			class_1297 e = c.field_1687.method_8469(m.id());
			return e == null ? 1e9 : e.method_5707(cam);
		}));
		if (marks.size() > MAX_OUTLINES) marks = marks.subList(0, MAX_OUTLINES);
		double time = ClientState.time(tickDelta);
		class_287 buf = Draw.glow(Draw.LINE, Draw.Blend.ADD, false);
		Matrix4f mat = matrices.method_23760().method_23761();
		for (Mark m : marks) {
			class_1297 e = c.field_1687.method_8469(m.id());
			if (e == null) continue;
			// Shifts the current bounding box to the interpolated position and into
			// camera-relative space, then grows it by 0.08.
			class_243 v = e.method_30950(tickDelta).method_1020(e.method_19538());   // 補間位置へ寄せる
			class_238 box = e.method_5829().method_997(v.method_1020(cam)).method_1014(0.08);
			// Unseen marks are brighter: 0.85 against 0.32. Each is scaled by a flicker between
			// 0.7 and 1.0, phase-shifted by entity id.
			double alpha = (m.seen ? 0.32 : 0.85) * (0.85 + 0.15 * Math.sin(time * 0.4 + m.id));
			int col = m.kind == 2 ? EYE_LIGHT : EYE;
			// Arm length is 40% of the box's smallest side, capped at 0.4. A player box grown by
			// 0.08 on each side is 0.76 wide, which gives 0.304.
			double len = Math.min(0.4, Math.min(box.method_17939(), Math.min(box.method_17940(), box.method_17941())) * 0.4);
			// Visits all eight corners and draws three arms from each, each arm pointing inward
			// along one axis: 24 ribbons per mark.
			for (int xi = 0; xi < 2; xi++) {
				for (int yi = 0; yi < 2; yi++) {
					for (int zi = 0; zi < 2; zi++) {
						class_243 c0 = new class_243(xi == 0 ? box.field_1323 : box.field_1320,
								yi == 0 ? box.field_1322 : box.field_1325,
								zi == 0 ? box.field_1321 : box.field_1324);
						Draw.ribbon(buf, mat, List.of(c0, c0.method_1031(xi == 0 ? len : -len, 0, 0)), 0.035f, 0, false, Draw.argb(alpha, col));
						Draw.ribbon(buf, mat, List.of(c0, c0.method_1031(0, yi == 0 ? len : -len, 0)), 0.035f, 0, false, Draw.argb(alpha, col));
						Draw.ribbon(buf, mat, List.of(c0, c0.method_1031(0, 0, zi == 0 ? len : -len)), 0.035f, 0, false, Draw.argb(alpha, col));
					}
				}
			}
		}
		Draw.end();
	}

	static void hud(class_332 ctx, float tickDelta) {
		class_310 c = class_310.method_1551();
		// Returns when there is no player, when the flag read here is set, with no marks, or when
		// the client technique is not GojoTechnique.ID. It also returns in cine mode, at the
		// MINIMAL UI level, or when sixEyesRange is zero or less.
		if (c.field_1724 == null || c.field_1690.field_1842) return;
		if (MARKS.isEmpty() || !GojoTechnique.ID.equals(ClientState.technique)) return;
		if (ClientState.cine || Ui.level() == Ui.Level.MINIMAL) return;
		if (GojoModule.CONFIG.sixEyesRange <= 0) return;
		int sw = ctx.method_51421(), sh = ctx.method_51443();
		class_4184 camera = c.field_1773.method_19418();
		double time = ClientState.time(tickDelta);
		float camYaw = camera.method_19330();
		int drawn = 0;
		for (Mark m : MARKS) {
			if (drawn >= MAX_MARKS) break;
			class_1297 e = c.field_1687.method_8469(m.id());
			if (e == null) continue;
			class_243 at = e.method_30950(tickDelta).method_1031(0, e.method_17682() * 0.5, 0);
			float[] sp = Fx.project(at);
			// The on-screen test keeps a 4% margin horizontally and 6% vertically. sp[1] runs
			// upward, as the (1 - sp[1]) flip below shows.
			boolean on = sp != null && sp[0] > 0.04f && sp[0] < 0.96f
					&& sp[1] > 0.06f && sp[1] < 0.94f;
			if (on && m.seen) continue;   // 画面内で直接見えているものには出さない
			float x, y, rot;
			// 遠いほど薄く
			float grow = (float) class_3532.method_15350(
					1.05 - at.method_1022(c.field_1724.method_19538()) / 30.0, 0.35, 1.0)
					* (float) (0.85 + 0.15 * Math.sin(time * 0.30 + m.id()));
			if (on) {
				x = sp[0] * sw;
				y = (1f - sp[1]) * sh - 10;   // 対象の少し上
				rot = 180f;
			} else {
				class_243 rel = at.method_1020(camera.method_19326());
				// Takes the horizontal angle to the target relative to the camera yaw, wrapped to
				// ±180 degrees. climb is the vertical angle plus the camera pitch, divided by 60
				// and clamped to ±0.6.
				double bearing = Math.toRadians(class_3532.method_15338(
						Math.toDegrees(Math.atan2(-rel.field_1352, rel.field_1350)) - camYaw));
				double climb = class_3532.method_15350(
						-(Math.toDegrees(Math.atan2(rel.field_1351,
								Math.max(0.01, Math.hypot(rel.field_1350, rel.field_1352)))) + camera.method_19329()) / 60.0,
						-0.6, 0.6);
				double dx = Math.sin(bearing), dy = -Math.cos(bearing) * 0.9 + climb * 0.5;
				// Dividing by the larger component pushes the point onto a square edge, which is
				// then fitted inside 16 px side and 34 px top and bottom margins. A target dead
				// ahead gives dx 0 and dy -0.9, so dy / norm = -1 and y = 34: top centre, with rot
				// 0.
				double norm = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), 0.001);
				x = (float) (sw / 2.0 + dx / norm * (sw / 2.0 - 16));
				y = (float) (sh / 2.0 + dy / norm * (sh / 2.0 - 34));
				rot = (float) Math.toDegrees(Math.atan2(y - sh / 2.0, x - sw / 2.0)) + 90f;
			}
			chevron(ctx, x, y, rot, m.kind(), grow);
			drawn++;
		}
	}

	private static void chevron(class_332 ctx, float x, float y, float rot, int kind, float a) {
		// Builds rows from the tip at y = -len downward, with half-width round(0.75 × i).
		// Unrotated it points up, so rot 180 points it down at an on-screen target.
		int len = kind == 2 ? 9 : 7;
		int col = kind == 2 ? EYE_LIGHT : EYE;
		// Opacity is mapped onto 0..235.
		int alpha = (int) (class_3532.method_15363(a, 0f, 1f) * 235f);
		int argb = (alpha << 24) | col;
		class_4587 s = ctx.method_51448();
		s.method_22903();
		s.method_46416(x, y, 0);
		s.method_22907(class_7833.field_40718.rotationDegrees(rot));
		for (int i = 0; i < len; i++) {
			int h = (int) Math.round(i * 0.75);
			if (kind == 1) {
				// 輪郭だけの三角
				ctx.method_25294(-h - 1, -len + i, -h + 1, -len + i + 1, argb);
				ctx.method_25294(h, -len + i, h + 2, -len + i + 1, argb);
				if (i == len - 1) ctx.method_25294(-h, -len + i, h + 1, -len + i + 1, argb);
			} else {
				// 塗りつぶした三角
				ctx.method_25294(-h - 1, -len + i, h + 2, -len + i + 1, argb);
			}
		}
		s.method_22909();
	}

	/**
	 * Counts marks that are off screen or not seen, using the same margins as hud but the box
	 * centre as the test point. It has no MAX_MARKS cap, so it can exceed the number of chevrons
	 * hud draws.
	 */
	static int markCount() {
		int n = 0;
		class_310 c = class_310.method_1551();
		if (c.field_1687 == null) return 0;
		for (Mark m : MARKS) {
			class_1297 e = c.field_1687.method_8469(m.id());
			if (e == null) continue;
			float[] sp = Fx.project(e.method_5829().method_1005());
			boolean on = sp != null && sp[0] > 0.04f && sp[0] < 0.96f && sp[1] > 0.06f && sp[1] < 0.94f;
			if (!on || !m.seen()) n++;
		}
		return n;
	}

	static int outlineCount() {
		int n = 0;
		// Counts non-kind-1 marks, capped to match the bracket limit.
		for (Mark m : MARKS) if (m.kind != 1) n++;
		return Math.min(MAX_OUTLINES, n);
	}

	static void under(class_332 ctx, float tickDelta) {
		class_310 c = class_310.method_1551();
		if (c.field_1724 == null) return;
		Veil v = VEILS.get(c.field_1724.method_5628());
		if (v == null || v.shown < 0.04f) return;
		// 一人称のときだけ枠を出す
		if (!c.field_1690.method_31044().method_31034()) return;
		// Frame insets are 9% of the width and 12% of the height. Opacity is 0.11 × s, so s = 1.3
		// gives 0.143.
		int sw = ctx.method_51421(), sh = ctx.method_51443();
		float s = class_3532.method_15363(v.shown, 0f, 1.3f);
		GojoGui.frame(ctx, sw, sh, sw * 0.09f, sh * 0.12f, EYE_LIGHT,
				class_3532.method_15363(0.11f * s, 0f, 1f), 1.7);
	}
}
