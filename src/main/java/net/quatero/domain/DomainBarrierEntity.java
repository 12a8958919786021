package net.quatero.domain;

import net.quatero.Quatero;

/**
 * The barrier shell of a domain. It forms, holds, and then either shatters or dissolves
 * before it is removed.
 */
public class DomainBarrierEntity extends DomainAnchor {

    /** Visual/look-state codes. */
    public static final int FORMING = 0;
    /**
     * Order matters: the tick treats state() <= ACTIVE as "FORMING or ACTIVE".
     */
    public static final int ACTIVE = 1;
    /** The shell cracks, then is removed. */
    public static final int SHATTER = 2;
    /** The shell fades out, then is removed. */
    public static final int DISSOLVE = 3;

    private static final net.minecraft.class_2940<Float> RADIUS =
        net.minecraft.class_2945.method_12791(DomainBarrierEntity.class, net.minecraft.class_2943.field_13320);
    private static final net.minecraft.class_2940<Integer> STATE =
        net.minecraft.class_2945.method_12791(DomainBarrierEntity.class, net.minecraft.class_2943.field_13327);

    /** Ticks since the last state change; ticked locally on both sides. */
    public int stateAge;

    public DomainBarrierEntity(net.minecraft.class_1299<?> type, net.minecraft.class_1937 world) {
        super(type, world);
        this.field_5960 = true; // passes through blocks
        this.method_5875(true); // no gravity
    }

    // ===================== creation =====================

    /** Spawns a shell one block above the caster's position (server side only). */
    public static DomainBarrierEntity spawn(net.minecraft.class_1309 caster, float radius) {
        DomainBarrierEntity e = new DomainBarrierEntity(Quatero.DOMAIN_BARRIER, caster.method_37908());
        e.method_33574(caster.method_19538().method_1031(0, 1, 0));
        e.field_6011.method_12778(RADIUS, radius);
        // Added to the world only when it is a server world. On a client the entity is returned
        // without being spawned.
        if (caster.method_37908() instanceof net.minecraft.class_3218 sw) sw.method_8649(e);
        return e;
    }

    /** Spawns a shell at a fixed position. */
    public static DomainBarrierEntity spawn(net.minecraft.class_1937 world,
                                                  net.minecraft.class_243 pos, float radius) {
        DomainBarrierEntity e = new DomainBarrierEntity(Quatero.DOMAIN_BARRIER, world);
        e.method_33574(pos);
        e.field_6011.method_12778(RADIUS, radius);
        // Unlike the caster overload, this adds the entity whatever the world's side.
        world.method_8649(e);
        return e;
    }

    // ===================== tracked data =====================

    @Override
    protected void initAnchorData() {
        // Default until spawn writes the real radius.
        field_6011.method_12784(RADIUS, 14f);
        field_6011.method_12784(STATE, FORMING);
    }

    // ===================== read API =====================

    @Override public float radius() { return field_6011.method_12789(RADIUS); }

    /** Visual/look-state (one of the state codes). */
    public int state() { return field_6011.method_12789(STATE); }

    /**
     * Sets the state and restarts {@link #stateAge}. Once the shell is {@link #merged merged}
     * only {@link #DISSOLVE} is accepted.
     */
    public void setState(int s) {
        // After a merge, SHATTER, FORMING and ACTIVE are ignored, so the collapse cannot be
        // undone. A refused call also leaves stateAge running.
        if (merged && s != DISSOLVE) return;
        field_6011.method_12778(STATE, s);
        stateAge = 0;
    }

    public void shatter() { setState(SHATTER); }

    /** Owner collapse: the dissolve animation, then gone. */
    public void dissolve() { setState(DISSOLVE); }

    @Override public int look() {
        int s = state();
        return s == SHATTER ? LOOK_SHATTER : s == DISSOLVE ? LOOK_COLLAPSE : LOOK_HOLD;
    }

    @Override public int lookAge() { return stateAge; }

    @Override protected void toCollapse() { setState(DISSOLVE); }

    @Override protected void toShatter() { setState(SHATTER); }

    // ===================== lifecycle =====================

    @Override
    public void method_5674(net.minecraft.class_2940<?> key) {
        super.method_5674(key);
        // setState resets the age on the server, and this resets it when the tracked state
        // arrives, so both sides time the same phase.
        if (STATE.equals(key)) stateAge = 0; // restart the state's timing on the client too
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Counted before the checks. FORMING turns ACTIVE when the age reaches 4, SHATTER is
        // removed at 31 and DISSOLVE at 21.
        stateAge++;
        if (method_37908().field_9236) return;
        // forming turns active after 4 ticks; shatter and dissolve end in removal
        if (state() == FORMING && stateAge >= 4) setState(ACTIVE);
        if (state() == SHATTER && stateAge > 30) method_31472();
        if (state() == DISSOLVE && stateAge > 20) method_31472();
        // after 2 s, a holding shell that no domain owns dissolves
        if (state() <= ACTIVE && field_6012 > 40 && !DomainManager.ownsAnchor(this))
            setState(DISSOLVE);
    }

    @Override
    public net.minecraft.class_2596<net.minecraft.class_2602> method_18002() {
        return new net.minecraft.class_2604(this);
    }

    /**
     * Nothing is read or written, so radius, state, technique and merged do not survive a save.
     */
    @Override protected void method_5749(net.minecraft.class_2487 tag) { }
    @Override protected void method_5652(net.minecraft.class_2487 tag) { }
}
