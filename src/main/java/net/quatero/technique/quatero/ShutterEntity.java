/*
 * Spawns a server-ticked door entity in one of two modes, picked by the synced SHIELD flag that
 * trap or shield sets at creation. In trap mode it opens at tick 1 and closes at CLOSE. If the
 * target it was aimed at is then standing in the door, the target takes colour-scaled damage and
 * gets a movement-speed modifier keyed by ROOT_ID. rooted reads that modifier, and release removes
 * it at HOLD_END, on death, on a world change or when the door is removed. In shield mode the door
 * deletes other entities' projectiles inside its box every tick, and the synced colour sets door
 * height and damage.
 */
package net.quatero.technique.quatero;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 対象を挟み込んで足止めしダメージを与えるシャッター。
 * 盾として術者の正面に立てた場合は、扉に触れた術者以外の弾を止める。
 * 金/虹の色では扉が大きくなる。
 */
public class ShutterEntity extends class_1297 implements GeoEntity {
    /**
     * Colour stored as an enum ordinal, with -1 for no colour; it is tracked data, so it reaches
     * clients too.
     */
    private static final class_2940<Integer> COLOR =
            class_2945.method_12791(ShutterEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SHIELD =
            class_2945.method_12791(ShutterEntity.class, class_2943.field_13323);
    /**
     * Tick ages compared against field_6012: the trap closes at CLOSE, lets go at HOLD_END, and
     * the entity is discarded once its age passes END.
     */
    public static final int CLOSE = 10;
    public static final int HOLD_END = 40;
    public static final int END = 52;
    public static final int SHIELD_END = 64;

    public class_1309 owner() {
        return owner;
    }

    /**
     * Fixed id of the speed modifier; rooted, the add at close and release all look it up by this
     * id, so all shutters share one modifier slot per target.
     */
    private static final UUID ROOT_ID =
            UUID.fromString("6f3e0b1a-6c1d-4d8e-9a57-1f0b9d2e7a31");
    private static final RawAnimation TRAP =
            RawAnimation.begin().thenPlay("animation.shutter.trap");
    private static final RawAnimation GUARD =
            RawAnimation.begin().thenPlay("animation.shutter.shield");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Entity id of the intended target, looked up again at CLOSE; it becomes trapped only if that
     * lookup succeeds and the entity is still in the door.
     */
    private int targetId = -1;
    private class_1309 trapped;
    /**
     * Feet height at the moment of trapping, the level the target is pulled back down to.
     */
    private double holdY;
    private class_1309 owner;

    public ShutterEntity(class_1299<?> type, class_1937 world) {
        super(type, world);
        // Turns off block collision and gravity so the door stays exactly where it was placed.
        field_5960 = true;
        method_5875(true);
    }

    /** 対象の位置 (プレイヤー以外は移動先) に、術者から見て横向きのシャッターを出す。 */
    public static ShutterEntity trap(class_1937 world, class_1309 owner, class_1309 target, Spin.Color color) {
        ShutterEntity s = new ShutterEntity(QuateroModule.SHUTTER, world);
        class_243 p = target.method_19538();
        if (!(target instanceof class_1657)) {
            // A horizontal velocity of (0.2, 0, 0.1) puts the door 2 blocks ahead in x and 1 in z.
            p = p.method_1019(target.method_18798().method_18805(1, 0, 1).method_1021(10)); // 移動先を先読み
        }
        class_243 dir = p.method_1020(owner.method_19538());
        // Yaw of the line from owner to spot, where 0 faces +z: a spot due +x gives atan2(0, 1) =
        // 0, so yaw -90.
        float yaw = (float)(class_3532.method_15349(dir.field_1350, dir.field_1352) * 180 / Math.PI) - 90f;
        s.method_5808(p.field_1352, p.field_1351, p.field_1350, yaw, 0);
        s.field_6011.method_12778(COLOR, color == null ? -1 : color.ordinal());
        s.targetId = target.method_5628();
        s.owner = owner;
        return s;
    }

    /** シャッターに足止めされているか。 */
    public static boolean rooted(class_1309 e) {
        // Checks the movement-speed attribute for the ROOT_ID modifier; an entity without that
        // attribute is never reported as rooted.
        class_1324 a = e.method_5996(class_5134.field_23719);
        return a != null && a.method_6199(ROOT_ID) != null;
    }

    /** 術者の正面に展開する防護シャッター (触れた弾を消す)。 */
    public static ShutterEntity shield(class_1937 world, class_1309 owner, Spin.Color color) {
        ShutterEntity s = new ShutterEntity(QuateroModule.SHUTTER, world);
        // Horizontal look direction; looking straight up or down flattens it to nearly nothing,
        // which normalizes to a zero vector and puts the shield on the owner's own position.
        class_243 facing = owner.method_5720().method_18805(1, 0, 1).method_1029();
        // 2.2 blocks ahead, with the owner's yaw, so the door's width spans across the owner's
        // line of fire.
        class_243 p = owner.method_19538().method_1019(facing.method_1021(2.2));
        s.method_5808(p.field_1352, owner.method_23318(), p.field_1350, owner.method_36454(), 0);
        s.field_6011.method_12778(COLOR, color == null ? -1 : color.ordinal());
        s.field_6011.method_12778(SHIELD, true); // 対象拘束なし・弾を止める
        s.owner = owner;
        return s;
    }

    /**
     * Registers the defaults, no colour and trap mode, which shield overrides right after
     * construction.
     */
    @Override protected void method_5693() {
        field_6011.method_12784(COLOR, -1); field_6011.method_12784(SHIELD, false);
    }
    public Spin.Color color() {
        int c = field_6011.method_12789(COLOR); return c < 0 ? null : Spin.Color.values()[c];
    }
    public boolean isShield() { return field_6011.method_12789(SHIELD); }
    public boolean big() { Spin.Color c = color(); return c == Spin.Color.GOLD || c == Spin.Color.RAINBOW; }
    /**
     * Height of the door above its base; a trap only takes targets whose feet are below doorTop -
     * 0.1, so a target 1.0 up escapes a normal door (0.95) but not a big one (2.5).
     */
    public double doorTop() { return big() ? 2.6 : 1.05; }

    @Override public void method_5773() {
        super.method_5773();
        // All behaviour runs on the server; the client side only animates.
        if (method_37908().field_9236) return;
        if (isShield()) {
            if (field_6012 == 1) sfx(QuateroSounds.SHUTTER_SLAM, 1f, 1.1f);
            blockProjectiles();
            // A shield lives 64 ticks and never roots anything.
            if (field_6012 > 64) method_31472();
            return;
        }
        if (field_6012 == 1) sfx(QuateroSounds.SHUTTER_OPEN, 1f, 1f);
        if (field_6012 == CLOSE) {
            sfx(QuateroSounds.SHUTTER_SLAM, 1.2f, big() ? 0.8f : 1f);
            // The target must be alive and within 1.8 blocks of the door horizontally, and its
            // feet must be less than doorTop - 0.1 above the door's base; only the upper side of
            // that height gap is limited.
            if (method_37908().method_8469(targetId) instanceof class_1309 le && le.method_5805()
                    && le.method_19538().method_18805(1, 0, 1).method_1022(method_19538().method_18805(1, 0, 1)) < 1.8
                    && le.method_23318() - method_23318() < doorTop() - 0.1) {
                trapped = le;
                holdY = le.method_23318();
                // Damage by colour, with null counted as GREEN; the switch covers all four
                // constants, so it needs no default.
                float threat = switch (color() == null ? Spin.Color.GREEN : color()) {
                    case GREEN, RED -> 3f;
                    case GOLD -> 5f;
                    case RAINBOW -> 6f;
                };
                le.method_5643(method_48923().method_48815(this, owner), threat);
                class_1324 at = le.method_5996(class_5134.field_23719);
                // Skips the add when another shutter already holds this target, because the
                // attribute refuses a second modifier with the same id; whichever shutter releases
                // first removes the shared modifier.
                if (at != null && at.method_6199(ROOT_ID) == null) {
                    // 移動速度を0にして足止めする
                    at.method_26835(new class_1322(
                            ROOT_ID, "quatero shutter", -1, class_1322.class_1323.field_6331));
                }
                // Sends the trap effect for the target, with this shutter's entity id in the
                // payload.
                QuateroNet.fx(le, QuateroNet.FX_TRAP, buf -> buf.method_10804(method_5628()));
            }
        }
        // Letting go on death or a world change keeps the modifier from outliving the hold and
        // stops the pinning below from acting on an entity elsewhere.
        if (trapped != null && (!trapped.method_5805() || trapped.method_37908() != method_37908())) release();
        if (trapped != null) {
            trapped.method_18800(0, Math.min(0, trapped.method_18798().field_1351), 0); // 自力で這い出せない
            // Flags the velocity as changed so the cleared motion is pushed to clients.
            trapped.field_6037 = true;
            // 持ち上がったら挟まれた高さへ戻す
            if (trapped.method_23318() > holdY + 0.4) {
                // Server players are moved with a teleport request so their client accepts the new
                // height; other entities are simply repositioned.
                if (trapped instanceof class_3222 sp) {
                    sp.method_5859(trapped.method_23317(), holdY, trapped.method_23321());
                } else {
                    trapped.method_5814(trapped.method_23317(), holdY, trapped.method_23321());
                }
            }
            // The hold lasts from tick 10 to tick 40, 30 ticks, while the entity itself stays
            // until END is passed.
            if (field_6012 >= HOLD_END) release();
        }
        if (field_6012 > END) method_31472();
    }

    /**
     * Requires a non-null trapped; each caller checks this before calling.
     */
    private void release() {
        class_1324 at = trapped.method_5996(class_5134.field_23719);
        if (at != null) at.method_6200(ROOT_ID);
        trapped = null;
    }

    @Override public void method_5650(class_1297.class_5529 reason) {
        // Frees a held target if the entity is removed while still holding it.
        if (trapped != null) release();
        super.method_5650(reason);
    }

    /** 扉の範囲に入った術者以外の弾を消す。 */
    private void blockProjectiles() {
        // Unit vector across the door, at right angles to the facing yaw.
        class_243 along = class_243.method_1030(0, method_36454() + 90);
        // The door box is 2.8 wide and 2.6 tall, grown by 0.35 on every side; for yaw 0 that makes
        // it 3.5 blocks in x, 0.7 in z and 3.3 tall, whatever the colour.
        class_238 door = new class_238(method_19538().method_1019(along.method_1021(-1.4)), method_19538().method_1019(along.method_1021(1.4)).method_1031(0, 2.6, 0)).method_1014(0.35);
        // Projectiles owned by the caster pass through; each removed projectile plays its own hit
        // sound.
        for (class_1676 p : method_37908().method_8390(class_1676.class, door, pr -> pr.method_24921() != owner)) {
            sfx(QuateroSounds.BALL_HIT, 0.8f, 0.6f);
            p.method_31472();
        }
    }

    private void sfx(class_3414 s, float vol, float pitch) {
        // Passes no player, so no nearby listener is left out.
        method_37908().method_43128(null, method_23317(), method_23318(), method_23321(), s, class_3419.field_15248, vol, pitch);
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The animation is chosen from the synced shield flag, with no blend time.
        controllers.add(new AnimationController<>(this, "main", 0,
                st -> st.setAndContinue(isShield() ? GUARD : TRAP)));
    }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * Compares a squared distance, so the entity renders out to 128 blocks.
     */
    @Override public boolean method_5640(double distance) { return distance < 16384; }
    /**
     * No saved data is written or read here.
     */
    @Override protected void method_5652(class_2487 nbt) {}
    @Override protected void method_5749(class_2487 nbt) {}
    public boolean method_31746() { return false; }
}
