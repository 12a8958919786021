/*
 * Mission item entity that players collect. It is open, sealed or carried, and it is frozen in
 * place while carried. State, two float values and the carrier's entity id are synced through
 * tracked data; the mission id and carrier UUID are plain fields saved to the tag. It ignores most
 * physics: knockback, pushing, potion effects and equipment all do nothing, and only damage tagged
 * to bypass invulnerability gets through. Ticks and clicks go to MissionTasks, and a GeckoLib
 * controller picks the open or sealed idle loop from the state.
 */
package net.quatero.survival.mission;

import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 呪物（ミッションの回収物）。状態は {@link #state()}：
 * <ul>
 *   <li>{@link #OPEN} 開封。</li>
 *   <li>{@link #SEALED} 封印。</li>
 *   <li>{@link #CARRIED} 運搬中。{@link #carrier} のプレイヤーが運び、重力を切って止まる。</li>
 * </ul>
 * 無敵貫通のダメージ以外は受けない。
 */
public class CursedObject extends class_1309 implements GeoEntity {

    public static final byte OPEN = 0;
    public static final byte SEALED = 1;
    public static final byte CARRIED = 2;

    /**
     * OPEN, SEALED or CARRIED as a byte, starting OPEN.
     */
    private static final class_2940<Byte> STATE =
            class_2945.method_12791(CursedObject.class, class_2943.field_13319);
    /**
     * SEAL and EAT are floats that start at 0 and are synced, and their setters skip tiny changes.
     */
    private static final class_2940<Float> SEAL =
            class_2945.method_12791(CursedObject.class, class_2943.field_13320);
    private static final class_2940<Float> EAT =
            class_2945.method_12791(CursedObject.class, class_2943.field_13320);
    /** 運搬者のエンティティ id（無ければ -1）。 */
    private static final class_2940<Integer> CARRIER =
            class_2945.method_12791(CursedObject.class, class_2943.field_13327);

    /**
     * CARRIED has no loop of its own, so the controller plays the sealed loop for both SEALED and
     * CARRIED.
     */
    static final RawAnimation OPEN_IDLE = RawAnimation.begin().thenLoop("animation.cursed_object.open");
    static final RawAnimation SEALED_IDLE = RawAnimation.begin().thenLoop("animation.cursed_object.sealed");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * One shared, fixed list of four empty stacks, returned by method_5661 for every instance.
     */
    private static final class_2371<class_1799> NO_ARMOR =
            class_2371.method_10213(4, class_1799.field_8037);

    /** 属するミッションの id。 */
    @Nullable public UUID mission;
    /** 運搬しているプレイヤー。 */
    @Nullable public UUID carrier;

    public CursedObject(class_1299<? extends CursedObject> type, class_1937 level) {
        super(type, level);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(STATE, OPEN);
        field_6011.method_12784(SEAL, 0f);
        field_6011.method_12784(EAT, 0f);
        field_6011.method_12784(CARRIER, -1);
    }

    public byte state() {
        return field_6011.method_12789(STATE);
    }

    public void setState(byte s) {
        field_6011.method_12778(STATE, s);
    }

    public float seal() {
        return field_6011.method_12789(SEAL);
    }

    public void setSeal(float v) {
        // Changes of 0.001 or less are dropped, so a seal of 0.5 ignores 0.5005 but writes 0.502,
        // and small jitter does not resync. setEat below follows the same rule.
        if (Math.abs(seal() - v) > 0.001f) {
            field_6011.method_12778(SEAL, v);
        }
    }

    public float eat() {
        return field_6011.method_12789(EAT);
    }

    public void setEat(float v) {
        if (Math.abs(eat() - v) > 0.001f) {
            field_6011.method_12778(EAT, v);
        }
    }

    /** 運搬者のエンティティ id（無ければ -1）。 */
    public int carrierId() {
        return field_6011.method_12789(CARRIER);
    }

    /**
     * Keeps the persisted UUID and the synced entity id in step, and null clears both, setting the
     * id to -1. It does not change state(), so callers set CARRIED themselves.
     */
    public void setCarrier(@Nullable class_1657 p) {
        carrier = p == null ? null : p.method_5667();
        field_6011.method_12778(CARRIER, p == null ? -1 : p.method_5628());
    }

    /** 運搬中でなければ true。 */
    public boolean exposed() {
        return state() != CARRIED;
    }

    @Override
    public boolean method_5643(class_1282 src, float amt) {
        // 無敵貫通のダメージだけ通す。
        if (src.method_48789(class_8103.field_42242)) {
            // Only this damage tag passes to the normal handling; every other source returns false
            // without effect.
            return super.method_5643(src, amt);
        }
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    @Override
    protected void method_6087(class_1297 e) {
    }

    /**
     * Both overrides are empty, so these calls never move or change the object.
     */
    @Override
    public void method_6005(double d, double x, double z) {
    }

    @Override
    public boolean method_5863() {
        // 運搬中だけ触れない。
        return method_5805() && state() != CARRIED;
    }

    @Override
    public boolean method_30948() {
        return false;
    }

    @Override
    public boolean method_6094() {
        return true;
    }

    @Override
    public boolean method_5753() {
        return true;
    }

    @Override
    public boolean method_5733() {
        return false;
    }

    @Override
    public boolean method_33190() {
        return state() != CARRIED;
    }

    @Override
    public boolean method_6086() {
        return false;
    }

    @Override
    public boolean method_6049(class_1293 effect) {
        return false;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Runs on both sides; only the client calls the mission client hook.
        if (method_37908().field_9236) {
            MissionTasks.clientTick(this);
        }
        if (state() == CARRIED) {
            // 運搬中は重力を切ってその場に止める。
            method_5875(true);
            // Gravity off and zero velocity every tick keep a carried object exactly where it is.
            method_18799(class_243.field_1353);
        } else {
            // 水平方向の速度を捨て、上向きの速度も消す。
            method_5875(false);
            // Keeps only downward motion. With a y-velocity of 0.4 it becomes 0, while -0.2 is
            // kept, so it can fall but never slides or rises.
            method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
        }
    }

    public boolean method_5747(float dist, float mul, class_1282 src) {
        return false;
    }

    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        // Only one hand value is handled, and a carried object ignores clicks.
        if (hand != class_1268.field_5808 || state() == CARRIED) {
            return class_1269.field_5811;
        }
        if (method_37908().field_9236) {
            // The client returns its result without side effects, and the server asks useObject
            // for the real result.
            return class_1269.field_5812;
        }
        return player instanceof class_3222 sp ? MissionTasks.useObject(this, sp)
                : class_1269.field_5811;
    }

    @Override
    public Iterable<class_1799> method_5661() {
        return NO_ARMOR;
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        // Every slot reads as empty, and the setter below ignores what it is given, so the object
        // never holds equipment.
        return class_1799.field_8037;
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
    }

    @Override
    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        if (mission != null) {
            tag.method_25927("Mission", mission);
        }
        if (carrier != null) {
            tag.method_25927("Carrier", carrier);
        }
        // Only the UUID is saved, not the synced entity id. After a load, carrierId() stays -1
        // until setCarrier is called again.
        tag.method_10567("State", state());
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        mission = tag.method_25928("Mission") ? tag.method_25926("Mission") : null;
        carrier = tag.method_25928("Carrier") ? tag.method_25926("Carrier") : null;
        byte st = tag.method_10571("State");
        // A carried object with no recorded carrier would stay frozen in the air with no one
        // holding it, so it loads as SEALED.
        if (st == CARRIED && carrier == null) {
            // 運搬中なのに運搬者が記録されていなければ封印状態に戻す。
            st = SEALED;
        }
        setState(st);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller named "main" with a 4-tick transition, which blends between the two
        // loops whenever the state changes.
        controllers.add(new AnimationController<>(this, "main", 4, s ->
                s.setAndContinue(state() == OPEN ? OPEN_IDLE : SEALED_IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
