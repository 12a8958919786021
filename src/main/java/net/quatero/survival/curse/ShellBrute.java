/*
 * Runs a heavy trait creature on top of the shared TraitCurse phase machine, with its own damage
 * reduction, turn limit, charge and sweep. The damage hook cuts the amount when the attacker sits
 * behind or above it. method_6007 limits how fast the facing yaw can change, so charges and sweeps
 * aim along a slowly turning heading. trait() starts a charge (SHOVE) when the target is ahead in
 * range, runs it along the fixed chargeDir, and ends it in FLIPPED or STALK. fight() lands the
 * cone sweep at the WINDUP release tick, and every other phase falls through to the shared logic.
 */
package net.quatero.survival.curse;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1299;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public class ShellBrute extends TraitCurse {
    // Per-instance trait state (not in the shared Stats): charge cooldown, the
    // last facing yaw for the turn-rate limit, and the once-per-charge victim set.
    private int chargeCd = 0;
    /**
     * NaN means no earlier tick has been recorded, so the first call only stores the yaw and
     * clamps nothing.
     */
    private float lastYaw = Float.NaN;
    /**
     * Holds method_5628 ids hit during the current charge; it is cleared when a charge starts, so
     * each entity takes at most one shove per charge.
     */
    private final Set<Integer> shoved = new HashSet<>();
    /**
     * Captured from the facing when a charge starts and then held fixed, so the charge runs in a
     * straight line.
     */
    private net.minecraft.class_243 chargeDir = net.minecraft.class_243.field_1353;

    // behaviour counters
    public int shoveHits, sweepHits, wallStuns;
    public float shellBlocked;

    public ShellBrute(class_1299<? extends ShellBrute> type, net.minecraft.class_1937 world) {
        super(type, world, "shell_brute");
    }

    static CurseConfig.Brute c() { return cfg().brute; }

    // --- TraitCurse hooks ---
    @Override protected TraitCurse.Stats stats() { return c(); }

    public static class_5132.class_5133 attributes() {
        return TraitCurse.attributes(c())
                .method_26868(class_5134.field_23718, 1.0); // full knockback resistance
    }

    @Override public boolean method_5810() { return false; } // not pushable
    @Override protected void method_6087(net.minecraft.class_1297 entity) {} // pushes nothing aside

    @Override
    public boolean method_5643(net.minecraft.class_1282 source, float amount) {
        if (!method_37908().field_9236 && !CurseBreak.on("trait") && !net.quatero.survival.tool.ToolHooks.ignoresHardness(source)) {
            // The attacker position comes from method_5529, else method_5526, else
            // source.method_5510; if all of them are null, nothing is reduced.
            net.minecraft.class_1297 atk = source.method_5529() != null ? source.method_5529() : source.method_5526();
            net.minecraft.class_243 pos = atk != null ? atk.method_19538() : source.method_5510();
            if (pos != null) {
                // The vertical part is zeroed so height does not affect the behind test; the
                // 1.0E-4 length guard keeps an attacker on the same spot from being normalized.
                net.minecraft.class_243 to = new net.minecraft.class_243(pos.field_1352 - method_23317(), 0, pos.field_1350 - method_23321());
                net.minecraft.class_243 look = net.minecraft.class_243.method_1030(0, method_43078());
                // A dot product below -0.2 means more than about 101.5 degrees away from the
                // facing; an attacker straight behind gives -1.
                boolean behind = to.method_1027() > 1.0E-4 && to.method_1029().method_1026(look) < -0.2;
                boolean overhead = pos.field_1351 > method_23318() + method_17682() + 0.6;
                if (behind || overhead) {
                    // shellMul is the share that gets through: with amount 10 and shellMul 0.3, 7
                    // is blocked and 3 goes on to super.
                    float blocked = amount * (1f - c().shellMul);
                    shellBlocked += blocked;
                    amount -= blocked;
                }
            }
        }
        return super.method_5643(source, amount);
    }

    /** Limit how fast the facing yaw may change per tick; the head yaw is kept
     *  within 40 degrees of the clamped body yaw. */
    @Override
    public void method_6007() {
        super.method_6007();
        if (method_37908().field_9236 || CurseBreak.on("trait")) return;
        float yaw = method_43078();
        if (!Float.isNaN(lastYaw)) {
            float delta = net.minecraft.class_3532.method_15393(yaw - lastYaw);
            float maxStep = c().turnRate;
            // Example: lastYaw 10, yaw 40, turnRate 10 gives delta 30, so yaw becomes 20.
            if (Math.abs(delta) > maxStep) {
                yaw = lastYaw + Math.signum(delta) * maxStep;
                method_5636(yaw);
                method_36456(yaw);
                method_5847(net.minecraft.class_3532.method_15363(method_5791(), yaw - 40f, yaw + 40f));
            }
        }
        // The clamped yaw is the one stored, so the limit builds up across ticks instead of
        // resetting.
        lastYaw = yaw;
    }

    @Override
    protected boolean trait(net.minecraft.class_1309 t, int ticks) {
        CurseConfig.Brute c = c();
        // The cooldown drops by one on every trait call, whatever the phase.
        if (chargeCd > 0) chargeCd--;
        switch (phase()) {
            case SHOVE: {
                method_5942().method_6340();
                // Horizontal velocity is overwritten every tick along chargeDir, and the vertical
                // part is kept.
                method_18800(chargeDir.field_1352 * c.chargeSpeed, method_18798().field_1351,
                        chargeDir.field_1350 * c.chargeSpeed);
                field_6037 = true; // push the new velocity to clients
                java.util.List<net.minecraft.class_1309> hit = method_37908().method_8390(net.minecraft.class_1309.class,
                        method_5829().method_1014(0.4),
                        e -> e != this && canHarm(e) && !shoved.contains(e.method_5628()));
                for (net.minecraft.class_1309 e : hit) {
                    if (e instanceof net.minecraft.class_1657 p && (p.method_7337() || p.method_7325())) continue;
                    // The id is recorded before the strike, so a failed strike still uses up that
                    // entity's one shove.
                    shoved.add(e.method_5628());
                    if (!CurseBreak.on("strike") && strike(e, c.shove, 0)) {
                        shoveHits++; swings++;
                        e.method_18800(chargeDir.field_1352 * c.shoveKnock, 0.4, chargeDir.field_1350 * c.shoveKnock);
                        e.field_6037 = true;
                    }
                }
                // field_5976 only ends the charge after the first two ticks; otherwise the charge
                // stops at chargeMaxTicks.
                if (field_5976 && ticks > 2) { wallStuns++; setPhase(FLIPPED); }
                else if (ticks >= c.chargeMaxTicks) setPhase(STALK);
                return true;
            }
            case FLIPPED: {
                method_5942().method_6340();
                if (ticks >= c.wallStun) setPhase(STALK);
                return true;
            }
            // Mid-swing: no new trait entry.
            case WINDUP, BITE: return false;
        }
        // idle / approach: maybe charge
        double dist = method_5739(t);
        net.minecraft.class_243 to = new net.minecraft.class_243(t.method_23317() - method_23317(), 0, t.method_23321() - method_23321());
        net.minecraft.class_243 facing = net.minecraft.class_243.method_1030(0, method_43078());
        // A dot product above 0.8 means within about 36.9 degrees of the facing. Example:
        // chargeFrom 4, chargeTo 10, target visible 6 away dead ahead, cooldown 0, so the charge
        // starts.
        if (chargeCd <= 0 && dist >= c.chargeFrom && dist <= c.chargeTo
                && to.method_1027() > 1.0E-4 && to.method_1029().method_1026(facing) > 0.8 && method_6057(t)) {
            chargeDir = facing; shoved.clear(); chargeCd = c.chargeCooldown; traitUses++;
            setPhase(SHOVE);
            return true;
        }
        return false;
    }

    /** A sweep lands once, when the prep phase reaches its release tick. Every
     *  other beat runs through the shared state machine. */
    @Override
    protected void fight(net.minecraft.class_1309 t) {
        if (phase() == WINDUP && phaseTicks() >= startup(4)) {
            face(t);
            CurseConfig.Brute c = c();
            net.minecraft.class_243 facing = net.minecraft.class_243.method_1030(0, method_43078());
            // Example: sweepHalfAngle 60 gives 0.5, so victims within 60 degrees either side of
            // the facing pass.
            double cosCone = Math.cos(Math.toRadians(c.sweepHalfAngle));
            double reach = reachTo(t) + 0.6;
            java.util.List<net.minecraft.class_1309> victims = method_37908().method_8390(net.minecraft.class_1309.class,
                    method_5829().method_1009(reach, 1.0, reach), e -> e != this && canHarm(e));
            for (net.minecraft.class_1309 e : victims) {
                if (e instanceof net.minecraft.class_1657 p && (p.method_7337() || p.method_7325())) continue;
                net.minecraft.class_243 to = new net.minecraft.class_243(e.method_23317() - method_23317(), 0, e.method_23321() - method_23321());
                // Half of the victim's method_17681 is added, so a wide victim whose centre is
                // just past reach still counts.
                if (to.method_1033() > reach + e.method_17681() * 0.5) continue;
                // A victim on the same spot skips the angle test and is always in the cone.
                if (to.method_1027() > 1.0E-4 && to.method_1029().method_1026(facing) < cosCone) continue;
                if (!CurseBreak.on("strike") && strike(e, c.damage, c.knock)) { sweepHits++; swings++; }
            }
            // Leaving WINDUP straight away makes the sweep fire once per windup.
            setPhase(BITE);
            return;
        }
        super.fight(t);
    }

    // --- sounds / geckolib ---
    @Override @org.jetbrains.annotations.Nullable protected net.minecraft.class_3414 attackSound() { return Curses2.S_BRUTE_SWEEP; }

    @Override
    @org.jetbrains.annotations.Nullable
    protected net.minecraft.class_3414 traitSound(byte from, byte to) {
        // The charge sound plays only on entering SHOVE; every other transition is silent here.
        return to == SHOVE ? Curses2.S_BRUTE_CHARGE : null;
    }

    protected void method_5712(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        this.method_5783(Curses2.S_BRUTE_STEP, 0.8f, 1f);
    }
    @org.jetbrains.annotations.Nullable protected net.minecraft.class_3414 method_5994() { return Curses2.S_BRUTE_IDLE; }

    @Override @org.jetbrains.annotations.Nullable
    protected software.bernie.geckolib.core.animation.RawAnimation traitAnim(byte phase) {
        return switch (phase) {
            case SHOVE -> clip("charge", true);
            case FLIPPED -> clip("stun", true);
            // Every other phase returns null, so this hook gives no clip for it.
            default -> null;
        };
    }
}
