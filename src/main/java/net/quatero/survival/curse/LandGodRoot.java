/*
 * A stationary root or pillar that lives on a tick budget, then withers and removes itself,
 * reporting a break to RootFence or RootBind depending on its entity type. The server tick counts
 * life down; when it runs out, or withered() is called directly, the synced WITHER flag goes true
 * and clients record the age at which that happened. While the flag is set the server refuses
 * damage whose source lacks the checked tag, and the entity is removed WITHER_TICKS later.
 */
package net.quatero.survival.curse;

import net.quatero.survival.curse.tech.RootBind;
import net.quatero.survival.curse.tech.RootFence;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * A LandGod's root, either a bare root or a pillar. It stands still, runs out
 * of life after a while and withers away; while withering it ignores ordinary
 * damage.
 */
public class LandGodRoot extends CurseEntity {

    public static final int GROW_TICKS = 6;
    /**
     * Ticks between the start of withering and removal: a root that begins withering at tick 100
     * is removed on tick 108.
     */
    public static final int WITHER_TICKS = 8;

    private static final class_2940<Boolean> WITHER =
            class_2945.method_12791(LandGodRoot.class, class_2943.field_13323);

    /**
     * Server-side tick budget, decremented once per tick; 600 lasts 30 seconds at 20 ticks a
     * second unless setLife replaces it.
     */
    private int life = 600;
    /**
     * Tick at which withering began, or -1 while alive; it also makes withered() act only once.
     */
    private int witherAt = -1;
    /**
     * Client-side tick at which the WITHER flag was seen turning true, or -1 before that.
     */
    public int clientWitherAge = -1;

    public LandGodRoot(class_1299<? extends LandGodRoot> type, class_1937 world) {
        super(type, world);
        applyStats(cfg().landGod.rootHp, 0, 0, 0);
        method_5875(true);
    }

    public static class_5132.class_5133 attributes() {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, cfg().landGod.rootHp)
                .method_26868(class_5134.field_23719, 0)
                .method_26868(class_5134.field_23718, 1);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(WITHER, false);
    }

    @Override
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        // Recorded only on the client and only when the flag reads true, so the value marks the
        // start of withering rather than any other sync.
        if (WITHER.equals(data) && method_37908().field_9236 && field_6011.method_12789(WITHER)) clientWitherAge = field_6012;
    }

    public boolean pillar() { return method_5864() == Curses.LAND_GOD_ROOT_PILLAR; }

    public boolean withering() { return field_6011.method_12789(WITHER); }

    /** Ticks left before the root withers on its own. */
    public void setLife(int ticks) { life = ticks; }

    public void withered(int why) {
        // Later calls leave witherAt unchanged, so the removal countdown cannot be restarted.
        if (method_37908().field_9236 || witherAt >= 0 || !method_5805()) return;
        witherAt = field_6012;
        field_6011.method_12778(WITHER, true);
    }

    // ---- never moves or thinks ----------------------------------------------

    @Override protected void method_5959() { }
    @Override protected void fight(class_1309 t) { }
    @Override public boolean method_5810() { return false; }
    @Override protected void method_6087(class_1297 e) { }
    @Override public boolean method_18395(class_1309 t) { return false; }
    @Override protected boolean wanders() { return false; }
    @Override public void method_6005(double strength, double x, double z) { }
    @Override public boolean method_5747(float dist, float mul, class_1282 src) { return false; }

    @Override public boolean countsAsKill() { return false; }
    @Override public boolean method_31746() { return false; }

    @Override public int dustTicks() { return 10; }
    @Override @Nullable protected class_3414 method_5994() { return null; }
    // Hurt and death share the root sound.
    @Override protected class_3414 method_6011(class_1282 source) { return Curses.S_LANDGOD_ROOT; }
    @Override protected class_3414 method_6002() { return Curses.S_LANDGOD_ROOT; }

    /** A withering root ignores ordinary damage. */
    @Override
    public boolean method_5643(class_1282 source, float dmg) {
        // Only the server refuses the hit; the client always falls through to the normal damage
        // path.
        if (!method_37908().field_9236 && withering() && !source.method_48789(class_8103.field_42242)) return false;
        return super.method_5643(source, dmg);
    }

    /** Tells the technique that planted it that this root broke. */
    @Override
    public void method_6078(class_1282 source) {
        super.method_6078(source);
        if (method_37908().field_9236) return;
        // The pillar type reports to RootFence; every other root type reports to RootBind.
        if (pillar()) RootFence.pillarBroken(this);
        else RootBind.rootBroken(this);
    }

    @Override
    protected void method_5958() {
        // Roots never move.
        method_18800(0, 0, 0);
        super.method_5958();
        if (method_37908().field_9236) return;
        // Once withering, life is no longer counted down and only the removal delay matters.
        if (witherAt >= 0) {
            if (field_6012 - witherAt >= WITHER_TICKS) method_31472();
            return;
        }
        // Pre-decrement: with life at 600, withering starts on the 600th server tick.
        if (--life <= 0) withered(0);
    }

    // ---- animation ----------------------------------------------------------

    // Clips per model: grow then idle, wither, death.
    private static final RawAnimation[] ROOT = clips("land_god_root"), PILLAR = clips("land_god_root_pillar");

    /**
     * Builds the three clips in the fixed order that the indexes 0, 1 and 2 used below rely on.
     */
    private static RawAnimation[] clips(String name) {
        String a = "animation." + name + ".";
        return new RawAnimation[] {
            RawAnimation.begin().thenPlay(a + "grow").thenLoop(a + "idle"),
            RawAnimation.begin().thenPlayAndHold(a + "wither"),
            RawAnimation.begin().thenPlayAndHold(a + "death")
        };
    }

    @Override
    protected RawAnimation animation(byte phase, boolean walking) {
        // Index 0 (grow, then idle) until the WITHER flag is set, then index 1.
        return (pillar() ? PILLAR : ROOT)[withering() ? 1 : 0];
    }

    @Override
    protected RawAnimation death() {
        return (pillar() ? PILLAR : ROOT)[2];
    }
}
