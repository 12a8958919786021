// Stand-in for Minecraft's StatusEffectInstance (net.minecraft.entity.effect.StatusEffectInstance), for the build and the start example: an effect on an entity, with its time left.
package net.minecraft;

public class class_1293 {
    /** Duration of an effect that does not run out. */
    public static final int INFINITE = -1;

    private final class_1291 type;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean showParticles;
    private boolean showIcon;

    public class_1293(class_1291 type) { this(type, 0, 0); }
    public class_1293(class_1291 type, int duration) { this(type, duration, 0); }
    public class_1293(class_1291 type, int duration, int amplifier) { this(type, duration, amplifier, false, true); }
    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean visible) { this(type, duration, amplifier, ambient, visible, visible); }
    public class_1293(class_1291 type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public class_1291 method_5579() { return type; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean shouldShowParticles() { return showParticles; }
    public boolean method_5592() { return showIcon; }
    public boolean isInfinite() { return duration == INFINITE; }

    /** Takes over a stronger or longer instance of the same effect; true when anything changed. */
    public boolean upgrade(class_1293 other) {
        boolean changed = false;
        // A stronger instance simply replaces this one here; Minecraft keeps the weaker but longer
        // instance hidden and returns to it when the stronger one runs out.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && !isInfinite() && (other.isInfinite() || other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        // Ambient changes here only along with the amplifier or duration; Minecraft also takes a
        // non-ambient instance's flag over an ambient one on its own and counts that as a change.
        if (other.ambient != ambient && changed) ambient = other.ambient;
        if (other.showParticles != showParticles) { showParticles = other.showParticles; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    /** One tick: applies the effect when due and counts down; false once the time is up. */
    public boolean update(class_1309 entity) {
        if (duration == 0) return false;
        if (type.method_5552(isInfinite() ? Integer.MAX_VALUE : duration, amplifier)) type.applyUpdateEffect(entity, amplifier);
        if (!isInfinite()) duration--;
        return duration != 0;
    }

    public class_2487 writeNbt(class_2487 nbt) {
        nbt.method_10582("Id", String.valueOf(class_7923.field_41174.method_10221(type)));
        nbt.method_10569("Amplifier", amplifier);
        nbt.method_10569("Duration", duration);
        nbt.method_10556("Ambient", ambient);
        nbt.method_10556("ShowParticles", showParticles);
        nbt.method_10556("ShowIcon", showIcon);
        return nbt;
    }

    public static class_1293 fromNbt(class_2487 nbt) {
        class_1291 type = class_7923.field_41174.method_10223(new class_2960(nbt.method_10558("Id")));
        if (type == null) return null;
        return new class_1293(type, nbt.method_10550("Duration"), nbt.method_10550("Amplifier"), nbt.method_10577("Ambient"), nbt.method_10577("ShowParticles"), nbt.method_10577("ShowIcon"));
    }

    @Override public String toString() { return type.getTranslationKey() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration; }
}
