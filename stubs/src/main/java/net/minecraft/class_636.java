// Stand-in for Minecraft's ClientPlayerInteractionManager (net.minecraft.client.network.ClientPlayerInteractionManager), for the build and the start example: the client player's game mode and block-breaking state, its item, block and entity use, letting go of use and its attacks, done on the client and sent to the server (with Fabric's use and attack callbacks, as Fabric API's client hooks fire them).
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

public class class_636 {
    private final class_310 client;
    private class_1934 gameMode = class_1934.field_9215;
    /** The hotbar slot the server was last told of. */
    private int lastSelectedSlot = -1;

    public class_636(class_310 client) {
        this.client = client;
    }

    public void setGameMode(class_1934 gameMode) { this.gameMode = gameMode; }

    public class_1934 getCurrentGameMode() { return gameMode; }

    /** Survival and adventure show health, hunger and experience. */
    public boolean method_2908() { return gameMode == class_1934.field_9215 || gameMode == class_1934.field_9216; }

    /** Stops breaking a block; the client stand-in never starts one. */
    public void method_2925() { }

    /** Lets go of the item in use (stopUsingItem): the server hears of it, and the player stops using it here too. */
    public void method_2897(class_1657 player) {
        syncSelectedSlot();
        client.method_1562().send(class_3244::onReleaseUseItem);
        player.method_6075();
    }

    /** Each client tick: the server hears of a newly selected hotbar slot. */
    public void method_2927() { syncSelectedSlot(); }

    /** Tells the server of a newly selected hotbar slot (syncSelectedSlot). */
    private void syncSelectedSlot() {
        int slot = client.field_1724.method_31548().field_7545;
        if (slot == lastSelectedSlot) return;
        lastSelectedSlot = slot;
        client.method_1562().send(h -> h.onUpdateSelectedSlot(slot));
    }

    /**
     * Uses the block the hit names (interactBlock): UseBlockCallback; then, as the server does too,
     * a spectator only looks; unless the player sneaks with something in hand, the block's own use
     * decides; else the held item's use on the block.
     */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        class_1269 fabric = UseBlockCallback.EVENT.invoker().interact(player, player.method_37908(), hand, hit);
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) client.method_1562().send(h -> h.onPlayerInteractBlock(hand, hit));
            return fabric;
        }
        syncSelectedSlot();
        if (!client.field_1687.method_8621().method_11952(hit.method_17777())) return class_1269.field_5814;
        class_1269 result = interactBlock(player, hand, hit);
        client.method_1562().send(h -> h.onPlayerInteractBlock(hand, hit));
        return result;
    }

    private class_1269 interactBlock(class_746 player, class_1268 hand, class_3965 hit) {
        if (gameMode == class_1934.field_9219) return class_1269.field_5812;
        return class_3225.useBlockThenItem(player, client.field_1687, gameMode, player.method_5998(hand), hand, hit);
    }

    /** Uses the item in the hand (interactItem): UseItemCallback, then the item's use; the server does the same. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        if (gameMode == class_1934.field_9219) return class_1269.field_5811;
        syncSelectedSlot();
        class_1271<class_1799> fabric = UseItemCallback.EVENT.invoker().interact(player, player.method_37908(), hand);
        if (fabric.method_5467() != class_1269.field_5811) {
            if (fabric.method_5467() == class_1269.field_5812) client.method_1562().send(h -> h.onPlayerInteractItem(hand));
            return fabric.method_5467();
        }
        class_1799 stack = player.method_5998(hand);
        class_1269 result = class_1269.field_5811;
        if (!player.method_7357().method_7904(stack.method_7909())) {
            class_1271<class_1799> used = stack.method_7909().method_7836(player.method_37908(), player, hand);
            if (used.method_5466() != stack) player.method_6122(hand, used.method_5466());
            result = used.method_5467();
        }
        client.method_1562().send(h -> h.onPlayerInteractItem(hand));
        return result;
    }

    /** Uses the entity (interactEntity): UseEntityCallback, then the player's interaction with it; the server does the same. */
    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        class_1269 fabric = UseEntityCallback.EVENT.invoker().interact(player, player.method_37908(), hand, entity, null);
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) sendInteract(player, entity, hand, null);
            return fabric;
        }
        syncSelectedSlot();
        sendInteract(player, entity, hand, null);
        return gameMode == class_1934.field_9219 ? class_1269.field_5811 : player.method_7287(entity, hand);
    }

    /** Uses the entity at the point hit (interactEntityAtLocation): UseEntityCallback, then the entity's use at that point; the server does the same. */
    public class_1269 method_2917(class_1657 player, class_1297 entity, class_3966 hit, class_1268 hand) {
        class_1269 fabric = UseEntityCallback.EVENT.invoker().interact(player, player.method_37908(), hand, entity, hit);
        class_243 at = hit.method_17784().method_1023(entity.method_23317(), entity.method_23318(), entity.method_23321());
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) sendInteract(player, entity, hand, at);
            return fabric;
        }
        syncSelectedSlot();
        sendInteract(player, entity, hand, at);
        return gameMode == class_1934.field_9219 ? class_1269.field_5811 : entity.method_5664(player, at, hand);
    }

    private void sendInteract(class_1657 player, class_1297 entity, class_1268 hand, class_243 at) {
        int id = entity.method_5628();
        boolean sneaking = player.method_5715();
        client.method_1562().send(h -> h.onPlayerInteractEntity(id, sneaking, hand, at));
    }

    /**
     * Attacks the entity (attackEntity): AttackEntityCallback (as Fabric API's client hook fires
     * it; SUCCESS still sends the attack), then the attack to the server and, outside spectator,
     * the player's attack here too, which restarts its attack timer.
     */
    public void method_2918(class_1657 player, class_1297 target) {
        class_1269 fabric = AttackEntityCallback.EVENT.invoker().interact(player, player.method_37908(), class_1268.field_5808, target, null);
        if (fabric != class_1269.field_5811) {
            if (fabric == class_1269.field_5812) sendAttack(player, target);
            return;
        }
        syncSelectedSlot();
        sendAttack(player, target);
        if (gameMode == class_1934.field_9219) return;
        player.attack(target);
        player.resetLastAttackedTicks();
    }

    private void sendAttack(class_1657 player, class_1297 target) {
        int id = target.method_5628();
        boolean sneaking = player.method_5715();
        client.method_1562().send(h -> h.onPlayerAttackEntity(id, sneaking));
    }
}
