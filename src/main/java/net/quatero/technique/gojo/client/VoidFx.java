/*
 * Turns server packets into client-side effects for a domain-style technique. onVoid, onParalyze
 * and onRepair record short-lived signs, discs, repair times and timestamps in static fields. tick
 * ages these out and spawns particles, and render and beforePost draw the world effects and the
 * screen effects. Paralysis arrives as a remaining-tick count stamped with the client tick it
 * arrived on, so selfLeft counts it down with no further packets. That countdown drives the input
 * swap in inputTick, the screen tint in beforePost and hideHud. clear resets everything;
 * enteredDomain drops only rings, discs and the ink effect.
 */
package net.quatero.technique.gojo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.quatero.anim.Anim;
import net.quatero.client.ClientState;
import net.quatero.client.Easing;
import net.quatero.client.Sfx;
import net.quatero.client.SureHitView;
import net.quatero.client.render.Draw;
import net.quatero.client.render.Fx;
import net.quatero.client.render.GroundFx;
import net.quatero.client.render.QuateroParticle;
import net.quatero.client.render.OmenView;
import net.quatero.client.render.PostFx;
import net.quatero.client.render.Shaders;
import net.quatero.technique.gojo.GojoSounds;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_743;
import net.minecraft.class_744;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;
import net.quatero.technique.gojo.GojoNet;

@Environment(EnvType.CLIENT)
public final class VoidFx {

    private VoidFx() {}

    static final class_2960 RING_THIN = Draw.tex("fx/ring_thin");
    static final class_2960 FLARE8 = Draw.tex("fx/flare8");

    /**
     * Extra scale applied to every size drawn with RING_THIN, so a ring of radius r is drawn r * 2
     * * THIN_BOARD across.
     */
    private static final float THIN_BOARD = 1.1428572f;
    static final int WHITE = 0xFFFFFF, BLUE_GREY = 0xBACCDE, SLATE = 0x576686, PALE = 0xE0E5EF;
    static final int SIX = 0xCCF9FE;

    /**
     * Shared random source for the particle offsets spawned in tick.
     */
    private static final class_5819 RANDOM = class_5819.method_43047();

    @Environment(EnvType.CLIENT)
    private record Sign(int owner, class_243 pos, @Nullable class_243 ground, float radius, boolean flash, double born) {
        @Nullable
        public class_243 ground() {
            return ground;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Disc(class_243 pos, float radius, double born) {}

    private static final List<Sign> SIGNS = new ArrayList<>();
    private static final List<Disc> DISCS = new ArrayList<>();

    /**
     * Entity whose moving ghost trail is drawn after a disc; -1 means none, and flashGhostUntil is
     * the end time in now() units.
     */
    private static int flashCaster = -1;
    private static double flashGhostUntil = -1;

    /**
     * Any negative value means no ink effect; the checks test inkBorn >= 0.
     */
    private static double inkBorn = -100;
    private static class_243 inkFrom = class_243.field_1353;
    private static boolean inkInside;

    /**
     * Entity id mapped to the now() time its repair started; removed by repair kinds 2 and 3, or
     * by tick after 200 units.
     */
    private static final Map<Integer, Double> REPAIRS = new HashMap<>();

    /**
     * paraLeft is the remaining paralysis in ticks as of paraAt. The countdown itself is derived
     * in selfLeft.
     */
    static int paraLeft = 0;
    static int paraKind = 0;
    static int paraNext = -1;
    static int paraCap = 0xFF;
    static long paraAt;

    /**
     * Smoothed 0..1 blend of the shielded state, updated in tick and used to weaken floodGain and
     * the streak.
     */
    static float shieldK;
    private static float streakK;

    /**
     * Full reset, including the saved input that inputTick restores from.
     */
    static void clear() {
        SIGNS.clear();
        DISCS.clear();
        REPAIRS.clear();
        inkBorn = -100;
        paraLeft = 0;
        paraNext = -1;
        paraCap = 0xFF;
        saved = null;
    }

    /**
     * Leaves the repair map and paralysis state untouched, unlike clear.
     */
    static void enteredDomain() {
        SIGNS.clear();
        DISCS.clear();
        inkBorn = -100;
    }

    /**
     * Counts down from the last packet. For example, paraLeft 40 stamped at tick 100 gives 10 at
     * tick 130, and 0 from tick 140 on because of the clamp.
     */
    static int selfLeft() {
        return Math.max(0, paraLeft - (int) (ClientState.ticks - paraAt));
    }

    static boolean selfFrozen() {
        return selfLeft() > 0;
    }

    /**
     * Returns 1 while frozen. Otherwise it returns 0.25 scaled by the unshielded share: shieldK 0
     * gives 0.25, and shieldK 1 gives 0.
     */
    static double floodGain() {
        return selfFrozen() ? 1.0 : 0.25 * (1f - shieldK);
    }

    /**
     * All three fields are read before the player null check, so the buffer is consumed even when
     * the packet is then ignored.
     */
    static void onVoid(int entityId, class_2540 buf) {
        int kind = buf.readByte();
        class_243 pos = GojoDraw.readVec(buf);
        float radius = buf.readFloat();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        boolean isSelf = entityId == mc.field_1724.method_5628();
        double dist = mc.field_1724.method_19538().method_1022(pos);
        long ticks = ClientState.ticks;
        switch (kind) {
            case GojoNet.VOID_SIGN -> {
                VoidView.preloadSky();
                // Removing by owner first means a repeated sign replaces the earlier ring instead
                // of stacking.
                SIGNS.removeIf(s -> s.owner == entityId);
                if (OmenView.own(entityId)) {
                    SIGNS.add(new Sign(entityId, pos,
                            GojoDraw.groundBelow(pos, 6), radius, false, ClientState.now()));
                }
                GojoClientState.voidSignAt = ticks;
                if (isSelf) {
                    GojoHands.set("veil_down", "void_sign", 6, 24);
                } else if (dist <= 20 && OmenView.targetCue()) {
                    GojoClientState.voidCueAt = ticks;
                    VoidHud.cue(false, pos, radius, 20);
                }
            }
            case GojoNet.VOID_PAID -> {
                VoidView.preloadSky();
                GojoClientState.voidPaidAt = ticks;
                inkFrom = pos.method_1031(0, 1.2, 0);
                // The caster, or anyone within radius + 0.5, gets the stronger, 40-unit ink;
                // others get a lighter 20-unit one. See tick and beforePost.
                inkInside = dist <= radius + 0.5 || isSelf;
                inkBorn = ClientState.now();
                VoidHud.ryouiki();
            }
            case GojoNet.VOID_CANCEL -> {
                SIGNS.removeIf(s -> s.owner == entityId);
                VoidHud.cancelCue();
                inkBorn = -100;
                if (isSelf) {
                    GojoHands.release();
                }
            }
            case GojoNet.VOID_FLASH_SIGN -> {
                SIGNS.removeIf(s -> s.owner == entityId);
                if (OmenView.own(entityId)) {
                    SIGNS.add(new Sign(entityId, pos,
                            GojoDraw.groundBelow(pos, 6), radius, true, ClientState.now()));
                }
                GojoClientState.flashSignAt = ticks;
                if (isSelf) {
                    GojoHands.set("flash_sign", null, 16, 16);
                    Sfx.ui(GojoSounds.UV_QUICK_SIGN, 0.9f, 1.0f);
                } else if (dist <= radius + 4 && OmenView.targetCue()) {
                    GojoClientState.flashCueAt = ticks;
                    VoidHud.cue(true, pos, radius, 16);
                    GojoDraw.soundToward(GojoSounds.UV_QUICK_SIGN, pos, 1.0f, 1.0f);
                }
            }
            case GojoNet.VOID_DISC -> {
                GojoClientState.discAt = ticks;
                flashCaster = entityId;
                // The ghost trail for this caster runs for 100 now() units. Only the latest disc
                // caster is tracked.
                flashGhostUntil = ClientState.now() + 100;
                DISCS.add(new Disc(pos.method_1031(0, 1, 0), radius, ClientState.now()));
                // The white flash applies only within radius + 2; the shake applies at any
                // distance.
                if (dist <= radius + 2) {
                    PostFx.flash(WHITE, 0.55f, 4);
                }
                PostFx.shake(0.25f, 5);
            }
            case GojoNet.VOID_LIMIT -> {
                GojoClientState.limitAt = ticks;
                VoidHud.limitNoise();
                Sfx.ui(GojoSounds.UV_LIMIT, 1.0f, 1.0f);
            }
            case GojoNet.VOID_OPEN -> {
                // Clears normal signs whose position lies within 2 blocks (squared distance under
                // 4) of a point 1 below the opening; flash signs stay.
                SIGNS.removeIf(s -> !s.flash && s.pos.method_1025(pos.method_1031(0, -1, 0)) < 4);
                GojoClientState.voidOpenAt = ticks;
                if (ClientState.domain == null) {
                    VoidHud.logo();
                }
                inkBorn = -100;
            }
        }
    }

    /**
     * Fields are read in this order: remaining ticks, kind, next, cap. newlyParalyzed is computed
     * before paraLeft is overwritten, so it compares against the old countdown.
     */
    static void onParalyze(class_2540 buf) {
        int left = buf.method_10816();
        int kind = buf.readByte();
        int next = buf.method_10816();
        // Masked so the cap reads as 0..255 instead of a signed byte.
        int cap = buf.readByte() & 0xFF;
        boolean newlyParalyzed = left > 0 && selfLeft() == 0;
        paraLeft = left;
        paraKind = kind;
        paraNext = next;
        paraCap = cap;
        paraAt = ClientState.ticks;
        GojoClientState.paralyzeSeen++;
        if (left > 0) {
            GojoClientState.paralyzedAt = ClientState.ticks;
        } else {
            GojoClientState.paralyzeFreeAt = ClientState.ticks;
        }
        if (cap == 0) {
            GojoClientState.capSeenAt = ClientState.ticks;
        }
        // The frozen flash fires only on a transition from free to paralyzed with kind 1, not on
        // refresh packets.
        if (newlyParalyzed && kind == 1) {
            VoidHud.flashFrozen();
        }
    }

    /**
     * Kind 0 starts, 1 pushes, 2 finishes and 3 cancels a repair. All three fields are read before
     * the switch, so unknown kinds still consume the buffer.
     */
    static void onRepair(int entityId, class_2540 buf) {
        int kind = buf.readByte();
        int first = buf.method_10816();
        int second = buf.method_10816();
        class_310 mc = class_310.method_1551();
        boolean self = mc.field_1724 != null && entityId == mc.field_1724.method_5628();
        switch (kind) {
            case 0 -> {
                REPAIRS.put(entityId, ClientState.now());
                GojoClientState.repairStartAt = ClientState.ticks;
                if (self) {
                    // second serves both as the pose duration and as the HUD total.
                    GojoHands.set("repair", null, second, second);
                    VoidHud.repair(0, second);
                }
            }
            case 1 -> {
                GojoClientState.repairPushAt = ClientState.ticks;
                if (self) {
                    VoidHud.repairPushed(first, second);
                }
            }
            case 2 -> {
                REPAIRS.remove(entityId);
                GojoClientState.repairDoneAt = ClientState.ticks;
                if (self) {
                    GojoHands.release();
                    VoidHud.repairDone();
                    PostFx.flash(SIX, 0.5f, 2);
                }
            }
            case 3 -> {
                REPAIRS.remove(entityId);
                if (self) {
                    GojoHands.release();
                    VoidHud.repairCancel();
                }
            }
            default -> {}
        }
    }

    static void tick() {
        double now = ClientState.now();
        // Normal signs live 26 units and flash signs 20. renderSign has already faded them to zero
        // by 24 and 20.
        SIGNS.removeIf(s -> now - s.born > (s.flash ? 20 : 26));
        DISCS.removeIf(d -> now - d.born > 8);
        REPAIRS.values().removeIf(t -> now - t > 200);
        // Ink ends 40 units after it starts for someone inside and 20 for someone outside,
        // matching the curves in beforePost.
        if (inkBorn >= 0 && now - inkBorn > (inkInside ? 40 : 20)) {
            inkBorn = -100;
        }
        class_310 mc = class_310.method_1551();
        // Expiry above runs even with no world or player, so stale effects do not survive a
        // reload.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        // Shielding counts only while not frozen.
        boolean shielded = SureHitView.selfShielded() && !selfFrozen();
        // Closes 30% of the gap each tick: starting from 0 with shielded true, it reads 0.3, then
        // 0.51, then 0.657.
        shieldK += ((shielded ? 1f : 0f) - shieldK) * 0.3f;
        if (shielded && ClientState.domain instanceof VoidView view && view.victim) {
            SureHitView.selfSkipped++;
        }

        // Throttled: this runs only when Q.q() is at least 1, every 2nd tick if Q.q() is at least
        // 2, and otherwise every 3rd tick.
        if (flashCaster >= 0 && now < flashGhostUntil && Q.q() >= 1
                && ClientState.ticks % (Q.q() >= 2 ? 2 : 3) == 0) {
            if (mc.field_1687.method_8469(flashCaster) instanceof class_1309 caster && caster.method_5805()) {
                // A ghost is added only when the caster moved more than 0.12 horizontally since
                // its last position.
                if (Math.hypot(caster.method_23317() - caster.field_6014, caster.method_23321() - caster.field_5969) > 0.12) {
                    Fx.add(new GojoDraw.Ghost(caster,
                            ClientState.ticks % 4 < 2 ? PALE : 0x6FB4FF, 0.36f, Q.q() >= 2 ? 6 : 4), false);
                }
            }
        } else if (now >= flashGhostUntil) {
            // Also reached on throttled ticks, but the caster is dropped only once the ghost time
            // has passed.
            flashCaster = -1;
        }

        // Every 4th tick, marks paralyzed living entities within 48 blocks of the player. The
        // local player is skipped when mc.field_1690.method_31044().method_31034() is true.
        if (ClientState.ticks % 4 == 0) {
            for (class_1297 e : mc.field_1687.method_18112()) {
                if (e instanceof class_1309 living
                        && (e != mc.field_1724 || !mc.field_1690.method_31044().method_31034())
                        && e.method_5858(mc.field_1724) <= 48 * 48) {
                    String anim = Anim.playing(e.method_5628());
                    if (anim != null && anim.startsWith("gojo:paralyzed")) {
                        // Random offsets around the box centre scale with the entity's width and
                        // height, so larger bodies get a wider spread.
                        QuateroParticle.spawn("glow_mote",
                                        living.method_5829().method_1005().method_1031(
                                                RANDOM.method_43059() * living.method_17681() * 0.4,
                                                RANDOM.method_43059() * living.method_17682() * 0.3,
                                                RANDOM.method_43059() * living.method_17681() * 0.4),
                                        new class_243(0, 0.004, 0), 16)
                                .glow().size(0.12f, 0.02f).color(PALE, SIX).alpha(0.7f);
                    }
                }
            }
        }
    }

    /**
     * The player's own input object, held while Frozen replaces it so it can be put back.
     */
    @Nullable
    private static class_744 saved;

    static void inputTick(class_310 mc) {
        class_746 player = mc.field_1724;
        if (player == null) {
            saved = null;
            return;
        }
        boolean frozen = selfFrozen() && !GojoClientState.noInputFreeze;
        if (frozen) {
            // Saved only when not already swapped, so later frozen ticks never overwrite saved
            // with the Frozen instance.
            if (!(player.field_3913 instanceof Frozen)) {
                saved = player.field_3913;
                player.field_3913 = new Frozen();
            }
            // Drains every queued press of both keys, then forces them unpressed, so no click
            // queued during the freeze fires afterwards.
            while (mc.field_1690.field_1886.method_1436()) {
                ;
            }
            while (mc.field_1690.field_1904.method_1436()) {
                ;
            }
            mc.field_1690.field_1886.method_23481(false);
            mc.field_1690.field_1904.method_23481(false);
            // Also stops an item use that is in progress.
            if (player.method_6115() && mc.field_1761 != null) {
                mc.field_1761.method_2897(player);
            }
        } else if (player.field_3913 instanceof Frozen) {
            // Falls back to a fresh class_743 built from the options if nothing was saved.
            player.field_3913 = saved != null ? saved : new class_743(mc.field_1690);
            saved = null;
        }
    }

    /** Input that keeps all movement and jump/sneak state cleared. */
    @Environment(EnvType.CLIENT)
    static final class Frozen extends class_744 {

        /**
         * Ignores both arguments and zeroes the two floats and six flags on every call, so the
         * player produces no movement while this input is installed.
         */
        @Override
        public void method_3129(boolean slowDown, float slowDownFactor) {
            field_3907 = 0;
            field_3905 = 0;
            field_3906 = false;
            field_3908 = false;
            field_3909 = false;
            field_3910 = false;
            field_3903 = false;
            field_3904 = false;
        }
    }

    static void render(class_4587 ms, class_4184 cam, float td) {
        class_310 mc = class_310.method_1551();
        // Nothing is drawn until Shaders.GLOW exists.
        if (mc.field_1687 == null || mc.field_1724 == null || Shaders.GLOW == null) {
            return;
        }
        class_243 camPos = cam.method_19326();
        double time = ClientState.time(td);
        for (Sign sign : SIGNS) {
            renderSign(ms, camPos, sign, time);
        }
        for (Disc disc : DISCS) {
            renderDisc(ms, cam, camPos, disc, time);
        }
        // Unlike tick, the 48-block limit here is measured from the camera, and the check runs
        // every frame.
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e instanceof class_1309 living
                    && (e.method_5707(camPos) < 48 * 48
                    && (e != mc.field_1724 || !mc.field_1690.method_31044().method_31034()))) {
                String anim = Anim.playing(e.method_5628());
                if (anim != null && anim.startsWith("gojo:paralyzed")) {
                    renderFrozenGlow(ms, cam, camPos, living, td, time);
                }
            }

            // The repair lookup runs for every entity regardless of distance, and the local player
            // is excluded. The age since the repair started is passed on.
            if (!REPAIRS.isEmpty()) {
                Double repairedAt = REPAIRS.get(e.method_5628());
                if (repairedAt != null && e != mc.field_1724) {
                    renderRepairGlow(ms, cam, camPos, e, td, time - repairedAt);
                }
            }
        }
    }

    static void groundProbe(class_243 at) {
        // Adds an unowned ring of radius 15 that expires through tick like any normal sign.
        SIGNS.add(new Sign(-1, at, GojoDraw.groundBelow(at, 6), 15, false, ClientState.now()));
    }

    /**
     * For a normal sign, fadeStart is 20. It fades in over ages 0..4, flickers from 14 to 20, and
     * fades out over 20..24. A flash sign does the same shifted 4 earlier.
     */
    private static void renderSign(class_4587 ms, class_243 camPos, Sign s, double now) {
        if (s.ground() == null) {
            return;
        }
        double age = now - s.born();
        int fadeStart = s.flash() ? 16 : 20;
        float alpha = (float) (Easing.outCubic(Easing.prog(age, 0, 4))
                * (1 - Easing.inCubic(Easing.prog(age, fadeStart, fadeStart + 4))));
        if (age > fadeStart - 6 && age < fadeStart) {
            // The flicker keeps alpha between 60% and 100% of its value.
            alpha *= 0.8f + 0.2f * class_3532.method_15374((float) (age * 2.2));
        }
        // The ring grows from 90% to full size over 8 units. For example, radius 5 ends at 5 * 2 *
        // 1.1428572, about 11.43 across.
        float size = s.radius() * 2 * THIN_BOARD * (float) (0.9 + 0.1 * Easing.outCubic(Easing.prog(age, 0, 8)));
        class_287 buf = Draw.glow(RING_THIN, Draw.Blend.ADD, true);
        // Only normal signs get the slightly larger slate underlay.
        if (!s.flash()) {
            GroundFx.flat(buf, ms, s.ground(), camPos, size * 1.01f, 0,
                    Draw.argb(0.55 * alpha, SLATE), GroundFx.WIDE, "gojo.voidsign");
        }
        GroundFx.flat(buf, ms, s.ground(), camPos, size, 0,
                Draw.argb(0.9 * alpha, s.flash() ? WHITE : BLUE_GREY), GroundFx.WIDE, "gojo.voidsign");
        GroundFx.flat(buf, ms, s.ground(), camPos, size * 0.995f, 0,
                Draw.argb(0.7 * alpha, WHITE), GroundFx.WIDE, "gojo.voidsign");
        Draw.end();
    }

    /**
     * The disc grows over ages 0..4 and fades over 3..8, reaching zero exactly when tick removes
     * it.
     */
    private static void renderDisc(class_4587 ms, class_4184 cam, class_243 camPos, Disc d, double now) {
        double age = now - d.born();
        float grow = (float) Easing.outQuint(Easing.prog(age, 0, 4));
        float fade = (float) (1 - Easing.inCubic(Easing.prog(age, 3, 8)));
        float r = d.radius() * grow;
        class_243 at = d.pos().method_1020(camPos);
        class_287 buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        Draw.flat(buf, ms, at, r * 2.2f, 0, Draw.argb(0.55 * fade, PALE));
        Draw.billboard(buf, ms, cam, at, r * 1.2f, r * 1.2f, 0, 0, 0, 1, 1, Draw.argb(0.35 * fade, WHITE));
        Draw.end();
        // Only the soft base layer is drawn when Q.q() is 0.
        if (Q.q() == 0) {
            return;
        }
        class_287 buf2 = Draw.glow(RING_THIN, Draw.Blend.ADD, true);
        // Three rings, each 22% smaller than the first step before it, with alpha factors 0.8, 0.6
        // and 0.4.
        for (int k = 0; k < 3; k++) {
            Draw.flat(buf2, ms, at, r * (1f - k * 0.22f) * 2 * THIN_BOARD, 0,
                    Draw.argb(0.8 * fade * (1 - k * 0.25), k == 0 ? WHITE : BLUE_GREY));
        }
        Draw.end();
    }

    private static void renderFrozenGlow(class_4587 ms, class_4184 cam, class_243 camPos, class_1309 e,
            float td, double now) {
        // The two glow billboards sit at mid-height, sized from the entity's width and height.
        class_243 at = e.method_30950(td).method_1031(0, e.method_17682() * 0.5, 0).method_1020(camPos);
        float w = e.method_17681() * 2.6f + 0.4f;
        float h = e.method_17682() * 1.45f + 0.3f;
        // The phase is offset by entity id so nearby frozen entities do not pulse in step.
        float pulse = 0.85f + 0.15f * class_3532.method_15374((float) (now * 0.16 + e.method_5628() * 1.3));
        class_287 buf = Draw.glow(Draw.BLOB, Draw.Blend.ADD, true);
        Draw.billboard(buf, ms, cam, at, w, h, 0, 0, 0, 1, 1, Draw.argb(0.26 * pulse, PALE));
        Draw.billboard(buf, ms, cam, at, w * 0.6f, h * 0.8f, 0, 0, 0, 1, 1,
                Draw.argb(0.16 * pulse, SIX));
        Draw.end();
        class_243 feet = e.method_30950(td);
        class_243 ground = GroundFx.at(feet, 3);
        if (ground == null) {
            return;
        }
        // The ground ring fades with height: feet 1.5 above the ground found within 3 blocks give
        // fade 0.5.
        float fade = (float) class_3532.method_15350(1 - (feet.field_1351 - ground.field_1351) / 3, 0, 1);
        if (fade <= 0.01f) {
            return;
        }
        GroundFx.flat(Draw.glow(RING_THIN, Draw.Blend.ADD, true),
                ms, ground, camPos, (e.method_17681() + 0.9f) * THIN_BOARD, 0,
                Draw.argb(0.45 * pulse * fade, BLUE_GREY), "gojo.frozen");
        Draw.end();
    }

    private static void renderRepairGlow(class_4587 ms, class_4184 cam, class_243 camPos, class_1297 e,
            float td, double t) {
        class_243 at = e.method_30950(td).method_1031(0, e.method_5751() + 0.1, 0).method_1020(camPos);
        // Alpha eases in over 10 units, then oscillates between 0.2 and 0.5. It is drawn 0.1 above
        // eye height.
        float alpha = (float) (Easing.outCubic(Easing.prog(t, 0, 10)) * (0.35 + 0.15 * Math.sin(t * 0.5)));
        Draw.billboard(Draw.glow(Draw.BLOB, Draw.Blend.ADD, true), ms, cam,
                at, 1.3f, 1.3f, 0, 0, 0, 1, 1, Draw.argb(alpha, PALE));
        Draw.end();
    }

    static void beforePost(float td) {
        double time = ClientState.time(td);

        // Inside, ink ramps to 1.1 over 8 units and holds until tick ends it at 40. Outside, it
        // peaks at 0.5 by 6 and fades out over 8..18.
        if (inkBorn >= 0) {
            double k = time - inkBorn;
            float amount = inkInside
                    ? (float) (1.1 * Easing.inCubic(Easing.prog(k, 0, 8)))
                    : (float) (0.5 * Easing.outCubic(Easing.prog(k, 0, 6))
                    * (1 - Easing.inOutSine(Easing.prog(k, 8, 18))));
            float[] screen = Fx.project(inkFrom);
            // The ink origin is clamped to the 0..1 screen range, and the centre is used when
            // projection fails.
            GojoPost.ink(amount, false,
                    screen != null ? class_3532.method_15363(screen[0], 0, 1) : 0.5f,
                    screen != null ? class_3532.method_15363(screen[1], 0, 1) : 0.5f);
        }

        // The streak runs only for a domain victim before the domain ends; any other state snaps
        // it to 0.
        if (ClientState.domain instanceof VoidView view && view.victim && view.endAt < 0) {
            double age = view.age();
            if (age >= 10) {
                boolean frozen = selfFrozen() && paraKind == 0;
                int nextWaveIn = view.nextWaveIn();
                // Frozen with kind 0 gives 1. A wave within 10 ticks, with the cue allowed, ramps
                // from 0.2 up to 1; nextWaveIn 5 gives 0.6. Otherwise the target is 0.2.
                float target = frozen ? 1f
                        : nextWaveIn >= 0 && nextWaveIn <= 10 && OmenView.targetCue()
                        ? (float) (0.2 + 0.8 * (1 - nextWaveIn / 10.0))
                        : 0.2f;
                if (!frozen) {
                    target *= 1f - shieldK;
                }
                // Rises faster (35% of the gap) than it falls (25%).
                streakK += (target - streakK) * (target > streakK ? 0.35f : 0.25f);
                GojoPost.streak(streakK);
                if (GojoPost.inkFree()) {
                    // Background ink grows from 0.22 to 0.42 between domain ages 10 and 180,
                    // scaled by streakK.
                    GojoPost.ink((float) (0.22 + 0.2 * Easing.outCubic(Easing.prog(age, 10, 180))) * streakK,
                            true, 0.5f, 0.5f);
                }
            }
        } else {
            streakK = 0;
        }

        if (ClientState.domain instanceof VoidView view && view.endAt < 0 && Q.high() && Q.post()) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1773 != null) {
                // lens flare at a point orbiting the camera with the domain's spin
                double angle = Math.PI / 4 - 2 * Math.PI * view.spin();
                float[] proj = Fx.project(mc.field_1773.method_19418().method_19326()
                        .method_1031(Math.sin(angle) * 0.94 * 60.0, 20.520000000000003,
                                -Math.cos(angle) * 0.94 * 60.0));
                // The point lies 56.4 out and 20.52 up from the camera. The lens is drawn only
                // when its projection falls in -0.3..1.3 on both axes.
                if (proj != null && proj[0] > -0.3f && proj[0] < 1.3f
                        && proj[1] > -0.3f && proj[1] < 1.3f) {
                    PostFx.lens(proj[0], proj[1], 0.2f, -0.1f, 0);
                }
            }
        }

        // Kind 1 paralysis caps saturation at 0.3 and raises the vignette to at least 0.35,
        // keeping any stronger values already set.
        if (selfFrozen() && paraKind == 1) {
            PostFx.toneSaturation =
                    Math.min(PostFx.toneSaturation, 0.3f);
            PostFx.toneVignette =
                    Math.max(PostFx.toneVignette, 0.35f);
        }
    }

    static boolean hideHud() {
        // The HUD is hidden only for a domain victim under kind 0 paralysis.
        return ClientState.domain instanceof VoidView view && (view.victim && selfFrozen() && paraKind == 0);
    }
}
