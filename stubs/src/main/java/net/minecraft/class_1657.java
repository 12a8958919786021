// Stand-in for Minecraft's PlayerEntity (net.minecraft.entity.player.PlayerEntity), for the build and the start example: game profile, inventory, abilities, hunger and cooldowns; draws nothing.
package net.minecraft;

import java.util.*;
import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    static {
        class_5132.register(class_1299.PLAYER, class_1309.method_26827().method_26868(class_5134.field_23721, 1.0)
                .method_26868(class_5134.field_23719, 0.1).method_26867(class_5134.field_23723).method_26866());
    }

    private final GameProfile gameProfile;
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final class_1702 hungerManager = new class_1702();
    private final class_1796 itemCooldownManager = new class_1796();
    public final class_1723 field_7498; // playerScreenHandler
    public class_1703 field_7512; // currentScreenHandler
    private int lastAttackedTicks;

    public class_1657(class_1937 world, class_2338 pos, float yaw, GameProfile gameProfile) {
        super(class_1299.PLAYER, world);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.field_7498 = new class_1723(inventory);
        this.field_7512 = field_7498;
        method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, yaw, 0f);
    }

    public GameProfile method_7334() { return gameProfile; }
    @Override public class_2561 method_5477() { return class_2561.method_43470(gameProfile.getName()); }
    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    public class_1702 method_7344() { return hungerManager; }
    public class_1796 method_7357() { return itemCooldownManager; }
    public boolean method_7337() { return abilities.field_7477; }
    public boolean method_7256(class_1657 other) { return true; }
    /** Drops what rides the player's shoulders (dropShoulderEntities); nothing rides them in this stand-in. */
    protected void method_7262() { }
    /** The name shown for the player (getDisplayName); this stand-in has no teams to decorate it. */
    @Override public class_2561 method_5476() { return method_5477(); }
    /** The player's size in a pose (getDimensions): 0.6 by 1.8 standing, 1.5 high crouching. */
    @Override public class_4048 method_18377(class_4050 pose) {
        return pose == class_4050.field_18081 ? class_4048.method_18384(0.6f, 1.5f) : super.method_18377(pose);
    }
    /** The eye height in a pose (getActiveEyeHeight): 1.62 standing, 1.27 crouching. */
    @Override public float method_18394(class_4050 pose, class_4048 dims) { return pose == class_4050.field_18081 ? 1.27f : 1.62f; }
    /** Whether a riding player gets off (shouldDismount): when sneaking. */
    protected boolean method_21824() { return method_5715(); }
    /** The pose for the player's state (updatePose): crouching while sneaking and not flying, else standing. */
    protected void method_7318() {
        method_18380(method_5715() && !abilities.field_7479 ? class_4050.field_18081 : class_4050.field_18076);
    }
    /** Takes the items cursed with vanishing out of the inventory (vanishCursedItems). */
    protected void method_7293() {
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!stack.method_7960() && class_1890.method_8221(stack)) inventory.method_5441(i);
        }
    }
    /** On death (dropInventory): unless keepInventory, the cursed items vanish and the rest drops. */
    @Override protected void method_16078() {
        super.method_16078();
        if (method_37908().method_8450().method_8355(class_1928.field_19389)) return;
        method_7293();
        inventory.method_7388();
    }
    /** A hit on the player (damage): its shoulders drop first. */
    @Override public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source) || method_29504()) return false;
        if (!method_37908().field_9236) method_7262();
        return super.method_5643(source, amount);
    }
    @Override public boolean method_5679(class_1282 source) {
        return super.method_5679(source) || abilities.invulnerable && !source.method_48789(class_8103.field_42242)
                && !source.method_49708(class_8111.field_42347) && !source.method_49708(class_8111.field_44869);
    }
    public void method_7353(class_2561 message, boolean overlay) { }
    @Override public class_3419 method_5634() { return class_3419.field_15248; }
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) { }

    public OptionalInt method_17355(class_3908 factory) { return OptionalInt.empty(); }
    public void closeHandledScreen() {
        field_7512.method_7595(this);
        field_7512 = field_7498;
    }

    /** The player uses the entity (interact): the entity's own use first, else the held item's use on it. */
    public class_1269 method_7287(class_1297 entity, class_1268 hand) {
        if (method_7325()) return class_1269.field_5811;
        class_1799 stack = method_5998(hand);
        class_1799 copy = stack.method_7972();
        class_1269 result = entity.method_5688(this, hand);
        if (result.method_23665()) {
            if (method_7337() && stack == method_5998(hand) && stack.method_7947() < copy.method_7947()) stack.setCount(copy.method_7947());
            return result;
        }
        if (stack.method_7960() || !(entity instanceof class_1309 living)) return class_1269.field_5811;
        if (method_7337()) stack = copy;
        result = stack.method_7909().method_7847(stack, this, living, hand);
        if (result.method_23665() && stack.method_7960() && !method_7337()) method_6122(hand, class_1799.field_8037);
        return result.method_23665() ? result : class_1269.field_5811;
    }

    // ---- equipment lives in the inventory

    @Override public class_1799 method_6118(class_1304 slot) {
        if (slot == class_1304.field_6173) return inventory.method_7391();
        if (slot == class_1304.field_6171) return inventory.field_7544.get(0);
        return inventory.armor.get(slot.getIndex());
    }
    @Override public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.field_7547.set(inventory.field_7545, stack);
        else if (slot == class_1304.field_6171) inventory.field_7544.set(0, stack);
        else inventory.armor.set(slot.getIndex(), stack);
    }

    /** A thrown-out stack in front of the player; spawned on the server. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.method_6982(40);
        if (retainOwnership) item.method_48349(method_5667());
        item.method_18799(method_5720().method_1021(0.3).method_1031(0, 0.1, 0));
        if (!method_37908().field_9236) method_37908().method_8649(item);
        return item;
    }

    // ---- attack cooldown

    public float method_7279() { return (float) (1.0 / method_26825(class_5134.field_23723) * 20.0); }
    public float method_7261(float baseTime) { return Math.max(0f, Math.min(1f, (lastAttackedTicks + baseTime) / method_7279())); }
    public void resetLastAttackedTicks() { lastAttackedTicks = 0; }
    public void method_7284(boolean sprinting) {
        if (method_6115()) method_7357().method_7906(method_6030().method_7909(), sprinting ? 125 : 100);
        method_6021();
        method_37908().method_8421(this, (byte) 30);
    }

    /** Where the player would wake up: at pos when forced or when the block under it blocks movement. */
    public static Optional<class_243> method_26091(class_3218 world, class_2338 pos, float angle, boolean forced, boolean alive) {
        if (forced || world.method_8320(pos.method_10074()).method_51366()) return Optional.of(new class_243(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5));
        return Optional.empty();
    }

    @Override public void method_5773() {
        if (!method_37908().field_9236 && method_21824() && method_5765()) {
            method_5848();
            method_5660(false);
        }
        super.method_5773();
        lastAttackedTicks++;
        itemCooldownManager.update();
        if (!method_37908().field_9236) hungerManager.update(this);
        method_7318();
    }

    /** As the game's tickMovement: then the speed the input walks at follows the movement speed attribute. */
    @Override public void method_6007() {
        super.method_6007();
        method_6125((float) method_26825(class_5134.field_23719));
    }

    @Override public void method_6114(class_1297 target) {
        super.method_6114(target);
        resetLastAttackedTicks();
    }

    @Override protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10566("Inventory", inventory.writeNbt(new class_2499()));
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
    }

    @Override protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        inventory.readNbt(nbt.method_10554("Inventory", 10));
        inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
    }
}
