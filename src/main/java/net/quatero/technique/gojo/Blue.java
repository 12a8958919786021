/*
 * Implements the Blue orb cast, the Blue dash and the delayed Blue fist hits, all driven by ticks
 * through one GojoTechnique.State per caster. An orb cast starts with start: players with hold
 * enabled go through beginHold, fix and ring, while others are aimed at once. tick releases the
 * orb only after the aim is fixed, paying the cost at release. The dash fixes its destination in
 * startDash, steps toward it each tick in tickDash using walkStep's collision, and stops through
 * endDash. onLanded queues Fist entries that tickFists delivers once due, and every packet begins
 * with the header written by fx.
 */
package net.quatero.technique.gojo;

import net.quatero.Net;
import net.quatero.combat.Combat;
import net.quatero.combat.FbBreak;
import net.quatero.jujutsu.JujutsuData;
import net.quatero.jujutsu.Omens;
import net.quatero.jujutsu.PlayerMove;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;

/** Синий: сфера притяжения, рывок к цели и отложенные удары после ближнего боя. */
final class Blue {
    /**
     * Only static helpers; never instantiated.
     */
    private Blue() {
    }

    /** Максимальный шаг рывка за тик, блоков. */
    static final double DASH_SPEED = 2.0;
    /** Радиус «приехал» рывка, блоков. */
    static final double DASH_ARRIVE = 0.4;
    /** Зазор рывка до корпуса цели, блоков. */
    static final double DASH_STOP_GAP = 1.2;
    /** Сила притяжения цели удара к кастеру (×resist). */
    static final double FIST_PULL = 0.8;
    /** Задержка удара после попадания, тиков. */
    static final int FIST_DELAY = 3;
    /** Максимальная высота ступени при шаге рывка, блоков. */
    static final float WALK_STEP = 0.6f;

    /**
     * targetId is the entity id of the living target that was hit, or -1 when the point came from
     * a block hit or a miss.
     */
    record Aim(net.minecraft.class_243 point, int targetId) {
    }

    /**
     * due is compared against GojoTechnique.now in tickFists; the target is found again by UUID,
     * so the entity may be gone by then.
     */
    record Fist(java.util.UUID target, long due) {
    }

    static GojoConfig cfg() {
        return GojoModule.CONFIG;
    }

    /** Прицел Blue по взгляду: тело первого живого существа на луче, иначе блок, иначе точка на
     *  расстоянии missDist. */
    static Aim aim(net.minecraft.class_1309 caster, double range, double bodyOffset) {
        // Passing range as missDist puts a miss at the full range along the look.
        return aim(caster, range, bodyOffset, range);
    }

    /**
     * A block ray cast runs first and shortens liveRange to the block hit distance, so the entity
     * search never reaches past a wall. Example: range 20 with a block at 12 gives liveRange 12,
     * and an entity at 15 is ignored. The entity search sweeps the caster's box along the look by
     * liveRange, inflated by 1. It accepts only living, alive, non-spectator entities that are not
     * class_1531, within squared distance liveRange².
     */
    static Aim aim(net.minecraft.class_1309 caster, double range, double bodyOffset, double missDist) {
        net.minecraft.class_1937 world = caster.method_37908();
        net.minecraft.class_243 eye = caster.method_33571();
        net.minecraft.class_243 dir = Techniques.aimDir(caster);

        net.minecraft.class_243 end = eye.method_1019(dir.method_1021(range));
        net.minecraft.class_3965 bh = world.method_17742(new net.minecraft.class_3959(eye, end,
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348, caster));
        double liveRange = bh.method_17783() != net.minecraft.class_239.class_240.field_1333
                ? eye.method_1022(bh.method_17784()) : range;

        net.minecraft.class_238 box = caster.method_5829().method_18804(dir.method_1021(liveRange))
                .method_1014(1.0);
        net.minecraft.class_3966 hit = net.minecraft.class_1675.method_18075(caster, eye,
                eye.method_1019(dir.method_1021(liveRange)), box,
                entity -> entity instanceof net.minecraft.class_1309 && entity.method_5805()
                        && !entity.method_7325() && !(entity instanceof net.minecraft.class_1531), liveRange * liveRange);
        if (hit != null && hit.method_17782() instanceof net.minecraft.class_1309 lt) {
            // Horizontal vector from target to caster; a zero Y keeps bodyOffset from moving the
            // point up or down.
            net.minecraft.class_243 toCaster = new net.minecraft.class_243(caster.method_23317() - lt.method_23317(), 0, caster.method_23321() - lt.method_23321());
            // Caster is on the target's column, so the reversed horizontal look is used; if the
            // look is straight up or down that is also zero, and a fixed +Z is used instead.
            if (toCaster.method_1027() < 1.0e-4) {
                toCaster = new net.minecraft.class_243(-dir.field_1352, 0, -dir.field_1350);
            }
            if (toCaster.method_1027() < 1.0e-4) {
                toCaster = new net.minecraft.class_243(0, 0, 1);
            }
            // Body height is half the entity height capped at 0.9 above its feet, e.g. 1.8 tall
            // gives 0.9 and 0.6 tall gives 0.3. The point is then moved bodyOffset toward the
            // caster.
            net.minecraft.class_243 bodyHeight = new net.minecraft.class_243(lt.method_23317(), lt.method_23318() + Math.min(0.9, lt.method_17682() * 0.5), lt.method_23321());
            return new Aim(bodyHeight.method_1019(toCaster.method_1029().method_1021(bodyOffset)), lt.method_5628());
        }
        if (bh.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            // Pulled back one block along the look, toward the caster, so the point sits in front
            // of the block face.
            return new Aim(bh.method_17784().method_1020(dir.method_1021(1.0)), -1);
        }
        // With a tap from fix, missDist is the tap range, so a miss may land closer than range
        // while hits still search the full range.
        return new Aim(eye.method_1019(dir.method_1021(Math.min(range, missDist))), -1);
    }

    /** Пакет стадии сферы: стадия, центр, радиус, флаг максимума, blockRule, ownerId. */
    static void fx(net.minecraft.class_2540 out, int fs, net.minecraft.class_243 center, double radius, boolean mini, int blockRule, int ownerId) {
        // Field order is the wire format and must match the reader; callers such as the dash and
        // fist packets append extra fields after this header.
        out.writeByte(fs);
        out.writeDouble(center.field_1352);
        out.writeDouble(center.field_1351);
        out.writeDouble(center.field_1350);
        out.writeFloat((float) radius);
        out.writeByte(mini ? 1 : 0);
        out.writeByte(blockRule);
        out.method_10804(ownerId);
    }

    static void start(net.minecraft.class_1309 caster, GojoTechnique.State st) {
        GojoConfig cfg = cfg();
        // Players with hold enabled get no immediate aim and enter hold mode; everyone else is
        // aimed at once with blueRange and blueBodyOffset.
        Aim aim = BlueAim.holds(caster) ? null : aim(caster, cfg.blueRange, cfg.blueBodyOffset);
        GojoTechnique.begin(caster, st, GojoTechnique.Cast.BLUE, false, 0);
        Net.anim(caster, "gojo:blue_sign", 10, false, "");
        Omens.sound(caster, GojoSounds.BLUE_SIGN, net.minecraft.class_3419.field_15248, 1f, 1f);
        // Nothing is paid here; the cost is taken in tick when the orb is released.
        if (aim == null) { beginHold(caster, st, false); return; }
        ring(caster, st, aim, false);
    }

    /** Фиксирует прицел и рассылает кольцо-предпросмотр сферы. */
    private static void ring(net.minecraft.class_1309 caster, GojoTechnique.State st, Aim aim, boolean mini) {
        GojoConfig cfg = cfg();
        // Storing aim and clearing holdAim is what lets tick release the orb on a later tick.
        st.aim = aim.point();
        st.targetId = aim.targetId();
        st.holdAim = false;
        if (caster.method_37908() instanceof net.minecraft.class_3218 sw) {
            // The ring is only sent on a server world, with the block rule passed through
            // GojoNpcBrain.
            int br = GojoNpcBrain.blockRule(caster, BlueOrbEntity.ruleFor(sw, mini));
            sendRing(caster, aim.point(), mini ? cfg.maxBlueRadius : cfg.blueRadius, mini, br);
        }
    }

    static void sendRing(net.minecraft.class_1309 caster, net.minecraft.class_243 at, double radius, boolean mini, int blockRule) {
        if (!(caster.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        // Recipients are players within 48 blocks of the point, filtered by Omens.casterOnly. For
        // the max version, other players watching the caster who got no ring are sent
        // BLUE_MAX_HAND at the caster's position instead.
        java.util.Set<net.minecraft.class_3222> got = Omens.casterOnly(caster, Net.near(sw, at, 48.0));
        GojoNet.fxTo(got, GojoNet.FX_BLUE, -1, buf -> fx(buf, GojoNet.BLUE_RING, at, radius, mini, blockRule, caster.method_5628()));
        if (!mini) return;
        java.util.Set<net.minecraft.class_3222> out = Net.watching(caster);
        out.removeAll(got);
        net.minecraft.class_243 fromAt = caster.method_19538();
        GojoNet.fxTo(out, GojoNet.FX_BLUE, -1, buf -> fx(buf, GojoNet.BLUE_MAX_HAND, fromAt, radius, true, 0, caster.method_5628()));
    }

    static void beginHold(net.minecraft.class_1309 caster, GojoTechnique.State st, boolean mini) {
        GojoConfig cfg = cfg();
        // aim is cleared so nothing can release before fix runs. holdDist is only initialised when
        // negative, so a distance already stored by the BlueAim receiver carries over between
        // casts.
        st.holdAim = true;
        st.tapped = false;
        st.aim = null;
        if (st.holdDist < 0) st.holdDist = BlueAim.clampDist(cfg.blueHoldStart);
        // Only a connected server player is sent BLUE_HOLD, and only to itself, positioned at its
        // eyes.
        if (caster instanceof net.minecraft.class_3222 sp && sp.field_13987 != null) {
            net.minecraft.class_243 at = caster.method_33571();
            double radius = mini ? cfg.maxBlueRadius : cfg.blueRadius;
            GojoNet.fxTo(java.util.List.of(sp), GojoNet.FX_BLUE, -1, buf -> fx(buf, GojoNet.BLUE_HOLD, at, radius, mini, 0, caster.method_5628()));
        }
    }

    /** Фиксация прицела удержания (отпускание/таймаут): удержание не дольше blueTapTicks — тап. */
    static void fix(net.minecraft.class_1309 caster, GojoTechnique.State st, boolean mini) {
        // No-op unless holding, so a second release or a timeout after release does nothing.
        if (!st.holdAim) return;
        GojoConfig cfg = cfg();
        // Tap if released within blueTapTicks. Example: with 4, release at t=3 aims by ray cast,
        // while release at t=10 uses the hold point at holdDist.
        boolean tap = st.t <= cfg.blueTapTicks;
        st.tapped = tap;
        // With FbBreak "blue" on, a tap misses at the full blueRange; otherwise a miss lands at
        // blueTapRange.
        double range = FbBreak.on("blue") ? cfg.blueRange : cfg.blueTapRange;
        ring(caster, st, tap
                ? (mini ? MaxBlue.aim(caster, range) : aim(caster, cfg.blueRange, cfg.blueBodyOffset, range))
                : new Aim(BlueAim.holdPoint(caster, st.holdDist < 0 ? cfg.blueHoldStart : st.holdDist, mini), -1), mini);
    }

    /** Таймаут удержания → считаем отпусканием. */
    static void holdTick(net.minecraft.class_1309 caster, GojoTechnique.State st, boolean mini) {
        // Forces fix after blueHoldMaxTicks, so a hold that is never released still ends.
        if (st.holdAim && st.t >= cfg().blueHoldMaxTicks) fix(caster, st, mini);
    }

    static void tick(net.minecraft.class_1309 caster, JujutsuData j, GojoTechnique.State st) {
        holdTick(caster, st, false);
        // Once holdAim is false, ring has already set st.aim, so the orb has a point to spawn at.
        if (st.t < 6 || st.holdAim) return; // пока удержание или замах — шар не вылетает
        GojoConfig cfg = cfg();
        // The orb needs a server world and blueCost; either failure cancels the cast and sends a
        // "ce" denial.
        if (!(caster.method_37908() instanceof net.minecraft.class_3218 sw) || !j.tryPay(cfg.blueCost)) {
            GojoTechnique.cancel(caster, st); GojoTechnique.deny(caster, "ce"); return;
        }
        BlueOrbEntity orb = new BlueOrbEntity(sw, caster, st.aim, false);
        sw.method_8649(orb);
        // The orb is tracked in st.orbs, and the cooldown counts from release, not from the sign.
        st.orbs.add(orb);
        // ready[CD_BLUE] is the Blue cooldown. ready[CD_DASH] is the dash cooldown.
        st.ready[GojoTechnique.CD_BLUE] = GojoTechnique.now(caster) + cfg.blueCooldown;
        int br = GojoNpcBrain.blockRule(caster, BlueOrbEntity.ruleFor(sw, false));
        // BLUE_LIVE is tied to the orb's entity id and uses the non-max radius.
        GojoNet.fxNear(sw, st.aim, 48, GojoNet.FX_BLUE, orb.method_5628(), buf -> fx(buf, GojoNet.BLUE_LIVE, st.aim, cfg.blueRadius, false, br, caster.method_5628()));
        // After release the orb lives on its own and the cast state is finished.
        GojoTechnique.finish(caster, st); // шар выпущен — каст завершён
    }

    static void cancel(net.minecraft.class_1309 caster, GojoTechnique.State st) {
        // BLUE_GONE is only sent if a ring or hold was actually shown. holdAim is cleared, but
        // st.aim is left as it is.
        if (caster.method_37908() instanceof net.minecraft.class_3218 sw && (st.aim != null || st.holdAim)) {
            net.minecraft.class_243 at = st.aim != null ? st.aim : caster.method_33571();
            // сфера схлопывается у последнего прицела (прицела нет — у глаз)
            GojoNet.fxNear(sw, at, 48, GojoNet.FX_BLUE, -1, buf -> fx(buf, GojoNet.BLUE_GONE, at, cfg().blueRadius, false, 0, caster.method_5628()));
        }
        st.holdAim = false;
    }

    /** Куда придёт Blue-рывок: к первому существу по взгляду с остановкой за DASH_STOP_GAP до
     *  корпуса; нет цели — до блока по лучу или на range. Возврат — позиция ног, поднятая до
     *  свободного места. */
    static net.minecraft.class_243 dashDestination(net.minecraft.class_1309 caster, double range) {
        // Same ray casts as aim, but the entity filter also skips entities for which
        // caster.method_5794 is true.
        net.minecraft.class_1937 world = caster.method_37908();
        net.minecraft.class_243 eye = caster.method_33571();
        net.minecraft.class_243 dir = Techniques.aimDir(caster);
        net.minecraft.class_243 end = eye.method_1019(dir.method_1021(range));
        net.minecraft.class_3965 bh = world.method_17742(new net.minecraft.class_3959(eye, end,
                net.minecraft.class_3959.class_3960.field_17558,
                net.minecraft.class_3959.class_242.field_1348, caster));
        double liveRange = bh.method_17783() != net.minecraft.class_239.class_240.field_1333
                ? eye.method_1022(bh.method_17784()) : range;
        net.minecraft.class_238 box = caster.method_5829().method_18804(dir.method_1021(liveRange))
                .method_1014(1.0);
        net.minecraft.class_3966 hit = net.minecraft.class_1675.method_18075(caster, eye,
                eye.method_1019(dir.method_1021(liveRange)), box,
                e -> e instanceof net.minecraft.class_1309 && e.method_5805() && !e.method_7325()
                        && !(e instanceof net.minecraft.class_1531) && !caster.method_5794(e), liveRange * liveRange);
        net.minecraft.class_243 dest;
        if (hit != null) {
            // к цели: остановка за DASH_STOP_GAP до её корпуса
            net.minecraft.class_243 tc = hit.method_17782().method_5829().method_1005();
            net.minecraft.class_243 toT = tc.method_1020(eye);
            // Stops short by the gap plus half the target's width, floored at 0. Example: target
            // centre 6 from the eyes, width 0.6, gives 6 − 1.2 − 0.3 = 4.5. The direction runs
            // toward the target's centre, so it can include a vertical part.
            double d = Math.max(0, toT.method_1033() - DASH_STOP_GAP - hit.method_17782().method_17681() / 2.0f);
            dest = eye.method_1019(toT.method_1029().method_1021(d));
        } else if (bh.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            // Stops half the caster's width plus 0.3 before the block, e.g. 0.6 back for width
            // 0.6.
            dest = eye.method_1019(dir.method_1021(Math.max(0, liveRange - (caster.method_17681() / 2.0f + 0.3))));
        } else {
            dest = end;
        }
        // Converts the eye-level point to a feet position by subtracting the caster's eye height.
        net.minecraft.class_243 stand = dest.method_1023(0, caster.method_18381(caster.method_18376()), 0);
        // поднимаем точку, пока корпус не поместится (не больше 6 шагов по 0.25)
        int lift = 0;
        // Lifts by up to 6 × 0.25 = 1.5 blocks until the world reports the shifted box as free. If
        // it is still blocked after 6 steps, the last lifted point is returned anyway.
        while (lift < 6 && !world.method_8587(caster, caster.method_5829().method_997(stand.method_1020(caster.method_19538())))) {
            stand = stand.method_1031(0, 0.25, 0);
            lift++;
        }
        return stand;
    }

    /** Начало Blue-рывка: точка назначения считается сразу, движение — в tickDash. */
    static void startDash(net.minecraft.class_1309 caster, GojoTechnique.State st) {
        // The destination is fixed here and is not recomputed if the target moves during the dash.
        GojoTechnique.begin(caster, st, GojoTechnique.Cast.DASH, true, 0);
        st.aim = dashDestination(caster, cfg().dashRange);
        st.dashAir = !caster.method_24828();
        st.dashState = 0;
        st.dashQueued = false;
        st.dashes++;
        Net.anim(caster, "gojo:blue_dash", 8, false, "");
    }

    /** Рывок шагами: игрок ведётся через PlayerMove, остальные — через скорость. */
    static void tickDash(net.minecraft.class_1309 caster, JujutsuData j, GojoTechnique.State st) {
        GojoConfig cfg = cfg();
        int t = st.t;
        // Ticks 0–1 are the wind-up; tick 2 pays, sets the cooldown, sends fx and then falls
        // through to take its first step on the same tick.
        if (t < 2) return; // замах
        if (t == 2) {
            if (!j.tryPay(cfg.dashCost)) { GojoTechnique.cancel(caster, st); GojoTechnique.deny(caster, "ce"); return; }
            // Players and non-players use separate dash cooldown settings, chosen by
            // GojoTechnique.playerDash.
            st.ready[GojoTechnique.CD_DASH] = GojoTechnique.now(caster) + (GojoTechnique.playerDash(caster) ? cfg.dashCooldownPlayer : cfg.dashCooldown);
            net.minecraft.class_243 from = caster.method_19538().method_1031(0, 0.9, 0);
            // The BLUE_DASH packet carries from and to at 0.9 above the feet, with the destination
            // appended after the fx header.
            net.minecraft.class_243 to = st.aim.method_1031(0, 0.9, 0);
            if (caster.method_37908() instanceof net.minecraft.class_3218 sw) {
                GojoNet.fxNear(sw, from, 48, GojoNet.FX_BLUE, -1, buf -> {
                    fx(buf, GojoNet.BLUE_DASH, from, 0, false, 0, caster.method_5628());
                    buf.writeDouble(to.field_1352);
                    buf.writeDouble(to.field_1351);
                    buf.writeDouble(to.field_1350);
                });
                sw.method_43128(null, caster.method_23317(), caster.method_23318(), caster.method_23321(),
                        GojoSounds.BLUE_DASH, net.minecraft.class_3419.field_15248, 1f, 1f);
            }
        }
        // Hard stop at tick 8 whatever the progress; velocity is zeroed unless an earlier branch
        // already did so (dashState 2).
        if (t >= 8) {
            caster.field_6017 = 0;
            if (st.dashState != 2) Force.launch(caster, net.minecraft.class_243.field_1353);
            endDash(caster, st);
            return;
        }
        // dashState: 0 means moving, 1 means the last step was taken, 2 means stopped. Non-players
        // in state 2 wait idle until tick 8.
        if (st.dashState == 2) { // рывок погашен: игрок завершает сразу
            if (GojoTechnique.playerDash(caster)) endDash(caster, st);
            return;
        }
        if (st.dashState == 1) { // последний шаг сделан — гасим скорость
            st.dashState = 2;
            Force.launch(caster, net.minecraft.class_243.field_1353);
            return;
        }
        net.minecraft.class_243 leg = st.aim.method_1020(caster.method_19538());
        double d = leg.method_1033();
        // Within 0.4 counts as arrived, so the dash stops without taking a tiny final step.
        if (d < DASH_ARRIVE) {
            st.dashState = 2;
            caster.field_6017 = 0;
            Force.launch(caster, net.minecraft.class_243.field_1353);
            return;
        }
        // The step is capped at DASH_SPEED. Example: d = 5 scales the leg by 0.4, giving a step of
        // length 2.
        net.minecraft.class_243 want = d <= DASH_SPEED ? leg : leg.method_1021(DASH_SPEED / d);
        net.minecraft.class_243 step = walkStep(caster, want);
        // up means walkStep raised Y more than 0.05 above the request, i.e. it stepped up a ledge.
        // block means the horizontal move was cut for some reason other than that step.
        boolean up = step.field_1351 > want.field_1351 + 0.05;
        boolean block = Math.hypot(step.field_1352 - want.field_1352, step.field_1350 - want.field_1350) > 1.0e-4 && !up;
        // Blocked and moved less than 0.05 horizontally: stop now rather than push against the
        // wall until tick 8.
        if (block && Math.hypot(step.field_1352, step.field_1350) < 0.05) {
            // упёрлись и почти не сдвинулись — останавливаемся
            st.dashState = 2;
            caster.field_6017 = 0;
            Force.launch(caster, net.minecraft.class_243.field_1353);
            return;
        }
        caster.field_6017 = 0;
        // Players are moved through PlayerMove.keepLook to the stepped position with zero
        // velocity; other entities are given the step as velocity through Force.launch.
        if (caster instanceof net.minecraft.class_3222 sp) {
            net.minecraft.class_243 keep = new net.minecraft.class_243(sp.method_23317() + step.field_1352,
                    sp.method_23318() + step.field_1351, sp.method_23321() + step.field_1350);
            PlayerMove.keepLook(sp, keep.field_1352, keep.field_1351, keep.field_1350);
            sp.method_18799(net.minecraft.class_243.field_1353);
        } else {
            Force.launch(caster, step);
        }
        // Either case is the last step, so the next tick enters state 1 and zeroes velocity.
        if (d <= DASH_SPEED) {
            st.dashState = 1; // цель в пределах шага — следующим тиком гасим скорость
        } else if (block) {
            st.dashState = 1; // упёрлись в стену — тоже
        }
    }

    static void endDash(net.minecraft.class_1309 caster, GojoTechnique.State st) {
        // The queued repeat only applies to playerDash casters. It is read and cleared before
        // finish, and re-sent as SKILL_3 input only after finish so a fresh dash starts from
        // finished state.
        int again = st.dashQueued && GojoTechnique.playerDash(caster) ? 1 : 0;
        st.dashQueued = false;
        GojoTechnique.finish(caster, st);
        if (again != 0 && caster.method_5805()) GojoTechnique.INSTANCE.onInput(caster, Technique.Slot.SKILL_3, true, false);
    }

    /** Шаг рывка: ванильная коллизия движения плюс подъём на ступень не выше WALK_STEP. */
    static net.minecraft.class_243 walkStep(net.minecraft.class_1309 caster, net.minecraft.class_243 want) {
        net.minecraft.class_1937 world = caster.method_37908();
        net.minecraft.class_238 box = caster.method_5829();
        java.util.List none = java.util.List.of();
        // Collision-adjusted move with an empty entity list, so only blocks and the world limit
        // the step.
        net.minecraft.class_243 out = net.minecraft.class_1297.method_20736(caster, want, box, world, none);
        boolean stalledX = want.field_1352 != out.field_1352;
        boolean stalledZ = want.field_1350 != out.field_1350;
        boolean vanillaUp = want.field_1351 != out.field_1351;
        // опора: на земле, приземляемся или прямо под ногами есть блок
        boolean existingGround = caster.method_24828()
                || (vanillaUp && want.field_1351 < 0)
                || world.method_20812(caster, box.method_989(0, -WALK_STEP, 0)).iterator().hasNext();
        float liftCap = Math.min(caster.method_49476(), WALK_STEP);
        // The step-up is tried only with a positive cap, ground beneath, and horizontal movement
        // that was actually cut.
        if (liftCap <= 0 || !existingGround || (!stalledX && !stalledZ)) return out;
        // подъём на ступень, как в ванили
        net.minecraft.class_243 liftedMove = net.minecraft.class_1297.method_20736(caster, new net.minecraft.class_243(want.field_1352, liftCap, want.field_1350), box, world, none);
        net.minecraft.class_243 collUp = net.minecraft.class_1297.method_20736(caster, new net.minecraft.class_243(0, liftCap, 0), box.method_1012(want.field_1352, 0, want.field_1350), world, none);
        if (collUp.field_1351 < liftCap) {
            net.minecraft.class_243 stepped = net.minecraft.class_1297.method_20736(caster, new net.minecraft.class_243(want.field_1352, 0, want.field_1350), box.method_997(collUp), world, none).method_1019(collUp);
            if (stepped.method_37268() > liftedMove.method_37268()) liftedMove = stepped;
        }
        // The step-up is kept only if it beats the plain move; otherwise the vanilla result
        // stands.
        if (liftedMove.method_37268() <= out.method_37268()) return out;
        // опускаемся обратно на ступень
        net.minecraft.class_243 down = new net.minecraft.class_243(0, -liftedMove.field_1351 + want.field_1351, 0);
        // Drops back by the lifted height minus any requested Y. Example: a 0.5 ledge with a 0.6
        // cap rises 0.6, crosses, then falls 0.1 onto the ledge.
        net.minecraft.class_243 collDown = net.minecraft.class_1297.method_20736(caster, down, box.method_997(liftedMove), world, none);
        return liftedMove.method_1019(collDown);
    }

    /** Попадание в ближнем бою: на 4-м шаге комбо или при Black Flash ставит отложенный удар Blue. */
    static void onLanded(net.minecraft.class_1309 caster, net.minecraft.class_1297 hit, boolean black) {
        if (!(hit instanceof net.minecraft.class_1309 victim) || !caster.method_5805()) return;
        JujutsuData j = Techniques.data(caster);
        // No fist during burnout or without jujutsu data.
        if (j == null || j.burnout > 0) return;
        net.minecraft.class_1309 self = caster;
        Combat.State cs = Combat.peek(self);
        // Triggers only on combo step 4 or on a Black Flash hit.
        boolean line = cs != null && cs.combo.step == 4;
        if (!line && !black) return;
        // Payment comes last, so nothing is paid when the victim cannot be affected.
        if (!Techniques.canAffect(caster, victim, false) || !j.tryPay(cfg().blueFistCost)) return;
        GojoTechnique.State st = GojoTechnique.state(caster);
        // Due FIST_DELAY ticks later; tickFists does the actual damage.
        st.fists.add(new Fist(victim.method_5667(), GojoTechnique.now(caster) + FIST_DELAY));
        if (caster.method_37908() instanceof net.minecraft.class_3218 sw) {
            net.minecraft.class_243 at = victim.method_5829().method_1005();
            GojoNet.fxNear(sw, at, 32, GojoNet.FX_BLUE, victim.method_5628(), buf -> {
                fx(buf, GojoNet.BLUE_FIST, at, 0, false, 0, caster.method_5628());
                // Trailing byte 0 marks a queued fist; tickFists sends 1 when it connects.
                buf.writeByte(0);
            });
        }
    }

    /** Доставка отложенных ударов: урон и притяжение цели к кастеру. */
    static void tickFists(net.minecraft.class_1309 caster, JujutsuData j, GojoTechnique.State st) {
        // Nothing to do with an empty queue or off a server world; entries that are not yet due
        // stay queued.
        if (st.fists.isEmpty() || !(caster.method_37908() instanceof net.minecraft.class_3218 sw)) return;
        long now = GojoTechnique.now(caster);
        java.util.Iterator<Fist> it = st.fists.iterator();
        while (it.hasNext()) {
            Fist f = it.next();
            if (now < f.due()) continue;
            // Due entries are removed before the checks, so a fist skipped for burnout, a missing
            // or dead target, or canAffect is dropped, not retried.
            it.remove();
            if (j.burnout > 0) continue;
            if (!(sw.method_14190(f.target()) instanceof net.minecraft.class_1309 vv) || !vv.method_5805()) continue;
            net.minecraft.class_1309 v = vv;
            if (!Techniques.canAffect(caster, v, false)) continue;
            net.minecraft.class_1282 src = GojoTechnique.source(sw, GojoTechnique.BLUE, null, caster);
            v.field_6008 = 0;
            // Damage is capped by Paralysis.cap and then adjusted by GojoNpcBrain.techDamage. The
            // pull, fx and sound follow only when the result is positive and method_5643 returns
            // true.
            float dmg = Paralysis.cap(caster, v, cfg().blueFistDamage);
            dmg = GojoNpcBrain.techDamage(caster, v, src, dmg);
            if (dmg > 0 && v.method_5643(src, dmg)) {
                net.minecraft.class_243 dir = new net.minecraft.class_243(caster.method_23317() - v.method_23317(), 0, caster.method_23321() - v.method_23321());
                // Pulls only when the horizontal distance is between 0.01 and 8 blocks (squared
                // 1e-4 to 64), with strength FIST_PULL × Force.resist(v).
                if (dir.method_1027() > 1.0e-4 && dir.method_1027() < 64.0 && v.method_5805())
                    Force.accelerate(v, dir.method_1029().method_1021(FIST_PULL * Force.resist(v)), true);
                net.minecraft.class_243 at = v.method_5829().method_1005();
                GojoNet.fxNear(sw, at, 32, GojoNet.FX_BLUE, v.method_5628(), out -> {
                    fx(out, GojoNet.BLUE_FIST, at, 0, false, 0, caster.method_5628());
                    out.writeByte(1);
                });
                sw.method_43128(null, at.field_1352, at.field_1351, at.field_1350, GojoSounds.BLUE_FIST, net.minecraft.class_3419.field_15248, 1f, 1f);
            }
        }
    }
}
