/*
 * Drives a flying, armoured curse that glides and orbits instead of walking, bites up close, dives
 * at range and coils around a target to hold and hurt it. On the server, damage is scaled down on
 * the way in. Idle and owner-following flight runs in the mob tick, and combat phases run in
 * trait. Coil-guard ties the dragon to a protected entity through the static GUARDED map, which
 * guardScale reads when that entity takes damage. Coil target and mode go through the data
 * tracker, so the client-side body trail can read them.
 */
package net.quatero.survival.curse;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.quatero.combat.Combat;
import net.quatero.jujutsu.BlockCutter;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.survival.curse.tech.RootBind;
import net.quatero.survival.tool.ToolHooks;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Dragão do Arco-Íris. Voador blindado e durável: morde de perto, mergulha em
 * carga à distância e se enrola na presa (root + dano). Com dono, orbita e faz
 * coil-guard quando o dono leva dano.
 */
public class RainbowDragon extends TraitCurse {

    /**
     * Coil modes stored in COIL_MODE. NONE always pairs with COIL_ID -1 when set through setCoil.
     */
    public static final byte COIL_NONE = 0, COIL_WRAP = 1, COIL_GUARD = 2;

    /**
     * Network id of the coiled or guarded entity. It reads -1 when there is none.
     */
    private static final class_2940<Integer> COIL_ID =
            class_2945.method_12791(RainbowDragon.class, class_2943.field_13327);
    private static final class_2940<Byte> COIL_MODE =
            class_2945.method_12791(RainbowDragon.class, class_2943.field_13319);

    /**
     * Starting cooldowns in ticks, so a fresh dragon waits 50 ticks before its first dive and 70
     * before its first wrap. They only count down inside trait.
     */
    private int chargeCd = 50, wrapCd = 70;

    // coil-guard: cooldown e ticks restantes da guarda.
    private int guardCd, guardT;

    private int wrapT;
    /**
     * orbitDir is +1 or -1 and flips which way every orbit below turns. recoverT counts down the
     * RECOVER phase.
     */
    private int orbitDir = 1, recoverT;
    private double orbitPhase;
    /**
     * Health the dragon actually lost while in HOLD. It is compared against wrapBreakFrac of max
     * health to break the coil.
     */
    private float wrapDealt;
    /**
     * Set once the current dive has struck, so each charge deals at most one hit.
     */
    private boolean hit;
    private @Nullable class_243 dash;          // resolved charge target point
    private @Nullable class_243 home;          // hover point when idle
    // coil-guard alvo (servidor). dano de protegido reduzido (c().guardMul).
    private @Nullable UUID guarding;
    // telemetria, servidor-autoritativa.
    public int charges, chargeHits, wraps, guards, bites, blocksBroken;
    public float hardBlocked, guardBlocked;   // dano que o dragão EVITOU por material/guard

    /**
     * Shared by all dragons and keyed by the protected entity's UUID. The value is {Long expiry
     * server tick, guarding dragon UUID}. A later put for the same entity replaces the earlier
     * dragon. Expired entries are only dropped when guardScale reads them.
     */
    static final Map<UUID, Object[]> GUARDED = new HashMap<>();   // prot uuid → {untilTick, dragonUuid}

    /**
     * Client-side body spine, with the newest point at the front. clientTrail seeds and trims it.
     */
    public final ArrayDeque<class_243> trail = new ArrayDeque<>();

    // client: quando o modo de coil exibido mudou, e qual é.
    public double coilSince = -1000.0;
    public byte coilShown = 0;

    public RainbowDragon(class_1299<? extends RainbowDragon> type, class_1937 world) {
        super(type, world, "rainbow_dragon");
        method_5875(true);
        // Random start angle and turning direction keep several dragons from orbiting in lockstep.
        orbitPhase = field_5974.method_43058() * Math.PI * 2.0;
        orbitDir = field_5974.method_43056() ? 1 : -1;
    }

    static CurseConfig.Dragon c() { return cfg().dragon; }

    @Override protected TraitCurse.Stats stats() { return c(); }

    public static class_5132.class_5133 attributes() {
        return attributes(c())
                .method_26868(class_5134.field_23720, c().glideSpeed)
                .method_26868(class_5134.field_23725, c().toughness)
                .method_26868(class_5134.field_23718, 0.95);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        // Defaults mean no coil target and no coil mode.
        field_6011.method_12784(COIL_ID, -1);
        field_6011.method_12784(COIL_MODE, COIL_NONE);
    }

    public int coilId() { return field_6011.method_12789(COIL_ID); }
    public byte coilMode() { return field_6011.method_12789(COIL_MODE); }
    void setCoil(@Nullable class_1309 e, byte mode) {
        // A null entity forces COIL_NONE whatever mode is passed, so id and mode never disagree.
        field_6011.method_12778(COIL_ID, e == null ? -1 : e.method_5628());
        field_6011.method_12778(COIL_MODE, e == null ? COIL_NONE : mode);
    }

    @Override protected boolean flies() { return true; }
    @Override public boolean method_5740() { return true; }
    @Override public boolean method_5810() { return false; }

    /** durável: dano reduzido por hardMul; técnica usa techMul. fontes que ignoram
     *  dureza (ToolHooks) ou com a tag de bypass passam inteiras. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Reduction applies only on the server, to positive amounts, and not to sources carrying
        // the bypass tag, the dragonhard switch or ToolHooks' hardness-ignoring sources.
        if (!method_37908().field_9236 && amount > 0f && !source.method_48789(class_8103.field_42242)
                && !CurseBreak.on("dragonhard") && !ToolHooks.ignoresHardness(source)) {
            // Technique-tagged damage keeps techMul of the amount and anything else keeps hardMul.
            // For example, 10 damage with keep 0.4 adds 6 to hardBlocked and passes on 4.
            float keep = source.method_48789(JujutsuTags.TECHNIQUE)
                    ? c().techMul : c().hardMul;
            hardBlocked += amount * (1f - keep);
            amount *= keep;
            // The hit sound plays at most on every third age tick, so rapid hits don't stack
            // sounds.
            if (method_37908() instanceof class_3218 world && field_6012 % 3 == 0)
                world.method_43128(null, method_23317(), method_23318() + 1.2, method_23321(), Curses2.S_DRAGON_HIT,
                        method_5634(), 1.1f, 0.8f + field_5974.method_43057() * 0.2f);
        }
        // Health is sampled before and after the super call, so wrapDealt counts the health
        // actually lost after the superclass's own handling, not the raw amount.
        float before = method_6032();
        boolean ok = super.method_5643(source, amount);
        // durante o coil, o dano recebido acumula pro subjugo.
        if (ok && !method_37908().field_9236 && phase() == HOLD) wrapDealt += Math.max(0f, before - method_6032());
        return ok;
    }

    // ==================================================================
    // VOO — seek-and-dive. sem gravidade, pitch segue o mergulho.
    // ==================================================================

    private void steer(class_243 want, double k) {
        // Blends current velocity toward the wanted one by fraction k each call. With k 0.12,
        // about 12% of the gap closes per tick, which gives the gliding lag.
        class_243 v = method_18798();
        method_18799(v.method_1019(want.method_1020(v).method_1021(k)));
        field_6037 = true;
        class_243 vel = method_18798();
        if (vel.method_1027() > 1e-4) {
            // Yaw comes from atan2 of the horizontal velocity minus 90 degrees, and body, head and
            // entity yaw are all set to match.
            float yaw = (float) (class_3532.method_15349(vel.field_1350, vel.field_1352) * 180.0 / Math.PI) - 90f;
            method_36456(yaw); method_5636(yaw); method_5847(yaw);
            double horiz = Math.sqrt(vel.method_37268());
            // Pitch follows the climb or dive angle of the velocity, clamped to ±50 degrees. It is
            // skipped for near-zero velocity, where the angle is undefined.
            method_36457((float) class_3532.method_15350(-Math.toDegrees(Math.atan2(vel.field_1351, horiz)),
                    -50.0, 50.0));
        }
    }

    private void glideTo(class_243 point, double speed, double k) {
        class_243 to = point.method_1020(method_19538());
        double d = to.method_1033();
        // Already on the point, so it steers toward standing still rather than dividing by a
        // near-zero distance.
        if (d < 1e-3) { steer(class_243.field_1353, k); return; }
        // Desired speed is the smaller of speed and 30% of the distance, which eases the approach.
        // At 1 block away and speed 0.6, it asks for 0.3.
        steer(to.method_1021(Math.min(speed, d * 0.3) / d), k);
    }

    // ==================================================================
    // TICK
    // ==================================================================

    @Override
    public void method_5773() {
        super.method_5773();
        // The spine only matters for rendering, so it is built on the client only.
        if (method_37908().field_9236) clientTrail();
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // Server-only. It is skipped while held by something else or dead.
        if (gripped() || !method_5805() || method_37908().field_9236) return;

        if (guardCd > 0) guardCd--;
        class_1309 o = ownerEntity();

        // coil-guard ativo: fica preso ao protegido até expirar ou ele sumir/morrer.
        if (guardT > 0) { guardTick(o); return; }

        // dono levou dano recente → entra em coil-guard. cooldown pós-guard evita guarda contínua.
        if (o != null && guardCd <= 0 && o.field_6235 > 0 && o.method_6065() != null
                && !CurseBreak.on("dragonguard")) {
            startGuard(o, c().guardTicks); return;
        }

        // No target and no owner: it circles a radius-6 loop around home about 2 blocks up,
        // bobbing 1.2. Home is fixed the first time this branch runs and kept after that.
        if (method_5968() == null && o == null) {
            if (home == null) home = method_19538();
            orbitPhase += 0.012 * orbitDir;
            glideTo(new class_243(home.field_1352 + Math.cos(orbitPhase) * 6,
                    home.field_1351 + 2 + Math.sin(field_6012 * 0.04) * 1.2,
                    home.field_1350 + Math.sin(orbitPhase) * 6), 0.18, 0.08);
        } else if (method_5968() == null) {
            orbitPhase += 0.025 * orbitDir;
            glideTo(o.method_19538().method_1031(Math.cos(orbitPhase) * 4.5,
                    2.2 + Math.sin(field_6012 * 0.05) * 0.6, Math.sin(orbitPhase) * 4.5),
                    0.32, 0.12);
        }
    }

    // ==================================================================
    // COIL-GUARD — orbita o protegido; dano que ele recebe é reduzido (guardScale).
    // ==================================================================

    public void startGuard(class_1309 who, int ticks) {
        // The client can't start a guard. Ticks below 1 become 1, so the guard lasts at least one
        // guardTick.
        if (method_37908().field_9236 || !method_5805()) return;
        guardT = Math.max(1, ticks);
        guarding = who.method_5667();
        setCoil(who, COIL_GUARD);
        setPhase(GUARD);
        guards++;
        // The expiry is the current server tick plus the guard length. Without a server, the base
        // is 0.
        long until = (method_5682() == null ? 0 : method_5682().method_3780()) + guardT;
        GUARDED.put(who.method_5667(), new Object[]{until, method_5667()});
        method_5783(Curses2.S_DRAGON_COIL, 1.6f, 0.8f);
    }

    void guardTick(@Nullable class_1309 o) {
        guardT--;
        // The ward is looked up by stored UUID in the server world. If that fails, it falls back
        // to the owner passed in.
        class_1309 ward = method_37908() instanceof class_3218 sw && guarding != null
                && sw.method_14190(guarding) instanceof class_1309 le ? le : o;
        // The guard ends when the ward is gone, dead or in another world, or when the countdown
        // reaches zero.
        if (ward == null || !ward.method_5805() || ward.method_37908() != method_37908() || guardT <= 0) {
            endGuard(); return;
        }
        orbitPhase += 0.09 * orbitDir;
        // The orbit radius grows with half the ward's width, so large entities are circled outside
        // their hitbox.
        double r = c().guardRadius + ward.method_17681() * 0.5;
        glideTo(ward.method_19538().method_1031(Math.cos(orbitPhase) * r,
                ward.method_17682() * 0.8 + Math.sin(field_6012 * 0.1) * 0.25,
                Math.sin(orbitPhase) * r), 0.6, 0.35);
        // renova a guarda a cada tick de coil.
        long until = (method_5682() == null ? 0 : method_5682().method_3780()) + guardT;
        // Rewritten every tick with expiry now plus remaining ticks, so the entry lapses on its
        // own if ticking stops.
        GUARDED.put(ward.method_5667(), new Object[]{until, method_5667()});
    }

    void endGuard() {
        if (guarding != null) GUARDED.remove(guarding);
        // The guardCooldown set here is what stops the owner-hurt check from restarting a guard on
        // the next tick.
        guarding = null; guardT = 0; guardCd = c().guardCooldown;
        setCoil(null, COIL_NONE);
        // Moves to RECOVER only if the phase is still GUARD, so a phase changed elsewhere is left
        // alone.
        if (phase() == GUARD) setPhase(RECOVER);
    }

    public boolean guarding() { return guardT > 0; }

    public void readyForTest() { chargeCd = 0; wrapCd = 0; guardCd = 0; cooldown = 0; }

    /** hook de redução: se a vítima tem dragão-guarda vivo, fração do dano evitada. */
    public static float guardScale(class_1309 victim, class_1282 src, float amount) {
        // The cheap exits come first: an empty map, a client world, or a source with the bypass
        // tag.
        if (GUARDED.isEmpty() || victim.method_37908().field_9236 || src.method_48789(class_8103.field_42242)) return amount;
        Object[] g = GUARDED.get(victim.method_5667());
        if (g == null || victim.method_5682() == null) return amount;
        // An expired entry is removed here and the damage passes unchanged.
        if (victim.method_5682().method_3780() > (Long) g[0]) { GUARDED.remove(victim.method_5667()); return amount; }
        if (!(victim.method_37908() instanceof class_3218 sw)) return amount;
        Object drag = sw.method_14190((UUID) g[1]);
        // The reduction needs the guarding dragon to be loaded in the victim's world and alive. A
        // stale entry whose dragon is gone has no effect.
        if (!(drag instanceof RainbowDragon dr) || !dr.method_5805()) return amount;
        if (src.method_5529() == drag) return amount;   // dano do próprio dragão não é reduzido
        // For example, 10 damage with guardMul 0.3 returns 3 and credits 7 to the dragon's
        // guardBlocked.
        float mul = c().guardMul;
        dr.guardBlocked += amount * (1f - mul);
        return amount * mul;
    }

    @Override
    protected boolean trait(class_1309 t, int pt) {
        CurseConfig.Dragon c = c();
        // This returns before the cooldowns below tick down, so charge and wrap cooldowns are
        // frozen for the whole guard.
        if (guardT > 0) return true;   // durante coil-guard o combate é só o orbit de guarda

        if (chargeCd > 0) chargeCd--;
        if (wrapCd > 0) wrapCd--;
        double d = method_5739(t);

        switch (phase()) {
            case WINDUP -> { // desacelera antes do mergulho
                // Steering toward half the current velocity at k 0.5 leaves 75% of the speed each
                // tick, a quick brake.
                steer(method_18798().method_1021(0.5), 0.5);
                if (pt >= startup(4)) {
                    // The aim is the target's mid-height plus four times its horizontal velocity,
                    // leading a moving target.
                    class_243 aim = t.method_19538().method_1031(0, t.method_17682() * 0.5, 0)
                            .method_1019(t.method_18798().method_18805(4, 0, 4));
                    // The dive point lies 4 blocks past the aim along the approach line, so the
                    // dragon flies through the target instead of stopping at it.
                    dash = aim.method_1019(aim.method_1020(method_19538()).method_1029().method_1021(4));
                    hit = false; charges++; traitUses++;
                    setPhase(CHARGE);
                }
            }
            case CHARGE -> { // mergulho reto
                class_243 to = (dash == null ? t.method_19538() : dash).method_1020(method_19538());
                // Steering stops within 1 block of the point (squared distance ≤ 1), which is also
                // when the charge ends below.
                if (to.method_1027() > 1.0) steer(to.method_1029().method_1021(c.chargeSpeed), 0.6);
                // Blocks ahead are queued on even phase ticks only.
                if (pt % 2 == 0) breakAhead();
                if (!hit && touching(t, 0.6)) {
                    hit = true;
                    if (!CurseBreak.on("strike") && strike(t, c.damage * 1.25f, 0)) {
                        class_243 k = method_18798().method_1029();
                        t.method_18800(k.field_1352 * c.chargeKnock, 0.55, k.field_1350 * c.chargeKnock);
                        t.field_6037 = true; chargeHits++; swings++;
                        method_5783(Curses2.S_DRAGON_BITE, 1.4f, 0.7f);
                    }
                }
                if (pt >= c.chargeMaxTicks || to.method_1027() <= 1.0) {
                    // The cooldown gets 0–39 extra random ticks, so repeated dives don't come at a
                    // fixed rhythm.
                    chargeCd = c.chargeCooldown + field_5974.method_43048(40);
                    recoverT = 20; setPhase(RECOVER);
                }
            }
            case RECOVER -> { // sobe e orbita entre passes
                glideTo(t.method_19538().method_1031(Math.cos(orbitPhase) * c.orbitRadius,
                        c.orbitUp + 2, Math.sin(orbitPhase) * c.orbitRadius),
                        c.glideSpeed + 0.12, 0.15);
                // recoverT is set by whoever enters RECOVER (20 after a dive, 16 after a wrap).
                // Its end always hands back to STALK.
                if (--recoverT <= 0) setPhase(STALK);
            }
            case HOLD -> { // enrolado no alvo: segura e causa dano periódico
                wrapT++;
                orbitPhase += 0.14 * orbitDir;
                // A tight circle just outside the target's half-width, 0.4 above its head.
                glideTo(t.method_19538().method_1031(Math.cos(orbitPhase) * (t.method_17681() * 0.5 + 0.9),
                        t.method_17682() + 0.4, Math.sin(orbitPhase) * (t.method_17681() * 0.5 + 0.9)), 0.5, 0.4);
                // Max(1, …) keeps a zero wrapEvery from causing a modulo by zero.
                if (wrapT % Math.max(1, c.wrapEvery) == 0 && !CurseBreak.on("strike"))
                    strike(t, c.wrapDamage, 0);
                // Damage taken while coiling can break the hold. With 200 max health and
                // wrapBreakFrac 0.25, 50 health lost ends it.
                boolean subjugated = wrapDealt >= method_6063() * c.wrapBreakFrac;
                // The coil also ends when the bind is gone, the time runs out or the target dies.
                if (subjugated || !RootBind.bound(t) || wrapT >= c.wrapTicks || !t.method_5805()) {
                    // The target is released with 2 when the dragon was subjugated and with 0
                    // otherwise.
                    if (RootBind.bound(t)) RootBind.release(t, subjugated ? 2 : 0);
                    setCoil(null, COIL_NONE);
                    wrapCd = c.wrapCooldown;
                    if (subjugated) {
                        // dano suficiente durante o coil derruba o dragão (stagger).
                        Combat.stagger(this, 24);
                        setPhase(STUN);
                    } else { recoverT = 16; setPhase(RECOVER); }
                }
            }
            default -> { // planar — orbita o alvo com raio e altura oscilando, trocando de lado.
                if (phase() != STALK) setPhase(STALK);
                orbitPhase += 0.03 * orbitDir;
                // The radius swings between 35% and 100% of orbitRadius over time.
                double r = c.orbitRadius * (0.35 + 0.65 * Math.abs(Math.sin(field_6012 * 0.018)));
                double bank = Math.sin(field_6012 * 0.11) * 1.4;
                // The orbit point is shifted up to 1.4 along the circle's tangent, so the path
                // weaves sideways.
                class_243 orb = t.method_19538()
                        .method_1031(Math.cos(orbitPhase) * r, c.orbitUp + Math.sin(field_6012 * 0.07) * 1.2,
                             Math.sin(orbitPhase) * r)
                        .method_1019(new class_243(-Math.sin(orbitPhase), 0, Math.cos(orbitPhase)).method_1021(bank));
                glideTo(orb, c.glideSpeed, 0.12);
                method_5988().method_6226(t, 25f, 25f);
                // Without line of sight, none of the attacks below are picked.
                if (!method_6057(t)) break;
                // Priority is wrap, then bite, then dive. Only one can start per tick.
                if (wrapCd <= 0 && d <= c.wrapRange && !CurseBreak.on("dragonwrap")) {
                    if (RootBind.apply(t, c.wrapTicks + 10, this, "dragon_coil", 0xFFE6D8FF)) {
                        wrapT = 0; wrapDealt = 0; wraps++; traitUses++;
                        setCoil(t, COIL_WRAP);
                        setPhase(HOLD);
                        method_5783(Curses2.S_DRAGON_COIL, 1.5f, 0.9f);
                    } else wrapCd = 30;
                } else if (cooldown <= 0 && d <= reachTo(t)) {
                    cooldown = c.attackCooldown;
                    setPhase(BITE);
                } else if (chargeCd <= 0 && d >= c.chargeFrom && d <= c.chargeTo) {
                    setPhase(WINDUP);
                }
            }
            case BITE -> { // mordida
                glideTo(t.method_19538().method_1031(0, t.method_17682() * 0.6, 0), 0.3, 0.3);
                method_5988().method_6226(t, 60f, 60f);
                // The bite lands only on phase tick 3, with 0.8 extra reach over the start check,
                // so a target backing off slightly is still hit.
                if (pt == 3 && d <= reachTo(t) + 0.8 && method_6057(t) && !CurseBreak.on("strike") && strike(t, c.damage, c.knock)) {
                    bites++; swings++;
                }
                if (pt >= c.attackTicks) setPhase(STALK);
            }
        }
        return true;
    }

    /** quebra blocos sólidos à frente do mergulho (até 8 por chamada). */
    void breakAhead() {
        if (!(method_37908() instanceof class_3218 sw) || CurseBreak.on("dragonbreak")) return;
        // When nearly still, the facing direction stands in for the motion direction.
        class_243 dir = method_18798().method_1027() < 1e-4
                ? class_243.method_1030(method_36455(), method_36454()) : method_18798().method_1029();
        // The dragon's box is pushed 0.8 blocks ahead and grown by 0.2, covering the blocks it is
        // about to enter.
        class_238 box = method_5829().method_997(dir.method_1021(0.8)).method_1014(0.2);
        int n = 0;
        for (class_2338 p : class_2338.method_10094(class_3532.method_15357(box.field_1323),
                class_3532.method_15357(box.field_1322), class_3532.method_15357(box.field_1321),
                class_3532.method_15357(box.field_1320), class_3532.method_15357(box.field_1325),
                class_3532.method_15357(box.field_1324))) {
            if (n >= 8) break;
            class_2680 state = sw.method_8320(p);
            // Only non-air blocks with a non-empty collision shape are counted. The n cap stops at
            // 8 per call.
            if (!state.method_26215() && !state.method_26220(sw, p).method_1110()) {
                // The loop's position object is reused between iterations, so an immutable copy is
                // queued.
                BlockCutter.enqueue(sw, p.method_10062(), ownerEntity(), 40, Curses.BLOCK_RULE);
                n++;
            }
        }
        blocksBroken += n;
    }

    private static final double TRAIL_STEP = 0.3, TRAIL_LEN = 1.7;
    private static final int TRAIL_HEAD = 80, TRAIL_KEEP = 220;

    /** ponto no mundo onde começa a espinha do deque. */
    public class_243 neckEnd(class_243 pos, float yaw) {
        // 1.5 blocks up and 1.5 blocks along the horizontal direction (sin yaw, −cos yaw).
        double rad = Math.toRadians(yaw);
        return pos.method_1031(Math.sin(rad) * 1.5, 1.5, -Math.cos(rad) * 1.5);
    }

    /** espinha do corpo: inicializa em espiral, empurra a nova ponta na frente e
     *  limita o tamanho; mudança de coil marca coilSince. */
    void clientTrail() {
        class_243 head = neckEnd(method_19538(), method_43078());
        // An empty spine is seeded with 80 points on a radius-1.7 circle, 0.3 radians apart, each
        // 0.03 lower, so the body looks coiled at first.
        if (trail.isEmpty()) for (int i = 1; i <= TRAIL_HEAD; i++) {
            double a = i * TRAIL_STEP;
            trail.addLast(head.method_1031(Math.sin(a) * TRAIL_LEN, -i * 0.03,
                    Math.cos(a) * TRAIL_LEN - TRAIL_LEN));
        }
        class_243 front = trail.peekFirst();
        // A new head point is added only after moving more than 0.05 blocks (0.0025 squared), so a
        // hovering dragon doesn't crowd the spine.
        if (front == null || front.method_1025(head) > 0.0025) trail.addFirst(head);
        while (trail.size() > TRAIL_KEEP) trail.removeLast();
        byte mode = coilMode();
        // The age at which the shown coil mode changed is recorded, so rendering can time the
        // transition.
        if (mode != coilShown) { coilShown = mode; coilSince = field_6012; }
    }

    @Override protected @Nullable class_3414 attackSound() { return Curses2.S_DRAGON_BITE; }

    @Override
    protected @Nullable class_3414 traitSound(byte from, byte to) {
        return switch (to) {
            case CHARGE -> Curses2.S_DRAGON_CHARGE;
            case BITE -> Curses2.S_DRAGON_BITE;
            default -> null;
        };
    }
    @Override protected @Nullable class_3414 method_5994() { return Curses2.S_DRAGON_IDLE; }
    /**
     * Ticks between idle sounds.
     */
    @Override public int method_5970() { return 140; }

    @Override
    protected @Nullable RawAnimation traitAnim(byte phase) {
        return switch (phase) {
            case STALK, RECOVER -> clip("glide", true);
            case WINDUP, CHARGE -> clip("charge", false);
            case HOLD, GUARD -> clip("coil", true);
            case BITE -> clip("bite", false);
            case HOWL -> clip("roar", false);
            default -> null;
        };
    }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        // Phase-specific clips win. Only phases without one fall through to stun, glide or idle.
        RawAnimation t = traitAnim(phase);
        if (t != null) return t;
        return switch (phase) {
            case STUN -> clip("stun", true);
            default -> moving ? clip("glide", true) : clip("idle", true);
        };
    }

    @Override
    public void method_6078(class_1282 source) {
        // The guard entry is removed at once so the protected entity stops getting reduced damage.
        if (guarding != null) GUARDED.remove(guarding);
        // se estava enrolando alguém ao morrer, solta o alvo preso.
        if (!method_37908().field_9236 && coilMode() == COIL_WRAP
                && method_37908() instanceof class_3218 sw
                && sw.method_8469(coilId()) instanceof class_1309 coilee && RootBind.bound(coilee))
            RootBind.release(coilee, 2);
        super.method_6078(source);
    }

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // despawn/unload/kill por comando: limpa a entrada desta guarda em GUARDED.
        if (guarding != null && !method_37908().field_9236) GUARDED.remove(guarding);
        super.method_5650(reason);
    }
}
