// Stand-in for Minecraft's ServerPlayNetworkHandler (net.minecraft.server.network.ServerPlayNetworkHandler), for the build and the start example: a player's connection; keeps the packets sent and hands them to a listener, and handles what the client sends (movement, sneaking and sprinting, hotbar slot, item, block and entity use, letting go of use, attacks).
package net.minecraft;

import java.util.*;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.MinecraftServer;

public class class_3244 implements class_5629 {
    public final class_3222 field_14140; // player
    private final MinecraftServer server;
    private final List<class_2596<?>> sentPackets = new ArrayList<>();
    /** Where sent packets also go; the start example may print them. */
    public Consumer<class_2596<?>> packetListener = p -> { };
    /** Where the server moved the player, until the client confirms it (its movement is ignored till then), and which coordinates moved relative to where it was. */
    public class_243 requestedTeleportPos;
    public Set<class_2709> requestedTeleportFlags = Collections.emptySet();

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    public MinecraftServer getServer() { return server; }

    @Override public void method_14364(class_2596 packet) {
        sentPackets.add(packet);
        packetListener.accept(packet);
    }
    public List<class_2596<?>> getSentPackets() { return sentPackets; }

    public void method_14363(double x, double y, double z, float yaw, float pitch) { method_14360(x, y, z, yaw, pitch, Collections.emptySet()); }

    /** Puts the player at the position and look given; the flags name what the client's packet carries relative to where the client is (so its own look stays). */
    public void method_14360(double x, double y, double z, float yaw, float pitch, Set<class_2709> flags) {
        class_3222 p = field_14140;
        p.method_5808(x, y, z, yaw, pitch);
        requestedTeleportPos = p.method_19538();
        requestedTeleportFlags = flags;
    }

    // ---- what the client sends (in-process, as single player's packets bring it)

    /** The client is at the teleport's position now; a confirm of an older teleport leaves a newer one waiting (the game matches the teleport id). */
    public void onTeleportConfirm(class_243 confirmed) { if (confirmed == requestedTeleportPos) requestedTeleportPos = null; }

    /** The client's movement: the player takes its position, look and ground; leaving the ground upwards is a jump; landing ends a fall with its damage. */
    public void onPlayerMove(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        class_3222 p = field_14140;
        if (requestedTeleportPos != null || p.method_31481()) return;
        double dy = y - p.method_23318();
        if (p.method_24828() && !onGround && dy > 0) p.method_6043();
        p.method_5808(x, y, z, yaw, pitch);
        p.method_5847(yaw);
        p.method_24830(onGround);
        class_2338 landing = class_2338.method_49637(x, y - 0.2, z);
        p.method_5623(dy, onGround, p.method_51469().method_8320(landing), landing);
    }

    /** The client clicked a slot of its open menu (the click-slot packet): the player's open menu of that sync id takes the click, while the player can use it. */
    public void onClickSlot(int syncId, int slotIndex, int button, boolean quickMove) {
        class_1703 menu = field_14140.field_7512;
        if (menu.syncId != syncId || !menu.method_7597(field_14140) || slotIndex < 0 || slotIndex >= menu.field_7761.size()) return;
        menu.onSlotClick(slotIndex, button, quickMove, field_14140);
    }

    /** The client closed its open screen (the close-screen packet): the player's open menu of that sync id closes. */
    public void onCloseHandledScreen(int syncId) { if (field_14140.field_7512.syncId == syncId) field_14140.closeHandledScreen(); }

    /** The client pressed or let go of the shift key (a client command): the player sneaks while it is down. */
    public void onShiftKey(boolean pressed) { field_14140.method_5660(pressed); }

    /** The client started or stopped sprinting (a client command). */
    public void onSprinting(boolean sprinting) { field_14140.method_5728(sprinting); }

    /** The client let go of the use key (a player action): the player stops using its item. */
    public void onReleaseUseItem() { field_14140.method_6075(); }

    /**
     * The client attacked an entity: AttackEntityCallback (as Fabric API's hook fires it), then,
     * unless a handler answered, the player's attack; an item, an experience orb, an arrow or the
     * player itself is never attacked.
     */
    public void onPlayerAttackEntity(int entityId, boolean sneaking) {
        class_3222 p = field_14140;
        class_1297 entity = p.method_51469().method_8469(entityId);
        p.method_5660(sneaking);
        if (entity == null || entity == p || entity instanceof class_1542 || entity instanceof class_1303 || entity instanceof class_1665) return;
        if (AttackEntityCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808, entity, null) != class_1269.field_5811) return;
        p.attack(entity);
    }

    /** The client selected a hotbar slot. */
    public void onUpdateSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) return;
        class_1661 inventory = field_14140.method_31548();
        if (inventory.field_7545 != slot && field_14140.method_6115() && field_14140.method_6030() == field_14140.method_6047()) field_14140.method_6021();
        inventory.field_7545 = slot;
    }

    /** The client used the item in a hand. */
    public void onPlayerInteractItem(class_1268 hand) {
        class_1799 stack = field_14140.method_5998(hand);
        if (stack.method_7960()) return;
        class_1269 result = field_14140.field_13974.method_14256(field_14140, field_14140.method_51469(), stack, hand);
        if (result == class_1269.field_5812) field_14140.method_23667(hand, true);
    }

    /** The client used a block. */
    public void onPlayerInteractBlock(class_1268 hand, class_3965 hit) {
        if (requestedTeleportPos != null) return;
        class_1269 result = field_14140.field_13974.method_14262(field_14140, field_14140.method_51469(), field_14140.method_5998(hand), hand, hit);
        if (result == class_1269.field_5812) field_14140.method_23667(hand, true);
    }

    /** The client used an entity, at a point on it (relative to its position) or, with at null, as a whole: UseEntityCallback, then the use. */
    public void onPlayerInteractEntity(int entityId, boolean sneaking, class_1268 hand, class_243 at) {
        class_3222 p = field_14140;
        class_1297 entity = p.method_51469().method_8469(entityId);
        p.method_5660(sneaking);
        if (entity == null) return;
        class_3966 hit = at == null ? null : new class_3966(entity, at.method_1031(entity.method_23317(), entity.method_23318(), entity.method_23321()));
        if (UseEntityCallback.EVENT.invoker().interact(p, p.method_51469(), hand, entity, hit) != class_1269.field_5811) return;
        class_1269 result = at == null ? p.method_7287(entity, hand) : entity.method_5664(p, at, hand);
        if (result == class_1269.field_5812) p.method_23667(hand, true);
    }
}
