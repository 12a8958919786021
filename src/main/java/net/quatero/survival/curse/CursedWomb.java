/*
 * Keeps a planted curse in place and, on server ticks while a live non-spectator, non-creative
 * player or its target is inside the configured field, counts down and then runs a summon phase
 * that births Crawling Eyes up to a live-minion cap. Once health falls to the hatch fraction it
 * enters a hatch phase, during which most damage is refused, and after the hatch delay it spawns a
 * Finger Bearer in its place, hands over chase, target and mission objective, and removes itself.
 * Minions are tracked by UUID and written to NBT.
 */
package net.quatero.survival.curse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.quatero.survival.mission.MissionCurses;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Stationary, summons Crawling Eyes on a timer while someone is inside its field. Hatches into a
 * Finger Bearer once its health drops to the configured fraction.
 */
public class CursedWomb extends CurseEntity {
    /**
     * One-shot phases play and hold their last frame so the pose stays put until the phase
     * changes; only idle loops.
     */
    static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.cursed_womb.idle");
    static final RawAnimation SUMMON_A = RawAnimation.begin().thenPlayAndHold("animation.cursed_womb.summon");
    static final RawAnimation RECOIL_A = RawAnimation.begin().thenPlayAndHold("animation.cursed_womb.recoil");
    static final RawAnimation HATCH_A = RawAnimation.begin().thenPlayAndHold("animation.cursed_womb.hatch");
    static final RawAnimation DEATH_A = RawAnimation.begin().thenPlayAndHold("animation.cursed_womb.death");

    /**
     * -1 means unset: the first server tick replaces it with the configured first-summon delay,
     * and loading NBT without the key restores that state.
     */
    private int summonCd = -1;
    private boolean chase;
    /**
     * Held as UUIDs and resolved through the server world on each use, so despawned or unloaded
     * eyes drop out of the live count.
     */
    private final List<UUID> minions = new ArrayList<>();
    /**
     * Counts every birth call, including ones that spawn nothing because the cap is already
     * reached; like born and hatched, it is not saved.
     */
    public int summons;
    /** All-time minions born across every summon. */
    public int born;
    @Nullable
    public FingerBearer hatched;

    public CursedWomb(class_1299<? extends CursedWomb> type, class_1937 world) {
        super(type, world);
        CurseConfig.Womb womb = cfg().womb;
        applyStats(womb.hp, 0, womb.armor, womb.xp);
    }

    public static class_5132.class_5133 attributes() {
        var womb = cfg().womb;
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, womb.hp).method_26868(class_5134.field_23719, 0)
                .method_26868(class_5134.field_23724, womb.armor).method_26868(class_5134.field_23717, 24).method_26868(class_5134.field_23718, 1);
    }

    public boolean chase() {
        return chase;
    }

    /**
     * Only stored here and copied onto the Finger Bearer when it hatches.
     */
    public void setChase(boolean v) {
        this.chase = v;
    }

    /**
     * Passing -1 makes the next tick fall back to the configured first-summon delay.
     */
    public void setSummonIn(int ticks) {
        this.summonCd = ticks;
    }

    @Override
    protected boolean wanders() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public void method_6005(double strength, double x, double z) {
    } // planted

    @Override
    public boolean method_5747(float dist, float mul, class_1282 src) {
        return false;
    }

    /**
     * Compares squared distances, so a radius of 6 accepts any squared distance up to 36.
     */
    private boolean someoneInField() {
        double field = cfg().womb.fieldRadius;
        for (class_1657 p : method_37908().method_18456()) {
            if (p.method_5805() && !p.method_7325() && !p.method_7337() && p.method_5858(this) <= field * field)
                return true;
        }
        // A target outside the player list, or a creative or spectator target, still counts if it
        // is within range.
        return method_5968() != null && method_5968().method_5858(this) <= field * field;
    }

    public List<CurseEntity> minions() {
        var out = new ArrayList<CurseEntity>();
        if (method_37908() instanceof class_3218 sl) {
            for (UUID id : minions) {
                if (sl.method_14190(id) instanceof CurseEntity c && c.method_5805())
                    out.add(c);
            }
        }
        return out;
    }

    @Override
    protected void method_5958() {
        // Min(0, y) keeps falling speed but drops upward and horizontal motion, so the womb can
        // settle but never slides or hops.
        method_18800(0, Math.min(0, method_18798().field_1351), 0); // planted, no horizontal slide
        super.method_5958();
        // All timing and spawning run on the server only, and nothing advances while the womb is
        // gripped.
        if (method_37908().field_9236 || gripped())
            return;
        var womb = cfg().womb;
        if (summonCd < 0)
            summonCd = womb.firstSummon;
        byte phase = phase();
        // Hatch and summon are checked before health, so a summon wind-up finishes before a hatch
        // can start, and an ongoing hatch is not restarted.
        if (phase == HATCH) {
            // If the Finger Bearer cannot be created, hatch returns without removing the womb, and
            // this retries every tick.
            if (phaseTicks() >= womb.hatchTicks)
                hatch();
            return;
        }
        if (phase == SUMMON) {
            if (phaseTicks() >= startup(womb.summonTicks)) {
                birth();
                setPhase(IDLE);
            }
            return;
        }
        // With 100 max health and hatchAt 0.25, the hatch starts at 25 health or below.
        if (method_6032() <= method_6063() * womb.hatchAt && method_5805()) {
            setPhase(HATCH);
            return;
        }
        // Flinch does not return early, so the cooldown keeps running while recoiling.
        if (phase == FLINCH && phaseTicks() >= 6)
            setPhase(IDLE);
        if (someoneInField()) {
            if (summonCd > 0)
                summonCd--;
            // At the cap the cooldown stays at 0, so a summon begins on the first tick a slot
            // frees up.
            if (summonCd <= 0 && minions().size() < womb.minionCap) {
                summonCd = womb.summonEvery;
                setPhase(SUMMON);
            }
        }
    }

    void birth() {
        var womb = cfg().womb;
        if (!(method_37908() instanceof class_3218 sl))
            return;
        // Pruning dead or missing ids first keeps the cap arithmetic based on live eyes.
        minions.removeIf(id -> !(sl.method_14190(id) instanceof CurseEntity c) || !c.method_5805());
        summons++;
        // With summonCount 3, cap 5 and 4 alive, n = min(3, 1) = 1; a negative result skips the
        // loop.
        int n = Math.min(womb.summonCount, womb.minionCap - minions.size());
        for (int i = 0; i < n; i++) {
            var e = Curses.CRAWLING_EYE.method_5883(sl);
            if (e == null)
                continue;
            double a = field_5974.method_43058() * Math.PI * 2;
            // Aims for a spot 1.8 blocks out at a random angle and falls back to the womb's own
            // position when none is standable.
            class_243 at = LandGod.standNear(sl, method_19538().method_1031(Math.cos(a) * 1.8, 0, Math.sin(a) * 1.8), 2);
            if (at == null)
                at = method_19538();
            e.method_5808(at.field_1352, at.field_1351, at.field_1350, (float) Math.toDegrees(a), 0);
            adoptMinion(e);
            // Eyes born during a mission are made persistent so they don't despawn mid-objective.
            if (mission() != null)
                e.method_5971();
            if (method_5968() != null)
                e.method_5980(method_5968());
            sl.method_8649(e);
            minions.add(e.method_5667());
            born++;
        }
        method_5783(Curses.S_WOMB_BIRTH, 1.4f, 1.0f);
    }

    void hatch() {
        // The removed check stops a second Finger Bearer from spawning once the womb has been
        // discarded.
        if (!(method_37908() instanceof class_3218 sl) || method_31481())
            return;
        var fb = Curses.FINGER_BEARER.method_5883(sl);
        if (fb == null)
            return;
        fb.method_5808(method_23317(), method_23318(), method_23321(), method_36454(), 0);
        fb.setChase(chase);
        adoptMinion(fb);
        if (mission() != null || method_5947())
            fb.method_5971();
        fb.startEmerge();
        if (method_5968() != null)
            fb.method_5980(method_5968());
        sl.method_8649(fb);
        hatched = fb;
        // Runs before the womb is discarded, so the mission objective moves to the Finger Bearer
        // and is not lost.
        MissionCurses.replaceObjective(sl.method_8503(), this, fb);
        method_5783(Curses.S_WOMB_HATCH, 2.0f, 1.0f);
        method_31472();
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // invulnerable while hatching
        if (phase() == HATCH && !source.method_48789(class_8103.field_42242))
            return false;
        boolean hit = super.method_5643(source, amount);
        // Only a hit that landed, taken while idle, causes a flinch, so a flinch never cuts a
        // summon or hatch short.
        if (hit && !method_37908().field_9236 && phase() == IDLE)
            setPhase(FLINCH);
        return hit;
    }

    @Override
    protected void fight(class_1309 t) {
        // The womb cannot move or strike, so fighting only turns it toward the target.
        face(t);
    }

    @Override
    @Nullable
    protected class_3414 phaseSound(byte from, byte to) {
        return switch (to) {
            case SUMMON -> Curses.S_WOMB_WARP;
            case HATCH -> Curses.S_WOMB_HATCH;
            default -> null;
        };
    }

    @Override
    protected float soundVolume(byte phase) {
        return 1.5f;
    }

    @Override
    @Nullable
    protected class_3414 method_5994() {
        return Curses.S_WOMB_IDLE;
    }

    @Override
    public int method_5970() {
        return 40;
    }

    @Override
    protected software.bernie.geckolib.core.animation.RawAnimation animation(byte phase, boolean moving) {
        return switch (phase) {
            case FLINCH -> RECOIL_A;
            case SUMMON -> SUMMON_A;
            case HATCH -> HATCH_A;
            default -> IDLE_A;
        };
    }

    @Override
    protected software.bernie.geckolib.core.animation.RawAnimation death() {
        return DEATH_A;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10556("Chase", chase);
        nbt.method_10569("SummonCd", summonCd);
        var list = new class_2499();
        for (UUID u : minions)
            list.add(class_2512.method_25929(u));
        nbt.method_10566("Minions", list);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        chase = nbt.method_10577("Chase");
        summonCd = nbt.method_10545("SummonCd") ? nbt.method_10550("SummonCd") : -1;
        minions.clear();
        // Type 11 is the NBT int-array tag, which matches how each UUID is written in method_5652.
        for (class_2520 t : nbt.method_10554("Minions", 11))
            minions.add(class_2512.method_25930(t));
    }
}
