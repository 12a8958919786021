/*
 * Implements a stationary ambush creature that waits in the LURE phase beside a separate lure
 * entity, then switches to a GULP bite when a target comes close. On the server each tick finds
 * the lure by stored UUID, spawns a new one if it is missing, and moves it to a point a fixed
 * distance ahead of the body. trait runs the phase machine, going LURE to GULP to STALK, while the
 * IDLE phase or a long spell without a target sends it back to LURE. The synced CUT flag is the
 * one-way switch. Once set it stops lure upkeep and lurking, adds a speed modifier, scales bite
 * damage and is saved to NBT.
 */
package net.quatero.survival.curse;

import java.util.UUID;

import net.quatero.jujutsu.TraitHooks;
import net.minecraft.class_1266;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Lure Angler: lies in wait, holding a lure out ahead of its body, and gulps
 * whatever comes close to the lure or to itself. While lurking it is hidden from
 * viewers that cannot see hidden things. Cutting the lure ends the lurk for good,
 * speeds it up and scales its gulp damage.
 */
public class LureAngler extends TraitCurse {
    /**
     * Kept in the entity's synced data, so lureCut() reads the same value on both client and
     * server.
     */
    private static final class_2940<Boolean> CUT =
            class_2945.method_12791(LureAngler.class, class_2943.field_13323);

    /**
     * A fixed UUID lets cutLure look up its own modifier and add it only once.
     */
    static final UUID CUT_SPEED = UUID.fromString("6a1d2c33-8b0e-4f7a-9c12-4e5f6a7b8c90");

    /** The spawned {@link AnglerLure}. */
    @Nullable private UUID lure;
    /**
     * Counts consecutive mob ticks without a target; method_5958 compares it with resumeLureTicks
     * and resets it to zero when a target appears.
     */
    private int lost;
    /**
     * Decremented once per trait call, so the cooldown only runs down while trait is being called.
     */
    private int gulpCd;
    /**
     * Limits each GULP phase to one reach-and-damage check; gulp() clears it when a new bite
     * starts.
     */
    private boolean bitten;
    /** Telemetry. */
    public int gulpHits;
    public int ambushes;

    public LureAngler(class_1299<? extends LureAngler> type, class_1937 world) {
        super(type, world, "lure_angler");
    }

    /**
     * Shared config section read by stats(), attributes() and every distance and timing check
     * below.
     */
    static CurseConfig.Angler c() {
        return cfg().angler;
    }

    @Override
    protected TraitCurse.Stats stats() {
        return c();
    }

    public static class_5132.class_5133 attributes() {
        return TraitCurse.attributes(c()).method_26868(class_5134.field_23718, 0.9); // resists knockback
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(CUT, false);
    }

    @Override
    protected boolean wanders() {
        return false;
    }

    /** Plain melee never fires; every attack goes through {@link #trait}. */
    @Override
    protected boolean meleeReady(class_1309 target) {
        return false;
    }

    public boolean lureCut() {
        return field_6011.method_12789(CUT);
    }

    /** Hidden, waiting lurk. */
    public boolean lurking() {
        // Needs the LURE phase, an uncut lure, a living body and field_6213 at most zero; turning
        // on the "lurkshow" CurseBreak switch forces this to false.
        return phase() == LURE && !lureCut() && method_5805() && field_6213 <= 0 && !CurseBreak.on("lurkshow");
    }

    /** While lurking the body is only visible to viewers that see hidden things. */
    public boolean bodyVisibleTo(@Nullable class_1309 viewer) {
        return !lurking() || TraitHooks.seesHidden(viewer);
    }

    /** Taking damage while lurking breaks the lurk. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Sampled before super applies the damage and only on the server; the reveal then needs
        // the hit to land, the angler to survive and the phase to still be LURE.
        boolean wasLurking = !method_37908().field_9236 && lurking();
        boolean hit = super.method_5643(source, amount);
        if (hit && wasLurking && method_5805() && phase() == LURE) {
            setPhase(STALK); // revealed
        }
        return hit;
    }

    /** Current lure world position, ahead of the body. */
    public class_243 lurePos() {
        // Offsets the body position along the horizontal heading from method_43078 by lureDist
        // blocks, with pitch fixed at zero, so the point stays level with the body.
        return method_19538().method_1019(class_243.method_1030(0.0F, method_43078()).method_1021(c().lureDist));
    }

    @Nullable
    private AnglerLure lureEntity() {
        // Returns null when no UUID is stored, on the client, or when the UUID resolves to
        // nothing, to another type or to a dead lure; any of these makes the tick spawn a
        // replacement.
        return lure != null && method_37908() instanceof class_3218 sl
                && sl.method_14190(lure) instanceof AnglerLure l && l.method_5805() ? l : null;
    }

    /** Cut the lure: no more lurking, speed up. One-shot. */
    void cutLure() {
        // The early return makes cutting one-shot, so the sound and the phase change never repeat.
        if (lureCut()) return;
        field_6011.method_12778(CUT, true);
        lure = null; // forget the lure
        class_1324 spd = method_5996(class_5134.field_23719);
        // The modifier amount is cutSpeedMul minus one, so a multiplier of 1.5 adds 0.5; the
        // lookup by CUT_SPEED stops a second copy from being added.
        if (spd != null && spd.method_6199(CUT_SPEED) == null) {
            spd.method_26837(new class_1322(CUT_SPEED, "quatero:angler_cut",
                    c().cutSpeedMul - 1.0f, class_1322.class_1323.field_6331));
        }
        method_5783(Curses2.S_ANGLER_CUT, 1.4F, 1.0F);
        if (phase() == LURE) {
            setPhase(STALK); // leaves the lurk
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // After a cut the lure is no longer found, spawned or moved by this code.
        if (method_37908().field_9236 || !method_5805() || lureCut()
                || CurseBreak.on("trait")) return;
        AnglerLure l = lureEntity();
        // A new lure is tied to this angler with setAngler and adoptMinion before it is added, and
        // its UUID is kept for the next tick's lookup.
        if (l == null && method_37908() instanceof class_3218 sl) {
            l = Curses2.ANGLER_LURE.method_5883(sl);
            if (l != null) {
                class_243 p = lurePos();
                l.method_5808(p.field_1352, method_23318(), p.field_1350, method_43078(), 0.0F);
                l.setAngler(this);
                adoptMinion(l);
                sl.method_8649(l);
                lure = l.method_5667();
            }
        }
        if (l != null) {
            // keep it at the lure point every tick
            class_243 p = lurePos();
            l.method_5808(p.field_1352, method_23318(), p.field_1350, method_43078(), 0.0F);
        }
    }

    @Override
    protected boolean trait(class_1309 t, int ticks) {
        CurseConfig.Angler c = c();
        // Counts down on every trait call whatever the phase, including during LURE and GULP.
        if (gulpCd > 0) gulpCd--;
        switch (phase()) {
            case LURE -> { // lurk: ambush a target that comes near the lure or the body
                method_5942().method_6340();
                method_18800(0.0, method_18798().field_1351, 0.0);
                // The check compares squared distances to a point 0.9 above the lure. With
                // lureTrigger 1.5 and a target width of 0.6, the limit is 2.1 squared, or 4.41.
                boolean careless = !lureCut() && t.method_5707(lurePos().method_1031(0.0, 0.9, 0.0))
                        <= (c.lureTrigger + t.method_17681()) * (c.lureTrigger + t.method_17681());
                // The body check uses distance to the target plus half the angler's own width, so
                // a wider angler triggers from further away.
                if (careless || method_5739(t) <= c.bodyTrigger + method_17681() * 0.5) {
                    ambushes++;
                    gulp(t);
                }
                return true;
            }
            case GULP -> { // the bite
                method_5942().method_6340();
                face(t);
                // The bite resolves on the first tick at or after max(2, startup(4)); later ticks
                // are skipped because bitten is then true.
                if (!bitten && ticks >= Math.max(2, startup(4))) {
                    bitten = true;
                    // reach is measured from the mouth, just ahead of the body
                    class_243 mouth = method_19538().method_1019(class_243.method_1030(0.0F, method_43078())
                            .method_1021(method_17681() * 0.6)).method_1031(0.0, 1.0, 0.0);
                    // The hit needs the target within reach of the mouth, widened by the target's
                    // width, plus line of sight, the "strike" switch off and strike() returning
                    // true. Damage is multiplied by cutDamageMul only once the lure is cut.
                    if (t.method_5707(mouth) <= (c.reach + t.method_17681())
                            * (c.reach + t.method_17681())
                            && method_6057(t)
                            && !CurseBreak.on("strike")
                            && strike(t, c.damage * (lureCut() ? c.cutDamageMul : 1.0F), 0.0)) {
                        gulpHits++;
                        swings++;
                        // pull toward the mouth, upward pull capped
                        class_243 in = mouth.method_1020(t.method_19538()).method_1021(0.25);
                        t.method_18800(in.field_1352, Math.min(0.2, in.field_1351), in.field_1350);
                        t.field_6037 = true;
                    }
                }
                // The phase ends after attackTicks even if the bite missed, and gulpCd starts
                // then.
                if (ticks >= c.attackTicks) {
                    gulpCd = c.attackCooldown;
                    setPhase(STALK);
                }
                return true;
            }
            default -> {
                // From IDLE an uncut angler goes straight back to lurking without attacking.
                if (phase() == IDLE && !lureCut()) {
                    setPhase(LURE); // go back to lurking
                    return true;
                }
                // Outside the lurk the gulp needs the cooldown spent, the target within reach plus
                // half the body width, and line of sight.
                if (gulpCd <= 0
                        && method_5739(t) <= c.reach + method_17681() * 0.5 // body-origin: the gulp's whole range
                        && method_6057(t)) {
                    gulp(t);
                    return true;
                }
                return false;
            }
        }
    }

    private void gulp(class_1309 t) {
        // Resetting bitten here lets the new GULP phase land its single bite.
        bitten = false;
        face(t);
        traitUses++;
        setPhase(GULP);
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (method_37908().field_9236 || !method_5805()) return;
        if (method_5968() == null) {
            // With resumeLureTicks at 100, the angler re-enters LURE after 100 targetless ticks;
            // lost keeps climbing after that but only matters again once it is reset.
            if (++lost >= c().resumeLureTicks && !lureCut() && phase() != LURE) {
                setPhase(LURE); // no target for a while: lurk again
            }
        } else {
            lost = 0;
        }
    }

    @Override
    @Nullable
    public class_1315 method_5943(class_5425 world, class_1266 difficulty,
                                  class_3730 reason, @Nullable class_1315 data,
                                  @Nullable class_2487 nbt) {
        class_1315 r = super.method_5943(world, difficulty, reason, data, nbt);
        if (!method_37908().field_9236) {
            // Runs only on the server, so newly spawned anglers start hidden in LURE.
            setPhase(LURE); // spawns lurking
        }
        return r;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // The key is written only when the lure is cut; if it is absent on load, CUT keeps its
        // false default.
        if (lureCut()) nbt.method_10556("LureCut", true);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // The lure UUID is not saved, so after loading an uncut angler the tick spawns a fresh
        // lure.
        if (nbt.method_10577("LureCut")) field_6011.method_12778(CUT, true);
    }

    @Override
    @Nullable
    protected class_3414 attackSound() {
        return Curses2.S_ANGLER_GULP;
    }

    @Override
    @Nullable
    protected class_3414 traitSound(byte from, byte to) {
        // The gulp sound plays only on a change into GULP; other phase changes are silent.
        return to == GULP ? Curses2.S_ANGLER_GULP : null;
    }

    @Override
    protected float soundVolume(byte phase) {
        return phase == GULP ? 1.5F : 1.0F;
    }

    @Nullable
    @Override
    protected class_3414 method_5994() {
        // The lure ambient sound plays only while lurking with an uncut lure, and the idle sound
        // otherwise.
        return phase() == LURE && !lureCut() ? Curses2.S_ANGLER_LURE : Curses2.S_ANGLER_IDLE;
    }

    @Override
    public int method_5970() {
        return 100;
    }

    @Override
    @Nullable
    protected RawAnimation traitAnim(byte phase) {
        return switch (phase) {
            // The lure animation loops for the whole lurk, while the gulp clip plays once per
            // bite.
            case LURE -> clip("lure_wave", true);
            case GULP -> clip("gulp", false);
            default -> null;
        };
    }
}
