// Stand-in for Minecraft's ServerPlayerEntity (net.minecraft.server.network.ServerPlayerEntity), for the build and the start example: a connected player; keeps the messages sent to it.
package net.minecraft;

import java.util.*;
import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public final class_3225 field_13974; // interactionManager
    public class_3244 field_13987; // networkHandler, set by the handler made for this player
    public int field_13967; // pingMilliseconds
    /** Operator level: 0 for a plain player, up to 4. */
    public int permissionLevel;
    private final class_2985 advancementTracker;
    private final List<class_2561> messages = new ArrayList<>();
    private class_5321<class_1937> spawnPointDimension = class_1937.field_25179;
    private class_2338 spawnPointPosition;
    private float spawnAngle;
    private boolean spawnForced;
    private int screenHandlerSyncId;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, world.method_43126(), 0f, profile);
        this.server = server;
        this.field_13974 = new class_3225();
        this.advancementTracker = server.method_3760().getAdvancementTracker(this);
    }

    @Override public MinecraftServer method_5682() { return server; }
    public class_3218 method_51469() { return (class_3218) method_37908(); }
    public class_2985 method_14236() { return advancementTracker; }

    /** Switches the game mode and the abilities that go with it; false when it already was that mode. */
    public boolean method_7336(class_1934 mode) {
        if (!field_13974.changeGameMode(mode)) return false;
        syncAbilities();
        return true;
    }
    private void syncAbilities() {
        method_31549().field_7477 = method_7337();
        method_31549().invulnerable = method_31549().allowFlying = method_7337() || method_7325();
        if (!method_31549().allowFlying) method_31549().field_7479 = false;
    }

    @Override public boolean method_7337() { return field_13974.method_14257() == class_1934.field_9220; }
    @Override public boolean method_7325() { return field_13974.method_14257() == class_1934.field_9219; }
    @Override public boolean method_5687(int level) { return permissionLevel >= level; }
    /** Whether this player may hurt the other (shouldDamagePlayer): never with PvP off on the server. */
    @Override public boolean method_7256(class_1657 other) { return server.method_3852() && super.method_7256(other); }

    /** The name in the tab list (getPlayerListName); null shows the profile's name. */
    public class_2561 method_14206() { return null; }

    /** A hit on the player (damage): none from a player it may not hurt. */
    @Override public boolean method_5643(class_1282 source, float amount) {
        if (method_5679(source)) return false;
        if (source.method_5529() instanceof class_1657 attacker && !method_7256(attacker)) return false;
        return super.method_5643(source, amount);
    }

    /** Death (onDeath): the death message to every player, the shoulders and the drops, then Fabric's AFTER_DEATH; the player entity stays until it respawns. */
    @Override public void method_6078(class_1282 source) {
        server.method_3760().method_43514(source.method_5506(this), false);
        method_7262();
        if (!method_7325()) method_16080(source);
        method_37908().method_8421(this, (byte) 3);
        method_5646();
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    // ---- messages

    @Override public void method_43496(class_2561 message) { messages.add(message); }
    @Override public void method_7353(class_2561 message, boolean overlay) { messages.add(message); }
    /** Everything sent to this player, oldest first. */
    public List<class_2561> getMessages() { return messages; }

    // ---- spawn point

    public class_5321<class_1937> method_26281() { return spawnPointDimension; }
    public class_2338 method_26280() { return spawnPointPosition; }
    public float method_30631() { return spawnAngle; }
    public boolean method_26282() { return spawnForced; }
    public void setSpawnPoint(class_5321<class_1937> dimension, class_2338 pos, float angle, boolean forced) {
        this.spawnPointDimension = dimension;
        this.spawnPointPosition = pos;
        this.spawnAngle = angle;
        this.spawnForced = forced;
    }

    // ---- position: the client moves the player, so velocity does not move it here

    @Override public void method_6091(class_243 movementInput) { }
    @Override public void method_5859(double x, double y, double z) { field_13987.method_14363(x, y, z, method_36454(), method_36455()); }

    /** Moves the player, into another world too: it joins dest, and its old world drops it as no longer its own. */
    public void method_14251(class_3218 dest, double x, double y, double z, float yaw, float pitch) {
        if (dest != method_37908()) {
            method_5848();
            // The old world lets go of the player, removed for a change of dimension, which then no longer holds.
            class_3218 from = method_51469();
            method_5650(class_1297.class_5529.field_27002);
            from.purgeEntities();
            method_31482();
            setWorld(dest);
            method_5808(x, y, z, yaw, pitch);
            dest.method_8649(this);
        }
        field_13987.method_14363(x, y, z, yaw, pitch);
    }
    @Override public boolean method_48105(class_3218 dest, double x, double y, double z, Set<class_2709> flags, float yaw, float pitch) {
        if (dest != method_37908()) { method_14251(dest, x, y, z, yaw, pitch); return true; }
        field_13987.method_14360(x, y, z, yaw, pitch, flags);
        return true;
    }

    /** Carries state over from the player entity this one replaces on respawn (its game mode too); after a death the inventory stays only under keepInventory. */
    public void copyFrom(class_3222 old, boolean alive) {
        field_13974.setGameMode(old.field_13974.method_14257(), old.field_13974.getPreviousGameMode());
        syncAbilities();
        AttachmentTarget.copyOnRespawn(old, this, alive);
        setSpawnPoint(old.spawnPointDimension, old.spawnPointPosition, old.spawnAngle, old.spawnForced);
        permissionLevel = old.permissionLevel;
        method_5752().addAll(old.method_5752());
        messages.addAll(old.messages);
        if (alive || server.method_3767().method_8355(class_1928.field_19389)) {
            for (int i = 0; i < old.method_31548().method_5439(); i++) method_31548().method_5447(i, old.method_31548().method_5438(i));
            method_31548().field_7545 = old.method_31548().field_7545;
        }
        if (alive) method_6033(old.method_6032());
        ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(old, this, alive);
    }

    @Override public OptionalInt method_17355(class_3908 factory) {
        if (field_7512 != field_7498) closeHandledScreen();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        // The open packet tells the client which screen to open; an extended factory writes its opening data too.
        class_2540 data = new class_2540();
        if (factory instanceof net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory extended) extended.writeScreenOpeningData(this, data);
        field_13987.method_14364(new class_3944(screenHandlerSyncId, handler.getType(), factory.method_5476(), data));
        return OptionalInt.of(screenHandlerSyncId);
    }

    /** The world the player is in, saved with it for the player manager to read on joining. */
    @Override protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10582("Dimension", method_37908().method_27983().method_29177().toString());
    }

    @Override public void method_5773() {
        super.method_5773();
        syncAbilities();
        if (!field_7512.method_7597(this)) closeHandledScreen();
    }
}
