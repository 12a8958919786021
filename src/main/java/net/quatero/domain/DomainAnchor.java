package net.quatero.domain;

/**
 * The entity a domain is bound to. It carries the pocket radius, the technique id,
 * the look-state that drives the cast animation and the clash read-out.
 * Ownership and data are read by casting to {@code DomainAnchor}, the entity type never matters.
 */
public abstract class DomainAnchor extends net.minecraft.class_1297 {

    // look-state codes
    public static final int LOOK_HOLD = 0;
    public static final int LOOK_SHATTER = 1;
    public static final int LOOK_COLLAPSE = 2;

    // clash states
    public static final byte CLASH_NONE = 0;
    public static final byte CLASH_TUG = 1;
    public static final byte CLASH_SIEGE = 2;
    public static final byte CLASH_BROKEN = 3;

    /**
     * Starts at -1 and is stamped with the world time once, on the first server tick. Until then,
     * openAge falls back to the entity's own tick count.
     */
    private static final net.minecraft.class_2940<Long> BORN =
            net.minecraft.class_2945.method_12791(DomainAnchor.class, net.minecraft.class_2943.field_39965);
    /** Technique id, or "" when none. */
    private static final net.minecraft.class_2940<String> TECH =
            net.minecraft.class_2945.method_12791(DomainAnchor.class, net.minecraft.class_2943.field_13326);
    /** The foe's technique in the current clash, or "". */
    private static final net.minecraft.class_2940<String> FOE =
            net.minecraft.class_2945.method_12791(DomainAnchor.class, net.minecraft.class_2943.field_13326);
    private static final net.minecraft.class_2940<Byte> CLASH =
            net.minecraft.class_2945.method_12791(DomainAnchor.class, net.minecraft.class_2943.field_13319);
    /** Erosion of the contested side, 0..1. */
    private static final net.minecraft.class_2940<Float> EROSION =
            net.minecraft.class_2945.method_12791(DomainAnchor.class, net.minecraft.class_2943.field_13320);
    /** Signed tug, in -1..1. */
    private static final net.minecraft.class_2940<Float> TUG =
            net.minecraft.class_2945.method_12791(DomainAnchor.class, net.minecraft.class_2943.field_13320);

    /** Set once this domain was merged; it then collapses. */
    protected boolean merged;

    protected DomainAnchor(net.minecraft.class_1299<?> type, net.minecraft.class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
        // -1 is the "not yet born" marker. The tick only writes BORN while it is still negative.
        field_6011.method_12784(BORN, -1L);
        field_6011.method_12784(TECH, "");
        field_6011.method_12784(FOE, "");
        field_6011.method_12784(CLASH, CLASH_NONE);
        field_6011.method_12784(EROSION, 0f);
        field_6011.method_12784(TUG, 0f);
        // Runs after the shared defaults, so a subclass only adds its own keys here.
        initAnchorData();
    }

    /** Subclass hook to declare its own tracked fields. */
    protected abstract void initAnchorData();

    public abstract float radius();

    /** One of {@link #LOOK_HOLD} / {@link #LOOK_SHATTER} / {@link #LOOK_COLLAPSE}. */
    public abstract int look();

    /** Ticks since {@link #look()} last changed. */
    public abstract int lookAge();

    /** Begin the collapse animation. */
    protected abstract void toCollapse();

    /** Begin the shatter animation. */
    protected abstract void toShatter();

    /** Owner let go: a domain that still holds shatters. */
    public void ended() {
        // Does nothing once removed or already shattering or collapsing, so repeated calls are
        // harmless.
        if (!this.method_31481() && look() == LOOK_HOLD) toShatter();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Only the server writes BORN, and only while it is negative, so it is set exactly once.
        // Clients read the tracked value.
        if (!method_37908().field_9236
                && field_6011.method_12789(BORN) < 0L)
            field_6011.method_12778(BORN, method_37908().method_8510());
    }

    /** World time the domain was born, or -1 before its first server tick. */
    public long born() { return field_6011.method_12789(BORN); }

    /** Age in ticks including the partial tick, used to ease the growth animation. */
    public float openAge(float partialTicks) {
        long born = born();
        // Example: born 1000, world time 1012, partial 0.5 gives 12.5. Before stamping, the local
        // tick count is used instead.
        return born < 0 ? field_6012 + partialTicks : method_37908().method_8510() - born + partialTicks;
    }

    public void setTechnique(@org.jetbrains.annotations.Nullable net.minecraft.class_2960 id) {
        // Null is stored as the empty string, which parse turns back into null.
        field_6011.method_12778(TECH, id == null ? "" : id.toString());
    }

    /** The technique this domain is made of, or {@code null} for a plain one. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.class_2960 technique() {
        return parse(field_6011.method_12789(TECH));
    }

    // ===================== clash (expansion-collision) =====================

    /**
     * Publishes the clash kind, erosion (clamped to 0..1), tug (clamped to -1..1) and the
     * foe's technique for the client.
     */
    public void clash(byte state, float erosion, float tug, @org.jetbrains.annotations.Nullable net.minecraft.class_2960 foe) {
        // Only erosion and tug are clamped. The state byte is published as given.
        field_6011.method_12778(CLASH, state);
        field_6011.method_12778(EROSION, net.minecraft.class_3532.method_15363(erosion, 0f, 1f));
        field_6011.method_12778(TUG, net.minecraft.class_3532.method_15363(tug, -1f, 1f));
        field_6011.method_12778(FOE, foe == null ? "" : foe.toString());
    }

    /** Ends the clash: a lost one shows as broken, otherwise the tug resets. */
    public void clashEnded(boolean lost) {
        // On a loss, erosion, tug and foe keep their last published values for the broken
        // read-out. Otherwise only tug is reset; erosion and foe stay.
        field_6011.method_12778(CLASH, lost ? CLASH_BROKEN : CLASH_NONE);
        if (!lost) field_6011.method_12778(TUG, 0f);
    }

    public byte clashKind() { return field_6011.method_12789(CLASH); }

    public float erosion() { return field_6011.method_12789(EROSION); }

    public float tug() { return field_6011.method_12789(TUG); }

    /** The incoming domain's technique during a clash, or {@code null}. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.class_2960 foe() { return parse(field_6011.method_12789(FOE)); }

    // ===================== merge =====================

    /** Marks this domain as merged and starts its collapse. */
    public void merge() {
        // merged is a plain field, not tracked data, so clients never see it.
        merged = true;
        toCollapse();
    }

    public boolean merged() { return merged; }

    @org.jetbrains.annotations.Nullable
    private static net.minecraft.class_2960 parse(String s) {
        // The empty string is the "none" marker for both the technique and the foe.
        return s.isEmpty() ? null : net.minecraft.class_2960.method_12829(s);
    }

    // a domain renders out to 256 blocks
    @Override public boolean method_5640(double dist) { return dist < 256.0 * 256.0; }

    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_31746() { return false; }
}
