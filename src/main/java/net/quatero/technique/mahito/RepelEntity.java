/*
 * Keeps a short-lived repel wall whose soul count, seed, length and age are tracked values, so
 * clients read them through the accessors while the server drives them. setup replaces the
 * defaults for souls, seed and length. On the server the age rises by one each tick, and the
 * entity discards itself once the age reaches BURST plus the configured wall ticks plus CRUMBLE.
 */
package net.quatero.technique.mahito;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

/** The repel wall. The server counts its life and discards it once the burst,
 * wall and crumble phases have run out. */
public class RepelEntity extends class_1297 {
    static final class_2940<Integer> SOULS = class_2945.method_12791(RepelEntity.class, class_2943.field_13327);
    static final class_2940<Integer> SEED = class_2945.method_12791(RepelEntity.class, class_2943.field_13327);
    static final class_2940<Float> LENGTH = class_2945.method_12791(RepelEntity.class, class_2943.field_13320);
    static final class_2940<Integer> LIFE = class_2945.method_12791(RepelEntity.class, class_2943.field_13327);

    /** ticks of the burst phase. */
    public static final int BURST = 6;
    /** ticks of the crumble phase after the wall. */
    public static final int CRUMBLE = 12;

    public RepelEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        field_5960 = true;
    }

    @Override
    protected void method_5693() {
        field_6011.method_12784(SOULS, 2);
        field_6011.method_12784(SEED, 0);
        field_6011.method_12784(LENGTH, 12f);
        field_6011.method_12784(LIFE, 0);
    }

    public int souls() { return field_6011.method_12789(SOULS); }
    public int seed() { return field_6011.method_12789(SEED); }
    public float length() { return field_6011.method_12789(LENGTH); }
    public int life() { return field_6011.method_12789(LIFE); }

    void setup(int souls, int seed, float len) {
        field_6011.method_12778(SOULS, souls);
        field_6011.method_12778(SEED, seed);
        field_6011.method_12778(LENGTH, len);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Clients return here, so only the server counts the age and removes the wall; clients
        // only read LIFE.
        if (method_37908().field_9236) return;
        int now = life() + 1;
        field_6011.method_12778(LIFE, now);
        // The config is read on every tick. With the default 100 wall ticks the limit is 6 + 100 +
        // 12 = 118, so the wall is discarded on the tick its age reaches 118.
        if (now >= BURST + MahitoModule.CONFIG.mhRepelWallTicks + CRUMBLE) method_31472();
    }

    @Override
    public boolean method_5640(double dist) { return true; }

    @Override protected void method_5749(class_2487 nbt) {}
    @Override protected void method_5652(class_2487 nbt) {}
    public boolean method_31746() { return false; }
}
