/*
 * A domain anchor entity whose radius and lifecycle state live in synced tracked data, so clients
 * read the values the server sets. On the server it moves from forming to active after 8 ticks. It
 * turns to crack or dissolve when the base anchor shatters or collapses it, or when it is past 40
 * ticks old and DomainManager no longer owns it. It removes itself 40 ticks into crack or 24 into
 * dissolve. stateAge restarts on every state change on both sides and feeds lookAge.
 */
package net.quatero.technique.jogo;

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
 * Domain anchor shaped as a mountain shell: it forms, stays active, then
 * cracks or dissolves before removing itself.
 */
public class MountainShellEntity extends DomainAnchor {
    public static final int FORMING = 0;
    public static final int ACTIVE = 1;
    public static final int CRACK = 2;
    public static final int DISSOLVE = 3;

    private static final class_2940<Float> RADIUS =
            class_2945.method_12791(MountainShellEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> STATE =
            class_2945.method_12791(MountainShellEntity.class, class_2943.field_13327);

    public int stateAge;

    public MountainShellEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
        this.method_5875(true);
    }

    public MountainShellEntity(class_1937 world, class_243 pos, float radius) {
        this(JogoModule.SHELL, world);
        this.method_33574(pos);
        this.field_6011.method_12778(RADIUS, radius);
    }

    @Override
    protected void initAnchorData() {
        // Defaults before the position constructor overwrites the radius.
        this.field_6011.method_12784(RADIUS, 14f);
        this.field_6011.method_12784(STATE, FORMING);
    }

    @Override
    public float radius() {
        return this.field_6011.method_12789(RADIUS);
    }

    public int state() {
        return this.field_6011.method_12789(STATE);
    }

    public void setState(int value) {
        // A merged shell only accepts DISSOLVE, so it can't be sent back to forming, active or
        // crack.
        if (this.merged && value != DISSOLVE) return;
        this.field_6011.method_12778(STATE, value);
        this.stateAge = 0;
    }

    @Override
    public int look() {
        int s = state();
        // Crack shows look 1, dissolve look 2, and forming and active both show 0.
        return s == CRACK ? 1 : s == DISSOLVE ? 2 : 0;
    }

    @Override
    public int lookAge() {
        return this.stateAge;
    }

    @Override
    protected void toCollapse() {
        setState(DISSOLVE);
    }

    @Override
    protected void toShatter() {
        setState(CRACK);
    }

    @Override
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        // Clients restart stateAge when a new state arrives by sync, keeping lookAge in step with
        // the server.
        if (STATE.equals(data)) this.stateAge = 0;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.stateAge++;
        // Transitions run on the server only; clients just count stateAge.
        if (this.method_37908().field_9236) return;

        if (state() == FORMING && this.stateAge >= 8) setState(ACTIVE);
        if (state() == CRACK && this.stateAge > 40) this.method_31472();
        if (state() == DISSOLVE && this.stateAge > 24) this.method_31472();
        // Past 40 ticks of entity age, a forming or active shell that DomainManager no longer owns
        // dissolves.
        if (state() <= ACTIVE && this.field_6012 > 40 && !DomainManager.ownsAnchor(this)) {
            setState(DISSOLVE);
        }
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }
}
