/*
 * A lifeless body entity that falls under its own simple gravity, lies still once it lands, and
 * removes itself on the server when its age counter reaches its lifetime. Skin, slim flag, owner
 * name, age and lifetime are kept in tracked data fields. Their defaults are set in method_5693,
 * setup fills them after construction, and the getters read them back. If setup is never called, a
 * shell keeps the defaults: an empty skin and owner and a 1200-tick life. The NBT read and write
 * methods are empty, so none of this state is saved with the entity.
 */
package net.quatero.technique.kenjaku;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1313;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

/** 抜け殻。重力で落ちて寝るだけで、寿命が尽きると消える */
public class ShellEntity extends class_1297 {
    /** 皮 */
    static final class_2940<String> SKIN = class_2945.method_12791(ShellEntity.class, class_2943.field_13326);
    /**
     * Slim flag handed in through setup; it is false until then.
     */
    static final class_2940<Boolean> SLIM = class_2945.method_12791(ShellEntity.class, class_2943.field_13323);
    /** 経過 tick */
    static final class_2940<Integer> LIFE = class_2945.method_12791(ShellEntity.class, class_2943.field_13327);
    /**
     * Lifetime in ticks that the tick method compares LIFE against; 1200 by default until setup
     * replaces it with its maxLife argument.
     */
    static final class_2940<Integer> MAX_LIFE = class_2945.method_12791(ShellEntity.class, class_2943.field_13327);
    /**
     * Owner name string; it stays empty until setup runs.
     */
    static final class_2940<String> OWNER = class_2945.method_12791(ShellEntity.class, class_2943.field_13326);

    public static int spawned;

    public ShellEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
        // Every tracked key needs a default here before it can be read or written; these are the
        // values a shell keeps if setup is never called.
        field_6011.method_12784(SKIN, "");
        field_6011.method_12784(SLIM, false);
        field_6011.method_12784(LIFE, 0);
        field_6011.method_12784(MAX_LIFE, 1200);
        field_6011.method_12784(OWNER, "");
    }

    /**
     * Sets every field except LIFE, so the age keeps counting from its current value. A maxLife of
     * 0 or less removes the shell on its first server tick, because LIFE becomes 1, which is
     * already at least maxLife.
     */
    void setup(String skin, boolean slim, String ownerName, int maxLife) {
        field_6011.method_12778(SKIN, skin);
        field_6011.method_12778(SLIM, slim);
        field_6011.method_12778(OWNER, ownerName);
        field_6011.method_12778(MAX_LIFE, maxLife);
    }

    public String skin() {
        return field_6011.method_12789(SKIN);
    }

    public boolean slim() {
        return field_6011.method_12789(SLIM);
    }

    public String owner() {
        return field_6011.method_12789(OWNER);
    }

    public int life() {
        return field_6011.method_12789(LIFE);
    }

    public int maxLife() {
        return field_6011.method_12789(MAX_LIFE);
    }

    /** 抜け殻はただ重力に従って落ちて寝る。寿命が尽きたらサーバ側で消える */
    @Override
    public void method_5773() {
        super.method_5773();
        // Unless gravity is turned off for this entity, the shell applies its own falling motion.
        if (!method_5740()) {
            // Adds 0.04 downward, moves, then damps the speed by 0.6 sideways and 0.98 vertically.
            // Starting at rest, the vertical speed is -0.04 while moving and -0.0392 after
            // damping; on the next tick it is -0.0792 while moving.
            method_18799(method_18798().method_1031(0.0, -0.04, 0.0));
            method_5784(class_1313.field_6308, method_18798());
            method_18799(method_18798().method_18805(0.6, 0.98, 0.6));
            // On the ground the velocity is zeroed, so the shell lies still instead of sliding.
            if (method_24828()) {
                method_18799(class_243.field_1353);
            }
        }
        // Clients stop here. Only the server ages and removes the shell, and the new LIFE value
        // reaches clients through the tracked data.
        if (method_37908().field_9236) {
            return;
        }
        int life = field_6011.method_12789(LIFE) + 1;
        field_6011.method_12778(LIFE, life);
        // With the default lifetime of 1200, the shell is removed on its 1200th server tick.
        if (life >= maxLife()) {
            method_31472();
        }
    }

    @Override
    public boolean method_5732() {
        return false;
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    public boolean method_5753() {
        return true;
    }

    @Override
    public boolean method_31746() {
        return false;
    }

    /**
     * The check against 64*64 treats dist as a squared distance, so a shell is drawn only when it
     * is closer than 64 blocks (dist below 4096).
     */
    @Override
    public boolean method_5640(double dist) {
        return dist < 64 * 64;
    }

    /**
     * Supplies the packet sent to clients when the shell is spawned for them.
     */
    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    /**
     * Both NBT methods do nothing. After a reload a shell starts again from the method_5693
     * defaults: an empty skin and owner, age 0 and a 1200-tick life.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }
}
