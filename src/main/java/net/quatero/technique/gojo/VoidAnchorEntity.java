/*
 * Anchor entity whose state (forming, active, shatter, dissolve) and radius are kept in synced
 * data keys, so every copy reads the same values. Both setState and the data-change hook zero
 * stateAge, which each update call advances and which look and lookAge report. When the level's
 * field_9236 flag is clear, updates move forming to active after four counts and remove the entity
 * 30 counts into shatter or 20 into dissolve. The same updates switch to dissolve once the
 * entity's age passes 40 and DomainManager no longer owns it.
 */
package net.quatero.technique.gojo;

import net.quatero.domain.DomainAnchor;
import net.quatero.domain.DomainManager;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

/**
 * The Void anchor: the domain's anchor entity, moving through forming, active,
 * shatter and dissolve states and removing itself once shattered or dissolved.
 */
public class VoidAnchorEntity extends DomainAnchor {

    public static final int FORMING = 0;
    public static final int ACTIVE = 1;
    public static final int SHATTER = 2;
    public static final int DISSOLVE = 3;

    /**
     * Both keys are registered on this class; initAnchorData gives them their defaults of 14 and
     * FORMING.
     */
    private static final class_2940<Float> RADIUS = class_2945.method_12791(VoidAnchorEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> STATE = class_2945.method_12791(VoidAnchorEntity.class, class_2943.field_13327);

    /**
     * Counts update calls since the last state change; the data-change hook also resets it, so
     * copies that only receive the synced state restart their count too.
     */
    public int stateAge;

    public VoidAnchorEntity(class_1299<?> type, class_1937 level) {
        super(type, level);
        this.field_5960 = true;
        this.method_5875(true);
    }

    public VoidAnchorEntity(class_1937 level, class_243 pos, float radius) {
        this(GojoModule.VOID_ANCHOR, level);
        this.method_33574(pos);
        this.setRadius(radius);
    }

    @Override
    protected void initAnchorData() {
        this.field_6011.method_12784(RADIUS, 14f);
        this.field_6011.method_12784(STATE, FORMING);
    }

    @Override
    public float radius() {
        return this.field_6011.method_12789(RADIUS);
    }

    public void setRadius(float r) {
        this.field_6011.method_12778(RADIUS, r);
    }

    public int state() {
        return this.field_6011.method_12789(STATE);
    }

    public void setState(int s) {
        // toShatter also passes through here, so a merged anchor ignores the shatter request.
        if (merged && s != DISSOLVE) return; // a merged Void only ever dissolves
        this.field_6011.method_12778(STATE, s);
        this.stateAge = 0;
    }

    /** Synced look: 0 = forming or active, 1 = shatter, 2 = dissolve. */
    @Override
    public int look() {
        int s = state();
        // Example: SHATTER (2) maps to look 1, DISSOLVE (3) maps to 2, and FORMING and ACTIVE both
        // map to 0.
        return s == SHATTER ? 1 : s == DISSOLVE ? 2 : 0;
    }

    @Override
    public int lookAge() {
        return stateAge;
    }

    /** Collapse: dissolve. */
    @Override protected void toCollapse() { setState(DISSOLVE); }

    /** Shatter: burst, then vanish. */
    @Override protected void toShatter() { setState(SHATTER); }

    @Override
    public void method_5674(class_2940<?> key) {
        super.method_5674(key);
        if (STATE.equals(key)) this.stateAge = 0;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.stateAge++;
        if (this.method_37908().field_9236) return;

        // Forming lasts four calls: stateAge reaches 4 on the fourth call after the reset, then
        // setState zeroes it again for ACTIVE.
        if (state() == FORMING && this.stateAge >= 4) setState(ACTIVE);
        // No return follows the removal, so the orphan check below still runs; it only matches
        // states up to ACTIVE.
        if ((state() == SHATTER && this.stateAge > 30) || (state() == DISSOLVE && this.stateAge > 20)) {
            this.method_31472();
        }
        // Orphaned (no domain) after the 2s linger: dissolve.
        if (state() <= ACTIVE && this.field_6012 > 40 && !DomainManager.ownsAnchor(this)) setState(DISSOLVE);
    }

    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    /**
     * Both tag methods ignore their tag, so none of this entity's fields pass through it.
     */
    protected void method_5749(class_2487 tag) {}
    protected void method_5652(class_2487 tag) {}
}
