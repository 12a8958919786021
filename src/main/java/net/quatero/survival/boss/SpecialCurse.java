package net.quatero.survival.boss;

import java.util.Set;

import net.quatero.domain.DomainManager;
import net.quatero.jujutsu.JujutsuTags;
import net.quatero.jujutsu.Spirits;
import net.quatero.jujutsu.Technique;
import net.quatero.jujutsu.Techniques;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2487;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for special-grade curse bosses: the stage ladder, recognition of special
 * opponents and the forced domain break.
 */
public abstract class SpecialCurse extends BossCurse {
    /**
     * Stage bytes double as indexes into STAGE_NAMES.
     */
    public static final byte CONTEMPT = 0;
    public static final byte SERIOUS = 1;
    public static final byte CLIMAX = 2;
    public static final String[] STAGE_NAMES = {"contempt", "serious", "climax"};

    /** Techniques that mark an opponent as special. */
    public static final Set<String> SPECIAL_TECHNIQUES = Set.of("limitless", "shrine");

    protected float domainHurt;
    protected int domainLock;

    protected SpecialCurse(class_1299<? extends SpecialCurse> type, class_1937 level) {
        super(type, level);
        method_5971();
    }

    public static String stageName(byte s) {
        // Out-of-range stages render as "?" plus the number, for example "?5".
        return s >= 0 && s < STAGE_NAMES.length ? STAGE_NAMES[s] : "?" + s;
    }

    /** Health fraction at or below which the boss turns serious. */
    protected abstract float seriousAt();

    /** Health fraction at or below which the boss reaches its climax. */
    protected abstract float climaxAt();

    @Override
    protected void reviewStage(@Nullable class_1309 target) {
        // Owned bosses go straight to the last stage.
        if (owned()) {
            // Reason codes used here: 2 for owned, 0 for health thresholds, 1 for a special
            // opponent.
            raiseStage(CLIMAX, 2);
            return;
        }
        // While the gate governs, both the health thresholds and recognition are skipped.
        if (GATE.governs(this)) return;
        // The divisor is at least 1, so a max health below 1 cannot divide by zero.
        float frac = this.method_6032() / Math.max(1, this.method_6063());
        // Climax is checked first, so a drop past both thresholds goes straight to climax.
        if (frac <= climaxAt()) raiseStage(CLIMAX, 0);
        else if (frac <= seriousAt()) raiseStage(SERIOUS, 0);
        // A special opponent ends the contempt stage.
        if (stage() == CONTEMPT && recognizedSpecial(target)) raiseStage(SERIOUS, 1);
    }

    /**
     * Boss-tagged entities, users of a {@link #SPECIAL_TECHNIQUES} technique, and special-grade
     * spirits count as special.
     */
    public static boolean recognizedSpecial(@Nullable class_1309 e) {
        if (e == null) return false;
        if (e.method_5864().method_20210(JujutsuTags.BOSSES)) return true;
        Technique t = Techniques.of(e);
        if (t != null && SPECIAL_TECHNIQUES.contains(t.id().method_12832())) return true;
        return Spirits.gradeOf(e, Spirits.Grade.FLY) == Spirits.Grade.SPECIAL;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        // Counts down once per server tick and stops at zero.
        if (!this.method_37908().field_9236 && domainLock > 0) domainLock--;
    }

    public boolean domainOpen() {
        return DomainManager.owned(this.method_5667()) != null;
    }

    public boolean domainLocked() {
        return domainLock > 0;
    }

    /** Blocks raising a domain for at least {@code ticks}. */
    public void lockDomain(int ticks) {
        // Never shortens a lock that is already longer.
        domainLock = Math.max(domainLock, ticks);
    }

    @Override
    public boolean method_5643(class_1282 src, float amount) {
        // Damage from others taken while the domain is open adds up; past the configured share
        // of max health the domain breaks and stays locked for a while.
        float before = this.method_6032();
        boolean hit = super.method_5643(src, amount);
        if (hit && !this.method_37908().field_9236 && src.method_5529() != null && src.method_5529() != this && domainOpen()) {
            domainHurt += Math.max(0, before - this.method_6032());
            if (domainHurt >= this.method_6063() * bcfg().domainBreakFrac) {
                // The tally restarts after each break.
                domainHurt = 0;
                domainLock = bcfg().domainBreakLock;
                breakDomain();
            }
        }
        return hit;
    }

    /** Ends the open domain after enough damage. */
    protected abstract void breakDomain();

    // --- the spirit ----------------------------------------------------------------

    @Override
    public boolean storyCap() {
        return true;
    }

    @Override
    public int dustTicks() {
        return bcfg().dustTicks;
    }

    @Override
    public void method_5982() {
        this.field_6278 = 0;
    }

    @Override
    public boolean method_17326() {
        return true;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    // --- persistence ----------------------------------------------------------------

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        tag.method_10569("DomainLock", domainLock);
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        domainLock = tag.method_10550("DomainLock");
    }
}
