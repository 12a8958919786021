/*
 * Lets a caster sink into the shadows, move with a speed modifier while cursed energy drains each
 * tick, and later surface in place or behind a chosen foe. tryStart gates entry and calls start,
 * which sets the shared TenShadowsTechnique.State fields. While diving, tick runs each tick and
 * calls release when a limit is hit. release picks a target and begins a timed emerge phase, then
 * finishEmerge moves the caster and calls emerge, which clears the state and sets the cooldown.
 * The item-use hook blocks item use for as long as state.diving is set.
 */
package net.quatero.technique.megumi;

import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.quatero.Quatero;
import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1271;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

public final class ShadowDive {
    private ShadowDive() {
    }

    public static final class_6862<class_8110> PIERCES =
            class_6862.method_40092(class_7924.field_42534, Quatero.id("pierces_infinity"));

    /**
     * Fixed key for the dive speed modifier, so start can see whether it is already applied and
     * clearMods can remove exactly this modifier.
     */
    private static final UUID MOD_DIVE =
            UUID.fromString("c3e5a7b9-1d2f-4a6c-8e0b-5f7d9c1b3a26");

    /**
     * Every tuning value in this class is read through this accessor.
     */
    static TenShadowsConfig cfg() {
        return MegumiModule.CONFIG;
    }

    static void init() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // On the client side state stays null, so the hook always takes the pass branch there;
            // only the server consults the dive flag.
            TenShadowsTechnique.State state = world.field_9236 ? null : TenShadowsTechnique.peek(player);
            // Consume item use while diving.
            return state != null && state.diving
                    ? class_1271.method_22431(player.method_5998(hand))
                    : class_1271.method_22430(class_1799.field_8037);
        });
    }

    /**
     * The first test rejects the dive when any of the three entity checks holds. The second
     * accepts at once, and otherwise the blocks one and two below the caster's block position are
     * tested, so a caster up to two blocks above a block with a non-empty shape may still dive.
     */
    public static boolean canDiveAt(class_1309 caster) {
        if (caster.method_5799() || caster.method_5771() || caster.method_5869())
            return false;
        if (caster.method_24828())
            return true;
        class_2338 pos = caster.method_24515();
        for (int i = 1; i <= 2; i++) {
            if (!caster.method_37908().method_8320(pos.method_10087(i))
                    .method_26220(caster.method_37908(), pos.method_10087(i)).method_1110())
                return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order, and each failure sends its own denial key: burnout, cooldown,
     * too little CE, then an unsuitable spot. An ongoing cast returns silently without a message.
     */
    static void tryStart(class_1309 caster, TenShadowsTechnique.State state, JujutsuData data) {
        if (data.burnout > 0) { TenShadowsTechnique.deny(caster, "burnout"); return; }
        if (state.cast != null) return;
        if (TenShadowsTechnique.now(caster) < state.ready[TenShadowsTechnique.CD_DIVE]) {
            TenShadowsTechnique.deny(caster, "wait");
            return;
        }
        if (data.ce < cfg().tsDiveMinCe) {
            TenShadowsTechnique.deny(caster, "ce");
            return;
        }
        if (!canDiveAt(caster)) {
            TenShadowsTechnique.deny(caster, "ts.nodive");
            return;
        }
        start(caster, state);
    }

    public static void start(class_1309 caster, TenShadowsTechnique.State state) {
        // Resets both emerge fields to -1, which tick and release read as no emerge in progress,
        // so a fresh dive starts in the draining phase.
        state.diving = true;
        state.diveT = 0;
        state.emergeT = -1;
        state.emergeTarget = -1;

        class_1324 speed = caster.method_5996(class_5134.field_23719);
        // The modifier is added only if absent, so repeated starts never stack the speed bonus.
        if (speed != null && speed.method_6199(MOD_DIVE) == null)
            speed.method_26835(new class_1322(MOD_DIVE, "quatero shadow dive",
                    cfg().tsDiveSpeedMul, class_1322.class_1323.field_6331));

        class_243 pos = caster.method_19538();
        // FX sub-code 0 marks sinking; emerge sends 2 for the same effect id.
        TenShadowsNet.fxNear((class_3218) caster.method_37908(), pos, 96, TenShadowsNet.FX_DIVE, caster.method_5628(),
                buf -> { buf.writeByte(0); TenShadowsNet.pos(buf, pos); });
        TenShadowsSounds.play(caster, TenShadowsSounds.SINK, 1f, 1f);
        Net.anim(caster, "ten_shadows:sink", 6, false, "");
        unaggro(caster);
        if (caster instanceof class_3222 p) Techniques.sync(p);
    }

    /** Per-tick dive upkeep: drains CE, keeps mobs off and releases when a limit is hit. */
    static void tick(class_1309 caster, TenShadowsTechnique.State state, JujutsuData data) {
        state.diveT++;

        // Emerge in progress.
        if (state.emergeT >= 0) {
            // During the emerge countdown the drain and limit checks are skipped; for example,
            // with tsDiveEmergeTicks at 10, finishEmerge runs on the tenth tick after release set
            // emergeT to 0.
            state.emergeT++;
            if (state.emergeT >= cfg().tsDiveEmergeTicks) finishEmerge(caster, state);
            return;
        }

        float drain = cfg().tsDiveCePerTick;
        // With a drain of 0.4 per tick and the caster's own garden active, the caster loses 0.2
        // per tick; the result is clamped at zero.
        if (ShadowGarden.ownActive(caster)) drain *= 0.5f; // garden discount
        data.ce = Math.max(0f, data.ce - drain);

        // Nearby mobs are cleared every tenth dive tick, not every tick.
        if (state.diveT % 10 == 0) unaggro(caster);

        caster.field_6017 = 0f;

        // Any one limit ends the dive: elapsed time, CE below the entry minimum, burnout or
        // stagger.
        if (state.diveT >= cfg().tsDiveMaxTicks
                || data.ce < cfg().tsDiveMinCe
                || data.burnout > 0
                || Combat.staggered(caster)) {
            release(caster, state);
        }
    }

    /** Clear the target of nearby mobs that are aiming at the caster. */
    private static void unaggro(class_1309 caster) {
        // Only mobs within 32 blocks of the caster's box whose current target is the caster lose
        // their target and stop their navigation.
        for (class_1308 m : caster.method_37908().method_8390(class_1308.class,
                caster.method_5829().method_1014(32.0), mob -> mob.method_5968() == caster)) {
            m.method_5980(null);
            m.method_5942().method_6340();
        }
    }

    static void release(class_1309 caster, TenShadowsTechnique.State state) {
        // Guards against releasing twice or after the dive has already ended.
        if (!state.diving || state.emergeT >= 0) return;
        class_1309 target = pickTarget(caster, state);
        if (target == null) {
            // With no target the caster surfaces at once, still with the ambush window granted.
            emerge(caster, state, true);
            return;
        }
        state.emergeT = 0;
        state.emergeTarget = target.method_5628();

        class_243 tp = target.method_19538();
        // Players within 64 blocks of the target get the teleport cue, timed to the emerge
        // duration.
        TenShadowsNet.tele(caster, Net.near((class_3218) caster.method_37908(), tp, 64),
                target.method_5628(), 5, tp, 1.2f, cfg().tsDiveEmergeTicks);
        if (Omens.broken)
            TenShadowsSounds.play(target, TenShadowsSounds.RIPPLE_WARN, 1f, 1f);
    }

    @Nullable
    private static class_1309 pickTarget(class_1309 caster, TenShadowsTechnique.State state) {
        double range = cfg().tsDiveRange;
        // The garden can only widen the range; with a range of 16 and a garden radius of 12 the
        // range becomes 24.
        if (ShadowGarden.ownActive(caster)) range = Math.max(range, cfg().tsGardenRadius * 2.0);
        class_1309 aimed = Techniques.aim(caster, range);
        if (aimed != null && TenShadowsTechnique.validFoe(caster, aimed)) return aimed;
        class_1309 att = caster.method_6065();
        // Squared distance is compared with range squared, so no square root is needed.
        if (att != null && att.method_5805() && att.method_5858(caster) <= range * range
                && TenShadowsTechnique.validFoe(caster, att))
            return att;
        return null;
    }

    private static void finishEmerge(class_1309 caster, TenShadowsTechnique.State state) {
        // The target is looked up again by id, since it may have died or unloaded during the
        // emerge countdown.
        class_1309 target = caster.method_37908().method_8469(state.emergeTarget) instanceof class_1309 e && e.method_5805()
                ? e : null;
        if (target != null) {
            // Land 1.2 blocks behind the target.
            class_243 toward = class_243.method_1030(0.0F, target.method_36454()).method_1021(-1.2);
            class_243 out = target.method_19538().method_1019(toward);
            // The caster's box is shifted by the offset to the landing spot; if that space is
            // blocked, the spot is 0.48 blocks behind (1.2 × 0.4) instead.
            if (!caster.method_37908().method_8587(caster,
                    caster.method_5829().method_997(out.method_1020(caster.method_19538()))))
                out = target.method_19538().method_1019(toward.method_1021(0.4)); // closer spot if blocked
            float yaw = target.method_36454();
            // Players are moved through their network handler, keeping their pitch; other entities
            // get pitch 0. Both face the target's yaw.
            if (caster instanceof class_3222 sp)
                sp.field_13987.method_14363(out.field_1352, out.field_1351, out.field_1350, yaw, sp.method_36455());
            else
                caster.method_5808(out.field_1352, out.field_1351, out.field_1350, yaw, 0f);

            // Totality surfaces beside the target.
            ShikigamiEntity totality = state.out[Shikigami.TOTALITY.ordinal()];
            if (totality != null && !totality.method_31481()) {
                // Rotating the horizontal offset by 90 degrees and scaling it to 1.5 puts Totality
                // to one side of the target rather than behind it.
                class_243 side = new class_243(-toward.field_1350, 0, toward.field_1352).method_1029().method_1021(1.5);
                totality.method_5808(target.method_23317() + side.field_1352, target.method_23318(),
                        target.method_23321() + side.field_1350, yaw, 0f);
            }
        }
        // Called even when the target is gone, so the caster always surfaces in place with the
        // ambush window.
        emerge(caster, state, true);
    }

    public static void emerge(class_1309 caster, TenShadowsTechnique.State state, boolean ambush) {
        // Returning early when not diving makes repeated calls harmless.
        if (!state.diving) return;
        state.diving = false;
        state.emergeT = -1;
        state.emergeTarget = -1;
        clearMods(caster);
        long now = TenShadowsTechnique.now(caster);
        // Cooldown and ambush deadlines are absolute times counted from the same now value.
        state.ready[TenShadowsTechnique.CD_DIVE] = now + cfg().tsDiveCooldown;
        if (ambush) state.ambushUntil = now + cfg().tsDiveAmbushTicks;

        class_243 pos = caster.method_19538();
        // Unlike start, which casts the world directly, the effect here is sent only when the
        // caster is in a server world.
        if (caster.method_37908() instanceof class_3218 sw)
            TenShadowsNet.fxNear(sw, pos, 96, TenShadowsNet.FX_DIVE, caster.method_5628(),
                    buf -> { buf.writeByte(2); TenShadowsNet.pos(buf, pos); });
        TenShadowsSounds.play(caster, TenShadowsSounds.EMERGE, 1f, 1f);
        Net.anim(caster, "ten_shadows:emerge", 0, false, "");
        if (caster instanceof class_3222 p) Techniques.sync(p);
    }

    static void clearMods(class_1309 e) {
        class_1324 speed = e.method_5996(class_5134.field_23719);
        if (speed != null) speed.method_6200(MOD_DIVE);
    }

    /**
     * Returns the caster's box grown by r on every side.
     */
    static class_238 around(class_1309 caster, double r) {
        return caster.method_5829().method_1014(r);
    }
}
