/*
 * Runs a tree entity's lifetime on a grow, pulse and collapse timeline and picks its animations
 * from that timeline. The entity tracks four synced values: a life counter, the tick its end was
 * stamped, the tick its last pulse was stamped, and a radius. On the non-client side, method_5773
 * advances life each tick, ends the tree once maxLife is reached, and removes it 24 ticks after
 * the end stamp. Two GeckoLib controllers read the same values: the main one chooses grow, idle or
 * collapse, and the pulse one plays each new pulse stamp once. Nothing is written to or read from
 * NBT.
 */
package net.quatero.technique.kenjaku;

/**
 * 胞宮之樹。end() 後播 collapse，24 tick 後自滅。無碰撞。
 */
public class WombTreeEntity extends net.minecraft.class_1297 implements software.bernie.geckolib.animatable.GeoEntity {
    public static final int COLLAPSE_TICKS = 24;
    public static final int GROW_TICKS = 20;
    /**
     * A value at or below 0 turns off the automatic end; a positive value makes method_5773 call
     * end() once life reaches it. It is neither tracked nor saved.
     */
    int maxLife = -1;
    /**
     * Holds the last pulse stamp the pulse controller has started, per instance, so a given stamp
     * plays only once.
     */
    public int seenPulse = -1;

    /**
     * All four values are registered on the entity's data tracker, so the client controllers read
     * the counts set on the other side.
     */
    static final net.minecraft.class_2940<Integer> LIFE = net.minecraft.class_2945.method_12791(WombTreeEntity.class, net.minecraft.class_2943.field_13327);
    static final net.minecraft.class_2940<Integer> END_AT = net.minecraft.class_2945.method_12791(WombTreeEntity.class, net.minecraft.class_2943.field_13327);
    static final net.minecraft.class_2940<Integer> PULSE_AT = net.minecraft.class_2945.method_12791(WombTreeEntity.class, net.minecraft.class_2943.field_13327);
    static final net.minecraft.class_2940<Float> RADIUS = net.minecraft.class_2945.method_12791(WombTreeEntity.class, net.minecraft.class_2943.field_13320);

    public WombTreeEntity(net.minecraft.class_1299<?> type, net.minecraft.class_1937 world) {
        super((net.minecraft.class_1299<? extends net.minecraft.class_1297>) type, world);
    }

    @Override protected void method_5693() {
        this.field_6011.method_12784(LIFE, 0);
        // -1 means "not ended"; end() and every reader test for a negative value.
        this.field_6011.method_12784(END_AT, -1);
        // Starts far outside the 4-tick pulse window, so nothing plays at spawn: at life 0, 0 -
        // (-100) = 100.
        this.field_6011.method_12784(PULSE_AT, -100);
        this.field_6011.method_12784(RADIUS, 24f);
    }

    void radius(float r) { this.field_6011.method_12778(RADIUS, r); }
    void pulse() { this.field_6011.method_12778(PULSE_AT, life()); }
    /**
     * Only the first call stamps, so repeated calls keep the original collapse start.
     */
    void end() { if (endAt() < 0) this.field_6011.method_12778(END_AT, life()); }

    public int life() { return this.field_6011.method_12789(LIFE); }
    public int endAt() { return this.field_6011.method_12789(END_AT); }
    public float radius() { return this.field_6011.method_12789(RADIUS); }

    public int pulseAt() { return this.field_6011.method_12789(PULSE_AT); }

    @Override public void method_5773() {
        super.method_5773();
        // Only the non-client side counts life and ends or removes the tree; clients follow the
        // tracked values.
        if (this.method_37908().field_9236) return;
        int l = life() + 1; this.field_6011.method_12778(LIFE, l);
        if (maxLife > 0 && l >= maxLife) end();
        // With the end stamped at life 50, removal comes at life 74, giving the collapse animation
        // COLLAPSE_TICKS to play.
        if (endAt() >= 0 && l >= endAt() + COLLAPSE_TICKS) this.method_31472();
    }

    /**
     * The box grows by radius + 2 on each horizontal side and by 8 vertically, so the default
     * radius of 24 widens it by 26.
     */
    @Override public net.minecraft.class_238 method_5830() { return this.method_5829().method_1009(radius() + 2, 8, radius() + 2); }
    /**
     * d is compared against 160 squared, which is 25600.
     */
    @Override public boolean method_5640(double d) { return d < 160d * 160d; }
    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_5753() { return true; }
    @Override public boolean method_31746() { return false; }
    @Override public net.minecraft.class_2596<net.minecraft.class_2602> method_18002() {
        return (net.minecraft.class_2596<net.minecraft.class_2602>) (Object) new net.minecraft.class_2604(this);
    }
    /**
     * Both are empty, so a reloaded tree starts from the defaults in method_5693.
     */
    @Override protected void method_5749(net.minecraft.class_2487 nbt) {}
    @Override protected void method_5652(net.minecraft.class_2487 nbt) {}

    private static final software.bernie.geckolib.core.animation.RawAnimation GROW = software.bernie.geckolib.core.animation.RawAnimation.begin()
        .thenPlay("animation.womb_tree.grow").thenLoop("animation.womb_tree.idle");
    private static final software.bernie.geckolib.core.animation.RawAnimation IDLE = software.bernie.geckolib.core.animation.RawAnimation.begin()
        .thenLoop("animation.womb_tree.idle");
    private static final software.bernie.geckolib.core.animation.RawAnimation PULSE = software.bernie.geckolib.core.animation.RawAnimation.begin()
        .thenPlay("animation.womb_tree.pulse");
    private static final software.bernie.geckolib.core.animation.RawAnimation COLLAPSE = software.bernie.geckolib.core.animation.RawAnimation.begin()
        .thenPlayAndHold("animation.womb_tree.collapse");

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "main", 0, state -> {
            if (endAt() >= 0) return state.setAndContinue(COLLAPSE);
            // GROW runs for the first 22 ticks and then chains into looping idle itself; IDLE
            // takes over after that.
            return state.setAndContinue(life() < GROW_TICKS + 2 ? GROW : IDLE);
        }));
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "pulse", 0, state -> {
            // collapse 期間不播 pulse
            if (endAt() >= 0) return software.bernie.geckolib.core.object.PlayState.STOP;
            int pa = pulseAt();
            // Fires for a stamp not yet played while life is pa through pa + 3. For example, a
            // pulse at life 30 can start on any client tick from 30 to 33.
            if (pa != seenPulse && life() - pa < 4 && life() >= pa) {
                seenPulse = pa;
                state.getController().forceAnimationReset();  // 連續 pulse 須從頭播
                return state.setAndContinue(PULSE);
            }
            // Once the pulse animation ends, the controller stops until a new stamp arrives.
            return state.getController().hasAnimationFinished()
                ? software.bernie.geckolib.core.object.PlayState.STOP
                : software.bernie.geckolib.core.object.PlayState.CONTINUE;
        }));
    }

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache cache =
        software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);
    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
