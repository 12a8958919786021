// Stand-in for Minecraft's AbstractBlock (net.minecraft.block.AbstractBlock), for the build and the start example: a block's settings and the default answers about its states; draws nothing.
package net.minecraft;

import java.util.function.*;

/**
 * Holds a block's settings, built by chaining the setters of the nested settings class, and
 * answers the default questions about a block: its shapes, fluid, use and tick hooks. The nested
 * state class passes questions on to its owner block and that block's settings, and the two nested
 * interfaces are the predicates a settings object can carry.
 */
public abstract class class_4970 {
    protected final class_4970.class_2251 settings;

    public class_4970(class_4970.class_2251 settings) { this.settings = settings; }

    public boolean method_9526(class_2680 state) { return false; }

    /** The outline shape: a full cube unless the block says otherwise. */
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_2248.fullCube();
    }

    /** The collision shape: the outline shape for a block with collision, else empty. */
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.collidable ? state.getOutlineShape(world, pos, context) : class_2248.emptyShape();
    }

    public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) { }

    public void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) { }

    public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }

    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) { }

    public class_265 method_25959(class_2680 state, class_1922 world, class_2338 pos) {
        return method_9549(state, world, pos, class_3726.method_16194());
    }

    public class_1269 onUse(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** A still fluid for a waterlogged state, else no fluid. */
    public class_3610 getFluidState(class_2680 state) {
        // In the game the base block always gives the empty fluid, and only waterloggable blocks
        // override this. Here any block whose state has the waterlogged property set to true
        // reports still water.
        if (state.method_28498(class_2741.field_12508) && state.method_11654(class_2741.field_12508)) return class_3611.WATER.getStill();
        return class_3611.EMPTY.getDefaultState();
    }

    public float method_36555() { return settings.hardness; }

    public static class class_2251 {
        float hardness;
        /**
         * Resistance, sound group, piston behavior, spawn predicate and the drop flag are only
         * stored, and nothing in this class reads them. The game uses them for explosions, sounds,
         * pistons, spawning and drops.
         */
        float resistance;
        ToIntFunction<class_2680> luminance = state -> 0;
        class_2498 soundGroup;
        class_3620 mapColor = class_3620.CLEAR;
        class_3619 pistonBehavior;
        boolean collidable = true;
        boolean opaque = true;
        boolean air;
        boolean replaceable;
        boolean dropsNothing;
        class_4970.class_4972 allowsSpawning = (state, world, pos, type) -> true;
        class_4970.class_4973 solidBlock;
        class_4970.class_4973 emissiveLighting = (state, world, pos) -> false;

        public class_2251() { }

        public static class_4970.class_2251 method_9637() { return new class_4970.class_2251(); }

        public class_4970.class_2251 method_9626(class_2498 soundGroup) { this.soundGroup = soundGroup; return this; }

        public class_4970.class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }

        public class_4970.class_2251 strength(float strength) { return method_9629(strength, strength); }

        public class_4970.class_2251 method_9631(ToIntFunction<class_2680> luminance) { this.luminance = luminance; return this; }

        public class_4970.class_2251 method_22488() { this.opaque = false; return this; }

        public class_4970.class_2251 noCollision() { this.collidable = false; this.opaque = false; return this; }

        public class_4970.class_2251 air() { this.air = true; return this; }

        public class_4970.class_2251 replaceable() { this.replaceable = true; return this; }

        public class_4970.class_2251 method_26235(class_4970.class_4972 predicate) { this.allowsSpawning = predicate; return this; }

        public class_4970.class_2251 method_26236(class_4970.class_4973 predicate) { this.solidBlock = predicate; return this; }

        public class_4970.class_2251 method_26249(class_4970.class_4973 predicate) { this.emissiveLighting = predicate; return this; }

        public class_4970.class_2251 method_31710(class_3620 color) { this.mapColor = color; return this; }

        public class_4970.class_2251 method_42327() { this.dropsNothing = true; return this; }

        public class_4970.class_2251 method_50012(class_3619 behavior) { this.pistonBehavior = behavior; return this; }
    }

    public static abstract class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, java.util.Map<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

        protected abstract class_2680 asBlockState();

        public boolean method_26164(class_6862<class_2248> tag) {
            return class_7923.field_41175.method_47983(owner).method_40220(tag);
        }

        public class_1269 method_26174(class_1937 world, class_1657 player, class_1268 hand, class_3965 hit) {
            return owner.onUse(asBlockState(), world, hit.method_17777(), player, hand, hit);
        }

        public boolean method_26184(class_4538 world, class_2338 pos) { return true; }

        /** No property of the stand-in's blocks depends on facing, so mirroring keeps the state. */
        public class_2680 method_26185(class_2415 mirror) { return asBlockState(); }

        /** No property of the stand-in's blocks depends on facing, so rotating keeps the state. */
        public class_2680 method_26186(class_2470 rotation) { return asBlockState(); }

        public class_265 getOutlineShape(class_1922 world, class_2338 pos, class_3726 context) {
            return owner.method_9530(asBlockState(), world, pos, context);
        }

        public class_265 method_26202(class_1922 world, class_2338 pos, class_3726 context) {
            return owner.method_9549(asBlockState(), world, pos, context);
        }

        public class_2248 method_26204() { return owner; }

        public class_3620 method_26205(class_1922 world, class_2338 pos) { return owner.settings.mapColor; }

        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) {
            return class_2248.method_9501(owner.method_25959(asBlockState(), world, pos), direction);
        }

        public boolean method_26212(class_1922 world, class_2338 pos) {
            if (owner.settings.solidBlock != null) return owner.settings.solidBlock.test(asBlockState(), world, pos);
            return owner.settings.opaque && owner.settings.collidable && !owner.settings.air;
        }

        public float method_26214(class_1922 world, class_2338 pos) { return owner.settings.hardness; }

        public boolean method_26215() { return owner.settings.air; }

        public boolean method_26216(class_1922 world, class_2338 pos) {
            return owner.settings.opaque && !owner.settings.air && owner.settings.collidable
                    && getOutlineShape(world, pos, class_3726.method_16194()) == class_2248.fullCube();
        }

        public class_2464 method_26217() { return owner.method_9604(asBlockState()); }

        public class_265 method_26220(class_1922 world, class_2338 pos) {
            return owner.method_9549(asBlockState(), world, pos, class_3726.method_16194());
        }

        public class_3610 method_26227() { return owner.getFluidState(asBlockState()); }

        public boolean method_27852(class_2248 block) { return owner == block; }

        /** The stand-in keeps no block entities. */
        public boolean method_31709() { return false; }

        public boolean method_45474() { return owner.settings.replaceable; }

        public boolean method_51366() { return owner.settings.collidable && !owner.settings.air; }

        public int getLuminance() { return owner.settings.luminance.applyAsInt(asBlockState()); }

        public boolean hasEmissiveLighting(class_1922 world, class_2338 pos) {
            return owner.settings.emissiveLighting.test(asBlockState(), world, pos);
        }
    }

    public interface class_4972 {
        boolean test(class_2680 state, class_1922 world, class_2338 pos, class_1299<?> type);
    }

    public interface class_4973 {
        boolean test(class_2680 state, class_1922 world, class_2338 pos);
    }
}
