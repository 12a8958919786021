package net.quatero.survival.curse;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * The Bridge Mole's hole ({@code bridge_mole_hole}). AI-less, inert and immobile,
 * but with its own health. It belongs to one mole (saved by UUID) and goes away
 * when that mole is gone or its lifetime runs out. Does not count as a kill.
 */
public class MoleHole extends CurseEntity {
    static final RawAnimation IDLE_A =
            RawAnimation.begin().thenLoop("animation.bridge_mole_hole.idle");
    static final RawAnimation OPEN_A =
            RawAnimation.begin().thenPlay("animation.bridge_mole_hole.open")
                    .thenLoop("animation.bridge_mole_hole.idle");
    static final RawAnimation DEATH_A =
            RawAnimation.begin().thenPlayAndHold("animation.bridge_mole_hole.close");

    /** The mole this hole belongs to (saved). */
    @Nullable private UUID mole;
    private int lost;

    public MoleHole(class_1299<? extends MoleHole> type, class_1937 world) {
        super(type, world);
        // Health comes from config. Damage and the other stats are zero.
        applyStats(cfg().mole.holeHp, 0f, 0f, 0); // a hole deals nothing
    }

    public static class_5132.class_5133 attributes() {
        // Zero speed and full knockback resistance keep the hole where it was placed.
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, cfg().mole.holeHp)
                .method_26868(class_5134.field_23719, 0.0)
                .method_26868(class_5134.field_23718, 1.0);
    }

    // --- deliberately inert ----------------------------------------------------
    @Override protected void method_5959() {}
    @Override protected void fight(class_1309 t) {}
    @Override public boolean countsAsKill() { return false; }
    @Override protected void method_6087(class_1297 e) {}
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_31746() { return false; }

    void setOwner(BridgeMole owner) {
        mole = owner.method_5667();
    }

    @Nullable
    public UUID mole() {
        return mole;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Horizontal motion is cleared every tick. Vertical motion may only point down, so the
        // hole can fall but never rises.
        method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
        if (method_37908().field_9236 || !method_5805()) return;
        // Lifetime is measured by entity age, so it restarts from zero after a reload.
        if (field_6012 > cfg().mole.holeLifeTicks) {
            method_31472(); // holes expire after their lifetime
            return;
        }
        // despawn once the owning mole has been missing for more than 20 ticks
        if (mole != null && ((class_3218) method_37908()).method_14190(mole) instanceof BridgeMole b
                && b.method_5805()) {
            lost = 0;
        } else if (++lost > 20) {
            method_31472();
        }
    }

    @Override
    @Nullable
    protected class_3414 method_6011(class_1282 src) {
        return Curses2.S_MOLE_HOLE;
    }

    @Nullable
    @Override
    protected class_3414 method_5994() {
        return null;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (mole != null) nbt.method_25927("Mole", mole);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // If the key is absent the owner is cleared, and the hole then despawns after the grace
        // period.
        mole = nbt.method_25928("Mole") ? nbt.method_25926("Mole") : null;
    }

    @Override
    protected RawAnimation animation(byte phase, boolean moving) {
        // Always open-then-idle, whatever the phase or movement.
        return OPEN_A;
    }

    @Override
    protected RawAnimation death() {
        return DEATH_A;
    }
}
